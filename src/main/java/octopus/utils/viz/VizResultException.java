/*
 * Describes a failed viz request, built either from an XML error element or from an HTTP
 * connection. From a connection it records the response code and message, then reads the error
 * stream, or the input stream when there is none. It parses that stream and takes type, code and
 * descriptions only when the root element is named error. getMessage falls back through these
 * fields because the superclass message is always null.
 */
package octopus.utils.viz;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.dom4j.Element;

public class VizResultException extends VizException {

    private String type;
    private String code;
    private String description;
    private String longdescription;

    private Integer httpCode;
    private String httpResult;

    public VizResultException(Element element) {
        // A null element leaves every field null, so getMessage returns null.
        super(null);
        if (element == null) {
            return;
        }
        parse(element);
    }

    public VizResultException(HttpURLConnection conn) {
        super(null);
        if (conn == null) {
            return;
        }
        try {
            // If reading the status fails, the IO message goes into longdescription and the body
            // is still read.
            httpCode = conn.getResponseCode();
            httpResult = conn.getResponseMessage();
        } catch (IOException ex) {
            longdescription = ex.getMessage();
        }

        // getErrorStream is null when the server sent no error body, so the normal input stream is
        // tried.
        InputStream is = conn.getErrorStream();
        if (is == null) {
            try {
                is = conn.getInputStream();
            } catch (IOException ex) {
                longdescription = ex.getMessage();
            }
        }
        if (is != null) {
            try {
                Element element = VizUtils.parseDocument(is);
                // Any other root element leaves the parsed fields null.
                if ("error".equals(element.getName())) {
                    parse(element);
                }
            } catch (VizException ex) {
                // A later failure overwrites any longdescription already set by an earlier step.
                longdescription = ex.getMessage();
            }
        }
    }

    @Override
    public String getMessage() {
        String msg = super.getMessage();
        // Order is description, then type, code, longdescription; e.g. with only code "42" set,
        // the message is "42".
        if (msg == null) msg = description;
        if (msg == null) msg = type;
        if (msg == null) msg = code;
        if (msg == null) msg = longdescription;
        return msg;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getLongdescription() {
        return longdescription;
    }

    public Integer getHttpCode() {
        return httpCode;
    }

    public String getHttpResult() {
        return httpResult;
    }

    private void parse(Element element) {
        type = element.attributeValue("type");
        code = element.attributeValue("code");
        description = element.elementTextTrim("description");
        longdescription = element.elementTextTrim("longdescription");
    }
}

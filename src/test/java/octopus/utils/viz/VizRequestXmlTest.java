/*
 * Checks the XML written by VizSingleSnapshotRequest, VizSnapshotSetRequest and VizPayload, the
 * checks the setters make on their arguments, and how VizUtils.createURL joins base, path and
 * query. Each test runs under a German default locale that is set before it and restored after it.
 * Numbers still written with a point show that the builders do not format with the default locale.
 */
package octopus.utils.viz;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.util.Locale;

import octopus.utils.DynProps;
import octopus.utils.Global;
import octopus.utils.Struct;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The XML the request builders write, under a German default locale, and the request URLs.
 */
class VizRequestXmlTest {

    /**
     * The locale from before the test, put back in restoreLocale so later tests do not inherit
     * German formatting.
     */
    private Locale locale;

    @BeforeEach
    void germanLocale() {
        Global.setStruct(new Struct()); // as the launcher does, for Props values
        locale = Locale.getDefault();
        // German formatting would write 2.5 as "2,5", so the "2.500000" expected below only holds
        // if the request ignores the default locale.
        Locale.setDefault(Locale.GERMANY);
    }

    @AfterEach
    void restoreLocale() {
        Global.setStruct(null);
        Locale.setDefault(locale);
    }

    @Test
    void singleSnapshotRequestXml() {
        VizSingleSnapshotRequest s = new VizSingleSnapshotRequest();
        // An unconfigured request is just the empty root element in its namespace.
        assertEquals("<snapshotrequest xmlns=\"http://www.vizrt.com/snapshotrequest\"/>", s.getDocument().getRootElement().asXML());
        s.setFramePosition(75);
        s.setNamedPosition("out");
        s.setAbsolutePosition(2.5);
        s.setSize(320, 180);
        s.setFieldRate(25);
        // Both rate forms are kept: the single value as fieldrate, and 30000 over 1001 as integer
        // dividend and divisor.
        s.setFieldRate(30000, 1001);
        s.setOrientation(VizSnapshotRequest.Orientation.BOTTOMLEFT);
        s.setFieldSpec(VizSnapshotRequest.FieldSpec.ODD);
        s.setQuality(80);
        s.setBoundingBox(true);
        s.setTitleArea(false);
        s.setStretchingStopLength(20);
        s.addContext("k", "v");
        // Context entries keep their order, and a repeated key adds a second entry instead of
        // replacing the first.
        s.addContext("k", "w");
        s.setTimeoutSeconds(5);
        String xml = s.toString();
        // Element order is position, video mode, overlay, snapshot data, stretching, context,
        // timeout; doubles get six decimals, so 2.5 becomes 2.500000, and booleans read yes or no.
        assertTrue(xml.contains("<snapshotrequest xmlns=\"http://www.vizrt.com/snapshotrequest\"><position>"
                + "<fposition>75</fposition><namedposition>out</namedposition><absoluteposition>2.500000</absoluteposition>"
                + "</position><videomoderequest><width>320</width><height>180</height><fieldrate>25.000000</fieldrate>"
                + "<fieldrate_dividend>30000</fieldrate_dividend><fieldrate_divisor>1001</fieldrate_divisor></videomoderequest>"
                + "<overlay boundingbox=\"yes\" titlearea=\"no\"/>"
                + "<snapshotdata fieldspec=\"odd\" orientation=\"bottomleft\" quality=\"80\"/>"
                + "<stretching><stretch length=\"20\"/></stretching>"
                + "<context><entry key=\"k\" value=\"v\"/><entry key=\"k\" value=\"w\"/></context>"
                + "<timeoutseconds>5</timeoutseconds></snapshotrequest>"), xml);

        s.setOrientation(VizSnapshotRequest.Orientation.TOPLEFT);
        // Setting the orientation again replaces the attribute, and clearContext drops the context
        // element entirely instead of leaving it empty.
        s.clearContext();
        xml = s.toString();
        assertTrue(xml.contains("orientation=\"topleft\""), xml);
        assertFalse(xml.contains("<context>"), xml);
    }

    @Test
    void snapshotSetRequestXml() {
        VizSnapshotSetRequest s = new VizSnapshotSetRequest();
        // With no positions added, no positionset element is written.
        assertFalse(s.toString().contains("positionset"));
        s.addFramePosition(10);
        s.addAbsolutePosition(0.25);
        s.addNamedPosition("out");
        s.setFieldRate(59.94);
        String xml = s.toString();
        // Positions keep the order they were added in, whatever their kind.
        assertTrue(xml.contains("<positionset><fposition>10</fposition><absoluteposition>0.250000</absoluteposition>"
                + "<namedposition>out</namedposition></positionset>"), xml);
        // 59.94 is written with six decimals as 59.940000.
        assertTrue(xml.contains("<fieldrate>59.940000</fieldrate>"), xml);
    }

    @Test
    void payloadXml() {
        VizPayload p = new VizPayload("m");
        p.addField("01", "a");
        // As with context, a repeated field name adds a second field element.
        p.addField("01", "b");
        assertTrue(p.toString().contains("<payload xmlns=\"http://www.vizrt.com/types\" model=\"m\"><field name=\"01\">"
                + "<value>a</value></field><field name=\"01\"><value>b</value></field></payload>"), p.toString());
        p.clearFields();
        p.setModel(null);
        // After clearFields and a null model, the payload is an empty element with no model
        // attribute.
        assertTrue(p.toString().endsWith("<payload xmlns=\"http://www.vizrt.com/types\"/>"), p.toString());
    }

    @Test
    void rejectedSettings() {
        VizSingleSnapshotRequest s = new VizSingleSnapshotRequest();
        // Frame position 0 is refused, quality must lie from 1 to 100, stretching length 0 is
        // refused, and a set request refuses frame position -1.
        assertThrows(IllegalArgumentException.class, () -> s.setFramePosition(0));
        assertThrows(IllegalArgumentException.class, () -> s.setQuality(101));
        assertThrows(IllegalArgumentException.class, () -> s.setStretchingLength(0));
        assertThrows(IllegalArgumentException.class, () -> new VizSnapshotSetRequest().addFramePosition(-1));
        s.setQuality(1);
        assertThrows(IllegalArgumentException.class, () -> s.setQuality(0));
        // A refused value leaves the earlier quality of 1 in place.
        assertEquals(1, s.getQuality());
    }

    @Test
    void requestUrls() throws Exception {
        // Query values are form-encoded, so a space becomes + and & becomes %26; the number
        // becomes text, and a null value leaves nothing after the equals sign.
        assertEquals("http://127.0.0.1:9/preview/admin/connect?host=a+b%26c&port=6100&x=",
                VizUtils.createURL(new URL("http://127.0.0.1:9/preview/"), "/admin/connect",
                        DynProps.createFromValues("host", "a b&c", "port", 6100, "x", null)).toString());
        // With no trailing slash on the base, /preview is still kept and the path is appended
        // after it.
        assertEquals("http://127.0.0.1:9/preview/css/main.css",
                VizUtils.createURL(new URL("http://127.0.0.1:9/preview"), "/css/main.css", null).toString());
        // With a root base, the path goes directly under the host.
        assertEquals("http://127.0.0.1:9/favicon.ico",
                VizUtils.createURL(new URL("http://127.0.0.1:9/"), "/favicon.ico", null).toString());
    }
}

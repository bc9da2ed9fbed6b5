/*
 * Lets an object render itself as a dom4j XML element when passed as a log parameter.
 */
package octopus.utils.logger2;

import java.util.List;

import org.dom4j.Element;

public interface Loggable {
	public Element toLogXML(String tag, List<Object> params);
}

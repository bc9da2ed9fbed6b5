/*
 * Collects an ordered list of snapshot positions, each tagged as a frame number, a name or an
 * absolute double, and writes them into a positionset element under the request's XML root. The
 * add methods box each value, call invalidate() and append it. fillRoot later emits one child per
 * entry in insertion order, choosing the element name by the entry's tag.
 */
package octopus.utils.viz;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import octopus.utils.Pair;

import org.dom4j.Element;

public class VizSnapshotSetRequest extends VizSnapshotRequest {
    public enum PositionType {
        FRAME,
        NAMED,
        ABSOLUTE
    }
    
    /**
     * Each pair holds the tag and its boxed value: an Integer for FRAME, a String for NAMED and a
     * Double for ABSOLUTE. The cast and the formatting in fillRoot rely on this pairing.
     */
    private final List<Pair<PositionType, Object>> positions = new ArrayList<Pair<PositionType, Object>>();
    
    protected void fillRoot(Element root) {
        // save positionset
        if (!positions.isEmpty()) {
            Element ps = root.addElement("positionset");
            for (Pair<PositionType, Object> p: positions) {
                switch (p.getFirst()) {
                    case FRAME:
                        ps.addElement("fposition").setText(p.getSecond().toString());
                        break;
                    case NAMED:
                        ps.addElement("namedposition").setText((String)p.getSecond());
                        break;
                    case ABSOLUTE:
                        // The Double is formatted like the common settings, with a "." whatever
                        // the locale.
                        ps.addElement("absoluteposition").setText(String.format(Locale.ENGLISH, DOUBLE_FORMAT, p.getSecond()));
                        break;
                }
            }
        }
    }

    private synchronized void addPosition(PositionType type, Object value) {
        invalidate();
        positions.add(new Pair<>(type, value));
    }
    
    public void addFramePosition(int framePosition) {
        // Zero and negative frames are rejected. For example, 0 throws, while 1 is stored as
        // Integer 1 and written as "1".
        if (framePosition <= 0) {
            throw new IllegalArgumentException("Frame position should be a positive number [" + framePosition + "]");
        }
        addPosition(PositionType.FRAME, framePosition);
    }
    
    public void addNamedPosition(String namedPosition) {
        addPosition(PositionType.NAMED, namedPosition);
    }
    
    public void addAbsolutePosition(double absolutePosition) {
        addPosition(PositionType.ABSOLUTE, absolutePosition);
    }
}

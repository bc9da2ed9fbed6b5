package octopus.utils.viz;

import java.util.Locale;

import org.dom4j.Element;

/**
 * A class to represent a single snapshot request. Returns an image
 */
public class VizSingleSnapshotRequest extends VizSnapshotRequest {

    /**
     * A position in terms of frames
     */
    private Integer framePosition = null;
    /**
     * A named position in a scene
     */
    private String namedPosition = null;
    /**
     * An absolute position on a time line
     */
    private Double absolutePosition = null;

    /**
     * A position element is written only when at least one position kind is set; all set kinds go
     * out together.
     */
    @Override
    protected void fillRoot(Element root) {
        if (isSet(framePosition, namedPosition, absolutePosition)) {
            Element p = root.addElement("position");
            if (isSet(framePosition)) {
                p.addElement("fposition").setText(framePosition.toString());
            }
            if (isSet(namedPosition)) {
                p.addElement("namedposition").setText(namedPosition);
            }
            if (isSet(absolutePosition)) {
                // Formatted with six decimals and a "." whatever the locale, so 2.5 gives "2.500000".
                p.addElement("absoluteposition").setText(String.format(Locale.ENGLISH, DOUBLE_FORMAT, absolutePosition));
            }
        }
    }

    /**
     * Set frame position in request
     *
     * @param framePosition a position
     */
    public synchronized void setFramePosition(int framePosition) {
        // Zero and negatives are rejected; there is no way to clear back to null.
        if (framePosition <= 0) {
            throw new IllegalArgumentException("Frame position should be a positive number [" + framePosition + "]");
        }
        invalidate();
        this.framePosition = framePosition;
    }

    /**
     * @return frame position
     */
    public Integer getFramePosition() {
        return framePosition;
    }

    /**
     * Set named position in request
     *
     * @param namedPosition a position
     */
    public synchronized void setNamedPosition(String namedPosition) {
        // Null clears the named position.
        invalidate();
        this.namedPosition = namedPosition;
    }

    /**
     * @return named position
     */
    public String getNamedPosition() {
        return namedPosition;
    }

    /**
     * Set absolute position in request
     *
     * @param absolutePosition a position
     */
    public synchronized void setAbsolutePosition(double absolutePosition) {
        invalidate();
        this.absolutePosition = absolutePosition;
    }

    /**
     * @return absolute position
     */
    public Double getAbsolutePosition() {
        return absolutePosition;
    }
}

package octopus.common;

/**
 * The kinds of element in a story script. The tag name is the element's XML name; the MOS kinds
 * carry a clip with a MOS object.
 */
public enum StoryElementType {
    /**
     * The flag marks the MOS kinds; only VIDEO and LEGACYVIDEO carry one.
     */
    STUDIO("studio", false),
    VIDEO("video", true),
    LIVE("live", false),
    LEGACYVIDEO("legacyvideo", true);

    private final String tagName;
    private final boolean mos;

    StoryElementType(String tagName, boolean mos) {
        this.tagName = tagName;
        this.mos = mos;
    }

    public String getTagName() {
        return tagName;
    }

    public boolean isMos() {
        return mos;
    }

    /** The type with the given tag name, or null when there is none. */
    public static StoryElementType getType(String tagName) {
        // Case-sensitive match; a null or unknown tag name falls through to null.
        for (StoryElementType type : values()) {
            if (type.tagName.equals(tagName)) {
                return type;
            }
        }
        return null;
    }
}

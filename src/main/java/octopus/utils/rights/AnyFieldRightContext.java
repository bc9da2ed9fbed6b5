package octopus.utils.rights;

/**
 * Context for rights on any field (any field in the Story).
 */
public class AnyFieldRightContext extends StoryFieldRightContext {

    public AnyFieldRightContext(Long fieldId, Long storyId) {
        super(storyId);
        setFieldId(fieldId);
    }

    /**
     * The isScript flag only switches on script mode when true; false leaves the story context as
     * is.
     */
    public AnyFieldRightContext(Long fieldId, Long storyId, boolean isScript) {
        super(storyId);
        setFieldId(fieldId);
        if (isScript)
            super.setScript();
    }

    /**
     * Marks the context as owned and returns this, so it can be chained after the constructor.
     */
    public AnyFieldRightContext setOwner() { super.setOwner(true); return this; }
}

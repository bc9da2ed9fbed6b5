/*
 * Builds story-field right contexts for archived fields; every constructor passes the story id up,
 * then may record a field id or mark the context as a script.
 */
package octopus.utils.rights;

/**
 * Context for rights on fields loaded from the archive.
 */
public class ArchiveFieldRightContext extends StoryFieldRightContext {

    public ArchiveFieldRightContext(Long storyId) {
        super(storyId);
    }

    public ArchiveFieldRightContext(Long storyId, Long fieldId) {
        super(storyId);
        super.setFieldId(fieldId);
    }

    public ArchiveFieldRightContext(Long storyId, boolean isScript) {
        super(storyId);
        if (isScript)
            super.setScript();
    }

}

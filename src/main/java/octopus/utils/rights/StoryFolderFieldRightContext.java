/*
 * Field context inside a story folder. RightContext.createFieldRightContext builds one with the
 * folder id of a StoryFolderRightContext and a null field id.
 */
package octopus.utils.rights;

public class StoryFolderFieldRightContext extends StoryFieldRightContext {

	private Long folderId;

	public StoryFolderFieldRightContext(Long storyId, Long folderId, Long fieldId) {
		super(storyId);
		this.folderId = folderId;
		super.setFieldId(fieldId);
	}

	/**
	 * Leaves folderId null until setFolderId is called.
	 */
	public StoryFolderFieldRightContext(Long storyId, boolean isScript) {
		super(storyId, isScript);
	}

	public StoryFolderFieldRightContext(Long storyId, Long folderId, boolean isScript) {
		super(storyId, isScript);
		this.folderId = folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public Long getFolderId() {
		return folderId;
	}
}

/*
 * Base for field contexts tied to a story. The script flag can only be turned on, by a constructor
 * or by setScript, and nothing here clears it.
 */
package octopus.utils.rights;

public abstract class StoryFieldRightContext extends FieldRightContext {

	private Long storyId;
	private boolean isScript;

	public void setStoryId(Long storyId) {
		this.storyId = storyId;
	}

	public Long getStoryId() {
		return storyId;
	}

	public void setScript() {
		this.isScript = true;
	}

	public boolean isScript() {
		return isScript;
	}

	public StoryFieldRightContext(Long storyId) {
		super(null);
		this.storyId = storyId;
	}

	public StoryFieldRightContext(Long storyId, boolean isScript) {
		super(null);
		this.storyId = storyId;
		this.isScript = isScript;
	}
}

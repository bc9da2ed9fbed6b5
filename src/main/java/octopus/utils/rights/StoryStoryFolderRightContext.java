/*
 * A story placed in a story folder, which getType reports as Story rather than StoryFolder;
 * equality and hashing combine storyId with the parent's own.
 */
package octopus.utils.rights;

public class StoryStoryFolderRightContext extends StoryFolderRightContext {

	private Long storyId;

	/**
	 * Leaves storyId null.
	 */
	public StoryStoryFolderRightContext() {
	}

	public StoryStoryFolderRightContext(Long storyId) {
		this(storyId, null);
	}

	public StoryStoryFolderRightContext(Long storyId, Long folderId) {
		super(folderId);
		this.storyId = storyId;
	}

	public Long getStoryId() {
		return storyId;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 79 * hash + (this.storyId != null ? this.storyId.hashCode() : 0);
		return hash + super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// An exact class match is required, so a plain StoryFolderRightContext never equals this
		// one, even with the same folder.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final StoryStoryFolderRightContext other = (StoryStoryFolderRightContext) obj;
		if (this.storyId != other.storyId && (this.storyId == null || !this.storyId.equals(other.storyId))) {
			return false;
		}
		return super.equals(obj);
	}
}

package octopus.utils.rights;

import octopus.utils.Utils;

/**
 * Right context for a story folder.
 */
public class StoryFolderRightContext extends RightContext {

	private Long folderId;

	public StoryFolderRightContext() {
	}

	public StoryFolderRightContext(Long folderId) {
		this.folderId = folderId;
	}

	public Long getFolderId() {
		return folderId;
	}

	/**
	 * Compares classes exactly, so subclasses with extra ids check those themselves and then call
	 * this for the folder id.
	 */
	@Override
	public boolean equals(Object obj) {
		// Unlike the other contexts, a subclass instance is never equal to a plain
		// StoryFolderRightContext.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return Utils.nullEquals(this.folderId, ((StoryFolderRightContext) obj).folderId);
	}

	@Override
	public int hashCode() {
		// Uses multiplier 41 instead of 31. A null id hashes as 3 * 41 = 123.
		int hash = 3;
		hash = 41 * hash + (this.folderId != null ? this.folderId.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		return "[" + this.getClass().getSimpleName() + " folderId=" + folderId + "]";
	}
}

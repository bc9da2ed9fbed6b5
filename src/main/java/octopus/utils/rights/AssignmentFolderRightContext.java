/*
 * Holds the id of an assignment folder as the context of a rights check, so two contexts can be
 * compared and used as hash keys by that folder id alone.
 */
package octopus.utils.rights;

import octopus.utils.Utils;

/**
 * Right context for an assignment folder (ASSIGNMENT rights).
 */
public class AssignmentFolderRightContext extends RightContext {

	private Long folderId;

	public AssignmentFolderRightContext() {
	}

	public AssignmentFolderRightContext(Long folderId) {
		this.folderId = folderId;
	}

	public Long getFolderId() {
		return folderId;
	}

	@Override
	public boolean equals(Object obj) {
		// Because this uses instanceof, a subclass instance with the same folder id also counts as
		// equal.
		if (obj instanceof AssignmentFolderRightContext) {
			return Utils.nullEquals(this.folderId, ((AssignmentFolderRightContext) obj).folderId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The seed 19 sets this class apart from the other contexts. Folder id 5 hashes to 31*19+5
		// = 594, and null hashes to 589.
		int hash = 19;
		hash = 31 * hash + (this.folderId != null ? this.folderId.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		return "[" + this.getClass().getSimpleName() + " folderId=" + folderId + "]";
	}
}

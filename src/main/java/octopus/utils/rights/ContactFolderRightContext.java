/*
 * Holds the id of a contact folder as the context of a rights check, so two contexts can be
 * compared and used as hash keys by that folder id and nothing else.
 */
package octopus.utils.rights;

import octopus.utils.Utils;

/**
 * Right context for a contact folder (CONTACT_FOLDER rights) when no single contact is involved.
 */
public class ContactFolderRightContext extends RightContext {

	private Long folderId;

	public ContactFolderRightContext() {
	}

	public ContactFolderRightContext(Long folderId) {
		this.folderId = folderId;
	}

	public Long getFolderId() {
		return folderId;
	}

	@Override
	public boolean equals(Object obj) {
		// Because this uses instanceof, an instance of any subclass with the same folder id is
		// also equal to this one.
		if (obj instanceof ContactFolderRightContext) {
			return Utils.nullEquals(this.folderId, ((ContactFolderRightContext) obj).folderId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The seed 37 is unique to this class. Folder id 5 hashes to 31*37+5 = 1152, and a null id
		// hashes to 1147.
		int hash = 37;
		hash = 31 * hash + (this.folderId != null ? this.folderId.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		return "[" + this.getClass().getSimpleName() + " folderId=" + folderId + "]";
	}
}

/*
 * Holds the id of a story in the trash as the context of a rights check, so two contexts can be
 * compared and used as hash keys by that story id alone.
 */
package octopus.utils.rights;

import octopus.utils.Utils;

/**
 * Right context for a story in the trash (TRASH rights).
 */
public class TrashRightContext extends RightContext {

	private Long storyId;

	public TrashRightContext() {
	}

	public TrashRightContext(Long storyId) {
		this.storyId = storyId;
	}

	public Long getStoryId() {
		return storyId;
	}

	@Override
	public boolean equals(Object obj) {
		// Because this uses instanceof, an instance of a subclass with the same story id also
		// counts as equal.
		if (obj instanceof TrashRightContext) {
			return Utils.nullEquals(this.storyId, ((TrashRightContext) obj).storyId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The seed is 13. Story id 5 gives 31*13+5 = 408, and a null id gives 403.
		int hash = 13;
		hash = 31 * hash + (this.storyId != null ? this.storyId.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		return "[" + this.getClass().getSimpleName() + " storyId=" + storyId + "]";
	}
}

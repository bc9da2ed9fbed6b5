/*
 * Holds the id of an archived story as the context of a rights check, so two contexts can be
 * compared and used as hash keys by that id alone.
 */
package octopus.utils.rights;

import octopus.utils.Utils;

/**
 * Right context for a story in the archive (ARCHIVE rights).
 */
public class ArchiveRightContext extends RightContext {

	private Long storyId;

	public ArchiveRightContext() {
	}

	public ArchiveRightContext(Long storyId) {
		this.storyId = storyId;
	}

	public Long getStoryId() {
		return storyId;
	}

	@Override
	public boolean equals(Object obj) {
		// Because this uses instanceof, an instance of a subclass can also equal this context when
		// the story ids match.
		if (obj instanceof ArchiveRightContext) {
			return Utils.nullEquals(this.storyId, ((ArchiveRightContext) obj).storyId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Each context class starts from its own seed. For story id 5 this gives 31*17+5 = 532,
		// and a null id gives 527.
		int hash = 17;
		hash = 31 * hash + (this.storyId != null ? this.storyId.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		return "[" + this.getClass().getSimpleName() + " storyId=" + storyId + "]";
	}
}

/*
 * Holds the id of one story as the context of a rights check, so two contexts can be compared and
 * used as hash keys by that story id alone.
 */
package octopus.utils.rights;

import octopus.utils.Utils;

/**
 * Right context for one story; its fields are checked through AnyFieldRightContext.
 */
public class StoryRightContext extends RightContext {

	private Long storyId;

	public StoryRightContext() {
	}

	public StoryRightContext(Long storyId) {
		this.storyId = storyId;
	}

	public Long getStoryId() {
		return storyId;
	}

	@Override
	public boolean equals(Object obj) {
		// Because this uses instanceof, an instance of any subclass with the same story id also
		// compares equal.
		if (obj instanceof StoryRightContext) {
			return Utils.nullEquals(this.storyId, ((StoryRightContext) obj).storyId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The seed is 11. Story id 5 hashes to 31*11+5 = 346, and null hashes to 341.
		int hash = 11;
		hash = 31 * hash + (this.storyId != null ? this.storyId.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		return "[" + this.getClass().getSimpleName() + " storyId=" + storyId + "]";
	}
}

/*
 * Holds the id of a right group as the context of a rights check, so two contexts can be compared
 * and used as hash keys by that group id and nothing else.
 */
package octopus.utils.rights;

import octopus.utils.Utils;

/**
 * Right context for a right group (RIGHT_GROUP rights).
 */
public class RightGroupRightContext extends RightContext {

	private Long rightGroupId;

	public RightGroupRightContext() {
	}

	public RightGroupRightContext(Long rightGroupId) {
		this.rightGroupId = rightGroupId;
	}

	public Long getRightGroupId() {
		return rightGroupId;
	}

	@Override
	public boolean equals(Object obj) {
		// Because this uses instanceof, a subclass instance with the same right group id is also
		// equal to this one.
		if (obj instanceof RightGroupRightContext) {
			return Utils.nullEquals(this.rightGroupId, ((RightGroupRightContext) obj).rightGroupId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The seed 47 is unique to this class. Group id 5 hashes to 31*47+5 = 1462, and a null id
		// hashes to 1457.
		int hash = 47;
		hash = 31 * hash + (this.rightGroupId != null ? this.rightGroupId.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		return "[" + this.getClass().getSimpleName() + " rightGroupId=" + rightGroupId + "]";
	}
}

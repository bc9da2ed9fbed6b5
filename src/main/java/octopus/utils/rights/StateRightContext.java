/*
 * Names a state by an id that may be null or set later; getType maps it to State, and equality,
 * hashing and toString all rely on that id.
 */
package octopus.utils.rights;

import octopus.utils.Utils;

public class StateRightContext extends RightContext {

	private Long stateId;

	public StateRightContext() {
	}

	public StateRightContext(Long stateId) {
		this.stateId = stateId;
	}

	public Long getStateId() {
		return stateId;
	}

	public void setStateId(Long stateId) {
		this.stateId = stateId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof StateRightContext) {
			return Utils.nullEquals(this.stateId, ((StateRightContext) obj).stateId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		// A stateId of 3 gives 23*5+3 = 118, and a null id gives 115.
		hash = 23 * hash + (this.stateId != null ? this.stateId.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		return "[" + this.getClass().getSimpleName() + " stateId=" + stateId + "]";
	}
}

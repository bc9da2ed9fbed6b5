/*
 * A role context with no fields, so any two instances are equal and share one hash.
 */
package octopus.utils.rights;

public class RoleRightContext extends RightContext {

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RoleRightContext) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		return hash;
	}
}

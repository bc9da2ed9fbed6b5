/*
 * Holds the id of a menu as the context of a rights check, so two contexts can be compared and
 * used as hash keys by that menu id alone.
 */
package octopus.utils.rights;

import octopus.utils.Utils;

/**
 * Right context for a menu (MENU rights).
 */
public class MenuRightContext extends RightContext {

	private Long menuId;

	public MenuRightContext() {
	}

	public MenuRightContext(Long menuId) {
		this.menuId = menuId;
	}

	public Long getMenuId() {
		return menuId;
	}

	@Override
	public boolean equals(Object obj) {
		// Because this uses instanceof, an instance of any subclass with the same menu id also
		// counts as equal.
		if (obj instanceof MenuRightContext) {
			return Utils.nullEquals(this.menuId, ((MenuRightContext) obj).menuId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The seed is 29. Menu id 5 gives 31*29+5 = 904, and a null id gives 899.
		int hash = 29;
		hash = 31 * hash + (this.menuId != null ? this.menuId.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		return "[" + this.getClass().getSimpleName() + " menuId=" + menuId + "]";
	}
}

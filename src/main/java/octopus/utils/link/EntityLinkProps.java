package octopus.utils.link;

import java.io.Serializable;
import java.util.Collection;

import octopus.common.EntityType;
import octopus.utils.Props;
import octopus.utils.Utils;

/**
 * One link to another entity, identified by type plus id, with link-specific props.
 */
public class EntityLinkProps implements Serializable {

	public EntityType otherEntityType;

	public Long otherEntityId;

	/**
	 * link specific information
	 */
	public Props linkProps;

	public EntityLinkProps(EntityType otherEntityType, Long otherEntityId, Props linkProps) {
		super();
		this.otherEntityType=otherEntityType;
		this.otherEntityId=otherEntityId;
		this.linkProps=linkProps;
	}

	/**
	 * Find a link target given the type and id combination
	 * @return the first matching entry of the list, or null if none matches
	 */
	public static<T extends EntityLinkProps> T find(EntityType otherEntityType, Long otherEntityId,Collection<T> list) {
		// Type is compared by identity and id with null-equality, so a null id matches only a null
		// id; list must not be null.
		for (T linkProps:list) {
			if (otherEntityType==linkProps.otherEntityType && Utils.nullEquals(otherEntityId,linkProps.otherEntityId)) {
				return linkProps;
			}
		}
		return null;
	}

}

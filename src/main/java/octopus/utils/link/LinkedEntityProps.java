package octopus.utils.link;

import octopus.common.EntityType;
import octopus.utils.DynProps;
import octopus.utils.Props;

/**
 * A small extension to {@link EntityLinkProps} keeping also other
 * entity related props.  This is to handle the link a vs the entity b entity
 * inside a.
 *
 */
public class LinkedEntityProps extends EntityLinkProps {

	/**
	 * other entity related information
	 */
	public Props entityProps;

	public LinkedEntityProps(EntityType otherEntityType, Long otherEntityId, Props linkProps,Props entityProps) {
		super(otherEntityType, otherEntityId, linkProps);
		this.entityProps=entityProps;
	}

	/**
	 * Copies both prop sets through DynProps.createCopy; type and id are shared since they are an
	 * enum and an immutable Long.
	 */
	public LinkedEntityProps copy() {
		return new LinkedEntityProps(otherEntityType,otherEntityId,DynProps.createCopy(linkProps),DynProps.createCopy(entityProps));
	}

}

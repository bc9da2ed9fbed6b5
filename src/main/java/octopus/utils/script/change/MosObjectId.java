/*
 * Immutable, serializable pair of a MOS object id and a flag saying whether the object is to be
 * used as a copy; each factory method fixes the flag. The id may be null, which hasObjectId
 * reports.
 */
package octopus.utils.script.change;

import java.io.Serializable;

public class MosObjectId implements Serializable {

	public static final String OBJECT_ID_TAG = "objectid";
	public static final String BOUND_OBJECT_ID_TAG = "boundobjectid";
	/**
	 * XPath union selecting objectid and boundobjectid elements at any depth below the context
	 * node.
	 */
	public static final String ALL_OBJECT_ID_XPATH = ".//" + OBJECT_ID_TAG + "|.//" + BOUND_OBJECT_ID_TAG;

	private final Long objectId;
	private final boolean copy;

	public MosObjectId(Long objectId, boolean copy) {
		this.objectId = objectId;
		this.copy = copy;
	}

	public static MosObjectId createMosObjectId(Long objectId) {
		return new MosObjectId(objectId, false);
	}

	public static MosObjectId createMosObjectCopyId(Long objectId) {
		return new MosObjectId(objectId, true);
	}

	public boolean hasObjectId() {
		return objectId != null;
	}

	public Long getObjectId() {
		return objectId;
	}

	public boolean isCopy() {
		return copy;
	}

	@Override
	public String toString() {
		return "[MosObjectId " + objectId + ", " + copy + "]";
	}

}

package octopus.utils.rights;

/**
 * Base for contexts that locate one field; a null field id stands for no particular field.
 */
public abstract class FieldRightContext extends RightContext {

	/**
	 * This field is mutable through setFieldId, so the location a context points at can change
	 * after it is built.
	 */
	protected Long fieldId;

	public FieldRightContext(Long fieldId) {
		this.fieldId = fieldId;
	}

	public void setFieldId(Long fieldId) {
		this.fieldId = fieldId;
	}

	public Long getFieldId() {
		return fieldId;
	}
}

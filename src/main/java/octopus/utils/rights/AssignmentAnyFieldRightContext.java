package octopus.utils.rights;

/**
 * Rights on the Assignment folder when some (unspecified) field is involved.
 */
public class AssignmentAnyFieldRightContext extends AssignmentFieldRightContext {

    public AssignmentAnyFieldRightContext(Long fieldId, Long assignmentId) {
        super(assignmentId);
        setFieldId(fieldId);
    }

    /**
     * Marks the context as owned and returns this, so it can be chained after the constructor.
     */
    public AssignmentAnyFieldRightContext setOwner() { super.setOwner(true); return this; }
}

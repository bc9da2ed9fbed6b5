package octopus.utils.rights;

/**
 * Base for field-level contexts of an Assignment. It passes null to FieldRightContext, and
 * subclasses set the field id afterwards where needed.
 */
public abstract class AssignmentFieldRightContext extends FieldRightContext {

    /**
     * The assignment id is fixed at construction. Only the inherited field id can change.
     */
    private Long assignmentId;

    public AssignmentFieldRightContext(Long assignmentId) {
        // The field id starts as null and is set later through setFieldId.
        super(null);
        this.assignmentId = assignmentId;
    }

    public Long getAssignmentId() {
        return assignmentId;
    }
}

package octopus.utils.rights;

/**
 * Rights for an Assignment from the trash folder.
 */
public class AssignmentTrashFieldRightContext extends AssignmentFieldRightContext {

    public AssignmentTrashFieldRightContext(Long assignmentId) {
        super(assignmentId);
    }

    public AssignmentTrashFieldRightContext(Long assignmentId, Long fieldId) {
        super(assignmentId);
        super.setFieldId(fieldId);
    }
}

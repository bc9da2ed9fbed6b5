/*
 * Adds a folder id to an assignment-field right context; the constructors chain, each adding one
 * more id, and toString reports only the ids that are set.
 */
package octopus.utils.rights;

/**
 * Right context for the Assignment folder when a field from this folder is involved.
 */
public class AssignmentFolderFieldRightContext extends AssignmentFieldRightContext {

    private Long folderId;

    public AssignmentFolderFieldRightContext(Long assignmentId) {
        super(assignmentId);
    }

    public AssignmentFolderFieldRightContext(Long assignmentId, Long folderId) {
        this(assignmentId);
        this.folderId = folderId;
    }

    /**
     * Chains through the two-argument constructor, so folderId is set before the field id is
     * stored in the superclass.
     */
    public AssignmentFolderFieldRightContext(Long assignmentId, Long folderId, Long fieldId) {
        this(assignmentId, folderId);
        super.setFieldId(fieldId);
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(getClass().getSimpleName());
        // Null ids are left out, e.g. folderId 5 with no field id gives
        // "[AssignmentFolderFieldRightContext folderId: 5]".
        if (folderId != null) { sb.append(" folderId: "); sb.append (folderId); }
        if (fieldId != null) { sb.append(" fieldId: "); sb.append (fieldId); }
        sb.append("]");
        return sb.toString();
    }
}

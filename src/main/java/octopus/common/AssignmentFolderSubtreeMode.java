package octopus.common;

/**
 * Which part of a selected assignment folder a tree filter keeps: the selected node only, the nodes below
 * it only, or both.
 */
public enum AssignmentFolderSubtreeMode {
    /**
     * SELECTED_ONLY and SUBTREE_ONLY exclude each other; ALL is their union.
     */
    SELECTED_ONLY,
    SUBTREE_ONLY,
    ALL
}

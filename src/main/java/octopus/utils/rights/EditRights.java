/*
 * Three edit levels stored per control in Props under the control name followed by "EditRights";
 * canModify treats an unset (null) level as modifiable.
 */
package octopus.utils.rights;

import octopus.utils.Props;

/**
 * Represents edit rights.
 */
public enum EditRights {
    NONE, READ_ONLY, MODIFY;

    public static EditRights getForControl(String name, Props props) {
        return props.getEnum(name+EditRights.class.getSimpleName(),EditRights .class);
    }

    public static void setForControl(EditRights rights, String name, Props props) {
        props.set(name+EditRights.class.getSimpleName(),rights);
    }

    public static boolean canModify(EditRights rights) {
        return rights == null || rights == MODIFY;
    }
}

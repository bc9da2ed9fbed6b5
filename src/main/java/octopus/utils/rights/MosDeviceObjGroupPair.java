/*
 * Pairs a device id with a group id; the fields are package-visible and have no setters.
 */
package octopus.utils.rights;

public class MosDeviceObjGroupPair {

    Long deviceId;
    Long groupId;

    public MosDeviceObjGroupPair() {
    }

    public MosDeviceObjGroupPair(Long deviceId, Long groupId) {
        this.deviceId = deviceId;
        this.groupId = groupId;
    }

    public Long getDeviceId() {
        return deviceId;
    }
    
    public Long getGroupId() {
        return groupId;
    }

    /**
     * True only when neither id is set, e.g. after the no-argument constructor.
     */
    public boolean isUnconditional() {
        return deviceId == null && groupId == null;
    }
}

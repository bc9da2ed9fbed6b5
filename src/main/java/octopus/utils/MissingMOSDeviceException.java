/*
 * Checked exception holding either a string id or a numeric device id. getMosId hands Utils.deNull
 * the string id, with '#' plus the numeric id as the alternative.
 */
package octopus.utils;

public class MissingMOSDeviceException extends Exception {
    String mosId;
    Long mosDeviceId;

    public MissingMOSDeviceException(String mosId) {
        this.mosId = mosId;
    }

    public MissingMOSDeviceException(long mosDeviceId) {
        this.mosDeviceId = mosDeviceId;
    }

    public String getMosId() {
        return Utils.deNull(mosId, "#" + mosDeviceId);
    }
    
    public Long getMosDeviceId() {
        return mosDeviceId;
    }
}

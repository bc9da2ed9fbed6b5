/*
 * Checks licensing enums and data: module display names, which modules carry a licensed count,
 * lookup by constant name, the position of a version, and the string form of a renewal request.
 */
package octopus.utils.license;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LicenseJobsTest {

    @Test
    void licenceData() {
        assertEquals("Wires", Module.WIRES.humanName());
        assertEquals("Server", Module.SERVER.humanName());
        assertEquals("NLE Plugin", Module.NLE_PLUGIN.humanName());
        assertEquals("API", Module.API.humanName());
        assertTrue(Module.SERVER.isHasLicensedCount() && Module.USERS.isHasLicensedCount()
                && Module.MOBILE_CLIENT.isHasLicensedCount());
        assertFalse(Module.MOS.isHasLicensedCount() || Module.REPORTS.isHasLicensedCount());
        assertEquals(LicenseType.DEMO, LicenseType.valueOf("DEMO"));
        // V6 is checked by its position as the fourth constant, so inserting or reordering earlier
        // versions breaks this.
        assertEquals(LicenseVersion.V6, LicenseVersion.values()[3]);
        RenewalRequestData data = new RenewalRequestData();
        data.serial = "S1";
        // With only a serial set, the string is the serial alone. With an instance set, the
        // instance is appended with no separator added: S1 and -7 give S1-7.
        assertEquals("S1", data.toString());
        data.instance = "-7";
        assertEquals("S1-7", data.toString());
    }
}

/*
 * Checks how the seed drives DeviceLicense. Two spellings of one seed give the same secret. A
 * refresh against the local LicenseServer stores a licence. A short seed leaves both the secret
 * and that licence alone. A different seed changes the secret and clears lic_code and lic_status.
 */
package com.telratro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceLicenseTest {
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("license", Context.MODE_PRIVATE);

    @Test
    public void seedGivesStableSecretAndChangeDropsCachedLicence() throws Exception {
        final DeviceLicense license = new DeviceLicense(prefs);
        license.useSeed("A1B2C3D4E5F60718");
        final String secret = license.deviceSecret();
        // Both instances share the same "license" preferences, so the second reads what the first
        // stored.
        final DeviceLicense again = new DeviceLicense(prefs);
        // Upper versus lower case and the surrounding spaces make no difference to the secret.
        again.useSeed(" a1b2c3d4e5f60718 ");
        assertEquals(secret, again.deviceSecret());

        try (LicenseServer server = new LicenseServer()) {
            // Points DeviceLicense at the local server; the finally block clears the property so
            // later tests do not inherit it.
            System.setProperty("license.endpoint", server.endpoint());
            assertTrue(again.refresh());
        } finally {
            System.clearProperty("license.endpoint");
        }
        assertTrue(prefs.contains("lic_code"));
        // "short12" is ignored: the secret and the stored code both survive.
        again.useSeed("short12");
        assertEquals(secret, again.deviceSecret());
        assertFalse(again.code().isEmpty());

        again.useSeed("ffffeeeeddddcccc");
        assertNotEquals(secret, again.deviceSecret());
        assertFalse(prefs.contains("lic_code"));
        assertFalse(prefs.contains("lic_status"));
        assertEquals("", again.code());
    }
}

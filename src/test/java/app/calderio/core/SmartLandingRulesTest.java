package app.calderio.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * The rules smart landing rests on: version comparison and the test-mode flag.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartLandingRulesTest {

    private final CaldeRioSdk sdk = new CaldeRioSdk(RuntimeEnvironment.getApplication());

    private boolean newer(String file, String version, String key, String current) {
        HashMap<String, String> device = new HashMap<>();
        device.put("osVer", "2.1.0");
        device.put(key, current);
        return sdk.isNewVersion(file, version, device);
    }

    @Test
    public void versionsCompareNumberByNumber() {
        assertTrue(newer("a.bin", "1.10.0", "appVersion", "1.9.9"));
        assertFalse(newer("a.bin", "1.2.0", "appVersion", "1.10.0"));
        assertFalse(newer("a.bin", "1.0.0", "appVersion", "1.0.0"));
        assertTrue(newer("a.bin", "1.0.0_5_R", "appVersion", "1.0.0_4_R"));
        assertFalse(newer("a.bin", "1.0.0_3_R", "appVersion", "1.0.0_4_R"));
        assertTrue(newer("os.monitor", "2.2.0", "osVer", "2.1.0"));
        assertFalse(newer("visa_v1.0_sign.capk", "1.0_sign", "paramVer", "emv=1.0;visa=1.0"));
        assertTrue(newer("visa_v1.1.capk", "1.1", "paramVer", "emv=1.0;visa=1.0"));
    }

    @Test
    public void testModeFlagIsReadFromSysCap() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File sysCap = new File(dir, "sys_cap.p");
        Files.write(sysCap.toPath(), "<x/>\n<sys.cap.testMode>N</sys.cap.testMode>\n".getBytes());
        assertFalse(sdk.isTestMode(sysCap.getPath()));
        Files.write(sysCap.toPath(), "<sys.cap.testMode>Y</sys.cap.testMode>".getBytes());
        assertTrue(sdk.isTestMode(sysCap.getPath()));
        assertTrue(sdk.isTestMode(new File(dir, "missing.p").getPath()));
    }
}

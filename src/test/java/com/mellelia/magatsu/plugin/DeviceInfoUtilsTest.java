/*
 * Reads /proc/cpuinfo itself and checks that DeviceInfoUtils reports the same Hardware value, or
 * "" when there is no such line, and that its device info text mentions a processor.
 */
package com.mellelia.magatsu.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoUtilsTest {
    @Test
    public void hardwareLineFromCpuinfo() throws Exception {
        // x86 and many Arm64 kernels have no "Hardware" line, and then "" is the right answer.
        String expected = "";
        for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
            int colon = line.indexOf(':');
            // colon > 0 skips lines with no key; the key is trimmed and compared without regard to
            // case.
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("hardware")) {
                expected = line.substring(colon + 1).trim();
                // The first Hardware line wins.
                break;
            }
        }
        DeviceInfoUtils info = DeviceInfoUtils.getInstance();
        assertTrue(info.getDeviceInfo().toLowerCase().contains("processor"));
        assertEquals(expected, info.getCpuInfo());
    }
}

/*
 * Unit tests for the emulator heuristics, which take build properties plus two runtime flags and
 * return the names of the signals that fired, in a fixed order. Strong signals count on their own,
 * vendor names must stand as whole words, and weak hints count only in certain combinations.
 */
package com.obteza.colonyonline;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class EmulatorSignalsTest {
    /**
     * Reorders the arguments into the parameter order inspect takes and clears both runtime flags,
     * so each case lists only build properties; the fourth argument is the model and the sixth is
     * the brand.
     */
    private static List<String> phone(String manufacturer, String hardware, String product, String model, String fingerprint, String brand, String device, String abi) {
        return EmulatorSignals.inspect(fingerprint, model, manufacturer, brand, device, hardware, product, abi, false, false);
    }

    @Test
    public void eachStrongSignalCountsAlone() {
        // With both flags set, the property signal comes before the file signal; all-null
        // properties are accepted and give an empty list.
        assertEquals(Arrays.asList("virtual_runtime_property", "virtual_runtime_file"), EmulatorSignals.inspect(null, null, null, null, null, null, null, null, true, true));
        // Hardware given in mixed case still matches.
        assertEquals(Collections.singletonList("emulator_hardware"), phone("Google", "Ranchu", "", "", "", "", "", "arm64-v8a"));
        assertEquals(Collections.singletonList("emulator_hardware"), phone("", "vbox86", "", "", "", "", "", ""));
        assertEquals(Collections.singletonList("desktop_android_runtime"), phone("", "cheets_x86", "", "", "", "", "", ""));
        assertEquals(Collections.singletonList("desktop_android_runtime"), phone("", "", "", "Subsystem for Android(TM)", "", "", "", ""));
        assertEquals(Collections.emptyList(), EmulatorSignals.inspect(null, null, null, null, null, null, null, null, false, false));
    }

    @Test
    public void vendorMustStandAsAWholeWord() {
        assertEquals(Collections.singletonList("emulator_vendor"), phone("BlueStacks", "", "", "", "", "", "", ""));
        assertEquals(Collections.singletonList("emulator_vendor"), phone("", "", "", "Nox Player", "", "", "", ""));
        // A hyphen counts as a word boundary, while the names buried inside longer words on the
        // next line do not match.
        assertEquals(Collections.singletonList("emulator_vendor"), phone("", "", "", "", "", "memu-x", "", ""));
        assertEquals(Collections.emptyList(), phone("Noxious", "", "", "Memuphone", "", "gameloops", "", ""));
    }

    @Test
    public void hintsCountOnlyTogether() {
        // A virtual-device product name on an arm64 ABI is not enough; the same kind of product on
        // an x86 ABI, or repeated in the model, is.
        assertEquals(Collections.emptyList(), phone("", "", "sdk_gphone64_arm64", "", "", "", "", "arm64-v8a"));
        assertEquals(Collections.singletonList("virtual_device_product"), phone("", "", "sdk_gphone_x86", "", "", "", "", "x86_64"));
        assertEquals(Collections.singletonList("virtual_device_product"), phone("", "", "sdk_gphone64_arm64", "sdk_gphone64_arm64", "", "", "", "arm64-v8a"));
        // A generic fingerprint with an x86 ABI gives nothing alone; adding a generic brand and an
        // x86 generic device yields the combination signal.
        assertEquals(Collections.emptyList(), phone("", "", "", "", "generic/x/y", "", "", "x86"));
        assertEquals(Collections.singletonList("virtual_device_combination"), phone("", "", "", "", "generic/x/y", "generic", "generic_x86", "x86"));
        assertEquals(Collections.singletonList("virtual_device_combination"), phone("", "", "", "Android SDK built for x86", "unknown/x", "", "", "i686"));
        // With an ARM ABI, the SDK model with generic fingerprint, brand and device gives no
        // signal.
        assertEquals(Collections.emptyList(), phone("", "", "", "Android SDK built for arm", "generic/x/y", "generic", "generic", "armeabi-v7a"));
    }
}

/*
 * Turns build identity strings and two runtime flags into a list of reason codes for an emulated
 * or virtual device; an empty list means no rule applied.
 */
package com.obteza.colonyonline;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Emulator/VM classification from build properties and runtime signals. */
public final class EmulatorSignals {
    private EmulatorSignals() {}

    /**
     * Each rule adds at most one code, in a fixed order. Strong signals count alone, while
     * product, model, fingerprint and ABI hints only count together.
     */
    public static List<String> inspect(String fingerprint, String model, String manufacturer, String brand, String device, String hardware, String product, String primaryAbi, boolean qemuProperty, boolean qemuFile) {
        final String fp = norm(fingerprint), mod = norm(model), man = norm(manufacturer), br = norm(brand), dev = norm(device), hw = norm(hardware), prod = norm(product), abi = norm(primaryAbi);
        final ArrayList<String> reasons = new ArrayList<>();
        if (qemuProperty) reasons.add("virtual_runtime_property");
        if (qemuFile) reasons.add("virtual_runtime_file");
        if (hw.equals("goldfish") || hw.equals("ranchu") || hw.startsWith("vbox") || hw.startsWith("nox") || hw.startsWith("ttvm") || hw.startsWith("android_x86")) reasons.add("emulator_hardware");
        // Vendor words must stand as whole tokens in manufacturer, brand and model joined by
        // spaces; a listed word inside a longer alphanumeric word does not match.
        if ((man + " " + br + " " + mod).matches(".*(?:^|[^a-z0-9])(?:bluestacks|ldplayer|memu|genymotion|nox|droid4x|gameloop)(?:[^a-z0-9]|$).*")) reasons.add("emulator_vendor");
        if (hw.contains("cheets") || hw.contains("crosvm") || hw.contains("arcvm") || prod.contains("windows_subsystem") || mod.contains("subsystem for android")) reasons.add("desktop_android_runtime");
        final boolean productEmulator = prod.startsWith("sdk_gphone") || prod.equals("google_sdk") || prod.startsWith("vbox86") || prod.startsWith("emulator") || prod.startsWith("sdk_phone");
        final boolean modelEmulator = mod.contains("android sdk built for") || mod.equals("google_sdk") || mod.startsWith("sdk_gphone") || mod.startsWith("sdk_phone") || mod.equals("android sdk");
        final boolean genericFingerprint = fp.startsWith("generic/") || fp.startsWith("generic_x86") || fp.startsWith("unknown/");
        final boolean x86 = abi.startsWith("x86") || abi.startsWith("i686");
        // A product name alone is not enough. For example, product sdk_gphone_x86 with primary ABI
        // x86_64 qualifies through the x86 test.
        if (productEmulator && (modelEmulator || genericFingerprint || x86)) reasons.add("virtual_device_product");
        // Needs a generic fingerprint and an x86 ABI together, plus either an emulator model or a
        // generic brand and device.
        if (genericFingerprint && x86 && (modelEmulator || (br.equals("generic") && dev.startsWith("generic")))) reasons.add("virtual_device_combination");
        return reasons;
    }

    /**
     * Null becomes empty so no check needs a null test; the root locale keeps lowercasing the same
     * whatever the device language.
     */
    private static String norm(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT).trim(); }
}

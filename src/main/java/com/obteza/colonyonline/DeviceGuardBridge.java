/*
 * Runs a single background device-integrity scan and gives its JSON report to a caller that polls
 * for it. start checks the scan id, claims BUSY and submits scan to one low-priority daemon
 * worker. The worker stores the report, tagged with the scan id, in RESULT and then clears BUSY.
 * poll takes the report and empties RESULT, so each report is handed out once and an empty string
 * means nothing is ready yet. scan collects root, installed-package, clone, runtime-injection and
 * emulator evidence, and leaves the emulator rules to EmulatorSignals.
 */
package com.obteza.colonyonline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceGuardBridge {
    /**
     * Packages that scan looks up one by one; each one found is listed under packages in the
     * report, but finding one never sets the root or clone flag.
     */
    private static final String[] PACKAGES = {"com.topjohnwu.magisk", "io.github.vvb2060.magisk", "io.github.huskydg.magisk", "me.weishu.kernelsu", "me.bmax.apatch", "eu.chainfire.supersu", "com.koushikdutta.superuser", "com.noshufou.android.su", "com.kingroot.kinguser", "de.robv.android.xposed.installer", "org.lsposed.manager", "org.meowcat.edxposed.manager", "com.solohsu.android.edxp.manager", "io.va.exposed", "io.va.exposed64", "com.chelpus.lackypatch", "com.dimonvideo.luckypatcher", "com.forpda.lp", "com.android.vending.billing.InAppBillingService.LUCK", "catch_.me_.if_.you_.can_", "com.sbgamehacker", "org.sbtools.gamehack", "com.xmodgame", "com.zune.gamekiller", "cn.maocai.gamekiller", "com.gmd.speedtime", "idv.aqua.bulldog", "com.huluxia.gametools", "cn.mc.sq", "com.cih.game_cih", "com.applisto.appcloner", "com.lbe.parallel.intl", "com.parallel.space.lite", "com.parallel.space.pro", "com.excelliance.dualaid", "com.ludashi.dualspace", "com.dualspace.multispace.android", "com.oasisfeng.island", "com.vmos.app", "com.vmos.pro", "com.redfinger.global", "com.ldmnq.launcher3", "com.truedevelopersstudio.automatictap.autoclicker"};
    /**
     * True from a successful start until the worker stores its report or the submission is
     * refused, so only one scan runs at a time.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();
    /**
     * Holds the last finished report as JSON text, or an empty string when none is waiting; it is
     * cleared when a new scan starts and when poll reads it.
     */
    private static final AtomicReference<String> RESULT = new AtomicReference<>("");
    /**
     * A single thread runs submitted scans in order; daemon status keeps it from holding the
     * process open, and minimum priority keeps the scan from competing with the UI.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BoK-DeviceGuard");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    private DeviceGuardBridge() {}

    /**
     * Returns unavailable, busy or started, and the report itself arrives later through poll. The
     * id must be exactly 24 lowercase hex characters, so an uppercase or 23-character id is
     * refused before any state changes.
     */
    public static String start(Activity activity, String scanId) {
        if (activity == null || scanId == null || !scanId.matches("[a-f0-9]{24}")) return "unavailable";
        // compareAndSet checks and claims the flag in one atomic step, so two callers at the same
        // moment cannot both start a scan.
        if (!BUSY.compareAndSet(false, true)) return "busy";
        // The application context is captured so the background scan does not keep the activity
        // itself alive.
        final Context context = activity.getApplicationContext();
        // Drops any unread earlier report so a later poll cannot return a stale result under this
        // scan id.
        RESULT.set("");
        try {
            WORKER.execute(() -> {
                JSONObject report;
                try { report = scan(context); }
                catch (Exception ignored) {
                    // When scan throws, a report with the same keys is still built, with complete
                    // false, every flag false and scan_failed in errors, so the caller always gets
                    // the same shape.
                    report = new JSONObject();
                    try {
                        report.put("version", 2).put("supported", true).put("complete", false).put("root", false).put("clone", false).put("emulator", false)
                            .put("emulator_reasons", new JSONArray()).put("packages", new JSONArray()).put("root_reasons", new JSONArray()).put("clone_reasons", new JSONArray())
                            .put("errors", new JSONArray().put("scan_failed"));
                    } catch (JSONException ignoredJson) {}
                }
                try {
                    report.put("scan_id", scanId);
                    RESULT.set(report.toString());
                } catch (JSONException ignored) {
                } finally {
                    // Released in finally so the next start can proceed even if tagging fails,
                    // though RESULT then stays empty.
                    BUSY.set(false);
                }
            });
            return "started";
        } catch (RejectedExecutionException ignored) {
            // The executor refused the task, so the flag is released here because no worker will
            // ever clear it.
            BUSY.set(false);
            return "unavailable";
        }
    }

    /**
     * Atomic get-and-clear: a report is handed out once, and two pollers cannot both receive it.
     */
    public static String poll() { return RESULT.getAndSet(""); }

    /**
     * Reads a system property through reflection; any failure gives an empty string, which matches
     * none of the values the checks look for.
     */
    private static String property(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return String.valueOf(properties.getDeclaredMethod("get", String.class).invoke(null, key));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Each check appends a short reason code to one array; the clone and emulator flags come from
     * whether their arrays are non-empty, while rooted is tracked separately and test_keys is the
     * one root reason that leaves it false.
     */
    private static JSONObject scan(Context context) throws Exception {
        JSONArray root = new JSONArray();
        JSONArray packages = new JSONArray();
        JSONArray clone = new JSONArray();
        JSONArray errors = new JSONArray();
        boolean rooted = false;
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/debug_ramdisk/su"}) {
            // Stops at the first su path that exists, so su_binary is added at most once.
            if (new File(path).exists()) { root.put("su_binary"); rooted = true; break; }
        }
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) root.put("test_keys");
        if ("1".equals(property("ro.debuggable"))) { root.put("debuggable_build"); rooted = true; }
        if ("0".equals(property("ro.secure"))) { root.put("insecure_build"); rooted = true; }
        PackageManager packageManager = context.getPackageManager();
        // An installed, visible package returns normally, and NameNotFoundException is the
        // ordinary not-installed case; a SecurityException is recorded as package_visibility only
        // once, however many lookups fail.
        for (String candidate : PACKAGES) {
            try { packageManager.getPackageInfo(candidate, 0); packages.put(candidate); }
            catch (PackageManager.NameNotFoundException ignored) {}
            catch (SecurityException ignored) { if (errors.length() == 0) errors.put("package_visibility"); }
        }
        // Running under any package name other than the expected one is itself a clone reason.
        if (!"com.obteza.colonyonline".equals(context.getPackageName())) clone.put("package_identity_changed");
        // Any failure while reading or hashing the signers is reported as signer_unavailable, not
        // as a mismatch.
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            Signature[] signatures = Build.VERSION.SDK_INT >= 28 ? info.signingInfo.getApkContentsSigners() : info.signatures;
            boolean pinned = false;
            // pinned becomes true if the SHA-256 of any signer, as lowercase hex, equals the fixed
            // digest; with several signers, one match is enough.
            for (Signature signature : signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                StringBuilder builder = new StringBuilder();
                // value & 0xff turns the signed byte into 0–255 so %02x prints two digits; for
                // example, byte -1 becomes ff.
                for (byte value : digest) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                pinned |= builder.toString().equals("ca3b620095d84241a835a0d0bdd965039e29a3cd1f0e25cf34b4f71f3f063d3d");
            }
            if (!pinned) clone.put("signer_mismatch");
        } catch (Exception ignored) { errors.put("signer_unavailable"); }
        // The canonical path resolves symlinks, so the checks below compare where the files
        // directory really lives.
        String storagePath = context.getFilesDir().getCanonicalPath();
        // Quoting makes the dots in the package name literal in the regexes.
        String packagePattern = Pattern.quote(context.getPackageName());
        // Accepted layouts are per-user data, the legacy /data/data path and adoptable storage
        // under /mnt/expand; /data/user/0/<package>/files passes, while a files directory under
        // another package name fails.
        if (!storagePath.matches("/data/(?:user|user_de)/[0-9]+/" + packagePattern + "/files") && !storagePath.matches("/data/data/" + packagePattern + "/files") && !storagePath.matches("/mnt/expand/[A-Za-z0-9-]+/(?:user|user_de)/[0-9]+/" + packagePattern + "/files")) clone.put("unexpected_storage_path");
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line; int read = 0;
            while ((line = reader.readLine()) != null) {
                read += line.length();
                // Stops after about 256 KiB of line text so a very large map cannot slow the scan;
                // the line that crosses the limit is not examined.
                if (read > 262_144) break;
                String lower = line.toLowerCase(Locale.ROOT);
                // The libva rule needs a slash or space before the name, so /libva_arm64.so
                // matches but xlibva.so does not; the loop stops at the first hit, so the reason
                // is added once.
                if (lower.contains("frida") || lower.contains("xposed") || lower.contains("/lspd/") || lower.matches(".*[/ ]libva(?:_[a-z0-9]+)?\\.so.*")) { clone.put("injected_runtime"); break; }
            }
        } catch (IOException | SecurityException ignored) { errors.put("maps_unavailable"); }

        boolean file = false;
        // Records only whether any of these nodes or helpers exists, not which one.
        for (String path : new String[]{"/dev/qemu_pipe", "/dev/goldfish_pipe", "/dev/socket/qemud", "/system/bin/androVM-prop", "/system/bin/microvirt-prop", "/system/bin/nox-prop"}) {
            if (new File(path).exists()) { file = true; break; }
        }
        // The first supported ABI is the primary one; an empty list becomes an empty string, which
        // no x86 check matches.
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        // Either qemu property set to 1 counts as a single virtual-runtime signal.
        List<String> emulator = EmulatorSignals.inspect(Build.FINGERPRINT, Build.MODEL, Build.MANUFACTURER, Build.BRAND, Build.DEVICE, Build.HARDWARE, Build.PRODUCT, abi, "1".equals(property("ro.kernel.qemu")) || "1".equals(property("ro.boot.qemu")), file);
        // complete true separates a full scan from the fallback report, and errors lists the
        // checks that could not run.
        return new JSONObject().put("version", 2).put("supported", true).put("complete", true).put("root", rooted).put("clone", clone.length() > 0).put("emulator", !emulator.isEmpty())
            .put("emulator_reasons", new JSONArray(emulator)).put("packages", packages).put("root_reasons", root).put("clone_reasons", clone).put("errors", errors);
    }
}

/*
 * Copies an app update package into the cache directory and checks it against a JSON manifest and
 * the installed app's signing metadata. It then hands the package to the Android installer through
 * a content URI. The public entry points return short status strings at once, while a single
 * daemon worker thread does the copying and hashing. They all share one static session whose
 * serial numbers mark the current operation, so work carrying a stale serial is dropped. Results
 * reach the caller only as JSON events that poll drains. A receipt file keeps the verified
 * manifest so that sharedManifest and sharedFile can check a later URI request against it.
 */
package com.obteza.colonyonline;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApkUpdateBridge {
    /**
     * Serves as the lock for multi-step changes; serials returned by begin and install identify
     * the active run, and current(serial) gates events, renames and UI work.
     */
    private static final ApkUpdatePolicy.Session state = new ApkUpdatePolicy.Session();
    /**
     * Bounded to 16 entries by event(); poll removes them.
     */
    private static final ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<>();
    /**
     * One thread with a queue of capacity one allows at most one running and one waiting task; a
     * further execute throws RejectedExecutionException, which prepare and install turn into
     * "busy" or "unavailable". The thread is a daemon, so it does not keep the process alive.
     */
    private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), r -> {
        Thread t = new Thread(r, "BoK-Update-Verify");
        t.setDaemon(true);
        return t;
    });
    /**
     * Last application context seen, kept because cancel receives no Activity.
     */
    private static volatile Context application;
    /**
     * Becomes true once the installer intent has started; cancel then keeps the receipt so
     * sharedManifest can still read it.
     */
    private static volatile boolean shared = false;

    /**
     * Canonicalizes the cache directory and creates bok-updates under it; if ApkUpdatePolicy.child
     * returns a path different from the plain one, a SecurityException stops every caller.
     */
    private static File directory(Context context) throws IOException {
        File cache = context.getCacheDir().getCanonicalFile();
        File scope = new File(cache, "bok-updates");
        if (!scope.isDirectory() && !scope.mkdirs()) throw new IOException();
        File canonical = ApkUpdatePolicy.child(cache, scope);
        if (!canonical.equals(scope)) throw new SecurityException();
        return canonical;
    }

    /**
     * directory is called twice here, and each call repeats the creation and path check.
     */
    static File apk(Context context) throws IOException {
        return ApkUpdatePolicy.child(directory(context), new File(directory(context), "update.apk"));
    }

    private static File receipt(Context context) throws IOException {
        return ApkUpdatePolicy.child(directory(context), new File(directory(context), "verified.json"));
    }

    /**
     * Best effort; failures are swallowed so cancel and cleanup never throw.
     */
    private static void clearReceipt(Context context) {
        try { receipt(context).delete(); } catch (Exception ignored) {}
    }

    /**
     * Runs under the state lock so the serial check and the enqueue cannot interleave with a
     * serial change; once 16 events are queued, new ones are dropped until poll drains them.
     */
    private static void event(long serial, String type, String message) {
        synchronized (state) {
            if (!state.current(serial)) return;
            try {
                if (events.size() < 16) events.offer(new JSONObject().put("type", type).put("message", message).toString());
            } catch (Exception ignored) {}
        }
    }

    /**
     * json.get throws when a key is missing, and non-string package or sha256 values are rejected;
     * the running app's package name is passed alongside the declared one.
     */
    private static ApkUpdatePolicy.Manifest manifest(Context context, JSONObject json) throws Exception {
        Object pkg = json.get("package");
        Object sha = json.get("sha256");
        if (!(pkg instanceof String) || !(sha instanceof String)) throw new SecurityException();
        return new ApkUpdatePolicy.Manifest(context.getPackageName(), (String) pkg, (String) sha, ApkUpdatePolicy.integer(json.get("bytes")), ApkUpdatePolicy.integer(json.get("version_code")));
    }

    /**
     * From API 28 the long version code is used; earlier releases only have the int field.
     */
    private static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * A null PackageInfo, or a null signer list, is passed on as null for ApkUpdatePolicy.metadata
     * to judge; each signer certificate becomes a hex SHA-256 digest.
     */
    private static ApkUpdatePolicy.Metadata metadata(PackageInfo info) throws Exception {
        if (info == null) return null;
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        String[] digests = signatures == null ? null : new String[signatures.length];
        if (signatures != null) {
            for (int index = 0; index < signatures.length; index++) {
                digests[index] = ApkUpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(signatures[index].toByteArray()));
            }
        }
        return new ApkUpdatePolicy.Metadata(info.packageName, code(info), digests);
    }

    private static void checkMetadata(Context context, File file, ApkUpdatePolicy.Manifest manifest) throws Exception {
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES : PackageManager.GET_SIGNATURES;
        PackageManager packages = context.getPackageManager();
        // getPackageArchiveInfo returns null for an archive it cannot parse, which reaches the
        // policy check as null metadata.
        ApkUpdatePolicy.metadata(manifest, metadata(packages.getPackageInfo(context.getPackageName(), flags)), metadata(packages.getPackageArchiveInfo(file.getPath(), flags)));
    }

    /**
     * Writes to a serial-named partial file, syncs it to disk, then replaces the receipt by delete
     * and rename; the finally removes the partial whenever the rename did not happen.
     */
    private static void saveReceipt(Context context, ApkUpdatePolicy.Manifest manifest, long serial) throws Exception {
        File target = receipt(context);
        File partial = new File(directory(context), "verified-" + serial + ".partial");
        try {
            byte[] bytes = new JSONObject().put("package", manifest.pkg).put("sha256", manifest.sha256).put("bytes", manifest.bytes).put("version_code", manifest.version).toString().getBytes(StandardCharsets.UTF_8);
            try (FileOutputStream output = new FileOutputStream(partial)) {
                output.write(bytes);
                output.getFD().sync();
            }
            if (target.exists() && !target.delete()) throw new IOException();
            if (!partial.renameTo(target)) throw new IOException();
        } finally {
            partial.delete();
        }
    }

    static ApkUpdatePolicy.Manifest sharedManifest(Context context, Uri uri) throws Exception {
        File file = receipt(context);
        // Receipts over 2048 bytes are refused before any read.
        if (!file.isFile() || file.length() > 2048) throw new SecurityException();
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(bytes);
            // A byte after the expected length means the file grew after its size was taken.
            if (input.read() != -1) throw new SecurityException();
        }
        ApkUpdatePolicy.Manifest manifest = manifest(context, new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        // The URI must carry exactly two query parameter names, with v and sha each appearing
        // once.
        if (uri == null || uri.getQuery() == null || uri.getQueryParameterNames().size() != 2 || uri.getQueryParameters("v").size() != 1 || uri.getQueryParameters("sha").size() != 1) throw new SecurityException();
        // The raw segment count catches extra separators: "v=3&sha=ab" gives 2, while
        // "v=3&sha=ab&" gives 3 because the -1 limit keeps the trailing empty segment.
        ApkUpdatePolicy.uri(manifest, uri.getScheme(), uri.getAuthority(), uri.getEncodedPath(), uri.getFragment(), uri.getQueryParameter("v"), uri.getQueryParameter("sha"), uri.getQuery().split("&", -1).length);
        return manifest;
    }

    static File sharedFile(Context context, Uri uri, ApkUpdatePolicy.Manifest manifest) throws Exception {
        File file = apk(context);
        // The size must equal the manifest byte count before the signing check runs.
        if (!file.isFile() || file.length() != manifest.bytes) throw new SecurityException();
        checkMetadata(context, file, manifest);
        return file;
    }

    public static String status(Activity activity) {
        if (activity == null) return "{}";
        application = activity.getApplicationContext();
        try {
            // Below API 26 no install permission is needed; free_bytes is the smaller of the files
            // and cache volumes. ready needs both an approved manifest and the staged file, and
            // any exception yields "{}".
            JSONObject result = new JSONObject()
                    .put("can_install", Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls())
                    .put("free_bytes", Math.min(activity.getFilesDir().getUsableSpace(), activity.getCacheDir().getUsableSpace()));
            return result.put("ready", state.ready() != null && apk(activity).isFile()).put("busy", state.busy()).toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    public static String prepare(Activity activity, String encodedPath, String manifestJson) {
        if (activity == null) return "unavailable";
        Context context = activity.getApplicationContext();
        application = context;
        long serial;
        // begin returns 0 while another operation holds the session. Events, the shared flag and
        // the old receipt are reset under the lock, so a new run never sees stale results.
        synchronized (state) {
            serial = state.begin();
            if (serial == 0) return "busy";
            shared = false;
            events.clear();
            clearReceipt(context);
        }
        try {
            worker.execute(() -> {
                File partial = null;
                try {
                    ApkUpdatePolicy.Manifest expected = manifest(context, new JSONObject(manifestJson));
                    File source = ApkUpdatePolicy.source(context.getFilesDir(), encodedPath, expected);
                    File destination = apk(context);
                    // Requires 16,000,000 bytes of headroom: a 50,000,000-byte package needs
                    // 66,000,000 bytes free.
                    if (destination.getParentFile().getUsableSpace() < expected.bytes + 16_000_000L) throw new IOException();
                    partial = new File(directory(context), "update-" + serial + ".partial.apk");
                    // The cancel predicate becomes true once this serial stops being current, for
                    // example after cancel or a newer run.
                    ApkUpdatePolicy.copy(source, partial, expected, () -> !state.current(serial));
                    checkMetadata(context, partial, expected);
                    // Promotion, receipt writing and approval happen under the lock after a final
                    // serial check, so cancel cannot slip between them.
                    synchronized (state) {
                        if (!state.current(serial)) throw new InterruptedIOException();
                        if (destination.exists() && !destination.delete()) throw new IOException();
                        if (!partial.renameTo(destination)) throw new IOException();
                        saveReceipt(context, expected, serial);
                        state.approve(serial, expected);
                        state.finish(serial);
                        event(serial, "verified", "");
                    }
                    // After the rename the partial path no longer names the package, so the
                    // finally block skips deleting it.
                    partial = null;
                } catch (InterruptedIOException ignored) {
                } catch (SecurityException denied) {
                    event(serial, "invalid", "The update file, version or signature could not be verified.");
                } catch (Exception failed) {
                    event(serial, "error", "Unable to prepare the update. Check your free storage and try again.");
                } finally {
                    if (partial != null) partial.delete();
                    // Runs on every outcome, including cancellation, so the session never stays
                    // busy.
                    state.finish(serial);
                }
            });
            return "preparing";
        } catch (RejectedExecutionException busy) {
            // The task never ran, so the session is released here.
            state.finish(serial);
            event(serial, "error", "Update preparation is busy. Please try again.");
            return "busy";
        }
    }

    public static String install(Activity activity) {
        if (activity == null) return "unavailable";
        // A quick unlocked check; the locked block below takes the decisive reading of the
        // approved manifest and the install serial.
        if (state.ready() == null || state.busy()) return "unavailable";
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) return "permission_required";
        Context context = activity.getApplicationContext();
        ApkUpdatePolicy.Manifest expected;
        long serial;
        synchronized (state) {
            expected = state.ready();
            serial = state.install();
            if (serial == 0 || expected == null) return "unavailable";
        }
        try {
            worker.execute(() -> {
                // Once the installer is scheduled, the UI callback finishes the session.
                boolean handedOff = false;
                try {
                    File file = apk(context);
                    try (InputStream input = new FileInputStream(file)) {
                        // Rehashes the staged file so any change since prepare is caught before
                        // the installer sees it.
                        ApkUpdatePolicy.verify(input, expected, () -> !state.current(serial));
                    }
                    checkMetadata(context, file, expected);
                    if (!state.current(serial)) throw new InterruptedIOException();
                    activity.runOnUiThread(() -> {
                        try {
                            synchronized (state) {
                                if (!state.current(serial)) return;
                                if (activity.isFinishing() || activity.isDestroyed()) throw new IllegalStateException();
                                // The authority is the package name plus ".updates". The v and sha
                                // parameters form exactly the two-parameter query that
                                // sharedManifest requires.
                                Uri uri = new Uri.Builder().scheme("content").authority(context.getPackageName() + ".updates").appendPath("update.apk").appendQueryParameter("v", Long.toString(expected.version)).appendQueryParameter("sha", expected.sha256).build();
                                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // ClipData carries the URI so the read grant applies to it.
                                intent.setClipData(ClipData.newRawUri("Knight Of Battle", uri));
                                activity.startActivity(intent);
                                shared = true;
                                event(serial, "installer_opened", "");
                            }
                        } catch (Exception ignored) {
                            event(serial, "error", "Unable to open the Android installer. Check the permission and try again.");
                        } finally {
                            // Once handed off, this callback alone finishes the session.
                            state.finish(serial);
                        }
                    });
                    handedOff = true;
                } catch (InterruptedIOException ignored) {
                } catch (SecurityException denied) {
                    // The session is invalidated and the receipt cleared only if this serial is
                    // still current, leaving a newer run untouched.
                    synchronized (state) {
                        if (state.current(serial)) {
                            state.invalidate(serial);
                            clearReceipt(context);
                        }
                    }
                    event(serial, "invalid", "The update file has changed. Download it again.");
                } catch (Exception failed) {
                    event(serial, "error", "Unable to verify the update file again. Please try again.");
                } finally {
                    // Finishes here only when the UI callback was never scheduled.
                    if (!handedOff) state.finish(serial);
                }
            });
            return "opening";
        } catch (RejectedExecutionException busy) {
            state.finish(serial);
            return "unavailable";
        }
    }

    public static String requestPermission(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < 26) return "unavailable";
        // The captured serial lets the UI task skip opening settings if another operation started
        // meanwhile; "permission_opened" is returned even then.
        long serial = state.serial();
        activity.runOnUiThread(() -> {
            try {
                if (state.current(serial) && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
                }
            } catch (Exception ignored) {
                event(serial, "error", "Unable to open the Android installation permission screen.");
            }
        });
        return "permission_opened";
    }

    public static void cancel() {
        synchronized (state) {
            state.cancel();
            events.clear();
            // After the installer has been opened, the receipt stays for URI checks.
            if (!shared && application != null) clearReceipt(application);
        }
    }

    public static String poll() {
        JSONArray array = new JSONArray();
        // At most 16 events per call; entries that fail to parse are skipped.
        for (int i = 0; i < 16; i++) {
            String value = events.poll();
            if (value == null) break;
            try { array.put(new JSONObject(value)); } catch (Exception ignored) {}
        }
        return array.toString();
    }

    /**
     * Does nothing while busy. A staged package with a higher version code than the installed app
     * is kept, for example 43 over 42. An equal or lower code, or an archive that cannot be
     * parsed, leads to deletion of the package and receipt, but only if the serial is unchanged.
     */
    public static void cleanup(Activity activity) {
        if (activity == null || state.busy()) return;
        application = activity.getApplicationContext();
        long serial = state.serial();
        try {
            File file = apk(activity);
            if (file.isFile()) {
                PackageInfo updateInfo = activity.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
                PackageInfo currentInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                if (updateInfo != null && code(updateInfo) > code(currentInfo)) return;
                synchronized (state) {
                    if (!state.current(serial) || state.busy()) return;
                    file.delete();
                    clearReceipt(activity);
                    state.cancel();
                    shared = false;
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Holds only static state and methods; never instantiated.
     */
    private ApkUpdateBridge() {}
}

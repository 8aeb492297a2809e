/*
 * Validates an APK update before it is shared or installed. A Manifest holds a package, lowercase
 * SHA-256, size and version that are already range-checked. Session hands out generation tokens so
 * only the latest operation can approve a manifest. metadata() checks installed and candidate
 * package info against the manifest and a per-package signing certificate; source() and child()
 * keep files under a root, while verify() and copy() count and hash streamed bytes. Every failed
 * check throws SecurityException instead of returning a flag, and cancellation surfaces as
 * InterruptedIOException.
 */
package com.obteza.colonyonline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.util.Locale;

public final class ApkUpdatePolicy {
    /**
     * Inclusive size bounds checked by Manifest; the cap also limits how far verify and copy read.
     */
    public static final long MAX_BYTES = 1500000000L;
    public static final long MIN_BYTES = 1000000L;
    // Release and live-test signing certificates, chosen by package name.
    public static final String CERT = "ca3b620095d84241a835a0d0bdd965039e29a3cd1f0e25cf34b4f71f3f063d3d";
    public static final String LIVE_CERT = "37aa2a5ae28b484727e0090940752ede69b36ce41c3037a3361b0fc2a9d032a2";

    /**
     * Polled before each read in verify and copy.
     */
    public interface Cancellation { boolean cancelled(); }

    public static final class Manifest {
        public final String pkg;
        public final String sha256;
        public final long bytes;
        public final long version;

        /**
         * Digest must be 64 lowercase hex characters, the form hex() produces; version stays at
         * most 2^53−1, the largest integer a double holds exactly.
         */
        public Manifest(String expected, String actual, String digest, long size, long code) {
            if (
                expected == null ||
                !expected.equals(actual) ||
                digest == null ||
                !digest.matches("[0-9a-f]{64}") ||
                size < MIN_BYTES ||
                size > MAX_BYTES ||
                code < 1 ||
                code > 9007199254740991L
            ) throw new SecurityException();
            pkg = actual;
            sha256 = digest;
            bytes = size;
            version = code;
        }
    }

    /**
     * generation grows on every begin, install and cancel, so a token is current only until the
     * next of these; active is the running token, or 0 when idle.
     */
    public static final class Session {
        private long active;
        private long generation;
        private Manifest ready;

        /**
         * Returns 0 while busy; otherwise returns a new token and drops any earlier approved
         * manifest.
         */
        public synchronized long begin() {
            if (active != 0) return 0;
            active = ++generation;
            ready = null;
            return active;
        }

        public synchronized long install() {
            if (active != 0 || ready == null) return 0;
            active = ++generation;
            return active;
        }

        public synchronized boolean current(long token) {
            return generation == token;
        }

        public synchronized long serial() {
            return generation;
        }

        public synchronized boolean busy() {
            return active != 0;
        }

        public synchronized Manifest ready() {
            return ready;
        }

        /**
         * Only the running token, and only if cancel has not bumped generation since, may publish
         * a manifest.
         */
        public synchronized void approve(long token, Manifest manifest) {
            if (active != token || !current(token)) throw new SecurityException();
            ready = manifest;
        }

        /**
         * Stale tokens are ignored so a late finisher cannot mark a newer operation idle; after
         * cancel() active keeps the old token until its own finish call.
         */
        public synchronized void finish(long token) {
            if (active == token) active = 0;
        }

        public synchronized void invalidate(long token) {
            if (current(token)) ready = null;
        }

        /**
         * Leaves active set, but from now on current() and approve() reject the old token.
         */
        public synchronized void cancel() {
            generation++;
            ready = null;
        }
    }

    public static final class Metadata {
        public final String pkg;
        public final long version;
        public final String[] signers;

        public Metadata(String packageName, long code, String[] certs) {
            pkg = packageName;
            version = code;
            signers = certs == null ? null : certs.clone();
        }
    }

    private ApkUpdatePolicy() {}

    /**
     * Example: 3.5 gives longValue 3, and 3.0 != 3.5, so it throws; Long.MAX_VALUE fails the
     * 2^53−1 bound.
     */
    public static long integer(Object value) {
        if (!(value instanceof Number)) throw new SecurityException();
        Number number = (Number) value;
        double floating = number.doubleValue();
        long exact = number.longValue();
        if (
            Double.isNaN(floating) ||
            Double.isInfinite(floating) ||
            floating < 0 ||
            floating > 9007199254740991.0d ||
            floating != exact
        ) throw new SecurityException();
        return exact;
    }

    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // Masking makes bytes unsigned, so -1 becomes ff.
        for (byte item : bytes) builder.append(String.format(Locale.ROOT, "%02x", item & 255));
        return builder.toString();
    }

    private static String certificateForPackage(String packageName) {
        if ("com.obteza.colonyonline".equals(packageName)) return CERT;
        if ("com.knight.knightofbattle".equals(packageName)) return LIVE_CERT;
        return null;
    }

    /**
     * Needs exactly one signer equal to the package's certificate; unknown packages map to null
     * and fail.
     */
    private static boolean trusted(Metadata metadata) {
        if (metadata == null || metadata.signers == null || metadata.signers.length != 1) {
            return false;
        }
        String certificate = certificateForPackage(metadata.pkg);
        return certificate != null && certificate.equals(metadata.signers[0]);
    }

    /**
     * Example: installed 41 with manifest 42 accepts candidate 42; candidate 42 over installed 42
     * throws.
     */
    public static void metadata(Manifest manifest, Metadata installed, Metadata candidate) {
        if (
            !trusted(installed) ||
            !trusted(candidate) ||
            !manifest.pkg.equals(installed.pkg) ||
            !manifest.pkg.equals(candidate.pkg) ||
            installed.version < 1 ||
            candidate.version != manifest.version ||
            candidate.version <= installed.version
        ) throw new SecurityException();
    }

    /**
     * Canonicalizing resolves .. segments and symlinks first; the appended separator rejects root
     * itself and siblings such as /data/app2 for root /data/app.
     */
    public static File child(File root, File candidate) throws IOException {
        File parent = root.getCanonicalFile();
        File actual = candidate.getCanonicalFile();
        if (!actual.getPath().startsWith(parent.getPath() + File.separator)) {
            throw new SecurityException();
        }
        return actual;
    }

    public static File source(File root, String relative, Manifest manifest) throws IOException {
        if (relative == null) throw new SecurityException();
        File file = child(root, new File(relative).isAbsolute() ? new File(relative) : new File(root, relative));
        if (!file.isFile() || file.length() != manifest.bytes) throw new SecurityException();
        return file;
    }

    /**
     * Fails as soon as the total passes the manifest size, before hashing more; total and digest
     * are compared only at end of stream, and cancellation throws InterruptedIOException.
     */
    public static void verify(InputStream input, Manifest manifest, Cancellation cancellation) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[1 << 18];
        long total = 0;
        while (!cancellation.cancelled()) {
            int count = input.read(buffer);
            if (count < 0) {
                if (cancellation.cancelled()) throw new InterruptedIOException();
                if (total != manifest.bytes || !manifest.sha256.equals(hex(digest.digest()))) {
                    throw new SecurityException();
                }
                return;
            }
            total += count;
            if (total > manifest.bytes) throw new SecurityException();
            digest.update(buffer, 0, count);
        }
        throw new InterruptedIOException();
    }

    /**
     * Output is synced before the loop counts as complete, and the digest is checked after both
     * streams close; on failure this method leaves the target file in place.
     */
    public static void copy(File source, File target, Manifest manifest, Cancellation cancellation) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        byte[] buffer = new byte[1 << 18];
        try (InputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(target)) {
            boolean complete = false;
            while (!cancellation.cancelled()) {
                int count = input.read(buffer);
                if (count < 0) {
                    if (cancellation.cancelled()) throw new InterruptedIOException();
                    output.getFD().sync();
                    complete = true;
                    break;
                }
                total += count;
                if (total > manifest.bytes) throw new SecurityException();
                digest.update(buffer, 0, count);
                output.write(buffer, 0, count);
            }
            if (!complete) throw new InterruptedIOException();
        }
        if (total != manifest.bytes || !manifest.sha256.equals(hex(digest.digest()))) throw new SecurityException();
    }

    /**
     * Example: package a.b needs authority a.b.updates.
     */
    public static void provider(String packageName, String authority, boolean exported, boolean permissions) {
        if (packageName == null || !(packageName + ".updates").equals(authority)) {
            throw new SecurityException();
        }
        if (exported || !permissions) throw new SecurityException();
    }

    public static void uri(
        Manifest manifest,
        String scheme,
        String authority,
        String path,
        String fragment,
        String version,
        String sha256,
        int mode
    ) {
        // Version is compared as decimal text, so "042" fails for version 42.
        if (
            !"content".equals(scheme) ||
            !(manifest.pkg + ".updates").equals(authority) ||
            !"/update.apk".equals(path) ||
            fragment != null ||
            mode != 2 ||
            !Long.toString(manifest.version).equals(version) ||
            !manifest.sha256.equals(sha256)
        ) throw new SecurityException();
    }
}

/*
 * Checks the update policy's rules one area per test: manifest fields and bounds, whole-number
 * parsing, the signer and version check, paths kept under a root, digest-checked reading and
 * copying, the content provider settings, the exact content URI, and the session tokens that order
 * the steps. Every refusal is expected as a SecurityException through refused; cancellation alone
 * is expected as InterruptedIOException. Digests come from the platform's SHA-256 over small
 * buffers of MIN_BYTES length, so the size and digest checks can each be made to fail on their
 * own.
 */
package com.obteza.colonyonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkUpdatePolicyTest {
    /**
     * The one package name used for both package arguments of each valid manifest below.
     */
    private static final String PKG = "com.obteza.colonyonline";
    /**
     * Sixty-four lowercase hex digits, the digest form the constructor demands, used where no data
     * is hashed.
     */
    private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a manifest whose digest and size match data exactly, so a test changes one byte or
     * the length to make a single check fail.
     */
    private static ApkUpdatePolicy.Manifest manifest(byte[] data, long version) throws Exception {
        return new ApkUpdatePolicy.Manifest(PKG, PKG, ApkUpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(data)), data.length, version);
    }

    /**
     * Any exception other than SecurityException, or none at all, fails the test.
     */
    private static void refused(ThrowingRunnable check) {
        assertThrows(SecurityException.class, check::run);
    }

    /**
     * Lets the lambdas throw checked exceptions such as IOException.
     */
    interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void manifestKeepsBoundsAndDigestForm() {
        new ApkUpdatePolicy.Manifest(PKG, PKG, SHA, ApkUpdatePolicy.MIN_BYTES, 1);
        // Both byte bounds are accepted, so they are inclusive; this version is the largest
        // accepted, and one more is refused below.
        new ApkUpdatePolicy.Manifest(PKG, PKG, SHA, ApkUpdatePolicy.MAX_BYTES, 9007199254740991L);
        // Each refusal breaks one rule: null packages, unequal packages, uppercase hex, 63 digits,
        // one byte outside either bound, version 0, one past the largest version.
        refused(() -> new ApkUpdatePolicy.Manifest(null, null, SHA, 2_000_000, 1));
        refused(() -> new ApkUpdatePolicy.Manifest(PKG, "com.other", SHA, 2_000_000, 1));
        refused(() -> new ApkUpdatePolicy.Manifest(PKG, PKG, SHA.toUpperCase(), 2_000_000, 1));
        refused(() -> new ApkUpdatePolicy.Manifest(PKG, PKG, SHA.substring(1), 2_000_000, 1));
        refused(() -> new ApkUpdatePolicy.Manifest(PKG, PKG, SHA, ApkUpdatePolicy.MIN_BYTES - 1, 1));
        refused(() -> new ApkUpdatePolicy.Manifest(PKG, PKG, SHA, ApkUpdatePolicy.MAX_BYTES + 1, 1));
        refused(() -> new ApkUpdatePolicy.Manifest(PKG, PKG, SHA, 2_000_000, 0));
        refused(() -> new ApkUpdatePolicy.Manifest(PKG, PKG, SHA, 2_000_000, 9007199254740992L));
    }

    @Test
    public void integerTakesOnlyExactNonNegativeWholeNumbers() {
        assertEquals(42L, ApkUpdatePolicy.integer(42));
        // A Double is accepted only when whole, 3.0 giving 3, while 3.5 is refused.
        assertEquals(3L, ApkUpdatePolicy.integer(3.0d));
        assertEquals(9007199254740991L, ApkUpdatePolicy.integer(9007199254740991L));
        // Long.MAX_VALUE is refused although whole, so the upper limit lies below it; a numeric
        // string and null are refused too.
        for (Object bad : new Object[] {3.5d, -1, Double.NaN, Double.POSITIVE_INFINITY, Long.MAX_VALUE, "42", null}) {
            refused(() -> ApkUpdatePolicy.integer(bad));
        }
    }

    @Test
    public void metadataNeedsThePinnedSignerAndANewerMatchingVersion() throws Exception {
        ApkUpdatePolicy.Manifest manifest = new ApkUpdatePolicy.Manifest(PKG, PKG, SHA, 2_000_000, 42);
        String[] pinned = {ApkUpdatePolicy.CERT};
        // Accepted when the first metadata's version, 41, is below the manifest's 42, the second
        // matches 42, and both carry the package's one pinned certificate.
        ApkUpdatePolicy.metadata(manifest, new ApkUpdatePolicy.Metadata(PKG, 41, pinned), new ApkUpdatePolicy.Metadata(PKG, 42, pinned));
        ApkUpdatePolicy.Manifest live = new ApkUpdatePolicy.Manifest("com.knight.knightofbattle", "com.knight.knightofbattle", SHA, 2_000_000, 42);
        String[] livePinned = {ApkUpdatePolicy.LIVE_CERT};
        // The second package is accepted with LIVE_CERT, so each package has its own pinned
        // signer.
        ApkUpdatePolicy.metadata(live, new ApkUpdatePolicy.Metadata(live.pkg, 41, livePinned), new ApkUpdatePolicy.Metadata(live.pkg, 42, livePinned));

        // A first version equal to the manifest's is refused, so it must be strictly lower.
        refused(() -> ApkUpdatePolicy.metadata(manifest, new ApkUpdatePolicy.Metadata(PKG, 42, pinned), new ApkUpdatePolicy.Metadata(PKG, 42, pinned)));
        // A second version above 42 is refused; it has to match the manifest exactly.
        refused(() -> ApkUpdatePolicy.metadata(manifest, new ApkUpdatePolicy.Metadata(PKG, 41, pinned), new ApkUpdatePolicy.Metadata(PKG, 43, pinned)));
        refused(() -> ApkUpdatePolicy.metadata(manifest, new ApkUpdatePolicy.Metadata(PKG, 0, pinned), new ApkUpdatePolicy.Metadata(PKG, 42, pinned)));
        // The certificate list must be exactly the one pinned entry: the other package's
        // certificate, the right one twice, or null are each refused.
        refused(() -> ApkUpdatePolicy.metadata(manifest, new ApkUpdatePolicy.Metadata(PKG, 41, pinned), new ApkUpdatePolicy.Metadata(PKG, 42, livePinned)));
        refused(() -> ApkUpdatePolicy.metadata(manifest, new ApkUpdatePolicy.Metadata(PKG, 41, pinned), new ApkUpdatePolicy.Metadata(PKG, 42, new String[] {ApkUpdatePolicy.CERT, ApkUpdatePolicy.CERT})));
        refused(() -> ApkUpdatePolicy.metadata(manifest, new ApkUpdatePolicy.Metadata(PKG, 41, pinned), new ApkUpdatePolicy.Metadata(PKG, 42, null)));
        refused(() -> ApkUpdatePolicy.metadata(manifest, new ApkUpdatePolicy.Metadata(PKG, 41, pinned), null));
        refused(() -> ApkUpdatePolicy.metadata(manifest, null, new ApkUpdatePolicy.Metadata(PKG, 42, pinned)));
        // Pinning holds both ways: the second package signed with CERT is refused.
        refused(() -> ApkUpdatePolicy.metadata(live, new ApkUpdatePolicy.Metadata(live.pkg, 41, pinned), new ApkUpdatePolicy.Metadata(live.pkg, 42, pinned)));
    }

    @Test
    public void childAndSourceStayUnderTheRoot() throws Exception {
        File root = folder.newFolder("files");
        File inside = new File(root, "a/update.apk");
        assertEquals(inside.getCanonicalFile(), ApkUpdatePolicy.child(root, inside));
        // The root itself is refused; only a path strictly inside counts.
        refused(() -> ApkUpdatePolicy.child(root, root));
        // A sibling named files2 shares the root's text as a prefix, so the check cannot rest on
        // string prefixes alone.
        refused(() -> ApkUpdatePolicy.child(root, new File(root.getPath() + "2", "update.apk")));
        // A .. segment that leaves the root is refused once the path is made canonical.
        refused(() -> ApkUpdatePolicy.child(root, new File(root, "../escape.apk")));

        byte[] data = new byte[(int) ApkUpdatePolicy.MIN_BYTES];
        File file = new File(root, "update.apk");
        Files.write(file.toPath(), data);
        ApkUpdatePolicy.Manifest manifest = manifest(data, 2);
        assertEquals(file.getCanonicalFile(), ApkUpdatePolicy.source(root, file.getPath(), manifest));
        // A bare name is resolved against the root and yields the same file as the full path.
        assertEquals(file.getCanonicalFile(), ApkUpdatePolicy.source(root, "update.apk", manifest));
        refused(() -> ApkUpdatePolicy.source(root, null, manifest));
        refused(() -> ApkUpdatePolicy.source(root, new File(root, "missing.apk").getPath(), manifest));
        // Growing the file by one byte after the manifest was made is refused, so source checks
        // the length on disk.
        Files.write(file.toPath(), new byte[data.length + 1]);
        refused(() -> ApkUpdatePolicy.source(root, file.getPath(), manifest));
    }

    @Test
    public void verifyChecksSizeDigestAndCancellation() throws Exception {
        byte[] data = new byte[(int) ApkUpdatePolicy.MIN_BYTES];
        // One nonzero byte makes this digest differ from an all-zero buffer's, so the same-length
        // zeros below fail only on the digest.
        data[7] = 7;
        ApkUpdatePolicy.Manifest manifest = manifest(data, 2);
        ApkUpdatePolicy.verify(new ByteArrayInputStream(data), manifest, () -> false);
        refused(() -> ApkUpdatePolicy.verify(new ByteArrayInputStream(new byte[data.length + 1]), manifest, () -> false));
        refused(() -> ApkUpdatePolicy.verify(new ByteArrayInputStream(new byte[data.length - 1]), manifest, () -> false));
        refused(() -> ApkUpdatePolicy.verify(new ByteArrayInputStream(new byte[data.length]), manifest, () -> false));
        // A cancel check answering true ends the read with InterruptedIOException rather than a
        // refusal.
        assertThrows(InterruptedIOException.class, () -> ApkUpdatePolicy.verify(new ByteArrayInputStream(data), manifest, () -> true));
    }

    @Test
    public void copyWritesTheVerifiedBytesAndRefusesOthers() throws Exception {
        byte[] data = new byte[(int) ApkUpdatePolicy.MIN_BYTES];
        data[3] = 3;
        ApkUpdatePolicy.Manifest manifest = manifest(data, 2);
        File source = folder.newFile("source.apk");
        File target = new File(folder.getRoot(), "target.apk");
        Files.write(source.toPath(), data);
        ApkUpdatePolicy.copy(source, target, manifest, () -> false);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));

        Files.write(source.toPath(), new byte[data.length]);
        refused(() -> ApkUpdatePolicy.copy(source, target, manifest, () -> false));
        // The refused copy leaves a target file in place; only its existence is checked, not its
        // content.
        assertTrue(target.exists());
        Files.write(source.toPath(), new byte[data.length + 1]);
        refused(() -> ApkUpdatePolicy.copy(source, target, manifest, () -> false));
        assertThrows(InterruptedIOException.class, () -> ApkUpdatePolicy.copy(source, target, manifest, () -> true));
    }

    @Test
    public void providerNeedsItsAuthorityPrivateAndWithGrants() {
        // The accepted shape is an authority equal to the package plus .updates, third flag false,
        // fourth true; each refusal changes one of these.
        ApkUpdatePolicy.provider("a.b", "a.b.updates", false, true);
        refused(() -> ApkUpdatePolicy.provider("a.b", "a.b", false, true));
        // A null package is refused even with the authority that concatenating null would produce.
        refused(() -> ApkUpdatePolicy.provider(null, "null.updates", false, true));
        refused(() -> ApkUpdatePolicy.provider("a.b", "a.b.updates", true, true));
        refused(() -> ApkUpdatePolicy.provider("a.b", "a.b.updates", false, false));
    }

    @Test
    public void uriMustNameTheVerifiedUpdateExactly() {
        ApkUpdatePolicy.Manifest manifest = new ApkUpdatePolicy.Manifest(PKG, PKG, SHA, 2_000_000, 42);
        String authority = PKG + ".updates";
        // Accepted only with the content scheme, the .updates authority, path /update.apk, a null
        // fifth argument, version text 42, the manifest's digest and a last argument of 2; each
        // refusal below changes one.
        ApkUpdatePolicy.uri(manifest, "content", authority, "/update.apk", null, "42", SHA, 2);
        refused(() -> ApkUpdatePolicy.uri(manifest, "file", authority, "/update.apk", null, "42", SHA, 2));
        refused(() -> ApkUpdatePolicy.uri(manifest, "content", PKG, "/update.apk", null, "42", SHA, 2));
        refused(() -> ApkUpdatePolicy.uri(manifest, "content", authority, "/other.apk", null, "42", SHA, 2));
        refused(() -> ApkUpdatePolicy.uri(manifest, "content", authority, "/update.apk", "x", "42", SHA, 2));
        refused(() -> ApkUpdatePolicy.uri(manifest, "content", authority, "/update.apk", null, "42", SHA, 3));
        // 042 is refused although it equals 42 numerically, so the version must be written
        // exactly.
        refused(() -> ApkUpdatePolicy.uri(manifest, "content", authority, "/update.apk", null, "042", SHA, 2));
        refused(() -> ApkUpdatePolicy.uri(manifest, "content", authority, "/update.apk", null, "42", SHA.replace('0', '1'), 2));
    }

    @Test
    public void sessionTokensGateEveryStep() {
        ApkUpdatePolicy.Session session = new ApkUpdatePolicy.Session();
        ApkUpdatePolicy.Manifest manifest = new ApkUpdatePolicy.Manifest(PKG, PKG, SHA, 2_000_000, 42);
        // install gives 0, meaning no token, before any manifest is approved.
        assertEquals(0, session.install());
        long first = session.begin();
        assertTrue(first > 0 && session.busy() && session.current(first));
        // Tokens are positive, and a second begin while one is busy gives 0.
        assertEquals(0, session.begin());
        session.approve(first, manifest);
        // finish with the live token clears busy and makes the approved manifest ready.
        session.finish(first);
        assertFalse(session.busy());
        assertEquals(manifest, session.ready());

        // install issues a larger token and makes the session busy again, so the first token turns
        // stale and approving with it is refused.
        long install = session.install();
        assertTrue(install > first && session.busy());
        assertFalse(session.current(first));
        refused(() -> session.approve(first, manifest));
        // finish or invalidate with a stale token changes nothing; only invalidate with the
        // install token clears the ready manifest.
        session.finish(first);
        assertTrue(session.busy());
        session.invalidate(first);
        assertEquals(manifest, session.ready());
        session.invalidate(install);
        assertNull(session.ready());
        session.finish(install);

        long second = session.begin();
        // cancel makes the token stale but the session stays busy, so approve is refused and begin
        // still gives 0.
        session.cancel();
        assertFalse(session.current(second));
        assertTrue(session.busy());
        refused(() -> session.approve(second, manifest));
        assertEquals(0, session.begin());
        // finish with the cancelled token does end the busy state, and the next token is larger
        // again.
        session.finish(second);
        assertTrue(session.begin() > second);
    }
}

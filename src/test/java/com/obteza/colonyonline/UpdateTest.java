/*
 * Robolectric tests that drive the update bridge's static entry points from a fully started
 * GodotApp activity, and check ApkUpdateProvider's setup and its refusal of writes. Before each
 * test, startGame writes a one-megabyte file into the files directory, along with a manifest JSON
 * whose package, sha256, bytes and version_code all describe that file. prepare only starts work
 * and returns "preparing". The helpers then wait until status stops reporting busy, and read the
 * outcome as events from poll. The shared-URI tests write a verified.json receipt beside the
 * staged package before sharedManifest will accept a URI.
 */
package com.obteza.colonyonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.Settings;

import com.godot.game.GodotApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A well-formed 64-hex-digit value that the tests use both as a digest that is not the file's
     * own and as the sha query value in content URIs.
     */
    private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private GodotApp activity;
    private File file;
    private String manifest;

    @Before
    public void startGame() throws Exception {
        // setup() takes the activity through create, start and resume, so it has a package name
        // and files and cache directories.
        activity = Robolectric.buildActivity(GodotApp.class).setup().get();
        byte[] data = new byte[1_000_000];
        // Setting one byte makes this data differ from the zeroed megabyte written later as a
        // staged file of the same length.
        data[0] = 1;
        file = new File(activity.getFilesDir(), "update.apk");
        Files.write(file.toPath(), data);
        String sha = ApkUpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(data));
        // The digest and length, 1,000,000, are computed from the bytes just written, so only the
        // checks beyond size and digest can reject this manifest.
        manifest = new JSONObject().put("package", activity.getPackageName()).put("sha256", sha).put("bytes", data.length).put("version_code", 2).toString();
    }

    private void waitIdle() throws Exception {
        // The wait polls every 10 ms for up to 10 s; on timeout it returns without failing, and
        // the assertions that follow fail instead.
        long end = System.currentTimeMillis() + 10_000;
        while (new JSONObject(ApkUpdateBridge.status(activity)).getBoolean("busy") && System.currentTimeMillis() < end) Thread.sleep(10);
    }

    private JSONArray prepared(String path, String json) throws Exception {
        assertEquals("preparing", ApkUpdateBridge.prepare(activity, path, json));
        waitIdle();
        // Only the first event is examined by the tests.
        return new JSONArray(ApkUpdateBridge.poll());
    }

    @Test
    public void statusReportsInstallStateAndSpace() throws Exception {
        JSONObject status = new JSONObject(ApkUpdateBridge.status(activity));
        assertFalse(status.getBoolean("can_install"));
        assertTrue(status.getLong("free_bytes") > 0);
        assertFalse(status.getBoolean("ready"));
        // With a null context the status is an empty JSON object, not an exception.
        assertEquals("{}", ApkUpdateBridge.status(null));
    }

    @Test
    public void prepareEndsInvalidWithoutThePinnedSignerOrTheRightDigest() throws Exception {
        // The result is invalid even though digest and size match, so accepting a package takes
        // more than the digest.
        assertEquals("invalid", prepared(file.getPath(), manifest).getJSONObject(0).getString("type"));
        String wrong = new JSONObject(manifest).put("sha256", SHA).toString();
        assertEquals("invalid", prepared(file.getPath(), wrong).getJSONObject(0).getString("type"));
        // This copy has the same bytes and the same name but sits in the cache directory, and is
        // rejected for its location alone.
        File outside = new File(activity.getCacheDir(), "update.apk");
        Files.copy(file.toPath(), outside.toPath());
        assertEquals("invalid", prepared(outside.getPath(), manifest).getJSONObject(0).getString("type"));
        // A manifest missing sha256, bytes and version_code ends as "error", not "invalid".
        assertEquals("error", prepared(file.getPath(), "{\"package\":\"com.obteza.colonyonline\"}").getJSONObject(0).getString("type"));
        assertFalse(ApkUpdateBridge.apk(activity).exists());
        // Failed attempts must leave the staging directory empty, with no partial or stray files.
        assertEquals(0, ApkUpdateBridge.apk(activity).getParentFile().list().length);
        assertEquals("unavailable", ApkUpdateBridge.prepare(null, file.getPath(), manifest));
    }

    @Test
    public void installWithNothingApprovedIsUnavailable() {
        assertEquals("unavailable", ApkUpdateBridge.install(activity));
        // When nothing has been approved, no install activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void requestPermissionOpensTheInstallSourcesScreen() {
        assertEquals("permission_opened", ApkUpdateBridge.requestPermission(activity));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals(Uri.parse("package:com.obteza.colonyonline"), intent.getData());
    }

    @Test
    public void cancelDropsEventsAndCleanupRemovesAnOlderPackage() throws Exception {
        // The wait runs before the cancel, so the cancel meets a finished job whose event is still
        // queued, and the empty poll shows that cancel dropped it.
        ApkUpdateBridge.prepare(activity, file.getPath(), manifest);
        waitIdle();
        ApkUpdateBridge.cancel();
        assertEquals("[]", ApkUpdateBridge.poll());

        File staged = ApkUpdateBridge.apk(activity);
        // The staged file is written directly, bypassing prepare, to show that cleanup deletes
        // whatever sits at that path.
        Files.write(staged.toPath(), new byte[1000]);
        ApkUpdateBridge.cleanup(activity);
        assertFalse(staged.exists());
    }

    @Test
    public void sharedManifestChecksTheUriAgainstTheReceipt() throws Exception {
        Uri good = Uri.parse("content://com.obteza.colonyonline.updates/update.apk?v=2&sha=" + SHA);
        // Without a receipt, even a well-formed URI is refused.
        assertThrows(SecurityException.class, () -> ApkUpdateBridge.sharedManifest(activity, good));
        File receipt = new File(ApkUpdateBridge.apk(activity).getParentFile(), "verified.json");
        String json = new JSONObject().put("package", activity.getPackageName()).put("sha256", SHA).put("bytes", 1_000_000).put("version_code", 2).toString();
        Files.write(receipt.toPath(), json.getBytes(StandardCharsets.UTF_8));

        assertEquals(SHA, ApkUpdateBridge.sharedManifest(activity, good).sha256);
        // In turn these add a parameter, repeat v, add a trailing ampersand, add a fragment,
        // zero-pad v, omit v and omit the query; each is refused, so only the exact "?v=…&sha=…"
        // form passes.
        for (String bad : new String[] {"?v=2&sha=" + SHA + "&x=1", "?v=2&v=2&sha=" + SHA, "?v=2&sha=" + SHA + "&", "?v=2&sha=" + SHA + "#f", "?v=02&sha=" + SHA, "?sha=" + SHA, ""}) {
            Uri uri = Uri.parse("content://com.obteza.colonyonline.updates/update.apk" + bad);
            assertThrows(bad, SecurityException.class, () -> ApkUpdateBridge.sharedManifest(activity, uri));
        }
        assertThrows(SecurityException.class, () -> ApkUpdateBridge.sharedFile(activity, good, ApkUpdateBridge.sharedManifest(activity, good)));
        Files.write(ApkUpdateBridge.apk(activity).toPath(), new byte[1_000_000]);
        // A staged file of the receipt's 1,000,000-byte length is still refused.
        assertThrows(SecurityException.class, () -> ApkUpdateBridge.sharedFile(activity, good, ApkUpdateBridge.sharedManifest(activity, good)));

        // Padding with 2048 spaces leaves the JSON parseable, yet the receipt is refused, so its
        // length counts as well as its content.
        Files.write(receipt.toPath(), (json + " ".repeat(2048)).getBytes(StandardCharsets.UTF_8));
        assertThrows(SecurityException.class, () -> ApkUpdateBridge.sharedManifest(activity, good));
    }

    @Test
    public void providerRefusesBadDeclarationsUnverifiedUrisAndWrites() throws Exception {
        // Only the authority "…updates", with grantUriPermissions set and exported unset, is
        // accepted; each of the three changes below throws.
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.obteza.colonyonline.updates";
        info.grantUriPermissions = true;
        new ApkUpdateProvider().attachInfo(activity, info);
        info.authority = "com.obteza.colonyonline.files";
        assertThrows(SecurityException.class, () -> new ApkUpdateProvider().attachInfo(activity, info));
        info.authority = "com.obteza.colonyonline.updates";
        info.exported = true;
        assertThrows(SecurityException.class, () -> new ApkUpdateProvider().attachInfo(activity, info));
        info.exported = false;
        info.grantUriPermissions = false;
        assertThrows(SecurityException.class, () -> new ApkUpdateProvider().attachInfo(activity, info));

        ContentResolver resolver = activity.getContentResolver();
        Uri uri = Uri.parse("content://com.obteza.colonyonline.updates/update.apk?v=2&sha=" + SHA);
        // The resolver finds a provider for the authority, so the calls below reach it.
        assertNotNull(resolver.acquireContentProviderClient(uri));
        assertNull(resolver.query(uri, null, null, null, null));
        assertNull(resolver.getType(uri));
        // CompletableFuture.get unwraps the CompletionException and throws an ExecutionException
        // whose cause is the IllegalStateException; that exception wraps the provider's
        // FileNotFoundException, hence the double getCause.
        ExecutionException open = assertThrows(ExecutionException.class, () -> CompletableFuture.runAsync(() -> {
            try { resolver.openFileDescriptor(uri, "r"); } catch (FileNotFoundException e) { throw new IllegalStateException(e); }
        }).get());
        assertTrue(open.getCause().getCause() instanceof FileNotFoundException);
        // All three write operations throw rather than returning a count or a URI.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    }
}

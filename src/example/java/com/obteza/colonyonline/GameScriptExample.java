/*
 * The start: launches the real GodotApp under Robolectric and plays the game scripts' part. It
 * calls each bridge's entry points as the scripts would, on input it makes, and prints what comes
 * back, one block a job. Where a step needs Android or the device (a permission, a consent screen,
 * a page load, the clock, the encoder), Robolectric's shadows and controllers play the host. It
 * asserts nothing.
 */
package com.obteza.colonyonline;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.godot.game.GodotApp;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Random;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The Config line installs both shadows for every test in this class, so SoundPool and
 * MediaRecorder calls made anywhere in the app, not only here, go through them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GameScriptExample.StreamLimitSoundPool.class, EncodingMediaRecorder.class})
public class GameScriptExample {
    // Kept so later blocks can pause and resume the same GodotApp; it is set only in start, so
    // start must run first.
    private ActivityController<GodotApp> controller;
    // The running GodotApp that every bridge call receives as its context; also set only in start.
    private GodotApp activity;

    // The blocks share one activity, the main looper's clock and the bridges' own state, so their
    // order matters: start creates the activity, and performance and partyVoice pause it and
    // resume it before returning. Looper time moved forward in one block stays moved for the next.
    @Test
    public void playGameScripts() throws Exception {
        start();
        update();
        deviceGuard();
        performance();
        push();
        feedback();
        partyVoice();
        backgroundReturn();
        audio();
    }

    private void start() {
        block("1. Start and renderer pin");
        // The launch arguments carry a Vulkan driver on purpose, so the printed engine line shows
        // how GodotApp's getCommandLine rewrites them.
        String[] params = {"--rendering-driver", "vulkan", "--debug"};
        Application application = RuntimeEnvironment.getApplication();
        // setup drives the activity through create, start and resume, and the window focus call
        // then completes the launch order a device would give.
        controller = Robolectric.buildActivity(GodotApp.class, new Intent(application, GodotApp.class).putExtra("command_line_params", params)).setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
        // The left side is what was passed in, the right side what the engine reports having
        // started with.
        line("command_line_params " + String.join(" ", params), "engine started with " + activity.startedCommandLine());
        line("mode", RendererBackend360.mode(activity));
        line("saveMode vulkan", RendererBackend360.saveMode(activity, "vulkan"));
        line("saveMode opengl", RendererBackend360.saveMode(activity, "opengl"));
        line("startupMode", RendererBackend360.startupMode(activity));
        RendererBackend360.ready(activity);
        // Dumps every entry of the kob_renderer360 preferences file, which shows what ready and
        // the two saves above left stored.
        line("ready, then stored preference", activity.getSharedPreferences("kob_renderer360", Context.MODE_PRIVATE).getAll());
    }

    private void update() throws Exception {
        block("2. Update installer");
        line("status", ApkUpdateBridge.status(activity));
        // A fixed seed gives the same 3,000,000 bytes on every run, so the digest and manifest
        // printed below repeat exactly.
        byte[] data = new byte[3_000_000];
        new Random(7).nextBytes(data);
        File file = new File(activity.getFilesDir(), "downloads/colony-update.apk");
        // mkdirs creates the downloads directory first, because FileOutputStream does not create
        // missing parent directories.
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(data); }
        String sha = ApkUpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(data));
        // The bytes field is the true file length and version_code is 2, matching the v=2 query
        // built further down.
        String manifest = new JSONObject().put("package", activity.getPackageName()).put("sha256", sha).put("bytes", data.length).put("version_code", 2).toString();
        line("package file", file.getPath() + " (" + data.length + " bytes)");
        line("manifest", manifest);
        line("prepare", ApkUpdateBridge.prepare(activity, file.getPath(), manifest));
        // Polled through waitFor, which retries while poll gives an empty string or an empty list,
        // for up to ten seconds.
        line("poll after the worker", waitFor(ApkUpdateBridge::poll));
        // Every occurrence of the digest's first character is swapped, to b if it is a and to a
        // otherwise; for a digest starting 3f, each 3 becomes a, so at least the first character
        // differs and this prepare gets a wrong digest.
        String wrong = new JSONObject(manifest).put("sha256", sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a')).toString();
        line("prepare, sha256 " + new JSONObject(wrong).getString("sha256"), ApkUpdateBridge.prepare(activity, file.getPath(), wrong));
        line("poll after the worker", waitFor(ApkUpdateBridge::poll));
        line("status", ApkUpdateBridge.status(activity));
        line("install", ApkUpdateBridge.install(activity));
        line("requestPermission", ApkUpdateBridge.requestPermission(activity));
        // getNextStartedActivity takes the intent off the queue, so it is not seen again when the
        // feedback block reads the next started activity.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        line("screen it opened", settings == null ? "none" : settings.getAction() + " " + settings.getData());
        // The query carries v=2 and the true digest; try-with-resources skips closing when the
        // cursor is null, so a null result only changes the printed text.
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk?v=2&sha=" + sha);
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            line("query " + uri, cursor == null ? "null (no verified update)" : cursor.getCount() + " rows");
        }
        ApkUpdateBridge.cancel();
        line("cancel, then poll", ApkUpdateBridge.poll());
        ApkUpdateBridge.cleanup(activity);
        line("cleanup, then status", ApkUpdateBridge.status(activity));
    }

    private void deviceGuard() {
        block("3. Device guard");
        // A 24-character lowercase hex id; the second start passes the same id uppercased, to show
        // how start treats case.
        String id = "0123456789abcdef01234567";
        line("start " + id, DeviceGuardBridge.start(activity, id));
        line("poll", waitFor(DeviceGuardBridge::poll));
        line("start " + id.toUpperCase(), DeviceGuardBridge.start(activity, id.toUpperCase()));
    }

    private void performance() throws Exception {
        block("4. Performance");
        line("cpu", PerformanceBridge318.cpu());
        line("request sample-1", PerformanceBridge318.request(activity, "sample-1"));
        line("poll sample-1", waitFor(() -> PerformanceBridge318.poll("sample-1")));
        // sample-2 is polled once before it is requested and without waitFor, and the quotes make
        // an empty answer visible in the printout.
        line("poll sample-2", "\"" + PerformanceBridge318.poll("sample-2") + "\"");
        line("frameRateHint320 60", PerformanceBridge318.frameRateHint320(activity, 60));
        line("status", PerformanceBridge318.frameRateHintStatus320());
        // Pausing through the controller runs onPause as the host would, so the next status and
        // the 45 Hz hint happen while the activity is paused.
        controller.pause();
        line("host pauses the activity, status", PerformanceBridge318.frameRateHintStatus320());
        line("frameRateHint320 45", PerformanceBridge318.frameRateHint320(activity, 45));
        line("request sample-2", PerformanceBridge318.request(activity, "sample-2"));
        // opt returns null rather than throwing when the sample has no display_hint_hz key, so a
        // missing field prints as null.
        line("display_hint_hz of sample-2", new JSONObject(waitFor(() -> PerformanceBridge318.poll("sample-2"))).opt("display_hint_hz"));
        // Resumed so every later block starts from a resumed activity.
        controller.resume();
    }

    private void push() {
        block("5. Push");
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        // Registering a PackageInfo under this name makes the shadow package manager find
        // com.google.android.gms when the app looks it up.
        shadowOf(activity.getPackageManager()).installPackage(services);
        line("host installs com.google.android.gms; start", PushBridge.start(activity));
        line("poll", PushBridge.poll());
        // The permission is granted only after the first poll, so the two polls show the state
        // before and after the grant.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        line("host grants POST_NOTIFICATIONS; poll", PushBridge.poll());
        // Each try runs the main looper's due tasks first and turns any state but ready into an
        // empty string, so waitFor keeps going until ready or ten seconds pass, and returns empty
        // in the second case.
        line("poll until ready", waitFor(() -> { idle(); String state = PushBridge.poll(); return state.equals("ready") ? state : ""; }));
        // setupService creates the messaging service and runs its onCreate without any binding, so
        // its callbacks can be called directly.
        BokMessagingService service = Robolectric.setupService(BokMessagingService.class);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        service.onMessageReceived(new RemoteMessage("raid-1", new RemoteMessage.Notification("Raid tonight", "The northern colony gathers at 20:00.")));
        // Prints one line per posted notification; if none was posted the loop prints nothing.
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            line("push \"Raid tonight\" / \"The northern colony gathers at 20:00.\"", "posted title=" + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + ", text=" + posted.extras.getCharSequence(Notification.EXTRA_TEXT) + ", channel=" + posted.getChannelId());
        }
        service.onMessageReceived(new RemoteMessage("data-1", null));
        // The message above has no notification part, and the count covers every notification so
        // far, including the raid one, so 1 means this message posted none.
        line("data-only message", "notifications posted: " + shadowOf(notifications).getAllNotifications().size());
        service.onNewToken("token-2");
        // The token change is polled once before and once after the main looper runs its queued
        // tasks, to show whether the update waits on main-thread work.
        line("onNewToken, then poll", PushBridge.poll());
        idle();
        line("poll", PushBridge.poll());
    }

    private void feedback() throws Exception {
        block("6. Feedback recording");
        line("device", FeedbackCaptureBridge.device());
        line("start", FeedbackCaptureBridge.start(activity));
        line("status", FeedbackCaptureBridge.status());
        // This is the consent intent only because the earlier blocks already took their started
        // activities off the queue.
        Intent consent = shadowOf(activity).getNextStartedActivity();
        line("activity it opened", consent.getComponent().getShortClassName());
        // The capture activity is built from that very intent, so it receives whatever extras
        // start put in it.
        ActivityController<FeedbackCaptureActivity> capture = Robolectric.buildActivity(FeedbackCaptureActivity.class, consent).setup();
        // The request is read back with its request code, which the result below must echo for the
        // activity to match it.
        ShadowActivity.IntentForResult request = shadowOf(capture.get()).getNextStartedActivityForResult();
        line("consent screen asked for", request.intent.getComponent() + " (request " + request.requestCode + ")");
        // Answers with RESULT_OK and a Binder under the media projection extra key, the shape of
        // the reply to a projection consent request.
        shadowOf(capture.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder()));
        Intent grant = shadowOf(capture.get()).getNextStartedService();
        line("host answers OK with a projection token; service started", grant == null ? "none" : grant.getComponent().getShortClassName() + " code=" + grant.getIntExtra("code", 0));
        ServiceController<FeedbackCaptureService> recorder = null;
        // The service is built only when the activity started one, with start id 1; a null grant
        // leaves recorder null and the stop delivery below is skipped.
        if (grant != null) recorder = Robolectric.buildService(FeedbackCaptureService.class, grant).create().startCommand(0, 1);
        // Moving the main looper's clock 3 s also moves SystemClock.uptimeMillis, which
        // EncodingMediaRecorder reads at start and stop; at a video bit rate of 8,000,000 bits per
        // second the 3000 ms gap gives 3000 × 8,000,000 / 8 / 1000 = 3,000,000 bytes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        line("3 s later, status", FeedbackCaptureBridge.status());
        FeedbackCaptureBridge.stop(activity);
        Intent stop = shadowOf(activity).getNextStartedService();
        // The stop intent goes to the same service instance with start id 2, so the recorder that
        // started is the one told to stop.
        if (recorder != null && stop != null) recorder.withIntent(stop).startCommand(0, 2);
        line("stop, then status", FeedbackCaptureBridge.status());
        // getString throws if the status JSON has no path key; the printed size is what
        // EncodingMediaRecorder wrote on stop.
        File recording = new File(new JSONObject(FeedbackCaptureBridge.status()).getString("path"));
        line("recording", recording.isFile() ? recording.getName() + ", " + recording.length() + " bytes" : "none");
    }

    private void partyVoice() {
        block("7. Party voice");
        String page = "<html><body><script>window.BOK=function(c){};</script></body></html>";
        // NO_WRAP keeps the encoded page on one line with no inserted line breaks.
        String encoded = Base64.encodeToString(page.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        line("start " + page.length() + "-byte page, https://voice.example.test", PartyVoiceBridge.start(activity, encoded, "https://voice.example.test"));
        // find searches the whole decor view tree, since the bridge's WebView may sit at any depth
        // under it.
        WebView view = find(activity.getWindow().getDecorView());
        line("web view", view == null ? "none" : "loaded " + shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        // Robolectric's WebView never loads a page, so the page-finished callback is called by
        // hand with a URL under the base URL.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://voice.example.test/client/");
        ((PartyVoiceBridge) shadowOf(view).getJavascriptInterface("AndroidVoice")).postEvent("{\"type\":\"joined\",\"room\":\"north\"}");
        line("page posts {\"type\":\"joined\",\"room\":\"north\"}; poll", PartyVoiceBridge.poll());
        // Clearing the started-service queue first means the loop below sees only services the two
        // commands start.
        shadowOf(activity).clearStartedServices();
        PartyVoiceBridge.command("{\"op\":\"mic\",\"enabled\":true}");
        line("command mic on", "page got " + shadowOf(view).getLastEvaluatedJavascript());
        PartyVoiceBridge.command("{\"op\":\"connect\"}");
        line("command connect", "page got " + shadowOf(view).getLastEvaluatedJavascript());
        // The queue is drained and only the last started service intent is kept, since more than
        // one command may have started one.
        Intent intent = shadowOf(activity).getNextStartedService();
        Intent last = intent;
        while ((intent = shadowOf(activity).getNextStartedService()) != null) last = intent;
        ServiceController<PartyVoiceService> service = Robolectric.buildService(PartyVoiceService.class, last).create().startCommand(0, 1);
        line("service started", last.getComponent().getShortClassName() + " microphone=" + last.getBooleanExtra("microphone", false) + ", foreground=" + (shadowOf(service.get()).getLastForegroundNotification() != null));
        line("poll", PartyVoiceBridge.poll());
        controller.pause();
        idle();
        // The pause and due tasks run first, then the clock moves 21 s, so any delayed task
        // scheduled within that span runs before the result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        line("background 21 s", "page got " + shadowOf(view).getLastEvaluatedJavascript() + ", service stopped itself=" + shadowOf(service.get()).isStoppedBySelf());
        controller.resume();
        PartyVoiceBridge.stop();
        // Runs the main-thread work stop posted before the view's attachment and the poll are
        // read.
        idle();
        line("stop", "view attached=" + view.isAttachedToWindow() + ", poll " + PartyVoiceBridge.poll());
    }

    private void backgroundReturn() {
        block("8. Background return");
        BackgroundReturnBridge.setGameActive(activity, true);
        BackgroundReturnBridge.onPaused();
        // The game is marked active and paused, then 25 s of looper time pass before onResumed
        // decides what to return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        line("active, paused, 25 s, onResumed", BackgroundReturnBridge.onResumed());
        line("restartToLogin", BackgroundReturnBridge.restartToLogin(activity));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // Flags print in hex so combined launch flags show as one mask; the login extra reads
        // false when it is absent.
        line("intent started", restart.getComponent().getShortClassName() + " flags=0x" + Integer.toHexString(restart.getFlags()) + " login extra=" + restart.getBooleanExtra("com.obteza.colonyonline.BACKGROUND_LOGIN_V167", false));
        // A second GodotApp launched from that intent is the activity consumeLoginRequired reads
        // from.
        GodotApp next = Robolectric.buildActivity(GodotApp.class, restart).setup().get();
        line("new GodotApp: consumeLoginRequired", BackgroundReturnBridge.consumeLoginRequired(next));
        // The second call shows whether the first one cleared the request.
        line("consumeLoginRequired again", BackgroundReturnBridge.consumeLoginRequired(next));
    }

    private void audio() {
        block("9. Audio");
        AudioAttributes attributes = AudioFactory.attributes();
        line("attributes", "usage game=" + (attributes.getUsage() == AudioAttributes.USAGE_GAME) + ", content music=" + (attributes.getContentType() == AudioAttributes.CONTENT_TYPE_MUSIC));
        AudioFocusRequest focus = AudioFactory.focusRequest(attributes);
        AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        line("focusRequest, permanent gain=" + (focus.getFocusGain() == AudioManager.AUDIOFOCUS_GAIN), "requestAudioFocus granted=" + (manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
        SoundPool pool = AudioFactory.soundPool(attributes);
        // limit is filled by StreamLimitSoundPool when the pool is built, and stays 0 if
        // native_setup was never called.
        line("soundPool, nothing loaded", "stream limit " + StreamLimitSoundPool.limit);
        // Released so the pool does not outlive the test.
        pool.release();
    }

    /** The host's sound pool, which also records the stream limit the platform is given. */
    @Implements(SoundPool.class)
    public static class StreamLimitSoundPool extends ShadowSoundPool {
        /**
         * Static because the test reads it without a shadow instance; it holds the maxStreams of
         * the most recently built pool, 0 before any.
         */
        static int limit;

        /**
         * Replaces the platform's native setup, recording maxStreams and returning 0 without
         * native work.
         */
        @Implementation
        protected int native_setup(int maxStreams, Object attributes, String opPackageName) {
            limit = maxStreams;
            return 0;
        }
    }

    // Depth-first over the view tree, children in index order; returns the view itself if it is a
    // WebView, else the first one found below it, or null when there is none.
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // Runs every main-looper task that is due now without moving the clock, unlike idleFor.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls until the answer is neither empty nor an empty list, for at most ten seconds. */
    private static String waitFor(Supplier<String> poll) {
        // The deadline uses the wall clock, so waiting never moves the main looper's clock.
        long end = System.currentTimeMillis() + 10_000;
        String value = poll.get();
        // Only an empty string or exactly [] counts as no answer; for example {} or a status word
        // ends the wait at once, and after ten seconds the last empty value is returned.
        while ((value.isEmpty() || value.equals("[]")) && System.currentTimeMillis() < end) {
            // An interrupt ends the wait early and returns the last value polled.
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
            value = poll.get();
        }
        return value;
    }

    private static void block(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    private static void line(String input, Object result) {
        // Prints the input, then on the next line an arrow and the result; a null result prints as
        // null through string concatenation.
        System.out.println("  " + input + "\n      -> " + result);
    }
}

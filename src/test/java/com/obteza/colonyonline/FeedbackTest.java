/*
 * Drives screen recording for feedback from start to finish. The bridge launches a consent
 * activity, the consent result is forwarded to a recording service, and the bridge's status JSON
 * moves through permission, recording, ready and error. Robolectric only records started
 * activities and services, so each helper takes the next recorded intent and feeds it to the
 * component it names. The bridge keeps its state in a static field, and recording runs against the
 * EncodingMediaRecorder shadow configured on the class.
 */
package com.obteza.colonyonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.godot.game.GodotApp;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EncodingMediaRecorder.class)
public class FeedbackTest {
    private GodotApp activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(GodotApp.class).setup().get();
        // Reset because the state field is static and would otherwise carry over from the previous
        // test.
        FeedbackCaptureBridge.state = "idle";
    }

    private static String state() throws Exception {
        return new JSONObject(FeedbackCaptureBridge.status()).getString("state");
    }

    /**
     * Expects exactly one consent launch and builds the consent activity from that intent.
     */
    private FeedbackCaptureActivity consent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackCaptureActivity.class.getName(), intent.getComponent().getClassName());
        // A null here shows that a repeated start did not open a second consent screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        return Robolectric.buildActivity(FeedbackCaptureActivity.class, intent).setup().get();
    }

    /** Grants the consent screen and starts the recording service with the grant it hands on. */
    private ServiceController<FeedbackCaptureService> granted() {
        FeedbackCaptureActivity consent = consent();
        ShadowActivity.IntentForResult request = shadowOf(consent).getNextStartedActivityForResult();
        // The consent activity asks for the grant with request code 140.
        assertEquals(140, request.requestCode);
        // The result carries a Binder under the media projection extra, so the consent activity
        // has a token to hand on.
        Intent token = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        shadowOf(consent).receiveResult(request.intent, Activity.RESULT_OK, token);
        assertTrue(consent.isFinishing());
        // After RESULT_OK the consent activity finishes and starts the service with the result
        // code in the "code" extra.
        Intent grant = shadowOf(consent).getNextStartedService();
        assertEquals(Activity.RESULT_OK, grant.getIntExtra("code", 0));
        // Start id 1 goes with this first command; stop delivers its command with id 2.
        return Robolectric.buildService(FeedbackCaptureService.class, grant).create().startCommand(0, 1);
    }

    private void stop(ServiceController<FeedbackCaptureService> service) {
        FeedbackCaptureBridge.stop(activity);
        // The bridge asks the service to stop through a "stop" action intent, which is delivered
        // to the service by hand.
        Intent stop = shadowOf(activity).getNextStartedService();
        assertEquals("stop", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void recordingGoesFromPermissionToRecordingAndEndsReadyOnStop() throws Exception {
        assertEquals("permission", FeedbackCaptureBridge.start(activity));
        // Starting again while consent is pending keeps answering permission.
        assertEquals("permission", FeedbackCaptureBridge.start(activity));
        ServiceController<FeedbackCaptureService> service = granted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JSONObject status = new JSONObject(FeedbackCaptureBridge.status());
        assertEquals("recording", status.getString("state"));
        // Two seconds of looper time show as 2.0 recording seconds.
        assertEquals(2.0, status.getDouble("seconds"), 0.01);
        // A start during a recording reports the running state instead of starting a new one.
        assertEquals("recording", FeedbackCaptureBridge.start(activity));

        stop(service);
        status = new JSONObject(FeedbackCaptureBridge.status());
        assertEquals("ready", status.getString("state"));
        File recording = new File(status.getString("path"));
        // The recording lands in a fixed file in the feedback-capture folder under the cache
        // directory and must be larger than 256 bytes.
        assertEquals(new File(new File(activity.getCacheDir(), "feedback-capture"), "recording.mp4"), recording);
        assertTrue(recording.length() > 256);
        FeedbackCaptureBridge.stop(activity);
        // Stopping when already ready sends no further intent to the service.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void stopRightAfterTheStartEndsInErrorAndKeepsNoFile() throws Exception {
        FeedbackCaptureBridge.start(activity);
        ServiceController<FeedbackCaptureService> service = granted();
        // 1 ms at 1.4 Mbit/s leaves 175 bytes, under the 256 a recording needs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        stop(service);
        // A recording that is too short ends in error, and the file is removed.
        assertEquals("error", state());
        assertEquals("Recording did not complete. Try recording for at least one second.", new JSONObject(FeedbackCaptureBridge.status()).getString("error"));
        assertFalse(new File(new File(activity.getCacheDir(), "feedback-capture"), "recording.mp4").exists());
    }

    @Test
    public void refusedOrInterruptedConsentEndsInError() throws Exception {
        FeedbackCaptureBridge.start(activity);
        FeedbackCaptureActivity consent = consent();
        // A cancelled consent sets an error and never starts the service.
        shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Screen recording permission was not granted.", new JSONObject(FeedbackCaptureBridge.status()).getString("error"));
        assertNull(shadowOf(consent).getNextStartedService());

        FeedbackCaptureBridge.start(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Creating the consent activity with a saved state bundle stands for it being recreated
        // mid-consent; it finishes at once and reports a cancelled error.
        FeedbackCaptureActivity recreated = Robolectric.buildActivity(FeedbackCaptureActivity.class, intent).create(new Bundle()).get();
        assertTrue(recreated.isFinishing());
        assertEquals("Recording cancelled. Try again.", new JSONObject(FeedbackCaptureBridge.status()).getString("error"));
    }

    @Test
    public void deviceReportsMakerModelAndAndroidVersion() throws Exception {
        JSONObject device = new JSONObject(FeedbackCaptureBridge.device());
        assertEquals(Build.MANUFACTURER, device.getString("brand"));
        assertEquals(Build.MODEL, device.getString("model"));
        // The os string joins "Android", the release and the API level; the literal API35 ties
        // this check to the SDK level the test runs under.
        assertEquals("Android " + Build.VERSION.RELEASE + " API35", device.getString("os"));
    }
}

/*
 * Holds the recording status shared by the caller, the consent activity and the recording service.
 * start sets state to permission and launches the activity. The service then calls recording,
 * followed by ready or fail. status reports the current state as JSON, so state goes idle,
 * permission, recording, ready, or error from any step.
 */
package com.obteza.colonyonline;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;

import org.json.JSONObject;

public final class FeedbackCaptureBridge {
    /**
     * Volatile so readers on other threads see the latest values; writes go through synchronized
     * methods so related fields change together.
     */
    static volatile String state = "idle", error = "", path = "";
    static volatile long started = 0L;
    private FeedbackCaptureBridge() {}
    public static synchronized String start(Activity activity) {
        // While a request or recording is active, the current state is returned unchanged and
        // nothing new is launched.
        if (activity == null || state.equals("recording") || state.equals("permission")) return state;
        state = "permission"; error = ""; path = "";
        // If launching fails on the UI thread, state moves from permission to error.
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(new Intent(activity, FeedbackCaptureActivity.class));
            } catch (Exception ignored) {
                fail("Screen recording could not start.");
            }
        });
        return state;
    }
    public static void stop(Activity activity) {
        // Sends stop only while recording; in any other state the call does nothing.
        if (activity != null && state.equals("recording")) activity.startService(new Intent(activity, FeedbackCaptureService.class).setAction("stop"));
    }
    static synchronized void fail(String message) { state = "error"; error = message; started = 0L; path = ""; }
    /**
     * started is the elapsed-realtime base for seconds and is zero in every other state.
     */
    static synchronized void recording() { state = "recording"; started = SystemClock.elapsedRealtime(); }
    static synchronized void ready(File file) { path = file.getAbsolutePath(); state = "ready"; started = 0L; error = ""; }
    public static synchronized String status() {
        try {
            // seconds is capped at 30; for example, 12.5 s after recording() it reports 12.5, and
            // outside recording it reports 0.
            return new JSONObject().put("state", state).put("path", path).put("error", error)
                .put("seconds", started == 0L ? 0 : Math.min(30, (SystemClock.elapsedRealtime() - started) / 1000.0)).toString();
        } catch (Exception ignored) { return "{}"; }
    }
    /**
     * Reports the manufacturer under the key brand, plus the model and an OS label built from the
     * release name and the API level.
     */
    public static String device() {
        try {
            return new JSONObject().put("brand", Build.MANUFACTURER).put("model", Build.MODEL)
                .put("os", "Android " + Build.VERSION.RELEASE + " API" + Build.VERSION.SDK_INT).toString();
        } catch (Exception ignored) { return "{}"; }
    }
}

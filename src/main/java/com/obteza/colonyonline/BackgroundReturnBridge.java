/*
 * Connects the activity lifecycle to one process-wide BackgroundReturnPolicy using the monotonic
 * elapsedRealtime clock. When onResumed reports a long absence, restartToLogin stops party voice
 * and restarts the process into GodotApp with an extra flag. The new activity then reads and
 * clears that flag once through consumeLoginRequired.
 */
package com.obteza.colonyonline;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.godot.game.GodotApp;

import org.godotengine.godot.utils.ProcessPhoenix;

public final class BackgroundReturnBridge {
    private static final String FORCE_LOGIN =
        "com.obteza.colonyonline.BACKGROUND_LOGIN_V167";
    private static final BackgroundReturnPolicy policy =
        new BackgroundReturnPolicy();

    private BackgroundReturnBridge() {}

    public static void setGameActive(Activity activity, boolean active) {
        if (activity != null) policy.setGameActive(active);
    }

    public static void onPaused() {
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, so the
        // measured gap is the real time away.
        policy.onPause(SystemClock.elapsedRealtime());
    }

    public static boolean onResumed() {
        return policy.onResume(SystemClock.elapsedRealtime());
    }

    public static synchronized boolean consumeLoginRequired(Activity activity) {
        if (activity == null || activity.getIntent() == null) return false;
        Intent intent = activity.getIntent();
        boolean required = intent.getBooleanExtra(FORCE_LOGIN, false);
        // Removing the extra makes this one-shot: a second call on the same intent returns false.
        if (required) intent.removeExtra(FORCE_LOGIN);
        return required;
    }

    public static boolean restartToLogin(Activity activity) {
        if (activity == null) return false;
        try {
            PartyVoiceBridge.stop();
            ProcessPhoenix.triggerRebirth(
                activity,
                new Intent(activity, GodotApp.class)
                    .setAction(Intent.ACTION_MAIN)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra(FORCE_LOGIN, true)
            );
            return true;
        } catch (RuntimeException ignored) {
            Log.w("GODOT", "Long-background native recovery could not start");
            return false;
        }
    }
}

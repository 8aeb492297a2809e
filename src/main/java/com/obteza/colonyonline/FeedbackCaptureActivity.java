/*
 * Asks the user for screen-capture consent and, if it is granted, passes the grant to
 * FeedbackCaptureService; every other outcome goes to FeedbackCaptureBridge.fail, and the activity
 * always finishes.
 */
package com.obteza.colonyonline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

public final class FeedbackCaptureActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // A saved state means the activity was recreated while the consent dialog was open, so it
        // reports the attempt as cancelled instead of asking again.
        if (state == null) {
            try {
                // 140 is the request code that onActivityResult checks.
                startActivityForResult(((MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), 140);
                return;
            } catch (Exception ignored) {}
        } else {
            FeedbackCaptureBridge.fail("Recording cancelled. Try again.");
            finish();
            return;
        }
        // Reached only when the capture intent could not be created or launched.
        FeedbackCaptureBridge.fail("Screen recording is unavailable on this device.");
        finish();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 140) return;
        try {
        if (result == RESULT_OK && data != null) {
            // The service needs both the result code and the consent intent to obtain the
            // projection.
            Intent service = new Intent(this, FeedbackCaptureService.class).putExtra("code", result).putExtra("capture", data);
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(service); else startService(service);
        }
        else FeedbackCaptureBridge.fail("Screen recording permission was not granted.");
        } catch (Exception ignored) {
            FeedbackCaptureBridge.fail("Screen recording could not start.");
        } finally { finish(); }
    }
}

/*
 * Records the screen into a cache file for at most 30 seconds while running as a foreground
 * service. onStartCommand builds the notification, prepares a MediaRecorder, mirrors the screen
 * through a virtual display onto the recorder surface, and tells FeedbackCaptureBridge that
 * recording began. Every way of ending goes through finishCapture, which runs once, releases
 * everything and reports ready or fail: the stop action, a limit, a recorder error, the projection
 * stopping, task removal or destruction.
 */
package com.obteza.colonyonline;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;

public final class FeedbackCaptureService extends Service {
    /**
     * Set only while a capture is running; finishCapture releases these and clears them.
     */
    private MediaProjection projection;
    private VirtualDisplay display;
    private MediaRecorder recorder;
    private File file;
    /**
     * Set by the first finishCapture call so later triggers, such as onDestroy after stopSelf, do
     * nothing.
     */
    private boolean stopping = false;
    /**
     * Recorder and projection callbacks are posted here so finishCapture runs on the main looper,
     * like the lifecycle methods.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override public int onStartCommand(Intent intent, int flags, int start) {
        // A null intent carries no consent, so any capture ends as failed.
        if (intent == null) { finishCapture(false); return START_NOT_STICKY; }
        if ("stop".equals(intent.getAction())) { finishCapture(true); return START_NOT_STICKY; }
        // A second start while a recorder exists is ignored.
        if (recorder != null) return START_NOT_STICKY;
        try {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel("bok_feedback_capture", "Report screen recording", NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification sends the stop action back to this service.
        PendingIntent stop = PendingIntent.getService(this, 140, new Intent(this, FeedbackCaptureService.class).setAction("stop"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification note = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "bok_feedback_capture") : new Notification.Builder(this)).setSmallIcon(android.R.drawable.ic_menu_camera).setContentTitle("Knight Of Battle · recording").setContentText("Screen only · maximum30 seconds · tap to stop").setContentIntent(stop).setOngoing(true).build();
        // On API 29 and later the media projection type must be declared when the service goes
        // foreground, and this must happen before the projection is obtained.
        if (Build.VERSION.SDK_INT >= 29) startForeground(140, note, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        else startForeground(140, note);

        File dir = new File(getCacheDir(), "feedback-capture");
        // Every storage problem is thrown as IOException and ends in the catch as a failed
        // capture.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException();
        file = new File(dir, "recording.mp4");
        // Each capture overwrites the single recording.mp4; an old file that cannot be deleted
        // aborts the capture.
        if (file.exists() && !file.delete()) throw new IOException();
        // At least 20 MiB must be free before recording starts.
        if (dir.getUsableSpace() < 20L * 1024L * 1024L) throw new IOException();
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        // Scales the longer side down to 1280 and never scales up; for example, 2560×1440 gives
        // scale 0.5, so 1280×720.
        double scale = Math.min(1.0, 1280.0 / Math.max(metrics.widthPixels, metrics.heightPixels));
        // Rounds down to an even number that is at least 2, so 721 becomes 720.
        int width = Math.max(2, ((int) (metrics.widthPixels * scale)) / 2 * 2);
        int height = Math.max(2, ((int) (metrics.heightPixels * scale)) / 2 * 2);
        recorder = new MediaRecorder();
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(width, height);
        recorder.setVideoFrameRate(20);
        recorder.setVideoEncodingBitRate(1_400_000);
        recorder.setMaxDuration(30_000);
        // The recorder enforces the size and duration limits itself and reports reaching them
        // through the info listener.
        recorder.setMaxFileSize(6L * 1024L * 1024L);
        recorder.setOutputFile(file.getAbsolutePath());
        recorder.setOnInfoListener((source, type, extra) -> { if (type == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || type == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) handler.post(() -> finishCapture(true)); });
        recorder.setOnErrorListener((source, what, extra) -> handler.post(() -> finishCapture(false)));
        // prepare must run before getSurface, which the virtual display needs.
        recorder.prepare();
        MediaProjectionManager media = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // A missing result code defaults to cancelled.
        projection = media.getMediaProjection(intent.getIntExtra("code", Activity.RESULT_CANCELED), intent.getParcelableExtra("capture"));
        // If the projection is stopped from outside, the recording ends and is kept if it is
        // valid.
        projection.registerCallback(new MediaProjection.Callback() { @Override public void onStop() { finishCapture(true); } }, handler);
        // Auto-mirroring draws the default display into the recorder surface at the scaled size.
        display = projection.createVirtualDisplay("BoK-Report", width, height, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, handler);
        recorder.start();
        FeedbackCaptureBridge.recording();
        // Backup 30-second timer; whichever end comes first wins, because finishCapture runs only
        // once.
        handler.postDelayed(() -> finishCapture(true), 30_000);
        } catch (Exception ignored) { finishCapture(false); }
        return START_NOT_STICKY;
    }

    private void finishCapture(boolean success) {
        if (stopping) return;
        stopping = true;
        // Removes the pending timer and queued callbacks so none fire after teardown.
        handler.removeCallbacksAndMessages(null);
        boolean ok = false;
        if (recorder != null) {
            // stop throws when no valid data was recorded, for example after an almost immediate
            // stop, and that turns the result into a failure.
            try { recorder.stop(); } catch (Exception ignored) { success = false; }
            try { recorder.release(); } catch (Exception ignored) {}
            recorder = null;
            // ok stays false when no recorder was ever created, so an early failure never reports
            // ready.
            ok = success;
        }
        // The display is released before the projection that owns it.
        if (display != null) { display.release(); display = null; }
        if (projection != null) { projection.stop(); projection = null; }
        // The file is kept only if it is larger than 256 bytes and at most 8 MiB; otherwise it is
        // deleted and an error is reported.
        if (ok && file != null && file.isFile() && file.length() > 256 && file.length() <= 8L * 1024L * 1024L) FeedbackCaptureBridge.ready(file);
        else { if (file != null) file.delete(); FeedbackCaptureBridge.fail("Recording did not complete. Try recording for at least one second."); }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Closing the task or destroying the service still keeps what was recorded; after a normal
     * finish the stopping flag makes these calls do nothing.
     */
    @Override public void onTaskRemoved(Intent intent) { finishCapture(true); super.onTaskRemoved(intent); }
    @Override public void onDestroy() { finishCapture(true); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}

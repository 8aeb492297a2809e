/*
 * Foreground service with an ongoing notification that keeps party audio running while the
 * bridge's voice session is active. It ends the session if the app stays in the background for 20
 * seconds. The bridge starts and stops it through maintain and end. background arms or cancels the
 * countdown on a main-thread handler. When the countdown runs out, expiry sends a disconnect only
 * if the generation recorded at arming still matches. The microphone service type is claimed only
 * when asked for and RECORD_AUDIO is granted.
 */
package com.obteza.colonyonline;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

public final class PartyVoiceService extends Service {
  private static final String CHANNEL = "bok_party_audio_v150";
  private static final int NOTICE = 15150;

  /**
   * Set in onCreate and cleared in onDestroy; background does nothing while it is null.
   */
  private static volatile PartyVoiceService instance;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Countdown end in elapsedRealtime milliseconds; 0 means no countdown is running.
   */
  private long deadline;
  /**
   * Bridge generation recorded when the countdown was armed.
   */
  private long epoch;
  /**
   * A run that finds no deadline or fires early does nothing. If a start or stop happened since
   * arming, the disconnect is skipped but the service still stops.
   */
  private final Runnable expiry = () -> {
    if (deadline == 0) return;
    if (SystemClock.elapsedRealtime() >= deadline) {
      if (epoch == PartyVoiceBridge.currentGeneration()) PartyVoiceBridge.command("{\"op\":\"disconnect\"}");
      stopSelf();
    }
  };

  /**
   * Each call sends a new start request, so changing the microphone choice refreshes the
   * foreground type. Failures to start are swallowed.
   */
  static void maintain(Activity owner, boolean microphone) {
    if (owner == null) return;
    try {
      Intent intent = new Intent(owner, PartyVoiceService.class).putExtra("microphone", microphone);
      if (Build.VERSION.SDK_INT >= 26) owner.startForegroundService(intent);
      else owner.startService(intent);
    } catch (RuntimeException ignored) {
    }
  }

  static void background(boolean active) {
    final PartyVoiceService owner = instance;
    if (owner == null) return;
    // All deadline and epoch changes run on the main looper, the same thread as onDestroy, so
    // these fields are touched from one thread only.
    owner.handler.post(() -> {
      owner.handler.removeCallbacks(owner.expiry);
      if (active) {
        // The deadline is set once per background stay and kept across repeated pauses.
        if (owner.deadline == 0) {
          // Example: a pause at 100000 ms sets the deadline to 120000; a second pause at 105000
          // keeps it and reschedules expiry after 15000 ms.
          owner.deadline = SystemClock.elapsedRealtime() + 20_000L;
          owner.epoch = PartyVoiceBridge.currentGeneration();
        }
        owner.handler.postDelayed(owner.expiry, Math.max(0, owner.deadline - SystemClock.elapsedRealtime()));
      } else owner.deadline = 0;
    });
  }

  static void end(Activity owner) {
    if (owner == null) return;
    try { owner.stopService(new Intent(owner, PartyVoiceService.class)); }
    catch (RuntimeException ignored) {}
  }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
  }

  /**
   * Every start rebuilds the notification and calls startForeground, which a
   * startForegroundService request requires. A failure stops the service instead. START_NOT_STICKY
   * keeps the system from restarting it after it is killed.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    final boolean microphone;
    try {
      microphone = intent != null && intent.getBooleanExtra("microphone", false) &&
          checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    } catch (RuntimeException ignored) {
      stopSelf();
      return START_NOT_STICKY;
    }
    final NotificationManager manager;
    try {
      manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= 26) {
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Party voice", NotificationManager.IMPORTANCE_LOW));
      }
      Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
      PendingIntent route = open == null ? null : PendingIntent.getActivity(this, 0, open,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification.Builder audio = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) :
          new Notification.Builder(this);
      audio.setSmallIcon(android.R.drawable.ic_btn_speak_now)
          .setContentTitle("Knight Of Battle · Party voice")
          .setContentText("Party audio · 20-second background return")
          .setOngoing(true)
          .setOnlyAlertOnce(true)
          .setContentIntent(route);
      if (Build.VERSION.SDK_INT >= 29) {
        int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        // The microphone type is added only on API 30 and later; earlier versions get media
        // playback alone.
        if (microphone && Build.VERSION.SDK_INT >= 30) {
          types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        startForeground(NOTICE, audio.build(), types);
      } else startForeground(NOTICE, audio.build());
    } catch (RuntimeException ignored) {
      stopSelf();
      return START_NOT_STICKY;
    }
    return START_NOT_STICKY;
  }

  @Override public void onDestroy() {
    // Dropping pending callbacks and the deadline keeps a queued expiry from sending a disconnect
    // after the service is gone.
    handler.removeCallbacksAndMessages(null);
    deadline = 0;
    if (instance == this) instance = null;
    stopForeground(true);
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}

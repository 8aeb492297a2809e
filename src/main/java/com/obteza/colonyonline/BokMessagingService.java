/*
 * Shows pushes that carry a notification payload as system notifications that reopen the app's
 * launch activity, and forwards token refreshes to PushBridge.
 */
package com.obteza.colonyonline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class BokMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        PushBridge.tokenChanged(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Data-only messages carry no notification and are dropped, as is everything when
        // PushBridge.allowed says no.
        if (!PushBridge.allowed(this) || message.getNotification() == null) return;

        PushBridge.channel(this);
        RemoteMessage.Notification notification = message.getNotification();
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Without a launch intent there is nothing to open, so no notification is posted.
        if (launch == null) return;
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String id = message.getMessageId();
        // Hashing the message id means a redelivered message replaces its own notification. The
        // same value is the PendingIntent request code, so FLAG_UPDATE_CURRENT does not overwrite
        // other messages' intents. With no id, the truncated current time is used.
        int notificationId = id != null ? id.hashCode() : (int) System.currentTimeMillis();
        PendingIntent intent = PendingIntent.getActivity(
            this,
            notificationId,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        int icon = getResources().getIdentifier(
            "bok_notification",
            "drawable",
            getPackageName()
        );
        // getIdentifier returns 0 when the drawable is missing, so the app icon is used instead.
        if (icon == 0) icon = getApplicationInfo().icon;

        // Channel ids exist only from API 26 on; older builders take none.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, PushBridge.CHANNEL)
            : new Notification.Builder(this);
        Notification built = builder
            .setSmallIcon(icon)
            .setContentTitle(notification.getTitle() != null ? notification.getTitle() : "Battle Of Knight")
            .setContentText(notification.getBody())
            .setStyle(new Notification.BigTextStyle().bigText(notification.getBody()))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_EVENT)
            .setDefaults(Notification.DEFAULT_ALL)
            .build();
        NotificationManager manager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(notificationId, built);
    }
}

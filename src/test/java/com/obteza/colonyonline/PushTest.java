/*
 * Tests push notifications. The bridge checks for Play services and notification permission,
 * requests the permission and records that it asked, then subscribes in work that completes when
 * the main looper runs, and poll reports each state. Progress is kept in the bok_push preferences
 * under asked and subscribed. The messaging service shows notification pushes on the bridge's
 * channel, drops data-only messages and posts nothing while notifications are off. A token refresh
 * clears the subscription so that it is made again.
 */
package com.obteza.colonyonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.godot.game.GodotApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private GodotApp activity;
    private ShadowNotificationManager notifications;
    private SharedPreferences prefs;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(GodotApp.class).setup().get();
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        prefs = activity.getSharedPreferences("bok_push", Context.MODE_PRIVATE);
    }

    /**
     * Installs a package under the Play services name; without it the bridge reports unconfigured.
     */
    private void installPlayServices() {
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(services);
    }

    /**
     * Brings the bridge to ready: Play services, granted permission, start, then a looper run so
     * the subscription completes.
     */
    private void ready() {
        installPlayServices();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushBridge.start(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ready", PushBridge.poll());
    }

    @Test
    public void startAsksForPermissionOnceAndSubscribesWhenGranted() {
        assertEquals("starting", PushBridge.start(activity));
        assertEquals("unconfigured", PushBridge.poll());
        installPlayServices();
        PushBridge.start(activity);
        // With Play services present, start requests POST_NOTIFICATIONS and records that it asked.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(prefs.getBoolean("asked", false));
        assertEquals("denied", PushBridge.poll());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Poll checks the permission again, so granting it moves the state to connecting without
        // another start.
        assertEquals("connecting", PushBridge.poll());
        shadowOf(Looper.getMainLooper()).idle();
        // The subscription completes only once the main looper runs.
        assertTrue(prefs.getBoolean("subscribed", false));
        assertEquals("ready", PushBridge.poll());
    }

    @Test
    public void turningNotificationsOffUnsubscribes() {
        ready();
        notifications.setNotificationsEnabled(false);
        // Disabling notifications reports denied, and the next looper run removes the
        // subscription.
        assertEquals("denied", PushBridge.poll());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("subscribed", true));
    }

    @Test
    public void notificationPushesAreShownAndDataOnlyOnesDropped() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        BokMessagingService service = Robolectric.setupService(BokMessagingService.class);
        service.onMessageReceived(new RemoteMessage("raid", new RemoteMessage.Notification("Raid", "Gather at 20:00")));
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Raid", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gather at 20:00", shown.extras.getString(Notification.EXTRA_TEXT));
        // The shown notification uses the bridge's channel and carries a content intent for taps.
        assertEquals(PushBridge.CHANNEL, shown.getChannelId());
        assertNotNull(shown.contentIntent);
        service.onMessageReceived(new RemoteMessage("raid", new RemoteMessage.Notification(null, "Moved to 21:00")));
        // The second push replaces the first instead of adding one, and its missing title falls
        // back to the app's default title.
        assertEquals(1, notifications.size());
        assertEquals("Battle Of Knight", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // A message with no notification part posts nothing.
        service.onMessageReceived(new RemoteMessage("data", null));
        assertEquals(1, notifications.size());
        notifications.setNotificationsEnabled(false);
        // With notifications disabled, even a full notification push is not shown.
        service.onMessageReceived(new RemoteMessage("late", new RemoteMessage.Notification("Late", "Late")));
        assertEquals(1, notifications.size());
    }

    @Test
    public void tokenRefreshSubscribesAgain() {
        ready();
        Robolectric.setupService(BokMessagingService.class).onNewToken("token-2");
        // The new token clears the subscribed flag at once, and the state returns to connecting
        // until the looper runs.
        assertFalse(prefs.getBoolean("subscribed", true));
        assertEquals("connecting", PushBridge.poll());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("subscribed", false));
    }
}

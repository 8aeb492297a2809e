/*
 * Sets up push announcements: start creates the notification channel, asks once for notification
 * permission where required, and then refresh subscribes to one topic while notifications are
 * allowed and unsubscribes while they are not. The outcome is kept in a state string that poll
 * returns while it queues another refresh on the UI thread. A stored flag records topic membership
 * so an install that is already subscribed does not subscribe again, and tokenChanged clears it to
 * force a new subscription.
 */
package com.obteza.colonyonline;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;

public final class PushBridge {
	/**
	 * Request code passed with the permission request.
	 */
	private static final int ASK = 46321;
	public static final String CHANNEL = "bok_announcements_v1", TOPIC = CHANNEL;
	private static WeakReference<Activity> activity = new WeakReference<>(null);
	private static volatile String state = "idle";
	/**
	 * Set while a subscribe or unsubscribe call is pending so refresh does not start a second one.
	 */
	private static boolean changing;
	/**
	 * Returns at once; the work runs on the UI thread and its outcome appears through poll.
	 */
	public static String start(Activity owner) {
		activity = new WeakReference<>(owner);
		owner.runOnUiThread(() -> {
			channel(owner);
			if (!configured(owner)) { state = "unconfigured"; return; }
			SharedPreferences prefs = owner.getSharedPreferences("bok_push", Activity.MODE_PRIVATE);
			boolean allowed = allowed(owner);
			// The notification permission is requested only once
			if (Build.VERSION.SDK_INT >= 33 && !allowed && !prefs.getBoolean("asked", false)) {
				prefs.edit().putBoolean("asked", true).apply(); state = "permission"; owner.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, ASK); return;
			}
			refresh(owner);
		});
		return "starting";
	}
	/**
	 * Returns the state from before the queued refresh runs, so its result shows on a later poll.
	 */
	public static String poll() { Activity owner = activity.get(); if (owner != null) owner.runOnUiThread(() -> refresh(owner)); return state; }
	static boolean configured(Context context) { try {
		if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) != 0) return false;
		// Requires Google Play services to report success (0) and a Firebase app that already
		// exists or can be initialised; any exception counts as not configured.
		return !FirebaseApp.getApps(context).isEmpty() || FirebaseApp.initializeApp(context) != null;
	} catch (Exception e) { return false; } }
	static boolean allowed(Context context) { if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false; NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); return manager != null && manager.areNotificationsEnabled(); }
	static void channel(Context context) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); if (manager!=null) manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Battle Of Knight duyuruları", NotificationManager.IMPORTANCE_DEFAULT)); } }
	/**
	 * States: unconfigured, denied, ready, or connecting and then ready or retry when the
	 * subscribe completes.
	 */
	static synchronized void refresh(Context context) { if (!configured(context)) { state="unconfigured"; return; } FirebaseMessaging messaging=FirebaseMessaging.getInstance(); SharedPreferences prefs=context.getSharedPreferences("bok_push",Activity.MODE_PRIVATE); boolean allowed=allowed(context), subscribed=prefs.getBoolean("subscribed",false); messaging.setAutoInitEnabled(allowed); if (!allowed) { state="denied"; if (subscribed && !changing) { changing=true; messaging.unsubscribeFromTopic(TOPIC).addOnCompleteListener(task -> { changing=false; if (task.isSuccessful()) prefs.edit().putBoolean("subscribed",false).apply(); }); } return; } if (subscribed) { state="ready"; return; } state="connecting"; if(changing) return; changing=true; messaging.subscribeToTopic(TOPIC).addOnCompleteListener(task -> { changing=false; state = task.isSuccessful() ? "ready" : "retry"; if(task.isSuccessful()) prefs.edit().putBoolean("subscribed",true).apply(); }); }
	static void tokenChanged(Context context) { context.getSharedPreferences("bok_push",Activity.MODE_PRIVATE).edit().putBoolean("subscribed",false).apply(); refresh(context); }
}

/*
 * Collects process and device performance samples on a background thread and steers the game
 * surface's frame rate. request starts at most one sampling thread, which builds a JSON object of
 * CPU time plus optional memory, thermal and display readings and stores it under the job name.
 * poll returns that output only for the same job, and cancel makes any sample still running stale.
 * frameRateHint320 queues work on the UI thread, where one static owner tracks a single activity's
 * render surface and asks for the target rate only while that activity is resumed and focused. The
 * rate last asked for is reported back in samples as display_hint_hz.
 */
package com.obteza.colonyonline;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class PerformanceBridge318 {
	/**
	 * Guards busy, memoryTooSlow, generation, both timestamps and result/resultJob, which the
	 * calling thread and the sampling thread both use.
	 */
	private static final Object LOCK = new Object();
	/**
	 * busy lets only one sampling thread run at a time; once memoryTooSlow is set, nothing in this
	 * class clears it.
	 */
	private static boolean busy, memoryTooSlow;
	/**
	 * Timestamps start at -30 s so the first sample always qualifies: a request at elapsed 0 gives
	 * 0 - (-30000) = 30000, which meets both the 30 s memory gate and the 10 s headroom gate.
	 */
	private static long generation, lastMemoryMs = -30_000L, lastHeadroomMs = -30_000L;
	/**
	 * result is read only together with resultJob; an empty result under a set job means the
	 * sample failed.
	 */
	private static String result = "", resultJob = "";
	/**
	 * Volatile because the UI thread writes it and frameRateHintStatus320 may read it from any
	 * thread.
	 */
	private static volatile String frameRateStatus = "not_requested";
	/**
	 * Stays -1 until a rate is first applied; displayValues reports only values from 0 to 1000,
	 * so samples leave out the initial -1.
	 */
	private static volatile float requestedDisplayHz = -1f;
	/**
	 * Read and written only inside UI-thread runnables and owner callbacks, so it is not locked.
	 */
	private static FrameRateOwner frameRateOwner;

	/**
	 * cpu_ms is the CPU time this process has used and elapsed_ms the uptime clock, so two samples
	 * give CPU load as the ratio of their deltas; processors is never below 1.
	 */
	private static JSONObject cpuValues() throws Exception {
		return new JSONObject().put("cpu_ms", android.os.Process.getElapsedCpuTime()).put("elapsed_ms", SystemClock.elapsedRealtime()).put("processors", Math.max(1, Runtime.getRuntime().availableProcessors()));
	}

	/**
	 * Synchronous form that returns the JSON text, or an empty string if building it throws.
	 */
	public static String cpu() {
		try { return cpuValues().toString(); } catch (Throwable error) { return ""; }
	}

	/**
	 * Returns false without starting anything for a null context, a job name that is empty or
	 * longer than 64 characters, or while another sample is running; true means the thread started
	 * and poll(job) will later return its output.
	 */
	public static boolean request(Context context, String job) {
		if (context == null || job == null || job.length() == 0 || job.length() > 64) return false;
		Context appContext = context.getApplicationContext();
		boolean collectMemory;
		long token;
		synchronized (LOCK) {
			if (busy) return false;
			busy = true;
			// The generation captured here is compared again when the thread finishes, so a cancel
			// in between keeps the stale sample from being published.
			token = generation;
			result = "";
			resultJob = "";
			long now = SystemClock.elapsedRealtime();
			// Example: after memory was read at 0 s, a request at 12 s skips it (12000 < 30000)
			// and a request at 31 s reads it again.
			collectMemory = !memoryTooSlow && now - lastMemoryMs >= 30_000L;
			if (collectMemory) lastMemoryMs = now;
		}
		Thread thread = new Thread(() -> {
			try {
				// Every optional key starts as JSON null, so the output always has the same keys
				// whichever readings fail or are skipped.
				JSONObject values = cpuValues().put("process_rss_mib", JSONObject.NULL).put("process_pss_mib", JSONObject.NULL).put("thermal_status", JSONObject.NULL).put("display_mode_hz", JSONObject.NULL).put("display_reported_hz", JSONObject.NULL).put("display_hint_hz", JSONObject.NULL).put("thermal_headroom", JSONObject.NULL);
				displayValues(appContext, values);
				if (collectMemory) {
					long start = SystemClock.elapsedRealtime();
					// Each reading has its own catch, so one failing call only leaves its key
					// null; sizes are divided by 1024 to fill the MiB keys.
					try { if (Build.VERSION.SDK_INT >= 35) { long rss = Api35.rss(); if (rss > 0) values.put("process_rss_mib", rss / 1024d); } } catch (Throwable ignored) {}
					try { Debug.MemoryInfo memory = new Debug.MemoryInfo(); Debug.getMemoryInfo(memory); int total = memory.getTotalPss(); if (total > 0) values.put("process_pss_mib", total / 1024d); } catch (Throwable ignored) {}
					// Memory sampling that takes too long is disabled for the rest of the session
					if (SystemClock.elapsedRealtime() - start > 50L) {
						synchronized (LOCK) { memoryTooSlow = true; }
						// Readings from the slow pass are discarded too, so this sample reports
						// both as null.
						values.put("process_pss_mib", JSONObject.NULL).put("process_rss_mib", JSONObject.NULL);
					}
				}
				try { if (Build.VERSION.SDK_INT >= 29) values.put("thermal_status", Api29.thermal(appContext)); } catch (Throwable ignored) {}
				try {
					boolean allowed;
					synchronized (LOCK) {
						long now = SystemClock.elapsedRealtime();
						// Headroom is queried at most once every 10 s, and requests in between
						// leave thermal_headroom null; the slot is claimed before the call, so a
						// failing call also waits out the interval.
						allowed = now - lastHeadroomMs >= 10_000L;
						if (allowed) lastHeadroomMs = now;
					}
					if (Build.VERSION.SDK_INT >= 30 && allowed) {
						PowerManager power = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
						float headroom = power == null ? Float.NaN : ThermalApi30.headroom(power);
						// Only finite values from 0 to 100 are stored; the NaN used for a missing
						// power service fails this test.
						if (Float.isFinite(headroom) && headroom >= 0f && headroom <= 100f) values.put("thermal_headroom", headroom);
					}
				} catch (Throwable ignored) {}
				String output = values.toString();
				// busy is cleared even when a cancel makes the output stale, so the next request
				// can start.
				synchronized (LOCK) { if (generation == token) { result = output; resultJob = job; } busy = false; }
			} catch (Throwable error) {
				// A failure publishes an empty result under the job name and still frees busy.
				synchronized (LOCK) { if (generation == token) { result = ""; resultJob = job; } busy = false; }
			}
		}, "KobPerf318");
		// A daemon thread does not keep the process alive while a sample is pending.
		thread.setDaemon(true);
		// If the thread cannot start, busy is released so later requests are not blocked.
		try { thread.start(); return true; } catch (Throwable error) { synchronized (LOCK) { busy = false; } return false; }
	}

	/**
	 * Returns an empty string while the job is still running, after it failed or was cancelled, or
	 * for another job name; only a finished, uncancelled sample for this job yields JSON.
	 */
	public static String poll(String job) { synchronized (LOCK) { return resultJob.equals(job) ? result : ""; } }
	/**
	 * Bumping generation makes a running thread's token stale, but busy stays set until that
	 * thread ends, so a new request succeeds only after it finishes.
	 */
	public static void cancel() { synchronized (LOCK) { ++generation; result = ""; resultJob = ""; } }

	/**
	 * Fills the display keys: mode_hz is the refresh rate of the selected display mode,
	 * reported_hz the rate the display reports, and hint_hz the rate this class last requested.
	 */
	private static void displayValues(Context context, JSONObject values) {
		try {
			DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
			Display display = manager == null ? null : manager.getDisplay(Display.DEFAULT_DISPLAY);
			if (display != null) {
				// Only values with 0 < hz <= 1000 are stored; any other value leaves the key null.
				float selected = display.getMode().getRefreshRate(), reported = display.getRefreshRate();
				if (Float.isFinite(selected) && selected > 0f && selected <= 1000f) values.put("display_mode_hz", selected);
				if (Float.isFinite(reported) && reported > 0f && reported <= 1000f) values.put("display_reported_hz", reported);
			}
		} catch (Throwable ignored) {}
		try {
			float requested = requestedDisplayHz;
			// 0 is accepted here because it records a released hint.
			if (Float.isFinite(requested) && requested >= 0f && requested <= 1000f) values.put("display_hint_hz", requested);
		} catch (Throwable ignored) {}
	}

	/**
	 * Returns -1 for a target other than 0, 30, 60 or 90 or for a finishing activity, 0 below API
	 * 30 with status unsupported, and 1 once the work is queued; the real outcome arrives later
	 * through frameRateHintStatus320. A target of 0 disposes this activity's owner.
	 */
	public static int frameRateHint320(Activity activity, int targetHz) {
		if (targetHz != 0 && targetHz != 30 && targetHz != 60 && targetHz != 90) return -1;
		if (Build.VERSION.SDK_INT < 30) { frameRateStatus = "unsupported"; return 0; }
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) return -1;
		try {
			frameRateStatus = "queued";
			activity.runOnUiThread(() -> {
				try {
					// The activity may have finished between queuing and running.
					if (activity.isFinishing() || activity.isDestroyed()) { frameRateStatus = "unavailable"; return; }
					if (targetHz == 0) {
						if (frameRateOwner != null && frameRateOwner.owns(activity)) { frameRateOwner.dispose(); frameRateOwner = null; }
						frameRateStatus = "cleared";
						return;
					}
					// Only one owner exists; a hint for another activity disposes the previous
					// owner, which also releases its rate.
					if (frameRateOwner == null || !frameRateOwner.owns(activity)) {
						if (frameRateOwner != null) frameRateOwner.dispose();
						frameRateOwner = new FrameRateOwner(activity);
					}
					frameRateOwner.target = targetHz;
					frameRateOwner.refresh();
				} catch (Throwable error) {
					frameRateStatus = "unavailable";
					// Disposing on failure leaves no listeners registered for an owner in an
					// unknown state.
					if (frameRateOwner != null && frameRateOwner.owns(activity)) { try { frameRateOwner.dispose(); } catch (Throwable ignored) {} frameRateOwner = null; }
				}
			});
			return 1;
		} catch (Throwable error) { frameRateStatus = "unavailable"; return -1; }
	}

	public static String frameRateHintStatus320() { return frameRateStatus; }
	/**
	 * Ties one activity's render SurfaceView to the requested rate: lifecycle, focus, layout,
	 * attach and surface callbacks all lead into refresh or apply, which ask for target only while
	 * resumed and focused and for 0 otherwise.
	 */
	private static final class FrameRateOwner implements SurfaceHolder.Callback, Application.ActivityLifecycleCallbacks, View.OnAttachStateChangeListener, ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnWindowFocusChangeListener {
		/**
		 * The activity is held weakly so the static owner does not keep it alive; lastSurface and
		 * lastRate record the last call made, and -1 means nothing has been requested on the
		 * current surface.
		 */
		final WeakReference<Activity> activity; final Application application; int target; boolean resumed = true, focused, disposed; SurfaceView view; Surface lastSurface; float lastRate = -1f; View decor;
		/**
		 * Lifecycle callbacks are registered at once, so dispose must run to unregister them.
		 */
		FrameRateOwner(Activity owner) { activity = new WeakReference<>(owner); application = owner.getApplication(); focused = owner.hasWindowFocus(); application.registerActivityLifecycleCallbacks(this); }
		/**
		 * Returns false once disposed, so lifecycle callbacks that still arrive are ignored.
		 */
		boolean owns(Activity owner) { return !disposed && activity.get() == owner; }
		/**
		 * Depth-first search, at most 32 levels deep, for the first attached SurfaceView whose
		 * class is one of the two named render views; other SurfaceViews are skipped.
		 */
		static SurfaceView find(View value, int depth) { if (value == null || depth > 32) return null; String name = value.getClass().getName(); if (value instanceof SurfaceView && value.isAttachedToWindow() && (name.equals("org.godotengine.godot.GodotGLRenderView") || name.equals("org.godotengine.godot.GodotVulkanRenderView"))) return (SurfaceView) value; if (value instanceof ViewGroup) { ViewGroup group = (ViewGroup) value; for (int i = 0; i < group.getChildCount(); ++i) { SurfaceView found = find(group.getChildAt(i), depth + 1); if (found != null) return found; } } return null; }
		/**
		 * Moves the layout and focus listeners when the window's decor view changes, then binds
		 * whatever render view is found now and reapplies without forcing, so repeated layouts
		 * make no call once the rate is set.
		 */
		void refresh() { if (disposed) return; Activity owner = activity.get(); if (owner == null || owner.isFinishing() || owner.isDestroyed()) { dispose(); return; } View nextDecor = owner.getWindow() == null ? null : owner.getWindow().getDecorView(); if (nextDecor != decor) { unwatchDecor(); decor = nextDecor; if (decor != null) { ViewTreeObserver observer = decor.getViewTreeObserver(); if (observer.isAlive()) { observer.addOnGlobalLayoutListener(this); observer.addOnWindowFocusChangeListener(this); } } } bind(find(decor, 0)); apply(false); }
		/**
		 * Before switching views, a positive rate on the old surface is reset to 0; the tracking
		 * fields are cleared so the new view's first apply reaches the platform.
		 */
		void bind(SurfaceView next) { if (view == next) return; if (view != null) { if (lastSurface != null && lastRate > 0f) applyRate(lastSurface, 0f, false); view.getHolder().removeCallback(this); view.removeOnAttachStateChangeListener(this); } view = next; lastSurface = null; lastRate = -1f; if (view != null) { view.getHolder().addCallback(this); view.addOnAttachStateChangeListener(this); } }
		/**
		 * Example: with target 60 while resumed and focused it asks for 60; after losing focus it
		 * asks for 0, which releases the hint.
		 */
		void apply(boolean force) { if (disposed || view == null) { if (!disposed) frameRateStatus = "no_surface"; return; } applyRate(view.getHolder().getSurface(), resumed && focused ? target : 0f, force); }
		/**
		 * A rate of 0 is sent only to a surface that already has a rate set; otherwise the status
		 * just becomes inactive. Unforced repeats of the same surface and rate are skipped. API 31
		 * and above also pass CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS, while API 30 uses the
		 * two-argument call.
		 */
		void applyRate(Surface surface, float rate, boolean force) { if (surface == null || !surface.isValid()) { frameRateStatus = "no_surface"; return; } if (rate == 0f && (lastSurface != surface || lastRate < 0f)) { frameRateStatus = "inactive"; return; } if (!force && lastSurface == surface && lastRate == rate) return; try { if (Build.VERSION.SDK_INT >= 31) FrameRateApi31.apply(surface, rate); else FrameRateApi30.apply(surface, rate); lastSurface = surface; lastRate = rate; requestedDisplayHz = rate; frameRateStatus = rate != 0f ? "requested" : "inactive"; } catch (Throwable error) { frameRateStatus = "unavailable"; } }
		void unwatchDecor() { if (decor != null) { ViewTreeObserver observer = decor.getViewTreeObserver(); if (observer.isAlive()) { observer.removeOnGlobalLayoutListener(this); observer.removeOnWindowFocusChangeListener(this); } } decor = null; }
		/**
		 * Repeated calls do nothing; bind(null) runs first so the rate is released while the
		 * fields are still set.
		 */
		void dispose() { if (disposed) return; bind(null); unwatchDecor(); application.unregisterActivityLifecycleCallbacks(this); disposed = true; }
		/**
		 * A new surface forgets the previous one and forces the request onto it.
		 */
		public void surfaceCreated(SurfaceHolder holder) { lastSurface = null; lastRate = -1f; apply(true); }
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { apply(true); }
		public void surfaceDestroyed(SurfaceHolder holder) { lastSurface = null; lastRate = -1f; }
		public void onGlobalLayout() { refresh(); }
		public void onWindowFocusChanged(boolean value) { focused = value; refresh(); }
		public void onViewAttachedToWindow(View value) { refresh(); }
		/**
		 * Only the bound view is released; a later attach or layout binds a view again through
		 * refresh.
		 */
		public void onViewDetachedFromWindow(View value) { if (value == view) bind(null); }
		/**
		 * Focus is read from the activity itself rather than from the last focus event.
		 */
		public void onActivityResumed(Activity value) { if (owns(value)) { resumed = true; focused = value.hasWindowFocus(); refresh(); } }
		public void onActivityPaused(Activity value) { if (owns(value)) { resumed = false; apply(false); } }
		public void onActivityStopped(Activity value) { if (owns(value)) { resumed = false; apply(false); } }
		/**
		 * Also clears the static slot, but only while it still points at this owner.
		 */
		public void onActivityDestroyed(Activity value) { if (owns(value)) { dispose(); if (frameRateOwner == this) frameRateOwner = null; } }
		public void onActivityCreated(Activity value, Bundle state) {}
		public void onActivityStarted(Activity value) {}
		public void onActivitySaveInstanceState(Activity value, Bundle state) {}
	}

	private PerformanceBridge318() {}
	/**
	 * Version-specific calls sit in nested classes that are reached only behind their SDK checks.
	 */
	private static final class Api35 { static long rss() { return Debug.getRss(); } }
	/**
	 * A missing power service throws, which leaves thermal_status null.
	 */
	private static final class Api29 { static int thermal(Context context) { PowerManager power = (PowerManager)context.getSystemService(Context.POWER_SERVICE); if (power == null) throw new IllegalStateException("No thermal service"); return power.getCurrentThermalStatus(); } }
	/**
	 * A forecast of 0 seconds asks for the current headroom.
	 */
	private static final class ThermalApi30 { static float headroom(PowerManager power) { return power.getThermalHeadroom(0); } }
	private static final class FrameRateApi30 { static void apply(Surface surface, float rate) { surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT); } }
	private static final class FrameRateApi31 { static void apply(Surface surface, float rate) { surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS); } }
}

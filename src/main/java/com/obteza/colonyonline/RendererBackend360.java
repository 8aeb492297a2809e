/*
 * Pins the renderer to OpenGL: the mode query always answers opengl, every save writes opengl with
 * no pending change, and the launch arguments are rewritten to force the compatibility renderer.
 */
package com.obteza.colonyonline;

import android.app.Activity;

import java.util.List;

public final class RendererBackend360 {
	public static String mode(Activity activity) { return "opengl"; }

	public static boolean saveMode(Activity activity, String value) {
		// Any value other than opengl is refused; commit writes at once and returns whether the
		// write succeeded.
		return activity != null && "opengl".equals(value) && activity.getSharedPreferences("kob_renderer360", Activity.MODE_PRIVATE)
				.edit().putString("mode", "opengl").putBoolean("pending", false).commit();
	}

	public static String startupMode(Activity activity) { saveMode(activity, "opengl"); return "opengl"; }

	public static void ready(Activity activity) { saveMode(activity, mode(activity)); }

	public static List<String> commandLine(Activity activity, List<String> source) {
		return RendererPolicy.commandLine(startupMode(activity), source);
	}

	private RendererBackend360() {}
}

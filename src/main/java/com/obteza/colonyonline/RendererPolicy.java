/*
 * Rebuilds an engine command line with every renderer option removed and a fixed OpenGL
 * compatibility renderer appended at the end.
 */
package com.obteza.colonyonline;

import java.util.ArrayList;
import java.util.List;

public final class RendererPolicy {
	public static List<String> commandLine(String mode, List<String> source) {
		ArrayList<String> result = new ArrayList<>();
		// Drop any renderer arguments from the source, including the value that follows a bare flag
		if (source != null) for (int i = 0; i < source.size(); ++i) {
			String value = source.get(i);
			if ("--rendering-method".equals(value) || "--rendering-driver".equals(value)) {
				// A bare flag in last position has no value and is dropped alone.
				if (i + 1 < source.size()) ++i;
			} else if (!value.startsWith("--rendering-method=") && !value.startsWith("--rendering-driver=")) result.add(value);
		}
		// Example: [--rendering-driver, vulkan, --debug] becomes [--debug, --rendering-method,
		// gl_compatibility, --rendering-driver, opengl3]; a null source yields only the four
		// appended entries.
		result.add("--rendering-method"); result.add("gl_compatibility");
		result.add("--rendering-driver"); result.add("opengl3");
		return result;
	}
	private RendererPolicy() {}
}

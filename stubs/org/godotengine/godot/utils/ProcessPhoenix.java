/*
 * Stand-in for the Godot engine's process restarter. It starts the given intents; the process
 * itself is not restarted here.
 */
package org.godotengine.godot.utils;

import android.content.Context;
import android.content.Intent;

public final class ProcessPhoenix {
    private ProcessPhoenix() {}

    public static void triggerRebirth(Context context, Intent... intents) {
        for (Intent intent : intents) context.startActivity(intent);
    }
}

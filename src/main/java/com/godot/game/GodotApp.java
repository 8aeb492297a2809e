/*
 * The game's launch activity: the Godot engine's host, with its launch arguments rewritten by the
 * renderer pin.
 */
package com.godot.game;

import com.obteza.colonyonline.RendererBackend360;

import org.godotengine.godot.GodotActivity;

import java.util.List;

public class GodotApp extends GodotActivity {
    @Override
    public List<String> getCommandLine() {
        return RendererBackend360.commandLine(this, super.getCommandLine());
    }
}

/*
 * Stand-in for the Godot engine's host activity, which cannot run here. On create it takes its
 * launch arguments from getCommandLine(), keeps and logs them, and shows the render view in place
 * of the engine. getCommandLine() reads the string array extra command_line_params of the start
 * intent.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GodotActivity extends Activity {
    private List<String> startedCommandLine = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startedCommandLine = getCommandLine();
        Log.i("godot", "Command line: " + startedCommandLine);
        setContentView(new GodotGLRenderView(this));
    }

    public List<String> getCommandLine() {
        String[] params = getIntent() == null ? null : getIntent().getStringArrayExtra("command_line_params");
        return params == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(params));
    }

    /**
     * The launch arguments the engine started with.
     */
    public List<String> startedCommandLine() {
        return startedCommandLine;
    }
}

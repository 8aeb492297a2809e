package com.obteza.colonyonline;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.godot.game.GodotApp;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    @Test
    public void godotAppStartsWithThePinnedRenderer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GodotApp.class)
            .putExtra("command_line_params", new String[] {"--rendering-driver", "vulkan", "--debug"});
        GodotApp app = Robolectric.buildActivity(GodotApp.class, intent).setup().get();
        assertEquals(Arrays.asList("--debug", "--rendering-method", "gl_compatibility", "--rendering-driver", "opengl3"), app.startedCommandLine());
        assertEquals("com.obteza.colonyonline", app.getPackageName());
    }
}

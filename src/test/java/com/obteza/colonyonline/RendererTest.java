/*
 * Tests that the game starts on the OpenGL compatibility renderer. Renderer flags from the launch
 * intent are removed along with their values, and the pinned flags are appended after the
 * remaining arguments. Only the opengl mode can be saved, and it is stored under mode in the
 * kob_renderer360 preferences. A third test checks the audio objects built for game music.
 */
package com.obteza.colonyonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.godot.game.GodotApp;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    /**
     * The flags appended last, in this order, for the opengl mode.
     */
    private static final List<String> PINNED = Arrays.asList("--rendering-method", "gl_compatibility", "--rendering-driver", "opengl3");

    @Test
    public void godotAppStartsOnTheOpenGlRendererAndOnlyOpenGlIsSaved() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GodotApp.class)
            .putExtra("command_line_params", new String[] {"--rendering-driver", "vulkan", "--debug"});
        GodotApp app = Robolectric.buildActivity(GodotApp.class, intent).setup().get();
        // The vulkan driver flag and its value are dropped, --debug is kept, and the pinned flags
        // follow it.
        assertEquals(Arrays.asList("--debug", "--rendering-method", "gl_compatibility", "--rendering-driver", "opengl3"), app.startedCommandLine());
        // Vulkan and a null context are refused; opengl is stored and read back.
        assertFalse(RendererBackend360.saveMode(app, "vulkan"));
        assertFalse(RendererBackend360.saveMode(null, "opengl"));
        assertTrue(RendererBackend360.saveMode(app, "opengl"));
        assertEquals("opengl", RendererBackend360.mode(app));
        assertEquals("opengl", app.getSharedPreferences("kob_renderer360", Context.MODE_PRIVATE).getString("mode", ""));
    }

    @Test
    public void policyDropsRendererFlagsWithTheirValues() {
        assertEquals(PINNED, RendererPolicy.commandLine("opengl", null));
        // Covers both the flag=value form and the flag-then-value form, and a trailing
        // --rendering-driver with no value is dropped too; of the seven entries only --a and --b
        // survive, giving 2 + 4 pinned = 6.
        List<String> source = Arrays.asList("--rendering-method=forward_plus", "--a", "--rendering-method", "mobile", "--rendering-driver=vulkan", "--b", "--rendering-driver");
        List<String> result = RendererPolicy.commandLine("opengl", source);
        assertEquals(Arrays.asList("--a", "--b"), result.subList(0, 2));
        assertEquals(PINNED, result.subList(2, 6));
        assertEquals(6, result.size());
    }

    @Test
    public void audioObjectsAreForGameMusicWithPermanentFocus() {
        AudioAttributes attributes = AudioFactory.attributes();
        assertEquals(AudioAttributes.USAGE_GAME, attributes.getUsage());
        assertEquals(AudioAttributes.CONTENT_TYPE_MUSIC, attributes.getContentType());
        AudioFocusRequest focus = AudioFactory.focusRequest(attributes);
        // Focus is requested as a permanent gain with the same attributes, and the test audio
        // manager grants it.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.getFocusGain());
        assertEquals(attributes, focus.getAudioAttributes());
        AudioManager manager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, manager.requestAudioFocus(focus));
        // The sound pool is built with those attributes and released straight away.
        AudioFactory.soundPool(attributes).release();
    }
}

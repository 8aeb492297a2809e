/*
 * Tests the voice bridge, which hosts a page in a WebView over the game activity. Commands from
 * the game become JavaScript calls, and events the page posts through the AndroidVoice interface
 * are queued until they are polled as a JSON array. Each start creates a new page generation; stop
 * or a newer start detaches the old view and drops whatever it still posts. Voice commands start a
 * foreground service, which stops itself after the activity stays paused too long. Robolectric
 * does not load pages, so the tests fire onPageFinished themselves to mark a page ready.
 */
package com.obteza.colonyonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.godot.game.GodotApp;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PartyVoiceTest {
    /**
     * The page HTML is passed base64-encoded without line breaks, and the bridge loads it decoded.
     */
    private static final String PAGE = Base64.encodeToString("<html></html>".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    private ActivityController<GodotApp> controller;
    private GodotApp activity;

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(GodotApp.class).setup();
        activity = controller.get();
    }

    @After
    public void closeGame() {
        // Takes the activity down after each test so the next test starts from a fresh one.
        controller.pause().stop().destroy();
    }

    /**
     * Asserts that start accepted the origin and returns the newest child of the decor view, where
     * the bridge attaches its WebView.
     */
    private WebView start() {
        assertEquals("starting", PartyVoiceBridge.start(activity, PAGE, "https://voice.example.test"));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        return (WebView) decor.getChildAt(decor.getChildCount() - 1);
    }

    /**
     * Fires the page-finished callback by hand, since Robolectric never finishes loading the page.
     */
    private static void loaded(WebView view) {
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://voice.example.test/client/");
    }

    /**
     * The object exposed to JavaScript as AndroidVoice is a bridge instance tied to that page's
     * generation.
     */
    private static PartyVoiceBridge page(WebView view) {
        return (PartyVoiceBridge) shadowOf(view).getJavascriptInterface("AndroidVoice");
    }

    @Test
    public void pageEventsAndCommandsFlowUntilStop() throws Exception {
        // Start refuses this origin and answers unavailable.
        assertEquals("unavailable", PartyVoiceBridge.start(activity, PAGE, "https://example.test"));
        WebView view = start();
        // The page is loaded from data, with the origin plus /client/ as its base URL.
        assertEquals("https://voice.example.test/client/", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<html></html>", shadowOf(view).getLastLoadDataWithBaseURL().data);
        PartyVoiceBridge.command("{\"op\":\"hello\"}");
        // Commands sent before the page finishes loading are held back, not evaluated.
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
        loaded(view);
        // On load the held command is flushed, wrapped so that the call is skipped if the page
        // defines no BOK function.
        assertEquals("window.BOK&&window.BOK({\"op\":\"hello\"});", shadowOf(view).getLastEvaluatedJavascript());
        PartyVoiceBridge page = page(view);
        page.postEvent("{\"type\":\"joined\"}");
        JSONArray events = new JSONArray(PartyVoiceBridge.poll());
        assertEquals("joined", events.getJSONObject(0).getString("type"));
        // Each event is stamped with the generation it came from.
        assertEquals(PartyVoiceBridge.currentGeneration(), events.getJSONObject(0).getLong("bridge_generation"));
        PartyVoiceBridge.command("{\"op\":\"mic\",\"enabled\":true}");
        assertEquals("window.BOK&&window.BOK({\"op\":\"mic\",\"enabled\":true});", shadowOf(view).getLastEvaluatedJavascript());
        Intent service = shadowOf(activity).getNextStartedService();
        // A mic command also starts the service with the microphone extra set.
        assertTrue(service.getBooleanExtra("microphone", false));

        PartyVoiceBridge.stop();
        // The looper is drained because stop finishes its work on the main thread before the view
        // is detached.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.isAttachedToWindow());
        assertEquals(PartyVoiceService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        page.postEvent("{\"type\":\"late\"}");
        // Events from the stopped page are dropped.
        assertEquals("[]", PartyVoiceBridge.poll());
    }

    @Test
    public void serviceDisconnectsAfterTwentySecondsInBackground() {
        WebView view = start();
        loaded(view);
        PartyVoiceBridge.command("{\"op\":\"connect\"}");
        Intent intent = shadowOf(activity).getNextStartedService();
        ServiceController<PartyVoiceService> service = Robolectric.buildService(PartyVoiceService.class, intent).create().startCommand(0, 1);
        // The service runs in the foreground under notification id 15150.
        assertEquals(15150, shadowOf(service.get()).getLastForegroundNotificationId());

        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // After a 10 s pause and a resume, a further 15 s does not stop the service, so the resume
        // cancelled the pending stop; the page also got a resume command.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("window.BOK&&window.BOK({\"op\":\"resume\"});", shadowOf(view).getLastEvaluatedJavascript());

        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // The service stops itself between 19 and 21 s of continuous pause and tells the page to
        // disconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("window.BOK&&window.BOK({\"op\":\"disconnect\"});", shadowOf(view).getLastEvaluatedJavascript());
        // Resumed again so that the teardown's pause follows a resumed state.
        controller.resume();
    }

    @Test
    public void staleGenerationsAreDroppedAndQueuesAreCapped() throws Exception {
        WebView first = start();
        PartyVoiceBridge old = page(first);
        loaded(first);
        WebView second = start();
        assertNotSame(first, second);
        // The newer start detaches the first view, and events from the old page are dropped as
        // stale.
        assertFalse(first.isAttachedToWindow());
        old.postEvent("{\"type\":\"old\"}");
        assertEquals("[]", PartyVoiceBridge.poll());

        // These commands queue until the second page loads.
        for (int i = 0; i < 40; i++) PartyVoiceBridge.command("{\"n\":" + i + "}");
        PartyVoiceBridge.command("{\"pad\":\"" + "x".repeat(8192) + "\"}");
        loaded(second);
        // Commands up to n = 31 are flushed, so the queue keeps the first 32 commands; the other
        // eight and the 8192-character padding never reach the page.
        assertEquals("window.BOK&&window.BOK({\"n\":31});", shadowOf(second).getLastEvaluatedJavascript());
        for (int i = 0; i < 130; i++) page(second).postEvent("{\"n\":" + i + "}");
        // Of 130 posted events, poll returns 128.
        assertEquals(128, new JSONArray(PartyVoiceBridge.poll()).length());
    }
}

/*
 * Tests the performance sampling bridge. Request starts a sample under a job name, poll returns
 * that sample's JSON only for the same job, and cancel drops a pending sample. A frame rate hint
 * is tracked separately and applied only while the activity is resumed and focused. Samples can
 * arrive after request returns, so the helpers retry and poll with a 10 s deadline.
 */
package com.obteza.colonyonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.godot.game.GodotApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PerformanceTest {
    private ActivityController<GodotApp> controller;
    private GodotApp activity;

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(GodotApp.class).setup();
        // Window focus is reported because the hint is applied only while the activity is both
        // resumed and focused.
        controller.windowFocusChanged(true);
        activity = controller.get();
    }

    /**
     * Request can answer false until the bridge is free of an earlier job, so this retries every
     * 10 ms for up to 10 s and returns false on timeout.
     */
    private boolean requestWhenFree(String job) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!PerformanceBridge318.request(activity, job)) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * Waits until the job's sample is non-empty, then polls once more to parse it, so the tests
     * rely on poll returning the same sample on repeated calls.
     */
    private JSONObject sample(String job) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (PerformanceBridge318.poll(job).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
        return new JSONObject(PerformanceBridge318.poll(job));
    }

    @Test
    public void sampleIsPolledUnderItsJob() throws Exception {
        JSONObject cpu = new JSONObject(PerformanceBridge318.cpu());
        assertTrue(cpu.has("cpu_ms") && cpu.has("elapsed_ms") && cpu.getInt("processors") >= 1);
        assertTrue(requestWhenFree("frame-1"));
        JSONObject sample = sample("frame-1");
        // The test display reports a 60 Hz mode.
        assertEquals(60, sample.getInt("display_mode_hz"));
        assertTrue(sample.has("display_hint_hz") && sample.has("thermal_headroom") && sample.has("process_pss_mib"));
        assertEquals("", PerformanceBridge318.poll("frame-2"));
    }

    @Test
    public void requestRefusesBadJobsAndCancelDropsTheSample() throws Exception {
        assertFalse(PerformanceBridge318.request(activity, ""));
        // Empty and 65-character job names are refused, and so is a null activity.
        assertFalse(PerformanceBridge318.request(activity, "j".repeat(65)));
        assertFalse(PerformanceBridge318.request(null, "job"));
        assertTrue(requestWhenFree("cancelled"));
        PerformanceBridge318.cancel();
        assertTrue(requestWhenFree("next"));
        // The cancelled job's sample is never delivered, and the next request is served.
        assertEquals("", PerformanceBridge318.poll("cancelled"));
        sample("next");
    }

    @Test
    public void frameRateHintIsRequestedOnlyWhileResumedAndFocused() throws Exception {
        // Setting a 60 Hz hint returns 1, and the next sample shows it.
        assertEquals(1, PerformanceBridge318.frameRateHint320(activity, 60));
        assertEquals("requested", PerformanceBridge318.frameRateHintStatus320());
        assertTrue(requestWhenFree("hint"));
        assertEquals(60, sample("hint").getInt("display_hint_hz"));
        controller.pause();
        // Pausing releases the hint: the status turns inactive and samples report 0.
        assertEquals("inactive", PerformanceBridge318.frameRateHintStatus320());
        assertTrue(requestWhenFree("released"));
        assertEquals(0, sample("released").getInt("display_hint_hz"));
        controller.resume();
        // Resuming requests the same hint again.
        assertEquals("requested", PerformanceBridge318.frameRateHintStatus320());
        // 45 is refused with -1, while 0 clears the hint.
        assertEquals(-1, PerformanceBridge318.frameRateHint320(activity, 45));
        assertEquals(1, PerformanceBridge318.frameRateHint320(activity, 0));
        assertEquals("cleared", PerformanceBridge318.frameRateHintStatus320());
    }
}

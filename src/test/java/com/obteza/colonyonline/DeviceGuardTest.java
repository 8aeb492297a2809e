/*
 * Exercises the device scan bridge. Start validates the activity and the scan id, and the JSON
 * report may arrive after start returns. Poll returns an empty string while no report is waiting
 * and hands each report out once, so the tests loop on it with a deadline.
 */
package com.obteza.colonyonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.godot.game.GodotApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceGuardTest {
    /**
     * A 24-character lowercase id that start accepts; the second test shows that the uppercased
     * form and the form one character shorter are refused.
     */
    private static final String ID = "0123456789abcdef01234567";

    /**
     * Polls every 10 ms for up to 10 s and returns the empty string if no report arrives, so a
     * scan that never reports fails the JSON parse instead of blocking the suite.
     */
    private static String report() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        String report = DeviceGuardBridge.poll();
        while (report.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            report = DeviceGuardBridge.poll();
        }
        return report;
    }

    @Test
    public void scanReportsOnceUnderItsId() throws Exception {
        GodotApp activity = Robolectric.buildActivity(GodotApp.class).setup().get();
        assertEquals("started", DeviceGuardBridge.start(activity, ID));
        JSONObject report = new JSONObject(report());
        assertEquals(ID, report.getString("scan_id"));
        assertTrue(report.getBoolean("complete"));
        assertEquals(2, report.getInt("version"));
        assertTrue(report.has("root") && report.has("emulator") && report.has("packages"));
        // The report was taken by the earlier poll, so a second poll finds nothing.
        assertEquals("", DeviceGuardBridge.poll());
    }

    @Test
    public void startRefusesBadIdsAndASecondScan() throws Exception {
        GodotApp activity = Robolectric.buildActivity(GodotApp.class).setup().get();
        assertEquals("unavailable", DeviceGuardBridge.start(activity, ID.toUpperCase()));
        assertEquals("unavailable", DeviceGuardBridge.start(activity, ID.substring(1)));
        assertEquals("unavailable", DeviceGuardBridge.start(activity, null));
        assertEquals("unavailable", DeviceGuardBridge.start(null, ID));
        assertEquals("started", DeviceGuardBridge.start(activity, ID));
        // A second start while the first scan is pending answers busy, and the report that arrives
        // still carries the first id.
        assertEquals("busy", DeviceGuardBridge.start(activity, "ffffffffffffffffffffffff"));
        assertEquals(ID, new JSONObject(report()).getString("scan_id"));
    }
}

/*
 * Checks the return-from-background flow. Once a game is active and the app stays paused long
 * enough, resuming asks for a restart, the restart relaunches the game activity as a fresh task,
 * and the new activity sees the login requirement exactly once. The first test drives the static
 * bridge against a Robolectric activity and the main looper clock. The second drives the policy
 * object directly with explicit millisecond timestamps, so its boundaries can be traced by hand.
 */
package com.obteza.colonyonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.godot.game.GodotApp;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundReturnTest {
    @Test
    public void longAbsenceRestartsIntoLoginOnce() {
        GodotApp activity = Robolectric.buildActivity(GodotApp.class).setup().get();
        BackgroundReturnBridge.setGameActive(activity, true);
        BackgroundReturnBridge.onPaused();
        // Moving the main looper clock 25 s forward puts the pause past the limit the policy test
        // pins down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(BackgroundReturnBridge.onResumed());
        assertTrue(BackgroundReturnBridge.restartToLogin(activity));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(GodotApp.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        GodotApp next = Robolectric.buildActivity(GodotApp.class, restart).setup().get();
        // Only the activity launched by the restart intent gets true, and only on its first call;
        // the old activity gets false.
        assertTrue(BackgroundReturnBridge.consumeLoginRequired(next));
        assertFalse(BackgroundReturnBridge.consumeLoginRequired(next));
        assertFalse(BackgroundReturnBridge.consumeLoginRequired(activity));
    }

    @Test
    public void policyRestartsAfterTheGraceOnlyOncePerProcess() {
        BackgroundReturnPolicy policy = new BackgroundReturnPolicy();
        policy.onPause(1000);
        assertFalse(policy.onResume(30_000));
        policy.setGameActive(true);
        assertFalse(policy.onResume(30_000));
        policy.onPause(1000);
        // 20,999 − 1,000 = 19,999 ms is expected to be too short to restart.
        assertFalse(policy.onResume(20_999));
        policy.onPause(1000);
        policy.setGameActive(false);
        policy.setGameActive(true);
        // Turning the game off and on between pause and resume is expected to drop the pending
        // pause.
        assertFalse(policy.onResume(30_000));
        policy.onPause(5000);
        // A resume time earlier than the pause time gives false.
        assertFalse(policy.onResume(4000));
        policy.onPause(1000);
        // The second pause does not move the start: 21,000 − 1,000 = 20,000 ms triggers the
        // restart, while 21,000 − 15,000 = 6,000 would be shorter than the 19,999 that failed
        // above, so the threshold sits at 20,000 ms.
        policy.onPause(15_000);
        assertTrue(policy.onResume(21_000));

        // After one restart the same policy refuses another, even after a 60 s absence with the
        // game active.
        policy.setGameActive(true);
        policy.onPause(30_000);
        assertFalse(policy.onResume(90_000));
    }
}

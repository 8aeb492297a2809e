/*
 * Decides whether a return from background calls for a restart: only while the game is active, and
 * only once per process.
 */
package com.obteza.colonyonline;

public final class BackgroundReturnPolicy {
    public static final long GRACE_MILLIS = 20 * 1000L;

    private boolean gameActive;
    private long pausedAt = -1L;
    private boolean restartIssued;

    public synchronized void setGameActive(boolean active) {
        if (restartIssued) return;
        gameActive = active;
        if (!active) pausedAt = -1L;
    }

    public synchronized void onPause(long timeMillis) {
        if (gameActive && !restartIssued && pausedAt < 0L && timeMillis >= 0L) {
            pausedAt = timeMillis;
        }
    }

    /**
     * Example: a pause at 1000 and a resume at 21000 give a 20000 ms gap, so it returns true; a
     * resume at 20999 returns false. Every resume clears the recorded pause.
     */
    public synchronized boolean onResume(long timeMillis) {
        long paused = pausedAt;
        pausedAt = -1L;
        if (
            !gameActive ||
            restartIssued ||
            paused < 0L ||
            timeMillis < paused ||
            timeMillis - paused < GRACE_MILLIS
        ) return false;

        // Clearing the active flag makes every later lifecycle callback a no-op.
        restartIssued = true;
        gameActive = false;
        return true;
    }
}

/*
 * Tracks a single listening session by token, using millisecond times supplied by the caller.
 * update starts or refreshes the session and may set a sleep deadline. stopReason answers whether
 * to continue: an empty string means keep going, otherwise "sleep", "stale" or "stopped". A
 * one-time queue handoff window and media-position probing can keep a session alive while
 * heartbeats are missing.
 */
package dev.local.advancedenglish;

/**
 * 听课保活状态机：按 token 与 revision 跟踪心跳、睡眠定时、媒体进度和队列交接。
 */
public final class ListeningGuard {
    /**
     * A gap of 20 s without a pulse counts as stale, probing starts after 10 s of silence, media
     * progress counts only in the first two hours after start, and a handoff lasts 10 s.
     */
    private static final long PULSE_TIMEOUT_MILLIS = 20_000L;
    private static final long PROBE_AFTER_MILLIS = 10_000L;
    private static final long MAX_BACKGROUND_MILLIS = 7_200_000L;
    private static final long QUEUE_HANDOFF_MILLIS = 10_000L;

    private String token = "";
    private long startedAt;
    private long deadline;
    private long lastPulse;
    private long queueHandoffUntil;
    private long revision = -1L;
    private long mediaPosition = -1L;
    private long lastMediaProgress = -1L;

    /** @return false when the token is malformed. */
    public boolean update(String requestToken, long nowMillis, long sleepDelayMillis, long requestRevision) {
        // The token must be "listen-" followed by 1 to 70 letters, digits or hyphens; any other
        // value is rejected and leaves state untouched.
        if (requestToken == null || !requestToken.matches("listen-[a-zA-Z0-9-]{1,70}")) return false;
        // A new token resets the session, and startedAt anchors the two-hour limit.
        if (!requestToken.equals(token)) {
            token = requestToken; startedAt = nowMillis; revision = -1L;
            deadline = 0L; queueHandoffUntil = 0L;
            clearMediaProgress();
        }
        lastPulse = nowMillis;
        // The deadline is recomputed only when the revision changes, so repeated pulses do not
        // push the sleep timer forward. For example, revision 3 with a sleep of 1,800,000 at
        // now=100,000 gives a deadline of 1,900,000. Sleep is capped at one hour, and zero or a
        // negative value disables it.
        if (requestRevision != revision) {
            revision = requestRevision;
            deadline = sleepDelayMillis > 0L ? nowMillis + Math.min(sleepDelayMillis, 3_600_000L) : 0L;
        }
        return true;
    }

    public boolean matches(String requestToken) { return !token.isEmpty() && token.equals(requestToken); }
    public String token() { return token; }
    /**
     * The first call for a live session opens a window until now+10 s, and later calls succeed
     * only while it is open. Because queueHandoffUntil is reset only by a new token or clear(),
     * each token gets one handoff.
     */
    public boolean holdForNextEpisode(String requestToken, long nowMillis) {
        if (canContinueQueue(requestToken, nowMillis)) return true;
        if (!matches(requestToken) || queueHandoffUntil != 0L || !stopReason(nowMillis).isEmpty()) return false;
        queueHandoffUntil = nowMillis + QUEUE_HANDOFF_MILLIS; return true;
    }
    public boolean canContinueQueue(String requestToken, long nowMillis) {
        return matches(requestToken) && nowMillis < queueHandoffUntil && (deadline == 0L || nowMillis < deadline);
    }
    public boolean shouldProbeMedia(long nowMillis) {
        // No probing during a handoff, before 10 s without a pulse, or after two hours from start.
        return !token.isEmpty() && queueHandoffUntil == 0L && nowMillis - lastPulse >= PROBE_AFTER_MILLIS
            && nowMillis - startedAt < MAX_BACKGROUND_MILLIS;
    }
    public void observeMediaPosition(String requestToken, long positionMillis, long nowMillis) {
        if (!matches(requestToken)) return;
        if (positionMillis < 0L) { clearMediaProgress(); return; }
        // Progress counts only when the position moves past the last known one; the first
        // observation just records a baseline, e.g. 5000 then 6000 stamps lastMediaProgress.
        if (mediaPosition >= 0L && positionMillis > mediaPosition) lastMediaProgress = nowMillis;
        mediaPosition = positionMillis;
    }
    public String stopReason(long nowMillis) { return stopReason(nowMillis, false); }
    /**
     * Checks run in a fixed order: stopped, then sleep deadline, then handoff, then pulse. For
     * example, with startedAt=0, lastPulse=0, lastMediaProgress=15,000 and now=30,000, the
     * effective pulse is 15,000 and the gap of 15,000 is at most 20,000, so "" is returned. After
     * two hours only lastPulse counts and mediaActive is ignored.
     */
    public String stopReason(long nowMillis, boolean mediaActive) {
        if (token.isEmpty()) return "stopped";
        if (deadline > 0L && nowMillis >= deadline) return "sleep";
        // During a handoff, pulse timing is ignored; once the window expires the session is stale.
        if (queueHandoffUntil != 0L) return nowMillis < queueHandoffUntil ? "" : "stale";
        long effectivePulse = lastPulse;
        if (nowMillis - startedAt < MAX_BACKGROUND_MILLIS) {
            if (mediaActive) return "";
            effectivePulse = Math.max(lastPulse, lastMediaProgress);
        }
        return nowMillis - effectivePulse <= PULSE_TIMEOUT_MILLIS ? "" : "stale";
    }
    private void clearMediaProgress() { mediaPosition = -1L; lastMediaProgress = -1L; }
    public void clear() {
        token = ""; deadline = 0L; queueHandoffUntil = 0L; revision = -1L;
        clearMediaProgress();
    }
}

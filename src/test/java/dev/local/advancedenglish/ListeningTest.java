/*
 * Exercises the listening session from the page's bridge through ListeningService and back as
 * xzd:listening events, and also tests ListeningGuard's timing rules directly. Each test builds
 * its own MainActivity. listen sends startListening, takes the intent Robolectric recorded and
 * feeds it to the service, creating the service on the first call. Time moves with idleFor on the
 * main looper, so refresh and timeout checks run in simulated seconds.
 */
package dev.local.advancedenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Lock-screen listening started from the pages, with MainActivity as the service's Listener. */
@RunWith(RobolectricTestRunner.class)
public class ListeningTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh activity and no
     * service.
     */
    private final ActivityController<MainActivity> controller = Harness.start(120);
    private final MainActivity activity = controller.get();
    private ListeningService service;

    /** Starts or refreshes the session through the bridge, and hands the service the intent as Android would. */
    private void listen(String token, long sleep, long revision, boolean audioOnly) throws Exception {
        Harness.bridge(activity).startListening(Harness.token(activity), new JSONObject().put("token", token).put("title", "Unit 3")
            .put("position", 1000).put("duration", 600_000).put("sleep", sleep).put("revision", revision).put("audioOnly", audioOnly).toString());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The first start creates the service with startId 1; later refreshes reuse it with
        // startId 2.
        if (service == null) service = Robolectric.buildService(ListeningService.class, intent).create().startCommand(0, 1).get();
        else service.onStartCommand(intent, 0, 2);
    }

    private void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    private boolean ended(String action) {
        // Compares the whole last script, which also proves that no later event replaced it.
        return Harness.lastScript(activity).equals("window.dispatchEvent(new CustomEvent('xzd:listening',"
            + "{detail:{token:\"listen-abc\",action:\"" + action + "\"}}))");
    }

    @Test public void listensOnTheLockScreenUntilThePageStops() throws Exception {
        listen("listen-abc", 0, 1, false);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Unit 3", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's first action is the pause action, with a Chinese label.
        assertEquals("暂停", notification.actions[0].title);
        assertTrue(ended("started"));
        Harness.bridge(activity).stopListening(Harness.token(activity), "listen-abc");
        // The pause intent is passed to the service by hand, as with every intent in these tests.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 3);
        assertTrue(ended("pause"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void refreshesKeepTheSessionUntilTheyStop() throws Exception {
        listen("listen-abc", 0, 1, false);
        // Refreshing every 10 s keeps the session running. Pausing the activity and then idling 21
        // s without a refresh ends it as stale.
        for (int i = 0; i < 3; i++) { idle(10); listen("listen-abc", 0, 1, false); }
        assertTrue(ended("started"));
        controller.pause();
        idle(21);
        assertTrue(ended("stale"));
    }

    @Test public void sleepEndsTheSessionOnTime() throws Exception {
        listen("listen-abc", 60_000, 2, false);
        // Sleep counts from the first start: at 59 s the session still runs, and at 60 s it ends
        // with sleep despite the refreshes.
        for (int i = 0; i < 5; i++) { idle(10); listen("listen-abc", 60_000, 2, false); }
        idle(9);
        assertTrue(ended("started"));
        idle(1);
        assertTrue(ended("sleep"));
    }

    @Test public void handsOffOnceToTheNextVideoEpisode() throws Exception {
        MainActivity.Bridge bridge = Harness.bridge(activity);
        String token = Harness.token(activity);
        // With no service running, ask answers false.
        assertFalse(bridge.holdForNextEpisode(token, "listen-abc"));
        listen("listen-abc", 0, 1, false);
        assertTrue(bridge.holdForNextEpisode(token, "listen-abc"));
        idle(9);
        // After holding, the hand-off window is still open 9 s later and closed at 10 s.
        assertTrue(bridge.canContinueQueue(token, "listen-abc"));
        idle(1);
        assertFalse(bridge.canContinueQueue(token, "listen-abc"));
        listen("listen-audio", 0, 1, true);
        // An audioOnly session does not take the hand-off.
        assertFalse(bridge.holdForNextEpisode(token, "listen-audio"));
    }

    @Test public void refusesTokensOutsideTheListenForm() throws Exception {
        listen("session-abc", 0, 1, false);
        // A token without the listen- prefix makes the service stop at once. The page gets no
        // event at all, as lastScript holds only the text null.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("", Harness.lastScript(activity).replace("null", ""));
    }

    @Test public void guardRules() {
        ListeningGuard guard = new ListeningGuard();
        // Before any update the guard reports stopped, and a bare listen- token is not accepted.
        assertEquals("stopped", guard.stopReason(0));
        assertFalse(guard.update("listen-", 0, 0, 1));
        guard.update("listen-a", 0, 7_200_000L, 1);
        guard.update("listen-a", 1_000_000L, 60_000L, 1);
        // With true passed, the boundary sits exactly at 3 600 000: one millisecond earlier gives
        // no stop reason.
        assertEquals("", guard.stopReason(3_599_999L, true));
        assertEquals("sleep", guard.stopReason(3_600_000L, true));

        guard.update("listen-b", 0, 0, 1);
        assertTrue(guard.holdForNextEpisode("listen-b", 5_000));
        // After holding at 5 000, the session goes stale at 15 000, and from then on holding is
        // refused.
        assertEquals("", guard.stopReason(14_999));
        assertEquals("stale", guard.stopReason(15_000));
        assertFalse(guard.holdForNextEpisode("listen-b", 15_000));

        guard.update("listen-c", 0, 0, 1);
        guard.observeMediaPosition("listen-c", 5_000, 10_000);
        guard.observeMediaPosition("listen-c", 6_000, 15_000);
        // With media positions observed, the asserts put the boundary 20 000 after the last
        // observation: 15 000 plus 20 000 is still fine, and 35 001 is stale.
        assertEquals("", guard.stopReason(35_000));
        assertEquals("stale", guard.stopReason(35_001));
        guard.update("listen-c", 7_200_000L, 0, 1);
        guard.observeMediaPosition("listen-c", 7_000, 7_210_000L);
        guard.observeMediaPosition("listen-c", 8_000, 7_215_000L);
        // After a later update and two more observations, the check with true passed reports stale
        // at 7 220 001.
        assertEquals("stale", guard.stopReason(7_220_001L, true));
    }
}

/*
 * Tests text-to-speech requested by the page: speak sends an id and text through the bridge with
 * the page token, and the activity answers with an xzd:speech event carrying base64 audio, or
 * null. The tests run on Robolectric's engine shadow: start registers US English before launch and
 * reports init success by hand. Each test then either lets synthesis complete at once or fires
 * completion itself.
 */
package dev.local.advancedenglish;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Speech for the pages through the bridge; Robolectric's engine writes the spoken text as its audio. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private MainActivity activity;
    private ShadowTextToSpeech engine;

    private void start(boolean usEnglish) {
        // The language must be available before launch, when the activity creates its engine.
        if (usEnglish) ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        activity = Harness.launch(120);
        engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow does not report init on its own, so success is sent here.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private String speak(String id, String text) {
        Harness.bridge(activity).speak(Harness.token(activity), id, text);
        return Harness.lastScript(activity);
    }

    private static String event(String id, String text) {
        String audio = text == null ? "null"
            : "\"" + Base64.getEncoder().encodeToString((text + "\n").getBytes(StandardCharsets.UTF_8)) + "\"";
        return "window.dispatchEvent(new CustomEvent('xzd:speech',{detail:{id:\"" + id + "\",audio:" + audio + "}}))";
    }

    @Test public void speaksThroughTheBridge() {
        start(true);
        // Makes synthesis finish at once, so each speak's event is already the last script when
        // speak returns.
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        assertEquals(event("w1", "hello"), speak("w1", "hello"));
        assertEquals(event("w2", "good morning"), speak("w2", "good morning"));
    }

    @Test public void withoutUsEnglishThereIsNoAudio() {
        start(false);
        assertEquals(event("w1", null), speak("w1", "hello"));
    }

    @Test public void onlyTheLatestSpeakAnswersAndSilenceTimesOut() {
        start(true);
        speak("w1", "hello");
        speak("w2", "good morning");
        UtteranceProgressListener progress = engine.getUtteranceProgressListener();
        // w1 was replaced by w2, so its completion dispatches nothing.
        progress.onDone("w1");
        assertEquals("null", Harness.lastScript(activity));
        progress.onDone("w2");
        assertEquals(event("w2", "good morning"), Harness.lastScript(activity));
        speak("w3", "apple");
        // At 7999 ms the unanswered w3 still has no event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7_999));
        assertEquals(event("w2", "good morning"), Harness.lastScript(activity));
        // One more millisecond, 8000 in all, makes w3 time out with null audio.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(event("w3", null), Harness.lastScript(activity));
    }
}

/*
 * Turns text into WAV bytes by having the platform TextToSpeech engine write a temporary cache
 * file, then reading that file back and handing the bytes to a Result callback. Only one request
 * is active at a time: speak cancels the previous one, records its utterance id, and arms an
 * 8-second timeout on the main looper. Engine callbacks, the timeout and stop all check that
 * shared id under the object's lock, so a late callback for a replaced id is ignored. finish
 * completes a request's callback at most once and deletes the temp file, and shutdown releases the
 * engine for good.
 */
package dev.local.advancedenglish;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/** Synthesizes speech to WAV bytes with the system TTS engine. */
final class AndroidSpeech {
  /**
   * Receives the WAV bytes, or null when the engine is not ready, synthesis fails, the read fails
   * or the timeout fires.
   */
  interface Result { void complete(byte[] wave); }

  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private TextToSpeech engine;
  /**
   * Set by the init callback only when the engine started and accepted US English; until then
   * speak completes with null at once.
   */
  private boolean ready;
  private boolean closed;
  /**
   * Id of the request in flight; any callback carrying a different id is stale and dropped.
   */
  private String utterance;
  private Result pending;
  private File file;
  private Runnable timeout;

  AndroidSpeech(Context context) {
    this.context = context;
    engine = new TextToSpeech(context, status -> {
      if (closed || engine == null) return;
      // setLanguage returns a negative code when US English is missing or unsupported, so either
      // failure leaves ready false.
      ready = status == TextToSpeech.SUCCESS && engine.setLanguage(Locale.US) >= 0;
      if (!ready) finish(null);
    });
    engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override public void onStart(String id) {}
      @Override public void onError(String id) { finishFor(id, null); }
      @Override public void onDone(String id) {
        File output;
        synchronized (AndroidSpeech.this) {
          if (!id.equals(utterance)) return;
          output = file;
        }
        if (output == null) return;
        byte[] wave = null;
        try (InputStream input = new FileInputStream(output);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
          byte[] data = new byte[8192];
          int read;
          while ((read = input.read(data)) != -1) {
            buffer.write(data, 0, read);
            // Caps the copy at 8 << 20 bytes (8 MiB); a larger file throws here, is caught below,
            // and the request completes with null.
            if (buffer.size() > (8 << 20)) throw new IOException("Voice too long");
          }
          wave = buffer.toByteArray();
        } catch (IOException failed) {
          // Keeps the audio only if it was read completely.
        }
        finishFor(id, wave);
      }
    });
  }

  private synchronized void finishFor(String id, byte[] wave) {
    if (id != null && id.equals(utterance)) finish(wave);
  }

  synchronized void speak(String id, String text, Result result) {
    // Cancels any earlier request; its callback is discarded without being completed.
    stop();
    if (!ready || closed) { result.complete(null); return; }
    pending = result;
    utterance = id;
    try {
      file = File.createTempFile("english-voice-", ".wav", context.getCacheDir());
    } catch (IOException failed) { finish(null); return; }
    timeout = () -> {
      synchronized (AndroidSpeech.this) {
        if (!id.equals(utterance)) return;
        if (engine != null) engine.stop();
        finish(null);
      }
    };
    // After 8000 ms the timeout stops the engine and completes with null, unless the id has
    // changed by then.
    handler.postDelayed(timeout, 8000);
    try {
      if (engine.synthesizeToFile(text, new Bundle(), file, id) != TextToSpeech.SUCCESS) finish(null);
    } catch (RuntimeException failed) { finish(null); }
  }

  private synchronized void finish(byte[] wave) {
    if (timeout != null) { handler.removeCallbacks(timeout); timeout = null; }
    Result result = pending;
    pending = null;
    utterance = null;
    // The temp file is deleted before the callback runs, so the callback only ever sees the bytes
    // already copied.
    if (file != null) { file.delete(); file = null; }
    if (result != null) result.complete(wave);
  }

  synchronized void stop() {
    pending = null;
    utterance = null;
    if (timeout != null) { handler.removeCallbacks(timeout); timeout = null; }
    if (engine != null) engine.stop();
    if (file != null) { file.delete(); file = null; }
  }

  void shutdown() {
    closed = true;
    stop();
    if (engine != null) engine.shutdown();
  }
}

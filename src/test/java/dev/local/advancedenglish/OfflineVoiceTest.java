/*
 * Calls OfflineVoice.synthesize directly and checks that its bytes form a canonical WAV with a
 * 44-byte header and 16-bit mono PCM. It also checks that longer text gives more samples.
 */
package dev.local.advancedenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** OfflineVoice through its native library xzdvoice. */
public class OfflineVoiceTest {
    private static int samples(byte[] wave) {
        ByteBuffer header = ByteBuffer.wrap(wave).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wave, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF chunk size counts everything after the first 8 bytes.
        assertEquals(wave.length - 8, header.getInt(4));
        assertEquals("WAVE", new String(wave, 8, 4, StandardCharsets.US_ASCII));
        // Offset 22 holds the channel count, 1 for mono; offset 34 holds bits per sample.
        assertEquals(1, header.getShort(22));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wave, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(wave.length - 44, header.getInt(40));
        // The data size at offset 40 divided by 2 bytes per 16-bit mono sample gives the sample
        // count.
        return header.getInt(40) / 2;
    }

    @Test public void synthesizesWaveBytes() {
        int hello = samples(OfflineVoice.synthesize("hello"));
        assertTrue(hello > 0);
        assertTrue(samples(OfflineVoice.synthesize("hello, how are you today")) > hello);
        // Empty text only has to return without throwing; its result is not checked.
        OfflineVoice.synthesize("");
    }
}

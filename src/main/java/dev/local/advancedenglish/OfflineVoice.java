package dev.local.advancedenglish;

/** Offline speech synthesis through the native xzdvoice library. */
public final class OfflineVoice {
    static { System.loadLibrary("xzdvoice"); }
    /**
     * Static-only. The native library loads when the class is first initialized.
     */
    private OfflineVoice() {}
    /** Synthesizes the given text in native code. */
    public static native byte[] synthesize(String text);
}

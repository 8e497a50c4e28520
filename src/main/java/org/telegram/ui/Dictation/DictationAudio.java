package org.telegram.ui.Dictation;

/**
 * 16 kHz mono 16-bit PCM for a DictationRecognizer. In external mode another thread pushes the
 * audio (the voice recorder's tap, a video's track) and the recogniser reads it, waiting for more
 * until stop() ends the stream.
 */
public class DictationAudio {

    private byte[] data = new byte[32000];
    private int size;
    private boolean stopped;

    private DictationAudio() {
    }

    /** A buffer fed by another thread. */
    public static DictationAudio external() {
        return new DictationAudio();
    }

    public synchronized void push(byte[] pcm, int length) {
        if (stopped || length <= 0) {
            return;
        }
        if (size + length > data.length) {
            data = java.util.Arrays.copyOf(data, Math.max(size + length, data.length * 2));
        }
        System.arraycopy(pcm, 0, data, size, length);
        size += length;
        notifyAll();
    }

    /** All bytes pushed so far. */
    public synchronized int size() {
        return size;
    }

    /** Ends the stream: readers get what is left, then -1. */
    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    /**
     * Copies up to out.length bytes from position into out; waits up to timeoutMs for them. Returns
     * the count (0 on timeout), or -1 once the stream has ended and all of it was read.
     */
    public synchronized int read(long position, byte[] out, long timeoutMs) throws InterruptedException {
        if (position >= size && !stopped && timeoutMs > 0) {
            wait(timeoutMs);
        }
        int available = (int) (size - position);
        if (available <= 0) {
            return stopped ? -1 : 0;
        }
        int n = Math.min(available, out.length);
        System.arraycopy(data, (int) position, out, 0, n);
        return n;
    }
}

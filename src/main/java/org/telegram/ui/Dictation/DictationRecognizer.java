package org.telegram.ui.Dictation;

import android.content.Context;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;

/**
 * Speech to text over a DictationAudio stream. A worker thread reads the 16 kHz PCM in 100 ms
 * chunks, feeds the speech engine and reports the level and the whole session text each time it
 * changes; stop() finishes with the audio received so far. All callbacks run on the UI thread.
 */
public class DictationRecognizer {

    public interface Listener {
        void onText(String text);

        /** stable is the length of the text's start that won't change any more (-1 = unknown). */
        void onText(String text, int stable);

        void onLanguage(String code);

        /** 0..1 */
        void onLevel(float level);

        /** The final text; err is null when the session ended well. */
        void onStopped(String text, String err);

        default void onDetected(String[] codes, float[] confidences, int active) {
        }
    }

    private static final int CHUNK = 3200;

    private final Listener listener;
    private DictationAudio audio;
    private Thread worker;
    private volatile boolean cancelled;
    private volatile int stopAt = -1;
    private volatile String language;
    private volatile boolean languageChanged;
    private volatile int fed;
    private volatile int[] timings;

    /** ownAudio: VoiceLive and story captions pass false and hand the audio in by useExternalAudio. */
    public DictationRecognizer(Context context, int account, long dialogId, boolean ownAudio, Listener listener) {
        this.listener = listener;
        this.language = DictationAsr.singleLanguage();
    }

    public void useExternalAudio(DictationAudio audio) {
        this.audio = audio;
    }

    /** A language code, or null to let the engine take the first enabled one. */
    public void setLanguage(String code) {
        language = code;
        languageChanged = true;
    }

    public void start() {
        if (worker != null) {
            return;
        }
        if (audio == null) {
            post(() -> listener.onStopped("", "no audio"));
            return;
        }
        worker = new Thread(this::run, "DictationRecognizer");
        worker.start();
    }

    /** Finishes with the audio received so far, then delivers the final onStopped. */
    public void stop() {
        if (audio != null && stopAt < 0) {
            stopAt = audio.size();
        }
    }

    /** Ends the session with no more callbacks. */
    public void cancel() {
        cancelled = true;
        if (worker != null) {
            worker.interrupt();
        }
    }

    /** 16 kHz PCM bytes fed to the engine so far. */
    public int feedPosition() {
        return fed;
    }

    /** Per word of the session text: char start, char end, start ms, end ms; null before any. */
    public int[] wordTimings() {
        return timings;
    }

    private String engineLanguage() {
        String code = language;
        if (code == null) {
            String[] all = DictationAsr.languages();
            code = all.length > 0 ? all[0] : null;
        }
        return code;
    }

    private void run() {
        SpeechEngine engine = new SpeechEngine(engineLanguage());
        final String first = engine.language();
        post(() -> listener.onLanguage(first));
        byte[] buffer = new byte[CHUNK];
        short[] samples = new short[CHUNK / 2];
        String last = "";
        String error = null;
        try {
            while (!cancelled) {
                if (languageChanged) {
                    languageChanged = false;
                    engine.finish();
                    engine = new SpeechEngine(engineLanguage());
                    // The new engine hears the session again from its start, so the whole text is
                    // rebuilt in the new language.
                    fed = 0;
                    final String code = engine.language();
                    post(() -> listener.onLanguage(code));
                }
                int stop = stopAt;
                if (stop >= 0 && fed >= stop) {
                    break;
                }
                int n = audio.read(fed, buffer, 50);
                if (n < 0) {
                    break;
                }
                if (stop >= 0) {
                    n = Math.min(n, stop - fed);
                }
                n &= ~1;
                if (n == 0) {
                    continue;
                }
                for (int i = 0; i < n / 2; i++) {
                    samples[i] = (short) ((buffer[i * 2] & 0xFF) | (buffer[i * 2 + 1] << 8));
                }
                engine.accept(samples, n / 2);
                fed += n;
                final float level = engine.level();
                post(() -> listener.onLevel(level));
                String text = engine.text();
                if (!text.equals(last)) {
                    last = text;
                    timings = engine.timings();
                    final int stable = engine.stableChars();
                    post(() -> listener.onText(text, stable));
                }
            }
        } catch (InterruptedException e) {
            return;
        } catch (Exception e) {
            FileLog.e(e);
            error = e.getMessage();
        }
        engine.finish();
        final String text = engine.text();
        timings = engine.timings();
        final String err = error;
        post(() -> listener.onStopped(text, err));
    }

    private void post(Runnable r) {
        AndroidUtilities.runOnUIThread(() -> {
            if (!cancelled) {
                r.run();
            }
        });
    }
}

/*
 * STAND-IN for the on-device speech recogniser (a native engine with a model per language), which
 * can't be had here. It hears no words, it finds them: 20 ms frames louder than a fixed gate are
 * voice, and voiced runs parted by at least 120 ms of quiet are words, with their real start and
 * end times. A word's text is the next one from the script the run gives (setScript, or the
 * system property "speech.script"), or "word1", "word2" … without one. Every language has its
 * model installed.
 */
package org.telegram.ui.Dictation;

import java.util.ArrayList;

public final class SpeechEngine {

    public static final String[] LANGUAGES = {"en", "de", "es", "pt", "uk"};

    private static final int FRAME = 320;
    private static final double GATE = 600;
    private static final int GAP_FRAMES = 6;
    private static final int MIN_FRAMES = 3;

    private static volatile String[] script;

    /** The words the audio says, in order; null for numbered words. */
    public static void setScript(String text) {
        script = text == null ? null : text.trim().split("\\s+");
    }

    private final String language;
    private final ArrayList<int[]> runs = new ArrayList<>();
    private long frames;
    private double frameSum;
    private int frameFill;
    private int runStart = -1, runEnd, quiet;
    private float level;

    public SpeechEngine(String language) {
        this.language = language;
        if (script == null && System.getProperty("speech.script") != null) {
            setScript(System.getProperty("speech.script"));
        }
    }

    public String language() {
        return language;
    }

    /** 16 kHz mono samples. */
    public void accept(short[] pcm, int count) {
        for (int i = 0; i < count; i++) {
            frameSum += pcm[i] * (double) pcm[i];
            if (++frameFill == FRAME) {
                double rms = Math.sqrt(frameSum / FRAME);
                level = (float) Math.min(1, rms / 8000);
                frame(rms > GATE);
                frameSum = 0;
                frameFill = 0;
            }
        }
    }

    private void frame(boolean voiced) {
        int f = (int) frames++;
        if (voiced) {
            if (runStart < 0) {
                runStart = f;
            }
            runEnd = f + 1;
            quiet = 0;
        } else if (runStart >= 0 && ++quiet >= GAP_FRAMES) {
            close();
        }
    }

    private void close() {
        if (runEnd - runStart >= MIN_FRAMES) {
            runs.add(new int[]{runStart * 20, runEnd * 20});
        }
        runStart = -1;
    }

    /** Ends the audio: a word still being spoken counts. */
    public void finish() {
        if (runStart >= 0) {
            close();
        }
    }

    public float level() {
        return level;
    }

    /** Finished words, then the word being spoken. */
    private ArrayList<int[]> words() {
        ArrayList<int[]> all = new ArrayList<>(runs);
        if (runStart >= 0 && runEnd - runStart >= MIN_FRAMES) {
            all.add(new int[]{runStart * 20, runEnd * 20});
        }
        return all;
    }

    public String text() {
        StringBuilder sb = new StringBuilder();
        String[] words = script;
        int n = words().size();
        for (int i = 0; i < n; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(words != null && words.length > 0 ? words[i % words.length] : "word" + (i + 1));
        }
        return sb.toString();
    }

    /** The length of the text's start made of finished words, which won't change any more. */
    public int stableChars() {
        String text = text();
        if (runs.size() == words().size()) {
            return text.length();
        }
        int at = text.lastIndexOf(' ');
        return at < 0 ? 0 : at;
    }

    /** Per word: char start, char end, start ms, end ms. */
    public int[] timings() {
        String text = text();
        ArrayList<int[]> all = words();
        int[] out = new int[all.size() * 4];
        int c = 0;
        for (int i = 0; i < all.size(); i++) {
            int end = text.indexOf(' ', c);
            end = end < 0 ? text.length() : end;
            out[i * 4] = c;
            out[i * 4 + 1] = end;
            out[i * 4 + 2] = all.get(i)[0];
            out[i * 4 + 3] = all.get(i)[1];
            c = end + 1;
        }
        return out;
    }
}

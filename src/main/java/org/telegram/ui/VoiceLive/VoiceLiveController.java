/*
 * Transcribes a voice recording live through a small state machine held in state. sync is called
 * every 250 ms by the watchdog and is public. It moves IDLE to BUFFERING when recording starts and
 * BUFFERING to LIVE once the record is locked. It calls dispose when recording stops or VoiceLive
 * is unavailable. On the recorder-tap thread, onPcm resamples PCM into a DictationAudio buffer
 * that a DictationRecognizer reads, and text returns on the UI thread. That text goes straight to
 * VoiceLiveOverlay, or in field mode becomes time-stamped Word lists (words committed, sessionWords
 * running) that pushWords turns into text. Field mode adds pause with trim, in-place editing, AI
 * restyling kept as frozen text, and a static per-chat Snap store.
 */
package org.telegram.ui.VoiceLive;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.VoiceLiveTap;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Dictation.DictationAsr;
import org.telegram.ui.Dictation.DictationAudio;
import org.telegram.ui.Dictation.DictationController;
import org.telegram.ui.Dictation.DictationRecognizer;

/**
 * Live dictation while a voice message is recorded: PCM from the recorder tap
 * is resampled and fed to a recogniser, and the text is shown either in an
 * overlay above the composer or, in field mode, in the input field itself.
 *
 *   IDLE       nothing.
 *   BUFFERING  recording, the recorder tap buffers audio until the record is locked.
 *   LIVE       the recogniser runs and the text is shown.
 *   REVIEW     overlay only: the voice is paused while an AI style is applied.
 *   PAUSED     field only: the recording is paused, the text can be trimmed, edited or styled.
 */
public class VoiceLiveController implements DictationRecognizer.Listener, VoiceLiveTap.Sink, VoiceLiveOverlay.Delegate {

    private static final String TAG = "VoiceLive";

    private static final boolean FLY = false;

    /**
     * Static, so the resampler self-test is logged once per process rather than once per
     * controller; prepare sets it before running the test.
     */
    private static boolean selfTested;

    /**
     * Values of state. Overlay mode uses LIVE and REVIEW, field mode uses LIVE and PAUSED, and
     * BUFFERING comes before either.
     */
    private static final int IDLE = 0;
    private static final int BUFFERING = 1;
    private static final int LIVE = 2;
    private static final int REVIEW = 3;
    private static final int PAUSED = 4;

    /**
     * Dividing a byte count by this gives milliseconds: 16000 samples a second times 2 bytes,
     * divided by 1000. For example, 48,000 buffered bytes are 1,500 ms.
     */
    private static final int BYTES_PER_MS = 32; // 16kHz mono s16le
    /** How far the recognised words lag behind the fed audio, for estimated stamps. */
    private static final long REC_DELAY_MS = 350L;

    private final Context context;
    private final Host host;

    /**
     * Only read and written on the UI thread. onPcm on the tap thread never looks at it; it only
     * checks audio and resampler.
     */
    private int state = IDLE;

    /**
     * audio and resampler are set together in prepare and resumeField and cleared together when a
     * session stops feeding. onPcm drops chunks while either is null.
     */
    private DictationAudio audio;
    private DictationRecognizer recognizer;
    private VoiceLiveOverlay overlay;
    /**
     * The latest text. Overlay mode copies it from the recogniser, and field mode rebuilds it in
     * pushWords or takes it from the editor. Send, edit and the styles all read its trimmed form.
     */
    private String text = "";
    private boolean recognizerDone;

    /**
     * Checks the draft every 300 ms while in REVIEW, first 400 ms after enterReview. sync returns
     * at once in REVIEW and the watchdog is cancelled there, so this is what disposes the session
     * once the host no longer has a voice draft.
     */
    private final Runnable reviewWatch = new Runnable() {
        @Override
        public void run() {
            if (state != REVIEW) {
                return;
            }
            if (!host.hasVoiceDraft()) {
                dispose("draft gone");
                return;
            }
            AndroidUtilities.runOnUIThread(this, 300);
        }
    };

    private VoiceLiveResampler resampler;

    /** Written on the recorder-tap thread, read on the UI thread for the self-check. */
    private volatile long tapBytesIn, tapBytesOut;
    /**
     * tapChunks counts chunks that reached onPcm with a session ready, and tapCheck reads zero as
     * a silent tap. tapRate and tapSource keep the last chunk's values and are only logged.
     */
    private volatile int tapChunks, tapRate, tapSource;
    /**
     * Lets onPcm log the unsupported-rate warning once per session; prepare resets it.
     */
    private volatile boolean tapWarnedRate;

    /**
     * preparedAt and liveAt only feed the log line in goLive that gives the time from start to
     * lock.
     */
    private long preparedAt;
    private long liveAt;

    /**
     * Lines for the detection readout. startRecognizer sets NO_VERDICT when detection is shown and
     * null otherwise, and SessionListener.onDetected replaces it. Every overlay that exists is
     * given the same array.
     */
    private String[] detected;

    /**
     * Posted once, 1.5 s after goLive, only to log whether the tap delivered; it changes no state.
     * The expected in/out ratio of 3.00 at 48 kHz follows from resampling to 16 kHz, which keeps
     * one byte in three.
     */
    private final Runnable tapCheck = () -> {
        if (state != LIVE) {
            return;
        }
        if (tapChunks == 0) {
            Log.w(TAG, "SELF-CHECK FAILED: no PCM from the recorder tap 1.5 s after lock " + "(neither MediaController nor AudioCapture fed it)");
        } else {
            Log.d(TAG, "self-check ok: chunks=" + tapChunks + " in=" + tapBytesIn + "B out=" + tapBytesOut + "B (ratio " + (tapBytesOut > 0 ? String.format(Locale.US, "%.2f", (double) tapBytesIn / tapBytesOut) : "-") + ", expect 3.00 at 48 kHz) " + "source=" + sourceName(tapSource));
        }
    };

    /**
     * Calls sync every 250 ms while the state is not IDLE, so lock, stop and pause are picked up
     * by polling. It stops reposting once sync has reached IDLE. Every place that posts it cancels
     * first, so only one chain runs.
     */
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            if (state == IDLE) {
                return;
            }
            sync();
            if (state != IDLE) {
                AndroidUtilities.runOnUIThread(this, 250);
            }
        }
    };

    /** A model download changed: refresh the download placeholder. */
    private final Runnable downloadsChanged = () -> {
        if (state != LIVE) {
            return;
        }
        updatePlaceholder();
    };

    /**
     * Host surface, implemented by the chat: everything VoiceLive needs from
     * the activity.
     */
    public interface Host {
        int getCurrentAccount();

        long getDialogId();

        ViewGroup getRoot();

        View getComposerChild();

        /** Top of the input frame, in root coordinates. */
        float getInputTopInRoot();

        /**
         * The defaults give neutral answers: no glass, never covered, no field frame, no trim,
         * empty menus. A host only overrides what its chat supports.
         */
        default BlurredBackgroundDrawable createGlass(View view) {
            return null;
        }

        default boolean isChatCovered() {
            return false;
        }

        /** Runs the AI style over txt; the callback gets the result, null = failed. */
        void runAiStyle(Object style, String txt, Utilities.Callback<String> done);

        void applyEditWithStyle(String txt, long delay, Object style);

        Theme.ResourcesProvider getResourcesProvider();

        /** Pauses the voice recording. */
        void pauseRecording();

        boolean isRecordingVoice();

        boolean isRecordLocked();

        /**
         * Tells a stopped or paused recording that still has a draft from one that is gone. sync
         * restores or keeps a PAUSED field on it, reviewWatch ends a review without it, and
         * dispose only saves a snapshot while it is true.
         */
        boolean hasVoiceDraft();

        void openSpeechSettings();

        /** Writes the input field's frame (root coordinates) into out; false = unknown. */
        default boolean getFieldFrame(RectF out, boolean live) {
            return false;
        }

        float getFieldTextSize();

        default int getCaretColor() {
            return getAccentColor();
        }

        /** Mic line at root Y with a scale; Y = Float.NaN removes it. */
        default void setFieldMicLine(float y, float scale) {
        }

        default void setFieldMicFade(float alpha) {
        }

        /** Reads the trim range into out: left, right (0..1) and a dragging flag (> 0.5). */
        default boolean getTrim(float[] out) {
            return false;
        }

        default Drawable getEffectEmoji() {
            return null;
        }

        default boolean enhanceAllowed() {
            return true;
        }

        default boolean fieldIconPlus() {
            return false;
        }

        default Object enhanceStyle() {
            return null;
        }

        default int fieldIconColor() {
            return 0;
        }

        default float getScrimDim() {
            return 0f;
        }

        /**
         * delay is how long the host waits before applying; both callers here pass 0.
         */
        void applySend(String txt, long delay);

        /**
         * The host runs send to confirm, which hands the field session off; without it the session
         * stays paused.
         */
        default void showSendPreview(String txt, Runnable send, VoiceFieldOverlay anchor) {
        }

        void showAiStylesMenu(VoiceLiveOverlay anchor, Utilities.Callback<Object> pick);

        default void showFieldStylesMenu(VoiceFieldOverlay anchor, Utilities.Callback<Object> pick) {
        }

        default String styleTitle(Object style) {
            return null;
        }

        default Drawable styleIcon(Object style) {
            return null;
        }

        /**
         * names has auto-detect at index 0 and the languages from 1; variants is aligned with
         * names, with null for rows without variants. pick gets the row index, and onSettings
         * opens speech settings.
         */
        default void showFieldLanguageMenu(VoiceFieldOverlay anchor, List<CharSequence> names, int checked, List<LangVariants> variants, Utilities.Callback<Integer> pick, Runnable onSettings) {
        }

        boolean getFieldTextRect(RectF out);

        void showLanguageMenu(VoiceLiveOverlay anchor, List<CharSequence> names, int checked, List<LangVariants> variants, Utilities.Callback<Integer> pick);

        int getAccentColor();

        /**
         * Only read by sync in field mode after the recording stopped: true with a draft moves
         * LIVE to PAUSED instead of disposing.
         */
        default boolean isVoicePaused() {
            return false;
        }

        /** Y of the pause button's center in the root; < 0 = unknown. */
        default float getPauseCenterYInRoot() {
            return -1f;
        }

        void applyEdit(String txt, long delay);
    }

    public VoiceLiveController(Context context, Host host) {
        this.context = context;
        this.host = host;
    }

    public VoiceFieldOverlay getFieldOverlay() {
        return fieldOverlay;
    }

    /**
     * True for the overlay's LIVE and REVIEW only; field mode reports through isFieldActive
     * instead.
     */
    public boolean isLive() {
        return (state == LIVE || state == REVIEW) && !field;
    }

    /** Field mode recording view (running or paused). */
    public boolean isFieldActive() {
        return field && (state == LIVE || state == PAUSED);
    }

    public boolean isReview() {
        return state == REVIEW;
    }

    /**
     * Goes back to the text from before the first style of this review. beforeStyle is cleared, so
     * a later style starts from the current text again.
     */
    @Override
    public void onRevertClick() {
        if (state != REVIEW || overlay == null || beforeStyle == null) {
            return;
        }
        Log.d(TAG, "review: back to the text before the style");
        text = beforeStyle;
        beforeStyle = null;
        overlay.setStyleIcon(null);
        overlay.setStyleLabel(null);
        overlay.rebuildTo(text);
    }

    /** Pauses the voice and restyles the text with the picked AI style. */
    private void enterReview(Object style) {
        String base = text.trim();
        if (base.isEmpty() || overlay == null) {
            return;
        }
        // The watchdog is stopped because sync does nothing in REVIEW; reviewWatch, posted at the
        // end, takes over the draft check. stopAudio detaches the tap and cancels the recogniser
        // before the state changes.
        AndroidUtilities.cancelRunOnUIThread(watchdog);
        AndroidUtilities.cancelRunOnUIThread(tapCheck);
        stopAudio();
        state = REVIEW;
        Log.d(TAG, "review: voice paused, restyling " + base.length() + " chars");
        overlay.setListening(false);
        host.pauseRecording();
        // Only the first style of a review records the base, and runAiStyle is always given
        // beforeStyle. Picking several styles in a row therefore restyles the original text each
        // time rather than stacking on the last result.
        if (beforeStyle == null) {
            beforeStyle = base;
        }
        overlay.setStyleLabel(host.styleTitle(style));
        overlay.setStyleIcon(host.styleIcon(style));
        overlay.setReview(true);
        overlay.setBusy(true);
        // The callback checks the state and the overlay again because the review may have ended
        // while the style ran. A null or blank result keeps the current text but still clears
        // busy.
        host.runAiStyle(style, beforeStyle, result -> {
            if (state != REVIEW || overlay == null) {
                return;
            }
            overlay.setBusy(false);
            if (result != null && !result.trim().isEmpty()) {
                text = result;
                overlay.rebuildTo(text);
            }
        });
        AndroidUtilities.runOnUIThread(reviewWatch, 400);
    }

    /**
     * Matches the state to the host's recording state, in an order that matters. REVIEW is left
     * alone, and a kept field draft is restored before anything else. PAUSED is decided from
     * recording and draft only, without the availability check. Then comes availability, then
     * whether recording runs. Finally IDLE goes through prepare, and BUFFERING goes LIVE once the
     * record is locked, both possibly in one call.
     */
    public void sync() {
        if (state == REVIEW) {
            return;
        }
        // a paused field draft kept for this chat comes back
        if (state == IDLE && VoiceLive.isFieldMode() && !host.isRecordingVoice() && host.hasVoiceDraft()) {
            // Keyed by account and dialog. restorePaused leaves the entry in SAVED; it is removed
            // when a field session in this chat is disposed without being saved again.
            Snap sn = SAVED.get(snapKey());
            if (sn != null) {
                restorePaused(sn);
                return;
            }
        }
        // A PAUSED field resumes when the host records again, stays while a draft exists, and is
        // disposed once the draft is gone.
        if (state == PAUSED) {
            if (host.isRecordingVoice()) {
                resumeField();
                return;
            }
            if (host.hasVoiceDraft()) {
                return;
            }
            dispose("draft gone");
            return;
        }
        final boolean unavailable = !VoiceLive.isAvailable(host.getDialogId());
        if (unavailable) {
            if (state != IDLE) {
                dispose("unavailable");
            }
            return;
        }
        if (!host.isRecordingVoice()) {
            // Only a LIVE field session whose recording stopped by pausing with its draft kept
            // becomes PAUSED. Every other stop disposes, BUFFERING included.
            if (field && state == LIVE && host.isVoicePaused() && host.hasVoiceDraft()) {
                enterPaused();
                return;
            }
            if (state != IDLE) {
                dispose("not recording");
            }
            return;
        }
        // When the recording is already locked at its start, prepare and goLive both run in this
        // call.
        if (state == IDLE) {
            prepare();
        }
        if (state == BUFFERING && host.isRecordLocked()) {
            goLive();
        }
    }

    /** IDLE -> BUFFERING: recorder tap on. */
    private void prepare() {
        if (!selfTested) {
            selfTested = true;
            Log.d(TAG, "resampler self-test (expect 1000Hz\u22480dB, 12000Hz<-50dB): " + VoiceLiveResampler.selfTest());
        }
        // A fresh external buffer and resampler for each recording. The counters, word lists, time
        // base and trim are reset because the fields outlive the previous session.
        audio = DictationAudio.external();
        resampler = new VoiceLiveResampler();
        tapBytesOut = 0;
        tapBytesIn = 0;
        tapChunks = 0;
        tapRate = 0;
        tapSource = 0;
        tapWarnedRate = false;
        text = "";
        recognizerDone = false;
        // Fixed for the whole recording from the mode at this moment, so a mode change takes
        // effect with the next recording.
        field = VoiceLive.isFieldMode();
        words.clear();
        sessionWords.clear();
        segBaseMs = 0;
        trimL = 0f;
        trimR = 1f;
        trimming = false;
        preparedAt = SystemClock.elapsedRealtime();
        state = BUFFERING;
        // The sink is set after audio and resampler exist. The watchdog is started here so the
        // lock is found by polling.
        VoiceLiveTap.setSink(this);
        AndroidUtilities.cancelRunOnUIThread(watchdog);
        AndroidUtilities.runOnUIThread(watchdog, 250);
        Log.d(TAG, "buffering: recorder tap on");
    }

    /** BUFFERING -> LIVE: the recogniser starts on the buffered audio and the text is shown. */
    private void goLive() {
        // fieldLanguage is cleared so the previous recording's language is not shown; onLanguage
        // or applySingleLanguage fill it again.
        state = LIVE;
        fieldLanguage = null;
        liveAt = SystemClock.elapsedRealtime();
        // audio.size() * 1000 / (BYTES_PER_MS * 1000) is size / 32, so 96,000 bytes buffered
        // before the lock log as 3,000 ms.
        Log.d(TAG, "locked \u2192 live: buffered " + audio.size() * 1000L / (BYTES_PER_MS * 1000) + " ms, chunks=" + tapChunks + " rate=" + tapRate + " source=" + sourceName(tapSource) + " (" + (liveAt - preparedAt) + " ms since start)");
        startRecognizer();
        if (field) {
            showField();
        } else {
            showOverlay();
        }
        if (overlay != null) {
            overlay.setDetected(detected);
        }
        if (fieldOverlay != null) {
            fieldOverlay.setDetected(detected);
        }
        if (fieldOverlay != null && field && fieldLanguage != null) {
            fieldOverlay.setLanguage(fieldLanguage);
        }
        applySingleLanguage();
        DictationAsr.removeListener(downloadsChanged);
        DictationAsr.addListener(downloadsChanged);
        updatePlaceholder();
        AndroidUtilities.runOnUIThread(tapCheck, 1500);
    }

    private void startRecognizer() {
        detected = DictationAsr.isShowDetected() ? DictationController.NO_VERDICT : null;
        if (overlay != null) {
            overlay.setDetected(detected);
        }
        if (fieldOverlay != null) {
            fieldOverlay.setDetected(detected);
        }
        // one listener per recogniser, so a finishing one can still be told apart
        final SessionListener sl = new SessionListener();
        DictationRecognizer r = new DictationRecognizer(context, host.getCurrentAccount(), host.getDialogId(), false, sl);
        // Set before start so every callback from this recogniser can be compared with recognizer
        // and finishing.
        sl.recognizer = r;
        recognizer = r;
        r.useExternalAudio(audio);
        r.start();
    }

    /**
     * Drops text from any recogniser that is neither current nor finishing, such as one cancelled
     * by resumeField. Overlay mode passes the text on to onText. Field mode restamps the session
     * words and rebuilds the text, also while PAUSED, so the finishing recogniser's last words
     * still arrive.
     */
    private void onSessionText(DictationRecognizer rec, String txt, int stableChars) {
        if (rec != recognizer && rec != finishing) {
            return;
        }
        if (!field) {
            onText(txt, stableChars);
            return;
        }
        if (state != LIVE && state != PAUSED) {
            return;
        }
        updateSession(rec, txt);
        pushWords();
    }

    /**
     * Overlay mode only reacts to the current recogniser. In field mode, a finishing one stopped
     * by enterPaused delivers its final text, which is stamped and then committed. The current one
     * ending by itself also commits and detaches the tap, while the state stays LIVE and no new
     * session starts.
     */
    private void onSessionStopped(DictationRecognizer rec, String txt, String err) {
        if (!field) {
            if (rec == recognizer) {
                onStopped(txt, err);
            }
            return;
        }
        if (rec == finishing) {
            finishing = null;
            if (txt != null && !txt.isEmpty()) {
                updateSession(rec, txt);
            }
            commitSession();
            Log.d(TAG, "field: final words in (" + words.size() + " words)");
            pushWords();
        } else if (rec == recognizer) {
            Log.d(TAG, "field: recogniser ended by itself error=" + err);
            if (txt != null && !txt.isEmpty()) {
                updateSession(rec, txt);
            }
            recognizer = null;
            VoiceLiveTap.clearSink(this);
            audio = null;
            resampler = null;
            commitSession();
            pushWords();
        }
    }

    /**
     * Rebuilds sessionWords from the recogniser's full text for this session, which is sent whole
     * each time. Words are matched by position: the first min(old size, token count) keep their
     * stamps and take the new spelling, and surplus old words are dropped. New words get stamps
     * spread evenly up to estNowMs. Then, if the recogniser reports word timings, matched words get
     * exact start and end times.
     */
    private void updateSession(DictationRecognizer recognizer, String txt) {
        String[] split = txt == null ? new String[0] : txt.trim().split("\\s+");
        int tokens = 0;
        for (String s : split) {
            if (!s.isEmpty()) {
                tokens++;
            }
        }
        // feedPosition is a byte offset in the 16 kHz PCM. Below zero it is unknown, and the
        // buffered size is used instead.
        int dp = recognizer.feedPosition();
        long pcmBytes = dp < 0 ? (audio == null ? 0 : audio.size()) : dp;
        long nowMs = pcmBytes / BYTES_PER_MS;
        // Example: with segBaseMs 2,000 and 64,000 bytes fed, nowMs is 2,000 and estNowMs is 2,000
        // + (2,000 - 350) = 3,650.
        long estNowMs = segBaseMs + Math.max(0, nowMs - REC_DELAY_MS);
        // words already stamped keep their stamps, new ones are spread evenly up to the estimate
        int keep = Math.min(sessionWords.size(), tokens);
        // With no kept session words, the floor is the last committed word's end, but never below
        // segBaseMs, so new words never get stamps earlier than older ones.
        long lastStamp = keep > 0 ? sessionWords.get(keep - 1).timeMs : words.isEmpty() ? segBaseMs : Math.max(segBaseMs, words.get(words.size() - 1).timeMs);
        while (sessionWords.size() > tokens) {
            sessionWords.remove(sessionWords.size() - 1);
        }
        int gaps = tokens - keep;
        int g = 0;
        int tok = 0;
        for (String w : split) {
            if (w.isEmpty()) {
                continue;
            }
            if (tok < keep) {
                sessionWords.get(tok).text = w;
            } else {
                g++;
                // Example: lastStamp 1,000, estNowMs 1,600 and three new words give stamps 1,200,
                // 1,400 and 1,600. If the estimate is behind lastStamp, every new word gets
                // lastStamp.
                long stamp = lastStamp + (Math.max(estNowMs, lastStamp) - lastStamp) * g / Math.max(1, gaps);
                sessionWords.add(new Word(w, stamp));
            }
            tok++;
        }
        // word timings from the recogniser: groups of four (char start, char end, start ms, end ms)
        int[] timings = recognizer.wordTimings();
        if (timings != null && timings.length >= 4 && txt != null) {
            // search walks through txt so repeated words match successive occurrences, and
            // timingIndex walks through timings four entries at a time without ever going back.
            int search = 0;
            int t = 0;
            int timingIndex = 0;
            for (String w : split) {
                if (w.isEmpty()) {
                    continue;
                }
                int a = txt.indexOf(w, search);
                // A token not found in txt ends the timing pass; stamps set so far stay.
                if (a < 0) {
                    return;
                }
                search = a + w.length();
                long clStart = -1;
                long clEnd = -1;
                // Consumes every group whose character end is within this word's end. Only groups
                // starting at or after the word's start count, so the word takes the first group's
                // start ms and the last group's end ms. These are session times, hence segBaseMs
                // is added. Example: groups (6,8,500,620) and (8,11,620,800) for a word at 6..11
                // give start 500 and end 800 plus segBaseMs.
                while (timingIndex + 3 < timings.length && timings[timingIndex + 1] <= search) {
                    if (timings[timingIndex] >= a) {
                        if (clStart < 0) {
                            clStart = timings[timingIndex + 2];
                        }
                        clEnd = timings[timingIndex + 3];
                    }
                    timingIndex += 4;
                }
                // t counts tokens in the same order as the stamping loop, and the size check keeps
                // it within sessionWords.
                if (clEnd >= 0 && t < sessionWords.size()) {
                    Word tw = sessionWords.get(t);
                    tw.timeMs = segBaseMs + clEnd;
                    tw.startMs = segBaseMs + Math.max(0, clStart);
                }
                t++;
            }
        }
    }

    /** Moves the current session's words into the committed list. */
    private void commitSession() {
        words.addAll(sessionWords);
        sessionWords.clear();
    }

    private boolean[] cutFlags(ArrayList<Word> src) {
        return cutFlags(src, trimL, trimR);
    }

    /** Only while paused: a word is cut when the middle of its span lies outside l..r of the recording. */
    private boolean[] cutFlags(ArrayList<Word> src, float l, float r) {
        boolean[] out = new boolean[src.size()];
        // Outside PAUSED, with no length or with an untrimmed range, nothing is cut. A word
        // without a start time starts at the previous word's end, but at most 900 ms before its
        // own end. Example: totalMs 10,000 with l 0.2 and r 0.9 cuts before 2,000 and after 9,000
        // ms. A word 1,500..2,600 has its middle at 2,050 and stays.
        if (state == PAUSED && totalMs > 0 && (l > 0.001f || r < 0.999f)) {
            long cutA = (long) (totalMs * l);
            long cutB = (long) (totalMs * r);
            long prevT = 0;
            for (int i = 0; i < src.size(); i++) {
                long tt = src.get(i).timeMs;
                long ts = src.get(i).startMs >= 0 ? src.get(i).startMs : Math.max(prevT, tt - 900);
                prevT = tt;
                long mid = (ts + tt) / 2;
                out[i] = mid < cutA || mid > cutB;
            }
        }
        return out;
    }

    /** Committed words followed by the session's words. */
    private ArrayList<Word> allWords() {
        ArrayList<Word> all = new ArrayList<>(words.size() + sessionWords.size());
        all.addAll(words);
        all.addAll(sessionWords);
        return all;
    }

    /** Rebuilds the text from the words and hands it to the field (or the open editor). */
    private void pushWords() {
        ArrayList<Word> all = allWords();
        // An open editor takes the words itself, so the frozen and trim views are skipped while
        // editing.
        if (editView != null) {
            pushToEdit(all);
            return;
        }
        // styled or edited text: frozen, with the words spoken afterwards appended
        if (frozen != null) {
            // The clamp is there because sessionWords shrinks when the recogniser revises its text
            // to fewer words. The overlay gets the frozen text as a single entry followed by each
            // later word, with no cut flags.
            if (frozenBase > all.size()) {
                frozenBase = all.size();
            }
            ArrayList<String> shownWords = new ArrayList<>();
            shownWords.add(frozen);
            StringBuilder uncutText = new StringBuilder(frozen);
            for (int i = frozenBase; i < all.size(); i++) {
                shownWords.add(all.get(i).text);
                uncutText.append(' ').append(all.get(i).text);
            }
            text = uncutText.toString();
            if (fieldOverlay != null) {
                fieldOverlay.setWords(shownWords, null, false);
            }
            return;
        }
        // cut follows the current trim, and cutBeforeDrag follows the range from when the drag
        // began. A word cut only by the new range stays shown as cut, and text always holds just
        // the uncut words.
        boolean[] cut = cutFlags(all);
        boolean[] cutBeforeDrag = trimming ? cutFlags(all, dragL0, dragR0) : null;
        StringBuilder uncutText = new StringBuilder();
        ArrayList<String> shownWords = new ArrayList<>(all.size());
        boolean[] shownCut = new boolean[all.size()];
        int n = 0;
        for (int i = 0; i < all.size(); i++) {
            // while dragging, words already cut before the drag are left out
            if (cutBeforeDrag != null && cutBeforeDrag[i] && cut[i]) {
                continue;
            }
            shownWords.add(all.get(i).text);
            // shownCut is filled only for words that are shown, so copying it to length n keeps it
            // aligned with shownWords.
            shownCut[n++] = cut[i];
            if (!cut[i]) {
                if (uncutText.length() > 0) {
                    uncutText.append(' ');
                }
                uncutText.append(all.get(i).text);
            }
        }
        text = uncutText.toString();
        if (fieldOverlay != null) {
            fieldOverlay.setWords(shownWords, Arrays.copyOf(shownCut, n), trimming);
        }
    }

    /**
     * Creates the field overlay once and keeps it across recordings, wiring its delegate to the
     * host and to the field actions here. Then it puts the overlay into the root below the
     * composer and shows it with the current words.
     */
    private void showField() {
        final ViewGroup root = host.getRoot();
        if (root == null) {
            return;
        }
        if (fieldOverlay == null) {
            fieldOverlay = new VoiceFieldOverlay(context, host.getResourcesProvider(), new VoiceFieldOverlay.Delegate() {
                private final int[] overlayLoc = new int[2];
                private final int[] rootLoc = new int[2];

                @Override
                public boolean getFieldFrame(RectF out, boolean live) {
                    if (fieldOverlay == null || !host.getFieldFrame(out, live)) {
                        return false;
                    }
                    // root coordinates -> overlay coordinates
                    fieldOverlay.getLocationInWindow(overlayLoc);
                    root.getLocationInWindow(rootLoc);
                    // Example: root at window y 80 and overlay at y 0 move a frame top of 100 to
                    // 180.
                    out.offset(rootLoc[0] - overlayLoc[0], rootLoc[1] - overlayLoc[1]);
                    return true;
                }

                @Override
                public BlurredBackgroundDrawable createGlass(View view) {
                    return host.createGlass(view);
                }

                @Override
                public boolean isCovered() {
                    return host.isChatCovered();
                }

                @Override
                public float getTextSize() {
                    return host.getFieldTextSize();
                }

                // Returns -1 when no editor is open, 0 for an editor not yet laid out, and
                // otherwise the text height in pixels.
                @Override
                public float getEditContentHeight() {
                    EditTextBoldCursor ev = editView;
                    if (ev == null) {
                        return -1f;
                    }
                    if (ev.getLayout() != null) {
                        return ev.getLayout().getHeight();
                    }
                    return 0f;
                }

                @Override
                public void onTextArea(float left, float top, float right, float bottom) {
                    placeEdit(left, top, right, bottom);
                }

                @Override
                public float getScrimDim() {
                    return host.getScrimDim();
                }

                // Darkens the editor by drawing it through a hardware layer whose
                // LightingColorFilter scales each channel by 1 - dim; dim 0.4 gives 153 of 255.
                // Changes under 0.002 are ignored, and a dim near zero drops the layer.
                @Override
                public void onTextDim(float dim) {
                    if (editView == null || Math.abs(dim - editDim) < 0.002f) {
                        return;
                    }
                    editDim = dim;
                    if (dim <= 0.002f) {
                        editView.setLayerType(View.LAYER_TYPE_NONE, null);
                        return;
                    }
                    int c = Math.round((1f - dim) * 255f);
                    Paint paint = new Paint();
                    paint.setColorFilter(new LightingColorFilter(Color.rgb(c, c, c), 0));
                    editView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
                }

                @Override
                public void onMicFade(float alpha) {
                    host.setFieldMicFade(alpha);
                }

                // A real Y is passed on, moved from overlay to root coordinates, while the state
                // is not IDLE or isFieldShown reports false. Otherwise, and for NaN, the mic line is
                // removed.
                @Override
                public void onMicLine(float y, float scale) {
                    boolean hidden = fieldOverlay != null && !fieldOverlay.isFieldShown();
                    if (!Float.isNaN(y) && fieldOverlay != null && (state != IDLE || hidden)) {
                        fieldOverlay.getLocationInWindow(overlayLoc);
                        root.getLocationInWindow(rootLoc);
                        host.setFieldMicLine(y + overlayLoc[1] - rootLoc[1], scale);
                        return;
                    }
                    host.setFieldMicLine(Float.NaN, 0f);
                }

                @Override
                public void onRevert() {
                    fieldRevert();
                }

                @Override
                public int getIconColor() {
                    return host.fieldIconColor();
                }

                @Override
                public boolean hasLanguagePill() {
                    return fieldHasLanguages();
                }

                @Override
                public boolean hasEnhance() {
                    return host.enhanceAllowed();
                }

                @Override
                public void onLanguageClick() {
                    fieldLanguageClick();
                }

                @Override
                public void onSpeechSettingsClick() {
                    fieldSpeechSettings();
                }

                @Override
                public boolean isIconPlus() {
                    return host.fieldIconPlus();
                }

                // Blank text opens no menu.
                @Override
                public void onStylesMenu() {
                    if (fieldOverlay != null && !text.trim().isEmpty()) {
                        host.showFieldStylesMenu(fieldOverlay, style -> fieldStyle(style));
                    }
                }

                @Override
                public void onSendText() {
                    fieldSend();
                }

                @Override
                public void onSendLongPress() {
                    fieldSendPreview();
                }

                @Override
                public Drawable getEffectEmoji() {
                    return host.getEffectEmoji();
                }

                @Override
                public void onEnhance() {
                    fieldEnhance();
                }

                @Override
                public void onFieldTap() {
                    fieldEdit();
                }

                // Once the overlay reports it is hidden it is taken out of its parent; showField
                // adds it again next time.
                @Override
                public void onHidden() {
                    if (fieldOverlay != null) {
                        AndroidUtilities.removeFromParent(fieldOverlay);
                    }
                }
            });
        }
        View composer = host.getComposerChild();
        // Re-added only when not already in this root. At the composer's index it goes just below
        // the composer in drawing order, otherwise on top.
        if (fieldOverlay.getParent() != root) {
            AndroidUtilities.removeFromParent(fieldOverlay);
            int insertAt = composer != null && composer.getParent() == root ? root.indexOfChild(composer) : -1;
            if (insertAt >= 0) {
                root.addView(fieldOverlay, insertAt, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            } else {
                root.addView(fieldOverlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            }
        }
        fieldOverlay.updateColors();
        fieldOverlay.setPaused(false);
        fieldOverlay.setListening(true);
        pushWords();
        fieldOverlay.show();
        Log.d(TAG, "field shown");
    }

    /** LIVE -> PAUSED (field): the recogniser finishes on what it got, trimming becomes possible. */
    private void enterPaused() {
        // Runs from sync when a field recording stops by pausing.
        state = PAUSED;
        AndroidUtilities.cancelRunOnUIThread(tapCheck);
        // totalMs is the recording's length on the word time line: segBaseMs plus the time fed in
        // this session. For example, 4,000 + 96,000 B / 32 = 7,000 ms. The trim fractions are
        // measured against it.
        long fedMs = audio != null ? audio.size() / BYTES_PER_MS : 0;
        totalMs = segBaseMs + fedMs;
        VoiceLiveTap.clearSink(this);
        // The recogniser becomes finishing and is stopped rather than cancelled, so its final text
        // still comes through onSessionStopped, which commits the session. With no recogniser the
        // session is committed right away.
        if (recognizer != null) {
            finishing = recognizer;
            recognizer = null;
            if (audio != null) {
                audio.stop();
            }
            finishing.stop();
        } else {
            commitSession();
        }
        audio = null;
        resampler = null;
        trimL = 0f;
        trimR = 1f;
        trimming = false;
        Log.d(TAG, "field: paused at " + totalMs + " ms, " + (words.size() + sessionWords.size()) + " words");
        if (fieldOverlay != null) {
            fieldOverlay.setListening(false);
            fieldOverlay.setPaused(true);
        }
        pushWords();
        // The trim poll starts 50 ms later and runs for as long as the state stays PAUSED.
        AndroidUtilities.cancelRunOnUIThread(trimPoll);
        AndroidUtilities.runOnUIThread(trimPoll, 50);
    }

    /** PAUSED -> LIVE (field): applies the trim to the words and starts a new session. */
    private void resumeField() {
        // A recogniser still finishing is cancelled, and whatever the session holds is committed,
        // so the trim below sees every word.
        AndroidUtilities.cancelRunOnUIThread(trimPoll);
        DictationRecognizer fin = finishing;
        if (fin != null) {
            finishing = null;
            fin.cancel();
            commitSession();
        }
        commitSession();
        // A trim keeps only uncut words and shifts them back by cutA, so the kept part starts at 0
        // and the new session continues at cutB - cutA. cutFlags works here because the state is
        // still PAUSED. Example: totalMs 10,000 trimmed to 0.2..0.9 gives cutA 2,000 and cutB
        // 9,000. A word ending at 5,000 then ends at 3,000, and segBaseMs becomes 7,000.
        long cutA = (long) (totalMs * trimL);
        long cutB = (long) (totalMs * trimR);
        if (totalMs > 0 && (trimL > 0.001f || trimR < 0.999f)) {
            boolean[] flags = cutFlags(words);
            ArrayList<Word> kept = new ArrayList<>();
            for (int i = 0; i < words.size(); i++) {
                if (flags[i]) {
                    continue;
                }
                Word w = words.get(i);
                w.timeMs = Math.max(0, w.timeMs - cutA);
                if (w.startMs >= 0) {
                    w.startMs = Math.max(0, w.startMs - cutA);
                }
                kept.add(w);
            }
            words.clear();
            words.addAll(kept);
            segBaseMs = Math.max(0, cutB - cutA);
            Log.d(TAG, "field: resumed after a trim " + cutA + ".." + cutB + " ms, " + words.size() + " words kept");
        } else {
            segBaseMs = totalMs;
            Log.d(TAG, "field: resumed at " + segBaseMs + " ms");
        }
        trimL = 0f;
        trimR = 1f;
        trimming = false;
        // The frozen text and the editor's tail now begin after the committed words, so only words
        // of the new session are appended.
        if (frozen != null) {
            frozenBase = words.size();
        }
        if (editView != null) {
            editWordsBase = lastAllSize = words.size();
            tailStart = editView.length();
            lastTail = "";
        }
        // Same start sequence as prepare and goLive, but without buffering: the new session feeds
        // the recogniser straight away.
        audio = DictationAudio.external();
        resampler = new VoiceLiveResampler();
        VoiceLiveTap.setSink(this);
        state = LIVE;
        startRecognizer();
        if (fieldOverlay != null) {
            fieldOverlay.setPaused(false);
            fieldOverlay.setListening(true);
        }
        applySingleLanguage();
        DictationAsr.removeListener(downloadsChanged);
        DictationAsr.addListener(downloadsChanged);
        updatePlaceholder();
        pushWords();
        AndroidUtilities.cancelRunOnUIThread(watchdog);
        AndroidUtilities.runOnUIThread(watchdog, 250);
    }

    /** Ends the session without hiding the field right away; it hides shortly after. */
    private void handOff(String reason) {
        boolean wasPaused = state == PAUSED;
        dispose(reason, false);
        final VoiceFieldOverlay ov = fieldOverlay;
        if (ov == null) {
            return;
        }
        AndroidUtilities.runOnUIThread(() -> {
            // The delayed hide only runs if no session started meanwhile and the overlay is the
            // same one. A paused field waits 470 ms, a running one 60 ms.
            if (state == IDLE && fieldOverlay == ov) {
                ov.hide();
            }
        }, wasPaused ? 470 : 60);
    }

    /**
     * handOff runs before applySend, so the session is already IDLE with the tap detached when the
     * host gets the text.
     */
    private void fieldSend() {
        String txt = text.trim();
        if (txt.isEmpty()) {
            return;
        }
        Log.d(TAG, "field: send " + txt.length() + " chars as text");
        handOff("field send");
        host.applySend(txt, 0L);
    }

    /**
     * Only offered while PAUSED; the session ends only if the host runs the send callback.
     */
    private void fieldSendPreview() {
        String txt = text.trim();
        if (!txt.isEmpty() && state == PAUSED) {
            host.showSendPreview(txt, () -> handOff("field send preview"), fieldOverlay);
        }
    }

    /**
     * Non-null while the in-place editor is open; pushWords then feeds the editor instead of the
     * overlay.
     */
    private EditTextBoldCursor editView;
    /**
     * The last dim applied by onTextDim, so repeated values are skipped.
     */
    private float editDim;
    private VoiceFieldOverlay fieldOverlay;

    private void fieldEdit() {
        startEditing();
    }

    /** Puts an EditText over the field's text area so the text can be edited in place. */
    private void startEditing() {
        if (fieldOverlay == null || state == IDLE) {
            return;
        }
        ViewGroup root = host.getRoot();
        if (root == null) {
            return;
        }
        // A second tap on an open editor only refocuses it and shows the keyboard again.
        if (editView != null) {
            editView.requestFocus();
            AndroidUtilities.showKeyboard(editView);
            return;
        }
        final Theme.ResourcesProvider rp = host.getResourcesProvider();
        final EditTextBoldCursor editText = new EditTextBoldCursor(context) {
            @Override
            public void scrollTo(int x, int y) {
                Layout l = getLayout();
                VoiceFieldOverlay ov = fieldOverlay;
                if (y != 0 && l != null && ov != null) {
                    float h = ov.getMaxTextHeight();
                    // The 1 px slack keeps a layout that exactly fits from scrolling through
                    // rounding.
                    if (h > 0f && l.getHeight() <= h + 1f) {
                        y = 0; // the text fits: never scroll
                    }
                }
                super.scrollTo(x, y);
            }
        };
        editText.setBackground(null);
        editText.setPadding(0, 0, 0, 0);
        editText.setIncludeFontPadding(false);
        editText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, host.getFieldTextSize());
        editText.setTextColor(Theme.getColor(Theme.key_chat_messagePanelText, rp));
        editText.setCursorColor(host.getCaretColor());
        ThemeBind.highlightColor(editText, Theme.key_chat_inTextSelectionHighlight, rp);
        ThemeBind.editHandlesColor(editText, Theme.key_chat_TextSelectionCursor, rp);
        editText.setCursorSize(AndroidUtilities.dp(20f));
        editText.setCursorWidth(2f);
        editText.setGravity(Gravity.LEFT | Gravity.TOP);
        editText.setVerticalFadingEdgeEnabled(true);
        editText.setFadingEdgeLength(AndroidUtilities.dp(18));
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setText(text);
        editText.setSelection(editText.length());
        // words spoken from now on are appended after the current text
        editWordsBase = lastAllSize = allWords().size();
        tailStart = editText.length();
        lastTail = "";
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change replaces text, so send and the styles take the edited text; the
                // overlay redraws around it.
                text = s.toString();
                if (fieldOverlay != null) {
                    fieldOverlay.invalidate();
                }
            }
        });
        // Added directly above the field overlay, or on top, at 1×1. placeEdit gives it its real
        // size and position when the overlay reports its text area.
        root.addView(editText, fieldOverlay.getParent() == root ? root.indexOfChild(fieldOverlay) + 1 : root.getChildCount(), new FrameLayout.LayoutParams(1, 1, Gravity.LEFT | Gravity.TOP));
        editView = editText;
        editText.requestFocus();
        // The keyboard comes 50 ms later, and only if this editor is still the open one.
        AndroidUtilities.runOnUIThread(() -> {
            if (editView == editText) {
                AndroidUtilities.showKeyboard(editText);
            }
        }, 50);
        Log.d(TAG, "field: editing in place (" + text.length() + " chars, recording " + (state == LIVE ? "on" : "paused") + ")");
        fieldOverlay.invalidate();
    }

    /**
     * Writes the newly spoken words as a tail after the edited text. If the
     * user changed the tail, the words so far stay and new ones start a new tail.
     */
    private void pushToEdit(ArrayList<Word> live) {
        Editable editable = editView.getText();
        if (editable == null) {
            return;
        }
        // The tail is only reused if it still runs to the end of the text and equals lastTail.
        // After any edit there, the words already written stay, and a new empty tail starts at the
        // end. Example: text "Hi there" with tailStart 8, lastTail "" and new words "ok now"
        // becomes "Hi there ok now", with a space added because 'e' is not whitespace.
        if (tailStart < 0 || tailStart + lastTail.length() != editable.length() || !editable.toString().substring(tailStart).equals(lastTail)) {
            editWordsBase = Math.min(lastAllSize, live.size());
            tailStart = editable.length();
            lastTail = "";
        }
        // live can shrink when the recogniser revises its text, so the base is kept within it.
        if (editWordsBase > live.size()) {
            editWordsBase = live.size();
        }
        lastAllSize = live.size();
        StringBuilder newWords = new StringBuilder();
        for (int i = editWordsBase; i < live.size(); i++) {
            if (newWords.length() > 0) {
                newWords.append(' ');
            }
            newWords.append(live.get(i).text);
        }
        // With nothing to write and no tail to clear, the editor text is left untouched.
        if (newWords.length() == 0 && lastTail.isEmpty()) {
            return;
        }
        boolean needSep = newWords.length() > 0 && tailStart > 0 && !Character.isWhitespace(editable.charAt(tailStart - 1));
        CharSequence newTail = (needSep ? " " : "") + (newWords.length() == 0 ? "" : newWords.toString());
        if (newTail.equals(lastTail)) {
            return;
        }
        editable.replace(tailStart, editable.length(), newTail);
        lastTail = newTail.toString();
    }

    /** Sizes, clips and moves the EditText onto the overlay's text area. */
    private void placeEdit(float left, float top, float right, float bottom) {
        View ev = editView;
        if (ev == null || fieldOverlay == null) {
            return;
        }
        int w = Math.max(1, Math.round(right - left));
        int h = Math.max(1, Math.round(bottom - top));
        ViewGroup.LayoutParams lp = ev.getLayoutParams();
        if (lp != null && (lp.width != w || lp.height != h)) {
            lp.width = w;
            lp.height = h;
            ev.setLayoutParams(lp);
        }
        // The clip matches the size, so text scrolled past the area is not drawn outside it.
        Rect clip = ev.getClipBounds();
        if (clip == null || clip.width() != w || clip.height() != h || clip.left != 0 || clip.top != 0) {
            ev.setClipBounds(new Rect(0, 0, w, h));
        }
        // Translation is computed from the editor's position without translation, so repeated
        // calls land on the same spot instead of adding up: overlay origin plus area offset minus
        // that base.
        fieldOverlay.getLocationInWindow(locA);
        ev.getLocationInWindow(locB);
        float baseX = locB[0] - ev.getTranslationX();
        float baseY = locB[1] - ev.getTranslationY();
        ev.setTranslationX(locA[0] + left - baseX);
        ev.setTranslationY(locA[1] + top - baseY);
    }

    /** Removes the EditText; its text becomes the frozen text. */
    private void endEditing(boolean showText) {
        EditTextBoldCursor ev = editView;
        if (ev == null) {
            return;
        }
        editView = null;
        text = ev.getText() == null ? text : ev.getText().toString();
        frozen = text.trim();
        // frozenBase at the current word count means words spoken from now on are appended after
        // the edited text by pushWords.
        frozenBase = allWords().size();
        if (showText && fieldOverlay != null) {
            ArrayList<String> shownWords = new ArrayList<>();
            shownWords.add(text);
            fieldOverlay.setWords(shownWords, null, false);
        }
        if (ev.hasFocus()) {
            AndroidUtilities.hideKeyboard(ev);
        }
        AndroidUtilities.removeFromParent(ev);
    }

    private void fieldStyle(Object style) {
        fieldRestyle(style);
    }

    private void fieldEnhance() {
        if (!host.enhanceAllowed()) {
            return;
        }
        fieldRestyle(host.enhanceStyle());
    }

    /** Applies an AI style to the text before the first style; the result becomes the frozen text. */
    private void fieldRestyle(Object style) {
        // styling blocks a second style while one is running; a missing style or overlay does
        // nothing.
        if (style == null || styling || fieldOverlay == null) {
            return;
        }
        if (editView != null) {
            endEditing(false);
        }
        // styleSrc is captured once, at the first style, together with whether it was frozen text.
        // Every later style and the revert work from it, so styles never stack.
        String src = styleSrc;
        if (src == null) {
            src = text.trim();
            styleSrc = src;
            styleSrcFrozen = frozen != null;
        }
        if (src.isEmpty()) {
            return;
        }
        styling = true;
        fieldOverlay.setBusy(true);
        Log.d(TAG, "field: style " + host.styleTitle(style) + " in place on " + src.length() + " chars");
        final long startedAt = SystemClock.uptimeMillis();
        host.runAiStyle(style, src, result -> {
            // the busy state shows for at least 1.2 s
            long delay = Math.max(0L, startedAt + 1200L - SystemClock.uptimeMillis());
            AndroidUtilities.runOnUIThread(() -> {
                styling = false;
                // If the session ended meanwhile, only the busy state is cleared and the result is
                // dropped.
                if (state == IDLE) {
                    if (fieldOverlay != null) {
                        fieldOverlay.setBusy(false);
                    }
                } else if (result != null && !result.trim().isEmpty()) {
                    // The result replaces all words so far. setRebuildNext is set just around this
                    // one pushWords, and the revert button is shown because styleSrc is now set.
                    frozen = result.trim();
                    frozenBase = allWords().size();
                    if (fieldOverlay != null) {
                        fieldOverlay.setRevertShown(true);
                        fieldOverlay.setRebuildNext(true);
                    }
                    pushWords();
                    if (fieldOverlay != null) {
                        fieldOverlay.setRebuildNext(false);
                        fieldOverlay.setBusy(false);
                    }
                } else {
                    Log.d(TAG, "field: style failed");
                    if (fieldOverlay != null) {
                        fieldOverlay.setBusy(false);
                    }
                }
            }, delay);
        });
    }

    private boolean fieldHasLanguages() {
        return DictationAsr.isUsable() && DictationAsr.languages().length > 0;
    }

    /**
     * Rows are auto-detect at 0 followed by each language. checked is 0 under auto-detect,
     * otherwise the row of the first enabled language, or -1 when none is enabled.
     */
    private void fieldLanguageClick() {
        if (fieldOverlay == null || (state != LIVE && state != PAUSED)) {
            return;
        }
        String[] langs = DictationAsr.languages();
        List<CharSequence> rows = new ArrayList<>();
        rows.add(LocaleController.getString(R.string.SpeechToTextAutoDetect));
        boolean auto = DictationAsr.isAutoDetect();
        int checked = auto ? 0 : -1;
        for (int i = 0; i < langs.length; i++) {
            rows.add(DictationController.languageName(langs[i]));
            if (!auto && checked < 0 && DictationAsr.isLanguageEnabled(langs[i])) {
                checked = i + 1;
            }
        }
        // Row 0 switches auto-detect on, also for a running recogniser. A language row selects it and starts its model
        // download. If that model was missing and the field shows plain live words, the session's
        // words are cleared and the text rebuilt. A running recogniser is switched too.
        final Utilities.Callback<Integer> applyLang = which -> {
            if (which == 0) {
                DictationAsr.setAutoDetect(true);
                if (state == LIVE && recognizer != null) {
                    recognizer.setLanguage(null);
                }
                return;
            }
            String code = langs[which - 1];
            DictationAsr.Model model = DictationAsr.modelOf(code);
            boolean wasMissing = model != null && !DictationAsr.isDownloaded(model);
            DictationAsr.selectLanguage(code);
            DictationAsr.download(model);
            if (wasMissing && state == LIVE && editView == null && frozen == null) {
                sessionWords.clear();
                pushWords();
            }
            fieldLanguage = DictationController.shownName(code);
            if (fieldOverlay != null) {
                fieldOverlay.setLanguage(fieldLanguage);
            }
            if (state == LIVE && recognizer != null) {
                recognizer.setLanguage(code);
            }
            updatePlaceholder();
        };
        host.showFieldLanguageMenu(fieldOverlay, rows, checked, variants(langs, auto, applyLang), applyLang, this::fieldSpeechSettings);
    }

    /**
     * While LIVE the recording is paused first, and 300 ms later sync runs so the session can
     * reach PAUSED before settings open. While PAUSED, sync runs at once.
     */
    private void fieldSpeechSettings() {
        if (state == PAUSED) {
            sync();
            host.openSpeechSettings();
            return;
        }
        if (state != LIVE) {
            return;
        }
        host.pauseRecording();
        AndroidUtilities.runOnUIThread(() -> {
            sync();
            host.openSpeechSettings();
        }, 300);
    }

    /**
     * Goes back to styleSrc. If it was frozen when captured, it becomes the frozen text again and
     * later words are appended after it; otherwise the plain words return. Ignored while a style
     * runs.
     */
    private void fieldRevert() {
        if (styleSrc == null || styling) {
            return;
        }
        Log.d(TAG, "field: back to the text before the style");
        if (styleSrcFrozen) {
            frozen = styleSrc;
            frozenBase = allWords().size();
        } else {
            frozen = null;
        }
        styleSrc = null;
        if (fieldOverlay != null) {
            fieldOverlay.setRevertShown(false);
            fieldOverlay.setRebuildNext(true);
        }
        pushWords();
        if (fieldOverlay != null) {
            fieldOverlay.setRebuildNext(false);
        }
    }

    /** Editor state: words from editWordsBase on form the tail that starts at tailStart. */
    private int editWordsBase, tailStart, lastAllSize;
    /**
     * Exactly what pushToEdit last wrote from tailStart; comparing the editor's text with it shows
     * whether the user touched the tail.
     */
    private String lastTail = "";
    private boolean field; // field mode for this recording

    /** Styled or edited text that replaces the words before frozenBase. */
    private String frozen;
    private int frozenBase;

    /** Start of the current session on the recording's time line. */
    private long segBaseMs;

    /**
     * Mutable: updateSession rewrites text and stamps, and resumeField and restorePaused shift
     * them in place, so Snap stores copies.
     */
    private static final class Word {
        String text;
        long timeMs; // end of the word, ms into the recording
        long startMs = -1; // start of the word, -1 = unknown

        Word(String t, long m) {
            text = t;
            timeMs = m;
        }
    }

    private final ArrayList<Word> words = new ArrayList<>(); // committed words
    private final ArrayList<Word> sessionWords = new ArrayList<>(); // words of the running session

    /** A recogniser that was stopped and still delivers its final text. */
    private DictationRecognizer finishing;

    /**
     * The recording's length in ms on the word time line, set on pausing or from a snapshot; the
     * trim fractions are multiplied by it.
     */
    private long totalMs;

    /**
     * True while the host reports the trim handle being dragged (third getTrim value above 0.5).
     */
    private boolean trimming;

    /** Trim range when the current drag began. */
    private float dragL0 = 0f, dragR0 = 1f;

    /**
     * Current trim as fractions of totalMs. Values within 0.001 of 0 and 1 count as untrimmed.
     */
    private float trimL = 0f, trimR = 1f;

    /** While paused, polls the host's trim range and updates the cut words. */
    private final Runnable trimPoll = new Runnable() {
        @Override
        public void run() {
            if (state != PAUSED) {
                return;
            }
            float[] t = trimTmp;
            if (host.getTrim(t)) {
                boolean dragging = t[2] > 0.5f;
                if (Math.abs(t[0] - trimL) > 0.0005f || Math.abs(t[1] - trimR) > 0.0005f || dragging != trimming) {
                    if (dragging && !trimming) {
                        dragL0 = trimL;
                        dragR0 = trimR;
                    }
                    if (dragging != trimming) {
                        Log.d(TAG, "field: trim " + (dragging ? "drag" : "release") + " l=" + t[0] + " r=" + t[1] + " total=" + totalMs + " frozen=" + (frozen != null));
                    }
                    trimL = t[0];
                    trimR = t[1];
                    trimming = dragging;
                    pushWords();
                    if (!dragging) {
                        boolean[] cf = cutFlags(allWords());
                        int n = 0;
                        for (boolean c : cf) {
                            if (c) {
                                n++;
                            }
                        }
                        Log.d(TAG, "field: trim applied, " + n + " of " + allWords().size() + " words cut, text " + text.length() + " chars");
                    }
                }
            }
            // Reposts even when getTrim returns false, so a trim that appears later is still
            // picked up.
            AndroidUtilities.runOnUIThread(this, 50);
        }
    };
    /**
     * Shared buffer for getTrim, also used by restorePaused. locA and locB are window positions
     * for placeEdit.
     */
    private final float[] trimTmp = new float[3];
    private final int[] locA = new int[2], locB = new int[2];

    /**
     * styling blocks another style and the revert while a style runs. styleSrcFrozen records
     * whether styleSrc was frozen text.
     */
    private boolean styling, styleSrcFrozen;
    /** Text before the first AI style in the field, null = not styled. */
    private String styleSrc;
    /**
     * The shown language name in field mode, kept in the snapshot.
     */
    private String fieldLanguage;

    /** Overlay review: text before the AI style. */
    private String beforeStyle;

    /** A paused field draft kept while the chat is left. */
    private static final class Snap {
        final ArrayList<Word> words = new ArrayList<>();
        long totalMs;
        float trimL, trimR;
        String frozen;
        int frozenBase;
        String styleSrc;
        boolean styleSrcFrozen;
        String language;
    }

    /** Kept drafts by account and dialog. */
    private static final java.util.HashMap<String, Snap> SAVED = new java.util.HashMap<>();

    private String snapKey() {
        // For example, account 0 and dialog 42 give "0:42".
        return host.getCurrentAccount() + ":" + host.getDialogId();
    }

    /**
     * Copies keep saved drafts apart from the live lists, whose words are later shifted in place.
     */
    private static Word copyWord(Word w) {
        Word c = new Word(w.text, w.timeMs);
        c.startMs = w.startMs;
        return c;
    }

    /**
     * Committed and session words are stored as one list, so a restored draft has everything
     * committed and an empty session.
     */
    private void saveSnap() {
        Snap sn = new Snap();
        for (Word w : words) {
            sn.words.add(copyWord(w));
        }
        for (Word w : sessionWords) {
            sn.words.add(copyWord(w));
        }
        sn.totalMs = totalMs;
        sn.trimL = trimL;
        sn.trimR = trimR;
        sn.frozen = frozen;
        sn.frozenBase = frozenBase;
        sn.styleSrc = styleSrc;
        sn.styleSrcFrozen = styleSrcFrozen;
        sn.language = fieldLanguage;
        SAVED.put(snapKey(), sn);
        Log.d(TAG, "field: kept for the chat (" + sn.words.size() + " words" + (frozen != null ? ", styled / edited" : "") + ")");
    }

    /** Brings a kept draft back in the paused state. */
    private void restorePaused(Snap sn) {
        field = true;
        words.clear();
        for (Word w : sn.words) {
            words.add(copyWord(w));
        }
        sessionWords.clear();
        totalMs = sn.totalMs;
        frozen = sn.frozen;
        // The clamp keeps frozenBase within the restored word list.
        frozenBase = Math.min(sn.frozenBase, words.size());
        styleSrc = sn.styleSrc;
        styleSrcFrozen = sn.styleSrcFrozen;
        fieldLanguage = sn.language;
        state = PAUSED;
        trimL = 0f;
        trimR = 1f;
        trimming = false;
        // a trim kept with the words but not shown by the host any more is applied to the words
        boolean rawWasTrimmed = sn.trimL > 0.001f || sn.trimR < 0.999f;
        // If the host still shows a trim, that trim becomes the live range instead. cutFlags works
        // because the state is already PAUSED. Example: a kept trim of 0.25..1 on 8,000 ms with no
        // trim shown cuts words before 2,000 ms. The rest shift back by 2,000, and totalMs becomes
        // 6,000.
        boolean undoTrimmed = host.getTrim(trimTmp) ? (trimTmp[0] > 0.001f || trimTmp[1] < 0.999f) : false;
        if (rawWasTrimmed && !undoTrimmed && totalMs > 0) {
            trimL = sn.trimL;
            trimR = sn.trimR;
            boolean[] flags = cutFlags(words);
            long cutA = (long) (trimL * totalMs);
            long cutB = (long) (trimR * totalMs);
            ArrayList<Word> fixed = new ArrayList<>();
            for (int i = 0; i < words.size(); i++) {
                if (flags[i]) {
                    continue;
                }
                Word w = words.get(i);
                w.timeMs = Math.max(0, w.timeMs - cutA);
                if (w.startMs >= 0) {
                    w.startMs = Math.max(0, w.startMs - cutA);
                }
                fixed.add(w);
            }
            words.clear();
            words.addAll(fixed);
            totalMs = Math.max(0, cutB - cutA);
            trimL = 0f;
            trimR = 1f;
        } else if (undoTrimmed) {
            float[] tt = trimTmp;
            trimL = tt[0];
            trimR = tt[1];
        }
        Log.d(TAG, "field: back with the chat (" + words.size() + " words, " + totalMs + " ms)");
        // showField sets a running look, so the paused look is set again right after it.
        showField();
        if (fieldOverlay != null) {
            fieldOverlay.setListening(false);
            fieldOverlay.setPaused(true);
            fieldOverlay.setRevertShown(styleSrc != null);
            fieldOverlay.showNow();
            fieldOverlay.setLanguage(fieldLanguage);
            applySingleLanguage();
        }
        pushWords();
        AndroidUtilities.cancelRunOnUIThread(trimPoll);
        AndroidUtilities.runOnUIThread(trimPoll, 50);
        AndroidUtilities.cancelRunOnUIThread(watchdog);
        AndroidUtilities.runOnUIThread(watchdog, 250);
    }

    /**
     * The full teardown, which also hides both overlays.
     */
    public void dispose(String reason) {
        dispose(reason, true);
    }

    /** withTeleport: hide the overlays now; otherwise the caller hides them. */
    private void dispose(String reason, boolean withTeleport) {
        // Runs whenever anything is left, including IDLE with an overlay still attached.
        boolean alive = state != IDLE || overlay != null || fieldOverlay != null;
        if (!alive) {
            return;
        }
        // a paused field draft is kept when only the chat goes away
        boolean save = field && state == PAUSED && host.hasVoiceDraft() && ("chat paused".equals(reason) || "destroy".equals(reason));
        if (field && state != IDLE && !save) {
            SAVED.remove(snapKey());
        }
        if (state != IDLE) {
            Log.d(TAG, "dispose (" + reason + ") state=" + (state == LIVE ? "live" : state == REVIEW ? "review" : state == PAUSED ? "paused" : "buffering") + " chars=" + text.length() + " chunks=" + tapChunks);
        }
        // The state goes IDLE early, so delayed callbacks see the session as ended: style results,
        // handOff's hide and the polls.
        state = IDLE;
        beforeStyle = null;
        AndroidUtilities.cancelRunOnUIThread(trimPoll);
        if (finishing != null) {
            finishing.cancel();
            finishing = null;
        }
        // Runs before the snapshot, so edited text becomes frozen and is saved with it.
        endEditing(true);
        if (save) {
            if (finishing == null) {
                commitSession();
            }
            saveSnap();
        }
        frozen = null;
        styleSrc = null;
        styling = false;
        // The mic line is cleared here unless the overlay is shown and being hidden now; then it
        // is left for the overlay's own hide.
        if (!withTeleport || fieldOverlay == null || !fieldOverlay.isFieldShown()) {
            host.setFieldMicLine(Float.NaN, 0f);
        }
        if (withTeleport && fieldOverlay != null) {
            fieldOverlay.hide();
        }
        AndroidUtilities.cancelRunOnUIThread(reviewWatch);
        DictationAsr.removeListener(downloadsChanged);
        AndroidUtilities.cancelRunOnUIThread(watchdog);
        AndroidUtilities.cancelRunOnUIThread(tapCheck);
        stopAudio();
        if (withTeleport && overlay != null) {
            overlay.hide();
        }
    }

    /** Stops the recogniser and the recorder tap; the recording itself is left alone. */
    private void stopAudio() {
        VoiceLiveTap.clearSink(this);
        if (recognizer != null) {
            recognizer.cancel();
            recognizer = null;
        }
        if (audio != null) {
            audio.stop();
            audio = null;
        }
        resampler = null;
    }

    /**
     * Unlike dispose, also removes both overlays and drops them, so the next session builds fresh
     * views. A paused field draft is still saved through the "destroy" reason.
     */
    public void onDestroy() {
        dispose("destroy");
        if (overlay != null) {
            AndroidUtilities.removeFromParent(overlay);
            overlay = null;
        }
        if (fieldOverlay != null) {
            AndroidUtilities.removeFromParent(fieldOverlay);
            fieldOverlay = null;
        }
    }

    // ——— VoiceLiveTap.Sink — recorder-tap thread ———

    @Override
    public void onPcm(ByteBuffer buf, int bytes, int rateHz, int source) {
        // Runs on the recorder-tap thread. audio and resampler are read once into locals, so
        // clearing them on the UI thread during a chunk cannot null them halfway; a null one means
        // nothing is fed.
        DictationAudio a = audio;
        VoiceLiveResampler rs = resampler;
        if (a == null || rs == null) {
            return;
        }
        tapRate = rateHz;
        tapSource = source;
        tapChunks++;
        tapBytesIn += bytes;
        int out = rs.process(buf, bytes, rateHz);
        // factor() at or below zero means the rate is not a multiple of 16 kHz. Such chunks are
        // dropped, and the warning is logged once.
        if (rs.factor() <= 0) {
            if (!tapWarnedRate) {
                tapWarnedRate = true;
                Log.w(TAG, "recorder rate " + rateHz + " Hz isn't a multiple of 16 kHz: no transcript");
            }
            return;
        }
        if (out <= 0) {
            return;
        }
        tapBytesOut += out;
        // Only the out bytes of 16 kHz PCM are pushed; at 48 kHz a chunk shrinks to about a third.
        a.push(rs.output(), out);
    }

    private static String sourceName(int s) {
        // Only for logs; any other source value prints "none".
        return s == 1 ? "MediaController" : s == 2 ? "AudioRecorderV2" : "none";
    }

    // ——— DictationRecognizer.Listener — UI thread ———

    @Override
    public void onLevel(float level) {
        // Only LIVE shows a level, on the field overlay or the overlay depending on the mode.
        if (state != LIVE) {
            return;
        }
        if (field) {
            if (fieldOverlay != null) {
                fieldOverlay.setLevel(level);
            }
        } else if (overlay != null) {
            overlay.setLevel(level);
        }
    }

    @Override
    public void onText(String txt) {
        onText(txt, -1);
    }

    @Override
    public void onText(String txt, int stableChars) {
        // Overlay mode only; field mode text goes through onSessionText and updateSession.
        // stableChars (the length of the text that no longer changes) is -1 when the recogniser gave none.
        if (state != LIVE) {
            return;
        }
        text = txt == null ? "" : txt;
        if (overlay != null) {
            overlay.setText(text, stableChars);
        }
    }

    @Override
    public void onLanguage(String lang) {
        // A null language clears the label. Both overlays only follow it while LIVE.
        String txt = lang == null ? null : DictationController.shownName(lang);
        if (overlay != null && state == LIVE) {
            overlay.setLanguage(txt);
        }
        if (fieldOverlay != null && field && state == LIVE) {
            fieldLanguage = txt;
            fieldOverlay.setLanguage(txt);
        }
    }

    /** Shows the language right away when only one is enabled. */
    private void applySingleLanguage() {
        String lang = DictationAsr.singleLanguage();
        if (lang != null) {
            String txt = DictationController.shownName(lang);
            if (overlay != null) {
                overlay.setLanguage(txt);
            }
            if (fieldOverlay != null && field) {
                fieldLanguage = txt;
                fieldOverlay.setLanguage(txt);
            }
        }
    }

    /** Shows the model download progress while models are missing. */
    private void updatePlaceholder() {
        // pp[0] and pp[1] are shown in MiB, rounded, with the second at least 1. For example,
        // 52,428,800 and 157,286,400 bytes show as 50 and 150. No missing models means no
        // placeholder.
        long[] pp = new long[2];
        String placeholder = DictationAsr.missingProgress(pp) ? LocaleController.formatString(R.string.SpeechToTextDownloadingModels, Math.round(pp[0] / (1024.0 * 1024.0)), Math.max(1, Math.round(pp[1] / (1024.0 * 1024.0)))) : null;
        if (overlay != null) {
            overlay.setPlaceholder(placeholder);
        }
        if (fieldOverlay != null && field) {
            fieldOverlay.setPlaceholder(placeholder);
        }
    }

    /**
     * The same menu as the field's, for the overlay. Switching to a missing model restarts the
     * overlay's text instead of clearing field words.
     */
    @Override
    public void onLanguageClick() {
        if (overlay == null || state != LIVE) {
            return;
        }
        String[] langs = DictationAsr.languages();
        List<CharSequence> rows = new ArrayList<>();
        rows.add(LocaleController.getString(R.string.SpeechToTextAutoDetect));
        boolean auto = DictationAsr.isAutoDetect();
        int checked = auto ? 0 : -1;
        for (int i = 0; i < langs.length; i++) {
            rows.add(DictationController.languageName(langs[i]));
            if (!auto && checked < 0 && DictationAsr.isLanguageEnabled(langs[i])) {
                checked = i + 1;
            }
        }
        final Utilities.Callback<Integer> applyLang = which -> {
            if (which == 0) {
                DictationAsr.setAutoDetect(true);
                if (state == LIVE && recognizer != null) {
                    recognizer.setLanguage(null);
                }
                return;
            }
            String code = langs[which - 1];
            DictationAsr.Model model = DictationAsr.modelOf(code);
            boolean wasMissing = model != null && !DictationAsr.isDownloaded(model);
            DictationAsr.selectLanguage(code);
            DictationAsr.download(model);
            if (wasMissing && state == LIVE && overlay != null) {
                text = "";
                overlay.restartText();
            }
            if (overlay != null) {
                overlay.setLanguage(DictationController.shownName(code));
            }
            if (state == LIVE && recognizer != null) {
                recognizer.setLanguage(code);
            }
            updatePlaceholder();
        };
        host.showLanguageMenu(overlay, rows, checked, variants(langs, auto, applyLang), applyLang);
    }

    /** Variant rows per language (null = none); the first entry stands for auto-detect. */
    private static List<LangVariants> variants(String[] langs, boolean auto, Utilities.Callback<Integer> applyLang) {
        List<LangVariants> match = new ArrayList<>();
        match.add(null);
        for (int i = 0; i < langs.length; i++) {
            String code = langs[i];
            DictationAsr.Model model = DictationAsr.modelOf(code);
            String[] codes = model == null ? new String[0] : model.variants(code);
            if (codes.length < 2) {
                match.add(null);
                continue;
            }
            String recognised = DictationAsr.variant(model, code);
            List<CharSequence> names = new ArrayList<>();
            int checked = -1;
            for (int j = 0; j < codes.length; j++) {
                names.add(DictationController.variantFullName(codes[j]));
                if (!auto && DictationAsr.isLanguageEnabled(code) && codes[j].equals(recognised)) {
                    checked = j;
                }
            }
            final String[] codesF = codes;
            final int idx = i + 1;
            match.add(new LangVariants(DictationController.variantName(recognised), names, checked,
                    idx2 -> {
                        DictationAsr.setVariant(code, codesF[idx2]);
                        applyLang.run(idx);
                    }));
        }
        return match;
    }

    /**
     * Only while LIVE: the recording is paused before the settings open.
     */
    @Override
    public void onSettingsClick() {
        if (state != LIVE) {
            return;
        }
        host.pauseRecording();
        host.openSpeechSettings();
    }

    /**
     * Overlay only: keeps the last text, detaches the tap and leaves the state LIVE, so edit and
     * send still work. Blank text hides the overlay instead.
     */
    @Override
    public void onStopped(String txt, String err) {
        if (state != LIVE) {
            return;
        }
        if (!TextUtils.isEmpty(txt)) {
            text = txt;
        }
        recognizerDone = true;
        Log.d(TAG, "recogniser ended error=" + err + " chars=" + text.length() + " (the voice recording goes on)");
        recognizer = null;
        VoiceLiveTap.clearSink(this);
        audio = null;
        resampler = null;
        if (TextUtils.isEmpty(text.trim())) {
            if (overlay != null) {
                overlay.hide();
            }
        } else if (overlay != null) {
            overlay.setText(text);
            overlay.setListening(false);
        }
    }

    private void showOverlay() {
        ViewGroup root = host.getRoot();
        if (root == null) {
            return;
        }
        if (overlay == null) {
            overlay = new VoiceLiveOverlay(context, host.getResourcesProvider(), this);
        }
        // the overlay sits right below the composer
        View composer = host.getComposerChild();
        int composerAt = composer != null && composer.getParent() == root ? root.indexOfChild(composer) : -1;
        // The overlay counts as open when it is already right below the composer (index composerAt
        // - 1), or in the root with no composer to compare with; only then is it left in place.
        boolean open = overlay.getParent() == root && (composerAt < 0 || root.indexOfChild(overlay) == composerAt - 1);
        if (!open) {
            AndroidUtilities.removeFromParent(overlay);
            int insertAt = composer == null || composer.getParent() != root ? -1 : root.indexOfChild(composer);
            if (insertAt >= 0) {
                root.addView(overlay, insertAt, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.BOTTOM));
            } else {
                root.addView(overlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.BOTTOM));
                Log.w(TAG, "composer isn't a direct child of the root: overlay on top");
            }
        }
        overlay.setAccent(host.getAccentColor());
        overlay.show();
        Log.d(TAG, "overlay shown at index " + root.indexOfChild(overlay) + "/" + root.getChildCount());
    }

    @Override
    public void onEditClick() {
        String txt = text.trim();
        if (txt.isEmpty()) {
            return;
        }
        Log.d(TAG, "Edit: " + txt.length() + " chars → field");
        host.applyEdit(txt, flyToField("edit"));
    }

    @Override
    public void onSendClick() {
        String txt = text.trim();
        if (txt.isEmpty()) {
            return;
        }
        Log.d(TAG, "Send: " + txt.length() + " chars as text");
        host.applySend(txt, flyToField("send"));
    }

    @Override
    public void onEditMenuClick(android.graphics.RectF pencilSrc) {
        if (text.trim().isEmpty() || overlay == null) {
            return;
        }
        // The picked style is only applied if the text is still non-blank when the menu returns.
        host.showAiStylesMenu(overlay, style -> {
            if (text.trim().isEmpty()) {
                return;
            }
            enterReview(style);
        });
    }

    /** Ends the session; returns the delay before the host applies the text. */
    private long flyToField(String tag) {
        dispose(tag, true);
        return 0L;
    }

    @Override
    public float getInputTop() {
        return host.getInputTopInRoot();
    }

    @Override
    public float getPauseCenterY() {
        return host.getPauseCenterYInRoot();
    }

    @Override
    public void onHidden() {
        if (overlay != null) {
            AndroidUtilities.removeFromParent(overlay);
            Log.d(TAG, "overlay removed");
        }
    }

    /** Listener of one recogniser; only the current one drives level, language and detection. */
    private final class SessionListener implements DictationRecognizer.Listener {
        /**
         * Set right after construction in startRecognizer. Text and stop callbacks pass it on so a
         * finishing recogniser still counts; level, language and detection only act for the
         * current one.
         */
        DictationRecognizer recognizer;

        @Override
        public void onText(String txt) {
            onSessionText(recognizer, txt, -1);
        }

        @Override
        public void onText(String txt, int stableChars) {
            onSessionText(recognizer, txt, stableChars);
        }

        @Override
        public void onLanguage(String lang) {
            if (recognizer == VoiceLiveController.this.recognizer) {
                VoiceLiveController.this.onLanguage(lang);
            }
        }

        @Override
        public void onLevel(float level) {
            if (recognizer == VoiceLiveController.this.recognizer) {
                VoiceLiveController.this.onLevel(level);
            }
        }

        @Override
        public void onDetected(String[] codes, float[] confidences, int active) {
            if (recognizer != VoiceLiveController.this.recognizer) {
                return;
            }
            detected = DictationController.detectedLines(codes, confidences, active);
            if (overlay != null) {
                overlay.setDetected(detected);
            }
            if (fieldOverlay != null) {
                fieldOverlay.setDetected(detected);
            }
        }

        @Override
        public void onStopped(String txt, String err) {
            onSessionStopped(recognizer, txt, err);
        }
    }

    /**
     * One language's variant submenu: subtitle is the recognised variant's name, checked is an
     * index into names or -1, and onPick gets the variant index.
     */
    public static final class LangVariants {
        public final CharSequence subtitle;
        public final List<CharSequence> names;
        public final int checked;
        public final Utilities.Callback<Integer> onPick;

        LangVariants(CharSequence subtitle, List<CharSequence> names, int checked, Utilities.Callback<Integer> onPick) {
            this.subtitle = subtitle;
            this.names = names;
            this.checked = checked;
            this.onPick = onPick;
        }
    }
}

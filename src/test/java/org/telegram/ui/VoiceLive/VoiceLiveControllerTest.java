/*
 * Runs VoiceLiveController inside a Robolectric activity, with a Chat host that reports a locked
 * voice recording in progress and keeps the last text handed to applyEdit. The test first calls
 * sync() so the controller goes live and its overlay is added. It then pushes synthetic 48 kHz PCM
 * through VoiceLiveTap in 20 ms chunks and idles the main looper so results from the recogniser's
 * thread get delivered. Finally it taps Edit and checks that the scripted words reached the host,
 * then tears the controller down with onDestroy.
 */
package org.telegram.ui.VoiceLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.VoiceLiveTap;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Dictation.SpeechEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

/**
 * Robolectric supplies the Activity, the real view tree and a main Looper whose queued work the
 * test runs by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceLiveControllerTest {

    /** A chat recording a locked voice message. */
    private static class Chat implements VoiceLiveController.Host {
        final FrameLayout root;
        final View composer;
        /**
         * Null until applyEdit runs; the test's final assertion reads it.
         */
        String edited;

        Chat(Activity activity) {
            root = new FrameLayout(activity);
            composer = new View(activity);
            // The composer is the root's first child here, yet after sync() the test expects the
            // overlay at index 0, so the overlay goes in ahead of it.
            root.addView(composer, new FrameLayout.LayoutParams(-1, 120));
            // Attaching the root to the activity's window gives the controller a live view
            // hierarchy to add its overlay to.
            activity.setContentView(root);
        }

        @Override public int getCurrentAccount() { return 0; }
        @Override public long getDialogId() { return 1002; }
        @Override public ViewGroup getRoot() { return root; }
        @Override public View getComposerChild() { return composer; }
        @Override public float getInputTopInRoot() { return 600; }
        @Override public void runAiStyle(Object style, String txt, Utilities.Callback<String> done) { }
        @Override public void applyEditWithStyle(String txt, long delay, Object style) { }
        @Override public Theme.ResourcesProvider getResourcesProvider() { return null; }
        @Override public void pauseRecording() { }
        /**
         * These three answers, along with a true draft, describe a locked recording with a draft,
         * the state in which sync() leaves the controller live.
         */
        @Override public boolean isRecordingVoice() { return true; }
        @Override public boolean isRecordLocked() { return true; }
        @Override public boolean hasVoiceDraft() { return true; }
        @Override public void openSpeechSettings() { }
        @Override public float getFieldTextSize() { return 16; }
        @Override public void applySend(String txt, long delay) { }
        @Override public void showAiStylesMenu(VoiceLiveOverlay anchor, Utilities.Callback<Object> pick) { }
        @Override public boolean getFieldTextRect(RectF out) { return false; }
        @Override public void showLanguageMenu(VoiceLiveOverlay anchor, List<CharSequence> names, int checked, List<VoiceLiveController.LangVariants> variants, Utilities.Callback<Integer> pick) { }
        @Override public int getAccentColor() { return 0xFF3D8BD9; }
        /**
         * The only host callback that records anything.
         */
        @Override public void applyEdit(String txt, long delay) { edited = txt; }
    }

    /** Three spoken words at 48 kHz as a recording file gives them: 300 ms tone bursts parted by 300 ms of quiet. */
    private static byte[] recording() throws Exception {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // 48000 * 2 samples is two seconds of mono audio, or 192000 bytes at 16 bits per sample.
        for (int i = 0; i < 48000 * 2; i++) {
            // 48 samples make one millisecond at 48 kHz, so sample 9600 falls at ms 200.
            int ms = i / 48;
            // Offsets from ms 200 repeat every 600 ms, voiced for the first 300: ms 200–499,
            // 800–1099 and 1400–1699, with ms 1700–1899 and the edges silent.
            boolean voiced = ms >= 200 && ms < 1900 && (ms - 200) % 600 < 300;
            // A 220 Hz sine at amplitude 9000 stays well inside the short range of ±32767.
            short v = voiced ? (short) (9000 * Math.sin(2 * Math.PI * 220 * i / 48000.0)) : 0;
            // write(int) keeps the low 8 bits, so the low byte goes first and the next line adds
            // the high byte: little-endian 16-bit PCM.
            pcm.write(v);
            pcm.write(v >> 8);
        }
        File file = File.createTempFile("voice", ".pcm");
        Files.write(file.toPath(), pcm.toByteArray());
        return Files.readAllBytes(file.toPath());
    }

    /** The recorder's audio goes through the tap to the recogniser, and its words show in the overlay, whose Edit hands them to the chat. */
    @Test
    public void recordingsWordsShowInTheOverlay() throws Exception {
        Chat chat = new Chat(Robolectric.buildActivity(Activity.class).setup().get());
        // Sets the words SpeechEngine reports before the controller that uses it is built; the
        // final assertion expects exactly this text.
        SpeechEngine.setScript("hello brave world");
        VoiceLiveController controller = new VoiceLiveController(chat.root.getContext(), chat);
        controller.sync();
        assertTrue(controller.isLive());
        assertTrue(chat.root.getChildAt(0) instanceof VoiceLiveOverlay);

        byte[] audio = recording();
        // 1920 bytes is 960 samples, or 20 ms at 48 kHz mono, and 192000 / 1920 = 100 whole
        // chunks, so the last wrap ends exactly at the array's end.
        for (int at = 0; at < audio.length; at += 1920) {
            // slice() starts the chunk at position 0; the call also passes the byte count, sample
            // rate and channel count.
            VoiceLiveTap.deliver(ByteBuffer.wrap(audio, at, 1920).slice(), 1920, 48000, 1);
        }
        // the recogniser's thread hears it all
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Edit passes the overlay's current text to the host's applyEdit.
        controller.onEditClick();
        assertEquals("hello brave world", chat.edited);
        controller.onDestroy();
    }
}

/*
 * Checks that CaptionsController turns speech in a video's sound into caption entities. Editor
 * plays the story editor's host over one FrameLayout: it reports a 0 to 3000 ms trim, creates a
 * single CaptionsView and forgets it on removal. The test writes a one-byte file, registers raw
 * stereo PCM as that path's audio track with ShadowMediaExtractor, scripts the speech engine's
 * words, then creates the controller, waits, calls add, waits again and reads the captions' text.
 */
package org.telegram.ui.Stories.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.Paint.Views.CaptionsView;
import org.telegram.ui.Components.Paint.Views.EntityView;
import org.telegram.ui.Dictation.SpeechEngine;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CaptionsControllerTest {

    /** The story editor with a 3 s video. */
    private static class Editor implements CaptionsController.Host {
        final FrameLayout view;
        /**
         * Null until createCaptionsView and again after removeEntity, which findCaptionsView
         * reflects.
         */
        CaptionsView captions;

        Editor(Activity activity) {
            view = new FrameLayout(activity);
            activity.setContentView(view);
        }

        @Override public FrameLayout getEditorView() { return view; }
        @Override public FrameLayout getBulletinContainer() { return view; }
        @Override public Theme.ResourcesProvider getResourcesProvider() { return null; }
        @Override public long getTrimStart() { return 0; }
        @Override public long getTrimEnd() { return 3000; }
        @Override public long getVideoPosition() { return 0; }
        @Override public void seekVideo(long positionMs) { }
        @Override public void pauseVideo(boolean paused) { }
        @Override public CaptionsView createCaptionsView() {
            captions = new CaptionsView(view.getContext());
            view.addView(captions, new FrameLayout.LayoutParams(-1, -2));
            return captions;
        }
        @Override public CaptionsView findCaptionsView() { return captions; }
        @Override public void removeEntity(EntityView entity) { view.removeView(entity); captions = null; }
        @Override public void appearAnimation(View entityView) { }
    }

    /**
     * Unlike a wait on a condition it always spends the full time, idling the main looper every 20
     * ms so results posted from other threads get delivered.
     */
    private static void runFor(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A video whose sound says two phrases gets two captions, the first shown and the second as its neighbour. */
    @Test
    public void captionsAreMadeForAVideoWithSpeech() throws Exception {
        Editor editor = new Editor(Robolectric.buildActivity(Activity.class).setup().get());
        File video = File.createTempFile("story", ".mp4");
        // 44.1 kHz stereo: "good" and "morning" close together, "friends" after a long pause
        byte[] pcm = new byte[44100 * 3 * 4];
        for (int i = 0; i < 44100 * 3; i++) {
            // Frame to milliseconds, for example frame 4410 gives 100 ms; the voiced spans 100–400
            // and 600–900 ms are 200 ms apart, while 1900–2300 ms follows a 1000 ms pause.
            int ms = i * 1000 / 44100;
            boolean voiced = ms >= 100 && ms < 400 || ms >= 600 && ms < 900 || ms >= 1900 && ms < 2300;
            short v = voiced ? (short) (9000 * Math.sin(2 * Math.PI * 200 * i / 44100.0)) : 0;
            for (int c = 0; c < 2; c++) {
                // Each 16-bit sample is written little-endian into both channels at byte offset i
                // × 4 + c × 2.
                pcm[i * 4 + c * 2] = (byte) v;
                pcm[i * 4 + c * 2 + 1] = (byte) (v >> 8);
            }
        }
        // The file only has to exist; its track comes from the data registered for its path.
        Files.write(video.toPath(), new byte[]{0});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2), pcm);
        SpeechEngine.setScript("good morning friends");

        CaptionsController controller = CaptionsController.create(0, video, editor);
        assertNotNull(controller);
        runFor(500);
        // After half a second the analysis has to allow add.
        assertTrue(controller.canAdd());
        controller.add();
        runFor(2000);
        assertNotNull(editor.captions);
        assertEquals("good morning", editor.captions.getText().toString());
        // The long pause splits the script into two captions: the first shown, the second its
        // neighbour.
        assertEquals("friends", editor.captions.neighbourText(1).toString());
    }
}

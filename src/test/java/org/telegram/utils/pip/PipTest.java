/*
 * Runs the picture-in-picture framework inside a LaunchActivity. A PipContent registered with
 * PipCoordinator can float in an app window or be shown in system PiP, and calls, group calls and
 * round video messages produce their own PiP views. setUp declares the PiP feature and denies
 * overlay drawing before building the activity. System PiP is simulated by setting the shadow's
 * mode flag and calling onPictureInPictureModeChanged. Time moves only through idle, which
 * advances the main looper's clock, and tearDown hangs up any call, cleans up the player and
 * releases every registered session.
 */
package org.telegram.utils.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.VoIPFragment;

@RunWith(RobolectricTestRunner.class)
public class PipTest {

    /**
     * Kept so tearDown can take the activity through pause, stop and destroy, and so
     * leavePipWindow can stop it.
     */
    private ActivityController<LaunchActivity> controller;
    private LaunchActivity activity;

    @Before
    public void setUp() {
        shadowOf(((android.app.Application) org.robolectric.RuntimeEnvironment.getApplication()).getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        ShadowSettings.setCanDrawOverlays(false);
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        activity = controller.get();
        idle(0);
    }

    @After
    public void tearDown() {
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().hangUp();
        }
        MediaController.getInstance().cleanupPlayer();
        // Iterates a copy so the loop is not disturbed if release changes the coordinator's list.
        ArrayList<PipSession> sessions = new ArrayList<>(PipCoordinator.getInstance().getSessions());
        for (PipSession session : sessions) {
            session.release();
        }
        // A second of clock time lets release and hang-up callbacks run before the activity is
        // destroyed.
        idle(1000);
        controller.pause().stop().destroy();
    }

    /**
     * Advances the clock by ms, running tasks that fall due in that span, then runs anything still
     * queued; idle(0) only drains the queue.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<View> windows() {
        return AndroidUtilities.allGlobalViews();
    }

    /**
     * Returns the first global view that FloatingHost accepts as a floating window root, or null
     * if none is attached.
     */
    private static View findFloatingWindow() {
        for (View view : windows()) {
            if (FloatingHost.isWindowRoot(view)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Adds view itself and every descendant of the given type, parents before children.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /**
     * A single-pointer event with no meta state; down is the gesture's start time and time is this
     * event's time.
     */
    private static MotionEvent event(long down, long time, int action, float x, float y) {
        return MotionEvent.obtain(down, time, action, x, y, 0);
    }

    private void enterSystemPip() {
        // The shadow's flag is set by reflection so the activity reports PiP mode before the
        // callback that reacts to it.
        ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", true);
        activity.onPictureInPictureModeChanged(true, new Configuration());
        idle(0);
    }

    private void leavePipWindow(boolean backToApp) {
        ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false);
        // Stopping first models the user closing the PiP window; with backToApp the activity keeps
        // running and only the mode changes.
        if (!backToApp) {
            controller.pause().stop();
        }
        activity.onPictureInPictureModeChanged(false, new Configuration());
        idle(0);
    }

    /** A video content for the framework alone. */
    private static class VideoContent implements PipContent {
        boolean primaryVisible;
        boolean dismissed;
        int entered;
        int exited;
        View systemView;

        @Override public int getContentWidth() { return 1920; }
        @Override public int getContentHeight() { return 1080; }
        @Override public boolean isPlaying() { return true; }
        @Override public void play() {}
        @Override public void pause() {}
        @Override public void seekTo(long positionMs) {}
        @Override public long getDuration() { return 0; }
        @Override public long getCurrentPosition() { return 0; }
        @Override public float getBufferedProgress() { return 0; }
        @Override public boolean isCompleted() { return false; }
        @Override public boolean needsPipOutsideApp() { return true; }
        @Override public boolean isPrimaryVisible() { return primaryVisible; }
        @Override public void getPrimaryVideoRect(Rect outRect) { outRect.setEmpty(); }
        @Override public void releasePrimary(PipTextureView textureView) {}
        /**
         * Releases the texture it is handed back, since it has no player to pass it to.
         */
        @Override public void restorePrimary(SurfaceTexture surfaceTexture) { surfaceTexture.release(); }
        @Override public void onExpandRequested() {}
        @Override public void onDismissed() { dismissed = true; }

        @Override
        public View createSystemView(Context context) {
            return systemView = new View(context);
        }

        @Override public void onSystemEnter(View view) { entered++; }
        @Override public void onSystemExit(View view) { exited++; }
    }

    @Test
    public void floatingWindowShowsSnapsToTheNearEdgeAfterAFlingAndCloses() {
        VideoContent content = new VideoContent();
        PipSession session = PipCoordinator.getInstance().register(content);
        // A non-null result means a float was shown.
        assertNotNull(session.startFloating(activity, null, false));
        View window = findFloatingWindow();
        assertNotNull(window);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        int edge = AndroidUtilities.dp(16);
        // a new float starts at the right edge
        assertEquals(AndroidUtilities.displaySize.x - params.width - edge, params.x);

        View frame = ((ViewGroup) window).getChildAt(0);
        long down = SystemClock.uptimeMillis();
        float x = params.width / 2f, y = params.height / 2f;
        frame.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, x, y));
        // Five moves of 12 px left, 10 ms apart, then release 60 px left after 60 ms: a leftward
        // fling of about 1 px per ms.
        for (int i = 1; i <= 5; i++) {
            frame.dispatchTouchEvent(event(down, down + i * 10, MotionEvent.ACTION_MOVE, x - i * 12, y));
        }
        frame.dispatchTouchEvent(event(down, down + 60, MotionEvent.ACTION_UP, x - 60, y));
        // Two seconds lets the snap finish before the position is read.
        idle(2000);
        // flung to the left: it lands at the left margin
        assertEquals(edge, ((WindowManager.LayoutParams) window.getLayoutParams()).x);

        // a tap shows the controls; the close button ends the session
        long tap = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap rather than a drag.
        frame.dispatchTouchEvent(event(tap, tap, MotionEvent.ACTION_DOWN, x, y));
        frame.dispatchTouchEvent(event(tap, tap + 50, MotionEvent.ACTION_UP, x, y));
        idle(300);
        ArrayList<ImageView> buttons = new ArrayList<>();
        collect(window, ImageView.class, buttons);
        ImageView close = null;
        // The close button is picked out by its drawable's resource id; the loop keeps the last
        // match.
        for (ImageView button : buttons) {
            if (button.getDrawable() != null && shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.pip_video_close) {
                close = button;
            }
        }
        assertNotNull(close);
        close.performClick();
        idle(500);
        // Closing removes the window, calls the content's onDismissed, marks the session as
        // dismissed by the user and drops it from the coordinator.
        assertNull(findFloatingWindow());
        assertTrue(content.dismissed);
        assertTrue(session.isDismissedByUser());
        assertFalse(PipCoordinator.getInstance().getSessions().contains(session));
    }

    @Test
    public void systemPipEntersTheRegisteredContentAndLeavingCallsItsExit() {
        VideoContent hidden = new VideoContent();
        VideoContent shown = new VideoContent();
        // Only the content whose primary view is visible is taken into system PiP; the hidden one
        // stays registered but is not entered.
        shown.primaryVisible = true;
        PipCoordinator.getInstance().register(shown);
        PipSession hiddenSession = PipCoordinator.getInstance().register(hidden);
        idle(0);

        enterSystemPip();
        assertEquals(1, shown.entered);
        assertEquals(0, hidden.entered);
        // The content's own system view is hosted in a SystemPipLayout while in PiP.
        assertTrue(shown.systemView.getParent() instanceof SystemPipLayout);

        // back to the app: the content leaves the PiP window and stays registered
        leavePipWindow(true);
        assertEquals(1, shown.exited);
        assertFalse(shown.dismissed);

        // the PiP window closed by the user: the content exits and is dismissed
        enterSystemPip();
        // The counters accumulate across rounds, so the second entry makes 2.
        assertEquals(2, shown.entered);
        leavePipWindow(false);
        assertEquals(2, shown.exited);
        // Leaving with the activity stopped dismisses the shown content, while the hidden session
        // stays alive.
        assertTrue(shown.dismissed);
        assertTrue(hiddenSession.isAlive());
    }

    /**
     * Only visible TextViews with exactly that text count, so a status text hidden after a state
     * change no longer matches.
     */
    private static TextView findText(View root, String text) {
        ArrayList<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (TextView view : views) {
            if (view.getVisibility() == View.VISIBLE && text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void callStateChangeUpdatesTheCallPipText() {
        TLRPC.User user = new TLRPC.TL_user();
        user.id = 2;
        user.first_name = "Anna";
        // The returned service is kept so the test can change the call state below.
        VoIPService service = VoIPService.startCall(0, 1, user);
        VoIPFragment.show(activity);
        idle(0);

        enterSystemPip();
        View decor = activity.getWindow().getDecorView();
        // Right after entering PiP the call is not yet established, so the connecting text shows.
        assertNotNull(findText(decor, activity.getString(R.string.VoipConnecting)));

        service.setCallState(VoIPService.STATE_ESTABLISHED);
        // 600 ms lets the state change reach the PiP text before it is checked.
        idle(600);
        assertNull(findText(decor, activity.getString(R.string.VoipConnecting)));

        service.setCallState(VoIPService.STATE_RECONNECTING);
        idle(600);
        assertNotNull(findText(decor, activity.getString(R.string.VoipReconnecting)));
    }

    @Test
    public void groupCallMosaicLaysOutFourSpeakers() {
        TLRPC.Chat chat = new TLRPC.TL_chat();
        chat.id = 100;
        chat.title = "Team";
        ChatObject.Call call = new ChatObject.Call();
        call.chatId = chat.id;
        call.call = new TLRPC.TL_groupCall();
        call.call.id = 7;
        // Four participants, user ids 10 to 13, each with a video endpoint and a 16:9 visible
        // video, so the mosaic gets four tiles.
        for (int i = 0; i < 4; i++) {
            TLRPC.GroupCallParticipant participant = new TLRPC.TL_groupCallParticipant();
            participant.peer = new TLRPC.TL_peerUser();
            participant.peer.user_id = 10 + i;
            participant.video = new TLRPC.TL_groupCallParticipantVideo();
            participant.videoEndpoint = "camera" + i;
            call.participants.put(participant.peer.user_id, participant);
            ChatObject.VideoParticipant video = new ChatObject.VideoParticipant(participant, false);
            video.aspectRatio = 16f / 9f;
            call.visibleVideoParticipants.add(video);
        }
        VoIPService.joinGroupCall(0, 1, chat, call);
        idle(0);

        enterSystemPip();
        ArrayList<ViewGroup> groups = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), ViewGroup.class, groups);
        ViewGroup mosaic = null;
        for (ViewGroup group : groups) {
            // Matched by simple class name; the loop keeps the last match.
            if (group.getClass().getSimpleName().equals("MosaicView")) {
                mosaic = group;
            }
        }
        assertNotNull(mosaic);
        // A second lets the mosaic lay out its tiles before sizes are read.
        idle(1000);
        int width = mosaic.getWidth(), height = mosaic.getHeight();
        int gap = AndroidUtilities.dp(2);

        ArrayList<Rect> tiles = new ArrayList<>();
        for (int i = 0; i < mosaic.getChildCount(); i++) {
            View child = mosaic.getChildAt(i);
            if (child.getClass().getSimpleName().equals("Tile")) {
                tiles.add(new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
            }
        }
        assertEquals(4, tiles.size());
        // a 2x2 grid: each speaker gets a quarter, one in each corner
        int[][] corners = {{0, 0}, {width, 0}, {0, height}, {width, height}};
        for (int[] corner : corners) {
            boolean found = false;
            for (Rect tile : tiles) {
                found |= Math.abs(tile.width() - (width - gap) / 2) <= 1 && Math.abs(tile.height() - (height - gap) / 2) <= 1
                        && (tile.left == corner[0] || tile.right == corner[0]) && (tile.top == corner[1] || tile.bottom == corner[1]);
            }
            assertTrue("no tile at " + corner[0] + "," + corner[1] + " in " + tiles, found);
        }
    }

    /**
     * A message in dialog 5 whose document carries a round video attribute of the given duration
     * in seconds, wrapped as a MessageObject for account 0.
     */
    private static MessageObject roundMessage(int id, double duration) {
        TLRPC.Message message = new TLRPC.TL_message();
        message.id = id;
        message.dialog_id = 5;
        message.media = new TLRPC.TL_messageMediaDocument();
        message.media.document = new TLRPC.Document();
        TLRPC.TL_documentAttributeVideo attribute = new TLRPC.TL_documentAttributeVideo();
        attribute.round_message = true;
        attribute.duration = duration;
        message.media.document.attributes.add(attribute);
        return new MessageObject(0, message, false, false);
    }

    @Test
    public void roundVideoFloatFollowsThePlayingMessage() {
        MediaController mediaController = MediaController.getInstance();
        MessageObject first = roundMessage(1, 10);
        mediaController.playMessage(first);
        // the chat with the playing round video is left: the round float appears
        mediaController.setCurrentVideoVisible(false);
        // The float is there at once, without idling.
        View window = findFloatingWindow();
        assertNotNull(window);
        PipSession session = PipCoordinator.getInstance().getSessions().get(0);
        // The 10-second duration is reported as 10,000 ms.
        assertEquals(10_000, session.content.getDuration());

        // a tap on the float pauses the playing message
        View frame = ((ViewGroup) window).getChildAt(0);
        long tap = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(event(tap, tap, MotionEvent.ACTION_DOWN, 50, 50));
        frame.dispatchTouchEvent(event(tap, tap + 50, MotionEvent.ACTION_UP, 50, 50));
        // 400 ms lets the tap be handled before the paused state is checked.
        idle(400);
        assertTrue(mediaController.isMessagePaused());

        // the next round message plays in the same float
        MessageObject next = roundMessage(2, 4);
        mediaController.playMessage(next);
        // assertSame checks that the window is reused and not replaced; its content then reports
        // the second message's 4 s as 4,000 ms.
        assertSame(window, findFloatingWindow());
        assertTrue(session.content.isPlaying());
        assertEquals(4_000, session.content.getDuration());

        // back in the chat, the float closes
        mediaController.setCurrentVideoVisible(true);
        // 500 ms lets the float close before the window list is checked.
        idle(500);
        assertNull(findFloatingWindow());
    }
}

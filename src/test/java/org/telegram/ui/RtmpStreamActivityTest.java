/*
 * Checks with LaunchActivity under Robolectric how call screens give way to floating views. In the
 * first test, joining an RTMP stream call and opening its sheet shows RtmpStreamActivity, its
 * picture-in-picture item replaces the screen with a floating stream, and expanding that float
 * through PipCoordinator's sessions brings the screen back. In the second, a plain group call
 * sheet yields a GroupCallPip bubble while the activity is paused and loses it on resume. Each
 * test stores its controller so tearDown can end the call, dismiss any sheet and shut the activity
 * down; views are found by walking the hierarchy depth first.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.ServerStandIn;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.SimpleTextView;
import org.telegram.ui.Components.GroupCallPip;
import org.telegram.ui.Components.voip.RtmpStreamPipContent;
import org.telegram.utils.pip.PipCoordinator;
import org.telegram.utils.pip.PipSession;

@RunWith(RobolectricTestRunner.class)
public class RtmpStreamActivityTest {

    private ActivityController<LaunchActivity> controller;

    /**
     * The call and sheet are ended first and the looper advanced a second so their posted work
     * finishes before the activity is paused, stopped and destroyed, keeping the static instances
     * from reaching the next test.
     */
    @After
    public void tearDown() {
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().hangUp();
        }
        if (GroupCallActivity.groupCallInstance != null) {
            GroupCallActivity.groupCallInstance.dismiss();
        }
        idle(1000);
        controller.pause().stop().destroy();
    }

    /**
     * Advances the main looper's virtual clock by ms and runs what becomes due; idle(0) runs only
     * what is due now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Depth first in child order, checking the view itself before its children; returns the first
     * match or null.
     */
    private static View find(View view, CharSequence description) {
        if (description.equals(view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only SimpleTextView counts; a matching but hidden view returns false and the search goes on
     * with its siblings, so the result is true when any matching view is shown.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof SimpleTextView && text.equals(((SimpleTextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aStreamCallOpensTheStreamScreenItsPipItemFloatsTheStreamAndExpandBringsItBack() {
        // The stream clock is a fixed offset plus elapsedRealtime, so it moves with the looper's
        // virtual time.
        ServerStandIn.getInstance().stream.clock = () -> 1_800_000_000_000L + SystemClock.elapsedRealtime();
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        idle(0);
        // A broadcast channel's call flagged rtmp_stream with one visible video participant, the
        // channel itself on the "stream" endpoint.
        TLRPC.Chat chat = new TLRPC.TL_channel();
        chat.id = 100;
        chat.title = "Station";
        chat.broadcast = true;
        ChatObject.Call call = new ChatObject.Call();
        call.chatId = chat.id;
        call.call = new TLRPC.TL_groupCall();
        call.call.id = 7;
        call.call.rtmp_stream = true;
        call.call.title = "Evening news";
        TLRPC.GroupCallParticipant stream = new TLRPC.TL_groupCallParticipant();
        stream.peer = new TLRPC.TL_peerChannel();
        stream.peer.channel_id = chat.id;
        stream.video = new TLRPC.TL_groupCallParticipantVideo();
        stream.videoEndpoint = "stream";
        call.visibleVideoParticipants.add(new ChatObject.VideoParticipant(stream, false));
        VoIPService.joinGroupCall(0, 1, chat, call);
        idle(0);

        // joining the call opens its sheet, which for a stream is the stream screen
        GroupCallActivity.create(activity, AccountInstance.getInstance(0), null, null, false, null);
        idle(500);
        RtmpStreamActivity screen = RtmpStreamActivity.instance;
        assertNotNull(screen);
        assertNull(GroupCallActivity.groupCallInstance);
        assertTrue(screen.isShowing());
        assertTrue(shows(screen.getWindow().getDecorView(), "Evening news"));

        // The picture-in-picture item is found by its accessibility description.
        View pipItem = find(screen.getWindow().getDecorView(), activity.getString(org.telegram.messenger.R.string.AccDescrPipMode));
        assertNotNull(pipItem);
        pipItem.performClick();
        // (well before the float's stall placeholder, which needs the device's webrtc library)
        idle(400);
        assertTrue(RtmpStreamPipContent.isFloating());
        // the float takes the screen's place
        assertNull(RtmpStreamActivity.instance);
        assertEquals(false, screen.isShowing());

        // expanding the float brings the stream screen back
        List<PipSession> sessions = ReflectionHelpers.callInstanceMethod(PipCoordinator.getInstance(), "getSessions");
        for (PipSession session : sessions) {
            if (session.isFloating()) {
                session.expand();
            }
        }
        idle(200);
        assertNotNull(RtmpStreamActivity.instance);
        assertTrue(RtmpStreamActivity.instance.isShowing());
        assertEquals(false, RtmpStreamPipContent.isFloating());
    }

    @Test
    public void aGroupCallSheetLeftBehindTheAppGivesWayToTheFloatingBubble() {
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        TLRPC.Chat chat = new TLRPC.TL_channel();
        chat.id = 101;
        chat.title = "Club";
        ChatObject.Call call = new ChatObject.Call();
        call.chatId = chat.id;
        call.call = new TLRPC.TL_groupCall();
        call.call.id = 8;
        VoIPService.joinGroupCall(0, 1, chat, call);
        GroupCallActivity.create(controller.get(), AccountInstance.getInstance(0), null, null, false, null);
        idle(100);
        // No bubble while the activity is resumed; pause makes one and resume removes it.
        assertNull(GroupCallPip.getInstance());

        controller.pause();
        assertNotNull(GroupCallPip.getInstance());
        controller.resume();
        assertNull(GroupCallPip.getInstance());
    }
}

/*
 * Stand-in for the call engine service (the native call library, its server and devices can't be
 * had). It keeps the state a running call has: the peer or the group call, the call state, mute,
 * own and remote video state and the extra video sinks; a run (or a test) starts a call and sets
 * its state, and every change is passed on to the PiP contents and observers as the real service
 * does. No call media flows: sinks receive frames only through deliverFrame(). A group call that
 * is a live (RTMP) stream is played by the app's own RtmpStreamPlayer from the server's stream;
 * its video goes to the stream screen's output, else, while video sinks want it (the stream's
 * PiP), through a webrtc SurfaceTextureHelper that turns the decoded pictures into frames (on a
 * device: it needs EGL).
 */
package org.telegram.messenger.voip;

import android.view.Surface;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.broadcast.RtmpStreamPlayer;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_phone;
import org.telegram.ui.Components.voip.GroupCallPipContent;
import org.telegram.ui.Components.voip.VoIPPiPView;
import org.telegram.ui.Components.voip.VoIPPipContent;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class VoIPService {

    public static final int STATE_WAIT_INIT = 1;
    public static final int STATE_ESTABLISHED = 3;
    public static final int STATE_RECONNECTING = 5;
    public static final int STATE_HANGING_UP = 10;
    public static final int STATE_ENDED = 11;

    /** The live stream's channel that its edge is read from. */
    private static final int STREAM_CHANNEL = 1;

    public static final int VIDEO_STATE_INACTIVE = 0;
    public static final int VIDEO_STATE_PAUSED = 1;
    public static final int VIDEO_STATE_ACTIVE = 2;

    private static VoIPService sharedInstance;

    public interface StateListener {
        default void onStateChanged(int state) {
        }
    }

    public ChatObject.Call groupCall;
    private final int account;
    private final TLRPC.User user;
    private final TLRPC.Chat chat;
    private final long selfId;
    private int callState = STATE_WAIT_INIT;
    private int remoteVideoState = VIDEO_STATE_INACTIVE;
    private int videoState = VIDEO_STATE_INACTIVE;
    private boolean micMute;
    private VideoSink remoteSink;

    private static final class ExtraSink {
        final TLRPC.GroupCallParticipant participant;
        final boolean presentation;
        final VideoSink sink;

        ExtraSink(TLRPC.GroupCallParticipant participant, boolean presentation, VideoSink sink) {
            this.participant = participant;
            this.presentation = presentation;
            this.sink = sink;
        }
    }

    private final CopyOnWriteArrayList<ExtraSink> extraSinks = new CopyOnWriteArrayList<>();
    private final ArrayList<StateListener> stateListeners = new ArrayList<>();
    /** Plays the group call when it is a live stream. */
    private RtmpStreamPlayer streamPlayer;
    /** The stream screen's video output, or null. */
    private RtmpStreamPlayer.VideoOutput streamScreenOutput;
    /** The stream's video as frames for the sinks, while there are any. */
    private StreamFrames streamFrames;

    private VoIPService(int account, long selfId, TLRPC.User user, TLRPC.Chat chat, ChatObject.Call groupCall) {
        this.account = account;
        this.selfId = selfId;
        this.user = user;
        this.chat = chat;
        this.groupCall = groupCall;
    }

    public static VoIPService getSharedInstance() {
        return sharedInstance;
    }

    /**
     * A private call with the user.
     */
    public static VoIPService startCall(int account, long selfId, TLRPC.User user) {
        sharedInstance = new VoIPService(account, selfId, user, null, null);
        sharedInstance.notifyChanged();
        return sharedInstance;
    }

    /**
     * Joining the chat's group call.
     */
    public static VoIPService joinGroupCall(int account, long selfId, TLRPC.Chat chat, ChatObject.Call call) {
        sharedInstance = new VoIPService(account, selfId, null, chat, call);
        if (call.call != null && call.call.rtmp_stream) {
            VoIPService service = sharedInstance;
            service.streamPlayer = new RtmpStreamPlayer(account, call.getInputGroupCall(), STREAM_CHANNEL, false, new RtmpStreamPlayer.Listener() {
                @Override
                public void onStreamChannels(ArrayList<TL_phone.TL_groupCallStreamChannel> channels) {
                }

                @Override
                public void onRejoinRequested() {
                    // the stand-in's join always succeeds at once
                    service.streamPlayer.rejoined();
                }
            });
            service.streamPlayer.start();
        }
        sharedInstance.notifyChanged();
        return sharedInstance;
    }

    public int getAccount() {
        return account;
    }

    public long getSelfId() {
        return selfId;
    }

    public TLRPC.User getUser() {
        return user;
    }

    public TLRPC.Chat getChat() {
        return chat;
    }

    public int getCallState() {
        return callState;
    }

    public void setCallState(int state) {
        callState = state;
        for (StateListener listener : new ArrayList<>(stateListeners)) {
            listener.onStateChanged(state);
        }
        notifyChanged();
    }

    public void registerStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void unregisterStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Where the live stream's video goes (null: nowhere); barrier runs once the old output is no
     * longer used.
     */
    public void setRtmpStreamVideoOutput(RtmpStreamPlayer.VideoOutput output, Runnable barrier) {
        streamScreenOutput = output;
        applyStreamOutput(barrier);
    }

    private void applyStreamOutput(Runnable barrier) {
        if (streamPlayer != null) {
            streamPlayer.setVideoOutput(streamScreenOutput != null ? streamScreenOutput : streamFrames, barrier);
        } else if (barrier != null) {
            barrier.run();
        }
    }

    /** Turns the stream's pictures into webrtc frames for the extra sinks. */
    private final class StreamFrames implements RtmpStreamPlayer.VideoOutput {
        final SurfaceTextureHelper helper = SurfaceTextureHelper.create("RtmpStreamFrames", VideoCapturerDevice.getEglBase().getEglBaseContext());
        final Surface surface = new Surface(helper.getSurfaceTexture());

        StreamFrames() {
            helper.startListening(frame -> {
                for (ExtraSink extra : extraSinks) {
                    extra.sink.onFrame(frame);
                }
            });
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees) {
            helper.setTextureSize(width, height);
            helper.setFrameRotation(unappliedRotationDegrees);
        }

        @Override
        public boolean isWatched() {
            return true;
        }

        void release() {
            helper.stopListening();
            surface.release();
            helper.dispose();
        }
    }

    /** The device's sound that a recording started: no sound device here. */
    public void playStartRecordSound() {
    }

    public int getRemoteVideoState() {
        return remoteVideoState;
    }

    public void setRemoteVideoState(int state) {
        remoteVideoState = state;
        notifyChanged();
    }

    public int getVideoState() {
        return videoState;
    }

    public void setVideoState(int state) {
        videoState = state;
        notifyChanged();
    }

    public boolean isMicMute() {
        return micMute;
    }

    public void setMicMute(boolean mute) {
        micMute = mute;
        notifyChanged();
    }

    public boolean isHangingUp() {
        return callState == STATE_HANGING_UP;
    }

    public void hangUp(int discard) {
        hangUp();
    }

    public void hangUp() {
        if (streamPlayer != null) {
            StreamFrames frames = streamFrames;
            streamFrames = null;
            streamPlayer.release(frames != null ? frames::release : null);
            streamPlayer = null;
        }
        callState = STATE_HANGING_UP;
        notifyChanged();
        sharedInstance = null;
        callState = STATE_ENDED;
        extraSinks.clear();
        for (StateListener listener : new ArrayList<>(stateListeners)) {
            listener.onStateChanged(STATE_ENDED);
        }
        notifyChanged();
        AndroidUtilities.runOnUIThread(() -> NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.didEndCall));
        // the call's own floating window closes with the call
        AndroidUtilities.runOnUIThread(VoIPPiPView::finish);
    }

    /**
     * Where the remote peer's video goes (a private call).
     */
    public void setRemoteSink(VideoSink sink) {
        remoteSink = sink;
    }

    public boolean addExtraRemoteSink(TLRPC.GroupCallParticipant participant, boolean presentation, VideoSink sink) {
        if (groupCall == null || participant == null || (presentation ? participant.presentationEndpoint : participant.videoEndpoint) == null) {
            return false;
        }
        extraSinks.add(new ExtraSink(participant, presentation, sink));
        if (streamPlayer != null && streamFrames == null) {
            streamFrames = new StreamFrames();
            applyStreamOutput(null);
        }
        return true;
    }

    public void removeExtraRemoteSink(TLRPC.GroupCallParticipant participant, boolean presentation, VideoSink sink) {
        for (int i = extraSinks.size() - 1; i >= 0; i--) {
            ExtraSink extra = extraSinks.get(i);
            if (extra.participant == participant && extra.presentation == presentation && extra.sink == sink) {
                extraSinks.remove(i);
            }
        }
        if (streamFrames != null && extraSinks.isEmpty()) {
            StreamFrames frames = streamFrames;
            streamFrames = null;
            applyStreamOutput(frames::release);
        }
    }

    /**
     * Hands a decoded frame of the participant's video (or of the private call's peer, with a null
     * participant) to the sinks that take it.
     */
    public void deliverFrame(TLRPC.GroupCallParticipant participant, boolean presentation, VideoFrame frame) {
        if (participant == null) {
            if (remoteSink != null) {
                remoteSink.onFrame(frame);
            }
            return;
        }
        for (int i = 0; i < extraSinks.size(); i++) {
            ExtraSink extra = extraSinks.get(i);
            if (extra.participant == participant && extra.presentation == presentation) {
                extra.sink.onFrame(frame);
            }
        }
    }

    /**
     * The group call's participants or videos changed.
     */
    public void onGroupCallUpdated() {
        notifyChanged();
    }

    private void notifyChanged() {
        AndroidUtilities.runOnUIThread(() -> {
            if (groupCall != null && groupCall.call != null) {
                NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.groupCallUpdated, groupCall.chatId, groupCall.call.id, false);
            }
            VoIPPipContent.update();
            GroupCallPipContent.update();
        });
    }
}

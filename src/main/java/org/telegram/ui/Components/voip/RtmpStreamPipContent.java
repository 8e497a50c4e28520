/*
 * Supplies picture-in-picture content for an RTMP stream call to a PipCoordinator session: a
 * floating texture window inside the app and a system PiP view outside it. One static instance is
 * created by update() or openFloating() while VoIPService has a live rtmp_stream call, and
 * update() tears it down once there is none. Frames from the stream's first visible video
 * participant reach a FrameFanout sink added to VoIPService, which passes each frame to whichever
 * of the float and system renderers is set. bindStream() must run again after either renderer is
 * set or cleared, because it keeps the sink attached only while at least one renderer wants
 * frames. A 500 ms timer on each output watches for stalled video and swaps in the chat avatar.
 */
package org.telegram.ui.Components.voip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.GroupCallActivity;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.RtmpStreamActivity;
import org.telegram.utils.pip.PipContent;
import org.telegram.utils.pip.PipCoordinator;
import org.telegram.utils.pip.PipSession;
import org.telegram.utils.pip.PipTextureView;
import org.webrtc.JavaI420Buffer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * PiP for RTMP streams. Renders the stream's first remote video track on the
 * float and in the system PiP view.
 */
public class RtmpStreamPipContent implements PipContent, NotificationCenter.NotificationCenterDelegate {

    /**
     * Value handed to the PiP coordinator through getPriority(); it is a fixed constant and is not
     * changed anywhere here.
     */
    private static final int PRIORITY = 10;

    //video counts as stalled if no frame arrives for this long
    private static final long STALL_MS = 5000L;
    //if no frame was received within this window after the float went up,
    //paint the stalled placeholder on the float
    private static final long NO_FRAMES_MS = 700L;

    /**
     * Shared content object: obtain() creates it, and update() clears it and releases it when the
     * stream call ends.
     */
    private static RtmpStreamPipContent instance;

    /**
     * Fixed at construction so that release() removes the observers from the same
     * NotificationCenter that the constructor added them to.
     */
    private final int account;

    /**
     * Session from PipCoordinator.register(); onDismissed() and release() set it to null, and
     * ensureSession() registers a new one when it is null or no longer alive.
     */
    private PipSession session;

    //receives the stream's frames and forwards them to the float and system PiP renderers
    private final FrameFanout fanout = new FrameFanout();
    /**
     * Renderer drawing into the float's texture; it is mirrored in fanout.floating, and the stall
     * watch stops rescheduling itself once this becomes null.
     */
    private PipEglRenderer floatingRenderer;
    //elapsedRealtime of the float going up; the stall watch only judges frames
    //it sees arrive after this point
    private long floatingStartTime;
    //stream participant whose sink is currently added to VoIPService
    private TLRPC.GroupCallParticipant boundParticipant;
    /**
     * Paired with boundParticipant so that bindStream() can tell a switch between camera and
     * presentation of the same participant from no change at all.
     */
    private boolean boundPresentation;

    //created on the first stall and kept for the float's lifetime
    private StallPlaceholder stallPlaceholder;

    /**
     * System PiP view while it is entered; detachSystemView() and the notification handler only
     * act on this instance.
     */
    private StreamSystemView systemView;

    /**
     * Stall watch for the float. It reposts itself every 500 ms while a floating renderer exists
     * and stops on its own once floatingRenderer is null. While the stream counts as stalled,
     * every tick feeds the same placeholder frame to the renderer again, so the avatar stays on
     * screen until real frames arrive and overwrite it.
     */
    private final Runnable stallTick = new Runnable() {
        @Override
        public void run() {
            final PipEglRenderer r = floatingRenderer;
            if (r == null) {
                return;
            }
            if (!fanout.isShowingVideo(floatingStartTime)) {
                if (stallPlaceholder == null) {
                    stallPlaceholder = new StallPlaceholder();
                }
                stallPlaceholder.drawInto(r);
            }
            AndroidUtilities.runOnUIThread(this, 500);
        }
    };

    /**
     * Observers are added here, once per instance, and release() is the only place that removes
     * them.
     */
    private RtmpStreamPipContent(int account) {
        this.account = account;
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.groupCallUpdated);
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.applyGroupCallVisibleParticipants);
    }

    /**
     * Takes the account from the running VoIPService when there is one and falls back to the
     * selected account otherwise; later calls return the cached instance whatever the account.
     */
    private static RtmpStreamPipContent obtain() {
        if (instance == null) {
            final VoIPService service = VoIPService.getSharedInstance();
            final int account = service != null ? service.getAccount() : UserConfig.selectedAccount;
            instance = new RtmpStreamPipContent(account);
        }
        return instance;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Both notifications can change which participant is first in visibleVideoParticipants, so
        // the sink is rebound and the system view re-checks whether video is live.
        if (id == NotificationCenter.groupCallUpdated || id == NotificationCenter.applyGroupCallVisibleParticipants) {
            //rebind if the stream's video participant changed
            bindStream();
            if (systemView != null) {
                systemView.update();
            }
        }
    }

    /**
     * Returns the call only if a service exists, its group call has TL data marked rtmp_stream,
     * and the service is not hanging up; in every other case it returns null, and the callers read
     * null as "no stream, no PiP".
     */
    private static ChatObject.Call getStreamCall() {
        final VoIPService service = VoIPService.getSharedInstance();
        final ChatObject.Call call = service != null ? service.groupCall : null;
        return service != null && call != null && call.call != null && call.call.rtmp_stream && !service.isHangingUp() ? call : null;
    }

    /**
     * Call this whenever the call state may have changed. With no stream call it drops and
     * releases the instance; otherwise it makes sure a session exists, rebinds the sink and
     * invalidates the session so sizes and visibility are recomputed. The instance is cleared
     * before release() runs, so nothing reaches the object while it is being torn down.
     */
    public static void update() {
        if (getStreamCall() == null) {
            if (instance != null) {
                final RtmpStreamPipContent c = instance;
                instance = null;
                c.release();
            }
            return;
        }
        obtain().ensureSession();
        instance.bindStream();
        instance.session.invalidate();
    }

    public static boolean isFloating() {
        return instance != null && instance.session != null && instance.session.isFloating();
    }

    /**
     * Returns false when there is no stream call or startFloating yields no texture view. A
     * session whose state is non-zero is left as it is, and the method reports whether it is
     * already floating. The renderer must be in the fanout before bindStream() runs, or
     * bindStream() would find nothing wanting frames and leave the sink detached.
     */
    public static boolean openFloating(Activity activity) {
        if (getStreamCall() == null) {
            return false;
        }
        final RtmpStreamPipContent content = obtain();
        content.ensureSession();
        if (content.session.getState() != 0) {
            return content.session.isFloating();
        }
        final PipTextureView original = content.session.startFloating(activity, null, true);
        if (original == null) {
            return false;
        }
        content.floatingRenderer = new PipEglRenderer(original);
        content.fanout.floating = content.floatingRenderer;
        content.bindStream();
        content.startStallWatch();
        if (RtmpStreamActivity.instance != null) {
            //the float replaces the sheet
            RtmpStreamActivity.instance.dismiss();
        }
        notifyVisibility();
        return true;
    }
    
    /**
     * Called when the stream sheet appears; it does nothing unless a float is currently up.
     */
    public static void onSheetShown() {
        if (instance != null && instance.session != null && instance.session.isFloating()) {
            //the sheet takes over from the float
            instance.closeFloatingForSheet();
        }
    }

    /**
     * A dismissed or dead session is replaced by registering this content again; a live one is
     * kept.
     */
    private void ensureSession() {
        if (session != null && session.isAlive()) {
            return;
        }
        session = PipCoordinator.getInstance().register(this);
    }

    /**
     * Removes the observers, releases the session after clearing the field, and then frees the
     * renderers and the sink binding.
     */
    private void release() {
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.groupCallUpdated);
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.applyGroupCallVisibleParticipants);
        if (session != null) {
            final PipSession s = session;
            session = null;
            s.release();
        }
        releaseRenderers();
    }

    /**
     * The first tick lands exactly NO_FRAMES_MS after the start time. If no frame has arrived by
     * then, isShowingVideo() already returns false, since 700 - 0 is not less than 700, so the
     * placeholder appears at once. Cancelling first stops two tick chains from running together.
     */
    private void startStallWatch() {
        floatingStartTime = SystemClock.elapsedRealtime();
        AndroidUtilities.cancelRunOnUIThread(stallTick);
        AndroidUtilities.runOnUIThread(stallTick, NO_FRAMES_MS);
    }

    /**
     * Clears both fanout outputs before unbindStream(), so any frame still being delivered finds
     * null outputs instead of released renderers.
     */
    private void releaseRenderers() {
        AndroidUtilities.cancelRunOnUIThread(stallTick);
        if (stallPlaceholder != null) {
            stallPlaceholder.release();
            stallPlaceholder = null;
        }
        fanout.floating = null;
        fanout.system = null;
        if (floatingRenderer != null) {
            floatingRenderer.release();
            floatingRenderer = null;
        }
        unbindStream();
    }

    //attach the fanout sink to the stream's first video track while a renderer
    //wants frames, detach it otherwise
    private void bindStream() {
        final VoIPService service = VoIPService.getSharedInstance();
        final ChatObject.Call call = getStreamCall();
        boolean wanted = fanout.floating != null || fanout.system != null;
        TLRPC.GroupCallParticipant participant = null;
        boolean presentation = false;
        if (wanted && call != null && !call.visibleVideoParticipants.isEmpty()) {
            final ChatObject.VideoParticipant streamTrack = call.visibleVideoParticipants.get(0);
            participant = streamTrack.participant;
            presentation = streamTrack.presentation;
        }
        if (participant == boundParticipant && presentation == boundPresentation) {
            return;
        }
        unbindStream();
        if (participant != null && service != null && service.addExtraRemoteSink(participant, presentation, fanout)) {
            boundParticipant = participant;
            boundPresentation = presentation;
            log("bound " + (presentation ? participant.presentationEndpoint : participant.videoEndpoint));
        }
    }

    /**
     * Only boundParticipant is reset; boundPresentation keeps its last value, and the participant
     * check in bindStream() covers that case.
     */
    private void unbindStream() {
        if (boundParticipant != null) {
            final VoIPService service = VoIPService.getSharedInstance();
            if (service != null) {
                service.removeExtraRemoteSink(boundParticipant, boundPresentation, fanout);
            }
            boundParticipant = null;
        }
    }

    //hands the float back to the sheet; the float's renderer is released once
    //the session completes the expand
    private void closeFloatingForSheet() {
        if (session == null) {
            return;
        }
        final PipEglRenderer r = floatingRenderer;
        floatingRenderer = null;
        fanout.floating = null;
        session.completeExpand(released -> {
            if (r != null) {
                r.release();
            }
            if (released != null) {
                released.release();
            }
            bindStream();
        });
        notifyVisibility();
    }

    //lets observers refresh after the float's visibility changed
    private static void notifyVisibility() {
        AndroidUtilities.runOnUIThread(() -> NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.groupCallVisibilityChanged));
    }

    //hides the call sheet's window while the system PiP view is shown
    private static void setSheetHidden(boolean hidden) {
        final RtmpStreamActivity sheet = RtmpStreamActivity.instance;
        if (sheet != null && sheet.getWindow() != null) {
            sheet.getWindow().getDecorView().setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }


    /**
     * Uses the last frame's rotated width. Before any frame it uses the participant aspect scaled
     * by 1000: aspect 1.5 gives 1500 paired with a height of 1000. With no aspect either, it falls
     * back to 16 by 9.
     */
    @Override
    public int getContentWidth() {
        if (fanout.frameWidth > 0) {
            return fanout.frameWidth;
        }
        final float aspect = getParticipantAspect();
        if (aspect > 0) {
            return Math.round(aspect * 1000);
        }
        return 16;
    }

    /**
     * Must stay consistent with getContentWidth(): the height is 1000 exactly when the width came
     * from the aspect, and 9 when the width is the 16 fallback.
     */
    @Override
    public int getContentHeight() {
        if (fanout.frameHeight > 0) {
            return fanout.frameHeight;
        }
        return getParticipantAspect() > 0 ? 1000 : 9;
    }

    /**
     * Returns 0 when there is no stream call or no visible video participant, and both size
     * methods treat 0 as "unknown".
     */
    private static float getParticipantAspect() {
        final ChatObject.Call call = getStreamCall();
        return call != null && !call.visibleVideoParticipants.isEmpty() ? call.visibleVideoParticipants.get(0).aspectRatio : 0f;
    }

    @Override
    public boolean needsPipOutsideApp() {
        return getStreamCall() != null;
    }

    /**
     * A true result needs both an open RtmpStreamActivity and the group call UI marked visible.
     */
    @Override
    public boolean isPrimaryVisible() {
        // The primary is visible only while the stream's sheet is shown.
        return RtmpStreamActivity.instance != null && GroupCallActivity.groupCallUiVisible;
    }

    /**
     * Always an empty rect, so no area of the sheet is ever reported as the video's position.
     */
    @Override
    public void getPrimaryVideoRect(Rect outRect) {
        outRect.setEmpty();
    }

    /**
     * The session hands over a texture view for the float. As in openFloating(), the fanout output
     * is set before bindStream() and the stall timer is restarted.
     */
    @Override
    public void releasePrimary(PipTextureView floatingTextureView) {
        floatingRenderer = new PipEglRenderer(floatingTextureView);
        fanout.floating = floatingRenderer;
        bindStream();
        startStallWatch();
    }

    /**
     * Example: with no system view, clearing fanout.floating makes bindStream() find nothing
     * wanting frames, so it removes the sink before the renderer is released. The surface that is
     * handed back is always released here.
     */
    @Override
    public void restorePrimary(SurfaceTexture returnedSurface) {
        final PipEglRenderer r = floatingRenderer;
        floatingRenderer = null;
        fanout.floating = null;
        //unbind the stream if nothing else renders it
        bindStream();
        if (r != null) {
            r.release();
        }
        returnedSurface.release();
    }

    /**
     * Without a service, LaunchActivity or stream call, the session is dismissed instead of being
     * expanded. Otherwise a GroupCallActivity is created if none exists, and the float is handed
     * over.
     */
    @Override
    public void onExpandRequested() {
        final VoIPService service = VoIPService.getSharedInstance();
        final LaunchActivity activity = LaunchActivity.instance;
        if (service == null || activity == null || getStreamCall() == null) {
            //call gone, its PiP with it
            if (session != null) {
                session.dismiss();
            }
            return;
        }
        if (GroupCallActivity.groupCallInstance == null) {
            GroupCallActivity.create(activity, AccountInstance.getInstance(service.getAccount()), null, null, false, null);
        }
        closeFloatingForSheet();
    }

    /**
     * The session is already gone, so the field is cleared first. The sheet is shown again only if
     * a system view was active. The posted update() registers a new session when the call is still
     * live, or releases the instance when it is not.
     */
    @Override
    public void onDismissed() {
        session = null;
        if (systemView != null) {
            setSheetHidden(false);
        }
        releaseRenderers();
        notifyVisibility();
        //re-register if the stream call is still going
        AndroidUtilities.runOnUIThread(RtmpStreamPipContent::update);
    }

    /**
     * A live stream has no position, duration or buffering, so all three report 0.
     */
    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public float getBufferedProgress() {
        return 0;
    }

    /**
     * Always reports playing and never completed; with hasPlaybackControls() false, play, pause
     * and seek below do nothing.
     */
    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public boolean hasPlaybackControls() {
        return false;
    }

    @Override
    public void play() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void seekTo(long position) {

    }


    /**
     * Each call builds a new view; onSystemEnter() must run before it gets frames.
     */
    @Override
    public View createSystemView(Context context) {
        return new StreamSystemView(context);
    }

    /**
     * The cast assumes the view came from createSystemView(). The view's renderer becomes the
     * second fanout output, and bindStream() attaches the sink if the float was not already using
     * it.
     */
    @Override
    public void onSystemEnter(View view) {
        systemView = (StreamSystemView) view;
        systemView.start();
        fanout.system = systemView.textureView.renderer;
        bindStream();
    }

    @Override
    public void onSystemEntered(View view) {
        setSheetHidden(true);
    }

    /**
     * The sheet is shown again before the view is detached.
     */
    @Override
    public void onSystemExit(View view) {
        setSheetHidden(false);
        detachSystemView(view);
    }

    /**
     * Only the current view un-hides the sheet and is detached, but every view passed in has its
     * renderer released.
     */
    @Override
    public void releaseSystemView(View view) {
        if (view == systemView) {
            setSheetHidden(false);
        }
        detachSystemView(view);
        ((StreamSystemView) view).release();
    }

    /**
     * Views other than the current one are ignored. For the current one the timer stops and the
     * fanout output is cleared, and bindStream() may then detach the sink.
     */
    private void detachSystemView(View view) {
        if (view == systemView) {
            systemView.stop();
            systemView = null;
            fanout.system = null;
            bindStream();
        }
    }

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    /**
     * Writes only when BuildVars.LOGS_ENABLED is set, with a fixed prefix.
     */
    private static void log(String message) {
        if (BuildVars.LOGS_ENABLED) {
            FileLog.d("rtmp pip: " + message);
        }
    }

    //fans the stream's frames out to the float renderer and the
    //system PiP renderer. Each output is nulled independently
    private final class FrameFanout implements VideoSink {

        volatile VideoSink floating;
        volatile VideoSink system;
        volatile int frameWidth;
        volatile int frameHeight;
        //elapsedRealtime of the last delivered frame
        volatile long lastFrameTime;

        /**
         * Posted to the UI thread from onFrame so that the session and the system view re-read
         * sizes and visibility there.
         */
        private final Runnable onSizeChanged = () -> {
            if (session != null) {
                session.invalidate();
            }
            if (systemView != null) {
                systemView.update();
            }
        };

        /**
         * A size change, or the first frame after more than STALL_MS without one, posts
         * onSizeChanged. With lastFrameTime still 0, the first frame counts as stalled once
         * elapsedRealtime is past 5000 ms. lastFrameTime is updated before the size check, so the
         * next frame no longer counts as stalled.
         */
        @Override
        public void onFrame(VideoFrame frame) {
            final long now = SystemClock.elapsedRealtime();
            final boolean wasStalled = now - lastFrameTime > STALL_MS;
            lastFrameTime = now;
            final int width = frame.getRotatedWidth();
            final int height = frame.getRotatedHeight();
            if (width != frameWidth || height != frameHeight || wasStalled) {
                frameWidth = width;
                frameHeight = height;
                AndroidUtilities.runOnUIThread(onSizeChanged);
            }
            final VideoSink f = floating;
            final VideoSink s = system;
            if (f != null) {
                f.onFrame(frame);
            }
            if (s != null) {
                s.onFrame(frame);
            }
        }

        /**
         * Example with floatStartTime 10000 and no frames: at 10500 it returns true, and at 10700
         * it returns false. Once a frame arrives at 11000, it stays true until 16000.
         */
        boolean isShowingVideo(long floatStartTime) {
            final long now = SystemClock.elapsedRealtime();
            //no frame since the given start: video counts as shown only for NO_FRAMES_MS
            return lastFrameTime >= floatStartTime ? now - lastFrameTime < STALL_MS : now - floatStartTime < NO_FRAMES_MS;
        }
    }

    //system PiP view: the chat avatar underneath, the stream's video fading in
    //over it while frames arrive
    private final class StreamSystemView extends FrameLayout {

        final VoIPTextureView textureView;
        /**
         * Starts true to match the texture's initial opacity, so setVideoShown(true) does nothing
         * until a stall first fades the video out.
         */
        private boolean videoShown = true;
        //start of the grace window before the avatar is shown, see update()
        private final long createdAt = SystemClock.elapsedRealtime();
        private boolean started;
        /**
         * While started, this reposts every 500 ms and polls update(); stop() clears the flag and
         * cancels any pending run.
         */
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                update();
                if (started) {
                    AndroidUtilities.runOnUIThread(this, 500);
                }
            }
        };

        /**
         * The renderer is initialised with the shared VoIP EGL context before the view is added,
         * and the avatar gets its peer only while a stream call and a chat exist.
         */
        StreamSystemView(Context context) {
            super(context);
            setBackgroundColor(0xFF000000);

            final CallPipAvatarView avatarView = new CallPipAvatarView(context);
            addView(avatarView, LayoutHelper.createFrame(-1, -1));

            textureView = new VoIPTextureView(context, false, false, false, false);
            textureView.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            textureView.scaleType = VoIPTextureView.SCALE_TYPE_FILL;
            textureView.renderer.setRotateTextureWithScreen(true);
            textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), null);
            if (textureView.backgroundView != null) {
                textureView.backgroundView.setVisibility(GONE);
            }
            addView(textureView, LayoutHelper.createFrame(-1, -1));

            final ChatObject.Call call = getStreamCall();
            final VoIPService service = VoIPService.getSharedInstance();
            if (call != null && service != null && service.getChat() != null) {
                avatarView.setPeer(service.getAccount(), service.getChat());
            }
        }

        /**
         * The flag keeps repeated calls from scheduling a second tick chain, and the immediate
         * update() applies the current state without waiting 500 ms.
         */
        void start() {
            if (!started) {
                started = true;
                AndroidUtilities.runOnUIThread(tick, 500);
            }
            update();
        }

        void stop() {
            started = false;
            AndroidUtilities.cancelRunOnUIThread(tick);
        }

        //polled on a timer so a stalled stream falls back to the avatar
        void update() {
            setVideoShown(fanout.isShowingVideo(createdAt));
        }

        /**
         * Repeated calls with the same value return early, so the fade starts only on an actual
         * change; any running animation is cancelled first.
         */
        private void setVideoShown(boolean shown) {
            if (videoShown == shown) {
                return;
            }
            videoShown = shown;
            textureView.animate().cancel();
            textureView.animate().alpha(shown ? 1f : 0f).setDuration(200).start();
        }

        /**
         * Stops the timer before releasing the renderer, so no tick runs against a released view.
         */
        void release() {
            stop();
            textureView.renderer.release();
        }
    }

    //paints the chat avatar on a dark background into a video frame that is
    //shown on the float while the stream stalls
    private static final class StallPlaceholder {

        private static final int WIDTH = 640;
        private static final int HEIGHT = 360;

        private final ImageReceiver imageReceiver = new ImageReceiver();
        private VideoFrame frame;

        StallPlaceholder() {
            final VoIPService service = VoIPService.getSharedInstance();
            final TLRPC.Chat chat = service != null ? service.getChat() : null;
            final AvatarDrawable thumb = new AvatarDrawable();
            if (chat != null) {
                thumb.setInfo(service.getAccount(), chat);
                imageReceiver.setCurrentAccount(service.getAccount());
            }
            imageReceiver.setRoundRadius(60);
            //the avatar may arrive after the first paint, re-draw once it does
            imageReceiver.setDelegate((receiver, set, thumbnail, memCache) -> {
                if (set && !thumbnail) {
                    rebuild();
                }
            });
            // Attaching keeps the receiver loading and calling the delegate even though it is not
            // in any view; release() detaches it again.
            imageReceiver.onAttachedToWindow();
            imageReceiver.setImage(chat != null ? ImageLocation.getForChat(chat, ImageLocation.TYPE_SMALL) : null, "100_100", thumb, null, chat, 0);
            rebuild();
        }

        /**
         * The 120 px avatar is centred: (640 - 120) / 2 = 260 and (360 - 120) / 2 = 120. A round
         * radius of 60 is half its side, so the avatar comes out as a circle. The bitmap is
         * recycled once it has been copied into the I420 buffer.
         */
        private void rebuild() {
            final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xFF1B1F23);
            imageReceiver.setImageCoords((WIDTH - 120) / 2f, (HEIGHT - 120) / 2f, 120, 120);
            imageReceiver.draw(canvas);
            final VideoFrame newFrame = new VideoFrame(toI420(bitmap), 0, 0);
            bitmap.recycle();
            final VideoFrame old = frame;
            if (old != null) {
                old.release();
            }
            frame = newFrame;
        }

        /**
         * Does nothing until a frame exists, and passes the same frame each time.
         */
        void drawInto(VideoSink sink) {
            if (frame != null) {
                sink.onFrame(frame);
            }
        }

        void release() {
            imageReceiver.onDetachedFromWindow();
            if (frame != null) {
                frame.release();
                frame = null;
            }
        }

        //BT.601 limited-range
        private static JavaI420Buffer toI420(Bitmap bitmap) {
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            final int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            final JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
            final ByteBuffer y = buffer.getDataY();
            final ByteBuffer u = buffer.getDataU();
            final ByteBuffer v = buffer.getDataV();
            final int strideY = buffer.getStrideY();
            final int strideU = buffer.getStrideU();
            final int strideV = buffer.getStrideV();
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    final int pixel = pixels[row * width + col];
                    final int r = (pixel >> 16) & 0xFF;
                    final int g = (pixel >> 8) & 0xFF;
                    final int b = pixel & 0xFF;
                    y.put(row * strideY + col, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                    if ((row & 1) == 0 && (col & 1) == 0) {
                        final int chromaRow = row >> 1;
                        final int chromaCol = col >> 1;
                        u.put(chromaRow * strideU + chromaCol, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                        v.put(chromaRow * strideV + chromaCol, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                    }
                }
            }
            return buffer;
        }
    }
}

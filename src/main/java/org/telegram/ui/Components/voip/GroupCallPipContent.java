/*
 * Shows the active group call's remote videos as an animated mosaic inside the system
 * picture-in-picture window, through one content instance registered with a PiP coordinator. The
 * static update() keeps that instance in step with the voice service: it creates and registers the
 * instance while a group call is live, replans the container aspect, and releases it once the call
 * is gone or hanging up. When the system window opens, createSystemView builds a MosaicView whose
 * 250 ms tick compares the wanted videos with its tiles, holds new streams in a pending stage,
 * reflows them through MosaicLayout and animates between old and new rectangles. Each Tile adds an
 * extra sink to one participant's camera or screen share, and shows an avatar instead when frames
 * stop. While the mosaic is in the system window, the group call activity is paused and hidden,
 * and it is shown and resumed on exit.
 */
package org.telegram.ui.Components.voip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.GroupCallPip;
import org.telegram.ui.GroupCallActivity;
import org.telegram.utils.pip.MosaicLayout;
import org.telegram.utils.pip.PipAction;
import org.telegram.utils.pip.PipContent;
import org.telegram.utils.pip.PipCoordinator;
import org.telegram.utils.pip.PipSession;
import org.telegram.utils.pip.PipTextureView;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Process-wide PipContent for group calls, kept in the static instance field. Its size is reported
 * as a 1000-unit-high box whose width follows the mosaic aspect, either the planned one or the
 * live one.
 */
public class GroupCallPipContent implements PipContent {

    /**
     * Reported to the coordinator through getPriority.
     */
    private static final int PRIORITY = 10;
    // aspect bounds of the mosaic container
    private static final float MIN_ASPECT = 0.45f;
    /**
     * Both bounds go to MosaicLayout.layout in planAspect and in relayout. When relayout fits the
     * window's own shape, it passes that shape as both bounds instead.
     */
    private static final float MAX_ASPECT = 2.35f;

    // presentation tiles take up more area relative to regular cameras
    private static final float PRESENTATION_CROP_WEIGHT = 2f;

    /**
     * Key of the placeholder tile added when no video is wanted. Avatar tiles are recognised by
     * having no texture view, not by this key.
     */
    private static final String AVATAR_KEY = "avatar";

    /**
     * Created by update() while a call runs and set back to null there when the call ends.
     * onDismissed only drops the session, not the instance.
     */
    private static GroupCallPipContent instance;

    /**
     * Brings the content in line with the current call. It refreshes the RTMP content first, then
     * creates or re-registers this one, replans the aspect and invalidates the session so the
     * coordinator reads size and actions again.
     */
    public static void update() {
        RtmpStreamPipContent.update();

        VoIPService service = VoIPService.getSharedInstance();
        ChatObject.Call call = service != null ? service.groupCall : null;
        // The field is cleared before release, so isInSystemPip and onBubbleChanged already see no
        // content while the session is being released.
        if (service == null || call == null || service.isHangingUp()) {
            if (instance != null) {
                GroupCallPipContent content = instance;
                instance = null;
                content.release();
            }
            return;
        }

        if (instance == null) {
            instance = new GroupCallPipContent();
        }
        // The session is null after onDismissed, or may have died. A new one is registered and the
        // bubble state is pushed right after, because onBubbleChanged ignores a missing or dead
        // session.
        if (instance.session == null || !instance.session.isAlive()) {
            instance.session = PipCoordinator.getInstance().register(instance);
            onBubbleChanged();
        }
        // planAspect returns at once while a mosaic is shown, so in system PiP only the live
        // mosaic decides the aspect.
        instance.planAspect();
        instance.session.invalidate();
    }

    /**
     * Tells the session whether the app's own floating call bubble exists and whether it is an
     * overlay. With no bubble both flags are false.
     */
    public static void onBubbleChanged() {
        if (instance == null || instance.session == null || !instance.session.isAlive()) {
            return;
        }
        GroupCallPip pip = GroupCallPip.getInstance();
        boolean hasBubble = pip != null;
        instance.session.setOwnFloating(hasBubble, hasBubble && pip.isOverlay());
    }

    // true while the mosaic is shown in the system PiP window
    public static boolean isInSystemPip() {
        // The mosaic field is set in onSystemEnter and cleared by onSystemExit or
        // releaseSystemView.
        return instance != null && instance.mosaic != null;
    }

    private PipSession session;
    /**
     * The view now in system PiP. When it is set, getAspect reads the live containerAspect from it
     * instead of the planned value.
     */
    private MosaicView mosaic;

    /**
     * Starts at 1, a square 1000x1000 content. Each new MosaicView seeds containerAspect from it,
     * and onSystemExit writes the live aspect back.
     */
    private float plannedAspect = 1f;
    /**
     * Null at first, so the first planAspect always runs the layout.
     */
    private String plannedSignature;

    /**
     * The field is cleared before session.release(), so code reached from that release finds no
     * session on this content.
     */
    private void release() {
        PipSession session = this.session;
        if (session != null) {
            this.session = null;
            session.release();
        }
    }

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public boolean isOverlayAllowed() {
        return true;
    }

    /**
     * System PiP is wanted only for a running group call. A scheduled call or an RTMP stream call
     * does not qualify.
     */
    @Override
    public boolean needsPipOutsideApp() {
        VoIPService service = VoIPService.getSharedInstance();
        ChatObject.Call call = getCall();
        return service != null
            && call != null
            && !service.isHangingUp()
            && !call.isScheduled()
            && !(call.call != null && call.call.rtmp_stream);
    }

    @Override
    public int getContentWidth() {
        // Width scales with the aspect against a fixed height of 1000. For example, aspect 1.78
        // gives 1780x1000 and the lowest bound 0.45 gives 450x1000.
        return Math.round(getAspect() * 1000f);
    }

    @Override
    public int getContentHeight() {
        return 1000;
    }

    @Override
    public boolean canEnterWithoutUi() {
        return true;
    }

    @Override
    public boolean isPrimaryVisible() {
        return GroupCallActivity.groupCallInstance != null && GroupCallActivity.groupCallUiVisible;
    }

    @Override
    public void getPrimaryVideoRect(Rect rect) {
        // No primary video rectangle exists for this content, so the rect is left empty.
        rect.setEmpty();
    }

    /**
     * The session is dropped so the next update registers a new one. The call activity's decor
     * view, which onSystemEnter may have hidden, is made visible again, and update is posted
     * instead of run inline.
     */
    @Override
    public void onDismissed() {
        session = null;
        if (GroupCallActivity.groupCallInstance != null && GroupCallActivity.groupCallInstance.getWindow() != null) {
            GroupCallActivity.groupCallInstance.getWindow().getDecorView().setVisibility(View.VISIBLE);
        }
        AndroidUtilities.runOnUIThread(GroupCallPipContent::update);
    }

    @Override
    public void restorePrimary(SurfaceTexture texture) {
        // The texture handed back is released right away; nothing in this class takes it over.
        texture.release();
    }

    @Override
    public void releasePrimary(PipTextureView view) {}

    @Override
    public View createSystemView(Context context) {
        // A fresh MosaicView every time; its constructor seeds containerAspect from plannedAspect.
        return new MosaicView(context);
    }

    /**
     * Order matters here. The field is set before start(), so renderer callbacks that reach
     * Tile.onVideoChanged find the mosaic. The activity is paused and hidden behind the PiP
     * window, and bubble visibility is recomputed once isInSystemPip reports true.
     */
    @Override
    public void onSystemEnter(View view) {
        CallPipActions.onSystemEnter();
        // Cast without a check; the view always comes from createSystemView.
        mosaic = (MosaicView) view;
        GroupCallActivity call = GroupCallActivity.groupCallInstance;
        if (call != null) {
            call.onPause();
            if (call.getWindow() != null) {
                call.getWindow().getDecorView().setVisibility(View.INVISIBLE);
            }
        }
        mosaic.start();
        GroupCallPip.updateVisibility(view.getContext());
    }

    /**
     * Stops the mosaic, hands its aspect back to plannedAspect, then makes the activity visible
     * and resumes it before recomputing bubble visibility.
     */
    @Override
    public void onSystemExit(View view) {
        CallPipActions.onSystemExit();
        MosaicView mosaic = (MosaicView) view;
        mosaic.stop();
        // Only the view this content still tracks clears the field. A different view exiting
        // leaves the current mosaic in place.
        if (this.mosaic == mosaic) {
            // carry the actual shape over to the next PiP-enter so its first frame
            // already has the right aspect
            plannedAspect = mosaic.containerAspect;
            this.mosaic = null;
        }
        GroupCallActivity call = GroupCallActivity.groupCallInstance;
        if (call != null) {
            if (call.getWindow() != null) {
                call.getWindow().getDecorView().setVisibility(View.VISIBLE);
            }
            call.onResume();
        }
        GroupCallPip.updateVisibility(view.getContext());
    }

    @Override
    public void releaseSystemView(View view) {
        ((MosaicView) view).stop();
        if (mosaic == view) {
            mosaic = null;
        }
    }

    /**
     * A live call has no timeline. play, pause and seekTo do nothing, position, duration and
     * buffer are zero, and isPlaying always returns true.
     */
    @Override
    public void play() {}

    @Override
    public void pause() {}

    @Override
    public void seekTo(long percent) {}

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

    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    /**
     * CallPipActions fills the list, limited by the budget the coordinator passes.
     */
    @Override
    public void getSystemActions(List<PipAction> out, int budget) {
        CallPipActions.build(out, budget, true);
    }

    @Override
    public void onSystemAction(int actionId) {
        // A delayed update refreshes registration, the plan and the session 300 ms after the
        // action is performed.
        CallPipActions.perform(actionId, true);
        AndroidUtilities.runOnUIThread(GroupCallPipContent::update, 300);
    }

    @Override
    public void onExpandRequested() {}

    private static ChatObject.Call getCall() {
        VoIPService service = VoIPService.getSharedInstance();
        return service != null ? service.groupCall : null;
    }

    // the fullscreen participant first, then the other visible videos
    private static ArrayList<ChatObject.VideoParticipant> collectVideos(ChatObject.Call call, long selfId) {
        ArrayList<ChatObject.VideoParticipant> list = new ArrayList<>();
        GroupCallActivity call2 = GroupCallActivity.groupCallInstance;
        ChatObject.VideoParticipant fullscreen = call2 != null ? call2.getFullscreenVideoParticipant() : null;
        if (fullscreen != null && isVideoPresent(call, fullscreen, selfId)) {
            list.add(fullscreen);
        }
        // Visible videos keep their list order. The fullscreen one is skipped by identity, since
        // it was already put first.
        for (int i = 0; i < call.visibleVideoParticipants.size(); i++) {
            ChatObject.VideoParticipant video = call.visibleVideoParticipants.get(i);
            if (video != fullscreen && isVideoPresent(call, video, selfId)) {
                list.add(video);
            }
        }
        return list;
    }

    /**
     * A video counts only if it is not the not-available sentinel, has a participant that is
     * neither flagged self nor has the self peer id, is still in the participants map, has a media
     * record of its kind and has an endpoint. A paused stream still counts.
     */
    private static boolean isVideoPresent(ChatObject.Call call, ChatObject.VideoParticipant video, long selfId) {
        if (video == call.videoNotAvailableParticipant || video.participant == null || video.participant.self) {
            return false;
        }
        long peerId = MessageObject.getPeerId(video.participant.peer);
        if (peerId == selfId || call.participants.get(peerId) == null) {
            return false;
        }
        // A screen share is checked against the participant's presentation record, a camera
        // against the video record.
        TLRPC.TL_groupCallParticipantVideo media = video.presentation ? video.participant.presentation : video.participant.video;
        return media != null && keyOf(video) != null;
    }

    // camera and screen share of one participant are separate tiles
    private static String keyOf(ChatObject.VideoParticipant video) {
        // The endpoint string serves as the tile key and as the map key in MosaicView.update. A
        // null endpoint keeps the video out through isVideoPresent.
        return video.presentation ? video.participant.presentationEndpoint : video.participant.videoEndpoint;
    }

    /**
     * Returns the speaking peer other than self with the latest lastSpeakTime, or 0 when none. For
     * example, A at 100 and B at 250 gives B.
     */
    private static long pickSpeaker(ChatObject.Call call, long selfId) {
        long result = 0;
        long bestTime = 0;
        for (int i = 0; i < call.currentSpeakingPeers.size(); i++) {
            TLRPC.GroupCallParticipant participant = call.currentSpeakingPeers.valueAt(i);
            long peerId = call.currentSpeakingPeers.keyAt(i);
            // result == 0 accepts the first non-null peer even when its lastSpeakTime is 0.
            if (participant != null && peerId != selfId && (result == 0 || participant.lastSpeakTime > bestTime)) {
                bestTime = participant.lastSpeakTime;
                result = peerId;
            }
        }
        return result;
    }

    // plans the container aspect while no mosaic is shown, recomputed only when the set of videos changes
    private void planAspect() {
        if (mosaic != null) {
            return;
        }
        VoIPService service = VoIPService.getSharedInstance();
        ChatObject.Call call = getCall();
        if (service == null || call == null) {
            return;
        }
        ArrayList<ChatObject.VideoParticipant> videos = collectVideos(call, service.getSelfId());
        // The arrays have at least one slot. With no videos the layout is planned for one tile of
        // unknown aspect 0 and weight 1, the shape the avatar placeholder will get.
        float[] aspects = new float[Math.max(1, videos.size())];
        float[] weights = new float[aspects.length];
        Arrays.fill(weights, 1f);
        StringBuilder signature = new StringBuilder();
        for (int i = 0; i < videos.size(); i++) {
            ChatObject.VideoParticipant video = videos.get(i);
            // A missing or non-positive announced ratio is passed as 0, meaning unknown.
            aspects[i] = video.aspectRatio > 0 ? video.aspectRatio : 0;
            weights[i] = video.presentation ? PRESENTATION_CROP_WEIGHT : 1f;
            // The signature looks like "ep1:178;ep2:56;". Aspects are rounded to hundredths, so a
            // drift from 1.776 to 1.779 still gives 178 and does not replan.
            signature.append(keyOf(video)).append(':').append(Math.round(aspects[i] * 100)).append(';');
        }
        String signatureString = signature.toString();
        if (!signatureString.equals(plannedSignature)) {
            plannedSignature = signatureString;
            // No anchors and a target aspect of 0, so MosaicLayout picks the container aspect
            // within the bounds.
            plannedAspect = MosaicLayout.layout(aspects, weights, MIN_ASPECT, MAX_ASPECT, null, 0).aspect;
        }
    }

    /**
     * Source of getContentWidth: the live mosaic aspect in system PiP, otherwise the planned one.
     */
    private float getAspect() {
        if (mosaic != null) {
            return mosaic.containerAspect;
        }
        return plannedAspect;
    }

    /**
     * Mosaic shown in the system PiP window. Tiles move from pending to tiles to removing: pending
     * are hidden children waiting for an aspect, tiles hold the laid out cells in layout order,
     * and removing fade out until the animation ends and they are released.
     */
    private final class MosaicView extends ViewGroup {

        /**
         * Poll interval of the tick loop that calls update(false) while the view is started.
         */
        private static final long TICK_MS = 250;
        /**
         * Duration of the move and fade between two layouts.
         */
        private static final long ANIMATION_MS = 420;
        // a tile's aspect is only worth a reflow when it changes noticeably
        private static final float ASPECT_EPSILON = 0.10f;
        // a stream without its first frame yet is waited for before it gets promoted to a tile
        private static final long NEW_VIDEO_TIMEOUT_MS = 2000;
        // how long a pending animation waits for the window to take the new aspect
        private static final long WINDOW_RESIZE_TIMEOUT_MS = 500;
        // window sizes right after entering PiP are not trusted
        private static final long ENTER_GRACE_MS = 1000;
        /**
         * Set in start; isWindowInPip ignores the window for ENTER_GRACE_MS after it.
         */
        private long startTime;

        /**
         * Laid out cells. After relayout their order matches layout.rects and layout.order.
         */
        private final ArrayList<Tile> tiles = new ArrayList<>();
        /**
         * Tiles fading out. They are already unsubscribed and are released and removed in
         * finishRemoving.
         */
        private final ArrayList<Tile> removing = new ArrayList<>();
        /**
         * New videos waiting for a first aspect. They are children with alpha 0 and are not laid
         * out.
         */
        private final ArrayList<Tile> pending = new ArrayList<>();
        private final CallPipSelfView selfView;
        private final ImageView micView;
        private final TextView statusView;
        private final int gap;

        /**
         * The aspect reported through getAspect. It changes only in relayout, and only when the
         * layout was not made for the window's own shape.
         */
        float containerAspect;
        /**
         * The aspect the tiles were last laid out for. It differs from containerAspect when
         * relayout fitted the window's shape, and checkWindowFit compares against it.
         */
        private float layoutContainerAspect;
        /**
         * Interpolation position between each tile's from and to state, from 0 to 1. It stays at 1
         * while no animation is running.
         */
        private float progress = 1;
        private ValueAnimator animator;
        // the animation waits until the window has taken the new aspect
        private boolean animationPending;
        /**
         * Set by start and cleared by stop. update and tick do nothing while it is false.
         */
        private boolean started;
        /**
         * Compared with CallPipActions.stateKey on each update, so the session is invalidated when
         * the action buttons should change.
         */
        private long lastActionsKey;
        /**
         * Cached child drawing order, cleared whenever the lists or the children change.
         */
        private int[] drawingOrder;
        /**
         * Peer used for avatar tiles when nobody is speaking.
         */
        private long lastSpeakerId;
        /**
         * Runs either after WINDOW_RESIZE_TIMEOUT_MS or when onSizeChanged sees the window match.
         * The flag check makes a second run do nothing, and checkWindowFit is posted afterwards to
         * catch a window that never matched.
         */
        private final Runnable startPendingAnimation = () -> {
            if (animationPending) {
                startAnimation();
                post(this::checkWindowFit);
            }
        };

        /**
         * Reschedules itself every 250 ms and stops once started is false. stop() also cancels it.
         */
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                update(false);
                AndroidUtilities.runOnUIThread(this, TICK_MS);
            }
        };

        /**
         * The mic, status and self views are added before any tile. getChildDrawingOrder still
         * draws them last, on top of the tiles.
         */
        MosaicView(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
            setChildrenDrawingOrderEnabled(true);
            gap = AndroidUtilities.dp(2);
            // The first frame uses the planned aspect, so the window and the mosaic start out with
            // the same shape.
            containerAspect = plannedAspect;

            micView = new ImageView(context);
            micView.setScaleType(ImageView.ScaleType.CENTER);
            micView.setColorFilter(Color.WHITE);
            micView.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(28), 0x66000000));
            addView(micView);

            statusView = new TextView(context);
            statusView.setTextColor(0xb3ffffff);
            statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            statusView.setSingleLine();
            statusView.setGravity(Gravity.CENTER_HORIZONTAL);
            statusView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
            statusView.setVisibility(GONE);
            addView(statusView);

            selfView = new CallPipSelfView(context);
            addView(selfView);
        }

        /**
         * Idempotent. It seeds lastActionsKey so the first update does not invalidate the session,
         * then runs an instant update that skips the pending stage and the animation.
         */
        void start() {
            if (started) {
                return;
            }
            started = true;
            startTime = SystemClock.elapsedRealtime();
            VoIPService.getSharedInstance();
            lastActionsKey = CallPipActions.stateKey();
            selfView.start();
            update(true);
            AndroidUtilities.runOnUIThread(tick, TICK_MS);
        }

        /**
         * Idempotent. Listeners are removed before cancel(), so the cancel does not fire
         * onAnimationEnd and its finishRemoving on the lists being emptied here. Every tile in all
         * three lists is released and removed, and progress is reset to 1.
         */
        void stop() {
            if (!started) {
                return;
            }
            started = false;
            AndroidUtilities.cancelRunOnUIThread(tick);
            selfView.stop();
            animationPending = false;
            AndroidUtilities.cancelRunOnUIThread(startPendingAnimation);
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
                animator = null;
            }
            for (Tile tile : tiles) {
                tile.release();
                removeView(tile);
            }
            for (Tile tile : removing) {
                tile.release();
                removeView(tile);
            }
            for (Tile tile : pending) {
                tile.release();
                removeView(tile);
            }
            tiles.clear();
            removing.clear();
            pending.clear();
            progress = 1;
        }

        /**
         * One pass of the diff. It refreshes the overlays, builds the wanted videos, retires tiles
         * no longer wanted, adds or promotes new ones, drops the avatar once a video tile exists,
         * decides whether to reflow, and then updates each tile's video, avatar and speaking
         * state.
         */
        void update(boolean instant) {
            if (!started) {
                return;
            }
            VoIPService service = VoIPService.getSharedInstance();
            ChatObject.Call call = getCall();
            if (service == null || call == null) {
                return;
            }
            long selfId = service.getSelfId();
            long now = SystemClock.elapsedRealtime();

            // Runs before the video checks, so the mic icon and status text update even when no
            // tile changes.
            updateOverlays(service);

            // Keyed by endpoint in collectVideos order, fullscreen first. LinkedHashMap keeps that
            // order for tile creation; a repeated key keeps its first position and takes the later
            // value.
            LinkedHashMap<String, ChatObject.VideoParticipant> wanted = new LinkedHashMap<>();
            for (ChatObject.VideoParticipant video : collectVideos(call, selfId)) {
                wanted.put(keyOf(video), video);
            }
            // Set whenever the set of laid out tiles changes. It forces a relayout below.
            boolean topChanged = false;

            // With no videos every video tile leaves and only the avatar tile remains. With videos
            // only tiles whose key is no longer wanted leave.
            boolean placeholder = wanted.isEmpty();
            for (int i = tiles.size() - 1; i >= 0; i--) {
                Tile tile = tiles.get(i);
                boolean remove = placeholder ? !tile.isAvatar() : (!tile.isAvatar() && !wanted.containsKey(tile.key));
                if (remove) {
                    tiles.remove(i);
                    // The sink is detached now, but release() and removeView wait for
                    // finishRemoving, so the tile fades out showing its last frame.
                    tile.unsubscribe();
                    removing.add(tile);
                    topChanged = true;
                }
            }
            // Pending tiles were never shown, so an unwanted one is released and removed at once
            // without animation.
            for (int i = pending.size() - 1; i >= 0; i--) {
                Tile tile = pending.get(i);
                if (!wanted.containsKey(tile.key)) {
                    pending.remove(i);
                    tile.release();
                    removeView(tile);
                    drawingOrder = null;
                }
            }
            // The avatar placeholder is added only when no tile is left at all.
            if (placeholder) {
                if (tiles.isEmpty()) {
                    addTile(new Tile(getContext(), AVATAR_KEY, null));
                    topChanged = true;
                }
            } else for (ChatObject.VideoParticipant video : wanted.values()) {
                String key = keyOf(video);
                Tile existing = findTile(tiles, key);
                if (existing != null) {
                    existing.video = video;
                    continue;
                }
                Tile candidate = findTile(pending, key);
                if (candidate != null) {
                    candidate.video = video;
                    continue;
                }
                Tile tile = new Tile(getContext(), key, video);
                // In instant mode a new video goes straight to tiles. Otherwise it waits in
                // pending, which avoids laying it out before its shape is known.
                if (instant) {
                    addTile(tile);
                    topChanged = true;
                } else {
                    // a new video stays hidden as pending until its aspect is known
                    tile.pendingSince = now;
                    tile.setAlpha(0f);
                    pending.add(tile);
                    addView(tile);
                }
            }
            // Example: a tile pending since t stays hidden at t+250 with aspect 0, and is promoted
            // at t+500 once a 1280x720 frame gives 1.78. With no frame it is promoted at t+2000
            // with aspect 0. updateAspect(false) ignores the announced ratio, so only a real frame
            // ends the wait early.
            for (int i = 0; i < pending.size(); i++) {
                Tile tile = pending.get(i);
                tile.updateAspect(false);
                // promoted once its aspect is known or after the timeout
                if (tile.aspect <= 0 && now - tile.pendingSince < NEW_VIDEO_TIMEOUT_MS) {
                    continue;
                }
                // i-- keeps the index on the next element after the removal.
                pending.remove(i--);
                tiles.add(tile);
                topChanged = true;
                drawingOrder = null;
            }
            // the avatar placeholder goes once a video tile is present
            if (!placeholder) {
                // The first loop only checks whether any video tile exists. The second moves every
                // avatar tile to removing so it fades out.
                boolean realPresent = false;
                for (Tile tile : tiles) {
                    realPresent |= !tile.isAvatar();
                }
                for (int i = tiles.size() - 1; i >= 0 && realPresent; i--) {
                    Tile tile = tiles.get(i);
                    if (tile.isAvatar()) {
                        tiles.remove(i);
                        removing.add(tile);
                        topChanged = true;
                    }
                }
            }

            // relayout when a tile's aspect changed, unless a new video still waits for its aspect
            boolean aspectSettled = true;
            boolean unknownAspectWaiting = false;
            for (Tile tile : tiles) {
                // Unlike the pending pass, this may take the announced ratio while no frame has
                // arrived.
                tile.updateAspect(true);
                boolean laidOut = tile.layoutAspect > 0;
                boolean known = tile.aspect > 0;
                // A tile laid out with aspect 0 that now has one, or the reverse, is unsettled.
                // Otherwise the test is |ln(aspect/layoutAspect)| > 0.10; for example 1.78 against
                // 1.60 gives ln 1.1125 ≈ 0.107, so the tile reflows.
                if (laidOut != known) {
                    aspectSettled = false;
                } else if (known && Math.abs(Math.log(tile.aspect / tile.layoutAspect)) > ASPECT_EPSILON) {
                    aspectSettled = false;
                }
                // Any video tile under 2 s old with no aspect holds back an aspect-only reflow, so
                // several new streams can settle into one layout.
                if (!known && !tile.isAvatar() && now - tile.createdAt < NEW_VIDEO_TIMEOUT_MS) {
                    unknownAspectWaiting = true;
                }
            }
            // An aspect change alone triggers a relayout only when no new tile is still waiting
            // for its aspect.
            if (!aspectSettled && !unknownAspectWaiting) {
                topChanged = true;
            }
            // An instant update always relays out, even when nothing changed.
            if (topChanged || instant) {
                relayout(instant);
            }

            // The current speaker goes to avatar tiles. With no speaker, the remembered peer is
            // used, which follows the first video tile whenever one exists.
            long speakerId = pickSpeaker(call, selfId);
            if (speakerId != 0) {
                lastSpeakerId = speakerId;
            } else if (!placeholder && !tiles.isEmpty() && tiles.get(0).video != null) {
                // without a current speaker, the first video tile's peer is remembered
                lastSpeakerId = MessageObject.getPeerId(tiles.get(0).video.participant.peer);
            }
            if (speakerId == 0) {
                // The remembered peer is used only while it is still in the call. Otherwise the
                // negative chat id makes avatar tiles show the chat itself; for example, at start
                // with nobody having spoken the avatar shows the chat.
                speakerId = lastSpeakerId != 0 && call.participants.get(lastSpeakerId) != null ? lastSpeakerId : -service.getChat().id;
            }
            for (Tile tile : tiles) {
                tile.updateState(service, call, now, speakerId);
            }
        }

        /**
         * Refreshes the mic icon and the self view, invalidates the session when the action state
         * changed, and sets the status line.
         */
        private void updateOverlays(VoIPService service) {
            boolean muted = service.isMicMute();
            micView.setImageResource(muted ? R.drawable.msg_voice_muted : R.drawable.msg_voice_unmuted);
            selfView.update();

            long key = CallPipActions.stateKey();
            if (key != lastActionsKey) {
                lastActionsKey = key;
                if (session != null) {
                    session.invalidate();
                }
            }

            // Reconnecting has its own text. Any other state short of established shows
            // connecting, and an established call hides the line.
            int state = service.getCallState();
            if (state == VoIPService.STATE_RECONNECTING) {
                statusView.setText(LocaleController.getString(R.string.VoipReconnecting));
                statusView.setVisibility(VISIBLE);
            } else if (state != VoIPService.STATE_ESTABLISHED) {
                statusView.setText(LocaleController.getString(R.string.VoipConnecting));
                statusView.setVisibility(VISIBLE);
            } else {
                statusView.setVisibility(GONE);
            }
        }

        /**
         * Linear search by key. TextUtils.equals also matches null keys.
         */
        private Tile findTile(ArrayList<Tile> list, String key) {
            for (Tile tile : list) {
                if (TextUtils.equals(tile.key, key)) {
                    return tile;
                }
            }
            return null;
        }

        /**
         * addView triggers onViewAdded, which clears the cached drawing order.
         */
        private void addTile(Tile tile) {
            tiles.add(tile);
            addView(tile);
        }

        /**
         * Computes a new layout, records each tile's from and to rectangle and opacity, reorders
         * tiles, updates the reported aspect, and then either snaps, starts the animation or waits
         * for the window to resize.
         */
        private void relayout(boolean instant) {
            float[] aspects = new float[tiles.size()];
            float[] weights = new float[tiles.size()];
            // An anchor is the tile's own index when it already has a place, or -1 for a newly
            // added tile.
            int[] anchors = new int[tiles.size()];
            boolean aspectArrived = false;
            for (int i = 0; i < aspects.length; i++) {
                Tile tile = tiles.get(i);
                aspects[i] = tile.aspect;
                weights[i] = tile.video != null && tile.video.presentation ? PRESENTATION_CROP_WEIGHT : 1f;
                anchors[i] = tile.hasLayout ? i : -1;
                // True when a tile that was laid out without an aspect now has one.
                aspectArrived |= tile.hasLayout && tile.layoutAspect <= 0 && tile.aspect > 0;
            }
            // once a laid out tile got its first real aspect the container shape is chosen anew,
            // otherwise the current container aspect is kept
            MosaicLayout.Result layout = MosaicLayout.layout(aspects, weights, MIN_ASPECT, MAX_ASPECT, anchors, aspectArrived ? 0 : containerAspect);
            int width = getWidth();
            int height = getHeight();
            boolean inWindow = false;
            // The layout kept the container aspect, but the PiP window, past its grace period,
            // differs by more than about 6%. Example: container 1.0 in a 400x300 window gives |ln
            // 1.33| ≈ 0.29 > 0.06, so the tiles are laid out for 1.33 and containerAspect stays
            // unchanged.
            if (Math.abs(layout.aspect - containerAspect) <= 0.001f && width > 0 && height > 0 && !matchesAspect(width, height) && isWindowInPip()) {
                // the window doesn't match the container, lay out for the window's own shape
                float current = width / (float) height;
                layout = MosaicLayout.layout(aspects, weights, current, current, anchors, 0);
                inWindow = true;
            }
            // layout.aspect here is the container aspect or the window's aspect, depending on the
            // branch above.
            layoutContainerAspect = layout.aspect;
            if (BuildVars.LOGS_ENABLED) {
                FileLog.d(new StringBuilder("group call pip: mosaic ").append(Arrays.toString(aspects)).append(inWindow ? " in the window" : "").append(" -> ").append(layout).toString());
            }

            // start from the current animated position
            for (Tile tile : tiles) {
                // Capturing at the current progress lets an interrupted animation continue from
                // where the tiles are now, not jump back.
                tile.captureFrom(progress);
            }
            // Removing tiles keep their rectangle and fade towards opacity 0.
            for (Tile tile : removing) {
                tile.captureFrom(progress);
                // from and to are both set to the current rectangle, so the tile stays in place
                // while it fades.
                System.arraycopy(tile.fromRect, 0, tile.toRect, 0, 4);
                tile.toShown = 0;
            }
            ArrayList<Tile> next = new ArrayList<>(tiles.size());
            // Rectangles come four floats per tile, as left, top, right and bottom fractions of
            // the container, indexed like tiles before the reorder.
            for (int i = 0; i < tiles.size(); i++) {
                Tile tile = tiles.get(i);
                // layoutAspect records the aspect this layout used, which update later compares
                // against.
                System.arraycopy(layout.rects, i * 4, tile.toRect, 0, 4);
                tile.toShown = 1;
                tile.layoutAspect = aspects[i];
                // A new tile appears in its final place and fades in from 0. In instant mode every
                // tile snaps there fully shown.
                if (instant || !tile.hasLayout) {
                    System.arraycopy(tile.toRect, 0, tile.fromRect, 0, 4);
                    tile.fromShown = instant ? 1 : 0;
                    tile.hasLayout = true;
                }
            }
            // layout.order indexes the old list, so the reordered list is built before tiles is
            // cleared.
            for (int index : layout.order) {
                next.add(tiles.get(index));
            }
            // keep the tiles in the layout's order
            tiles.clear();
            // Tiles stay in layout order. The next relayout's anchors and rects are indexed by
            // this order.
            tiles.addAll(next);
            drawingOrder = null;

            // A layout made for the window's own shape never changes the reported aspect.
            boolean aspectChanged = !inWindow && Math.abs(layout.aspect - containerAspect) > 0.001f;
            if (aspectChanged) {
                containerAspect = layout.aspect;
                // Invalidating makes the coordinator read the new content width and reshape the
                // PiP window.
                if (session != null) {
                    session.invalidate();
                }
            }

            // Textures are sized for the final rectangles, not for intermediate animation frames.
            updateTextureSizes();

            // A running animator is dropped without its end callback, so removing tiles survive
            // until the new animation ends.
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
                animator = null;
            }
            // Clears any wait started by an earlier relayout before deciding anew.
            animationPending = false;
            AndroidUtilities.cancelRunOnUIThread(startPendingAnimation);
            // In instant mode there is no animation, so removing tiles are released now.
            if (instant) {
                progress = 1;
                finishRemoving();
            } else {
                // While progress is 0 the tiles show their from state until the animation starts.
                progress = 0;
                // wait for the window to take the new aspect before animating
                if (aspectChanged && getWidth() > 0 && getHeight() > 0 && !matchesAspect(getWidth(), getHeight())) {
                    // The window has not yet taken the new aspect. The animation waits up to 500
                    // ms, or until onSizeChanged finds a matching size.
                    animationPending = true;
                    AndroidUtilities.runOnUIThread(startPendingAnimation, WINDOW_RESIZE_TIMEOUT_MS);
                } else {
                    startAnimation();
                }
            }
            // Applies the current progress at once, so the from state shows before the first
            // animation frame.
            layoutTiles();
        }

        // relayouts when the PiP window's shape drifted from the laid out aspect
        private void checkWindowFit() {
            int width = getWidth();
            int height = getHeight();
            // Skipped while an animation waits, while the view has no size or tiles, before a
            // layout exists, or outside a PiP window in its grace period.
            if (!started || animationPending || width <= 0 || height <= 0 || tiles.isEmpty() || layoutContainerAspect <= 0 || !isWindowInPip()) {
                return;
            }
            float viewAspect = width / (float) height;
            // The tolerance is about 6% of the ratio. Example: laid out for 1.78 in a window of
            // 1.5 gives ln 1.187 ≈ 0.17, so the tiles reflow for the new shape.
            if (Math.abs(Math.log(viewAspect / layoutContainerAspect)) > 0.06) {
                relayout(false);
            }
        }

        /**
         * Window sizes are trusted only while the activity is in picture-in-picture mode and more
         * than ENTER_GRACE_MS after start.
         */
        private boolean isWindowInPip() {
            Activity activity = AndroidUtilities.findActivity(getContext());
            return activity != null
                && AndroidUtilities.isInPictureInPictureMode(activity)
                && SystemClock.elapsedRealtime() - startTime > ENTER_GRACE_MS;
        }

        /**
         * Within about 6% of containerAspect. Example: 1000x580 is 1.724 against 1.78, and |ln
         * 0.969| ≈ 0.032 matches.
         */
        private boolean matchesAspect(int width, int height) {
            return Math.abs(Math.log(width / (float) height / containerAspect)) < 0.06;
        }

        /**
         * Clears the pending wait and its callback, then plays progress from 0 to 1 over 420 ms
         * with an ease-out curve.
         */
        private void startAnimation() {
            animationPending = false;
            AndroidUtilities.cancelRunOnUIThread(startPendingAnimation);
            // Listeners are removed before cancel, so the old animator's end callback cannot
            // release tiles early or null the new animator.
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(ANIMATION_MS);
            animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
            // Every animation frame moves and fades all tiles.
            animator.addUpdateListener(animation -> {
                progress = (float) animation.getAnimatedValue();
                layoutTiles();
            });
            // Runs only when the animation completes, since cancelling always removes the
            // listeners first. It settles progress at 1 and releases the tiles that faded out.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animator = null;
                    progress = 1;
                    finishRemoving();
                    layoutTiles();
                }
            });
            animator.start();
        }

        /**
         * Releases the renderer of each faded tile and removes it from the view, then clears the
         * list.
         */
        private void finishRemoving() {
            for (Tile tile : removing) {
                tile.release();
                removeView(tile);
            }
            removing.clear();
            drawingOrder = null;
        }

        /**
         * Skipped before the view has a size; onSizeChanged calls it again then.
         */
        private void updateTextureSizes() {
            int width = getWidth();
            int height = getHeight();
            if (width == 0 || height == 0) {
                return;
            }
            for (Tile tile : tiles) {
                // Example: a target rectangle 0.5 wide and 1 high in an 800x450 view asks for
                // 400x450.
                tile.setTargetSize(Math.round((tile.toRect[2] - tile.toRect[0]) * width), Math.round((tile.toRect[3] - tile.toRect[1]) * height));
            }
        }

        /**
         * Removing tiles are laid out too, so they keep fading in place during the animation.
         */
        private void layoutTiles() {
            int width = getWidth();
            int height = getHeight();
            if (width == 0 || height == 0) {
                return;
            }
            // Does nothing while the view has no size.
            for (Tile tile : removing) {
                layoutTile(tile, width, height);
            }
            for (Tile tile : tiles) {
                layoutTile(tile, width, height);
            }
            invalidate();
        }

        /**
         * Places one tile at its interpolated rectangle and applies its fade and shrink.
         */
        private void layoutTile(Tile tile, int width, int height) {
            float[] rect = tile.currentRect;
            tile.getRect(progress, rect);
            float inset = gap / 2f;
            // Half the gap is taken only from inner edges, so outer edges stay flush. Example with
            // a 4 px gap in 800x450: [0,0,0.5,1] spans x 0 to 398 and [0.5,0,1,1] starts at 402,
            // leaving 4 px between them.
            int left = Math.round(rect[0] * width + (rect[0] > 0.001f ? inset : 0));
            int top = Math.round(rect[1] * height + (rect[1] > 0.001f ? inset : 0));
            int right = Math.round(rect[2] * width - (rect[2] < 0.999f ? inset : 0));
            int bottom = Math.round(rect[3] * height - (rect[3] < 0.999f ? inset : 0));
            // At least 1 px, so a tile collapsed by rounding is still measured and laid out.
            int tileWidth = Math.max(1, right - left);
            int tileHeight = Math.max(1, bottom - top);
            // Measuring only on a size change or a pending layout request keeps animation frames
            // cheap.
            if (tile.getMeasuredWidth() != tileWidth || tile.getMeasuredHeight() != tileHeight || tile.isLayoutRequested()) {
                tile.measure(View.MeasureSpec.makeMeasureSpec(tileWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(tileHeight, View.MeasureSpec.EXACTLY));
            }
            tile.layout(left, top, left + tileWidth, top + tileHeight);
            // For a shown value of 0 the alpha is 0 and the scale below is 0.8.
            float shown = tile.getShown(progress);
            tile.setAlpha(shown);
            // a disappearing tile fades and shrinks towards its own middle
            float scale = 0.8f + 0.2f * shown;
            tile.setScaleX(scale);
            tile.setScaleY(scale);
        }

        /**
         * The view takes the size it is given. Overlays are measured here, while tiles are
         * measured by layoutTile. The mic is a 28 dp square, the status spans the width minus 64
         * dp, and the self view covers the whole view.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            // Exact 28 dp, matching the circle background drawn for the mic.
            micView.measure(MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(28), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(28), MeasureSpec.EXACTLY));
            statusView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - AndroidUtilities.dp(64)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            selfView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        /**
         * A resize updates the texture sizes. If an animation waits and the new size matches the
         * aspect, it starts; otherwise the window's fit is checked. Both are posted so they run
         * after this layout pass.
         */
        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            updateTextureSizes();
            // A size that still doesn't match leaves the wait to the 500 ms timeout.
            if (animationPending && width > 0 && height > 0 && matchesAspect(width, height)) {
                post(startPendingAnimation);
            } else if (!animationPending) {
                post(this::checkWindowFit);
            }
        }

        /**
         * The mic sits 6 dp from the top-left and the status line is centered 8 dp from the top.
         * The self view covers the whole view and the tiles are placed last.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            micView.layout(AndroidUtilities.dp(6), AndroidUtilities.dp(6), AndroidUtilities.dp(6) + micView.getMeasuredWidth(), AndroidUtilities.dp(6) + micView.getMeasuredHeight());
            int statusLeft = ((right - left) - statusView.getMeasuredWidth()) / 2;
            statusView.layout(statusLeft, AndroidUtilities.dp(8), statusLeft + statusView.getMeasuredWidth(), AndroidUtilities.dp(8) + statusView.getMeasuredHeight());
            selfView.layout(0, 0, right - left, bottom - top);
            // Tiles are placed from the current progress, so a resize during an animation keeps
            // their interpolated positions.
            layoutTiles();
        }

        // pending tiles are drawn first, then the removing ones, then the current tiles,
        // and the overlays last
        @Override
        protected int getChildDrawingOrder(int childCount, int i) {
            // The order is rebuilt when the cache is cleared or the child count changed.
            if (drawingOrder == null || drawingOrder.length != childCount) {
                int[] order = new int[childCount];
                int added = 0;
                for (Tile tile : pending) {
                    int index = indexOfChild(tile);
                    if (index >= 0 && added < childCount) {
                        order[added++] = index;
                    }
                }
                for (Tile tile : removing) {
                    int index = indexOfChild(tile);
                    if (index >= 0 && added < childCount) {
                        order[added++] = index;
                    }
                }
                for (Tile tile : tiles) {
                    int index = indexOfChild(tile);
                    if (index >= 0 && added < childCount) {
                        order[added++] = index;
                    }
                }
                // Any child that is not a Tile (mic, status, self view) comes last, so it draws
                // above the tiles.
                for (int index = 0; index < childCount && added < childCount; index++) {
                    if (!(getChildAt(index) instanceof Tile)) {
                        order[added++] = index;
                    }
                }
                // When the collected indices don't cover every child, the natural child order is
                // used instead.
                if (added != childCount) {
                    for (int index = 0; index < childCount; index++) {
                        order[index] = index;
                    }
                }
                drawingOrder = order;
            }
            return drawingOrder[i];
        }

        /**
         * Adding or removing a child clears the cached order.
         */
        @Override
        public void onViewAdded(View child) {
            super.onViewAdded(child);
            drawingOrder = null;
        }

        @Override
        public void onViewRemoved(View child) {
            super.onViewRemoved(child);
            drawingOrder = null;
        }
    }

    /**
     * One mosaic cell. It has a texture view for a video tile and none for the avatar placeholder,
     * an avatar and name on top, and a from and to rectangle and opacity that MosaicView
     * interpolates by progress.
     */
    private final class Tile extends ViewGroup {

        /**
         * How long a new live stream counts as loading, and so keeps the video shown, before its
         * first frame.
         */
        private static final long FIRST_FRAME_WAIT_MS = 1_200;
        // without a frame for this long the avatar is shown instead of the video
        private static final long STALL_MS = 1_500;

        /**
         * Endpoint of the video, or AVATAR_KEY for the placeholder. It identifies the tile across
         * updates.
         */
        final String key;
        /**
         * Used by the first-frame wait and by update's hold on reflows for tiles under 2 s old.
         */
        final long createdAt = SystemClock.elapsedRealtime();
        ChatObject.VideoParticipant video;

        /**
         * Null exactly for the avatar tile; isAvatar tests this.
         */
        private final VoIPTextureView textureView;
        private final CallPipAvatarView avatarView;
        private final TextView nameView;
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF borderRect = new RectF();
        private boolean speaking;
        private long lastDrawTime;
        private float speakingProgress;
        private boolean videoShown = false;
        private int targetWidth;
        private int targetHeight;
        private int textureWidth;
        private int textureHeight;

        /**
         * Non-null only while the extra sink is registered. The participant and presentation flag
         * are kept, so removal uses the same arguments even after video is replaced.
         */
        private TLRPC.GroupCallParticipant subscribedParticipant;
        private boolean subscribedPresentation;
        /**
         * Peer whose avatar and name are shown. It starts at 0, so the first updateState always
         * loads them.
         */
        private long shownPeerId;

        // hasLayout = the tile already has a place in the mosaic,
        // layoutAspect = the aspect it was laid out with
        boolean hasLayout;
        /**
         * 0 while unknown, otherwise width over height of the rotated frame.
         */
        float aspect;
        float layoutAspect;
        /**
         * Fractions of the container, as left, top, right and bottom, at progress 0 and 1.
         */
        final float[] fromRect = new float[4];
        final float[] toRect = new float[4];
        float fromShown;
        float toShown;
        final float[] currentRect = new float[4];

        /**
         * Receives frames from the voice service. It records when the last frame came and its
         * rotated size, and passes the frame on to the renderer.
         */
        private final VideoSink frameSink = new VideoSink() {
            @Override
            public void onFrame(VideoFrame frame) {
                lastFrameTime = SystemClock.elapsedRealtime();
                frameWidth = frame.getRotatedWidth();
                frameHeight = frame.getRotatedHeight();
                if (textureView != null) {
                    textureView.renderer.onFrame(frame);
                }
            }
        };
        /**
         * Volatile, since the sink writes these fields while updateAspect and updateState read
         * them on the UI thread.
         */
        private volatile long lastFrameTime;
        private volatile int frameWidth;
        private volatile int frameHeight;
        /**
         * Set when the tile enters pending and checked against NEW_VIDEO_TIMEOUT_MS for promotion.
         */
        long pendingSince;

        /**
         * A missing media record counts as paused.
         */
        private boolean isStreamPaused(ChatObject.VideoParticipant video) {
            TLRPC.TL_groupCallParticipantVideo media = video.presentation ? video.participant.presentation : video.participant.video;
            return media == null || media.paused;
        }

        /**
         * The outline clips the tile and its texture to a 4 dp rounded rectangle. The sink is
         * added right away, so frames can arrive, and set an aspect, while the tile is still
         * pending.
         */
        Tile(Context context, String key, ChatObject.VideoParticipant video) {
            super(context);
            this.key = key;
            this.video = video;
            setBackgroundColor(0xff1b1f23);
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), AndroidUtilities.dp(4));
                }
            });
            setClipToOutline(true);

            if (video != null) {
                textureView = new VoIPTextureView(context, false, false, false, false);
                textureView.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                textureView.renderer.setEnableHardwareScaler(true);
                textureView.scaleType = VoIPTextureView.SCALE_TYPE_FIT;
                // Renderer callbacks move to the UI thread, and both a first frame and a
                // resolution change lead to a non-instant mosaic update.
                textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), new RendererCommon.RendererEvents() {
                    @Override
                    public void onFirstFrameRendered() {
                        AndroidUtilities.runOnUIThread(Tile.this::onVideoChanged);
                    }

                    @Override
                    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                        AndroidUtilities.runOnUIThread(Tile.this::onVideoChanged);
                    }
                });
                if (textureView.backgroundView != null) {
                    textureView.backgroundView.setVisibility(GONE);
                }
                addView(textureView);
            } else {
                textureView = null;
            }
            // The avatar is added after the texture view, so it draws over the video whenever it
            // is visible.
            avatarView = new CallPipAvatarView(context);
            addView(avatarView);
            nameView = new TextView(context);
            nameView.setTextColor(0xffffffff);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            nameView.setSingleLine();
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setGravity(Gravity.CENTER_HORIZONTAL);
            nameView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
            addView(nameView);

            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(AndroidUtilities.dp(2));
            borderPaint.setColor(Theme.getColor(Theme.key_voipgroup_speakingText));
            setWillNotDraw(false);
            subscribe();
        }

        /**
         * The placeholder tile is the only one built with a null video and so without a texture
         * view.
         */
        boolean isAvatar() {
            return textureView == null;
        }

        private void onVideoChanged() {
            // Only tiles still in tiles or pending trigger an update. Callbacks from fading tiles
            // are ignored, and update itself returns when the mosaic is stopped.
            if (mosaic != null && (mosaic.tiles.contains(this) || mosaic.pending.contains(this))) {
                mosaic.update(false);
            }
        }

        /**
         * Does nothing for the avatar tile, while already subscribed, or without a service.
         */
        private void subscribe() {
            VoIPService service = VoIPService.getSharedInstance();
            if (video == null || textureView == null || subscribedParticipant != null || service == null) {
                return;
            }
            // The participant is recorded only when adding the sink succeeds. Otherwise
            // updateState retries on each tick.
            if (service.addExtraRemoteSink(video.participant, video.presentation, frameSink)) {
                subscribedParticipant = video.participant;
                subscribedPresentation = video.presentation;
            }
        }

        void unsubscribe() {
            VoIPService service = VoIPService.getSharedInstance();
            if (subscribedParticipant != null && service != null) {
                service.removeExtraRemoteSink(subscribedParticipant, subscribedPresentation, frameSink);
            }
            // Cleared even when the service is gone, so the tile is not kept as subscribed.
            subscribedParticipant = null;
        }

        /**
         * Detaches the sink and releases the renderer. The tile is not used again afterwards.
         */
        void release() {
            unsubscribe();
            if (textureView != null) {
                textureView.renderer.release();
            }
        }

        /**
         * Prefers the sink's last frame size, then the renderer's rotated size once it has drawn a
         * frame. Only with usePlaceholder and no aspect yet does it take the announced ratio.
         * Example: a 720x1280 frame gives 0.5625.
         */
        void updateAspect(boolean usePlaceholder) {
            int width = frameWidth, height = frameHeight;
            if (width > 0 && height > 0) {
                aspect = width / (float) height;
                return;
            }
            if (textureView != null && textureView.renderer.isFirstFrameRendered() && textureView.renderer.rotatedFrameWidth > 0 && textureView.renderer.rotatedFrameHeight > 0) {
                aspect = textureView.renderer.rotatedFrameWidth / (float) textureView.renderer.rotatedFrameHeight;
                return;
            }
            // falls back to the aspect ratio announced for the participant
            if (usePlaceholder && aspect <= 0 && video != null && video.aspectRatio > 0) {
                // No branch sets the aspect back to 0, so once known it only moves to a newer real
                // value.
                aspect = video.aspectRatio;
            }
        }

        /**
         * Runs on every tick. It keeps the subscription alive, chooses between video and avatar,
         * refreshes the shown peer when it changes, and updates the speaking state.
         */
        void updateState(VoIPService service, ChatObject.Call call, long now, long fallbackPeerId) {
            if (subscribedParticipant == null) {
                subscribe();
            }
            // Video counts as rendered while frames keep coming. Example: if frames stop at t, the
            // avatar appears on the first tick after t+1500.
            boolean rendered = textureView != null && subscribedParticipant != null && textureView.renderer.isFirstFrameRendered() && now - lastFrameTime < STALL_MS;
            // a live stream still waiting for its first frame keeps the video shown for a while
            boolean loading = textureView != null && subscribedParticipant != null && !textureView.renderer.isFirstFrameRendered() && video != null && !isStreamPaused(video) && now - createdAt < FIRST_FRAME_WAIT_MS;
            setVideoShown(rendered || loading);

            // A video tile shows its participant. The avatar tile shows the peer MosaicView chose,
            // which is a negative chat id when it falls back to the chat.
            long peerId = video != null ? MessageObject.getPeerId(video.participant.peer) : fallbackPeerId;
            if (peerId != shownPeerId) {
                shownPeerId = peerId;
                showPeer(service.getAccount(), peerId);
            }
            // Speaking requires both a participant entry and an entry in currentSpeakingPeers; the
            // amplitude goes to the avatar view only while speaking.
            TLRPC.GroupCallParticipant participant = call.participants.get(peerId);
            boolean isSpeaking = participant != null && call.currentSpeakingPeers.get(peerId, null) != null;
            avatarView.setSpeaking(isSpeaking, isSpeaking ? participant.amplitude : 0);
            if (speaking != isSpeaking) {
                speaking = isSpeaking;
                invalidate();
            }
        }

        /**
         * Returns early when nothing changed, so the log line and the redraw happen only on a
         * switch.
         */
        private void setVideoShown(boolean shown) {
            if (videoShown == shown) {
                return;
            }
            videoShown = shown;
            // Only the avatar's visibility changes; the texture stays in place beneath it.
            avatarView.setVisibility(shown ? GONE : VISIBLE);
            if (BuildVars.LOGS_ENABLED && textureView != null) {
                long sinceFrame = lastFrameTime == 0 ? -1 : SystemClock.elapsedRealtime() - lastFrameTime;
                FileLog.d(new StringBuilder("group call pip: ").append(key).append(shown ? " video" : " avatar").append(", last frame ").append(sinceFrame).append(" ms ago, subscribed ").append(subscribedParticipant != null).append(", rendered ").append(textureView.renderer.isFirstFrameRendered()).toString());
            }
            invalidate();
        }

        /**
         * A user dialog id is looked up as a user. Any other id is treated as a negated chat id,
         * and a missing chat gives an empty name.
         */
        private void showPeer(int account, long peerId) {
            MessagesController messagesController = MessagesController.getInstance(account);
            TLObject chatObject;
            String name;
            if (DialogObject.isUserDialog(peerId)) {
                TLRPC.User user = messagesController.getUser(peerId);
                chatObject = user;
                name = UserObject.getUserName(user);
            } else {
                TLRPC.Chat chat = messagesController.getChat(-peerId);
                chatObject = chat;
                name = chat != null ? chat.title : "";
            }
            avatarView.setPeer(account, chatObject);
            nameView.setText(name);
        }

        /**
         * Freezes the current interpolated state as the new start, so a new layout animates from
         * where the tile is now.
         */
        void captureFrom(float progress) {
            getRect(progress, fromRect);
            fromShown = getShown(progress);
        }

        /**
         * Linear interpolation per edge. Example: left going from 0 to 0.5 is 0.2 at progress 0.4.
         */
        void getRect(float progress, float[] out) {
            for (int i = 0; i < 4; i++) {
                out[i] = fromRect[i] + (toRect[i] - fromRect[i]) * progress;
            }
        }

        float getShown(float progress) {
            return fromShown + (toShown - fromShown) * progress;
        }

        // the texture keeps the video's aspect and covers the requested size
        void setTargetSize(int width, int height) {
            // The texture gets the target size grown along one axis to the video's aspect.
            // Example: a 400x300 tile with aspect 0.5625 gives a 400x711 texture, centered and
            // cropped by the outline.
            targetWidth = width;
            targetHeight = height;
            width = Math.max(1, width);
            height = Math.max(1, height);
            // With an unknown aspect the texture takes the target size unchanged.
            float a = aspect;
            if (a > 0) {
                if (width / (float) height > a) height = Math.round(width / a);
                else width = Math.round(height * a);
            }
            // Layout is requested only when the texture size really changed.
            if (width == textureWidth && height == textureHeight) {
                return;
            }
            textureWidth = width;
            textureHeight = height;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The avatar fills the tile and the name spans its width minus 12 dp. The texture
            // takes the size from setTargetSize, or the tile size before one is set.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            avatarView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            nameView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - AndroidUtilities.dp(12)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (textureView != null) {
                int textureMeasuredWidth = textureWidth > 0 ? textureWidth : width;
                int textureMeasuredHeight = textureHeight > 0 ? textureHeight : height;
                if (textureView.getMeasuredWidth() != textureMeasuredWidth || textureView.getMeasuredHeight() != textureMeasuredHeight || textureView.isLayoutRequested()) {
                    textureView.measure(MeasureSpec.makeMeasureSpec(textureMeasuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(textureMeasuredHeight, MeasureSpec.EXACTLY));
                }
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The texture is centered and may overhang the tile; the rounded outline clips the
            // overhang.
            int width = right - left;
            int height = bottom - top;
            avatarView.layout(0, 0, width, height);
            if (textureView != null) {
                // The texture is sized for the final rectangle while the tile moves. Example: a
                // 400x711 texture in a 200x150 tile mid-animation gets scale max(0.5, 0.21) = 0.5,
                // which is 200x355 and still covers the tile.
                int w = textureView.getMeasuredWidth(), h = textureView.getMeasuredHeight();
                int textureLeft = (width - w) / 2;
                int textureTop = (height - h) / 2;
                textureView.layout(textureLeft, textureTop, textureLeft + w, textureTop + h);
                // the centered texture is scaled so that it covers the tile
                float scale = Math.max((float) width / w, (float) height / h);
                textureView.setScaleX(scale);
                textureView.setScaleY(scale);
            }
            // The name is shown only in tiles at least 72x48 dp and sits 6 dp from the
            // bottom-left.
            boolean showName = width >= AndroidUtilities.dp(72) && height >= AndroidUtilities.dp(48);
            nameView.setVisibility(showName ? VISIBLE : GONE);
            int nameTop = height - AndroidUtilities.dp(6) - nameView.getMeasuredHeight();
            nameView.layout(AndroidUtilities.dp(6), nameTop, AndroidUtilities.dp(6) + nameView.getMeasuredWidth(), nameTop + nameView.getMeasuredHeight());
            // The outline depends on the size, so it is rebuilt after each layout.
            invalidateOutline();
        }

        /**
         * The border is drawn after the children, so it lies over the video. It fades in and out
         * instead of snapping.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);

            long newTime = SystemClock.uptimeMillis();
            // The first frame counts as 16 ms, and longer gaps are capped at 48 ms, so a stalled
            // frame does not jump the fade.
            long dt = lastDrawTime == 0 ? 16 : Math.min(48, newTime - lastDrawTime);
            lastDrawTime = newTime;
            // the speaking border is drawn only over a shown video
            float target = speaking && videoShown ? 1f : 0f;
            // Each frame covers dt/150 of the remaining distance. Example: from 0 with dt 16 the
            // progress reaches about 0.107.
            speakingProgress += (target - speakingProgress) * Math.min(1f, dt / 150f);
            if (speakingProgress > 0.01f) {
                float stroke = borderPaint.getStrokeWidth() / 2;
                borderRect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
                borderPaint.setAlpha((int) (255 * speakingProgress));
                canvas.drawRoundRect(borderRect, AndroidUtilities.dp(4), AndroidUtilities.dp(4), borderPaint);
            }
            // Redraws continue until within 0.01 of the target. Then the value snaps and the clock
            // resets, so the next fade starts with the 16 ms step.
            if (Math.abs(target - speakingProgress) > 0.01f) {
                invalidate();
            } else {
                speakingProgress = target;
                lastDrawTime = 0;
            }
        }
    }
}

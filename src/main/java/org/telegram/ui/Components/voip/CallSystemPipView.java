/*
 * Shows an ongoing call as a compact picture-in-picture panel: a full-size remote video texture,
 * an avatar and name layered above it, a top status line, a self preview, and a mic badge in the
 * top-left. update() reads the shared VoIPService and refreshes the peer only when its user object
 * changes. It also picks remote video or the avatar, sets the mic icon and shows the connection
 * status. The constructor initializes the texture renderer and starts selfView, so release() is
 * what stops the preview and frees the renderer. restartFrameWait() reopens the first-frame grace
 * window and re-applies the state.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.webrtc.RendererCommon;

final class CallSystemPipView extends FrameLayout {

    /**
     * Grace window in which active remote video counts as shown before its first frame renders, so
     * the avatar is not swapped in and out while the stream starts.
     */
    private static final long FIRST_FRAME_WAIT_MS = 1200L;

    final VoIPTextureView textureView;
    private final CallPipAvatarView avatarView;
    private final TextView nameView;
    private final TextView statusView;
    private final CallPipSelfView selfView;
    private final ImageView micView;
    private TLRPC.User shownUser;
    /**
     * Last visibility applied by setVideoShown, so child views are only touched when the decision
     * changes.
     */
    private boolean videoShown = false;
    /**
     * Start of the first-frame grace window, measured on the monotonic clock and reset by
     * restartFrameWait().
     */
    private long createdAt = SystemClock.elapsedRealtime();

    CallSystemPipView(Context ctx) {
        super(ctx);
        setBackgroundColor(0xFF1B1F23);

        textureView = new VoIPTextureView(ctx, false, true, false, false);
        textureView.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        textureView.renderer.setEnableHardwareScaler(true);
        textureView.renderer.setRotateTextureWithScreen(true);
        textureView.scaleType = VoIPTextureView.SCALE_TYPE_FIT;
        // The renderer shares the capturer's EGL context; SCALE_ASPECT_FIT letterboxes the video,
        // and the panel's dark background fills the bars once backgroundView is hidden.
        textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), null);
        if (textureView.backgroundView != null) {
            textureView.backgroundView.setVisibility(View.GONE);
        }
        addView(textureView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        avatarView = new CallPipAvatarView(ctx);
        // FrameLayout draws children in the order they are added, so the avatar and name sit above
        // the video, and the self preview and mic badge are on top.
        addView(avatarView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        nameView = new TextView(ctx);
        nameView.setTextColor(0xFFFFFFFF);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setGravity(Gravity.CENTER_HORIZONTAL);
        nameView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
        addView(nameView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 12, 0, 12, 8));

        statusView = new TextView(ctx);
        statusView.setTextColor(0xB3FFFFFF);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        statusView.setSingleLine();
        statusView.setGravity(Gravity.CENTER_HORIZONTAL);
        statusView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
        statusView.setVisibility(View.GONE);
        addView(statusView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL, 32, 8, 32, 0));

        selfView = new CallPipSelfView(ctx);
        addView(selfView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // Paired with selfView.stop() in release().
        selfView.start();

        micView = new ImageView(ctx);
        micView.setScaleType(ImageView.ScaleType.CENTER);
        micView.setColorFilter(0xFFFFFFFF);
        micView.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(28), 0x66000000));
        addView(micView, LayoutHelper.createFrame(28, 28, Gravity.TOP | Gravity.LEFT, 6, 6, 0, 0));
    }

    static boolean hasRemoteVideo(VoIPService service) {
        // 2 = remote video active
        return service != null && service.getRemoteVideoState() == 2;
    }

    void update() {
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null) {
            return;
        }
        TLRPC.User user = service.getUser();
        // Compared by reference, so the same user object is skipped; a null user keeps whatever
        // avatar and name were last set.
        if (user != null && user != shownUser) {
            shownUser = user;
            avatarView.setPeer(service.getAccount(), user);
            nameView.setText(UserObject.getUserName(user));
        }
        boolean hasVideo = hasRemoteVideo(service);
        // With video active and no frame yet, 500 ms after createdAt this is true and video is
        // shown. At 1300 ms with still no frame it is false, and the avatar returns until the
        // first frame renders.
        boolean holdForFirstFrame = hasVideo && !textureView.renderer.isFirstFrameRendered()
                && SystemClock.elapsedRealtime() - createdAt < FIRST_FRAME_WAIT_MS;
        setVideoShown(hasVideo && (textureView.renderer.isFirstFrameRendered() || holdForFirstFrame));
        micView.setImageResource(service.isMicMute() ? R.drawable.msg_voice_muted : R.drawable.msg_voice_unmuted);
        selfView.update();

        int state = service.getCallState();
        if (state == VoIPService.STATE_RECONNECTING) {
            statusView.setText(LocaleController.getString(R.string.VoipReconnecting));
            statusView.setVisibility(View.VISIBLE);
        } else if (state != VoIPService.STATE_ESTABLISHED) {
            statusView.setText(LocaleController.getString(R.string.VoipConnecting));
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
        }
    }

    /**
     * Only the avatar and name are toggled; textureView stays visible underneath in both cases.
     */
    private void setVideoShown(boolean show) {
        if (videoShown == show) {
            return;
        }
        videoShown = show;
        avatarView.setVisibility(show ? View.GONE : View.VISIBLE);
        nameView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Starts a fresh 1200 ms wait from now and re-applies the state at once, rather than on the
     * next update() call.
     */
    void restartFrameWait() {
        createdAt = SystemClock.elapsedRealtime();
        update();
    }

    void release() {
        selfView.stop();
        textureView.renderer.release();
    }
}

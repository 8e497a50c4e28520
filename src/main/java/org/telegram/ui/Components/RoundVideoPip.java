/*
 * Adapts round-video playback to a floating picture-in-picture session: the constructor registers
 * this instance with the coordinator, show() starts the window, and the session then calls back
 * into the PipContent methods. Every playback and security answer is read fresh from
 * MediaController's currently playing message, so no message is held here and each method copes
 * with nothing playing. The only kept state is the texture target, set by show() and cleared in
 * onDismissed().
 */
package org.telegram.ui.Components;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import org.telegram.messenger.DialogObject;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.utils.pip.PipContent;
import org.telegram.utils.pip.PipCoordinator;
import org.telegram.utils.pip.PipSession;
import org.telegram.utils.pip.PipTextureView;

/**
 * Owner of the PiP surface for round-video playback. A thin adapter:
 * its {@link PipSession} drives the floating window; this class supplies
 * the facts about round-video playback (status mapping over MediaController,
 * security over the playing message).
 */
public final class RoundVideoPip implements PipContent {

    /**
     * Obtained once at construction; close, setHidden, invalidate and getCurrentFrame all forward
     * to it.
     */
    private final PipSession session;

    /**
     * Null until show() runs and reset to null on dismissal, so getTarget returns null outside a
     * floating session.
     */
    private PipTextureView target;

    public RoundVideoPip() {
        session = PipCoordinator.getInstance().register(this);
    }

    /** Starts the floating window and returns its target. */
    public PipTextureView show(Activity activity, Bitmap startFrame) {
        target = session.startFloating(activity, startFrame, true);
        return target;
    }

    public PipTextureView getTarget() {
        return target;
    }

    public Bitmap getCurrentFrame() {
        return session.getFloatingFrame();
    }

    public void close() {
        session.dismiss();
    }

    public void setHidden(boolean hidden) {
        session.setFloatingHidden(hidden);
    }

    public void invalidate() {
        session.invalidate();
    }

    private static MessageObject getMessage() {
        return MediaController.getInstance().getPlayingMessageObject();
    }

    // === sources of truth ===

    @Override
    public boolean isSecure() {
        final MessageObject m = getMessage();
        if (m == null) return false;
        // A view-once round or a message flagged noforwards is secure whatever its dialog;
        // otherwise the encrypted-dialog and peer no-forwards checks decide.
        if (m.isRoundOnce() || m.messageOwner != null && m.messageOwner.noforwards) {
            return true;
        }
        final long dialogId = m.getDialogId();
        return DialogObject.isEncryptedDialog(dialogId)
                || MessagesController.getInstance(m.currentAccount).isPeerNoForwards(dialogId);
    }

    @Override
    public boolean isPlaying() {
        // With no playing message this reports false even though the paused flag alone would not
        // say so.
        return getMessage() != null && !MediaController.getInstance().isMessagePaused();
    }

    @Override
    public void play() {
        final MessageObject m = getMessage();
        if (m != null) MediaController.getInstance().playMessage(m);
    }

    @Override
    public void pause() {
        final MessageObject m = getMessage();
        if (m != null) MediaController.getInstance().pauseMessage(m);
    }

    // === bar controls (no timeline for round video) ===

    @Override
    public boolean hasPlaybackControls() {
        return false;
    }

    @Override
    public long getDuration() {
        final MessageObject m = getMessage();
        // Scales the message duration by 1000 into milliseconds, for example 12.5 gives 12500;
        // with no message it is 0.
        return m != null ? (long) (m.getDuration() * 1000.0) : 0;
    }

    @Override
    public long getCurrentPosition() {
        final MessageObject m = getMessage();
        // Multiplies the progress fraction by the duration in milliseconds, for example 0.4 of
        // 12500 gives 5000.
        return m != null ? (long) (m.audioProgress * m.getDuration() * 1000.0) : 0;
    }

    @Override
    public float getBufferedProgress() {
        return 0;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public void seekTo(long positionMs) {
        final MessageObject m = getMessage();
        final long duration = getDuration();
        // The duration check prevents a division by zero; for example 5000 of 12500 ms seeks to
        // progress 0.4.
        if (m != null && duration > 0) {
            MediaController.getInstance().seekToProgress(m, (float) positionMs / duration);
        }
    }

    // === navigation ===

    @Override
    public int getFloatingShape() {
        return 1;
    }

    @Override
    public void onExpandRequested() {
    }

    // === seams ===

    @Override
    public boolean needsPipOutsideApp() {
        return false;
    }

    @Override
    public boolean isOverlayAllowed() {
        return false;
    }

    @Override
    public boolean pausesWhenAppHidden() {
        return false;
    }

    @Override
    public void getPrimaryVideoRect(Rect outRect) {
        // No primary video geometry.
        outRect.setEmpty();
    }

    @Override
    public boolean isPrimaryVisible() {
        return false;
    }

    @Override
    public void releasePrimary(PipTextureView textureView) {
    }

    @Override
    public void restorePrimary(SurfaceTexture texture) {
        // No primary surface to hand the texture back to.
        texture.release();
    }

    @Override
    public void onDismissed() {
        // Cleared before MediaController is told, so getTarget never hands out a dismissed view;
        // the flag passed on records whether the user closed the window.
        target = null;
        MediaController.getInstance().onRoundPipDismissed(this, session.isDismissedByUser());
    }

    @Override
    public int getContentWidth() {
        // Equal width and height give the content a square aspect ratio.
        return 1;
    }

    @Override
    public int getContentHeight() {
        return 1;
    }

}

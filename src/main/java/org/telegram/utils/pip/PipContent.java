package org.telegram.utils.pip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.View;

import androidx.media3.common.Player;

import java.util.List;

import org.telegram.ui.Components.SeekSpeedDrawable;

/**
 * What a picture-in-picture session shows: the playback facts and the hand-over steps the
 * floating window (FloatingHost) and the system PiP (SystemHost) ask a content for.
 */
public interface PipContent {

    int getContentWidth();

    int getContentHeight();

    boolean isPlaying();

    void play();

    void pause();

    void seekTo(long positionMs);

    long getDuration();

    /**
     * Long.MIN_VALUE + 1 when the position is unknown.
     */
    long getCurrentPosition();

    float getBufferedProgress();

    boolean isCompleted();

    /**
     * Whether the content should stay visible after the user leaves the app.
     */
    boolean needsPipOutsideApp();

    boolean isPrimaryVisible();

    /**
     * The on-screen rect of the content's own (primary) video, in screen coordinates; empty if none.
     */
    void getPrimaryVideoRect(Rect outRect);

    /**
     * The primary gives up its output: frames go to the given view from now on.
     */
    void releasePrimary(PipTextureView textureView);

    /**
     * The surface comes back to the primary when the system PiP ends.
     */
    void restorePrimary(SurfaceTexture surfaceTexture);

    void onExpandRequested();

    void onDismissed();

    default int getPriority() {
        return 0;
    }

    default boolean hasPlaybackControls() {
        return true;
    }

    default boolean isSecure() {
        return false;
    }

    default boolean isOverlayAllowed() {
        return true;
    }

    default boolean pausesWhenAppHidden() {
        return true;
    }

    default boolean resumesWithApp() {
        return false;
    }

    default boolean canEnterWithoutUi() {
        return false;
    }

    /**
     * 0 is the rectangular window, 1 the round one.
     */
    default int getFloatingShape() {
        return 0;
    }

    default View getFloatingView() {
        return null;
    }

    default void getSystemActions(List<PipAction> out, int budget) {
    }

    default void onSystemAction(int actionId) {
    }

    default View createSystemView(Context context) {
        return null;
    }

    default void onSystemEnter(View systemView) {
    }

    default void onSystemEntered(View systemView) {
    }

    default void onSystemExit(View systemView) {
    }

    default void releaseSystemView(View systemView) {
    }

    default Player getMediaSessionPlayer() {
        return null;
    }

    default void drawFloatingOverlay(Canvas canvas, int width, int height) {
    }

    default boolean isRewinding() {
        return false;
    }

    default boolean startRewind(boolean forward, float x, SeekSpeedDrawable seekSpeedDrawable) {
        return false;
    }

    default void updateRewind(float x) {
    }

    default void cancelRewind() {
    }
}

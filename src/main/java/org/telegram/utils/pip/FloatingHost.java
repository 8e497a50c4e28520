/*
 * Shows a draggable, pinch-resizable floating picture-in-picture window for a session's content
 * and removes it again. The window is either an in-app window or a system overlay. show() works
 * out the starting rectangle from saved per-screen-size preferences, builds the view tree, inserts
 * the content's own view or a new PipTextureView, and adds the window. dismiss(),
 * removeForExpand() and detachForSystem() take the window down and hand the texture onward.
 * Touches enter through contentFrameLayout.dispatchTouchEvent, which feeds a scale detector and a
 * gesture detector; these drive the pipX/pipY springs, whose property setters write
 * windowLayoutParams and push them to the WindowManager. show() must run first, because it creates
 * the springs and views that every other method relies on.
 */
package org.telegram.utils.pip;

import static org.telegram.messenger.AndroidUtilities.cancelRunOnUIThread;
import static org.telegram.messenger.AndroidUtilities.checkDisplaySize;
import static org.telegram.messenger.AndroidUtilities.displaySize;
import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;
import static org.telegram.messenger.AndroidUtilities.removeFromParent;
import static org.telegram.messenger.AndroidUtilities.runOnUIThread;
import static org.telegram.messenger.AndroidUtilities.statusBarHeight;
import static org.telegram.ui.Components.LayoutHelper.MATCH_PARENT;
import static org.telegram.ui.Components.LayoutHelper.createFrame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.math.MathUtils;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.utils.ViewOutlineProviderImpl;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.GestureDetectorFixDoubleTap;
import org.telegram.ui.Components.SeekSpeedDrawable;
import org.telegram.ui.Components.SimpleFloatPropertyCompat;
import org.telegram.ui.Components.VideoForwardDrawable;

/**
 * One instance serves one floating presentation, and its shape (round or rectangular) is fixed
 * when it is constructed.
 */
final class FloatingHost {

    /**
     * Inner diameter of the round window. getRoundTargetRect adds ROUND_PADDING_DP on each side,
     * so the window is 120 + 2 * 3 = 126 dp square.
     */
    private static final float ROUND_SIZE_DP   = 120f;
    private static final float ROUND_PADDING_DP = 3f;
    private static final float ROUNDED_CORNERS_DP = 10f;
    /**
     * Margin that snapX and clampY keep between the window and the screen edges.
     */
    private static final float SIDE_PADDING_DP = 16f;
    /**
     * Lower bound of the pinch scale. The upper bound is maxScaleFactor, which is recomputed from
     * the display size.
     */
    private static final float MIN_SCALE_FACTOR = 0.75f;

    private final PipSession session;
    private final PipContent content;
    private final Activity activity;
    private final boolean isRound;

    /**
     * One params object is reused for the whole lifetime. Fields are changed in place and then
     * pushed with updateWindowLayout().
     */
    private final WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams();

    private ViewGroup contentView;
    private FrameLayout contentFrameLayout;
    /**
     * View supplied by the content, used instead of renderTarget. When it is non-null, show()
     * creates no texture view.
     */
    private View floatingView;
    /**
     * Texture view that is created only when the content supplies no view. Ownership is handed out
     * by detachForSystem, removeForExpand and finishDismiss, and each of them nulls this field
     * first.
     */
    private PipTextureView renderTarget;
    private ImageView placeholderView;
    private FrameLayout controlsView;
    private ImageView playPauseButton;
    private VideoProgressView videoProgressView;
    private RoundProgressView roundProgressView;
    private WindowManager windowManager;
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetectorFixDoubleTap gestureDetector;
    /**
     * Child of contentFrameLayout that accepted an ACTION_DOWN while the controls were shown. It
     * receives the rest of that gesture until up or cancel.
     */
    private View consumingChild;
    private ValueAnimator controlsAnimator;
    private AnimatorSet hideAnimator;

    /**
     * Guards addWindow and removeWindow so that repeated calls are no-ops.
     */
    private boolean isWindowAdded;
    /**
     * Records which window type was used when the window was added, so checkWindowType can detect
     * a change.
     */
    private boolean isOverlay;
    private boolean isSecure;
    private boolean isHidden;
    private boolean isDismissing;
    private boolean isSlidingOut;
    private boolean isScrolling;
    /**
     * Set when a pinch begins and cleared on finger up, so a drag cannot start partway through a
     * pinch gesture.
     */
    private boolean isScrollDisallowed;
    private boolean canLongClick;
    private boolean isShowingControls;
    /**
     * Makes the next play start from position 0 and the button show the replay icon. It is cleared
     * by togglePlayback or by invalidateState once content plays.
     */
    private boolean isVideoCompleted;
    /**
     * True while dismissControlsCallback is queued, so it can be cancelled or not queued twice.
     */
    private boolean postedDismissControls;

    /**
     * Multiplier applied to the suggested size. Round windows keep it at 1.
     */
    private float scaleFactor = 1f;
    private float maxScaleFactor = 1.4f;
    /**
     * Current content size in pixels. It is read by the window params, WindowRootView layout and
     * drawing, and the snap helpers.
     */
    private int pipWidth;
    private int pipHeight;
    /**
     * Top-left corner in window coordinates. pipY excludes statusBarHeight, which getRect and the
     * target-rect helpers add back for screen coordinates.
     */
    private float pipX;
    private float pipY;
    /**
     * Playback and buffer fractions in 0..1, drawn by VideoProgressView.
     */
    private float videoProgress;
    private float bufferProgress;
    private SpringAnimation pipXSpring;
    private SpringAnimation pipYSpring;

    private final VideoForwardDrawable videoForwardDrawable = new VideoForwardDrawable(false);
    private SeekSpeedDrawable seekSpeedDrawable;
    /**
     * Pointer position captured when the long-click timer is armed. onLongClick reads only the x
     * value.
     */
    private final float[] longClickStartPoint = new float[2];

    FloatingHost(PipSession session, Activity activity) {
        this.session  = session;
        this.content  = session.content;
        this.activity = activity;
        // shape 1 is the round (video message) shape
        this.isRound  = content.getFloatingShape() == 1;
    }

    /**
     * Lets other code recognise the root view of a window created here.
     */
    static boolean isWindowRoot(View candidate) {
        return candidate instanceof WindowRootView;
    }

    boolean isOverlay() {
        return isOverlay;
    }

    boolean hasFloatingView() {
        return floatingView != null;
    }

    /**
     * Round windows never use an overlay. Rectangular ones need both the content's consent and the
     * overlay permission; otherwise an application window tied to the activity is used.
     */
    private boolean shouldUseOverlay() {
        return !isRound && content.isOverlayAllowed() && PipEnvironment.canDrawOverlays(activity);
    }

    static float getCornerRadius() {
        return dp(ROUNDED_CORNERS_DP);
    }

    /**
     * Height-to-width ratio, falling back to 9/16 when either dimension is zero or negative. For
     * example, 1920x1080 gives 0.5625.
     */
    private static float getRatio(int contentWidth, int contentHeight) {
        return contentWidth > 0 && contentHeight > 0 ? (float) contentHeight / contentWidth : 9f / 16f;
    }

    /**
     * Tall content (ratio >= 1) gets 35% of the display's shorter side and wide content gets 60%.
     * With a shorter side of 1080: ratio 0.5625 gives 648 px, and ratio 1.78 gives 378 px.
     */
    private static int getSuggestedWidth(float ratio) {
        final float fraction = ratio >= 1f ? .35f : .6f;
        return (int) (Math.min(displaySize.x, displaySize.y) * fraction);
    }

    /**
     * The width is already truncated and the product is truncated again. For example, 648 * 0.5625
     * = 364.5 becomes 364.
     */
    private static int getSuggestedHeight(float ratio) {
        return (int) (getSuggestedWidth(ratio) * ratio);
    }

    private float getRatio() {
        return getRatio(content.getContentWidth(), content.getContentHeight());
    }

    private int getSuggestedWidth() {
        return getSuggestedWidth(getRatio());
    }

    private int getSuggestedHeight() {
        return getSuggestedHeight(getRatio());
    }

    private static float sidePadding() {
        return dp(SIDE_PADDING_DP);
    }

    /**
     * Snaps to the left or right margin depending on which half of the display the window's centre
     * is in. With display width 1080, width 400 and pipX 500, the centre is 700, which is >= 540,
     * so the result is 1080 - 400 - padding.
     */
    private static float snapX(float pipX, float pipWidth) {
        return pipX + pipWidth / 2f >= displaySize.x / 2f
                ? displaySize.x - pipWidth - sidePadding()
                : sidePadding();
    }

    /**
     * Keeps the window's top between the top margin and the bottom margin, both measured without
     * the status bar.
     */
    private static float clampY(float pipY, float pipHeight) {
        return MathUtils.clamp(pipY, sidePadding(), displaySize.y - pipHeight - sidePadding());
    }

    /**
     * Computes the rectangular window's landing rectangle in screen coordinates from the saved
     * config and display size alone, without an instance. A stored x or y of -1 means nothing was
     * saved; the defaults are the right edge and the top margin.
     */
    static void getTargetRect(int contentWidth, int contentHeight, RectF rect) {
        final float ratio = getRatio(contentWidth, contentHeight);
        final PipConfig config = PipConfig.get(false);
        final float scale = config.getScaleFactor();
        final float width = getSuggestedWidth(ratio) * scale;
        final float height = getSuggestedHeight(ratio) * scale;
        float pipX = config.getX();
        float pipY = config.getY();
        // A saved position still goes through snapX and clampY, so it lands against an edge and
        // inside the current bounds.
        pipX = pipX != -1 ? snapX(pipX, width) : displaySize.x - width - sidePadding();
        pipY = pipY != -1 ? clampY(pipY, height) : sidePadding();
        // Stored positions exclude the status bar, so it is added here to give screen coordinates.
        pipY += statusBarHeight;
        rect.set(pipX, pipY, pipX + width, pipY + height);
    }

    /**
     * Round variant with a fixed square size. When no y is saved, it defaults to just below the
     * action bar height plus the margin.
     */
    private static void getRoundTargetRect(RectF rect) {
        final float size = dp(ROUND_SIZE_DP + 2 * ROUND_PADDING_DP);
        final PipConfig config = PipConfig.get(true);
        float pipX = config.getX();
        float pipY = config.getY();
        pipX = pipX != -1 ? snapX(pipX, size) : displaySize.x - size - sidePadding();
        pipY = pipY != -1 ? clampY(pipY, size) : clampY(ActionBar.getCurrentActionBarHeight() + sidePadding(), size);
        pipY += statusBarHeight;
        rect.set(pipX, pipY, pipX + size, pipY + size);
    }

    private PipConfig config() {
        return PipConfig.get(isRound);
    }

    /**
     * Reports the window's actual on-screen position once it is attached. Before that, it falls
     * back to the stored fields plus the status bar offset.
     */
    void getRect(RectF rect) {
        if (contentView != null && contentView.isAttachedToWindow()) {
            final int[] tmp = new int[2];
            contentView.getLocationOnScreen(tmp);
            rect.set(tmp[0], tmp[1], tmp[0] + pipWidth, tmp[1] + pipHeight);
        } else {
            rect.set(pipX, pipY + statusBarHeight, pipX + pipWidth, pipY + statusBarHeight + pipHeight);
        }
    }

    /**
     * Order matters here. Size and springs come first because createViews' gesture listeners use
     * them, and the views come before addWindow because addWindow attaches contentView. Returns
     * null when the content supplied its own view.
     */
    PipTextureView show(Bitmap placeholder, boolean animated) {
        final RectF targetRect = new RectF();
        if (isRound) {
            getRoundTargetRect(targetRect);
            maxScaleFactor = 1f;
            scaleFactor = 1f;
        } else {
            getTargetRect(content.getContentWidth(), content.getContentHeight(), targetRect);
            scaleFactor = config().getScaleFactor();
            // Largest scale at which the width still fits the shorter side minus both margins.
            // With a shorter side of 1080, margins of 48 px each and a suggested width of 648:
            // (1080 - 96) / 648 ≈ 1.52.
            maxScaleFactor = (Math.min(displaySize.x, displaySize.y) - sidePadding() * 2f) / getSuggestedWidth();
        }
        pipWidth = (int) targetRect.width();
        pipHeight = (int) targetRect.height();
        pipX = targetRect.left;
        // Converts back from screen coordinates to the status-bar-free coordinates used by the
        // window params.
        pipY = targetRect.top - statusBarHeight;
        // A smaller play icon is used for tall content (ratio >= 1) than for wide content.
        videoForwardDrawable.setPlayScaleFactor(getRatio() < 1f ? .6f : .45f);
        createSprings();

        createViews();

        floatingView = content.getFloatingView();
        if (floatingView != null) {
            // A view can have only one parent, so it is taken out of its previous container first.
            removeFromParent(floatingView);
            // Index 0 keeps the content under the placeholder and the controls, and onDown skips
            // that index when offering touches to children.
            contentFrameLayout.addView(floatingView, 0, createFrame(MATCH_PARENT, MATCH_PARENT));
        } else {
            renderTarget = new PipTextureView(activity);
            if (isRound) {
                // The round texture is drawn slightly larger than its frame, and the oval outline
                // clips the excess.
                renderTarget.setScaleX(1.0166667f);
                renderTarget.setScaleY(1.0166667f);
            }
            contentFrameLayout.addView(renderTarget, 0, createFrame(MATCH_PARENT, MATCH_PARENT));
        }

        // The placeholder is used only on the texture path. The first-frame callback hides it, and
        // runOnUIThread makes sure the view change happens on the UI thread.
        if (placeholder != null && renderTarget != null) {
            placeholderView.setImageBitmap(placeholder);
            placeholderView.setVisibility(View.VISIBLE);
            renderTarget.setFirstFrameCallback(() -> runOnUIThread(this::hidePlaceholder));
        }

        addWindow();

        // The window grows from 10% scale and fades in over 250 ms.
        if (animated) {
            contentView.setAlpha(0f);
            contentView.setScaleX(.1f);
            contentView.setScaleY(.1f);

            final AnimatorSet set = new AnimatorSet();
            set.setDuration(250);
            set.setInterpolator(CubicBezierInterpolator.DEFAULT);
            set.playTogether(
                ObjectAnimator.ofFloat(contentView, View.ALPHA, 1f),
                ObjectAnimator.ofFloat(contentView, View.SCALE_X, 1f),
                ObjectAnimator.ofFloat(contentView, View.SCALE_Y, 1f)
            );
            set.start();
        }

        // Brings the play button, progress and secure flag in line with the current playback
        // state.
        invalidateState();
        return renderTarget;
    }

    /**
     * Copies the current texture frame into the placeholder so a still image stays visible. The
     * first-frame callback is cleared so the placeholder stays until onAppShown re-arms it.
     * Failures are only logged.
     */
    void onAppHidden() {
        if (renderTarget != null && placeholderView != null && renderTarget.isAvailable()) {
            try {
                final Bitmap bitmap = renderTarget.getBitmap();
                if (bitmap != null) {
                    placeholderView.setImageBitmap(bitmap);
                    placeholderView.setVisibility(View.VISIBLE);
                    renderTarget.setFirstFrameCallback(null);
                }
            } catch (Throwable e) {
                FileLog.e(e);
            }
        }
    }

    /**
     * The work is posted to the texture's queue. The identity check skips it if the texture was
     * detached or replaced in the meantime.
     */
    void onAppShown() {
        final PipTextureView textureView = renderTarget;
        if (textureView == null) return;
        textureView.post(() -> {
            if (renderTarget != textureView) return;
            // The callback is re-armed only if onAppHidden left the placeholder showing, so the
            // next rendered frame removes it.
            if (placeholderView != null && placeholderView.getVisibility() == View.VISIBLE) {
                textureView.setFirstFrameCallback(() -> runOnUIThread(this::hidePlaceholder));
            }

            // If the content resumes with the app, playback restarts. A paused player is instead
            // sent a seek to its own current position.
            if (content.resumesWithApp()) {
                content.play();
            } else if (!content.isPlaying()) {
                content.seekTo(content.getCurrentPosition());
            }
        });
    }

    /**
     * Prefers the placeholder bitmap and returns a copy, so the caller's bitmap is separate from
     * the one hidePlaceholder drops. Otherwise it reads the texture, and returns null when neither
     * is available or an error is thrown.
     */
    Bitmap getCurrentFrame() {
        try {
            if (placeholderView != null && placeholderView.getVisibility() == View.VISIBLE &&
                    placeholderView.getDrawable() instanceof BitmapDrawable) {
                final Bitmap bitmap = ((BitmapDrawable) placeholderView.getDrawable()).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    // getConfig() can be null for some bitmaps, so ARGB_8888 is used as the
                    // fallback copy format.
                    return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
                }
            }
            if (renderTarget != null && renderTarget.isAvailable()) {
                return renderTarget.getBitmap();
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
        return null;
    }

    private void hidePlaceholder() {
        if (placeholderView != null) {
            placeholderView.setVisibility(View.GONE);
            // Dropping the drawable releases the view's reference to the bitmap.
            placeholderView.setImageDrawable(null);
        }
    }

    /**
     * Hands the texture view to system picture-in-picture. The field is nulled first so later
     * calls here leave it alone. floatingView, the views and the springs are kept, which lets
     * attachAfterSystem restore the window.
     */
    PipTextureView detachForSystem() {
        final PipTextureView textureView = renderTarget;
        renderTarget = null;
        cancelGestures();
        removeWindow();
        if (textureView != null) {
            removeFromParent(textureView);
        }
        return textureView;
    }

    /**
     * Requires that show() has already built contentFrameLayout. Re-inserting at index 0 restores
     * the layering that show() created.
     */
    void attachAfterSystem(PipTextureView textureView) {
        renderTarget = textureView;
        removeFromParent(textureView);
        contentFrameLayout.addView(textureView, 0, createFrame(MATCH_PARENT, MATCH_PARENT));
        addWindow();
        invalidateState();
    }

    /**
     * isDismissing is set at once so touches and configuration changes are ignored during the 100
     * ms delay. The surface texture is taken from the view and passed to transfer, or null is
     * passed when floatingView was used instead.
     */
    void removeForExpand(Utilities.Callback<SurfaceTexture> transfer) {
        isDismissing = true;
        cancelGestures();
        runOnUIThread(() -> {
            removeWindow();
            SurfaceTexture surfaceTexture = null;
            final PipTextureView textureView = renderTarget;
            renderTarget = null;
            if (textureView != null) {
                removeFromParent(textureView);
                surfaceTexture = textureView.takeSurfaceTexture();
            }
            transfer.run(surfaceTexture);
        }, 100);
    }

    void dismiss(boolean animated, Runnable onReleased) {
        // Repeat calls return here, so onReleased runs at most once for each dismiss.
        if (isDismissing) return;
        isDismissing = true;
        cancelGestures();

        // Cancelled springs still fire their end listeners, which save the current position.
        if (pipXSpring != null) {
            pipXSpring.cancel();
            pipYSpring.cancel();
        }

        // Without an attached window there is nothing to animate, so the window is released at
        // once.
        if (!animated || !isWindowAdded) {
            finishDismiss(onReleased);
            return;
        }

        // Mirror of the entrance animation: it shrinks to 10% and fades out over 250 ms, then
        // releases the window.
        final AnimatorSet set = new AnimatorSet();
        set.setDuration(250);
        set.setInterpolator(CubicBezierInterpolator.DEFAULT);
        set.playTogether(
            ObjectAnimator.ofFloat(contentView, View.ALPHA, 0f),
            ObjectAnimator.ofFloat(contentView, View.SCALE_X, .1f),
            ObjectAnimator.ofFloat(contentView, View.SCALE_Y, .1f)
        );
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finishDismiss(onReleased);
            }
        });
        set.start();
    }

    /**
     * onReleased runs after the views are detached and before the surface texture is released, so
     * the callback still sees a live texture.
     */
    private void finishDismiss(Runnable onReleased) {
        removeWindow();

        final PipTextureView textureView = renderTarget;
        renderTarget = null;
        if (textureView != null) {
            removeFromParent(textureView);
        }
        if (floatingView != null) {
            removeFromParent(floatingView);
            floatingView = null;
        }

        onReleased.run();
        if (textureView != null) {
            textureView.releaseSurfaceTexture();
        }
    }

    /**
     * Stops everything tied to the current interaction: the controls fade, the auto-hide and
     * progress timers, the long click, round-progress polling and any rewind. The position springs
     * are not touched.
     */
    private void cancelGestures() {
        if (controlsAnimator != null) controlsAnimator.cancel();
        if (postedDismissControls) {
            cancelRunOnUIThread(dismissControlsCallback);
            postedDismissControls = false;
        }
        cancelRunOnUIThread(progressRunnable);
        cancelRunOnUIThread(longClickCallback);
        if (roundProgressView != null) {
            roundProgressView.removeCallbacks(roundProgressView.pollRunnable);
        }
        canLongClick = false;
        isScrolling = false;
        consumingChild = null;
        content.cancelRewind();
    }

    /**
     * Overlay windows are added through the application context's WindowManager and in-app windows
     * through the activity's. LEFT|TOP gravity makes x and y offsets from the top-left corner. If
     * addView fails, the error is logged and isWindowAdded stays false.
     */
    private void addWindow() {
        if (isWindowAdded) return;

        windowManager = (WindowManager) ((isOverlay = shouldUseOverlay())
                ? ApplicationLoader.applicationContext : activity).getSystemService(Context.WINDOW_SERVICE);
        // Explicitly clears token on the reused params before they are handed to addView.
        windowLayoutParams.token = null;
        windowLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowLayoutParams.format = PixelFormat.TRANSLUCENT;
        windowLayoutParams.type = isOverlay
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_APPLICATION;
        // Cached so updateSecureFlag can tell when the content's secure state changes.
        isSecure = content.isSecure();
        windowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        if (isSecure) {
            windowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_SECURE;
        }
        windowLayoutParams.dimAmount = 0f;
        windowLayoutParams.width = pipWidth;
        windowLayoutParams.height = pipHeight;
        windowLayoutParams.x = (int) pipX;
        windowLayoutParams.y = (int) pipY;
        try {
            AndroidUtilities.setPreferredMaxRefreshRate(windowManager, contentView, windowLayoutParams);
            windowManager.addView(contentView, windowLayoutParams);
            isWindowAdded = true;
            PipCoordinator.log("floating window added, overlay=" + isOverlay);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * The flag is cleared before removal, so a failed removal is logged and not retried.
     * removeViewImmediate removes the view synchronously.
     */
    private void removeWindow() {
        if (!isWindowAdded) return;
        isWindowAdded = false;
        try {
            windowManager.removeViewImmediate(contentView);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * An IllegalArgumentException here means the WindowManager rejected the update. The springs
     * are then stopped so they stop pushing frames.
     */
    private void updateWindowLayout() {
        if (!isWindowAdded) return;
        try {
            windowManager.updateViewLayout(contentView, windowLayoutParams);
        } catch (IllegalArgumentException ignored) {
            if (pipXSpring != null) {
                pipXSpring.cancel();
                pipYSpring.cancel();
            }
        }
    }

    /**
     * Toggles FLAG_SECURE only when the content's secure state differs from the cached one. This
     * method is called from invalidateState and, at most every 500 ms, from RoundProgressView.
     */
    private void updateSecureFlag() {
        if (!isWindowAdded) return;
        final boolean isSecure = content.isSecure();
        if (isSecure != this.isSecure) {
            this.isSecure = !this.isSecure;
            if (isSecure) {
                windowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_SECURE;
            } else {
                windowLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_SECURE;
            }
            updateWindowLayout();
        }
    }

    /**
     * Rebuilds the window when overlay eligibility changed since it was added, for example after
     * the overlay permission is granted or revoked.
     */
    void checkWindowType() {
        if (isWindowAdded && !isDismissing && shouldUseOverlay() != isOverlay) {
            removeWindow();
            addWindow();
        }
    }

    /**
     * The display size is refreshed first because every size and snap helper reads it.
     */
    void onConfigurationChanged() {
        if (contentView == null || isDismissing) return;

        checkDisplaySize(activity, activity.getResources().getConfiguration());
        // Preferences are keyed by display size, so the cached configs are dropped and the next
        // config() opens the file for the new size.
        PipConfig.reset();

        if (isRound) {
            maxScaleFactor = 1f;
        } else {
            maxScaleFactor = (Math.min(displaySize.x, displaySize.y) - sidePadding() * 2f) / getSuggestedWidth();
        }

        // Round windows keep their size, while rectangular ones are recomputed from the new
        // suggested size and the current scaleFactor.
        final int width = isRound ? pipWidth : (int) (getSuggestedWidth() * scaleFactor);
        final int height = isRound ? pipHeight : (int) (getSuggestedHeight() * scaleFactor);
        if (pipWidth != width || pipHeight != height) {
            windowLayoutParams.width = pipWidth = width;
            windowLayoutParams.height = pipHeight = height;
            updateWindowLayout();
        }

        // Re-snaps from the current position using the springs, whose end listeners save the
        // result into the new size's config.
        pipXSpring.setStartValue(pipX).getSpring().setFinalPosition(snapX(pipX, pipWidth));
        pipXSpring.start();
        pipYSpring.setStartValue(pipY).getSpring().setFinalPosition(clampY(pipY, pipHeight));
        pipYSpring.start();
    }

    /**
     * Called by other code whenever playback state changes, and after show and attach.
     */
    void invalidateState() {
        if (content.isPlaying()) {
            isVideoCompleted = false;
        }
        updateSecureFlag();
        updatePlayButton();
        updateProgress();
        if (roundProgressView != null) {
            roundProgressView.invalidate();
        }
    }

    /**
     * Does nothing if the state is unchanged or the views were never built. While hidden,
     * dispatchTouchEvent rejects every touch. The previous animator is cancelled so a reversal
     * starts from the current values.
     */
    void setHidden(boolean hidden) {
        if (isHidden == hidden || contentView == null) return;
        isHidden = hidden;
        if (hidden) {
            cancelGestures();
        }
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        hideAnimator = new AnimatorSet();
        hideAnimator.setDuration(150);
        hideAnimator.setInterpolator(CubicBezierInterpolator.DEFAULT);
        hideAnimator.playTogether(
            ObjectAnimator.ofFloat(contentView, View.ALPHA, hidden ? 0f : 1f),
            ObjectAnimator.ofFloat(contentView, View.SCALE_X, hidden ? .8f : 1f),
            ObjectAnimator.ofFloat(contentView, View.SCALE_Y, hidden ? .8f : 1f)
        );
        hideAnimator.start();
    }

    /**
     * Number of pixels the window extends past the left or right screen edge, or 0 if it is fully
     * inside. With display width 1080, width 378 and pipX 900, the right edge is 1278, so the
     * overflow is 198.
     */
    private float getSideOverflow() {
        return Math.max(Math.max(0, -pipX), (pipX + pipWidth) - displaySize.x);
    }

    private void updateRoundDragAlpha() {
        // Alpha falls linearly from 1 to 0.5 as the overflow reaches half the width. With width
        // 378 and overflow 95, progress is about 0.5, so alpha is about 0.75.
        final float progress = MathUtils.clamp(getSideOverflow() / (pipWidth / 2f), 0f, 1f);
        contentView.setAlpha(1f - .5f * progress);
    }

    /**
     * isSlidingOut blocks further touches, and the springs are cancelled so they do not fight the
     * animator. The window slides fully off-screen on the side nearest its centre and fades from
     * its current alpha, then the session is dismissed.
     */
    private void slideOutAndDismiss() {
        isSlidingOut = true;
        cancelGestures();
        pipXSpring.cancel();
        pipYSpring.cancel();
        final boolean toLeft = pipX + pipWidth / 2f < displaySize.x / 2f;
        final float fromX = pipX, toX = toLeft ? -pipWidth : displaySize.x;
        final ValueAnimator animator = ValueAnimator.ofFloat(fromX, toX);
        final float startAlpha = contentView.getAlpha();
        animator.addUpdateListener(a -> {
            pipX = (float) a.getAnimatedValue();
            windowLayoutParams.x = (int) pipX;
            contentView.setAlpha(startAlpha * (1f - a.getAnimatedFraction()));
            updateWindowLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                session.dismissByUser(false);
            }
        });
        animator.setDuration(150);
        animator.setInterpolator(CubicBezierInterpolator.DEFAULT);
        animator.start();
    }

    /**
     * After completion the content is rewound to 0 before it plays. The coordinator is notified so
     * system-level state follows.
     */
    private void togglePlayback() {
        if (content.isPlaying()) {
            content.pause();
        } else {
            if (isVideoCompleted) {
                content.seekTo(0);
                isVideoCompleted = false;
            }
            content.play();
        }
        invalidateState();
        session.coordinator.invalidateSystem();
    }

    /**
     * Applies only to the rectangular window, since videoProgressView is null for round ones. The
     * bars reset to 0 and the controls are shown with any auto-hide cancelled, so they stay
     * visible until tapped.
     */
    void onVideoCompleted() {
        if (videoProgressView == null) return;
        isVideoCompleted = true;
        videoProgress = 0f;
        bufferProgress = 0f;
        videoProgressView.invalidate();
        updatePlayButton();
        if (!isShowingControls) {
            isShowingControls = true;
            toggleControls(true);
            cancelRunOnUIThread(dismissControlsCallback);
            postedDismissControls = false;
        }
    }

    /**
     * Continuous, non-one-shot indicator shown on the left side when rewinding backwards.
     */
    void onRewindStart(boolean forward) {
        videoForwardDrawable.setOneShootAnimation(false);
        videoForwardDrawable.setLeftSide(!forward);
        videoForwardDrawable.setShowing(true);
        invalidateControls();
    }

    /**
     * Resets the forward drawable's accumulated time. The progress bar moves only when hasMinimal
     * is true.
     */
    void onRewindProgress(float progress, boolean hasMinimal) {
        videoForwardDrawable.setTime(0);
        if (hasMinimal) {
            videoProgress = progress;
            invalidateControls();
        }
    }

    void onRewindCanceled() {
        videoForwardDrawable.setShowing(false);
    }

    private void invalidateControls() {
        if (videoProgressView != null) videoProgressView.invalidate();
        if (controlsView != null) controlsView.invalidate();
    }

    /**
     * Restarts the 500 ms progress polling loop whenever playback is running, and picks the pause,
     * replay or play icon.
     */
    private void updatePlayButton() {
        if (playPauseButton == null) return;
        cancelRunOnUIThread(progressRunnable);
        if (content.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.pip_pause_large);
            runOnUIThread(progressRunnable, 500);
        } else if (isVideoCompleted) {
            playPauseButton.setImageResource(R.drawable.pip_replay_large);
        } else {
            playPauseButton.setImageResource(R.drawable.pip_play_large);
        }
    }

    /**
     * Progress is frozen after completion so the bar stays at 0. The buffer fraction only grows
     * until onVideoCompleted resets it. A zero duration leaves the last progress value unchanged.
     */
    private void updateProgress() {
        if (videoProgressView == null || isVideoCompleted) return;
        final long duration = content.getDuration();
        if (duration > 0) {
            videoProgress = (float) content.getCurrentPosition() / duration;
        }
        bufferProgress = Math.max(bufferProgress, content.getBufferedProgress());
        videoProgressView.invalidate();
    }

    /**
     * controlsAnimator is non-null while running, and onSingleTapConfirmed and onScroll test it.
     * The animation always starts from 0 or 1, not from the current alpha.
     */
    private void toggleControls(boolean show) {
        if (controlsView == null) return;
        controlsAnimator = ValueAnimator.ofFloat(show ? 0f : 1f, show ? 1f : 0f).setDuration(200);
        controlsAnimator.setInterpolator(CubicBezierInterpolator.DEFAULT);
        controlsAnimator.addUpdateListener(a -> controlsView.setAlpha((float) a.getAnimatedValue()));
        controlsAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                controlsAnimator = null;
            }
        });
        controlsAnimator.start();
    }

    /**
     * Does nothing if the controls are already shown, so it never extends an existing auto-hide
     * timer.
     */
    private void showControlsTemporarily(long timeoutMs) {
        if (isShowingControls) return;
        isShowingControls = true;
        toggleControls(true);
        if (!postedDismissControls) {
            postedDismissControls = true;
            runOnUIThread(dismissControlsCallback, timeoutMs);
        }
    }

    /**
     * Seeking needs playback controls, a known position and at least 15 s of duration.
     */
    private boolean canSeek() {
        if (!content.hasPlaybackControls()) return false;
        final long position = content.getCurrentPosition();
        final long duration = content.getDuration();
        // Long.MIN_VALUE + 1 marks an unknown position
        return position != Long.MIN_VALUE + 1 && duration >= 15_000;
    }

    /**
     * Seek gestures are blocked while dismissing, after completion, while dragging or pinching, or
     * once the long-click has been cancelled.
     */
    private boolean canHandleSeekGestures() {
        return !isDismissing && !isVideoCompleted && !isScrolling &&
                !scaleGestureDetector.isInProgress() && canLongClick;
    }

    /**
     * Runs 500 ms after a single-finger down. A press on the right half of the width rewinds
     * forward and one on the left half rewinds backward.
     */
    private void onLongClick() {
        if (!canHandleSeekGestures() || !canSeek()) return;
        final float x = longClickStartPoint[0];
        final boolean forward = x >= pipWidth * .5f;
        if (content.startRewind(forward, x, seekSpeedDrawable)) {
            showControlsTemporarily(1500);
        }
    }

    /**
     * Jumps 10 s forward or back, clamped to [0, duration]. At 500 ms going back, pos is -9500, so
     * the tap is consumed without a seek. At 3000 ms, pos is -7000, which is clamped to 0.
     */
    private boolean onDoubleTapSeek(MotionEvent e) {
        if (!canHandleSeekGestures() || !canSeek()) return false;
        final boolean forward = e.getX() >= pipWidth * .5f;
        final long duration = content.getDuration();
        final long currentPos = content.getCurrentPosition();
        final long seek = forward ? 10_000 : -10_000;
        long pos = currentPos + seek;
        if (pos > duration) {
            pos = duration;
        } else if (pos < 0) {
            if (pos < -9000) return true;
            pos = 0;
        }
        // Already at the boundary, so the tap is not consumed.
        if (currentPos == pos) return false;

        videoForwardDrawable.setOneShootAnimation(true);
        videoForwardDrawable.setLeftSide(!forward);
        videoForwardDrawable.addTime(10_000);
        content.seekTo(pos);
        onRewindProgress(pos / (float) duration, true);
        showControlsTemporarily(2500);
        return true;
    }

    /**
     * Both springs share damping and stiffness. Their end listeners, which also run on cancel,
     * save the status-bar-free position to the config and notify the coordinator.
     */
    private void createSprings() {
        pipXSpring = new SpringAnimation(this, PIP_X_PROPERTY)
                .setSpring(new SpringForce().setDampingRatio(.75f).setStiffness(650))
                .addEndListener((dg, canceled, value, velocity) -> {
                    config().setX(value);
                    session.coordinator.invalidateSystem();
                });
        pipYSpring = new SpringAnimation(this, PIP_Y_PROPERTY)
                .setSpring(new SpringForce().setDampingRatio(.75f).setStiffness(650))
                .addEndListener((dg, canceled, value, velocity) -> {
                    config().setY(value);
                    session.coordinator.invalidateSystem();
                });
    }

    private void createViews() {
        final int touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        scaleGestureDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Pinch steps multiply together. For example, 1.2 * 1.1 = 1.32, which is then
                // clamped to [0.75, maxScaleFactor].
                scaleFactor *= detector.getScaleFactor();
                scaleFactor = MathUtils.clamp(scaleFactor, MIN_SCALE_FACTOR, maxScaleFactor);
                pipWidth = (int) (getSuggestedWidth() * scaleFactor);
                pipHeight = (int) (getSuggestedHeight() * scaleFactor);
                // Invalidate and relayout are queued through runOnUIThread. Until that pass runs,
                // WindowRootView.draw scales the old layout to the new size.
                runOnUIThread(() -> {
                    contentView.invalidate();
                    contentFrameLayout.requestLayout();
                });
                // Snaps toward the side of the pinch focus. A running spring only gets a new
                // target, so its current motion continues.
                final float snapX = detector.getFocusX() >= displaySize.x / 2f
                        ? displaySize.x - pipWidth - sidePadding()
                        : sidePadding();
                if (!pipXSpring.isRunning()) {
                    pipXSpring.setStartValue(pipX).getSpring().setFinalPosition(snapX);
                } else {
                    pipXSpring.getSpring().setFinalPosition(snapX);
                }
                pipXSpring.start();
                // Aims to centre the window vertically on the focus point.
                final float snapY = clampY(detector.getFocusY() - pipHeight / 2f, pipHeight);
                if (!pipYSpring.isRunning()) {
                    pipYSpring.setStartValue(pipY).getSpring().setFinalPosition(snapY);
                } else {
                    pipYSpring.getSpring().setFinalPosition(snapY);
                }
                pipYSpring.start();
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // A pinch cancels any drag, long click or rewind that was in progress.
                if (isScrolling) {
                    isScrolling = false;
                    canLongClick = false;
                    content.cancelRewind();
                    cancelRunOnUIThread(longClickCallback);
                }
                isScrollDisallowed = true;
                // For the whole pinch the window is enlarged to its maximum size, and the content
                // grows inside it without window resizes on each step.
                windowLayoutParams.width = (int) (getSuggestedWidth() * maxScaleFactor);
                windowLayoutParams.height = (int) (getSuggestedHeight() * maxScaleFactor);
                updateWindowLayout();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // The scale is saved at once. The window shrinks to the final size only after both
                // springs have stopped.
                config().setScaleFactor(scaleFactor);
                if (!pipXSpring.isRunning() && !pipYSpring.isRunning()) {
                    updateLayout();
                    return;
                }

                final List<SpringAnimation> list = new ArrayList<>();
                // Each listener removes itself after firing. Springs already at rest are added to
                // the list up front, so the layout update runs when the list holds both.
                final DynamicAnimation.OnAnimationEndListener listener = new DynamicAnimation.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                        animation.removeEndListener(this);
                        list.add((SpringAnimation) animation);
                        if (list.size() == 2) {
                            updateLayout();
                        }
                    }
                };

                if (!pipXSpring.isRunning()) list.add(pipXSpring);
                else pipXSpring.addEndListener(listener);

                if (!pipYSpring.isRunning()) list.add(pipYSpring);
                else pipYSpring.addEndListener(listener);
            }

            // Shrinks the window from its pinch-time maximum back to the final scaled size.
            private void updateLayout() {
                pipWidth = windowLayoutParams.width = (int) (getSuggestedWidth() * scaleFactor);
                pipHeight = windowLayoutParams.height = (int) (getSuggestedHeight() * scaleFactor);
                updateWindowLayout();
                session.coordinator.invalidateSystem();
            }
        });
        // Quick scale and stylus scale are disabled, so double taps are not read as the start of a
        // scale gesture.
        scaleGestureDetector.setQuickScaleEnabled(false);
        scaleGestureDetector.setStylusScaleEnabled(false);

        gestureDetector = new GestureDetectorFixDoubleTap(activity, new GestureDetectorFixDoubleTap.OnGestureListener() {
            private float startPipX, startPipY;

            @Override
            public boolean onDown(MotionEvent e) {
                if (isShowingControls) {
                    for (int a = 1; a < contentFrameLayout.getChildCount(); ++a) {
                        final View child = contentFrameLayout.getChildAt(a);
                        if (child.dispatchTouchEvent(e)) {
                            consumingChild = child;
                            return true;
                        }
                    }
                }
                // The drag origin is recorded, and onScroll measures raw deltas from it.
                startPipX = pipX;
                startPipY = pipY;
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The round window has no controls, so a tap toggles playback.
                if (isRound) {
                    togglePlayback();
                    return true;
                }
                // Taps are ignored while the controls are fading, so alpha and state stay
                // consistent.
                if (controlsAnimator != null) return true;
                if (postedDismissControls) {
                    cancelRunOnUIThread(dismissControlsCallback);
                    postedDismissControls = false;
                }
                isShowingControls ^= true;
                toggleControls(isShowingControls);
                if (isShowingControls) {
                    runOnUIThread(dismissControlsCallback, 2500);
                    postedDismissControls = true;
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return onDoubleTapSeek(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // When a double tap is impossible, the single tap is handled at once instead of
                // waiting for confirmation.
                if (!hasDoubleTap(e)) return onSingleTapConfirmed(e);
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean hasDoubleTap(MotionEvent e) {
                // Double-tap seeking exists only for rectangular windows that can currently seek.
                return !isRound && !isDismissing && !isVideoCompleted && canSeek();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A round window that is dragged partly off-screen and flung faster than 800 dp/s
                // toward the side it sits on is dismissed by sliding out.
                if (isRound && isScrolling && getSideOverflow() > 0f &&
                        Math.abs(velocityX) > dp(800) &&
                        (velocityX < 0) == (pipX + pipWidth / 2f < displaySize.x / 2f)) {
                    slideOutAndDismiss();
                    return true;
                }
                if (!isScrolling || isScrollDisallowed) return false;
                // The landing point is projected from velocity before snapping. With velocityX
                // 2100, the target is pipX + 300, and the Y projection divides by 10.
                pipXSpring.setStartVelocity(velocityX).setStartValue(pipX)
                        .getSpring().setFinalPosition(snapX(pipX + velocityX / 7f, pipWidth));
                pipXSpring.start();
                pipYSpring.setStartVelocity(velocityY).setStartValue(pipY)
                        .getSpring().setFinalPosition(clampY(pipY + velocityY / 10f, pipHeight));
                pipYSpring.start();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A drag starts once one step exceeds the touch slop. It cancels the springs, any
                // long click and any rewind.
                if (!isScrolling && controlsAnimator == null && !isScrollDisallowed &&
                        (Math.abs(distanceX) >= touchSlop || Math.abs(distanceY) >= touchSlop)) {
                    isScrolling = true;
                    pipXSpring.cancel();
                    pipYSpring.cancel();
                    canLongClick = false;
                    content.cancelRewind();
                    cancelRunOnUIThread(longClickCallback);
                }
                if (isScrolling && e1 != null) {
                    // Positions come from raw screen deltas against the start point, so moving the
                    // window under the finger does not distort them.
                    final float toX = startPipX + e2.getRawX() - e1.getRawX();
                    pipY = startPipY + e2.getRawY() - e1.getRawY();
                    // If a spring is still moving X, only its target follows the finger.
                    if (pipXSpring.isRunning()) {
                        pipXSpring.getSpring().setFinalPosition(toX);
                    } else {
                        windowLayoutParams.x = (int) (pipX = toX);
                    }
                    windowLayoutParams.y = (int) pipY;
                    updateWindowLayout();
                    if (isRound) {
                        updateRoundDragAlpha();
                    }
                }
                return true;
            }
        });

        // Routes each touch in turn through long-click tracking, rewind updates, the consuming
        // child, the scale detector and the gesture detector, then handles release.
        contentFrameLayout = new FrameLayout(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // All touches are refused while dismissing, sliding out or hidden.
                if (isDismissing || isSlidingOut || isHidden) return false;

                final int action = ev.getActionMasked();
                // One finger arms the 500 ms long click. A second pointer cancels it along with
                // any rewind.
                if (!isRound && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)) {
                    if (ev.getPointerCount() == 1) {
                        canLongClick = true;
                        longClickStartPoint[0] = ev.getX();
                        longClickStartPoint[1] = ev.getY();
                        runOnUIThread(longClickCallback, 500);
                    } else {
                        canLongClick = false;
                        content.cancelRewind();
                        cancelRunOnUIThread(longClickCallback);
                    }
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ||
                        action == MotionEvent.ACTION_POINTER_UP) {
                    canLongClick = false;
                    content.cancelRewind();
                    cancelRunOnUIThread(longClickCallback);
                } else if (action == MotionEvent.ACTION_MOVE && content.isRewinding()) {
                    // During a rewind, finger movement adjusts the rewind through its x position.
                    content.updateRewind(ev.getX());
                }

                if (consumingChild != null) {
                    // The copy is shifted into the child's coordinates and recycled after use. The
                    // child is released on up or cancel.
                    final MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.offsetLocation(-consumingChild.getX(), -consumingChild.getY());
                    final boolean processed = consumingChild.dispatchTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ||
                            action == MotionEvent.ACTION_POINTER_UP) {
                        consumingChild = null;
                    }
                    if (processed) return true;
                }

                boolean scaleProcessed = false;
                if (!isRound) {
                    final MotionEvent offsetEvent = MotionEvent.obtain(ev);
                    // The scale detector gets raw screen coordinates because the window itself
                    // moves during the gesture, which would shift view-local coordinates.
                    offsetEvent.offsetLocation(ev.getRawX() - ev.getX(), ev.getRawY() - ev.getY());
                    scaleProcessed = scaleGestureDetector.onTouchEvent(offsetEvent);
                    offsetEvent.recycle();
                }
                // The gesture detector is skipped while a pinch is in progress.
                final boolean gestureProcessed = !scaleGestureDetector.isInProgress() &&
                        gestureDetector.onTouchEvent(ev);
                // The gesture detector may have started a slide-out through onFling, and that
                // takes over from the release handling.
                if (isSlidingOut) return true;
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ||
                        action == MotionEvent.ACTION_POINTER_UP) {
                    isScrolling = false;
                    isScrollDisallowed = false;
                    if (isRound) {
                        // On release, a round window more than a quarter of its width off-screen
                        // is dismissed. Otherwise its drag-faded alpha is restored.
                        final float overflow = getSideOverflow(), threshold = pipWidth / 4f;
                        if (overflow > threshold) {
                            slideOutAndDismiss();
                            return true;
                        }
                        if (contentView.getAlpha() != 1f) {
                            contentView.animate().alpha(1f).setDuration(150).start();
                        }
                    }
                    // After release the window snaps to an edge, unless a fling already set that
                    // spring moving.
                    if (!pipXSpring.isRunning()) {
                        pipXSpring.setStartValue(pipX).getSpring()
                                .setFinalPosition(snapX(pipX, pipWidth));
                        pipXSpring.start();
                    }
                    if (!pipYSpring.isRunning()) {
                        pipYSpring.setStartValue(pipY).getSpring()
                                .setFinalPosition(clampY(pipY, pipHeight));
                        pipYSpring.start();
                    }
                }
                return scaleProcessed || gestureProcessed;
            }
        };
        // WindowRootView is the view added to the WindowManager, and it holds contentFrameLayout.
        contentView = new WindowRootView(activity);
        contentView.addView(contentFrameLayout, createFrame(MATCH_PARENT, MATCH_PARENT));
        if (isRound) {
            contentFrameLayout.setOutlineProvider(ViewOutlineProviderImpl.BOUNDS_OVAL);
        } else {
            contentFrameLayout.setOutlineProvider(ViewOutlineProviderImpl.boundsWithPaddingRoundRect(0, dp(ROUNDED_CORNERS_DP)));
            ThemeBind.backgroundColor(contentFrameLayout, Theme.key_voipgroup_actionBar);
        }
        // Children are clipped to an oval for round windows and to a rounded rectangle otherwise.
        contentFrameLayout.setClipToOutline(true);

        // Placed above the content view. show() or onAppHidden fills it, and hidePlaceholder hides
        // it again.
        placeholderView = new ImageView(activity);
        placeholderView.setScaleType(ImageView.ScaleType.FIT_XY);
        placeholderView.setVisibility(View.GONE);
        contentFrameLayout.addView(placeholderView, createFrame(MATCH_PARENT, MATCH_PARENT));

        if (isRound) {
            roundProgressView = new RoundProgressView(activity);
            contentFrameLayout.addView(roundProgressView, createFrame(MATCH_PARENT, MATCH_PARENT));
            // Round windows stop here, so controlsView, playPauseButton and videoProgressView stay
            // null, and other methods check for that.
            return;
        }

        videoForwardDrawable.setDelegate(new VideoForwardDrawable.VideoForwardDrawableDelegate() {
            @Override
            public void onAnimationEnd() {}

            @Override
            public void invalidate() {
                controlsView.invalidate();
            }
        });
        // onDraw paints the rewind indicator and the content's own overlay under the children, and
        // dispatchDraw paints the seek-speed drawable above them.
        controlsView = new FrameLayout(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                if (videoForwardDrawable.isAnimating()) {
                    videoForwardDrawable.setBounds(getLeft(), getTop(), getRight(), getBottom());
                    videoForwardDrawable.draw(canvas);
                }
                canvas.save();
                canvas.translate(getLeft(), getTop());
                content.drawFloatingOverlay(canvas, getRight() - getLeft(), getBottom() - getTop());
                canvas.restore();
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                if (seekSpeedDrawable != null && seekSpeedDrawable.isShown()) {
                    seekSpeedDrawable.setBounds(getLeft(), getTop(), getRight(), getBottom());
                    seekSpeedDrawable.draw(canvas);
                }
            }
        };
        seekSpeedDrawable = new SeekSpeedDrawable(controlsView::invalidate, true, false);

        controlsView.setWillNotDraw(false);
        // Controls start fully transparent. onDown forwards touches to them only while
        // isShowingControls is true.
        controlsView.setAlpha(0f);
        final View scrim = new View(activity);
        scrim.setBackgroundColor(0x4c000000);
        controlsView.addView(scrim, createFrame(MATCH_PARENT, MATCH_PARENT));
        final int p = dp(8);
        final ImageView closeBtn = new ImageView(activity);
        closeBtn.setImageResource(R.drawable.pip_video_close);
        ThemeBind.colorFilter(closeBtn, Theme.key_voipgroup_actionBarItems, PorterDuff.Mode.MULTIPLY);
        ThemeBind.selectorBackground(closeBtn, Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector)), null, ThemeBind.of(Theme.key_listSelector));
        closeBtn.setPadding(p, p, p, p);
        closeBtn.setOnClickListener(v -> session.dismissByUser(true));
        // Close dismisses with user intent, expand hands off to session.expand(), and both sit in
        // the top-right corner.
        controlsView.addView(closeBtn, createFrame(38, 38, Gravity.RIGHT, 0, 4, 4, 0));
        final ImageView expandBtn = new ImageView(activity);
        expandBtn.setImageResource(R.drawable.pip_video_expand);
        ThemeBind.colorFilter(expandBtn, Theme.key_voipgroup_actionBarItems, PorterDuff.Mode.MULTIPLY);
        ThemeBind.selectorBackground(expandBtn, Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector)), null, ThemeBind.of(Theme.key_listSelector));
        expandBtn.setPadding(p, p, p, p);
        expandBtn.setOnClickListener(v -> session.expand());
        controlsView.addView(expandBtn, createFrame(38, 38, Gravity.RIGHT, 0, 4, 48, 0));
        playPauseButton = new ImageView(activity);
        ThemeBind.colorFilter(playPauseButton, Theme.key_voipgroup_actionBarItems, PorterDuff.Mode.MULTIPLY);
        ThemeBind.selectorBackground(playPauseButton, Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector)), null, ThemeBind.of(Theme.key_listSelector));
        playPauseButton.setOnClickListener(v -> togglePlayback());
        // Without playback controls, the play button and progress bar are hidden, and canSeek
        // returns false.
        playPauseButton.setVisibility(content.hasPlaybackControls() ? View.VISIBLE : View.GONE);
        controlsView.addView(playPauseButton, createFrame(38, 38, Gravity.CENTER));
        videoProgressView = new VideoProgressView(activity);
        videoProgressView.setVisibility(content.hasPlaybackControls() ? View.VISIBLE : View.GONE);
        controlsView.addView(videoProgressView, createFrame(MATCH_PARENT, MATCH_PARENT));
        contentFrameLayout.addView(controlsView, createFrame(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Lays out contentFrameLayout at the pip size, inset for round windows to leave room for the
     * shadow. During a pinch the window can be larger than this.
     */
    private final class WindowRootView extends ViewGroup {
        WindowRootView(Context context) {
            super(context);
        }

        private int inset() {
            return isRound ? dp(ROUND_PADDING_DP) : 0;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            final int inset = inset();
            // The child is measured to pipWidth and pipHeight, not to the window size, which
            // differs while a pinch is in progress.
            contentFrameLayout.measure(
                    MeasureSpec.makeMeasureSpec(pipWidth - inset * 2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(pipHeight - inset * 2, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final int inset = inset();
            contentFrameLayout.layout(inset, inset, pipWidth - inset, pipHeight - inset);
        }

        @Override
        public void draw(Canvas canvas) {
            if (isRound) {
                super.draw(canvas);
                return;
            }
            canvas.save();
            // Normally scales by 1. After onScale changes pipWidth, the old layout is stretched to
            // the new size until the queued relayout runs.
            canvas.scale((float) pipWidth / contentFrameLayout.getWidth(), (float) pipHeight / contentFrameLayout.getHeight());
            super.draw(canvas);
            canvas.restore();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Round windows get a shadow and a bubble-coloured circle behind the content. The
            // shadow bounds extend a few dp past the inset.
            if (isRound && Theme.chat_roundVideoShadow != null) {
                final int inset = inset();
                Theme.chat_roundVideoShadow.setAlpha(255);
                Theme.chat_roundVideoShadow.setBounds(
                        inset - dp(2), inset - dp(1),
                        pipWidth - inset + dp(2), pipHeight - inset + dp(2));
                Theme.chat_roundVideoShadow.draw(canvas);
                if (Theme.chat_docBackPaint != null) {
                    Theme.chat_docBackPaint.setColor(Theme.getColor(Theme.key_chat_inBubble));
                    canvas.drawCircle(pipWidth / 2f, pipHeight / 2f,
                            (pipWidth - inset * 2) / 2f - dp(.5f), Theme.chat_docBackPaint);
                }
            }
            super.dispatchDraw(canvas);
        }
    }

    /**
     * Draws playback as an arc clockwise from the top and reschedules itself on each draw: every
     * frame while playing, every 250 ms when paused. It also rechecks the secure flag at most
     * every 500 ms.
     */
    private final class RoundProgressView extends View {
        private final RectF rect = new RectF();
        private long lastSecureCheck;
        final Runnable pollRunnable = this::invalidate;

        RoundProgressView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final long duration = content.getDuration();
            if (duration > 0 && Theme.chat_radialProgressPaint != null) {
                final float progress = MathUtils.clamp(
                        (float) content.getCurrentPosition() / duration, 0f, 1f);
                final float inset = dpf2(1.5f);
                rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
                canvas.drawArc(rect, -90f, 360f * progress, false, Theme.chat_radialProgressPaint);
            }

            // Clears any pending poll first, so polls never stack up. Polling stops once
            // dismissing begins.
            removeCallbacks(pollRunnable);
            if (isDismissing) return;
            final long now = SystemClock.elapsedRealtime();
            if (now - lastSecureCheck > 500) {
                lastSecureCheck = now;
                updateSecureFlag();
            }
            if (content.isPlaying()) {
                postInvalidateOnAnimation();
            } else {
                postDelayed(pollRunnable, 250);
            }
        }
    }

    /**
     * Draws the buffer line and the progress line near the bottom edge.
     */
    private final class VideoProgressView extends View {
        private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bufferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        VideoProgressView(Context context) {
            super(context);
            progressPaint.setColor(0xffffffff);
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);
            progressPaint.setStrokeWidth(dp(2));
            bufferPaint.setColor(progressPaint.getColor());
            bufferPaint.setAlpha((int) (progressPaint.getAlpha() * .3f));
            bufferPaint.setStyle(Paint.Style.STROKE);
            bufferPaint.setStrokeCap(Paint.Cap.ROUND);
            bufferPaint.setStrokeWidth(dp(2));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final float width = getWidth();
            final float left = dp(10);
            // Holds the line length, not its right x. At width 378 and 3x density, the line starts
            // at 30 with length 318, so progress 0.5 ends at 189.
            final float right = width - left - dp(10);
            final float bottom = getHeight() - dp(8);
            if (bufferProgress != 0f) {
                canvas.drawLine(left, bottom, left + bufferProgress * right, bottom, bufferPaint);
            }
            canvas.drawLine(left, bottom, left + videoProgress * right, bottom, progressPaint);
        }
    }

    /**
     * Refreshes progress every 500 ms while content plays, and stops by itself once playback
     * stops.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (content.isPlaying()) {
                runOnUIThread(this, 500);
            }
        }
    };
    private final Runnable dismissControlsCallback = new Runnable() {
        @Override
        public void run() {
            // The controls stay up during a rewind, with a recheck every 1.5 s.
            if (content.isRewinding()) {
                runOnUIThread(this, 1500);
                return;
            }
            isShowingControls = false;
            toggleControls(false);
            postedDismissControls = false;
        }
    };
    private final Runnable longClickCallback = this::onLongClick;

    /**
     * Spring writes go straight into the window params. pipX keeps the float value, while the
     * window gets the truncated int.
     */
    private static final FloatPropertyCompat<FloatingHost> PIP_X_PROPERTY =
            new SimpleFloatPropertyCompat<>("pipX",
                    h -> h.pipX,
                    (h, v) -> {
                        final WindowManager.LayoutParams layout = h.windowLayoutParams;
                        h.pipX = v;
                        layout.x = (int) v;
                        h.updateWindowLayout();
                    });
    private static final FloatPropertyCompat<FloatingHost> PIP_Y_PROPERTY =
            new SimpleFloatPropertyCompat<>("pipY",
                    h -> h.pipY,
                    (h, v) -> {
                        final WindowManager.LayoutParams layout = h.windowLayoutParams;
                        h.pipY = v;
                        layout.y = (int) v;
                        h.updateWindowLayout();
                    });

    /**
     * Keeps two cached configs, regular and round. Each is backed by a preferences file named by
     * its prefix and the display size, so every screen size saves its own position and scale; a
     * 1080x2340 display uses "pip_floating_1080_2340". reset() drops both caches, so the next get
     * opens the files for the current size.
     */
    private static final class PipConfig {
        private static PipConfig instance, roundInstance;
        private final SharedPreferences prefs;

        static PipConfig get(boolean round) {
            if (round) {
                PipConfig round_instance = roundInstance;
                if (round_instance == null) {
                    round_instance = roundInstance =
                            new PipConfig("pip_round_", displaySize.x, displaySize.y);
                }
                return round_instance;
            }
            PipConfig visual_instance = instance;
            if (visual_instance == null) {
                visual_instance = instance =
                        new PipConfig("pip_floating_", displaySize.x, displaySize.y);
            }
            return visual_instance;
        }

        static void reset() {
            instance = roundInstance = null;
        }

        private PipConfig(String prefix, int width, int height) {
            final String name = prefix + width + "_" + height;
            prefs = ApplicationLoader.applicationContext
                    .getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        void setX(float x) {
            prefs.edit().putFloat("x", x).apply();
        }

        void setY(float y) {
            prefs.edit().putFloat("y", y).apply();
        }

        void setScaleFactor(float scaleFactor) {
            prefs.edit().putFloat("scale_factor", scaleFactor).apply();
        }

        float getScaleFactor() {
            // An unsaved scale defaults to 1, the suggested size.
            return prefs.getFloat("scale_factor", 1f);
        }

        float getX() {
            // -1 means no position has been saved, and the target-rect helpers test for it.
            return prefs.getFloat("x", -1);
        }

        float getY() {
            return prefs.getFloat("y", -1);
        }
    }
}

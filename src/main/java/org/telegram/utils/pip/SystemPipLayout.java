package org.telegram.utils.pip;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import org.telegram.messenger.AndroidUtilities;

/**
 * Frame view inside the host activity window that hosts the system PiP payload (moved there by
 * SystemHost). Outside the PiP window the hosted view is laid out at its source rect; inside the
 * PiP window, or without a source rect, it fills the layout.
 */
final class SystemPipLayout extends ViewGroup {

    private final Activity activity;
    private final Rect sourceRect = new Rect();

    /**
     * View moved here by SystemHost; null when nothing is hosted.
     */
    private View target;
    private boolean isViewInPip;
    private int originalWidth;
    private int originalHeight;

    SystemPipLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        // A ViewGroup skips onDraw by default; the black cover in PiP depends on it running.
        setWillNotDraw(false);
    }

    void setTarget(View view, Rect underlyingRect) {
        if (target != null && target != view) {
            removeView(target);
        }
        target = view;
        if (underlyingRect != null) {
            sourceRect.set(underlyingRect);
        } else {
            sourceRect.setEmpty();
        }
        // A view still attached elsewhere is detached first, since a view can have only one
        // parent.
        if (view != null && view.getParent() != this) {
            AndroidUtilities.removeFromParent(view);
            addView(view);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        boolean isInPictureInPictureMode = AndroidUtilities.isInPictureInPictureMode(activity);
        if (!isInPictureInPictureMode) {
            // Records the full window size while not in PiP, as the reference for detecting the
            // shrunken PiP window.
            originalWidth = widthSize;
            originalHeight = heightSize;
        }
        // E.g. full 1080x2400 measured as 540x960 in PiP fills the layout; an unchanged size still
        // uses the source rect.
        isViewInPip = isInPictureInPictureMode && (widthSize < originalWidth || heightSize < originalHeight);
        setMeasuredDimension(widthSize, heightSize);
        if (target != null) {
            boolean fillParent = isViewInPip || sourceRect.isEmpty();
            target.measure(
                    MeasureSpec.makeMeasureSpec(fillParent ? widthSize : sourceRect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(fillParent ? heightSize : sourceRect.height(), MeasureSpec.EXACTLY)
            );
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (target == null) {
            return;
        }
        if (isViewInPip || sourceRect.isEmpty()) {
            target.layout(0, 0, r - l, b - t);
        } else {
            target.layout(sourceRect.left, sourceRect.top, sourceRect.right, sourceRect.bottom);
        }
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        // cover the app window while this layout is in the system PiP window
        if (target != null && isViewInPip) {
            // Opaque black hides the app content behind the hosted view inside the PiP window.
            canvas.drawColor(0xFF000000);
        }
    }
}

/*
 * Draws a tooltip bubble with an arrow and runs its fade in and timed fade out. Setters change
 * fields and return the view for chaining. show fades alpha to 1 and schedules hideRunnable after
 * duration, while hide fades to 0 and then calls onHidden. onDraw lays out the text for the
 * current width, sizes the bubble to the widest line, places it around the arrow's point and
 * paints bubble and arrow as one path.
 */
package org.telegram.ui.Stories.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/**
 * A tooltip: text on a dark rounded bubble with an arrow (the joint) pointing at what it explains.
 * It fades in on show and hides by itself after a while; the direction tells which side the arrow
 * is on (0 left, 1 top, 2 right, 3 bottom).
 */
public class HintView2 extends View {

    public static final int DIRECTION_BOTTOM = 3;

    private final int direction;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Path path = new Path();
    private CharSequence text = "";
    private StaticLayout layout;
    private float rounding = AndroidUtilities.dp(8);
    private float joint = .5f, jointTranslate;
    private long duration = 3500;
    private boolean shown;
    private Runnable onHidden;
    /**
     * A single Runnable instance lets show and hide remove the exact callback they posted.
     */
    private final Runnable hideRunnable = this::hide;

    public HintView2(Context context, int direction) {
        super(context);
        this.direction = direction;
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(AndroidUtilities.dp(14));
        backgroundPaint.setColor(0xCC000000);
        // The view starts fully transparent, so nothing shows until show fades it in.
        setAlpha(0);
    }

    public HintView2 setText(CharSequence text) {
        this.text = text;
        // Dropping the layout makes onDraw rebuild it with the new text.
        layout = null;
        invalidate();
        return this;
    }

    public HintView2 setRounding(float roundingDp) {
        rounding = AndroidUtilities.dp(roundingDp);
        return this;
    }

    public HintView2 setRoundingWithCornerEffect(boolean cornerEffect) {
        return this;
    }

    /** Where the arrow sits along the bubble's edge (0..1), moved by translate pixels. */
    public HintView2 setJointPx(float joint, float translate) {
        this.joint = joint;
        this.jointTranslate = translate;
        return this;
    }

    public HintView2 setShadow(float radius, float dx, float dy, int color) {
        backgroundPaint.setShadowLayer(radius, dx, dy, color);
        return this;
    }

    public HintView2 setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public HintView2 setOnHiddenListener(Runnable onHidden) {
        this.onHidden = onHidden;
        return this;
    }

    public HintView2 show() {
        shown = true;
        // Cancelling a running fade-out first keeps its end action from firing onHidden just after
        // the hint reappears, since ViewPropertyAnimator skips end actions on cancel.
        animate().cancel();
        animate().alpha(1f).setDuration(200).start();
        // Removing any pending hide before posting a new one restarts the timer on each show; a
        // duration of 0 or less leaves the hint up until hide is called.
        removeCallbacks(hideRunnable);
        if (duration > 0) {
            postDelayed(hideRunnable, duration);
        }
        return this;
    }

    public void hide() {
        // The guard keeps repeated hide calls from restarting the fade or calling onHidden a
        // second time.
        if (!shown) {
            return;
        }
        shown = false;
        removeCallbacks(hideRunnable);
        animate().cancel();
        animate().alpha(0f).setDuration(200).withEndAction(() -> {
            if (onHidden != null) {
                onHidden.run();
            }
        }).start();
    }

    public boolean shown() {
        return shown;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The text gets the content width less 22dp, which is the 11dp inner margin on each side
        // used when the text is drawn below.
        int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight() - AndroidUtilities.dp(22);
        if (maxWidth <= 0) {
            return;
        }
        // The layout is rebuilt only when it is missing or the width has changed.
        if (layout == null || layout.getWidth() != maxWidth) {
            layout = new StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        }
        float textWidth = 0;
        // The widest line, not maxWidth, sets the bubble's width, so short text gets a narrow
        // bubble.
        for (int i = 0; i < layout.getLineCount(); i++) {
            textWidth = Math.max(textWidth, layout.getLineWidth(i));
        }
        float arrow = AndroidUtilities.dp(7);
        float width = textWidth + AndroidUtilities.dp(22), height = layout.getHeight() + AndroidUtilities.dp(16);
        // The arrow's x is a fraction of the content width plus a pixel shift, and the bubble is
        // centred on it and then clamped inside the padding. With width 1000, no padding and a
        // 300px bubble, joint .5 gives left 350, while joint .95 puts the arrow at 950 and the
        // bubble at 700, its right edge on the view's edge.
        float jointX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * joint + jointTranslate;
        float left = Math.max(getPaddingLeft(), Math.min(getWidth() - getPaddingRight() - width, jointX - width / 2));
        // With DIRECTION_BOTTOM the bubble sits at the bottom and leaves 7dp below for the arrow;
        // any other value places it 7dp down from the top, with the arrow above.
        float top = direction == DIRECTION_BOTTOM ? getHeight() - height - arrow : arrow;
        bounds.set(left, top, left + width, top + height);
        path.rewind();
        path.addRoundRect(bounds, rounding, rounding, Path.Direction.CW);
        float tipY = direction == DIRECTION_BOTTOM ? bounds.bottom + arrow : bounds.top - arrow;
        float baseY = direction == DIRECTION_BOTTOM ? bounds.bottom : bounds.top;
        // The arrow is a triangle 14dp wide at the bubble's edge with its tip 7dp beyond; adding
        // it to the rounded rect's path lets one draw call fill both, shadow included.
        path.moveTo(jointX - arrow, baseY);
        path.lineTo(jointX, tipY);
        path.lineTo(jointX + arrow, baseY);
        path.close();
        canvas.drawPath(path, backgroundPaint);
        canvas.save();
        canvas.translate(bounds.left + AndroidUtilities.dp(11), bounds.top + AndroidUtilities.dp(8));
        layout.draw(canvas);
        canvas.restore();
    }
}

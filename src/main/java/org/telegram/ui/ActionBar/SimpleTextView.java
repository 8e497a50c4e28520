/*
 * Draws a single line of text with its own paint, without a text layout. onMeasure fits the wanted
 * width (text plus padding plus an optional right drawable) into the parent's limits and
 * ellipsizes the text at the end into the width left over. onDraw places that shortened text by
 * gravity and puts the right drawable just after it. Setters that change the text's size or
 * content request layout so the shortened text is recomputed; colour and gravity only redraw.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import static org.telegram.messenger.AndroidUtilities.dp;

/** One line of text drawn straight on a view, ellipsized to the width it gets. */
public class SimpleTextView extends View {

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    /**
     * The text as ellipsized in the last measure pass; drawing and getTextWidth() use this, not
     * text.
     */
    private CharSequence shownText = "";
    private int gravity = Gravity.LEFT | Gravity.TOP;
    private int emojiColor;
    private int drawablePadding;
    private int rightDrawableTopPadding;
    private Drawable rightDrawable;

    public SimpleTextView(Context context) {
        super(context);
    }

    public boolean setText(CharSequence value) {
        // Null is treated as empty text.
        if (value == null) {
            value = "";
        }
        // Unchanged text causes no layout pass, and the return value tells the caller whether
        // anything changed.
        if (TextUtils.equals(text, value)) {
            return false;
        }
        text = value;
        requestLayout();
        invalidate();
        return true;
    }

    public CharSequence getText() {
        return text;
    }

    /** The size in dp. */
    public void setTextSize(int size) {
        textPaint.setTextSize(dp(size));
        requestLayout();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public int getTextColor() {
        return textPaint.getColor();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        requestLayout();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
    }

    /** The colour given to emoji drawn in the text. */
    public void setEmojiColor(int color) {
        emojiColor = color;
    }

    public void setDrawablePadding(int padding) {
        drawablePadding = padding;
    }

    public void setRightDrawableTopPadding(int padding) {
        rightDrawableTopPadding = padding;
    }

    /** A drawable after the text, drawPadding away from it, vertically centred. */
    public void setRightDrawable(Drawable drawable) {
        if (rightDrawable == drawable) {
            return;
        }
        if (rightDrawable != null) {
            rightDrawable.setCallback(null);
        }
        rightDrawable = drawable;
        if (drawable != null) {
            // The callback lets an animating drawable request redraws of this view; verifyDrawable
            // accepts it for the same reason.
            drawable.setCallback(this);
        }
        requestLayout();
        invalidate();
    }

    public Drawable getRightDrawable() {
        return rightDrawable;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == rightDrawable || super.verifyDrawable(who);
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    public int getTextHeight() {
        Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
        // Ascent is negative, so this is the full line height: ascent -30 and descent 8 give 38
        // px.
        return metrics.descent - metrics.ascent;
    }

    public float getTextWidth() {
        return textPaint.measureText(shownText, 0, shownText.length());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Space the text cannot use: both paddings, plus the drawable and its gap when a right
        // drawable is set.
        int horizontalPadding = getPaddingLeft() + getPaddingRight() + (rightDrawable != null ? drawablePadding + rightDrawable.getIntrinsicWidth() : 0);
        int textWidth = (int) Math.ceil(textPaint.measureText(text, 0, text.length()));
        int width = textWidth + horizontalPadding;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            // Example: text 300 px, paddings 20 and a 24 px drawable with 8 px gap give a wanted
            // width of 352. Under AT_MOST 200 the width becomes 200, which leaves 148 px for the
            // text, so it is ellipsized.
            width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
        }
        // Clamped to zero so that paddings wider than the view still give a valid width.
        shownText = TextUtils.ellipsize(text, textPaint, Math.max(0, width - horizontalPadding), TextUtils.TruncateAt.END);
        int height = getTextHeight() + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            // Height is one line plus vertical padding, reduced only when the parent allows less.
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float textWidth = getTextWidth();
        float available = getWidth() - getPaddingLeft() - getPaddingRight() - (rightDrawable != null ? drawablePadding + rightDrawable.getIntrinsicWidth() : 0);
        float x = getPaddingLeft();
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.CENTER_HORIZONTAL) {
            // Centres within the width left after paddings and the drawable, using the shortened
            // text's width.
            x += (available - textWidth) / 2f;
        } else if (horizontal == Gravity.RIGHT) {
            x += available - textWidth;
        }
        // Subtracting the negative ascent moves the baseline down one ascent, so the text's top
        // sits at the top padding.
        float y = getPaddingTop() - textPaint.getFontMetricsInt().ascent;
        // Space left over vertically; centre gravity takes half of it and bottom gravity takes all
        // of it.
        float freeHeight = getHeight() - getPaddingTop() - getPaddingBottom() - getTextHeight();
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (vertical == Gravity.CENTER_VERTICAL) {
            y += freeHeight / 2f;
        } else if (vertical == Gravity.BOTTOM) {
            y += freeHeight;
        }
        canvas.drawText(shownText, 0, shownText.length(), x, y, textPaint);
        if (rightDrawable != null) {
            // The drawable follows the drawn text, not the view's right edge, so it moves with
            // gravity and with ellipsizing.
            int left = (int) (x + textWidth) + drawablePadding;
            // Centred on the whole view height, then moved down by rightDrawableTopPadding.
            int top = (getHeight() - rightDrawable.getIntrinsicHeight()) / 2 + rightDrawableTopPadding;
            rightDrawable.setBounds(left, top, left + rightDrawable.getIntrinsicWidth(), top + rightDrawable.getIntrinsicHeight());
            rightDrawable.draw(canvas);
        }
    }
}

/*
 * An EditText that keeps its own colours for the cursor, underline, hint and selection handles.
 * The cursor's colour, width and height go into a GradientDrawable, which is set as the cursor
 * drawable on Android 10 and later; on older versions the cursor setters only store values. onDraw
 * draws the text and then a line along the bottom in the error, focused or plain colour.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.EditText;

import static org.telegram.messenger.AndroidUtilities.dp;

/**
 * A text field with a cursor of chosen colour and size and an underline whose colour follows the
 * field's state (plain, focused, error).
 */
public class EditTextBoldCursor extends EditText {

    private final Paint linePaint = new Paint();
    private int cursorColor;
    /**
     * 0 means the cursor's height follows the text size.
     */
    private int cursorSize;
    /**
     * In dp; it is converted to pixels when the cursor drawable is built.
     */
    private float cursorWidth = 2f;
    private int lineColor, activeLineColor, errorLineColor;
    private int hintColor, headerHintColor, handlesColor;

    public EditTextBoldCursor(Context context) {
        super(context);
    }

    private void updateCursorDrawable() {
        // setTextCursorDrawable exists from API 29 (Q) on. Below that the cursor keeps its default
        // look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(cursorColor);
            // E.g. the default 2dp width with no cursor size on a 48px text size gives a 2dp by
            // 48px bar.
            drawable.setSize(dp(cursorWidth), cursorSize > 0 ? cursorSize : (int) getTextSize());
            // Rebuilt by each cursor setter, so the drawable reflects all three current values.
            setTextCursorDrawable(drawable);
        }
    }

    public void setHintText(CharSequence text) {
        setHint(text);
    }

    public void setCursorColor(int color) {
        cursorColor = color;
        updateCursorDrawable();
    }

    public int getCursorColor() {
        return cursorColor;
    }

    public void setCursorSize(int size) {
        cursorSize = size;
        updateCursorDrawable();
    }

    public void setCursorWidth(float width) {
        cursorWidth = width;
        updateCursorDrawable();
    }

    public void setLineColors(int color, int active, int error) {
        lineColor = color;
        activeLineColor = active;
        errorLineColor = error;
        // Only invalidates, because line colours are read at draw time and nothing else caches
        // them.
        invalidate();
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int color) {
        lineColor = color;
        invalidate();
    }

    public int getActiveLineColor() {
        return activeLineColor;
    }

    public void setActiveLineColor(int color) {
        activeLineColor = color;
        invalidate();
    }

    public int getErrorLineColor() {
        return errorLineColor;
    }

    public void setErrorLineColor(int color) {
        errorLineColor = color;
        invalidate();
    }

    public int getHintColor() {
        return hintColor;
    }

    public void setHintColor(int color) {
        hintColor = color;
        setHintTextColor(color);
    }

    public int getHeaderHintColor() {
        return headerHintColor;
    }

    public void setHeaderHintColor(int color) {
        headerHintColor = color;
        invalidate();
    }

    public int getHandlesColor() {
        return handlesColor;
    }

    /** Tints the selection handles. */
    public void setHandlesColor(int color) {
        handlesColor = color;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The handle getters and setTint are API 29 or later. The null checks skip handles
            // that have no drawable.
            if (getTextSelectHandle() != null) getTextSelectHandle().setTint(color);
            if (getTextSelectHandleLeft() != null) getTextSelectHandleLeft().setTint(color);
            if (getTextSelectHandleRight() != null) getTextSelectHandleRight().setTint(color);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An error wins over focus, and focus wins over the plain colour. An error here is any
        // non-null getError.
        int color = getError() != null ? errorLineColor : isFocused() ? activeLineColor : lineColor;
        // A zero alpha byte means fully transparent, so the line is skipped. Line colours that
        // were never set are 0 and draw nothing.
        if ((color >>> 24) != 0) {
            linePaint.setColor(color);
            // Adding the scroll offsets keeps the line at the visible bottom edge while the text
            // scrolls inside the field, because the canvas is in content coordinates.
            int bottom = getScrollY() + getHeight();
            // 2dp thick while focused, 1dp otherwise.
            canvas.drawRect(getScrollX(), bottom - dp(isFocused() ? 2 : 1), getScrollX() + getWidth(), bottom, linePaint);
        }
    }
}

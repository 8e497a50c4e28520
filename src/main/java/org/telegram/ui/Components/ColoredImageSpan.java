/*
 * Replaces a span of text with a drawable, which is optionally tinted with SRC_IN. getSize
 * reserves only the drawable's width. draw picks the tint, places the drawable vertically against
 * the line's top, baseline or bottom, shifts it by the translate offsets, and draws it with the
 * text paint's alpha.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.ActionBar.Theme;

/**
 * An icon standing in for text. Unless recolorDrawable is off, the icon takes the text's colour,
 * an override colour or a theme colour. Vertical alignment: 0 bottom, 1 baseline, 2 centre.
 */
public class ColoredImageSpan extends ReplacementSpan {

    public static final int ALIGN_DEFAULT = 0;
    public static final int ALIGN_BASELINE = 1;
    public static final int ALIGN_CENTER = 2;

    private final Drawable drawable;
    private final int verticalAlignment;
    public boolean recolorDrawable = true;
    /**
     * 0 means the drawable's intrinsic width and height are used. A non-zero size makes the icon a
     * size-by-size square.
     */
    private int size;
    /**
     * 0 counts as "no override".
     */
    private int overrideColor;
    /**
     * -1 means no theme key; any key of 0 or more is resolved through resourcesProvider.
     */
    private int colorKey = -1;
    private Theme.ResourcesProvider resourcesProvider;
    private float translateX, translateY;
    /**
     * The colour last put into the filter, so a new PorterDuffColorFilter is only made when the
     * colour changes.
     */
    private int appliedColor;

    public ColoredImageSpan(int drawableRes) {
        this(drawableRes, ALIGN_DEFAULT);
    }

    public ColoredImageSpan(int drawableRes, int verticalAlignment) {
        // mutate gives this span its own drawable state, so the colour filter and alpha set in
        // draw do not reach other users of the same resource.
        this(ApplicationLoader.applicationContext.getResources().getDrawable(drawableRes).mutate(), verticalAlignment);
    }

    public ColoredImageSpan(Drawable drawable) {
        this(drawable, ALIGN_DEFAULT);
    }

    public ColoredImageSpan(Drawable drawable, int verticalAlignment) {
        this.drawable = drawable;
        this.verticalAlignment = verticalAlignment;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setOverrideColor(int color) {
        overrideColor = color;
    }

    public void setColorKey(int colorKey) {
        setColorKey(colorKey, null);
    }

    public void setColorKey(int colorKey, Theme.ResourcesProvider resourcesProvider) {
        this.colorKey = colorKey;
        this.resourcesProvider = resourcesProvider;
    }

    public void translate(float x, float y) {
        translateX = x;
        translateY = y;
    }

    private int width() {
        return size != 0 ? size : drawable.getIntrinsicWidth();
    }

    private int height() {
        return size != 0 ? size : drawable.getIntrinsicHeight();
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Only the width is returned and fm is left untouched, so the line's height comes from the
        // text around the icon, not from the icon.
        return width();
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        if (recolorDrawable) {
            // Priority is the override colour, then the theme key, then the text paint's current
            // colour. The last lets the icon follow spans that recolour the surrounding text.
            int color = overrideColor != 0 ? overrideColor : colorKey >= 0 ? Theme.getColor(colorKey, resourcesProvider) : paint.getColor();
            if (color != appliedColor) {
                appliedColor = color;
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
        int h = height();
        float drawTop;
        if (verticalAlignment == ALIGN_CENTER) {
            // Centre alignment; e.g. top 0, bottom 40 and icon height 24 give drawTop (40 - 24) /
            // 2 = 8.
            drawTop = top + (bottom - top - h) / 2f;
        } else if (verticalAlignment == ALIGN_BASELINE) {
            // Baseline alignment puts the icon's bottom edge on the text baseline y.
            drawTop = y - h;
        } else {
            // Default alignment puts the icon's bottom on the line's bottom, below the descent.
            drawTop = bottom - h;
        }
        canvas.save();
        // Translating the canvas lets the bounds stay at 0,0. save and restore keep the shift from
        // reaching later drawing.
        canvas.translate(x + translateX, drawTop + translateY);
        drawable.setBounds(0, 0, width(), h);
        // Copies the paint's alpha so the icon fades along with the text.
        drawable.setAlpha(paint.getAlpha());
        drawable.draw(canvas);
        canvas.restore();
    }
}

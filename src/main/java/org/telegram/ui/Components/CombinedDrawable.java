/*
 * Draws a background drawable with an icon centred on it. onBoundsChange, which the Drawable
 * framework calls from setBounds, gives both layers their bounds. draw then paints the background
 * first and the icon second. Alpha goes to both layers, a colour filter only to the icon, and the
 * intrinsic size is the background's.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** A background with an icon drawn over its centre at the icon's own size. */
public class CombinedDrawable extends Drawable {

    private final Drawable background;
    private final Drawable icon;

    public CombinedDrawable(Drawable background, Drawable icon) {
        this.background = background;
        this.icon = icon;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        background.setBounds(bounds);
        // An icon with no intrinsic size (0 or -1) fills the bounds instead.
        int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : bounds.width();
        int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : bounds.height();
        // Putting (n + 1) / 2 on the far side keeps odd sizes exact; e.g. width 25 centred at 50
        // spans 38 to 63.
        icon.setBounds(bounds.centerX() - width / 2, bounds.centerY() - height / 2, bounds.centerX() + (width + 1) / 2, bounds.centerY() + (height + 1) / 2);
    }

    @Override
    public int getIntrinsicWidth() {
        return background.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return background.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        background.draw(canvas);
        icon.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        background.setAlpha(alpha);
        icon.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        icon.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because either layer may be partly transparent.
        return PixelFormat.TRANSLUCENT;
    }
}

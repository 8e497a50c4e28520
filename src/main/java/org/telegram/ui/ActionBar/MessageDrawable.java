/*
 * Draws a message bubble into its bounds by building one path each frame: a rounded rectangle
 * narrowed by the tail width on the tail side, plus a triangle joining the rectangle's bottom
 * corner to the bounds edge. The paint colour is read from overrideColor or the theme on every
 * draw, and an optional soft shadow is set on the same paint.
 */
package org.telegram.ui.ActionBar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;

/**
 * A chat message bubble: a rounded rectangle with a tail at its bottom corner (on the left for an
 * incoming message, on the right for an outgoing one), in the override colour when one is set.
 */
public class MessageDrawable extends Drawable {

    public static final int TYPE_TEXT = 0;

    public boolean shadow = true;
    /**
     * Zero means no override, so the theme colour is used; an opaque black override is therefore
     * not expressible here.
     */
    public int overrideColor;
    private final boolean isOut;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();

    public MessageDrawable(int type, boolean out, boolean selected) {
        isOut = out;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float tail = AndroidUtilities.dp(6), radius = AndroidUtilities.dp(16);
        // Read on every draw, so theme changes show up at the next invalidate without a call into
        // this drawable.
        paint.setColor(overrideColor != 0 ? overrideColor : Theme.getColor(isOut ? Theme.key_chat_messageLinkIn : Theme.key_windowBackgroundWhite));
        if (shadow) {
            // A 1 dp blur offset 1 dp downward, in black at about 12 % opacity.
            paint.setShadowLayer(AndroidUtilities.dp(1), 0, AndroidUtilities.dp(1), 0x20000000);
        } else {
            paint.clearShadowLayer();
        }
        path.rewind();
        // The body leaves 6 dp free on the tail side: with bounds 0 to 200 px and dp(6) = 18, an
        // incoming bubble's body spans 18 to 200 and an outgoing one spans 0 to 182.
        rect.set(bounds.left + (isOut ? 0 : tail), bounds.top, bounds.right - (isOut ? tail : 0), bounds.bottom);
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        float corner = isOut ? rect.right : rect.left;
        float tip = isOut ? bounds.right : bounds.left;
        // The tail triangle runs from 16 dp above the bottom at the body's edge, down to its
        // bottom corner, then out to the bounds edge, which fills the 6 dp gap along the bottom.
        path.moveTo(corner, rect.bottom - radius);
        path.lineTo(corner, rect.bottom);
        path.lineTo(tip, rect.bottom);
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;

/** A custom emoji as a drawable; the views showing it register so they are redrawn when it changes. */
public class AnimatedEmojiDrawable extends Drawable {

    private final ArrayList<View> views = new ArrayList<>();

    public void addView(View view) {
        if (!views.contains(view)) {
            views.add(view);
        }
    }

    public void removeView(View view) {
        views.remove(view);
    }

    @Override
    public void invalidateSelf() {
        super.invalidateSelf();
        for (int i = 0; i < views.size(); i++) {
            views.get(i).invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

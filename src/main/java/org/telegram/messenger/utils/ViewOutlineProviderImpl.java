/*
 * Gives ViewOutlineProviders that shape a view's outline: a shared oval that fills the view, and a
 * factory for a rounded rectangle inset from each edge. Both read the view's size each time the
 * outline is asked for, so they follow the view when it is resized.
 */
package org.telegram.messenger.utils;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Outline providers for clipping views to their bounds.
 */
public final class ViewOutlineProviderImpl {

    public static final ViewOutlineProvider BOUNDS_OVAL = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            // The oval spans the whole current width and height, so a square view gets a circle.
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
        }
    };

    public static ViewOutlineProvider boundsWithPaddingRoundRect(int padding, int radius) {
        return new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The same padding is cut from all four sides: a 100×60 view with padding 4 gets
                // the rectangle (4, 4, 96, 56), with corners of the given radius.
                outline.setRoundRect(padding, padding, view.getWidth() - padding, view.getHeight() - padding, radius);
            }
        };
    }

    /**
     * No instances: the class only holds static members.
     */
    private ViewOutlineProviderImpl() {
    }
}

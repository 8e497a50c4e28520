/*
 * Gives a TextView tap handling for the ClickableSpans in its text. A press that starts on a span
 * is held, and the span fires only if the finger lifts over that same span. The hit test maps the
 * touch into the text layout and looks up spans at the character found there. A listener set with
 * setOnLinkPressListener receives the span in place of the span's own onClick.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import org.telegram.ui.ActionBar.Theme;

/** Pressable links in texts. */
public class LinkSpanDrawable {

    /** A text view whose links are pressed by touch and passed to a listener. */
    public static class LinksTextView extends TextView {

        public interface OnLinkPress {
            void run(ClickableSpan span);
        }

        private OnLinkPress onPressListener;
        /**
         * The span under the last ACTION_DOWN, kept until the gesture ends; null means the touch
         * is left to TextView.
         */
        private ClickableSpan pressed;

        public LinksTextView(Context context) {
            this(context, null);
        }

        public LinksTextView(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
        }

        public void setOnLinkPressListener(OnLinkPress listener) {
            onPressListener = listener;
        }

        private ClickableSpan spanAt(MotionEvent event) {
            Layout layout = getLayout();
            if (layout == null || !(getText() instanceof Spanned)) {
                return null;
            }
            // Removing the padding and adding the scroll moves the touch into layout space, so
            // padded or scrolled text still hits the right character.
            int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
            int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
            int line = layout.getLineForVertical(y);
            // Without this check, a touch beside a line's text, such as past the end of a short
            // line, would map to the nearest character and hit its link.
            if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
                return null;
            }
            int offset = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] spans = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
            return spans.length > 0 ? spans[0] : null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressed = spanAt(event);
                if (pressed != null) {
                    return true;
                }
            } else if (pressed != null) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ClickableSpan span = pressed;
                    pressed = null;
                    if (span == spanAt(event)) {
                        if (onPressListener != null) {
                            onPressListener.run(span);
                        } else {
                            span.onClick(this);
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    pressed = null;
                }
                // While a link is held, every later event is consumed, so TextView does not also
                // act on the gesture.
                return true;
            }
            return super.onTouchEvent(event);
        }
    }
}

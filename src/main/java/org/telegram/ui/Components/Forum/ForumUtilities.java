package org.telegram.ui.Components.Forum;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

/** Pictures of forum topics. */
public class ForumUtilities {

    private static final int[] COLORS = {0xff6fb9f0, 0xffffd67e, 0xffcb86db, 0xff8eee98, 0xffff93b2, 0xfffb6f5f};

    /**
     * The icon of a topic with no custom emoji: a circle of a colour its id picks, holding the
     * first letter of its title.
     */
    public static Drawable createTopicDrawable(TLRPC.TL_forumTopic topic, boolean isDialog) {
        String letter = TextUtils.isEmpty(topic.title) ? "" : topic.title.substring(0, topic.title.offsetByCodePoints(0, 1)).toUpperCase();
        int color = COLORS[Math.abs(topic.id) % COLORS.length];
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                float radius = Math.min(bounds.width(), bounds.height()) / 2f;
                paint.setColor(color);
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
                textPaint.setColor(0xffffffff);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(radius);
                canvas.drawText(letter, bounds.exactCenterX(), bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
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
        };
    }
}

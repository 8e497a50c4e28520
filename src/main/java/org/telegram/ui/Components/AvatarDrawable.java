/*
 * Draws a filled circle whose colour is picked from a peer's id, with the first character of the
 * peer's name centred on it. setInfo chooses the colour and the letter. setAvatarType replaces
 * both with a fixed colour and no letter. setScaleSize changes the letter size. Each of these
 * invalidates, so the next draw uses the new state, and draw sizes both the circle and the text
 * from the current bounds.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/**
 * The placeholder avatar: a coloured circle with the peer's initial.
 */
public class AvatarDrawable extends Drawable {

    /**
     * The colour index is the id modulo this array's length, so the order of the entries decides
     * which peer gets which colour.
     */
    private static final int[] COLORS = {0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5, 0xff549cdd, 0xfff2749a};
    /** Saved Messages; 21 is the anonymous forwards' dialog and 22 My Notes, shown grey and blue with no letter. */
    public static final int AVATAR_TYPE_SAVED = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * While empty, draw puts no visible glyph over the circle.
     */
    private String letter = "";
    private float scaleSize = 1f;

    public AvatarDrawable() {
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(COLORS[0]);
    }

    public void setInfo(TLRPC.User user) {
        setInfo(0, user);
    }

    public void setInfo(TLRPC.Chat chat) {
        setInfo(0, chat);
    }

    public void setInfo(int account, TLObject peer) {
        long id = 0;
        String name = null;
        // Peers other than users, chats and forum topics keep id 0 and no name, so they get
        // COLORS[0] and no letter.
        if (peer instanceof TLRPC.User) {
            id = ((TLRPC.User) peer).id;
            name = UserObject.getUserName((TLRPC.User) peer);
        } else if (peer instanceof TLRPC.Chat) {
            id = ((TLRPC.Chat) peer).id;
            name = ((TLRPC.Chat) peer).title;
        } else if (peer instanceof TLRPC.TL_forumTopic) {
            id = ((TLRPC.TL_forumTopic) peer).id;
            name = ((TLRPC.TL_forumTopic) peer).title;
        }
        // Math.abs keeps the index non-negative for negative ids; for example, id -10 gives 10 % 7
        // = 3.
        paint.setColor(COLORS[(int) (Math.abs(id) % COLORS.length)]);
        // offsetByCodePoints takes the first code point rather than the first char, so a name that
        // starts with a surrogate pair keeps both halves; toUpperCase may give more than one
        // character.
        letter = TextUtils.isEmpty(name) ? "" : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase();
        invalidateSelf();
    }

    public void setAvatarType(int type) {
        // Any type other than 21, AVATAR_TYPE_SAVED included, gets the second colour.
        paint.setColor(type == 21 ? 0xff8e8e93 : 0xff4fa2ed);
        letter = "";
        invalidateSelf();
    }

    /** The share of the circle the letter fills, against the usual size. */
    public void setScaleSize(float scaleSize) {
        this.scaleSize = scaleSize;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius comes from the shorter side, so bounds that are not square still hold a full
        // circle at their centre; 100x80 bounds give a radius of 40.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        // With radius 40 and scale 1 the text is 36 px.
        textPaint.setTextSize(radius * 0.9f * scaleSize);
        // ascent is negative and descent positive, so subtracting their half-sum moves the
        // baseline until the glyph box is centred vertically.
        canvas.drawText(letter, bounds.exactCenterX(), bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Paint.setColor also sets alpha, so a later setInfo or setAvatarType replaces this alpha
        // on the circle but not on the letter.
        paint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the circle is filtered; the letter stays white.
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

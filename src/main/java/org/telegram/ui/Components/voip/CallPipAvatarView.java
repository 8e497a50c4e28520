/*
 * Draws the peer's avatar centred at half the smaller side's width, and while speaking draws a
 * translucent ring behind it that grows with the amplitude.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.TLObject;
import org.telegram.ui.Components.AvatarDrawable;

/**
 * The avatar of a call peer in the middle of a PiP view, with a ring that grows with the
 * speaker's volume.
 */
public class CallPipAvatarView extends View {

    private final AvatarDrawable avatarDrawable = new AvatarDrawable();
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean speaking;
    private float amplitude;

    public CallPipAvatarView(Context context) {
        super(context);
        ringPaint.setColor(0x4d8ed46d);
    }

    public void setPeer(int account, TLObject peer) {
        avatarDrawable.setInfo(account, peer);
        invalidate();
    }

    public void setSpeaking(boolean speaking, float amplitude) {
        // Redraws only on a change, so repeated equal level updates cost nothing.
        if (this.speaking != speaking || this.amplitude != amplitude) {
            this.speaking = speaking;
            this.amplitude = amplitude;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a 200×160 view gives radius 40 and centre (100, 80).
        float radius = Math.min(getWidth(), getHeight()) * 0.25f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        if (speaking) {
            // Ring radius is the avatar radius plus a 4 dp gap plus up to 30% more, with amplitude
            // capped at 1; radius 40 and amplitude 0.5 give 40 + dp(4) + 6.
            canvas.drawCircle(cx, cy, radius + AndroidUtilities.dp(4) + radius * 0.3f * Math.min(1f, amplitude), ringPaint);
        }
        // Bounds are set on every draw so that size changes are followed.
        avatarDrawable.setBounds((int) (cx - radius), (int) (cy - radius), (int) (cx + radius), (int) (cy + radius));
        avatarDrawable.draw(canvas);
    }
}

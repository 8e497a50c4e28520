/*
 * Shows one image, loaded through an ImageReceiver and stretched over the view's whole size, or an
 * AnimatedEmojiDrawable in its place when one is set. The setImage overloads all end in a single
 * call on the receiver, whose delegate redraws the view once loading reports back. Attach and
 * detach are passed on to the receiver and to the emoji drawable, so both tie themselves to the
 * view only while it is in a window. onDraw sets the image coordinates from the current size on
 * each frame and applies the stored tint just before drawing.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.tgnet.TLObject;

/** A view that draws one image through an ImageReceiver over its whole size. */
public class BackupImageView extends View {

    /**
     * Protected, so subclasses work on the same receiver that this view draws.
     */
    protected final ImageReceiver imageReceiver = new ImageReceiver();
    private AnimatedEmojiDrawable animatedEmojiDrawable;
    private ColorFilter colorFilter;

    public BackupImageView(Context context) {
        super(context);
        // The receiver reports images set outside this view's own calls, so each report asks for a
        // redraw.
        imageReceiver.setDelegate((receiver, set, thumb, memCache) -> invalidate());
    }

    public ImageReceiver getImageReceiver() {
        return imageReceiver;
    }

    public void setRoundRadius(int radius) {
        imageReceiver.setRoundRadius(radius);
        invalidate();
    }

    public void setImage(ImageLocation imageLocation, String imageFilter, ImageLocation thumbLocation, String thumbFilter, Drawable thumb, String ext, long size, int cacheType, Object parentObject) {
        imageReceiver.setImage(imageLocation, imageFilter, null, null, thumbLocation, thumbFilter, thumb, size, ext, parentObject, cacheType);
        invalidate();
    }

    public void setImage(ImageLocation imageLocation, String imageFilter, Drawable thumb, Object parentObject) {
        // The shorter forms pass no thumb location, no ext, size 0 and, here, cache type 0.
        setImage(imageLocation, imageFilter, null, null, thumb, null, 0, 0, parentObject);
    }

    public void setImage(ImageLocation imageLocation, String imageFilter, String ext, int cacheType, Object parentObject) {
        setImage(imageLocation, imageFilter, null, null, null, ext, 0, cacheType, parentObject);
    }

    public void setImageDrawable(Drawable drawable) {
        imageReceiver.setImageBitmap(drawable);
        invalidate();
    }

    public void setImageResource(int resId) {
        // mutate gives this view its own drawable state, so the tint applied in onDraw does not
        // reach other users of the same resource.
        setImageDrawable(ContextCompat.getDrawable(getContext(), resId).mutate());
    }

    /** Tints the image; null takes the tint away. */
    public void setColorFilter(ColorFilter colorFilter) {
        // Only stored here; onDraw sets it on whatever drawable the receiver holds at that moment,
        // so images that load later are tinted too.
        this.colorFilter = colorFilter;
        invalidate();
    }

    /** A custom emoji drawn in place of the image; null takes it away. */
    public void setAnimatedEmojiDrawable(AnimatedEmojiDrawable drawable) {
        // The old emoji is unregistered before the swap, so it stops invalidating this view.
        if (animatedEmojiDrawable != null) {
            animatedEmojiDrawable.removeView(this);
        }
        animatedEmojiDrawable = drawable;
        // Registration happens only while attached; otherwise onAttachedToWindow does it later.
        if (drawable != null && isAttachedToWindow()) {
            drawable.addView(this);
        }
        invalidate();
    }

    /** The peer's photo; photos come from the server's file storage, not part of this build, so its placeholder avatar shows. */
    public void setForUserOrChat(TLObject peer, AvatarDrawable avatarDrawable) {
        // The avatar goes in as the receiver's thumb with no image location, so it is what gets
        // drawn; the peer travels as the parent object.
        imageReceiver.setImage(null, null, avatarDrawable, null, peer, 0);
        invalidate();
    }

    public void clearImage() {
        // Clears both a bitmap set through setImageDrawable and any location set through setImage.
        imageReceiver.setImageBitmap(null);
        imageReceiver.setImage(null, null, null, null, null, 0);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        imageReceiver.onAttachedToWindow();
        if (animatedEmojiDrawable != null) {
            animatedEmojiDrawable.addView(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        imageReceiver.onDetachedFromWindow();
        if (animatedEmojiDrawable != null) {
            animatedEmojiDrawable.removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The emoji takes precedence: while it is set, the receiver is not drawn at all.
        if (animatedEmojiDrawable != null) {
            animatedEmojiDrawable.setBounds(0, 0, getWidth(), getHeight());
            animatedEmojiDrawable.draw(canvas);
            return;
        }
        if (imageReceiver.getDrawable() != null) {
            imageReceiver.getDrawable().setColorFilter(colorFilter);
        }
        // The coordinates are set on every frame, so the image follows size changes without
        // needing onSizeChanged.
        imageReceiver.setImageCoords(0, 0, getWidth(), getHeight());
        imageReceiver.draw(canvas);
    }
}

package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.tgnet.TLObject;

/** A view that draws one image through an ImageReceiver over its whole size. */
public class BackupImageView extends View {

    protected final ImageReceiver imageReceiver = new ImageReceiver();

    public BackupImageView(Context context) {
        super(context);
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
        setImage(imageLocation, imageFilter, null, null, thumb, null, 0, 0, parentObject);
    }

    public void setImage(ImageLocation imageLocation, String imageFilter, String ext, int cacheType, Object parentObject) {
        setImage(imageLocation, imageFilter, null, null, null, ext, 0, cacheType, parentObject);
    }

    public void setImageDrawable(Drawable drawable) {
        imageReceiver.setImageBitmap(drawable);
        invalidate();
    }

    /** The peer's photo; photos come from the server's file storage, not part of this build, so its placeholder avatar shows. */
    public void setForUserOrChat(TLObject peer, AvatarDrawable avatarDrawable) {
        imageReceiver.setImage(null, null, avatarDrawable, null, peer, 0);
        invalidate();
    }

    public void clearImage() {
        imageReceiver.setImageBitmap(null);
        imageReceiver.setImage(null, null, null, null, null, 0);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        imageReceiver.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        imageReceiver.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        imageReceiver.setImageCoords(0, 0, getWidth(), getHeight());
        imageReceiver.draw(canvas);
    }
}

package org.telegram.messenger;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws an image into given coordinates. No image files can be loaded in this build (there is no
 * file loader), so the thumb given with setImage is what is drawn.
 */
public class ImageReceiver {

    public interface ImageReceiverDelegate {
        void didSetImage(ImageReceiver imageReceiver, boolean set, boolean thumb, boolean memCache);
    }

    private int currentAccount;
    private int roundRadius;
    private int[] roundRadii = new int[4];
    /** A drawable set directly (not through a location): the loaded image. */
    private Drawable staticDrawable;
    private byte crossfadeAlpha = 1;
    private boolean allowDecodeSingleFrame;
    private boolean allowStartAnimation = true;
    private int autoRepeat = 1;
    private boolean animationRunning;
    private ImageReceiverDelegate delegate;
    private ImageLocation imageLocation;
    private Drawable thumb;
    private boolean attached;
    private final RectF imageRect = new RectF();
    private final Path clipPath = new Path();

    public ImageReceiver() {
    }

    /** An image drawn by the parent view; files aren't loaded here, so it never needs to be told of a load. */
    public ImageReceiver(android.view.View parent) {
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    public void setRoundRadius(int radius) {
        roundRadius = radius;
        roundRadii = new int[]{radius, radius, radius, radius};
    }

    /** Corner radii from the top left, clockwise. */
    public void setRoundRadius(int topLeft, int topRight, int bottomRight, int bottomLeft) {
        roundRadii = new int[]{topLeft, topRight, bottomRight, bottomLeft};
        roundRadius = Math.max(Math.max(topLeft, topRight), Math.max(bottomRight, bottomLeft));
    }

    public int[] getRoundRadius(boolean copy) {
        return copy ? roundRadii.clone() : roundRadii;
    }

    /** 1 fades the image in over its thumb, 2 also over an image shown before, 0 not at all. */
    public void setCrossfadeAlpha(byte value) {
        crossfadeAlpha = value;
    }

    public void setAllowDecodeSingleFrame(boolean value) {
        allowDecodeSingleFrame = value;
    }

    public void setAllowStartAnimation(boolean value) {
        allowStartAnimation = value;
    }

    /** How many times an animation plays: 1 once, 0 endlessly. */
    public void setAutoRepeat(int value) {
        autoRepeat = value;
    }

    public void startAnimation() {
        animationRunning = allowStartAnimation;
    }

    /** Whether the image itself (not only its thumb) is shown: one set directly; files aren't loaded here. */
    public boolean hasImageLoaded() {
        return staticDrawable != null;
    }

    /** Whether a bitmap (the image or its thumb) is shown. */
    public boolean hasBitmapImage() {
        return getBitmapSafe() != null;
    }

    public void setImageBitmap(Drawable drawable) {
        staticDrawable = drawable;
        imageLocation = null;
        thumb = null;
        if (delegate != null && drawable != null) {
            delegate.didSetImage(this, true, false, true);
        }
    }

    public Drawable getDrawable() {
        return staticDrawable != null ? staticDrawable : thumb;
    }

    /** The shown bitmap, if the shown drawable is one. */
    public android.graphics.Bitmap getBitmapSafe() {
        Drawable drawable = getDrawable();
        return drawable instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap() : null;
    }

    /**
     * The image, a medium image and a thumb image by location, and a drawable thumb to show while
     * they load. Files aren't loaded here, so the drawable thumb is what is drawn.
     */
    public void setImage(ImageLocation location, String filter, ImageLocation mediumLocation, String mediumFilter, ImageLocation thumbLocation, String thumbFilter, Drawable thumb, long size, String ext, Object parentObject, int cacheType) {
        staticDrawable = null;
        setImage(location, filter, thumb, ext, parentObject, cacheType);
    }

    public void setDelegate(ImageReceiverDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean onAttachedToWindow() {
        attached = true;
        return true;
    }

    public void onDetachedFromWindow() {
        attached = false;
    }

    public void setImage(ImageLocation location, String filter, Drawable thumb, String ext, Object parentObject, int cacheType) {
        imageLocation = location;
        this.thumb = thumb;
        if (delegate != null) {
            delegate.didSetImage(this, thumb != null, true, false);
        }
    }

    /** A user's or chat's photo with the avatar drawable as its thumb; photos aren't loaded here, so the thumb is drawn. */
    public void setForUserOrChat(org.telegram.tgnet.TLObject object, Drawable avatarDrawable) {
        staticDrawable = null;
        setImage(null, null, avatarDrawable, null, object, 0);
    }

    public void setImageCoords(float x, float y, float width, float height) {
        imageRect.set(x, y, x + width, y + height);
    }

    public boolean draw(Canvas canvas) {
        Drawable thumb = getDrawable();
        if (thumb == null) {
            return false;
        }
        canvas.save();
        if (roundRadius > 0) {
            clipPath.reset();
            clipPath.addRoundRect(imageRect, new float[]{roundRadii[0], roundRadii[0], roundRadii[1], roundRadii[1], roundRadii[2], roundRadii[2], roundRadii[3], roundRadii[3]}, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        thumb.setBounds((int) imageRect.left, (int) imageRect.top, (int) imageRect.right, (int) imageRect.bottom);
        thumb.draw(canvas);
        canvas.restore();
        return true;
    }
}

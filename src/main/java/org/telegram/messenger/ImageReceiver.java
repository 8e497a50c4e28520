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
    private ImageReceiverDelegate delegate;
    private ImageLocation imageLocation;
    private Drawable thumb;
    private boolean attached;
    private final RectF imageRect = new RectF();
    private final Path clipPath = new Path();

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    public void setRoundRadius(int radius) {
        roundRadius = radius;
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

    public void setImageCoords(float x, float y, float width, float height) {
        imageRect.set(x, y, x + width, y + height);
    }

    public boolean draw(Canvas canvas) {
        if (thumb == null) {
            return false;
        }
        canvas.save();
        if (roundRadius > 0) {
            clipPath.reset();
            clipPath.addRoundRect(imageRect, roundRadius, roundRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        thumb.setBounds((int) imageRect.left, (int) imageRect.top, (int) imageRect.right, (int) imageRect.bottom);
        thumb.draw(canvas);
        canvas.restore();
        return true;
    }
}

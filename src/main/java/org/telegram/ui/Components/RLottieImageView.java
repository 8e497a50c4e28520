/*
 * Holds an RLottieDrawable, set directly or built from a raw resource with its sizes given in dp.
 * playAnimation starts the drawable and does nothing when the drawable is of another type.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;

/** An image view that shows a Lottie animation drawable. */
public class RLottieImageView extends ImageView {

    public RLottieImageView(Context context) {
        super(context);
    }

    public void setAnimation(RLottieDrawable drawable) {
        setImageDrawable(drawable);
    }

    public void setAnimation(int rawRes, int width, int height) {
        setAnimation(new RLottieDrawable(rawRes, AndroidUtilities.dp(width), AndroidUtilities.dp(height)));
    }

    public void playAnimation() {
        if (getDrawable() instanceof RLottieDrawable) {
            ((RLottieDrawable) getDrawable()).start();
        }
    }
}

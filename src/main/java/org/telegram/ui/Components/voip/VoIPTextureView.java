/*
 * Stacks a dark background view under a TextureViewRenderer, both filling the frame, so areas the
 * video leaves empty show the background. When requested, an outline with 4 dp corners clips both
 * views.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.voip.render.TextureViewRenderer;

/**
 * A call video: the renderer over a dark background, optionally with rounded corners.
 */
public class VoIPTextureView extends FrameLayout {

    public static final int SCALE_TYPE_FILL = 0;
    public static final int SCALE_TYPE_FIT = 1;

    public final TextureViewRenderer renderer;
    public final View backgroundView;
    public int scaleType = SCALE_TYPE_FILL;
    public final boolean isCamera;

    public VoIPTextureView(Context context, boolean isCamera, boolean applyRotation, boolean applyRoundCorners, boolean blurBackground) {
        super(context);
        this.isCamera = isCamera;
        backgroundView = new View(context);
        // Fixed dark colour seen behind and around the video.
        backgroundView.setBackgroundColor(0xff1b1f23);
        addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        renderer = new TextureViewRenderer(context);
        renderer.setRotateTextureWithScreen(applyRotation);
        // Added after the background, so the video draws on top of it.
        addView(renderer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (applyRoundCorners) {
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Recomputed from the current size each time the outline is asked for.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), AndroidUtilities.dp(4));
                }
            });
            // Clipping to the outline rounds the corners of the children too.
            setClipToOutline(true);
        }
    }
}

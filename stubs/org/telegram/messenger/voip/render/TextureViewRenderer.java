/*
 * Stand-in for the call engine's GL video renderer. The real one draws each webrtc frame into its
 * TextureView through EGL, which needs a device; this one takes the frames, keeps their rotated
 * size and reports the first frame and size changes to its events, and draws nothing.
 */
package org.telegram.messenger.voip.render;

import android.content.Context;
import android.view.TextureView;

import org.telegram.messenger.AndroidUtilities;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class TextureViewRenderer extends TextureView implements VideoSink {

    public volatile int rotatedFrameWidth;
    public volatile int rotatedFrameHeight;
    private RendererCommon.RendererEvents events;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean firstFrameRendered;
    private boolean released = true;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        this.events = events;
        released = false;
        firstFrameRendered = false;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setRotateTextureWithScreen(boolean rotate) {
    }

    public boolean isFirstFrameRendered() {
        return firstFrameRendered;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (released) {
            return;
        }
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        boolean sizeChanged = width != rotatedFrameWidth || height != rotatedFrameHeight;
        rotatedFrameWidth = width;
        rotatedFrameHeight = height;
        if (events != null && sizeChanged) {
            events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            if (events != null) {
                events.onFirstFrameRendered();
            }
        }
        AndroidUtilities.runOnUIThread(this::invalidate);
    }

    public void release() {
        released = true;
        events = null;
    }
}

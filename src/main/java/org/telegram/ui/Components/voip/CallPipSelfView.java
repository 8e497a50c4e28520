/*
 * Holds the user's camera texture in the bottom-right corner. start initialises the renderer on
 * the shared EGL context once, and stop releases it; the started flag keeps either from running
 * twice. update shows the texture only while started and while the call's video state is not
 * inactive, so callers call it when that state changes.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The user's own camera in a corner of a call PiP view, shown while the camera is on or paused.
 */
public class CallPipSelfView extends FrameLayout {

    private final VoIPTextureView textureView;
    private boolean started;

    public CallPipSelfView(Context context) {
        super(context);
        textureView = new VoIPTextureView(context, true, false, true, false);
        textureView.setVisibility(View.GONE);
        // 36×64 dp, inset 6 dp from the right and bottom edges.
        addView(textureView, LayoutHelper.createFrame(36, 64, Gravity.RIGHT | Gravity.BOTTOM, 0, 0, 6, 6));
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        // The renderer must be initialised before it is shown; it uses the capturer's EGL context.
        textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), null);
        update();
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        textureView.renderer.release();
        // Hidden so that a released renderer is never displayed.
        textureView.setVisibility(View.GONE);
    }

    public void update() {
        VoIPService service = VoIPService.getSharedInstance();
        // A paused camera still counts as shown.
        boolean shown = started && service != null && service.getVideoState() != VoIPService.VIDEO_STATE_INACTIVE;
        textureView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }
}

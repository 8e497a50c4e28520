/*
 * Keeps at most one floating window, which is the peer's texture view added straight to the
 * WindowManager at the top-right, 108×192 dp and not focusable. show creates it only while a call
 * service exists. finish tears it down: it releases the renderer, detaches the service's remote
 * sink and removes the window. Both show and finish call VoIPPipContent.update afterwards.
 * enterSystemPip and exitSystemPip move the remote sink between this renderer and another view's,
 * hiding this window in between.
 */
package org.telegram.ui.Components.voip;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;

/**
 * The call's own small floating window with the peer's video, shown while the call screen is
 * closed. It is an overlay when the app may draw over others, else a window of the activity.
 */
public class VoIPPiPView {

    /**
     * Non-null from show until finish.
     */
    private static VoIPPiPView instance;

    public final VoIPTextureView callingUserTextureView;
    private final WindowManager windowManager;
    private final boolean overlay;

    public static VoIPPiPView getInstance() {
        return instance;
    }

    public static void show(Activity activity) {
        // A second show while the window exists is ignored.
        if (instance != null || VoIPService.getSharedInstance() == null) {
            return;
        }
        instance = new VoIPPiPView(activity);
        VoIPPipContent.update();
    }

    public static void finish() {
        VoIPPiPView view = instance;
        if (view == null) {
            return;
        }
        // Cleared first, so getInstance returns null during teardown and a repeated finish returns
        // at once.
        instance = null;
        view.callingUserTextureView.renderer.release();
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            // The service stops holding the released renderer as its sink.
            service.setRemoteSink(null);
        }
        // Removal can throw if the add in the constructor failed; the error is logged and teardown
        // still completes.
        try {
            view.windowManager.removeViewImmediate(view.callingUserTextureView);
        } catch (Exception e) {
            FileLog.e(e);
        }
        VoIPPipContent.update();
    }

    private VoIPPiPView(Activity activity) {
        // The overlay permission decides both the window type and the context. Overlays use the
        // application context so the window is not tied to the activity.
        overlay = android.provider.Settings.canDrawOverlays(activity);
        Context context = overlay ? ApplicationLoader.applicationContext : activity;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        callingUserTextureView = new VoIPTextureView(activity, false, true, true, false);
        callingUserTextureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), null);
        // show checked the service just before, so it is non-null here.
        VoIPService.getSharedInstance().setRemoteSink(callingUserTextureView.renderer);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = overlay ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION;
        // Not focusable, so key input stays with the window behind; NO_LIMITS lets the window
        // extend past the screen decorations.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.width = AndroidUtilities.dp(108);
        params.height = AndroidUtilities.dp(192);
        // With TOP|RIGHT gravity this is 16 dp from the top and right edges.
        params.x = params.y = AndroidUtilities.dp(16);
        try {
            windowManager.addView(callingUserTextureView, params);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    public boolean isOverlay() {
        return overlay;
    }

    /**
     * The peer's video moves into the system PiP window; this window hides meanwhile.
     */
    public void enterSystemPip(VoIPTextureView textureView) {
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            service.setRemoteSink(textureView.renderer);
        }
        // INVISIBLE keeps the window in place but draws nothing while the system PiP shows the
        // video.
        callingUserTextureView.setVisibility(View.INVISIBLE);
    }

    public void exitSystemPip() {
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            service.setRemoteSink(callingUserTextureView.renderer);
        }
        callingUserTextureView.setVisibility(View.VISIBLE);
    }
}

/*
 * Shows the running private call full screen: the peer's video renders into a texture view that
 * fills a dark frame, with the peer's name near the top. A static instance points to the open
 * screen, so show() opens at most one, and other code can move the remote video sink to a system
 * picture-in-picture texture and back. On destroy the renderer is released, and unless
 * closeWithoutPip ran first, the call moves back into the floating window that show() closed.
 */
package org.telegram.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.UserObject;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.voip.VoIPPiPView;
import org.telegram.ui.Components.voip.VoIPPipContent;
import org.telegram.ui.Components.voip.VoIPTextureView;

/**
 * The full-screen private call screen: the peer's video (or name) filling the screen.
 */
public class VoIPFragment extends BaseFragment {

    /**
     * Set in onFragmentCreate and cleared in onFragmentDestroy, only by the same screen.
     */
    private static VoIPFragment instance;

    private VoIPTextureView callingUserTextureView;
    private boolean closingWithoutPip;

    public static VoIPFragment getInstance() {
        return instance;
    }

    /**
     * Opens the call screen for the running call; its own floating window closes meanwhile.
     */
    public static void show(LaunchActivity activity) {
        // Nothing opens while a call screen already exists or while no call is running.
        if (instance != null || VoIPService.getSharedInstance() == null) {
            return;
        }
        // The floating window closes first, so the call shows in one place only.
        VoIPPiPView.finish();
        activity.presentFragment(new VoIPFragment());
    }

    @Override
    public boolean onFragmentCreate() {
        instance = this;
        return super.onFragmentCreate();
    }

    @Override
    public View createView(Context context) {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(0xff1b1f23);
        callingUserTextureView = new VoIPTextureView(context, false, true, false, false);
        // The renderer is set up on the capturer's shared EGL context before any frames are routed
        // to it.
        callingUserTextureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), null);
        frameLayout.addView(callingUserTextureView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView nameView = new TextView(context);
        nameView.setTextColor(0xffffffff);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            nameView.setText(UserObject.getUserName(service.getUser()));
            // The peer's frames now go to this view; enterSystemPip and exitSystemPip redirect
            // them later.
            service.setRemoteSink(callingUserTextureView.renderer);
        }
        frameLayout.addView(nameView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 80, 0, 0));
        fragmentView = frameLayout;
        VoIPPipContent.update();
        return fragmentView;
    }

    public View getCallingUserVideoView() {
        return callingUserTextureView;
    }

    /**
     * The peer's video moves to the system PiP view's texture.
     */
    public void enterSystemPip(VoIPTextureView textureView) {
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            service.setRemoteSink(textureView.renderer);
        }
    }

    public void exitSystemPip() {
        VoIPService service = VoIPService.getSharedInstance();
        // Skipped when the view was never built, since there is then no renderer to return the
        // video to.
        if (service != null && callingUserTextureView != null) {
            service.setRemoteSink(callingUserTextureView.renderer);
        }
    }

    /**
     * Closes the screen without opening the call's floating window.
     */
    public void closeWithoutPip() {
        closingWithoutPip = true;
        finishFragment();
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // Checks identity, so destroying an older screen does not clear a newer screen's
        // reference.
        if (instance == this) {
            instance = null;
        }
        if (callingUserTextureView != null) {
            // Releases the renderer set up in createView.
            callingUserTextureView.renderer.release();
        }
        // the call goes on in its own floating window
        if (!closingWithoutPip && getParentActivity() != null) {
            VoIPPiPView.show(getParentActivity());
        }
        VoIPPipContent.update();
    }
}

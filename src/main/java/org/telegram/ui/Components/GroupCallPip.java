package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.PixelFormat;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.ui.GroupCallActivity;
import org.telegram.ui.Components.voip.CallPipAvatarView;
import org.telegram.ui.Components.voip.GroupCallPipContent;

/**
 * The floating bubble of a running group call, shown while the call sheet is closed and the call
 * is not in the system PiP window. It is an overlay when the app may draw over others.
 */
public class GroupCallPip {

    private static GroupCallPip instance;

    private final WindowManager windowManager;
    private final CallPipAvatarView bubble;
    private final boolean overlay;

    public static GroupCallPip getInstance() {
        return instance;
    }

    public static void updateVisibility(Context context) {
        VoIPService service = VoIPService.getSharedInstance();
        boolean visible = service != null && service.groupCall != null && !service.isHangingUp()
                && !GroupCallActivity.groupCallUiVisible && !GroupCallPipContent.isInSystemPip();
        if (visible == (instance != null)) {
            return;
        }
        if (visible) {
            instance = new GroupCallPip(context, service);
        } else {
            instance.remove();
            instance = null;
        }
        GroupCallPipContent.onBubbleChanged();
    }

    private GroupCallPip(Context context, VoIPService service) {
        overlay = Settings.canDrawOverlays(context);
        Context windowContext = overlay ? ApplicationLoader.applicationContext : context;
        windowManager = (WindowManager) windowContext.getSystemService(Context.WINDOW_SERVICE);
        bubble = new CallPipAvatarView(context);
        bubble.setPeer(service.getAccount(), service.getChat());
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = overlay ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.width = params.height = AndroidUtilities.dp(96);
        params.y = AndroidUtilities.dp(96);
        try {
            windowManager.addView(bubble, params);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    public boolean isOverlay() {
        return overlay;
    }

    private void remove() {
        try {
            windowManager.removeViewImmediate(bubble);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }
}

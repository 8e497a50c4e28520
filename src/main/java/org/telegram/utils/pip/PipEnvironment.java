/*
 * Static checks of what the device and the user allow: whether system PiP can be used, whether
 * overlay windows may be drawn, and whether auto-enter applies, which is decided by API level
 * alone.
 */
package org.telegram.utils.pip;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

/**
 * What the device allows: system PiP, overlay windows, auto-enter.
 */
final class PipEnvironment {

    private PipEnvironment() {
    }

    static boolean canUseSystemPip(Activity activity) {
        // Below API 26, or on a device without the picture-in-picture feature, system PiP is never
        // available.
        if (Build.VERSION.SDK_INT < 26 || !activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return false;
        }
        // The user can switch PiP off for the app in the system settings.
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        try {
            // A missing AppOpsManager counts as allowed. Otherwise, only MODE_ALLOWED for this
            // app's uid and package returns true.
            return appOps == null || appOps.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Process.myUid(), activity.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            // A failed check also counts as allowed.
            return true;
        }
    }

    static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * True from API 31 on.
     */
    static boolean useAutoEnter() {
        return Build.VERSION.SDK_INT >= 31;
    }
}

/*
 * Passes the app's APK path to WidgetEngineService.preload when the app zygote preloads.
 */
package org.telegram.utils.twidget;

import android.app.ZygotePreload;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * App zygote preload: loads the widget engine once, so processes forked from
 * the app zygote start with it already loaded.
 */
public final class WidgetEnginePreload implements ZygotePreload {
    @Override
    public void doPreload(ApplicationInfo info) {
        // Catching Throwable keeps errors, not only exceptions, from leaving doPreload; they are
        // only logged.
        try {
            WidgetEngineService.preload(info.sourceDir);
        } catch (Throwable error) {
            Log.e("WidgetEngine", "app zygote preload failed", error);
        }
    }
}

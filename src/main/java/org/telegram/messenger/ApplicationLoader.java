package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

import org.telegram.ui.Components.ForegroundDetector;
import org.telegram.utils.twidget.WidgetEngineService;

public class ApplicationLoader extends Application {

    public static volatile Context applicationContext;
    /** Whether the main activity (LaunchActivity) is paused; true until it first resumes. */
    public static volatile boolean mainInterfacePaused = true;
    /** Whether the bubble activity is paused. */
    public static volatile boolean externalInterfacePaused = true;
    private static volatile boolean applicationInited;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        // Widget engine processes run only the engine service.
        if (WidgetEngineService.isEngineProcess()) {
            return;
        }
        new ForegroundDetector(this);
    }

    /**
     * What every screen needs set up once, for a screen started on its own rather than through
     * LaunchActivity: the display density the views and widgets measure with.
     */
    public static void postInitApplication() {
        if (applicationInited) {
            return;
        }
        applicationInited = true;
        AndroidUtilities.density = applicationContext.getResources().getDisplayMetrics().density;
    }
}

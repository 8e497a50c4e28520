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
}

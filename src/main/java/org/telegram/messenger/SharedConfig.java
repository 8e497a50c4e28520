package org.telegram.messenger;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;

/** App-wide settings. */
public class SharedConfig {

    public static final int PERFORMANCE_CLASS_LOW = 0;
    public static final int PERFORMANCE_CLASS_AVERAGE = 1;
    public static final int PERFORMANCE_CLASS_HIGH = 2;

    /** Set while the passcode screen waits for the passcode. */
    public static boolean isWaitingForPasscodeEnter;

    private static Boolean autoplayVideo;
    private static int devicePerformanceClass = -1;

    public static boolean isAutoplayVideo() {
        if (autoplayVideo == null) {
            autoplayVideo = MessagesController.getGlobalMainSettings().getBoolean("autoplay_video", true);
        }
        return autoplayVideo;
    }

    /** Message text size in sp. */
    public static int fontSize = 16;
    /** Corner radius of the message bubbles in dp. */
    public static int bubbleRadius = 17;
    /** Widget layers drawn as still pictures instead of animating. */
    public static boolean widgetStaticLayers;

    /** Whether the system plays animations (the device's settings may turn them off). */
    public static boolean animationsEnabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    /** From the device's cores and the memory an app may use. */
    public static int getDevicePerformanceClass() {
        if (devicePerformanceClass == -1) {
            int cores = Runtime.getRuntime().availableProcessors();
            ActivityManager manager = (ActivityManager) ApplicationLoader.applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            int memoryClass = manager != null ? manager.getMemoryClass() : 0;
            if (cores <= 2 || memoryClass <= 100) {
                devicePerformanceClass = PERFORMANCE_CLASS_LOW;
            } else if (cores < 8 || memoryClass <= 160) {
                devicePerformanceClass = PERFORMANCE_CLASS_AVERAGE;
            } else {
                devicePerformanceClass = PERFORMANCE_CLASS_HIGH;
            }
        }
        return devicePerformanceClass;
    }
}

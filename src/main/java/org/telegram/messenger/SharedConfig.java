package org.telegram.messenger;

/** App-wide settings. */
public class SharedConfig {

    /** Set while the passcode screen waits for the passcode. */
    public static boolean isWaitingForPasscodeEnter;

    private static Boolean autoplayVideo;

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
}

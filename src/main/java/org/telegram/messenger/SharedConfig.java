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
}

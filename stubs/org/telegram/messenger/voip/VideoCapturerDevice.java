/*
 * Stand-in for the call engine's camera capturer (a device). It only holds the EGL context that
 * call renderers share; no camera is opened here.
 */
package org.telegram.messenger.voip;

import org.webrtc.EglBase;

public class VideoCapturerDevice {

    private static EglBase eglBase;

    public static EglBase getEglBase() {
        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        return eglBase;
    }
}

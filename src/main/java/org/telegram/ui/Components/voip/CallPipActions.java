/*
 * Builds the buttons of the call's PiP window from the shared VoIPService state and performs the
 * tapped one by id. stateKey gives callers a number that changes when the buttons' look would
 * change. onSystemEnter and onSystemExit form a pair: entering pauses an active camera and records
 * that in a static flag, and exiting resumes the camera only if it was paused here.
 */
package org.telegram.ui.Components.voip;

import java.util.List;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.utils.pip.PipAction;

/**
 * The buttons of a call's system PiP window: the microphone and hanging up. While in the PiP
 * window the camera is paused, and it comes back when the window closes.
 */
final class CallPipActions {

    static final int ACTION_MIC = 1;
    static final int ACTION_HANG_UP = 2;

    /**
     * Set only by onSystemEnter, so onSystemExit never turns on a camera the user had off.
     */
    private static boolean pausedCamera;

    private CallPipActions() {
    }

    /**
     * budget caps the button count: 0 or less gives none, 1 gives only the microphone, 2 or more
     * adds hang up. Both buttons get false as their last argument while the call is hanging up.
     */
    static void build(List<PipAction> out, int budget, boolean group) {
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null || budget <= 0) {
            return;
        }
        boolean muted = service.isMicMute();
        // The icon shows the current state, while the label names what a tap does: when muted, it
        // reads as unmute.
        out.add(new PipAction(ACTION_MIC, muted ? R.drawable.msg_voice_muted : R.drawable.msg_voice_unmuted,
                LocaleController.getString(muted ? R.string.VoipUnmute : R.string.VoipMute), !service.isHangingUp()));
        if (budget > 1) {
            out.add(new PipAction(ACTION_HANG_UP, R.drawable.msg_voiceclose,
                    LocaleController.getString(group ? R.string.VoipGroupLeave : R.string.VoipEndCall), !service.isHangingUp()));
        }
    }

    static void perform(int id, boolean group) {
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null) {
            return;
        }
        if (id == ACTION_MIC) {
            service.setMicMute(!service.isMicMute());
        } else if (id == ACTION_HANG_UP) {
            service.hangUp();
        }
    }

    /**
     * Changes whenever the buttons would look different.
     */
    static long stateKey() {
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null) {
            return 0;
        }
        // Bit 1 is always set when a service exists, so any live state differs from the 0 returned
        // without one; e.g. muted and not hanging up gives 1|2 = 3.
        return 1 | (service.isMicMute() ? 2 : 0) | (service.isHangingUp() ? 4 : 0);
    }

    static void onSystemEnter() {
        VoIPService service = VoIPService.getSharedInstance();
        // Only an active camera is paused; an off or already paused camera is left alone.
        if (service != null && service.getVideoState() == VoIPService.VIDEO_STATE_ACTIVE) {
            pausedCamera = true;
            service.setVideoState(VoIPService.VIDEO_STATE_PAUSED);
        }
    }

    static void onSystemExit() {
        VoIPService service = VoIPService.getSharedInstance();
        // If the video state changed while in PiP, it is not forced back; the flag is cleared
        // either way.
        if (pausedCamera && service != null && service.getVideoState() == VoIPService.VIDEO_STATE_PAUSED) {
            service.setVideoState(VoIPService.VIDEO_STATE_ACTIVE);
        }
        pausedCamera = false;
    }
}

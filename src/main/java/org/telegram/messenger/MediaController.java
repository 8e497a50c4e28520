/*
 * Keeps one shared record of the message being played, whether it is paused, and the floating
 * round video window, and keeps that window in step with playback. playMessage, pauseMessage and
 * cleanupPlayer change the playback state and then redraw or close the float.
 * setCurrentVideoVisible opens a float only while a round video plays and its chat is off screen,
 * and closes it when the chat returns. onRoundPipDismissed drops the reference to the current
 * float, and a dismissal by the user also stops playback.
 */
package org.telegram.messenger;

import org.telegram.ui.Components.RoundVideoPip;
import org.telegram.ui.LaunchActivity;

/**
 * Media playback as far as the round video float uses it: which message plays, whether it is
 * paused, its position; a playing round video floats while its chat is not on screen.
 */
public class MediaController {

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a half-built instance
     * to another thread.
     */
    private static volatile MediaController instance;

    public static MediaController getInstance() {
        MediaController local = instance;
        if (local == null) {
            synchronized (MediaController.class) {
                local = instance;
                if (local == null) {
                    instance = local = new MediaController();
                }
            }
        }
        return local;
    }

    private MessageObject playingMessageObject;
    private boolean isPaused;
    private RoundVideoPip roundPip;

    public MessageObject getPlayingMessageObject() {
        return playingMessageObject;
    }

    public boolean isMessagePaused() {
        return isPaused;
    }

    public boolean playMessage(MessageObject messageObject) {
        if (messageObject == null) {
            return false;
        }
        // Progress resets only for a different message, so playing the same message again resumes
        // where it was.
        if (playingMessageObject != messageObject) {
            playingMessageObject = messageObject;
            messageObject.audioProgress = 0;
            // A float opened for a round video closes when another kind of message starts.
            if (roundPip != null && !messageObject.isRoundVideo()) {
                roundPip.close();
            }
        }
        isPaused = false;
        if (roundPip != null) {
            roundPip.invalidate();
        }
        return true;
    }

    public boolean pauseMessage(MessageObject messageObject) {
        // Returns false for a message that is not the playing one, and also when it is already
        // paused.
        if (messageObject == null || messageObject != playingMessageObject || isPaused) {
            return false;
        }
        isPaused = true;
        if (roundPip != null) {
            roundPip.invalidate();
        }
        return true;
    }

    public boolean seekToProgress(MessageObject messageObject, float progress) {
        if (messageObject == null || messageObject != playingMessageObject) {
            return false;
        }
        // Clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
        messageObject.audioProgress = Math.max(0, Math.min(1, progress));
        return true;
    }

    public void cleanupPlayer() {
        playingMessageObject = null;
        isPaused = false;
        if (roundPip != null) {
            roundPip.close();
        }
    }

    /**
     * The chat showing the playing round video left the screen (false) or came back (true).
     */
    public void setCurrentVideoVisible(boolean visible) {
        if (visible) {
            if (roundPip != null) {
                roundPip.close();
            }
            return;
        }
        // At most one float at a time, and only when a main activity exists to host it.
        if (roundPip == null && playingMessageObject != null && playingMessageObject.isRoundVideo() && LaunchActivity.instance != null) {
            roundPip = new RoundVideoPip();
            roundPip.show(LaunchActivity.instance, null);
        }
    }

    public void onRoundPipDismissed(RoundVideoPip pip, boolean byUser) {
        // A dismissal from any float other than the current one is ignored.
        if (roundPip != pip) {
            return;
        }
        // Cleared before cleanupPlayer so that cleanupPlayer does not call close on the float that
        // has just been dismissed.
        roundPip = null;
        if (byUser) {
            // closing the float stops the round video
            cleanupPlayer();
        }
    }
}

/*
 * Keeps one coordinator that owns the registered PiP sessions in registration order and passes the
 * host activity's lifecycle and PiP callbacks on to a SystemHost. Registering, removing, attaching
 * and resuming all go through invalidateSystem, which merges any number of requests into one
 * SystemHost.update posted on the UI thread. attach binds SystemHost to one activity at a time,
 * and detach only acts for that same activity. Configuration, app-visibility and
 * overlay-permission changes are passed to each session's FloatingHost, if it has one.
 */
package org.telegram.utils.pip;

import android.app.Activity;
import android.content.res.Configuration;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.utils.WindowVisibilityManager;

/**
 * Keeps the registered PiP sessions and the host activity's side of system PiP: the host
 * (LaunchActivity) passes its lifecycle here, and the SystemHost picks what enters the PiP window.
 */
public final class PipCoordinator {

    private static PipCoordinator instance;

    /**
     * Creates the instance on the first call and returns that same one on every later call.
     */
    public static PipCoordinator getInstance() {
        if (instance == null) {
            instance = new PipCoordinator();
        }
        return instance;
    }

    /**
     * Adds the "pip: " prefix, and writes nothing unless BuildVars.LOGS_ENABLED is set.
     */
    public static void log(String message) {
        if (BuildVars.LOGS_ENABLED) {
            FileLog.d("pip: " + message);
        }
    }

    /**
     * Stays oldest first because register appends and remove takes entries out without reordering.
     * getSessions returns this list itself, not a copy.
     */
    private final ArrayList<PipSession> sessions = new ArrayList<>();
    private final SystemHost systemHost = new SystemHost(this);
    private Activity activity;
    private boolean activityStarted;
    /**
     * True from the moment systemUpdate is posted until it runs, so that further invalidations in
     * between add no second post.
     */
    private boolean systemUpdatePosted;

    /**
     * Clears the flag before calling update, so an invalidateSystem made during update posts a
     * fresh run instead of being lost.
     */
    private final Runnable systemUpdate = () -> {
        systemUpdatePosted = false;
        systemHost.update();
    };

    private PipCoordinator() {
    }

    public PipSession register(PipContent content) {
        PipSession session = new PipSession(this, content);
        sessions.add(session);
        invalidateSystem();
        return session;
    }

    /**
     * The session leaves the list before SystemHost hears of the dismissal, so the update
     * scheduled afterwards no longer sees it. A session that is not in the list leaves the list
     * unchanged.
     */
    void remove(PipSession session, int reason) {
        sessions.remove(session);
        systemHost.onSessionDismissed(session, reason);
        invalidateSystem();
    }

    /**
     * Oldest first.
     */
    ArrayList<PipSession> getSessions() {
        return sessions;
    }

    boolean isActivityStarted() {
        return activityStarted;
    }

    /**
     * Three calls in a row, for example register, attach and onResume, post systemUpdate once, and
     * SystemHost.update runs a single time.
     */
    void invalidateSystem() {
        if (!systemUpdatePosted) {
            systemUpdatePosted = true;
            AndroidUtilities.runOnUIThread(systemUpdate);
        }
    }

    /**
     * Attaching the current activity again does nothing. A different activity first detaches the
     * previous one, so SystemHost never holds two activities.
     */
    public void attach(Activity activity) {
        if (this.activity == activity) {
            return;
        }
        if (this.activity != null) {
            detach(this.activity);
        }
        this.activity = activity;
        systemHost.attach(activity, WindowVisibilityManager.createController(activity));
        invalidateSystem();
    }

    /**
     * A detach from an activity that is no longer the attached one, such as an old activity
     * finishing after a new one attached, is ignored. No system update is scheduled here.
     */
    public void detach(Activity activity) {
        if (this.activity != activity) {
            return;
        }
        systemHost.detach();
        this.activity = null;
        activityStarted = false;
    }

    /**
     * Only records the flag that sessions read through isActivityStarted. The activity argument is
     * not checked.
     */
    public void onStart(Activity activity) {
        activityStarted = true;
    }

    public void onStop(Activity activity) {
        activityStarted = false;
        systemHost.onStop();
    }

    public void onResume(Activity activity) {
        systemHost.onResume();
        invalidateSystem();
    }

    public void onPause(Activity activity) {
        systemHost.onPause();
    }

    public void onUserLeaveHint(Activity activity) {
        systemHost.onUserLeaveHint();
    }

    public void onPictureInPictureModeChanged(Activity activity, boolean inPip) {
        systemHost.onPictureInPictureModeChanged(inPip);
    }

    public void onPictureInPictureUiStateChanged(Activity activity, Object uiState) {
        systemHost.onPictureInPictureUiStateChanged(uiState);
    }

    /**
     * The configuration itself is not passed on. Each FloatingHost is only told that it changed.
     */
    public void onConfigurationChanged(Activity activity, Configuration configuration) {
        for (int i = 0; i < sessions.size(); i++) {
            FloatingHost floating = sessions.get(i).floating;
            if (floating != null) {
                floating.onConfigurationChanged();
            }
        }
    }

    /**
     * The app went to the background (or came back): floats keep a still frame, contents that
     * pause with the app are paused.
     */
    public void onAppHidden() {
        for (int i = 0; i < sessions.size(); i++) {
            PipSession session = sessions.get(i);
            if (session.floating != null) {
                session.floating.onAppHidden();
                // Pauses only when the content asks to pause with the app, its float is an in-app
                // window rather than an overlay, the session is floating (state 1) and it is
                // playing. An overlay float keeps playing. invalidateState then refreshes the
                // float for the paused content.
                if (session.content.pausesWhenAppHidden() && !session.floating.isOverlay() && session.state == 1 && session.content.isPlaying()) {
                    session.content.pause();
                    session.floating.invalidateState();
                }
            }
        }
    }

    public void onAppShown() {
        for (int i = 0; i < sessions.size(); i++) {
            FloatingHost floating = sessions.get(i).floating;
            if (floating != null) {
                floating.onAppShown();
            }
        }
    }

    /**
     * The overlay permission may have changed: floats move between overlay and in-app windows.
     */
    public void checkWindowType() {
        for (int i = 0; i < sessions.size(); i++) {
            FloatingHost floating = sessions.get(i).floating;
            if (floating != null) {
                floating.checkWindowType();
            }
        }
        // Runs after every float has switched window type, so the system update sees the new
        // types.
        invalidateSystem();
    }
}

/*
 * Decides which PiP session may use the activity's system picture-in-picture window and keeps the
 * activity's PictureInPictureParams in step with that session. update asks findCandidate for a
 * session, builds params and passes them on only when a string key of their contents changes.
 * Entry can start from enterNow, onUserLeaveHint, onPause with auto-enter, the API 35 UI-state
 * callback or a mode change; each calls startEnter, which moves the payload into SystemPipLayout
 * and sets the session state to 2, and completeEnter finishes once the window is in PiP. exitToApp
 * puts the payload back, while closeFromSystem and onSessionDismissed tear it down. attach must
 * run first, since most methods return early while activity is null, and active, activeTarget,
 * activeSystemView, entering and isInPip are shared by all these paths.
 */
package org.telegram.utils.pip;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.PictureInPictureUiState;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.utils.WindowVisibilityManager;

/**
 * Entry point for system PiP. Picks the session to enter, builds PictureInPictureParams
 * (aspect ratio, source rect hint, actions, auto-enter) and moves the PiP payload (floating view,
 * texture view or content-provided view) into the SystemPipLayout of the host activity while the
 * system window is shown.
 */
final class SystemHost {

    /**
     * Broadcast action for the PiP remote actions; intents are limited to the app package and the
     * receiver ignores any other action.
     */
    private static final String ACTION_INTENT = "org.telegram.utils.pip.ACTION";
    /**
     * Carries PipAction.id, which is also the PendingIntent request code, so each action id gets
     * its own PendingIntent.
     */
    private static final String EXTRA_ACTION_ID = "action_id";

    /**
     * Bounds for width/height; buildParams replaces any content ratio outside them with 45/100 or
     * 235/100.
     */
    private static final float MIN_RATIO = 0.45f;
    private static final float MAX_RATIO = 2.35f;

    private final PipCoordinator coordinator;

    private Activity activity;
    private WindowVisibilityManager.Controller contentVisibility;
    private SystemPipLayout layout;
    /**
     * Session picked by the last update; onUserLeaveHint, onPause and both PiP callbacks enter
     * this one, and it is cleared once entering starts or it is dismissed.
     */
    private PipSession candidate;
    /**
     * Session whose payload sits in the layout, set in startEnter and cleared in exitToApp or
     * onSessionDismissed; while set, update refreshes its params instead of searching.
     */
    private PipSession active;
    /**
     * Exactly one of activeTarget and activeSystemView is set by startEnter: the texture view when
     * the content gives no system view, otherwise the system view.
     */
    private PipTextureView activeTarget;
    private View activeSystemView;
    /**
     * True from startEnter until completeEnter or exitToApp; while true update does not pass new
     * params, and completeEnter applies them afterwards.
     */
    private boolean entering;
    private boolean isInPip;
    /**
     * Set while this host has pushed params for a candidate, so update resets them exactly once
     * after no candidate is left.
     */
    private boolean isOwner;

    private MediaSession mediaSession;
    private boolean receiverRegistered;

    private final Rect tmpRect = new Rect();
    private final RectF tmpRectF = new RectF();
    private final int[] tmpLocation = new int[2];
    /**
     * Last usable source rect hint in decor coordinates, reused while the session is in state 2
     * because its payload has already moved into the layout.
     */
    private final Rect lastHint = new Rect();
    private boolean lastHintValid;

    /**
     * Key of the last built params; appliedParamsKey holds the key last sent to the activity, and
     * attach and update clear it to force the next send.
     */
    private String paramsKey;
    private String appliedParamsKey;
    private final StringBuilder keyBuilder = new StringBuilder();

    private final ArrayList<PipAction> actionsTmp = new ArrayList<>();

    SystemHost(PipCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    /**
     * Adds a new SystemPipLayout to the decor view, on top of the app content; clearing
     * appliedParamsKey makes the first update send params to this activity.
     */
    void attach(Activity activity, WindowVisibilityManager.Controller contentVisibility) {
        this.activity = activity;
        this.contentVisibility = contentVisibility;
        appliedParamsKey = null;
        layout = new SystemPipLayout(activity);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(layout);
    }

    /**
     * The action receiver is unregistered only if buildActions registered it, and a failure there
     * is logged so the rest of the teardown still runs.
     */
    void detach() {
        releaseMediaSession();
        if (receiverRegistered && activity != null) {
            receiverRegistered = false;
            try {
                activity.unregisterReceiver(actionReceiver);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        if (layout != null) {
            AndroidUtilities.removeFromParent(layout);
            layout = null;
        }
        if (contentVisibility != null) {
            contentVisibility.destroy();
            contentVisibility = null;
        }
        activity = null;
        candidate = null;
        active = null;
        activeTarget = null;
        isOwner = false;
    }

    boolean isOwner() {
        return isOwner;
    }

    void update() {
        if (activity == null) {
            return;
        }
        // An active session keeps the PiP slot, so no search runs; its media session is refreshed
        // on every call.
        if (active != null) {
            if (!entering) {
                applyParams(active);
            }
            updateMediaSession(active);
            return;
        }
        candidate = findCandidate();
        if (candidate != null) {
            isOwner = true;
            applyParams(candidate);
        } else if (isOwner) {
            isOwner = false;
            appliedParamsKey = null;
            AndroidUtilities.resetPictureInPictureParams(activity);
        }
        // A media session is kept only for an active session.
        releaseMediaSession();
    }

    /**
     * Three passes, each from the end of the list: first a state-0 session with no floating view
     * whose primary view is visible, returned at once; then the highest-priority state-1 session
     * with a usable payload; then the highest-priority state-0 session that can enter without UI.
     * Priority must be strictly greater to replace, so on a tie the session nearest the end wins.
     */
    private PipSession findCandidate() {
        if (!PipEnvironment.canUseSystemPip(activity) || PipEnvironment.canDrawOverlays(activity)) {
            // system PiP is only used without the overlay permission
            return null;
        }
        ArrayList<PipSession> sessions = coordinator.getSessions();
        PipSession chosen = null;
        for (int i = sessions.size() - 1; i >= 0; i--) {
            PipSession session = sessions.get(i);
            if (session.state == 0 && session.content.getFloatingView() == null
                    && session.content.isPrimaryVisible() && session.content.needsPipOutsideApp()) {
                return session;
            }
        }
        for (int i = sessions.size() - 1; i >= 0; i--) {
            PipSession session = sessions.get(i);
            if (session.state != 1 || !session.content.needsPipOutsideApp()) {
                continue;
            }
            // With a floating controller the payload is usable only if it is not an overlay and
            // holds no floating view; without one, the session must own a floating window that is
            // not an overlay.
            boolean payloadAvailable = session.floating != null
                    ? !session.floating.isOverlay() && !session.floating.hasFloatingView()
                    : session.ownFloating && !session.ownFloatingOverlay;
            if (payloadAvailable) {
                if (chosen == null || session.content.getPriority() > chosen.content.getPriority()) {
                    chosen = session;
                }
            }
        }
        if (chosen != null) {
            return chosen;
        }
        for (int i = sessions.size() - 1; i >= 0; i--) {
            PipSession session = sessions.get(i);
            if (session.state == 0 && session.content.canEnterWithoutUi()
                    && session.content.needsPipOutsideApp()) {
                if (chosen == null || session.content.getPriority() > chosen.content.getPriority()) {
                    chosen = session;
                }
            }
        }
        return chosen;
    }

    private void applyParams(PipSession session) {
        PictureInPictureParams params = buildParams(session);
        // buildParams always runs so that lastHint and the action receiver stay current, but the
        // activity is only called when the key differs; same aspect, hint, actions and auto-enter
        // give the same key and no call.
        if (paramsKey != null && paramsKey.equals(appliedParamsKey)) {
            return;
        }
        appliedParamsKey = paramsKey;
        AndroidUtilities.setPictureInPictureParams(activity, params);
    }

    private PictureInPictureParams buildParams(PipSession session) {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
        // The key is built in a fixed order (aspect, hint, then each action's title and enabled
        // flag, then auto-enter), so equal params always give equal strings.
        keyBuilder.setLength(0);

        int width = session.content.getContentWidth();
        int height = session.content.getContentHeight();
        if (width > 0 && height > 0) {
            // Example: 1080x1920 gives 0.5625, inside the bounds, so Rational(1080, 1920) is used;
            // 400x1000 gives 0.4 and becomes 45/100; 2560x1000 gives 2.56 and becomes 235/100. No
            // aspect is set when either size is zero or less.
            float ratio = (float) width / height;
            Rational aspect;
            if (ratio < MIN_RATIO) {
                aspect = new Rational(45, 100);
            } else if (ratio > MAX_RATIO) {
                aspect = new Rational(235, 100);
            } else {
                aspect = new Rational(width, height);
            }
            builder.setAspectRatio(aspect);
            keyBuilder.append(aspect);
        }
        if (session.state != 2) {
            // keep the last known source rect while the payload is already detached for the system PiP
            lastHintValid = getSourceRect(session, lastHint);
        }
        if (lastHintValid) {
            builder.setSourceRectHint(lastHint);
            keyBuilder.append('|').append(lastHint.toShortString());
        }

        ArrayList<RemoteAction> actions = buildActions(session);
        builder.setActions(actions);
        for (int i = 0; i < actions.size(); i++) {
            RemoteAction action = actions.get(i);
            keyBuilder.append('|').append(action.getTitle()).append(action.isEnabled());
        }
        // setAutoEnterEnabled exists from API 31; auto-enter is turned off for a session already
        // in state 2.
        if (Build.VERSION.SDK_INT >= 31) {
            boolean autoEnter = PipEnvironment.useAutoEnter() && session.state != 2;
            builder.setAutoEnterEnabled(autoEnter);
            keyBuilder.append('|').append(autoEnter);
        }

        paramsKey = keyBuilder.toString();
        return builder.build();
    }

    /**
     * Turns each PipAction into a RemoteAction backed by a broadcast PendingIntent; the content
     * receives the activity's maximum action count as its limit.
     */
    private ArrayList<RemoteAction> buildActions(PipSession session) {
        ArrayList<RemoteAction> remoteActions = new ArrayList<>();
        actionsTmp.clear();
        session.content.getSystemActions(actionsTmp, activity.getMaxNumPictureInPictureActions());
        for (int i = 0; i < actionsTmp.size(); i++) {
            PipAction action = actionsTmp.get(i);
            Intent intent = new Intent(ACTION_INTENT);
            intent.setPackage(activity.getPackageName());
            intent.putExtra(EXTRA_ACTION_ID, action.id);
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
            // id, and FLAG_IMMUTABLE keeps the intent from being altered by the sender.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, action.id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RemoteAction remoteAction = new RemoteAction(Icon.createWithResource(activity, action.iconRes),
                    action.title, action.title, pendingIntent);
            remoteAction.setEnabled(action.enabled);
            remoteActions.add(remoteAction);
        }
        actionsTmp.clear();
        // The receiver is registered lazily, the first time any action exists, and only once until
        // detach.
        if (!remoteActions.isEmpty() && !receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter(ACTION_INTENT);
            // RECEIVER_NOT_EXPORTED, available from API 33, keeps broadcasts from other apps from
            // reaching the receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                activity.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(actionReceiver, filter);
            }
        }
        return remoteActions;
    }

    /**
     * Params are built before startEnter so the source rect is measured while the payload is still
     * in place; if the system refuses or throws, exitToApp moves the payload back and false is
     * returned.
     */
    boolean enterNow(PipSession session) {
        if (activity == null || active != null || !PipEnvironment.canUseSystemPip(activity)) {
            return false;
        }
        PictureInPictureParams params = buildParams(session);
        startEnter(session);
        try {
            boolean entered = activity.enterPictureInPictureMode(params);
            if (entered) {
                return true;
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        exitToApp();
        return false;
    }

    /**
     * Treats the floating or primary video rect as screen coordinates and converts it into decor
     * coordinates, clipped to the decor bounds; returns false when the rect is empty, off the
     * window or clipped out of shape.
     */
    private boolean getSourceRect(PipSession session, Rect rect) {
        if (activity == null) {
            return false;
        }
        if (session.isFloating()) {
            session.floating.getRect(tmpRectF);
            tmpRectF.round(rect);
        } else {
            session.content.getPrimaryVideoRect(rect);
        }
        if (rect.isEmpty()) {
            return false;
        }
        View decor = activity.getWindow().getDecorView();
        decor.getLocationOnScreen(tmpLocation);
        rect.offset(-tmpLocation[0], -tmpLocation[1]);
        // Aspect is taken before clipping; the clipped rect is kept only if its ratio stays within
        // 2 percent. Example: 1000x500 (2.0) clipped to 1000x400 gives 2.5, and 2.5/2 - 1 = 0.25,
        // so no hint is used.
        float aspect = (float) rect.width() / rect.height();
        if (!rect.intersect(0, 0, decor.getWidth(), decor.getHeight())) {
            return false;
        }
        float ratio = (float) rect.width() / rect.height();
        return Math.abs(ratio / aspect - 1f) < 0.02f;
    }

    /**
     * An existing media session is reused when it wraps the same player; otherwise it is replaced,
     * and a build failure is logged and leaves none.
     */
    private void updateMediaSession(PipSession session) {
        Player player = session != null ? session.content.getMediaSessionPlayer() : null;
        if (player == null) {
            releaseMediaSession();
            return;
        }
        if (mediaSession != null && mediaSession.getPlayer() == player) {
            return;
        }
        releaseMediaSession();
        try {
            mediaSession = new MediaSession.Builder(activity, player)
                    .setId("utils-pip-media-session")
                    .build();
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    /**
     * Manual entry, used only when auto-enter is off; update runs first so the candidate and
     * params reflect the current screen.
     */
    void onUserLeaveHint() {
        if (activity == null || PipEnvironment.useAutoEnter() || active != null) {
            return;
        }
        update();
        if (candidate == null) {
            return;
        }
        PictureInPictureParams params = buildParams(candidate);
        startEnter(candidate);
        try {
            if (!activity.enterPictureInPictureMode(params)) {
                exitToApp();
            }
        } catch (Exception e) {
            FileLog.e(e);
            exitToApp();
        }
    }

    /**
     * With auto-enter the system enters PiP on its own; if the activity is already in PiP at
     * pause, the payload is moved over here.
     */
    void onPause() {
        if (activity == null || !PipEnvironment.useAutoEnter() || active != null || candidate == null) {
            return;
        }
        if (AndroidUtilities.isInPictureInPictureMode(activity)) {
            // auto-enter already put the activity into PiP: take over the payload
            startEnter(candidate);
        }
    }

    void onResume() {
        if (active != null && activity != null && !AndroidUtilities.isInPictureInPictureMode(activity)) {
            // the PiP window is gone: move the payload back into the app
            exitToApp();
        }
    }

    /**
     * On API 35 and newer the payload is moved as soon as the transition to PiP begins, before the
     * mode-change callback.
     */
    void onPictureInPictureUiStateChanged(Object uiState) {
        if (Build.VERSION.SDK_INT < 35 || !(uiState instanceof PictureInPictureUiState) || active != null) {
            return;
        }
        if (((PictureInPictureUiState) uiState).isTransitioningToPip() && candidate != null) {
            // start entering as soon as the transition to PiP begins
            startEnter(candidate);
        }
    }

    void onPictureInPictureModeChanged(boolean inPip) {
        if (active == null) {
            if (inPip && candidate != null) {
                // the window went into PiP without going through enterNow / onUserLeaveHint
                startEnter(candidate);
            }
            // startEnter returns without setting active when the layout or activity is missing, so
            // this is checked again.
            if (active == null) {
                return;
            }
        }
        if (inPip) {
            completeEnter();
        } else if (coordinator.isActivityStarted()) {
            // the user brought the app back
            exitToApp();
        } else {
            // the activity is not started: the PiP window was closed
            closeFromSystem();
        }
    }

    /**
     * Chooses one of three payloads: a system view from the content when no floating controller
     * exists, the floating window's texture view for a state-1 session, or a new PipTextureView
     * given to the content through releasePrimary. stateBeforeSystem records where exitToApp must
     * return the session.
     */
    private void startEnter(PipSession session) {
        if (layout == null || activity == null) {
            return;
        }
        PipCoordinator.log("system: start enter, from state " + session.state);
        Rect startRect = new Rect();
        if (!getSourceRect(session, startRect)) {
            startRect.setEmpty();
        }
        active = session;
        candidate = null;
        entering = true;
        session.stateBeforeSystem = session.state;
        // the content provides its own system view only when no floating window holds the payload
        View systemView = session.floating == null ? session.content.createSystemView(activity) : null;
        // Example: a system view with no source rect is kept invisible and the app content stays
        // shown until completeEnter reveals the view.
        boolean animateFromOffscreen = systemView != null && startRect.isEmpty();
        if (contentVisibility != null && !animateFromOffscreen) {
            // a system view without a source rect stays invisible until entered, so the content stays shown
            contentVisibility.setHidden(true);
        }
        PipTextureView target = null;
        if (systemView != null) {
            if (animateFromOffscreen) {
                systemView.setVisibility(View.INVISIBLE);
            }
            layout.setTarget(systemView, startRect);
            session.content.onSystemEnter(systemView);
        } else if (session.state == 1 && session.floating != null) {
            target = session.floating.detachForSystem();
            layout.setTarget(target, startRect);
        } else {
            target = new PipTextureView(activity);
            layout.setTarget(target, startRect);
            session.content.releasePrimary(target);
        }
        layout.bringToFront();
        activeTarget = target;
        activeSystemView = systemView;
        // State 2 keeps findCandidate from picking this session again and makes buildParams reuse
        // lastHint.
        session.state = 2;
        updateMediaSession(session);
    }

    /**
     * Runs when the window is in PiP: tells the content its system view has entered (only on the
     * first call after startEnter), sends the params deferred while entering, hides the app
     * content and shows the system view.
     */
    private void completeEnter() {
        PipCoordinator.log("system: complete enter");
        isInPip = true;
        if (entering && active != null && activeSystemView != null) {
            active.content.onSystemEntered(activeSystemView);
        }
        if (entering) {
            entering = false;
            if (active != null) {
                applyParams(active);
            }
        }
        if (contentVisibility != null) {
            contentVisibility.setHidden(true);
        }
        if (activeSystemView != null) {
            activeSystemView.setVisibility(View.VISIBLE);
        }
        if (layout != null) {
            layout.requestLayout();
        }
    }

    /**
     * Fields are cleared before restoring, so any calls made during restoration see no active
     * session; the payload then goes back by kind, and the coordinator is invalidated in every
     * case.
     */
    private void exitToApp() {
        PipSession session = active;
        PipTextureView target = activeTarget;
        View systemView = activeSystemView;
        PipCoordinator.log("system: exit to app");
        active = null;
        activeTarget = null;
        activeSystemView = null;
        isInPip = false;
        entering = false;
        if (contentVisibility != null) {
            contentVisibility.setHidden(false);
        }
        if (layout != null) {
            layout.setTarget(null, null);
        }
        if (session != null && systemView != null) {
            session.state = session.stateBeforeSystem;
            session.content.onSystemExit(systemView);
            session.content.releaseSystemView(systemView);
            coordinator.invalidateSystem();
        } else if (session != null && target != null) {
            // The texture returns to the floating window only if the session was floating before
            // entering; otherwise its SurfaceTexture, or a new one if it has none, is handed back
            // to the content as primary.
            if (session.stateBeforeSystem == 1 && session.floating != null) {
                session.state = 1;
                session.floating.attachAfterSystem(target);
            } else {
                session.state = 0;
                SurfaceTexture surfaceTexture = target.takeSurfaceTexture();
                if (surfaceTexture == null) {
                    surfaceTexture = new SurfaceTexture(false);
                }
                if (surfaceTexture != null) {
                    session.content.restorePrimary(surfaceTexture);
                }
            }
            coordinator.invalidateSystem();
        } else {
            coordinator.invalidateSystem();
        }
    }

    /**
     * Resets flags and content visibility, then dismisses the active session; the active fields
     * themselves are cleared in onSessionDismissed when that session is passed to it.
     */
    private void closeFromSystem() {
        PipCoordinator.log("system: closed by the user");
        isInPip = false;
        entering = false;
        if (contentVisibility != null) {
            contentVisibility.setHidden(false);
        }
        if (active != null) {
            active.dismiss();
        }
    }

    /**
     * The dismissed payload is released rather than restored; if the window is still in PiP,
     * moveTaskToBack sends the task behind others so the emptied PiP window does not stay on
     * screen.
     */
    void onSessionDismissed(PipSession session, int reason) {
        if (session == candidate) {
            candidate = null;
        }
        if (session != active) {
            return;
        }
        PipTextureView target = activeTarget;
        View systemView = activeSystemView;
        active = null;
        activeTarget = null;
        activeSystemView = null;
        if (layout != null) {
            layout.setTarget(null, null);
        }
        if (target != null) {
            target.releaseSurfaceTexture();
        }
        if (systemView != null) {
            session.content.onSystemExit(systemView);
            session.content.releaseSystemView(systemView);
        }
        if (activity != null && isInPip && AndroidUtilities.isInPictureInPictureMode(activity)) {
            activity.moveTaskToBack(false);
        }
        isInPip = false;
        if (contentVisibility != null) {
            contentVisibility.setHidden(false);
        }
    }

    void onStop() {
    }

    /**
     * Actions go to the active session, or to the candidate before entering; a missing id arrives
     * as -1.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ACTION_INTENT.equals(intent.getAction())) {
                return;
            }
            PipSession session = active != null ? active : candidate;
            if (session != null) {
                session.content.onSystemAction(intent.getIntExtra(EXTRA_ACTION_ID, -1));
            }
        }
    };
}

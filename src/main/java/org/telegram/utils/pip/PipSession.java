package org.telegram.utils.pip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import org.telegram.messenger.Utilities;

/**
 * One content registered with the PipCoordinator. State 0: the content shows in its own (primary)
 * UI; 1: it floats, in a FloatingHost window or in a window of its own; 2: it is in the system PiP.
 */
public final class PipSession {

    static final int DISMISS_BY_CODE = 0;
    static final int DISMISS_BY_USER = 1;

    final PipContent content;
    final PipCoordinator coordinator;

    int state;
    int stateBeforeSystem;
    FloatingHost floating;
    boolean ownFloating;
    boolean ownFloatingOverlay;

    private boolean alive = true;
    private boolean dismissedByUser;

    PipSession(PipCoordinator coordinator, PipContent content) {
        this.coordinator = coordinator;
        this.content = content;
    }

    /**
     * Shows the content in a floating window; returns the view to render into, or null when the
     * content supplies its own view or the window can't be shown.
     */
    public PipTextureView startFloating(Activity activity, Bitmap placeholder, boolean animated) {
        if (!alive || activity == null || floating != null) {
            return null;
        }
        floating = new FloatingHost(this, activity);
        state = 1;
        PipTextureView target = floating.show(placeholder, animated);
        coordinator.invalidateSystem();
        return target;
    }

    public boolean isFloating() {
        return state == 1 && floating != null;
    }

    public int getState() {
        return state;
    }

    public boolean isAlive() {
        return alive;
    }

    public void invalidate() {
        if (!alive) {
            return;
        }
        if (floating != null) {
            floating.invalidateState();
        }
        coordinator.invalidateSystem();
    }

    /**
     * The content floats in a window of its own (overlay or not) instead of a FloatingHost.
     */
    public void setOwnFloating(boolean has, boolean overlay) {
        ownFloating = has;
        ownFloatingOverlay = has && overlay;
        if (state != 2 && floating == null) {
            state = has ? 1 : 0;
        }
        coordinator.invalidateSystem();
    }

    public void setFloatingHidden(boolean hidden) {
        if (floating != null) {
            floating.setHidden(hidden);
        }
    }

    public Bitmap getFloatingFrame() {
        return floating != null ? floating.getCurrentFrame() : null;
    }

    public void expand() {
        content.onExpandRequested();
    }

    /**
     * Takes the floating window down and gives its surface (or null) to the caller; the content is
     * back in its primary UI.
     */
    public void completeExpand(Utilities.Callback<SurfaceTexture> transfer) {
        FloatingHost host = floating;
        floating = null;
        if (state == 1) {
            state = 0;
        }
        if (host != null) {
            host.removeForExpand(transfer);
        } else {
            transfer.run(null);
        }
        coordinator.invalidateSystem();
    }

    public void onVideoCompleted() {
        if (floating != null) {
            floating.onVideoCompleted();
        }
    }

    public void onRewindStart(boolean forward) {
        if (floating != null) {
            floating.onRewindStart(forward);
        }
    }

    public void onRewindProgress(float progress, boolean hasMinimal) {
        if (floating != null) {
            floating.onRewindProgress(progress, hasMinimal);
        }
    }

    public void onRewindCanceled() {
        if (floating != null) {
            floating.onRewindCanceled();
        }
    }

    public void dismiss() {
        dismiss(true, dismissedByUser ? DISMISS_BY_USER : DISMISS_BY_CODE, true);
    }

    public void dismissByUser(boolean animated) {
        dismissedByUser = true;
        dismiss(animated, DISMISS_BY_USER, true);
    }

    public boolean isDismissedByUser() {
        return dismissedByUser;
    }

    /**
     * Drops the session without telling the content.
     */
    public void release() {
        dismiss(false, DISMISS_BY_CODE, false);
    }

    private void dismiss(boolean animated, int reason, boolean notify) {
        if (!alive) {
            return;
        }
        alive = false;
        FloatingHost host = floating;
        Runnable finish = () -> {
            floating = null;
            state = 0;
            coordinator.remove(this, reason);
            if (notify) {
                content.onDismissed();
            }
        };
        if (host != null) {
            host.dismiss(animated, finish);
        } else {
            finish.run();
        }
    }
}

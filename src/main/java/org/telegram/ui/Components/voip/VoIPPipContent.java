/*
 * Keeps one shared call-content object registered with the PiP coordinator while a call service
 * and some call UI exist, and tears it down once either is gone. The static update() is the entry
 * point: it creates or discards the instance, and updateState() registers a new session when the
 * old one has died. On system PiP entry, onSystemEnter stores the system view and starts a
 * half-second poll that invalidates the session when the action state or remote-video presence
 * changes. The floating window or the fragment then renders into the system view's texture, and
 * onSystemExit or releaseSystemView stops the poll and drops the view.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.View;

import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.messenger.voip.render.TextureViewRenderer;
import org.telegram.ui.VoIPFragment;
import org.telegram.utils.pip.PipAction;
import org.telegram.utils.pip.PipContent;
import org.telegram.utils.pip.PipCoordinator;
import org.telegram.utils.pip.PipSession;
import org.telegram.utils.pip.PipTextureView;

/**
 * {@link PipContent} for an active voice/video call ({@link VoIPService}).
 *
 * The call UI lives in either {@link VoIPFragment} (full-screen call) or {@link VoIPPiPView}
 * (its own floating window); whichever is present hands its renderer over to the system PiP view.
 * {@link #release()} drops and releases the session once the call or its UI is gone.
 */
public class VoIPPipContent implements PipContent {

	private static final int PRIORITY = 10;

	/**
	 * The single live content, set and cleared only by update() and onDismissed().
	 */
	private static VoIPPipContent instance;

	private PipSession session;
	/**
	 * Non-null only between onSystemEnter and onSystemExit or releaseSystemView; the poll skips
	 * its refresh while this is null.
	 */
	private CallSystemPipView systemView;
	/**
	 * Makes onSystemEntered hand the texture to the fragment at most once per entry; onSystemEnter
	 * resets it.
	 */
	private boolean fragmentInSystem;
	/**
	 * This and lastRemoteVideo hold the last values seen by actionsTick; a change in either
	 * invalidates the session.
	 */
	private long actionsKey;
	private boolean lastRemoteVideo;

	/**
	 * Called repeatedly, including 300 ms after each system action. The static field is cleared
	 * before release() runs, so the old object is no longer reachable through instance.
	 */
	public static void update() {
		final VoIPService service = VoIPService.getSharedInstance();
		final boolean hasUi = VoIPFragment.getInstance() != null || VoIPPiPView.getInstance() != null;

		if (service == null || !hasUi) {
			if (instance != null) {
				final VoIPPipContent c = instance;
				instance = null;
				c.release();
			}
			return;
		}

		if (instance == null) instance = new VoIPPipContent();
		instance.updateState();
	}

	private void updateState() {
		// A session that is missing or no longer alive is replaced by a fresh registration, so the
		// content recovers after the coordinator drops it.
		if (session == null || !session.isAlive()) {
			session = PipCoordinator.getInstance().register(this);
		}
		// State 2: the session is currently shown in system PiP.
		if (session.getState() == 2) {
			session.invalidate();
			return;
		}
		// The floating window counts as own floating only when no fragment exists; the fragment
		// takes precedence.
		final VoIPPiPView piPView = VoIPFragment.getInstance() == null ? VoIPPiPView.getInstance() : null;
		session.setOwnFloating(piPView != null, piPView != null && piPView.isOverlay());
		session.invalidate();
	}

	private void release() {
		if (session != null) {
			// The field is cleared first, so the next updateState() registers a new session
			// instead of reusing this one.
			final PipSession s = session;
			session = null;
			s.release();
		}
	}

	/**
	 * Prefers the fragment's calling-user view when it is a VoIPTextureView, then the floating
	 * window's view; null when neither UI exists.
	 */
	private static TextureViewRenderer getRemoteRenderer() {
		final VoIPFragment fragment = VoIPFragment.getInstance();
		if (fragment != null && fragment.getCallingUserVideoView() instanceof VoIPTextureView) {
			return ((VoIPTextureView) fragment.getCallingUserVideoView()).renderer;
		}
		final VoIPPiPView piPView = VoIPPiPView.getInstance();
		if (piPView != null) {
			return piPView.callingUserTextureView.renderer;
		}
		return null;
	}

	@Override
	public float getBufferedProgress() { return 0f; }

	@Override
	public int getPriority() { return PRIORITY; }

	@Override
	public int getContentWidth() {
		// Without remote video the content reports 1x1. Otherwise the rotated frame size is used;
		// before any frame arrives, 9 here and 16 in getContentHeight give a 9:16 portrait ratio.
		if (!CallSystemPipView.hasRemoteVideo(VoIPService.getSharedInstance())) return 1;
		final TextureViewRenderer renderer = getSizeRenderer();
		if (renderer != null && renderer.rotatedFrameWidth > 0) return renderer.rotatedFrameWidth;
		return 9;
	}

	@Override
	public int getContentHeight() {
		if (!CallSystemPipView.hasRemoteVideo(VoIPService.getSharedInstance())) return 1;
		final TextureViewRenderer renderer = getSizeRenderer();
		if (renderer != null && renderer.rotatedFrameHeight > 0) return renderer.rotatedFrameHeight;
		return 16;
	}

	private TextureViewRenderer getSizeRenderer() {
		// The system view's renderer is used once it has a frame; until then the UI's own renderer
		// supplies the size.
		if (systemView != null && systemView.textureView.renderer.rotatedFrameWidth > 0) {
			return systemView.textureView.renderer;
		}
		return getRemoteRenderer();
	}

	@Override
	public boolean isPlaying() { return true; }

	@Override
	public void play() {}

	@Override
	public void pause() {}

	@Override
	public void seekTo(long position) {}

	@Override
	public long getDuration() { return 0; }

	@Override
	public long getCurrentPosition() { return 0; }

	@Override
	public boolean needsPipOutsideApp() {
		final VoIPService service = VoIPService.getSharedInstance();
		// True only while a service exists, is not hanging up, and its call state is neither 11
		// nor 10.
		return service != null && !service.isHangingUp()
			&& service.getCallState() != 11
			&& service.getCallState() != 10;
	}

	@Override
	public boolean isPrimaryVisible() {
		final VoIPFragment fragment = VoIPFragment.getInstance();
		// Only the fragment's calling-user view attached to a window counts; the floating window
		// never does.
		return fragment != null && fragment.getCallingUserVideoView().isAttachedToWindow();
	}

	@Override
	public void onExpandRequested() {}

	@Override
	public boolean isCompleted() { return false; }

	@Override
	public void releasePrimary(PipTextureView textureView) {
	}

	@Override
	public void restorePrimary(SurfaceTexture st) { st.release(); }

	@Override
	public void getPrimaryVideoRect(Rect out) { out.setEmpty(); }

	@Override
	public void getSystemActions(List<PipAction> out, int budget) {
		CallPipActions.build(out, budget, false);
	}

	@Override
	public void onSystemAction(int actionId) {
		// update() is rescheduled after 300 ms, so the content follows any state change the action
		// causes.
		CallPipActions.perform(actionId, false);
		AndroidUtilities.runOnUIThread(VoIPPipContent::update, 300);
	}

	@Override
	public View createSystemView(Context context) {
		return new CallSystemPipView(context);
	}

	/**
	 * Runs every 500 ms on the UI thread while in system PiP; it reposts itself until onSystemExit
	 * or releaseSystemView cancels it.
	 */
	private final Runnable actionsTick = new Runnable() {
		@Override
		public void run() {
			if (systemView != null) systemView.update();
			final long key = CallPipActions.stateKey();
			final boolean video = CallSystemPipView.hasRemoteVideo(VoIPService.getSharedInstance());
			if (key != actionsKey || video != lastRemoteVideo) {
				actionsKey = key;
				lastRemoteVideo = video;
				if (session != null) session.invalidate();
			}
			AndroidUtilities.runOnUIThread(this, 500);
		}
	};

	@Override
	public void onSystemEnter(View systemView) {
		CallPipActions.onSystemEnter();
		this.systemView = (CallSystemPipView) systemView;
		this.systemView.update();
		actionsKey = CallPipActions.stateKey();
		lastRemoteVideo = CallSystemPipView.hasRemoteVideo(VoIPService.getSharedInstance());
		// Cancelling first keeps repeated entries from leaving two polls running.
		AndroidUtilities.cancelRunOnUIThread(actionsTick);
		AndroidUtilities.runOnUIThread(actionsTick, 500);
		fragmentInSystem = false;
		// The floating window hands over its video at once; the fragment waits for
		// onSystemEntered.
		if (VoIPFragment.getInstance() == null && VoIPPiPView.getInstance() != null) {
			VoIPPiPView.getInstance().enterSystemPip(this.systemView.textureView);
		}
	}

	@Override
	public void onSystemEntered(View systemView) {
		final VoIPFragment fragment = VoIPFragment.getInstance();
		// Ignored without a fragment, for a view other than the one stored in onSystemEnter, or
		// after the handover already happened.
		if (fragment == null || this.systemView != systemView || fragmentInSystem) return;
		fragmentInSystem = true;
		this.systemView.restartFrameWait();
		fragment.enterSystemPip(this.systemView.textureView);
	}

	@Override
	public void onSystemExit(View systemView) {
		CallPipActions.onSystemExit();
		AndroidUtilities.cancelRunOnUIThread(actionsTick);
		this.systemView = null;
		// Video goes back to whichever UI exists, fragment first, the same order as on entry.
		if (VoIPFragment.getInstance() != null) {
			VoIPFragment.getInstance().exitSystemPip();
		} else if (VoIPPiPView.getInstance() != null) {
			VoIPPiPView.getInstance().exitSystemPip();
		}
	}

	@Override
	public void releaseSystemView(View systemView) {
		// Cleared only if it still points at this view, so releasing an older view keeps a newer
		// one.
		if (this.systemView == systemView) {
			AndroidUtilities.cancelRunOnUIThread(actionsTick);
			this.systemView = null;
		}
		((CallSystemPipView) systemView).release();
	}

	@Override
	public void onDismissed() {
		// The session is dropped without release(), and the shared instance is cleared only if it
		// is this object; the call UI then closes.
		session = null;
		if (instance == this) instance = null;
		if (VoIPFragment.getInstance() != null) {
			VoIPFragment.getInstance().closeWithoutPip();
		}
		VoIPPiPView.finish();
	}
}

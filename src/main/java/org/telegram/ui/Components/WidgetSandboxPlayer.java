package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.utils.twidget.WidgetGestureArbiter;
import org.telegram.utils.twidget.WidgetSandboxMessage;
import org.telegram.utils.twidget.WidgetSandboxSession;

// Plays one sandboxed widget inside a message: draws its frames and animated layers, and routes
// touch and hover input to it, with WidgetGestureArbiter deciding who owns each press.
public final class WidgetSandboxPlayer {

	public interface Host {
		void disallowParentIntercept(boolean disallow);
		void invalidateWidget();
		
		default void onBubbleHold() {}
		
		void onWidgetResized();
		
		default void setCursor(String type) {}
	}

	// A frame that stays on screen this long is switched to a static layer.
	private static final long STATIC_LAYER_MS = 333L;

	private final Host host;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final float density;
	private final Paint placeholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private WidgetSandboxMessage message;
	private boolean visible;
	// The bound message is only previewed: it is drawn but gets no visibility or input.
	private boolean previewing;

	private long lastDownTime;

	// Last real Down, used to fold a duplicate ACTION_DOWN arriving at the same spot.
	private long lastDownAt;
	private float lastDownX;
	private float lastDownY;
	private static final long DUPLICATE_DOWN_MS = 100;

	// One press at a time. A press is claimed by the arbiter either through onGesture or
	// when the claim wait runs out.
	private boolean pressOpen;
	private boolean downPending;
	private boolean widgetCancelled;
	private static final long CLAIM_WAIT_MS = 150;
	private long pressAt;
	private float pressX, pressY;
	// Latest primary pointer position of the press, dp.
	private float lastX, lastY;
	private boolean claimed;
	private boolean claimX;
	private boolean claimHold;
	private final Runnable claimTimeout = () -> onClaim(false, false, false);
	// Mouse button identity of the press, forwarded with every touch.
	private boolean pressMouse;
	private int pressButton;
	private int pressModifiers;
	private final WidgetGestureArbiter arbiter = new WidgetGestureArbiter();
	// Arbiter verdict for the live press (see WidgetGestureArbiter). -1 until known.
	private int verdict = -1;
	// Parent interception was disallowed for this press.
	private boolean parentsHeld;
	// Bubble hold was reported for this press; it is never reported twice.
	private boolean holdTold;
	private final Runnable holdTick = this::onHoldTick;

	private final Runnable staticLayer = this::onStaticFrame;
	private WidgetSandboxSession.Frame shownFrame;

	// Parents were released for the rest of this press.
	private boolean parentsFree;

	// Hover (mouse without buttons pressed).
	private boolean hovering;
	private float hoverX, hoverY;

	public WidgetSandboxPlayer(Host host, float density) {
		this.host = host;
		this.density = density;
		placeholderPaint.setTextSize(14 * density);
		placeholderPaint.setColor(0xff808080);
	}

	// ---- Identity -------------------------------------------------------------------------

	public void bind(WidgetSandboxMessage next) {
		// Rebinding the same message would cancel its press and re-send visibility, so it is
		// skipped.
		if (message == next && !previewing) {
			return;
		}
		unbind();
		message = next;
		if (next != null) {
			next.bind(this);
			next.setVisible(visible);
		}
	}

	/**
	 * The message is not bound to this player, so it sends it no frame or gesture callbacks.
	 */
	public void preview(WidgetSandboxMessage next) {
		unbind();
		message = next;
		previewing = next != null;
	}

	// Cancels any open press and hover before the message is released.
	public void unbind() {
		if (message == null) {
			return;
		}
		if (previewing) {
			previewing = false;
			message = null;
			main.removeCallbacks(staticLayer);
			shownFrame = null;
			return;
		}
		// The cancel and hover exit must go out while message is still set; endWidgetPress and
		// endHover both need it.
		endWidgetPress();
		endHover();
		message.setVisible(false);
		message.unbind(this);
		message = null;
		main.removeCallbacks(staticLayer);
		shownFrame = null;
		endPress();
		arbiter.release();
	}

	// ms since the last touch Down (-1 if none).
	long msSinceTouch() {
		// lastDownAt stays 0 until the first real Down.
		return lastDownAt == 0 ? -1 : SystemClock.uptimeMillis() - lastDownAt;
	}

	public WidgetSandboxMessage message() {
		return message;
	}

	public void setVisible(boolean value) {
		if (visible == value) {
			return;
		}
		visible = value;
		if (message != null && !previewing) {
			message.setVisible(value);
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public int heightPx() {
		// Fallback before the widget reports a height: 160 dp, e.g. 320 px at density 2.
		return message != null && message.heightPx() > 0 ? message.heightPx() : Math.round(160 * density);
	}

	// ---- Drawing --------------------------------------------------------------------------

	// Returns true while layers are still animating and the widget is visible.
	public boolean draw(Canvas canvas, int boundsWidth) {
		drawnWidth = boundsWidth;
		WidgetSandboxSession.Frame frame = message == null ? null : message.frame();
		if (frame == null || frame.width <= 0 || !frame.node.canDraw(canvas)) {
			// No drawable frame yet: show a loading or failure placeholder, except in previews.
			if (!previewing) {
				if (message != null) {
					message.ensureDisplayList();
				}
				canvas.drawText(LocaleController.getString(message == null || message.failure() == null ? R.string.WidgetLoading : R.string.WidgetLoadFailed), 12 * density, 28 * density, placeholderPaint);
			}
			return false;
		}
		if (!frame.recorded()) {
			message.ensureDisplayList();
		}
		if (frame != shownFrame) {
			onNewFrame(frame);
		}
		// Scaling is applied only when widths differ by more than 1 px. Example: a 400 px frame in
		// 360 px bounds is drawn at 0.9.
		boolean scale = Math.abs(frame.width - boundsWidth) > 1;
		if (scale) {
			canvas.save();
			float factor = boundsWidth / (float) frame.width;
			canvas.scale(factor, factor);
		}
		frame.node.draw(canvas, 1);
		boolean layersAnimating = frame.layers.length > 0 && drawLayers(canvas, frame);
		if (scale) {
			canvas.restore();
		}
		return layersAnimating && visible;
	}

	// Draws the frame's animated layers above it; returns true while any of them still animates.
	private final Matrix layerMatrix = new Matrix();
	private final float[] layerValues = new float[9];
	private final float[] layerKey = new float[7];
	private final Path layerClip = new Path();
	private final RectF layerRect = new RectF();
	private final float[] layerRadii = new float[8];
	private boolean drawLayers(Canvas canvas, WidgetSandboxSession.Frame frame) {
		boolean animating = false;
		// Seconds on the same clock as layer.start and layer.duration, shifted by the frame's
		// clockOffset.
		double now = System.nanoTime() / 1_000_000_000.0 + frame.clockOffset;
		for (WidgetSandboxSession.Layer layer : frame.layers) {
			// A trailing group of fewer than 8 floats is ignored; a layer with no whole key is
			// skipped.
			int count = layer.keys.length / 8;
			if (count == 0) {
				continue;
			}
			if (!layer.node.recorded()) {
				continue;
			}
			double elapsed = Math.max(0, now - layer.start);
			double progress;
			// Example: duration 2 with 5 s elapsed gives 0.5 when repeating and 1 (finished) when
			// not. A duration of zero or less jumps straight to the end values.
			if (layer.duration <= 0) {
				progress = 1;
			} else if (layer.repeat) {
				progress = (elapsed % layer.duration) / layer.duration;
				animating = true;
			} else {
				progress = Math.min(1, elapsed / layer.duration);
				animating |= progress < 1;
			}
			sample(layer.keys, count, (float) progress);
			canvas.save();
			if (layer.clip != null) {
				// Clip is x, y, width, height in dp, converted to px; radii are eight dp values,
				// also converted.
				layerRect.set(
					layer.clip[0] * density,
					layer.clip[1] * density,
					(layer.clip[0] + layer.clip[2]) * density,
					(layer.clip[1] + layer.clip[3]) * density
				);
				if (layer.clipRadii == null) {
					canvas.clipRect(layerRect);
				} else {
					for (int i = 0; i < 8; i++) {
						layerRadii[i] = layer.clipRadii[i] * density;
					}
					layerClip.rewind();
					layerClip.addRoundRect(layerRect, layerRadii, Path.Direction.CW);
					canvas.clipPath(layerClip);
				}
			}
			layerValues[0] = layerKey[0]; layerValues[1] = layerKey[2]; layerValues[2] = layerKey[4] * density;
			layerValues[3] = layerKey[1]; layerValues[4] = layerKey[3]; layerValues[5] = layerKey[5] * density;
			layerValues[6] = 0; layerValues[7] = 0; layerValues[8] = 1;
			layerMatrix.setValues(layerValues);
			canvas.concat(layerMatrix);
			layer.node.draw(canvas, Math.max(0, Math.min(1, layerKey[6])));
			canvas.restore();
		}
		return animating;
	}

	// Linear sampling between surrounding keys (8 floats each: time, then 7 values); clamps at both ends.
	private void sample(float[] keys, int count, float t) {
		// Example: key times 0, 0.5 and 1 with t = 0.75 give lo = 1, hi = 2 and f = 0.5. If t is
		// past the last key, lo = hi = count - 1 and f = 0, so the last values hold. If t is
		// before the first key, f clamps to 0.
		int hi = 0, lo = 0;
		while (hi + 1 < count && keys[(hi + 1) * 8] <= t) {
			lo = ++hi;
		}
		hi = Math.min(hi + 1, count - 1);
		float t0 = keys[lo * 8], t1 = keys[hi * 8];
		float f = (hi == lo || t1 <= t0) ? 0 : Math.max(0, Math.min(1, (t - t0) / (t1 - t0)));
		for (int i = 0; i < 7; i++) {
			layerKey[i] = keys[lo * 8 + 1 + i] + (keys[hi * 8 + 1 + i] - keys[lo * 8 + 1 + i]) * f;
		}
	}

	private void onNewFrame(WidgetSandboxSession.Frame frame) {
		boolean first = shownFrame == null;
		shownFrame = frame;
		// Every new frame restarts the wait, so frames that keep changing within 333 ms never
		// become layered.
		main.removeCallbacks(staticLayer);
		if (!SharedConfig.widgetStaticLayers) {
			return;
		}
		if (first) {
			// The first frame is layered right away.
			frame.node.setLayered(true);
		} else {
			main.postDelayed(staticLayer, STATIC_LAYER_MS);
		}
	}

	private void onStaticFrame() {
		// A timer posted for an earlier frame must not layer a newer one.
		if (shownFrame == null || message == null || message.frame() != shownFrame) {
			return;
		}
		shownFrame.node.setLayered(true);
		host.invalidateWidget();
	}

	// ---- Message callbacks ----------------------------------------------------------------

	public void onMessageFrame(boolean resized) {
		if (resized) {
			host.onWidgetResized();
		}
		host.invalidateWidget();
	}

	public void onMessageFailure() {
		host.invalidateWidget();
	}

	// The widget reported which gestures it wants for the open press; this claims the press early.
	public void onGesture(boolean drag, boolean fastMove, boolean holdArmed) {
		if (!pressOpen || claimed) {
			return;
		}
		onClaim(drag, fastMove, holdArmed);
	}

	// Hands the open press to the arbiter, replaying its Down and the movement since then.
	private void onClaim(boolean drag, boolean fastMove, boolean holdArmed) {
		if (!pressOpen || claimed) {
			return;
		}
		main.removeCallbacks(claimTimeout);
		claimed = true;
		// A claim only ever happens once per press, so the arbiter always sees the Down before any
		// move or up. Coordinates are dp, with x taken from the leading edge.
		int value = arbiter.down(pressAt, leading(pressX), pressY, drag, fastMove, holdArmed, pressMouse, pressButton);
		// When the verdict is decided right away, no X drag or hold claim is kept.
		boolean immediate = WidgetGestureArbiter.edge(value);
		claimX = drag && !immediate;
		claimHold = holdArmed && !immediate;
		apply(value);
		// Replays the latest position, so movement made during the claim wait is not lost.
		if (lastX != pressX || lastY != pressY) {
			apply(arbiter.move(SystemClock.uptimeMillis(), leading(lastX), lastY));
		}
		// Parents stay held while the widget may want the press; otherwise they are released.
		if (claimX || claimHold || pressMouse) {
			holdParents();
			if ((claimX || pressMouse) && !parentsFree) {
				host.disallowParentIntercept(true);
			}
		} else {
			freeParents();
		}
		scheduleHold();
	}

	// Wakes up at the arbiter's next hold deadline while the press is open.
	private void scheduleHold() {
		main.removeCallbacks(holdTick);
		double deadline = arbiter.holdDeadline();
		if (!pressOpen || deadline < 0) {
			return;
		}
		// The deadline is rounded up, so the tick never runs before it; a deadline already past
		// runs at once.
		long delay = Math.max(0, (long) Math.ceil(deadline) - SystemClock.uptimeMillis());
		main.postDelayed(holdTick, delay);
	}

	private void onHoldTick() {
		if (!pressOpen || !claimed) {
			return;
		}
		apply(arbiter.tick(SystemClock.uptimeMillis()));
		scheduleHold();
	}

	// Applies an arbiter verdict: cancels the widget's touch if asked, and gives parents
	// or the bubble the press depending on the owner.
	private void apply(int value) {
		// -1 means the arbiter has no new verdict.
		if (value == -1) {
			return;
		}
		verdict = value;
		// Action 3 is the widget's cancel; widgetCancelled keeps it to one per press.
		if (WidgetGestureArbiter.cancel(value) && !widgetCancelled) {
			widgetCancelled = true;
			message.touch(3, lastX, lastY, 0, true, pressMouse, pressModifiers, pressButton);
		}
		switch (WidgetGestureArbiter.owner(value)) {
			case 2:
				// The bubble owns the press.
				freeParents();
				if (WidgetGestureArbiter.action(value) == 1 && !holdTold) {
					holdTold = true;
					host.onBubbleHold();
				}
				break;
			case 1:
				// The widget owns the press.
				if (ownsDragOrHold() && !parentsFree) {
					// holdParents is a no-op once held, so the disallow is sent again directly.
					if (parentsHeld) {
						host.disallowParentIntercept(true);
					} else {
						holdParents();
					}
				}
				break;
		}
	}

	private boolean ownsDragOrHold() {
		int gesture = WidgetGestureArbiter.gesture(verdict);
		return WidgetGestureArbiter.owner(verdict) == 1 &&
			(gesture == 4 || gesture == 5 || gesture == 3);
	}

	private void holdParents() {
		if (parentsHeld || parentsFree) {
			return;
		}
		parentsHeld = true;
		host.disallowParentIntercept(true);
	}

	/**
	 * parentsFree lasts for the rest of the press, which turns holdParents into a no-op until the
	 * next Down resets it.
	 */
	private void freeParents() {
		if (parentsFree) {
			return;
		}
		parentsFree = true;
		if (parentsHeld) {
			host.disallowParentIntercept(false);
		}
	}

	// Sends the widget a cancel for the open press, unless it was already cancelled.
	private void endWidgetPress() {
		// The widget never received this Down, so it is marked cancelled without sending anything.
		if (downPending) {
			downPending = false;
			widgetCancelled = true;
		}
		if (pressOpen && !widgetCancelled && message != null) {
			widgetCancelled = true;
			message.touch(3, lastX, lastY, 0, true, pressMouse, pressModifiers, pressButton);
		}
	}

	private void endPress() {
		main.removeCallbacks(claimTimeout);
		main.removeCallbacks(holdTick);
		pressOpen = false;
		claimed = false;
	}

	// Delivers a held-back Down to the widget.
	private void flushDown() {
		if (!downPending) {
			return;
		}
		downPending = false;
		if (message != null) {
			message.touch(0, pressX, pressY, 0, true, pressMouse, pressModifiers, pressButton);
		}
	}

	// Maps x to the distance from the leading edge, mirrored in RTL layouts.
	private float leading(float x) {
		// Example: drawnWidth 720 px at density 2 is 360 dp, so x = 100 maps to 260 in RTL.
		return LocaleController.isRTL && drawnWidth > 0 ? drawnWidth / density - x : x;
	}

	// Width of the last draw, in px.
	private int drawnWidth;

	public boolean blocksMessageMenu() {
		if (!pressOpen || WidgetGestureArbiter.owner(verdict) == 2) {
			return false;
		}
		return claimHold || ownsDragOrHold();
	}

	public boolean mayGiveSwipe() {
		if (!pressOpen || pressMouse) {
			return false;
		}
		// Before the claim, nothing has been decided yet, so a swipe may still be given away.
		if (!claimed) {
			return true;
		}
		return !claimX && WidgetGestureArbiter.owner(verdict) != 1;
	}

	public long lastDownTime() { return lastDownTime; }

	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		// Up and Cancel still get through after scripts stop, so an open press can always close.
		boolean finalizePress = pressOpen && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
		if (message == null || previewing || !message.scriptsRunning() && !finalizePress) {
			return false;
		}
		// A Cancel with no open press has nothing to end.
		if (action == MotionEvent.ACTION_CANCEL && !pressOpen) {
			return false;
		}
		int widgetAction;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				widgetAction = 0;
				break;
			case MotionEvent.ACTION_UP:
				widgetAction = 2;
				break;
			case MotionEvent.ACTION_MOVE:
				widgetAction = 1;
				break;
			case MotionEvent.ACTION_CANCEL:
				widgetAction = 3;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				widgetAction = 2;
				break;
			default:
				return false;
		}
		long now = SystemClock.uptimeMillis();
		// Duplicate Down at the same spot shortly after the last one: fold it into the open press.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN &&
			now - lastDownAt < DUPLICATE_DOWN_MS &&
			Math.abs(event.getX() - lastDownX) < 1 && Math.abs(event.getY() - lastDownY) < 1) {
			if (event.getDownTime() != 0) {
				lastDownTime = event.getDownTime();
			}
			// Mouse identity can only change before the claim, because the arbiter receives it in
			// down().
			if (!pressMouse && event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE && !claimed) {
				// The duplicate reveals a mouse: upgrade the press identity before the Down is sent.
				pressMouse = true;
				// Button 2 is the secondary button; any other button is sent as 0.
				pressButton = (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0 ? 2 : 0;
				pressModifiers = modifiers(event);
				endHover();
			}
			flushDown();
			return true;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A new Down ends whatever press was still open.
			endWidgetPress();
			lastDownAt = now;
			lastDownTime = event.getDownTime();
			lastDownX = event.getX();
			lastDownY = event.getY();
			// Everything below resets per-press state. Positions are stored in dp.
			endPress();
			pressOpen = true;
			pressMouse = event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE;
			pressButton = pressMouse && (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0 ? 2 : 0;
			pressModifiers = modifiers(event);
			if (pressMouse) {
				endHover();
			}
			// A Down with no down time and unknown tool is held back until the next event.
			downPending = event.getDownTime() == 0 && event.getToolType(0) == MotionEvent.TOOL_TYPE_UNKNOWN;
			widgetCancelled = false;
			holdTold = false;
			parentsHeld = false;
			parentsFree = false;
			verdict = -1;
			pressAt = now;
			pressX = lastX = event.getX() / density;
			pressY = lastY = event.getY() / density;
			main.postDelayed(claimTimeout, CLAIM_WAIT_MS);
		} else if (pressOpen && event.getActionMasked() != MotionEvent.ACTION_POINTER_DOWN && event.getActionMasked() != MotionEvent.ACTION_POINTER_UP) {
			lastX = event.getX() / density;
			lastY = event.getY() / density;
		}
		if (action != MotionEvent.ACTION_DOWN) {
			flushDown();
		}
		// After a cancel, the widget gets nothing more until the next Down.
		if (!downPending && (!widgetCancelled || action == MotionEvent.ACTION_DOWN)) {
			// Down/up events carry one pointer; move and cancel carry all of them.
			int first = widgetAction == 0 || widgetAction == 2 ? event.getActionIndex() : 0;
			int count = first + (widgetAction == 0 || widgetAction == 2 ? 1 : event.getPointerCount());
			for (int i = first; i < count; ++i) {
				// The primary pointer keeps the press's mouse identity.
				boolean mouse = i == 0 && pressOpen ? pressMouse : event.getToolType(i) == MotionEvent.TOOL_TYPE_MOUSE;
				message.touch(widgetAction, event.getX(i) / density, event.getY(i) / density, event.getPointerId(i), i == 0, mouse, modifiers(event), mouse && i == 0 && pressOpen ? pressButton : 0);
			}
		}
		// Feed the arbiter only after the widget has seen this event.
		if (pressOpen) {
			long atMs = SystemClock.uptimeMillis();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_MOVE:
					if (claimed) {
						apply(arbiter.move(atMs, leading(lastX), lastY));
					} else {
						// Moving during the claim wait holds parents so they cannot take the press
						// before it is claimed.
						holdParents();
					}
					break;
				case MotionEvent.ACTION_UP:
					// An Up inside the claim wait claims first, with no gestures, so up() follows
					// a down().
					if (!claimed) {
						onClaim(false, false, false);
					}
					apply(arbiter.up(atMs, leading(lastX), lastY));
					endPress();
					freeParents();
					break;
				case MotionEvent.ACTION_CANCEL:
					arbiter.cancel();
					endPress();
					freeParents();
					break;
			}
		}
		return true;
	}

	// Mouse movement with no buttons pressed is forwarded as hover while the pointer is inside.
	public void onHoverEvent(MotionEvent event, boolean inside) {
		int action = event.getActionMasked();
		// Leaving, exiting, or stopped scripts all end hover and reset the cursor.
		if (!inside || action == MotionEvent.ACTION_HOVER_EXIT || message == null || previewing || !message.scriptsRunning()) {
			endHover();
			return;
		}
		hovering = true;
		hoverX = event.getX() / density;
		hoverY = event.getY() / density;
		message.hover(0, hoverX, hoverY, modifiers(event));
	}

	private void endHover() {
		if (!hovering) {
			return;
		}
		hovering = false;
		if (message != null && !previewing) {
			// Hover action 1 is the exit; its modifiers are sent as 0.
			message.hover(1, hoverX, hoverY, 0);
		}
		host.setCursor("auto");
	}

	// The widget's cursor applies only while hovering or during a mouse press.
	public void onCursor(String type) {
		if (!hovering && !(pressOpen && pressMouse)) {
			return;
		}
		host.setCursor(type);
	}

	private static int modifiers(MotionEvent event) {
		int state = event.getMetaState();
		// Modifier bits: alt 1, ctrl 2, meta 4, shift 8.
		return ((state & KeyEvent.META_ALT_ON) != 0 ? 1 : 0) |
			((state & KeyEvent.META_CTRL_ON) != 0 ? 2 : 0) |
			((state & KeyEvent.META_META_ON) != 0 ? 4 : 0) |
			((state & KeyEvent.META_SHIFT_ON) != 0 ? 8 : 0);
	}
}

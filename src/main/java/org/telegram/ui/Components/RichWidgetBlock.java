/*
 * Places a sandboxed widget embed inside a rich message block, sized to a height that WidgetMedia
 * supplies for the block's width and drawn by a WidgetSandboxPlayer. At construction the block
 * takes WidgetMedia's current height and registers for the embed URL. On attach it either runs the
 * widget live or shows a preview, depending on whether WidgetMedia gives it the URL. Height
 * changes arrive through onWidgetResized, or through onResizedAway while off screen, and reach the
 * message through relayout and the cell delegate. As the player's host, the block also forwards
 * hover and touch events, cursor changes and selectable text.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.density;
import static org.telegram.messenger.AndroidUtilities.dp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.atomic.AtomicInteger;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.RichMessageLayout;
import org.telegram.messenger.SharedConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Cells.ChatMessageTransitionParams;
import org.telegram.ui.Cells.TextSelectionHelper;
import org.telegram.utils.twidget.WidgetMedia;
import org.telegram.utils.twidget.WidgetSandboxMessage;
import org.telegram.utils.twidget.WidgetSandboxSession;
import org.telegram.utils.twidget.WidgetSandboxTheme;
import org.telegram.utils.twidget.WidgetText;

// a widget embed drawn from its sandboxed session through WidgetSandboxPlayer, laid out at the height
// WidgetMedia reports for it
public final class RichWidgetBlock extends RichMessageLayout.RichBlock implements WidgetSandboxPlayer.Host {
	/**
	 * The embed this block shows; its url is the key for every WidgetMedia lookup.
	 */
	public final TL_iv.pageBlockEmbed embed;
	/**
	 * Whether this is the first sibling block, which lets the top corners take the full bubble
	 * radius.
	 */
	public final boolean first;
	/**
	 * May be null if WidgetMedia has no widget for the URL yet; onAttachedToWindow looks it up
	 * again.
	 */
	public WidgetSandboxMessage message;
	private WidgetSandboxPlayer player;
	/**
	 * laidOutHeight is the height the message was laid out with, and it can lag behind
	 * contentHeight() until relayout runs. bleedLeft is worked out on each draw, and
	 * themeSignature records the last theme pushed to the widget.
	 */
	private int laidOutHeight, bleedLeft, themeSignature;
	private float drawnBottom;
	/**
	 * timeOver is set by setSafeArea and rounds one bottom corner. resizedAway marks a height
	 * taken while off screen, so that run() relayouts once the block is shown.
	 */
	private boolean resizeAnimating, running, loadedHeight, timeOver, resizedAway;
	private long resizeAnimationSince, runSince;
	private String heightSource;
	private WidgetText selectable;
	private TextSelectionHelper.TextLayoutBlock[] texts;
	private final Path clip = new Path();
	/**
	 * Corner radii as x/y pairs in the order Path.addRoundRect expects: top-left, top-right,
	 * bottom-right, bottom-left.
	 */
	private final float[] radii = new float[8];
	// a distinct number for each instance
	public final int serial = serials.incrementAndGet();
	/**
	 * Starts at zero, so the first block gets serial 1. The atomic increment keeps numbers
	 * distinct even if blocks are built on different threads.
	 */
	private static final AtomicInteger serials = new AtomicInteger();

	/**
	 * Order matters: the height is read before registration, so it can be compared with the block
	 * that held the URL before. The safe area is estimated last, once message is known.
	 */
	public RichWidgetBlock(RichMessageLayout layout, Rect area, int padRow, TL_iv.pageBlockEmbed pageBlock, boolean firstSibling) {
		super(layout, area, padRow);
		embed = pageBlock;
		first = firstSibling;
		message = WidgetMedia.find(embed.url);
		laidOutHeight = contentHeight();
		heightSource = WidgetMedia.heightSource(embed.url, message, widthPx());
		// These two sources mean the height is a guess rather than a measurement for this width,
		// so a measurement is requested.
		boolean estimated = heightSource.equals("placeholder") || heightSource.startsWith("cache of width");
		if (estimated) {
			// no measured height for this width yet - ask for one
			WidgetMedia.measure(embed.url, widthPx(), layout.isOut());
		}
		RichWidgetBlock registered = WidgetMedia.registered(embed.url);
		// A new layout, for example after a width change, gives a height different from the
		// previous block's, so the change is logged with that block's height as the starting
		// value.
		if (registered != null && registered != this && registered.laidOutHeight != laidOutHeight) {
			String why = "new layout, width " + css(registered.widthPx()) + " -> " + css(widthPx());
			logHeight(why, registered.laidOutHeight, registered.heightSource, false);
		}
		WidgetMedia.register(embed.url, this);
		estimateSafeArea();
	}

	public static boolean supports(TL_iv.pageBlockEmbed embed) {
		return embed != null && embed.html != null && WidgetMedia.isWidgetUrl(embed.url);
	}

	// the width left for the widget, given the bleed on both sides
	public static int contentWidth(TL_iv.pageBlockEmbed pageBlock, int max) {
		if (!WidgetMedia.isWidgetUrl(pageBlock.url)) {
			return max;
		}
		// The widget width is computed for the full bled width, and the bleed is then removed
		// again, so widthPx() (maxWidth plus two bleeds) gets back WidgetMedia's width. For any
		// other URL the width is unchanged.
		return WidgetMedia.widgetWidthPx(pageBlock.url, max + bleed() * 2) - bleed() * 2;
	}

	// how far the widget extends past the content edge on each side, growing with the bubble radius
	public static int bleed() {
		int bubble = 0;
		if (SharedConfig.bubbleRadius >= 15) {
			bubble = dp(2);
		} else if (SharedConfig.bubbleRadius >= 11) {
			bubble = dp(1);
		}
		// Worked example at density 2: with a bubble radius of 15 or more the bleed is 18 + 4 - 4
		// = 18 px, for 11 to 14 it is 16 px, and below 11 it is 14 px.
		return dp(9) + bubble - dp(2);
	}

	// reserves room in the widget for the bubble's time-and-status block, estimated from the message
	private void estimateSafeArea() {
		MessageObject messageObject = root.messageObject;
		if (message == null || messageObject == null || messageObject.messageOwner == null) {
			return;
		}
		// Room is reserved only when the time block sits over the widget: a non-compact or
		// outgoing message whose text is empty or whose media is inverted. Otherwise both values
		// are cleared to zero.
		if ((!messageObject.isCompactMode() || messageObject.isOutOwner()) && (TextUtils.isEmpty(messageObject.messageOwner.message) || messageObject.messageOwner.invert_media)) {
			boolean edited = !messageObject.scheduled && !messageObject.messageOwner.edit_hide && ((messageObject.messageOwner.flags & TLRPC.MESSAGE_FLAG_EDITED) != 0 || messageObject.isEditing());
			String timeText = ChatMessageCell.timeString(messageObject, messageObject, edited, messageObject.messageOwner.edit_date);
			Paint paint = Theme.chat_timePaint;
			// The theme paint may not exist yet, so a fallback paint at 12dp is used just for
			// measuring.
			if (paint == null) {
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setTextSize(dp(12));
			}
			int readout = (int) Math.ceil(paint.measureText(timeText));
			if ((messageObject.messageOwner.flags & TLRPC.MESSAGE_FLAG_HAS_VIEWS) != 0 && Theme.chat_msgInViewsDrawable != null) {
				String viewsText = LocaleController.formatShortNumber(Math.max(1, messageObject.messageOwner.views), null);
				Drawable viewsDrawable = Theme.chat_msgInViewsDrawable;
				// The views icon is scaled to the text size less 2dp, keeping its aspect ratio,
				// and 10dp of spacing is added after the count.
				readout += (int) Math.ceil(paint.measureText(viewsText)) + viewsDrawable.getIntrinsicWidth() * (paint.getTextSize() - dp(2)) / viewsDrawable.getIntrinsicHeight() + dp(10);
			}
			message.setSafeArea(cssCeil(timeBand()), cssCeil(timeCorner(readout, messageObject.isOutOwner())), false);
		} else {
			message.setSafeArea(0, 0, false);
		}
	}

	// height of the band the time-and-status block sits in, measured up from the bottom
	public static int timeBand() {
		return dp(23);
	}

	public static int timeCorner(int readout, boolean out) {
		// Example at density 2 with a bubble radius of 10 or more, a 60 px readout and an outgoing
		// message: 12 + 60 + 24 + 40 + 8 = 144 px. The 20dp is added only for outgoing messages.
		return dp(6) + readout + timePadding() * 2 + (out ? dp(20) : 0) + dp(4);
	}

	public static int timePadding() {
		return dp(SharedConfig.bubbleRadius >= 10 ? 6 : 4);
	}

	/**
	 * Called with the measured time block; a positive right inset also makes cornerRadii round the
	 * bottom corner on the time's side.
	 */
	public void setSafeArea(int right, int corner) {
		timeOver = right > 0;
		if (message != null) {
			message.setSafeArea(cssCeil(right), cssCeil(corner), true);
		}
	}

	private static float cssCeil(int px) {
		// Converts device px to CSS px and rounds up. The 0.01 absorbs float error: 46 px at
		// density 2 gives 22.99, which rounds to 23 instead of 24, while 47 px gives 23.49, which
		// rounds to 24.
		return (float) Math.ceil(px / density - 0.01f);
	}

	public float drawnRight() {
		// Right edge in block coordinates, because drawing is shifted left by bleedLeft.
		return padding.left - bleedLeft + widthPx();
	}

	public float drawnBottom() {
		return padding.top + drawnBottom;
	}

	public int widthPx() {
		return maxWidth + bleed() * 2;
	}

	// whether the row is within the visible part of its list
	private static boolean shownInList(View view) {
		if (!(view.getParent() instanceof RecyclerView)) {
			return false;
		}
		View list = (View) view.getParent();
		// True only when the row overlaps the list's padded visible range. Any parent that is not
		// a RecyclerView counts as not shown, which turns off the resize animation in relayout.
		return view.getBottom() > list.getPaddingTop() && view.getTop() < list.getHeight() - list.getPaddingBottom();
	}

	private boolean anchorBottom() {
		return WidgetMedia.anchorBottom(embed.url, message);
	}

	private int contentHeight() {
		return WidgetMedia.contentHeightPx(embed.url, message, widthPx());
	}

	@Override
	public int getHeight() {
		// Uses the laid-out height, not the live one, so the message height changes only through
		// relayout or onResizedAway.
		return padding.top + laidOutHeight + padding.bottom;
	}

	// the widget's height changed elsewhere; on screen relayout now, off screen take the height and mark
	// the message for an update when it is shown again
	public void onResizedAway(String reason) {
		if (view != null) {
			// On screen with a positive measured height, this call changes nothing; otherwise a
			// differing height is relaid out at once.
			if (message != null && message.heightPx() > 0) {
				return;
			}
			if (contentHeight() != laidOutHeight) {
				relayout(false, "on screen: " + reason);
			}
			return;
		}
		int height = contentHeight();
		if (height == laidOutHeight) {
			return;
		}
		int previous = laidOutHeight;
		String was = heightSource;
		laidOutHeight = height;
		heightSource = WidgetMedia.heightSource(embed.url, message, widthPx());
		logHeight("away: " + reason, previous, was, false);
		// Off screen there is no cell to update, so the height is taken here and the message is
		// flagged for a forced update when it is next bound.
		root.reposition();
		if (root.messageObject != null) {
			root.messageObject.forceUpdate = true;
		}
		resizedAway = true;
	}

	@Override
	protected void onAttachedToWindow() {
		if (message == null) {
			message = WidgetMedia.find(embed.url);
		}
		if (message == null) {
			return;
		}
		if (player == null) {
			// The player is made once and reused across attach and detach cycles.
			player = new WidgetSandboxPlayer(this, density);
		}
		// run the widget if this block gets it, otherwise only show a preview
		if (WidgetMedia.attach(embed.url, this)) {
			run();
		} else {
			player.preview(message);
		}
	}

	// starts rendering the widget on the view
	private void run() {
		running = true;
		runSince = SystemClock.uptimeMillis();
		loadedHeight = message.hasLoadedFrame();
		// The width is set before binding, so the session renders at the width this block was laid
		// out for.
		message.setWidthPx(widthPx());
		updateTheme();
		player.bind(message);
		player.setVisible(true);
		// Registers again, so after a reattach WidgetMedia maps the URL to this block.
		WidgetMedia.register(embed.url, this);
		WidgetMedia.onShown(message);
		// Read before resizedAway is cleared; both flags must still be set, or the relayout is
		// skipped unless the heights differ.
		boolean resized = resizedAway && root.messageObject != null && root.messageObject.forceUpdate;
		resizedAway = false;
		if (resized || contentHeight() != laidOutHeight) {
			// posted rather than done during the attach
			AndroidUtilities.runOnUIThread(() -> relayout(false, resized ? "shown after a change away" : "shown, height differs"));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (player == null) {
			return;
		}
		stop();
		// stop() returns early when not running, so this unbind also releases a preview.
		player.unbind();
		WidgetMedia.detach(embed.url, this);
	}

	private void stop() {
		if (!running) {
			return;
		}
		running = false;
		// Cancels any pending settle check, so no relayout is queued after the widget stops.
		AndroidUtilities.cancelRunOnUIThread(settledResize);
		player.setVisible(false);
		player.unbind();
		if (message != null) {
			WidgetMedia.onHidden(message);
		}
	}

	// stops and runs the widget again
	public void restartWidget() {
		if (!running || message == null) {
			return;
		}
		stop();
		run();
	}

	// stops the running widget and shows its preview instead
	public void demote() {
		if (!running || player == null) {
			return;
		}
		stop();
		player.preview(message);
		if (view != null) {
			view.invalidate();
		}
	}

	// runs the widget again in place of its preview
	public void promote() {
		if (running || view == null || player == null || message == null) {
			return;
		}
		// Releases the preview before run() binds the live session.
		player.unbind();
		run();
		view.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (player == null) {
			return;
		}
		if (themeSignature != WidgetSandboxTheme.signature(resourcesProvider(), root.isOut())) {
			updateTheme();
		}
		// no bleed inside a quote, and never more than the root's left padding allows
		bleedLeft = isInQuote() ? 0 : Math.max(0, Math.min(bleed(), root.padLeft - dp(2)));
		int drawWidth = widthPx();
		float drawTop = 0, drawHeight = laidOutHeight, drawBottom = 0;
		// The cell's transition parameters are read only while a resize started by relayout(true,
		// ...) is pending.
		ChatMessageTransitionParams tp = resizeAnimationSince != 0 && root.getCell() != null ? root.getCell().getTransitionParams() : null;
		if (tp != null && tp.animateBackgroundBoundsInner) {
			// follow the bubble's resize animation
			resizeAnimating = true;
			drawTop += tp.deltaTop;
			drawHeight += tp.deltaBottom;
			// A bottom-anchored widget moves with the bubble's bottom edge, any other with its top
			// edge.
			drawBottom = anchorBottom() ? tp.deltaBottom : tp.deltaTop;
		} else if (tp != null && (resizeAnimating || SystemClock.uptimeMillis() - resizeAnimationSince > RESIZE_ANIMATION_WAIT_MS)) {
			// the animation is over, or did not start in time
			resizeAnimationSince = 0;
			resizeAnimating = false;
		}
		// a bottom-anchored widget is shifted by the difference between the laid-out and the current height
		boolean anchorBottom = anchorBottom();
		if (anchorBottom) {
			// Example: laid out at 300 px with the content now 340 px, the content is drawn 40 px
			// higher, so its bottom meets the laid-out bottom until relayout catches up.
			drawBottom += laidOutHeight - contentHeight();
		}
		// Kept so drawnBottom() reports the animated height that is actually drawn.
		drawnBottom = drawHeight;
		canvas.save();
		canvas.translate(-bleedLeft, 0);
		clip.rewind();
		cornerRadii();
		AndroidUtilities.rectTmp.set(0, drawTop, drawWidth, drawHeight);
		clip.addRoundRect(AndroidUtilities.rectTmp, radii, Path.Direction.CW);
		// Clipping comes before the anchor shift, so the rounded outline stays fixed while the
		// content moves inside it.
		canvas.clipPath(clip);
		canvas.translate(0, drawBottom);
		// the player asks for another frame by returning true
		if (player.draw(canvas, drawWidth) && view != null) {
			view.postInvalidateOnAnimation();
		}
		canvas.restore();
	}

	private void updateTheme() {
		Theme.ResourcesProvider provider = resourcesProvider();
		// Only the signature is kept, so onDraw rebuilds the theme only when the provider's
		// colours or the message direction change.
		themeSignature = WidgetSandboxTheme.signature(provider, root.isOut());
		message.setTheme(WidgetSandboxTheme.build(provider, root.isOut()));
	}

	private Theme.ResourcesProvider resourcesProvider() {
		ChatMessageCell cell = root.getCell();
		return cell != null ? cell.getResourcesProvider() : null;
	}

	@Override
	protected TextSelectionHelper.TextLayoutBlock[] getText() {
		return texts;
	}

	// rebuilds the selectable paragraphs from the session's current frame
	private void syncText() {
		WidgetSandboxSession.Frame current = message == null ? null : message.frame();
		WidgetText text = current == null ? null : current.text;
		// Compares by identity: paragraphs are rebuilt only when the frame carries a new text
		// object, not on every redraw.
		if (text == selectable) {
			return;
		}
		selectable = text;
		if (text != null) {
			texts = new TextSelectionHelper.TextLayoutBlock[text.paragraphs.size()];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = new ParagraphBlock(text.paragraphs.get(i));
			}
		} else {
			texts = null;
		}
		root.reposition();
	}

	private final class ParagraphBlock implements TextSelectionHelper.TextLayoutBlock {
		private final WidgetText.Paragraph paragraph;

		ParagraphBlock(WidgetText.Paragraph paragraph) {
			this.paragraph = paragraph;
		}

		@Override
		public Layout getLayout() {
			return paragraph.layout();
		}

		@Override
		public int getX() {
			// Subtracts bleedLeft to match the left shift applied in onDraw, so selection lines up
			// with the drawn text.
			return layoutX - bleedLeft + paragraph.left;
		}

		@Override
		public int getY() {
			return layoutY + paragraph.top;
		}

		@Override
		public int getRow() {
			return layoutRow;
		}
	}

	public View hostView() {
		return view;
	}

	private void cornerRadii() {
		// Example: a bubble radius of 17 gives r = dp(15) and r2 = min(dp(3), dp(15)) = dp(3). A
		// radius of 2 or less is used as it is.
		int r = dp(SharedConfig.bubbleRadius > 2 ? SharedConfig.bubbleRadius - 2 : SharedConfig.bubbleRadius);
		int r2 = Math.min(dp(3), r);
		float tl = first && !root.hasNameOffset() && (root.isOut() || !root.isPinnedTop()) ? r : r2;
		float tr = first && (!root.isOut() || !root.isPinnedTop()) ? r : r2;
		radii[0] = radii[1] = tl;
		radii[2] = radii[3] = tr;
		// A bottom corner takes the full radius only when the time block overlaps the widget:
		// bottom-left for outgoing messages, bottom-right for incoming ones.
		float bl = root.isOut() && timeOver ? r : r2;
		float br = !root.isOut() && timeOver ? r : r2;
		radii[4] = radii[5] = br;
		radii[6] = radii[7] = bl;
	}

	public void onHoverEvent(MotionEvent event) {
		if (player == null || !running) {
			return;
		}
		// Moves the event into widget coordinates. The finally block restores it, so the caller
		// sees the original position even if the player throws.
		event.offsetLocation(-padding.left + bleedLeft, -padding.top);
		try {
			// Points outside the laid-out rectangle still reach the player, flagged as outside.
			boolean inside = event.getX() >= 0 && event.getX() < widthPx() && event.getY() >= 0 && event.getY() < laidOutHeight;
			player.onHoverEvent(event, inside);
		} finally {
			event.offsetLocation(padding.left - bleedLeft, padding.top);
		}
	}

	@Override
	public void setCursor(String cursor) {
		if (view != null) {
			Cursors.set(view, cursor);
		}
	}

	// maps CSS cursor names to system pointer icons
	private static final class Cursors {
		static void set(View view, String cursor) {
			int icon;
			switch (cursor) {
				case "pointer": icon = PointerIcon.TYPE_HAND; break;
				case "text": icon = PointerIcon.TYPE_TEXT; break;
				case "vertical-text": icon = PointerIcon.TYPE_VERTICAL_TEXT; break;
				case "wait": case "progress": icon = PointerIcon.TYPE_WAIT; break;
				case "help": icon = PointerIcon.TYPE_HELP; break;
				case "copy": icon = PointerIcon.TYPE_COPY; break;
				case "not-allowed": case "no-drop": icon = PointerIcon.TYPE_NO_DROP; break;
				case "move": case "all-scroll": icon = PointerIcon.TYPE_ALL_SCROLL; break;
				case "grab": icon = PointerIcon.TYPE_GRAB; break;
				case "grabbing": icon = PointerIcon.TYPE_GRABBING; break;
				case "crosshair": icon = PointerIcon.TYPE_CROSSHAIR; break;
				case "cell": icon = PointerIcon.TYPE_CELL; break;
				case "context-menu": icon = PointerIcon.TYPE_CONTEXT_MENU; break;
				case "alias": icon = PointerIcon.TYPE_ALIAS; break;
				case "n-resize": case "s-resize": case "ns-resize": case "row-resize": icon = PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW; break;
				case "e-resize": case "w-resize": case "ew-resize": case "col-resize": icon = PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW; break;
				case "ne-resize": case "sw-resize": case "nesw-resize": icon = PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW; break;
				case "nw-resize": case "se-resize": case "nwse-resize": icon = PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW; break;
				case "zoom-in": icon = PointerIcon.TYPE_ZOOM_IN; break;
				case "zoom-out": icon = PointerIcon.TYPE_ZOOM_OUT; break;
				case "none": icon = PointerIcon.TYPE_NULL; break;
				// An unknown name clears the icon, which falls back to the view's default pointer.
				default: view.setPointerIcon(null); return;
			}
			view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), icon));
		}
	}

	@Override
	protected boolean onTouchEvent(MotionEvent event) {
		if (player == null || !running) {
			return false;
		}
		if (WidgetMedia.isPreview(embed.url)) {
			// a preview takes no touches
			return false;
		}
		// Only the bleed shift is applied here, and it is undone in finally before the event is
		// returned to the caller.
		event.offsetLocation(bleedLeft, 0);
		try {
			return player.onTouchEvent(event);
		} finally {
			event.offsetLocation(-bleedLeft, 0);
		}
	}

	@Override
	public boolean isHorizontallyDragging() {
		// True while the player wants to keep the message menu from opening.
		return player != null && running && player.blocksMessageMenu();
	}

	public boolean mayGiveSwipe() {
		return player != null && running && player.mayGiveSwipe();
	}

	public long lastDownTime() {
		// Zero when there is no player.
		return player != null ? player.lastDownTime() : 0;
	}

	/**
	 * How long onDraw waits for the bubble's resize animation to begin before giving up on it.
	 */
	private static final long RESIZE_ANIMATION_WAIT_MS = 250;
	// how long after a start height changes are held back and settled later
	private static final long SETTLE_MS = 1500;
	private final Runnable settledResize = this::onSettled;

	private void relayout(boolean animated, String why) {
		int height = contentHeight();
		boolean changed = height != laidOutHeight;
		int previous = laidOutHeight;
		String was = heightSource;
		laidOutHeight = height;
		heightSource = WidgetMedia.heightSource(embed.url, message, widthPx());
		if (changed) {
			logHeight(why, previous, was, animated);
		}
		if (changed) {
			root.reposition();
		}
		if (changed && animated) {
			resizeAnimationSince = SystemClock.uptimeMillis();
			resizeAnimating = false;
		}
		if (root.messageObject != null) {
			root.messageObject.forceUpdate = true;
		}
		ChatMessageCell cell = root.getCell();
		ChatMessageCell.ChatMessageCellDelegate delegate = root.getDelegate();
		// With no cell or delegate, the block can only ask its own view for a layout pass.
		if (view == null || cell == null || delegate == null) {
			if (view != null) {
				view.requestLayout();
			}
			return;
		}
		// The row animates only when the height changed, the widget is not bottom-anchored and the
		// row is visible. The animated flag picks the forceUpdate variant.
		boolean animate = changed && !anchorBottom() && shownInList(cell);
		if (animated) {
			delegate.forceUpdate(cell, animate, animate);
		} else {
			delegate.forceUpdateNoAnimation(cell, animate, animate);
		}
	}

	@Override
	public void onWidgetResized() {
		// Every resize first cancels a pending check, so a burst of resizes ends in at most one
		// settle call.
		AndroidUtilities.cancelRunOnUIThread(settledResize);
		if (!loadedHeight) {
			// wait for the first loaded frame before taking its height
			if (!message.hasLoadedFrame()) {
				AndroidUtilities.runOnUIThread(settledResize, SETTLE_MS);
				return;
			}
			loadedHeight = true;
			// The settle window is restarted from the first loaded frame, not from run().
			runSince = SystemClock.uptimeMillis();
			int height = contentHeight();
			if (height != laidOutHeight) {
				relayout(true, "on screen, loaded");
			}
			return;
		}
		if (SystemClock.uptimeMillis() - runSince < SETTLE_MS) {
			// shortly after a start, wait for the height to settle
			AndroidUtilities.runOnUIThread(settledResize, SETTLE_DELAY_MS);
			return;
		}
		int target = contentHeight();
		if (target != laidOutHeight) {
			relayout(true, "on screen");
		}
	}

	private void onSettled() {
		// Guards against a check posted just before stop.
		if (!running) {
			return;
		}
		int height = contentHeight();
		if (height != laidOutHeight) {
			relayout(true, "on screen, settled after start");
		}
	}

	private static final long SETTLE_DELAY_MS = 200;

	// one log line per height change, with the widget's state at that moment
	private void logHeight(String why, int previous, String previousSource, boolean animated) {
		if (!BuildVars.LOGS_ENABLED) {
			return;
		}
		// -1 marks "not running" and "no touch" in the log line; a touch is reported only within 5
		// seconds.
		long measured = running ? SystemClock.uptimeMillis() - runSince : -1;
		long iconic = player != null ? player.msSinceTouch() : -1;
		FileLog.d("widget height " + embed.url.substring(10) + ": " + why + ", " + css(previous) + " (" + previousSource + ") -> " + css(laidOutHeight) + " (" + heightSource + "), width " + css(widthPx()) + (animated ? ", animated" : "") + (view != null ? ", on screen" : ", off screen") + (measured >= 0 ? ", running " + measured + " ms" : ", not running") + (message != null ? ", session " + message.sessions() + (message.hasSnapshot() ? " (snapshot)" : "") + (message.scriptsRunning() ? "" : ", scripts held") : ", no widget yet") + (iconic >= 0 && iconic < 5000 ? ", touched " + iconic + " ms ago" : ""));
	}

	private static int css(int px) {
		// Rounds to the nearest CSS px: 301 px at density 2 is 150.5, logged as 151.
		return Math.round(px / density);
	}

	@Override
	public void disallowParentIntercept(boolean disallow) {
		requestDisallowParentIntercept(disallow);
	}

	@Override
	public void invalidateWidget() {
		// Text is synced before the redraw, so selection matches the frame about to be drawn.
		syncText();
		if (view != null) {
			view.invalidate();
		}
	}

	@Override
	public void onBubbleHold() {
		ChatMessageCell cell = root.getCell();
		if (cell != null) {
			// Passes a long press in the widget on to the cell.
			cell.onWidgetHold();
		}
	}
}

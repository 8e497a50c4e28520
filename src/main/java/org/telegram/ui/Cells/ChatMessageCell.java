/*
 * Renders one message through a RichMessageLayout built for the cell's measured width, attached to
 * the cell only while the cell is in a window. setMessageObject drops the old layout and requests
 * a new layout pass. onMeasure builds a layout when there is none or the width changed, clears the
 * message's forceUpdate flag, and takes the cell's height from the layout. Drawing and touches go
 * to the layout; hover events go to each widget block, shifted into that block's coordinates.
 */
package org.telegram.ui.Cells;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.RichMessageLayout;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.RichWidgetBlock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One message of a chat: its bubble with the message's rich content (a bot widget) laid out inside. */
public class ChatMessageCell extends View {

    public interface ChatMessageCellDelegate {
        /** The cell's content changed its size: the list should lay the cell out again. */
        default void forceUpdate(ChatMessageCell cell, boolean anchorScroll, boolean animated) {
        }

        default void forceUpdateNoAnimation(ChatMessageCell cell, boolean anchorScroll, boolean animated) {
        }
    }

    private final Theme.ResourcesProvider resourcesProvider;
    private final ChatMessageTransitionParams transitionParams = new ChatMessageTransitionParams();
    private ChatMessageCellDelegate delegate;
    private MessageObject currentMessageObject;
    private RichMessageLayout richLayout;
    private boolean pinnedTop;
    private int layoutWidth;

    public ChatMessageCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
    }

    /** "12:34", or "edited 12:34" for an edited message, from the edit date when there is one. */
    public static String timeString(MessageObject messageObject, MessageObject groupedMessage, boolean edited, int editDate) {
        // An edit date of 0 counts as none and falls back to the send date, though the prefix
        // still follows edited. Dates are in seconds, hence the multiplication by 1000 for Date.
        int date = edited && editDate != 0 ? editDate : messageObject.messageOwner.date;
        // A new formatter is made on each call, using the default locale and time zone with a
        // 24-hour HH:mm pattern.
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(date * 1000L));
        return edited ? LocaleController.getString(R.string.EditedMessage) + " " + time : time;
    }

    public void setDelegate(ChatMessageCellDelegate delegate) {
        this.delegate = delegate;
    }

    public ChatMessageCellDelegate getDelegate() {
        return delegate;
    }

    public Theme.ResourcesProvider getResourcesProvider() {
        return resourcesProvider;
    }

    public ChatMessageTransitionParams getTransitionParams() {
        return transitionParams;
    }

    public MessageObject getMessageObject() {
        return currentMessageObject;
    }

    public RichMessageLayout getRichLayout() {
        return richLayout;
    }

    public boolean isPinnedTop() {
        return pinnedTop;
    }

    public void setMessageObject(MessageObject messageObject, boolean pinnedTop) {
        // The old layout is detached only if it was attached, which happens only while the cell is
        // in a window; this keeps attach and detach paired.
        if (richLayout != null && isAttachedToWindow()) {
            richLayout.detach();
        }
        currentMessageObject = messageObject;
        this.pinnedTop = pinnedTop;
        // Clearing the layout and the width makes the next onMeasure build a fresh layout for the
        // new message.
        richLayout = null;
        layoutWidth = 0;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A layout is built only for a message with rich content. With forceUpdate set but the
        // layout present and the width unchanged, the flag is cleared and nothing is rebuilt.
        if (currentMessageObject != null && currentMessageObject.richMessage != null && (richLayout == null || layoutWidth != width || currentMessageObject.forceUpdate)) {
            currentMessageObject.forceUpdate = false;
            if (richLayout == null || layoutWidth != width) {
                if (richLayout != null && isAttachedToWindow()) {
                    richLayout.detach();
                }
                layoutWidth = width;
                // 11dp of padding on each side: the layout gets the width minus 22dp and a left
                // offset of 11dp.
                int padLeft = dp(11);
                richLayout = new RichMessageLayout(this, currentMessageObject, currentMessageObject.richMessage, width - padLeft * 2, padLeft);
                // The new layout is attached only if the cell is already in a window; otherwise
                // onAttachedToWindow attaches it later.
                if (isAttachedToWindow()) {
                    richLayout.attach(this);
                }
            }
        }
        // Width always takes the full spec size. Height is the layout's height plus 2dp, or a
        // fixed 40dp when there is no layout, as for a message without rich content.
        setMeasuredDimension(width, richLayout != null ? richLayout.getHeight() + dp(2) : dp(40));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (richLayout != null) {
            richLayout.attach(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (richLayout != null) {
            richLayout.detach();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (richLayout != null) {
            richLayout.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The layout sees the event first; the View's own handling runs only when there is no
        // layout or the layout returns false.
        return richLayout != null && richLayout.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (richLayout != null) {
            for (RichMessageLayout.RichBlock block : richLayout.getBlocks()) {
                if (block instanceof RichWidgetBlock) {
                    // Moves the event into the block's local coordinates, whose origin is the
                    // block's layout position minus its padding, then moves it back afterwards,
                    // because the same event object goes on to the next block and to the super
                    // call.
                    float x = block.layoutX - block.padding.left, y = block.layoutY - block.padding.top;
                    event.offsetLocation(-x, -y);
                    ((RichWidgetBlock) block).onHoverEvent(event);
                    event.offsetLocation(x, y);
                }
            }
        }
        return super.onHoverEvent(event);
    }

    /** A widget let the bubble have a held press: it opens the message's menu, as a long press does. */
    public void onWidgetHold() {
        // performLongClick runs the cell's long-click handling, the same path a long press takes.
        performLongClick();
    }
}

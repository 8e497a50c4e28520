package org.telegram.messenger;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Cells.TextSelectionHelper;
import org.telegram.ui.Components.RichWidgetBlock;

import java.util.ArrayList;

/**
 * A message's rich content laid out as a column of blocks inside its cell. Each block gets the
 * content width less its padding, sits below the one before it, and is drawn, touched and
 * attached through the cell.
 */
public class RichMessageLayout {

    public final MessageObject messageObject;
    /** Room left of the content inside the bubble. */
    public int padLeft;
    private final ChatMessageCell cell;
    /** The content width the blocks share. */
    private final int width;
    private final ArrayList<RichBlock> blocks = new ArrayList<>();
    private int height;
    private View view;
    private RichBlock touched;

    public RichMessageLayout(ChatMessageCell cell, MessageObject messageObject, TL_iv.RichMessage richMessage, int width, int padLeft) {
        this.cell = cell;
        this.messageObject = messageObject;
        this.padLeft = padLeft;
        this.width = width;
        for (int i = 0; i < richMessage.blocks.size(); i++) {
            TL_iv.PageBlock block = richMessage.blocks.get(i);
            if (block instanceof TL_iv.pageBlockEmbed && RichWidgetBlock.supports((TL_iv.pageBlockEmbed) block)) {
                TL_iv.pageBlockEmbed embed = (TL_iv.pageBlockEmbed) block;
                int contentWidth = RichWidgetBlock.contentWidth(embed, width);
                blocks.add(new RichWidgetBlock(this, new Rect(0, 0, width - contentWidth, 0), i, embed, blocks.isEmpty()));
            }
        }
        reposition();
    }

    public boolean isOut() {
        return messageObject != null && messageObject.isOutOwner();
    }

    public ChatMessageCell getCell() {
        return cell;
    }

    public ChatMessageCell.ChatMessageCellDelegate getDelegate() {
        return cell != null ? cell.getDelegate() : null;
    }

    /** A sender name is drawn above the content (incoming messages in groups). */
    public boolean hasNameOffset() {
        return !isOut() && messageObject != null && messageObject.messageOwner.peer_id != null && messageObject.messageOwner.peer_id.user_id == 0;
    }

    /** The bubble joins the one above it (same sender in a row). */
    public boolean isPinnedTop() {
        return cell != null && cell.isPinnedTop();
    }

    public ArrayList<RichBlock> getBlocks() {
        return blocks;
    }

    public int getHeight() {
        return height;
    }

    /** Stacks the blocks again after one of them changed its height. */
    public void reposition() {
        int y = 0;
        for (RichBlock block : blocks) {
            block.layoutX = padLeft + block.padding.left;
            block.layoutY = y + block.padding.top;
            y += block.getHeight();
        }
        height = y;
    }

    public void attach(View view) {
        this.view = view;
        for (RichBlock block : blocks) {
            block.view = view;
            block.onAttachedToWindow();
        }
    }

    public void detach() {
        for (RichBlock block : blocks) {
            block.onDetachedFromWindow();
            block.view = null;
        }
        view = null;
    }

    public void draw(Canvas canvas) {
        for (RichBlock block : blocks) {
            canvas.save();
            canvas.translate(block.layoutX, block.layoutY);
            block.onDraw(canvas);
            canvas.restore();
        }
    }

    /** Hands a touch to the block under its Down, in that block's content coordinates, until the press ends. */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touched = null;
            for (RichBlock block : blocks) {
                if (event.getY() >= block.layoutY - block.padding.top && event.getY() < block.layoutY - block.padding.top + block.getHeight()) {
                    touched = block;
                    break;
                }
            }
        }
        RichBlock block = touched;
        if (block == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touched = null;
        }
        event.offsetLocation(-block.layoutX, -block.layoutY);
        try {
            return block.onTouchEvent(event);
        } finally {
            event.offsetLocation(block.layoutX, block.layoutY);
        }
    }

    /** One block of the layout: its padding, the width it may take, and where it was placed. */
    public static abstract class RichBlock {
        public final RichMessageLayout root;
        public final Rect padding;
        public final int maxWidth;
        /** The view that shows the block; null while it is off screen. */
        public View view;
        public int layoutX, layoutY, layoutRow;

        public RichBlock(RichMessageLayout root, Rect area, int padRow) {
            this.root = root;
            padding = new Rect(area);
            maxWidth = Math.max(0, root.width - area.left - area.right);
            layoutRow = padRow;
        }

        public abstract int getHeight();

        protected void onAttachedToWindow() {
        }

        protected void onDetachedFromWindow() {
        }

        protected void onDraw(Canvas canvas) {
        }

        protected TextSelectionHelper.TextLayoutBlock[] getText() {
            return null;
        }

        protected boolean onTouchEvent(MotionEvent event) {
            return false;
        }

        public boolean isHorizontallyDragging() {
            return false;
        }

        /** Blocks here are never nested in a quote. */
        protected boolean isInQuote() {
            return false;
        }

        protected void requestDisallowParentIntercept(boolean disallow) {
            ViewParent parent = view != null ? view.getParent() : null;
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(disallow);
            }
        }
    }
}

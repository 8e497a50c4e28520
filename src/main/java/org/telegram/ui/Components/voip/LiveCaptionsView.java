/*
 * Shows live captions from a call as a bottom-anchored stack of at most three speaker bubbles, and
 * lets touches pass through to the views behind. setCaption finds or creates a bubble by caption
 * id, updates its animated text and timestamp, and (re)arms a 500 ms cleanup. The cleanup keeps
 * re-posting itself and drops bubbles that ended more than five seconds ago. Each bubble draws a
 * rounded background, optionally a shared RenderNode clipped to its shape, then the name plus
 * caption and an avatar. After every draw the container measures how tall the visible stack is and
 * posts a callback when that height changes.
 */
package org.telegram.ui.Components.voip;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.RenderNode;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.TypefaceSpan;
import org.telegram.ui.Dictation.DictationTextAnimator;

public class LiveCaptionsView extends LinearLayout {

    /**
     * When a new bubble makes the count exceed this, the oldest bubbles (front of cells) are
     * removed until it fits.
     */
    private static final int MAX_BUBBLES = 3;
    /**
     * Milliseconds an ended caption stays after its last update; since the cleanup runs every 500
     * ms, actual removal can lag by up to that much.
     */
    private static final long KEEP_ENDED = 5000L;

    /**
     * Bubbles in insertion order, oldest first, mirroring the child views; removeCell keeps the
     * list and the children in step.
     */
    private final ArrayList<CaptionCell> cells = new ArrayList<>();

    private View blurRoot;
    private RenderNode renderNode;
    private float renderNodeScale;
    /**
     * Distance from the container bottom to the top of the topmost visible bubble, including its
     * 6dp top margin; recomputed in dispatchDraw.
     */
    private int contentHeight;
    private Runnable onContentHeightChanged;

    private final Runnable cleanup = () -> {
        long now = SystemClock.uptimeMillis();
        // Iterates over a copy because removeCell mutates cells; the rescheduling afterwards stops
        // once no cells remain.
        for (CaptionCell cell : new ArrayList<>(cells)) {
            if (cell.ended && now - cell.updated > KEEP_ENDED) {
                removeCell(cell);
            }
        }
        scheduleCleanup();
    };

    public LiveCaptionsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM);
        setPadding(dp(22), 0, dp(22), 0);
        setClipToPadding(false);

        // New bubbles fade in and scale up from 0.6, removed ones fade out, and siblings slide
        // over 320 ms; the zero start delays make every phase begin at once.
        LayoutTransition transition = new LayoutTransition();
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.setDuration(320);
        transition.setInterpolator(LayoutTransition.CHANGING, CubicBezierInterpolator.EASE_OUT_QUINT);
        transition.setInterpolator(LayoutTransition.CHANGE_APPEARING, CubicBezierInterpolator.EASE_OUT_QUINT);
        transition.setInterpolator(LayoutTransition.CHANGE_DISAPPEARING, CubicBezierInterpolator.EASE_OUT_QUINT);
        transition.setAnimator(LayoutTransition.APPEARING, ObjectAnimator.ofPropertyValuesHolder(
            (Object) null,
            PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1),
            PropertyValuesHolder.ofFloat(View.SCALE_X, 0.6f, 1),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.6f, 1)
        ));
        transition.setInterpolator(LayoutTransition.APPEARING, CubicBezierInterpolator.EASE_OUT_QUINT);
        transition.setAnimator(LayoutTransition.DISAPPEARING, ObjectAnimator.ofFloat(null, View.ALPHA, 1, 0));
        transition.setStartDelay(LayoutTransition.APPEARING, 0);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        setLayoutTransition(transition);
    }

    /**
     * blurRoot must be an ancestor of the bubbles, because each bubble finds its offset by walking
     * up its parent chain to it; renderNodeScale is applied to the node when it is drawn.
     */
    public void setRenderNode(View blurRoot, RenderNode renderNode, float renderNodeScale) {
        this.blurRoot = blurRoot;
        this.renderNode = renderNode;
        this.renderNodeScale = renderNodeScale;
    }

    public void setOnContentHeightChanged(Runnable onContentHeightChanged) {
        this.onContentHeightChanged = onContentHeightChanged;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    /**
     * Bubbles are matched by id only; uid and account are used only when a bubble is created.
     * Example: with three bubbles showing and a new id arriving, the new cell is added, size
     * becomes 4, and cells.get(0) is removed.
     */
    public void setCaption(int account, long uid, long id, String text, boolean ended) {
        CaptionCell cell = null;
        for (CaptionCell c : cells) {
            if (c.id == id) {
                cell = c;
                break;
            }
        }
        if (cell == null) {
            // Blank text never creates a bubble, but an existing bubble does accept blank text and
            // then shows only the name.
            if (text == null || text.trim().isEmpty()) return;
            cell = new CaptionCell(getContext(), id);
            cell.setPeer(account, uid);
            cells.add(cell);
            // The 6dp top margin matches the dp(6) subtracted in dispatchDraw when computing
            // contentHeight.
            addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 6, 0, 0));
            while (cells.size() > MAX_BUBBLES) {
                removeCell(cells.get(0));
            }
        }
        cell.setText(text);
        cell.ended = ended;
        cell.updated = SystemClock.uptimeMillis();
        // Each update cancels and re-posts the cleanup, so updates arriving faster than every 500
        // ms postpone removal of ended bubbles.
        scheduleCleanup();
    }

    /**
     * Removals go through removeView, so the fade-out transition still runs.
     */
    public void clear() {
        for (CaptionCell cell : new ArrayList<>(cells)) {
            removeCell(cell);
        }
    }

    private void removeCell(CaptionCell cell) {
        cells.remove(cell);
        removeView(cell);
    }

    private void scheduleCleanup() {
        removeCallbacks(cleanup);
        if (!cells.isEmpty()) {
            postDelayed(cleanup, 500L);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first; then the smallest child Y, which includes any translation,
        // gives the stack top. Example: height 400 and topmost visible child at y=300 give top 294
        // and contentHeight 106; with no visible child it is 0. A child that is fading out still
        // counts until its alpha reaches 0.
        super.dispatchDraw(canvas);
        float top = getHeight();
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0) continue;
            top = Math.min(top, child.getY() - dp(6));
        }
        int h = Math.max(0, Math.round(getHeight() - top));
        if (h != contentHeight) {
            contentHeight = h;
            Runnable callback = onContentHeightChanged;
            if (callback != null) {
                // Posted instead of run directly, so the listener runs after this draw pass.
                post(callback);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(cleanup);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Always false, so touches reach the views underneath.
        return false;
    }

    /**
     * One bubble: avatar at the left, then the bold name and the animated caption in a single
     * TextView. The constants are dp values.
     */
    private class CaptionCell extends ViewGroup {

        private static final int TEXT_MARGIN_START = 32;
        private static final int TEXT_MARGIN_END = 12;
        private static final int TEXT_BASELINE = 19;
        private static final int AVATAR_X = 4;
        private static final int AVATAR_Y = 3;
        private static final int AVATAR_RADIUS = 11;
        private static final int MINIMAL_HEIGHT = 28;
        private static final int BUBBLE_RADIUS = 14;
        private static final int TEXT_MARGIN_VERTICAL = 4;

        final long id;
        boolean ended;
        long updated;

        private final TextView textView;
        private final DictationTextAnimator animator;
        private final ImageReceiver avatar = new ImageReceiver(this);
        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * The bubble size eases toward the measured target over 320 ms instead of jumping when the
         * text grows.
         */
        private final AnimatedFloat bubbleWidth = new AnimatedFloat(this, 0, 320, CubicBezierInterpolator.EASE_OUT_QUINT);
        private final AnimatedFloat bubbleHeight = new AnimatedFloat(this, 0, 320, CubicBezierInterpolator.EASE_OUT_QUINT);
        private final RectF bubble = new RectF();
        private final Path bubblePath = new Path();

        private int targetWidth;
        private int targetHeight;
        /**
         * Length of the bold name plus two spaces; the caption region begins at this index.
         */
        private int nameLength;
        /**
         * The first measure snaps both animations to the target, so a new bubble doesn't grow from
         * zero size.
         */
        private boolean measured;

        CaptionCell(Context context, long id) {
            super(context);
            this.id = id;

            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setTextColor(0xFFFFFFFF);
            textView.setIncludeFontPadding(false);
            addView(textView);

            animator = new DictationTextAnimator(textView);
            animator.setColors(0xFF6BB9FF, 0xFFFFFFFF, true);

            avatar.setRoundRadius(dp(AVATAR_RADIUS));

            bgPaint.setColor(0xFF2B333B);

            setWillNotDraw(false);
        }

        /**
         * Uses the first name for a user and the title for a chat, otherwise an empty name. The
         * text is set as EDITABLE so the animator can rewrite the region after the name.
         */
        void setPeer(int account, long dialogId) {
            TLObject object = MessagesController.getInstance(account).getUserOrChat(dialogId);
            String name = "";
            if (object instanceof TLRPC.User) {
                name = UserObject.getFirstName((TLRPC.User) object);
            } else if (object instanceof TLRPC.Chat) {
                name = ((TLRPC.Chat) object).title;
            }

            AvatarDrawable avatarDrawable = new AvatarDrawable();
            avatarDrawable.setInfo(account, object);
            avatar.setForUserOrChat(object, avatarDrawable);

            SpannableStringBuilder sb = new SpannableStringBuilder(name);
            sb.setSpan(new TypefaceSpan(AndroidUtilities.bold()), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("  ");
            nameLength = sb.length();
            textView.setText(sb, TextView.BufferType.EDITABLE);
        }

        void setText(String caption) {
            // Replaces everything after nameLength with the trimmed caption; null becomes empty.
            animator.setRegionText(nameLength, caption == null ? "" : caption.trim());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: a width of 300dp leaves 256dp for text after the 32dp start and 12dp end
            // margins.
            int available = width - dp(TEXT_MARGIN_START + TEXT_MARGIN_END);

            // A height spec of 0 is UNSPECIFIED, so the text wraps at the available width and
            // takes whatever height it needs.
            textView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, available), MeasureSpec.AT_MOST), 0);

            targetWidth = textView.getMeasuredWidth() + dp(TEXT_MARGIN_START + TEXT_MARGIN_END);
            // Example: text 40dp tall gives a 48dp bubble, while shorter text is held at the 28dp
            // minimum.
            targetHeight = Math.max(dp(MINIMAL_HEIGHT), textView.getMeasuredHeight() + dp(TEXT_MARGIN_VERTICAL * 2));

            // The view always spans the full width; only the drawn bubble is narrower.
            setMeasuredDimension(width, targetHeight);

            if (!measured) {
                measured = true;
                bubbleWidth.set(targetWidth, true);
                bubbleHeight.set(targetHeight, true);
            }
            invalidate();
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            Layout layout = textView.getLayout();
            int firstLineBaseline = 0;
            if (layout != null && layout.getLineCount() > 0) {
                firstLineBaseline = layout.getLineBaseline(0);
            }
            // Puts the first line's baseline 19dp from the top, however many lines follow.
            int textTop = dp(TEXT_BASELINE) - firstLineBaseline;
            textView.layout(dp(TEXT_MARGIN_START), textTop, dp(TEXT_MARGIN_START) + textView.getMeasuredWidth(), textTop + textView.getMeasuredHeight());
            avatar.setImageCoords(dp(AVATAR_X), dp(AVATAR_Y), dp(AVATAR_RADIUS * 2), dp(AVATAR_RADIUS * 2));
            // Pivot at the bottom-left, so the appear scale grows from that corner.
            setPivotX(0);
            setPivotY(b - t);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Each draw takes the current eased value on the way to the latest target.
            float width = bubbleWidth.set(targetWidth);
            float height = bubbleHeight.set(targetHeight);
            bubble.set(0, 0, width, height);
            bubblePath.rewind();
            bubblePath.addRoundRect(bubble, dp(BUBBLE_RADIUS), dp(BUBBLE_RADIUS), Path.Direction.CW);

            canvas.drawPath(bubblePath, bgPaint);
            // Without a node, or on a software canvas, only the solid background is drawn.
            if (renderNode != null && canvas.isHardwareAccelerated()) {
                // offset of this cell relative to the blur root
                float dx = 0, dy = 0;
                View view = this;
                // Adds up X and Y, which include translations, so the backdrop follows animated
                // positions. If the chain ends before blurRoot, the node is skipped.
                while (view != blurRoot) {
                    dx += view.getX();
                    dy += view.getY();
                    ViewParent parent = view.getParent();
                    if (parent instanceof View) {
                        view = (View) parent;
                    } else {
                        break;
                    }
                }
                if (view == blurRoot) {
                    canvas.save();
                    canvas.clipPath(bubblePath);
                    // Shifts back by the offset so the node, which is in blurRoot coordinates,
                    // lines up behind this bubble, then applies the node's scale.
                    canvas.translate(-dx, -dy);
                    canvas.scale(renderNodeScale, renderNodeScale);
                    canvas.drawRenderNode(renderNode);
                    canvas.restore();
                }
            }

            canvas.save();
            // Text is clipped to the animated bubble shape while the width or height catches up.
            canvas.clipPath(bubblePath);
            super.dispatchDraw(canvas);
            canvas.restore();

            // Drawn after the clip is restored, so the avatar is never clipped by the bubble.
            avatar.draw(canvas);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The ImageReceiver is told when the view attaches and detaches, so it follows the
            // view's window lifecycle.
            avatar.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            avatar.onDetachedFromWindow();
        }
    }
}

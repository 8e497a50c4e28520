package org.telegram.ui.Components;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;

/** Brings a list to a far position: a jump close to it, then a smooth scroll the rest of the way. */
public class RecyclerAnimationScrollHelper {

    public static final int SCROLL_DIRECTION_DOWN = 0;
    public static final int SCROLL_DIRECTION_UP = 1;

    private final RecyclerListView recyclerView;
    private final LinearLayoutManager layoutManager;
    private int scrollDirection;
    private AnimationCallback animationCallback;

    /** Told when a scroll the helper started has come to its end. */
    public static class AnimationCallback {
        public void onEndAnimation() {
        }
    }

    public RecyclerAnimationScrollHelper(RecyclerListView recyclerView, LinearLayoutManager layoutManager) {
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
    }

    public void setAnimationCallback(AnimationCallback callback) {
        animationCallback = callback;
    }

    public void setScrollDirection(int direction) {
        scrollDirection = direction;
    }

    /** bottom: offset counts up from the list's bottom edge; smooth: animate the last part. */
    public void scrollToPosition(int position, int offset, boolean bottom, boolean smooth) {
        if (bottom) {
            offset = recyclerView.getHeight() - recyclerView.getPaddingBottom() - offset;
        }
        if (!smooth) {
            layoutManager.scrollToPositionWithOffset(position, offset);
            if (animationCallback != null) {
                animationCallback.onEndAnimation();
            }
            return;
        }
        // jump to a few rows before the target, on the side the list comes from, then glide in
        int near = scrollDirection == SCROLL_DIRECTION_UP ? position + 4 : Math.max(0, position - 4);
        layoutManager.scrollToPositionWithOffset(Math.min(near, Math.max(0, layoutManager.getItemCount() - 1)), offset);
        recyclerView.post(() -> {
            LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                protected int getVerticalSnapPreference() {
                    return SNAP_TO_START;
                }

                @Override
                protected void onStop() {
                    super.onStop();
                    if (animationCallback != null) {
                        animationCallback.onEndAnimation();
                    }
                }
            };
            scroller.setTargetPosition(position);
            layoutManager.startSmoothScroll(scroller);
        });
    }
}

/*
 * Splits one vertical nested-scroll delta between an outer and an inner scroller, so the inner
 * content start stays aligned under the viewport while the viewport moves between the shared start
 * and the outer stop. preScroll runs before the dispatching scroller moves and may spend part of
 * the delta on the other scroller. postScroll runs after it, moves the other scroller to match
 * what was consumed, and then passes on leftover distance. Pixels the inner scroller cannot absorb
 * go into the host's virtual offset and are drained first when scrolling back.
 */
package org.telegram.ui.Components;

import androidx.annotation.NonNull;

/**
 * Splits vertical nested scroll deltas between the outer and the inner scroller. The host
 * supplies the actual scroll operations and the current geometry.
 */
public final class NestedScrollCoupling {

    public interface Host {
        float viewportTop();
        float outerStopTop();
        float sharedStartTop();
        float innerOffset();
        int virtualOffset();
        void virtualOffset(int value);

        /**
         * Scrolls the outer scroller and returns the exact pixels actually consumed.
         */
        int scrollOuter(int dy);

        /**
         * Scrolls the current inner scroller and returns the exact pixels actually consumed.
         */
        int scrollInner(int dy);
    }

    private final Host host;

    public NestedScrollCoupling(@NonNull Host host) {
        this.host = host;
    }

    private int distance(float top, float bottom) {
        // The gap from bottom up to top, rounded and never negative.
        return Math.max(0, Math.round(top - bottom));
    }

    /**
     * Distance from the shared content start down to the viewport top, which is limited
     * by the outer stop position.
     */
    private int collapse(float viewportTop) {
        // Example with shared start 200 and outer stop 100: viewport top 170 gives 30, viewport
        // top 50 is capped at the stop and gives 100, and 250 gives 0.
        float stop = Math.max(host.outerStopTop(), viewportTop);
        return distance(host.sharedStartTop(), stop);
    }

    public int preScroll(boolean outer, int dy) {
        if (dy == 0) {
            return 0;
        }
        if (!outer) {
            if (dy > 0) {
                // Inner list dragged up: the outer list first moves until the viewport reaches the
                // shared start, and only the rest is left to the inner list.
                return host.scrollOuter(Math.min(dy, distance(host.viewportTop(), host.sharedStartTop())));
            }
            // Inner list dragged down: stored virtual offset is undone before the inner list
            // scrolls, and the outer list moves back by the same amount, but no more than the
            // current collapse.
            int consume = Math.min(-dy, host.virtualOffset());
            if (consume > 0) {
                host.virtualOffset(host.virtualOffset() - consume);
                host.scrollOuter(-Math.min(consume, collapse(host.viewportTop())));
            }
            return -consume;
        }
        if (dy > 0) {
            // Outer list dragged up before its stop: it scrolls itself. At the stop, the inner
            // list takes the whole delta first.
            if (distance(host.viewportTop(), host.outerStopTop()) != 0) {
                return 0;
            }
            return host.scrollInner(dy);
        }
        int collapsedStart = collapse(host.viewportTop());
        float innerTop = host.innerOffset() + host.virtualOffset();
        // Outer list dragged down: the inner list is scrolled back only down to the collapse
        // amount. For example, collapse 40, inner offset 100 and dy -30 ask the inner list for
        // -30. An infinite offset passes the whole dy.
        int requested = Float.isInfinite(innerTop) ? dy : -Math.min(-dy, distance(innerTop, collapsedStart));
        int physical = host.scrollInner(requested);
        if (physical >= 0) {
            return physical;
        }
        innerTop = host.innerOffset() + host.virtualOffset();
        // If the inner list overshot below the collapse amount, it is scrolled forward again, at
        // most by what it moved.
        if (!Float.isInfinite(innerTop) && innerTop < collapsedStart) {
            return physical + host.scrollInner(Math.min(-physical, distance(collapsedStart, innerTop)));
        }
        return physical;
    }

    public int postScroll(boolean outer, int dyConsumed, int dyUnconsumed) {
        if (outer) {
            float outerTop = host.viewportTop();
            int oldStart = collapse(outerTop);
            int newStart = collapse(outerTop + dyConsumed);
            int virtual = 0;
            // delta is the collapse now minus the collapse before the outer move. With shared
            // start 200 and stop 100, a move from 230 to 170 gives 30. That 30 is scrolled into
            // the inner list, and any shortfall is added to the virtual offset.
            int delta = oldStart - newStart;
            if (delta > 0) {
                int physical = host.scrollInner(delta);
                host.virtualOffset(host.virtualOffset() + delta - physical);
            } else if (delta < 0) {
                // Moving back drains the virtual offset before scrolling the inner list.
                virtual = Math.min(-delta, host.virtualOffset());
                host.virtualOffset(host.virtualOffset() - virtual);
                host.scrollInner(delta + virtual);
            }
            // Leftover upward drag at the stop goes to the inner list.
            if (dyUnconsumed > 0 && distance(host.viewportTop(), host.outerStopTop()) == 0) {
                return host.scrollInner(dyUnconsumed);
            }
            return 0;
        }
        if (dyConsumed > 0) {
            // Inner list moved up: the outer list follows, up to its stop.
            host.scrollOuter(Math.min(dyConsumed, distance(host.viewportTop(), host.outerStopTop())));
        } else if (dyConsumed < 0) {
            float innerTop = host.innerOffset() + host.virtualOffset();
            if (!Float.isInfinite(innerTop)) {
                int collapsedStart = collapse(host.viewportTop());
                // Inner list moved down: the outer list moves down only by how far the inner
                // offset fell below the collapse amount.
                int delta = Math.min(-dyConsumed, distance(collapsedStart, innerTop));
                host.scrollOuter(-delta);
            }
        }
        if (dyUnconsumed > 0) {
            // Inner list at its end: the outer list takes the rest up to its stop, and the same
            // pixels go into the virtual offset so the inner content moves with it.
            int move = host.scrollOuter(Math.min(dyUnconsumed, distance(host.viewportTop(), host.outerStopTop())));
            host.virtualOffset(host.virtualOffset() + move);
            return move;
        } else if (dyUnconsumed < 0) {
            // Inner list at its start: the outer list takes the remaining downward drag.
            return host.scrollOuter(dyUnconsumed);
        }
        return 0;
    }
}

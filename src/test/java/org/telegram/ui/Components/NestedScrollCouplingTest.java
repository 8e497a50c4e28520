package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NestedScrollCouplingTest {

    /** Screen geometry: the outer list moves the viewport up to its stop, the inner list scrolls its content. */
    static class Lists implements NestedScrollCoupling.Host {
        float viewportTop = 150, stop = 0, sharedStart = 100, inner;
        int virtual;

        public float viewportTop() { return viewportTop; }
        public float outerStopTop() { return stop; }
        public float sharedStartTop() { return sharedStart; }
        public float innerOffset() { return inner; }
        public int virtualOffset() { return virtual; }
        public void virtualOffset(int value) { virtual = Math.max(0, value); }

        public int scrollOuter(int dy) {
            int moved = (int) Math.max(-dy, stop - viewportTop) * -1;
            viewportTop -= moved;
            return moved;
        }

        public int scrollInner(int dy) {
            int moved = (int) Math.max(dy, -inner);
            inner += moved;
            return moved;
        }
    }

    @Test
    public void innerDragMovesTheOuterListToTheSharedStartFirst() {
        Lists lists = new Lists();
        NestedScrollCoupling coupling = new NestedScrollCoupling(lists);
        assertEquals(50, coupling.preScroll(false, 80));
        assertEquals(100, lists.viewportTop, 0);

        // An outer drag is left to the outer list until it reaches its stop; then the inner list takes it.
        assertEquals(0, coupling.preScroll(true, 30));
        lists.viewportTop = 0;
        assertEquals(30, coupling.preScroll(true, 30));
        assertEquals(30, lists.inner, 0);

        // Dragging back spends the virtual offset first, all of it reported consumed.
        lists.virtual = 20;
        assertEquals(-20, coupling.preScroll(false, -30));
        assertEquals(0, lists.virtual);
    }
}

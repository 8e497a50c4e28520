/*
 * Wraps a natively owned gesture arbiter that turns pointer input into packed event ints, and
 * decodes those ints with static bit helpers. The native object is created lazily by the first
 * down() and freed by release(); a later down() creates a fresh one. Until then move(), tick() and
 * up() return NONE and holdDeadline() returns -1, so callers must start each gesture with down().
 */
package org.telegram.utils.twidget;

public final class WidgetGestureArbiter {
    public static final int PRESS = 0;
    public static final int TAP = 1;
    public static final int DOUBLE_TAP = 2;
    public static final int HOLD = 3;
    public static final int DRAG_X = 4;
    public static final int DRAG_Y = 5;
    public static final int MENU_CLICK = 6;

    public static final int ACTION_NONE = 0;
    public static final int ACTION_MENU = 1;
    public static final int ACTION_SWIPE = 2;
    public static final int ACTION_SCROLL = 3;
    public static final int ACTION_BACK = 4;

    public static final int OWNER_PENDING = 0;
    public static final int OWNER_WIDGET = 1;
    public static final int OWNER_BUBBLE = 2;

    public static final int NONE = -1;

    /**
     * Zero means no native arbiter exists; any other value is passed to every native call.
     */
    private long handle;

    private long handle() {
        if(handle == 0) handle = WidgetClientNative.arbiterCreate();
        return handle;
    }

    public int down(double time, double x, double y, boolean iframe, boolean vertical, boolean horizontal) {
        return down(time, x, y, iframe, vertical, horizontal, false, 0);
    }

    public int down(double time, double x, double y, boolean iframe, boolean vertical, boolean horizontal, boolean secondaryTap, int pressedButtons) {
        return WidgetClientNative.arbiterDown(handle(), time, x, y, iframe, vertical, horizontal, secondaryTap, pressedButtons);
    }

    public int move(double time, double x, double y) {
        return handle == 0 ? NONE : WidgetClientNative.arbiterMove(handle, time, x, y);
    }

    public int tick(double time) {
        return handle == 0 ? NONE : WidgetClientNative.arbiterTick(handle, time);
    }

    public int up(double time, double x, double y) {
        return handle == 0 ? NONE : WidgetClientNative.arbiterUp(handle, time, x, y);
    }

    public void cancel() {
        // Only cancels the current gesture; the native handle stays allocated until release().
        if(handle != 0) WidgetClientNative.arbiterCancel(handle);
    }

    public double holdDeadline() {
        return handle == 0 ? -1 : WidgetClientNative.arbiterHoldDeadline(handle);
    }

    public void release() {
        if(handle == 0) return;
        WidgetClientNative.arbiterDestroy(handle);
        handle = 0;
    }

    // Event layout: bits 0-1 owner, bits 2-4 gesture, bit 5 cancel, bits 6-8 action, bit 11 edge.
    public static int owner(int event) {
        // For event 69 (0x45): owner 1 (widget), gesture 1 (tap), bit 5 clear so no cancel, action
        // 1 (menu), edge clear.
        return event & 3;
    }

    public static int gesture(int event) {
        return event >> 2 & 7;
    }

    public static boolean cancel(int event) {
        return (event & 32) != 0;
    }

    public static int action(int event) {
        return event >> 6 & 7;
    }

    public static boolean edge(int event) {
        return (event & 0x0800) != 0;
    }
}

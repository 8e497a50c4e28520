/*
 * Draws a fixed set of falling snowflakes over the view's area, switched by a boolean in the
 * global main settings. refresh is the single switch. Attach, detach, visibility changes and
 * changes to that preference all call it, and it runs the animation only while the view is
 * attached, shown and window-visible, the preference is on and system animators are enabled. While
 * running, one Choreographer callback moves all flakes by the elapsed time and invalidates, and
 * onDraw paints them. framePosted keeps at most one callback pending.
 */
package org.telegram.messenger.mostgram;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Choreographer;
import android.view.View;

import java.util.Random;

import org.telegram.messenger.MessagesController;

/** Uses one Choreographer callback and reusable primitive values. */
public final class MostGramSnowView extends View implements Choreographer.FrameCallback {
    public static final String PREFERENCE = "mostgram_snow_enabled";
    private static final int COUNT = 52;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Flake[] flakes = new Flake[COUNT];
    private final Random random = new Random();
    private final Choreographer choreographer = Choreographer.getInstance();
    private final SharedPreferences preferences = MessagesController.getGlobalMainSettings();
    /**
     * Kept in a field so the same instance is registered and unregistered, and so it stays
     * strongly referenced while registered.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> {
        if (PREFERENCE.equals(key)) refresh();
    };
    private boolean attached;
    private boolean running;
    private boolean framePosted;
    private long lastFrame;

    public MostGramSnowView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        setClickable(false);
        setFocusable(false);
        setLongClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        for (int i = 0; i < flakes.length; i++) flakes[i] = new Flake();
    }

    private void reset(Flake flake, boolean initial) {
        // Width and height are floored at 1 so placement still works before layout. Respawned
        // flakes start 8 dp above the top plus up to a further 20% of the height, so they come in
        // staggered.
        flake.x = random.nextFloat() * Math.max(1, getWidth());
        flake.y = initial ? random.nextFloat() * Math.max(1, getHeight())
                : -dp(8) - random.nextFloat() * getHeight() * .2f;
        // Radius 1.1–3.3 dp, fall speed 22–64 dp/s, sway amplitude 5–20 dp/s, alpha 75–224.
        flake.radius = dp(1.1f + random.nextFloat() * 2.2f);
        flake.speed = dp(22 + random.nextFloat() * 42);
        flake.drift = dp(5 + random.nextFloat() * 15);
        flake.phase = random.nextFloat() * (float) (Math.PI * 2d);
        flake.alpha = 75 + random.nextInt(150);
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    private void postFrame() {
        // framePosted stops a second callback being posted when refresh and doFrame both post
        // within one frame.
        if (running && !framePosted) {
            framePosted = true;
            choreographer.postFrameCallback(this);
        }
    }

    private void refresh() {
        boolean on = attached && isShown() && getWindowVisibility() == VISIBLE
                && preferences.getBoolean(PREFERENCE, false)
                && ValueAnimator.areAnimatorsEnabled();
        // If the state is unchanged, this only makes sure a frame is pending while running.
        if (on == running) {
            if (on) postFrame();
            return;
        }
        running = on;
        // Clearing lastFrame gives the first frame after a restart a 1/60 s step instead of the
        // whole time spent stopped.
        lastFrame = 0;
        if (!on) {
            choreographer.removeFrameCallback(this);
            framePosted = false;
        }
        // Also invalidates when stopping, so the flakes already drawn are cleared, because onDraw
        // draws nothing while not running.
        invalidate();
        postFrame();
    }

    @Override
    public void doFrame(long time) {
        // Frame callbacks fire once, so the flag is cleared here and postFrame at the end posts
        // the next one.
        framePosted = false;
        if (!running) return;
        // The step is in seconds from nanosecond frame times, capped at 0.05 s; a 33,000,000 ns
        // gap gives 0.033 and a 200 ms stall gives 0.05.
        float dt = lastFrame == 0 ? 1f / 60f : Math.min(.05f, (time - lastFrame) / 1_000_000_000f);
        lastFrame = time;
        float bottom = getHeight();
        for (Flake flake : flakes) {
            flake.y += flake.speed * dt;
            flake.phase += .8f * dt;
            flake.x += (float) Math.sin(flake.phase) * flake.drift * dt;
            // A flake respawns once it is fully below the bottom edge; a flake leaving one side
            // reappears just outside the other.
            if (flake.y - flake.radius > bottom) reset(flake, false);
            if (flake.x < -flake.radius) flake.x = getWidth() + flake.radius;
            else if (flake.x > getWidth() + flake.radius) flake.x = -flake.radius;
        }
        invalidate();
        postFrame();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!running) return;
        for (Flake flake : flakes) {
            paint.setAlpha(flake.alpha);
            canvas.drawCircle(flake.x, flake.y, flake.radius, paint);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A new size scatters all flakes over the whole area again, so none stay at coordinates
        // from the old size.
        for (Flake flake : flakes) reset(flake, true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        preferences.registerOnSharedPreferenceChangeListener(listener);
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        // attached is cleared before refresh, so the callback is removed before super detaches.
        attached = false;
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
        refresh();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        refresh();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        refresh();
    }

    /**
     * Mutable holders that are reused every frame, so the animation makes no per-frame
     * allocations.
     */
    private static final class Flake {
        float x, y, radius, speed, drift, phase;
        int alpha;
    }
}

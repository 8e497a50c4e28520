/*
 * Maps animation time through a cubic Bézier easing curve. getInterpolation first finds, with
 * solveX, the curve parameter t whose x equals the time, and then returns the curve's y at that t.
 * Both coordinates use the same Bernstein form with the endpoints fixed at 0 and 1, so only the
 * two control points are stored. The static instances are shared presets.
 */
package org.telegram.ui.Components;

import android.graphics.PointF;
import android.view.animation.Interpolator;

/** A cubic Bézier easing from (0,0) to (1,1) through the control points (x1,y1) and (x2,y2). */
public class CubicBezierInterpolator implements Interpolator {

    /**
     * Shared presets. EASE_OUT_BACK has a first control y of 1.56, so its output rises above 1 and
     * overshoots before settling.
     */
    public static final CubicBezierInterpolator DEFAULT = new CubicBezierInterpolator(0.25, 0.1, 0.25, 1);
    public static final CubicBezierInterpolator EASE_OUT = new CubicBezierInterpolator(0, 0, .58, 1);
    public static final CubicBezierInterpolator EASE_OUT_QUINT = new CubicBezierInterpolator(.23, 1, .32, 1);
    public static final CubicBezierInterpolator EASE_BOTH = new CubicBezierInterpolator(.42, 0, .58, 1);
    public static final CubicBezierInterpolator EASE_OUT_BACK = new CubicBezierInterpolator(.34, 1.56, .64, 1);

    protected PointF start;
    protected PointF end;

    public CubicBezierInterpolator(PointF start, PointF end) {
        this.start = start;
        this.end = end;
    }

    public CubicBezierInterpolator(float startX, float startY, float endX, float endY) {
        this(new PointF(startX, startY), new PointF(endX, endY));
    }

    public CubicBezierInterpolator(double startX, double startY, double endX, double endY) {
        this((float) startX, (float) startY, (float) endX, (float) endY);
    }

    @Override
    public float getInterpolation(float time) {
        return bezier(start.y, end.y, solveX(time));
    }

    private static float bezier(float p1, float p2, float t) {
        float u = 1 - t;
        // B(t) = 3(1-t)²t·p1 + 3(1-t)t²·p2 + t³, where the p0 term vanishes and p3 is 1. For
        // example p1 0.25, p2 1 and t 0.5 give 0.09375 + 0.375 + 0.125 = 0.59375.
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
    }

    private static float bezierDerivative(float p1, float p2, float t) {
        float u = 1 - t;
        // dB/dt, used as the slope for each Newton step.
        return 3 * u * u * p1 + 6 * u * t * (p2 - p1) + 3 * t * t * (1 - p2);
    }

    /** The curve parameter t whose x is the given time: Newton's steps, then bisection if they stall. */
    private float solveX(float x) {
        // Times outside 0..1 are clamped to the end points.
        if (x <= 0) {
            return 0;
        }
        if (x >= 1) {
            return 1;
        }
        // The time itself is the first guess; it is exact when the x curve is linear.
        float t = x;
        for (int i = 0; i < 8; i++) {
            float error = bezier(start.x, end.x, t) - x;
            if (Math.abs(error) < 1e-5f) {
                return t;
            }
            float derivative = bezierDerivative(start.x, end.x, t);
            // A near-flat slope would make the Newton step huge, so bisection takes over instead.
            if (Math.abs(derivative) < 1e-6f) {
                break;
            }
            t -= error / derivative;
        }
        // Bisection restarts from the time itself over 0..1. When both control x values lie in
        // 0..1, x(t) rises across that range. Thirty halvings then narrow t to about 1e-9, below
        // float precision.
        float low = 0, high = 1;
        t = x;
        for (int i = 0; i < 30; i++) {
            float value = bezier(start.x, end.x, t);
            if (Math.abs(value - x) < 1e-5f) {
                break;
            }
            if (value < x) {
                low = t;
            } else {
                high = t;
            }
            t = (low + high) / 2;
        }
        return t;
    }
}

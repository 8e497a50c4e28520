/*
 * Lays out a 200 by 100 view at margins 30 and 40 in a root, sets a GlassFadeBlurredDrawable as
 * its background, and lets a GlassEngine and a GlassCaptureSourceCanvas run one frame. The
 * engine's invalidation listener passes the merged positions of visible glass drawables to the
 * capture and invalidates it, so the capture records the area under the view. The fade then asks
 * its source for a downsampled draw of that area. SeenSource sits between the fade and the
 * capture's blurred source and records those requests, so the test can check the requested area
 * and that its origin lies on the capture's downsample grid.
 */
package org.telegram.utils.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.utils.glass.fade.GlassFadeBlurredDrawable;
import org.telegram.utils.glass.fade.GlassFadeDirection;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GlassFadeTest {

    /** The captured source as the fade sees it, noting what the fade asks it to draw. */
    static class SeenSource implements GlassCaptureSourceCanvas.Source {
        final GlassCaptureSourceCanvas.Source source;
        /**
         * Each requested area in order of request; the test reads the last one.
         */
        final ArrayList<RectF> asked = new ArrayList<>();
        float alignedLeft, alignedTop;

        SeenSource(GlassCaptureSourceCanvas.Source source) {
            this.source = source;
        }

        @Override
        public void draw(Canvas canvas, float left, float top, float right, float bottom) {
            source.draw(canvas, left, top, right, bottom);
        }

        @Override
        public int getDownsample() {
            return source.getDownsample();
        }

        @Override
        public int getDownsampleOffsetX() {
            return source.getDownsampleOffsetX();
        }

        @Override
        public int getDownsampleOffsetY() {
            return source.getDownsampleOffsetY();
        }

        @Override
        public boolean isDownsampledSourceSupported() {
            return source.isDownsampledSourceSupported();
        }

        @Override
        public void drawDownsampled(Canvas canvas, RectF area, int downsample, float alignedLeft, float alignedTop) {
            // Copies the area so the record keeps its value even if the passed RectF changes
            // later.
            asked.add(new RectF(area));
            this.alignedLeft = alignedLeft;
            this.alignedTop = alignedTop;
            source.drawDownsampled(canvas, area, downsample, alignedLeft, alignedTop);
        }
    }

    @Test
    public void fadeDrawsTheCapturedContentBehindIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View bar = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 100, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = 30;
        params.topMargin = 40;
        root.addView(bar, params);
        activity.setContentView(root);

        ArrayList<RectF> captured = new ArrayList<>();
        GlassCaptureSourceCanvas capture = new GlassCaptureSourceCanvas();
        // The capture callback only records the capture position, copied for the same reason.
        capture.setCapture((canvas, position) -> captured.add(new RectF(position)));
        capture.setRootView(root);
        // Downsampling is allowed; the assertions below expect the fade to take the
        // drawDownsampled path that SeenSource records.
        capture.setAllowDownsample(true);
        capture.setOffset(13, 7);

        SeenSource source = new SeenSource(capture.getSource(GlassCaptureSourceCanvas.SourceIndex.BLURRED));
        GlassFadeBlurredDrawable fade = new GlassFadeBlurredDrawable(source);
        fade.setDirection(GlassFadeDirection.TOP);
        fade.setBounds(0, 0, 200, 100);
        bar.setBackground(fade);

        GlassEngine engine = new GlassEngine();
        engine.setRoot(root);
        engine.registerDrawable(bar, fade);
        // The listener is the link from engine to capture here: it gives the capture the merged
        // positions and invalidates it.
        engine.setGlassInvalidationListener(mask -> {
            capture.setPositions(engine.getAllVisibleDrawablesWithDisplayListPositionsMerged());
            capture.invalidate();
        });
        root.invalidate();
        shadowOf(Looper.getMainLooper()).idle();

        // The area under the bar was captured, padded for the blur.
        RectF behind = new RectF(30, 40, 230, 140);
        // The bar's rectangle in root coordinates is its margins plus its size, 30 to 230 across
        // and 40 to 140 down; the capture may be larger, so only containment is checked.
        assertEquals(1, captured.size());
        assertTrue(captured.get(0).contains(behind));
        // The fade then drew that capture for the area behind it, on the capture's lattice.
        assertEquals(behind, source.asked.get(source.asked.size() - 1));
        // floorMod keeps the remainder non-negative even when the difference is negative, so the
        // check means the origin lies on a grid spaced by the downsample factor and shifted by the
        // source's offsets.
        assertEquals(0, Math.floorMod((int) source.alignedLeft - source.getDownsampleOffsetX(), source.getDownsample()));
        assertEquals(0, Math.floorMod((int) source.alignedTop - source.getDownsampleOffsetY(), source.getDownsample()));
        // The aligned origin must also sit at least one downsample step before the area on both
        // axes.
        assertTrue(source.alignedLeft <= behind.left - source.getDownsample() && source.alignedTop <= behind.top - source.getDownsample());
    }
}

/*
 * Builds ProfileButtonsGlass on a GlassEngine and a BaseFragmentSimpleGlass with a white
 * background, makes the background drawable for one button, and draws it onto a Canvas that
 * records fill colours. It checks that setButtonColor invalidates the button and puts the colour
 * in the fill. It then checks that setPhotoProgress(0.5f) adds black at a quarter alpha and halves
 * the fill's alpha. Only rectangles are recorded, so other drawing the drawable does goes
 * unchecked.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;
import org.telegram.utils.glass.GlassEngine;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProfileButtonsGlassTest {

    /** Keeps the colours of the rectangles drawn on it. */
    static class Fills extends Canvas {
        /**
         * Colours in draw order; the assertions test membership only, not position or count.
         */
        final ArrayList<Integer> colors = new ArrayList<>();

        Fills() {
            // The bitmap gives the Canvas a real surface; the drawing itself goes only to the
            // list.
            super(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            colors.add(paint.getColor());
        }
    }

    @Test
    public void buttonFillTakesTheColourAndFadesUnderThePhoto() {
        GlassEngine engine = new GlassEngine();
        ProfileButtonsGlass glass = new ProfileButtonsGlass(engine, new BaseFragmentSimpleGlass(engine, () -> Color.WHITE));
        View button = new View(RuntimeEnvironment.getApplication());
        BlurredBackgroundDrawable drawable = glass.actionsFactory.create(button);
        drawable.setBounds(0, 0, 100, 40);

        // Clearing the flag first makes the next assertion see only the invalidation caused by
        // setButtonColor.
        shadowOf(button).clearWasInvalidated();
        glass.setButtonColor(0xFF3366CC, false);
        assertTrue(shadowOf(button).wasInvalidated());
        Fills canvas = new Fills();
        drawable.draw(canvas);
        // The recorded colours serve as the failure message, so a mismatch shows what was actually
        // drawn.
        assertTrue(canvas.colors.toString(), canvas.colors.contains(0xFF3366CC));

        // Half way to the photo: the photo is dimmed by half the brightness, the fill at half alpha.
        glass.setPhotoProgress(0.5f);
        canvas = new Fills();
        drawable.draw(canvas);
        // A progress of 0.5 gives black at 0.25 alpha.
        assertTrue(canvas.colors.toString(), canvas.colors.contains(Theme.multAlpha(Color.BLACK, 0.25f)));
        assertTrue(canvas.colors.toString(), canvas.colors.contains(Theme.multAlpha(0xFF3366CC, 0.5f)));
    }
}

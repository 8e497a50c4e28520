/*
 * Robolectric tests for two gift market UI pieces, with looper time advanced so animations finish
 * before anything is asserted. GiftMarketMorphMenu grows out of an anchor view and hosts rows
 * taken from an ItemOptions. It closes and removes itself from its parent after a row is tapped.
 * Stardust is a particle pool whose draw reports whether any particle still lives.
 */
package org.telegram.ui.Gifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.Stardust;


@RunWith(RobolectricTestRunner.class)
public class GiftMarketMorphMenuTest {

    /**
     * The menu opens out of its anchor (the anchor fades away, its rows show), an ItemOptions row
     * taken into it runs its action and closes the menu, and the closed menu leaves its overlay
     * with the anchor shown again.
     */
    @Test
    public void opensFromAnchorAndClosesOnAnItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View anchor = new View(activity);
        root.addView(anchor, new FrameLayout.LayoutParams(200, 80));
        activity.setContentView(root);
        // Single-element arrays let the lambdas change values. The two actions add 1 and 10, so a
        // total of 10 shows that only Newest ran.
        int[] picked = {0};
        boolean[] closed = {false};
        ItemOptions options = ItemOptions.makeOptions(root, null, anchor)
                .add(0, "Price: low to high", () -> picked[0]++)
                .addGap()
                .add(0, "Newest", () -> picked[0] += 10);
        GiftMarketMorphMenu menu = new GiftMarketMorphMenu(activity, anchor, null, canvas -> { })
                .addItems(options)
                .setOnClosed(() -> closed[0] = true);
        root.addView(menu, new FrameLayout.LayoutParams(-1, -1));
        // Gives the root a fixed 320 by 470 size before open; without measure and layout every
        // view would have zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 470);
        menu.open();
        // Runs two seconds of main-looper time so the open animation reaches its end state.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0f, anchor.getAlpha(), 0.01f);
        // The rows sit three levels under the menu's first child. The column holds the two items
        // plus the gap, three children in all, with Newest at index 2.
        ViewGroup column = (ViewGroup) ((ViewGroup) ((ViewGroup) menu.getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals(3, column.getChildCount());
        assertEquals(1f, column.getChildAt(2).getAlpha(), 0.01f);
        assertTrue(column.getChildAt(0) instanceof ActionBarMenuSubItem);

        // The click runs Newest's action at once and only starts closing. The close callback and
        // the removal from the parent wait for the next idle.
        column.getChildAt(2).performClick();
        assertEquals(10, picked[0]);
        assertTrue(menu.isClosing());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(closed[0]);
        assertNull(menu.getParent());
        assertEquals(1f, anchor.getAlpha(), 0f);
        assertSame(anchor, root.getChildAt(0));
    }

    /** Particles spawned for a short life are drawn while they live and die out after it. */
    @Test
    public void stardustParticlesDieOut() {
        Stardust dust = new Stardust(8);
        dust.setPalette(Stardust.darkPalette());
        dust.spawn(10, 10, 40, -20, 0.2f, 0);
        dust.spawnConverge(0, 0, 50, 50, 0.3f, 0.05f);
        // Each spawn call adds one particle, so two are alive before any frame is drawn.
        assertEquals(2, dust.aliveCount());
        Canvas canvas = new Canvas(android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888));
        assertTrue(dust.draw(canvas, 1f));
        boolean alive = true;
        // Steps at most 20 frames of 40 ms, 800 ms in all, and stops at the first draw that
        // returns false.
        for (int frame = 0; frame < 20 && alive; frame++) {
            ShadowLooper.idleMainLooper(40, java.util.concurrent.TimeUnit.MILLISECONDS);
            alive = dust.draw(canvas, 1f);
        }
        assertFalse(alive);
        assertFalse(dust.isAlive());
        assertEquals(0, dust.aliveCount());
    }
}

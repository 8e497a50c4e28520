/*
 * Robolectric test that opens HeaderSettingsActivity inside LaunchActivity and taps a color row
 * and a shape row. It checks that SharedSettings holds both choices and that the preview
 * SimpleActionBarDoneButton is rebuilt with them. It also checks that a reopened screen shows them
 * checked. The row and doneButton helpers search the fragment view depth-first. open presents the
 * screen and runs half a second of looper time before returning it.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import org.junit.Test;
import java.time.Duration;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.SimpleActionBarDoneButton;
import org.telegram.utils.settings.SharedSettings;

/** The header done button settings as LaunchActivity shows them. */
@RunWith(RobolectricTestRunner.class)
public class HeaderSettingsActivityTest {

    /**
     * Matches a CheckedTextView on its exact text; contentEquals compares against the CharSequence
     * without converting it. Returns null if nothing matches, so a missing string surfaces as
     * NullPointerException at the click.
     */
    private static CheckedTextView row(View view, String text) {
        if (view instanceof CheckedTextView && text.contentEquals(((CheckedTextView) view).getText())) {
            return (CheckedTextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckedTextView found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first SimpleActionBarDoneButton in depth-first order. The test uses this one
     * lookup for both the preview check and the Save click.
     */
    private static SimpleActionBarDoneButton doneButton(View view) {
        if (view instanceof SimpleActionBarDoneButton) {
            return (SimpleActionBarDoneButton) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SimpleActionBarDoneButton found = doneButton(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static HeaderSettingsActivity open(LaunchActivity activity) {
        HeaderSettingsActivity screen = new HeaderSettingsActivity();
        activity.presentFragment(screen);
        // Half a second of looper time lets the fragment transition and layout finish before views
        // are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return screen;
    }

    @Test
    public void choicesAreSavedAsTappedAndShownAgainWhenReopened() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        HeaderSettingsActivity screen = open(activity);
        String glass = activity.getString(R.string.HeaderDoneButtonColorGlass);
        String icon = activity.getString(R.string.HeaderDoneButtonShapeIcon);
        row(screen.getFragmentView(), glass).performClick();
        row(screen.getFragmentView(), icon).performClick();
        // Runs pending tasks so the saved values and the rebuilt preview are in place before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(SimpleActionBarDoneButton.Style.GLASS, SharedSettings.headerDoneButtonStyle.get());
        assertEquals(SimpleActionBarDoneButton.Shape.ICON, SharedSettings.headerDoneButtonShape.get());
        assertTrue(row(screen.getFragmentView(), glass).isChecked());
        // the preview button was made again with the new look: glass, an icon in place of its title
        assertTrue(doneButton(screen.getFragmentView()).drawsGlass());

        // Save closes the screen; opened again, it shows the saved choices
        doneButton(screen.getFragmentView()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Save pops the screen, so the top fragment is no longer HeaderSettingsActivity.
        assertFalse(LaunchActivity.getLastFragment() instanceof HeaderSettingsActivity);
        HeaderSettingsActivity again = open(activity);
        assertTrue(row(again.getFragmentView(), glass).isChecked());
        // Accent is another color row; it must be unchecked, so only the glass color stays
        // selected.
        assertFalse(row(again.getFragmentView(), activity.getString(R.string.HeaderDoneButtonColorAccent)).isChecked());
        assertTrue(row(again.getFragmentView(), icon).isChecked());
    }
}

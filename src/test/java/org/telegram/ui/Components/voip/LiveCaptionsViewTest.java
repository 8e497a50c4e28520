/*
 * Robolectric test that feeds LiveCaptionsView through setCaption and reads back each bubble's
 * text. It checks that a caption follows its speaker's name and that a later call replaces it in
 * place. It also checks that after a fourth speaker only three bubbles remain and the oldest is
 * gone.
 */
package org.telegram.ui.Components.voip;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveCaptionsViewTest {

    /**
     * Treats each child of the view as a bubble container whose first child is the caption
     * TextView. If the layout nests differently, the casts throw ClassCastException.
     */
    private static List<String> bubbles(ViewGroup view) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = ((ViewGroup) view.getChildAt(i)).getChildAt(0);
            out.add(((TextView) child).getText().toString());
        }
        return out;
    }

    /** A speaker's caption shows after their name and grows in place; a fourth speaker takes the oldest bubble's place. */
    @Test
    public void captionAppearsAndFourthSpeakerReplacesOldest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TLRPC.User anna = new TLRPC.TL_user();
        anna.id = 1001;
        anna.first_name = "Anna";
        // Registers id 1001 as Anna in account 0's MessagesController so the view can resolve her
        // name. Ids 9002 to 9004 are never registered, which is why their expected bubbles carry
        // no name.
        MessagesController.getInstance(0).putUser(anna, false);
        LiveCaptionsView view = new LiveCaptionsView(activity);
        activity.setContentView(view);

        view.setCaption(0, 1001, 1, "Good", false);
        // Same speaker and same id replace the earlier text instead of adding a bubble. The
        // expected string shows the padding trimmed and two spaces between name and text.
        view.setCaption(0, 1001, 1, " Good morning ", false);
        assertEquals(List.of("Anna  Good morning"), bubbles(view));

        view.setCaption(0, 9002, 2, "hi", false);
        view.setCaption(0, 9003, 3, "hello", false);
        // After speakers 1001, 9002, 9003 and 9004, the expected list has lost Anna's bubble, the
        // first one made.
        view.setCaption(0, 9004, 4, "hey", true);
        assertEquals(List.of("  hi", "  hello", "  hey"), bubbles(view));
    }
}

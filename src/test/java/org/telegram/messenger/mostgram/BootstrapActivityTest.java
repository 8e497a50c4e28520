/*
 * Builds BootstrapActivity in Robolectric and collects its text views. It then types a key and
 * presses the activation button, checking the status line for a malformed key and for a
 * well-formed key that the licence check turns down. The refusal arrives asynchronously, so the
 * second test polls the main looper until the status changes.
 */
package org.telegram.messenger.mostgram;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.host.KeyStoreStandIn;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootstrapActivityTest {
    private BootstrapActivity activity;
    private final ArrayList<TextView> views = new ArrayList<>();

    @Before
    public void start() {
        KeyStoreStandIn.install();
        activity = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        collect(activity.getWindow().getDecorView());
    }

    private void collect(View view) {
        // Depth-first, so views holds every TextView, including EditTexts and Buttons, in layout
        // order.
        if (view instanceof TextView) views.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i));
        }
    }

    private void activate(String key) {
        for (TextView view : views) if (view instanceof EditText) view.setText(key);
        // Fills every EditText with the key and clicks every button whose label starts with the
        // activation word.
        for (TextView view : views) if (view instanceof Button && view.getText().toString().startsWith("Активировать")) view.performClick();
    }

    /** The status line: the third text on the gate, under the title. */
    private String message() {
        return views.get(1).getText().toString();
    }

    @Test
    public void malformedKeyIsRefusedOnTheSpot() {
        // Too short to be a key, so the answer is shown without running the looper.
        activate("MG-short");
        assertEquals("Введи личный ключ из кабинета MostGram.", message());
    }

    @Test
    public void wellFormedKeyShowsTheLicenceServersRefusal() throws Exception {
        // "MG-" followed by 43 characters counts as well formed, so a check starts.
        activate("MG-" + "a".repeat(43));
        assertEquals("Проверяем ключ и подписку…", message());
        // Up to 100 rounds of 50 ms, about 5 s, idling the main looper each time so that results
        // posted back to it are shown.
        for (int i = 0; i < 100 && message().startsWith("Проверяем"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Ключ не принят: подписка не активна.", message());
        // After the refusal the activation button is enabled again, and nothing was stored in
        // TunnelStore.
        assertTrue(views.stream().anyMatch(view -> view instanceof Button && view.isEnabled() && view.getText().toString().startsWith("Активировать")));
        assertNull(TunnelStore.read(RuntimeEnvironment.getApplication()));
    }
}

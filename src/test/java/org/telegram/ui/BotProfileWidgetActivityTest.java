/*
 * A single end-to-end test that follows a bot from its chat to its profile's widget page. It adds
 * user 1004 from ServerStandIn to MessagesController, opens that user's chat in LaunchActivity,
 * and taps the chat header to reach BotProfileWidgetActivity. It then waits for
 * BotProfileWidgetPage to load a frame, presses start and checks that /start was the last message
 * sent, then presses open app and checks the URL of the activity that was started. The await and
 * find helpers drive the main looper and search the view tree by type and text.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ServerStandIn;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BotProfileWidgetPage;
import org.telegram.utils.twidget.EngineHost;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** A bot's profile opened as its widget page, on the server stand-in's seed and the native engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BotProfileWidgetActivityTest {

    /**
     * Set once the test finds the page, so tearDown can release it; it stays null if the test
     * fails earlier, which the null check in tearDown covers.
     */
    private BotProfileWidgetPage page;

    @After
    public void tearDown() {
        if (page != null) {
            page.release();
        }
    }

    /**
     * Advances the main looper by 20 ms and sleeps 5 ms of real time each round, until the
     * condition holds or ms of looper time has passed. For example, 5000 allows at most 250
     * rounds. It never fails by itself; callers assert afterwards.
     */
    private static void await(BooleanSupplier done, long ms) throws InterruptedException {
        for (long t = 0; !done.getAsBoolean() && t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /**
     * Depth-first search that returns the first match in child order. A null text matches any view
     * of the type; otherwise only a TextView whose text equals it exactly can match.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || view instanceof TextView && text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void botChatHeaderOpensItsWidgetPageWhichStartsTheBotAndOpensItsApp() throws Exception {
        // The backend takes at most 240 frames a second, counted from a clock that starts at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Installed before the activity is built, so code that reads
        // ApplicationLoader.applicationContext from then on gets the EngineHost.
        ApplicationLoader.applicationContext = new EngineHost(RuntimeEnvironment.getApplication());
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ServerStandIn server = ServerStandIn.getInstance();
        MessagesController controller = MessagesController.getInstance(0);
        // The bot's user must be known to the controller before its chat opens.
        controller.putUser(server.user(server.users.get(1004L)), false);

        // The bot's chat loads its full info, so its header finds the widget page.
        ChatActivity chat = ChatActivity.of(1004);
        activity.presentFragment(chat);
        // Waits for the full info to load, since the header finds the widget page only after it is
        // there.
        await(() -> controller.getUserFull(1004) != null, 5000);
        chat.getAvatarContainer().performClick();
        // The profile pushed by the header tap is now the top fragment.
        BaseFragment profile = LaunchActivity.getLastFragment();
        assertTrue(profile instanceof BotProfileWidgetActivity);
        page = find(profile.getFragmentView(), BotProfileWidgetPage.class, null);
        assertNotNull(page);
        // Allows up to 15 seconds for the first frame, then asserts it, since await does not fail
        // by itself.
        await(page::hasLoadedFrame, 15000);
        assertTrue(page.hasLoadedFrame());

        // The bot has no chat yet: the page offers to start it, which sends /start.
        TextView start = find(page, TextView.class, activity.getString(org.telegram.messenger.R.string.BotStart));
        assertNotNull(start);
        ((View) start.getParent().getParent()).performClick();
        String openApp = activity.getString(org.telegram.messenger.R.string.BotOpenApp);
        // The open-app button appearing is the sign that the start went through.
        await(() -> find(page, TextView.class, openApp) != null, 5000);
        // Reads the sent list while holding the server's lock, the same lock the test holds when
        // it changes server data; the last entry is the newest message.
        synchronized (server) {
            assertEquals("/start", server.messages.sent.get(server.messages.sent.size() - 1).message);
        }

        // The started bot has a main app, which the page opens.
        ((View) find(page, TextView.class, openApp).getParent().getParent()).performClick();
        // A one-slot array lets the lambda store the intent it polled for the assertion that
        // follows.
        Intent[] opened = new Intent[1];
        await(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null, 5000);
        // The started intent carries the bot's main app URL as its data.
        assertEquals("https://weatherbot.example/app", opened[0].getDataString());
    }
}

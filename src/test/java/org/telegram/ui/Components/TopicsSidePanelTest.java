/*
 * Robolectric tests of TopicsSidePanel on forums from ServerStandIn. The panel helper adds the
 * forum chat to MessagesController, then sets a new panel as a plain Activity's content. until
 * drives the main looper until a condition holds, and rows reads the adapter's private item list
 * by reflection. tap sends a down and up pair through a row's list. The tests cover topic order,
 * search answered by the server, the Closed filter, picking a topic, topics loaded before the
 * panel opens, and per-topic muting in NotificationsController.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationsController;
import org.telegram.messenger.TopicsController;
import org.telegram.tgnet.ServerStandIn;
import org.telegram.tgnet.TLRPC;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TopicsSidePanelTest {

    /** The chat screen hosting the panel: keeps the topic it was asked to show. */
    static class Host implements TopicsSidePanel.Delegate {
        /**
         * Topic ids the panel handed over, in order; the pick test expects exactly one.
         */
        final ArrayList<Long> selected = new ArrayList<>();

        public void onProgressChanged(float progress) {}
        public void onTopicSelected(long topicId) { selected.add(topicId); }
        public void onOpenProfile() {}
        public void onOpenMenu(View anchor) {}
        public void onNewTopic() {}
    }

    /**
     * Checks the condition before each round, so it returns at once if it already holds. Otherwise
     * it idles the looper 20 ms and sleeps 5 ms per round, and fails with "timed out" after 10
     * seconds of real time.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A forum's panel on the screen, closed, with the forum known as its chat screen knows it. */
    private static TopicsSidePanel panel(long chatId, Host host) {
        ServerStandIn server = ServerStandIn.getInstance();
        // The forum must be in the controller before the panel is built.
        MessagesController.getInstance(0).putChat(server.chat(server.chats.get(chatId)), false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The panel gets the forum as a negative dialog id, the same form the mute test uses for
        // chat 2007.
        TopicsSidePanel panel = new TopicsSidePanel(activity, 0, -chatId, null, host);
        activity.setContentView(panel);
        return panel;
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, not its superclasses, and
     * throws if the name is absent.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** The rows the panel's list holds: topic titles, "*" for the all-messages row. */
    private static List<String> rows(TopicsSidePanel panel) {
        ArrayList<String> titles = new ArrayList<>();
        try {
            // Reads the adapter field, then its items list, then each item's topic. A null topic
            // marks the all-messages row, recorded as "*".
            for (Object item : (List<?>) field(field(panel, "adapter"), "items")) {
                TLRPC.TL_forumTopic topic = (TLRPC.TL_forumTopic) field(item, "topic");
                titles.add(topic == null ? "*" : topic.title);
            }
        } catch (Exception e) {
            // Reflection failures become an unchecked AssertionError, so rows can be called inside
            // until's lambdas.
            throw new AssertionError(e);
        }
        return titles;
    }

    private static <T extends View> T find(View view, Class<T> type, String description) {
        // String.valueOf turns a missing description into "null", so a view without one matches
        // only that literal; a null description argument matches any view of the type.
        if (type.isInstance(view) && (description == null || description.contentEquals(String.valueOf(view.getContentDescription())))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger's tap on the child, through its list. */
    private static void tap(View child) {
        View list = (View) child.getParent();
        // The centre of the child in its parent's coordinates. For example, a 320 by 48 child at
        // left 0, top 48 is tapped at 160, 72.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // The events go to the list rather than the child, so the list's own touch handling
        // decides which row was tapped; the up event comes 50 ms after the down.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A forum's topics open pinned first, then by their newest message; a search finds at the
     * server a topic the list hasn't loaded; the Closed tag narrows the list to the closed topic;
     * tapping a row hands its topic to the chat screen and closes the panel.
     */
    @Test
    public void forumTopicsAreListedSearchedFilteredAndPicked() throws Exception {
        Host host = new Host();
        TopicsSidePanel panel = panel(2007, host);
        panel.open();
        // Waits for all six rows: the all-messages row plus five topics.
        until(() -> rows(panel).size() == 6);
        assertEquals(Arrays.asList("*", "Trip Reports", "Gear Swap", "Weekend Hikes", "General", "Old Routes"), rows(panel));

        ServerStandIn server = ServerStandIn.getInstance();
        synchronized (server) {
            // Topic 14 is added on the server only after the list has loaded, so it can appear
            // only through a server search.
            server.chats.get(2007L).getJSONArray("topics").put(new JSONObject("{\"id\": 14, \"title\": \"Hut Bookings\", \"msg_id\": 50, \"from\": 1003, \"ago\": 10, \"message\": \"Two beds left\"}"));
        }
        EditText search = find(panel, EditText.class, null);
        search.setText("Hut");
        // Straight after typing, the list is empty until the search answer arrives.
        assertEquals(Arrays.asList(), rows(panel));
        until(() -> rows(panel).equals(Arrays.asList("Hut Bookings")));

        search.setText("");
        // The tag must be laid out with a width, because tap computes its point from the tag's
        // size.
        until(() -> find(panel, View.class, "Closed") != null && find(panel, View.class, "Closed").getWidth() > 0);
        tap(find(panel, View.class, "Closed"));
        until(() -> rows(panel).equals(Arrays.asList("Old Routes")));

        RecyclerListView list = find(panel, RecyclerListView.class, null);
        // Waits until the list shows exactly one child, and that child is the row at position 0.
        until(() -> list.getChildCount() == 1 && list.getChildAdapterPosition(list.getChildAt(0)) == 0);
        tap(list.getChildAt(0));
        // Old Routes is topic 11, the only id handed to the host.
        assertEquals(Arrays.asList(11L), host.selected);
        until(() -> !panel.isOpen());
    }

    /** Topics the chat screen loaded while the panel was closed are there when it opens. */
    @Test
    public void openingShowsTopicsLoadedWhileClosed() throws Exception {
        TopicsSidePanel panel = panel(2008, new Host());
        // A closed panel whose topics are not yet loaded holds only the all-messages row.
        assertEquals(Arrays.asList("*"), rows(panel));
        TopicsController topics = MessagesController.getInstance(0).getTopicsController();
        // Loads the topics through the controller directly, as the chat screen would, while the
        // panel stays closed.
        topics.loadTopics(2008);
        until(() -> topics.getTopics(2008) != null);

        panel.open();
        // Progress reaches 1 once opening has finished, so the rows are read after they are shown.
        until(() -> panel.getProgress() == 1f);
        assertEquals(Arrays.asList("*", "Reading List", "General"), rows(panel));
    }

    /** Muting one topic mutes it alone; a topic without a setting of its own follows its forum. */
    @Test
    public void aMutedTopicLeavesItsForumAndTheOtherTopicsAsTheyWere() {
        MessagesController messages = MessagesController.getInstance(0);
        // Mutes topic 11 of forum 2007 only; topic 0 stands for the forum itself.
        NotificationsController.getInstance(0).muteDialog(-2007, 11, true);
        assertTrue(messages.isDialogMuted(-2007, 11));
        assertFalse(messages.isDialogMuted(-2007, 0));
        assertFalse(messages.isDialogMuted(-2007, 12));
        NotificationsController.getInstance(0).muteDialog(-2007, 0, true);
        // Topic 12 has no setting of its own, so muting the forum now mutes it as well.
        assertTrue(messages.isDialogMuted(-2007, 12));
    }
}

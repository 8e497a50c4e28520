/*
 * Robolectric tests of the news feed in the first tab of MainTabsActivity, driven through
 * LaunchActivity against ServerStandIn's feed. setUp starts a fresh feed session and activity for
 * each test. Each test then finds the shown UniversalRecyclerView and waits with await, which
 * advances the main looper in 50 ms steps. The tests cover paging, saving chosen categories,
 * opening the media viewer from a gallery picture, a like that reaches the server after an outage,
 * and caption styles behind the media emoji. Reads of the server's likes and selectedCategories
 * are done under synchronized (server).
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.tgnet.ServerStandIn;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.Cells.FeedCategoriesCell;
import org.telegram.ui.Cells.FeedItemCell;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalRecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The news tab as LaunchActivity opens it (MainTabsActivity, its first tab), on the server stand-in's seed. */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    /**
     * The shared singleton; tests change its feed and its down flag directly.
     */
    private final ServerStandIn server = ServerStandIn.getInstance();
    private LaunchActivity activity;

    @Before
    public void setUp() {
        server.feed.newSession();
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    /** Lets the app's clock run (Robolectric's stands still) until done or ms of it passed. */
    private static void await(BooleanSupplier done, long ms) throws InterruptedException {
        // t counts looper time in 50 ms steps, while the 5 ms sleep gives other threads real time.
        // It returns silently when ms runs out, so callers must assert afterwards. With done
        // always false it simply runs ms of time.
        for (long t = 0; !done.getAsBoolean() && t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private UniversalRecyclerView forYouList() {
        // The top fragment must be MainTabsActivity showing NewsActivity; otherwise the cast or
        // the assert fails.
        MainTabsActivity tabs = (MainTabsActivity) LaunchActivity.getLastFragment();
        assertTrue(tabs.getCurrentVisibleFragment() instanceof NewsActivity);
        // Only a shown list counts, so a hidden recycler elsewhere in the tabs is passed over.
        return find(tabs.getFragmentView(), UniversalRecyclerView.class, true);
    }

    /**
     * When shown is set, a matching but hidden view is skipped, yet its children are still
     * searched.
     */
    private static <T extends View> T find(View view, Class<T> type, boolean shown) {
        if (type.isInstance(view) && (!shown || view.isShown())) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, shown);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<MessageObject> posts(UniversalRecyclerView list) {
        ArrayList<MessageObject> posts = new ArrayList<>();
        // Keeps only adapter items whose object is a MessageObject; other items are skipped.
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            UItem item = list.adapter.getItem(i);
            if (item.object instanceof MessageObject) {
                posts.add((MessageObject) item.object);
            }
        }
        return posts;
    }

    @Test
    public void forYouShowsAPageAndLoadsTheNextOnScroll() throws Exception {
        UniversalRecyclerView list = forYouList();
        // Waits up to 5 seconds for the first page, then expects exactly 30 posts.
        await(() -> posts(list).size() >= 30, 5000);
        assertEquals(30, posts(list).size());
        assertNotNull(find(list, FeedItemCell.class, true));
        // Scrolling to the last adapter item is what asks for the next page.
        list.scrollToPosition(list.adapter.getItemCount() - 1);
        await(() -> posts(list).size() > 30, 5000);
        // the seed has 37 posts; the page after them is empty and ends the feed
        assertEquals(37, posts(list).size());
    }

    @Test
    public void chosenCategoriesAreSaved() throws Exception {
        UniversalRecyclerView list = forYouList();
        // Both conditions must hold: the categories cell is shown and has children to tap.
        await(() -> find(list, FeedCategoriesCell.class, true) != null && ((ViewGroup) find(list, FeedCategoriesCell.class, true)).getChildCount() > 0, 5000);
        FeedCategoriesCell categories = find(list, FeedCategoriesCell.class, true);
        // Taps the second child; the server is then expected to hold exactly category 2.
        categories.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Searched across the whole window, not the list, and only a shown pill counts.
        ProfileActivity.Button2 save = find(activity.getWindow().getDecorView(), ProfileActivity.Button2.class, true);
        assertNotNull("the save pill shows once the choice differs", save);
        save.performClick();
        await(() -> {
            synchronized (server) {
                return server.feed.selectedCategories.contains(2);
            }
        }, 5000);
        synchronized (server) {
            assertEquals(List.of(2), server.feed.selectedCategories);
            // Clears the saved choice so later tests start with no category selected.
            server.feed.selectedCategories.clear();
        }
    }

    @Test
    public void tapOnAPicturesGalleryOpensTheMediaViewer() throws Exception {
        // commit writes synchronously. The session and the activity are then made again after the
        // change, replacing the ones from setUp.
        MessagesController.getGlobalMainSettings().edit().putBoolean("news_expanded", true).commit();
        server.feed.newSession();
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        UniversalRecyclerView list = forYouList();
        await(() -> galleryImage(list) != null, 5000);
        // Runs 500 ms more of looper time before positions are read.
        await(() -> false, 500);
        BackupImageView image = galleryImage(list);
        int[] at = new int[2], listAt = new int[2];
        image.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        // Converts the image's window position into list coordinates and aims at its center. For
        // example, an image at (40, 300), 200 wide and 100 high, in a list at (0, 100) gives (140,
        // 250).
        float x = at[0] - listAt[0] + image.getWidth() / 2f, y = at[1] - listAt[1] + image.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point, dispatched to the list so its own touch
        // handling delivers the tap.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PhotoViewer.hasInstance() && PhotoViewer.getInstance().isVisible());
        // Closes the viewer so it is not left visible for the next test.
        PhotoViewer.getInstance().closePhoto(false, false);
    }

    /** The first shown gallery picture of a post that has one. */
    private static BackupImageView galleryImage(UniversalRecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof FeedItemCell) {
                FeedItemCell cell = (FeedItemCell) list.getChildAt(i);
                // getGalleryImage is only asked for when getMedia is non-empty. The image counts
                // only if it is shown and laid out with a width.
                BackupImageView image = cell.getMedia().isEmpty() ? null : cell.getGalleryImage(0);
                if (image != null && image.isShown() && image.getWidth() > 0) {
                    return image;
                }
            }
        }
        return null;
    }

    @Test
    public void likeMadeWhileTheServerFailsReachesItAfterItRecovers() throws Exception {
        UniversalRecyclerView list = forYouList();
        await(() -> find(list, FeedItemCell.class, true) != null, 5000);
        FeedItemCell cell = find(list, FeedItemCell.class, true);
        MessageObject post = cell.getMessage();
        // Key in the form the server stores likes: the negated dialog id, a colon, then the
        // message id. For dialog id -2001 and message id 5 it is 2001:5.
        String key = -post.getDialogId() + ":" + post.getId();
        // A long press opens the options menu as a dialog.
        cell.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        ActionBarMenuSubItem interesting = null;
        // The loop runs at most once: it takes the first menu item, then scans its parent's
        // children for the NewsInteresting row, and the last match wins.
        for (ActionBarMenuSubItem item = find(menu.getWindow().getDecorView(), ActionBarMenuSubItem.class, true); item != null; item = null) {
            ViewGroup column = (ViewGroup) item.getParent();
            for (int i = 0; i < column.getChildCount(); i++) {
                View child = column.getChildAt(i);
                if (child instanceof ActionBarMenuSubItem && LocaleController.getString(R.string.NewsInteresting).contentEquals(((ActionBarMenuSubItem) child).getText())) {
                    interesting = (ActionBarMenuSubItem) child;
                }
            }
        }
        assertNotNull(interesting);
        // While down is set, the server fails the like. The finally block clears the flag even if
        // the assert throws, so later tests never see it left down.
        server.down = true;
        try {
            interesting.performClick();
            // After 1.5 seconds of failing time, the like must not have reached the server yet.
            await(() -> false, 1500);
            synchronized (server) {
                assertFalse(server.feed.likes.contains(key));
            }
        } finally {
            server.down = false;
        }
        // After recovery, allows up to 8 seconds for the like to arrive.
        await(() -> {
            synchronized (server) {
                return server.feed.likes.contains(key);
            }
        }, 8000);
        synchronized (server) {
            assertTrue(server.feed.likes.contains(key));
        }
    }

    /** A caption on a voice note keeps its styles on its own words behind the media emoji. */
    @Test
    public void captionStylesStayOnTheirWordsBehindTheMediaEmoji() {
        // A channel message whose italic entity starts at offset 7 with length 4, covering the
        // word here.
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.peer_id = new TLRPC.TL_peerChannel();
        message.peer_id.channel_id = 2001;
        message.message = "Listen here";
        TLRPC.TL_messageEntityItalic italic = new TLRPC.TL_messageEntityItalic();
        italic.offset = 7;
        italic.length = 4;
        message.entities.add(italic);
        // A voice audio attribute makes the media a voice note, so the preview puts the media
        // emoji before the caption.
        message.media = new TLRPC.TL_messageMediaDocument();
        message.media.document = new TLRPC.Document();
        TLRPC.TL_documentAttributeAudio voice = new TLRPC.TL_documentAttributeAudio();
        voice.voice = true;
        message.media.document.attributes.add(voice);
        FeedItemCell cell = new FeedItemCell(activity, 0, null);
        cell.setMessage(new MessageObject(0, message, false, false));

        TextView preview = findText(cell, "Listen here");
        Spanned text = (Spanned) preview.getText();
        // The first StyleSpan must still cover here, shifted by the prefix. For example, with a
        // two-character prefix it runs from 9 to 13.
        StyleSpan span = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals("here", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
    }

    /** The text view whose text ends with the given text. */
    private static TextView findText(View view, String end) {
        // Matches by suffix, since the preview's text starts with the media emoji.
        if (view instanceof TextView && ((TextView) view).getText().toString().endsWith(end)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), end);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

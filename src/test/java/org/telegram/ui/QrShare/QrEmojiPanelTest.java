/*
 * Drives the QR emoji panel under Robolectric through its own adapter and touch dispatch, checking
 * the order of the grid's sections, picking, the recent section and the unlock path. The helpers
 * turn every adapter position into a label by creating and binding a fresh view holder, so
 * assertions see what each position would show whether or not it is laid out on screen. show
 * builds a new activity and panel for a Host and idles the main looper until the sticker sets have
 * loaded, so each step starts from a filled grid. Host only records what the panel reports back.
 */
package org.telegram.ui.QrShare;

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
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class QrEmojiPanelTest {

    /** The seeded "CatFaces" pack: three lottie emoji and a video one (7310000003) the panel leaves out. */
    private static final String[] CATS = {"c:7310000001", "c:7310000002", "c:7310000004"};

    /**
     * Keeps the latest pick, so a second pick overwrites the first, and counts unlock requests.
     */
    static class Host implements QrEmojiPanel.Delegate {
        long picked;
        TLRPC.Document document;
        int unlocks;

        public void onEmojiPicked(long documentId, TLRPC.Document document) {
            picked = documentId;
            this.document = document;
        }

        public void onUnlock() {
            unlocks++;
        }
    }

    /**
     * Checks the condition first, so one that already holds returns at once; otherwise it idles
     * the main looper every 10 ms so posted callbacks run, and fails with "timed out" after ten
     * seconds of wall-clock time.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The grid as its adapter binds it: "#" and the title for a header, the cell's key (null for a placeholder) for an emoji. */
    private static List<String> items(QrEmojiPanel panel) {
        // Each position is bound into a new holder; a header is read as a ViewGroup whose first
        // child is its title, giving for example "#Cat Faces".
        RecyclerView.Adapter<?> adapter = panel.getGrid().getAdapter();
        ArrayList<String> items = new ArrayList<>();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            View view = bind(panel, position).itemView;
            items.add(view instanceof QrEmojiPanel.Cell ? ((QrEmojiPanel.Cell) view).getKey() : "#" + ((TextView) ((ViewGroup) view).getChildAt(0)).getText());
        }
        return items;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static RecyclerView.ViewHolder bind(QrEmojiPanel panel, int position) {
        // Uses the adapter's public create and bind calls, so the holder is detached from the grid
        // and shows only what binding writes; every call makes a new holder.
        RecyclerView.Adapter adapter = panel.getGrid().getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(panel.getGrid(), adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static QrEmojiPanel show(Host host) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QrEmojiPanel panel = new QrEmojiPanel(activity, 0, host);
        activity.setContentView(panel);
        // Waits for both the pack header and a real key at position 1, the first Suggested cell,
        // since a still-loading cell yields null; items is rebuilt on every poll.
        until(() -> items(panel).contains("#Cat Faces") && items(panel).get(1) != null);
        return panel;
    }

    private static TextView unlockButton(QrEmojiPanel panel) {
        // The header is looked up by title on each call, so the button is still found after the
        // recent section shifts the header down; the button is the header's second child.
        int header = items(panel).indexOf("#Cat Faces");
        return (TextView) ((ViewGroup) bind(panel, header).itemView).getChildAt(1);
    }

    private static void tap(View view, View child) {
        // The centre of the child in the grid's coordinates, since getX and getY are relative to
        // the parent; down and up share one downTime and are 50 ms apart.
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void presetsRecentsAndPacksArePickedFromTheGrid() throws Exception {
        Host host = new Host();
        QrEmojiPanel panel = show(host);

        // First the preset set's documents in its order, then the installed pack's lottie emoji.
        TLRPC.TL_inputStickerSetShortName name = new TLRPC.TL_inputStickerSetShortName();
        name.short_name = "RestrictedEmoji";
        ArrayList<String> presets = new ArrayList<>();
        for (TLRPC.Document document : MediaDataController.getInstance(0).getStickerSet(name, null, true, false, null).documents) {
            presets.add("c:" + document.id);
            assertTrue(panel.isPreset(document.id));
        }
        // 21 presets put the Suggested header at 0, presets at 1 to 21 and the pack header at 22;
        // the video emoji is missing from the pack's three cells.
        assertEquals(21, presets.size());
        List<String> items = items(panel);
        assertEquals("#Suggested", items.get(0));
        assertEquals(presets, items.subList(1, 22));
        assertEquals(List.of("#Cat Faces", CATS[0], CATS[1], CATS[2]), items.subList(22, items.size()));
        assertFalse(panel.isPreset(7310000001L));
        assertEquals(View.GONE, unlockButton(panel).getVisibility());

        // A tap on a cell hands its emoji to the host.
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the layout manager lay out children; position 2 is the second preset,
        // because position 0 is the header, hence presets.get(1).
        View cell = panel.getGrid().getLayoutManager().findViewByPosition(2);
        tap(panel.getGrid(), cell);
        assertEquals(Long.parseLong(presets.get(1).substring(2)), host.picked);
        assertEquals(host.picked, host.document.id);

        // An applied emoji heads the recent section and is kept in the settings.
        panel.addRecent(7310000001L);
        panel.refreshRecent();
        items = items(panel);
        // One applied emoji inserts a Recently Used header at 22 and the emoji at 23, pushing the
        // pack header to 24.
        assertEquals(List.of("#Recently Used", CATS[0], "#Cat Faces"), items.subList(22, 25));
        assertEquals("7310000001", MessagesController.getMainSettings(0).getString("qrAppliedEmoji", null));

        // Applied emoji, then the keyboard's custom emoji, fill at most three rows.
        for (String preset : presets) {
            panel.addRecent(Long.parseLong(preset.substring(2)));
        }
        Emoji.recentEmoji.add("animated_7310000002");
        Emoji.recentEmoji.add("animated_7310000004");
        panel.refreshRecent();
        items = items(panel);
        int rows = 3 * ((GridLayoutManager) panel.getGrid().getLayoutManager()).getSpanCount();
        assertEquals("#Recently Used", items.get(22));
        assertEquals(presets.get(20), items.get(23));
        assertEquals(items.size() - 4, 23 + rows);
        assertEquals("#Cat Faces", items.get(23 + rows));

        // Without premium the pack's header offers Unlock, which goes to the host.
        UserConfig.getInstance(0).getCurrentUser().premium = false;
        QrEmojiPanel locked = show(host);
        TextView unlock = unlockButton(locked);
        assertEquals(View.VISIBLE, unlock.getVisibility());
        unlock.performClick();
        assertEquals(1, host.unlocks);
    }
}

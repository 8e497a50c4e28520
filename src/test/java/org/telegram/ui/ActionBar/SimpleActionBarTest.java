/*
 * Robolectric tests that present a screen using the simple action bar inside LaunchActivity.
 * Through clicks, key events and back presses they check that the bar's title, back button, menu
 * items, overflow, search field and action mode reach that screen. They also check that switching
 * theme recolours views bound with ThemeBind. Before each test, setUp presents a fresh
 * ChatsFragment and drains the main looper, so the screen's view exists and has been laid out.
 * tearDown puts the day theme back, so a test that switches to night does not carry it into the
 * next test.
 */
package org.telegram.ui.ActionBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.R;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.blur3.utils.Blur3Utils;
import org.telegram.ui.LaunchActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimpleActionBarTest {

    /** A screen that asks for the simple action bar and builds it the way the app's screens do. */
    public static class ChatsFragment extends BaseFragment {
        /**
         * Ids from the bar's item-click listener, except -1, kept in arrival order; tests read
         * them by index, so each test expects its own clicks to start at index 0.
         */
        final ArrayList<Integer> clicks = new ArrayList<>();
        SimpleActionBarMenuItem searchItem, otherItem;
        SimpleActionBarMenuOverlay overlay;
        TextView label;
        org.telegram.ui.Components.RadioButton radio;
        RecyclerListView list;
        /**
         * Holds the row view created most recently, since each onCreateViewHolder call overwrites
         * it. With one row in the list only one is created, which the theme test then tracks after
         * the row leaves the list.
         */
        TextView recycledRow;
        /**
         * Item count the adapter reports; starting at 1 makes the first layout create exactly one
         * row.
         */
        int rows = 1;

        /**
         * Sets the count, notifies the adapter, then measures and lays the list out at a fixed 320
         * by 400. RecyclerView applies adapter changes during layout, so without these two calls
         * the rows would not change. For example, showRows(0) removes the only row, and its parent
         * becomes null.
         */
        void showRows(int count) {
            rows = count;
            list.getAdapter().notifyDataSetChanged();
            list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 320, 400);
        }

        @Override
        protected boolean useSimpleActionBar() {
            // Opts into the simple action bar, which the screen then reaches through the
            // simpleActionBar field used throughout createView.
            return true;
        }

        @Override
        public boolean isLightStatusBar() {
            // The status bar is light only while action mode is hidden;
            // actionModeAsksTheScreenToSetTheStatusBar reads the window's light-status-bar flag to
            // see this answer applied.
            return !simpleActionBar.isActionModeShowed();
        }

        @Override
        public View createView(Context context) {
            FrameLayout frame = new FrameLayout(context);
            label = new TextView(context);
            frame.addView(label);
            // Binding the colour to a theme key, rather than setting it once, is what lets
            // Theme.applyTheme recolour the label; a colour later set by hand is not overwritten.
            ThemeBind.textColor(label, Theme.key_windowBackgroundWhiteBlackText);
            radio = new org.telegram.ui.Components.RadioButton(context);
            frame.addView(radio);
            // The radio is bound to two keys; the theme test checks that the first one's colour
            // comes back from getColor after a switch.
            ThemeBind.radioColors(radio, Theme.key_windowBackgroundWhiteGrayIcon, Theme.key_featuredStickers_addButton);
            simpleActionBar.setTitle("Chats");
            simpleActionBar.setBackButtonImage(R.drawable.ic_ab_close);
            simpleActionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // The back button reports id -1 and finishes the screen; every other id is
                    // only recorded, so the tests see exactly the menu ids they clicked.
                    if (id == -1) {
                        finishFragment();
                    } else {
                        clicks.add(id);
                    }
                }
            });
            SimpleActionBarMenu menu = simpleActionBar.createMenu();
            // Item 1 is a plain button that later becomes the search field; item 2 holds the
            // overflow with sub item 3, which the test finds by its tag 3.
            searchItem = menu.addItem(1, R.drawable.ic_close_white);
            otherItem = menu.addItem(2, R.drawable.ic_close_white);
            otherItem.addSubItem(3, 0, "Share");
            getBaseSimpleGlass().setViews(frame, simpleActionBar, getResourceProvider());
            getBaseSimpleGlass().setCapture((canvas, position) -> Blur3Utils.captureRelativeParent(label, canvas, position, null, frame));
            list = new RecyclerListView(context);
            list.setLayoutManager(new LinearLayoutManager(context));
            // With no item animator, a removed row leaves the list during that layout pass instead
            // of after an animation, so showRows(0) detaches it at once.
            list.setItemAnimator(null);
            list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    // Each new holder's view is stored and bound to the text colour key, so rows
                    // the recycler keeps off screen still follow theme changes.
                    recycledRow = new TextView(parent.getContext());
                    ThemeBind.textColor(recycledRow, Theme.key_windowBackgroundWhiteBlackText);
                    return new RecyclerView.ViewHolder(recycledRow) {};
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ((TextView) holder.itemView).setText("Row");
                }

                @Override
                public int getItemCount() {
                    return rows;
                }
            });
            frame.addView(list);
            // Added last so it sits above the list; it stays unused until a test passes it to
            // setMenuOverlayProvider.
            overlay = new SimpleActionBarMenuOverlay(context);
            frame.addView(overlay);
            return fragmentView = frame;
        }
    }

    private LaunchActivity activity;
    private ChatsFragment fragment;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so presentFragment can
        // attach the screen.
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        fragment = new ChatsFragment();
        assertTrue(activity.presentFragment(fragment));
        // Runs work posted during presentation; without it the title would not have been laid out
        // and its width would still be 0.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Restores the day theme, which themeChangeReappliesBoundColors leaves switched.
        Theme.applyTheme(false);
    }

    @Test
    public void showsTitleAndBackButtonFinishesFragment() {
        SimpleActionBar bar = fragment.simpleActionBar;
        assertTrue(bar.isShown());
        assertEquals("Chats", bar.getTitle());
        SimpleTextView title = bar.getTitleTextView();
        assertEquals(View.VISIBLE, title.getVisibility());
        // A positive width shows the title was laid out on screen, not merely stored.
        assertTrue(title.getWidth() > 0);

        assertTrue(bar.getBackButton().performClick());
        // Clicking back sends -1 to the listener, which finishes the screen and removes it from
        // the stack.
        assertFalse(activity.getFragmentStack().contains(fragment));
    }

    @Test
    public void menuItemClickAndOverflowReachFragment() {
        fragment.searchItem.performClick();
        assertEquals(1, (int) fragment.clicks.get(0));

        // Without an overlay the overflow opens as a popup window under the item.
        fragment.otherItem.performClick();
        // Robolectric's shadow application keeps the popup window shown most recently, which is
        // how the overflow is reached without touching its views.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        View share = popup.getContentView().findViewWithTag(3);
        share.performClick();
        // Clicking a sub item dismisses the popup and reports id 3 to the same listener as the
        // plain items, as the second recorded click.
        assertFalse(popup.isShowing());
        assertEquals(3, (int) fragment.clicks.get(1));

        // With the bar's overlay it opens there (here by the menu key), and back closes it
        // before the screen.
        fragment.simpleActionBar.setMenuOverlayProvider(() -> fragment.overlay);
        // Once the provider returns the overlay, the menu key opens the overflow inside it instead
        // of in a popup window.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(fragment.simpleActionBar.isMenuOverlayOpened());
        activity.onBackPressed();
        assertFalse(fragment.overlay.isOpened());
        // The first back press is spent on the overlay, so the screen stays on the stack.
        assertTrue(activity.getFragmentStack().contains(fragment));
    }

    @Test
    public void classicBarSubItemReachesTheBarListener() {
        // A classic ActionBar built directly, to check that its sub items also report to the bar's
        // listener.
        ActionBar bar = new ActionBar(activity);
        ArrayList<Integer> clicks = new ArrayList<>();
        bar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                clicks.add(id);
            }
        });
        // Clicks the sub item view returned by addSubItem without opening any popup, and expects
        // its id alone.
        bar.createMenu().addItem(1, R.drawable.ic_close_white).addSubItem(3, 0, "Share").performClick();
        assertEquals(List.of(3), clicks);
    }

    @Test
    public void searchItemOpensFieldWithKeyboardAndBackClosesIt() {
        SimpleActionBar bar = fragment.simpleActionBar;
        ArrayList<String> steps = new ArrayList<>();
        // Makes item 1 a search field and records expand and collapse in order, so the final
        // assertion checks both that they fired and their order.
        fragment.searchItem.setIsSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
            @Override
            public void onSearchExpand() {
                steps.add("expand");
            }

            @Override
            public void onSearchCollapse() {
                steps.add("collapse");
            }
        });
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        fragment.searchItem.openSearch(false);
        assertTrue(bar.isSearchFieldVisible());
        // The factor is already 1 right after openSearch(false), before any looper idling.
        assertEquals(1f, bar.getSearchFactor(), 0f);
        // Robolectric's shadow input method manager reports whether the soft keyboard was
        // requested, so this checks the field asked for it.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        // only asked whether back may close the screen: the search stays open
        assertFalse(fragment.onBackPressed(false));
        assertTrue(bar.isSearchFieldVisible());

        // A real back press collapses the search and is consumed there, so the screen stays.
        activity.onBackPressed();
        assertFalse(bar.isSearchFieldVisible());
        assertTrue(activity.getFragmentStack().contains(fragment));
        assertEquals(List.of("expand", "collapse"), steps);
    }

    @Test
    public void actionModeAsksTheScreenToSetTheStatusBar() {
        SimpleActionBar bar = fragment.simpleActionBar;
        bar.createActionMode();
        bar.setActionModeCount(1234, false);
        bar.showActionMode();
        // A count of 1234 is shown with its thousands grouped by a space.
        assertEquals("1 234", bar.getActionModeTitle().getText().toString());
        // 0 means the light flag was cleared while action mode shows, because isLightStatusBar
        // returned false.
        assertEquals(0, lightStatusBar());
        bar.hideActionMode();
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, lightStatusBar());
    }

    private int lightStatusBar() {
        // Masks the window's system bar appearance down to the light-status-bar flag, so the
        // result is either 0 or that flag.
        return activity.getWindow().getInsetsController().getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
    }

    @Test
    public void themeChangeReappliesBoundColors() {
        // Captured before switching, to prove afterwards that the colour really changed and did
        // not just equal the night value.
        int dayText = fragment.label.getCurrentTextColor();
        fragment.simpleActionBar.setSubtitleColor(0xff123456);
        fragment.showRows(0);
        // A null parent shows the only row left the list and now sits with the recycler.
        assertEquals(null, fragment.recycledRow.getParent());
        // Switches to the night theme; every bound view should now carry the night colour of its
        // key.
        Theme.applyTheme(true);
        assertEquals(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText), fragment.label.getCurrentTextColor());
        assertNotEquals(dayText, fragment.label.getCurrentTextColor());
        assertEquals(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText), fragment.simpleActionBar.getTitleTextView().getTextColor());
        assertEquals(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon), fragment.radio.getColor());
        // The radio ends with no background after the switch.
        assertEquals(null, fragment.radio.getBackground());

        // A list's item views are re-coloured too, the recycled ones included.
        assertEquals(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText), fragment.recycledRow.getCurrentTextColor());

        // A colour set by hand is left as it is.
        fragment.label.setTextColor(0xff00ff00);
        // Switching back to day leaves the hand-set green, because setting a colour directly drops
        // the view out of the reapplied colours.
        Theme.applyTheme(false);
        assertEquals(0xff00ff00, fragment.label.getCurrentTextColor());
    }
}

/*
 * Hosts a fixed set of tab fragments inside one fragment. The constructor creates them,
 * onFragmentCreate drops those that fail to create, and createView builds a content frame over a
 * bottom bar with one button per tab. selectTab and showTab swap the shown tab's view into the
 * frame and restyle the bar, while onResume, onPause and back presses go to the shown tab only.
 * All of them share the current index and the resumed flag, so a tab is resumed only while it is
 * shown and this fragment is resumed.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.mostgram.WalletActivity;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.color.impl.BlurredBackgroundProviderImpl;
import org.telegram.utils.glass.source.GlassSourceRenderNode;

import java.util.ArrayList;

/**
 * LaunchActivity's first screen: hosts the main tabs, each a fragment, with a tab bar at the
 * bottom and a horizontal swipe between them. The shown tab gets the lifecycle and back presses.
 */
public class MainTabsActivity extends BaseFragment {

    /** What a tab fragment is told by, and tells, the tabs around it. */
    public interface TabFragmentDelegate {
        /** The tab was switched to. */
        void onParentTabAppear();

        /** Whether a horizontal drag starting with ev may move to the next (forward) or previous tab. */
        boolean canParentTabsSlide(MotionEvent ev, boolean forward);

        /** The shown tab's button was tapped again. */
        void onParentScrollToTop();

        /** The tab's content as a glass source, for the tab bar's glass; null without blur. */
        GlassSourceRenderNode getGlassSource();

        /**
         * Read by showTab when the tab is shown: a non-null node gives the tab bar a blurred
         * background drawn from it, and null leaves the bar a plain theme color.
         */
        GlassSourceRenderNode getFrostedGlassSource();
    }

    /**
     * tabs and titles are parallel lists kept at the same index, so a removal must drop the entry
     * from both.
     */
    private final ArrayList<BaseFragment> tabs = new ArrayList<>();
    private final ArrayList<CharSequence> titles = new ArrayList<>();
    /**
     * One button per tab, rebuilt each time createView runs; a button's index in this list is the
     * tab index it selects.
     */
    private final ArrayList<TextView> buttons = new ArrayList<>();
    private FrameLayout container;
    private LinearLayout tabBar;
    /**
     * Index into tabs of the shown tab; getCurrentVisibleFragment returns null when it is out of
     * range, as when every tab failed to create.
     */
    private int current;
    /**
     * Mirrors this fragment's own onResume and onPause, so selectTab pauses and resumes tabs only
     * while the whole screen is resumed.
     */
    private boolean resumed;

    public MainTabsActivity() {
        addTab(new NewsActivity(), LocaleController.getString(R.string.TabNews));
        addTab(new WalletActivity(currentAccount).asMainTab(), LocaleController.getString(R.string.TabWallet));
    }

    private void addTab(BaseFragment fragment, CharSequence title) {
        tabs.add(fragment);
        titles.add(title);
    }

    @Override
    public void setParentActivity(LaunchActivity activity) {
        super.setParentActivity(activity);
        for (BaseFragment tab : tabs) {
            tab.setParentActivity(activity);
        }
    }

    @Override
    public boolean onFragmentCreate() {
        // A tab whose onFragmentCreate returns false is removed with its title, and i steps back
        // so the next tab, now at the same index, is not skipped: with tabs A, B and A failing, B
        // moves to 0 and is checked at i = 0.
        for (int i = 0; i < tabs.size(); i++) {
            BaseFragment tab = tabs.get(i);
            tab.setCurrentAccount(currentAccount);
            tab.setParentActivity((LaunchActivity) getParentActivity());
            if (!tab.onFragmentCreate()) {
                tabs.remove(i);
                titles.remove(i--);
            }
        }
        return super.onFragmentCreate();
    }

    @Override
    public View createView(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(context) {
            private float startX, startY;
            private boolean sliding;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = ev.getX();
                    startY = ev.getY();
                    sliding = false;
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !sliding) {
                    float dx = ev.getX() - startX, dy = ev.getY() - startY;
                    // A drag becomes a tab swipe only past twice the touch slop sideways and at
                    // more than twice its vertical distance: with a slop of 16 px, dx 40 and dy 15
                    // pass, while dx 40 and dy 25 do not.
                    if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop() * 2 && Math.abs(dx) > Math.abs(dy) * 2) {
                        boolean forward = dx < 0;
                        int target = current + (forward ? 1 : -1);
                        BaseFragment tab = getCurrentVisibleFragment();
                        // Refused at either end of the list, or when a delegate tab says its own
                        // content should take the drag; a finger moving left (dx < 0) means the
                        // next tab.
                        sliding = target >= 0 && target < tabs.size() &&
                                (!(tab instanceof TabFragmentDelegate) || ((TabFragmentDelegate) tab).canParentTabsSlide(ev, forward));
                    }
                }
                // Returning true takes the rest of the gesture from the tab's views, so its later
                // events arrive at onTouchEvent below.
                return sliding;
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                if (sliding && ev.getAction() == MotionEvent.ACTION_UP) {
                    sliding = false;
                    // The switch happens only when the finger lifts, toward the side the lift
                    // point lies from the press point; selectTab ignores an index out of range.
                    selectTab(current + (ev.getX() < startX ? 1 : -1));
                }
                return sliding || super.onTouchEvent(ev);
            }
        };
        root.addView(container, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        tabBar = new LinearLayout(context);
        buttons.clear();
        for (int i = 0; i < tabs.size(); i++) {
            final int index = i;
            TextView button = new TextView(context);
            button.setText(titles.get(i));
            button.setGravity(Gravity.CENTER);
            button.setTextSize(13);
            button.setOnClickListener(v -> {
                // A tap on the already shown tab asks it to scroll to the top instead of selecting
                // it again.
                if (index == current) {
                    BaseFragment tab = tabs.get(index);
                    if (tab instanceof TabFragmentDelegate) {
                        ((TabFragmentDelegate) tab).onParentScrollToTop();
                    }
                } else {
                    selectTab(index);
                }
            });
            buttons.add(button);
            tabBar.addView(button, LayoutHelper.createLinear(0, 56, 1f));
        }
        tabBar.setVisibility(tabs.size() > 1 ? View.VISIBLE : View.GONE);
        root.addView(tabBar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        fragmentView = root;
        // The first display does not call onParentTabAppear; only later switches through selectTab
        // do.
        showTab(false);
        return root;
    }

    public BaseFragment getCurrentVisibleFragment() {
        return current < tabs.size() ? tabs.get(current) : null;
    }

    public void selectTab(int index) {
        // Out-of-range indexes and the shown tab itself are ignored, so no needless pause and
        // resume pair is sent.
        if (index < 0 || index >= tabs.size() || index == current) {
            return;
        }
        BaseFragment previous = getCurrentVisibleFragment();
        // The old tab is paused before current changes and the new one is resumed after showTab,
        // so at most one tab is resumed at any time.
        if (resumed && previous != null) {
            previous.onPause();
        }
        current = index;
        showTab(true);
        if (resumed) {
            getCurrentVisibleFragment().onResume();
        }
    }

    private void showTab(boolean appear) {
        BaseFragment tab = getCurrentVisibleFragment();
        // Before createView, or with no tabs left, there is nothing to show; a current index set
        // earlier is used once createView calls here.
        if (container == null || tab == null) {
            return;
        }
        View view = tab.getFragmentView();
        if (view == null) {
            view = tab.createView(container.getContext());
        }
        // A view can have only one parent, so a tab view still attached elsewhere is detached
        // before it is added here.
        if (view.getParent() instanceof ViewGroup && view.getParent() != container) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Clears the previous tab's view and action bar, so the frame holds only the shown tab's
        // content.
        container.removeAllViews();
        container.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // A tab with the classic action bar gets it on top of its view, which leaves room for it.
        ActionBar actionBar = tab.getActionBar();
        if (actionBar != null && actionBar.shouldAddToContainer() && actionBar.getChildCount() > 0) {
            // Detached first for the same one-parent rule, then added after the content so that it
            // draws above it.
            AndroidUtilities.removeFromParent(actionBar);
            container.addView(actionBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        }
        GlassSourceRenderNode glass = tab instanceof TabFragmentDelegate ? ((TabFragmentDelegate) tab).getFrostedGlassSource() : null;
        if (glass != null) {
            tabBar.setBackground(new BlurredBackgroundDrawableViewFactory(glass).create(tabBar, BlurredBackgroundProviderImpl.topPanel(getResourceProvider())));
        } else {
            tabBar.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, getResourceProvider()));
        }
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setTextColor(Theme.getColor(i == current ? Theme.key_windowBackgroundWhiteBlueText : Theme.key_windowBackgroundWhiteGrayText));
        }
        if (appear && tab instanceof TabFragmentDelegate) {
            ((TabFragmentDelegate) tab).onParentTabAppear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        BaseFragment tab = getCurrentVisibleFragment();
        if (tab != null) {
            tab.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        BaseFragment tab = getCurrentVisibleFragment();
        if (tab != null) {
            tab.onPause();
        }
    }

    @Override
    public void onFragmentDestroy() {
        // Every tab still in the list is destroyed with this fragment, shown or not.
        for (BaseFragment tab : tabs) {
            tab.onFragmentDestroy();
        }
        super.onFragmentDestroy();
    }

    /** The shown tab handles back first; an unhandled back on another tab returns to the first. */
    @Override
    public boolean onBackPressed(boolean invoked) {
        BaseFragment tab = getCurrentVisibleFragment();
        // If the shown tab returns false, this returns false as well and stays on that tab.
        if (tab != null && !tab.onBackPressed(invoked)) {
            return false;
        }
        // On any tab but the first, back only moves to tab 0, and only when invoked is true; the
        // result is false either way, so only on the first tab does the base class decide.
        if (current != 0) {
            if (invoked) {
                selectTab(0);
            }
            return false;
        }
        return super.onBackPressed(invoked);
    }
}

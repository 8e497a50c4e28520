package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

/**
 * A screen that is one list: the subclass lists its rows in fillItems and handles taps in onClick
 * and onLongClick. The action bar shows getTitle() and a back button that closes the screen.
 */
public abstract class UniversalFragment extends BaseFragment {

    protected UniversalRecyclerView listView;

    @Override
    public View createView(Context context) {
        ActionBar.ActionBarMenuOnItemClick onItemClick = new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        };
        if (actionBar != null) {
            actionBar.setBackButtonImage(R.drawable.ic_ab_back);
            actionBar.setTitle(getTitle());
            actionBar.setActionBarMenuOnItemClick(onItemClick);
        }
        if (simpleActionBar != null) {
            simpleActionBar.setBackButtonImage(R.drawable.ic_ab_back);
            simpleActionBar.setTitle(getTitle());
            simpleActionBar.setActionBarMenuOnItemClick(onItemClick);
        }
        SizeNotifierFrameLayout contentView = new SizeNotifierFrameLayout(context) {
            @Override
            public WindowInsets onApplyWindowInsets(WindowInsets insets) {
                onInsets(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                return super.onApplyWindowInsets(insets);
            }
        };
        contentView.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundGray));
        listView = new UniversalRecyclerView(context, currentAccount, classGuid, false, this::fillItems, this::onClick, this::onLongClick, getResourceProvider(), -1, 1);
        contentView.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        if (simpleActionBar != null) {
            // The simple action bar floats over the list as glass.
            RecyclerListView glassList = getListViewForSimpleGlass();
            if (glassList != null) {
                getBaseSimpleGlass().setViews(contentView, glassList, simpleActionBar, getResourceProvider());
            } else {
                getBaseSimpleGlass().setViews(contentView, simpleActionBar, getResourceProvider());
            }
        }
        fragmentView = contentView;
        return fragmentView;
    }

    protected abstract CharSequence getTitle();

    /** The list the simple action bar's glass blurs as it scrolls under it, or null. */
    protected RecyclerListView getListViewForSimpleGlass() {
        return null;
    }

    protected abstract void fillItems(ArrayList<UItem> items, UniversalAdapter adapter);

    protected abstract void onClick(UItem item, View view, int position, float x, float y);

    protected abstract boolean onLongClick(UItem item, View view, int position, float x, float y);

    /** The system bars' insets reach the screen here once its view is attached. */
    public void onInsets(int left, int top, int right, int bottom) {
    }

    /** Whether the screen draws under the system bars and lays out by onInsets. */
    public boolean isSupportEdgeToEdge() {
        return false;
    }
}

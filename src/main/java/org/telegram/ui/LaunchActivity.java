/*
 * Hosts a stack of BaseFragment screens in one FrameLayout and shows only the top fragment's view,
 * with its action bar above it when the bar has content. presentFragment and finishFragment keep
 * each fragment's create, pause, resume and destroy calls in step with the stack and the resumed
 * flag, so the top fragment is resumed only while the activity is. Lifecycle, key, permission and
 * picture-in-picture callbacks go to the top fragment, to the PipCoordinator singleton, to any
 * open group call or RTMP stream screen, and to the widget and application pause flags. The static
 * instance lets other code reach the activity and its top fragment.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.PictureInPictureUiState;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.mostgram.Updater;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.utils.pip.PipCoordinator;
import org.telegram.ui.ActionBar.INavigationLayout;
import org.telegram.ui.Components.GroupCallPip;
import org.telegram.ui.Components.inset.WindowAnimatedInsetsProvider;
import org.telegram.utils.twidget.WidgetMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * The main activity after the licence gate. It keeps the stack of BaseFragment screens and shows
 * the last one's view, passing the activity's lifecycle and back presses on to it.
 */
public class LaunchActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this activity, so a
     * newer activity's value outlives an older one's destroy.
     */
    public static LaunchActivity instance;

    /**
     * The last element is the shown screen; each read of the top uses size() - 1.
     */
    private final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();
    /** Told when the user leaves the app (home key, recents), before the PiP is chosen. */
    private final ArrayList<Runnable> onUserLeaveHintListeners = new ArrayList<>();
    /** Stacks shown as sheets over the main one, last on top; none is opened here. */
    public final ArrayList<INavigationLayout> sheetFragmentsStack = new ArrayList<>();
    /**
     * Returns the activity's own list rather than a copy, so changes made through it skip showLast
     * and the lifecycle calls.
     */
    private final INavigationLayout actionBarLayout = new INavigationLayout() {
        @Override
        public List<BaseFragment> getFragmentStack() {
            return fragmentsStack;
        }

        @Override
        public BaseFragment getLastFragment() {
            return fragmentsStack.isEmpty() ? null : fragmentsStack.get(fragmentsStack.size() - 1);
        }

        @Override
        public BaseFragment getSafeLastFragment() {
            return getLastFragment();
        }
    };
    private WindowAnimatedInsetsProvider rootAnimatedInsetsListener;
    private FrameLayout container;
    /**
     * True between onResume and onPause; presentFragment and finishFragment pause and resume
     * fragments only while it is set.
     */
    private boolean resumed;
    /** A screen's bar changed its look (e.g. action mode): the shown fragment sets the system bars. */
    private final NotificationCenter.NotificationCenterDelegate systemBarColorsObserver = (id, account, args) -> {
        BaseFragment fragment = getLastFragment();
        if (fragment != null) {
            fragment.checkSystemBarColors();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the first fragment is presented, since the static getLastFragment reads
        // through instance and would return null otherwise.
        instance = this;
        AndroidUtilities.checkDisplaySize(this, getResources().getConfiguration());
        container = new FrameLayout(this);
        setContentView(container);
        PipCoordinator.getInstance().attach(this);
        rootAnimatedInsetsListener = new WindowAnimatedInsetsProvider(container);
        // Removed in onDestroy under the same notification id.
        NotificationCenter.getGlobalInstance().addObserver(systemBarColorsObserver, NotificationCenter.needCheckSystemBarColors);
        // A new activity's stack is always empty here, so MainTabsActivity is presented on each
        // create.
        if (fragmentsStack.isEmpty()) {
            presentFragment(new MainTabsActivity());
        }
    }

    public INavigationLayout getActionBarLayout() {
        return actionBarLayout;
    }

    /** The layers stack shown over the main one; this activity has none. */
    public INavigationLayout getLayersActionBarLayout() {
        return null;
    }

    public WindowAnimatedInsetsProvider getRootAnimatedInsetsListener() {
        return rootAnimatedInsetsListener;
    }

    public ArrayList<BaseFragment> getFragmentStack() {
        return fragmentsStack;
    }

    /**
     * Reads through the static instance, so it returns null before onCreate and after onDestroy.
     */
    public static BaseFragment getLastFragment() {
        if (instance == null || instance.fragmentsStack.isEmpty()) {
            return null;
        }
        return instance.fragmentsStack.get(instance.fragmentsStack.size() - 1);
    }

    /** The screen on top, to present from; null when none is shown. A closing screen has already left the stack. */
    public static BaseFragment getSafeLastFragment() {
        return getLastFragment();
    }

    public boolean presentFragment(BaseFragment fragment) {
        // Returns false for a null fragment or while the activity is finishing, leaving the stack
        // unchanged.
        if (fragment == null || isFinishing()) {
            return false;
        }
        fragment.setParentActivity(this);
        // A fragment that declines creation is detached again and never enters the stack.
        if (!fragment.onFragmentCreate()) {
            fragment.setParentActivity(null);
            return false;
        }
        BaseFragment previous = getLastFragment();
        // The old top is paused only while the activity is resumed, since only then was it
        // resumed.
        if (previous != null && resumed) {
            previous.onPause();
        }
        fragmentsStack.add(fragment);
        // showLast builds or reuses the new top's view before it gets onResume.
        showLast();
        if (resumed) {
            fragment.onResume();
        }
        // Called at once, because the view is swapped in without an animation.
        fragment.onTransitionAnimationEnd(true, false);
        return true;
    }

    public void finishFragment(BaseFragment fragment) {
        int index = fragmentsStack.indexOf(fragment);
        if (index < 0) {
            return;
        }
        // Removing a fragment below the top changes nothing on screen, and the only lifecycle call
        // it gets is destroy.
        boolean last = index == fragmentsStack.size() - 1;
        if (last && resumed) {
            fragment.onPause();
        }
        fragmentsStack.remove(index);
        // Destroyed after leaving the stack, so getLastFragment no longer returns it during
        // onFragmentDestroy.
        fragment.onFragmentDestroy();
        fragment.setParentActivity(null);
        if (last) {
            showLast();
            BaseFragment current = getLastFragment();
            if (current != null && resumed) {
                current.onResume();
            }
        }
    }

    private void showLast() {
        // All views are cleared first, so with an empty stack the container stays empty.
        container.removeAllViews();
        BaseFragment fragment = getLastFragment();
        if (fragment == null) {
            return;
        }
        View view = fragment.getFragmentView();
        if (view == null) {
            // createView runs only when the fragment has no view yet; a kept view is reused and
            // detached from any old parent before it is added.
            view = fragment.createView(this);
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        ActionBar actionBar = fragment.getActionBar();
        if (actionBar != null && actionBar.shouldAddToContainer() && actionBar.getChildCount() > 0) {
            // The classic action bar, once the fragment put a title or button on it, sits on top
            // and the fragment's view below it.
            if (actionBar.getParent() instanceof ViewGroup) {
                ((ViewGroup) actionBar.getParent()).removeView(actionBar);
            }
            // Example: with a bar height of 56 px the fragment's view starts 56 px down; the bar
            // is added after it, so it draws on top.
            params.topMargin = ActionBar.getCurrentActionBarHeight();
            container.addView(view, params);
            container.addView(actionBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            return;
        }
        container.addView(view, params);
    }

    @Override
    public void onBackPressed() {
        BaseFragment fragment = getLastFragment();
        // With one screen or none, back goes to the system only when there is no fragment or the
        // fragment returns true.
        if (fragment == null || fragmentsStack.size() == 1) {
            if (fragment == null || fragment.onBackPressed()) {
                super.onBackPressed();
            }
            return;
        }
        // With more screens, a true return closes the top through the fragment's own
        // finishFragment.
        if (fragment.onBackPressed()) {
            fragment.finishFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaseFragment fragment = getLastFragment();
        if (fragment != null) {
            fragment.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        PipCoordinator.getInstance().onStart(this);
        // Called on each start, after the coordinator has been given the activity through onStart.
        PipCoordinator.getInstance().onAppShown();
        // the overlay permission may have been granted while the app was away
        PipCoordinator.getInstance().checkWindowType();
    }

    @Override
    protected void onStop() {
        PipCoordinator.getInstance().onStop(this);
        PipCoordinator.getInstance().onAppHidden();
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Runs a copy of the list so listeners may remove themselves while running, and all of
        // them run before PipCoordinator handles the leave.
        for (Runnable listener : new ArrayList<>(onUserLeaveHintListeners)) {
            listener.run();
        }
        PipCoordinator.getInstance().onUserLeaveHint(this);
    }

    public void addOnUserLeaveHintListener(Runnable listener) {
        onUserLeaveHintListeners.add(listener);
    }

    public void removeOnUserLeaveHintListener(Runnable listener) {
        onUserLeaveHintListeners.remove(listener);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        PipCoordinator.getInstance().onPictureInPictureModeChanged(this, isInPictureInPictureMode);
    }

    @Override
    public void onPictureInPictureUiStateChanged(PictureInPictureUiState pipState) {
        super.onPictureInPictureUiStateChanged(pipState);
        PipCoordinator.getInstance().onPictureInPictureUiStateChanged(this, pipState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AndroidUtilities.checkDisplaySize(this, newConfig);
        PipCoordinator.getInstance().onConfigurationChanged(this, newConfig);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        BaseFragment fragment = getLastFragment();
        if (keyCode == KeyEvent.KEYCODE_MENU && fragment != null) {
            fragment.onMenuButtonPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the top fragment's onResume at the end, so fragments presented from here on
        // are resumed too.
        resumed = true;
        // At most every two hours, and refreshes the verified list.
        Updater.check(this, false);
        PipCoordinator.getInstance().onResume(this);
        if (RtmpStreamActivity.instance != null) {
            RtmpStreamActivity.instance.onResume();
        }
        if (GroupCallActivity.groupCallInstance != null) {
            GroupCallActivity.groupCallInstance.onResume();
            // The PiP visibility is refreshed after the group call sheet has updated its visible
            // flag.
            GroupCallPip.updateVisibility(this);
        }
        // Cleared together with the widget flag; onPause sets both back.
        ApplicationLoader.mainInterfacePaused = false;
        WidgetMedia.onAppPaused(false);
        BaseFragment fragment = getLastFragment();
        if (fragment != null) {
            fragment.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Cleared first, so fragments presented or finished during the pause are not resumed.
        resumed = false;
        ApplicationLoader.mainInterfacePaused = true;
        WidgetMedia.onAppPaused(true);
        BaseFragment fragment = getLastFragment();
        if (fragment != null) {
            fragment.onPause();
        }
        PipCoordinator.getInstance().onPause(this);
        if (RtmpStreamActivity.instance != null) {
            RtmpStreamActivity.instance.onPause();
        }
        if (GroupCallActivity.groupCallInstance != null) {
            GroupCallActivity.groupCallInstance.onPause();
            // The PiP visibility is refreshed after the sheet has cleared its visible flag.
            GroupCallPip.updateVisibility(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.getGlobalInstance().removeObserver(systemBarColorsObserver, NotificationCenter.needCheckSystemBarColors);
        PipCoordinator.getInstance().detach(this);
        // Destroyed from top to bottom; the top fragment was already paused in onPause.
        for (int i = fragmentsStack.size() - 1; i >= 0; i--) {
            fragmentsStack.get(i).onFragmentDestroy();
        }
        // Cleared so the stack no longer holds the destroyed fragments.
        fragmentsStack.clear();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}

package org.telegram.ui.ActionBar;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.WindowCompat;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.NotificationsController;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.ui.LaunchActivity;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;
import org.telegram.utils.glass.GlassEngine;

public abstract class BaseFragment {

    protected View fragmentView;
    protected int classGuid;
    protected boolean finishing;
    protected boolean isFinished;
    protected Bundle arguments;
    protected int currentAccount = UserConfig.selectedAccount;
    protected ActionBar actionBar;
    protected SimpleActionBar simpleActionBar;
    protected Theme.ResourcesProvider resourceProvider;
    protected GlassEngine glassEngine;
    /** The fragment paints its whole background itself. */
    protected boolean hasOwnBackground;
    private BaseFragmentSimpleGlass baseSimpleGlass;
    private Dialog visibleDialog;
    private LaunchActivity parentActivity;
    private static int lastClassGuid;

    public BaseFragment() {
        classGuid = ++lastClassGuid;
    }

    public BaseFragment(Bundle args) {
        this();
        arguments = args;
    }

    public boolean onFragmentCreate() {
        return true;
    }

    public abstract View createView(Context context);

    public void onResume() {
    }

    public void onPause() {
    }

    /** Requests bound to this screen's classGuid get no answer once it is gone. */
    public void onFragmentDestroy() {
        isFinished = true;
        getConnectionsManager().cancelRequestsForGuid(classGuid);
    }

    /**
     * Returns true when the fragment may close on a back press; the simple action bar first closes
     * its open menu or search.
     */
    public boolean onBackPressed() {
        return onBackPressed(true);
    }

    /** invoked: the back press happens now, rather than only being asked about. */
    public boolean onBackPressed(boolean invoked) {
        return simpleActionBar == null || !(invoked ? simpleActionBar.onBackPressed() : simpleActionBar.hasBackAction());
    }

    /** Whether a swipe may begin to close this screen. */
    public boolean canBeginSlide() {
        return true;
    }

    public void onBeginSlide() {
    }

    /** The activity's permission results, for requests this screen made. */
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** Called after the theme's colours change, to recolour what is not bound to them. */
    public void onThemeColorsChanged() {
    }

    /** The hardware menu key opens the simple action bar's first sub-menu. */
    public void onMenuButtonPressed() {
        if (simpleActionBar != null) {
            simpleActionBar.onMenuButtonPressed();
        }
    }

    /** Whether the status bar over this fragment should have dark icons (a light background under it). */
    public boolean isLightStatusBar() {
        return AndroidUtilities.computePerceivedBrightness(getThemedColor(Theme.key_windowBackgroundWhite)) > 0.721f;
    }

    /** Sets the status bar's icons light or dark as this fragment asks. */
    public void checkSystemBarColors() {
        Activity activity = getParentActivity();
        if (activity != null) {
            WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView()).setAppearanceLightStatusBars(isLightStatusBar());
        }
    }

    /** The fragment draws under the system bars itself, padding its content by their insets. */
    public boolean isSupportEdgeToEdge() {
        return false;
    }

    /** Whether a menu's dim over this fragment leaves out the shapes of its scrim occluders. */
    public boolean clipsScrimUnderOccluders() {
        return false;
    }

    public void setHasOwnBackground(boolean hasOwnBackground) {
        this.hasOwnBackground = hasOwnBackground;
    }

    /** A fragment that returns true gets a SimpleActionBar, made when it joins its activity. */
    protected boolean useSimpleActionBar() {
        return false;
    }

    /** The stack this fragment is shown in: its activity's. */
    public INavigationLayout getParentLayout() {
        return parentActivity != null ? parentActivity.getActionBarLayout() : null;
    }

    /** Shows the dialog in place of the one this fragment showed before; null if it can't show. */
    public Dialog showDialog(Dialog dialog) {
        if (dialog == null || parentActivity == null || parentActivity.isFinishing()) {
            return null;
        }
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
        visibleDialog = dialog;
        dialog.setOnDismissListener(d -> {
            if (visibleDialog == d) {
                visibleDialog = null;
            }
        });
        dialog.show();
        return dialog;
    }

    public Dialog getVisibleDialog() {
        return visibleDialog;
    }

    /** Whether sheets are shown over the fragment's activity. */
    public static boolean hasSheets(BaseFragment fragment) {
        return fragment != null && fragment.parentActivity != null && !fragment.parentActivity.sheetFragmentsStack.isEmpty();
    }

    public View getFragmentView() {
        return fragmentView;
    }

    public void setParentActivity(LaunchActivity activity) {
        parentActivity = activity;
        if (activity != null && glassEngine == null) {
            glassEngine = new GlassEngine();
        }
        if (activity != null && simpleActionBar == null && useSimpleActionBar()) {
            simpleActionBar = new SimpleActionBar(activity, getResourceProvider());
        }
        if (activity != null && actionBar == null && !useSimpleActionBar()) {
            actionBar = createActionBar(activity);
        }
    }

    /** The classic action bar of a fragment that does not use the simple one. */
    public ActionBar createActionBar(Context context) {
        ActionBar bar = new ActionBar(context, getResourceProvider());
        bar.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        return bar;
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

    public Theme.ResourcesProvider getResourceProvider() {
        return resourceProvider;
    }

    public int getThemedColor(int key) {
        return Theme.getColor(key, getResourceProvider());
    }

    public BaseFragmentSimpleGlass getBaseSimpleGlass() {
        if (baseSimpleGlass == null) {
            baseSimpleGlass = new BaseFragmentSimpleGlass(glassEngine, () -> getThemedColor(Theme.key_windowBackgroundWhite));
        }
        return baseSimpleGlass;
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public Context getContext() {
        return parentActivity;
    }

    public boolean presentFragment(BaseFragment fragment) {
        return parentActivity != null && parentActivity.presentFragment(fragment);
    }

    /** How showAsSheet brings a fragment in. */
    public static class BottomSheetParams {
        public boolean transitionFromLeft;
        public boolean allowNestedScroll;
    }

    /** Shows the fragment over this one as a sheet; here the stack presents it as any fragment. */
    public void showAsSheet(BaseFragment fragment, BottomSheetParams params) {
        presentFragment(fragment);
    }

    public void finishFragment() {
        if (parentActivity != null && !finishing) {
            parentActivity.finishFragment(this);
        }
    }

    /** Presents the fragment; with removeLast this one leaves the stack under it. */
    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        LaunchActivity activity = parentActivity;
        if (activity == null || !activity.presentFragment(fragment)) {
            return false;
        }
        if (removeLast) {
            activity.finishFragment(this);
        }
        return true;
    }

    /** Leaves the stack (from under the screen shown, too) without anything else opening. */
    public void removeSelfFromStack() {
        if (parentActivity != null) {
            parentActivity.finishFragment(this);
        }
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        if (parentActivity != null) {
            parentActivity.startActivityForResult(intent, requestCode);
        }
    }

    /** The fragment's opening (isOpen) or closing transition has ended; presenting here is not animated, so it ends at once. */
    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
    }

    /** A fragment's own transition, run in place of the stack's; null for the stack's. */
    public AnimatorSet onCustomTransitionAnimation(boolean isOpen, Runnable callback) {
        return null;
    }

    /** Whether the navigation bar's strip is drawn over the fragment's edge-to-edge content. */
    public boolean drawEdgeNavigationBar() {
        return true;
    }

    /** Whether the opening transition waits for the fragment to be ready. */
    public boolean needDelayOpenAnimation() {
        return false;
    }

    public int getClassGuid() {
        return classGuid;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    public AccountInstance getAccountInstance() {
        return AccountInstance.getInstance(currentAccount);
    }

    public ConnectionsManager getConnectionsManager() {
        return getAccountInstance().getConnectionsManager();
    }

    public MessagesController getMessagesController() {
        return getAccountInstance().getMessagesController();
    }

    public MessagesStorage getMessagesStorage() {
        return getAccountInstance().getMessagesStorage();
    }

    public NotificationCenter getNotificationCenter() {
        return getAccountInstance().getNotificationCenter();
    }

    public UserConfig getUserConfig() {
        return getAccountInstance().getUserConfig();
    }

    public NotificationsController getNotificationsController() {
        return NotificationsController.getInstance(currentAccount);
    }

    public SendMessagesHelper getSendMessagesHelper() {
        return SendMessagesHelper.getInstance(currentAccount);
    }
}

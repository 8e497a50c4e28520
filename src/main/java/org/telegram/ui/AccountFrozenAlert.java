/*
 * Shows a plain dialog with a title, a message and an OK button on top of the screen in front. The
 * dialog is themed with that screen's resource provider, and nothing is shown when there is no
 * screen or activity to host it.
 */
package org.telegram.ui;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

/** Tells the user that the account is frozen and can't do what was asked. */
public class AccountFrozenAlert {

    public static void show(int currentAccount) {
        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
        // The dialog needs an activity context, so with no fragment in front, or one that is
        // detached, the call returns without showing anything.
        if (fragment == null || fragment.getParentActivity() == null) {
            return;
        }
        new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider())
                .setTitle(LocaleController.getString(R.string.AccountFrozenTitle))
                .setMessage(LocaleController.getString(R.string.AccountFrozenText))
                .setPositiveButton(LocaleController.getString(R.string.OK), null)
                .show();
    }
}

package org.telegram.ui.Components;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

/** The app's confirmation dialogs. */
public class AlertsCreator {

    /**
     * Asks before the chat with the user (a bot: stopping it), the group or the secret chat is
     * deleted, or with clear only cleared; onProcessRunnable gets whether only the history is cleared.
     */
    public static void createClearOrDeleteDialogAlert(BaseFragment fragment, boolean clear, TLRPC.Chat chat, TLRPC.User user, boolean secret,
                                                      boolean checkDeleteForAll, boolean canDeleteHistory, boolean forDeleteBot, MessagesStorage.BooleanCallback onProcessRunnable) {
        if (fragment == null || fragment.getParentActivity() == null) {
            return;
        }
        boolean stopBot = forDeleteBot && !clear;
        AlertDialog dialog = new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider())
            .setTitle(LocaleController.getString(stopBot ? R.string.BotProfileStopBot : clear ? R.string.ClearHistory : R.string.DeleteChatUser))
            .setMessage(LocaleController.getString(stopBot ? R.string.BotStopText : clear ? R.string.AreYouSureClearHistory
                : chat != null ? R.string.AreYouSureDeleteAndExit : secret ? R.string.AreYouSureDeleteSecretChat : R.string.AreYouSureDeleteThisChat))
            .setPositiveButton(LocaleController.getString(stopBot ? R.string.BotStopAndDelete : clear ? R.string.ClearButton : R.string.Delete), (d, which) -> onProcessRunnable.run(clear))
            .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
            .create();
        fragment.showDialog(dialog);
    }
}

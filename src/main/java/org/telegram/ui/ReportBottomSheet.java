/*
 * Shows a plain Android list dialog of three reasons for reporting a chat. Picking one sends an
 * account.reportPeer request for the dialog's peer with the matching reason. On a true response,
 * back on the UI thread, a confirmation bulletin appears if a factory was passed.
 */
package org.telegram.ui;

import android.content.Context;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.BulletinFactory;

/** Reporting a chat: the user picks a reason, the report goes to the server, a bulletin thanks. */
public class ReportBottomSheet {

    public static void openChat(int currentAccount, Context context, BulletinFactory bulletinFactory, long dialogId) {
        // No dialog can be built without a context, so the call silently does nothing.
        if (context == null) {
            return;
        }
        // The order here must match the index mapping in the click handler: 0 is spam, 1 is
        // violence, and any other index is other.
        int[] reasons = {R.string.ReportChatSpam, R.string.ReportChatViolence, R.string.ReportChatOther};
        CharSequence[] items = new CharSequence[reasons.length];
        for (int i = 0; i < reasons.length; i++) {
            items[i] = LocaleController.getString(reasons[i]);
        }
        new android.app.AlertDialog.Builder(context)
            .setTitle(LocaleController.getString(R.string.ReportChat))
            .setItems(items, (dialog, which) -> {
                TLRPC.TL_account_reportPeer req = new TLRPC.TL_account_reportPeer();
                req.peer = MessagesController.getInstance(currentAccount).getInputPeer(dialogId);
                // which is the tapped item's index in items, so tapping the second row (which = 1)
                // sends the violence reason.
                req.reason = which == 0 ? new TLRPC.TL_inputReportReasonSpam() : which == 1 ? new TLRPC.TL_inputReportReasonViolence() : new TLRPC.TL_inputReportReasonOther();
                req.message = "";
                // The response arrives off the UI thread, so the bulletin is posted back to it.
                // Errors and false responses show nothing.
                ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                    if (response instanceof TLRPC.TL_boolTrue && bulletinFactory != null) {
                        bulletinFactory.createSimpleBulletin(R.raw.contact_check, LocaleController.getString(R.string.ReportChatSent)).show();
                    }
                }));
            })
            .show();
    }
}

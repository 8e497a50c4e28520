/*
 * Stands in for the first commit's ui/Wallet/GramWalletWidget.java until the wallet-widget issue
 * brings that file into the build (it needs the bottom sheets and the wallet's confirm screens);
 * that issue deletes this file. It holds only what WidgetMedia calls: the Delegate as that file
 * has it, and open(), which shows no sheet and answers the bot as that file does when no wallet
 * becomes ready (a bad request). It lies under stubs/partial/ so that the compiler's exclude of
 * the real file's path leaves it in the build.
 */
package org.telegram.ui.Wallet;

import android.content.Context;

import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

public final class GramWalletWidget {

    public interface Delegate {
        void sendOutcome(TLRPC.WidgetQueryType outcome);

        void rejected();

        void badRequest();

        void failed();
    }

    private GramWalletWidget() {}

    public static void open(Context context, int account, TLRPC.User bot, JSONObject request, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        delegate.badRequest();
    }
}

/*
 * Checks GramWalletWidget's handling of a bot's sendTransaction request, using the shared helpers
 * from PasswordRequestTest. Every Delegate callback is appended to answers, so the order and
 * number of answers can be asserted. A request naming VERA as sender must be answered badRequest
 * with no sheet showing. A request naming the wallet's own address opens a NavBottomSheet; the
 * test waits for its Confirm button, taps it, then checks the outcome and VERA's balance. The
 * wallet is settled after each test because the singleton outlives it.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.Wallet.PasswordRequestTest.find;
import static org.telegram.ui.Wallet.PasswordRequestTest.settleWallet;
import static org.telegram.ui.Wallet.PasswordRequestTest.start;
import static org.telegram.ui.Wallet.PasswordRequestTest.waitUntil;

import android.app.Dialog;
import android.text.TextUtils;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.ServerStandIn;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

import java.util.ArrayList;

/** A bot widget's transaction request: refused when from another wallet, and a confirmed one answered once. */
@RunWith(RobolectricTestRunner.class)
public class GramWalletWidgetTest {

    /**
     * Used both as the transfer recipient and as a sender that is not this wallet.
     */
    private static final String VERA = "UQDXDsst_LQr7F-mhUkmuEU7IZbo-ArnnR7NPjgX4yjnUIg4";

    /** Every answer the bot gets, in order. */
    private final ArrayList<Object> answers = new ArrayList<>();

    /**
     * Records each answer: the outcome object itself, or a string tag for each failure kind.
     */
    private final GramWalletWidget.Delegate delegate = new GramWalletWidget.Delegate() {
        @Override
        public void sendOutcome(TLRPC.WidgetQueryType outcome) {
            answers.add(outcome);
        }

        @Override
        public void rejected() {
            answers.add("rejected");
        }

        @Override
        public void badRequest() {
            answers.add("badRequest");
        }

        @Override
        public void failed() {
            answers.add("failed");
        }
    };

    /**
     * Builds a sendTransaction request valid for 300 s, sending 1 GRAM to VERA; a null sender
     * leaves "from" out.
     */
    private static JSONObject request(String from) throws Exception {
        JSONObject transaction = new JSONObject()
            .put("valid_until", ConnectionsManager.getInstance(0).getCurrentTime() + 300)
            .put("messages", new JSONArray().put(new JSONObject().put("address", VERA).put("amount", "1000000000")));
        // put() changes the transaction object and returns it, so the same object is nested either
        // way.
        return new JSONObject().put("method", "sendTransaction").put("transaction", from != null ? transaction.put("from", from) : transaction);
    }

    @After
    public void settle() {
        settleWallet();
    }

    @Test
    public void requestFromAnotherWalletIsRefusedAndAConfirmedOneAnsweredOnce() throws Exception {
        BaseFragment screen = start();
        GramWallet wallet = GramWallet.getInstance(0);
        wallet.invalidateState();
        waitUntil(wallet::isReady);
        // "pending" tells a finished import apart from one whose callback has not run yet.
        String[] error = {"pending"};
        wallet.importSecretPhrase(GramWalletTest.PHRASE, e -> error[0] = e);
        waitUntil(() -> !"pending".equals(error[0]));
        TLRPC.User bot = ServerStandIn.getInstance().user(ServerStandIn.getInstance().users.get(1004L));
        long before = ServerStandIn.getInstance().wallet.balance(VERA);

        // The sender is not this wallet, so badRequest is already recorded when open returns.
        GramWalletWidget.open(screen.getContext(), 0, bot, request(VERA), null, delegate);
        assertEquals("badRequest", answers.get(0));
        // Passes whether no dialog was ever created or an earlier one is no longer showing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // Clearing makes index 0 the next answer.
        answers.clear();
        GramWalletWidget.open(screen.getContext(), 0, bot, request(wallet.getAddress()), null, delegate);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof NavBottomSheet && sheet.isShowing());
        String confirm = LocaleController.getString(R.string.WalletConfirm);
        // the fee is known and the first taps' guard has passed
        waitUntil(() -> find(sheet.getWindow().getDecorView(), ButtonWithCounterView.class, null) != null
            && buttonNamed(sheet, confirm).isEnabled());
        // Formatting the fee string with an empty amount and trimming it gives the label's prefix,
        // which find matches with startsWith.
        assertTrue(find(sheet.getWindow().getDecorView(), TextView.class, LocaleController.formatString(R.string.WalletFeeAmount, "").trim()) != null);
        buttonNamed(sheet, confirm).performClick();
        waitUntil(() -> !answers.isEmpty());
        TLRPC.TL_widgetQueryTypeSentTransaction sent = (TLRPC.TL_widgetQueryTypeSentTransaction) answers.get(0);
        assertEquals(wallet.getAddress(), sent.wallet.address);
        assertFalse(TextUtils.isEmpty(sent.msg_hash));
        // VERA gains exactly the amount sent.
        assertEquals(before + 1_000_000_000L, ServerStandIn.getInstance().wallet.balance(VERA));

        // the sheet closes on its own, and closing it again answers nothing more
        waitUntil(() -> !sheet.isShowing());
        // A second dismiss must not add a further answer.
        sheet.dismiss();
        assertEquals(1, answers.size());
    }

    /**
     * Returns the first button, in depth-first order, whose text equals the given text exactly, or
     * null if none does.
     */
    private static ButtonWithCounterView buttonNamed(Dialog sheet, String text) {
        ArrayList<ButtonWithCounterView> buttons = new ArrayList<>();
        collect(sheet.getWindow().getDecorView(), buttons);
        for (ButtonWithCounterView button : buttons) {
            if (text.contentEquals(button.getText())) {
                return button;
            }
        }
        return null;
    }

    /**
     * Depth-first walk; it does not look inside a ButtonWithCounterView's own children.
     */
    private static void collect(android.view.View view, ArrayList<ButtonWithCounterView> into) {
        if (view instanceof ButtonWithCounterView) {
            into.add((ButtonWithCounterView) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}

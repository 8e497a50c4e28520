package org.telegram.ui.TON;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.Wallet.PasswordRequestTest.enterPassword;
import static org.telegram.ui.Wallet.PasswordRequestTest.find;
import static org.telegram.ui.Wallet.PasswordRequestTest.settleWallet;
import static org.telegram.ui.Wallet.PasswordRequestTest.start;
import static org.telegram.ui.Wallet.PasswordRequestTest.waitUntil;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stars.StarsController;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.TransactionCell;

import java.util.ArrayList;

/** TON earnings move into the wallet after the password check, and the TON history shows the withdrawal as a wallet row. */
@RunWith(RobolectricTestRunner.class)
public class GramEarningsWithdrawTest {

    @After
    public void settle() {
        settleWallet();
    }

    @Test
    public void withdrawalWithTheRightPasswordReachesTheWalletAndTheHistory() {
        BaseFragment screen = start();
        GramWallet wallet = GramWallet.getInstance(0);
        wallet.invalidateState();
        waitUntil(wallet::isReady);
        long before = wallet.getBalance();

        GramEarningsWithdraw.showAvailable(screen, new ButtonWithCounterView(screen.getContext(), null));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // the seed's user can withdraw 3.5 of their 4.2 TON earned
        assertEquals(LocaleController.formatString(R.string.GramEarningsWithdrawTitle, GramWallet.formatGramsWithUnit(3_500_000_000L)),
            org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        enterPassword("correct horse");

        ArrayList<TL_stars.StarsTransaction> history = StarsController.getTonInstance(0).transactions[0];
        waitUntil(() -> !history.isEmpty() && LaunchActivity.getLastFragment() == screen);
        TL_stars.StarsTransaction row = history.get(0);
        assertTrue(row.peer instanceof TL_stars.TL_starsTransactionPeerFragment);
        assertEquals(-3_500_000_000L, row.amount.amount);
        String sent = LocaleController.formatString(R.string.GramEarningsWithdrawSent, GramWallet.formatGramsWithUnit(3_500_000_000L));
        waitUntil(() -> find(screen.getFragmentView(), TextView.class, sent) != null);
        waitUntil(() -> wallet.getBalance() == before + 3_500_000_000L);

        // the history shows the matched withdrawal as a wallet row, which stays so once remembered
        ArrayList<UItem> items = new ArrayList<>();
        GramEarningsWithdraw.fillHistory(0, 0, history, items, new TransactionCell.SmartWalletAddressFormatter());
        TL_wallet.walletTransaction shown = (TL_wallet.walletTransaction) items.get(0).object;
        assertTrue(shown.peer instanceof TransactionCell.EarningsWithdrawPeer);
        assertEquals(3_500_000_000L, shown.amount);
        assertTrue(!shown.pending);
    }
}

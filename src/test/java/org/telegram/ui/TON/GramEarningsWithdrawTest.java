/*
 * Follows TON earnings from the wallet screen into the wallet. The wallet's earnings notice opens
 * TONIntroActivity; its withdraw button raises a confirmation dialog titled with the withdrawable
 * amount, then the password is entered. The test then expects the sent message, a balance higher
 * by that amount and a settled withdrawal row in the screen's history. Waiting, view lookup,
 * password entry and the after-test wallet step come from PasswordRequestTest's static helpers.
 */
package org.telegram.ui.TON;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.Wallet.PasswordRequestTest.enterPassword;
import static org.telegram.ui.Wallet.PasswordRequestTest.find;
import static org.telegram.ui.Wallet.PasswordRequestTest.settleWallet;
import static org.telegram.ui.Wallet.PasswordRequestTest.waitUntil;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.TransactionCell;
import org.telegram.ui.Wallet.WalletActivity;

/** The wallet's earnings notice opens the earnings screen, whose withdrawal moves TON earnings into the wallet after the password check and shows in its history. */
@RunWith(RobolectricTestRunner.class)
public class GramEarningsWithdrawTest {

    /**
     * Runs after every test, passed or failed.
     */
    @After
    public void settle() {
        settleWallet();
    }

    @Test
    public void earningsNoticeOpensTheScreenWhoseWithdrawalReachesTheWalletAndTheHistory() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        GramWallet wallet = GramWallet.getInstance(0);
        // The state is invalidated and awaited so before is read from fresh wallet data.
        wallet.invalidateState();
        waitUntil(wallet::isReady);
        long before = wallet.getBalance();
        WalletActivity walletScreen = new WalletActivity();
        activity.presentFragment(walletScreen);

        // the seed's user has earned 4.2 TON, of which 3.5 can be withdrawn
        String notice = LocaleController.formatString(R.string.WalletGramEarningsBalance, "\uFFFC " + GramWallet.formatGrams(4_200_000_000L));
        // The notice must both exist and be shown; its parent row takes the click.
        waitUntil(() -> find(walletScreen.getFragmentView(), TextView.class, notice) != null && find(walletScreen.getFragmentView(), TextView.class, notice).isShown());
        TextView noticeText = find(walletScreen.getFragmentView(), TextView.class, notice);
        ((View) noticeText.getParent()).performClick();
        assertTrue(LaunchActivity.getLastFragment() instanceof TONIntroActivity);
        BaseFragment screen = LaunchActivity.getLastFragment();

        String withdraw = LocaleController.getString(R.string.GramEarningsWithdrawButton);
        // The first ButtonWithCounterView, found by type alone.
        waitUntil(() -> find(screen.getFragmentView(), ButtonWithCounterView.class, null) != null);
        find(screen.getFragmentView(), ButtonWithCounterView.class, null).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The title carries the withdrawable 3.5 TON, not the 4.2 total.
        assertEquals(LocaleController.formatString(R.string.GramEarningsWithdrawTitle, GramWallet.formatGramsWithUnit(3_500_000_000L)),
            org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        enterPassword("correct horse");

        String sent = LocaleController.formatString(R.string.GramEarningsWithdrawSent, GramWallet.formatGramsWithUnit(3_500_000_000L));
        // Done once the screen is back on top with the sent message and the balance has grown by
        // exactly 3_500_000_000.
        waitUntil(() -> LaunchActivity.getLastFragment() == screen && find(screen.getFragmentView(), TextView.class, sent) != null);
        waitUntil(() -> wallet.getBalance() == before + 3_500_000_000L);

        // the earnings screen's history shows the matched withdrawal as a wallet row
        UniversalRecyclerView list = find(screen.getFragmentView(), UniversalRecyclerView.class, null);
        // A one-element array lets the lambda hand out the first wallet transaction found among
        // the list's items.
        TL_wallet.walletTransaction[] shown = new TL_wallet.walletTransaction[1];
        waitUntil(() -> {
            for (int i = 0; i < list.adapter.getItemCount(); i++) {
                if (list.adapter.getItem(i).object instanceof TL_wallet.walletTransaction) {
                    shown[0] = (TL_wallet.walletTransaction) list.adapter.getItem(i).object;
                    return true;
                }
            }
            return false;
        });
        // The row is the withdrawal: its peer marks earnings, the amount matches and it is no
        // longer pending; the button has returned to its withdraw label.
        assertTrue(shown[0].peer instanceof TransactionCell.EarningsWithdrawPeer);
        assertEquals(3_500_000_000L, shown[0].amount);
        assertTrue(!shown[0].pending);
        assertEquals(withdraw, find(screen.getFragmentView(), ButtonWithCounterView.class, null).getText().toString());
    }
}

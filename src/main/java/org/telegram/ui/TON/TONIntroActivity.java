/*
 * Shows the account's TON balance, a withdraw button and the TON transaction history as a list of
 * UItems. On creation it subscribes to star balance and transaction notifications and invalidates
 * the TON StarsController's transactions. Any such notification rebuilds the list, and fillItems
 * reads the balance and transactions from that controller each time. The observers are removed
 * again when the fragment is destroyed.
 */
package org.telegram.ui.TON;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Stars.StarsController;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.TransactionCell;

import java.util.ArrayList;

/** The account's TON earnings: the balance earned in TON, its withdrawal to the wallet and its history. */
public class TONIntroActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    private final TransactionCell.SmartWalletAddressFormatter formatter = new TransactionCell.SmartWalletAddressFormatter();
    private FrameLayout withdrawContainer;

    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.starBalanceUpdated);
        getNotificationCenter().addObserver(this, NotificationCenter.starTransactionsLoaded);
        StarsController.getTonInstance(currentAccount).invalidateTransactions(true);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.starBalanceUpdated);
        getNotificationCenter().removeObserver(this, NotificationCenter.starTransactionsLoaded);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        ButtonWithCounterView withdrawButton = new ButtonWithCounterView(context, getResourceProvider());
        withdrawButton.setText(LocaleController.getString(R.string.GramEarningsWithdrawButton), false);
        withdrawButton.setOnClickListener(v -> GramEarningsWithdraw.showAvailable(this, withdrawButton));
        withdrawContainer = new FrameLayout(context);
        // The button sits in a frame with 16dp side and 8dp vertical margins, and the frame, not
        // the button, becomes the list item.
        withdrawContainer.addView(withdrawButton, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.FILL_HORIZONTAL, 16, 8, 16, 8));
        // withdrawContainer must exist before the list is filled, since fillItems adds it as a
        // custom item.
        return super.createView(context);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // The notification id is not checked, so a balance update and a transactions load both
        // rebuild every item; the guard skips notifications that come while there is no list or
        // adapter.
        if (listView != null && listView.adapter != null) {
            listView.adapter.update(true);
        }
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.TonEarningsTitle);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        StarsController controller = StarsController.getTonInstance(currentAccount);
        items.add(UItem.asHeader(LocaleController.getString(R.string.TonEarningsBalance)));
        // The balance row reads the controller's amount formatted as grams with its unit.
        items.add(UItem.asShadow(GramWallet.formatGramsWithUnit(controller.getBalance().amount)));
        items.add(UItem.asCustom(withdrawContainer));
        items.add(UItem.asShadow(LocaleController.getString(R.string.TonEarningsInfo)));
        // History rows are appended after this index, and the header is inserted at it only if at
        // least one row was added, so an empty history shows no header.
        int historyStart = items.size();
        GramEarningsWithdraw.fillHistory(currentAccount, 0, controller.transactions[0], items, formatter);
        if (items.size() > historyStart) {
            items.add(historyStart, UItem.asHeader(LocaleController.getString(R.string.WalletTransactions)));
        }
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }
}

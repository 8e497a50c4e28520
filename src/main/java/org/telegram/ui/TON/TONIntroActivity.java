package org.telegram.ui.TON;

import android.view.View;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Stars.StarsController;
import org.telegram.ui.Wallet.GramWallet;

import java.util.ArrayList;

/** The account's TON earnings: the balance earned in TON that can be moved to the wallet. */
public class TONIntroActivity extends UniversalFragment {

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.TonEarningsTitle);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        items.add(UItem.asHeader(LocaleController.getString(R.string.TonEarningsBalance)));
        items.add(UItem.asShadow(GramWallet.formatGramsWithUnit(StarsController.getTonInstance(currentAccount).getBalance().amount)));
        items.add(UItem.asShadow(LocaleController.getString(R.string.TonEarningsInfo)));
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }
}

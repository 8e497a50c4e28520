package org.telegram.ui.Stars;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.utils.tlutils.AmountUtils;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Wallet.GramWallet;

/** A pill over a sheet that shows the account's balance in the currency, e.g. "Balance: 12.5 GRAM". */
public class BalanceCloud extends TextView {

    private final int currentAccount;
    private final AmountUtils.Currency currency;

    public BalanceCloud(Context context, int currentAccount, AmountUtils.Currency currency, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.currentAccount = currentAccount;
        this.currency = currency;
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        setGravity(Gravity.CENTER);
        setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(6), AndroidUtilities.dp(12), AndroidUtilities.dp(6));
        setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)));
    }

    /** Shows the wallet's balance (TON). */
    public void setWalletBalance() {
        long nanos = GramWallet.getInstance(currentAccount).getBalance();
        // StarsBalance is the bare label, as the profile's balance pill shows it.
        setText(LocaleController.getString(R.string.StarsBalance) + ": " + LocaleController.formatString(R.string.GiftOnchainGramAmount, AmountUtils.Amount.fromNano(nanos, currency).asFormatString()));
    }
}

/*
 * Runnable that keeps eight values given to its constructor and, when run, passes them in the same
 * order to WalletActivity._lambda$createTransactionSheetContent$59.
 */
package org.telegram.ui.Wallet;

import android.widget.TextView;

import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;

public final class WalletActivity$$ExternalSyntheticLambda50 implements Runnable {
    public final Runnable[] f$0;
    public final TextView[] f$1;
    public final int f$2;
    public final Theme.ResourcesProvider f$3;
    public final TL_wallet.walletTransaction f$4;
    public final String[] f$5;
    public final boolean[] f$6;
    public final byte[] f$7;

    /**
     * Fields are assigned one to one from the arguments. The arrays are kept by reference, so
     * changes made to their elements later are seen when run is called.
     */
    public WalletActivity$$ExternalSyntheticLambda50(Runnable[] runnableArr, TextView[] textViewArr, int i, Theme.ResourcesProvider resourcesProvider, TL_wallet.walletTransaction walletTransaction, String[] strArr, boolean[] zArr, byte[] bArr) {
        this.f$0 = runnableArr;
        this.f$1 = textViewArr;
        this.f$2 = i;
        this.f$3 = resourcesProvider;
        this.f$4 = walletTransaction;
        this.f$5 = strArr;
        this.f$6 = zArr;
        this.f$7 = bArr;
    }

    /**
     * Each call forwards the same stored values and nothing is cleared, so it can run more than
     * once.
     */
    @Override
    public final void run() {
        WalletActivity._lambda$createTransactionSheetContent$59(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}

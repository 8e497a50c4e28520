/*
 * Collects and checks a recipient address. It then either passes the address to the amount screen
 * or, with a collectible set, builds a draft and opens the transaction sheet directly. Validation
 * errors are kept in error and shown under the address field by rebuilding the list. getTitle and
 * fillItems read collectible, so setCollectible affects only what is built after it is called.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

import java.util.ArrayList;

/**
 * The first step of a send: the user types the recipient's address and goes on to the amount.
 * With a collectible set, the collectible itself is the thing sent.
 */
public class WalletSendSelectSender extends UniversalFragment {

    private static final int BUTTON_CONTINUE = 1;

    private TL_wallet.nftItem collectible;
    private EditText addressEdit;
    private String error;

    public void setCollectible(TL_wallet.nftItem collectible) {
        this.collectible = collectible;
    }

    @Override
    public View createView(Context context) {
        addressEdit = new EditText(context);
        addressEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        addressEdit.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        addressEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        addressEdit.setHint(LocaleController.getString(R.string.WalletAddress));
        addressEdit.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(12), AndroidUtilities.dp(21), AndroidUtilities.dp(12));
        return super.createView(context);
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(collectible != null ? R.string.WalletTransfer : R.string.WalletSendMoney);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        if (collectible != null) {
            items.add(UItem.asHeader(LocaleController.getString(R.string.WalletCollectible)));
            items.add(UItem.asShadow(collectible.name));
        }
        items.add(UItem.asHeader(LocaleController.getString(R.string.WalletRecipient)));
        items.add(UItem.asCustom(addressEdit));
        items.add(UItem.asShadow(error != null ? error : LocaleController.getString(R.string.WalletRecipientInfo)));
        items.add(UItem.asButton(BUTTON_CONTINUE, LocaleController.getString(R.string.WalletContinue)));
    }

    /** A TON address in its user-friendly form: 48 characters of base64url. */
    static boolean isValidAddress(String address) {
        // Exactly 48 characters drawn from letters, digits, "_", "-", "+" and "/", so both base64
        // alphabets pass; "=" does not, and null gives false.
        return address != null && address.matches("[A-Za-z0-9_\\-+/]{48}");
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id != BUTTON_CONTINUE) {
            return;
        }
        // Surrounding whitespace is trimmed, and the trimmed text is both checked and sent on.
        String address = addressEdit.getText().toString().trim();
        if (!isValidAddress(address)) {
            error = LocaleController.getString(R.string.WalletInvalidAddress);
            listView.adapter.update(false);
            return;
        }
        error = null;
        listView.adapter.update(false);
        // A plain gram send goes on to the amount step with this address.
        if (collectible == null) {
            presentFragment(new WalletSendEnterAmount(address));
            return;
        }
        // A collectible send skips the amount screen: the draft carries the item, and send gets 0
        // nanos together with the item.
        TL_wallet.walletTransaction draft = new TL_wallet.walletTransaction();
        draft.nft = collectible;
        draft.peer = new TL_wallet.walletTransactionPeerAddress();
        draft.peer.address = address;
        WalletActivity.openTransactionSheet(getContext(), currentAccount, draft, (comment, encrypted, done) -> WalletSendEnterAmount.send(currentAccount, address, 0, comment, collectible, err -> {
            done.run(err);
            if (err == null) {
                // land also finishes this screen, since it closes every WalletSendSelectSender
                // above the wallet screen.
                WalletSendEnterAmount.land(this, draft);
            }
        }), null, null, null, getResourceProvider());
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }
}

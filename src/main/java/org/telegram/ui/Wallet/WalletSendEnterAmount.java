/*
 * Handles the amount step of a send and holds two static helpers that the collectible path reuses.
 * onClick checks the typed amount with parseNanos against the balance and the address, and shows
 * any problem by setting error and rebuilding the list. On success it builds a draft and opens the
 * transaction sheet. The sheet's confirm callback calls send, which gets the secret phrase, has
 * the wallet's engine prepare the transfer, posts it, and reports null or an error string. After a
 * successful send, land finishes the send screens above the wallet screen and hands that screen
 * the draft.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.LaunchActivity;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Sends grams to one recipient: the user types the amount, the wallet's send sheet takes the
 * comment and confirms, and the signed transfer goes to the network. Back on the wallet screen the
 * history lands on the new transfer.
 */
public class WalletSendEnterAmount extends UniversalFragment {

    private static final int BUTTON_CONTINUE = 1;

    /**
     * Each constructor sets one of user and address and leaves the other null.
     */
    private final TLRPC.User user;
    private final String address;
    private String domain;
    private EditText amountEdit;
    private WalletRecipientView recipientView;
    private String error;

    public WalletSendEnterAmount(TLRPC.User user) {
        this.user = user;
        this.address = null;
    }

    public WalletSendEnterAmount(String address) {
        this.user = null;
        this.address = address;
    }

    /**
     * Returns this so it can be chained after the constructor; the domain is shown above the
     * address chips and copied into the draft.
     */
    public WalletSendEnterAmount setRecipientDomain(String domain) {
        this.domain = domain;
        return this;
    }

    @Override
    public View createView(Context context) {
        amountEdit = new EditText(context);
        amountEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        amountEdit.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        amountEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountEdit.setHint("0");
        amountEdit.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(12), AndroidUtilities.dp(21), AndroidUtilities.dp(12));
        // The first action opens the chat with user.id; the second shows the bulletin confirming
        // an address copy.
        recipientView = new WalletRecipientView(context, getResourceProvider(), () -> presentFragment(ChatActivity.of(user.id)),
            () -> BulletinFactory.of(this).createSimpleBulletin(R.raw.copy, LocaleController.getString(R.string.WalletAddressCopiedBulletin)).show());
        recipientView.setRecipient(user, address);
        return super.createView(context);
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.WalletSendMoney);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        items.add(UItem.asHeader(LocaleController.getString(R.string.WalletRecipient)));
        items.add(UItem.asCustom(recipientView));
        // Only a recipient given by address shows the address as chips, with the domain on the
        // line above when one is set.
        if (address != null) {
            // The formatter is given this single address and closed with done before format is
            // asked for it.
            TransactionCell.SmartWalletAddressFormatter formatter = new TransactionCell.SmartWalletAddressFormatter();
            formatter.add(address);
            formatter.done();
            CharSequence chips = WalletAddressChipsSpan.of(address, formatter.format(address), getResourceProvider());
            items.add(UItem.asShadow(TextUtils.isEmpty(domain) ? chips : TextUtils.concat(domain, "\n", chips)));
        }
        items.add(UItem.asHeader(LocaleController.getString(R.string.WalletSendAmountTitle)));
        items.add(UItem.asCustom(amountEdit));
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        // A pending error replaces the balance line until a valid continue clears it.
        items.add(UItem.asShadow(error != null ? error : LocaleController.formatString(R.string.WalletBalanceInfo, GramWallet.formatGramsWithUnit(wallet.getBalance()))));
        items.add(UItem.asButton(BUTTON_CONTINUE, LocaleController.getString(R.string.WalletContinue)));
    }

    /** The typed amount in nanograms, or -1 when it is not a positive number of grams. */
    static long parseNanos(String text) {
        try {
            // Commas count as decimal points, so "1,5" and "1.5" parse alike; an empty or
            // non-numeric text throws NumberFormatException, which gives -1.
            BigDecimal grams = new BigDecimal(text.trim().replace(',', '.'));
            // Shifting the point by 9 turns grams into nanograms exactly, so 1.5 gives 1500000000.
            // More than nine decimals, or a value past the long range, makes longValueExact throw
            // ArithmeticException, which gives -1.
            long nanos = grams.movePointRight(9).longValueExact();
            // Zero and negative amounts also give -1.
            return nanos > 0 ? nanos : -1;
        } catch (ArithmeticException | NumberFormatException e) {
            return -1;
        }
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id != BUTTON_CONTINUE) {
            return;
        }
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        long nanos = parseNanos(amountEdit.getText().toString());
        if (nanos <= 0) {
            showError(LocaleController.getString(R.string.WalletEnterAmount));
            return;
        }
        if (nanos > wallet.getBalance()) {
            showError(LocaleController.getString(R.string.WalletNotEnoughGram));
            return;
        }
        // A recipient built from a user has no address, so that path stops here once the amount
        // checks pass.
        if (address == null) {
            showError(LocaleController.getString(R.string.WalletUserHasNoAddress));
            return;
        }
        // A valid continue clears any old error line before the sheet opens.
        error = null;
        listView.adapter.update(false);

        TL_wallet.walletTransaction draft = new TL_wallet.walletTransaction();
        // The draft stores the amount negated; for example, 1.5 grams becomes -1500000000.
        draft.amount = -nanos;
        draft.date = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
        draft.peer = new TL_wallet.walletTransactionPeerAddress();
        draft.peer.address = address;
        draft.peer.domain = domain;
        // The sheet supplies the comment and its own done callback. The result of send goes to
        // done first, and only a null result then lands back on the wallet screen.
        WalletActivity.openTransactionSheet(getContext(), currentAccount, draft, (comment, encrypted, done) -> send(currentAccount, address, nanos, comment, null, err -> {
            done.run(err);
            if (err == null) {
                land(this, draft);
            }
        }), null, null, null, getResourceProvider());
    }

    private void showError(String text) {
        error = text;
        listView.adapter.update(false);
    }

    /**
     * Signs a transfer of the grams (or, with nft, of that collectible) with the phrase kept on
     * this device and sends it; done gets null once the network took it, or the error.
     */
    static void send(int account, String address, long nanos, String comment, TL_wallet.nftItem nft, Utilities.Callback<String> done) {
        GramWallet wallet = GramWallet.getInstance(account);
        // The phrase arrives asynchronously; without one, the caller gets err, or NO_LOCAL_BACKUP
        // when err is null too.
        wallet.getSecretPhrase(false, false, (phrase, err) -> {
            if (phrase == null) {
                done.run(err != null ? err : "NO_LOCAL_BACKUP");
                return;
            }
            // The finally closes the phrase as soon as prepareTransfer returns or throws, whether
            // or not its callback has run by then.
            try {
                wallet.tonConnectEngine().prepareTransfer(phrase, GramWallet.message(address, nanos, comment, false, nft), (transfer, failure) -> {
                    if (transfer == null) {
                        done.run(failure != null ? failure : "TRANSFER_INVALID");
                        return;
                    }
                    // The response callback runs on the UI thread through runOnUIThread.
                    ConnectionsManager.getInstance(account).sendRequestTyped(transfer, AndroidUtilities::runOnUIThread, (response, error) -> {
                        boolean sent = false;
                        if (response != null) {
                            // The send counts as done only if a sent-transaction update appears,
                            // either as the single update or in the updates list.
                            sent = response.update instanceof TL_update.TL_updateSentWalletTransaction;
                            for (TLRPC.Update update : response.updates) {
                                sent |= update instanceof TL_update.TL_updateSentWalletTransaction;
                            }
                            // Every non-null response also has its updates processed by
                            // MessagesController on the stage queue.
                            Utilities.stageQueue.postRunnable(() -> MessagesController.getInstance(account).processUpdates(response, false));
                        }
                        // Since && binds tighter than ||, the wallet state is refreshed either on
                        // a WALLET_KEY_MISMATCH error or on any successful send.
                        if (error != null && "WALLET_KEY_MISMATCH".equals(error.text) || sent) {
                            wallet.invalidateState();
                        }
                        // A sent collectible also marks the collectibles list as out of date.
                        if (sent && nft != null) {
                            wallet.getCollectibles().invalidate();
                        }
                        // done gets null on success; otherwise it gets the error text, or
                        // SEND_FAILED when there was neither a sent update nor an error.
                        done.run(sent ? null : error != null ? error.text : "SEND_FAILED");
                    });
                });
            } finally {
                phrase.close();
            }
        });
    }

    /** Closes the send screens down to the wallet screen, whose history then shows the new transfer. */
    static void land(BaseFragment from, TL_wallet.walletTransaction draft) {
        // A fragment with no activity, for example one already detached, makes this do nothing.
        LaunchActivity activity = (LaunchActivity) from.getParentActivity();
        if (activity == null) {
            return;
        }
        ArrayList<BaseFragment> stack = activity.getFragmentStack();
        // Walks the stack from the top down and finishes every send step until the first
        // WalletActivity, which receives the draft. Fragments of other types in between stay, and
        // with no WalletActivity every send step in the stack is finished.
        for (int i = stack.size() - 1; i >= 0; i--) {
            BaseFragment fragment = stack.get(i);
            if (fragment instanceof WalletActivity) {
                ((WalletActivity) fragment).prepareSendLanding(draft);
                break;
            }
            if (fragment instanceof WalletSendEnterAmount || fragment instanceof WalletSendSelectSender) {
                fragment.finishFragment();
            }
        }
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }
}

/*
 * Builds a bottom sheet for an on-chain gift action. The caller fills its texts, rows, note,
 * callbacks and extras through chained setters before showing it. Tapping confirm runs confirm(),
 * which ignores the tap while loading or without a message, closes the sheet once the deadline has
 * passed, checks the balance, and sets the button loading. It then sends either the set message or
 * the one beforeSend hands back. send() passes that message to the account's wallet and routes the
 * wallet's error, result and broadcast lambdas to the caller's hooks. estimateFee and checkBalance
 * are static, so they work without a sheet.
 */
package org.telegram.ui.Gifts;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.TableView;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Wallet.GramWallet;

/**
 * The sheet that shows an on-chain gift action (a purchase, a listing, a price change, a delisting)
 * with its rows, and on confirmation signs and sends its prepared wallet message: the balance is
 * checked against the message's amount first, and a beforeSend step may swap in a fresh message.
 */
public class OnchainGiftConfirmSheet extends BottomSheet {

    /**
     * Public so the caller can add the action's rows after construction; the sheet itself adds
     * none.
     */
    public final TableView tableView;
    private final TextView titleView, textView, noteView;
    private final ButtonWithCounterView button;
    private final TL_stars.StarGift gift;
    /**
     * While this is null the confirm button does nothing. It is also the message whose amount the
     * balance check uses, even when beforeSend later hands back a different one to send.
     */
    private GramWallet.PreparedMessage message;
    /**
     * A string resource id that checkBalance passes to LocaleController; it stays 0 unless
     * setNotEnoughText is called.
     */
    private int notEnoughText;
    private Runnable onSent;
    private Utilities.Callback<Boolean> onResult;
    private Utilities.Callback<String> onError;
    /**
     * Receives a callback through which it hands back the message to send; handing back null ends
     * the attempt and takes the button out of loading.
     */
    private Utilities.Callback<Utilities.Callback<GramWallet.PreparedMessage>> beforeSend;
    private Runnable onBroadcast;
    private final LinearLayout layout;
    /**
     * Compared with the connection's current time in confirm(); any value of 0 or less, the
     * default included, turns the check off.
     */
    private int deadline;
    private Runnable onDeadline;

    public OnchainGiftConfirmSheet(Context context, int currentAccount, TL_stars.StarGift gift, Theme.ResourcesProvider resourcesProvider) {
        super(context, false, resourcesProvider);
        // Stored in the BottomSheet's own field; confirm, send and the balance check all read it
        // from there.
        this.currentAccount = currentAccount;
        this.gift = gift;
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(20), AndroidUtilities.dp(16), AndroidUtilities.dp(12));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        layout.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        layout.addView(textView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 8, 0, 16));

        tableView = new TableView(context, resourcesProvider);
        layout.addView(tableView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        noteView = new TextView(context);
        noteView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        noteView.setGravity(Gravity.CENTER);
        noteView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        noteView.setVisibility(android.view.View.GONE);
        layout.addView(noteView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 0));

        // The button's loading state doubles as the guard against a second send, because confirm()
        // returns early while it is set.
        button = new ButtonWithCounterView(context, resourcesProvider).setRound();
        button.setOnClickListener(v -> confirm());
        layout.addView(button, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 0, 16, 0, 0));
        setCustomView(layout);
    }

    public OnchainGiftConfirmSheet setTexts(CharSequence title, CharSequence text) {
        titleView.setText(title);
        textView.setText(text);
        return this;
    }

    public OnchainGiftConfirmSheet setConfirmText(CharSequence text) {
        button.setText(text, false);
        return this;
    }

    /** The text of the not-enough alert when the wallet can't pay the message. */
    public OnchainGiftConfirmSheet setNotEnoughText(int res) {
        notEnoughText = res;
        return this;
    }

    public OnchainGiftConfirmSheet setNote(CharSequence note) {
        noteView.setText(note);
        // A null or empty note hides the line so it takes no space in the layout.
        noteView.setVisibility(TextUtils.isEmpty(note) ? android.view.View.GONE : android.view.View.VISIBLE);
        return this;
    }

    /**
     * Replaces any earlier message; the next confirm uses this one for the balance check.
     */
    public OnchainGiftConfirmSheet setMessage(GramWallet.PreparedMessage message) {
        this.message = message;
        return this;
    }

    /** sent: the network took the message (the sheet is closed then); result: its outcome; errorCode: a failure before that. */
    public OnchainGiftConfirmSheet setCallbacks(Runnable sent, Utilities.Callback<Boolean> result, Utilities.Callback<String> errorCode) {
        onSent = sent;
        onResult = result;
        onError = errorCode;
        return this;
    }

    /** Runs before the send: it hands the message to send, or null to send nothing. */
    public OnchainGiftConfirmSheet setBeforeSend(Utilities.Callback<Utilities.Callback<GramWallet.PreparedMessage>> beforeSend) {
        this.beforeSend = beforeSend;
        return this;
    }

    /** Runs once the message is broadcast, before the sent callback. */
    public OnchainGiftConfirmSheet setOnBroadcast(Runnable onBroadcast) {
        this.onBroadcast = onBroadcast;
        return this;
    }

    /** A close button at the sheet's top. */
    public OnchainGiftConfirmSheet showCloseButton() {
        android.widget.ImageView close = new android.widget.ImageView(getContext());
        close.setImageResource(org.telegram.messenger.R.drawable.ic_close_white);
        close.setColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        close.setOnClickListener(v -> dismiss());
        // Index 0 puts the close button above the title; closing this way runs none of the sheet's
        // callbacks.
        layout.addView(close, 0, LayoutHelper.createLinear(32, 32, Gravity.RIGHT));
        return this;
    }

    /** A second, plain button under the confirm button. */
    public OnchainGiftConfirmSheet setNegativeAction(CharSequence text, Runnable action) {
        TextView negative = new TextView(getContext());
        negative.setText(text);
        negative.setGravity(Gravity.CENTER);
        negative.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        negative.setTextColor(Theme.getColor(Theme.key_text_RedBold, resourcesProvider));
        // The action runs as given; the sheet stays open unless the action closes it.
        negative.setOnClickListener(v -> action.run());
        // Appended after whatever views the layout holds at call time, so it lands below the
        // confirm button and any note.
        layout.addView(negative, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44, 0, 4, 0, 0));
        return this;
    }

    /** After this unix time the message is not sent: onPassed runs instead and the sheet closes. */
    public OnchainGiftConfirmSheet setDeadline(int unixTime, Runnable onPassed) {
        deadline = unixTime;
        onDeadline = onPassed;
        return this;
    }

    public BulletinFactory getBulletinFactory() {
        // Bulletins go to the top bulletin container when the sheet has one, else to its main
        // container.
        return BulletinFactory.of(topBulletinContainer != null ? topBulletinContainer : container, resourcesProvider);
    }

    public TL_stars.StarGift getGift() {
        return gift;
    }

    private void confirm() {
        // A tap while a send is in flight, or before setMessage, is ignored.
        if (button.isLoading() || message == null) {
            return;
        }
        // Example: with deadline 1000 and current time 1000 the sheet closes and onDeadline runs,
        // and nothing is checked or sent.
        if (deadline > 0 && org.telegram.tgnet.ConnectionsManager.getInstance(currentAccount).getCurrentTime() >= deadline) {
            // Dismissed before onDeadline runs, so the hook sees the sheet already closed.
            dismiss();
            if (onDeadline != null) {
                onDeadline.run();
            }
            return;
        }
        // On a shortfall checkBalance has already shown the alert, and the button never enters
        // loading, so the user can tap again.
        if (!checkBalance(getContext(), currentAccount, resourcesProvider, getBulletinFactory(), message.amount, notEnoughText)) {
            return;
        }
        // Set before beforeSend runs so that taps are ignored until an error, a cancel or the
        // dismiss ends the attempt.
        button.setLoading(true);
        if (beforeSend != null) {
            beforeSend.run(fresh -> {
                // A null message cancels: only the loading state is reset, none of the sheet's
                // callbacks run and the sheet stays open.
                if (fresh == null) {
                    button.setLoading(false);
                    return;
                }
                send(fresh);
            });
        } else {
            send(message);
        }
    }

    /**
     * Of the three lambdas, the error one resets loading and reports the code, the result one
     * passes the outcome on, and the last, with no argument, closes the sheet and runs the
     * broadcast and sent hooks.
     */
    private void send(GramWallet.PreparedMessage prepared) {
        GramWallet.getInstance(currentAccount).sendPreparedMessage(prepared, error -> {
            // Only the error path resets loading, so the user can retry; on success the sheet is
            // dismissed instead.
            button.setLoading(false);
            if (onError != null) {
                onError.run(error);
            }
        }, result -> {
            if (onResult != null) {
                onResult.run(result);
            }
        }, () -> {
            // Dismissed first, so both hooks run with the sheet already closed, onBroadcast before
            // onSent.
            dismiss();
            if (onBroadcast != null) {
                onBroadcast.run();
            }
            if (onSent != null) {
                onSent.run();
            }
        });
    }

    /** The network's fee for sending the message from this wallet (0 when it can't be told). */
    public static void estimateFee(int currentAccount, GramWallet.PreparedMessage message, Utilities.Callback<Long> callback) {
        // The request carries the prepared message's inner messages, copied into the request's own
        // list.
        org.telegram.tgnet.tl.TL_wallet.emulateTransfer req = new org.telegram.tgnet.tl.TL_wallet.emulateTransfer();
        req.messages.addAll(message.messages);
        // The reply is handled on the UI thread. Any reply that is not a walletTransaction, an
        // error included, gives 0, so a 0 fee can mean either no fee or no estimate.
        org.telegram.tgnet.ConnectionsManager.getInstance(currentAccount).sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() ->
                callback.run(res instanceof org.telegram.tgnet.tl.TL_wallet.walletTransaction ? ((org.telegram.tgnet.tl.TL_wallet.walletTransaction) res).fee : 0L)));
    }

    /** Whether the wallet holds the amount (nanotons); if not, shows the not-enough alert with the text. */
    public static boolean checkBalance(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider, BulletinFactory bulletinFactory, long amount, int notEnoughText) {
        // An equal amount passes: with balance 5 and amount 5 this returns true; with amount 6 it
        // shows the alert and returns false.
        if (GramWallet.getInstance(currentAccount).getBalance() >= amount) {
            return true;
        }
        // The resource text goes through replaceTags before OnchainGiftSale shows it in the
        // not-enough alert.
        OnchainGiftSale.showNotEnough(context, currentAccount, resourcesProvider, bulletinFactory, AndroidUtilities.replaceTags(LocaleController.getString(notEnoughText)));
        return false;
    }
}

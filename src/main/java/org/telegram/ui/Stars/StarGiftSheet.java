/*
 * Builds a bottom sheet whose vertical layout set() fills in order: the gift's title and number, a
 * tappable link, an optional details table, optional toggle buttons, and an OK button. The details
 * table is fed by a wallet transaction and collectible, and the toggle buttons are driven by two
 * delegates. The setters only store fields that set() reads while building, so they must be called
 * before set(). Each toggle button calls its delegate and then reads the state back to relabel
 * itself. getRarityName turns a permille rarity into a percentage string.
 */
package org.telegram.ui.Stars;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.TableView;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Wallet.GramWallet;

/**
 * A unique gift's sheet: its name and number, its link, and, opened from the wallet, the transfer
 * it came with or the options to use it on the wallet's card.
 */
public class StarGiftSheet extends BottomSheet {

    /** Whether the gift's colours may tint the wallet card, and whether they do. */
    public interface WalletColorDelegate {
        /**
         * Checked once when set() builds the sheet; false leaves the colour button out.
         */
        boolean isAllowed();

        /**
         * Read to choose the button label, both when building and again after each toggle.
         */
        boolean isApplied();

        /**
         * Called on each tap; the button then asks isApplied() for the new label.
         */
        void toggle();
    }

    /** Whether the gift is placed on the wallet card. */
    public interface WalletCardDelegate {
        /**
         * Read for the label before and after each toggle, like isApplied().
         */
        boolean isOnCard();

        void toggle();
    }

    private final int currentAccount;
    private final Theme.ResourcesProvider resourcesProvider;
    private final LinearLayout layout;
    /**
     * These four fields are read only inside set(), so changing them afterwards shows nothing
     * until set() runs again.
     */
    private TL_wallet.walletTransaction walletTransaction;
    private TL_wallet.nftItem walletCollectible;
    private WalletColorDelegate colorDelegate;
    private WalletCardDelegate cardDelegate;

    /**
     * The layout becomes the sheet's custom view; it stays empty until set() fills it.
     */
    public StarGiftSheet(Context context, int currentAccount, long dialogId, Theme.ResourcesProvider resourcesProvider) {
        super(context, false, resourcesProvider);
        this.currentAccount = currentAccount;
        this.resourcesProvider = resourcesProvider;
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(20), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        setCustomView(layout);
    }

    /**
     * Returns this so the wallet setters can be chained before set().
     */
    public StarGiftSheet setWalletTransaction(TL_wallet.walletTransaction transaction) {
        walletTransaction = transaction;
        return this;
    }

    public StarGiftSheet setWalletCollectible(TL_wallet.nftItem collectible) {
        walletCollectible = collectible;
        return this;
    }

    public void setWalletColorDelegate(WalletColorDelegate delegate) {
        colorDelegate = delegate;
    }

    public void setWalletCardDelegate(WalletCardDelegate delegate) {
        cardDelegate = delegate;
    }

    /**
     * Only builds the view; callers add it to the layout themselves.
     */
    private TextView text(CharSequence value, int sizeDp, int colorKey) {
        TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        textView.setTextColor(Theme.getColor(colorKey, resourcesProvider));
        textView.setGravity(Gravity.CENTER);
        textView.setText(value);
        return textView;
    }

    /**
     * Unlike text(), the button adds itself to the layout at full width and 44dp high with an 8dp
     * top margin. Buttons therefore appear in the order they are created.
     */
    private ButtonWithCounterView button(CharSequence label, Runnable onClick) {
        ButtonWithCounterView button = new ButtonWithCounterView(getContext(), resourcesProvider).setRound();
        button.setText(label);
        button.setOnClickListener(v -> onClick.run());
        layout.addView(button, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44, 0, 8, 0, 0));
        return button;
    }

    /** Fills the sheet for the gift; whenClosed runs once it is dismissed. */
    public StarGiftSheet set(String slug, TL_stars.TL_starGiftUnique gift, Runnable whenClosed) {
        // Clearing first lets set() run again without duplicating rows.
        layout.removeAllViews();
        TextView title = text(gift.title + " #" + gift.num, 20, Theme.key_windowBackgroundWhiteBlackText);
        title.setTypeface(AndroidUtilities.bold());
        layout.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        String link = MessagesController.getInstance(currentAccount).linkPrefix + "/nft/" + slug;
        TextView linkView = text(link, 14, Theme.key_windowBackgroundWhiteBlueText);
        linkView.setOnClickListener(v -> AndroidUtilities.addToClipboard("https://" + link));
        layout.addView(linkView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 6, 0, 12));

        TableView table = new TableView(getContext(), resourcesProvider);
        // The rows come only from the fields present: the direction always, the address only when
        // non-empty, the fee only when positive, and the date only when non-zero.
        if (walletTransaction != null) {
            // An incoming transfer is labelled with the sender, anything else with the recipient.
            table.addRow(LocaleController.getString(R.string.WalletTransfer), LocaleController.getString(walletTransaction.incoming ? R.string.WalletSender : R.string.WalletRecipient));
            if (walletTransaction.peer != null && !TextUtils.isEmpty(walletTransaction.peer.address)) {
                table.addRowMonospaced(LocaleController.getString(R.string.WalletAddress), walletTransaction.peer.address, 12, null, null, null);
            }
            if (walletTransaction.fee > 0) {
                table.addRow(LocaleController.getString(R.string.WalletFee), GramWallet.formatGramsWithUnit(walletTransaction.fee));
            }
            if (walletTransaction.date != 0) {
                table.addRow(LocaleController.getString(R.string.WalletDate), LocaleController.formatShortDateTime(walletTransaction.date));
            }
        }
        if (walletCollectible != null && !TextUtils.isEmpty(walletCollectible.description)) {
            table.addRow(LocaleController.getString(R.string.WalletCollectible), walletCollectible.description);
        }
        // The table and its rounded background are added only when at least one row was written,
        // so no empty box appears.
        if (table.getChildCount() > 0) {
            table.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(10), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)));
            layout.addView(table, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 8));
        }
        if (colorDelegate != null && colorDelegate.isAllowed()) {
            // The one-element array lets the click lambda reach the button returned by the same
            // call that creates it.
            ButtonWithCounterView[] colorButton = new ButtonWithCounterView[1];
            colorButton[0] = button(LocaleController.getString(colorDelegate.isApplied() ? R.string.WalletGiftColorOff : R.string.WalletGiftColorOn), () -> {
                colorDelegate.toggle();
                // The new label comes from the delegate's state after the toggle rather than from
                // flipping locally, so it follows whatever toggle() did.
                colorButton[0].setText(LocaleController.getString(colorDelegate.isApplied() ? R.string.WalletGiftColorOff : R.string.WalletGiftColorOn));
            });
        }
        // The card button appears whenever a delegate is set; unlike the colour button, it has no
        // isAllowed() check.
        if (cardDelegate != null) {
            ButtonWithCounterView[] cardButton = new ButtonWithCounterView[1];
            cardButton[0] = button(LocaleController.getString(cardDelegate.isOnCard() ? R.string.WalletGiftCardOff : R.string.WalletGiftCardOn), () -> {
                cardDelegate.toggle();
                cardButton[0].setText(LocaleController.getString(cardDelegate.isOnCard() ? R.string.WalletGiftCardOff : R.string.WalletGiftCardOn));
            });
        }
        // The OK button is added last, so it sits below any toggle buttons.
        button(LocaleController.getString(R.string.WalletOK), this::dismiss);
        if (whenClosed != null) {
            // The listener is set only for a non-null whenClosed; passing null leaves any listener
            // from an earlier set() call in place.
            setOnDismissListener(d -> whenClosed.run());
        }
        return this;
    }

    /** A gift attribute's rarity (permille of the gifts that have it) as a percentage, e.g. "1.5%"; no colour of its own. */
    public static CharSequence getRarityName(int rarityPermille, Integer[] colorOut) {
        // A zero or negative rarity gives null rather than "0%".
        if (rarityPermille <= 0) {
            return null;
        }
        // The value is divided by ten: 15 gives "1.5%", and 20 gives 2.0, stripped to "2%". For
        // 100, stripping yields 1E+1, but toPlainString prints it as "10", so the result is "10%".
        return new java.math.BigDecimal(rarityPermille).movePointLeft(1).stripTrailingZeros().toPlainString() + "%";
    }
}

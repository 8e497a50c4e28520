/*
 * Shows a bottom sheet where the user enters a Gram amount and picks a duration for an offer on a
 * unique gift, then submits it. Each edit of the amount field goes through the text watcher, which
 * trims and parses it and then calls setAmount. setAmount sets the error bitmask, the USD
 * estimate, the hint and the button state from that one value. The duration card opens a menu that
 * calls setDuration. send reads the current amount and duration, gets a random id from
 * OnchainGiftOffers and hands the offer to OnchainGiftOffers.send.
 */
package org.telegram.ui.Gifts;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BillingController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.utils.tlutils.AmountUtils;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.AccountFrozenAlert;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stars.BalanceCloud;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.WalletActivity;

/**
 * Bottom sheet where the current user specifies how many Gram they want to offer for an on-chain
 * gift and for how long.
 */
public class OnchainOfferSheet extends BottomSheet {

    /**
     * The gift being offered on; its slug identifies the offer when getting the random id and when
     * forgetting intents.
     */
    private final TL_stars.TL_starGiftUnique gift;
    private final long ownerDialogId;
    private final Runnable onSent;

    private final String giftName;
    /**
     * Offer limits in nano units, fetched once from OnchainGiftOffers; setAmount compares the
     * parsed amount against them.
     */
    private final long minAmount;
    private final long maxAmount;

    private final EditTextBoldCursor amountField;
    private final TextView usdView;
    private final LinkSpanDrawable.LinksTextView amountHint;
    private final TextView durationValue;
    private final ButtonWithCounterView button;
    private final BalanceCloud balanceCloud;

    /**
     * Current amount in nano units (1e9 per whole Gram), so 1.5 typed becomes 1_500_000_000.
     */
    private long amount;
    private int duration = 172800;
    /**
     * Bitmask of the ERROR_* flags below, rebuilt from zero on every setAmount call; zero means
     * the amount is acceptable.
     */
    private int error;

    /**
     * Powers of two so that several flags can be set in error at once; updateHint shows only the
     * first by priority.
     */
    private static final int ERROR_TOO_SMALL = 1;
    private static final int ERROR_TOO_BIG = 2;
    private static final int ERROR_NOT_ENOUGH = 4;

    public OnchainOfferSheet(Context context, int currentAccount, TL_stars.TL_starGiftUnique gift,
                             long ownerDialogId, Theme.ResourcesProvider resourcesProvider, Runnable onSent) {
        // The sheet uses the currentAccount field of BottomSheet, so it is set right after super
        // and before any helper reads it.
        super(context, true, resourcesProvider);
        this.currentAccount = currentAccount;
        this.gift = gift;
        this.ownerDialogId = ownerDialogId;
        this.onSent = onSent;

        giftName = OnchainGiftSale.giftName(gift);
        minAmount = OnchainGiftOffers.minAmount(gift);
        maxAmount = OnchainGiftOffers.maxAmount(gift);

        // Sheet is kept laid out for the soft keyboard, since the amount field takes focus as soon
        // as the sheet is shown.
        smoothKeyboardAnimationEnabled = true;
        waitingKeyboard = true;
        setBackgroundColorKey(Theme.key_windowBackgroundGray);
        fixNavigationBarKey(Theme.key_windowBackgroundGray);
        behindKeyboardColorKey = Theme.key_windowBackgroundGray;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setText(LocaleController.getString(R.string.GiftOfferToBuyTitle));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(AndroidUtilities.bold());
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        ThemeBind.textColor(title, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        content.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 52, 22, 0, 22, 4));

        LinearLayout amountCard = card(context);
        content.addView(amountCard, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 0, 12, 0));

        TextView amountTitle = new TextView(context);
        amountTitle.setText(LocaleController.getString(R.string.GiftOnchainOfferGramsToOffer));
        amountTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        amountTitle.setTypeface(AndroidUtilities.bold());
        ThemeBind.textColor(amountTitle, Theme.key_windowBackgroundWhiteBlueHeader, resourcesProvider);
        amountCard.addView(amountTitle, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 18, 15, 18, 0));

        FrameLayout row = new FrameLayout(context);
        amountCard.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 52, 0, 2, 0, 4));

        ImageView coin = new ImageView(context);
        coin.setImageResource(R.drawable.mini_gram_72);
        row.addView(coin, LayoutHelper.createFrame(22, 22, Gravity.CENTER_VERTICAL | Gravity.LEFT, 18, 0, 0, 0));

        amountField = new EditTextBoldCursor(context);
        amountField.setCursorSize(AndroidUtilities.dp(22));
        amountField.setCursorWidth(1.5f);
        amountField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        amountField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        amountField.setMaxLines(1);
        amountField.setSingleLine(true);
        amountField.setBackground(null);
        amountField.setPadding(0, 0, 0, 0);
        amountField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Limits the length to the digits of the largest whole amount plus three characters for
        // the point and two decimals; a maxAmount of 150_000_000_000_000 nano gives 150000, which
        // is 6 digits, so 9 characters.
        amountField.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(Long.toString(maxAmount / 1_000_000_000L).length() + 3)
        });
        amountField.setCursorColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText2, resourcesProvider));
        amountField.setHintText("0");
        amountField.setHintColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText, resourcesProvider));
        // The 120 dp right margin leaves room for the USD estimate that shares this row.
        row.addView(amountField, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL, 50, 0, 120, 0));

        usdView = new TextView(context);
        usdView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        usdView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        usdView.setSingleLine(true);
        ThemeBind.textColor(usdView, Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
        row.addView(usdView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 18, 0));

        amountHint = new LinkSpanDrawable.LinksTextView(context, resourcesProvider);
        amountHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        amountHint.setLinkTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText2, resourcesProvider));
        content.addView(amountHint, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 9, 24, 0));

        LinearLayout durationCard = card(context);
        durationCard.setOrientation(LinearLayout.HORIZONTAL);
        durationCard.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(durationCard, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50, 12, 20, 12, 0));

        TextView durationTitle = new TextView(context);
        durationTitle.setText(LocaleController.getString(R.string.GiftOfferDuration));
        durationTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        ThemeBind.textColor(durationTitle, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        durationCard.addView(durationTitle, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL, 18, 0, 8, 0));

        durationValue = new TextView(context);
        durationValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        durationValue.setGravity(Gravity.CENTER_VERTICAL);
        durationValue.setCompoundDrawablePadding(AndroidUtilities.dp(4));
        ThemeBind.textColor(durationValue, Theme.key_windowBackgroundWhiteBlueText2, resourcesProvider);
        durationCard.addView(durationValue, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER_VERTICAL, 0, 0, 14, 0));
        // Tapping anywhere on the card opens the duration menu, anchored to the value text so it
        // appears beside it.
        durationCard.setOnClickListener(v -> showDurations(durationValue));

        TextView durationHint = new TextView(context);
        durationHint.setText(LocaleController.getString(R.string.GiftOnchainOfferDurationInfo));
        durationHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ThemeBind.textColor(durationHint, Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
        content.addView(durationHint, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 9, 24, 0));

        button = new ButtonWithCounterView(context, resourcesProvider).setRound();
        button.setOnClickListener(v -> send());
        content.addView(button, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 12, 22, 12, 12));

        setCustomView(content);

        // The balance cloud shows the wallet balance in TON and opens WalletActivity on top of the
        // last fragment when tapped.
        balanceCloud = new BalanceCloud(context, currentAccount, AmountUtils.Currency.TON, resourcesProvider);
        balanceCloud.setWalletBalance();
        ScaleStateListAnimator.apply(balanceCloud);
        balanceCloud.setOnClickListener(v -> {
            BaseFragment fragment = LaunchActivity.getSafeLastFragment();
            if (fragment != null) {
                fragment.presentFragment(new WalletActivity());
            }
        });
        // Placed on the sheet container, not on the content, and offset below the status bar; the
        // height is converted back to dp and 8 dp is added.
        container.addView(balanceCloud, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, AndroidUtilities.statusBarHeight / AndroidUtilities.density + 8, 0, 0));

        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null Editable is read as empty text, which leads to an amount of zero.
                String text = s == null ? "" : s.toString();
                int dot = text.indexOf('.');
                // keep at most two digits after the decimal point
                if (dot >= 0 && text.length() - dot - 1 > 2) {
                    // Editing the Editable here makes the watcher run again with the shortened
                    // text, so the early return leaves parsing to that call; "1.234" has dot 1 and
                    // length 5, so 3 decimals, and the delete from index 4 leaves "1.23".
                    s.delete(dot + 3, text.length());
                    return;
                }
                // A lone point counts as empty, so the user can type "." before any digits without
                // the character being removed as unparseable.
                boolean empty = text.isEmpty() || ".".equals(text);
                AmountUtils.Amount parsed = empty ? null : AmountUtils.Amount.fromDecimal(text, AmountUtils.Currency.TON);
                if (!empty && parsed == null) {
                    // Text that does not parse as a TON amount loses its last character, which
                    // undoes the keystroke that broke it; this also runs the watcher again.
                    s.delete(text.length() - 1, text.length());
                    return;
                }
                setAmount(empty ? 0 : parsed.asNano());
            }
        });

        // Both calls need the views built above; setAmount(0) sets the initial hint, USD text and
        // a disabled button.
        setDuration(DEFAULT_DURATION);
        setAmount(0);
    }

    private LinearLayout card(Context context) {
        return card(context, resourcesProvider);
    }

    /**
     * Builds a vertical card with 16 dp rounded corners on the white window background. It is
     * public and static so other sheets can use the same card look.
     */
    public static LinearLayout card(Context context, Theme.ResourcesProvider resourcesProvider) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ThemeBind.fillBackground(layout, Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)), ThemeBind.of(Theme.key_windowBackgroundWhite), resourcesProvider);
        return layout;
    }

    /**
     * Single point of truth for the amount: every part of the UI that depends on it is refreshed
     * here.
     */
    private void setAmount(long nano) {
        amount = nano;
        error = 0;
        if (amount > maxAmount) {
            error |= ERROR_TOO_BIG;
        }
        if (amount > 0 && amount < minAmount) {
            error |= ERROR_TOO_SMALL;
        }
        // The balance check is skipped when the amount is already too big, so an over-limit value
        // shows only the limit hint, and zero never counts as unaffordable.
        if (amount > 0 && amount <= maxAmount && GramWallet.getInstance(currentAccount).getBalance() < amount) {
            error |= ERROR_NOT_ENOUGH;
        }
        ThemeBind.textColor(amountField, error == 0 ? Theme.key_windowBackgroundWhiteBlackText : Theme.key_text_RedBold, resourcesProvider);
        // USD estimate is the whole units times the configured rate, passed in cents;
        // 2_500_000_000 nano at a rate of 3.2 gives 8.0 USD, which becomes 800.
        double usd = amount / 1e9 * MessagesController.getInstance(currentAccount).config.tonUsdRate.get();
        usdView.setText(BillingController.getInstance().formatCurrency((long) (usd * 100), "USD", 2));
        updateHint();
        button.setText(LocaleController.formatString(R.string.GiftOnchainOfferButton, AmountUtils.Amount.fromNano(amount, AmountUtils.Currency.TON).asDecimalString()), true);
        // Zero has no error flag but still disables the button, so an offer needs a positive
        // amount within limits that the balance covers.
        boolean canDo = amount > 0 && error == 0;
        button.setEnabled(canDo);
        button.setClickable(canDo);
        // The button is also dimmed to 0.6 alpha when disabled, animated over 180 ms.
        button.animate().alpha(canDo ? 1f : 0.6f).setDuration(180).start();
    }

    /**
     * Picks one hint by priority: too big, then too small, then not enough, then the neutral info
     * text. The text turns red whenever any flag is set.
     */
    private void updateHint() {
        // Cleared first so that only the insufficient-balance hint stays clickable after a state
        // change.
        amountHint.setOnClickListener(null);
        if ((error & ERROR_TOO_BIG) != 0) {
            // The maximum is rounded to two decimals for display.
            amountHint.setText(AndroidUtilities.replaceTags(LocaleController.formatString(R.string.GiftOnchainOfferGramsHigh, AmountUtils.Amount.fromNano(maxAmount, AmountUtils.Currency.TON).round(2).asFormatString(), giftName)));
        } else if ((error & ERROR_TOO_SMALL) != 0) {
            // The minimum is rounded up, so the shown figure is never below the real limit and
            // typing it exactly passes the check.
            amountHint.setText(AndroidUtilities.replaceTags(LocaleController.formatString(R.string.GiftOnchainOfferGramsLow, AmountUtils.Amount.fromNano(minAmount, AmountUtils.Currency.TON).roundUp(2).asFormatString(), giftName)));
        } else if ((error & ERROR_NOT_ENOUGH) != 0) {
            SpannableStringBuilder sb = new SpannableStringBuilder(AndroidUtilities.replaceArrows(LocaleController.getString(R.string.GiftOnchainOfferInsufficient), true, AndroidUtilities.dp(2.6666667f), AndroidUtilities.dp(1)));
            // highlight the part after the first sentence as a link-like action
            int index = sb.toString().indexOf('.') + 1;
            // When the text has no point, indexOf returns -1 and index is 0, so no span is added;
            // a point at the very end also adds no span.
            if (index > 0 && index < sb.length()) {
                sb.setSpan(new ForegroundColorSpan(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText2, resourcesProvider)), index, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            amountHint.setText(sb);
            // In this state a tap on the hint opens the wallet QR alert so the user can top up.
            amountHint.setOnClickListener(v -> WalletActivity.openWalletQRAlert(getContext(), currentAccount, resourcesProvider));
        } else {
            amountHint.setText(AndroidUtilities.replaceTags(LocaleController.formatString(R.string.GiftOnchainOfferGramsInfo, giftName)));
        }
        ThemeBind.textColor(amountHint, error == 0 ? Theme.key_windowBackgroundWhiteGrayText : Theme.key_text_RedBold, resourcesProvider);
    }

    private void setDuration(int value) {
        duration = value;
        // The label is in whole hours; the default 172800 seconds shows as 48 hours.
        durationValue.setText(LocaleController.formatPluralString("GiftOfferHours", duration / 3600));
        // mutate keeps the color filter on this copy, so other users of the same drawable resource
        // keep their color.
        Drawable arrow = getContext().getResources().getDrawable(R.drawable.arrows_select).mutate();
        arrow.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText2, resourcesProvider), PorterDuff.Mode.SRC_IN));
        durationValue.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
    }

    private void showDurations(View anchor) {
        ItemOptions menu = ItemOptions.makeOptions(container, resourcesProvider, anchor);
        for (int seconds : DURATIONS) {
            // Each option captures its own seconds value and calls setDuration, which updates the
            // label; the current duration is shown checked.
            menu.addChecked(seconds == duration, LocaleController.formatPluralString("GiftOfferHours", seconds / 3600), () -> setDuration(seconds));
        }
        menu.setGravity(Gravity.RIGHT);
        showSimpleMenu(anchor, menu, true);
    }

    private void send() {
        // Guards against taps while disabled and against a second submit while a request is
        // loading.
        if (!button.isEnabled() || button.isLoading()) {
            return;
        }
        // A frozen account gets the frozen-account alert instead of an offer request.
        if (MessagesController.getInstance(currentAccount).isFrozen()) {
            AccountFrozenAlert.show(currentAccount);
            return;
        }
        AndroidUtilities.hideKeyboard(amountField);
        // Amount and duration are copied before the async work, so edits made while loading do not
        // change the request that goes out.
        long sendAmount = amount;
        int sendDuration = duration;
        button.setLoading(true);
        OnchainGiftOffers.intentRandomId(currentAccount, gift.slug, sendAmount, sendDuration, randomId -> {
            // The random id arrives through a callback; if the sheet was dismissed meanwhile, the
            // offer is not sent.
            if (isDismissed()) return;
            // send gets the loading setter so it can end the spinner, and a bulletin factory on
            // the container for messages. On success it runs onSent if given and dismisses the
            // sheet. The last callback calls forgetIntents for the gift slug.
            OnchainGiftOffers.send(getContext(), currentAccount, gift, ownerDialogId, sendAmount, sendDuration, randomId, resourcesProvider, button::setLoading, BulletinFactory.of(container, resourcesProvider), () -> {
                if (onSent != null) onSent.run();
                dismiss();
            }, () -> OnchainGiftOffers.forgetIntents(currentAccount, gift.slug));
        });
    }

    @Override
    public void show() {
        super.show();
        // Focus and the keyboard are requested after a 50 ms delay rather than at once during
        // super.show().
        AndroidUtilities.runOnUIThread(() -> {
            amountField.requestFocus();
            AndroidUtilities.showKeyboard(amountField);
        }, 50);
    }

    /**
     * Offer durations in seconds: 6, 12, 24, 36, 48 and 72 hours. DEFAULT_DURATION must be one of
     * them so that one menu entry shows checked.
     */
    private static final int[] DURATIONS = new int[] { 21600, 43200, 86400, 129600, 172800, 259200 };
    private static final int DEFAULT_DURATION = 172800;
}

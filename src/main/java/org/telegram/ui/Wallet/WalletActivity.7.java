package org.telegram.ui.Wallet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.R$string;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.MessageDrawable;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.AnimatedColor;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.IconBackgroundColors;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LoadingSpan;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.TableView;
import org.telegram.ui.Components.TextStyleSpan;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.Components.spoilers.SpoilersTextView;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stories.UploadingDotsSpannable;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Stories.recorder.HintView2;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Builds the content of the transaction sheet. A non-null onSend switches it to sending mode,
     * with a comment editor, fee estimates and a send button. Otherwise it shows an existing
     * transaction and keeps it updated from wallet notifications. sheet[0] is read only inside
     * callbacks, so it must be assigned before the layout is attached or tapped. The returned
     * layout's tag is a Runnable that redraws it from the latest transaction.
     */
    private static LinearLayout createTransactionSheetContent(Context context, int currentAccount,
            TL_wallet.walletTransaction transaction,
            Utilities.Callback3<String, Boolean, Utilities.Callback<String>> onSend,
            Utilities.Callback2<String, Boolean> onDismiss, byte[] recipientPublicKey, Runnable onOpenWallet,
            Theme.ResourcesProvider resourcesProvider, NewBottomSheet[] sheet, boolean diamondAnimated) {
        // Sending mode hides the more button and skips both the comment bubble and the
        // notification observer.
        final boolean sending = onSend != null;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(1);
        FrameLayout header = new FrameLayout(context);
        layout.addView(header, LayoutHelper.createLinear(-1, 56));
        Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        int selectorColor = Theme.getColor(Theme.key_listSelector, resourcesProvider);
        ImageView closeButton = new ImageView(context);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setImageResource(R.drawable.ic_ab_close);
        ThemeBind.colorFilter(closeButton, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        ThemeBind.selectorBackground(closeButton, Theme.createSelectorDrawable(selectorColor, 1), null,
                ThemeBind.of(Theme.key_listSelector), resourcesProvider);
        closeButton.setContentDescription(LocaleController.getString(R$string.Close));
        header.addView(closeButton, LayoutHelper.createFrame(48, 48.0F, 19, 4.0F, -2.0F, 0.0F, 0.0F));
        ImageView moreButton = new ImageView(context);
        moreButton.setScaleType(ImageView.ScaleType.CENTER);
        moreButton.setImageResource(R.drawable.ic_ab_other);
        ThemeBind.colorFilter(moreButton, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        ThemeBind.selectorBackground(moreButton, Theme.createSelectorDrawable(selectorColor, 1), null,
                ThemeBind.of(Theme.key_listSelector), resourcesProvider);
        moreButton.setContentDescription(LocaleController.getString(R$string.AccDescrMoreOptions));
        moreButton.setVisibility(sending ? View.GONE : View.VISIBLE);
        header.addView(moreButton, LayoutHelper.createFrame(44, 48.0F, 21, 0.0F, 2.0F, 4.0F, 0.0F));

        LinearLayout topLayout = new LinearLayout(context);
        topLayout.setOrientation(1);
        topLayout.setGravity(1);
        layout.addView(topLayout,
                LayoutHelper.createLinear(-1, -2, 14.0F, transaction.key_change ? -20.0F : -40.0F, 14.0F, 24.0F));
        WalletDiamondView diamondView = new WalletDiamondView(context, 120, diamondAnimated);
        diamondView.setTag(WalletDiamondView.class);
        topLayout.addView(diamondView, LayoutHelper.createLinear(120, 120, 1, 0, 0, 0, -8));
        TextView amountView = new TextView(context) {
            @Override
            public boolean canScrollHorizontally(int direction) {
                return false;
            }
        };
        amountView.setSingleLine(true);
        amountView.setGravity(17);
        amountView.setIncludeFontPadding(false);
        amountView.setTextSize(1, 40.0F);
        amountView.setTypeface(AndroidUtilities.bold());
        topLayout.addView(amountView, LayoutHelper.createLinear(-1, 50, 1));
        TextView subtitleView = new TextView(context);
        subtitleView.setGravity(17);
        subtitleView.setIncludeFontPadding(false);
        subtitleView.setTextSize(1, 14.0F);
        ThemeBind.textColor(subtitleView, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
        topLayout.addView(subtitleView, LayoutHelper.createLinear(-1, 20, 1, 0, 3, 0, 0));
        // Key changes and collectibles replace the diamond, amount and subtitle with their own
        // header. The removed amount views are written by update only for plain transfers.
        if (transaction.key_change) {
            topLayout.removeAllViews();
            FrameLayout iconLayout = new FrameLayout(context);
            iconLayout.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(76.0F), IconBackgroundColors.GRAY.top,
                    IconBackgroundColors.GRAY.bottom));
            ImageView keyIcon = new ImageView(context);
            keyIcon.setImageResource(R.drawable.wallet_transaction_key);
            keyIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iconLayout.addView(keyIcon, LayoutHelper.createFrame(44, 44, 17));
            topLayout.addView(iconLayout, LayoutHelper.createLinear(76, 76, 1));
            TextView titleView = new TextView(context);
            titleView.setText(LocaleController.getString(R$string.WalletKeyUpdate));
            ThemeBind.textColor(titleView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            titleView.setTextSize(1, 18.0F);
            titleView.setTypeface(AndroidUtilities.bold());
            titleView.setGravity(17);
            titleView.setIncludeFontPadding(false);
            topLayout.addView(titleView, LayoutHelper.createLinear(-1, 24, 1, 12, 12, 12, 0));
        } else if (transaction.nft != null) {
            topLayout.removeAllViews();
            TL_wallet.nftItem nft = transaction.nft;
            BackupImageView nftImageView = new BackupImageView(context);
            nftImageView.setRoundRadius(AndroidUtilities.dp(12.0F));
            nftImageView.setContentDescription(nft.name);
            Drawable placeholder = context.getResources().getDrawable(R.drawable.wallet_nft_placeholder).mutate();
            ThemeBind.drawableColorFilter(nftImageView, placeholder, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider,
                    PorterDuff.Mode.SRC_IN);
            ImageLocation image = CollectibleCell.getImage(nft, false);
            if (image != null) {
                nftImageView.setImage(image, "120_120", placeholder, nft);
            } else {
                nftImageView.setImageDrawable(placeholder);
            }
            topLayout.addView(nftImageView, LayoutHelper.createLinear(120, 120, 1));
            TextView titleView = new TextView(context);
            titleView.setText(TextUtils.isEmpty(nft.name) ? LocaleController.getString(R$string.WalletCollectible)
                    : nft.name);
            ThemeBind.textColor(titleView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            titleView.setTextSize(1, 17.0F);
            titleView.setTypeface(AndroidUtilities.bold());
            titleView.setGravity(17);
            topLayout.addView(titleView, LayoutHelper.createLinear(-1, -2, 12.0F, 16.0F, 12.0F, 0.0F));
        }

        // address used to decrypt an encrypted comment
        final String address = transaction.incoming
                ? (transaction.peer != null ? transaction.peer.address : null)
                : GramWallet.getInstance(currentAccount).getAddress();
        if (!sending) {
            // Comments appear only when viewing. When sending, the editor below takes their place,
            // and an empty plain comment adds no bubble.
            if (!transaction.comment_encrypted && !transaction.comment_encrypted_preparing) {
                if (!TextUtils.isEmpty(transaction.comment)) {
                    SpoilersTextView commentView = new SpoilersTextView(context);
                    commentView.setTextSize(1, 15.0F);
                    ThemeBind.textColor(commentView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
                    commentView.setText(Emoji.replaceEmoji(transaction.comment, commentView.getPaint().getFontMetricsInt(), false));
                    commentView.setTextIsSelectable(true);
                    MessageDrawable bubble = new MessageDrawable(0, false, false);
                    bubble.shadow = false;
                    bubble.overrideColor = Theme.getColor(Theme.key_wallet_comment, resourcesProvider);
                    commentView.setBackground(bubble);
                    commentView.setPadding(AndroidUtilities.dp(19.0F), AndroidUtilities.dp(9.0F), AndroidUtilities.dp(15.0F),
                            AndroidUtilities.dp(8.0F));
                    topLayout.addView(commentView, LayoutHelper.createLinear(-2, -2, 1, 32, 15 + 1, 32, 0));
                }
            } else if (transaction.comment_encrypted_preparing || !TextUtils.isEmpty(address)) {
                SpoilersTextView commentView = new SpoilersTextView(context, false, resourcesProvider);
                commentView.allowClickSpoilers = false;
                commentView.setTextSize(1, 15.0F);
                ThemeBind.textColor(commentView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
                // placeholder text hidden under a spoiler until the comment is decrypted
                SpannableString hiddenText = new SpannableString("a".repeat(25));
                TextStyleSpan.TextStyleRun hiddenRun = new TextStyleSpan.TextStyleRun();
                hiddenRun.flags |= 0x100;
                hiddenText.setSpan(new TextStyleSpan(hiddenRun), 0, hiddenText.length(), 33);
                commentView.setText(hiddenText);
                MessageDrawable bubble = new MessageDrawable(0, false, false);
                bubble.shadow = false;
                bubble.overrideColor = Theme.getColor(Theme.key_wallet_comment, resourcesProvider);
                commentView.setBackground(bubble);
                commentView.setPadding(AndroidUtilities.dp(19.0F), AndroidUtilities.dp(6.0F), AndroidUtilities.dp(15.0F),
                        AndroidUtilities.dp(11.0F));
                topLayout.addView(commentView, LayoutHelper.createLinear(-2, -2, 1, 32, 15, 32, 0));
                ScaleStateListAnimator.apply(commentView);
                // Blocks a second decryption while one is running. It is cleared on both success
                // and error, so a failed attempt can be retried by tapping again.
                boolean[] decrypting = {false};
                commentView.setOnClickListener(v -> {
                    if (decrypting[0]) {
                        return;
                    }
                    decrypting[0] = true;
                    Utilities.Callback2<String, String> onDecrypted = (text, error) -> {
                        decrypting[0] = false;
                        if (error != null) {
                            BulletinFactory.of(sheet[0].topBulletinContainer, resourcesProvider).showForError(error);
                            return;
                        }
                        // Switches to the same padding as the plain-comment bubble once real text
                        // replaces the spoiler placeholder.
                        commentView.setPadding(AndroidUtilities.dp(19.0F), AndroidUtilities.dp(9.0F),
                                AndroidUtilities.dp(15.0F), AndroidUtilities.dp(8.0F));
                        SpannableString revealedText = new SpannableString(text);
                        TextStyleSpan.TextStyleRun revealedRun = new TextStyleSpan.TextStyleRun();
                        revealedRun.flags |= 0x100;
                        revealedText.setSpan(new TextStyleSpan(revealedRun), 0, revealedText.length(), 33);
                        commentView.setText(revealedText);
                        commentView.setTextIsSelectable(true);
                        // After reveal the bubble behaves like a plain comment: no click handler,
                        // no press scaling, and selectable text.
                        commentView.setOnClickListener(null);
                        ScaleStateListAnimator.reset(commentView);
                        commentView.reveal();
                    };
                    // A comment still being prepared is held as plain text locally, so it is
                    // revealed directly without decrypting.
                    if (transaction.comment_encrypted_preparing) {
                        onDecrypted.run(transaction.comment, null);
                        return;
                    }
                    GramWallet.getInstance(currentAccount).decryptTransactionComment(transaction.comment, address, onDecrypted);
                });
            }
        }

        // feeLoadingText and feeView are shared between the editor and update. feeView[0] is
        // replaced on every update run that shows a fee row.
        SpannableString[] feeLoadingText = new SpannableString[1];
        TextView[] feeView = new TextView[1];
        TableView tableView = new TableView(context, resourcesProvider);
        layout.addView(tableView, LayoutHelper.createLinear(-1, -2, 14.0F, 0.0F, 14.0F, 0.0F));
        String[] typingComment = {transaction.comment};
        // Encryption starts on only if the transaction's comment is encrypted and, when sending, a
        // recipient public key exists to encrypt to.
        boolean[] typingCommentEncrypted = {transaction.comment_encrypted && (!sending || recipientPublicKey != null)};
        EditTextBoldCursor commentEdit;
        if (sending) {
            FrameLayout commentLayout = new FrameLayout(context);
            ThemeBind.fillBackground(commentLayout,
                    Theme.createRoundRectDrawable(AndroidUtilities.dp(22.0F), AndroidUtilities.dp(22.0F),
                    Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider)),
                    ThemeBind.of(Theme.key_windowBackgroundGray), resourcesProvider);
            // Does nothing until update has created a fee row. The loading text is built once and
            // reused.
            Runnable setFeeLoading = () -> {
                if (feeView[0] == null) {
                    return;
                }
                if (feeLoadingText[0] == null) {
                    feeLoadingText[0] = new SpannableString(LocaleController.getString(R$string.Loading));
                    feeLoadingText[0].setSpan(new LoadingSpan(feeView[0], AndroidUtilities.dp(150.0F)), 0,
                            feeLoadingText[0].length(), 33);
                }
                feeView[0].setText(feeLoadingText[0]);
            };
            // Holds the cancel handle of the estimate in flight. It is null when none is running
            // and is cleared when a result arrives.
            Runnable[] cancelFetchFee = new Runnable[1];
            // The comment and encryption flag are read when the runnable executes, not when it was
            // scheduled, so the estimate matches what is on screen.
            Runnable fetchFee = () -> {
                cancelFetchFee[0] = GramWallet.getInstance(currentAccount).estimateFee(transaction, typingComment[0],
                        typingCommentEncrypted[0], recipientPublicKey, fee -> {
                    cancelFetchFee[0] = null;
                    if (feeView[0] != null) {
                        feeView[0].setText(formatTransactionFee(currentAccount, fee, resourcesProvider));
                    }
                });
            };
            commentEdit = new EditTextBoldCursor(context) {
                // comments are limited to 960 bytes in UTF-8
                private int remaining = 960;
                private final AnimatedColor limitColor = new AnimatedColor(this);
                private final AnimatedTextView.AnimatedTextDrawable limit = new AnimatedTextView.AnimatedTextDrawable(false,
                        true, true);

                {
                    limit.setAnimationProperties(0.2F, 0L, 160L, CubicBezierInterpolator.EASE_OUT_QUINT);
                    limit.setTextSize(AndroidUtilities.dp(15.33F));
                    limit.setGravity(5);
                    // The drawable's invalidations reach this view only because it is set as the
                    // callback and verifyDrawable accepts it. Without either, counter animations
                    // would not redraw.
                    limit.setCallback(this);
                }

                @Override
                protected boolean verifyDrawable(Drawable who) {
                    return who == limit || super.verifyDrawable(who);
                }

                @Override
                protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                    super.onTextChanged(text, start, lengthBefore, lengthAfter);
                    // may be called from the super constructor before the fields are set
                    if (limit == null) {
                        return;
                    }
                    // remaining is measured in UTF-8 bytes, not characters. For example, 900 ASCII
                    // characters leave 60, while 300 three-byte characters use the whole 960. The
                    // value goes negative past the limit, and the counter shows only from 100
                    // down.
                    remaining = 960 - text.toString().getBytes(StandardCharsets.UTF_8).length;
                    limit.cancelAnimation();
                    limit.setText(remaining <= 100 ? Integer.toString(remaining) : "", isAttachedToWindow());
                    invalidate();
                }

                @Override
                protected void onDraw(Canvas canvas) {
                    canvas.save();
                    // The text is clipped to the padded content area so scrolled text never paints
                    // under the counter or the lock button. The counter is drawn in dispatchDraw
                    // after restore, so it is not clipped.
                    canvas.clipRect(getScrollX() + getPaddingLeft(), getScrollY(),
                            getScrollX() + getWidth() - getPaddingRight(), getScrollY() + getHeight());
                    super.onDraw(canvas);
                    canvas.restore();
                }

                @Override
                protected void dispatchDraw(Canvas canvas) {
                    super.dispatchDraw(canvas);
                    limit.setTextColor(limitColor.set(Theme.getColor(remaining <= 0 ? Theme.key_text_RedRegular
                            : Theme.key_dialogSearchHint, resourcesProvider)));
                    // The counter gets a 48dp-wide box starting at the content's right edge,
                    // inside the 64dp right padding, bottom-aligned and at most 44dp tall. For
                    // example, with width 300dp and right padding 64dp, it spans 236dp to 284dp.
                    int right = getScrollX() + getWidth() - getPaddingRight() + AndroidUtilities.dp(48.0F);
                    int bottom = getScrollY() + getHeight();
                    limit.setBounds(right - AndroidUtilities.dp(48.0F),
                            bottom - Math.min(AndroidUtilities.dp(44.0F), getHeight()), right, bottom);
                    limit.draw(canvas);
                }
            };
            commentEdit.setHint(LocaleController.getString(R$string.WalletOptionalComment));
            // The initial text is set before the TextWatcher is added. It still initializes the
            // counter through onTextChanged but does not start a fee request.
            commentEdit.setText(typingComment[0]);
            commentEdit.setPadding(AndroidUtilities.dp(16.0F), AndroidUtilities.dp(11.0F), AndroidUtilities.dp(64.0F),
                    AndroidUtilities.dp(12.0F));
            ThemeBind.textColor(commentEdit, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            ThemeBind.hintTextColor(commentEdit, ThemeBind.multAlpha(Theme.key_windowBackgroundWhiteBlackText, 0.65F),
                    resourcesProvider);
            commentEdit.setMaxLines(4);
            // The right margin leaves 44dp for the lock button. This condition must stay the same
            // as the one that adds the button.
            commentLayout.addView(commentEdit,
                    LayoutHelper.createFrame(-1, -2.0F, 119, 0.0F, 0.0F,
                    transaction.nft == null && recipientPublicKey != null ? 44.0F : 0.0F, 0.0F));
            commentEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // Each edit shows the loading state and cancels any running estimate. It then
                    // debounces: a new estimate runs 1 s after the last edit, so five quick
                    // keystrokes cause one request.
                    typingComment[0] = editable.toString();
                    setFeeLoading.run();
                    Runnable cancel = cancelFetchFee[0];
                    if (cancel != null) {
                        cancel.run();
                        cancelFetchFee[0] = null;
                    }
                    // Cancelling works only because the same fetchFee instance is posted every
                    // time.
                    AndroidUtilities.cancelRunOnUIThread(fetchFee);
                    AndroidUtilities.runOnUIThread(fetchFee, 1000L);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
            // Encryption can be toggled only for non-collectible sends to a recipient whose public
            // key is known.
            if (transaction.nft == null && recipientPublicKey != null) {
                FrameLayout lockButton = new FrameLayout(context);
                ScaleStateListAnimator.apply(lockButton);
                ImageView lockIcon = new ImageView(context);
                lockButton.addView(lockIcon, LayoutHelper.createFrame(-1, -1.0F));
                lockIcon.setScaleType(ImageView.ScaleType.CENTER);
                ThemeBind.colorFilter(lockIcon,
                        typingCommentEncrypted[0] ? Theme.key_featuredStickers_addButton : Theme.key_windowBackgroundWhiteGrayText2,
                        resourcesProvider, PorterDuff.Mode.SRC_IN);
                lockIcon.setImageResource(typingCommentEncrypted[0] ? R.drawable.wallet_comment_locked : R.drawable.wallet_comment_unlocked);
                ThemeBind.selectorBackground(lockIcon,
                        Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), 1), null,
                        ThemeBind.of(Theme.key_listSelector), resourcesProvider);
                HintView2[] hint = new HintView2[1];
                lockButton.setOnClickListener(v -> {
                    // The flag flips at once, while the icon follows at the middle of the
                    // animation.
                    typingCommentEncrypted[0] ^= true;
                    ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F).setDuration(150L);
                    // A one-shot flag holder, because the update lambda can only capture
                    // effectively final locals.
                    AtomicBoolean iconSwapped = new AtomicBoolean();
                    animator.addUpdateListener(anm -> {
                        float t = (Float) anm.getAnimatedValue();
                        // The scale dips and returns: t=0 gives 1.0, t=0.5 gives 0.75, and t=1
                        // gives 1.0.
                        float scale = Math.abs(t - 0.5F) / 0.5F * 0.25F + 0.75F;
                        lockIcon.setScaleX(scale);
                        lockIcon.setScaleY(scale);
                        // swap the icon at the middle of the bounce
                        if (t >= 0.5F && !iconSwapped.get()) {
                            iconSwapped.set(true);
                            ThemeBind.colorFilter(lockIcon,
                                    typingCommentEncrypted[0] ? Theme.key_featuredStickers_addButton
                                    : Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider,
                                    PorterDuff.Mode.SRC_IN);
                            lockIcon.setImageResource(typingCommentEncrypted[0] ? R.drawable.wallet_comment_locked
                                    : R.drawable.wallet_comment_unlocked);
                        }
                    });
                    animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
                    // This duration replaces the 150 ms given to ofFloat, so the bounce runs 420
                    // ms.
                    animator.setDuration(420L);
                    animator.start();
                    // Only one hint is shown at a time, and each toggle replaces the previous one.
                    HintView2 oldHint = hint[0];
                    if (oldHint != null) {
                        oldHint.hide();
                        hint[0] = null;
                    }
                    // A hint is shown only when the sheet places this layout directly in a
                    // FrameLayout. Otherwise the toggle works without one.
                    if (layout.getParent() instanceof FrameLayout) {
                        FrameLayout parent = (FrameLayout) layout.getParent();
                        HintView2 hintView = new HintView2(context, 3);
                        hint[0] = hintView;
                        hintView.setRoundingWithCornerEffect(false);
                        hintView.setPadding(AndroidUtilities.dp(10.0F), 0, AndroidUtilities.dp(10.0F), 0);
                        hintView.setText(LocaleController.getString(typingCommentEncrypted[0] ? R$string.WalletPrivateCommentInfo
                                : R$string.WalletPublicCommentInfo));
                        // Lifts the hint by the space below the comment field plus 44dp so it
                        // points at the lock button.
                        hintView.setTranslationY(-(layout.getHeight() - commentLayout.getBottom() + AndroidUtilities.dp(44.0F)));
                        hintView.setJointPx(1.0F, -AndroidUtilities.dp(26.0F));
                        hintView.setRounding(20.0F);
                        hintView.setShadow(AndroidUtilities.dp(12.0F), 0.0F, AndroidUtilities.dp(4.0F),
                                Theme.multAlpha(0xFF000000, 0.25F));
                        parent.addView(hintView, LayoutHelper.createFrame(-1, 200, 87));
                        hintView.show();
                        // Each hint removes itself from the parent once hidden, so repeated
                        // toggles do not pile up views.
                        hintView.setOnHiddenListener(() -> AndroidUtilities.removeFromParent(hintView));
                    }
                    // Without comment text the encryption choice changes nothing, so the fee is
                    // refetched only when a comment exists.
                    if (!TextUtils.isEmpty(typingComment[0])) {
                        setFeeLoading.run();
                        Runnable cancel = cancelFetchFee[0];
                        if (cancel != null) {
                            cancel.run();
                            cancelFetchFee[0] = null;
                        }
                        AndroidUtilities.cancelRunOnUIThread(fetchFee);
                        AndroidUtilities.runOnUIThread(fetchFee, 1000L);
                    }
                });
                commentLayout.addView(lockButton, LayoutHelper.createFrame(44, 44, 85));
            }
            layout.addView(commentLayout, LayoutHelper.createLinear(-1, -2, 14.0F, 12.0F, 14.0F, 8.0F));
        } else {
            commentEdit = null;
        }

        ButtonWithCounterView button = new ButtonWithCounterView(context, resourcesProvider).setRound();
        button.setText(LocaleController.getString(R$string.OK));
        layout.addView(button, LayoutHelper.createLinear(-1, 48, 14.0F, 14.0F, 14.0F, 14.0F));
        // Holds the newest version of the transaction. update, the layout's tag Runnable and the
        // more menu all read from it.
        TL_wallet.walletTransaction[] currentTransaction = {transaction};
        // update rebuilds every dynamic part from one transaction. It is run on creation, on
        // attach, on notifications and after a preview loads, so it must stay repeatable.
        Utilities.Callback<TL_wallet.walletTransaction> update = tx -> {
            long amount = Math.abs(tx.amount);
            boolean incoming = tx.incoming;
            long fee = Math.abs(tx.fee);
            boolean pendingOrFailed = tx.pending || tx.failed;
            // inside a pager only the first page drives the sheet title
            boolean isCurrentPage = !(layout.getParent() instanceof View
                    && layout.getParent().getParent() instanceof ViewPagerFixed
                    && ((ViewPagerFixed) layout.getParent().getParent()).getViewPages()[0] != layout.getParent());
            if (!tx.key_change && tx.nft == null) {
                ThemeBind.textColor(amountView,
                        pendingOrFailed ? Theme.key_windowBackgroundWhiteGrayText2 : Theme.key_featuredStickers_addButton,
                        resourcesProvider);
                SpannableStringBuilder amountText = GramWallet.formatGramsScaled(amount, 0.75F);
                // Outgoing amounts use an en dash, not a hyphen, as the minus sign.
                amountText.insert(0, incoming ? "+" : "\u2013");
                if (!pendingOrFailed) {
                    // Only settled transactions get green or black. Pending and failed ones keep
                    // the grey set on the view.
                    amountText.setSpan(new ForegroundColorSpan(Theme.getColor(incoming ? Theme.key_color_green
                            : Theme.key_windowBackgroundWhiteBlackText, resourcesProvider)), 0, amountText.length(), 33);
                }
                SpannableStringBuilder amountWithUnit = new SpannableStringBuilder();
                amountWithUnit.append(GramWallet.formatGramsWithUnit(amountText));
                // The number is found inside the unit-formatted text so the unit parts before and
                // after it can be shrunk to 75%. If it is not found, amountStart is -1 and neither
                // span is added.
                int amountStart = TextUtils.indexOf(amountWithUnit, amountText);
                int amountEnd = amountText.length() + amountStart;
                if (amountStart > 0) {
                    amountWithUnit.setSpan(new RelativeSizeSpan(0.75F), 0, amountStart, 33);
                }
                // Skipped when the number ends the text, since there is no trailing unit to
                // shrink.
                if (amountStart >= 0 && amountEnd < amountWithUnit.length()) {
                    amountWithUnit.setSpan(new RelativeSizeSpan(0.75F), amountEnd, amountWithUnit.length(), 33);
                }
                amountView.setText(amountWithUnit);
                CharSequence currencyText = GramWallet.getInstance(currentAccount).formatCurrency(amount);
                if (pendingOrFailed) {
                    SpannableStringBuilder status = new SpannableStringBuilder(tx.failed
                            ? LocaleController.getString(R$string.WalletFailed)
                            : UploadingDotsSpannable.replace(LocaleController.getString(R$string.WalletSending), subtitleView));
                    status.setSpan(new ForegroundColorSpan(Theme.getColor(tx.failed
                            ? Theme.key_text_RedRegular : Theme.key_windowBackgroundWhiteBlueText, resourcesProvider)),
                            0, status.length(), 33);
                    subtitleView.setText(LocaleController.formatSpannable(R$string.WalletTransactionAmountStatus,
                            currencyText, status));
                } else {
                    subtitleView.setText(currencyText);
                }
                if (isCurrentPage) {
                    NewBottomSheet bottomSheet = sheet[0];
                    if (bottomSheet != null && bottomSheet.actionBar != null) {
                        // The title gets the amount with its unit but without the relative size
                        // spans added to amountWithUnit.
                        sheet[0].actionBar.setTitle(GramWallet.formatGramsWithUnit(amountText));
                    }
                }
            } else if (tx.key_change) {
                if (isCurrentPage) {
                    NewBottomSheet bottomSheet = sheet[0];
                    if (bottomSheet != null && bottomSheet.actionBar != null) {
                        sheet[0].actionBar
                                .setTitle(GramWallet.formatGramsWithUnit(GramWallet.formatGramsScaled(amount, 0.75F)));
                    }
                }
            } else if (tx.nft != null && isCurrentPage) {
                NewBottomSheet bottomSheet = sheet[0];
                if (bottomSheet != null && bottomSheet.actionBar != null) {
                    sheet[0].actionBar
                            .setTitle(TextUtils.isEmpty(tx.nft.name)
                            ? LocaleController.getString(R$string.WalletCollectible) : tx.nft.name);
                }
            }
            // Clears the rows so that repeated update runs do not duplicate them.
            tableView.clear();
            if (tx.peer instanceof TL_wallet.walletTransactionPeerUser) {
                TL_wallet.walletTransactionPeerUser peer = (TL_wallet.walletTransactionPeerUser) tx.peer;
                TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(peer.user_id);
                // Service accounts and users not in the cache get no user row. The domain row
                // below can still appear.
                if (user != null && !UserObject.isService(user.id)) {
                    Runnable openChat = () -> {
                        // Opening the chat acts only when viewing. While sending, tapping the peer
                        // does nothing.
                        if (onSend == null) {
                            NewBottomSheet bottomSheet = sheet[0];
                            if (bottomSheet != null) {
                                bottomSheet.dismiss();
                            }
                            BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                            if (lastFragment != null) {
                                lastFragment.presentFragment(ChatActivity.of(peer.user_id));
                            }
                        }
                    };
                    Runnable sendToUser;
                    if (sending) {
                        sendToUser = null;
                    } else {
                        sendToUser = () -> {
                            // The next screen is opened from the dismiss listener so it is
                            // presented after the sheet has closed.
                            sheet[0].setOnDismissListener(di -> {
                                BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                                if (lastFragment == null) {
                                    return;
                                }
                                lastFragment.presentFragment(new WalletSendEnterAmount(user));
                            });
                            sheet[0].dismiss();
                        };
                    }
                    tableView.addRowUser(LocaleController.getString(incoming ? R$string.WalletSender
                            : R$string.WalletRecipient), currentAccount, peer.user_id, openChat,
                            LocaleController.getString(R$string.WalletSend), sendToUser);
                }
                if (!TextUtils.isEmpty(peer.domain) && !TextUtils.isEmpty(peer.address)) {
                    tableView.addRowLink(LocaleController.getString(R$string.WalletDomain), peer.domain, () -> {
                        sheet[0].setOnDismissListener(di -> {
                            BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                            if (lastFragment == null) {
                                return;
                            }
                            lastFragment.presentFragment(user != null ? new WalletSendEnterAmount(user)
                                    : new WalletSendEnterAmount(peer.address).setRecipientDomain(peer.domain));
                        });
                        sheet[0].dismiss();
                    });
                }
            } else if (tx.peer instanceof TL_wallet.walletTransactionPeerChannel) {
                TL_wallet.WalletTransactionPeer peer = tx.peer;
                if (MessagesController.getInstance(currentAccount).getChat(peer.channel_id) != null) {
                    tableView.addRowUser(LocaleController.getString(incoming ? R$string.WalletSender
                            : R$string.WalletRecipient), currentAccount, -peer.channel_id, () -> {
                        if (onSend == null) {
                            NewBottomSheet bottomSheet = sheet[0];
                            if (bottomSheet != null) {
                                bottomSheet.dismiss();
                            }
                            BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                            if (lastFragment != null) {
                                lastFragment.presentFragment(ChatActivity.of(-peer.channel_id));
                            }
                        }
                    });
                }
                if (!TextUtils.isEmpty(peer.domain) && !TextUtils.isEmpty(peer.address)) {
                    tableView.addRowLink(LocaleController.getString(R$string.WalletDomain), peer.domain, () -> {
                        sheet[0].setOnDismissListener(di -> {
                            BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                            if (lastFragment == null) {
                                return;
                            }
                            lastFragment.presentFragment(new WalletSendEnterAmount(peer.address)
                                    .setRecipientDomain(peer.domain));
                        });
                        sheet[0].dismiss();
                    });
                }
            } else if (tx.peer instanceof TL_wallet.walletTransactionPeerAddress) {
                TL_wallet.walletTransactionPeerAddress peer = (TL_wallet.walletTransactionPeerAddress) tx.peer;
                if (!TextUtils.isEmpty(peer.domain)) {
                    if (!TextUtils.isEmpty(peer.address)) {
                        tableView.addRowLink(LocaleController.getString(incoming ? R$string.WalletSender
                                : R$string.WalletRecipient), peer.domain, () -> {
                            sheet[0].setOnDismissListener(di -> {
                                BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                                if (lastFragment == null) {
                                    return;
                                }
                                lastFragment.presentFragment(new WalletSendEnterAmount(peer.address)
                                        .setRecipientDomain(peer.domain));
                            });
                            sheet[0].dismiss();
                        }, LocaleController.getString(R$string.WalletSend), sending ? null : () -> {
                            sheet[0].setOnDismissListener(di -> {
                                BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                                if (lastFragment == null) {
                                    return;
                                }
                                lastFragment.presentFragment(new WalletSendEnterAmount(peer.address)
                                        .setRecipientDomain(peer.domain));
                            });
                            sheet[0].dismiss();
                        });
                    } else {
                        // A domain without an address is shown as a link that does nothing.
                        tableView.addRowLink(LocaleController.getString(incoming ? R$string.WalletSender
                                : R$string.WalletRecipient), peer.domain, () -> {});
                    }
                }
            }
            if (tx.peer instanceof TL_wallet.walletTransactionPeerUser
                    || tx.peer instanceof TL_wallet.walletTransactionPeerChannel
                    || tx.peer instanceof TL_wallet.walletTransactionPeerAddress) {
                TL_wallet.WalletTransactionPeer peer = tx.peer;
                boolean isKnownUser = peer instanceof TL_wallet.walletTransactionPeerUser
                        && MessagesController.getInstance(currentAccount).getUser(peer.user_id) != null
                        && !UserObject.isService(peer.user_id);
                // Send is offered on the address row only when viewing, when the peer is not shown
                // as a known user, and when no domain row already offers sending.
                boolean canSendToAddress = !sending && !isKnownUser && TextUtils.isEmpty(peer.domain)
                        && !TextUtils.isEmpty(peer.address);
                tableView.addRowMonospaced(LocaleController.getString(R$string.WalletAddress),
                        formatTransactionAddress(peer.address,
                        () -> BulletinFactory.of(sheet[0].topBulletinContainer, resourcesProvider)
                        .createSimpleBulletin(R.raw.copy,
                        LocaleController.getString(R$string.WalletAddressCopiedBulletin)).show(false)), 14, null,
                        canSendToAddress ? LocaleController.getString(R$string.WalletSend) : null, () -> {
                    sheet[0].setOnDismissListener(di -> {
                        BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                        if (lastFragment == null) {
                            return;
                        }
                        lastFragment.presentFragment(new WalletSendEnterAmount(peer.address));
                    });
                    sheet[0].dismiss();
                });
            }
            if (fee > 0L && tx.gasless) {
                // The leading "x" is only a slot for the icon span covering index 0 to 1, and the
                // space keeps it apart from the label.
                SpannableStringBuilder feeText = new SpannableStringBuilder("x ");
                ColoredImageSpan gramIcon = new ColoredImageSpan(R.drawable.wallet_gram_small, 2);
                gramIcon.recolorDrawable = false;
                gramIcon.setSize(AndroidUtilities.dp(16.0F));
                gramIcon.translate(0.0F, AndroidUtilities.dp(1.0F));
                feeText.setSpan(gramIcon, 0, 1, 33);
                feeText.append(LocaleController.getString(R$string.WalletFeePaidByTelegram));
                tableView.addRow(LocaleController.getString(R$string.WalletFee), feeText, "?",
                        () -> new AlertDialog.Builder(context, resourcesProvider)
                        .setTitle(LocaleController.getString(R$string.WalletNetworkFee))
                        .setMessage(AndroidUtilities.replaceTags(LocaleController.formatSpannable(R$string.WalletNetworkFeeInfo,
                        GramWallet.getInstance(currentAccount).formatCurrency(fee, true))))
                        .setPositiveButton(LocaleController.getString(R$string.WalletOK), null).show());
            } else if (fee > 0L || tx.nft != null || tx.preview) {
                feeView[0] = new TextView(context);
                feeView[0].setGravity(16);
                feeView[0].setIncludeFontPadding(false);
                feeView[0].setTextSize(1, 14.0F);
                ThemeBind.textColor(feeView[0],
                        pendingOrFailed ? Theme.key_windowBackgroundWhiteGrayText2 : Theme.key_windowBackgroundWhiteBlackText,
                        resourcesProvider);
                // A preview without a fee yet shows the animated loading text until the full
                // transaction arrives.
                if (tx.preview && fee <= 0L) {
                    if (feeLoadingText[0] == null) {
                        feeLoadingText[0] = new SpannableString(LocaleController.getString(R$string.Loading));
                        feeLoadingText[0].setSpan(new LoadingSpan(feeView[0], AndroidUtilities.dp(150.0F)), 0,
                                feeLoadingText[0].length(), 33);
                    }
                    feeView[0].setText(feeLoadingText[0]);
                } else {
                    feeView[0].setText(formatTransactionFee(currentAccount, fee, resourcesProvider));
                }
                tableView.addRow(LocaleController.getString(R$string.WalletFee), feeView[0]);
            }
            // A date of 0 means no date row.
            if (tx.date != 0) {
                tableView.addRow(LocaleController.getString(R$string.WalletDate),
                        LocaleController.formatShortDateTime(tx.date));
            }
        };
        // The tag Runnable lets code holding only the layout redraw it from the newest
        // transaction.
        layout.setTag((Runnable) () -> update.run(currentTransaction[0]));
        update.run(transaction);

        NotificationCenter.NotificationCenterDelegate observer;
        if (!sending) {
            observer = new NotificationCenter.NotificationCenterDelegate() {
                @Override
                public void didReceivedNotification(int id, int account, Object... args) {
                    // Finds the shown transaction in the list by identity or by
                    // transactionMatches, and the first match wins. If nothing matches, the
                    // current data stays as it is.
                    if (id == NotificationCenter.walletUpdate || id == NotificationCenter.walletTransactionsUpdate) {
                        Iterator<TL_wallet.walletTransaction> iterator = GramWallet.getInstance(currentAccount)
                                .getTransactions().allTransactions.iterator();
                        TL_wallet.walletTransaction found = null;
                        while (iterator.hasNext()) {
                            TL_wallet.walletTransaction candidate = iterator.next();
                            TL_wallet.walletTransaction current = currentTransaction[0];
                            if (candidate == current || GramWallet.transactionMatches(current, candidate)) {
                                found = candidate;
                                break;
                            }
                        }
                        if (found != null) {
                            currentTransaction[0] = found;
                            update.run(found);
                        }
                    }
                }
            };
            // A preview is replaced by the full transaction once it loads. The loaded record keeps
            // the preview's direction and peer, and a null result leaves the preview shown.
            if (transaction.preview) {
                GramWallet.getInstance(currentAccount).getTransaction(transaction.id, loaded -> {
                    if (loaded == null) {
                        return;
                    }
                    loaded.incoming = transaction.incoming;
                    loaded.peer = transaction.peer;
                    currentTransaction[0] = loaded;
                    update.run(loaded);
                });
            }
        } else {
            observer = null;
        }
        // Observers are registered only while attached and removed on detach. Attaching also
        // redraws, so a reattached page shows current data.
        layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                update.run(currentTransaction[0]);
                if (observer != null) {
                    NotificationCenter.getInstance(currentAccount)
                            .addWeakObserver(observer, NotificationCenter.walletUpdate);
                    NotificationCenter.getInstance(currentAccount)
                            .addWeakObserver(observer, NotificationCenter.walletTransactionsUpdate);
                }
                if (onDismiss != null) {
                    // On dismiss, the last typed comment and encryption choice are reported. This
                    // needs sheet[0] to be assigned by the time the layout attaches.
                    sheet[0].setOnDismissListener(() -> onDismiss.run(typingComment[0], typingCommentEncrypted[0]));
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (observer != null) {
                    NotificationCenter.getInstance(currentAccount)
                            .removeObserver(observer, NotificationCenter.walletUpdate);
                    NotificationCenter.getInstance(currentAccount)
                            .removeObserver(observer, NotificationCenter.walletTransactionsUpdate);
                }
            }
        });
        if (sending) {
            button.setText(LocaleController.formatSpannable(R$string.WalletSendAmount,
                    transaction.nft != null
                    ? TextUtils.isEmpty(transaction.nft.name) ? LocaleController.getString(R$string.WalletCollectible)
                    : transaction.nft.name : GramWallet.formatGramsWithUnit(Math.abs(transaction.amount))));
            button.setOnClickListener(v -> {
                // Taps while a send is in progress are ignored so one press cannot send twice.
                if (button.isLoading()) {
                    return;
                }
                // Applies the same 960-byte limit as the counter and shakes the field instead of
                // sending.
                if (commentEdit != null && commentEdit.getText().toString().getBytes(StandardCharsets.UTF_8).length > 960) {
                    AndroidUtilities.shakeViewSpring(commentEdit);
                    return;
                }
                button.setLoading(true);
                // A null or empty error means success and closes the sheet. Any other error keeps
                // the sheet open and shows the error.
                onSend.run(typingComment[0], typingCommentEncrypted[0], error -> {
                    button.setLoading(false);
                    if (!TextUtils.isEmpty(error)) {
                        BulletinFactory.of(sheet[0].topBulletinContainer, resourcesProvider).showForError(error);
                        return;
                    }
                    sheet[0].dismiss();
                });
            });
        } else if (onOpenWallet != null) {
            button.setText(LocaleController.getString(R$string.WalletOpenMyWallet));
            button.setOnClickListener(v -> {
                onOpenWallet.run();
                sheet[0].dismiss();
            });
        } else {
            button.setOnClickListener(v -> sheet[0].dismiss());
        }
        closeButton.setOnClickListener(v -> sheet[0].dismiss());
        moreButton.setOnClickListener(v -> {
            ItemOptions options = ItemOptions.makeOptions(sheet[0].getContainer(), resourcesProvider, moreButton);
            // The explorer entry is shown only when the transaction has a hash.
            if (!TextUtils.isEmpty(currentTransaction[0].tx_hash)) {
                options.add(R.drawable.msg_search, LocaleController.getString(R$string.WalletViewInExplorer),
                        () -> openTransactionInExplorer(context, currentAccount, currentTransaction[0].tx_hash));
            }
            options.add(R.drawable.wallet_help, LocaleController.getString(R$string.WalletWhatIsGram),
                    () -> openWalletHowItWorksAlert(context, resourcesProvider));
            options.translate(0.0F, -AndroidUtilities.dp(48.0F));
            options.show();
        });
        return layout;
    }
}

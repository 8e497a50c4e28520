package org.telegram.ui.Wallet;
import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.Bulletin;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.TableView;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stars.StarGiftSheet;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    public static void openCollectibleSheet(Context context, TL_wallet.nftItem collectible, Theme.ResourcesProvider resourceProvider) {
        if (context == null || collectible == null) return;

        // Colors are read once here and reapplied after show(). Theme changes are handled in
        // onThemeColorsChanged.
        final int windowBackgroundGray = Theme.getColor(Theme.key_windowBackgroundGray, resourceProvider);
        final int windowBackgroundWhiteBlackText = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourceProvider);

        BottomSheet sheet = new BottomSheet(context, false, resourceProvider) {
            {
                behindKeyboardColorKey = Theme.key_windowBackgroundGray;
            }

            @Override
            public void onThemeColorsChanged() {
                super.onThemeColorsChanged();
                // A failure while reapplying theme colors is logged and does not propagate out of
                // the theme change.
                try {
                    final int gray = getThemedColor(Theme.key_windowBackgroundGray);
                    setBackgroundColor(gray);
                    if (navBarColor != gray) fixNavigationBar(gray);
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }
        };
        sheet.setBackgroundColor(windowBackgroundGray);
        sheet.fixNavigationBar(windowBackgroundGray);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(12), dp(28), dp(12), dp(12));
        scrollView.addView(layout, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        BackupImageView imageView = new BackupImageView(context);
        imageView.setRoundRadius(dp(12));
        imageView.setContentDescription(collectible.name);
        // mutate() gives this sheet its own drawable state, so the color filter does not tint
        // other users of the same resource.
        Drawable placeholder = context.getResources().getDrawable(R.drawable.wallet_nft_placeholder).mutate();
        ThemeBind.drawableColorFilter(imageView, placeholder, Theme.key_windowBackgroundWhiteGrayText2, resourceProvider, PorterDuff.Mode.SRC_IN);
        ImageLocation location = CollectibleCell.getImage(collectible, false);
        if (location != null) {
            imageView.setImage(location, "120_120", placeholder, collectible);
        } else {
            imageView.setImageDrawable(placeholder);
        }
        layout.addView(imageView, LayoutHelper.createLinear(120, 120, Gravity.CENTER_HORIZONTAL));

        TextView title = new TextView(context);
        // An empty or null name falls back to a generic label.
        title.setText(TextUtils.isEmpty(collectible.name) ? LocaleController.getString(R.string.WalletCollectible) : collectible.name);
        ThemeBind.textColor(title, Theme.key_windowBackgroundWhiteBlackText, resourceProvider);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        title.setTypeface(AndroidUtilities.bold());
        title.setGravity(Gravity.CENTER);
        layout.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 16, 12, 0));

        TextView descriptionTextView = new TextView(context);
        descriptionTextView.setText(collectible.description);
        ThemeBind.textColor(descriptionTextView, Theme.key_windowBackgroundWhiteGrayText2, resourceProvider);
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        descriptionTextView.setGravity(Gravity.CENTER);
        // The description is hidden when empty so that it leaves no gap.
        descriptionTextView.setVisibility(TextUtils.isEmpty(collectible.description) ? View.GONE : View.VISIBLE);
        layout.addView(descriptionTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 4, 12, 0));

        LinearLayout buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(buttonsLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 54, 0, 20, 0, 16));

        // Index 0 is transfer and index 1 is sell. The click handlers below find these buttons by
        // the same child index, so the order must stay in step.
        for (int i = 0; i < 2; ++i) {
            LinearLayout button = new LinearLayout(context);
            button.setOrientation(LinearLayout.VERTICAL);
            button.setGravity(Gravity.CENTER);
            ThemeBind.selectorBackground(
                button,
                Theme.createSimpleSelectorRoundRectDrawable(dp(16), Theme.getColor(Theme.key_windowBackgroundWhite, resourceProvider), Theme.getColor(Theme.key_listSelector, resourceProvider)),
                ThemeBind.of(Theme.key_windowBackgroundWhite), ThemeBind.of(Theme.key_listSelector),
                resourceProvider
            );
            button.setClickable(true);
            button.setFocusable(true);
            String buttonName = LocaleController.getString(i == 0 ? R.string.WalletTransfer : R.string.WalletSell);
            button.setContentDescription(buttonName);

            ImageView icon = new ImageView(context);
            icon.setImageResource(i == 0 ? R.drawable.wallet_transfer : R.drawable.wallet_sell);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ThemeBind.colorFilter(icon, Theme.key_windowBackgroundWhiteBlackText, resourceProvider, PorterDuff.Mode.SRC_IN);
            button.addView(icon, LayoutHelper.createLinear(24, 24));

            TextView buttonTextView = new TextView(context);
            buttonTextView.setText(buttonName);
            ThemeBind.textColor(buttonTextView, Theme.key_windowBackgroundWhiteBlackText, resourceProvider);
            buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            buttonTextView.setTypeface(AndroidUtilities.bold());
            buttonTextView.setGravity(Gravity.CENTER);
            button.addView(buttonTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 2, 0, 0));

            // The two buttons have equal weight, with 4dp on each inner side, giving 8dp between
            // them.
            buttonsLayout.addView(button, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1, i == 0 ? 0 : 4, 0, i == 0 ? 4 : 0, 0));
        }

        // The attribute table is shown only when at least one attribute exists.
        if (collectible.attributes != null && !collectible.attributes.isEmpty()) {
            TableView tableView = new TableView(context, resourceProvider);
            ThemeBind.fillBackground(tableView, Theme.createRoundRectDrawable(dp(10), Theme.getColor(Theme.key_windowBackgroundWhite, resourceProvider)), ThemeBind.of(Theme.key_windowBackgroundWhite), resourceProvider);
            for (TL_wallet.nftAttribute attr : collectible.attributes) {
                tableView.addRow(attr.trait_type, attr.value);
            }
            layout.addView(tableView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 14));
        }

        ButtonWithCounterView okButton = new ButtonWithCounterView(context, resourceProvider).setRound();
        okButton.setText(LocaleController.getString(R.string.WalletOK));
        layout.addView(okButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));

        sheet.setCustomView(scrollView);
        sheet.useBackgroundTopPadding = false;

        buttonsLayout.getChildAt(0).setOnClickListener(e -> {
            BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
            // With no fragment to present from, the sheet stays open.
            if (lastFragment == null) return;
            sheet.dismiss();

            WalletSendSelectSender selectSender = new WalletSendSelectSender();
            selectSender.setCollectible(collectible);
            lastFragment.presentFragment(selectSender);
        });
        buttonsLayout.getChildAt(1).setOnClickListener(e -> {
            Browser.openUrlInSystemBrowser(context, "https://fragment.com/");
        });

        okButton.setOnClickListener((e) -> {
            sheet.dismiss();
        });

        sheet.show();
        // The navigation bar color is applied again after show(), because showing the sheet can
        // change it.
        sheet.fixNavigationBar(windowBackgroundGray);
        AndroidUtilities.setNavigationBarColor(sheet, windowBackgroundGray, false);
    }

    public static void openTransactionSheet(Context context, int currentAccount, TL_wallet.walletTransaction transaction, Utilities.Callback3<String, Boolean, Utilities.Callback<String>> informSelectAddress, Utilities.Callback2<String, Boolean> decryptComment, Theme.ResourcesProvider resourceProvider) {
        openTransactionSheet(context, currentAccount, transaction, informSelectAddress, decryptComment, null, null, resourceProvider);
    }

    public static void openTransactionSheet(Context context, int currentAccount, TL_wallet.walletTransaction transaction, Utilities.Callback3<String, Boolean, Utilities.Callback<String>> informSelectAddress, Utilities.Callback2<String, Boolean> decryptComment, byte[] decryptKey, Runnable decryptDone, Theme.ResourcesProvider resourceProvider) {
        if (context == null) return;

        // Unique gift transfers open in StarGiftSheet instead of the wallet sheet, and nothing
        // below runs for them.
        if (transaction.peer instanceof TL_wallet.walletTransactionPeerTelegramGift && transaction.nft != null && transaction.nft.gift instanceof TL_stars.TL_starGiftUnique) {
            TL_stars.TL_starGiftUnique unique = (TL_stars.TL_starGiftUnique) transaction.nft.gift;
            new StarGiftSheet(context, currentAccount, 0, resourceProvider)
                .setWalletTransaction(transaction)
                .set(unique.slug, unique, null)
                .show();
            return;
        }

        // sheetRef is a one-element holder so page contents built before the sheet exists can
        // still reach it; it is filled once the sheet is created below.
        final NewBottomSheet[] sheetRef = new NewBottomSheet[1];
        final ViewGroup content;
        final View[] backgroundView = new View[] { null };
        final GramWallet.TransactionsList transactionsList = GramWallet.getInstance(currentAccount).getTransactions();
        // The pager reads from this local copy, not from the live list. The copy only changes
        // through mergeTransactions when an update notification arrives.
        final ArrayList<TL_wallet.walletTransaction> transactions = new ArrayList<>(transactionsList.allTransactions);

        // position of the opened transaction within the loaded history, -1 if absent
        int startPosition = -1;
        for (int i = 0; i < transactions.size(); ++i) {
            if (transactions.get(i) == transaction || GramWallet.transactionMatches(transaction, transactions.get(i))) {
                startPosition = i;
                break;
            }
        }

        // The swipeable pager is used only for plain viewing of a transaction found in the loaded
        // history. A selection callback, a decryption key/callback, or a transaction that is not
        // in the list gives a single fixed page.
        if (informSelectAddress != null || decryptDone != null || startPosition < 0) {
            content = createTransactionSheetContent(context, currentAccount, transaction, informSelectAddress, decryptComment, decryptKey, decryptDone, resourceProvider, sheetRef, false);
        } else {
            Rect rect = new Rect();
            context.getResources().getDrawable(R.drawable.sheet_shadow_round).getPadding(rect);
            ViewPagerFixed pager = new ViewPagerFixed(context, resourceProvider) {

                // The observer is weak and is removed on detach, so the sheet lives no longer than
                // its window.
                private final NotificationCenter.NotificationCenterDelegate updateListener = (id, account, args) -> {
                    GramWallet.mergeTransactions(transactions, transactionsList.allTransactions);
                };

                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    NotificationCenter.getInstance(currentAccount).addWeakObserver(updateListener, NotificationCenter.walletTransactionsUpdate);
                    // This checks right away whether the opening position is already near the end
                    // of the loaded history.
                    loadMore();
                }

                @Override
                protected void onDetachedFromWindow() {
                    super.onDetachedFromWindow();
                    NotificationCenter.getInstance(currentAccount).removeObserver(updateListener, NotificationCenter.walletTransactionsUpdate);
                }

                @Override
                protected void onItemSelected(View currentView, View oldView, int currentPosition, int oldPosition) {
                    requestLayout();

                    FrameLayout frameLayout = (FrameLayout) currentView;
                    View child = frameLayout.getChildAt(0);
                    // A page may set a Runnable as the tag of its root view. It is run each time
                    // that page becomes current, so the page's entry animation plays on selection.
                    if (child != null && child.getTag() instanceof Runnable) {
                        Runnable animate = (Runnable) child.getTag();
                        if (animate != null) {
                            animate.run();
                        }
                    }

                    loadMore();

                    // A bulletin raised on one page would be left over the next page, so it is
                    // hidden with no animation.
                    if (Bulletin.getVisibleBulletin() != null) {
                        Bulletin.getVisibleBulletin().hide(false, 0L);
                    }
                }

                @Override
                protected float getAvailableTranslationX() {
                    // This is at least 1 so that the division in onMeasure cannot hit zero before
                    // layout. Example: width 1080 with 24 px of shadow on each side gives 1032.
                    return Math.max(1, getMeasuredWidth() - rect.left - rect.right);
                }

                private boolean swipeTouchActive;

                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    // This tracks whether a finger is down so the diamond view can tell a dragged
                    // swipe from a settling animation.
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            swipeTouchActive = true;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            swipeTouchActive = false;
                            break;
                    }
                    return super.dispatchTouchEvent(event);
                }

                @Override
                protected void setTranslationX(View view, float value) {
                    view.setTranslationX(value);
                    if (getMeasuredWidth() > 0) {
                        // Progress runs from -1 to 1, one full width either way. Example: width
                        // 1000 and value 250 give 0.25, so scale is 0.9375, rotationY is 2.5
                        // degrees and translation is 250 - 0.5 * rect.left.
                        final float progress = Utilities.clamp(value / getMeasuredWidth(), 1, -1);

                        view.setTranslationX(value - progress * 2 * rect.left);
                        // The page pivots on the edge facing the center, so it turns away like a
                        // card leaving the screen.
                        view.setPivotX(progress > 0 ? 0 : view.getMeasuredWidth());
                        view.setCameraDistance(view.getMeasuredHeight() * 3.4f);
                        view.setScaleX(1f - Math.abs(progress * .25f));
                        view.setRotationY(10 * progress);

                        WalletDiamondView diamondView = view.findViewWithTag(WalletDiamondView.class);
                        if (diamondView != null) {
                            diamondView.setSwipeProgress(progress, swipeTouchActive);
                        }
                    }
                }

                @Override
                protected void dispatchDraw(Canvas canvas) {
                    canvas.save();
                    // This clips horizontally to the area inside the shadow padding, so pages are
                    // hidden past the sheet edges. It reaches one height above and below so
                    // vertical overflow is not cut.
                    canvas.clipRect(rect.left, -getHeight(), getWidth() - rect.right, getHeight() * 2);
                    super.dispatchDraw(canvas);
                    canvas.restore();
                }

                @Override
                public void onTabAnimationUpdate(boolean manual) {
                    requestLayout();
                    if (backgroundView[0] != null) backgroundView[0].invalidate();
                }

                private void loadMore() {
                    // More history is requested once the current page is within two items of the
                    // end. Example: with 10 loaded, this happens from position 8. Checking
                    // isLoading and isEndReached keeps duplicate or useless requests from being
                    // sent.
                    if (
                        getCurrentPosition() >= transactions.size() - 2 &&
                        !transactionsList.isLoading() &&
                        !transactionsList.isEndReached()
                    ) {
                        transactionsList.load();
                    }
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // The pager height follows its content. It is page 0's height, blended toward
                    // page 1's height by swipe progress. Example: 400 and 600 at progress 0.25
                    // give 450. With no page 0, normal measuring is used.
                    View v = getViewPages()[0];
                    int h = 0;
                    if (v != null) {
                        v.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                        h = v.getMeasuredHeight();
                        v = getViewPages()[1];
                        if (
                            v != null && v.getVisibility() == View.VISIBLE &&
                            getMeasuredWidth() > 0
                        ) {
                            v.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                            float progress = Utilities.clamp(Math.abs(getViewPages()[0].getTranslationX() / getAvailableTranslationX()), 1, 0);
                            h = (int) AndroidUtilities.lerp(h, v.getMeasuredHeight(), progress);
                        }
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                    }
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            // The position is set before the adapter so the first bind goes straight to the opened
            // transaction.
            pager.setPosition(startPosition);
            pager.setAdapter(new ViewPagerFixed.Adapter() {
                @Override
                public int getItemCount() {
                    return transactions.size();
                }

                @Override
                public View createView(int viewType) {
                    FrameLayout backgroundLayout = new FrameLayout(context);
                    Drawable background = Theme.createRoundRectDrawable(dp(20), 0, Theme.getColor(Theme.key_windowBackgroundWhite, resourceProvider));
                    // The background is inset by the shadow padding so it lines up with the clip
                    // in dispatchDraw.
                    InsetDrawable insetedBackground = new InsetDrawable(background, rect.left, 0, rect.right, 0);
                    ThemeBind.fillBackground(backgroundLayout, insetedBackground, ThemeBind.of(Theme.key_windowBackgroundWhite), resourceProvider);
                    return backgroundLayout;
                }

                @Override
                public void bindView(View view, int position, int viewType) {
                    FrameLayout layout = (FrameLayout) view;
                    // Page views are reused across positions, so earlier content must be removed
                    // before new content is added.
                    layout.removeAllViews();
                    layout.addView(
                        createTransactionSheetContent(
                            context, currentAccount, transactions.get(position),
                            null, null, null, null,
                            resourceProvider, sheetRef, true
                        ),
                        LayoutHelper.createFrame(
                            LayoutHelper.MATCH_PARENT,
                            LayoutHelper.WRAP_CONTENT
                        )
                    );
                }
            });
            content = pager;
        }

        sheetRef[0] = new NewBottomSheet(context, content, resourceProvider) {
            @Override
            protected boolean shouldDrawBackground() {
                // In pager mode, backgroundView draws the sheet background so it can follow each
                // page's transform. The default background would stay flat behind the rotating
                // pages.
                return !(content instanceof ViewPagerFixed);
            }

            @Override
            public void onSheetTop(float top) {
                super.onSheetTop(top);
                if (content instanceof ViewPagerFixed) {
                    shadowDrawable.setBounds(0, (int) top, containerView.getWidth(), containerView.getHeight());
                }
            }

            @Override
            public void show() {
                super.show();
                if (content instanceof ViewPagerFixed) {
                    // This view is created only once, because show() can run more than once.
                    if (backgroundView[0] == null) {
                        // draws the sheet background under the visible pages, following their transforms
                        backgroundView[0] = new View(context) {
                            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            private final int[] pos1 = new int[2], pos2 = new int[2];

                            @Override
                            protected void onDraw(Canvas canvas) {
                                paint.setColor(getSheetBackgroundColor());

                                content.getLocationInWindow(pos1);
                                getLocationInWindow(pos2);

                                float off = pos1[0] - pos2[0];
                                View page = ((ViewPagerFixed) content).getViewPages()[0];
                                int pl = page != null ? page.getPaddingLeft() : 0;
                                int pr = page != null ? page.getPaddingRight() : 0;
                                canvas.save();
                                canvas.clipRect(pl + off, 0, off + content.getWidth() - pr, getHeight());
                                for (View child : ((ViewPagerFixed) content).getViewPages()) {
                                    if (child != null && child.getVisibility() == View.VISIBLE) {
                                        canvas.save();
                                        // Moving into each page's own coordinates and applying its
                                        // matrix makes the filled area translate, scale and rotate
                                        // along with that page.
                                        canvas.translate(
                                            pos1[0] - pos2[0]   + child.getLeft(),
                                            pos1[1] - pos2[1]   + child.getTop()
                                        );
                                        canvas.concat(child.getMatrix());
                                        canvas.drawRect(child.getPaddingLeft(), 0, child.getWidth() - child.getPaddingRight(), child.getHeight() + dp(100), paint);
                                        canvas.restore();
                                    }
                                }
                                canvas.restore();
                            }
                        };
                        // It is added at index 0 so it draws beneath the pager.
                        containerView.addView(backgroundView[0], 0, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 50, Gravity.BOTTOM));
                    }
                    // The container's own background and padding are cleared because the pages and
                    // backgroundView handle both.
                    containerView.setBackground(null);
                    containerView.setPadding(0, 0, 0, 0);
                    recyclerListView.setPadding(0, 0, 0, 0);
                }
            }

            @Override
            protected int getSheetBackgroundColor() {
                return getThemedColor(Theme.key_windowBackgroundWhite);
            }
        };
        if (content instanceof ViewPagerFixed) {
            // In pager mode the comment callback is sent on dismiss with the originally opened
            // transaction. In single-page mode it goes into the page content.
            if (decryptComment != null) {
                sheetRef[0].setOnDismissListener(() -> {
                    decryptComment.run(transaction.comment, transaction.comment_encrypted);
                });
            }
        }
        // The sheet is focusable only when an address-selection callback is given.
        sheetRef[0].setFocusable(informSelectAddress != null);
        sheetRef[0].useBackgroundTopPadding = false;
        sheetRef[0].show();
    }
}

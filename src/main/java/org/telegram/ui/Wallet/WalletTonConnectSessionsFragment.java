/*
 * Lists the TON Connect sessions of the current account's wallet and lets the user disconnect any
 * one of them from a bottom sheet. The fragment subscribes to walletUpdate while it exists, and
 * each notification makes the adapter rebuild its rows through fillItems from GramWallet's session
 * list. Each session becomes a row made by the nested cell factory. Tapping a row opens
 * openSessionSheet with a callback that asks tonConnect to disconnect that session and passes the
 * result back to the sheet through a nested callback. The sheet closes on success or shows an
 * error bulletin and stays open.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.WebFile;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletTonConnectSessionsFragment extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    @Override
    public boolean onFragmentCreate() {
        // This registration is paired with the removeObserver call in onFragmentDestroy, so
        // walletUpdate stops reaching the fragment once it is destroyed.
        getNotificationCenter().addWeakObserver(this, NotificationCenter.walletUpdate);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.walletUpdate);
        super.onFragmentDestroy();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.walletUpdate) {
            // A notification can arrive before createView has built the list, so the null check
            // skips the rebuild in that case.
            if (listView != null) {
                listView.adapter.update(true);
            }
        }
    }

    @Override
    public View createView(Context context) {
        fragmentView = super.createView(context);
        // This needs listView, so it must run after super.createView has created it.
        actionBar.setAdaptiveBackground(listView);
        listView.setSections();
        // Clipping is turned off so rows can scroll into the bottom padding that onInsets adds
        // instead of being cut off at its edge.
        listView.setClipToPadding(false);
        return fragmentView;
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.WalletConnectedApps);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        GramWallet gramWallet = GramWallet.getInstance(currentAccount);
        // The header is added only when there is at least one session. With no sessions, the list
        // holds just the optional loading placeholder and the info shadow.
        if (!gramWallet.tonConnect.sessions.isEmpty()) {
            items.add(UItem.asHeader(LocaleController.getString(R.string.WalletActiveConnections)));
        }
        for (TL_wallet.tonConnectSession session : gramWallet.tonConnect.sessions) {
            items.add(TONConnectionCell.Factory.of(session));
        }
        // The placeholder goes after the sessions already known, so existing rows stay visible
        // while more are loading.
        if (gramWallet.tonConnect.isLoadingSessions()) {
            items.add(UItem.asFlicker(-1, 37));
        }
        // The explanatory shadow is always the last row, whatever the session count.
        items.add(UItem.asShadow(LocaleController.getString(R.string.WalletConnectedAppsInfo)));
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        // Only session rows carry a tonConnectSession object. Taps on the header, placeholder and
        // shadow fall through and do nothing.
        if (item.object instanceof TL_wallet.tonConnectSession) {
            TL_wallet.tonConnectSession session = (TL_wallet.tonConnectSession) item.object;
            // The sheet hands this lambda its own result callback. Forwarding it to
            // disconnectSession lets the result clear the sheet's loading button.
            openSessionSheet(getContext(), session, getResourceProvider(), onError -> GramWallet.getInstance(currentAccount).tonConnect.disconnectSession(session, onError));
        }
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        // Only the bottom inset is applied, as list padding. The left, top and right insets are
        // ignored here.
        listView.setPadding(0, 0, 0, bottom);
        listView.setClipToPadding(false);
    }

    private static class TONConnectionCell extends FrameLayout implements Theme.Colorable {

        private final Theme.ResourcesProvider resourcesProvider;
        private final BackupImageView imageView;
        private final TextView titleView;
        private final TextView subtitleView;
        private final LinearLayout textLayout;

        public TONConnectionCell(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;

            imageView = new BackupImageView(context);
            imageView.setRoundRadius(AndroidUtilities.dp(10));
            // The 28dp icon sits 18dp from the left edge. The text column starts at 62dp, which
            // leaves a 16dp gap after the icon ends at 46dp.
            addView(imageView, LayoutHelper.createFrame(28, 28, Gravity.LEFT | Gravity.CENTER_VERTICAL, 18, 0, 0, 0));

            textLayout = new LinearLayout(context);
            textLayout.setOrientation(LinearLayout.VERTICAL);
            addView(textLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL, 62, 0, 20, 0));

            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textLayout.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 2));

            subtitleView = new TextView(context);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textLayout.addView(subtitleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 0));

            updateColors();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height is forced to exactly 58dp whatever the text measures, so every session row
            // has the same height. Width is forced to the full size offered.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(58), MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public void updateColors() {
            // Colors are read through resourcesProvider. The same two keys are listed in
            // addColorKeys, and both places must change together.
            titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
        }

        @Override
        public void addColorKeys(HashSet<Integer> colorKeys) {
            colorKeys.add(Theme.key_windowBackgroundWhiteBlackText);
            colorKeys.add(Theme.key_windowBackgroundWhiteGrayText2);
        }

        /**
         * A recycled cell may still hold another session's content, so every branch sets all three
         * views. A missing manifest clears the image, shows a generic title and empties the
         * subtitle. A manifest without an icon clears only the image.
         */
        public void set(TL_wallet.tonConnectSession session) {
            if (session.manifest != null) {
                if (session.manifest.icon != null) {
                    // The "28_28" filter matches the 28dp view, and the manifest is passed as the
                    // image's parent object.
                    imageView.setImage(ImageLocation.getForWebFile(WebFile.createWithWebDocument(session.manifest.icon)), "28_28", null, 0, session.manifest);
                } else {
                    imageView.clearImage();
                }
                titleView.setText(session.manifest.name);
                subtitleView.setText(AndroidUtilities.getHostAuthority(session.manifest.url));
            } else {
                imageView.clearImage();
                titleView.setText(LocaleController.getString(R.string.WalletConnectedApp));
                subtitleView.setText(null);
            }
        }

        /**
         * Calling the static of() method initializes this class, so the static block registers the
         * factory before any session item is created.
         */
        public static class Factory extends UItem.UItemFactory<TONConnectionCell> {
            static { setup(new Factory()); }

            @Override
            public TONConnectionCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
                return new TONConnectionCell(context, resourcesProvider);
            }

            @Override
            public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
                ((TONConnectionCell) view).set((TL_wallet.tonConnectSession) item.object);
            }

            public static UItem of(TL_wallet.tonConnectSession session) {
                UItem item = UItem.ofFactory(Factory.class);
                item.object = session;
                return item;
            }
        }
    }

    /**
     * Builds and shows a bottom sheet for one session; it is static, so it can be opened from
     * outside this fragment. onDisconnect receives a result callback that it must eventually
     * invoke, because until then the button stays in its loading state and ignores further taps.
     */
    public static void openSessionSheet(Context context, TL_wallet.tonConnectSession session, final Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Utilities.Callback<String>> onDisconnect) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        FrameLayout iconLayout = new FrameLayout(context);
        ImageView closeIcon = new ImageView(context);
        closeIcon.setImageResource(R.drawable.ic_ab_close);
        closeIcon.setScaleType(ImageView.ScaleType.CENTER);
        Drawable selector = Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider));
        ThemeBind.selectorBackground(closeIcon, selector, null, ThemeBind.of(Theme.key_listSelector), resourcesProvider);
        ThemeBind.colorFilter(closeIcon, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        ScaleStateListAnimator.apply(closeIcon);
        // The close button and the centered app icon share one FrameLayout. The icon's 32dp top
        // margin places it below the 48dp button row.
        iconLayout.addView(closeIcon, LayoutHelper.createFrame(48, 48, Gravity.TOP | Gravity.LEFT, 4, 0, 0, 0));
        BackupImageView imageView = new BackupImageView(context);
        imageView.setRoundRadius(AndroidUtilities.dp(38));
        // Without a manifest icon the image view stays empty but still takes up its 76dp slot.
        if (session.manifest != null && session.manifest.icon != null) {
            imageView.setImage(ImageLocation.getForWebFile(WebFile.createWithWebDocument(session.manifest.icon)), "76_76", null, 0, session.manifest);
        }
        iconLayout.addView(imageView, LayoutHelper.createFrame(76, 76, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 32, 0, 0));
        layout.addView(iconLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        TextView titleView = new TextView(context);
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleView.setGravity(Gravity.CENTER);
        // The sheet title follows the same fallback as the list cell: the manifest name if a
        // manifest exists, otherwise the generic string.
        titleView.setText(session.manifest != null ? session.manifest.name : LocaleController.getString(R.string.WalletConnectedApp));
        ThemeBind.textColor(titleView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        layout.addView(titleView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 36, 16, 36, 0));

        // The authority is taken from the manifest URL, or from null when there is no manifest.
        // The link line is added only when the result is non-empty.
        final String authority = AndroidUtilities.getHostAuthority(session.manifest != null ? session.manifest.url : null);
        if (!TextUtils.isEmpty(authority)) {
            TextView linkView = new TextView(context);
            linkView.setTypeface(AndroidUtilities.bold());
            linkView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            ThemeBind.textColor(linkView, Theme.key_featuredStickers_addButton, resourcesProvider);
            SpannableStringBuilder span = new SpannableStringBuilder();
            span.append(authority);
            linkView.setText(span);
            layout.addView(linkView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 36, 6, 36, 0));
        }

        TextView infoView = new TextView(context);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        infoView.setGravity(Gravity.CENTER);
        infoView.setText(LocaleController.getString(R.string.WalletConnectedAppInfo));
        ThemeBind.textColor(infoView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        layout.addView(infoView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 36, 16, 36, 28));

        ButtonWithCounterView disconnectButton = new ButtonWithCounterView(context, resourcesProvider).setRound();
        disconnectButton.setText(LocaleController.getString(R.string.WalletDisconnect));
        // The red value is read once to color the button now. The ThemeBind call below ties the
        // background fill to the same key.
        final int red = Theme.getColor(Theme.key_text_RedBold, resourcesProvider);
        disconnectButton.setColor(red);
        if (disconnectButton.getBackground() != null) {
            ThemeBind.fillBackground(disconnectButton, disconnectButton.getBackground(), ThemeBind.of(Theme.key_text_RedBold), resourcesProvider);
        }
        layout.addView(disconnectButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44, Gravity.CENTER_HORIZONTAL, 16, 0, 16, 16));

        // The listeners are attached after show(). That works because clicks can only be delivered
        // later, on the UI thread.
        final NewBottomSheet sheet = new NewBottomSheet(context, layout, resourcesProvider);
        sheet.show();

        closeIcon.setOnClickListener(v -> {
            sheet.dismiss();
        });
        disconnectButton.setOnClickListener(v -> {
            // While a request is pending, repeated taps return early, so the disconnect is
            // requested only once per attempt.
            if (disconnectButton.isLoading()) return;
            disconnectButton.setLoading(true);
            // the callback receives null on success, otherwise an error text
            onDisconnect.run(onError -> {
                // Loading is cleared in both outcomes. After a failure the button is usable again,
                // so the user can retry.
                disconnectButton.setLoading(false);
                if (onError == null) {
                    sheet.dismiss();
                } else {
                    // The error is shown in the sheet's own top bulletin container, so it appears
                    // above the sheet, which stays open.
                    BulletinFactory.showError(onError, sheet.topBulletinContainer, resourcesProvider);
                }
            });
        });
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }
}

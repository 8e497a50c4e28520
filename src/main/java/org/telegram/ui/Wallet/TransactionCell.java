/*
 * Shows one wallet transaction in a row of fixed 64 dp height, filled by set(): a title from the
 * peer, an NFT name, a key change or an address; an avatar or a fallback icon; date and comment; a
 * signed amount colored by direction and failure; and a status line. SmartWalletAddressFormatter
 * is fed a list's addresses through add, settled by done, then handed to each row so raw addresses
 * are shortened the same way throughout. Factory registers the row with UItem, carrying the
 * transaction in item.object and the formatter in item.object2 so bindView can call set. Pressing
 * scales the row up slightly, which isRaised reports, and onDraw adds an optional divider.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

import java.util.ArrayList;

/** A row of the wallet's history: the other side, when, the comment, and the amount with its state. */
public class TransactionCell extends FrameLayout {

    /** The other side of a withdrawal of TON earnings: the wallet itself. */
    public static class EarningsWithdrawPeer extends TL_wallet.WalletTransactionPeer {
        public EarningsWithdrawPeer(String address) {
            this.address = address;
        }
    }

    /**
     * Shortens the addresses of one list to their two ends, keeping as many characters at each
     * end as it takes to tell every address added apart (at least four).
     */
    public static class SmartWalletAddressFormatter {
        /**
         * Distinct non-empty addresses in the order added; add skips duplicates and empty strings.
         */
        private final ArrayList<String> addresses = new ArrayList<>();
        /**
         * Characters kept at each end; 4 until done() raises it.
         */
        private int chars = 4;

        public void clear() {
            addresses.clear();
            chars = 4;
        }

        public void add(String address) {
            if (!TextUtils.isEmpty(address) && !addresses.contains(address)) {
                addresses.add(address);
            }
        }

        /**
         * Must run after the last add; until then format keeps using the value from the previous
         * done or clear.
         */
        public void done() {
            chars = 4;
            // chars grows by one from 4 until every shortened form differs, stopping at 24 even if
            // clashes remain. E.g. "EQAB1111zz99" and "EQAB2222zz99" both give "EQAB…zz99" at 4,
            // but "EQAB1…1zz99" and "EQAB2…2zz99" at 5, so chars becomes 5.
            while (!distinct(chars) && chars < 24) {
                chars++;
            }
        }

        /**
         * Reports whether shortening every stored address to n characters per end yields no
         * repeated form.
         */
        private boolean distinct(int n) {
            ArrayList<String> seen = new ArrayList<>();
            for (String address : addresses) {
                String shortened = shorten(address, n);
                if (seen.contains(shortened)) {
                    return false;
                }
                seen.add(shortened);
            }
            return true;
        }

        private static String shorten(String address, int n) {
            // An address of at most 2n+1 characters is kept whole, since cutting it saves nothing:
            // with n = 4, a 9-character address stays, while a 10-character one becomes 4 +
            // ellipsis + 4.
            return address.length() <= n * 2 + 1 ? address : address.substring(0, n) + "\u2026" + address.substring(address.length() - n);
        }

        public String format(String address) {
            // An empty or null address gives "", and set() then falls back to the unknown-title
            // string.
            return TextUtils.isEmpty(address) ? "" : shorten(address, chars);
        }
    }

    private final int currentAccount;
    private final Theme.ResourcesProvider resourcesProvider;
    private final ImageView avatarView;
    private final AvatarDrawable avatarDrawable = new AvatarDrawable();
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView amountView;
    private final TextView statusView;
    /**
     * The transaction last bound, read by matches(); null until the first set.
     */
    private TL_wallet.walletTransaction transaction;
    /**
     * Whether onDraw paints the bottom line; supplied by each set call.
     */
    private boolean divider;
    private final Paint dividerPaint = new Paint();

    public TransactionCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.currentAccount = currentAccount;
        this.resourcesProvider = resourcesProvider;
        // FrameLayout skips onDraw by default; the divider needs it.
        setWillNotDraw(false);

        avatarView = new ImageView(context);
        avatarView.setScaleType(ImageView.ScaleType.CENTER);
        // A 42 dp avatar 16 dp from the left; texts start at 70 dp, 12 dp past it.
        addView(avatarView, LayoutHelper.createFrame(42, 42, Gravity.LEFT | Gravity.CENTER_VERTICAL, 16, 0, 0, 0));

        titleView = text(context, 16, Theme.key_windowBackgroundWhiteBlackText);
        titleView.setTypeface(AndroidUtilities.bold());
        // The 120 dp right margin keeps the titles clear of the amount and status column.
        addView(titleView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 70, 11, 120, 0));
        subtitleView = text(context, 13, Theme.key_windowBackgroundWhiteGrayText);
        addView(subtitleView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 70, 35, 120, 0));

        amountView = text(context, 16, Theme.key_windowBackgroundWhiteBlackText);
        amountView.setTypeface(AndroidUtilities.bold());
        amountView.setGravity(Gravity.RIGHT);
        addView(amountView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP, 0, 11, 16, 0));
        statusView = text(context, 13, Theme.key_windowBackgroundWhiteGrayText);
        statusView.setGravity(Gravity.RIGHT);
        addView(statusView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP, 0, 35, 16, 0));

        setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), Theme.RIPPLE_MASK_ALL));
    }

    private TextView text(Context context, int sp, int colorKey) {
        TextView view = new TextView(context);
        // Sizes are applied in dp, so these texts do not follow the system font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
        view.setTextColor(Theme.getColor(colorKey, resourcesProvider));
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is fixed at 64 dp whatever the content; width follows the parent.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dp(64), MeasureSpec.EXACTLY));
    }

    public void set(TL_wallet.walletTransaction tx, SmartWalletAddressFormatter formatter, boolean divider) {
        transaction = tx;
        this.divider = divider;
        MessagesController messages = MessagesController.getInstance(currentAccount);
        // The title is chosen in steps, later ones winning: the user's or channel's name or the
        // withdrawal label, then the key-change label or a named NFT, then, if still empty, the
        // peer's domain or shortened address, and finally the unknown label.
        TL_wallet.WalletTransactionPeer peer = tx.peer;
        CharSequence title = null;
        TLRPC.User user = null;
        TLRPC.Chat chat = null;
        if (peer instanceof TL_wallet.walletTransactionPeerUser) {
            user = messages.getUser(peer.user_id);
            title = user != null ? UserObject.getUserName(user) : null;
        } else if (peer instanceof TL_wallet.walletTransactionPeerChannel) {
            chat = messages.getChat(peer.channel_id);
            title = chat != null ? chat.title : null;
        } else if (peer instanceof EarningsWithdrawPeer) {
            title = LocaleController.getString(R.string.WalletEarningsWithdraw);
        }
        if (tx.key_change) {
            title = LocaleController.getString(R.string.WalletKeyUpdate);
        } else if (tx.nft != null && !TextUtils.isEmpty(tx.nft.name)) {
            title = tx.nft.name;
        }
        if (TextUtils.isEmpty(title) && peer != null) {
            // Without a formatter the raw address is shown in full.
            title = !TextUtils.isEmpty(peer.domain) ? peer.domain : formatter != null ? formatter.format(peer.address) : peer.address;
        }
        titleView.setText(TextUtils.isEmpty(title) ? LocaleController.getString(R.string.WalletUnknown) : title);

        // Only a user or channel found in MessagesController gets an avatar; every other row gets
        // a tinted circle with a key, NFT placeholder or currency icon.
        if (user != null || chat != null) {
            avatarDrawable.setInfo(currentAccount, user != null ? user : chat);
            avatarView.setImageDrawable(avatarDrawable);
            // Clears the circle a recycled row may carry from showing an icon.
            avatarView.setBackground(null);
        } else {
            avatarView.setImageResource(tx.key_change ? R.drawable.wallet_transaction_key : tx.nft != null ? R.drawable.wallet_nft_placeholder : R.drawable.mini_gram_24);
            avatarView.setBackground(Theme.createCircleDrawable(dp(42), Theme.multAlpha(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider), .12f)));
        }

        // A date of 0 counts as unknown, so the subtitle may begin with " · " and the comment.
        String when = tx.date != 0 ? LocaleController.formatShortDate(tx.date) : "";
        // Encrypted comments are left out; others follow the date after a middle dot.
        subtitleView.setText(tx.comment != null && !tx.comment_encrypted ? when + " \u00B7 " + tx.comment : when);

        SpannableStringBuilder amount = new SpannableStringBuilder();
        // NFT transfers show no amount, though the status line is still filled.
        if (tx.nft == null) {
            // The sign comes from incoming and the magnitude from abs, so a stored amount of -1500
            // on an outgoing row prints "–" followed by formatGrams(1500).
            amount.append(tx.incoming ? "+" : "\u2013").append(GramWallet.formatGrams(Math.abs(tx.amount)));
        }
        amountView.setText(amount);
        // Red for failure outranks green for incoming; a successful outgoing row uses the normal
        // text color.
        amountView.setTextColor(Theme.getColor(tx.failed ? Theme.key_text_RedRegular : tx.incoming ? Theme.key_color_green : Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        // Status order: failed, then sending, then a positive fee, else blank.
        if (tx.failed) {
            statusView.setText(LocaleController.getString(R.string.WalletFailed));
        } else if (tx.pending) {
            statusView.setText(LocaleController.getString(R.string.WalletSending));
        } else {
            statusView.setText(tx.fee > 0 ? LocaleController.getString(R.string.WalletFee) + " " + GramWallet.formatGrams(tx.fee) : "");
        }
        // Pending rows are dimmed to 70% opacity.
        setAlpha(tx.pending ? .7f : 1f);
    }

    /** The row is the given transaction, or the same one reloaded. */
    public boolean matches(TL_wallet.walletTransaction tx) {
        // An unbound row matches nothing; otherwise the same instance matches at once, and other
        // instances go to GramWallet.transactionMatches.
        return transaction != null && (transaction == tx || GramWallet.transactionMatches(transaction, tx));
    }

    /** Pressed rows rise over their neighbours, so they may draw outside their section. */
    public boolean isRaised() {
        // Scale exceeds 1 while pressed and also during the release animation, until it is back at
        // 1.
        return getScaleX() > 1f;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Grows by 2% on press and animates back to 1 on release, both over 160 ms.
        animate().scaleX(pressed ? 1.02f : 1f).scaleY(pressed ? 1.02f : 1f).setDuration(160).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (divider) {
            // The color is read again on each draw so theme changes show; the gray text color at
            // 20% alpha.
            dividerPaint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider), .2f));
            // A one-pixel line along the bottom from 70 dp, under the texts and leaving the avatar
            // column open.
            canvas.drawRect(dp(70), getHeight() - 1, getWidth(), getHeight(), dividerPaint);
        }
    }

    public static class Factory extends UItem.UItemFactory<TransactionCell> {
        static {
            // Runs when Factory is first initialized, which calling of() triggers, so items built
            // through of() find their factory registered.
            setup(new Factory());
        }

        /** item.object is the transaction itself, so a tap can open it. */
        public static UItem of(TL_wallet.walletTransaction tx, SmartWalletAddressFormatter formatter) {
            UItem item = UItem.ofFactory(Factory.class);
            item.object = tx;
            item.object2 = formatter;
            return item;
        }

        /** The transaction a row shows. */
        public static TL_wallet.walletTransaction sourceOf(TL_wallet.walletTransaction shown) {
            // Returns its argument unchanged: a row shows the transaction it was bound with.
            return shown;
        }

        @Override
        public TransactionCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new TransactionCell(context, currentAccount, resourcesProvider);
        }

        /**
         * The casts expect items built by of(); a null formatter makes set() show addresses in
         * full.
         */
        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            ((TransactionCell) view).set((TL_wallet.walletTransaction) item.object, (SmartWalletAddressFormatter) item.object2, divider);
        }
    }
}

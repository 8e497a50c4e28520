/*
 * Keeps the list of TON Connect sessions fetched from the server and lets the UI end one. Server
 * replies are applied on the UI thread and then announced through wallet.notifyUpdate. Static
 * checks refuse sendTransaction and signData requests by throwing before anything is signed, and
 * both run the shared from and network test in checkFrom. The error helpers log under a common
 * prefix and return the text to show. The format and view helpers build the request sheet:
 * transactionBlock holds rows made by block, and all their texts come from requestText, while
 * Transaction parses a request into fixed messages and their sum.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.IconBackgroundColors;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The wallet's TON Connect side: the apps connected to it, and the transfer requests apps send. */
public class GramWalletTonConnect {

    /**
     * Source of the network connection for requests and of notifyUpdate, which tells listeners the
     * sessions changed.
     */
    private final GramWallet wallet;
    /**
     * Replaced whole by loadSessions and trimmed by disconnectSession; both change it only inside
     * UI-thread callbacks.
     */
    public final ArrayList<TL_wallet.tonConnectSession> sessions = new ArrayList<>();
    /**
     * True from sending the request until its reply lands on the UI thread; a second loadSessions
     * in that window returns without sending.
     */
    private boolean loadingSessions;

    GramWalletTonConnect(GramWallet wallet) {
        this.wallet = wallet;
    }

    public boolean isLoadingSessions() {
        return loadingSessions;
    }

    /**
     * On an error or an unexpected reply the old list stays, but the flag is still cleared and
     * listeners are still notified.
     */
    void loadSessions() {
        if (loadingSessions) {
            return;
        }
        loadingSessions = true;
        wallet.connections().sendRequest(new TL_wallet.getTonConnectSessions(), (res, err) -> AndroidUtilities.runOnUIThread(() -> {
            loadingSessions = false;
            if (res instanceof TL_wallet.tonConnectSessions) {
                // Clear and then addAll replaces the list rather than merging it, so sessions the
                // server no longer lists disappear.
                sessions.clear();
                sessions.addAll(((TL_wallet.tonConnectSessions) res).sessions);
            }
            wallet.notifyUpdate();
        }));
    }

    /** Ends the app's session; done gets null once it is gone, or the error. */
    public void disconnectSession(TL_wallet.tonConnectSession session, Utilities.Callback<String> done) {
        TL_wallet.disconnectTonConnectSession req = new TL_wallet.disconnectTonConnectSession();
        req.dapp_client_id = session.dapp_client_id;
        wallet.connections().sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
            if (res instanceof TLRPC.TL_boolTrue) {
                // Walks backwards so a removal never shifts an index not yet visited. Every entry
                // with the same dapp_client_id goes, not only the object passed in.
                for (int i = sessions.size() - 1; i >= 0; i--) {
                    if (sessions.get(i).dapp_client_id.equals(session.dapp_client_id)) {
                        sessions.remove(i);
                    }
                }
                wallet.notifyUpdate();
                done.run(null);
            } else {
                // A reply other than boolTrue that carries no error gives "SESSION_NOT_FOUND"; the
                // list is left as it was.
                done.run(err != null ? err.text : "SESSION_NOT_FOUND");
            }
        }));
    }

    /** The network id of the TON main net, the only one this wallet is on. */
    private static final String MAINNET = "-239";

    /**
     * Refuses, by throwing, a sendTransaction request this wallet must not sign: expired, from
     * another wallet or network, without messages, or with a message lacking its address or a
     * sound amount.
     */
    public static void validateTransaction(JSONObject transaction, String address, int now) throws JSONException {
        // A missing or zero valid_until means no expiry. Equal to now already counts as expired:
        // now 1000 and valid_until 1000 throws.
        long validUntil = transaction.optLong("valid_until", 0);
        if (validUntil != 0 && validUntil <= now) {
            throw new IllegalArgumentException("request expired");
        }
        checkFrom(transaction, address);
        JSONArray messages = transaction.optJSONArray("messages");
        if (messages == null || messages.length() == 0) {
            throw new IllegalArgumentException("no messages");
        }
        // A missing amount throws JSONException from getString. A non-integer such as "1.5" throws
        // NumberFormatException, which is itself an IllegalArgumentException. "0" passes.
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.optString("address").isEmpty()) {
                throw new IllegalArgumentException("message " + i + " has no address");
            }
            if (Long.parseLong(message.getString("amount")) < 0) {
                throw new IllegalArgumentException("message " + i + " has a negative amount");
            }
        }
    }

    /** Refuses a signData payload of an unknown type, without its data, or for another wallet. */
    public static void validateSignData(JSONObject payload, String address) throws JSONException {
        checkFrom(payload, address);
        String type = payload.getString("type");
        // Maps the type to the field that holds its data: text to "text", binary to "bytes", cell
        // to "cell". Any other type gives null, and a missing type throws JSONException.
        String field = "text".equals(type) ? "text" : "binary".equals(type) ? "bytes" : "cell".equals(type) ? "cell" : null;
        // Both an unknown type and an empty data field end here, e.g. {"type":"binary","bytes":""}
        // throws "bad binary payload".
        if (field == null || payload.optString(field).isEmpty()) {
            throw new IllegalArgumentException("bad " + type + " payload");
        }
    }

    /**
     * Both fields are optional and only checked when present and non-empty. The address goes
     * through GramWallet.addressEquals, not String.equals.
     */
    private static void checkFrom(JSONObject request, String address) {
        String from = request.optString("from");
        if (!from.isEmpty() && !GramWallet.addressEquals(from, address)) {
            throw new IllegalArgumentException("request is from another wallet");
        }
        String network = request.optString("network");
        if (!network.isEmpty() && !MAINNET.equals(network)) {
            throw new IllegalArgumentException("request is for another network");
        }
    }

    /** Logs a failure and gives the text to show for it. */
    public static String exception(String where, Exception e) {
        log(where, e.toString());
        // The message, such as "request expired" from the validators, is what the user sees. When
        // it is null the localized ErrorOccurred text is shown, while the log keeps toString with
        // the class name.
        return e.getMessage() != null ? e.getMessage() : LocaleController.getString(R.string.ErrorOccurred);
    }

    /** Logs a failed request and gives the text to show for it. */
    public static String rpc(String where, TLRPC.TL_error error) {
        // A null error and an error without text both count as no answer: "no answer" is logged
        // and ErrorOccurred is shown. Otherwise the log line is the code, then the text.
        String text = error != null && error.text != null ? error.text : null;
        log(where, text != null ? error.code + " " + text : "no answer");
        return text != null ? text : LocaleController.getString(R.string.ErrorOccurred);
    }

    public static void log(String where, String message) {
        // Every entry has the prefix "tonconnect <where>: " and is logged at error level.
        FileLog.e("tonconnect " + where + ": " + message);
    }

    /** The total a request takes from the wallet, as the card shows it: "\u22121.5". */
    public static CharSequence formatCardDebit(long total) {
        return "\u2212" + GramWallet.formatGrams(total);
    }

    /** An amount of one action: "\u22121.5 GRAM" out, "+1.5 GRAM" in. */
    public static CharSequence actionPrice(long amount) {
        // The sign comes from amount and the digits from its absolute value, so zero shows as "+".
        return (amount < 0 ? "\u2212" : "+") + GramWallet.formatGramsWithUnit(Math.abs(amount));
    }

    /** The address by its two ends: "UQDN\u2026ZPB". */
    public static String shortAddress(String address) {
        // Null and strings of 11 or fewer characters are returned as they are. Longer ones keep
        // the first and last 4 characters around an ellipsis, so a 48-character address becomes 9
        // characters.
        if (address == null || address.length() <= 11) {
            return address;
        }
        return address.substring(0, 4) + "\u2026" + address.substring(address.length() - 4);
    }

    /** A titled white block for a request's actions; the rows go into it. */
    public static LinearLayout transactionBlock(Context context, String title, Theme.ResourcesProvider resourcesProvider) {
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setBackground(Theme.createRoundRectDrawable(dp(16), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)));
        block.setPadding(0, dp(12), 0, dp(6));
        TextView header = requestText(context, title, 15, resourcesProvider);
        header.setTypeface(AndroidUtilities.bold());
        header.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueHeader, resourcesProvider));
        // The 16 dp side margins line the header up with the 16 dp padding of the rows that
        // follow.
        block.addView(header, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 0, 16, 6));
        return block;
    }

    /** One action: an icon on a coloured circle, its title and subtitle, its price on the right, and its comment under it. */
    public static View block(Context context, IconBackgroundColors colors, int icon, CharSequence title, CharSequence subtitle, CharSequence price, String comment, Theme.ResourcesProvider resourcesProvider) {
        // Vertical, so the optional comment sits under the fixed 40 dp line.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(16), dp(8), dp(16), dp(8));
        FrameLayout line = new FrameLayout(context);
        ImageView iconView = new ImageView(context);
        iconView.setImageResource(icon);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        iconView.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        GradientDrawable circle = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colors.top, colors.bottom});
        circle.setShape(GradientDrawable.OVAL);
        iconView.setBackground(circle);
        // The 36 dp icon is followed by title and subtitle starting at 50 dp; their 90 dp right
        // margin keeps that side clear for the right-aligned price.
        line.addView(iconView, LayoutHelper.createFrame(36, 36, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        TextView titleView = requestText(context, title, 15, resourcesProvider);
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setGravity(Gravity.LEFT);
        line.addView(titleView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 50, 0, 90, 0));
        TextView subtitleView = requestText(context, subtitle, 13, resourcesProvider);
        subtitleView.setGravity(Gravity.LEFT);
        subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        // Starts 20 dp below the title's top, on the same 50 dp inset.
        line.addView(subtitleView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 50, 20, 90, 0));
        TextView priceView = requestText(context, price, 15, resourcesProvider);
        priceView.setTypeface(AndroidUtilities.bold());
        line.addView(priceView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        row.addView(line, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 40));
        // Only a null comment is skipped; an empty string still draws its grey bubble, indented 50
        // dp to line up with the title.
        if (comment != null) {
            TextView commentView = requestText(context, comment, 14, resourcesProvider);
            commentView.setGravity(Gravity.LEFT);
            commentView.setPadding(dp(10), dp(6), dp(10), dp(6));
            commentView.setBackground(Theme.createRoundRectDrawable(dp(12), Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider)));
            row.addView(commentView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 50, 4, 0, 0));
        }
        return row;
    }

    /** A centred text of the request's sheet, at the given size in sp. */
    public static TextView requestText(Context context, CharSequence text, int sp, Theme.ResourcesProvider resourcesProvider) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        // Centred by default; block overrides this with LEFT for its title, subtitle and comment.
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        return view;
    }

    /** The app's name or domain as a grey pill. */
    public static View domainView(Context context, String text, Theme.ResourcesProvider resourcesProvider) {
        TextView view = requestText(context, text, 14, resourcesProvider);
        // One line ending in an ellipsis, so a long domain is cut rather than wrapped.
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(dp(10), dp(4), dp(10), dp(4));
        view.setBackground(Theme.createRoundRectDrawable(dp(14), Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider)));
        return view;
    }

    /** A TON Connect sendTransaction request: its messages, their total and its expiry (0: none). */
    public static class Transaction {
        public final List<Message> messages;
        public final long total;
        public final long validUntil;

        /**
         * Parses without the checks of validateTransaction, so validate first. Missing messages
         * throws JSONException; an empty array gives no messages and a total of 0. Amounts "1000"
         * and "2500" give a total of 3500.
         */
        public Transaction(JSONObject json) throws JSONException {
            ArrayList<Message> list = new ArrayList<>();
            long sum = 0;
            JSONArray array = json.getJSONArray("messages");
            for (int i = 0; i < array.length(); i++) {
                Message message = new Message(array.getJSONObject(i));
                sum += message.amount;
                list.add(message);
            }
            // Read-only view of a list nothing else refers to, so the messages cannot change after
            // parsing.
            messages = Collections.unmodifiableList(list);
            total = sum;
            validUntil = json.optLong("valid_until", 0);
        }

        public static class Message {
            public final String address;
            public final long amount;
            public final String payload;
            public final String comment;

            Message(JSONObject json) throws JSONException {
                address = json.getString("address");
                amount = Long.parseLong(json.getString("amount"));
                // isNull is true both for an absent key and for JSON null, so either gives null;
                // otherwise optString returns the value as text.
                payload = json.isNull("payload") ? null : json.optString("payload", null);
                comment = json.isNull("comment") ? null : json.optString("comment", null);
            }
        }
    }
}

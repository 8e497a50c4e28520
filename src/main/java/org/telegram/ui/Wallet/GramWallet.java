package org.telegram.ui.Wallet;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;

/**
 * The wallet of one account: its address, keys and balance as the TON network reports them,
 * the history and collectibles in pages, currency rates, fee estimates, comment decryption, the
 * secret phrase kept on the device, and the TON Connect sessions. Changes are posted as
 * {@link NotificationCenter#walletUpdate} and {@link NotificationCenter#walletTransactionsUpdate}.
 */
public class GramWallet {

    private static final GramWallet[] instances = new GramWallet[UserConfig.MAX_ACCOUNT_COUNT];

    static final int TRANSACTIONS_PAGE = 10;
    static final int COLLECTIBLES_PAGE = 20;
    private static final long LISTEN_INTERVAL = 10_000;
    private static final long NANOS = 1_000_000_000L;

    public static GramWallet getInstance(int account) {
        GramWallet local = instances[account];
        if (local == null) {
            synchronized (GramWallet.class) {
                local = instances[account];
                if (local == null) {
                    instances[account] = local = new GramWallet(account);
                }
            }
        }
        return local;
    }

    public final int currentAccount;
    public final Currencies currencies = new Currencies();
    public final GramWalletTonConnect tonConnect;

    private TL_wallet.walletState state;
    private boolean loadingState;
    private boolean stateInvalidated;
    private final ArrayList<Runnable> onReady = new ArrayList<>();
    private int listeners;
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            invalidateState();
            AndroidUtilities.runOnUIThread(this, LISTEN_INTERVAL);
        }
    };
    private TransactionsList transactions;
    private CollectiblesList collectibles;
    private WalletEngine2 engine;

    private GramWallet(int account) {
        currentAccount = account;
        tonConnect = new GramWalletTonConnect(this);
    }

    ConnectionsManager connections() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    void notifyUpdate() {
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletUpdate);
    }

    // region state

    public boolean isReady() {
        return state != null;
    }

    public void whenReady(Runnable runnable) {
        if (isReady()) {
            runnable.run();
            return;
        }
        onReady.add(runnable);
        invalidateState();
    }

    public boolean canSend() {
        return isReady() && state.balance > 0;
    }

    public String getAddress() {
        return state != null ? state.address : null;
    }

    public byte[] getPublicKey() {
        return state != null ? state.public_key : null;
    }

    /** In nanograms. */
    public long getBalance() {
        return state != null ? state.balance : 0;
    }

    int getSeqno() {
        return state != null ? state.seqno : 0;
    }

    public long getBalanceOfPreviousWallets() {
        return state != null ? state.previous_wallets_balance : 0;
    }

    public boolean hasWaltBalance() {
        return state != null && !TextUtils.isEmpty(state.walt_url);
    }

    public String getWaltUrl() {
        return state != null ? state.walt_url : null;
    }

    /** Asks the network for the wallet's state again; walletUpdate follows the answer. */
    public void invalidateState() {
        if (loadingState) {
            stateInvalidated = true;
            return;
        }
        loadingState = true;
        connections().sendRequest(new TL_wallet.getWalletState(), (res, err) -> AndroidUtilities.runOnUIThread(() -> {
            loadingState = false;
            if (res instanceof TL_wallet.walletState) {
                TL_wallet.walletState old = state;
                state = (TL_wallet.walletState) res;
                if (old != null && transactions != null && !TextUtils.equals(old.last_transaction_id, state.last_transaction_id)) {
                    transactions.refresh();
                }
                if (old != null && !Arrays.equals(old.public_key, state.public_key)) {
                    engine = null;
                }
                ArrayList<Runnable> ready = new ArrayList<>(onReady);
                onReady.clear();
                for (Runnable r : ready) {
                    r.run();
                }
                if (currencies.rates == null) {
                    currencies.load();
                }
                tonConnect.loadSessions();
            } else if (err != null) {
                FileLog.e("wallet state: " + err.text);
            }
            notifyUpdate();
            if (stateInvalidated) {
                stateInvalidated = false;
                invalidateState();
            }
        }));
    }

    /** Keeps the state fresh while someone listens; the returned runnable stops listening. */
    public Runnable listen() {
        if (listeners++ == 0) {
            AndroidUtilities.runOnUIThread(poll, LISTEN_INTERVAL);
        }
        boolean[] stopped = new boolean[1];
        return () -> {
            if (stopped[0]) {
                return;
            }
            stopped[0] = true;
            if (--listeners == 0) {
                AndroidUtilities.cancelRunOnUIThread(poll);
            }
        };
    }

    public TransactionsList getTransactions() {
        if (transactions == null) {
            transactions = new TransactionsList();
        }
        return transactions;
    }

    public CollectiblesList getCollectibles() {
        if (collectibles == null) {
            collectibles = new CollectiblesList();
        }
        return collectibles;
    }

    /** The full record of one transaction, or null. */
    public void getTransaction(String id, Utilities.Callback<TL_wallet.walletTransaction> callback) {
        TL_wallet.getTransaction req = new TL_wallet.getTransaction();
        req.id = id;
        connections().sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> callback.run(res instanceof TL_wallet.walletTransaction ? (TL_wallet.walletTransaction) res : null)));
    }

    // endregion

    // region fees

    /** The fee of sending the transaction with this comment; the returned runnable cancels. */
    public Runnable estimateFee(TL_wallet.walletTransaction transaction, String comment, boolean encrypted, byte[] recipientPublicKey, Utilities.Callback<Long> callback) {
        return emulate(message(transaction.peer.address, Math.abs(transaction.amount), comment, encrypted && recipientPublicKey != null, transaction.nft), (tx, err) -> {
            if (tx != null) {
                callback.run(tx.fee);
            }
        });
    }

    public Runnable emulateSend(String address, long amount, String comment, byte[] body, Utilities.Callback2<TL_wallet.walletTransaction, String> callback) {
        return emulate(message(address, amount, comment, body != null, null), callback);
    }

    public Runnable emulateSendNFT(String address, TL_wallet.nftItem nft, String comment, Utilities.Callback2<TL_wallet.walletTransaction, String> callback) {
        return emulate(message(address, 0, comment, false, nft), callback);
    }

    static TL_wallet.transferMessage message(String address, long amount, String comment, boolean encrypted, TL_wallet.nftItem nft) {
        TL_wallet.transferMessage message = new TL_wallet.transferMessage();
        message.address = address;
        message.amount = amount;
        message.comment = TextUtils.isEmpty(comment) ? null : comment;
        message.comment_encrypted = encrypted && message.comment != null;
        message.nft_address = nft != null ? nft.address : null;
        return message;
    }

    Runnable emulate(TL_wallet.transferMessage message, Utilities.Callback2<TL_wallet.walletTransaction, String> callback) {
        TL_wallet.emulateTransfer req = new TL_wallet.emulateTransfer();
        req.messages.add(message);
        boolean[] cancelled = new boolean[1];
        int reqId = connections().sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
            if (!cancelled[0]) {
                callback.run(res instanceof TL_wallet.walletTransaction ? (TL_wallet.walletTransaction) res : null, err != null ? err.text : null);
            }
        }));
        return () -> {
            cancelled[0] = true;
            connections().cancelRequest(reqId, true);
        };
    }

    // endregion

    // region secrets

    /**
     * The secret phrase of this wallet, held by the device. The device's key store and its
     * biometric prompt are device parts: the phrase is kept in the wallet's private settings.
     */
    public static class SecretPhrase {
        final String[] words;

        SecretPhrase(String[] words) {
            this.words = words;
        }

        public SecretPhrase copy() {
            return new SecretPhrase(words.clone());
        }

        public void close() {
            Arrays.fill(words, null);
        }
    }

    private SharedPreferences keys() {
        return ApplicationLoader.applicationContext.getSharedPreferences("wallet_keys" + currentAccount, Context.MODE_PRIVATE);
    }

    private String[] storedWords() {
        String phrase = keys().getString("phrase", null);
        return TextUtils.isEmpty(phrase) ? null : phrase.split(" ");
    }

    /** Keeps the phrase on this device once it proves to be this wallet's; done gets null or an error. */
    public void importSecretPhrase(String[] words, Utilities.Callback<String> done) {
        whenReady(() -> {
            if (!Arrays.equals(WalletEngine2.publicKey(words), getPublicKey())) {
                done.run("WALLET_KEY_MISMATCH");
                return;
            }
            keys().edit().putString("phrase", TextUtils.join(" ", words)).apply();
            done.run(null);
        });
    }

    /** Gets null when this device holds the wallet's phrase, else NO_LOCAL_BACKUP. */
    public void makeSureSecretPhraseBackedUpLocally(boolean biometric, boolean force, Utilities.Callback<String> callback) {
        whenReady(() -> {
            String[] words = storedWords();
            callback.run(words != null && Arrays.equals(WalletEngine2.publicKey(words), getPublicKey()) ? null : "NO_LOCAL_BACKUP");
        });
    }

    public void getSecretPhrase(boolean biometric, boolean force, Utilities.Callback2<SecretPhrase, String> callback) {
        String[] words = storedWords();
        if (words == null) {
            callback.run(null, "NO_LOCAL_BACKUP");
        } else {
            callback.run(new SecretPhrase(words), null);
        }
    }

    /** The signing engine of this wallet, or null until the wallet is known. */
    public WalletEngine2 tonConnectEngine() {
        if (!isReady()) {
            return null;
        }
        if (engine == null) {
            engine = new WalletEngine2(this);
        }
        return engine;
    }

    /** An encrypted comment exchanged with address, in plain text; or an error. */
    public void decryptTransactionComment(String comment, String address, Utilities.Callback2<String, String> callback) {
        getSecretPhrase(true, false, (phrase, error) -> {
            if (phrase == null) {
                callback.run(null, error);
                return;
            }
            try {
                callback.run(WalletEngine2.decryptComment(phrase, address, comment), null);
            } catch (Exception e) {
                FileLog.e(e);
                callback.run(null, "DECRYPTION_FAILED");
            } finally {
                phrase.close();
            }
        });
    }

    // endregion

    // region formatting

    /** A plain decimal number of grams, e.g. 12500000000 gives "12.5" (with the unit: "12.5 GRAM"). */
    public static String formatGramsBalance(long nanos, boolean withUnit) {
        String text = BigDecimal.valueOf(nanos, 9).stripTrailingZeros().toPlainString();
        return withUnit ? text + " " + LocaleController.getString(R.string.GramCurrency) : text;
    }

    /** Grams with the thousands grouped, e.g. 1234500000000 gives "1,234.5". */
    public static String formatGrams(long nanos) {
        String plain = formatGramsBalance(Math.abs(nanos), false);
        int dot = plain.indexOf('.');
        String whole = dot < 0 ? plain : plain.substring(0, dot);
        StringBuilder sb = new StringBuilder(nanos < 0 ? "-" : "");
        for (int i = 0; i < whole.length(); i++) {
            if (i > 0 && (whole.length() - i) % 3 == 0) {
                sb.append(',');
            }
            sb.append(whole.charAt(i));
        }
        return dot < 0 ? sb.toString() : sb.append(plain, dot, plain.length()).toString();
    }

    public static String formatGramsWithUnit(long nanos) {
        return formatGrams(nanos) + " " + LocaleController.getString(R.string.GramCurrency);
    }

    public static CharSequence formatGramsWithUnit(CharSequence amount) {
        return new SpannableStringBuilder(amount).append(" ").append(LocaleController.getString(R.string.GramCurrency));
    }

    public static CharSequence formatGramCapital(long nanos, boolean withUnit) {
        return withUnit ? formatGramsWithUnit(nanos) : formatGrams(nanos);
    }

    /** The grams with the fraction drawn at scale of the whole part's size. */
    public static SpannableStringBuilder formatGramsScaled(long nanos, float scale) {
        SpannableStringBuilder sb = new SpannableStringBuilder(formatGrams(nanos));
        int dot = sb.toString().indexOf('.');
        if (dot >= 0) {
            sb.setSpan(new RelativeSizeSpan(scale), dot, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    public CharSequence formatCurrency(long nanos) {
        return formatCurrency(nanos, false);
    }

    /** The grams' value in the chosen currency, e.g. "$39.00"; empty until the rates are known. Small amounts keep up to four decimals when precise. */
    public CharSequence formatCurrency(long nanos, boolean precise) {
        TL_wallet.currencyRate rate = currencies.find(currencies.getCurrency());
        if (rate == null) {
            return "";
        }
        BigDecimal value = BigDecimal.valueOf(nanos, 9).multiply(BigDecimal.valueOf(rate.rate));
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        try {
            format.setCurrency(Currency.getInstance(rate.currency));
        } catch (IllegalArgumentException e) {
            return value.setScale(2, RoundingMode.HALF_UP).toPlainString() + " " + rate.currency;
        }
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(precise && value.abs().compareTo(BigDecimal.ONE) < 0 ? 4 : 2);
        return format.format(value);
    }

    // endregion

    /**
     * The same account: TON writes one address as raw "workchain:hex" or as Base64 of flags,
     * workchain, hash and a checksum (bounceable or not, URL-safe or not), so the workchain and
     * hash are compared.
     */
    public static boolean addressEquals(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        byte[] x = rawAddress(a), y = rawAddress(b);
        return x != null ? Arrays.equals(x, y) : a.equals(b);
    }

    private static byte[] rawAddress(String address) {
        try {
            byte[] raw = new byte[33];
            int colon = address.indexOf(':');
            if (colon > 0) {
                raw[0] = (byte) Integer.parseInt(address.substring(0, colon));
                byte[] hash = Utilities.hexToBytes(address.substring(colon + 1));
                if (hash == null || hash.length != 32) {
                    return null;
                }
                System.arraycopy(hash, 0, raw, 1, 32);
                return raw;
            }
            byte[] bytes = android.util.Base64.decode(address.replace('-', '+').replace('_', '/'), android.util.Base64.NO_WRAP);
            if (bytes.length != 36) {
                return null;
            }
            System.arraycopy(bytes, 1, raw, 0, 33);
            return raw;
        } catch (Exception e) {
            return null;
        }
    }

    // region transactions

    /** The same transaction: the same id, or the same message hash (a sent one before its id is known). */
    public static boolean transactionMatches(TL_wallet.walletTransaction a, TL_wallet.walletTransaction b) {
        if (a == null || b == null) {
            return false;
        }
        return !TextUtils.isEmpty(a.id) && a.id.equals(b.id) || !TextUtils.isEmpty(a.tx_hash) && a.tx_hash.equals(b.tx_hash);
    }

    /** Brings dst up to date with src: a matching record is replaced in place, a new one is added at the end. */
    public static void mergeTransactions(ArrayList<TL_wallet.walletTransaction> dst, ArrayList<TL_wallet.walletTransaction> src) {
        for (TL_wallet.walletTransaction tx : src) {
            int index = indexOf(dst, tx);
            if (index >= 0) {
                dst.set(index, tx);
            } else {
                dst.add(tx);
            }
        }
    }

    private static int indexOf(ArrayList<TL_wallet.walletTransaction> list, TL_wallet.walletTransaction tx) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == tx || transactionMatches(list.get(i), tx)) {
                return i;
            }
        }
        return -1;
    }

    /** The wallet's history, newest first, loaded page by page. */
    public class TransactionsList {
        /** Everything loaded so far. */
        public final ArrayList<TL_wallet.walletTransaction> allTransactions = new ArrayList<>();
        /** The last page answered. */
        public final ArrayList<TL_wallet.walletTransaction> transactions = new ArrayList<>();
        /** Shortens the addresses of this list just enough to tell them apart. */
        public final TransactionCell.SmartWalletAddressFormatter addressFormatter = new TransactionCell.SmartWalletAddressFormatter();
        private String nextOffset;
        private boolean loading;
        private boolean endReached;
        private int reqId = -1;

        public boolean isLoading() {
            return loading;
        }

        public boolean isEndReached() {
            return endReached;
        }

        /** Loads the next page. */
        public void load() {
            if (loading || endReached) {
                return;
            }
            request(nextOffset, res -> {
                transactions.clear();
                transactions.addAll(res.transactions);
                mergeTransactions(allTransactions, res.transactions);
                nextOffset = res.next_offset;
                endReached = TextUtils.isEmpty(nextOffset);
            });
        }

        /** Puts transactions that arrived since the first page in front. */
        void refresh() {
            if (allTransactions.isEmpty()) {
                // An empty history read to its end is read again; one not read yet waits for its first load.
                if (endReached && !loading) {
                    endReached = false;
                    load();
                }
                return;
            }
            cancel();
            request(null, res -> {
                ArrayList<TL_wallet.walletTransaction> fresh = new ArrayList<>();
                for (TL_wallet.walletTransaction tx : res.transactions) {
                    int index = indexOf(allTransactions, tx);
                    if (index >= 0) {
                        allTransactions.set(index, tx);
                    } else {
                        fresh.add(tx);
                    }
                }
                if (fresh.size() == res.transactions.size()) {
                    // Nothing in the first page was known: the history is read again from its start.
                    allTransactions.clear();
                    nextOffset = res.next_offset;
                    endReached = TextUtils.isEmpty(nextOffset);
                }
                allTransactions.addAll(0, fresh);
                transactions.clear();
                transactions.addAll(res.transactions);
            });
        }

        private void request(String offset, Utilities.Callback<TL_wallet.transactions> onPage) {
            TL_wallet.getTransactions req = new TL_wallet.getTransactions();
            req.offset = offset;
            req.limit = TRANSACTIONS_PAGE;
            loading = true;
            int[] id = new int[1];
            id[0] = reqId = connections().sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
                if (reqId != id[0]) {
                    return;
                }
                reqId = -1;
                loading = false;
                if (res instanceof TL_wallet.transactions) {
                    MessagesController.getInstance(currentAccount).putUsers(((TL_wallet.transactions) res).users, false);
                    onPage.run((TL_wallet.transactions) res);
                    addressFormatter.clear();
                    for (TL_wallet.walletTransaction tx : allTransactions) {
                        addressFormatter.add(tx.peer != null ? tx.peer.address : null);
                    }
                    addressFormatter.done();
                } else if (err != null) {
                    FileLog.e("wallet transactions: " + err.text);
                }
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletTransactionsUpdate, this);
            }));
        }

        public void cancel() {
            if (reqId != -1) {
                connections().cancelRequest(reqId, true);
                reqId = -1;
            }
            loading = false;
        }
    }

    /** The wallet's collectibles, loaded page by page; subscribers hear of each change. */
    /** Marks the collectible at the address as come to this wallet: the state and the collectibles are read again. */
    public void onCollectibleReceived(String address) {
        invalidateState();
        getCollectibles().invalidate();
    }

    /**
     * Messages the server prepared for a contract (a gift sale, a listing, an offer), ready to sign
     * and send from this wallet; amount is what they take from it.
     */
    public static class PreparedMessage {
        public final ArrayList<TL_wallet.transferMessage> messages = new ArrayList<>();
        public long amount;
        public TL_wallet.WalletOnchainGiftAction action;
        public org.telegram.tgnet.tl.TL_stars.StarGift gift;
        /** Paid as a top-up of the lot's price rather than to a sale contract. */
        public boolean topUp;

        public static PreparedMessage of(org.telegram.tgnet.tl.TL_stars.TL_payments_starGiftOnchainSalePayload payload) {
            TL_wallet.transferMessage message = message(payload.nft_address, payload.amount, null, false, null);
            message.payload = payload.payload != null ? android.util.Base64.encodeToString(payload.payload, android.util.Base64.NO_WRAP) : null;
            return of(message);
        }

        public static PreparedMessage of(org.telegram.tgnet.tl.TL_stars.TL_payments_starGiftOnchainFixedSalePayload payload) {
            PreparedMessage prepared = new PreparedMessage();
            for (TL_wallet.transferMessage message : payload.messages) {
                prepared.messages.add(message);
                prepared.amount += message.amount;
            }
            return prepared;
        }

        public static PreparedMessage of(TL_wallet.transferMessage message) {
            PreparedMessage prepared = new PreparedMessage();
            prepared.messages.add(message);
            prepared.amount = message.amount;
            return prepared;
        }

        /** Keeps what the transfer does to the gift, for the history while it is pending. */
        public PreparedMessage withPending(TL_wallet.WalletOnchainGiftAction action, org.telegram.tgnet.tl.TL_stars.StarGift gift) {
            this.action = action;
            this.gift = gift;
            return this;
        }

        /** The same message paid by the service's relayer (gasless); this wallet signs the plain one here. */
        public PreparedMessage gasless;

        public PreparedMessage withGasless(PreparedMessage gasless) {
            this.gasless = gasless;
            return this;
        }

        public PreparedMessage asTopUp() {
            topUp = true;
            return this;
        }

        /** Whether this wallet can sign it: each message has an address and no negative amount. */
        public boolean isSignable() {
            if (messages.isEmpty()) {
                return false;
            }
            for (TL_wallet.transferMessage message : messages) {
                if (TextUtils.isEmpty(message.address) || message.amount < 0) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Signs the prepared messages with the phrase kept on this device and sends them: onSent once
     * the network took them, then onResult with the outcome; onError gets the code of a failure
     * before that (WALLET_UNLOCK_FAILED without the phrase, WALLET_SEND_FAILED or the network's).
     */
    public void sendPreparedMessage(PreparedMessage prepared, Utilities.Callback<String> onError, Utilities.Callback<Boolean> onResult, Runnable onSent) {
        WalletEngine2 engine = tonConnectEngine();
        if (engine == null) {
            onError.run("WALLET_UNAVAILABLE");
            return;
        }
        getSecretPhrase(false, false, (phrase, err) -> {
            if (phrase == null) {
                onError.run("WALLET_UNLOCK_FAILED");
                return;
            }
            try {
                engine.prepareTransfer(phrase, prepared.messages, (transfer, failure) -> {
                    if (transfer == null) {
                        onError.run("TRANSACTION_CREATION_FAILED");
                        return;
                    }
                    connections().sendRequestTyped(transfer, AndroidUtilities::runOnUIThread, (response, error) -> {
                        if (response == null) {
                            if (error != null && "WALLET_KEY_MISMATCH".equals(error.text)) {
                                invalidateState();
                            }
                            onError.run(error != null && error.text != null ? error.text : "WALLET_SEND_FAILED");
                            return;
                        }
                        Utilities.stageQueue.postRunnable(() -> MessagesController.getInstance(currentAccount).processUpdates(response, false));
                        invalidateState();
                        if (onSent != null) {
                            onSent.run();
                        }
                        if (onResult != null) {
                            onResult.run(true);
                        }
                    });
                });
            } finally {
                phrase.close();
            }
        });
    }

    public class CollectiblesList {
        public final ArrayList<TL_wallet.nftItem> collectibles = new ArrayList<>();
        private final ArrayList<Runnable> subscribers = new ArrayList<>();
        private String nextOffset;
        private boolean loaded;
        private boolean loading;
        private boolean endReached;
        private Object error;
        private int reqId = -1;

        public boolean isLoaded() {
            return loaded;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isEndReached() {
            return endReached;
        }

        /** The last load's error, or null. */
        public Object getError() {
            return error;
        }

        public void subscribe(Runnable subscriber) {
            subscribers.add(subscriber);
        }

        public void unsubscribe(Runnable subscriber) {
            subscribers.remove(subscriber);
        }

        /** Puts the fresh copy of a unique gift into the collectible that holds it. */
        public void replaceGift(org.telegram.tgnet.tl.TL_stars.TL_starGiftUnique gift) {
            boolean changed = false;
            for (TL_wallet.nftItem item : collectibles) {
                if (item.gift instanceof org.telegram.tgnet.tl.TL_stars.TL_starGiftUnique && TextUtils.equals(((org.telegram.tgnet.tl.TL_stars.TL_starGiftUnique) item.gift).slug, gift.slug)) {
                    item.gift = gift;
                    changed = true;
                }
            }
            if (changed) {
                for (Runnable subscriber : new ArrayList<>(subscribers)) {
                    subscriber.run();
                }
            }
        }

        /** Reads the list again from its start on the next load. */
        public void invalidate() {
            if (reqId != -1) {
                connections().cancelRequest(reqId, true);
                reqId = -1;
                loading = false;
            }
            loaded = false;
            endReached = false;
            nextOffset = null;
            error = null;
            load();
        }

        public void load() {
            if (loading || loaded && endReached) {
                return;
            }
            boolean first = !loaded;
            TL_wallet.getCollectibles req = new TL_wallet.getCollectibles();
            req.offset = first ? null : nextOffset;
            req.limit = COLLECTIBLES_PAGE;
            loading = true;
            error = null;
            int[] id = new int[1];
            id[0] = reqId = connections().sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
                if (reqId != id[0]) {
                    return;
                }
                reqId = -1;
                loading = false;
                if (res instanceof TL_wallet.collectibles) {
                    if (first) {
                        collectibles.clear();
                    }
                    collectibles.addAll(((TL_wallet.collectibles) res).collectibles);
                    nextOffset = ((TL_wallet.collectibles) res).next_offset;
                    endReached = TextUtils.isEmpty(nextOffset);
                    loaded = true;
                } else {
                    error = err != null ? err : new TLRPC.TL_error();
                }
                for (Runnable subscriber : new ArrayList<>(subscribers)) {
                    subscriber.run();
                }
            }));
        }
    }

    // endregion

    /** The rates of the currencies grams are shown in, and the one the user chose. */
    public class Currencies {
        TL_wallet.currencyRates rates;
        private boolean loading;

        private SharedPreferences settings() {
            return MessagesController.getMainSettings(currentAccount);
        }

        public String getCurrency() {
            return settings().getString("wallet_currency", "USD");
        }

        /** Null until loaded. */
        public TL_wallet.currencyRates getCurrencies() {
            return rates;
        }

        public CharSequence getCurrencyTitle() {
            TL_wallet.currencyRate rate = find(getCurrency());
            if (rate == null) {
                return getCurrency();
            }
            return !TextUtils.isEmpty(rate.translatedTitle) ? rate.translatedTitle : rate.title;
        }

        /** The currencies most likely wanted: the chosen one, the device locale's, US dollars and euros. */
        public ArrayList<TL_wallet.currencyRate> getHintCurrencies() {
            ArrayList<TL_wallet.currencyRate> hints = new ArrayList<>();
            String local = null;
            try {
                local = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
            } catch (Exception ignore) {
            }
            for (String code : new String[]{getCurrency(), local, "USD", "EUR"}) {
                TL_wallet.currencyRate rate = find(code);
                if (rate != null && !hints.contains(rate)) {
                    hints.add(rate);
                }
            }
            return hints;
        }

        public void setCurrency(String currency) {
            settings().edit().putString("wallet_currency", currency).apply();
            notifyUpdate();
        }

        TL_wallet.currencyRate find(String currency) {
            if (rates == null || currency == null) {
                return null;
            }
            for (TL_wallet.currencyRate rate : rates.rates) {
                if (currency.equalsIgnoreCase(rate.currency)) {
                    return rate;
                }
            }
            return null;
        }

        void load() {
            if (loading) {
                return;
            }
            loading = true;
            connections().sendRequest(new TL_wallet.getCurrencyRates(), (res, err) -> AndroidUtilities.runOnUIThread(() -> {
                loading = false;
                if (res instanceof TL_wallet.currencyRates) {
                    rates = (TL_wallet.currencyRates) res;
                    notifyUpdate();
                }
            }));
        }
    }
}

/*
 * Tests the GramWallet singleton for account 0 against balances and sessions kept by
 * ServerStandIn: amount and currency formatting, transaction paging, decrypting an encrypted
 * comment, a TON Connect transfer end to end, request validation and session disconnect. Most
 * tests begin with readyWallet, which reloads the wallet state and waits until a walletUpdate has
 * arrived, the wallet is ready and currency rates are loaded. Asynchronous answers are awaited by
 * polling while idling the main looper. Because the singleton lives on between tests, state
 * changed in one test, such as the chosen currency, is restored before that test ends.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.ServerStandIn;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.tgnet.tl.TL_wallet;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GramWalletTest {

    /** The seed's phrase of the signed-in user's wallet, as the user would type it in. */
    static final String[] PHRASE = "orbit velvet harbor meadow canyon lantern pepper frost silent echo ribbon maple tunnel orchard violet cedar breeze summit anchor puzzle glacier copper willow ember".split(" ");
    /**
     * The recipient of transfers; its balance is read from ServerStandIn before and after sending.
     */
    private static final String VERA = "UQDXDsst_LQr7F-mhUkmuEU7IZbo-ArnnR7NPjgX4yjnUIg4";

    /**
     * Polls every 5 ms for up to 10 s of wall time and idles the main looper each round so posted
     * callbacks run; fail() throws AssertionError on timeout.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static GramWallet readyWallet() throws InterruptedException {
        GramWallet wallet = GramWallet.getInstance(0);
        // A one-element array, because a lambda cannot assign a captured local.
        boolean[] updated = new boolean[1];
        NotificationCenter.NotificationCenterDelegate observer = (id, account, args) -> updated[0] = true;
        NotificationCenter.getInstance(0).addObserver(observer, NotificationCenter.walletUpdate);
        // The observer is registered first, so the walletUpdate this reload posts is not missed.
        wallet.invalidateState();
        // Also requires readiness and loaded currencies, which formatCurrency depends on.
        await(() -> updated[0] && wallet.isReady() && wallet.currencies.getCurrencies() != null);
        NotificationCenter.getInstance(0).removeObserver(observer, NotificationCenter.walletUpdate);
        return wallet;
    }

    /** The wallet outlives a test, and the main looper drops what is left on it: each test ends with no answer on its way. */
    @After
    public void settle() throws InterruptedException {
        await(() -> !GramWallet.getInstance(0).tonConnect.isLoadingSessions());
    }

    @Test
    public void amountsAreFormattedAsTheScreensShowThem() throws Exception {
        GramWallet wallet = readyWallet();
        // 12_500_000_000 units show as 12.5, so one GRAM is 10^9 units, and trailing zeros are
        // dropped.
        assertEquals("12.5 GRAM", GramWallet.formatGramsWithUnit(12_500_000_000L));
        // formatGrams groups thousands: 1_234_500_000_000 units give 1,234.5, and negative amounts
        // keep their sign.
        assertEquals("1,234.5", GramWallet.formatGrams(1_234_500_000_000L));
        assertEquals("-0.75", GramWallet.formatGrams(-750_000_000L));
        // The profile parses this one as a plain decimal.
        assertEquals("1234.005", GramWallet.formatGramsBalance(1_234_005_000_000L, false));
        // The RelativeSizeSpan covers only the fractional part, ".5" of 12.5.
        Spanned scaled = GramWallet.formatGramsScaled(12_500_000_000L, 0.75f);
        RelativeSizeSpan[] spans = scaled.getSpans(0, scaled.length(), RelativeSizeSpan.class);
        assertEquals(1, spans.length);
        assertEquals(".5", scaled.subSequence(scaled.getSpanStart(spans[0]), scaled.getSpanEnd(spans[0])).toString());

        assertEquals("USD", wallet.currencies.getCurrency());
        // $39.00 for 12.5 GRAM implies a rate of 3.12; 5_000_000 units is 0.005 GRAM, so 0.005 *
        // 3.12 = 0.0156 with the precise flag, and $0.02 when rounded to cents.
        assertEquals("$39.00", wallet.formatCurrency(12_500_000_000L).toString());
        assertEquals("$0.0156", wallet.formatCurrency(5_000_000L, true).toString());
        assertEquals("$0.02", wallet.formatCurrency(5_000_000L).toString());
        // The currency is shared wallet state, so the finally block puts USD back for the tests
        // that follow.
        wallet.currencies.setCurrency("GBP");
        try {
            assertEquals("British Pound", wallet.currencies.getCurrencyTitle().toString());
            assertEquals("GBP", wallet.currencies.getHintCurrencies().get(0).currency);
            assertTrue(wallet.formatCurrency(1_000_000_000L).toString().endsWith("2.46"));
        } finally {
            wallet.currencies.setCurrency("USD");
        }
    }

    @Test
    public void transactionPagingReachesItsEnd() throws Exception {
        GramWallet.TransactionsList list = readyWallet().getTransactions();
        int pages = 0;
        // Each load() marks the list as loading at once, then the test waits for that page before
        // checking isEndReached again.
        while (!list.isEndReached()) {
            list.load();
            assertTrue(list.isLoading());
            await(() -> !list.isLoading());
            // transactions holds the latest page only; allTransactions keeps everything loaded so
            // far.
            assertTrue(list.transactions.size() <= GramWallet.TRANSACTIONS_PAGE);
            pages++;
        }
        assertTrue(pages > 1);
        ArrayList<TL_wallet.walletTransaction> all = list.allTransactions;
        assertTrue(all.size() >= 12);
        // Checks newest-first dates and compares each pair with transactionMatches to rule out
        // duplicates across pages.
        for (int i = 1; i < all.size(); i++) {
            assertTrue(all.get(i - 1).date >= all.get(i).date);
            for (int j = 0; j < i; j++) {
                assertFalse(GramWallet.transactionMatches(all.get(i), all.get(j)));
            }
        }
        // Once the end is reached, load() starts nothing, so isLoading stays false.
        list.load();
        assertFalse(list.isLoading());
        // The rows name addresses by their two ends, long enough to tell them apart.
        String shown = list.addressFormatter.format(all.get(0).peer.address);
        // The shortened form holds an ellipsis and is shorter than the full address.
        assertTrue(shown.contains("\u2026") && shown.length() < all.get(0).peer.address.length());
        for (TL_wallet.walletTransaction tx : all) {
            // Any address other than the first must shorten to a different string.
            assertTrue(tx.peer.address.equals(all.get(0).peer.address) || !list.addressFormatter.format(tx.peer.address).equals(shown));
        }
    }

    @Test
    public void encryptedCommentDecryptsWithThePhraseOnThisDevice() throws Exception {
        GramWallet wallet = readyWallet();
        // "none" lets a null from the callback show as success; the assertion follows at once, so
        // the callback has already run by then.
        String[] error = {"none"};
        wallet.importSecretPhrase(PHRASE, e -> error[0] = e);
        assertNull(error[0]);
        GramWallet.TransactionsList list = wallet.getTransactions();
        while (!list.isEndReached()) {
            list.load();
            await(() -> !list.isLoading());
        }
        // Keeps the last encrypted transaction found in the list.
        TL_wallet.walletTransaction encrypted = null;
        for (TL_wallet.walletTransaction tx : list.allTransactions) {
            if (tx.comment_encrypted) {
                encrypted = tx;
            }
        }
        String[] text = new String[2];
        // Decryption takes the comment and the peer's address; the results are read right after
        // the call returns.
        wallet.decryptTransactionComment(encrypted.comment, encrypted.peer.address, (plain, err) -> {
            text[0] = plain;
            text[1] = err;
        });
        assertEquals("Dinner split, thanks!", text[0]);
        assertNull(text[1]);
    }

    @Test
    public void transferChangesBothBalancesAndAddsATransaction() throws Exception {
        GramWallet wallet = readyWallet();
        String[] error = {"none"};
        // A wrong phrase is refused with WALLET_KEY_MISMATCH; the right one then resets the error
        // to null.
        wallet.importSecretPhrase(new String[]{"wrong", "words"}, e -> error[0] = e);
        assertEquals("WALLET_KEY_MISMATCH", error[0]);
        wallet.importSecretPhrase(PHRASE, e -> error[0] = e);
        assertNull(error[0]);
        wallet.makeSureSecretPhraseBackedUpLocally(false, false, e -> error[0] = e);
        assertNull(error[0]);

        GramWallet.TransactionsList list = wallet.getTransactions();
        // Loads a first page if none is loaded yet, so the list follows new transactions and the
        // transfer later shows at index 0.
        if (list.allTransactions.isEmpty()) {
            list.load();
            await(() -> !list.isLoading());
        }
        long before = wallet.getBalance();
        long veraBefore = ServerStandIn.getInstance().wallet.balance(VERA);
        // One message of 1_000_000_000 units (1 GRAM) to VERA, valid for 60 s past the server's
        // current time; the amount is written as a string.
        GramWalletTonConnect.Transaction transaction = new GramWalletTonConnect.Transaction(new JSONObject()
                .put("valid_until", ConnectionsManager.getInstance(0).getCurrentTime() + 60)
                .put("messages", new JSONArray().put(new JSONObject().put("address", VERA).put("amount", "1000000000"))));

        WalletEngine2 engine = wallet.tonConnectEngine();
        WalletEngine2.Preview[] preview = new WalletEngine2.Preview[1];
        // The preview's fee is used again in the balance and transaction checks below.
        engine.previewTonConnect(transaction, (p, e) -> preview[0] = p);
        await(() -> preview[0] != null);
        assertTrue(preview[0].traceSucceeded);

        TL_wallet.sendTransfer[] send = new TL_wallet.sendTransfer[1];
        // send[0] is used on the next line, so this chain of callbacks has already produced the
        // request by the time it returns.
        wallet.getSecretPhrase(true, false, (phrase, e) -> engine.prepareTonConnectTransfer(phrase, transaction, "test", (s, failure) -> send[0] = s));
        TLObject[] answer = new TLObject[1];
        // The wait ends on either a response or an error; the cast below expects the Updates case.
        ConnectionsManager.getInstance(0).sendRequest(send[0], (response, e) -> answer[0] = response != null ? response : e);
        await(() -> answer[0] != null);
        TL_update.TL_updateSentWalletTransaction sent = (TL_update.TL_updateSentWalletTransaction) ((TLRPC.Updates) answer[0]).updates.get(0);
        // The message hash in the reply must equal the hex-decoded normalized hash of the signed
        // data.
        assertArrayEquals(Utilities.hexToBytes(WalletMessageHash.normalized(send[0].data_normal)), Base64.decode(sent.msg_hash, Base64.NO_WRAP));

        // The reply goes to the messages controller, as the widget's send does.
        MessagesController.getInstance(0).processUpdates((TLRPC.Updates) answer[0], false);
        // Also waits for the list's reload, so the new transaction is in allTransactions.
        await(() -> wallet.getBalance() != before && !list.isLoading());
        // The sender pays the amount plus the preview's fee, while VERA gains exactly the amount.
        assertEquals(before - 1_000_000_000L - preview[0].fee, wallet.getBalance());
        assertEquals(veraBefore + 1_000_000_000L, ServerStandIn.getInstance().wallet.balance(VERA));
        TL_wallet.walletTransaction latest = list.allTransactions.get(0);
        // An outgoing transfer is stored with a negative amount.
        assertEquals(-1_000_000_000L, latest.amount);
        assertEquals(preview[0].fee, latest.fee);
        assertEquals(1003, latest.peer.user_id);
    }

    /**
     * Builds a TON Connect transaction JSON that names its sender in "from".
     */
    private static JSONObject request(String from, long validUntil, JSONArray messages) throws Exception {
        return new JSONObject().put("from", from).put("valid_until", validUntil).put("messages", messages);
    }

    @Test
    public void tonConnectRequestMustBeForThisWallet() throws Exception {
        String own = "UQDN4xvT1mdBtHsGqc0On8BKYtsyPrE3btqBSpasVC2SMZPB";
        JSONArray messages = new JSONArray().put(new JSONObject().put("address", VERA).put("amount", "5"));
        // The same account written bounceable is this wallet.
        GramWalletTonConnect.validateTransaction(request("EQ" + own.substring(2), 1060, messages), own, 1000);
        // Refused: a sender other than this wallet, a validUntil of 999 earlier than 1000, and an
        // empty message list; each must throw IllegalArgumentException.
        JSONObject[] refused = {request(VERA, 1060, messages), request(own, 999, messages), request(own, 1060, new JSONArray())};
        for (JSONObject bad : refused) {
            try {
                GramWalletTonConnect.validateTransaction(bad, own, 1000);
                fail(bad.toString());
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void tonConnectSessionDisconnects() throws Exception {
        GramWallet wallet = readyWallet();
        // The test needs at least one session loaded to disconnect.
        await(() -> !wallet.tonConnect.isLoadingSessions() && !wallet.tonConnect.sessions.isEmpty());
        TL_wallet.tonConnectSession session = wallet.tonConnect.sessions.get(0);
        String[] result = {"none"};
        wallet.tonConnect.disconnectSession(session, e -> result[0] = e);
        // Stops on either the callback or the session leaving the list.
        await(() -> !"none".equals(result[0]) || !wallet.tonConnect.sessions.contains(session));
        assertNull(result[0]);
        assertFalse(wallet.tonConnect.sessions.contains(session));
        // The network no longer knows it either.
        result[0] = "none";
        // Disconnecting the same session again gives SESSION_NOT_FOUND.
        wallet.tonConnect.disconnectSession(session, e -> result[0] = e);
        await(() -> !"none".equals(result[0]));
        assertEquals("SESSION_NOT_FOUND", result[0]);
    }
}

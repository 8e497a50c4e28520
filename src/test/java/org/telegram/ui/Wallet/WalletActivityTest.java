/*
 * Drives the wallet screens inside a Robolectric LaunchActivity against ServerStandIn's seeded
 * account, and checks the wallet's static address, fee and QR-link helpers directly. Each UI test
 * presents a fragment and then polls with waitUntil, which runs the main looper between checks,
 * until the expected views or model state appear. It acts on views found by type and text through
 * findAll and find. GramWallet.getInstance(0) is shared by every test in the JVM, so tests reset
 * or re-read its state (invalidateState, a nulled history, counts taken after loading) instead of
 * assuming seed values, and settle waits out pending loads after each test.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.ServerStandIn;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.TwoStepVerificationSetupActivity;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The wallet screen and the TON Connect sessions screen on the stand-in's seed, and the wallet's static formatters. */
@RunWith(RobolectricTestRunner.class)
public class WalletActivityTest {

    /**
     * A 48-character address used by the formatter and QR tests; its 48 characters split into
     * twelve groups of four.
     */
    private static final String ADDRESS = "UQDN4xvT1mdBtHsGqc0On8BKYtsyPrE3btqBSpasVC2SMZPB";
    /**
     * The recipient in the send and collectible tests; its balance is read straight from
     * ServerStandIn's wallet before and after a send.
     */
    private static final String VERA = "UQDXDsst_LQr7F-mhUkmuEU7IZbo-ArnnR7NPjgX4yjnUIg4";
    /** The seed's phrase of the signed-in user's wallet. */
    private static final String[] PHRASE = "orbit velvet harbor meadow canyon lantern pepper frost silent echo ribbon maple tunnel orchard violet cedar breeze summit anchor puzzle glacier copper willow ember".split(" ");

    /**
     * Polls the condition every 5 ms for up to 20 seconds, idling the main looper before each
     * check so posted callbacks and delivered answers run first. On timeout or interruption it
     * fails the test with an AssertionError rather than returning false.
     */
    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Depth-first, pre-order walk that adds every view of the given type passing the filter to
     * into, then returns into; the root comes before its children and earlier children come before
     * later ones.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> ArrayList<T> findAll(View root, Class<T> type, Predicate<T> filter, ArrayList<T> into) {
        if (type.isInstance(root) && filter.test((T) root)) {
            into.add((T) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                findAll(((ViewGroup) root).getChildAt(i), type, filter, into);
            }
        }
        return into;
    }

    /**
     * The first match of findAll's pre-order walk, or null when nothing matches; callers that
     * click the result rely on it being non-null.
     */
    private static <T extends View> T find(View root, Class<T> type, Predicate<T> filter) {
        ArrayList<T> found = findAll(root, type, filter, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Counts only adapter items whose object is a wallet transaction, so other rows of the same
     * list are not counted.
     */
    private static int transactionRows(UniversalRecyclerView list) {
        int rows = 0;
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            if (list.adapter.getItem(i).object instanceof TL_wallet.walletTransaction) {
                rows++;
            }
        }
        return rows;
    }

    /** The wallet outlives a test, and the main looper drops what is left on it: each test ends with no answer on its way. */
    @After
    public void settle() {
        // Both the sessions load and the history load must be idle; waitUntil's 20-second limit
        // fails the teardown if either never finishes.
        waitUntil(() -> !GramWallet.getInstance(0).tonConnect.isLoadingSessions() && !GramWallet.getInstance(0).getTransactions().isLoading());
    }

    @Test
    public void walletScreenShowsBalanceHistoryMoreOfItAndATransaction() throws Exception {
        // Other tests in this JVM may have paged the history already: the screen starts from a
        // fresh one, as when the wallet is first opened.
        Field history = GramWallet.class.getDeclaredField("transactions");
        history.setAccessible(true);
        history.set(GramWallet.getInstance(0), null);

        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        WalletActivity wallet = new WalletActivity();
        activity.presentFragment(wallet);
        // Read right after presentFragment, so the fragment's view must already exist; every later
        // wait searches inside this root.
        View root = wallet.getFragmentView();
        GramWallet gramWallet = GramWallet.getInstance(0);
        waitUntil(gramWallet::isReady);
        String balance = GramWallet.formatGrams(gramWallet.getBalance());
        // Matched with contains rather than equality, and waited for because the balance can
        // arrive after the screen is built.
        waitUntil(() -> find(root, AnimatedTextView.class, v -> v.getText().toString().contains(balance)) != null);

        GramWallet.TransactionsList transactions = gramWallet.getTransactions();
        // A one-slot array lets the waiting lambda store the list it found, since a lambda cannot
        // assign a local variable.
        UniversalRecyclerView[] list = new UniversalRecyclerView[1];
        // Waits for a list showing transactions and for the first load to finish, so the row count
        // below sees a whole page.
        waitUntil(() -> (list[0] = find(root, UniversalRecyclerView.class, l -> transactionRows(l) > 0)) != null && !transactions.isLoading());
        // The first load shows exactly TRANSACTIONS_PAGE rows, and with the end not yet reached
        // there is more to fetch.
        assertEquals(GramWallet.TRANSACTIONS_PAGE, transactionRows(list[0]));
        assertFalse(transactions.isEndReached());

        // scrolling to the end of the history loads its next page (other tests' transfers may make more than two)
        waitUntil(() -> {
            // Scrolls only while no page is loading and the end is not reached, so no page is
            // requested on top of one in flight; the loop repeats until the last page has arrived.
            if (!transactions.isLoading() && !transactions.isEndReached()) {
                list[0].scrollToPosition(list[0].adapter.getItemCount() - 1);
            }
            return transactions.isEndReached() && !transactions.isLoading();
        });
        // The list catches up with the model asynchronously, so the test waits until every loaded
        // transaction has its row before comparing counts.
        waitUntil(() -> transactionRows(list[0]) == transactions.allTransactions.size());
        assertTrue(transactionRows(list[0]) > GramWallet.TRANSACTIONS_PAGE);

        // Back at the top a TransactionCell is bound again; clicking it and idling the looper
        // shows the detail sheet, which is dismissed so it does not outlive the test.
        list[0].scrollToPosition(0);
        waitUntil(() -> find(list[0], TransactionCell.class, v -> true) != null);
        find(list[0], TransactionCell.class, v -> true).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof NewBottomSheet);
        assertTrue(sheet.isShowing());
        sheet.dismiss();
    }

    @Test
    public void sessionsScreenDisconnectsOne() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        GramWallet gramWallet = GramWallet.getInstance(0);
        // invalidateState forces a reload, so the session list is read from the server and not
        // carried over from an earlier test.
        gramWallet.invalidateState();
        // another test in this JVM may have disconnected one of the seed's two sessions already
        waitUntil(() -> gramWallet.isReady() && !gramWallet.tonConnect.isLoadingSessions() && !gramWallet.tonConnect.sessions.isEmpty());
        // The count is taken after loading, so the test works with whatever number of sessions is
        // left and needs only one.
        int sessions = gramWallet.tonConnect.sessions.size();
        WalletTonConnectSessionsFragment fragment = new WalletTonConnectSessionsFragment();
        activity.presentFragment(fragment);
        View root = fragment.getFragmentView();
        // Session rows are matched by their simple class name.
        Predicate<View> sessionRow = v -> v.getClass().getSimpleName().equals("TONConnectionCell");
        waitUntil(() -> findAll(root, View.class, sessionRow, new ArrayList<>()).size() == sessions);

        // Clicking the first row opens a sheet, picked up below as ShadowDialog's latest dialog.
        find(root, View.class, sessionRow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        String disconnect = LocaleController.getString(R.string.WalletDisconnect);
        // The disconnect button is chosen by its localized label, so it is found whatever other
        // buttons the sheet holds.
        ButtonWithCounterView button = find(sheet.getWindow().getDecorView(), ButtonWithCounterView.class, b -> disconnect.contentEquals(b.getText()));
        button.performClick();
        waitUntil(() -> !sheet.isShowing());
        // Once the sheet has closed the model already holds one session fewer; the screen's rows
        // follow later, hence the separate wait.
        assertEquals(sessions - 1, gramWallet.tonConnect.sessions.size());
        waitUntil(() -> findAll(root, View.class, sessionRow, new ArrayList<>()).size() == sessions - 1);
    }

    @Test
    public void sendScreenSendsTheAmountThroughTheConfirmationSheet() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        GramWallet gramWallet = GramWallet.getInstance(0);
        gramWallet.invalidateState();
        waitUntil(gramWallet::isReady);
        // The empty string marks the import as still running; the callback replaces it with the
        // error text, or with null on success.
        String[] imported = new String[] { "" };
        gramWallet.importSecretPhrase(PHRASE, error -> imported[0] = error);
        waitUntil(() -> !"".equals(imported[0]));
        // A null error means the phrase was accepted.
        assertNull(imported[0]);
        // Read from ServerStandIn's ledger before the send, so the check below tests a difference
        // and not an absolute balance.
        long veraBefore = ServerStandIn.getInstance().wallet.balance(VERA);

        WalletSendEnterAmount fragment = new WalletSendEnterAmount(VERA);
        activity.presentFragment(fragment);
        View root = fragment.getFragmentView();
        String next = LocaleController.getString(R.string.WalletContinue);
        waitUntil(() -> find(root, TextView.class, t -> next.contentEquals(t.getText())) != null);
        // The test expects 0.5 typed here to mean 500,000,000 base units, nine decimal places, as
        // the label and the balance check below show.
        find(root, EditText.class, e -> true).setText("0.5");
        find(root, TextView.class, t -> next.contentEquals(t.getText())).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof NewBottomSheet);
        // The label is built as the sheet builds it, WalletSendAmount with the formatted amount
        // and unit, so finding the button also checks that the amount carried over.
        String send = LocaleController.formatString(R.string.WalletSendAmount, GramWallet.formatGramsWithUnit(500_000_000L));
        find(sheet.getWindow().getDecorView(), ButtonWithCounterView.class, b -> send.contentEquals(b.getText())).performClick();
        waitUntil(() -> !sheet.isShowing());
        // The recipient's balance rises by exactly the 500,000,000 sent, so no fee is taken from
        // what the recipient receives.
        assertEquals(veraBefore + 500_000_000L, ServerStandIn.getInstance().wallet.balance(VERA));
    }

    @Test
    public void collectibleTransferHandsItOver() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        GramWallet gramWallet = GramWallet.getInstance(0);
        gramWallet.invalidateState();
        waitUntil(gramWallet::isReady);
        String[] imported = new String[] { "" };
        gramWallet.importSecretPhrase(PHRASE, error -> imported[0] = error);
        waitUntil(() -> !"".equals(imported[0]));
        GramWallet.CollectiblesList collectibles = gramWallet.getCollectibles();
        // Invalidated so the list is reloaded from the server before a collectible is picked.
        collectibles.invalidate();
        waitUntil(() -> collectibles.isLoaded() && !collectibles.isLoading());
        TL_wallet.nftItem domain = null;
        // The loop keeps the last item without a gift, so with several such items the transfer
        // uses the last one listed.
        for (TL_wallet.nftItem item : collectibles.collectibles) {
            if (item.gift == null) {
                domain = item;
            }
        }
        assertNotNull(domain);
        // The address is kept because it identifies the item after the list reloads.
        String address = domain.address;

        WalletSendSelectSender fragment = new WalletSendSelectSender();
        fragment.setCollectible(domain);
        activity.presentFragment(fragment);
        View root = fragment.getFragmentView();
        String next = LocaleController.getString(R.string.WalletContinue);
        waitUntil(() -> find(root, TextView.class, t -> next.contentEquals(t.getText())) != null);
        find(root, EditText.class, e -> true).setText(VERA);
        find(root, TextView.class, t -> next.contentEquals(t.getText())).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog sheet = ShadowDialog.getLatestDialog();
        // For a collectible the confirmation label carries the item's name in place of an amount.
        String send = LocaleController.formatString(R.string.WalletSendAmount, domain.name);
        find(sheet.getWindow().getDecorView(), ButtonWithCounterView.class, b -> send.contentEquals(b.getText())).performClick();
        waitUntil(() -> !sheet.isShowing());
        // The collectibles list reloads after the transfer; once it settles, no item may still
        // have the sent item's address.
        waitUntil(() -> collectibles.isLoaded() && !collectibles.isLoading());
        for (TL_wallet.nftItem item : collectibles.collectibles) {
            assertFalse(address.equals(item.address));
        }
    }

    /** The list row whose view shows the text, or null. */
    private static View rowWithText(UniversalRecyclerView list, String text) {
        // Checks only items that hold a view; an item whose view is null is skipped and cannot
        // match.
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            View view = list.adapter.getItem(i).view;
            if (view != null && find(view, TextView.class, t -> text.contentEquals(t.getText())) != null) {
                return view;
            }
        }
        return null;
    }

    /** Sets the account's two-step password hash and salt on the server; an empty hash removes it. */
    private static void setPasswordHash(String hash, byte[] salt) {
        TL_account.updatePasswordSettings req = new TL_account.updatePasswordSettings();
        req.new_password_hash = hash;
        req.new_salt = salt;
        boolean[] done = new boolean[1];
        // Marks done on any answer, error or not, so the wait below ends either way and the result
        // is not checked.
        ConnectionsManager.getInstance(0).sendRequest(req, (res, err) -> done[0] = true);
        waitUntil(() -> done[0]);
    }

    @Test
    public void protectAccountRowSetsAPasswordAndGoes() {
        // the seed's account has a password; the row shows for one without
        JSONObject self = ServerStandIn.getInstance().users.get(ServerStandIn.getInstance().selfId);
        // The seed keeps the hash as a string and the salt as hex, so the salt is turned into
        // bytes to be sent back unchanged later.
        String seedPassword = self.optString("password");
        byte[] seedSalt = Utilities.hexToBytes(self.optString("password_salt"));
        // An empty hash with no salt clears the password, so the protect row appears.
        setPasswordHash("", null);
        try {
            protectAccountRowSetsAPassword();
            // the seed's password is the same words: a fresh salt gives another hash
            assertNotEquals(seedPassword, self.optString("password"));
        } finally {
            // Restored in finally so the seed's password is back even when the flow fails, for
            // later tests that share the server.
            setPasswordHash(seedPassword, seedSalt);
        }
    }

    private void protectAccountRowSetsAPassword() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        WalletActivity wallet = new WalletActivity();
        activity.presentFragment(wallet);
        String protect = LocaleController.getString(R.string.WalletProtectAccount);
        // The list is found once; waiting on rowWithText covers the row being added after the
        // screen is built.
        UniversalRecyclerView list = find(wallet.getFragmentView(), UniversalRecyclerView.class, l -> true);
        waitUntil(() -> rowWithText(list, protect) != null);

        TextView text = find(rowWithText(list, protect), TextView.class, t -> protect.contentEquals(t.getText()));
        ((View) text.getParent()).performClick();
        assertTrue(LaunchActivity.getLastFragment() instanceof TwoStepVerificationSetupActivity);
        View setup = LaunchActivity.getLastFragment().getFragmentView();
        String set = LocaleController.getString(R.string.TwoStepPasswordSet);
        waitUntil(() -> find(setup, TextView.class, t -> set.contentEquals(t.getText())) != null);
        // Every field on the setup screen gets the same text, so any fields that must agree do.
        for (EditText field : findAll(setup, EditText.class, e -> true, new ArrayList<>())) {
            field.setText("correct horse");
        }
        find(setup, TextView.class, t -> set.contentEquals(t.getText())).performClick();
        // Setting the password returns to this same wallet instance, and the protect row then
        // disappears once the account has a password.
        waitUntil(() -> LaunchActivity.getLastFragment() == wallet);
        waitUntil(() -> rowWithText(list, protect) == null);
    }

    @Test
    public void addressIsGroupedByFoursOnLinesOfSixteen() {
        // 48 characters make twelve groups of four, with four groups (sixteen characters) per
        // line, so three lines with spaces inside each line and newlines between them.
        assertEquals("UQDN 4xvT 1mdB tHsG\nqc0O n8BK Ytsy PrE3\nbtqB Spas VC2S MZPB", WalletActivity.formatTransactionAddress(ADDRESS, null).toString());
        // A null address gives the localized unknown text rather than failing.
        assertEquals(LocaleController.getString(R.string.WalletUnknown), WalletActivity.formatTransactionAddress(null, null).toString());
    }

    @Test
    public void feeIsTrimmedAndGetsItsFiatValueOnceRatesAreKnown() {
        GramWallet wallet = GramWallet.getInstance(0);
        wallet.invalidateState();
        // The fiat part depends on the wallet's currencies, so it can only be checked after they
        // load.
        waitUntil(() -> wallet.isReady() && wallet.currencies.getCurrencies() != null);
        // Worked: 1,500,000 units is 0.0015 at nine decimals. The fiat values imply 3.12 dollars
        // per whole G, so 0.0015 gives 0.00468, shown as $0.0047. 2,000,000,000 units is 2, with
        // trailing zeros trimmed, and gives $6.24.
        assertEquals("G 0.0015  ~\u2009$0.0047", WalletActivity.formatTransactionFee(0, 1_500_000, null).toString());
        assertEquals("G 2  ~\u2009$6.24", WalletActivity.formatTransactionFee(0, 2_000_000_000, null).toString());
    }

    @Test
    public void qrLinksAreRecognisedByTheirRules() {
        // Links with the ton and tc schemes count as wallet links.
        assertTrue(WalletActivity.isWalletQrLink(WalletActivity.walletQrUri("ton://transfer/" + ADDRESS)));
        assertTrue(WalletActivity.isWalletQrLink(WalletActivity.walletQrUri("tc://?v=2&id=1")));
        // a bare t.me link gets its scheme, and a valid username is one to resolve
        Uri user = WalletActivity.walletQrUri("t.me/vera_k");
        assertTrue(WalletActivity.isWalletQrLink(user));
        assertEquals("vera_k", WalletActivity.walletQrUsername(user));
        Uri sendGrams = WalletActivity.walletQrUri("https://telegram.me/sendgrams");
        assertTrue(WalletActivity.isWalletQrLink(sendGrams));
        assertNull(WalletActivity.walletQrUsername(sendGrams));
        // too short a username, a second path segment, another host or scheme: not a wallet link
        assertFalse(WalletActivity.isWalletQrLink(WalletActivity.walletQrUri("t.me/abc")));
        assertFalse(WalletActivity.isWalletQrLink(WalletActivity.walletQrUri("https://t.me/vera_k/12")));
        assertFalse(WalletActivity.isWalletQrLink(WalletActivity.walletQrUri("https://example.org/vera_k")));
        assertFalse(WalletActivity.isWalletQrLink(WalletActivity.walletQrUri("ftp://t.me/vera_k")));
        // Padding around the text is removed before parsing, so the scheme is still found.
        assertNotNull(WalletActivity.walletQrUri(" ton://transfer/x ").getScheme());
    }
}

/*
 * Robolectric tests for buying and listing on-chain gifts through OnchainGiftSale against
 * ServerStandIn, plus static helpers that OnchainGiftOffersTest imports. readyWallet waits for a
 * walletUpdate after invalidating GramWallet's state, then imports the fixed phrase. fetch sends
 * getUniqueStarGift and waits for the answer; find walks a view tree; await polls a condition
 * while idling the main looper. Each test fetches a seeded gift and starts a flow ending at
 * OnchainGiftConfirmSheet or an alert. It then checks owner, price and balances on the server.
 */
package org.telegram.ui.Gifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.ServerStandIn;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Wallet.GramWallet;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OnchainGiftSaleTest {

    /** The flows end with global bulletins on the last screen of an earlier test's activity: they go with the test. */
    @org.junit.After
    public void hideBulletins() {
        // Pending main-looper tasks run before the check, so a bulletin from the finished flow is
        // found and hidden.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        if (org.telegram.ui.Components.Bulletin.getVisibleBulletin() != null) {
            org.telegram.ui.Components.Bulletin.getVisibleBulletin().hide();
        }
    }

    /**
     * Recovery words that readyWallet imports. All the tests in both classes act with the wallet
     * they yield.
     */
    private static final String[] PHRASE = "orbit velvet harbor meadow canyon lantern pepper frost silent echo ribbon maple tunnel orchard violet cedar breeze summit anchor puzzle glacier copper willow ember".split(" ");
    /**
     * Owner of the seeded LuckyCap-42 and StarBall-7, and the address that ends up owning
     * PlushBear-3 in the accept test.
     */
    static final String SELLER = "UQBeYup760t-fl18vl-_3gLG4CgdhS_5lSTqTAjIlKG0WXvP";

    /**
     * Polls every 5 ms for up to 10 seconds of wall time, idling the main looper between checks so
     * posted callbacks run. On timeout, fail throws AssertionError and the test ends there.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static GramWallet readyWallet() throws InterruptedException {
        GramWallet wallet = GramWallet.getInstance(0);
        // Waiting for this flag as well as isReady means an update arrived after invalidateState,
        // not just that isReady was already true.
        boolean[] updated = new boolean[1];
        NotificationCenter.NotificationCenterDelegate observer = (id, account, args) -> updated[0] = true;
        // Registered before invalidateState so an update it triggers is not missed, and removed
        // afterwards so the observer does not outlive this call.
        NotificationCenter.getInstance(0).addObserver(observer, NotificationCenter.walletUpdate);
        wallet.invalidateState();
        await(() -> updated[0] && wallet.isReady());
        NotificationCenter.getInstance(0).removeObserver(observer, NotificationCenter.walletUpdate);
        // Starts as a non-null marker. The assert passes only if importSecretPhrase has called
        // back with null by then; a missing or non-null callback fails it.
        String[] error = {"none"};
        wallet.importSecretPhrase(PHRASE, e -> error[0] = e);
        assertNull(error[0]);
        return wallet;
    }

    static TL_stars.TL_starGiftUnique fetch(String slug) throws InterruptedException {
        TL_stars.getUniqueStarGift req = new TL_stars.getUniqueStarGift();
        req.slug = slug;
        TL_stars.TL_payments_uniqueStarGift[] answer = new TL_stars.TL_payments_uniqueStarGift[1];
        // Runnable::run runs the callback wherever the response arrives rather than posting it. If
        // res is null, answer stays unset and await times out.
        ConnectionsManager.getInstance(0).sendRequestTyped(req, Runnable::run, (res, err) -> answer[0] = res);
        await(() -> answer[0] != null);
        return (TL_stars.TL_starGiftUnique) answer[0].gift;
    }

    /**
     * Depth-first: returns the view itself if it matches, else the first match among its
     * descendants in child order, or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A listed gift bought with enough in the wallet: the confirm sheet's button signs and sends
     * the payment to the gift's contract, the seller gets the price less the platform fee, and
     * the gift's owner becomes this wallet.
     */
    @Test
    public void buyingAListedGiftPaysAndMovesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GramWallet wallet = readyWallet();
        TL_stars.TL_starGiftUnique gift = fetch("LuckyCap-42");
        // LuckyCap-42 is seeded as listed at 5,000,000,000 units.
        assertEquals(5_000_000_000L, OnchainGiftSale.price(gift));
        ServerStandIn server = ServerStandIn.getInstance();
        long before = server.wallet.balance(wallet.getAddress());
        long sellerBefore = server.wallet.balance(SELLER);
        boolean[] closed = {false};

        // Only the final argument is set; it flips closed, which is what the await below waits
        // for.
        OnchainGiftSale.buy(activity, 0, gift, 0, null, false, null, null, null, null, () -> closed[0] = true);
        await(() -> ShadowDialog.getLatestDialog() instanceof OnchainGiftConfirmSheet && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        find(sheet.getWindow().getDecorView(), ButtonWithCounterView.class).performClick();
        await(() -> closed[0]);

        assertFalse(sheet.isShowing());
        TL_stars.TL_starGiftUnique after = fetch("LuckyCap-42");
        assertEquals(wallet.getAddress(), after.owner_address);
        // Once sold, the gift is no longer an on-chain lot.
        assertFalse(OnchainGiftSale.isOnchainLot(after));
        // The seller gets the price less platformFee at 500 basis points; the buyer pays the price
        // plus 2,000,000.
        assertEquals(sellerBefore + 5_000_000_000L - OnchainGiftSale.platformFee(5_000_000_000L, 500), server.wallet.balance(SELLER));
        assertEquals(before - 5_000_000_000L - 2_000_000L, server.wallet.balance(wallet.getAddress()));
    }

    /** A gift the wallet and the withdrawable earnings can't cover: the not-enough alert, no sheet, the gift stays. */
    @Test
    public void tooLittleBalanceShowsNotEnough() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        readyWallet();
        TL_stars.TL_starGiftUnique gift = fetch("StarBall-7");

        // StarBall-7 costs more than the wallet and earnings cover. buy shows an alert titled
        // WalletNotEnoughGram instead of the confirm sheet.
        OnchainGiftSale.buy(activity, 0, gift, 0, null, false, null, null, null, null, null);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(LocaleController.getString(R.string.WalletNotEnoughGram), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(ShadowDialog.getLatestDialog() instanceof OnchainGiftConfirmSheet);
        assertEquals(SELLER, fetch("StarBall-7").owner_address);
    }

    /** Listing an owned gift: the sheet shows the fee split, the listing reaches the market, and the poll after the send keeps the listed copy. */
    @Test
    public void listingAnOwnedGiftSettlesAtItsPrice() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        readyWallet();
        TL_stars.TL_starGiftUnique gift = fetch("SnowGlobe-5");
        // SnowGlobe-5 starts unlisted, so list below makes a new lot.
        assertFalse(OnchainGiftSale.isOnchainLot(gift));

        OnchainGiftSale.list(activity, 0, gift, 7_000_000_000L, null, null, null, null);
        await(() -> ShadowDialog.getLatestDialog() instanceof OnchainGiftConfirmSheet && ShadowDialog.getLatestDialog().isShowing());
        OnchainGiftConfirmSheet sheet = (OnchainGiftConfirmSheet) ShadowDialog.getLatestDialog();
        // price, platform fee, you receive, contract fee
        assertEquals(7, sheet.tableView.getChildCount());
        find(sheet.getWindow().getDecorView(), ButtonWithCounterView.class).performClick();
        await(() -> !sheet.isShowing());
        assertEquals(7_000_000_000L, OnchainGiftSale.price(fetch("SnowGlobe-5")));

        // Advances four seconds of looper time so the poll after the send runs. It then waits
        // until StarsController holds a copy of the gift.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        await(() -> org.telegram.ui.Stars.StarsController.getInstance(0).getUniqueGift("SnowGlobe-5") != null);
        // The polled copy in StarsController must keep the listed price rather than be replaced by
        // an unlisted one.
        assertEquals(7_000_000_000L, OnchainGiftSale.price(org.telegram.ui.Stars.StarsController.getInstance(0).getUniqueGift("SnowGlobe-5")));
    }
}

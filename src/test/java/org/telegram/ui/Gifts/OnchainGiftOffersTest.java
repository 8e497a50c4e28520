/*
 * Robolectric tests of on-chain gift offers run against ServerStandIn. One makes an offer through
 * OnchainOfferSheet; the other accepts one through OnchainGiftOffers.accept. Both borrow
 * OnchainGiftSaleTest's helpers: readyWallet, fetch, find, and await, which idles the main looper
 * until a condition holds. Each flow ends at the button of OnchainGiftConfirmSheet, then checks
 * the server's gift and offer state and the wallet balance.
 */
package org.telegram.ui.Gifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.Gifts.OnchainGiftSaleTest.SELLER;
import static org.telegram.ui.Gifts.OnchainGiftSaleTest.await;
import static org.telegram.ui.Gifts.OnchainGiftSaleTest.fetch;
import static org.telegram.ui.Gifts.OnchainGiftSaleTest.find;
import static org.telegram.ui.Gifts.OnchainGiftSaleTest.readyWallet;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.ServerStandIn;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Wallet.GramWallet;

@RunWith(RobolectricTestRunner.class)
public class OnchainGiftOffersTest {

    /** The flows end with global bulletins on the last screen of an earlier test's activity: they go with the test. */
    @org.junit.After
    public void hideBulletins() {
        // Idles the main looper first so a bulletin posted at the end of the flow is already
        // visible when checked and can be hidden.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        if (org.telegram.ui.Components.Bulletin.getVisibleBulletin() != null) {
            org.telegram.ui.Components.Bulletin.getVisibleBulletin().hide();
        }
    }

    /**
     * The offer sheet refuses an amount under the gift's minimum (button off, the minimum shown);
     * a valid amount goes to the server, and the confirmed wallet message funds the offer there.
     */
    @Test
    public void offerUnderMinimumIsRefusedAndAValidOneReachesTheServer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GramWallet wallet = readyWallet();
        TL_stars.TL_starGiftUnique gift = fetch("RoseVase-9");
        // Account 0 must be allowed to offer on RoseVase-9 before the sheet is opened for it.
        assertTrue(OnchainGiftOffers.canOffer(0, gift, false));
        boolean[] sent = {false};
        // The last argument runs once the offer is sent; sent records that for the await below.
        OnchainOfferSheet sheet = new OnchainOfferSheet(activity, 0, gift, 1002, null, () -> sent[0] = true);
        sheet.show();
        EditTextBoldCursor field = find(sheet.getWindow().getDecorView(), EditTextBoldCursor.class);
        ButtonWithCounterView button = find(sheet.getWindow().getDecorView(), ButtonWithCounterView.class);

        // An amount of 1.5 is under the gift's minimum. The button stays disabled, and the hint
        // text is expected to name 2.
        field.setText("1.5");
        assertFalse(button.isEnabled());
        assertTrue(find(sheet.getWindow().getDecorView(), LinkSpanDrawable.LinksTextView.class).getText().toString().contains("2"));

        field.setText("3");
        assertTrue(button.isEnabled());
        // Balance taken before the click, for comparison once the offer has been funded.
        long before = ServerStandIn.getInstance().wallet.balance(wallet.getAddress());
        button.performClick();
        // The click opens the confirm sheet asynchronously, so await idles the looper until it is
        // the latest dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof OnchainGiftConfirmSheet);
        Dialog confirm = ShadowDialog.getLatestDialog();
        find(confirm.getWindow().getDecorView(), ButtonWithCounterView.class).performClick();
        await(() -> sent[0]);

        JSONObject offer = null;
        // Keeps the last server offer whose slug is RoseVase-9. If none matches, offer stays null
        // and the next assertion throws NullPointerException.
        for (JSONObject o : ServerStandIn.getInstance().gifts.offers.values()) {
            if (o.optString("slug").equals("RoseVase-9")) {
                offer = o;
            }
        }
        assertEquals("active", offer.optString("state"));
        // The 3 typed into the field is stored as 3,000,000,000 units, a factor of 1,000,000,000
        // per whole unit.
        assertEquals(3_000_000_000L, offer.optLong("amount"));
        assertEquals(wallet.getAddress(), offer.optString("buyer_address"));
        // Strictly less: the wallet paid the 3,000,000,000 plus some further charge on top.
        assertTrue(ServerStandIn.getInstance().wallet.balance(wallet.getAddress()) < before - 3_000_000_000L);
    }

    /** The owner accepts an offer from its message: the gift goes to the buyer's wallet and the owner is paid less the fee. */
    @Test
    public void acceptMovesTheGift() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GramWallet wallet = readyWallet();
        // Builds by hand the offer action the owner receives in a message: offer 501,
        // 4,000,000,000 units, expiring 3600 seconds after account 0's current server time.
        TLRPC.TL_messageActionStarGiftOnchainOffer offer = new TLRPC.TL_messageActionStarGiftOnchainOffer();
        offer.offer_id = 501;
        offer.amount = 4_000_000_000L;
        offer.expires_at = ConnectionsManager.getInstance(0).getCurrentTime() + 3600;
        offer.gift = fetch("PlushBear-3");
        // Sets bit 64 of flags alongside fee_bps of 500 basis points, that is 5 percent, which the
        // payout check below relies on.
        offer.flags |= 64;
        offer.fee_bps = 500;
        assertTrue(OnchainGiftOffers.hasAction(0, offer));
        long before = ServerStandIn.getInstance().wallet.balance(wallet.getAddress());

        // Accepting offer 501 first shows a confirm sheet. Only its button press performs the
        // transfer, after which the sheet closes.
        OnchainGiftOffers.accept(activity, 0, 501, offer, null, null);
        await(() -> ShadowDialog.getLatestDialog() instanceof OnchainGiftConfirmSheet);
        Dialog confirm = ShadowDialog.getLatestDialog();
        find(confirm.getWindow().getDecorView(), ButtonWithCounterView.class).performClick();
        await(() -> !confirm.isShowing());

        // After acceptance, PlushBear-3's owner_address is SELLER.
        assertEquals(SELLER, fetch("PlushBear-3").owner_address);
        assertTrue(OnchainGiftOffers.isAcceptSent(0, 501));
        // The two fixed amounts of 50,000,000 and 2,000,000 sum to 52,000,000. The expected
        // balance is before plus 4,000,000,000, minus platformFee(4,000,000,000, 500), minus
        // 52,000,000.
        long fees = 50_000_000L + 2_000_000L;
        assertEquals(before + 4_000_000_000L - OnchainGiftSale.platformFee(4_000_000_000L, 500) - fees, ServerStandIn.getInstance().wallet.balance(wallet.getAddress()));
    }
}

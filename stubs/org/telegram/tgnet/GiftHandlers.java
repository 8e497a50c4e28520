/*
 * STAND-IN for the on-chain gift market behind the messenger's server (see ServerStandIn): the
 * unique gifts of the seed's "gift_market" section, each with its on-chain address, the wallet
 * holding it, its price in nanotons while listed (0 when not) and the platform's fee in basis
 * points. It prepares the payloads of purchases, listings, price changes and delistings, checks
 * each against the gift's state, and applies a payload once the wallet's signed transfer carrying
 * it reaches the gift's address (WalletHandlers hands it here): the buyer's payment goes to the
 * seller less the fee and the gift to the buyer (or the recipient), or the listing changes.
 * Buy offers (seeded in "offers" or sent) have their own contract address: the buyer's transfer
 * funds it, a withdrawal or a decline pays it back, and the owner's accept, sent to the gift,
 * moves the gift to the buyer and pays the owner from it less the fee.
 */
package org.telegram.tgnet;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.tl.TL_stars;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

public final class GiftHandlers {

    private final ServerStandIn server;
    private final long contractFee;
    /** By slug. */
    private final LinkedHashMap<String, JSONObject> gifts = new LinkedHashMap<>();
    /** By offer id, which is also the offer's service message id. */
    public final LinkedHashMap<Integer, JSONObject> offers = new LinkedHashMap<>();

    GiftHandlers(ServerStandIn server) {
        this.server = server;
        JSONObject market = server.seed.optJSONObject("gift_market") != null ? server.seed.optJSONObject("gift_market") : new JSONObject();
        contractFee = market.optLong("contract_fee");
        JSONArray list = market.optJSONArray("gifts");
        for (int i = 0; list != null && i < list.length(); i++) {
            gifts.put(list.optJSONObject(i).optString("slug"), list.optJSONObject(i));
        }
        list = market.optJSONArray("offers");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject offer = list.optJSONObject(i);
            try {
                offer.put("expires_at", server.startTime + offer.optInt("expires_in"));
                offer.put("address", offerAddress(offer.optInt("id")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            offers.put(offer.optInt("id"), offer);
        }
    }

    TL_stars.TL_starGiftUnique gift(JSONObject g) {
        TL_stars.TL_starGiftUnique gift = new TL_stars.TL_starGiftUnique();
        gift.id = g.optString("slug").hashCode();
        gift.slug = g.optString("slug");
        gift.title = g.optString("title");
        gift.num = g.optInt("num");
        gift.gift_address = g.optString("address");
        gift.owner_address = g.optString("owner_address", "");
        if (g.optLong("owner") != 0) {
            TLRPC.TL_peerUser owner = new TLRPC.TL_peerUser();
            owner.user_id = g.optLong("owner");
            gift.owner_id = owner;
        }
        gift.onchain_sale = true;
        if (g.has("fee_bps")) {
            gift.flags |= 1 << 20;
            gift.fee_bps = g.optInt("fee_bps");
        }
        gift.offer_min_amount = g.optLong("offer_min_amount");
        if (g.optLong("price") > 0) {
            TL_stars.TL_starsTonAmount price = new TL_stars.TL_starsTonAmount();
            price.amount = g.optLong("price");
            gift.resell_amount = new java.util.ArrayList<>();
            gift.resell_amount.add(price);
        }
        JSONArray attributes = g.optJSONArray("attributes");
        for (int i = 0; attributes != null && i < attributes.length(); i++) {
            JSONObject a = attributes.optJSONObject(i);
            TL_stars.StarGiftAttribute attribute = "model".equals(a.optString("type")) ? new TL_stars.starGiftAttributeModel()
                    : "pattern".equals(a.optString("type")) ? new TL_stars.starGiftAttributePattern() : new TL_stars.starGiftAttributeBackdrop();
            attribute.name = a.optString("name");
            attribute.rarity = a.optInt("rarity");
            gift.attributes.add(attribute);
        }
        return gift;
    }

    private static TL_stars.TL_payments_starGiftOnchainSalePayload payload(JSONObject g, long amount, JSONObject op) {
        TL_stars.TL_payments_starGiftOnchainSalePayload payload = new TL_stars.TL_payments_starGiftOnchainSalePayload();
        payload.nft_address = g.optString("address");
        payload.amount = amount;
        payload.payload = op.toString().getBytes(StandardCharsets.UTF_8);
        return payload;
    }

    TLObject buyStarGiftOnchain(ServerStandIn server, TL_stars.buyStarGiftOnchain req) throws Exception {
        JSONObject g = gifts.get(req.slug);
        if (g == null) {
            return ServerStandIn.error(400, "STARGIFT_NOT_FOUND");
        }
        if (g.optLong("price") <= 0) {
            return ServerStandIn.error(400, "STARGIFT_ONCHAIN_NOT_FOR_SALE");
        }
        String buyer = server.wallet.addressOf(server.selfId);
        if (buyer == null) {
            return ServerStandIn.error(400, "WALLET_UNAVAILABLE");
        }
        if (buyer.equals(g.optString("owner_address"))) {
            return ServerStandIn.error(400, "STARGIFT_ONCHAIN_SELF_PURCHASE");
        }
        long recipient = server.selfId;
        if (req.peer != null) {
            recipient = server.dialogId(req.peer);
            if (recipient <= 0) {
                return ServerStandIn.error(400, "PEER_INVALID");
            }
        }
        if (req.expected_amount != 0 && req.expected_amount != g.optLong("price")) {
            return ServerStandIn.error(400, "STARGIFT_ONCHAIN_PRICE_CHANGED");
        }
        return payload(g, g.optLong("price"), new JSONObject().put("op", "buy").put("recipient", recipient));
    }

    private TLObject ownerCheck(ServerStandIn server, JSONObject g) {
        if (g == null) {
            return ServerStandIn.error(400, "STARGIFT_NOT_FOUND");
        }
        String self = server.wallet.addressOf(server.selfId);
        if (self == null || !self.equals(g.optString("owner_address"))) {
            return ServerStandIn.error(400, "STARGIFT_ONCHAIN_NOT_OWNER");
        }
        return null;
    }

    TLObject updateStarGiftOnchainPrice(ServerStandIn server, TL_stars.updateStarGiftOnchainPrice req) throws Exception {
        JSONObject g = gifts.get(req.slug);
        TLObject error = ownerCheck(server, g);
        if (error != null) {
            return error;
        }
        JSONObject config = server.seed.optJSONObject("app_config") != null ? server.seed.optJSONObject("app_config") : new JSONObject();
        long min = config.optLong("ton_stargift_resale_amount_min"), max = config.optLong("ton_stargift_resale_amount_max");
        if (req.amount <= 0 || min > 0 && req.amount < min || max > 0 && req.amount > max) {
            return ServerStandIn.error(400, "STARGIFT_ONCHAIN_PRICE_INVALID");
        }
        return payload(g, contractFee, new JSONObject().put("op", "list").put("price", req.amount));
    }

    TLObject cancelStarGiftOnchainSale(ServerStandIn server, TL_stars.cancelStarGiftOnchainSale req) throws Exception {
        JSONObject g = gifts.get(req.slug);
        TLObject error = ownerCheck(server, g);
        if (error != null) {
            return error;
        }
        if (g.optLong("price") <= 0) {
            return ServerStandIn.error(400, "STARGIFT_ONCHAIN_SALE_INACTIVE");
        }
        return payload(g, contractFee, new JSONObject().put("op", "delist"));
    }

    TLObject getUniqueStarGift(ServerStandIn server, TL_stars.getUniqueStarGift req) {
        JSONObject g = gifts.get(req.slug);
        if (g == null) {
            return ServerStandIn.error(400, "STARGIFT_NOT_FOUND");
        }
        TL_stars.TL_payments_uniqueStarGift answer = new TL_stars.TL_payments_uniqueStarGift();
        answer.gift = gift(g);
        if (g.optLong("owner") != 0 && server.users.containsKey(g.optLong("owner"))) {
            answer.users.add(server.user(server.users.get(g.optLong("owner"))));
        }
        return answer;
    }

    private static String offerAddress(int id) {
        return "EQCiOffer" + String.format(java.util.Locale.US, "%039d", id);
    }

    /** Whether the address is a gift's or an offer's, whose contract takes the transfers sent to it. */
    boolean isGift(String address) {
        for (JSONObject g : gifts.values()) {
            if (g.optString("address").equals(address)) {
                return true;
            }
        }
        for (JSONObject offer : offers.values()) {
            if (offer.optString("address").equals(address)) {
                return true;
            }
        }
        return false;
    }

    private static TL_stars.TL_payments_starGiftOnchainOfferTx offerTx(String address, long amount, JSONObject op, JSONObject offer) {
        TL_stars.TL_payments_starGiftOnchainOfferTx tx = new TL_stars.TL_payments_starGiftOnchainOfferTx();
        tx.message = new org.telegram.tgnet.tl.TL_wallet.transferMessage();
        tx.message.address = address;
        tx.message.amount = amount;
        tx.message.payload = Base64.encodeToString(op.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        tx.offer_address = offer.optString("address");
        tx.expires_at = offer.optInt("expires_at");
        return tx;
    }

    private boolean pending(ServerStandIn server, JSONObject offer) {
        return "active".equals(offer.optString("state")) && offer.optInt("expires_at") > server.now();
    }

    TLObject sendStarGiftOnchainOffer(ServerStandIn server, TL_stars.sendStarGiftOnchainOffer req) throws Exception {
        JSONObject g = gifts.get(req.slug);
        if (g == null) {
            return ServerStandIn.error(400, "STARGIFT_NOT_FOUND");
        }
        String buyer = server.wallet.addressOf(server.selfId);
        if (buyer == null) {
            return ServerStandIn.error(400, "WALLET_UNAVAILABLE");
        }
        if (buyer.equals(g.optString("owner_address"))) {
            return ServerStandIn.error(400, "STARGIFT_ONCHAIN_SELF_PURCHASE");
        }
        if (g.optLong("price") > 0) {
            return ServerStandIn.error(400, "STARGIFT_ONCHAIN_SALE_ACTIVE");
        }
        if (req.amount < g.optLong("offer_min_amount") || g.optLong("offer_min_amount") <= 0) {
            return ServerStandIn.error(400, "STARGIFT_ONCHAIN_PRICE_INVALID");
        }
        for (JSONObject offer : offers.values()) {
            if (offer.optString("slug").equals(req.slug) && offer.optLong("buyer") == server.selfId && !"cancelled".equals(offer.optString("state"))
                    && !"declined".equals(offer.optString("state")) && !"accepted".equals(offer.optString("state"))) {
                if (offer.optLong("random_id") != req.random_id) {
                    return ServerStandIn.error(400, "STARGIFT_ONCHAIN_OFFER_ALREADY_ACTIVE");
                }
                if (offer.optLong("amount") != req.amount) {
                    return ServerStandIn.error(400, "STARGIFT_ONCHAIN_OFFER_INTENT_CONFLICT");
                }
                return offerTx(offer.optString("address"), offer.optLong("amount") + contractFee, new JSONObject().put("op", "fund"), offer);
            }
        }
        int id = 1000 + offers.size() + 1;
        JSONObject offer = new JSONObject().put("id", id).put("slug", req.slug).put("buyer", server.selfId).put("buyer_address", buyer)
                .put("amount", req.amount).put("expires_at", server.now() + req.duration).put("address", offerAddress(id))
                .put("random_id", req.random_id).put("state", "unfunded");
        offers.put(id, offer);
        return offerTx(offer.optString("address"), req.amount + contractFee, new JSONObject().put("op", "fund"), offer);
    }

    TLObject acceptStarGiftOnchainOffer(ServerStandIn server, TL_stars.acceptStarGiftOnchainOffer req) throws Exception {
        JSONObject offer = offers.get(req.offer_msg_id);
        if (offer == null || !pending(server, offer)) {
            return ServerStandIn.error(400, "STARGIFT_ONCHAIN_OFFER_NOT_ACTIVE");
        }
        JSONObject g = gifts.get(offer.optString("slug"));
        TLObject error = ownerCheck(server, g);
        if (error != null) {
            return error;
        }
        if (g.optLong("price") > 0) {
            return ServerStandIn.error(400, "STARGIFT_ONCHAIN_SALE_ACTIVE");
        }
        return offerTx(g.optString("address"), contractFee, new JSONObject().put("op", "accept").put("offer", offer.optInt("id")), offer);
    }

    TLObject cancelStarGiftOnchainOffer(ServerStandIn server, TL_stars.cancelStarGiftOnchainOffer req) throws Exception {
        JSONObject offer = offers.get(req.offer_msg_id);
        if (offer == null || offer.optLong("buyer") != server.selfId || !pending(server, offer)) {
            return ServerStandIn.error(400, "STARGIFT_ONCHAIN_OFFER_NOT_ACTIVE");
        }
        return offerTx(offer.optString("address"), contractFee, new JSONObject().put("op", "cancel"), offer);
    }

    TLObject declineStarGiftOnchainOffer(ServerStandIn server, TL_stars.declineStarGiftOnchainOffer req) throws Exception {
        JSONObject offer = offers.get(req.offer_msg_id);
        if (offer == null || !pending(server, offer)) {
            return ServerStandIn.error(400, "STARGIFT_ONCHAIN_OFFER_NOT_ACTIVE");
        }
        TLObject error = ownerCheck(server, gifts.get(offer.optString("slug")));
        if (error != null) {
            return error;
        }
        offer.put("state", "declined");
        server.wallet.credit(offer.optString("buyer_address"), offer.optLong("amount"));
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.date = server.now();
        return updates;
    }

    /**
     * A transfer reached the gift's address from the wallet: applies its payload. A purchase at
     * the price moves the gift and pays the seller less the fee; anything else comes back to the
     * sender. Returns the nanotons that go back.
     */
    long apply(String from, String address, long amount, String payload) throws Exception {
        JSONObject g = null;
        for (JSONObject gift : gifts.values()) {
            if (gift.optString("address").equals(address)) {
                g = gift;
            }
        }
        JSONObject offer = null;
        for (JSONObject o : offers.values()) {
            if (o.optString("address").equals(address)) {
                offer = o;
            }
        }
        JSONObject op = payload != null ? new JSONObject(new String(Base64.decode(payload, Base64.NO_WRAP), StandardCharsets.UTF_8)) : new JSONObject();
        if (offer != null) {
            String state = offer.optString("state");
            if ("fund".equals(op.optString("op")) && "unfunded".equals(state) && from.equals(offer.optString("buyer_address")) && amount >= offer.optLong("amount") + contractFee) {
                offer.put("state", "active");
                return amount - offer.optLong("amount") - contractFee;
            }
            if ("cancel".equals(op.optString("op")) && "active".equals(state) && from.equals(offer.optString("buyer_address")) && amount >= contractFee) {
                offer.put("state", "cancelled");
                return amount - contractFee + offer.optLong("amount");
            }
            return amount;
        }
        switch (op.optString("op")) {
            case "accept": {
                JSONObject accepted = offers.get(op.optInt("offer"));
                if (accepted == null || !"active".equals(accepted.optString("state")) || !from.equals(g.optString("owner_address")) || amount < contractFee) {
                    return amount;
                }
                long price = accepted.optLong("amount");
                long fee = price / 10000 * g.optInt("fee_bps") + price % 10000 * g.optInt("fee_bps") / 10000;
                accepted.put("state", "accepted");
                g.put("owner", accepted.optLong("buyer"));
                g.put("owner_address", accepted.optString("buyer_address"));
                return amount - contractFee + price - fee;
            }
            case "buy": {
                long price = g.optLong("price");
                if (price <= 0 || amount != price || from.equals(g.optString("owner_address"))) {
                    return amount;
                }
                long fee = price / 10000 * g.optInt("fee_bps") + price % 10000 * g.optInt("fee_bps") / 10000;
                server.wallet.credit(g.optString("owner_address"), price - fee);
                long recipient = op.optLong("recipient");
                String recipientAddress = server.wallet.addressOf(recipient);
                g.put("owner", recipient);
                g.put("owner_address", recipientAddress != null ? recipientAddress : from);
                g.put("price", 0);
                return 0;
            }
            case "list":
                if (!from.equals(g.optString("owner_address")) || amount < contractFee) {
                    return amount;
                }
                g.put("price", op.optLong("price"));
                return amount - contractFee;
            case "delist":
                if (!from.equals(g.optString("owner_address")) || amount < contractFee) {
                    return amount;
                }
                g.put("price", 0);
                return amount - contractFee;
            default:
                return amount;
        }
    }
}

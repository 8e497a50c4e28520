/*
 * STAND-IN part of the messenger's server (see ServerStandIn): the QR share requests (no-paid
 * message tokens, the contact token, share themes) and the privacy settings they depend on,
 * answered from the signed-in user's seed record ("noncontact_peers_paid_stars", "privacy").
 */
package org.telegram.tgnet;

import android.util.Base64;

import org.json.JSONObject;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.tgnet.tl.TL_stars;

import java.security.SecureRandom;
import java.util.HashMap;

final class ShareHandlers {

    /** A temporary no-paid code works this long. */
    static final int TEMPORARY_TOKEN_SECONDS = 60;
    static final int CONTACT_TOKEN_SECONDS = 3600;

    private static final SecureRandom random = new SecureRandom();

    private final ServerStandIn server;
    /** Share themes set, by dialog id. */
    final HashMap<Long, TLRPC.ShareTheme> themes = new HashMap<>();
    private String permanentToken;

    ShareHandlers(ServerStandIn server) {
        this.server = server;
    }

    private static String token() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** A new temporary code each time; the permanent one is kept until revoked. The client builds the link. */
    TLObject exportNoPaidMessagesToken(ServerStandIn server, TLRPC.TL_contacts_exportNoPaidMessagesToken req) {
        TLRPC.TL_exportedNoPaidMessagesToken answer = new TLRPC.TL_exportedNoPaidMessagesToken();
        answer.url = "";
        if (req.temporary) {
            answer.token = token();
            answer.expires = server.now() + TEMPORARY_TOKEN_SECONDS;
        } else {
            if (permanentToken == null || req.revoke) {
                permanentToken = token();
            }
            answer.token = permanentToken;
        }
        return answer;
    }

    TLObject exportContactToken(ServerStandIn server, TLRPC.TL_contacts_exportContactToken req) {
        TLRPC.TL_exportedContactToken answer = new TLRPC.TL_exportedContactToken();
        answer.url = "https://" + server.seed.optString("link_prefix", "t.me") + "/contact/" + token();
        answer.expires = server.now() + CONTACT_TOKEN_SECONDS;
        return answer;
    }

    /** Sets the theme of the signed-in user, or of a chat whose info they may change; a gift theme names an own gift by slug. */
    TLObject setShareTheme(ServerStandIn server, TLRPC.TL_messages_setShareTheme req) {
        long dialogId = server.dialogId(req.peer);
        if (dialogId == 0) {
            return ServerStandIn.error(400, "PEER_ID_INVALID");
        }
        if (dialogId < 0 ? !ServerStandIn.hasRight(server.chats.get(-dialogId), server.selfId, "change_info") : dialogId != server.selfId) {
            return ServerStandIn.error(403, "CHAT_ADMIN_REQUIRED");
        }
        TLRPC.ShareTheme theme = req.theme;
        if (theme instanceof TLRPC.TL_inputShareThemeGift) {
            TL_stars.InputSavedStarGift input = ((TLRPC.TL_inputShareThemeGift) theme).stargift;
            if (!(input instanceof TL_stars.TL_inputSavedStarGiftSlug) || dialogId != server.selfId) {
                // The stand-in keeps no chat's saved gifts.
                return ServerStandIn.error(400, "STARGIFT_NOT_FOUND");
            }
            TL_stars.TL_starGiftUnique gift = new TL_stars.TL_starGiftUnique();
            gift.slug = ((TL_stars.TL_inputSavedStarGiftSlug) input).slug;
            TLRPC.TL_shareThemeGift set = new TLRPC.TL_shareThemeGift();
            set.stargift = gift;
            theme = set;
        }
        themes.put(dialogId, theme);
        return new TLRPC.TL_boolTrue();
    }

    TLObject getGlobalPrivacySettings(ServerStandIn server, TL_account.getGlobalPrivacySettings req) {
        TLRPC.TL_globalPrivacySettings answer = new TLRPC.TL_globalPrivacySettings();
        answer.noncontact_peers_paid_stars = server.users.get(server.selfId).optLong("noncontact_peers_paid_stars");
        return answer;
    }

    /** One rule from the seed's "privacy" setting of the key: "everybody", "contacts" or "nobody" (the default). */
    TLObject getPrivacy(ServerStandIn server, TL_account.getPrivacy req) {
        String name = req.key instanceof TLRPC.TL_inputPrivacyKeyPhoneNumber ? "phone_number"
                : req.key instanceof TLRPC.TL_inputPrivacyKeyAddedByPhone ? "added_by_phone" : null;
        if (name == null) {
            return ServerStandIn.error(400, "PRIVACY_KEY_INVALID");
        }
        JSONObject privacy = server.users.get(server.selfId).optJSONObject("privacy");
        String value = privacy != null ? privacy.optString(name, "nobody") : "nobody";
        TL_account.privacyRules answer = new TL_account.privacyRules();
        answer.rules.add(value.equals("everybody") ? new TLRPC.TL_privacyValueAllowAll()
                : value.equals("contacts") ? new TLRPC.TL_privacyValueAllowContacts() : new TLRPC.TL_privacyValueDisallowAll());
        return answer;
    }
}

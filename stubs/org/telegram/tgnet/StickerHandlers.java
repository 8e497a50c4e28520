/*
 * STAND-IN part of the messenger's server (see ServerStandIn): sticker and custom emoji sets,
 * read from the seed's "sticker_sets" list. Each set has its documents (id, "emoticon", optional
 * "mime_type" and "text_color"); "installed" marks the signed-in user's emoji packs.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;

final class StickerHandlers {

    private static final String LOTTIE = "application/x-tgsticker";

    static TLObject getStickerSet(ServerStandIn server, TLRPC.TL_messages_getStickerSet req) {
        JSONObject set = find(server, req.stickerset);
        if (set == null) {
            return ServerStandIn.error(400, "STICKERSET_INVALID");
        }
        TLRPC.TL_messages_stickerSet answer = new TLRPC.TL_messages_stickerSet();
        answer.set = cover(set);
        // one pack per emoticon, in the order the documents first show it
        LinkedHashMap<String, TLRPC.TL_stickerPack> packs = new LinkedHashMap<>();
        JSONArray documents = set.optJSONArray("documents");
        for (int i = 0; documents != null && i < documents.length(); i++) {
            JSONObject d = documents.optJSONObject(i);
            answer.documents.add(document(d));
            String emoticon = d.optString("emoticon", null);
            if (emoticon != null) {
                TLRPC.TL_stickerPack pack = packs.get(emoticon);
                if (pack == null) {
                    packs.put(emoticon, pack = new TLRPC.TL_stickerPack());
                    pack.emoticon = emoticon;
                }
                pack.documents.add(d.optLong("id"));
            }
        }
        answer.packs.addAll(packs.values());
        return answer;
    }

    /** The installed emoji packs, without their documents. */
    static TLObject getEmojiStickers(ServerStandIn server, TLRPC.TL_messages_getEmojiStickers req) {
        // The request's hash is ignored, so the full list always comes back, whereas the Telegram
        // API answers messages.allStickersNotModified when the hash matches.
        TLRPC.TL_messages_allStickers answer = new TLRPC.TL_messages_allStickers();
        JSONArray sets = server.seed.optJSONArray("sticker_sets");
        for (int i = 0; sets != null && i < sets.length(); i++) {
            if (sets.optJSONObject(i).optBoolean("installed")) {
                answer.sets.add(cover(sets.optJSONObject(i)));
            }
        }
        return answer;
    }

    /** The documents of the ids found in any set; unknown ids are left out. */
    static TLObject getCustomEmojiDocuments(ServerStandIn server, TLRPC.TL_messages_getCustomEmojiDocuments req) {
        Vector<TLRPC.Document> answer = new Vector<>();
        JSONArray sets = server.seed.optJSONArray("sticker_sets");
        for (long id : req.document_id) {
            for (int i = 0; sets != null && i < sets.length(); i++) {
                JSONArray documents = sets.optJSONObject(i).optJSONArray("documents");
                for (int j = 0; documents != null && j < documents.length(); j++) {
                    if (documents.optJSONObject(j).optLong("id") == id) {
                        answer.objects.add(document(documents.optJSONObject(j)));
                    }
                }
            }
        }
        return answer;
    }

    private static JSONObject find(ServerStandIn server, TLRPC.InputStickerSet input) {
        JSONArray sets = server.seed.optJSONArray("sticker_sets");
        for (int i = 0; sets != null && i < sets.length(); i++) {
            JSONObject set = sets.optJSONObject(i);
            // Only short-name and id inputs match. The Telegram API's special inputs, such as the
            // animated emoji or dice sets, get STICKERSET_INVALID here.
            if (input instanceof TLRPC.TL_inputStickerSetShortName ? set.optString("short_name").equalsIgnoreCase(input.short_name)
                    : input instanceof TLRPC.TL_inputStickerSetID && set.optLong("id") == input.id && set.optLong("access_hash") == input.access_hash) {
                return set;
            }
        }
        return null;
    }

    private static TLRPC.StickerSet cover(JSONObject s) {
        TLRPC.StickerSet set = new TLRPC.StickerSet();
        set.id = s.optLong("id");
        set.access_hash = s.optLong("access_hash");
        set.title = s.optString("title", null);
        set.short_name = s.optString("short_name", null);
        return set;
    }

    private static TLRPC.Document document(JSONObject d) {
        // Only the id, mime type and a custom emoji attribute are set, though Telegram API
        // documents also carry an access hash, file reference, size and data center.
        TLRPC.Document document = new TLRPC.Document();
        document.id = d.optLong("id");
        document.mime_type = d.optString("mime_type", LOTTIE);
        TLRPC.TL_documentAttributeCustomEmoji emoji = new TLRPC.TL_documentAttributeCustomEmoji();
        emoji.text_color = d.optBoolean("text_color");
        document.attributes.add(emoji);
        return document;
    }
}

/*
 * STAND-IN part of the messenger's server (see ServerStandIn): the app config, read from the
 * seed's "app_config" object, and the transcription languages, from its "transcription_langs" list.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

final class HelpHandlers {

    /** The whole config each time: the client sends no hash of a config it holds. */
    static TLObject getAppConfig(ServerStandIn server, TLRPC.TL_help_getAppConfig req) throws Exception {
        JSONObject config = server.seed.optJSONObject("app_config");
        TLRPC.TL_help_appConfig answer = new TLRPC.TL_help_appConfig();
        answer.config = jsonValue(config != null ? config : new JSONObject());
        return answer;
    }

    /** The seed's languages for any peer the account can address. */
    static TLObject getTranscriptionLangs(ServerStandIn server, TLRPC.TL_messages_getTranscriptionLangs req) {
        if (server.dialogId(req.peer) == 0) {
            return ServerStandIn.error(400, "PEER_ID_INVALID");
        }
        Vector.Strings answer = new Vector.Strings();
        JSONArray langs = server.seed.optJSONArray("transcription_langs");
        for (int i = 0; langs != null && i < langs.length(); i++) {
            answer.values.add(langs.optString(i));
        }
        return answer;
    }

    static TLRPC.JSONValue jsonValue(Object json) throws Exception {
        if (json instanceof JSONObject) {
            TLRPC.TL_jsonObject object = new TLRPC.TL_jsonObject();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                TLRPC.TL_jsonObjectValue entry = new TLRPC.TL_jsonObjectValue();
                entry.key = keys.next();
                entry.value = jsonValue(((JSONObject) json).get(entry.key));
                object.value.add(entry);
            }
            return object;
        } else if (json instanceof JSONArray) {
            TLRPC.TL_jsonArray array = new TLRPC.TL_jsonArray();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                array.value.add(jsonValue(((JSONArray) json).get(i)));
            }
            return array;
        } else if (json instanceof String) {
            TLRPC.TL_jsonString string = new TLRPC.TL_jsonString();
            string.value = (String) json;
            return string;
        } else if (json instanceof Number) {
            TLRPC.TL_jsonNumber number = new TLRPC.TL_jsonNumber();
            number.value = ((Number) json).doubleValue();
            return number;
        } else if (json instanceof Boolean) {
            TLRPC.TL_jsonBool bool = new TLRPC.TL_jsonBool();
            bool.value = (Boolean) json;
            return bool;
        }
        return new TLRPC.TL_jsonNull();
    }
}

/*
 * STAND-IN for the native tunnel binding and the MostGram licence server behind it, neither of
 * which can be had here. It keeps the bundle and control reserve it is handed, and its licence
 * server refuses every request: each reply carries an error and no active subscription.
 */
package org.telegram.messenger.mostgram;

import org.json.JSONObject;

public final class NativeTransport {
    private static String bundle = "";
    private static String reserve;

    public static synchronized String request(String route, String json) {
        try {
            new JSONObject(json);
            return new JSONObject()
                    .put("error", "Ключ не принят: подписка не активна.")
                    .put("route", route)
                    .put("subscription", new JSONObject().put("active", false))
                    .toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** An empty text stops the tunnel; anything else must be a JSON object. */
    public static synchronized boolean updateBundle(String value) {
        try {
            if (value != null && !value.isEmpty()) new JSONObject(value);
            bundle = value == null ? "" : value;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized boolean setControlReserve(String value) {
        try {
            new JSONObject(value);
            reserve = value;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized void clearControlReserve() {
        reserve = null;
    }
}

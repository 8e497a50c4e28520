/*
 * STAND-IN for the MostGram wallet billing server (wallet.example/api/billing/native/), a
 * billing service that is not rebuilt here. It answers unpaid: every route refuses the key with
 * 401 and the code ACCOUNT_KEY_MISMATCH, the reply that WalletApi turns into KeyRequired. Only
 * code among the tests answers otherwise, by overriding answer().
 */
package org.telegram.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class WalletBillingServer extends StandInServer {
    private static final String BASE = "/api/billing/native/";

    public WalletBillingServer() throws Exception {
    }

    /** A refused request: the HTTP status, the reply's code and its error text. */
    public static final class Refusal extends Exception {
        final int status;
        final String code;

        public Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Answers one route (e.g. "wallet", "sbp/status?id=…") for the key and account id sent as
     * headers; body is null for GET.
     */
    protected JSONObject answer(String key, long telegramId, String route, JSONObject body) throws Exception {
        throw new Refusal(401, "ACCOUNT_KEY_MISMATCH", "Ключ не принят: кошелёк MostGram не оплачен.");
    }

    @Override
    protected final void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(BASE)) {
            reply(exchange, 404, "{\"error\":\"Not found\"}".getBytes("UTF-8"));
            return;
        }
        String route = path.substring(BASE.length());
        if (exchange.getRequestURI().getRawQuery() != null) route += "?" + exchange.getRequestURI().getRawQuery();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String key = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        String id = exchange.getRequestHeaders().getFirst("X-MostGram-Telegram-Id");
        JSONObject body = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = exchange.getRequestBody()) {
                input.transferTo(buffer);
            }
            body = new JSONObject(buffer.toString("UTF-8"));
        }
        JSONObject result;
        try {
            result = answer(key, id == null || !id.matches("[0-9]{1,18}") ? 0 : Long.parseLong(id), route, body);
        } catch (Refusal refusal) {
            reply(exchange, refusal.status, new JSONObject().put("code", refusal.code).put("error", refusal.getMessage()).toString().getBytes("UTF-8"));
            return;
        }
        reply(exchange, 200, result.toString().getBytes("UTF-8"));
    }
}

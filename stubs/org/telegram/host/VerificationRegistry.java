/*
 * STAND-IN for the MostGram verification registry (a fixed address in Verification; the setting
 * mostgram.registry points the code here instead). GET /api/verification answers {"ids": [...]}
 * with the id list given to it.
 */
package org.telegram.host;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VerificationRegistry extends StandInServer {
    private final List<?> ids;

    public VerificationRegistry(List<?> ids) throws Exception {
        this.ids = ids;
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        if (!"/api/verification".equals(exchange.getRequestURI().getPath())) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        reply(exchange, 200, new JSONObject().put("ids", new JSONArray(ids)).toString().getBytes("UTF-8"));
    }
}

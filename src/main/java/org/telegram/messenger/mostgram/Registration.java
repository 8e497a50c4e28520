/*
 * A registration that waits for its confirmation in the MostGram bot. Its bundle is kept
 * encrypted under its own TunnelStore name; root gives it only while Subscription.pending holds,
 * and poll asks the licence server again, keeping the pending state or applying the active one.
 */
package org.telegram.messenger.mostgram;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;

final class Registration {
    private static final String NAME = "mostgram-registration";

    static JSONObject root(Context context) throws Exception {
        String raw = TunnelStore.read(context, NAME);
        if (raw == null || raw.isEmpty()) return null;
        JSONObject bundle = new JSONObject(raw);
        return Subscription.pending(bundle) ? bundle : null;
    }

    static boolean isPending(Context context) {
        try {
            return root(context) != null;
        } catch (Exception e) {
            return false;
        }
    }

    static void poll(Context context) throws Exception {
        JSONObject pending = root(context);
        if (pending == null) return;
        JSONObject reply = Subscription.request("/api/android/bootstrap", Subscription.enrollment(context, pending));
        reply.put("licenseKey", pending.optString("licenseKey"));
        if (Subscription.pending(reply)) {
            Subscription.applyPending(context, reply);
            TunnelStore.save(context, NAME, reply.toString());
            return;
        }
        TunnelStore.save(context, NAME, "");
        if (!Subscription.active(reply)) throw new IOException(reply.optString("error", "Регистрация устарела. Начни заново."));
        Subscription.apply(context, reply);
    }
}

/*
 * Tracks whether the client may open chats through volatile static flags (paymentRequired,
 * updateRequired) and a status label that UI code reads. authorize builds an enrollment body and
 * sends it through request. apply then sets the flags, hands the bundle to NativeTransport and
 * saves it with TunnelStore. restore rebuilds the same state from storage at start-up, and failed
 * drops to an empty bundle on auth-style HTTP statuses. The transport gets the bundle only when it
 * is active or pending, otherwise "{}", and bundle writes run under the class lock.
 */
package org.telegram.messenger.mostgram;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.browser.Browser;

public final class Subscription {
    public static final int CLIENT_BUILD = 69;

    /**
     * Replaced by remember and failed; show and shortLabel display whatever text is current.
     */
    private static volatile String label = "Введи личный ключ MostGram";
    public static volatile boolean paymentRequired;
    private static volatile String updateMessage = "Старая версия MostGram больше не поддерживается. Обновитесь на новую версию.";
    private static volatile String updateUrl = "https://client.example/#downloads";
    public static volatile boolean updateRequired;

    public static String updateMessage() { return updateMessage; }

    public static String updateUrl() { return updateUrl; }

    /**
     * Accepts only https links whose host is the allowed domain or its www form; any other scheme
     * or host, or a parse failure, yields the fixed downloads link.
     */
    private static String safeUpdateUrl(String value) {
        try {
            Uri uri = Uri.parse(value);
            String host = uri.getHost();
            if (("https".equals(uri.getScheme()) && ("client.example".equals(host) || "www.client.example".equals(host))))
                return uri.toString();
        } catch (Exception ignored) {
        }
        return "https://client.example/#downloads";
    }

    public static String label() { return label; }

    public static String shortLabel() { return label; }

    public static void show(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Подписка MostGram")
                .setMessage(label() + "\n99 ₽ за месяц. До 5 устройств на одном ключе.\nОплата, автопродление и его отмена доступны в личном кабинете.")
                .setPositiveButton("Продлить", (dialog, which) -> Browser.openUrl(context, renewalUrl(context)))
                .setNeutralButton("Сменить ключ", (dialog, which) -> context.startActivity(new android.content.Intent(context, BootstrapActivity.class).putExtra("mostgram_edit_key", true)))
                .setNegativeButton("Закрыть", null)
                .show();
    }

    /**
     * Returns a saved id of 16–80 URL-safe characters unchanged; otherwise derives "android-" plus
     * 64 hex digits from SHA-256 of package name and ANDROID_ID, or falls back to a random UUID,
     * whose 36 characters pass the pattern next time. Synchronized so two first callers cannot
     * store different ids.
     */
    public static synchronized String deviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("mostgram-device", Context.MODE_PRIVATE);
        String saved = preferences.getString("id", null);
        if (saved != null && saved.matches("[A-Za-z0-9_-]{16,80}"))
            return saved;
        // A saved value that failed the pattern is kept and re-saved when ANDROID_ID is unusable
        // or hashing fails.
        String value = saved;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Derive a stable id from ANDROID_ID, skipping the well-known shared value
        if (androidId != null && androidId.matches("[A-Za-z0-9]{8,64}") && !"9774d56d682e549c".equals(androidId)) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest((context.getPackageName() + "\n" + androidId).getBytes(StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder("android-");
                // Masking with 0xff makes each byte print as exactly two hex digits, e.g. -1
                // becomes "ff".
                for (byte part : digest) builder.append(String.format(Locale.ROOT, "%02x", part & 0xff));
                value = builder.toString();
            } catch (Exception ignored) {
            }
        }
        if (value == null)
            value = UUID.randomUUID().toString();
        // commit writes synchronously; on failure this throws, so an id that would change on the
        // next run is never returned.
        if (!preferences.edit().putString("id", value).commit())
            throw new IllegalStateException("Не удалось сохранить идентификатор устройства");
        return value;
    }

    /**
     * A missing licenseKey is sent as an empty string rather than failing.
     */
    static JSONObject enrollment(Context context, JSONObject current) throws Exception {
        return new JSONObject()
                .put("version", 1)
                .put("licenseKey", current.optString("licenseKey", ""))
                .put("deviceId", deviceId(context))
                .put("platform", "android")
                .put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
    }

    /**
     * Mutates data with platform and build fields, sends it over NativeTransport and returns the
     * parsed reply. A manual-reserve flag first wipes the stored control reserve; otherwise a
     * stored reserve is reinstalled before every call. An empty reply or transientError throws
     * IOException, and an update demand throws after changing the static state.
     */
    static JSONObject request(String route, JSONObject data) throws Exception {
        Context context = ApplicationLoader.applicationContext;
        if ("true".equals(TunnelStore.read(context, "mostgram-manual-reserve"))) {
            NativeTransport.clearControlReserve();
            TunnelStore.save(context, "mostgram-control-reserve", "");
            TunnelStore.save(context, "mostgram-manual-reserve", "");
        }
        String reserve = TunnelStore.read(context, "mostgram-control-reserve");
        if (reserve != null && !reserve.isEmpty()) NativeTransport.setControlReserve(reserve);
        data.put("platform", "android");
        data.put("appBuild", CLIENT_BUILD);
        data.put("appVersion", BuildVars.BUILD_VERSION_STRING);
        String response = NativeTransport.request(route, data.toString());
        if (response == null || response.isEmpty())
            throw new IOException("Нет связи с сервером MostGram");
        JSONObject object = new JSONObject(response);
        if (object.optBoolean("transientError"))
            throw new IOException("Сервер временно недоступен");
        if (object.optBoolean("updateRequired") || "CLIENT_UPDATE_REQUIRED".equals(object.optString("code"))) {
            updateRequired = true;
            paymentRequired = false;
            // Server text is trimmed, a blank one replaced by a default, and anything over 300
            // characters cut.
            updateMessage = object.optString("error", updateMessage).trim();
            if (updateMessage.isEmpty()) updateMessage = "Обновитесь MostGram на новую версию.";
            if (updateMessage.length() > 300) updateMessage = updateMessage.substring(0, 300);
            updateUrl = safeUpdateUrl(object.optString("updateUrl"));
            // Emptying the bundle stops the transport, and permits refuses while updateRequired
            // stays set.
            NativeTransport.updateBundle("");
            throw new IOException(updateMessage);
        } else {
            // Any reply without an update demand clears an earlier one.
            updateRequired = false;
        }
        return object;
    }

    /**
     * Missing fields read as 0, so the latest of the three wins; paidUntil 0 with trialUntil 1000
     * gives 1000.
     */
    static long expiry(JSONObject object) {
        return Math.max(object.optLong("expiresAt"), Math.max(object.optLong("paidUntil"), object.optLong("trialUntil")));
    }

    static boolean pending(JSONObject bundle) {
        JSONObject subscription = bundle.optJSONObject("subscription");
        return bundle.optBoolean("pendingRegistration")
                && subscription != null
                && subscription.optBoolean("active")
                && subscription.optBoolean("pending")
                && !subscription.optBoolean("blocked")
                && expiry(subscription) > System.currentTimeMillis();
    }

    /**
     * Every condition must hold, including the Entitlement check on the whole bundle; a bundle
     * without a config object is never active.
     */
    static boolean active(JSONObject bundle) {
        JSONObject subscription = bundle.optJSONObject("subscription");
        return !bundle.optString("licenseKey").isEmpty()
                && bundle.optJSONObject("config") != null
                && subscription != null
                && subscription.optBoolean("active")
                && !subscription.optBoolean("blocked")
                && !subscription.optBoolean("legacy")
                && expiry(subscription) > System.currentTimeMillis()
                && Entitlement.valid(ApplicationLoader.applicationContext, bundle);
    }

    /**
     * The pending check comes first, so a registration awaiting confirmation never shows as
     * expired.
     */
    static void remember(JSONObject bundle, JSONObject subscription) throws Exception {
        bundle.put("subscription", subscription);
        if (pending(bundle)) {
            paymentRequired = false;
            label = "Подтверди вход в боте MostGram";
            return;
        }
        paymentRequired = !active(bundle);
        // The shown date comes from expiry, so a trial end appears when it is the latest
        // timestamp.
        label = paymentRequired ? "Подписка закончилась. Продли её в боте MostGram, чтобы снова открыть чаты." : "Подписка до " + new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(expiry(subscription)));
    }

    /**
     * Copies only cdnFallback from the reply and drops three reserve flags from current; other
     * keys in current stay as they were.
     */
    static void applyReserve(JSONObject current, JSONObject response) throws Exception {
        if (response.has("cdnFallback"))
            current.put("cdnFallback", response.get("cdnFallback"));
        current.remove("skipPrimaryOnce");
        current.remove("fallback");
        current.remove("reserveDisabled");
    }

    /**
     * remember runs first so the flags match the bundle; a transport refusal sets paymentRequired
     * and throws before anything is saved. A cdnFallback with config is persisted only if the
     * transport accepts it, an explicit JSON null clears the stored reserve, and an absent key
     * leaves it alone. The whole bundle is then saved as the default tunnel entry.
     */
    static synchronized void apply(Context context, JSONObject bundle) throws Exception {
        JSONObject subscription = bundle.optJSONObject("subscription");
        remember(bundle, subscription == null ? new JSONObject() : subscription);
        if (!NativeTransport.updateBundle(active(bundle) || pending(bundle) ? bundle.toString() : "{}")) {
            paymentRequired = true;
            throw new IOException("Не удалось применить параметры соединения");
        }
        JSONObject reserve = bundle.optJSONObject("cdnFallback");
        if (reserve != null && reserve.optJSONObject("config") != null) {
            String encodedReserve = reserve.getJSONObject("config").toString();
            if (NativeTransport.setControlReserve(encodedReserve))
                TunnelStore.save(context, "mostgram-control-reserve", encodedReserve);
        } else if (bundle.has("cdnFallback") && bundle.isNull("cdnFallback")) {
            NativeTransport.clearControlReserve();
            TunnelStore.save(context, "mostgram-control-reserve", "");
        }
        TunnelStore.save(context, bundle.toString());
    }

    /**
     * Unlike apply, nothing is written to storage; the bundle goes to the transport only, and a
     * stale registration throws.
     */
    static synchronized void applyPending(Context context, JSONObject bundle) throws Exception {
        if (!pending(bundle))
            throw new IOException("Регистрация устарела. Начни заново.");
        remember(bundle, bundle.getJSONObject("subscription"));
        if (!NativeTransport.updateBundle(bundle.toString()))
            throw new IOException("Не удалось применить параметры регистрации");
    }

    public static void refresh(Context context) throws Exception {
        authorize(context, false, "");
    }

    /**
     * A pending registration is polled instead of bootstrapped. The network request runs outside
     * the class lock, so only the key check and apply hold it.
     */
    static void authorize(Context context, boolean forced, String deviceSignature) throws Exception {
        if (Registration.isPending(context)) {
            Registration.poll(context);
            return;
        }
        String raw = TunnelStore.read(context);
        if (raw == null) throw new IOException("Нужен ключ");
        JSONObject saved = new JSONObject(raw);
        JSONObject body = enrollment(context, saved);
        JSONObject bundle = request("/api/android/bootstrap", body);
        // The stored key overwrites whatever the reply carried, so the saved bundle keeps the key
        // the request used.
        bundle.put("licenseKey", saved.optString("licenseKey"));
        synchronized (Subscription.class) {
            // Skip applying if the key was changed while the request was in flight
            String freshRaw = TunnelStore.read(context);
            // A cleared store also aborts, so a key removed during the request is not brought
            // back.
            if (freshRaw == null || !new JSONObject(freshRaw).optString("licenseKey").equals(saved.optString("licenseKey")))
                return;
            apply(context, bundle);
        }
    }

    /**
     * A pending registration takes precedence over the saved bundle. Any failure, such as a
     * missing or unreadable bundle, sets paymentRequired and empties the transport.
     */
    static void restore(Context context) {
        try {
            JSONObject pending = Registration.root(context);
            if (pending != null) {
                remember(pending, pending.getJSONObject("subscription"));
                if (!NativeTransport.updateBundle(pending.toString()))
                    throw new IOException("Не удалось восстановить регистрацию");
                return;
            }
            String raw = TunnelStore.read(context);
            JSONObject bundle = new JSONObject(raw);
            remember(bundle, bundle.optJSONObject("subscription") == null ? new JSONObject() : bundle.getJSONObject("subscription"));
            // The result is ignored, so unlike apply a refused bundle does not set
            // paymentRequired.
            NativeTransport.updateBundle(active(bundle) ? bundle.toString() : "{}");
        } catch (Exception ignored) {
            paymentRequired = true;
            NativeTransport.updateBundle("{}");
        }
    }

    /**
     * A pending registration is enough; otherwise the stored bundle must pass active, and any
     * error means no.
     */
    public static boolean permits(Context context) {
        if (updateRequired) return false;
        try {
            if (Registration.root(context) != null) return true;
            return active(new JSONObject(TunnelStore.read(context)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stricter than permits: paidUntil must lie in the future, so a subscription kept alive only
     * by trialUntil or expiresAt does not qualify.
     */
    static boolean permitsReserve(Context context) {
        if (updateRequired) return false;
        try {
            JSONObject root = new JSONObject(TunnelStore.read(context));
            return active(root)
                    && root.getJSONObject("subscription").optLong("paidUntil") > System.currentTimeMillis();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Accepts only https t.me links with one non-empty path segment and start=renew; anything
     * else, including no stored bundle, gives "".
     */
    public static String renewalBotUrl(Context context) {
        try {
            Uri value = Uri.parse(new JSONObject(TunnelStore.read(context)).optString("renewalUrl"));
            if ("https".equals(value.getScheme()) && "t.me".equals(value.getHost())
                    && value.getPathSegments().size() == 1
                    && !value.getPathSegments().get(0).isEmpty()
                    && "renew".equals(value.getQueryParameter("start")))
                return value.toString();
        } catch (Exception ignored) {}
        return "";
    }

    public static String renewalUrl(Context context) {
        String value = renewalBotUrl(context);
        return value.isEmpty() ? "https://client.example/account" : value;
    }

    /**
     * The key is passed on only for a positive id and when it matches "MG-" plus 43 URL-safe
     * characters; errors are swallowed.
     */
    public static void saveWalletKey(Context context, long id) {
        if (id <= 0) return;
        try {
            String raw = TunnelStore.read(context);
            String key = raw == null ? "" : new JSONObject(raw).optString("licenseKey");
            if (key.matches("MG-[A-Za-z0-9_-]{43}")) WalletApi.saveKey(context, id, key);
        } catch (Exception ignored) {}
    }

    static void failed(int status) {
        // Only these four statuses lock the client; others, such as 500, change nothing.
        if (status != 401 && status != 402 && status != 403 && status != 409) return;
        paymentRequired = true;
        label = "Подписка закончилась. Продли её в боте MostGram, чтобы снова открыть чаты.";
        NativeTransport.updateBundle("{}");
    }

}

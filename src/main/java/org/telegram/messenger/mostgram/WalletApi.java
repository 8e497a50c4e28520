/*
 * Calls a remote HTTPS wallet API, authenticated by a key stored per account id. key() looks up
 * the per-account entry first and otherwise moves a "licenseKey" from the general store record
 * into it. amount(), usdt() and rubles() convert between decimal text and integer minor units.
 * request() limits which operations may be called, sends the key and id as headers, and turns
 * error replies into KeyRequired or IOException carrying the server's message.
 */
package org.telegram.messenger.mostgram;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Прямой вызов HTTPS-кошелька MostGram с локальным лицензионным ключом. */
public final class WalletApi {
    /**
     * "MG-" followed by exactly 43 letters, digits, underscores or hyphens.
     */
    private static final String KEY_PATTERN = "MG-[A-Za-z0-9_-]{43}";

    /**
     * A subclass of IOException, so callers can catch it separately and ask for a key instead of
     * reporting a generic failure.
     */
    public static final class KeyRequired extends IOException {
        public KeyRequired(String message) { super(message); }
    }

    /**
     * Never returns null: a non-positive id or no valid key gives "". Bad JSON in the general
     * record throws instead.
     */
    public static String key(Context context, long telegramId) throws Exception {
        if (telegramId <= 0) return "";
        String value = TunnelStore.read(context, "mostgram-wallet-key-" + telegramId);
        if (value != null && (value = value.trim()).matches(KEY_PATTERN))
            return value;
        String text = TunnelStore.read(context);
        value = text == null ? "" : new JSONObject(text).optString("licenseKey").trim();
        if (value.matches(KEY_PATTERN)) {
            // Copying the key here means the next call finds it through the per-account lookup
            // above.
            saveKey(context, telegramId, value);
            return value;
        }
        return "";
    }

    /**
     * The value is trimmed before it is checked. Reading it back after the write turns a save that
     * did not persist into an exception.
     */
    public static void saveKey(Context context, long telegramId, String value) throws Exception {
        value = value == null ? "" : value.trim();
        if (telegramId <= 0)
            throw new IOException("Telegram-профиль ещё загружается. Подожди и повтори.");
        if (!value.matches(KEY_PATTERN))
            throw new IOException("Введи личный ключ из кабинета MostGram.");
        String account = "mostgram-wallet-key-" + telegramId;
        TunnelStore.save(context, account, value);
        if (!value.equals(TunnelStore.read(context, account)))
            throw new IOException("Не удалось сохранить ключ. Проверь хранилище устройства и повтори.");
    }

    /**
     * Spaces are removed and a comma is accepted as the decimal point, and max is in whole units.
     * With decimals 6, "1 234,5" becomes 1234500000. "0,0000001" throws ArithmeticException,
     * because UNNECESSARY rejects extra fractional digits, and text that is not numeric throws
     * NumberFormatException.
     */
    public static long amount(String value, int decimals, long max) throws Exception {
        BigDecimal n = new BigDecimal(value.trim().replace(" ", "").replace(',', '.'));
        if (n.signum() <= 0 || n.compareTo(BigDecimal.valueOf(max)) > 0)
            throw new IOException("Проверь сумму");
        return n.movePointRight(decimals).setScale(0, RoundingMode.UNNECESSARY).longValueExact();
    }

    /**
     * Takes millionths: 1500000 gives "1,5 USDT" and 2000000 gives "2 USDT".
     */
    public static String usdt(long value) {
        return BigDecimal.valueOf(value, 6).stripTrailingZeros().toPlainString().replace('.', ',') + " USDT";
    }

    /**
     * Takes hundredths and always shows two decimals, so 12345 gives "123,45 ₽".
     */
    public static String rubles(long value) {
        return BigDecimal.valueOf(value, 2).toPlainString().replace('.', ',') + " ₽";
    }

    public static JSONObject request(Context context, long telegramId, String path, JSONObject body) throws Exception {
        if (telegramId <= 0)
            throw new KeyRequired("Сначала войди в Telegram.");
        // Only fixed operation names are allowed, plus a status query whose id is limited to
        // URL-style characters, so callers cannot reach other endpoints under the base path.
        if (!path.matches("(?:wallet|invoice|transfer|sbp/check|sbp/pay|sbp/status\\?id=[A-Za-z0-9_%.-]+)"))
            throw new IOException("Неизвестная операция");
        String key = key(context, telegramId);
        if (key.isEmpty())
            throw new KeyRequired("Введи ключ MostGram для текущего Telegram-аккаунта.");
        HttpsURLConnection c = (HttpsURLConnection) new URL(System.getProperty("mostgram.wallet", "https://wallet.example") + "/api/billing/native/" + path).openConnection();
        try {
            c.setConnectTimeout(10_000);
            c.setReadTimeout(25_000);
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setRequestProperty("Authorization", "Bearer " + key);
            c.setRequestProperty("X-MostGram-Telegram-Id", Long.toString(telegramId));
            c.setRequestProperty("Accept", "application/json");
            // With a null body the connection keeps its default GET method.
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Error replies are read from the error stream. A reply with no stream at all becomes
            // an IOException.
            try (InputStream in = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream()) {
                if (in == null) throw new IOException("Нет ответа сервера");
                byte[] data = new byte[4096];
                for (int r; (r = in.read(data)) != -1;) {
                    buffer.write(data, 0, r);
                    // Reading stops with an error once the body passes 2 MiB.
                    if (buffer.size() > 2 * 1024 * 1024)
                        throw new IOException("Ответ слишком большой");
                }
            }
            // The body is parsed before the status is checked, so an error reply that is not JSON
            // throws JSONException rather than the messages below.
            JSONObject result = new JSONObject(buffer.toString("UTF-8"));
            if (code < 200 || code >= 300) {
                // A 401 or an ACCOUNT_KEY_MISMATCH code asks for the key again. Other failures use
                // the server's "error" text, or a message that includes the status code.
                if ("ACCOUNT_KEY_MISMATCH".equals(result.optString("code")) || code == 401)
                    throw new KeyRequired("Введи ключ именно этого Telegram-аккаунта.");
                throw new IOException(result.optString("error", "Сервер временно недоступен (" + code + ")"));
            }
            return result;
        } finally {
            c.disconnect();
        }
    }
}

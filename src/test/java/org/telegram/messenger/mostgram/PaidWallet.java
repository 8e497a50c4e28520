/*
 * Answers wallet requests for one key and Telegram id from in-memory state, and passes every other
 * key or id to WalletBillingServer. Each route changes the balance or the lists directly. Invoices
 * are priced at a fixed rate plus 2%. Transfers take from the balance once per idempotency key.
 * SBP payments move from quoted, through pay, to processing, and then to succeeded on the next
 * status request. One counter numbers invoices, transfers and payments, and wallet() builds the
 * snapshot that several routes return.
 */
package org.telegram.messenger.mostgram;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.host.WalletBillingServer;

/**
 * The wallet billing stand-in switched to paid, for tests only: one account whose key is paid
 * up, with its balance, invoices, transfers and SBP payments kept in memory.
 */
final class PaidWallet extends WalletBillingServer {
    /**
     * Fixed rate: 9000 kopecks buy one USDT, that is 1 000 000 micros.
     */
    static final long RATE_KOPECKS_PER_USDT = 9000;

    private final String paidKey;
    private final long account;
    /**
     * Package-private, so tests can set and read the balance; every charge is taken from it.
     */
    long balanceMicros;
    final JSONArray transfers = new JSONArray();
    final JSONArray invoices = new JSONArray();
    final JSONArray ledger = new JSONArray();
    /**
     * Payments by id, in creation order, which is also the order wallet() lists them in.
     */
    private final Map<String, JSONObject> payments = new LinkedHashMap<>();
    /**
     * Transfers by idempotency key, so a repeated request is not charged again.
     */
    private final Map<String, JSONObject> sent = new LinkedHashMap<>();
    private int next;

    PaidWallet(String paidKey, long account, long balanceMicros) throws Exception {
        this.paidKey = paidKey;
        this.account = account;
        this.balanceMicros = balanceMicros;
    }

    @Override
    protected synchronized JSONObject answer(String key, long telegramId, String route, JSONObject body) throws Exception {
        if (!paidKey.equals(key) || telegramId != account) return super.answer(key, telegramId, route, body);
        long now = System.currentTimeMillis();
        // The query is stripped for matching; sbp/status still reads its id from the full route.
        switch (route.contains("?") ? route.substring(0, route.indexOf('?')) : route) {
            case "wallet":
                return wallet();
            case "invoice": {
                // Kopecks to micros at the fixed rate: 90 000 × 1 000 000 / 9000 = 10 000 000
                // micros, 10 USDT; integer division drops any remainder.
                long credit = body.getLong("creditKopecks") * 1_000_000 / RATE_KOPECKS_PER_USDT;
                // The amount to pay is the credit plus 2%, 10 200 000 micros in that example, as
                // WalletApi.usdt formats it, without its " USDT" suffix and with a decimal point
                // in place of a comma.
                JSONObject invoice = new JSONObject().put("id", "inv" + ++next).put("status", "pending").put("created", now)
                        .put("credit_micros", credit).put("amount_usdt", WalletApi.usdt(credit * 102 / 100).replace(" USDT", "").replace(',', '.'))
                        .put("wallet", "0x5d3a1f0c9b8e7a6d5c4b3a29180f7e6d5c4b3a29");
                invoices.put(invoice);
                return invoice;
            }
            case "transfer": {
                // A repeated key returns the current wallet and changes nothing.
                if (sent.containsKey(body.getString("idempotencyKey"))) return new JSONObject().put("wallet", wallet());
                long amount = body.getLong("amountMicros");
                // Only an amount above the balance is refused; spending exactly the balance leaves
                // 0.
                if (amount > balanceMicros) throw new Refusal(400, "INSUFFICIENT_FUNDS", "Недостаточно средств");
                balanceMicros -= amount;
                JSONObject transfer = new JSONObject().put("id", "tr" + ++next).put("direction", "out").put("amountMicros", amount)
                        .put("peerName", "ID " + body.getString("recipientTelegramId")).put("created", now);
                transfers.put(transfer);
                sent.put(body.getString("idempotencyKey"), transfer);
                return new JSONObject().put("wallet", wallet());
            }
            case "sbp/check": {
                String sum = Uri.parse(body.getString("qrCode")).getQueryParameter("sum");
                // One to nine digits without a leading zero, so at most 999 999 999 kopecks, which
                // keeps the total below well within a long.
                if (sum == null || !sum.matches("[1-9][0-9]{0,8}")) throw new Refusal(400, "BAD_QR", "QR-код не распознан как оплата СБП");
                long kopecks = Long.parseLong(sum);
                // totalMicros adds 2% and converts at the rate: 9000 kopecks gives 9 000 000 000 ×
                // 102 / 100 / 9000 = 1 020 000 micros.
                JSONObject payment = new JSONObject().put("id", "sbp" + ++next).put("status", "quoted").put("payeeName", "Кофейня")
                        .put("amountKopecks", kopecks).put("rateKopecksPerUsdt", RATE_KOPECKS_PER_USDT)
                        .put("totalMicros", kopecks * 1_000_000 * 102 / 100 / RATE_KOPECKS_PER_USDT).put("created", now);
                payments.put(payment.getString("id"), payment);
                return payment;
            }
            case "sbp/pay": {
                JSONObject payment = payment(body.getString("id"));
                // A payment that is not quoted is returned as it is, so paying twice charges once,
                // and a payment marked insufficient_funds cannot be paid later.
                if (!"quoted".equals(payment.getString("status"))) return payment;
                // Unlike transfer, a short balance becomes a status on the payment rather than a
                // refusal, and nothing is deducted.
                if (payment.getLong("totalMicros") > balanceMicros) return payment.put("status", "insufficient_funds");
                balanceMicros -= payment.getLong("totalMicros");
                return payment.put("status", "processing");
            }
            case "sbp/status":
                // The bank settles a processing payment by the time its status is asked.
                JSONObject payment = payment(Uri.parse(route).getQueryParameter("id"));
                // The first status request after pay turns processing into succeeded; later
                // requests return the payment unchanged.
                return "processing".equals(payment.getString("status")) ? payment.put("status", "succeeded") : payment;
            default:
                throw new Refusal(404, "NOT_FOUND", "Неизвестная операция");
        }
    }

    private JSONObject payment(String id) throws Refusal {
        JSONObject payment = payments.get(id);
        // An unknown id gives a 404 refusal for both sbp/pay and sbp/status.
        if (payment == null) throw new Refusal(404, "NOT_FOUND", "Платёж не найден");
        return payment;
    }

    private JSONObject wallet() throws Exception {
        return new JSONObject().put("balanceMicros", balanceMicros).put("transfers", transfers).put("invoices", invoices)
                .put("payments", new JSONArray(payments.values())).put("ledger", ledger);
    }
}

/*
 * Shows a USDT wallet for the current Telegram account: a balance, a merged history of operations,
 * and actions to top up, transfer and pay by SBP QR code. Every server call goes through request,
 * which runs WalletApi.request on one background thread, posts the outcome back to the main thread
 * and holds the busy flag so only one call is in flight at a time. render rebuilds the balance and
 * history from each "wallet" response. While the screen is visible, refresher reloads every ten
 * seconds, and poller checks the status of an SBP payment that is still processing. onResume and
 * onPause start and stop these timers, and onFragmentDestroy clears alive so that late results are
 * dropped.
 */
package org.telegram.messenger.mostgram;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.CameraScanActivity;

public final class WalletActivity extends BaseFragment {
    /**
     * Compared with the value topUp sends as creditKopecks, so it is in that unit; the error shown
     * below it names 99 ₽, which is also the prompt's default entry.
     */
    private static final long MINIMUM = 9900;

    /**
     * Client user id of the account, fixed at construction; it is sent with every WalletApi call,
     * keys the saved personal key and is refused as a transfer recipient.
     */
    private final long telegramId;
    /**
     * When greater than zero, the transfer dialog is locked to this id and onResume opens that
     * dialog once by itself; zero means no preset recipient.
     */
    private final long recipientId;
    private final String recipientName;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so network calls run strictly one after another; it is shut down in
     * onFragmentDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Ids of received transfers seen at the previous render, kept to announce only the ones that
     * are new.
     */
    private final Set<String> incoming = new HashSet<>();

    private Context appContext;
    private LinearLayout content;
    private TextView balance;
    private LinearLayout actions;
    private LinearLayout history;
    private TextView message;
    /**
     * Latest wallet response, stored by render.
     */
    private JSONObject snapshot;
    /**
     * Cleared on destroy; request, its posted callback and both timers check it before doing
     * anything.
     */
    private boolean alive = true;
    /**
     * True between onResume and onPause; the timers stop rescheduling when it is false.
     */
    private boolean visible;
    /**
     * Set while a request is in flight and read only on the main thread; buttons and request
     * ignore new work while it is set.
     */
    private boolean busy;
    private boolean firstResume = true;
    private boolean mainTab;
    /**
     * False until the first render, so the first load does not announce every existing received
     * transfer as new.
     */
    private boolean loaded;
    /**
     * Id of the SBP payment being polled; while non-null the periodic reload is skipped and a
     * failed status check counts as still pending instead of as an error.
     */
    private String paymentId;

    public WalletActivity(int account, long recipientId, String recipientName) {
        setCurrentAccount(account);
        telegramId = UserConfig.getInstance(account).getClientUserId();
        this.recipientId = recipientId;
        this.recipientName = recipientName;
    }

    /**
     * Must be called before createView: it hides the back button and pads the scroll view for use
     * as a tab. Returns this for chaining.
     */
    public WalletActivity asMainTab() {
        mainTab = true;
        return this;
    }

    public WalletActivity(int account) {
        this(account, 0, null);
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        view.setPadding(0, AndroidUtilities.dp(10), 0, AndroidUtilities.dp(10));
        return view;
    }

    /**
     * Taps are ignored while busy, so a second action cannot start during a running request.
     */
    private void button(LinearLayout parent, String text, Runnable action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(view -> {
            if (!busy) action.run();
        });
        parent.addView(button, new LinearLayout.LayoutParams(-1, -2));
    }

    @Override
    public View createView(Context context) {
        // The application context is used from the executor for WalletApi calls and for the
        // clipboard.
        appContext = context.getApplicationContext();
        actionBar.setTitle("Деньги · MostGram");
        if (!mainTab) actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) finishFragment();
            }
        });
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int p = AndroidUtilities.dp(20);
        content.setPadding(p, p, p, p);
        scroll.addView(content);

        if (mainTab) {
            scroll.setClipToPadding(false);
            // Top padding clears the action bar and status bar, and the bottom keeps 100dp free;
            // the insets listener recomputes both from the real window insets once they are
            // applied.
            scroll.setPadding(0, ActionBar.getCurrentActionBarHeight() + AndroidUtilities.statusBarHeight, 0, AndroidUtilities.dp(100));
            scroll.setOnApplyWindowInsetsListener((v, insets) -> {
                v.setPadding(0, ActionBar.getCurrentActionBarHeight() + insets.getSystemWindowInsetTop(), 0, AndroidUtilities.dp(100) + insets.getSystemWindowInsetBottom());
                return insets;
            });
            scroll.requestApplyInsets();
        }
        // Placeholder until the first successful render.
        balance = label("— USDT", 32);
        content.addView(balance);
        content.addView(label("Баланс Telegram-аккаунта " + telegramId, 14));
        message = label("", 15);
        content.addView(message);

        actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.VERTICAL);
        content.addView(actions);
        button(actions, "Пополнить USDT", this::topUp);
        button(actions, "Перевести", this::transfer);
        button(actions, "Оплатить СБП по QR", this::scan);
        // Pasted text takes the same path as a scanned code, through checkQr.
        button(actions, "Вставить QR СБП", () -> prompt("Ссылка СБП", new String[]{"QR-код или ссылка"}, new String[]{""}, values -> checkQr(values[0])));
        button(actions, "Обновить баланс", () -> reload(true));
        button(actions, "Ключ этого аккаунта", this::askKey);

        content.addView(label("История операций", 22));
        history = new LinearLayout(context);
        history.setOrientation(LinearLayout.VERTICAL);
        content.addView(history);
        fragmentView = scroll;
        return fragmentView;
    }

    /**
     * Runs on the main thread with the parsed response; an exception it throws is shown to the
     * user only when the request was made with alert set.
     */
    private interface Result {
        void done(JSONObject response) throws Exception;
    }

    /**
     * Receives the trimmed field values in dialog order; throwing keeps the dialog open and shows
     * the exception's message on the last field.
     */
    private interface Values {
        void accept(String[] values) throws Exception;
    }

    /**
     * A call made after destroy is silently dropped. A call made while another is busy is dropped
     * too, and with alert set the user is told it was not sent. Callers that must
     * not lose their turn, such as the poller, retry on their own.
     */
    private void request(String action, JSONObject body, Result result, boolean alert) {
        if (!alive) return;
        if (busy) {
            if (alert) show("Операция не выполнена", "Идёт обновление данных. Повтори через несколько секунд.");
            return;
        }
        // Set before the hand-off and cleared only in the posted callback, which gives the
        // one-call-at-a-time rule.
        busy = true;
        message.setText("Загрузка…");
        executor.execute(() -> {
            JSONObject response = null;
            Exception error = null;
            try {
                response = WalletApi.request(appContext, telegramId, action, body);
            } catch (Exception exception) {
                error = exception;
            }
            // Copied into effectively final locals so the main-thread lambda can read them.
            Exception failure = error;
            JSONObject data = response;
            handler.post(() -> {
                // After destroy the result is dropped and busy is left set, so no further request
                // starts.
                if (!alive) return;
                busy = false;
                message.setText("");
                if (failure == null) {
                    try {
                        result.done(data);
                    } catch (Exception exception) {
                        if (alert) error(exception);
                    }
                    return;
                }
                // A failed status check while a payment is still tracked is not shown as an error:
                // the user is told the status is unclear, and poller retries after 3 s if the
                // screen is visible.
                if (!action.startsWith("sbp/status") || paymentId == null) {
                    if (alert) error(failure);
                    return;
                }
                message.setText("Статус оплаты уточняется. Не повторяй платёж.");
                if (visible) handler.postDelayed(poller, 3000);
            });
        });
    }

    /**
     * A missing key opens the key prompt; any other failure shows its message, or a generic hint
     * to check the connection when the message is null.
     */
    private void error(Exception exception) {
        if (exception instanceof WalletApi.KeyRequired) {
            askKey();
        } else {
            show("Не удалось выполнить операцию", exception.getMessage() == null ? "Проверь соединение и повтори." : exception.getMessage());
        }
    }

    /**
     * Does nothing when the fragment has no parent activity.
     */
    private void show(String title, String text) {
        if (getParentActivity() != null) {
            showDialog(new AlertDialog.Builder(getParentActivity()).setTitle(title).setMessage(text).setPositiveButton("OK", null).create());
        }
    }

    /**
     * names and values are parallel arrays. Each field's behaviour follows its hint text: a
     * "Сумма" prefix gives numeric input, "ключ" gives a hidden field with autofill off, and the
     * recipient field is disabled when a recipient is preset.
     */
    private void prompt(String title, String[] names, String[] values, Values confirm) {
        if (getParentActivity() == null) return;
        LinearLayout layout = new LinearLayout(getParentActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int p = AndroidUtilities.dp(20);
        layout.setPadding(p, 0, p, 0);
        EditText[] fields = new EditText[names.length];
        for (int i = 0; i < names.length; i++) {
            EditText field = new EditText(getParentActivity());
            field.setSingleLine(true);
            field.setHint(names[i]);
            field.setText(values[i]);
            if (names[i].startsWith("Сумма")) field.setInputType(8194);
            if (names[i].contains("ключ")) {
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            }
            if (recipientId > 0 && names[i].equals("Telegram ID получателя")) field.setEnabled(false);
            fields[i] = field;
            layout.addView(field);
        }
        AlertDialog dialog = new AlertDialog.Builder(getParentActivity()).setTitle(title).setView(layout).setPositiveButton("Продолжить", null).setNegativeButton("Отмена", null).create();
        // The dialog stays open when the entered values are rejected.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String[] result = new String[fields.length];
            for (int i = 0; i < fields.length; i++) result[i] = fields[i].getText().toString().trim();
            try {
                confirm.accept(result);
                dialog.dismiss();
            } catch (Exception exception) {
                // The error always goes on the last field, whichever value was rejected.
                fields[fields.length - 1].setError(exception.getMessage() == null ? "Проверь введённые данные" : exception.getMessage());
            }
        }));
        showDialog(dialog);
    }

    private void askKey() {
        // Saves the entered key for this account and reloads with alerts on, so a rejected key
        // leads back here through error.
        prompt("Ключ аккаунта " + telegramId, new String[]{"Личный ключ MG-…"}, new String[]{""}, values -> {
            WalletApi.saveKey(appContext, telegramId, values[0]);
            reload(true);
        });
    }

    private void reload(boolean alert) {
        // With alert false, a failed or dropped reload stays silent, as it does for the timer and
        // after track.
        request("wallet", null, this::render, alert);
    }

    /**
     * Turns transfers, payments, paid invoices and SBP refunds into rows of title, detail and
     * created time, then lists them newest first; an empty result shows a placeholder line.
     */
    private void render(JSONObject value) throws Exception {
        snapshot = value;
        balance.setText(WalletApi.usdt(value.optLong("balanceMicros")));
        history.removeAllViews();
        ArrayList<JSONObject> rows = new ArrayList<>();
        JSONArray transfers = value.optJSONArray("transfers");
        Set<String> now = new HashSet<>();
        if (transfers != null) {
            for (int i = 0; i < transfers.length(); i++) {
                JSONObject row = transfers.getJSONObject(i);
                // Received amounts are shown positive and sent ones negated: amountMicros 1500000
                // shows as usdt(1500000) for "in" and usdt(-1500000) otherwise.
                boolean received = "in".equals(row.optString("direction"));
                if (received) {
                    String id = row.optString("id");
                    now.add(id);
                    // Announced only after the first load, and only for ids missing from the
                    // previous render.
                    if (loaded && !incoming.contains(id)) animate("Получено от " + row.optString("peerName") + " · +" + WalletApi.usdt(row.optLong("amountMicros")));
                }
                rows.add(row((received ? "От " : "Перевод: ") + row.optString("peerName"), WalletApi.usdt((received ? 1 : -1) * row.optLong("amountMicros")), row.optLong("created"), null));
            }
        }
        // The set is replaced rather than extended, so it always mirrors the latest list.
        incoming.clear();
        incoming.addAll(now);
        loaded = true;
        JSONArray payments = value.optJSONArray("payments");
        if (payments != null) {
            for (int i = 0; i < payments.length(); i++) {
                JSONObject row = payments.getJSONObject(i);
                String status = row.optString("status");
                // Payments in these statuses are not listed; any other status is shown, with
                // unknown ones labelled by paymentStatus's fallback.
                if (status.equals("insufficient_funds") || status.equals("quoted") || status.equals("pending") || status.equals("created")) continue;
                rows.add(row(row.optString("payeeName", "Оплата СБП"), paymentStatus(status) + " · " + WalletApi.rubles(row.optLong("amountKopecks")) + " · " + WalletApi.usdt(-row.optLong("totalMicros")), row.optLong("created"), row));
            }
        }
        JSONArray invoices = value.optJSONArray("invoices");
        if (invoices != null) {
            for (int i = 0; i < invoices.length(); i++) {
                JSONObject row = invoices.getJSONObject(i);
                // Only paid invoices appear, and their amount is read from the credit_micros key.
                if ("paid".equals(row.optString("status"))) rows.add(row("Пополнение USDT · BEP-20", "+" + WalletApi.usdt(row.optLong("credit_micros")), row.optLong("created"), null));
            }
        }
        JSONArray ledger = value.optJSONArray("ledger");
        if (ledger != null) {
            for (int i = 0; i < ledger.length(); i++) {
                JSONObject row = ledger.getJSONObject(i);
                if ("sbp_refund".equals(row.optString("kind"))) rows.add(row("Возврат СБП", WalletApi.usdt(row.optLong("deltaMicros")), row.optLong("created"), null));
            }
        }
        // Descending by created: rows created at 200 and 100 appear in that order.
        rows.sort((left, right) -> Long.compare(right.optLong("created"), left.optLong("created")));
        if (rows.isEmpty()) history.addView(label("Операций пока нет", 16));
        for (JSONObject row : rows) {
            // created is read as epoch milliseconds by Date and formatted in the device locale.
            TextView item = label(row.optString("title") + "\n" + row.optString("detail") + "\n" + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(row.optLong("created"))), 16);
            history.addView(item);
            JSONObject payment = row.optJSONObject("payment");
            // Only payment rows are tappable; a tap runs track on the stored payment, showing its
            // status or resuming polling.
            if (payment != null) item.setOnClickListener(view -> track(payment));
        }
    }

    private JSONObject row(String title, String detail, long created, JSONObject payment) throws Exception {
        // For non-payment rows payment is null, and org.json's put with a null value removes the
        // key, so optJSONObject later returns null.
        return new JSONObject().put("title", title).put("detail", detail).put("created", created).put("payment", payment);
    }

    private static String paymentStatus(String status) {
        // Any status not matched, including an empty one, falls to "Не подтверждено".
        switch (status) {
            case "succeeded":
                return "Оплачено";
            case "processing":
                return "Обрабатывается";
            case "refunded":
                return "Возврат";
            case "failed":
            case "declined":
                return "Не выполнено";
            default:
                return "Не подтверждено";
        }
    }

    private void animate(String text) {
        message.setText(text);
        // Fades the message in from fully transparent over 350 ms.
        message.setAlpha(0);
        message.animate().alpha(1).setDuration(350).start();
    }

    private void topUp() {
        prompt("Пополнение: минимум 99 ₽. Курс Finance666 + 2 %", new String[]{"Сумма, ₽"}, new String[]{"99"}, values -> {
            // An amount below MINIMUM throws, which keeps the prompt open with the message on the
            // field.
            long credit = WalletApi.amount(values[0], 2, 100000);
            if (credit < MINIMUM) throw new Exception("Минимум 99 ₽");
            request("invoice", new JSONObject().put("creditKopecks", credit), invoice -> {
                // amount_usdt and wallet are required, since getString throws and error reports
                // it; credit_micros is optional and only displayed.
                String amount = invoice.getString("amount_usdt");
                String wallet = invoice.getString("wallet");
                showDialog(new AlertDialog.Builder(getParentActivity())
                        .setTitle("Пополнение USDT")
                        .setMessage("Отправь ровно " + amount + " USDT\nСеть: BNB Smart Chain (BEP-20)\n\n" + wallet + "\n\nЗачисление: " + WalletApi.usdt(invoice.optLong("credit_micros")) + "\nДругую сеть использовать нельзя.")
                        .setPositiveButton("Копировать адрес", (dialog, which) -> copy(wallet))
                        .setNeutralButton("Копировать сумму", (dialog, which) -> copy(amount))
                        .setNegativeButton("Закрыть", null)
                        .create());
            }, true);
        });
    }

    private void copy(String text) {
        // Puts plain text on the system clipboard.
        ClipboardManager manager = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("MostGram", text));
    }

    private void transfer() {
        // One key per dialog, so a repeated confirmation does not send twice.
        String key = UUID.randomUUID().toString();
        // The recipient comes from the preset id or the first field; once it passes validation, a
        // confirmation dialog sends the transfer only when "Отправить" is tapped.
        prompt(recipientId > 0 ? "Перевод: " + recipientName : "Перевод USDT · получатель должен запустить @examplepaybot", new String[]{"Telegram ID получателя", "Сумма, USDT"}, new String[]{recipientId > 0 ? Long.toString(recipientId) : "", ""}, values -> {
            String recipient = recipientId > 0 ? Long.toString(recipientId) : values[0];
            // The id must be 1 to 16 digits with no leading zero and must differ from the own id,
            // so "0123" and the user's own id are rejected.
            if (!recipient.matches("[1-9][0-9]{0,15}") || recipient.equals(Long.toString(telegramId))) throw new Exception("Проверь Telegram ID");
            long amount = WalletApi.amount(values[1], 6, 1000000);
            // The same idempotencyKey is sent for every confirmation from this dialog.
            JSONObject payload = new JSONObject().put("recipientTelegramId", recipient).put("amountMicros", amount).put("idempotencyKey", key);
            showDialog(new AlertDialog.Builder(getParentActivity())
                    .setTitle("Подтвердить перевод")
                    .setMessage(WalletApi.usdt(amount) + " → " + recipient + "\nС баланса аккаунта " + telegramId)
                    .setPositiveButton("Отправить", (dialog, which) -> request("transfer", payload, result -> {
                        // The server's updated wallet is rendered at once instead of waiting for
                        // the next refresh.
                        render(result.getJSONObject("wallet"));
                        animate("Отправлено: " + WalletApi.usdt(amount));
                    }, true))
                    .setNegativeButton("Отмена", null)
                    .create());
        });
    }

    private void scan() {
        CameraScanActivity.showAsSheet(this, true, 1, new CameraScanActivity.CameraScanActivityDelegate() {
            @Override
            public void didFindQr(String link) {
                // A scanned code takes the same path as a pasted one.
                checkQr(link);
            }

            @Override
            public String getSubtitleText() {
                return "QR-код оплаты СБП";
            }
        });
    }

    private void checkQr(String qr) {
        // The try covers JSON building; failures of the call itself arrive through request's
        // alert.
        try {
            request("sbp/check", new JSONObject().put("qrCode", qr), payment -> {
                String details = payment.optString("payeeName", "Получатель по QR")
                        + "\nСумма: " + WalletApi.rubles(payment.optLong("amountKopecks"))
                        + "\nКурс: 1 USDT ≈ " + WalletApi.rubles(payment.optLong("rateKopecksPerUsdt"))
                        + "\nСпишется: " + WalletApi.usdt(payment.optLong("totalMicros"))
                        + "\nВключает комиссию Finance666 и наценку 2 %. Проверь получателя.";
                // Only the checked payment's id is sent to sbp/pay, and the result goes to track.
                JSONObject confirm = new JSONObject().put("id", payment.getString("id"));
                showDialog(new AlertDialog.Builder(getParentActivity())
                        .setTitle("Оплата СБП")
                        .setMessage(details)
                        .setPositiveButton("Оплатить", (dialog, which) -> request("sbp/pay", confirm, this::track, true))
                        .setNegativeButton("Отмена", null)
                        .create());
            }, true);
        } catch (Exception exception) {
            error(exception);
        }
    }

    private void track(JSONObject payment) {
        String status = payment.optString("status");
        // Cleared first, so any status other than processing ends polling.
        paymentId = null;
        if ("processing".equals(status)) {
            paymentId = payment.optString("id");
            message.setText("Платёж обрабатывается. Это ещё не подтверждение оплаты.");
            // First status check 2 s later; poller calls back into track, which reschedules for as
            // long as the payment stays processing.
            handler.postDelayed(poller, 2000);
            return;
        }
        show(paymentStatus(status), payment.optString("payeeName") + "\n" + WalletApi.rubles(payment.optLong("amountKopecks")));
        // A final status is shown in a dialog and the history reloads silently.
        reload(false);
    }

    // Polls the status of a payment that is still being processed.
    private final Runnable poller = new Runnable() {
        @Override
        public void run() {
            if (!alive || !visible || paymentId == null) return;
            // Reschedules itself instead of calling request, which would drop the check while
            // another call runs.
            if (busy) {
                handler.postDelayed(this, 2000);
                return;
            }
            // The id is captured, so a response for a payment that is no longer tracked is
            // ignored.
            String id = paymentId;
            request("sbp/status?id=" + Uri.encode(id), null, payment -> {
                if (id.equals(paymentId)) track(payment);
            }, true);
        }
    };

    /**
     * Reloads every 10 s while visible; while a payment is polled it skips the reload but keeps
     * its timer, leaving busy free for the status checks.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            if (!alive || !visible) return;
            if (paymentId == null) reload(false);
            handler.postDelayed(this, 10000);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        // Removed before posting, so repeated resumes never stack two refresh loops.
        handler.removeCallbacks(refresher);
        handler.post(refresher);
        // Resumes polling that onPause stopped, because paymentId outlives the pause.
        if (paymentId != null) handler.post(poller);
        // The preset-recipient dialog opens once, 400 ms after the first resume.
        if (firstResume && recipientId > 0) handler.postDelayed(this::transfer, 400);
        firstResume = false;
    }

    @Override
    public void onPause() {
        visible = false;
        handler.removeCallbacks(refresher);
        // Both timers stop; paymentId is kept so the next resume can continue polling.
        handler.removeCallbacks(poller);
        super.onPause();
    }

    @Override
    public void onFragmentDestroy() {
        alive = false;
        // Drops every pending post, including a delayed transfer dialog; results posted later are
        // dropped by the alive check.
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        super.onFragmentDestroy();
    }
}

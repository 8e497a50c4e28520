/*
 * Gates entry to LaunchActivity behind a license key and a running tunnel service, with the whole
 * screen built in code. Pressing activate checks the key's format, then a worker thread enrolls
 * the key, requests bootstrap state, applies it and saves it through TunnelStore. On success, or
 * on resume when a saved state exists and no payment is flagged, the screen starts
 * MostGramTunnelService and polls its static ready flag every 100 ms on the main thread. When the
 * flag is set, LaunchActivity starts with any forwarded intent. The flags fetching, polling,
 * resumed and active keep the worker, the poll loop and the lifecycle callbacks from overlapping.
 */
package org.telegram.messenger.mostgram;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONObject;
import org.telegram.ui.LaunchActivity;

public final class BootstrapActivity extends Activity {
    /**
     * Bound to the main looper, so worker results and poll ticks touch views on the UI thread;
     * onDestroy clears all its queued callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView message;
    private EditText key;
    private Button activate;
    /**
     * Intent passed in the "mostgram_pending" extra; launch copies it and retargets it to
     * LaunchActivity, so its action, data and extras carry through.
     */
    private Intent pending;
    private boolean resumed;
    private boolean polling;
    private boolean fetching;
    private boolean initialAttempt;
    private volatile boolean active;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        active = true;
        pending = getIntent().getParcelableExtra("mostgram_pending");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // Converts 24 dp to pixels, e.g. density 2.0 gives 48 px of padding on each side.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFF071313);
        TextView title = new TextView(this);
        title.setText("MostGram");
        title.setTextColor(0xFF60E8D4);
        title.setTextSize(30);
        root.addView(title);
        message = new TextView(this);
        message.setTextColor(0xFFD8F3EE);
        message.setTextSize(16);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, pad, 0, pad);
        root.addView(message);
        TextView label = new TextView(this);
        label.setText("Личный ключ доступа");
        label.setTextColor(0xFFFFFFFF);
        root.addView(label);
        key = new EditText(this);
        key.setId(View.generateViewId());
        key.setSingleLine(true);
        key.setTextColor(0xFFFFFFFF);
        key.setHintTextColor(0xFF8FB6AE);
        key.setHint("MG-…");
        // The password variation masks the key, and autofill is turned off for this field.
        key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        key.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        label.setLabelFor(key.getId());
        root.addView(key);
        activate = new Button(this);
        activate.setText("Активировать / проверить подписку");
        root.addView(activate);
        Button buy = new Button(this);
        buy.setText("Получить ключ или оплатить · 99 ₽ / месяц");
        root.addView(buy);
        buy.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://account-portal.example/account"))));
        activate.setOnClickListener(v -> downloadConfig());
        Button disable = new Button(this);
        disable.setText("Отменить автоплатёж");
        root.addView(disable);
        disable.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://account-portal.example/account#autopay"))));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(root);
        setContentView(scroll);
        try {
            // Prefills the key from the saved state. Any read or JSON failure is swallowed and
            // leaves the field empty.
            String saved = TunnelStore.read(this);
            if (saved != null) key.setText(new org.json.JSONObject(saved).optString("licenseKey", ""));
        } catch (Exception ignored) {}
        message.setText("7 дней пробного доступа · один ключ для 5 устройств.\nПолучи ключ в личном кабинете через Telegram.");
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        begin();
    }

    @Override protected void onPause() {
        resumed = false;
        super.onPause();
    }

    private void downloadConfig() {
        // Blocks a second submit while a check is running or after the activity is destroyed.
        if (fetching || !active) return;
        String value = key.getText().toString().trim();
        // The trimmed key must be the literal prefix followed by exactly 43 characters from
        // letters, digits, underscore and hyphen; anything else stops here without a network call.
        if (!value.matches("MG-[A-Za-z0-9_-]{43}")) {
            message.setText("Введи личный ключ из кабинета MostGram.");
            return;
        }
        fetching = true;
        // Clearing polling makes any queued poll tick return at once, and it lets connect start a
        // fresh loop after success.
        polling = false;
        activate.setEnabled(false);
        message.setText("Проверяем ключ и подписку…");
        new Thread(() -> {
            boolean ok = false;
            String error = null;
            try {
                JSONObject registration = Subscription.enrollment(this, new org.json.JSONObject().put("licenseKey", value));
                JSONObject state = Subscription.request("/api/android/bootstrap", registration);
                // Puts the key back into the state, so the saved JSON can prefill the field next
                // time.
                state.put("licenseKey", value);
                // An inactive state becomes an IOException carrying the server's "error" text, or
                // a default hint if there is none.
                if (!Subscription.active(state)) throw new IOException(state.optString("error", "Проверь ключ или продли подписку."));
                Subscription.apply(this, state);
                TunnelStore.save(this, state.toString());
                ok = true;
            } catch (Exception exception) {
                // Exceptions without a message get a generic connection hint instead of showing
                // null.
                error = exception.getMessage() == null ? "Нет связи с сервером. Повтори проверку." : exception.getMessage();
            }
            boolean activated = ok;
            String finalError = error;
            handler.post(() -> {
                // Reset before the active check, so the flag is cleared even when the screen is
                // already gone.
                fetching = false;
                if (!active) return;
                activate.setEnabled(true);
                if (activated) {
                    // Cleared so that poll does not stop on its first tick because of a stale
                    // payment flag.
                    Subscription.paymentRequired = false;
                    connect();
                } else message.setText(finalError);
            });
        }, "MostGram-LicenseSetup").start();
    }

    private void begin() {
        // With the "mostgram_edit_key" extra set, the screen stays open for editing and never
        // auto-connects or launches.
        if (!active || !resumed || fetching || polling || getIntent().getBooleanExtra("mostgram_edit_key", false)) return;
        if (MostGramTunnelService.ready) {
            launch();
            return;
        }
        try {
            // Auto-connects only when a saved state exists and no payment is flagged; otherwise
            // the screen waits for input.
            if (TunnelStore.read(this) != null && !Subscription.paymentRequired) {
                connect();
                return;
            }
        } catch (Exception exception) {
            message.setText("Введи личный ключ доступа.");
        }
    }

    private void connect() {
        if (!active || polling) return;
        // Starts the tunnel as a foreground service before polling its static status.
        startForegroundService(new Intent(this, MostGramTunnelService.class));
        polling = true;
        poll();
    }

    private void launch() {
        Intent next;
        if (pending == null) next = new Intent(this, LaunchActivity.class);
        else next = new Intent(pending).setClass(this, LaunchActivity.class);
        // CLEAR_TOP reuses an existing LaunchActivity in the task, and finish removes this screen
        // from the back stack.
        next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(next);
        finish();
    }

    private void poll() {
        if (!active || !polling) return;
        // Shows either the subscription label with a renewal hint or the service's live status
        // text.
        message.setText(Subscription.paymentRequired ? Subscription.label() + "\nОткрой личный кабинет для продления." : MostGramTunnelService.status);
        if (Subscription.paymentRequired) {
            polling = false;
            return;
        }
        if (MostGramTunnelService.ready) {
            // Launches only while resumed; when paused it rechecks every 100 ms until onResume.
            if (resumed) launch();
            else handler.postDelayed(this::poll, 100);
            return;
        }
        handler.postDelayed(this::poll, 100);
    }

    @Override public void onDestroy() {
        // Cleared first so that any callback already running sees it, then all queued ticks and
        // posted worker results are dropped.
        active = false;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

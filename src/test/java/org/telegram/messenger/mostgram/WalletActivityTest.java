/*
 * Runs the wallet screen inside LaunchActivity against a WalletBillingServer reached through the
 * mostgram.wallet property. Each test saves a key for account 0's user and opens the wallet. Then
 * it waits with waitUntil, which keeps draining the main looper until the screen's network work
 * shows its result. Views are found by how their text starts, so the assertions follow the
 * screen's labels and number formats, with a comma as the decimal mark. The tests cover an unpaid
 * key, balance and history with a too-small top-up, a scanned payment code from check to paid, and
 * a transfer confirmed during a refresh.
 */
package org.telegram.messenger.mostgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.host.CameraStandIn;
import org.telegram.host.KeyStoreStandIn;
import org.telegram.host.WalletBillingServer;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.CameraScanActivity;
import org.telegram.ui.LaunchActivity;

/** The MostGram wallet screen against the wallet billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalletActivityTest {
    /**
     * "MG-" plus 43 characters, the shape WalletApi.saveKey accepts, whereas "MG-short" is refused
     * in WalletApiTest.
     */
    private static final String KEY = "MG-" + "k".repeat(43);
    private WalletBillingServer server;
    private LaunchActivity activity;
    private long account;

    @Before
    public void start() throws Exception {
        KeyStoreStandIn.install();
        // The user ID of account slot 0; the key is saved under it, and the key prompt's title
        // names it.
        account = UserConfig.getInstance(0).getClientUserId();
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        WalletApi.saveKey(activity, account, KEY);
    }

    @After
    public void stop() {
        // server is only set in open, so every test must call open, or close here fails on null.
        System.clearProperty("mostgram.wallet");
        server.close();
    }

    /** Opens the wallet of account 0 against server and waits for its first load. */
    private WalletActivity open(WalletBillingServer server) {
        // Kept in the field so stop can close it after the test.
        this.server = server;
        System.setProperty("mostgram.wallet", server.url());
        WalletActivity wallet = new WalletActivity(0);
        activity.presentFragment(wallet);
        // The first load is over once no text view starts with the loading label.
        waitUntil(() -> find(wallet.getFragmentView(), "Загрузка…") == null);
        return wallet;
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Polls every 10 ms for up to 20 seconds, draining the main looper before each check so
        // posted UI work has run. An interrupt or a timeout fails the test with AssertionError.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** The first text view under root whose text starts with text. */
    private static TextView find(View root, String text) {
        // Depth-first, in child order, matching on the start of the text, so "—" finds the balance
        // view reading "— USDT".
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void anUnpaidKeyIsAskedForAgain() throws Exception {
        // A server built with no arguments does not accept the key. The refresh then asks for the
        // key in a prompt titled with the account, and the balance shows a dash.
        WalletActivity wallet = open(new WalletBillingServer());
        find(wallet.getFragmentView(), "Обновить баланс").performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ключ аккаунта " + account, shadowOf(prompt).getTitle().toString());
        assertEquals("— USDT", find(wallet.getFragmentView(), "—").getText().toString());
    }

    @Test
    public void aPaidWalletShowsBalanceAndHistoryAndRefusesASmallTopUp() throws Exception {
        // 12_500_000 micros shows as 12,5 USDT. The incoming 2_000_000 transfer shows as 2 USDT
        // after the peer's name, and the paid invoice crediting 10_500_000 shows as +10,5 USDT.
        PaidWallet paid = new PaidWallet(KEY, account, 12_500_000);
        paid.transfers.put(new JSONObject().put("id", "t1").put("direction", "in").put("peerName", "Алиса")
                .put("amountMicros", 2_000_000).put("created", 1_700_000_000_000L));
        paid.invoices.put(new JSONObject().put("id", "i1").put("status", "paid").put("credit_micros", 10_500_000)
                .put("created", 1_690_000_000_000L));
        WalletActivity wallet = open(paid);
        View screen = wallet.getFragmentView();
        assertNotNull(find(screen, "12,5 USDT"));
        assertNotNull(find(screen, "От Алиса\n2 USDT"));
        assertNotNull(find(screen, "Пополнение USDT · BEP-20\n+10,5 USDT"));

        find(screen, "Пополнить USDT").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The amount field is the first child of the dialog's view.
        EditText amount = (EditText) ((ViewGroup) shadowOf(prompt).getView()).getChildAt(0);
        amount.setText("50");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 50 rubles is under the 99 ₽ minimum. The error sits on the field, the dialog stays open,
        // no invoice is added and no reload starts.
        assertEquals("Минимум 99 ₽", amount.getError().toString());
        assertTrue(prompt.isShowing());
        assertEquals(1, paid.invoices.length());
        assertNull(find(screen, "Загрузка…"));
    }

    @Test
    public void aScannedSbpCodeIsCheckedAndPaid() throws Exception {
        // Starting balance 20_000_000 micros, that is 20 USDT.
        PaidWallet paid = new PaidWallet(KEY, account, 20_000_000);
        WalletActivity wallet = open(paid);
        find(wallet.getFragmentView(), "Оплатить СБП по QR").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click pushes the camera scan screen on top of the wallet.
        assertTrue(LaunchActivity.getLastFragment() instanceof CameraScanActivity);
        // The code carries sum=15000, shown as 150,00 ₽, so the sum is in hundredths. At 90,00 ₽
        // per USDT, 150 / 90 ≈ 1.67 is shown as 1,7 USDT to be charged.
        assertTrue(CameraStandIn.show("https://qr.nspk.ru/AD10001?type=02&sum=15000&cur=RUB"));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // After the scan, the wallet is back on top with the check dialog.
        assertEquals(wallet, LaunchActivity.getLastFragment());
        AlertDialog check = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(check).getMessage().toString().startsWith("Кофейня\nСумма: 150,00 ₽\nКурс: 1 USDT ≈ 90,00 ₽\nСпишется: 1,7 USDT"));
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> find(wallet.getFragmentView(), "Платёж обрабатывается") != null);
        // The status is asked two seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The status answer replaces the check dialog, so the wait is for any other dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() != check);
        assertEquals("Оплачено", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // 20_000_000 − 1_700_000 = 18_300_000, the 1,7 USDT from the check.
        assertEquals(18_300_000, paid.balanceMicros);
    }

    @Test
    public void aTransferConfirmedDuringARefreshIsRefusedAloud() throws Exception {
        PaidWallet paid = new PaidWallet(KEY, account, 5_000_000);
        WalletActivity wallet = open(paid);
        View screen = wallet.getFragmentView();
        find(screen, "Перевести").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup fields = (ViewGroup) shadowOf(prompt).getView();
        ((EditText) fields.getChildAt(0)).setText("777");
        ((EditText) fields.getChildAt(1)).setText("1");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The server holds the refresh until the confirmation has been handled.
        synchronized (paid) {
            find(screen, "Обновить баланс").performClick();
            // The confirmation is pressed while the refresh request is still open.
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Confirming during the refresh ends in the failure dialog instead of a transfer.
        assertEquals("Операция не выполнена", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // Once the monitor is released, the refresh can finish and the loading label goes away.
        waitUntil(() -> find(screen, "Загрузка…") == null);
        // No transfer reached the server.
        assertEquals(0, paid.transfers.length());
    }
}

/*
 * Checks how WalletApi turns typed amounts into minor units and formats them back, and how it
 * finds and stores the wallet key for an account through TunnelStore.
 */
package org.telegram.messenger.mostgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.host.KeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class WalletApiTest {
    static final String KEY = "MG-" + "a".repeat(43);

    @Test
    public void amountsAreMinorUnitsAndFormatBack() throws Exception {
        // amount(text, digits, max) drops spaces and reads a comma as the decimal mark. With 6
        // digits, " 1 234,5" gives 1234.5 × 10^6 = 1234500000; with 2 digits, "99" gives 9900.
        assertEquals(1234500000L, WalletApi.amount(" 1 234,5", 6, 1000000));
        assertEquals(9900L, WalletApi.amount("99", 2, 100000));
        // Too many decimals raise ArithmeticException. Zero, or 100000,01 above the max of 100000,
        // raise IOException, and non-digits raise NumberFormatException.
        assertThrows(ArithmeticException.class, () -> WalletApi.amount("0,0000001", 6, 1000000));
        assertThrows(IOException.class, () -> WalletApi.amount("0", 2, 100000));
        assertThrows(IOException.class, () -> WalletApi.amount("100000,01", 2, 100000));
        assertThrows(NumberFormatException.class, () -> WalletApi.amount("сто", 2, 100000));
        // usdt divides micros by 10^6 and drops trailing zeros, keeping the sign. rubles always
        // shows two decimals from kopecks.
        assertEquals("1,5 USDT", WalletApi.usdt(1500000));
        assertEquals("-2 USDT", WalletApi.usdt(-2000000));
        assertEquals("123,45 ₽", WalletApi.rubles(12345));
        assertEquals("99,00 ₽", WalletApi.rubles(9900));
    }

    @Test
    public void theKeyIsTheAccountsOwnElseTheLicenceKeyMovedToIt() throws Exception {
        KeyStoreStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        // With nothing stored anywhere, the key is an empty string.
        assertEquals("", WalletApi.key(context, 5));
        // The licence key is saved with spaces around it. Account 0 still gets nothing, while
        // account 5 gets it trimmed, and it is then stored under mostgram-wallet-key-5.
        TunnelStore.save(context, new JSONObject().put("licenseKey", " " + KEY + " ").toString());
        assertEquals("", WalletApi.key(context, 0));
        assertEquals(KEY, WalletApi.key(context, 5));
        assertEquals(KEY, TunnelStore.read(context, "mostgram-wallet-key-5"));
        String own = "MG-" + "b".repeat(43);
        WalletApi.saveKey(context, 6, own);
        assertEquals(own, WalletApi.key(context, 6));
        // A malformed key is refused with IOException, and the saved key for account 6 stays.
        assertThrows(IOException.class, () -> WalletApi.saveKey(context, 6, "MG-short"));
        assertEquals(own, WalletApi.key(context, 6));
    }
}

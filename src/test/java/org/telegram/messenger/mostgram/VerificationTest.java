/*
 * Checks that Verification.refresh loads the list of verified IDs from a VerificationRegistry
 * server on its own thread, calls back on the main looper, and stores the raw list in the
 * mostgram_verification preferences. has() then answers only for the IDs that were accepted. A
 * second refresh with an oversized list must leave the earlier list in place.
 */
package org.telegram.messenger.mostgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.host.VerificationRegistry;

@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    private static void refreshFrom(VerificationRegistry registry) throws Exception {
        // The mostgram.registry property tells Verification where to fetch, here the server's
        // /api/verification path.
        System.setProperty("mostgram.registry", registry.url() + "/api/verification");
        // A one-element array lets the lambda set a flag. The callback must have run even for the
        // refused list in the second refresh.
        boolean[] changed = new boolean[1];
        Verification.refresh(() -> changed[0] = true);
        // Waits up to 20 seconds for the MostGram-verification thread, then drains the main looper
        // so the posted callback runs.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("MostGram-verification")) thread.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changed[0]);
    }

    @Test
    public void theVerifiedListParsesCapsAndPersists() throws Exception {
        // Saved so the finally block can put back whatever address was set before the test.
        String registryAddress = System.getProperty("mostgram.registry");
        // Strings and numbers are mixed in one list. "42" and 7 are found, "0123" does not count
        // as 123, and "-5" is not found. The JSON is still stored exactly as served.
        try (VerificationRegistry registry = new VerificationRegistry(List.of("42", 7, "0123", "-5", "12345678901234567"))) {
            refreshFrom(registry);
        }
        assertTrue(Verification.has(42));
        assertTrue(Verification.has(7));
        assertFalse(Verification.has(123));
        assertFalse(Verification.has(-5));
        assertEquals("[\"42\",7,\"0123\",\"-5\",\"12345678901234567\"]", RuntimeEnvironment.getApplication()
                .getSharedPreferences("mostgram_verification", Context.MODE_PRIVATE).getString("ids", null));
        // A list past 1000 entries is refused and the known one stays.
        List<Long> many = new ArrayList<>();
        // IDs 101 to 1101 make 1001 entries, one past the 1000 limit, so 101 stays unknown while
        // 42 is kept.
        for (long id = 1; id <= 1001; id++) many.add(id + 100);
        try (VerificationRegistry registry = new VerificationRegistry(many)) {
            refreshFrom(registry);
        } finally {
            System.setProperty("mostgram.registry", registryAddress);
        }
        assertTrue(Verification.has(42));
        assertFalse(Verification.has(101));
    }
}

/*
 * Checks that TunnelStore keeps its text encrypted under the preference file mostgram-tunnel, key
 * data, and reads it back unchanged. It also checks that a stored value with one flipped bit is
 * rejected with AEADBadTagException instead of being returned.
 */
package org.telegram.messenger.mostgram;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.host.KeyStoreStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class TunnelStoreTest {

    @Test
    public void roundTripsAndRejectsAlteredData() throws Exception {
        KeyStoreStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        TunnelStore.save(context, "{\"licenseKey\":\"x\"}");
        assertEquals("{\"licenseKey\":\"x\"}", TunnelStore.read(context));
        SharedPreferences preferences = context.getSharedPreferences("mostgram-tunnel", Context.MODE_PRIVATE);
        // The stored string must differ from the plain JSON, so the text is not kept as written.
        assertNotEquals("{\"licenseKey\":\"x\"}", preferences.getString("data", ""));
        byte[] data = Base64.decode(preferences.getString("data", ""), Base64.NO_WRAP);
        // The value is Base64 without line breaks. Flipping the low bit of its first byte and
        // writing it back with commit, which saves synchronously, is enough to make the next read
        // fail.
        data[0] ^= 1;
        preferences.edit().putString("data", Base64.encodeToString(data, Base64.NO_WRAP)).commit();
        try {
            TunnelStore.read(context);
            fail("altered data was accepted");
        } catch (javax.crypto.AEADBadTagException expected) {
        }
    }
}

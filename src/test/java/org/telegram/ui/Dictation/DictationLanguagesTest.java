package org.telegram.ui.Dictation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ServerStandIn;
import org.telegram.tgnet.TLRPC;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DictationLanguagesTest {

    /**
     * The peer's languages come from the server stand-in in canonical form with a region, and the
     * answer is kept: asking again sends nothing, so a changed server list isn't seen.
     */
    @Test
    public void serverLanguagesAreFetchedOnceAndCached() throws Exception {
        // Boris from the seed, as the client knows him
        TLRPC.User user = new TLRPC.TL_user();
        user.id = 1002;
        user.access_hash = 7002;
        MessagesController.getInstance(0).putUser(user, false);
        long peer = 1002;
        DictationLanguages.request(0, peer);
        List<String> expected = Arrays.asList("en-US", "de-DE", "es-ES", "pt-BR", "uk-UA");
        for (long end = System.currentTimeMillis() + 10000; DictationLanguages.collectForFile(peer).isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, DictationLanguages.collectForFile(peer));

        ServerStandIn.getInstance().seed.put("transcription_langs", new JSONArray().put("fr"));
        DictationLanguages.request(0, peer);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, DictationLanguages.collect(RuntimeEnvironment.getApplication(), 0, peer));
        assertEquals("pt-BR", DictationLanguages.match(DictationLanguages.collectForFile(peer), "pt_PT"));
    }
}

/*
 * Checks the string and long set config entries against JSON arrays: apply writes through a
 * SharedPreferences editor and returns true only when the set's contents change, load reads the
 * stored set back, and applyAbsent acts by the entry's AbsentPolicy. Each editor is committed
 * before a fresh instance loads, because load reads the preferences, which an uncommitted edit
 * does not reach.
 */
package org.telegram.utils.server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.tgnet.TLRPC;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ConfigSetTest {

    /**
     * Builds a TL JSON array where each String becomes a TL_jsonString and anything else must be a
     * Number, stored as a TL_jsonNumber with its double value.
     */
    private static TLRPC.TL_jsonArray array(Object... values) {
        TLRPC.TL_jsonArray array = new TLRPC.TL_jsonArray();
        for (Object value : values) {
            if (value instanceof String) {
                TLRPC.TL_jsonString string = new TLRPC.TL_jsonString();
                string.value = (String) value;
                array.value.add(string);
            } else {
                TLRPC.TL_jsonNumber number = new TLRPC.TL_jsonNumber();
                number.value = ((Number) value).doubleValue();
                array.value.add(number);
            }
        }
        return array;
    }

    @Test
    public void setsSaveOnlyWhenTheyChangeAndLoadBack() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
        ConfigStringSetImpl strings = new ConfigStringSetImpl("hosts", Collections.singleton("a"), AbsentPolicy.RESET_TO_DEFAULT);
        SharedPreferences.Editor editor = prefs.edit();
        // The 1 is not a string, so the set keeps only b and c, which differs from the default a.
        assertTrue(strings.apply(editor, array("b", 1, "c")));
        editor.commit();
        assertEquals(new HashSet<>(Arrays.asList("b", "c")), strings.get());
        // The same strings in another order write nothing.
        assertFalse(strings.apply(prefs.edit(), array("c", "b")));

        ConfigStringSetImpl reloaded = new ConfigStringSetImpl("hosts", Collections.singleton("a"), AbsentPolicy.RESET_TO_DEFAULT);
        reloaded.load(prefs);
        assertEquals(strings.get(), reloaded.get());
        editor = prefs.edit();
        // RESET_TO_DEFAULT puts the default back and reports a change; the load after the commit
        // shows it was written.
        assertTrue(reloaded.applyAbsent(editor));
        editor.commit();
        assertEquals(Collections.singleton("a"), reloaded.get());
        reloaded.load(prefs);
        assertEquals(Collections.singleton("a"), reloaded.get());

        // Longs come as integral numbers or decimal strings; the rest is dropped.
        ConfigLongSetImpl ids = new ConfigLongSetImpl("ids", Collections.emptySet(), AbsentPolicy.KEEP_LAST);
        editor = prefs.edit();
        // 12.0 is integral and kept as 12, 12.5 is dropped and x does not parse; 9007199254740993
        // is above 2^53, past which a double cannot hold every integer, so it arrives as a string.
        assertTrue(ids.apply(editor, array(12.0, 12.5, "9007199254740993", "x")));
        editor.commit();
        assertEquals(new HashSet<>(Arrays.asList(12L, 9007199254740993L)), ids.get());
        assertFalse(ids.apply(prefs.edit(), array("12", 9007199254740993L + "")));
        // KEEP_LAST leaves the stored ids as they are and writes nothing.
        assertFalse(ids.applyAbsent(prefs.edit()));
        ConfigLongSetImpl idsReloaded = new ConfigLongSetImpl("ids", Collections.emptySet(), AbsentPolicy.KEEP_LAST);
        idsReloaded.load(prefs);
        assertEquals(ids.get(), idsReloaded.get());
    }
}

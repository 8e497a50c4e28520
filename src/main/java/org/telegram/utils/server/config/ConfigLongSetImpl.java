/*
 * Keeps one server-config entry whose value is a set of long ids, held in memory as an immutable
 * set and persisted to SharedPreferences under storageKey(). apply turns a server JSON array into
 * the set and writes it through the editor only when the contents changed. applyAbsent falls back
 * to the default when the server omits the key, and load rebuilds the set from the stored strings.
 * Every path replaces value with a new unmodifiable set, so readers of get never see a partly
 * built one.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

/** Stored as a {@code StringSet} of decimal strings. */
final class ConfigLongSetImpl extends ConfigEntry implements ConfigLongSet {

    private final Set<Long> defaultValue;
    private final AbsentPolicy absentPolicy;
    private volatile Set<Long> value;

    ConfigLongSetImpl(String key, Set<Long> defaultValue, AbsentPolicy absentPolicy) {
        super(key);
        // The default is copied before wrapping, so later changes to the caller's set do not reach
        // it, and it serves as the value until load or apply runs.
        this.defaultValue = Collections.unmodifiableSet(new HashSet<>(defaultValue));
        this.absentPolicy = absentPolicy;
        this.value = this.defaultValue;
    }

    @Override
    public Set<Long> get() {
        return value;
    }

    @Override
    boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue serverValue) {
        // Anything but an array is ignored and leaves both memory and storage untouched.
        if (!(serverValue instanceof TLRPC.TL_jsonArray)) return false;
        TLRPC.TL_jsonArray array = (TLRPC.TL_jsonArray) serverValue;
        Set<Long> parsed = new HashSet<>();
        for (int i = 0, n = array.value.size(); i < n; i++) {
            TLRPC.JSONValue element = array.value.get(i);
            if (element instanceof TLRPC.TL_jsonNumber) {
                double number = ((TLRPC.TL_jsonNumber) element).value;
                // Only integral numbers below 2^63 in magnitude are kept: 12.0 becomes 12, while
                // 12.5, NaN and the infinities fail one of the two tests and are dropped.
                if (number == Math.rint(number) && Math.abs(number) < Long.MAX_VALUE) parsed.add((long) number);
            } else if (element instanceof TLRPC.TL_jsonString) {
                // Strings that are not decimal longs come back as null from parse and are skipped,
                // as are elements of any other JSON type.
                Long id = parse(((TLRPC.TL_jsonString) element).value);
                if (id != null) parsed.add(id);
            }
        }
        // Set equality compares contents, so resending the same ids in another order writes
        // nothing and returns false, while an empty array still replaces a non-empty set.
        if (parsed.equals(value)) return false;
        value = Collections.unmodifiableSet(parsed);
        Set<String> strings = new HashSet<>();
        for (long id : parsed) strings.add(Long.toString(id));
        editor.putStringSet(storageKey(), strings);
        return true;
    }

    @Override
    boolean applyAbsent(SharedPreferences.Editor editor) {
        // Only RESET_TO_DEFAULT entries react to a missing key, and removing the stored key makes
        // the next load fall back to defaultValue as well.
        if (absentPolicy != AbsentPolicy.RESET_TO_DEFAULT || value.equals(defaultValue)) return false;
        value = defaultValue;
        editor.remove(storageKey());
        return true;
    }

    @Override
    void load(SharedPreferences prefs) {
        try {
            Set<String> stored = prefs.getStringSet(storageKey(), null);
            if (stored == null) {
                value = defaultValue;
                return;
            }
            Set<Long> parsed = new HashSet<>();
            for (String token : stored) {
                Long id = parse(token);
                if (id != null) parsed.add(id);
            }
            value = Collections.unmodifiableSet(parsed);
        } catch (ClassCastException e) {
            FileLog.e(e);
            value = defaultValue;
        }
    }

    private static Long parse(String token) {
        if (token == null) return null;
        try {
            return Long.parseLong(token);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return key() + '=' + value;
    }
}

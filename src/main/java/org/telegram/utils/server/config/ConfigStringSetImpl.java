/*
 * Keeps one server-config entry whose value is a set of strings. apply collects the string
 * elements of a server JSON array and persists them as a string set only when they differ from the
 * current value. applyAbsent may reset the entry to its default, and load copies the stored set
 * back. value is always an unmodifiable set replaced as a whole, so get can be read from any
 * thread without locking.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

final class ConfigStringSetImpl extends ConfigEntry implements ConfigStringSet {

    private final Set<String> defaultValue;
    private final AbsentPolicy absentPolicy;
    private volatile Set<String> value;

    ConfigStringSetImpl(String key, Set<String> defaultValue, AbsentPolicy absentPolicy) {
        super(key);
        this.defaultValue = Collections.unmodifiableSet(new HashSet<>(defaultValue));
        this.absentPolicy = absentPolicy;
        this.value = this.defaultValue;
    }

    @Override
    public Set<String> get() {
        return value;
    }

    @Override
    boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue serverValue) {
        if (!(serverValue instanceof TLRPC.TL_jsonArray)) return false;
        TLRPC.TL_jsonArray array = (TLRPC.TL_jsonArray) serverValue;
        Set<String> parsed = new HashSet<>();
        for (int i = 0, n = array.value.size(); i < n; i++) {
            TLRPC.JSONValue element = array.value.get(i);
            // Non-string elements and strings with a null value are dropped, so an array holding
            // "a" and the number 1 yields just {"a"}.
            if (element instanceof TLRPC.TL_jsonString && ((TLRPC.TL_jsonString) element).value != null) {
                parsed.add(((TLRPC.TL_jsonString) element).value);
            }
        }
        // Comparing contents means an unchanged list writes nothing and returns false.
        if (parsed.equals(value)) return false;
        value = Collections.unmodifiableSet(parsed);
        // The editor gets its own copy, so the stored set is a separate instance from the one get
        // returns.
        editor.putStringSet(storageKey(), new HashSet<>(parsed));
        return true;
    }

    @Override
    boolean applyAbsent(SharedPreferences.Editor editor) {
        // Only RESET_TO_DEFAULT entries react to a missing key, and removing the key keeps later
        // loads on the default too.
        if (absentPolicy != AbsentPolicy.RESET_TO_DEFAULT || value.equals(defaultValue)) return false;
        value = defaultValue;
        editor.remove(storageKey());
        return true;
    }

    @Override
    void load(SharedPreferences prefs) {
        try {
            Set<String> stored = prefs.getStringSet(storageKey(), null);
            // Copying detaches the value from the instance SharedPreferences returned, and a
            // missing key yields the default.
            value = stored == null ? defaultValue : Collections.unmodifiableSet(new HashSet<>(stored));
        } catch (ClassCastException e) {
            // Reached when the key holds a value of another type, in which case the default is
            // used instead.
            FileLog.e(e);
            value = defaultValue;
        }
    }

    @Override
    public String toString() {
        return key() + '=' + value;
    }
}

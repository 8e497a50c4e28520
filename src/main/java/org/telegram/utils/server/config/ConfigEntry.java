package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import org.telegram.tgnet.TLRPC;

/** One key of the server's app config, kept in memory and in SharedPreferences. */
abstract class ConfigEntry {

    private final String key;

    ConfigEntry(String key) {
        this.key = key;
    }

    String key() {
        return key;
    }

    String storageKey() {
        return "config_" + key;
    }

    /** Takes the server's value; true when it changed and was written to the editor. */
    abstract boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue serverValue);

    /** The server's config no longer names the key; true when that changed the entry. */
    abstract boolean applyAbsent(SharedPreferences.Editor editor);

    abstract void load(SharedPreferences prefs);
}

/*
 * Keeps strings encrypted with an AES-GCM key held in the Android keystore, each name in its own
 * SharedPreferences file with Base64 "iv" and "data" entries. save and read pair by name, and the
 * one-argument forms use the default tunnel file holding the subscription bundle.
 */
package org.telegram.messenger.mostgram;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class TunnelStore {

    /**
     * Generates the key on first use and loads it afterwards; synchronized so two threads cannot
     * both create it under the alias.
     */
    private static synchronized SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("mostgram-tunnel")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("mostgram-tunnel", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
            generator.generateKey();
        }
        return ((KeyStore.SecretKeyEntry) store.getEntry("mostgram-tunnel", null)).getSecretKey();
    }

    public static void save(Context context, String value) throws Exception {
        save(context, "mostgram-tunnel", value);
    }

    public static void save(Context context, String name, String value) throws Exception {
        // No IV is supplied, so the cipher makes a fresh one for every save, which is stored
        // beside the ciphertext.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // Both entries go in one commit so iv and data stay paired; a failed commit throws.
        if (!context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
            .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .putString("data", Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP))
            .commit()) {
            throw new IOException("Не удалось записать защищённое хранилище.");
        }
    }

    public static String read(Context context) throws Exception {
        return read(context, "mostgram-tunnel");
    }

    /**
     * Returns null only when nothing was saved; an empty string saved earlier is still encrypted
     * and comes back as "". The 128-bit tag makes doFinal throw on altered data or a mismatched
     * iv.
     */
    public static String read(Context context, String name) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        String value = preferences.getString("data", null);
        if (value == null) return null;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(preferences.getString("iv", ""), Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), "UTF-8");
    }
}

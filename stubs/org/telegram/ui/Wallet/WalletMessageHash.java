/*
 * STAND-IN for the TON engine's message hash (the hash of a normalized external message cell),
 * over this stand-in's message form (see WalletEngine2): the SHA-256 of the signed message, the
 * same hash the TON network stand-in reports as msg_hash.
 */
package org.telegram.ui.Wallet;

import android.util.Base64;

import org.telegram.messenger.Utilities;

import java.security.MessageDigest;

public class WalletMessageHash {

    /** The message's hash in hex, or null when dataNormal is no message. */
    public static String normalized(String dataNormal) {
        try {
            return Utilities.bytesToHex(MessageDigest.getInstance("SHA-256").digest(Base64.decode(dataNormal, Base64.NO_WRAP))).toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }
}

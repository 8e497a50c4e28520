/*
 * Shared helpers: a SecureRandom, two dispatch queues, lenient number parsing, hex conversion,
 * clamping, and small callback interfaces that let callers pass lambdas of zero to five arguments,
 * with or without a return value.
 */
package org.telegram.messenger;

import java.security.SecureRandom;

public class Utilities {

    public static final SecureRandom random = new SecureRandom();
    /** The queue updates are processed on, off the UI thread. */
    public static final DispatchQueue stageQueue = new DispatchQueue("stageQueue");
    public static volatile DispatchQueue globalQueue = new DispatchQueue("globalQueue");

    /** The number the text starts with (after a leading minus), or 0. */
    public static Long parseLong(String value) {
        if (value == null) {
            return 0L;
        }
        // A lone "-" leaves end at 1, so Long.parseLong("-") throws and 0 comes back; "-12ab"
        // stops at 3 and parses "-12". Digits beyond the long range also throw and give 0.
        int end = value.startsWith("-") ? 1 : 0;
        while (end < value.length() && Character.isDigit(value.charAt(end))) {
            end++;
        }
        try {
            return Long.parseLong(value.substring(0, end));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public interface Callback<T> {
        void run(T arg);
    }

    public interface Callback2<T, T2> {
        void run(T arg, T2 arg2);
    }

    public interface Callback3<T, T2, T3> {
        void run(T arg, T2 arg2, T3 arg3);
    }

    public interface Callback0Return<ReturnType> {
        ReturnType run();
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two digits per byte, high nibble first; masking after the shift drops the sign bits
            // of a negative byte, so (byte) 0xA5 gives "a5", then "A5".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString().toUpperCase();
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // An odd-length string drops its last character, and a non-hex pair throws
        // NumberFormatException. Pairs parse to 0..255, which the byte cast wraps into -128..127.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public interface CallbackReturn<Arg, ReturnType> {
        ReturnType run(Arg arg);
    }

    public interface Callback5<T, T2, T3, T4, T5> {
        void run(T arg, T2 arg2, T3 arg3, T4 arg4, T5 arg5);
    }

    public interface Callback5Return<T, T2, T3, T4, T5, R> {
        R run(T arg, T2 arg2, T3 arg3, T4 arg4, T5 arg5);
    }

    /** The value kept between min and max; the bounds come in the order (value, max, min). */
    public static float clamp(float value, float maxValue, float minValue) {
        // min caps at maxValue first, then max lifts to minValue, so clamp(5, 3, 0) gives 3. If
        // minValue exceeds maxValue, the result is always minValue.
        return Math.max(Math.min(value, maxValue), minValue);
    }

    public static int clamp(int value, int maxValue, int minValue) {
        return Math.max(Math.min(value, maxValue), minValue);
    }

    public static float clamp01(float value) {
        return clamp(value, 1f, 0f);
    }
}

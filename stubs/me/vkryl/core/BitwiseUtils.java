/*
 * Stand-in for the me.vkryl.core library (not served by any registry here): the called members only.
 */
package me.vkryl.core;

public final class BitwiseUtils {
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }
}

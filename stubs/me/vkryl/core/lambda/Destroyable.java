/*
 * Stand-in for the me.vkryl.core library (not served by any registry here): the called members only.
 */
package me.vkryl.core.lambda;

public interface Destroyable {
    void performDestroy();
}

/*
 * Callback with no arguments, one of the listeners sendRequestSync accepts.
 */
package org.telegram.tgnet;

public interface QuickAckDelegate {
    void run();
}

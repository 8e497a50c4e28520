/*
 * Like RequestDelegate, plus the delivery time in local epoch milliseconds.
 */
package org.telegram.tgnet;

public interface RequestDelegateTimestamp {
    void run(TLObject response, TLRPC.TL_error error, long responseTime);
}

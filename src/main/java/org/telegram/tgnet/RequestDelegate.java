/*
 * Receives a request's result: either a response or an error, the other null.
 */
package org.telegram.tgnet;

public interface RequestDelegate {
    void run(TLObject response, TLRPC.TL_error error);
}

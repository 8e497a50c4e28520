package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLRPC;

public class TL_update {

    /** A wallet transfer was accepted by the network; msg_hash names its message. */
    public static class TL_updateSentWalletTransaction extends TLRPC.Update {
        public String msg_hash;
    }
}

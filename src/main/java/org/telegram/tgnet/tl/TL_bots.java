package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;

public class TL_bots {

    /** A bot's profile page as a widget: the compressed HTML and its data. */
    public static class TL_botProfileWidget extends TLObject {
        public byte[] payload;
        public boolean can_query;
        public boolean background_query;
        public String chat_data;
        public String public_data;
        public long public_data_hash;
    }
}

package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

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

    /** A query of a bot's profile widget to the bot. */
    public static class getProfileWidgetQueryAnswer extends TLMethod<TLRPC.TL_messages_botWidgetQueryAnswer> {
        public TLRPC.InputUser bot;
        public TLRPC.WidgetQueryType query_type;
        public byte[] data;
    }

    /** The public data of a bot's profile widget, unless it still has the given hash. */
    public static class getProfileWidgetPublicData extends TLMethod<TLRPC.messages_WidgetPublicData> {
        public TLRPC.InputUser bot;
        public long hash;
    }
}

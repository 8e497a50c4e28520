package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/** The group call TL types: the live stream's channels and the call's invite link. */
public class TL_phone {

    /** One channel of a group call's live stream and the end of its newest part. */
    public static class TL_groupCallStreamChannel extends TLObject {
        public int channel;
        public int scale;
        public long last_timestamp_ms;
    }

    public static class groupCallStreamChannels extends TLObject {
        public ArrayList<TL_groupCallStreamChannel> channels = new ArrayList<>();
    }

    public static class getGroupCallStreamChannels extends TLMethod<groupCallStreamChannels> {
        public TLRPC.InputGroupCall call;
    }

    public static class exportedGroupCallInvite extends TLObject {
        public String link;
    }

    public static class exportGroupCallInvite extends TLMethod<exportedGroupCallInvite> {
        public TLRPC.InputGroupCall call;
    }
}

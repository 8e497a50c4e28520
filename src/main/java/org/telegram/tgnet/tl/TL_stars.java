package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

public class TL_stars {

    /** An amount of stars, or of TON in nanotons. */
    public static class StarsAmount extends TLObject {
        public long amount;
        public int nanos;
    }

    public static abstract class StarGift extends TLObject {
        public long id;
        public String title;
    }

    /** A unique gift; as a wallet collectible it is addressed by its slug. */
    public static class TL_starGiftUnique extends StarGift {
        public String slug;
        public int num;
        /** The centre colour of the gift's backdrop. */
        public int backdrop_color;
    }

    public static abstract class StarsTransactionPeer extends TLObject {
    }

    /** Fragment, where revenue is withdrawn to. */
    public static class TL_starsTransactionPeerFragment extends StarsTransactionPeer {
    }

    /** One entry of a stars (or TON) history; an outgoing amount is negative. */
    public static class StarsTransaction extends TLObject {
        public String id;
        public StarsTransactionPeer peer;
        public StarsAmount amount;
        public int date;
        public boolean pending;
        public boolean failed;
    }

    /** A page of the stars (or TON) balance's history. */
    public static class StarsStatus extends TLObject {
        public StarsAmount balance;
        public ArrayList<StarsTransaction> history = new ArrayList<>();
        public String next_offset;
        public ArrayList<TLRPC.Chat> chats = new ArrayList<>();
        public ArrayList<TLRPC.User> users = new ArrayList<>();
    }

    public static class TL_payments_getStarsTransactions extends TLMethod<StarsStatus> {
        public boolean ton;
        public TLRPC.InputPeer peer;
        public String offset;
        public int limit;
    }
}

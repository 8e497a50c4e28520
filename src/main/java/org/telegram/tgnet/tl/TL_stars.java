package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;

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
}

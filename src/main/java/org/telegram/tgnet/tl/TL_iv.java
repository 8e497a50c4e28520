package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;

import java.util.ArrayList;

/** Instant-view page blocks, as a message's rich content is laid out from them. */
public class TL_iv {

    /** A message's content as a list of page blocks. */
    public static class RichMessage extends TLObject {
        public ArrayList<PageBlock> blocks = new ArrayList<>();
    }

    public static abstract class PageBlock extends TLObject {
    }

    /** An embedded page part; a bot widget carries its address in url ("tg-widget:..."). */
    public static class pageBlockEmbed extends PageBlock {
        public String url;
        public String html;
        public PageCaption caption;
    }

    public static class PageCaption extends TLObject {
        public RichText text;
        public RichText credit;
    }

    public static abstract class RichText extends TLObject {
    }

    public static class textEmpty extends RichText {
    }
}

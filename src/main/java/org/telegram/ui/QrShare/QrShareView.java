package org.telegram.ui.QrShare;

import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;

import java.util.ArrayList;

/** The QR share screen as its requests (QrShareServer) see it: what they show and the picks they read. */
interface QrShareView {
    void setTimerOnly(boolean timerOnly);

    void setTemporaryLink(boolean temporary);

    /** While set, a theme shows without animation. */
    void setInstantTheme(boolean instant);

    void setThemeEditable(boolean editable);

    /** Whose gifts the theme picker offers. */
    void setGiftsOwner(long dialogId);

    /** Stars a message to the user costs; 0 hides the free link choice. */
    void setFeeStars(long stars);

    /** Unix time the shown link stops working. */
    void setLinkExpires(int expires);

    void restoreFreeMode(boolean animated);

    void setFreeLink(String url);

    void setLinks(String url, String caption, boolean animated);

    /** Free mode is off again; error tells why, or is null. */
    void cancelFree(String error);

    void showError(String error);

    void applyThemeGift(TL_stars.TL_starGiftUnique gift);

    void applyThemeEmojiBackdrop(boolean hasBackdrop, long backdropId, ArrayList<TLRPC.Reaction> emojis);

    void applyThemeDefault();

    TL_stars.TL_starGiftUnique getThemeGift();

    ArrayList<TLRPC.Reaction> getPickedEmoji();

    /** The picked backdrop's index in Backdrops.IDS, or -1. */
    int getThemeBackdropIndex();

    boolean isDefaultBackdrop(int index);

    long getThemeGiftSavedId();
}

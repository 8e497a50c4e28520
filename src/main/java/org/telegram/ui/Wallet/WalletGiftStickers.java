/*
 * Stores, per account in the main settings, which unique gifts sit on the card as a set of slugs
 * and which single gift colours it. It draws the chosen gifts as labelled circles near the card's
 * lower right corner. sync fills the owned list from the collectibles and prunes choices only once
 * the whole list has loaded. toggle and toggleColor write the choice, then ask the Host to bring
 * the card into view. The card's tint comes from the colour gift's backdrop hue and saturation.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ItemOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The gifts the user put on the wallet's card, drawn as round stickers along its lower edge, and
 * the gift whose colour the card wears. Both choices are kept per account.
 */
public class WalletGiftStickers extends View {

    public interface Host {
        void bringCard();

        void showCardFor(long idleMs);

        boolean isCardShown();

        void onDragFinished();

        void cancelChildTouches();
    }

    private static final String KEY_ON_CARD = "wallet_card_gifts";
    private static final String KEY_COLOR = "wallet_card_color";

    private final BaseFragment fragment;
    private final WalletCardComponent card;
    private final Host host;
    private final int currentAccount;
    private final ArrayList<TL_wallet.nftItem> owned = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused buffers for the window positions of the card and of this view in onDraw.
     */
    private final int[] cardLocation = new int[2], location = new int[2];
    /**
     * Animated from 0 to 1 by wakeHint and scales the sticker radius. It rests at 1.
     */
    private float hint = 1f;

    public WalletGiftStickers(BaseFragment fragment, WalletCardComponent card, Host host) {
        super(fragment.getContext());
        this.fragment = fragment;
        this.card = card;
        this.host = host;
        this.currentAccount = fragment.getCurrentAccount();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(AndroidUtilities.bold());
        textPaint.setTextSize(dp(11));
    }

    private static SharedPreferences settings(int account) {
        return MessagesController.getMainSettings(account);
    }

    private static String slug(TL_wallet.nftItem nft) {
        // Only unique gifts have a slug. Every other gift counts as absent and cannot be placed or
        // used for colour.
        return nft != null && nft.gift instanceof TL_stars.TL_starGiftUnique ? ((TL_stars.TL_starGiftUnique) nft.gift).slug : null;
    }

    /** The colour of the gift's backdrop. */
    static int color(TL_wallet.nftItem nft) {
        // The backdrop is forced opaque. A missing or non-unique gift falls back to mid grey.
        return nft != null && nft.gift instanceof TL_stars.TL_starGiftUnique ? ((TL_stars.TL_starGiftUnique) nft.gift).backdrop_color | 0xFF000000 : 0xFF808080;
    }

    private static float[] tones(TL_wallet.nftItem nft) {
        if (nft == null) {
            return null;
        }
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color(nft), hsl);
        // Lightness is dropped, so cardTone keeps each card colour's own lightness and takes only
        // the gift's hue and saturation.
        return new float[]{hsl[0], hsl[1]};
    }

    /** Whether the card wears the colour of the gift with this slug. */
    public static boolean isCardBgGift(int account, String slug) {
        return slug != null && slug.equals(settings(account).getString(KEY_COLOR, null));
    }

    private Set<String> onCard() {
        // A copy is returned, because the set that SharedPreferences hands out must not be
        // modified. Callers edit the copy and write it back.
        return new HashSet<>(settings(currentAccount).getStringSet(KEY_ON_CARD, new HashSet<>()));
    }

    /**
     * Searches only owned gifts. A colour gift not yet loaded gives null, and the card stays plain
     * until it appears.
     */
    private TL_wallet.nftItem colorGift() {
        for (TL_wallet.nftItem nft : owned) {
            if (isColorApplied(nft)) {
                return nft;
            }
        }
        return null;
    }

    public boolean isOnCard(TL_wallet.nftItem nft) {
        String slug = slug(nft);
        return slug != null && onCard().contains(slug);
    }

    public boolean isColorApplied(TL_wallet.nftItem nft) {
        return isCardBgGift(currentAccount, slug(nft));
    }

    public void toggle(TL_wallet.nftItem nft) {
        String slug = slug(nft);
        if (slug == null) {
            return;
        }
        Set<String> set = onCard();
        // Flips membership: remove fails when the slug is absent, and then it is added.
        if (!set.remove(slug)) {
            set.add(slug);
        }
        settings(currentAccount).edit().putStringSet(KEY_ON_CARD, set).apply();
        host.bringCard();
        invalidate();
    }

    public void toggleColor(TL_wallet.nftItem nft) {
        String slug = slug(nft);
        if (slug == null) {
            return;
        }
        boolean applied = isColorApplied(nft);
        // A single key holds the colour gift, so choosing one replaces any earlier choice. Putting
        // null clears it.
        settings(currentAccount).edit().putString(KEY_COLOR, applied ? null : slug).apply();
        card.setStickerStyle(applied ? null : tones(nft));
        host.bringCard();
    }

    /** Keeps the choices to gifts the wallet still owns, once all of them are known. */
    public void sync(GramWallet.CollectiblesList list) {
        owned.clear();
        for (TL_wallet.nftItem nft : list.collectibles) {
            if (slug(nft) != null) {
                owned.add(nft);
            }
        }
        // Pruning waits for the last page, so gifts that are not fetched yet do not lose their
        // place on the card or their colour.
        if (list.isLoaded() && list.isEndReached()) {
            HashSet<String> slugs = new HashSet<>();
            for (TL_wallet.nftItem nft : owned) {
                slugs.add(slug(nft));
            }
            Set<String> set = onCard();
            if (set.retainAll(slugs)) {
                settings(currentAccount).edit().putStringSet(KEY_ON_CARD, set).apply();
            }
            String color = settings(currentAccount).getString(KEY_COLOR, null);
            if (color != null && !slugs.contains(color)) {
                settings(currentAccount).edit().remove(KEY_COLOR).apply();
            }
        }
        // Runs on every sync, including partial ones, so the tint appears as soon as the colour
        // gift is in owned.
        card.setStickerStyle(tones(colorGift()));
        invalidate();
    }

    /** The gift's options: put it on the card or take it off, use its colour or reset it. */
    public void showMenu(WalletGiftCell cell) {
        TL_wallet.nftItem nft = cell.getNft();
        ItemOptions.makeOptions(fragment, cell)
                .add(R.drawable.wallet_transfer, LocaleController.getString(isOnCard(nft) ? R.string.WalletRemoveFromCard : R.string.WalletPutOnCard), () -> toggle(nft))
                .add(R.drawable.wallet_globe, LocaleController.getString(isColorApplied(nft) ? R.string.WalletResetCardColor : R.string.WalletApplyCardColor), () -> toggleColor(nft))
                .show();
    }

    /** Stickers are placed from the menu, not dragged: the screen's touches are its own. */
    public boolean touch(MotionEvent event) {
        return false;
    }

    public boolean isInteracting() {
        return false;
    }

    /** Pulses the stickers once, to remind that they are there. */
    public void wakeHint() {
        // This animator changes no view property. Only its update listener drives hint, from 0
        // back to 1 over 400 ms.
        animate().cancel();
        hint = 0f;
        animate().setDuration(400).setUpdateListener(a -> {
            hint = a.getAnimatedFraction();
            invalidate();
        }).start();
    }

    public void dispose() {
        animate().cancel();
        // Cancelling stops update callbacks that would keep invalidating the view.
        owned.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while the card is hidden, fully transparent or not yet laid out.
        if (card.getVisibility() != VISIBLE || card.getAlpha() <= 0 || card.getWidth() == 0) {
            return;
        }
        card.getLocationInWindow(cardLocation);
        getLocationInWindow(location);
        float r = dp(14) * (.8f + .2f * hint);
        // Window coordinates are made relative to this view. The first sticker sits 60dp left of
        // the card's scaled right edge and 38dp above its bottom.
        float x = cardLocation[0] - location[0] + card.getWidth() * card.getScaleX() - dp(60);
        float y = cardLocation[1] - location[1] + card.getHeight() * card.getScaleY() - dp(38);
        for (TL_wallet.nftItem nft : owned) {
            if (!isOnCard(nft)) {
                continue;
            }
            paint.setColor(color(nft));
            // setAlpha after setColor overrides the backdrop's opaque alpha, so the stickers fade
            // with the card.
            paint.setAlpha((int) (255 * card.getAlpha()));
            canvas.drawCircle(x, y, r, paint);
            // The cast holds because owned keeps only unique gifts. Example: number 12345 reads
            // "#345".
            String label = "#" + ((TL_stars.TL_starGiftUnique) nft.gift).num % 1000;
            // Subtracting half of descent plus ascent centres the text vertically on y.
            canvas.drawText(label, x, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            // Each next sticker moves left by 2.4 radii. That is about 33.6dp at rest, with r =
            // 14dp.
            x -= r * 2.4f;
        }
    }
}

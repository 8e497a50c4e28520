/*
 * Binds a wallet collectible into a list cell and marks it when the gift is on the card or lends
 * the card its colour. The mark is the selected state plus a rounded background in the gift's
 * backdrop colour. The nested factory carries the gift and the shared WalletGiftStickers through a
 * UItem to bindView.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.view.View;

import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

/** A gift among the wallet's collectibles; it shows when the gift is on the card or colours it. */
public class WalletGiftCell extends CollectibleCell {

    private TL_wallet.nftItem nft;

    public WalletGiftCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context, resourcesProvider);
    }

    public TL_wallet.nftItem getNft() {
        return nft;
    }

    public void set(TL_wallet.nftItem nft, WalletGiftStickers stickers) {
        this.nft = nft;
        super.set(nft);
        // A null stickers object leaves the cell unmarked.
        boolean marked = stickers != null && (stickers.isOnCard(nft) || stickers.isColorApplied(nft));
        setSelected(marked);
        // Alpha is reset because cells are reused and may come back with another alpha.
        setAlpha(1f);
        // The mark is the backdrop colour at 25% alpha with 14dp corners; an unmarked cell drops
        // any earlier background.
        setBackground(marked ? Theme.createRoundRectDrawable(org.telegram.messenger.AndroidUtilities.dp(14), Theme.multAlpha(WalletGiftStickers.color(nft), .25f)) : null);
    }

    public static class Factory extends UItem.UItemFactory<WalletGiftCell> {
        static {
            // Runs setup once, when the class is first loaded.
            setup(new Factory());
        }

        public static UItem of(TL_wallet.nftItem nft, WalletGiftStickers stickers) {
            // One span wide. The gift goes in object and the stickers in object2, which bindView
            // casts back.
            UItem item = UItem.ofFactory(Factory.class).setSpanCount(1);
            item.object = nft;
            item.object2 = stickers;
            return item;
        }

        @Override
        public WalletGiftCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new WalletGiftCell(context, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            ((WalletGiftCell) view).set((TL_wallet.nftItem) item.object, (WalletGiftStickers) item.object2);
        }
    }
}

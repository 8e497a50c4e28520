/*
 * Shows one wallet collectible as a grid tile: a square, rounded image area above a bold one-line
 * name. The nested factory registers the tile with the universal list adapter, builds items whose
 * object is the collectible, and binds them by casting that object back, so each item must carry
 * an nftItem. Binding shows a tinted placeholder drawable and the name, while getImage separately
 * turns a collectible's web image into an ImageLocation.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.R;
import org.telegram.messenger.WebFile;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

/** A collectible in the wallet's grid: its picture and name. */
public class CollectibleCell extends LinearLayout {

    private final Theme.ResourcesProvider resourcesProvider;
    private final ImageView imageView;
    private final TextView nameView;

    /** Where the collectible's picture is; null when it has none. */
    public static ImageLocation getImage(TL_wallet.nftItem nft, boolean thumb) {
        // Null for a missing collectible or for one without an image.
        return nft == null || nft.image == null ? null : ImageLocation.getForWebFile(WebFile.createWithWebDocument(nft.image));
    }

    public CollectibleCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        setOrientation(VERTICAL);
        // 4dp on three sides and 8dp below, leaving space under the name.
        setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(8));

        imageView = new ImageView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Passes the width spec as the height too, which keeps the image area square at
                // any column width.
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
            }
        };
        // CENTER keeps the placeholder at its own size in the middle instead of stretching it.
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), AndroidUtilities.dp(12), Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider)));
        addView(imageView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        nameView.setTypeface(AndroidUtilities.bold());
        nameView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        nameView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Long names stay on one line and end in an ellipsis.
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        addView(nameView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 6, 0, 0));
    }

    public void set(TL_wallet.nftItem nft) {
        // Each bind resets the image to the placeholder, tinted with the gray text color so it
        // follows the theme.
        imageView.setImageResource(R.drawable.wallet_nft_placeholder);
        imageView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider), PorterDuff.Mode.SRC_IN));
        // The name also serves as the content description for accessibility; nft must not be null
        // here.
        imageView.setContentDescription(nft.name);
        nameView.setText(nft.name);
    }

    public static class Factory extends UItem.UItemFactory<CollectibleCell> {
        static {
            // Registers the factory once, when the class first loads.
            setup(new Factory());
        }

        /** item.object is the collectible, so a tap can open it. */
        public static UItem of(TL_wallet.nftItem nft) {
            UItem item = UItem.ofFactory(Factory.class);
            item.object = nft;
            return item;
        }

        @Override
        public CollectibleCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new CollectibleCell(context, resourcesProvider);
        }

        /**
         * Expects item.object to be the nftItem set by of(); an object of any other type fails the
         * cast.
         */
        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            ((CollectibleCell) view).set((TL_wallet.nftItem) item.object);
        }
    }
}

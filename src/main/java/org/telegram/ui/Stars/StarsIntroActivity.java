/*
 * Provides a fixed-height list row that shows one stars or TON transaction. A factory lets
 * universal lists create the row and bind it from a UItem whose object is the transaction; the
 * factory registers itself when its class is initialised. Text helpers turn each star emoji in a
 * string into a star or TON image span.
 */
package org.telegram.ui.Stars;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Wallet.GramWallet;

/** The stars and TON balance screens' parts that other screens use: a history row. */
public class StarsIntroActivity {

    /** A row of a stars (TON) history: the other side, when, and the amount (TON in nanotons). */
    public static class StarsTransactionView extends FrameLayout {

        /**
         * The title and date sit at the left; the amount sits at the right.
         */
        private final TextView titleView;
        private final TextView dateView;
        private final TextView amountView;
        private final Theme.ResourcesProvider resourcesProvider;

        public StarsTransactionView(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;
            titleView = text(context, 16, Theme.key_windowBackgroundWhiteBlackText);
            // The 120dp right margin keeps the title and date clear of the right-aligned amount.
            addView(titleView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 18, 10, 120, 0));
            dateView = text(context, 13, Theme.key_windowBackgroundWhiteGrayText);
            addView(dateView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 18, 34, 120, 0));
            amountView = text(context, 16, Theme.key_windowBackgroundWhiteBlackText);
            amountView.setTypeface(AndroidUtilities.bold());
            addView(amountView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 18, 0));
        }

        /**
         * Sizes are applied in dp units; every view is kept to a single line.
         */
        private TextView text(Context context, int sp, int colorKey) {
            TextView view = new TextView(context);
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
            view.setTextColor(Theme.getColor(colorKey, resourcesProvider));
            view.setSingleLine();
            return view;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is fixed at 60dp whatever the content; the width follows the parent's
            // spec.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(60), MeasureSpec.EXACTLY));
        }

        public void set(TL_stars.StarsTransaction transaction) {
            // Only a Fragment peer gets its own title; any other peer shows the unknown label.
            titleView.setText(LocaleController.getString(transaction.peer instanceof TL_stars.TL_starsTransactionPeerFragment ? R.string.StarsTransactionFragment : R.string.StarsTransactionUnknown));
            // A zero date leaves the date line blank.
            dateView.setText(transaction.date != 0 ? LocaleController.formatShortDateTime(transaction.date) : "");
            // A missing amount counts as 0 and is shown with a "+".
            long amount = transaction.amount != null ? transaction.amount.amount : 0;
            // Negative amounts get an en dash and are formatted from their absolute value, so -5
            // and 5 share the same digits and differ only in the sign.
            amountView.setText((amount < 0 ? "\u2013" : "+") + GramWallet.formatGramsWithUnit(Math.abs(amount)));
            // The colour is chosen in priority order: a failed transaction is red, then an
            // outgoing one uses the plain text colour, and incoming or zero amounts are green.
            amountView.setTextColor(Theme.getColor(transaction.failed ? Theme.key_text_RedRegular : amount < 0 ? Theme.key_windowBackgroundWhiteBlackText : Theme.key_color_green, resourcesProvider));
            // Pending transactions are dimmed to 70% alpha.
            setAlpha(transaction.pending ? .7f : 1f);
        }

        public static class Factory extends UItem.UItemFactory<StarsTransactionView> {
            static {
                // Registering here makes the factory known once the class is initialised.
                setup(new Factory());
            }

            /** item.object is the transaction. */
            public static UItem asTransaction(TL_stars.StarsTransaction transaction, boolean withPeer) {
                // The item is tied to this factory class, so lists create and bind it through the
                // methods below.
                UItem item = UItem.ofFactory(Factory.class);
                item.object = transaction;
                return item;
            }

            @Override
            public StarsTransactionView createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
                return new StarsTransactionView(context, resourcesProvider);
            }

            /**
             * item.object must be a StarsTransaction, as asTransaction stores it; any other type
             * fails the cast.
             */
            @Override
            public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
                ((StarsTransactionView) view).set((TL_stars.StarsTransaction) item.object);
            }
        }
    }

    /** Puts a star icon, sized scale of the text, in place of each "⭐️" of the text. */
    public static CharSequence replaceStarsWithPlain(CharSequence text, float scale) {
        // Passes ton as false, so the star icon is used.
        return replaceStarsWithPlain(false, text, scale);
    }

    /** The same with the TON icon in place of each "⭐️" when ton is set. */
    public static CharSequence replaceStarsWithPlain(boolean ton, CharSequence text, float scale) {
        // Building over the input keeps any spans it already carries.
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder(text);
        int index;
        // Each pass finds the first remaining emoji. Because it is then replaced by "*", the loop
        // ends once none are left. The emoji is two chars, the star plus a variation selector, so
        // its length is taken from the literal.
        while ((index = android.text.TextUtils.indexOf(sb, "⭐️")) >= 0) {
            org.telegram.ui.Components.ColoredImageSpan span = new org.telegram.ui.Components.ColoredImageSpan(ton ? R.drawable.mini_gram_16 : R.drawable.star_small_inner);
            span.recolorDrawable = false;
            // The icon is 16dp times scale; a scale of 1.25 gives dp(20).
            span.setSize(AndroidUtilities.dp(16 * scale));
            // The emoji shrinks to one placeholder char, and the span then covers exactly that
            // char.
            sb.replace(index, index + "⭐️".length(), "*");
            sb.setSpan(span, index, index + 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }
}

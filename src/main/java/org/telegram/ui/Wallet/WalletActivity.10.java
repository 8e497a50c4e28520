package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;
import static org.telegram.messenger.LocaleController.getString;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.QrShare.QrCodeLayer;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    private static class WalletSheetGradientDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF rect = new RectF();
        /**
         * Only the two top corners are rounded. The last four values are the bottom corners' x/y
         * radii.
         */
        private final float[] radii = new float[] {
                dp(24), dp(24), dp(24), dp(24),
                0, 0, 0, 0,
        };

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            rect.set(bounds);
            path.reset();
            path.addRoundRect(rect, radii, Path.Direction.CW);
            // The gradient is built in absolute bounds coordinates, so it must be recreated
            // whenever the bounds change. Outside the 0.15–0.53 span, CLAMP holds the end colors.
            paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, new int[]{0xFF088FEE, 0xFF45B8F7}, new float[]{0.15f, 0.53f}, Shader.TileMode.CLAMP));
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Translucent because the rounded corners leave transparent pixels, and setAlpha can
            // lower the opacity further.
            return PixelFormat.TRANSLUCENT;
        }
    }

    private static class WalletQrView extends FrameLayout {
        private final FrameLayout qrCard;
        private final FrameLayout frontFace;
        private final FrameLayout backFace;
        private final TextView copyButton;
        private final TextView showQrButton;
        @Nullable
        private ValueAnimator flipAnimator;
        private boolean showingAddress;
        private boolean flipInProgress;
        private Runnable onCopyAddressListener;

        public WalletQrView(Context context, String address) {
            super(context);

            AddressRingView addressRingView = new AddressRingView(context, address);
            addView(addressRingView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));

            qrCard = new FrameLayout(context);
            qrCard.setBackground(Theme.createRoundRectDrawable(dp(20), Color.WHITE));
            // A large camera distance keeps the Y rotation flat. With the default distance, the
            // card's near edge bulges toward the viewer during the flip.
            qrCard.setCameraDistance(dp(8000));
            addView(qrCard, LayoutHelper.createFrame(212, 244, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 22, 0, 0));

            frontFace = new FrameLayout(context);
            qrCard.addView(frontFace, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

            FrameLayout qrContainer = new FrameLayout(context);
            frontFace.addView(qrContainer, LayoutHelper.createFrame(164, 164, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0));

            QrCodeLayer.Code code = createWalletQrCode(address);
            qrContainer.addView(new WalletQrCodeView(context, code), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

            float logoShare = QrCodeLayer.logoShare(code);
            if (logoShare > 0) {
                if (WalletQrDiamond.isStatic(context)) {
                    ImageView logo = new ImageView(context);
                    logo.setScaleType(ImageView.ScaleType.FIT_XY);
                    logo.setImageResource(R.drawable.mini_gram_72);
                    // The logo is sized as logoShare of the 164dp QR container. For example, a
                    // share of 0.2 gives 33dp. The animated diamond is drawn 1.35 times larger, so
                    // the same share gives 44dp.
                    int size = Math.round(logoShare * 164f);
                    qrContainer.addView(logo, LayoutHelper.createFrame(size, size, Gravity.CENTER));
                } else {
                    int size = Math.round(logoShare * 164f * 1.35f);
                    qrContainer.addView(new WalletQrDiamond(context), LayoutHelper.createFrame(size, size, Gravity.CENTER));
                }
            }

            copyButton = new TextView(context);
            copyButton.setText(getString(R.string.WalletCopyAddress));
            copyButton.setTextColor(0xFF129EEA);
            copyButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            copyButton.setGravity(Gravity.CENTER);
            copyButton.setCompoundDrawablePadding(dp(4));
            copyButton.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
            copyButton.setPadding(dp(10), 0, dp(12), 0);
            copyButton.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(18), 0xFFF0F9FE, 0xFFE2F3FC));
            // mutate() gives this button its own drawable state, so the tint does not spread to
            // other users of the same resource.
            Drawable copy = context.getResources().getDrawable(R.drawable.wallet_copy).mutate();
            copy.setColorFilter(new PorterDuffColorFilter(0xFF129EEA, PorterDuff.Mode.SRC_IN));
            // Explicit bounds are required because setCompoundDrawables, unlike the
            // intrinsic-bounds variant, draws with the drawable's current bounds.
            copy.setBounds(0, 0, dp(14), dp(14));
            copyButton.setCompoundDrawables(copy, null, null, null);
            ScaleStateListAnimator.apply(copyButton);
            frontFace.addView(copyButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 28, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 202, 0, 0));

            backFace = new FrameLayout(context);
            backFace.setVisibility(INVISIBLE);
            // The back face is pre-rotated by 180° so that, once the card itself turns 180°, the
            // two rotations cancel and the address text reads unmirrored.
            backFace.setRotationY(180);
            qrCard.addView(backFace, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

            TextView addressText = new TextView(context);
            addressText.setText(createAddressText(address));
            addressText.setTextColor(Color.BLACK);
            addressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            addressText.setTypeface(getWalletAddressTypeface(context));
            addressText.setGravity(Gravity.CENTER);
            addressText.setIncludeFontPadding(false);
            addressText.setMaxLines(4);
            addressText.setLineSpacing(0, 1);
            backFace.addView(addressText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 112, Gravity.TOP | Gravity.FILL_HORIZONTAL, 8, 32, 8, 0));

            TextView copied = new TextView(context);
            copied.setText(getString(R.string.WalletAddressCopiedShort));
            copied.setTextColor(0xFF129EEA);
            copied.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            copied.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
            copied.setGravity(Gravity.CENTER);
            copied.setCompoundDrawablePadding(dp(3));
            Drawable check = context.getResources().getDrawable(R.drawable.msg_text_check).mutate();
            check.setColorFilter(new PorterDuffColorFilter(0xFF129EEA, PorterDuff.Mode.SRC_IN));
            check.setBounds(0, 0, dp(16), dp(16));
            copied.setCompoundDrawables(check, null, null, null);
            backFace.addView(copied, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 28, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 149, 0, 0));

            showQrButton = new TextView(context);
            showQrButton.setText(getString(R.string.WalletShowMyQR));
            showQrButton.setTextColor(0xFF129EEA);
            showQrButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            showQrButton.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
            showQrButton.setGravity(Gravity.CENTER);
            showQrButton.setPadding(dp(12), 0, dp(12), 0);
            showQrButton.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(18), 0xFFF0F9FE, 0xFFE2F3FC));
            ScaleStateListAnimator.apply(showQrButton);
            backFace.addView(showQrButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 28, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 202, 0, 0));

            View.OnClickListener onCardClickListener = v -> {
                // Copy and flip happen only from the QR side when no flip is running, so repeated
                // taps copy once. The copy callback runs before the flip starts.
                if (showingAddress || flipInProgress) return;
                if (onCopyAddressListener != null) {
                    onCopyAddressListener.run();
                }
                setShowingAddress(true);
            };
            qrContainer.setOnClickListener(onCardClickListener);
            copyButton.setOnClickListener(onCardClickListener);
            showQrButton.setOnClickListener(v -> setShowingAddress(false));
        }

        public void setOnCopyAddressListener(Runnable onCopyAddressListener) {
            this.onCopyAddressListener = onCopyAddressListener;
        }

        private void setShowingAddress(boolean animated) {
            // Requests are dropped while a flip runs. The card never reverses mid-turn, so
            // flipInProgress must be cleared in onAnimationEnd or every later flip is blocked.
            if (showingAddress == animated || flipInProgress) return;
            flipInProgress = true;
            showingAddress = animated;

            // A hardware layer is used only for the length of the flip, so the card is rotated as
            // one cached bitmap instead of being redrawn every frame. onAnimationEnd drops the
            // layer again.
            qrCard.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // The parameter is the side to flip to, not an animation switch: true turns the card
            // to 180° to show the address, false turns it back to 0°. The animation starts from
            // the current rotation.
            flipAnimator = ValueAnimator.ofFloat(qrCard.getRotationY(), animated ? 180 : 0);
            flipAnimator.setDuration(420);
            flipAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
            flipAnimator.addUpdateListener(animation -> {
                float rotation = (float) animation.getAnimatedValue();
                qrCard.setRotationY(rotation);
                // Each face is swapped at the 90° edge-on point. If both faces stayed visible, the
                // mirrored back would show through the front for the second half of the turn.
                boolean backVisible = rotation > 90;
                frontFace.setVisibility(backVisible ? INVISIBLE : VISIBLE);
                backFace.setVisibility(backVisible ? VISIBLE : INVISIBLE);
            });
            flipAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    flipInProgress = false;
                    // onAnimationEnd also runs after a cancel, so the flag and the layer are reset
                    // either way.
                    flipAnimator = null;
                    qrCard.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });
            flipAnimator.start();
        }

        // Groups of four characters, three groups per line, every other group dimmed
        private static CharSequence createAddressText(String address) {
            // Spaces are stripped and the rest is cut into groups of four, each group except the
            // first preceded by a space, or by a newline after every third group. Odd groups get
            // the grey span. For example, 48 characters give 12 groups on 4 lines, which fits
            // setMaxLines(4). Longer addresses are cut off. The last group may be shorter than
            // four, an empty address gives empty text, and a null address throws here.
            address = address.replace(" ", "");
            SpannableStringBuilder text = new SpannableStringBuilder();
            int groupCount = 0;
            for (int i = 0; i < address.length(); i += 4) {
                if (groupCount > 0) {
                    text.append(groupCount % 3 == 0 ? '\n' : ' ');
                }
                int start = text.length();
                text.append(address, i, Math.min(address.length(), i + 4));
                if ((groupCount & 1) != 0) {
                    text.setSpan(new ForegroundColorSpan(0xFF8E8E93), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                groupCount++;
            }
            return text;
        }
    }

    private static class LearnCell extends FrameLayout implements Theme.Colorable {

        private final ImageView icon;
        private final LinearLayout layout;
        private final TextView header, text;

        private final Theme.ResourcesProvider resourcesProvider;

        public LearnCell(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);

            this.resourcesProvider = resourcesProvider;
            setPadding(dp(36), dp(8), dp(36), dp(8));

            icon = new ImageView(context);
            addView(icon, LayoutHelper.createFrame(28, 28, Gravity.TOP | Gravity.LEFT, 0, 2, 0, 0));

            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            addView(layout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL, 42, 0, 0, 0));

            header = new TextView(context);
            header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            header.setTypeface(AndroidUtilities.bold());
            layout.addView(header, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0, 0, 2));

            text = new TextView(context);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            layout.addView(text, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0, 0, 2));

            // Colors are applied once here. Later theme changes go through updateColors for the
            // keys listed in addColorKeys.
            updateColors();
        }

        public void set(int iconResId, CharSequence header, CharSequence text) {
            this.icon.setImageResource(iconResId);
            this.header.setText(header);
            this.text.setText(text);
        }

        @Override
        public void updateColors() {
            icon.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider), PorterDuff.Mode.SRC_IN));
            header.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            text.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
        }

        @Override
        public void addColorKeys(HashSet<Integer> set) {
            set.add(Theme.key_windowBackgroundWhiteBlackText);
            set.add(Theme.key_windowBackgroundWhiteGrayText2);
        }

        public static class Factory extends UItem.UItemFactory<LearnCell> {
            static { setup(new Factory()); }

            @Override
            public LearnCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
                return new LearnCell(context, resourcesProvider);
            }

            @Override
            public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
                ((LearnCell) view).set(item.iconResId, item.text, item.subtext);
            }

            /**
             * The header is stored in item.text and the body in item.subtext, which bindView reads
             * back in the same order.
             */
            public static UItem of(int iconResId, CharSequence header, CharSequence text) {
                UItem item = UItem.ofFactory(Factory.class);
                item.iconResId = iconResId;
                item.text = header;
                item.subtext = text;
                return item;
            }

            @Override
            public boolean isClickable() { return false; }

            @Override
            public boolean isShadow() { return true; }
        }
    }

    private static class ThemedLinkSpan extends ClickableSpan {
        private final int colorKey;
        private final Theme.ResourcesProvider resourcesProvider;
        private final Runnable onClick;

        ThemedLinkSpan(int colorKey, Theme.ResourcesProvider resourcesProvider, Runnable onClick) {
            this.colorKey = colorKey;
            this.resourcesProvider = resourcesProvider;
            this.onClick = onClick;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            // The color is looked up at draw time, so the link follows theme changes without
            // rebuilding the span. The underline is turned off.
            ds.setColor(Theme.getColor(colorKey, resourcesProvider));
        }

        @Override
        public void onClick(@NonNull View widget) {
            // A span built without a click action is inert.
            if (onClick != null) {
                onClick.run();
            }
        }
    }

    public static class TabsView extends FrameLayout implements Theme.Colorable {

        private int selected = 0;
        public boolean shadowed = false;

        private final LinearLayout layout;
        private final TextView[] tabs;
        private final Theme.ResourcesProvider resourcesProvider;
        private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * The AnimatedFloat update callback posts stepAnimation to the UI thread, so label colors
         * and the pill are refreshed on every animation step and not only on selection changes.
         */
        private final AnimatedFloat animatedSelected = new AnimatedFloat(() -> AndroidUtilities.runOnUIThread(this::stepAnimation), 420, CubicBezierInterpolator.EASE_OUT_QUINT);

        public TabsView(Context context, CharSequence[] tabs, Utilities.Callback<Integer> onTabClick, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;

            layout = new LinearLayout(context) {
                private final RectF cur = new RectF(), rect1 = new RectF(), rect2 = new RectF();
                Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

                private void r(TextView v, RectF b) {
                    b.set(v.getX(), v.getY(), v.getX() + v.getWidth(), v.getY() + v.getHeight());
                }

                @Override
                protected void dispatchDraw(@NonNull Canvas canvas) {
                    float selected = animatedSelected.set(TabsView.this.selected);

                    // The pill is drawn between the tabs at the floor and ceiling of the animated
                    // index. For example, at 1.4 it lies 40% of the way from tab 1's bounds to tab
                    // 2's. The range checks keep tabs from being indexed out of bounds. When a
                    // check fails, the rect keeps its bounds from the last frame.
                    int index1 = Utilities.clamp((int) Math.floor(selected), TabsView.this.tabs.length, 0);
                    int index2 = Utilities.clamp((int) Math.ceil(selected), TabsView.this.tabs.length, 0);
                    if (index1 >= 0 && index1 < TabsView.this.tabs.length)
                        r(TabsView.this.tabs[index1], rect1);
                    if (index2 >= 0 && index2 < TabsView.this.tabs.length)
                        r(TabsView.this.tabs[index2], rect2);

                    AndroidUtilities.lerp(rect1, rect2, (selected - index1), cur);

                    bgPaint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider), .1f));
                    // The pill is drawn before super.dispatchDraw so it sits behind the tab
                    // labels.
                    canvas.drawRoundRect(cur, dp(14), dp(14), bgPaint);

                    super.dispatchDraw(canvas);
                }
            };
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(dp(3), dp(3), dp(3), dp(3));
            this.tabs = new TextView[tabs.length];
            for (int i = 0; i < tabs.length; ++i) {
                TextView textView = new TextView(context);
                textView.setPadding(dp(12), dp(6), dp(12), dp(6));
                textView.setTypeface(AndroidUtilities.bold());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                textView.setText(tabs[i]);
                final int index = i;
                // The external callback runs before setSelected. setSelected ignores the current
                // index, so re-tapping the selected tab still reports the click but does not
                // restart the animation.
                textView.setOnClickListener(v -> {
                    if (onTabClick != null) {
                        onTabClick.run(index);
                    }
                    setSelected(index);
                });
                ScaleStateListAnimator.apply(textView);
                // Every tab after the first gets a 3dp gap, matching the 3dp layout padding, so
                // the pill's inset is the same on all sides.
                layout.addView(textView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, Gravity.CENTER_VERTICAL | Gravity.LEFT, i == 0 ? 0 : 3, 0, 0, 0));
                this.tabs[i] = textView;
            }
            addView(layout, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

            updateColors();
        }

        @Override
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            // In shadowed mode the white rounded background and its drop shadow are painted here,
            // under the layout. updateColors clears the layout's own background in that mode so it
            // is not drawn twice. After changing shadowed, call updateColors.
            if (shadowed && child == layout) {
                shadowPaint.setShadowLayer(dpf2(1.67f), 0, dpf2(0.67f), 0x1f000000);
                shadowPaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
                AndroidUtilities.rectTmp.set(layout.getX(), layout.getY(), layout.getX() + layout.getWidth(), layout.getY() + layout.getHeight());
                canvas.drawRoundRect(AndroidUtilities.rectTmp, dp(18), dp(18), shadowPaint);
            }
            return super.drawChild(canvas, child, drawingTime);
        }

        private void stepAnimation() {
            float a = animatedSelected.set(selected);
            for (int i = 0; i < tabs.length; ++i) {
                // Tab color weight falls off linearly with distance from the animated index. At
                // 0.25, tab 0 gets 0.75 of the accent color, tab 1 gets 0.25, and the others stay
                // grey.
                float s = Utilities.clamp01(1f - Math.abs(a - i));
                tabs[i].setTextColor(ColorUtils.blendARGB(
                        Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider),
                        Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider),
                        s
                ));
            }
            layout.invalidate();
        }

        @Override
        public void updateColors() {
            // Calling stepAnimation reapplies the label colors with the current theme values, not
            // only during an animation.
            stepAnimation();
            // The background depends on shadowed, so it must be rebuilt whenever that flag or the
            // theme changes.
            layout.setBackground(shadowed ? null : Theme.createRoundRectDrawable(dp(18), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)));
        }

        @Override
        public void addColorKeys(HashSet<Integer> set) {
            set.add(Theme.key_windowBackgroundWhiteGrayText2);
            set.add(Theme.key_featuredStickers_addButton);
            set.add(Theme.key_windowBackgroundWhite);
        }

        public void setSelected(int i) {
            if (selected == i) return;
            selected = i;
            stepAnimation();
        }

        public void setTabVisible(int index, boolean visible) {
            // Out-of-range indices are ignored here and reported as not visible by isTabVisible.
            // GONE also removes the tab from the layout's width.
            if (index < 0 || index >= tabs.length) return;
            tabs[index].setVisibility(visible ? VISIBLE : GONE);
        }

        public boolean isTabVisible(int index) {
            if (index < 0 || index >= tabs.length) return false;
            return tabs[index].getVisibility() == VISIBLE;
        }
    }
}

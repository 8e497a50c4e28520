/*
 * Shows a payment recipient as one row: an avatar, a bold name, an animated address and a help
 * icon, with a tap that opens a details dialog. setRecipient picks one of three states: a user
 * (with or without an address), a bare address with a tinted circle icon, or nothing, in which
 * case the row is hidden. All children sit in one inner frame, which onMeasure sizes to the width
 * the address needs and then scales down to the row's width. The inner AddressView draws the
 * address as grouped monospace symbols on two rows. It reveals them with staggered falling,
 * shuffling glyphs, and starts that animation only once it is attached and shown.
 */
package org.telegram.ui.Wallet;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.util.Arrays;
import java.util.Random;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.CombinedDrawable;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.ScaleStateListAnimator;

public class WalletRecipientView extends FrameLayout {

    /**
     * Holds every visible child so a single setScaleX/setScaleY in onMeasure shrinks the whole row
     * together.
     */
    private final FrameLayout content;
    private final BackupImageView addressInfoImage;
    private final TextView addressInfoName;
    private final AddressView addressInfoAddress;
    private final AvatarDrawable addressInfoAvatarDrawable = new AvatarDrawable();
    private final ImageView addressInfoIcon;
    /**
     * Created lazily in the address-only branch of setRecipient, then reused by later calls.
     */
    private Drawable gramCircleDrawable;

    /**
     * Read by the click listener when the tap happens, so values set later through setRecipient
     * are the ones the dialog shows and copies.
     */
    private String address;

    private TLRPC.User recipientUser;
    private final Theme.ResourcesProvider resourcesProvider;

    public WalletRecipientView(Context context, Theme.ResourcesProvider resourcesProvider, final Runnable onLinkClick, final Runnable onCopy) {
        super(context);
        this.resourcesProvider = resourcesProvider;

        content = new FrameLayout(context);
        // The click listener is on the outer view, so content copies its pressed state to show the
        // selector background.
        content.setDuplicateParentStateEnabled(true);
        // A top-left pivot makes scaling shrink toward the left and top edges; onLayout moves
        // content down to centre the scaled height.
        content.setPivotX(0f);
        content.setPivotY(0f);
        addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        ThemeBind.selectorBackground(
            content,
            Theme.createRadSelectorDrawable(
                getThemedColor(Theme.key_windowBackgroundGray),
                Theme.blendOver(getThemedColor(Theme.key_windowBackgroundGray), getThemedColor(Theme.key_listSelector)),
                AndroidUtilities.dp(32),
                AndroidUtilities.dp(32)
            ),
            ThemeBind.of(Theme.key_windowBackgroundGray),
            ThemeBind.blendOver(Theme.key_windowBackgroundGray, Theme.key_listSelector),
            resourcesProvider
        );
        ScaleStateListAnimator.apply(this, .02f, 1.2f);

        addressInfoImage = new BackupImageView(context);
        addressInfoImage.setRoundRadius(AndroidUtilities.dp(18));
        // The name and address start 60dp in, which clears this 34dp avatar at 15dp; their 52dp
        // right margin clears the 24dp help icon at 14dp.
        content.addView(addressInfoImage, LayoutHelper.createFrame(34, 34, Gravity.LEFT | Gravity.CENTER_VERTICAL, 15, 0, 0, 0));

        addressInfoName = new TextView(context);
        addressInfoName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ThemeBind.textColor(addressInfoName, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        addressInfoName.setSingleLine();
        addressInfoName.setEllipsize(TextUtils.TruncateAt.END);
        addressInfoName.setTypeface(AndroidUtilities.bold());
        content.addView(addressInfoName, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 60, 7, 52, 0));

        addressInfoAddress = new AddressView(context);
        content.addView(addressInfoAddress, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 60, 26, 52, 0));

        addressInfoIcon = new ImageView(context);
        addressInfoIcon.setImageResource(R.drawable.msg2_help);
        ThemeBind.colorFilter(addressInfoIcon, Theme.key_windowBackgroundWhiteGrayText6, resourcesProvider, PorterDuff.Mode.SRC_IN);
        addressInfoIcon.setScaleType(ImageView.ScaleType.CENTER);
        addressInfoIcon.setScaleX(.9f);
        addressInfoIcon.setScaleY(.9f);
        content.addView(addressInfoIcon, LayoutHelper.createFrame(24, 24, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 14, 0));

        setOnClickListener(e -> {
            // The dialog opens only for a user-linked row that also has a non-empty address; other
            // taps do nothing.
            if (TextUtils.isEmpty(address) || recipientUser == null) return;
            // One-element holder so the link and copy lambdas, built before the dialog exists, can
            // dismiss it; it is filled on the last step, before any of them can run.
            final AlertDialog[] dialog = new AlertDialog[1];
            LinearLayout infoLayout = new LinearLayout(getContext());
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            infoLayout.setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);

            if (recipientUser != null) {
                {
                    TLRPC.User user = recipientUser;
                    String nickname =  UserObject.getForcedFirstName(user);

                    LinearLayout walletLayout = new LinearLayout(getContext());
                    walletLayout.setOrientation(LinearLayout.HORIZONTAL);
                    walletLayout.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);

                    BackupImageView imageView = new BackupImageView(getContext());
                    imageView.setRoundRadius(AndroidUtilities.dp(15));
                    AvatarDrawable avatarDrawable = new AvatarDrawable();
                    avatarDrawable.setInfo(recipientUser);
                    imageView.setForUserOrChat(recipientUser, avatarDrawable);
                    walletLayout.addView(imageView, LayoutHelper.createLinear(30, 30, Gravity.CENTER_VERTICAL));

                    TextView textView = new TextView(getContext());
                    ThemeBind.textColor(textView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    textView.setText(LocaleController.formatString(R.string.WalletUserWallet, nickname));
                    textView.setTypeface(AndroidUtilities.bold());
                    textView.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
                    walletLayout.addView(textView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 9, 0, 0, 0));

                    infoLayout.addView(walletLayout, LayoutHelper.createLinear(
                        LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                        Gravity.TOP | Gravity.FILL_HORIZONTAL
                    ));
                }

                {
                    LinkSpanDrawable.LinksTextView textView = new LinkSpanDrawable.LinksTextView(getContext());
                    ThemeBind.textColor(textView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
                    ThemeBind.linkTextColor(textView, Theme.key_chat_messageLinkIn, resourcesProvider);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    textView.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
                    // replaceSingleTag makes the tagged part of the localized sentence a link that
                    // closes the dialog before calling onLinkClick.
                    textView.setText(AndroidUtilities.replaceSingleTag(LocaleController.formatString(R.string.WalletAddressLinkedToUser, UserObject.getUserName(recipientUser)), () -> {
                        dialog[0].dismiss();
                        onLinkClick.run();
                    }));
                    infoLayout.addView(textView, LayoutHelper.createLinear(
                        LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                        Gravity.TOP | Gravity.FILL_HORIZONTAL,
                        0, 14, 0, 0
                    ));
                }
            }

            {
                FrameLayout frameLayout = new FrameLayout(getContext());
                frameLayout.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);

                TextView addressView = new TextView(getContext());
                addressView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                ThemeBind.textColor(addressView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
                // Text uses the WalletImportFragment formatting, while the copy action below
                // copies the raw address string.
                addressView.setText(WalletImportFragment.formatAddressTwoLines(address));
                addressView.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12));
                // Same typeface file as AddressView's paint, so both places render the address in
                // the same monospace font.
                addressView.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
                ThemeBind.selectorBackground(
                    addressView,
                    Theme.createRadSelectorDrawable(
                        getThemedColor(Theme.key_windowBackgroundGray),
                        Theme.blendOver(getThemedColor(Theme.key_windowBackgroundGray), getThemedColor(Theme.key_listSelector)),
                        10, 10
                    ),
                    ThemeBind.of(Theme.key_windowBackgroundGray),
                    ThemeBind.blendOver(Theme.key_windowBackgroundGray, Theme.key_listSelector),
                    resourcesProvider
                );
                addressView.setGravity(Gravity.CENTER);
                frameLayout.addView(addressView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL_HORIZONTAL, 0,0,0,0));

                infoLayout.addView(frameLayout, LayoutHelper.createLinear(
                    LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL,
                    0, 14, 0, 0
                ));

                ScaleStateListAnimator.apply(addressView, .02f, 1.2f);

                // Dismisses first, then copies the address and runs onCopy so the caller can react
                // to the copy.
                addressView.setOnClickListener(v -> {
                    dialog[0].dismiss();
                    AndroidUtilities.addToClipboard(address);
                    onCopy.run();
                });
            }

            // The positive button has no listener, so it only closes the dialog.
            dialog[0] = new AlertDialog.Builder(getContext(), resourcesProvider)
                .setView(infoLayout)
                .setPositiveButton(LocaleController.getString(R.string.OK), null)
                .show();
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Gives the row its height and a first width; content is measured again below at the width
        // it needs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int contentWidth = 0;

        {
            LayoutParams params = (LayoutParams) addressInfoAddress.getLayoutParams();
            int textStart = 0;
            // Uses AddressView's single-row width, rounded up; textStart stays 0, so textEnd is
            // just that rounded width.
            int textEnd = (int) Math.ceil(addressInfoAddress.getAddressWidth()) + textStart;
            // Adds one pixel plus the address margins. With 29 slots of 7px and margins of 60 and
            // 52 at density 1, that is 1 + 203 + 112 = 316.
            contentWidth = Math.max(contentWidth, 1 + textEnd + params.leftMargin + params.rightMargin);
        }

        // resolveSize caps the wish at an AT_MOST limit and returns an EXACTLY size as given. A
        // 300px limit with 316 wanted gives 300.
        setMeasuredDimension(resolveSize(Math.max(getMeasuredWidth(), contentWidth), widthMeasureSpec), getMeasuredHeight());

        // content is measured at the full address width and scaled down to fit
        contentWidth = Math.max(getMeasuredWidth(), contentWidth);
        // For 300 measured over 316 needed, the scale is about 0.949. When the row is at least as
        // wide as needed, contentWidth equals the measured width and the scale is 1.
        float contentScale = (float) getMeasuredWidth() / contentWidth;

        // Content is measured exactly at the unscaled width, so its children lay out as if there
        // were full room.
        content.measure(
            MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
        );

        content.setScaleX(contentScale);
        content.setScaleY(contentScale);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centres the scaled height, since the top pivot keeps the top edge fixed. For a 56px row
        // with 56px content at scale 0.9, the visual height is 50.4 and y = round(2.8) = 3. Width
        // is left unscaled; scaling shrinks it toward x = 0.
        int y = Math.round((getMeasuredHeight() - content.getMeasuredHeight() * content.getScaleY()) / 2f);
        content.layout(0,
            y,
            content.getMeasuredWidth(),
            y + content.getMeasuredHeight());
    }

    public float getContentBottom() {
        // Visual bottom in this view's coordinates, taking the pivot into account. With pivotY 0
        // it reduces to y + height * scale, e.g. 3 + 56 * 0.9 = 53.4.
        return content.getY() + content.getPivotY() + (content.getHeight() - content.getPivotY()) * content.getScaleY();
    }

    private int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    public void setRecipient(TLRPC.User user, String address) {
        // A missing user counts as id 0, so switching between no user and a user also counts as a
        // change.
        long userId1 = this.recipientUser == null ? 0 : this.recipientUser.id;
        long userId2 = user == null ? 0 : user.id;

        // When the recipient id changes, the address reveal replays even if the address string is
        // the same.
        boolean justCreated = userId1 != userId2;

        this.recipientUser = user;
        this.address = address;

        // Sets the initial clickable state; each branch below then sets it again for its own case.
        setClickable(!TextUtils.isEmpty(address));

        if (this.recipientUser != null) {
            // Clickable even without an address, though the click listener then returns early.
            setClickable(true);
            setVisibility(View.VISIBLE);
            addressInfoAvatarDrawable.setInfo(this.recipientUser);
            addressInfoImage.setForUserOrChat(this.recipientUser, addressInfoAvatarDrawable);
            addressInfoName.setText(UserObject.getUserName(this.recipientUser));
            if (!TextUtils.isEmpty(address)) {
                // Passes on justCreated so the same address animates again only for a new
                // recipient.
                addressInfoAddress.setAddress(address, justCreated);
                addressInfoIcon.setVisibility(View.VISIBLE);
            } else {
                addressInfoAddress.setAddress(null, justCreated);
                addressInfoIcon.setVisibility(View.GONE);
            }
        } else {
            if (!TextUtils.isEmpty(address)) {
                setClickable(false);
                setVisibility(View.VISIBLE);
                if (gramCircleDrawable == null) {
                    // A white circle tinted through ThemeBind with the add-button colour, so it
                    // follows theme changes.
                    ShapeDrawable circleDrawable = (ShapeDrawable) Theme.createCircleDrawable(AndroidUtilities.dp(34), 0xffffffff);
                    gramCircleDrawable = circleDrawable;
                    ThemeBind.drawableColorFilter(
                        addressInfoImage,
                        circleDrawable,
                        Theme.key_featuredStickers_addButton,
                        resourcesProvider,
                        PorterDuff.Mode.SRC_IN
                    );
                }

                // mutate() gives the icon its own drawable state rather than sharing state with
                // other users of the resource.
                addressInfoImage.setImageDrawable(new CombinedDrawable(gramCircleDrawable, getContext().getResources().getDrawable(R.drawable.menu_gram_24).mutate()));
                addressInfoName.setText(LocaleController.getString(R.string.WalletGramWalletAddress));
                addressInfoAddress.setAddress(address, justCreated);
                addressInfoIcon.setVisibility(View.GONE);
            } else {
                setClickable(false);
                setVisibility(View.GONE);
                // Forced with null, so the view goes back to its placeholder state, ready for the
                // next address.
                addressInfoAddress.setAddress(null, true);
            }
        }
    }

    /**
     * Draws up to 48 symbols as two rows of six four-symbol groups, with one empty slot between
     * groups. A null value shows dim placeholder bars. A new value plays a reveal: each symbol
     * shuffles through random glyphs, falls into place with a damped bounce, then takes its group
     * colour.
     */
    private class AddressView extends View {

        /**
         * Two rows of MAX_SYMBOLS / 2 = 24; GROUP_SIZE * GROUPS_PER_LINE also gives 24 per row.
         */
        private static final int MAX_SYMBOLS = 48;
        private static final int GROUP_SIZE = 4;
        private static final int GROUPS_PER_LINE = 6;
        /**
         * Times here are in milliseconds of elapsed. COLUMN_DELAY staggers each slot in a row,
         * SYMBOL_CHANGE_INTERVAL spaces the shuffled glyphs, and LAND_DURATION is how long each
         * fall takes.
         */
        private static final int COLUMN_DELAY = 18;
        private static final int SYMBOL_CHANGE_INTERVAL = 50;
        private static final int LAND_DURATION = 560;
        /**
         * Sixty-four glyphs to choose from while a symbol is still shuffling.
         */
        private static final String MATRIX_SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint.FontMetrics metrics;
        /**
         * One-char buffer reused by drawText, so no String is built for each symbol on each frame.
         */
        private final char[] symbol = new char[1];

        private final Random random = new Random();
        /**
         * For each symbol index, the shuffle step that last picked a random shade (-1 = none yet)
         * and that shade, from 0 for dim to 1 for bright.
         */
        private final int[] shadeSteps = new int[MAX_SYMBOLS];
        private final float[] shades = new float[MAX_SYMBOLS];

        private final float characterWidth;
        private final float baseline;
        private final float lineHeight;
        private final float textHeight;

        /**
         * A null value means the placeholder is showing. elapsed is the reveal time in ms.
         * pendingReveal marks a new value whose animation has not started yet.
         */
        private String value;
        private float elapsed;
        private boolean pendingReveal;

        private ValueAnimator animator;

        AddressView(Context context) {
            super(context);

            paint.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
            paint.setTextSize(AndroidUtilities.dp(12));
            characterWidth = paint.measureText("U");
            metrics = paint.getFontMetrics();
            // Drawing at y = baseline puts the font's top at 0.
            baseline = -metrics.top;
            lineHeight = metrics.descent - metrics.ascent;
            // One full font box plus one more line height, so both rows fit.
            textHeight = metrics.bottom - metrics.top + lineHeight;

            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            setContentDescription(LocaleController.getString(R.string.Loading));
        }

        void setAddress(String newValue, boolean forceAnimation) {
            // An empty string is treated like null, so it shows placeholders.
            if (TextUtils.isEmpty(newValue)) newValue = null;
            if (!forceAnimation && TextUtils.equals(value, newValue))
                return;

            // Any running reveal is cancelled and all shuffle shades reset before the new value
            // starts at time 0.
            stopAnimator();
            value = newValue;
            elapsed = 0f;
            Arrays.fill(shadeSteps, -1);
            pendingReveal = value != null;
            setContentDescription(value == null ? LocaleController.getString(R.string.Loading) : value);
            // Width depends on the value length, so the parent must measure again.
            requestLayout();
            startReveal();
            invalidate();
        }

        // width of a single line of grouped symbols
        float getAddressWidth() {
            // Counts only one row, at most 24 symbols; null counts as 24. For a 10-character
            // value: 10 + 9 / 4 = 12 slots, 10 symbols plus 2 gaps. For 24: 24 + 5 = 29.
            int length = Math.min(MAX_SYMBOLS / 2, value != null ? value.length() : MAX_SYMBOLS / 2);
            int groups = length + Math.max(0, (length - 1) / GROUP_SIZE);
            return characterWidth * groups;
        }

        private void startReveal() {
            // When not attached or not visible, pendingReveal stays set, so the attach and
            // visibility callbacks can start the reveal later.
            if (!pendingReveal || !isAttachedToWindow() || !isShown()) return;
            pendingReveal = false;

            int duration = getRevealDuration();
            // When system animations are off, the view jumps straight to the finished state.
            if (!ValueAnimator.areAnimatorsEnabled()) {
                elapsed = duration;
                invalidate();
                return;
            }

            // The animated value is milliseconds, so elapsed moves linearly from 0 to the full
            // duration.
            animator = ValueAnimator.ofFloat(0f, duration);
            animator.setDuration(duration);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> {
                elapsed = (float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        private int getRevealDuration() {
            // Needs a non-null value; the callers check for that first. The last slot is the last
            // index in the first row plus the gaps before it.
            int lastIndex = Math.max(0, Math.min(MAX_SYMBOLS / 2, value.length()) - 1);
            // For 24 or more symbols, (23 + 5) * 18 + 560 = 1064 ms, which is when the last symbol
            // in a row lands.
            return (lastIndex + lastIndex / GROUP_SIZE) * COLUMN_DELAY + LAND_DURATION;
        }

        private void stopAnimator() {
            if (animator == null) return;
            animator.cancel();
            animator = null;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            startReveal();
        }

        @Override
        protected void onDetachedFromWindow() {
            stopAnimator();
            // Stopping while detached jumps to the end, so reattaching shows the address already
            // settled. This applies only if the reveal had already started.
            if (value != null && !pendingReveal) elapsed = getRevealDuration();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // isShown also checks the ancestors, so hiding any parent cancels the reveal and jumps
            // it to its end; showing again only starts a reveal that is still pending.
            if (isShown()) {
                startReveal();
            } else if (animator != null) {
                stopAnimator();
                elapsed = value == null ? 0f : getRevealDuration();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is one row of slots; height holds both rows.
            setMeasuredDimension(
                resolveSize((int) Math.ceil(getAddressWidth()), widthMeasureSpec),
                resolveSize((int) Math.ceil(textHeight), heightMeasureSpec)
            );
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int dimColor = getThemedColor(Theme.key_windowBackgroundWhiteGrayText6);
            int brightColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
            // With no value, all 48 positions get placeholder bars: two rows of six.
            int length = value != null ? Math.min(MAX_SYMBOLS, value.length()) : MAX_SYMBOLS;

            for (int group = 0, groupStart = 0; groupStart < length; group++, groupStart += GROUP_SIZE) {
                // Row and column come from the group number. Group 7 starts at symbol 28, so it is
                // row 1, column 1, and firstIndex = 5, one gap slot after the first group.
                int row = groupStart / (MAX_SYMBOLS / 2);
                int column = group % GROUPS_PER_LINE;
                int firstIndex = column * GROUP_SIZE + column;
                float firstX = firstIndex * characterWidth;
                float y = baseline + row * lineHeight;
                // Placeholders fade out by column, each column 90 ms after the one before, and
                // each fade takes 180 ms.
                float groupElapsed = elapsed - column * COLUMN_DELAY * 5f;
                float placeholderProgress = value == null ? 1f : 1f - clamp(groupElapsed / 180f);

                if (placeholderProgress > 0f) {
                    paint.setColor(dimColor);
                    // The bar is dim text colour at 22% of its alpha, scaled by how much of the
                    // fade is left.
                    paint.setAlpha(Math.round(paint.getAlpha() * .22f * placeholderProgress));
                    float centerY = y + (metrics.ascent + metrics.descent) / 2f;
                    // A 4dp rounded bar centred on the text's middle, as wide as the group's
                    // symbols; the last group can hold fewer than four.
                    canvas.drawRoundRect(
                        firstX,
                        centerY - AndroidUtilities.dp(2),
                        firstX + Math.min(GROUP_SIZE, length - groupStart) * characterWidth,
                        centerY + AndroidUtilities.dp(2),
                        AndroidUtilities.dp(2),
                        AndroidUtilities.dp(2),
                        paint
                    );
                }

                // Without a value, only the placeholders are drawn.
                if (value == null) continue;

                for (int part = 0; part < GROUP_SIZE && groupStart + part < length; part++) {
                    int index = groupStart + part;
                    // Each symbol waits for its slot in the row, column * 5 + part. Both rows
                    // share columns, so they animate side by side.
                    float symbolElapsed = elapsed - (column * GROUP_SIZE + column + part) * COLUMN_DELAY;
                    if (symbolElapsed <= 0f) continue;

                    float progress = clamp(symbolElapsed / LAND_DURATION);
                    // damped oscillation for the falling symbol offset
                    float fallProgress = progress >= 1f ? 0f : (float) (Math.exp(-8f * progress) * Math.cos(progress * 12f));
                    // The step advances every 50 ms, which sets how often the shuffled glyph
                    // changes.
                    int changeStep = (int) (symbolElapsed / SYMBOL_CHANGE_INTERVAL);
                    boolean shuffling = symbolElapsed < 260f;

                    // Uses a fixed index and step formula. Index 2 at step 3 gives (34 + 39) % 64
                    // = 9.
                    symbol[0] = shuffling ? MATRIX_SYMBOLS.charAt((index * 17 + changeStep * 13) % MATRIX_SYMBOLS.length()) : value.charAt(index);
                    // A new random shade is drawn only when the step changes, so the colour holds
                    // between steps instead of flickering on each frame.
                    if (shuffling && shadeSteps[index] != changeStep) {
                        shadeSteps[index] = changeStep;
                        shades[index] = random.nextFloat();
                    }
                    // Once landed, groups alternate dim and bright by group + row. Row 1 starts at
                    // group 6, so group 6 (6 + 1 = 7) is bright while group 0 above it is dim,
                    // which gives a checkerboard.
                    paint.setColor(shuffling ? ColorUtils.blendARGB(dimColor, brightColor, shades[index]) : (group + row) % 2 == 0 ? dimColor : brightColor);
                    // Each symbol fades in over its first 100 ms.
                    paint.setAlpha(Math.round(paint.getAlpha() * clamp(symbolElapsed / 100f)));

                    int count = canvas.save();
                    // Clips each symbol to its own row, with the edge 1dp under row 0's descent. A
                    // symbol falling into row 1 stays hidden above that edge, and a row 0 dip
                    // stays clipped below it.
                    canvas.clipRect(0, row == 0 ? 0 : baseline + metrics.descent + AndroidUtilities.dp(1), getWidth(), row == 0 ? baseline + metrics.descent + AndroidUtilities.dp(1) : getHeight());
                    canvas.drawText(symbol, 0, 1, firstX + part * characterWidth, y - AndroidUtilities.dp(24) * fallProgress, paint);
                    canvas.restoreToCount(count);
                }
            }
        }

        private float clamp(float value) {
            // Limits progress values to the range 0 to 1.
            return Math.max(0f, Math.min(1f, value));
        }
    }

}

/*
 * Keeps a fixed table of colour keys, two parallel palettes indexed by those keys, and factories
 * for the paints and drawables the UI draws with. Each key is an int taken, in declaration order,
 * from a running counter. The day and night arrays are sized from that counter and filled once in
 * a static block. The current palette is a reference to one of the two arrays. applyTheme swaps
 * that reference, recolours the shared divider paint, refreshes bound views and broadcasts
 * didSetNewTheme. Factories that read palette colours themselves, such as createEditTextDrawable
 * and getThemedDrawableByKey, read them only when called, so their results keep the palette that
 * was current then.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.TextPaint;
import android.util.StateSet;
import android.view.Gravity;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;

import java.util.HashSet;

/**
 * The colour keys of the app and their values in the day and the night palette. A key is an index
 * into the palettes; screens read colours through getColor(key[, resourcesProvider]).
 */
public class Theme {

    /**
     * Lets a screen supply its own colour for each key instead of the global palette;
     * getColor(key, provider) defers to it whenever it is non-null.
     */
    public interface ResourcesProvider {
        int getColor(int key);

        /**
         * Defaults to getColor, so a provider that does not override it reports the same value
         * from both methods.
         */
        default int getCurrentColor(int key) {
            return getColor(key);
        }

        /**
         * Judges darkness from the provider's own window background colour: a perceived brightness
         * below 0.5 counts as dark.
         */
        default boolean isDark() {
            return AndroidUtilities.computePerceivedBrightness(getColor(key_windowBackgroundWhite)) < 0.5f;
        }
    }

    /**
     * Implemented by objects that repaint themselves from current colours when updateColors is
     * called; addColorKeys lets an implementor add the keys it reads to the given set, and by
     * default adds nothing.
     */
    public interface Colorable {
        void updateColors();

        default void addColorKeys(HashSet<Integer> keys) {
        }
    }

    public static class AdaptiveRipple {
        /** A ripple that shows on the given background: darker on light colours, lighter on dark ones. */
        public static int calcRippleColor(int backgroundColor) {
            // The 0.5 threshold splits dark from light backgrounds: a dark one gets white at alpha
            // 0x1f (31 of 255), a light one gets black at alpha 0x14 (20 of 255).
            float brightness = AndroidUtilities.computePerceivedBrightness(backgroundColor);
            return brightness < 0.5f ? 0x1fffffff : 0x14000000;
        }
    }

    /** Chat drawing resources: the round video's shadow and backing circle, a progress arc. */
    public static Drawable chat_roundVideoShadow = createOval(0x33000000);
    public static Paint chat_docBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static Paint chat_radialProgressPaint = createProgressPaint();

    /**
     * No size is set on this GradientDrawable, so it has no intrinsic size and fills whatever
     * bounds it is given.
     */
    private static Drawable createOval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private static Paint createProgressPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The 3dp width is converted to pixels once, when the class loads, and stored in the
        // paint; round caps soften both ends of an arc.
        paint.setStrokeWidth(AndroidUtilities.dp(3));
        paint.setColor(0xffffffff);
        return paint;
    }

    /** The thin line between list rows, in the divider colour of the current palette. */
    public static Paint dividerPaint = new Paint();

    /**
     * The intrinsic width and height let a view that measures by its drawable's size give the
     * circle size pixels; size is taken as pixels, not dp.
     */
    public static Drawable createCircleDrawable(int size, int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /** A circle of size in defaultColor that turns pressedColor while pressed. */
    public static Drawable createSimpleSelectorCircleDrawable(int size, int defaultColor, int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();
        // The pressed entry must be added before WILD_CARD. A StateListDrawable uses the first
        // entry whose states match, and WILD_CARD matches every state, so in the other order the
        // pressed circle would never show.
        drawable.addState(new int[]{android.R.attr.state_pressed}, createCircleDrawable(size, pressedColor));
        drawable.addState(StateSet.WILD_CARD, createCircleDrawable(size, defaultColor));
        return drawable;
    }

    /** A text field's underline in the divider colour; in an alert it is drawn thicker. */
    public static Drawable createEditTextDrawable(Context context, boolean alert) {
        GradientDrawable line = new GradientDrawable();
        // The colour is read once, from the global palette; unlike dividerPaint, this drawable
        // keeps it after applyTheme swaps palettes.
        line.setColor(getColor(key_divider));
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{line});
        // Layer 0 is pinned to the bottom edge and stretched across the full width at a fixed
        // height of 1dp or 2dp, so the rest of the field's bounds stays undrawn.
        drawable.setLayerGravity(0, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        drawable.setLayerHeight(0, AndroidUtilities.dp(alert ? 2 : 1));
        return drawable;
    }

    /**
     * Mask types read by createSelectorDrawable; RIPPLE_MASK_ALL, like any value that method does
     * not test for, gets no mask, which makes the ripple unbounded.
     */
    public static final int RIPPLE_MASK_RECT = 0;
    public static final int RIPPLE_MASK_CIRCLE_20DP = 1;
    public static final int RIPPLE_MASK_ALL = 2;
    public static final int RIPPLE_MASK_CIRCLE_AUTO = 6;

    /**
     * Opaque green and red outline paints, built by debugPaint while the class loads.
     */
    public static final Paint DEBUG_GREEN_STROKE = debugPaint(0xff00ff00);
    public static final Paint DEBUG_RED_STROKE = debugPaint(0xffff0000);

    /** The message text paint; made with the chat's resources, null until then. */
    public static TextPaint chat_msgTextPaint;
    /** The time and views paint and icon of a message bubble; made with the chat's resources, null until then. */
    public static TextPaint chat_timePaint;
    public static Drawable chat_msgInViewsDrawable;

    /**
     * Running counter for key indices: each key declaration takes its current value and then
     * increments it. Keys are therefore 0, 1, 2 and so on in declaration order, and after the last
     * key the counter holds the total, 73.
     */
    private static int keysCount;

    /**
     * Declaration order is index order, so inserting a key shifts the value of every later key.
     * Every key must also be declared above the palette arrays, which are sized from keysCount
     * when they are initialised.
     */
    public static final int key_windowBackgroundWhite = keysCount++;
    public static final int key_windowBackgroundGray = keysCount++;
    public static final int key_windowBackgroundWhiteBlackText = keysCount++;
    public static final int key_windowBackgroundWhiteGrayText = keysCount++;
    public static final int key_windowBackgroundWhiteGrayText2 = keysCount++;
    public static final int key_windowBackgroundWhiteGrayText6 = keysCount++;
    public static final int key_windowBackgroundWhiteHintText = keysCount++;
    public static final int key_windowBackgroundWhiteGrayIcon = keysCount++;
    public static final int key_windowBackgroundWhiteBlueHeader = keysCount++;
    public static final int key_windowBackgroundWhiteBlueIcon = keysCount++;
    public static final int key_windowBackgroundWhiteBlueText = keysCount++;
    public static final int key_windowBackgroundWhiteBlueText2 = keysCount++;
    public static final int key_windowBackgroundWhiteLinkText = keysCount++;
    public static final int key_listSelector = keysCount++;
    public static final int key_divider = keysCount++;
    public static final int key_actionBarDefaultSubmenuItem = keysCount++;
    public static final int key_actionBarDefaultSubmenuItemIcon = keysCount++;
    public static final int key_dialogBackground = keysCount++;
    public static final int key_dialogTopBackground = keysCount++;
    public static final int key_dialogSearchBackground = keysCount++;
    public static final int key_dialogSearchHint = keysCount++;
    public static final int key_dialogTextBlack = keysCount++;
    public static final int key_dialogTextGray3 = keysCount++;
    public static final int key_featuredStickers_addButton = keysCount++;
    public static final int key_featuredStickers_buttonText = keysCount++;
    public static final int key_text_RedBold = keysCount++;
    public static final int key_text_RedRegular = keysCount++;
    public static final int key_color_green = keysCount++;
    public static final int key_undo_infoColor = keysCount++;
    public static final int key_undo_background = keysCount++;
    public static final int key_wallet_comment = keysCount++;
    public static final int key_chats_actionMessage = keysCount++;
    public static final int key_chats_attachMessage = keysCount++;
    public static final int key_chats_date = keysCount++;
    public static final int key_chats_message = keysCount++;
    public static final int key_chats_unreadCounter = keysCount++;
    public static final int key_chats_unreadCounterMuted = keysCount++;
    public static final int key_chats_unreadCounterText = keysCount++;
    public static final int key_chat_TextSelectionCursor = keysCount++;
    public static final int key_chat_inTextSelectionHighlight = keysCount++;
    public static final int key_chat_inBubble = keysCount++;
    public static final int key_chat_outBubble = keysCount++;
    public static final int key_chat_outBubbleGradient1 = keysCount++;
    public static final int key_chat_outBubbleGradient2 = keysCount++;
    public static final int key_chat_outBubbleGradient3 = keysCount++;
    public static final int key_chat_outBubbleGradientSelectedOverlay = keysCount++;
    public static final int key_chat_inReactionButtonBackground = keysCount++;
    public static final int key_chat_inReactionButtonTextSelected = keysCount++;
    public static final int key_chat_inReplyNameText = keysCount++;
    public static final int key_chat_outReplyNameText = keysCount++;
    public static final int key_chat_inTimeText = keysCount++;
    public static final int key_chat_outTimeText = keysCount++;
    public static final int key_chat_messageLinkIn = keysCount++;
    public static final int key_chat_messageLinkOut = keysCount++;
    public static final int key_chat_messagePanelText = keysCount++;
    public static final int key_chat_messageTextIn = keysCount++;
    public static final int key_chat_messageTextOut = keysCount++;
    public static final int key_voipgroup_actionBar = keysCount++;
    public static final int key_voipgroup_actionBarItems = keysCount++;
    public static final int key_voipgroup_dialogBackground = keysCount++;
    public static final int key_voipgroup_lastSeenText = keysCount++;
    public static final int key_voipgroup_leaveButton = keysCount++;
    public static final int key_voipgroup_leaveCallMenu = keysCount++;
    public static final int key_voipgroup_listeningText = keysCount++;
    public static final int key_voipgroup_nameText = keysCount++;
    public static final int key_voipgroup_speakingText = keysCount++;
    public static final int key_avatar_nameInMessageRed = keysCount++;
    public static final int key_avatar_nameInMessageOrange = keysCount++;
    public static final int key_avatar_nameInMessageViolet = keysCount++;
    public static final int key_avatar_nameInMessageGreen = keysCount++;
    public static final int key_avatar_nameInMessageCyan = keysCount++;
    public static final int key_avatar_nameInMessageBlue = keysCount++;
    public static final int key_avatar_nameInMessagePink = keysCount++;

    /**
     * Seven name colours in fixed order, red at position 0 and pink at position 6. The array holds
     * key indices, not colours, so it must be read through getColor to follow the current palette.
     */
    public static final int[] keys_avatar_nameInMessage = {
        key_avatar_nameInMessageRed, key_avatar_nameInMessageOrange, key_avatar_nameInMessageViolet,
        key_avatar_nameInMessageGreen, key_avatar_nameInMessageCyan, key_avatar_nameInMessageBlue,
        key_avatar_nameInMessagePink
    };

    /**
     * Sized from keysCount when this line runs during static initialisation, after all 73 keys
     * above have taken their indices; a key declared below would index past the end of both
     * arrays.
     */
    private static final int[] dayColors = new int[keysCount];
    private static final int[] nightColors = new int[keysCount];
    /**
     * Refers to one of the two palettes rather than holding a copy, and starts on the day palette;
     * isCurrentThemeDark depends on this identity.
     */
    private static int[] currentColors = dayColors;

    /**
     * Writes one key's colour into both palettes at once; a key never passed here stays 0, fully
     * transparent black, in both.
     */
    private static void color(int key, int day, int night) {
        dayColors[key] = day;
        nightColors[key] = night;
    }

    static {
        // Each call sets one key's day and night colour as ARGB; where the two values match, as
        // for the voipgroup keys, the key looks the same in both palettes.
        color(key_windowBackgroundWhite, 0xffffffff, 0xff1d2733);
        color(key_windowBackgroundGray, 0xfff0f0f0, 0xff151e27);
        color(key_windowBackgroundWhiteBlackText, 0xff222222, 0xffffffff);
        color(key_windowBackgroundWhiteGrayText, 0xff8a8a8a, 0xff7f8b95);
        color(key_windowBackgroundWhiteGrayText2, 0xff82868a, 0xff7f8b95);
        color(key_windowBackgroundWhiteGrayText6, 0xff757575, 0xff7f8b95);
        color(key_windowBackgroundWhiteHintText, 0xffa8a8a8, 0xff5c6b78);
        color(key_windowBackgroundWhiteGrayIcon, 0xff81868b, 0xff8393a3);
        color(key_windowBackgroundWhiteBlueHeader, 0xff3a95d5, 0xff5eb5f7);
        color(key_windowBackgroundWhiteBlueIcon, 0xff1e88d3, 0xff5eb5f7);
        color(key_windowBackgroundWhiteBlueText, 0xff4092cd, 0xff5eb5f7);
        color(key_windowBackgroundWhiteBlueText2, 0xff3a95d5, 0xff5eb5f7);
        color(key_windowBackgroundWhiteLinkText, 0xff2678b6, 0xff62a9e3);
        color(key_listSelector, 0x0f000000, 0x0fffffff);
        color(key_divider, 0xffd9d9d9, 0xff0c1219);
        color(key_actionBarDefaultSubmenuItem, 0xff222222, 0xffffffff);
        color(key_actionBarDefaultSubmenuItemIcon, 0xff676b70, 0xff8393a3);
        color(key_dialogBackground, 0xffffffff, 0xff1d2733);
        color(key_dialogTopBackground, 0xff6fb2e5, 0xff2a3a4b);
        color(key_dialogSearchBackground, 0xfff2f4f5, 0xff141d26);
        color(key_dialogSearchHint, 0xff98a0a7, 0xff5c6b78);
        color(key_dialogTextBlack, 0xff222222, 0xffffffff);
        color(key_dialogTextGray3, 0xff999999, 0xff7f8b95);
        color(key_featuredStickers_addButton, 0xff50a8eb, 0xff3e88f7);
        color(key_featuredStickers_buttonText, 0xffffffff, 0xffffffff);
        color(key_text_RedBold, 0xffcc2929, 0xffef5350);
        color(key_text_RedRegular, 0xffcf3030, 0xffef5350);
        color(key_color_green, 0xff29a35a, 0xff4fc36b);
        color(key_undo_infoColor, 0xff4cb5f7, 0xff4cb5f7);
        // Alpha is below 0xff in both palettes, 0xea by day and 0xf1 by night, so the undo
        // background is slightly translucent.
        color(key_undo_background, 0xea272f38, 0xf1282e33);
        color(key_wallet_comment, 0xff828282, 0xff7f8b95);
        color(key_chats_actionMessage, 0xff3c7eb0, 0xff62a9e3);
        color(key_chats_attachMessage, 0xff3c7eb0, 0xff62a9e3);
        color(key_chats_date, 0xff95999c, 0xff6b7a87);
        color(key_chats_message, 0xff8b8d8f, 0xff7f8b95);
        color(key_chats_unreadCounter, 0xff4ecc5e, 0xff3e88f7);
        color(key_chats_unreadCounterMuted, 0xffc7c7c7, 0xff3f4d5a);
        color(key_chats_unreadCounterText, 0xffffffff, 0xffffffff);
        color(key_chat_TextSelectionCursor, 0xff419fe8, 0xff3e88f7);
        color(key_chat_inTextSelectionHighlight, 0x5062a9e3, 0x503e88f7);
        color(key_chat_inBubble, 0xffffffff, 0xff1f2c38);
        color(key_chat_outBubble, 0xffefffde, 0xff2b5278);
        color(key_chat_outBubbleGradient1, 0xffefffde, 0xff2b5278);
        color(key_chat_outBubbleGradient2, 0xffdcf8c6, 0xff2a4f73);
        color(key_chat_outBubbleGradient3, 0xffd0f4b8, 0xff284b6d);
        color(key_chat_outBubbleGradientSelectedOverlay, 0x14000000, 0x14ffffff);
        color(key_chat_inReactionButtonBackground, 0xffe8f1fa, 0xff2b3a4a);
        color(key_chat_inReactionButtonTextSelected, 0xffffffff, 0xffffffff);
        color(key_chat_inReplyNameText, 0xff3a8ccf, 0xff62a9e3);
        color(key_chat_outReplyNameText, 0xff55ab4f, 0xffffffff);
        color(key_chat_inTimeText, 0xffa1aab3, 0xff6d7f8f);
        color(key_chat_outTimeText, 0xff70b15c, 0xff7da8d3);
        color(key_chat_messageLinkIn, 0xff2678b6, 0xff62a9e3);
        color(key_chat_messageLinkOut, 0xff2678b6, 0xff9cd3ff);
        color(key_chat_messagePanelText, 0xff000000, 0xffffffff);
        color(key_chat_messageTextIn, 0xff000000, 0xffffffff);
        color(key_chat_messageTextOut, 0xff000000, 0xffffffff);
        color(key_voipgroup_actionBar, 0xff0f1317, 0xff0f1317);
        color(key_voipgroup_actionBarItems, 0xffffffff, 0xffffffff);
        color(key_voipgroup_dialogBackground, 0xff1c2229, 0xff1c2229);
        color(key_voipgroup_lastSeenText, 0xff858d94, 0xff858d94);
        color(key_voipgroup_leaveButton, 0xffe35967, 0xffe35967);
        color(key_voipgroup_leaveCallMenu, 0xffff7575, 0xffff7575);
        color(key_voipgroup_listeningText, 0xff4db8ff, 0xff4db8ff);
        color(key_voipgroup_nameText, 0xffffffff, 0xffffffff);
        color(key_voipgroup_speakingText, 0xff77e55c, 0xff77e55c);
        color(key_avatar_nameInMessageRed, 0xffca5650, 0xffff8e86);
        color(key_avatar_nameInMessageOrange, 0xffd87b29, 0xffffb06a);
        color(key_avatar_nameInMessageViolet, 0xff9b66dc, 0xffd3a8ff);
        color(key_avatar_nameInMessageGreen, 0xff50b232, 0xff86e06d);
        color(key_avatar_nameInMessageCyan, 0xff42b1a8, 0xff6ed9d1);
        color(key_avatar_nameInMessageBlue, 0xff4e92cc, 0xff82c4ff);
        color(key_avatar_nameInMessagePink, 0xffcd5a8c, 0xffff94c3);
    }

    static {
        // Static blocks run in text order, so this block must stay after the palette fill. Placed
        // earlier, getColor would read 0 and the divider would stay transparent until the first
        // applyTheme.
        dividerPaint.setColor(getColor(key_divider));
    }

    /**
     * Stroke width 2 is in raw pixels, not dp.
     */
    private static Paint debugPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(color);
        return paint;
    }

    /**
     * A plain lookup in the current palette with no bounds check; a key outside 0 to 72 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getColor(int key) {
        return currentColors[key];
    }

    /**
     * A non-null provider answers alone, with no fallback to the palette; only a null provider
     * reads the global current palette.
     */
    public static int getColor(int key, ResourcesProvider resourcesProvider) {
        if (resourcesProvider != null) {
            return resourcesProvider.getColor(key);
        }
        return currentColors[key];
    }

    /**
     * Gives the same value as getColor(key): the global palette keeps no separate current value.
     */
    public static int getCurrentColor(int key) {
        return currentColors[key];
    }

    /** The key's colour in the night palette, whichever palette is current. */
    public static int getNightColor(int key) {
        return nightColors[key];
    }

    /**
     * Compares array references, so it is true exactly when the night palette is the one selected.
     */
    public static boolean isCurrentThemeDark() {
        return currentColors == nightColors;
    }

    /**
     * Switches between the day and the night palette: every view bound through ThemeBind takes
     * the new colours, then the screens are told through didSetNewTheme.
     */
    public static void applyTheme(boolean night) {
        // When the requested palette is already current, the call returns before any refresh or
        // notification.
        if (isCurrentThemeDark() == night) {
            return;
        }
        // The swap comes first, so dividerPaint, the views bound through ThemeBind and the
        // observers of didSetNewTheme all read the new palette.
        currentColors = night ? nightColors : dayColors;
        dividerPaint.setColor(getColor(key_divider));
        ThemeBind.updateAll();
        // Posted last, after the bound views have already taken their new colours.
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.didSetNewTheme, false);
    }

    public static int multAlpha(int color, float multiply) {
        // Only the alpha channel changes. A multiplier of 1 returns the colour untouched;
        // otherwise the product is truncated to int and clamped to 0..255. For 0x80ff0000 and 0.5,
        // alpha 128 becomes 64, giving 0x40ff0000; a multiplier of 3 would give 384, which is
        // clamped to 255.
        if (multiply == 1f) {
            return color;
        }
        return ColorUtils.setAlphaComponent(color, Math.max(0, Math.min(255, (int) (Color.alpha(color) * multiply))));
    }

    /** The colour seen when color is drawn over background. */
    public static int blendOver(int background, int color) {
        // Source-over compositing with non-premultiplied colours: the result alpha is a + b(1 -
        // a), and each channel is the alpha-weighted mix of both colours divided by that result
        // alpha.
        float alpha = Color.alpha(color) / 255f;
        float backgroundAlpha = Color.alpha(background) / 255f;
        float resultAlpha = alpha + backgroundAlpha * (1f - alpha);
        // When both colours are fully transparent, the result alpha is 0; returning 0 here avoids
        // dividing by zero below.
        if (resultAlpha == 0) {
            return 0;
        }
        // Example: an opaque color has alpha 1, so the background term is multiplied by 0 and the
        // result alpha is 1, returning color's channels unchanged. A color with alpha 0 over an
        // opaque background returns the background's channels. Channels are truncated, not
        // rounded.
        int r = (int) ((Color.red(color) * alpha + Color.red(background) * backgroundAlpha * (1f - alpha)) / resultAlpha);
        int g = (int) ((Color.green(color) * alpha + Color.green(background) * backgroundAlpha * (1f - alpha)) / resultAlpha);
        int b = (int) ((Color.blue(color) * alpha + Color.blue(background) * backgroundAlpha * (1f - alpha)) / resultAlpha);
        // The alpha is truncated as well, so a float result just under 1.0 yields 254 rather than
        // 255.
        return Color.argb((int) (resultAlpha * 255), r, g, b);
    }

    public static Drawable createSelectorDrawable(int color) {
        // Uses the 20dp circle mask when no mask type is given.
        return createSelectorDrawable(color, RIPPLE_MASK_CIRCLE_20DP);
    }

    /** A ripple of the given colour; the mask type tells its shape (rect, 20dp circle, borderless, circle fitting the view). */
    public static Drawable createSelectorDrawable(int color, int maskType) {
        Drawable mask = null;
        int radius = -1;
        if (maskType == RIPPLE_MASK_RECT) {
            // Only the mask's alpha limits the ripple, not its white colour; a ColorDrawable fills
            // its whole bounds, so the ripple covers the drawable's full rectangle.
            mask = new ColorDrawable(0xffffffff);
        } else if (maskType == RIPPLE_MASK_CIRCLE_20DP || maskType == RIPPLE_MASK_CIRCLE_AUTO) {
            // Both circle types use an oval mask stretched to the drawable's bounds; only the 20dp
            // type also fixes the ripple radius.
            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            circle.getPaint().setColor(0xffffffff);
            mask = circle;
            if (maskType == RIPPLE_MASK_CIRCLE_20DP) {
                radius = AndroidUtilities.dp(20);
            }
        }
        // The single WILD_CARD state gives the ripple color in every state. Content is null, and
        // with a null mask, as for RIPPLE_MASK_ALL, the RippleDrawable is unbounded.
        RippleDrawable drawable = new RippleDrawable(new ColorStateList(new int[][]{StateSet.WILD_CARD}, new int[]{color}), null, mask);
        // radius stays -1 for every type except RIPPLE_MASK_CIRCLE_20DP, so the other types keep
        // the radius RippleDrawable derives from its bounds.
        if (radius > 0) {
            drawable.setRadius(radius);
        }
        return drawable;
    }

    /** The drawable of resId tinted with the colour of colorKey. */
    public static Drawable getThemedDrawableByKey(Context context, int resId, int colorKey, ResourcesProvider resourcesProvider) {
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // drawables loaded from the same resource.
        Drawable drawable = context.getResources().getDrawable(resId, null).mutate();
        // SRC_IN keeps the drawable's alpha as the shape and fills it entirely with the key's
        // colour. The colour is read once here, so a later applyTheme does not retint the
        // drawable.
        drawable.setColorFilter(new PorterDuffColorFilter(getColor(colorKey, resourcesProvider), PorterDuff.Mode.SRC_IN));
        return drawable;
    }

    public static ShapeDrawable createRoundRectDrawable(int rad, int defaultColor) {
        // Applies one radius, in pixels, to all four corners.
        return createRoundRectDrawable(rad, rad, defaultColor);
    }

    /** A filled rectangle with the top corners rounded by topRad and the bottom ones by bottomRad. */
    public static ShapeDrawable createRoundRectDrawable(int topRad, int bottomRad, int defaultColor) {
        // RoundRectShape takes eight outer radii as x/y pairs for top-left, top-right,
        // bottom-right and bottom-left, so the first four values round the top and the last four
        // round the bottom. A null inset and null inner radii give a filled shape.
        ShapeDrawable drawable = new ShapeDrawable(new android.graphics.drawable.shapes.RoundRectShape(new float[] { topRad, topRad, topRad, topRad, bottomRad, bottomRad, bottomRad, bottomRad }, null, null));
        drawable.getPaint().setColor(defaultColor);
        return drawable;
    }

    /** A rounded rectangle of defaultColor that shows pressedColor while pressed. */
    public static Drawable createSimpleSelectorRoundRectDrawable(int rad, int defaultColor, int pressedColor) {
        // Passes rad on unchanged, so here the radius is in pixels, while the three-argument
        // createRadSelectorDrawable converts its radii from dp.
        return createRadSelectorDrawable(defaultColor, pressedColor, rad, rad);
    }

    /** Shows color while pressed, nothing otherwise; the corners are rounded by topRad and bottomRad dp. */
    public static Drawable createRadSelectorDrawable(int color, int topRad, int bottomRad) {
        // A default colour of 0 is fully transparent, so nothing is drawn until the view is
        // pressed.
        return createRadSelectorDrawable(0, color, AndroidUtilities.dp(topRad), AndroidUtilities.dp(bottomRad));
    }

    public static Drawable createRadSelectorDrawable(int defaultColor, int pressedColor, int topRad, int bottomRad) {
        android.graphics.drawable.StateListDrawable drawable = new android.graphics.drawable.StateListDrawable();
        // The pressed entry comes first for the same first-match reason as in
        // createSimpleSelectorCircleDrawable; the radii here are already in pixels.
        drawable.addState(new int[] { android.R.attr.state_pressed }, createRoundRectDrawable(topRad, bottomRad, pressedColor));
        drawable.addState(StateSet.WILD_CARD, createRoundRectDrawable(topRad, bottomRad, defaultColor));
        return drawable;
    }

    /** A circle filled with a vertical gradient from topColor to bottomColor. */
    public static Drawable createCircleDrawable(int size, int topColor, int bottomColor) {
        // TOP_BOTTOM orientation puts topColor at the top edge and bottomColor at the bottom edge.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { topColor, bottomColor });
        drawable.setShape(GradientDrawable.OVAL);
        // setSize gives the drawable an intrinsic size of size by size pixels.
        drawable.setSize(size, size);
        return drawable;
    }
}

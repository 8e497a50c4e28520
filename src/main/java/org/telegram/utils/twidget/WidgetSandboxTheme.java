/*
 * Builds the theme JSON for the widget sandbox from the chat bubble colors of either a given
 * ResourcesProvider or the global theme, for incoming or outgoing messages. Every color is
 * flattened to opaque #rrggbb: the bubble fill, averaged with the gradient stops when an outgoing
 * bubble has a gradient, is blended over white or black, and the other colors are then blended
 * over that fill. signature folds the same theme, font and bleed inputs into one int, and
 * solidOutBubble returns the flattened outgoing fill. If building fails, build returns only the
 * colorScheme object, the same text that scheme produces.
 */
package org.telegram.utils.twidget;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.RichWidgetBlock;

public final class WidgetSandboxTheme {
    /**
     * Read by position in build and signature: 0 bubble fill, 1 text, 2 time text (used as hint),
     * 3 link, 4 reply name (used as accent and section header).
     */
    private static final int[] IN = {
        Theme.key_chat_inBubble, Theme.key_chat_messageTextIn, Theme.key_chat_inTimeText,
        Theme.key_chat_messageLinkIn, Theme.key_chat_inReplyNameText
    };
    private static final int[] OUT = {
        Theme.key_chat_outBubble, Theme.key_chat_messageTextOut, Theme.key_chat_outTimeText,
        Theme.key_chat_messageLinkOut, Theme.key_chat_outReplyNameText
    };
    /**
     * Outgoing gradient stops; a first stop of 0 is read as "no gradient" by fill and
     * solidOutBubble.
     */
    private static final int[] GRADIENT = {
        Theme.key_chat_outBubbleGradient1, Theme.key_chat_outBubbleGradient2, Theme.key_chat_outBubbleGradient3
    };

    private WidgetSandboxTheme() {}

    public static String build(Theme.ResourcesProvider resources, boolean outgoing) {
        boolean dark = resources != null ? resources.isDark() : Theme.isCurrentThemeDark();
        int[] keys = outgoing ? OUT : IN;
        try {
            int base = fill(resources, outgoing);
            base = opaque(base, dark);
            int text = Theme.getColor(keys[1], resources);
            int hint = Theme.getColor(keys[2], resources);
            int link = Theme.getColor(keys[3], resources);
            int time = Theme.getColor(keys[4], resources);
            int button = Theme.getColor(Theme.key_featuredStickers_addButton, resources);
            int buttonText = Theme.getColor(Theme.key_featuredStickers_buttonText, resources);
            // The accent color at 10% alpha laid over the fill, used for secondary, header and
            // bottom bar backgrounds.
            int secondary = Theme.blendOver(base, Theme.multAlpha(time, 0.1f));

            JSONObject params = new JSONObject();
            params.put("bg_color", hex(base, base));
            params.put("text_color", hex(text, base));
            params.put("hint_color", hex(hint, base));
            params.put("link_color", hex(link, base));
            params.put("button_color", hex(button, base));
            // Button text is flattened over the button color, not the bubble fill, because it is
            // drawn on the button.
            params.put("button_text_color", hex(buttonText, button));
            params.put("secondary_bg_color", hex(secondary, base));
            params.put("accent_text_color", hex(time, base));
            params.put("subtitle_text_color", hex(hint, base));
            params.put("destructive_text_color", hex(Theme.getColor(Theme.key_text_RedRegular, resources), base));
            params.put("section_bg_color", hex(base, base));
            params.put("section_header_text_color", hex(time, base));
            params.put("section_separator_color", hex(Theme.multAlpha(text, 0.12f), base));
            params.put("header_bg_color", hex(secondary, base));
            params.put("bottom_bar_bg_color", hex(secondary, base));

            JSONObject buttonObject = new JSONObject();
            buttonObject.put("text", hex(time, base));
            JSONObject root = new JSONObject();
            root.put("colorScheme", dark ? "dark" : "light");
            root.put("params", params);
            root.put("button", buttonObject);
            root.put("text", textTokens());
            return root.toString();
        } catch (Exception exception) {
            FileLog.e(exception);
            // Falls back to only the scheme, so the sandbox still gets light or dark even when a
            // color lookup or JSON step throws.
            return "{\"colorScheme\":\"" + (dark ? "dark" : "light") + "\"}";
        }
    }

    /**
     * Rolling hash h = h * 31 + x, seeded with 1 for dark and 0 for light; int overflow wraps
     * silently, so only equality of results is meaningful.
     */
    public static int signature(Theme.ResourcesProvider resources, boolean outgoing) {
        boolean dark = resources != null ? resources.isDark() : Theme.isCurrentThemeDark();
        int value = dark ? 1 : 0;
        for (int key : outgoing ? OUT : IN) {
            value = value * 31 + Theme.getColor(key, resources);
        }
        if (outgoing) {
            for (int key : GRADIENT) {
                value = value * 31 + gradientColor(key, resources);
            }
        }
        value = value * 31 + Theme.getColor(Theme.key_featuredStickers_addButton, resources);
        value = value * 31 + Theme.getColor(Theme.key_featuredStickers_buttonText, resources);
        value = value * 31 + Theme.getColor(Theme.key_text_RedRegular, resources);
        value = value * 31 + SharedConfig.fontSize;
        // Float bits make any change in text size, even a fractional one, change the hash; 0 is
        // used before the paint exists.
        value = value * 31 + (Theme.chat_msgTextPaint != null ? Float.floatToIntBits(Theme.chat_msgTextPaint.getTextSize()) : 0);
        value = value * 31 + RichWidgetBlock.bleed();
        return value;
    }
    private static JSONObject textTokens() throws Exception {
        JSONObject text = new JSONObject();
        text.put("fontSize", SharedConfig.fontSize);
        TextPaint paint = Theme.chat_msgTextPaint;
        if (paint != null && paint.getTextSize() > 0) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float line = metrics.descent - metrics.ascent + metrics.leading;
            text.put("lineHeight", Math.round(Math.max(1f, Math.min(3f, line / paint.getTextSize())) * 100) / 100.0);
        }
        // Horizontal padding converts bleed from pixels by dividing by density; e.g. bleed 30 at
        // density 2.0 gives "8px 15px".
        text.put("padding", "8px " + Math.round(RichWidgetBlock.bleed() / AndroidUtilities.density) + "px");
        return text;
    }

    public static String scheme(boolean dark) {
        return "{\"colorScheme\":\"" + (dark ? "dark" : "light") + "\"}";
    }

    private static int fill(Theme.ResourcesProvider resources, boolean outgoing) {
        int color = Theme.getColor(outgoing ? OUT[0] : IN[0], resources);
        // Incoming bubbles and outgoing bubbles without a gradient use the plain bubble color.
        if (!outgoing || gradientColor(GRADIENT[0], resources) == 0) {
            return color;
        }
        // Averages RGB over the bubble color and each non-zero stop with integer division, keeping
        // the bubble's alpha; e.g. red 100 with one stop of red 200 gives 300 / 2 = 150.
        int red = Color.red(color), green = Color.green(color), blue = Color.blue(color), count = 1;
        for (int key : GRADIENT) {
            int item = gradientColor(key, resources);
            if (item != 0) {
                red += Color.red(item);
                green += Color.green(item);
                blue += Color.blue(item);
                count++;
            }
        }
        return Color.argb(Color.alpha(color), red / count, green / count, blue / count);
    }

    /**
     * Returns null when the outgoing bubble has no gradient; when selected, the selected-gradient
     * overlay is blended over the flattened fill.
     */
    public static Integer solidOutBubble(Theme.ResourcesProvider resources, boolean selected) {
        if (gradientColor(GRADIENT[0], resources) == 0) {
            return null;
        }
        boolean dark = resources != null ? resources.isDark() : Theme.isCurrentThemeDark();
        int color = opaque(fill(resources, true), dark);
        return selected
            ? Theme.blendOver(color, Theme.getColor(Theme.key_chat_outBubbleGradientSelectedOverlay, resources))
            : color;
    }

    private static int gradientColor(int key, Theme.ResourcesProvider resources) {
        // Reads through the provider when one is given, otherwise from the global theme, matching
        // how dark is chosen elsewhere.
        return resources != null ? resources.getCurrentColor(key) : Theme.getCurrentColor(key);
    }

    private static int opaque(int color, boolean dark) {
        // Composites over white in light themes and black in dark ones, so a translucent color
        // becomes opaque.
        return Theme.blendOver(dark ? Color.BLACK : Color.WHITE, color);
    }

    private static String hex(int color, int backdrop) {
        // The color is composited over the backdrop and only RGB is written, in lowercase hex;
        // Locale.US keeps the digits ASCII.
        int value = Theme.blendOver(backdrop, color);
        return String.format(Locale.US, "#%02x%02x%02x", Color.red(value), Color.green(value), Color.blue(value));
    }
}

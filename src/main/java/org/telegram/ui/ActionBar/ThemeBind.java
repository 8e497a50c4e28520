/*
 * Remembers, for each view, which theme color key produced each color it was given, so that a
 * later theme pass can recompute those colors and write them again. Every bind method resolves the
 * color at once, writes it to the view, and stores a Binding inside a Bindings object kept in the
 * view's R.id.theme_bind tag; the Binding holds the key, an optional second key and operation, the
 * resources provider and the color just written. updateTree, updateAll and updateAllForFrame walk
 * view trees with a Walker and call update on each view. update re-resolves every binding but
 * writes only where the target still shows the last color written here, or already shows the new
 * one, so colors set by other code are left alone. collectColorKeys walks the same trees to gather
 * every key in use.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;

import org.telegram.messenger.R;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.RecyclerListView;

/**
 * Manual theme binding scheme
 */
public final class ThemeBind {

    // value operations about bound key
    public static final class Spec {
        /**
         * key is the theme key to read, key2 the second key used by OP_BLEND and OP_BLEND_OVER (-1
         * when unused), and op one of the OP_ constants that resolve switches on.
         */
        final int key, key2, op;
        /**
         * Operand of the operation: an alpha from 0 to 255 for OP_ALPHA, a factor for
         * OP_MULT_ALPHA and a blend ratio for OP_BLEND; the other operations ignore it.
         */
        final float value;

        /**
         * Instances come only from the factory methods below, each of which fixes which of these
         * fields its operation reads.
         */
        private Spec(int key, int key2, int op, float value) {
            this.key = key;
            this.key2 = key2;
            this.op = op;
            this.value = value;
        }
    }

    /**
     * Plain key color with no transformation; equivalent to the int-key overloads of every bind
     * method.
     */
    public static Spec of(int key) {
        return new Spec(key, -1, OP_NONE, 0f);
    }

    /**
     * Replaces the alpha byte of the key color; for example alpha(key, 128) on 0xFF112233 resolves
     * to 0x80112233.
     */
    public static Spec alpha(int key, int alpha) {
        return new Spec(key, -1, OP_ALPHA, alpha);
    }

    /**
     * Scales the key color's alpha through Theme.multAlpha with the factor mul.
     */
    public static Spec multAlpha(int key, float mul) {
        return new Spec(key, -1, OP_MULT_ALPHA, mul);
    }

    /**
     * Resolves to the ripple color that Theme.AdaptiveRipple.calcRippleColor derives from the key
     * color.
     */
    public static Spec adaptiveRipple(int key) {
        return new Spec(key, -1, OP_ADAPTIVE_RIPPLE, 0f);
    }

    /**
     * Mixes the key color toward key2's color with ColorUtils.blendARGB: ratio 0 keeps the first
     * color, 1 gives the second, and 0.5 lands halfway on each channel.
     */
    public static Spec blend(int key, int key2, float alpha) {
        return new Spec(key, key2, OP_BLEND, alpha);
    }

    /**
     * Combines the key color with bgKey's color through Theme.blendOver; bgKey is stored as key2,
     * so collectColorKeys reports it as well.
     */
    public static Spec blendOver(int key, int bgKey) {
        return new Spec(key, bgKey, OP_BLEND_OVER, 0f);
    }

    /**
     * Receives the resolved color of a custom binding, both at bind time and on every later update
     * that decides to rewrite it.
     */
    public interface ColorSetter {
        void set(int color);
    }

    /**
     * Reads back the target's current color so update can tell whether other code changed it since
     * the last write; without a getter the target is never rewritten by update.
     */
    public interface ColorGetter {
        int get();
    }

    /**
     * View-taking variants get the bound view on each call, so one instance can serve many views.
     */
    public interface ViewColorSetter<V extends View> {
        void set(V view, int color);
    }

    public interface ViewColorGetter<V extends View> {
        int get(V view);
    }

    // general

    private static boolean isLambda(Object o) {
        // Treats synthetic classes and class names carrying the lambda markers as lambdas;
        // Binding.set keeps such providers by a strong reference and every other provider by a
        // weak one.
        final Class<?> c = o.getClass();
        return c.isSynthetic() || c.getName().contains("$$Lambda") || c.getName().contains("$$ExternalSynthetic");
    }

    /**
     * Reads the key color through the given provider and transforms it by op; key2's color is read
     * only for OP_BLEND and OP_BLEND_OVER. An unknown op falls into the default branch and returns
     * the plain key color.
     */
    private static int resolve(int key, int key2, int op, float value, Theme.ResourcesProvider resources) {
        int color = Theme.getColor(key, resources);
        switch (op) {
            default:
            case OP_NONE:
                break;
            case OP_ALPHA:
                // The float is truncated, so 127.9 becomes alpha 127; ColorUtils.setAlphaComponent
                // expects a value from 0 to 255.
                color = ColorUtils.setAlphaComponent(color, (int) value);
                break;
            case OP_MULT_ALPHA:
                color = Theme.multAlpha(color, value);
                break;
            case OP_BLEND:
                // value is the blendARGB ratio: 0.25 keeps three quarters of the key color and
                // takes one quarter of key2's color per channel.
                color = ColorUtils.blendARGB(color, Theme.getColor(key2, resources), value);
                break;
            case OP_BLEND_OVER:
                color = Theme.blendOver(color, Theme.getColor(key2, resources));
                break;
            case OP_ADAPTIVE_RIPPLE:
                color = Theme.AdaptiveRipple.calcRippleColor(color);
                break;
        }
        return color;
    }

    // text color

    public static void textColor(TextView view, int key) {
        // A null provider is passed through unchanged and stored the same way, so every later
        // update also resolves this key with no provider.
        textColor(view, key, null);
    }

    public static void textColor(TextView view, int key, Theme.ResourcesProvider resources) {
        bindText(view, key, -1, OP_NONE, 0f, resources);
    }

    public static void textColor(TextView view, Spec spec) {
        textColor(view, spec, null);
    }

    public static void textColor(TextView view, Spec spec, Theme.ResourcesProvider resources) {
        bindText(view, spec.key, spec.key2, spec.op, spec.value, resources);
    }

    /**
     * SimpleTextView overloads mirror the TextView ones; apply later compares their current color
     * with the applied one by RGB only.
     */
    public static void textColor(SimpleTextView view, int key) {
        textColor(view, key, null);
    }

    public static void textColor(SimpleTextView view, int key, Theme.ResourcesProvider resources) {
        bindText(view, key, -1, OP_NONE, 0f, resources);
    }

    public static void textColor(SimpleTextView view, Spec spec) {
        textColor(view, spec, null);
    }

    public static void textColor(SimpleTextView view, Spec spec, Theme.ResourcesProvider resources) {
        bindText(view, spec.key, spec.key2, spec.op, spec.value, resources);
    }

    /**
     * AnimatedTextView overloads share SLOT_TEXT and the same RGB-only comparison as
     * SimpleTextView.
     */
    public static void textColor(AnimatedTextView view, int key) {
        textColor(view, key, null);
    }

    public static void textColor(AnimatedTextView view, int key, Theme.ResourcesProvider resources) {
        bindText(view, key, -1, OP_NONE, 0f, resources);
    }

    public static void textColor(AnimatedTextView view, Spec spec) {
        textColor(view, spec, null);
    }

    public static void textColor(AnimatedTextView view, Spec spec, Theme.ResourcesProvider resources) {
        bindText(view, spec.key, spec.key2, spec.op, spec.value, resources);
    }

    /**
     * Writes the color now and records it under SLOT_TEXT, replacing any earlier text binding on
     * this view. The only callers are the public overloads for TextView, SimpleTextView and
     * AnimatedTextView, so the final branch handles the last of those types.
     */
    private static void bindText(View view, int key, int key2, int op, float value, Theme.ResourcesProvider resources) {
        final int color = resolve(key, key2, op, value, resources);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof SimpleTextView) {
            ((SimpleTextView) view).setTextColor(color);
        } else {
            ((AnimatedTextView) view).setTextColor(color);
        }

        // The color just written is stored as applied; the next update uses it to see whether
        // other code has changed the text color since.
        put(view, SLOT_TEXT, key, key2, op, value, resources, color, null);
    }

    // text view extra

    public static void hintTextColor(TextView view, int key) {
        // Hint, link and highlight colors each have their own slot in the array, so binding one of
        // them never replaces another.
        hintTextColor(view, key, null);
    }

    public static void hintTextColor(TextView view, int key, Theme.ResourcesProvider resources) {
        bindTextView(view, SLOT_HINT, key, -1, OP_NONE, 0f, resources);
    }

    public static void hintTextColor(TextView view, Spec spec) {
        hintTextColor(view, spec, null);
    }

    public static void hintTextColor(TextView view, Spec spec, Theme.ResourcesProvider resources) {
        bindTextView(view, SLOT_HINT, spec.key, spec.key2, spec.op, spec.value, resources);
    }

    public static void linkTextColor(TextView view, int key) {
        linkTextColor(view, key, null);
    }

    public static void linkTextColor(TextView view, int key, Theme.ResourcesProvider resources) {
        bindTextView(view, SLOT_LINK, key, -1, OP_NONE, 0f, resources);
    }

    public static void linkTextColor(TextView view, Spec spec) {
        linkTextColor(view, spec, null);
    }

    public static void linkTextColor(TextView view, Spec spec, Theme.ResourcesProvider resources) {
        bindTextView(view, SLOT_LINK, spec.key, spec.key2, spec.op, spec.value, resources);
    }

    public static void highlightColor(TextView view, int key) {
        highlightColor(view, key, null);
    }

    public static void highlightColor(TextView view, int key, Theme.ResourcesProvider resources) {
        bindTextView(view, SLOT_HIGHLIGHT, key, -1, OP_NONE, 0f, resources);
    }

    public static void highlightColor(TextView view, Spec spec) {
        highlightColor(view, spec, null);
    }

    public static void highlightColor(TextView view, Spec spec, Theme.ResourcesProvider resources) {
        bindTextView(view, SLOT_HIGHLIGHT, spec.key, spec.key2, spec.op, spec.value, resources);
    }

    /**
     * slot is SLOT_HINT, SLOT_LINK or SLOT_HIGHLIGHT here; apply later casts the view to TextView
     * for exactly these slots, which holds because only this method records them.
     */
    private static void bindTextView(TextView view, int slot, int key, int key2, int op, float value, Theme.ResourcesProvider resources) {
        final int color = resolve(key, key2, op, value, resources);
        switch (slot) {
            case SLOT_HINT:
                view.setHintTextColor(color);
                break;
            case SLOT_LINK:
                view.setLinkTextColor(color);
                break;
            case SLOT_HIGHLIGHT:
                view.setHighlightColor(color);
                break;
        }

        // No filter object is needed for these slots, so appliedObject is cleared.
        put(view, slot, key, key2, op, value, resources, color, null);
    }

    // background color

    public static void backgroundColor(View view, int key) {
        backgroundColor(view, key, null);
    }

    public static void backgroundColor(View view, int key, Theme.ResourcesProvider resources) {
        bindBackground(view, key, -1, OP_NONE, 0f, resources);
    }

    public static void backgroundColor(View view, Spec spec) {
        backgroundColor(view, spec, null);
    }

    public static void backgroundColor(View view, Spec spec, Theme.ResourcesProvider resources) {
        bindBackground(view, spec.key, spec.key2, spec.op, spec.value, resources);
    }

    /**
     * Writes a plain color with setBackgroundColor; apply later refreshes it only while the
     * background is still a ColorDrawable, or in the two ActionBar cases it reads separately.
     */
    private static void bindBackground(View view, int key, int key2, int op, float value, Theme.ResourcesProvider resources) {
        final int color = resolve(key, key2, op, value, resources);
        view.setBackgroundColor(color);

        put(view, SLOT_BACKGROUND, key, key2, op, value, resources, color, null);
    }

    // drawable color filter

    public static void colorFilter(android.widget.ImageView view, int key, PorterDuff.Mode mode) {
        // Tints an ImageView by a PorterDuffColorFilter built from the resolved color and the
        // given mode.
        colorFilter(view, key, null, mode);
    }

    public static void colorFilter(android.widget.ImageView view, int key, Theme.ResourcesProvider resources, PorterDuff.Mode mode) {
        bindColorFilter(view, key, -1, OP_NONE, 0f, resources, mode);
    }

    public static void colorFilter(android.widget.ImageView view, Spec spec, PorterDuff.Mode mode) {
        colorFilter(view, spec, null, mode);
    }

    public static void colorFilter(android.widget.ImageView view, Spec spec, Theme.ResourcesProvider resources, PorterDuff.Mode mode) {
        bindColorFilter(view, spec.key, spec.key2, spec.op, spec.value, resources, mode);
    }

    /**
     * The new filter instance becomes appliedObject; apply compares the image view's current
     * filter with it by identity, so any filter set by other code stops further updates.
     */
    private static void bindColorFilter(android.widget.ImageView view, int key, int key2, int op, float alpha, Theme.ResourcesProvider resources, PorterDuff.Mode mode) {
        final int color = resolve(key, key2, op, alpha, resources);
        final PorterDuffColorFilter filter = new PorterDuffColorFilter(color, mode);
        view.setColorFilter(filter);

        Binding binding = put(view, SLOT_COLOR_FILTER, key, key2, op, alpha, resources, color, filter);
        // mode is kept on the binding so each update can rebuild a filter with the same blending.
        binding.mode = mode;
    }

    public static void drawableColorFilter(View host, Drawable drawable, int key, PorterDuff.Mode mode) {
        // The host view only owns the tracking; the filter goes on the drawable itself.
        drawableColorFilter(host, drawable, key, null, mode);
    }

    public static void drawableColorFilter(View host, Drawable drawable, int key, Theme.ResourcesProvider resources, PorterDuff.Mode mode) {
        bindDrawable(host, drawable, key, -1, OP_NONE, 0f, resources, mode);
    }

    public static void drawableColorFilter(View host, Drawable drawable, Spec spec, PorterDuff.Mode mode) {
        drawableColorFilter(host, drawable, spec, null, mode);
    }

    public static void drawableColorFilter(View host, Drawable drawable, Spec spec, Theme.ResourcesProvider resources, PorterDuff.Mode mode) {
        bindDrawable(host, drawable, spec.key, spec.key2, spec.op, spec.value, resources, mode);
    }

    /**
     * Tints a drawable that is drawn by host and keeps a weak reference to it in the host's
     * bindings, so update can retint it and invalidate the host.
     */
    private static void bindDrawable(View host, Drawable drawable, int key, int key2, int op, float alpha, Theme.ResourcesProvider resources, PorterDuff.Mode mode) {
        final int color = resolve(key, key2, op, alpha, resources);
        final PorterDuffColorFilter filter = new PorterDuffColorFilter(color, mode);
        drawable.setColorFilter(filter);
        // With no host the filter is applied once and nothing is tracked.
        if (host == null) return;

        // Several drawables can be bound to one host, so they live in a growable list instead of a
        // fixed slot.
        final Bindings binding = bindings(host, true);
        if (binding.drawables == null) binding.drawables = new ArrayList<>(2);

        Binding tracked = null;
        // Runs backwards so removing index i leaves the indices still to visit unchanged. An entry
        // for this same drawable, matched by identity, is reused.
        for (int i = binding.drawables.size() - 1; i >= 0; --i) {
            final Binding cur = binding.drawables.get(i);
            final Drawable ref = cur.drawable.get();
            if (ref == drawable) {
                tracked = cur;
                continue;
            }
            // Other entries are dropped once their drawable was collected, or once its filter is
            // no longer the one set here, unless that entry is marked untracked.
            if (ref == null || (!cur.untracked && ref.getColorFilter() != cur.appliedObject)) binding.drawables.remove(i);
        }

        if (tracked == null) {
            tracked = new Binding();
            tracked.drawable = new WeakReference<>(drawable);
            binding.drawables.add(tracked);
        }

        tracked.set(key, key2, op, alpha, resources);
        tracked.applied = color;
        tracked.appliedObject = filter;
        tracked.mode = mode;
        // When the drawable does not hand back the filter it was given, identity checks cannot
        // work; the entry is then flagged untracked and applyDrawable updates it without that
        // check.
        tracked.untracked = drawable.getColorFilter() != filter;
    }

    // custom targets

    public static void custom(View view, int slot, int key, Theme.ResourcesProvider resources, ColorGetter customGetter, ColorSetter customSetter) {
        // The caller picks slot; it identifies this binding in the view's custom list, so binding
        // the same slot number again replaces the earlier accessors and key.
        bindCustom(view, slot, key, -1, OP_NONE, 0f, resources, customGetter, customSetter);
    }

    public static void custom(View view, int slot, Spec spec, Theme.ResourcesProvider resources, ColorGetter customGetter, ColorSetter customSetter) {
        bindCustom(view, slot, spec.key, spec.key2, spec.op, spec.value, resources, customGetter, customSetter);
    }

    /**
     * View-taking accessors are handed the bound view on each update, so a single shared lambda
     * can serve many views.
     */
    public static <V extends View> void custom(V view, int slot, int key, Theme.ResourcesProvider resources, ViewColorGetter<V> customGetter, ViewColorSetter<V> customSetter) {
        bindViewCustom(view, slot, key, -1, OP_NONE, 0f, resources, customGetter, customSetter);
    }

    public static <V extends View> void custom(V view, int slot, Spec spec, Theme.ResourcesProvider resources, ViewColorGetter<V> customGetter, ViewColorSetter<V> customSetter) {
        bindViewCustom(view, slot, spec.key, spec.key2, spec.op, spec.value, resources, customGetter, customSetter);
    }

    /**
     * The getter and setter are widened to View for storage; update only ever passes this same
     * view back, which is a V.
     */
    @SuppressWarnings("unchecked")
    private static <V extends View> void bindViewCustom(V view, int slot, int key, int key2, int op, float alpha, Theme.ResourcesProvider resources, ViewColorGetter<V> customGetter, ViewColorSetter<V> customSetter) {
        final int color = resolve(key, key2, op, alpha, resources);
        // The setter runs before the binding is recorded, so the color stored as applied is
        // already on the target.
        customSetter.set(view, color);

        final Binding binding = customBinding(view, slot);
        binding.set(key, key2, op, alpha, resources);
        // Clears accessors left by an earlier bindCustom on the same slot, so this slot holds one
        // kind of accessor only.
        binding.getter = null;
        binding.setter = null;
        binding.viewGetter = (ViewColorGetter<View>) customGetter;
        binding.viewSetter = (ViewColorSetter<View>) customSetter;
        // builtin false makes update read and write through the stored accessors instead of
        // getSlot and setSlot.
        binding.builtin = false;
        binding.applied = color;
    }

    /**
     * Used by the built-in targets (action bar, lists, radio buttons, edit text): the binding is
     * recorded first, then resolved through itself so it uses the provider exactly as stored, and
     * the color is written by setSlot.
     */
    private static void bindSlot(View view, int slot, int key, int key2, int op, float alpha, Theme.ResourcesProvider resources) {
        final Binding binding = slotBinding(view, slot, key, key2, op, alpha, resources);
        final int color = binding.resolve();
        setSlot(view, binding, color);
        binding.applied = color;
    }

    /**
     * Finds or creates the binding for slot in the custom list, stores the key and provider, and
     * marks it builtin with no accessors. The built-in slot numbers 1–6, 20–24 and 30–36 share
     * this list with caller-chosen custom slots, so a custom slot with one of those numbers on the
     * same view reuses that binding.
     */
    private static Binding slotBinding(View view, int slot, int key, int key2, int op, float alpha, Theme.ResourcesProvider resources) {
        final Binding binding = customBinding(view, slot);
        binding.set(key, key2, op, alpha, resources);
        binding.getter = null;
        binding.setter = null;
        binding.viewGetter = null;
        binding.viewSetter = null;
        binding.builtin = true;
        return binding;
    }

    // current value of a builtin slot, ~applied when it cannot be read
    private static int getSlot(View view, Binding binding) {
        // Returning ~applied gives a value that differs from applied, so update never writes the
        // slot and at most records the new color; this is how views of the wrong type and
        // unreadable targets are left untouched.
        switch (binding.slot) {
            case SLOT_AB_ITEMS:
                return view instanceof org.telegram.ui.ActionBar.ActionBar ? ((org.telegram.ui.ActionBar.ActionBar) view).itemsColor : ~binding.applied;
            case SLOT_AB_ITEMS_AM:
                return view instanceof org.telegram.ui.ActionBar.ActionBar ? ((org.telegram.ui.ActionBar.ActionBar) view).itemsActionModeColor : ~binding.applied;
            case SLOT_AB_SELECTOR:
                return view instanceof org.telegram.ui.ActionBar.ActionBar ? ((org.telegram.ui.ActionBar.ActionBar) view).itemsBackgroundColor : ~binding.applied;
            case SLOT_AB_SELECTOR_AM:
                return view instanceof org.telegram.ui.ActionBar.ActionBar ? ((org.telegram.ui.ActionBar.ActionBar) view).itemsActionModeBackgroundColor : ~binding.applied;
            case SLOT_AB_TITLE:
                return view instanceof org.telegram.ui.ActionBar.ActionBar ? ((org.telegram.ui.ActionBar.ActionBar) view).getTitleColorToSet() : ~binding.applied;
            case SLOT_AB_SUBTITLE:
                return view instanceof org.telegram.ui.ActionBar.ActionBar ? ((org.telegram.ui.ActionBar.ActionBar) view).getSubtitleColorInternal() : ~binding.applied;
            case SLOT_LIST_SELECTOR:
                return view instanceof RecyclerListView ? ((RecyclerListView) view).getSelectorDrawableColor() : ~binding.applied;
            case SLOT_LIST_GLOW:
                return view instanceof RecyclerListView ? ((RecyclerListView) view).getGlowColor() : ~binding.applied;
            case SLOT_THEMED_BACKGROUND:
                // Reports applied while the view still shows the tracked drawable, so update
                // recolors it; once the background was replaced or the drawable collected it
                // reports ~applied and the slot is skipped.
                final Drawable tracked = binding.drawable != null ? binding.drawable.get() : null;
                return tracked == null || view.getBackground() != tracked ? ~binding.applied : binding.applied;
            case SLOT_RADIO:
                return view instanceof org.telegram.ui.Components.RadioButton ? ((org.telegram.ui.Components.RadioButton) view).getColor() : ~binding.applied;
            case SLOT_RADIO_CHECKED:
                return view instanceof org.telegram.ui.Components.RadioButton ? ((org.telegram.ui.Components.RadioButton) view).getCheckedColor() : ~binding.applied;
        }
        // Edit-text slots are readable only on EditTextBoldCursor; any other view falls through to
        // ~applied.
        if (view instanceof EditTextBoldCursor) {
            final EditTextBoldCursor edit = (EditTextBoldCursor) view;
            switch (binding.slot) {
                case SLOT_CURSOR:
                    return edit.getCursorColor();
                case SLOT_LINE:
                    return edit.getLineColor();
                case SLOT_LINE_ACTIVE:
                    return edit.getActiveLineColor();
                case SLOT_LINE_ERROR:
                    return edit.getErrorLineColor();
                case SLOT_EDIT_HINT:
                    return edit.getHintColor();
                case SLOT_EDIT_HEADER_HINT:
                    return edit.getHeaderHintColor();
                case SLOT_EDIT_HANDLES:
                    return edit.getHandlesColor();
            }
        }
        return ~binding.applied;
    }

    /**
     * Writes color into a built-in target. A view of the wrong type is skipped without error,
     * which matters for bindSlot, since it calls this without a type check.
     */
    private static void setSlot(View view, Binding binding, int color) {
        switch (binding.slot) {
            // Both action bar item slots share one setter, and the boolean selects the action-mode
            // variant.
            case SLOT_AB_ITEMS:
            case SLOT_AB_ITEMS_AM:
                if (view instanceof org.telegram.ui.ActionBar.ActionBar) {
                    ((org.telegram.ui.ActionBar.ActionBar) view).setItemsColor(color, binding.slot == SLOT_AB_ITEMS_AM);
                }
                return;
            case SLOT_AB_SELECTOR:
            case SLOT_AB_SELECTOR_AM:
                if (view instanceof org.telegram.ui.ActionBar.ActionBar) {
                    ((org.telegram.ui.ActionBar.ActionBar) view).setItemsBackgroundColor(color, binding.slot == SLOT_AB_SELECTOR_AM);
                }
                return;
            case SLOT_AB_TITLE:
                if (view instanceof org.telegram.ui.ActionBar.ActionBar) {
                    ((org.telegram.ui.ActionBar.ActionBar) view).setTitleColor(color);
                }
                return;
            case SLOT_AB_SUBTITLE:
                if (view instanceof org.telegram.ui.ActionBar.ActionBar) {
                    ((org.telegram.ui.ActionBar.ActionBar) view).setSubtitleColor(color);
                }
                return;
            case SLOT_LIST_SELECTOR:
                if (view instanceof RecyclerListView) {
                    ((RecyclerListView) view).setSelectorDrawableColor(color);
                }
                return;
            case SLOT_LIST_GLOW:
                if (view instanceof RecyclerListView) {
                    ((RecyclerListView) view).setGlowColor(color);
                }
                return;
            case SLOT_THEMED_BACKGROUND:
                final Drawable tracked = binding.drawable != null ? binding.drawable.get() : null;
                // Skips when the drawable is gone or the color is unchanged. Otherwise it tints
                // with MULTIPLY, which multiplies each channel by the color's: white pixels become
                // exactly the color and black stays black.
                if (tracked == null || color == binding.applied) return;
                tracked.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
                view.invalidate();
                return;
            // RadioButton.setColor takes both colors, so the current checked color is read back
            // and passed on unchanged.
            case SLOT_RADIO:
                if (view instanceof org.telegram.ui.Components.RadioButton) {
                    ((org.telegram.ui.Components.RadioButton) view).setColor(color, ((org.telegram.ui.Components.RadioButton) view).getCheckedColor());
                }
                return;
            case SLOT_RADIO_CHECKED:
                if (view instanceof org.telegram.ui.Components.RadioButton) {
                    ((org.telegram.ui.Components.RadioButton) view).setCheckedColor(color);
                }
                return;
        }
        if (view instanceof EditTextBoldCursor) {
            final EditTextBoldCursor edit = (EditTextBoldCursor) view;
            switch (binding.slot) {
                case SLOT_CURSOR:
                    edit.setCursorColor(color);
                    return;
                case SLOT_LINE:
                    edit.setLineColor(color);
                    return;
                case SLOT_LINE_ACTIVE:
                    edit.setActiveLineColor(color);
                    return;
                case SLOT_LINE_ERROR:
                    edit.setErrorLineColor(color);
                    return;
                case SLOT_EDIT_HINT:
                    edit.setHintColor(color);
                    return;
                case SLOT_EDIT_HEADER_HINT:
                    edit.setHeaderHintColor(color);
                    return;
                case SLOT_EDIT_HANDLES:
                    edit.setHandlesColor(color);
                    return;
            }
        }
    }

    /**
     * Linear find-or-create by slot number; the list starts with capacity 2, as a view carries few
     * such targets.
     */
    private static Binding customBinding(View view, int slot) {
        final Bindings binding = bindings(view, true);
        if (binding.custom == null) binding.custom = new ArrayList<>(2);
        for (int i = 0; i < binding.custom.size(); ++i)
            if (binding.custom.get(i).slot == slot) return binding.custom.get(i);

        final Binding targeter = new Binding();
        targeter.slot = slot;
        binding.custom.add(targeter);
        return targeter;
    }

    /**
     * Same find-or-create as customBinding; the setter is called right away and again on each
     * later update that changes the color.
     */
    private static void bindCustom(View view, int slot, int key, int key2, int op, float alpha, Theme.ResourcesProvider resources, ColorGetter getter, ColorSetter setter) {
        final int color = resolve(key, key2, op, alpha, resources);
        setter.set(color);

        final Bindings bindings = bindings(view, true);
        if (bindings.custom == null) bindings.custom = new ArrayList<>(2);

        Binding custom = null;
        for (int i = 0; i < bindings.custom.size(); ++i)
            if (bindings.custom.get(i).slot == slot) {
                custom = bindings.custom.get(i);
                break;
            }

        if (custom == null) {
            custom = new Binding();
            custom.slot = slot;
            bindings.custom.add(custom);
        }

        custom.set(key, key2, op, alpha, resources);
        custom.getter = getter;
        custom.setter = setter;
        custom.viewGetter = null;
        custom.viewSetter = null;
        custom.builtin = false;
        custom.applied = color;
    }

    public static void actionBarItemsColor(org.telegram.ui.ActionBar.ActionBar actionBar, int key, boolean actionMode) {
        actionBarItemsColor(actionBar, key, null, actionMode);
    }

    public static void actionBarItemsColor(org.telegram.ui.ActionBar.ActionBar actionBar, int key, Theme.ResourcesProvider resources, boolean actionMode) {
        // actionMode selects a separate slot, so the normal and action-mode item colors can both
        // be bound on one action bar.
        bindSlot(actionBar, actionMode ? SLOT_AB_ITEMS_AM : SLOT_AB_ITEMS, key, -1, OP_NONE, 0f, resources);
    }

    public static void actionBarItemsBackgroundColor(org.telegram.ui.ActionBar.ActionBar actionBar, int key, boolean actionMode) {
        actionBarItemsBackgroundColor(actionBar, key, null, actionMode);
    }

    public static void actionBarItemsBackgroundColor(org.telegram.ui.ActionBar.ActionBar actionBar, int key, Theme.ResourcesProvider resources, boolean actionMode) {
        bindSlot(actionBar, actionMode ? SLOT_AB_SELECTOR_AM : SLOT_AB_SELECTOR, key, -1, OP_NONE, 0f, resources);
    }

    public static void actionBarTitleColor(org.telegram.ui.ActionBar.ActionBar actionBar, int key) {
        actionBarTitleColor(actionBar, key, null);
    }

    public static void actionBarTitleColor(org.telegram.ui.ActionBar.ActionBar actionBar, int key, Theme.ResourcesProvider resources) {
        bindSlot(actionBar, SLOT_AB_TITLE, key, -1, OP_NONE, 0f, resources);
    }

    public static void actionBarSubtitleColor(org.telegram.ui.ActionBar.ActionBar actionBar, int key) {
        actionBarSubtitleColor(actionBar, key, null);
    }

    public static void actionBarSubtitleColor(org.telegram.ui.ActionBar.ActionBar actionBar, int key, Theme.ResourcesProvider resources) {
        bindSlot(actionBar, SLOT_AB_SUBTITLE, key, -1, OP_NONE, 0f, resources);
    }

    /**
     * These targets are only written on EditTextBoldCursor; update reads them back through its
     * getters before rewriting.
     */
    public static void editHintColor(EditTextBoldCursor editText, int key) {
        editHintColor(editText, key, null);
    }

    public static void editHintColor(EditTextBoldCursor editText, int key, Theme.ResourcesProvider resources) {
        bindSlot(editText, SLOT_EDIT_HINT, key, -1, OP_NONE, 0f, resources);
    }

    public static void editHeaderHintColor(EditTextBoldCursor editText, int key) {
        editHeaderHintColor(editText, key, null);
    }

    public static void editHeaderHintColor(EditTextBoldCursor editText, int key, Theme.ResourcesProvider resources) {
        bindSlot(editText, SLOT_EDIT_HEADER_HINT, key, -1, OP_NONE, 0f, resources);
    }

    public static void editHandlesColor(EditTextBoldCursor editText, int key) {
        editHandlesColor(editText, key, null);
    }

    public static void editHandlesColor(EditTextBoldCursor editText, int key, Theme.ResourcesProvider resources) {
        bindSlot(editText, SLOT_EDIT_HANDLES, key, -1, OP_NONE, 0f, resources);
    }

    public static void cursorColor(EditTextBoldCursor editText, int key) {
        cursorColor(editText, key, null);
    }

    public static void cursorColor(EditTextBoldCursor editText, int key, Theme.ResourcesProvider resources) {
        bindSlot(editText, SLOT_CURSOR, key, -1, OP_NONE, 0f, resources);
    }

    public static void lineColors(EditTextBoldCursor editText, int lineKey, int activeLineKey, int errorLineKey) {
        lineColors(editText, lineKey, activeLineKey, errorLineKey, null);
    }

    public static void lineColors(EditTextBoldCursor editText, int lineKey, int activeLineKey, int errorLineKey, Theme.ResourcesProvider resources) {
        // All three line colors are set in one call instead of through setSlot one at a time.
        editText.setLineColors(
                Theme.getColor(lineKey, resources),
                Theme.getColor(activeLineKey, resources),
                Theme.getColor(errorLineKey, resources)
        );

        // applied comes from the view's own getter rather than the resolved color, so the next
        // update compares against exactly what the view stored.
        slotBinding(editText, SLOT_LINE, lineKey, -1, OP_NONE, 0f, resources).applied = editText.getLineColor();
        slotBinding(editText, SLOT_LINE_ACTIVE, activeLineKey, -1, OP_NONE, 0f, resources).applied = editText.getActiveLineColor();
        slotBinding(editText, SLOT_LINE_ERROR, errorLineKey, -1, OP_NONE, 0f, resources).applied = editText.getErrorLineColor();
    }

    public static void radioColors(org.telegram.ui.Components.RadioButton radioButton, int colorKey, int checkedColorKey) {
        radioColors(radioButton, colorKey, checkedColorKey, null);
    }

    public static void radioColors(org.telegram.ui.Components.RadioButton radioButton, int colorKey, int checkedColorKey, Theme.ResourcesProvider resources) {
        // Both colors are set directly first; bindSlot then resolves each again and writes through
        // setSlot, where SLOT_RADIO keeps the checked color just set.
        radioButton.setColor(Theme.getColor(colorKey, resources), Theme.getColor(checkedColorKey, resources));
        bindSlot(radioButton, SLOT_RADIO, colorKey, -1, OP_NONE, 0f, resources);
        bindSlot(radioButton, SLOT_RADIO_CHECKED, checkedColorKey, -1, OP_NONE, 0f, resources);
    }

    public static void themedBackground(View view, Context context, int imageResKey, int colorKey) {
        themedBackground(view, context, imageResKey, colorKey, null);
    }

    public static void themedBackground(View view, Context context, int imageResKey, int colorKey, Theme.ResourcesProvider resources) {
        // A null drawable still clears the view's background but records nothing, so an earlier
        // themed-background binding remains and is skipped, because its drawable no longer is the
        // background.
        final Drawable drawable = Theme.getThemedDrawableByKey(context, imageResKey, colorKey, resources);
        view.setBackground(drawable);
        if (drawable == null) return;

        final Binding binding = slotBinding(view, SLOT_THEMED_BACKGROUND, colorKey, -1, OP_NONE, 0f, resources);
        binding.drawable = new WeakReference<>(drawable);
        // applied is the plain key color, so the first update rewrites the tint only once the
        // key's color has changed.
        binding.applied = Theme.getColor(colorKey, resources);
    }

    public static void listSelectorColor(RecyclerListView listView, int key) {
        listSelectorColor(listView, key, null);
    }

    public static void listSelectorColor(RecyclerListView listView, int key, Theme.ResourcesProvider resources) {
        bindSlot(listView, SLOT_LIST_SELECTOR, key, -1, OP_NONE, 0f, resources);
    }

    /**
     * Accepts any RecyclerView, but getSlot and setSlot act only on RecyclerListView; other lists
     * get a binding that is never written.
     */
    public static void listGlowColor(RecyclerView recyclerView, int key) {
        listGlowColor(recyclerView, key, null);
    }

    public static void listGlowColor(RecyclerView recyclerView, int key, Theme.ResourcesProvider resources) {
        bindSlot(recyclerView, SLOT_LIST_GLOW, key, -1, OP_NONE, 0f, resources);
    }

    // selector background

    public static void selectorBackground(View view, Drawable background, Spec content, Spec over, Theme.ResourcesProvider resources) {
        // Sets the drawable as the background, then records a binding for its fill color and,
        // through over, one for the ripple color of a RippleDrawable.
        view.setBackground(background);
        bindBackground(view, background, content, over, resources);
    }

    public static void selectorBackground(View view, Drawable background, Spec content, Spec over) {
        selectorBackground(view, background, content, over, null);
    }

    public static void fillBackground(View view, Drawable background, Spec content, Theme.ResourcesProvider resources) {
        view.setBackground(background);
        // Same as selectorBackground with no ripple binding.
        bindBackground(view, background, content, null, resources);
    }

    public static void fillBackground(View view, Drawable background, Spec content) {
        fillBackground(view, background, content, null);
    }

    /**
     * Each call replaces the previous content and ripple bindings; a null background leaves none,
     * so later updates skip the background entirely.
     */
    private static void bindBackground(View view, Drawable background, Spec content, Spec over, Theme.ResourcesProvider resources) {
        final Bindings bindings = bindings(view, true);
        bindings.background = background;
        bindings.backgroundContent = null;
        bindings.backgroundRipple = null;
        if (background == null) return;

        if (content != null) {
            final Binding contentBinding = new Binding();
            bindings.backgroundContent = contentBinding;
            contentBinding.set(content.key, content.key2, content.op, content.value, resources);
            // applied is read back from the drawable, so the first update treats whatever color it
            // was built with as written here and recolors it to the key color.
            contentBinding.applied = contentColor(background);
        }

        if (over != null) {
            final Binding rippleBinding = new Binding();
            bindings.backgroundRipple = rippleBinding;
            rippleBinding.set(over.key, over.key2, over.op, over.value, resources);
            // The ripple color cannot be read back from the drawable, so applied is the resolved
            // color.
            rippleBinding.applied = rippleBinding.resolve();
        }
    }

    /**
     * Looks through an InsetDrawable, then takes layer 0 of a RippleDrawable unless that layer is
     * the mask. A ripple with no content layer, or any drawable that is neither ShapeDrawable nor
     * ColorDrawable, yields 0.
     */
    private static int contentColor(Drawable background) {
        final Drawable drawable = background instanceof InsetDrawable ? ((InsetDrawable) background).getDrawable() : background;
        final Drawable content = drawable instanceof RippleDrawable && ((RippleDrawable) drawable).getNumberOfLayers() > 0 && ((RippleDrawable) drawable).getId(0) != android.R.id.mask ? ((RippleDrawable) drawable).getDrawable(0) : drawable instanceof RippleDrawable ? null : drawable;
        if (content instanceof ShapeDrawable) return ((ShapeDrawable) content).getPaint().getColor();
        if (content instanceof ColorDrawable) return ((ColorDrawable) content).getColor();
        return 0;
    }

    /**
     * Follows the same unwrapping as contentColor, so it writes exactly the color that
     * contentColor reads.
     */
    private static void setContentColor(Drawable background, int color) {
        final Drawable drawable = background instanceof InsetDrawable ? ((InsetDrawable) background).getDrawable() : background;
        final Drawable content = drawable instanceof RippleDrawable && ((RippleDrawable) drawable).getNumberOfLayers() > 0 && ((RippleDrawable) drawable).getId(0) != android.R.id.mask ? ((RippleDrawable) drawable).getDrawable(0) : drawable instanceof RippleDrawable ? null : drawable;
        if (content instanceof ShapeDrawable) {
            ((ShapeDrawable) content).getPaint().setColor(color);
            // The shape's paint is changed in place, so the outer background is invalidated to
            // redraw with it.
            background.invalidateSelf();
        } else if (content instanceof ColorDrawable) {
            ((ColorDrawable) content).setColor(color);
        }
    }

    /**
     * Does nothing once the view's background is no longer the recorded drawable, for example
     * after other code called setBackground.
     */
    private static void applyBackground(View view, Bindings bindings) {
        if (bindings.background == null || view.getBackground() != bindings.background) return;

        if (bindings.backgroundContent != null && !bindings.backgroundContent.providerGone()) {
            final int color = bindings.backgroundContent.resolve();
            final int stored = contentColor(bindings.background);
            // Recolors only when the fill still shows the last applied color or already shows the
            // new one; with applied 0xFFFFFFFF and a fill of 0xFF000000 set elsewhere, the fill is
            // left alone and applied is not updated.
            if (stored == bindings.backgroundContent.applied || stored == color) {
                if (stored != color) setContentColor(bindings.background, color);
                bindings.backgroundContent.applied = color;
            }
        }

        final Drawable ripple = bindings.background instanceof InsetDrawable ? ((InsetDrawable) bindings.background).getDrawable() : bindings.background;
        if (bindings.backgroundRipple != null && !bindings.backgroundRipple.providerGone() && ripple instanceof RippleDrawable) {
            final int color = bindings.backgroundRipple.resolve();
            // Only the last applied ripple color is compared, since the drawable's ripple color is
            // not read; this return ends the method because the ripple is its last step.
            if (color == bindings.backgroundRipple.applied) return;
            ((RippleDrawable) ripple).setColor(ColorStateList.valueOf(color));
            bindings.backgroundRipple.applied = color;
        }
    }

    /**
     * Drops every binding of this view by clearing its tag; later passes neither update it nor
     * collect its keys. Children keep their own bindings.
     */
    public static void clear(View view) {
        if (view == null) return;
        view.setTag(R.id.theme_bind, null);
    }

    /**
     * One recorded color: what to resolve (key, key2, op, value, provider), where to write it
     * (slot, drawable, mode or accessors), and applied, the last color written, used to detect
     * changes made elsewhere.
     */
    private static final class Binding {
        /**
         * key2 starts at -1, meaning no second key; addKeys reports key2 only when it is 0 or
         * more.
         */
        int key, key2 = -1, op, applied;
        float value;
        int slot;
        WeakReference<Drawable> drawable;
        PorterDuff.Mode mode;
        /**
         * untracked disables the filter identity check for a drawable; builtin routes update
         * through getSlot and setSlot.
         */
        boolean untracked, builtin;
        /**
         * The exact PorterDuffColorFilter instance last set, compared by identity with the
         * target's current filter.
         */
        Object appliedObject;
        /**
         * Exactly one of providerRef and providerStrong is set when a provider was given, and both
         * are null otherwise.
         */
        WeakReference<Theme.ResourcesProvider> providerRef;
        Theme.ResourcesProvider providerStrong;
        ColorSetter setter;
        ColorGetter getter;
        ViewColorSetter<View> viewSetter;
        ViewColorGetter<View> viewGetter;

        /**
         * Replaces what to resolve but not slot, applied or accessors; callers set those
         * themselves.
         */
        void set(int key, int key2, int op, float value, Theme.ResourcesProvider resources) {
            this.key = key;
            this.key2 = key2;
            this.op = op;
            this.value = value;
            if (resources == null) {
                providerRef = null;
                providerStrong = null;
                return;
            }
            // Lambda providers are held strongly, so they stay alive as long as this binding; any
            // other provider is held weakly, so the binding does not keep it alive.
            if (isLambda(resources)) {
                providerRef = null;
                providerStrong = resources;
                return;
            }
            providerRef = new WeakReference<>(resources);
            providerStrong = null;
        }

        /**
         * True only for a weakly held provider that was collected; a null or strongly held
         * provider never counts as gone.
         */
        boolean providerGone() {
            return providerRef != null && providerRef.get() == null;
        }

        /**
         * Prefers the strong provider, then the weak one; a collected weak provider would resolve
         * with null, which is why update checks providerGone before calling this.
         */
        int resolve() {
            return ThemeBind.resolve(key, key2, op, value, providerStrong != null ? providerStrong : providerRef != null ? providerRef.get() : null);
        }
    }

    // op
    private static final int OP_NONE = 0;

    /**
     * Operation codes stored in Spec.op and Binding.op and read by resolve.
     */
    private static final int OP_ALPHA = 1;
    private static final int OP_MULT_ALPHA = 2;
    private static final int OP_BLEND = 3;
    private static final int OP_BLEND_OVER = 4;
    private static final int OP_ADAPTIVE_RIPPLE = 5;

    /**
     * Length of Bindings.slots, which is indexed by SLOT_TEXT through SLOT_COLOR_FILTER, values 0
     * to 5.
     */
    private static final int SLOTS = 6;
    private static final int SLOT_TEXT = 0;
    private static final int SLOT_HINT = 1;
    private static final int SLOT_LINK = 2;
    private static final int SLOT_HIGHLIGHT = 3;
    private static final int SLOT_BACKGROUND = 4;
    private static final int SLOT_COLOR_FILTER = 5;

    /**
     * Built-in slot numbers from here on are kept in Bindings.custom and matched by value, so
     * their overlap with the array indices above (1 to 6) causes no clash.
     */
    private static final int SLOT_AB_ITEMS = 1;
    private static final int SLOT_AB_ITEMS_AM = 2;
    private static final int SLOT_AB_SELECTOR = 3;
    private static final int SLOT_AB_SELECTOR_AM = 4;
    private static final int SLOT_AB_TITLE = 5;
    private static final int SLOT_AB_SUBTITLE = 6;

    /**
     * Edit-text slots, read and written only on EditTextBoldCursor.
     */
    private static final int SLOT_CURSOR = 30;
    private static final int SLOT_LINE = 31;
    private static final int SLOT_LINE_ACTIVE = 32;
    private static final int SLOT_LINE_ERROR = 33;
    private static final int SLOT_EDIT_HINT = 34;
    private static final int SLOT_EDIT_HEADER_HINT = 35;
    private static final int SLOT_EDIT_HANDLES = 36;

    /**
     * List, themed-background and radio slots; each getSlot and setSlot case checks the view type
     * itself.
     */
    private static final int SLOT_LIST_SELECTOR = 20;
    private static final int SLOT_LIST_GLOW = 21;
    private static final int SLOT_THEMED_BACKGROUND = 22;
    private static final int SLOT_RADIO = 23;
    private static final int SLOT_RADIO_CHECKED = 24;

    /**
     * Per-view record stored in the R.id.theme_bind tag: fixed array slots for text, background
     * and filter targets, a list of tinted drawables, a list of built-in and custom targets, and
     * the selector background with its two bindings.
     */
    private static final class Bindings {
        final Binding[] slots = new Binding[SLOTS];
        /**
         * drawables and custom are created lazily on first use, so update and addKeys check them
         * for null.
         */
        ArrayList<Binding> drawables, custom;
        Drawable background;
        Binding backgroundContent, backgroundRipple;
    }

    /**
     * Pass modes: VISIT_UPDATE recolors each view, VISIT_KEYS only collects keys into the walker's
     * set.
     */
    private static final int VISIT_UPDATE = 0;
    private static final int VISIT_KEYS = 1;

    /**
     * Depth-first traversal reused across passes; seen is keyed by identity, so each view is
     * visited at most once per pass even when reached from several roots.
     */
    private static final class Walker implements Consumer<View> {
        final IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<>();
        int mode;
        HashSet<Integer> keys;
        /**
         * busy is true between begin and end; callers then build a fresh Walker, so a pass started
         * inside another pass does not reset the running one's state.
         */
        boolean withPool, busy;

        void begin(boolean withPool, int mode, HashSet<Integer> keys) {
            busy = true;
            this.withPool = withPool;
            this.mode = mode;
            this.keys = keys;
            seen.clear();
        }

        /**
         * Clears seen and the key set so the shared walker keeps no views or sets between passes.
         */
        void end() {
            seen.clear();
            keys = null;
            busy = false;
        }

        void walk(View view) {
            // put returns the previous value, so non-null means this view was already visited in
            // this pass.
            if (view == null || seen.put(view, true) != null) return;

            if (mode == VISIT_UPDATE) visitUpdate(view);
            else addKeys(view, keys);

            // RecyclerListView children are reached through forEveryChild with withPool passed on,
            // and this Walker is the callback through accept; other ViewGroups are walked by
            // index.
            if (view instanceof RecyclerListView) ((RecyclerListView) view).forEveryChild(withPool, this);
            else if (view instanceof ViewGroup) {
                final ViewGroup collection = (ViewGroup) view;
                for (int i = 0; i < collection.getChildCount(); ++i)
                    walk(collection.getChildAt(i));
            }
        }

        @Override
        public void accept(View view) {
            walk(view);
        }
    }

    // traversal tools
    private static final Walker sharedWalker = new Walker();

    /**
     * allGlobalViews may give null, and an empty list keeps the callers' loops simple.
     */
    private static List<View> roots() {
        final List<View> list = org.telegram.messenger.AndroidUtilities.allGlobalViews();
        return list != null ? list : new ArrayList<>();
    }

    // update
    private static void visitUpdate(View view) {
        // Order per view: its own updateColors, then its recorded bindings, then Colorable
        // background and foreground drawables, then invalidate. Exceptions from the first two
        // steps are logged so one failing view does not stop the pass.
        if (view instanceof Theme.Colorable) {
            try {
                ((Theme.Colorable) view).updateColors();
            } catch (Exception ex) {
                org.telegram.messenger.FileLog.e(ex);
            }
        }

        try {
            update(view);
        } catch (Exception ex) {
            org.telegram.messenger.FileLog.e(ex);
        }

        // Background and foreground are refreshed even for views with no bindings, as long as the
        // drawables implement Theme.Colorable.
        updateDrawable(view.getBackground());
        updateDrawable(view.getForeground());

        view.invalidate();
    }

    /**
     * Drawables that do not implement Theme.Colorable are ignored; a failed updateColors is logged
     * and the drawable is still invalidated.
     */
    private static void updateDrawable(Drawable drawable) {
        if (!(drawable instanceof Theme.Colorable)) return;
        try {
            ((Theme.Colorable) drawable).updateColors();
        } catch (Exception ex) {
            org.telegram.messenger.FileLog.e(ex);
        }
        drawable.invalidateSelf();
    }

    // target writer
    private static Bindings bindings(View view, boolean create) {
        // Any other object in the tag counts as no bindings; with create it is replaced by a fresh
        // Bindings.
        final Object tag = view.getTag(R.id.theme_bind);
        if (tag instanceof Bindings) return (Bindings) tag;
        if (!create) return null;
        final Bindings bindings = new Bindings();
        view.setTag(R.id.theme_bind, bindings);
        return bindings;
    }

    /**
     * Find-or-create for the fixed array slots; callers set the mode themselves where needed.
     */
    private static Binding put(View view, int slot, int key, int key2, int op, float value, Theme.ResourcesProvider resources, int applied, Object appliedObject) {
        final Bindings bindings = bindings(view, true);
        Binding targeter = bindings.slots[slot];
        if (targeter == null) targeter = bindings.slots[slot] = new Binding();
        targeter.set(key, key2, op, value, resources);
        targeter.applied = applied;
        targeter.appliedObject = appliedObject;
        return targeter;
    }

    /**
     * Recolors one view only and does not recurse into children; a view with no Bindings is left
     * as is.
     */
    public static void update(View view) {
        Bindings bindings = bindings(view, false);
        if (bindings == null) return;

        for (int slot = 0; slot < SLOTS; ++slot) {
            final Binding targeter = bindings.slots[slot];
            if (targeter == null) continue;
            apply(view, slot, targeter);
        }

        // Each drawable reports whether it got a new filter, and the host is invalidated once if
        // any did.
        if (bindings.drawables != null) {
            boolean dirtied = false;
            for (int j = 0; j < bindings.drawables.size(); ++j)
                dirtied |= applyDrawable(bindings.drawables.get(j));
            if (dirtied) view.invalidate();
        }

        // Runs after the slots, so a SLOT_BACKGROUND color and a selector background on one view
        // are each checked against the current background.
        applyBackground(view, bindings);

        // Bindings whose weak provider was collected are skipped and keep their old applied value.
        if (bindings.custom != null) for (int i = 0; i < bindings.custom.size(); ++i) {
            final Binding targeter = bindings.custom.get(i);
            if (targeter.providerGone()) continue;

            final int color = targeter.resolve();
            // Built-in slots are read through getSlot; custom ones through the view getter, then
            // the plain getter, and ~applied when neither exists, which makes them never
            // rewritten.
            final int stored = targeter.builtin
                    ? getSlot(view, targeter)
                    : targeter.viewGetter != null
                    ? targeter.viewGetter.get(view)
                    : targeter.getter != null
                    ? targeter.getter.get()
                    : ~targeter.applied;
            // Skips targets showing neither the last applied nor the new color. With applied red
            // and new blue: a view now green is untouched, a red view is set to blue, and a blue
            // view only has applied updated.
            if (stored != targeter.applied && stored != color) continue;
            if (stored != color) {
                if (targeter.builtin) {
                    setSlot(view, targeter, color);
                } else
                    if (targeter.viewSetter != null)
                        targeter.viewSetter.set(view, color);
                    else if (targeter.setter != null)
                        targeter.setter.set(color);
            }
            targeter.applied = color;
        }
    }

    /**
     * Early returns leave applied unchanged, so a target taken over by other code is skipped as
     * long as it keeps that other color.
     */
    private static void apply(View view, int slot, Binding targeter) {
        if (targeter.providerGone()) return;
        final int color = targeter.resolve();
        switch (slot) {
            // text color
            case SLOT_TEXT: {
                if (view instanceof TextView) {
                    final TextView textView = (TextView) view;
                    // A stateful list is skipped because setTextColor(int) would replace it with a
                    // single color and lose the per-state colors.
                    if (textView.getTextColors().isStateful()) return;
                    final int stored = textView.getCurrentTextColor();
                    if (stored != targeter.applied && stored != color) return;
                    if (stored != color) textView.setTextColor(color);
                } else if (view instanceof SimpleTextView || view instanceof AnimatedTextView) {
                    final int stored = view instanceof SimpleTextView
                            ? ((SimpleTextView) view).getTextColor()
                            : ((AnimatedTextView) view).getTextColor();
                    // Alpha is ignored here, so a view that faded its text to 0x80FFFFFF still
                    // matches an applied 0xFFFFFFFF.
                    if (!sameRgb(stored, targeter.applied) && !sameRgb(stored, color))
                        return;
                    // The write uses the full new color, alpha included, so a faded alpha is
                    // replaced.
                    if (stored != color) {
                        if (view instanceof SimpleTextView)
                            ((SimpleTextView) view).setTextColor(color);
                        else ((AnimatedTextView) view).setTextColor(color);
                    }
                } else return;
            }
            break;

            // text view extra
            case SLOT_HINT: {
                // Only bindTextView records this slot, always with a TextView, so the cast holds.
                final TextView textView = (TextView) view;
                if (textView.getHintTextColors() == null || textView.getHintTextColors().isStateful())
                    return;
                final int stored = textView.getCurrentHintTextColor();
                if (stored != targeter.applied && stored != color) return;
                if (stored != color) textView.setHintTextColor(color);
            }
            break;
            case SLOT_LINK: {
                final TextView textView = (TextView) view;
                if (textView.getLinkTextColors() == null || textView.getLinkTextColors().isStateful()) {
                    return;
                }
                // The link color is compared through the default color of its list, which is
                // non-stateful here.
                final int stored = textView.getLinkTextColors().getDefaultColor();
                if (stored != targeter.applied && stored != color) return;
                if (stored != color) textView.setLinkTextColor(color);
            }
            break;
            case SLOT_HIGHLIGHT: {
                final TextView textView = (TextView) view;
                final int stored = textView.getHighlightColor();
                if (stored != targeter.applied && stored != color) return;
                if (stored != color) textView.setHighlightColor(color);
            }
            break;

            // background color
            case SLOT_BACKGROUND:
                // An ActionBar with blurredBackground and an ActionBarMenu in its blurred parent's
                // action mode report their color through their own getters instead of a
                // ColorDrawable.
                final boolean actionMode = view instanceof ActionBar && ((ActionBar) view).blurredBackground;
                final boolean blurredMode = view instanceof ActionBarMenu && ((ActionBarMenu) view).parentActionBar != null && ((ActionBarMenu) view).parentActionBar.blurredBackground && ((ActionBarMenu) view).parentActionBar.isActionModeView(view);
                final int stored;
                if (actionMode) {
                    stored = ((ActionBar) view).getBackgroundColor();
                } else if (blurredMode) {
                    stored = ((ActionBarMenu) view).parentActionBar.getActionModeColorFor(view);
                } else {
                    final Drawable bg = view.getBackground();
                    // Any other background type, such as a drawable set by other code, is left
                    // alone.
                    if (!(bg instanceof ColorDrawable)) return;
                    stored = ((ColorDrawable) bg).getColor();
                }
                if (stored != targeter.applied && stored != color) return;
                // setBackgroundColor is used in all three cases, including the two ActionBar ones.
                if (stored != color) view.setBackgroundColor(color);
                break;

            case SLOT_COLOR_FILTER:
                final ImageView imageView = (ImageView) view;
                // A different filter instance means other code set its own, so nothing is written
                // and applied stays as it was.
                if (imageView.getColorFilter() != targeter.appliedObject) return;
                // An unchanged color keeps the existing filter instance, so the identity check
                // still holds next time.
                if (color == targeter.applied) break;
                final PorterDuffColorFilter filter = new PorterDuffColorFilter(color, targeter.mode);
                imageView.setColorFilter(filter);
                targeter.appliedObject = filter;
                break;
        }
        // Reached whenever the target was checked and is in sync, whether or not a write was
        // needed.
        targeter.applied = color;
    }

    /**
     * Returns true only when a new filter was set, which tells update to invalidate the host.
     */
    private static boolean applyDrawable(Binding targeter) {
        final Drawable drawable = targeter.drawable.get();
        if (drawable == null || targeter.providerGone()) return false;
        // Untracked drawables skip this check because their getColorFilter never matched the
        // filter set here.
        if (!targeter.untracked && drawable.getColorFilter() != targeter.appliedObject) return false;
        final int color = targeter.resolve();
        if (color == targeter.applied) return false;
        final PorterDuffColorFilter filter = new PorterDuffColorFilter(color, targeter.mode);
        drawable.setColorFilter(filter);
        targeter.appliedObject = filter;
        targeter.applied = color;
        return true;
    }

    /**
     * Compares the low 24 bits only; 0x80112233 and 0xFF112233 count as the same color.
     */
    private static boolean sameRgb(int left, int right) {
        return (left & 0xffffff) == (right & 0xffffff);
    }

    // passes
    private static int generation = 1;

    /**
     * Animation clock time and progress of the last frame pass, used by updateAllForFrame to drop
     * repeated calls.
     */
    private static long lastFrameTime = -1;

    /**
     * Compared exactly with the next call's progress; any difference runs a new pass.
     */
    private static float lastFrameProgress;

    /**
     * Recolors one subtree only and leaves generation unchanged.
     */
    public static void updateTree(View root, boolean prunePool) {
        // The shared walker is reused unless a pass is already running.
        final Walker walker = sharedWalker.busy ? new Walker() : sharedWalker;
        walker.begin(prunePool, VISIT_UPDATE, null);
        try {
            walker.walk(root);
        } finally {
            walker.end();
        }
    }

    /**
     * generation is incremented before the walk; the global roots are walked first, then root, and
     * seen keeps a root reached both ways from being visited twice.
     */
    public static void updateAll(boolean prunePool, View root) {
        generation++;
        final Walker walker = sharedWalker.busy ? new Walker() : sharedWalker;
        walker.begin(prunePool, VISIT_UPDATE, null);
        try {
            final List<View> originals = roots();
            for (int i = 0; i < originals.size(); ++i)
                walker.walk(originals.get(i));
            walker.walk(root);
        } finally {
            walker.end();
        }
    }

    public static void updateAll() {
        updateAll(true, null);
    }

    /**
     * Counter of updateAll passes, starting at 1; two equal readings mean no full pass ran in
     * between.
     */
    public static int generation() {
        return generation;
    }

    /**
     * Meant for animated theme changes: repeated calls within one animation frame are collapsed
     * into a single pass.
     */
    public static void updateAllForFrame(float frameProgress, View root) {
        final long time = AnimationUtils.currentAnimationTimeMillis();
        // A call below progress 1 that repeats both the clock time and the progress of the
        // previous call skips the full pass; two calls at time 1000 with progress 0.5 run one
        // pass. A root without a window token is still refreshed on its own.
        if (frameProgress < 1f && time == lastFrameTime && frameProgress == lastFrameProgress) {
            if (root != null && root.getWindowToken() == null) updateTree(root, false);
            return;
        }
        lastFrameTime = time;
        lastFrameProgress = frameProgress;
        // Progress 1 or more always runs and passes prunePool true; intermediate frames pass
        // false.
        updateAll(frameProgress >= 1f, root);
    }

    /**
     * Adds into the caller's set, so keys from several roots can be merged; pooled list children
     * are walked too.
     */
    public static void collectColorKeys(View root, HashSet<Integer> keys) {
        final Walker walker = sharedWalker.busy ? new Walker() : sharedWalker;
        walker.begin(true, VISIT_KEYS, keys);
        try {
            walker.walk(root);
        } finally {
            walker.end();
        }
    }

    /**
     * Collects from every global root into a new set.
     */
    public static HashSet<Integer> collectColorKeys() {
        final HashSet<Integer> keys = new HashSet<>();
        final Walker walker = sharedWalker.busy ? new Walker() : sharedWalker;
        walker.begin(true, VISIT_KEYS, keys);
        try {
            final List<View> originals = roots();
            for (int i = 0; i < originals.size(); ++i)
                walker.walk(originals.get(i));
        } finally {
            walker.end();
        }
        return keys;
    }

    /**
     * Reports keys from the view's own Colorable implementation and from all its recorded
     * bindings, in every storage.
     */
    private static void addKeys(View view, HashSet<Integer> keys) {
        if (view instanceof Theme.Colorable) ((Theme.Colorable) view).addColorKeys(keys);
        final Bindings bindings = bindings(view, false);
        if (bindings == null) return;

        for (int i = 0; i < SLOTS; ++i) {
            if (bindings.slots[i] == null) continue;
            addKeys(bindings.slots[i], keys);
        }

        if (bindings.drawables != null) for (int j = 0; j < bindings.drawables.size(); ++j)
            addKeys(bindings.drawables.get(j), keys);

        if (bindings.custom != null) for (int i = 0; i < bindings.custom.size(); ++i)
            addKeys(bindings.custom.get(i), keys);

        if (bindings.backgroundContent != null) addKeys(bindings.backgroundContent, keys);
        if (bindings.backgroundRipple != null) addKeys(bindings.backgroundRipple, keys);
    }

    /**
     * key2 is skipped when it is below 0, its value when no second key was given.
     */
    private static void addKeys(Binding targeter, HashSet<Integer> keys) {
        keys.add(targeter.key);
        if (targeter.key2 >= 0) keys.add(targeter.key2);
    }

    /**
     * Only static methods, so no instances are made.
     */
    private ThemeBind() {}
}

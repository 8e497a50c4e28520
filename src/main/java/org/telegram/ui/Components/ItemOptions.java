package org.telegram.ui.Components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.ActionBarPopupWindow;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

/**
 * Options popup shown over a dimmed screen: a column of items beside a copy of the view it was
 * opened for (the scrim view), which is drawn above the dim, moved and scaled to fit if allowed.
 */
public class ItemOptions {

    /** A view that reports the shapes the scrim must leave uncovered. */
    public interface ScrimOccluder {
        void getScrimOcclusions(Utilities.Callback<Path> callback);
    }

    /** A view that draws its own copy above the dim; it may hide itself underneath meanwhile. */
    public interface ScrimView {
        void drawScrim(Canvas canvas, float alpha);

        default void setScrimHidden(boolean hidden) {
        }

        default void getBounds(RectF outBounds) {
        }
    }

    /** A view the dim is drawn under rather than over. */
    public interface ScrimOverlay {
    }

    private final BaseFragment fragment;
    private final View scrimView;
    private final Theme.ResourcesProvider resourcesProvider;
    private final ActionBarPopupWindow.ActionBarPopupWindowLayout layout;
    private ActionBarMenuSubItem lastItem;
    private Dialog dialog;
    private Drawable scrimViewBackground;
    private int roundRadius;
    private boolean blur, moveScrim, moveScrimOpaque, forceBottom, hideScrimUnder;
    private float moveScrimScale = 1f;
    private int insetTop, insetBottom;
    private final Context context;
    /** The options a swipeback page belongs to, and the swipeback page open over these. */
    private ItemOptions parentOptions, openSwipeback;
    private FrameLayout shownContainer;
    private float translateX, translateY;
    private int dimAlpha = 0x33;
    private int gravity = Gravity.LEFT;
    private Runnable onDismiss;

    public static ItemOptions makeOptions(BaseFragment fragment, View scrimView) {
        return new ItemOptions(fragment, scrimView);
    }

    /** Options whose items may open a swipeback page (made by makeSwipeback) in their place. */
    public static ItemOptions makeOptions(BaseFragment fragment, View scrimView, boolean swipeback) {
        return new ItemOptions(fragment, scrimView);
    }

    /** Options shown over a container that is no fragment's, such as a sheet's. */
    public static ItemOptions makeOptions(ViewGroup container, Theme.ResourcesProvider resourcesProvider, View scrimView) {
        return new ItemOptions(null, container.getContext(), resourcesProvider, scrimView);
    }

    private ItemOptions(BaseFragment fragment, View scrimView) {
        this(fragment, fragment.getContext(), fragment.getResourceProvider(), scrimView);
    }

    private ItemOptions(BaseFragment fragment, Context context, Theme.ResourcesProvider resourcesProvider, View scrimView) {
        this.fragment = fragment;
        this.context = context;
        this.scrimView = scrimView;
        this.resourcesProvider = resourcesProvider;
        layout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(context, resourcesProvider);
    }

    /** An item runs its action, then the options close unless the action opened a swipeback page. */
    public ItemOptions add(int iconResId, CharSequence text, Runnable onClick) {
        ActionBarMenuSubItem item = new ActionBarMenuSubItem(context, false, false, resourcesProvider);
        item.setTextAndIcon(text, iconResId);
        item.setOnClickListener(v -> {
            if (onClick != null) {
                onClick.run();
            }
            if (root().openSwipeback == null) {
                dismiss();
            }
        });
        layout.addView(item, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        lastItem = item;
        return this;
    }

    /** An item with a check mark when checked. */
    public ItemOptions addChecked(boolean checked, CharSequence text, Runnable onClick) {
        ActionBarMenuSubItem item = new ActionBarMenuSubItem(context, 1, false, false, resourcesProvider);
        item.setText(text);
        item.setChecked(checked);
        item.setOnClickListener(v -> {
            if (onClick != null) {
                onClick.run();
            }
            if (root().openSwipeback == null) {
                dismiss();
            }
        });
        layout.addView(item, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        lastItem = item;
        return this;
    }

    public ActionBarMenuSubItem getLast() {
        return lastItem;
    }

    public ItemOptions addIf(boolean condition, int iconResId, CharSequence text, Runnable onClick) {
        return condition ? add(iconResId, text, onClick) : this;
    }

    public ItemOptions addView(View view, android.widget.LinearLayout.LayoutParams params) {
        layout.addView(view, params);
        return this;
    }

    /** A second page of items, shown in place of these by openSwipeback. */
    public ItemOptions makeSwipeback() {
        ItemOptions page = new ItemOptions(fragment, context, resourcesProvider, scrimView);
        page.parentOptions = this;
        return page;
    }

    private ItemOptions root() {
        return parentOptions != null ? parentOptions.root() : this;
    }

    public void openSwipeback(ItemOptions page) {
        ItemOptions root = root();
        if (root.shownContainer == null || page.layout.getParent() == root.shownContainer) {
            return;
        }
        root.openSwipeback = page;
        swapLayout(root, page.layout);
    }

    public void closeSwipeback() {
        ItemOptions root = root();
        if (root.openSwipeback != null && root.shownContainer != null) {
            root.openSwipeback = null;
            swapLayout(root, root.layout);
        }
    }

    private static void swapLayout(ItemOptions root, View layout) {
        for (int i = 0; i < root.shownContainer.getChildCount(); i++) {
            View child = root.shownContainer.getChildAt(i);
            if (child instanceof ActionBarPopupWindow.ActionBarPopupWindowLayout) {
                ViewGroup.LayoutParams params = child.getLayoutParams();
                root.shownContainer.removeView(child);
                AndroidUtilities.removeFromParent(layout);
                root.shownContainer.addView(layout, params);
                return;
            }
        }
    }

    /** Moves the shown options by these pixels from where they would stand. */
    public ItemOptions translate(float x, float y) {
        translateX = x;
        translateY = y;
        return this;
    }

    /** The alpha (0..255) of the dim over the screen while the options show. */
    public ItemOptions setDimAlpha(int alpha) {
        dimAlpha = alpha;
        return this;
    }

    /** Gravity.RIGHT lines the options up with the scrim view's right edge. */
    public ItemOptions setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ItemOptions setOnDismiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
        return this;
    }

    public ItemOptions addGap() {
        View gap = new ActionBarPopupWindow.GapView(context, resourcesProvider);
        gap.setBackgroundColor(Theme.getColor(Theme.key_divider, resourcesProvider));
        layout.addView(gap, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 8));
        return this;
    }

    public ItemOptions setScrimViewBackground(Drawable background) {
        scrimViewBackground = background;
        return this;
    }

    public ItemOptions setRoundRadius(int radius) {
        roundRadius = radius;
        return this;
    }

    public ItemOptions setBlur(boolean blur) {
        this.blur = blur;
        return this;
    }

    /** The scrim view's copy may move (and scale) so that it and the menu fit on screen. */
    public ItemOptions allowMoveScrim() {
        moveScrim = true;
        return this;
    }

    public ItemOptions setMoveScrimScale(float scale) {
        moveScrimScale = scale;
        return this;
    }

    public ItemOptions setMoveScrimOpaque() {
        moveScrimOpaque = true;
        return this;
    }

    /** Room kept free at the top and bottom of the window when the copy moves. */
    public ItemOptions setMoveScrimInsets(int top, int bottom) {
        insetTop = top;
        insetBottom = bottom;
        return this;
    }

    public ItemOptions forceBottom(boolean forceBottom) {
        this.forceBottom = forceBottom;
        return this;
    }

    /** The scrim view hides itself underneath while its copy shows. */
    public ItemOptions hideScrimUnder() {
        hideScrimUnder = true;
        return this;
    }

    public boolean isShown() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        ItemOptions root = root();
        if (root != this) {
            root.dismiss();
        } else if (dialog != null) {
            dialog.dismiss();
        } else if (onDismiss != null) {
            // The items were taken into another menu (takeItems), which closes in their place.
            onDismiss.run();
        }
    }

    /** Takes the items and gaps out of these options, for a menu that shows them itself. */
    public java.util.List<View> takeItems() {
        java.util.ArrayList<View> items = new java.util.ArrayList<>();
        while (layout.getChildCount() > 0) {
            items.add(layout.getChildAt(0));
            layout.removeViewAt(0);
        }
        return items;
    }

    public ItemOptions show() {
        if (context == null || isShown()) {
            return this;
        }
        int[] location = new int[2];
        scrimView.getLocationInWindow(location);
        int windowHeight = scrimView.getRootView().getHeight();
        float scale = moveScrim ? moveScrimScale : 1f;
        int width = scrimView.getWidth(), height = scrimView.getHeight();
        layout.measure(View.MeasureSpec.makeMeasureSpec(scrimView.getRootView().getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int menuHeight = layout.getMeasuredHeight();
        float copyX = location[0] + width * (1 - scale) / 2f, copyY = location[1] + height * (1 - scale) / 2f;
        if (moveScrim) {
            // The copy moves up until the menu fits below it, and never above the top inset.
            float bottom = windowHeight - insetBottom - AndroidUtilities.dp(8) - menuHeight;
            copyY = Math.max(insetTop, Math.min(copyY, bottom - height * scale));
        }
        final float x = copyX, y = copyY;
        FrameLayout container = new FrameLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                canvas.drawColor(dimAlpha << 24);
                canvas.save();
                canvas.translate(x, y);
                canvas.scale(scale, scale);
                if (scrimViewBackground != null) {
                    scrimViewBackground.setBounds(0, 0, width, height);
                    scrimViewBackground.setAlpha(moveScrimOpaque ? 255 : 0);
                    scrimViewBackground.draw(canvas);
                }
                if (scrimView instanceof ScrimView) {
                    ((ScrimView) scrimView).drawScrim(canvas, 1f);
                } else {
                    scrimView.draw(canvas);
                }
                canvas.restore();
                super.dispatchDraw(canvas);
            }
        };
        container.setWillNotDraw(false);
        container.setOnClickListener(v -> dismiss());
        FrameLayout.LayoutParams params = LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        boolean below = forceBottom || y + height * scale + menuHeight <= windowHeight - insetBottom;
        params.leftMargin = (int) (translateX + ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? x + width * scale - layout.getMeasuredWidth() : x + AndroidUtilities.dp(8)));
        params.topMargin = (int) (translateY + (below ? y + height * scale + AndroidUtilities.dp(8) : y - menuHeight - AndroidUtilities.dp(8)));
        if (layout.getParent() instanceof ViewGroup) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        container.addView(layout, params);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(container);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setDimAmount(0f);
        }
        dialog.setOnDismissListener(d -> {
            if (hideScrimUnder && scrimView instanceof ScrimView) {
                ((ScrimView) scrimView).setScrimHidden(false);
            }
            shownContainer = null;
            openSwipeback = null;
            if (onDismiss != null) {
                onDismiss.run();
            }
        });
        shownContainer = container;
        if (hideScrimUnder && scrimView instanceof ScrimView) {
            ((ScrimView) scrimView).setScrimHidden(true);
        }
        if (fragment != null) {
            fragment.showDialog(dialog);
        } else {
            dialog.show();
        }
        return this;
    }
}

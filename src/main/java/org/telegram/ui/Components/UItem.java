package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;

import org.telegram.ui.ActionBar.Theme;

import java.util.HashMap;

/** One row of a UniversalAdapter: its kind, id and the data the row's view shows. */
public class UItem {

    public final int viewType;
    public int id;
    public Object object;
    /** A second object a factory row needs, e.g. how it formats its text. */
    public Object object2;
    public long longValue;
    /** The row draws no divider under itself. */
    public boolean hideDivider;
    public CharSequence text;
    public CharSequence subtext;
    public int iconResId;
    public View view;
    /** The shimmer kind of a flicker row; the height taken off a fullscreen row. */
    public int intValue;
    /** A custom shadow row with no background of its own. */
    public boolean transparent;
    /** A fullscreen row whose height is the list's height less its paddings. */
    public boolean withoutPadding;
    /** The grid columns the row spans; -1 spans the whole row. */
    public int spanCount = -1;
    /** A radio or check row that is on. */
    public boolean checked;

    public UItem(int viewType) {
        this.viewType = viewType;
    }

    public static UItem asCustom(View view) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_CUSTOM);
        item.view = view;
        return item;
    }

    /** A screen's own view as a row of the given height (or LayoutHelper.WRAP_CONTENT). */
    public static UItem asCustom(View view, int height) {
        UItem item = asCustom(view);
        item.intValue = height;
        return item;
    }

    public static UItem asCustomShadow(View view) {
        return asCustomShadow(view, false);
    }

    public static UItem asCustomShadow(View view, boolean transparent) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_CUSTOM_SHADOW);
        item.view = view;
        item.transparent = transparent;
        return item;
    }

    public static UItem asFullscreenCustom(View view, int minusHeight, boolean withoutPadding) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_FULLSCREEN_CUSTOM);
        item.view = view;
        item.intValue = minusHeight;
        item.withoutPadding = withoutPadding;
        return item;
    }

    public static UItem asFlicker(int id, int type) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_FLICKER);
        item.id = id;
        item.intValue = type;
        return item;
    }

    public static UItem asButton(int id, CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_BUTTON);
        item.id = id;
        item.text = text;
        return item;
    }

    public static UItem asRadio(int id, CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_RADIO);
        item.id = id;
        item.text = text;
        return item;
    }

    public static UItem asCheck(int id, CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_CHECK);
        item.id = id;
        item.text = text;
        return item;
    }

    public UItem setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public static UItem asShadow(CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_SHADOW);
        item.text = text;
        return item;
    }

    public static UItem asGraySection(CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_GRAY_SECTION);
        item.text = text;
        return item;
    }

    public static UItem asHeader(CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_HEADER);
        item.text = text;
        return item;
    }

    /** A row drawn by a registered factory; the factory class registers itself when it loads. */
    public static UItem ofFactory(Class<? extends UItemFactory<?>> factoryClass) {
        return new UItem(UItemFactory.get(factoryClass).viewType);
    }

    public UItem setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        return this;
    }

    public boolean isShadow() {
        if (viewType >= UniversalAdapter.VIEW_TYPE_FACTORY) {
            return UItemFactory.get(viewType).isShadow();
        }
        return viewType == UniversalAdapter.VIEW_TYPE_CUSTOM_SHADOW || viewType == UniversalAdapter.VIEW_TYPE_SHADOW
                || viewType == UniversalAdapter.VIEW_TYPE_FULLSCREEN_CUSTOM || viewType == UniversalAdapter.VIEW_TYPE_GRAY_SECTION;
    }

    public boolean isClickable() {
        if (viewType >= UniversalAdapter.VIEW_TYPE_FACTORY) {
            return UItemFactory.get(viewType).isClickable();
        }
        return viewType == UniversalAdapter.VIEW_TYPE_BUTTON || viewType == UniversalAdapter.VIEW_TYPE_RADIO || viewType == UniversalAdapter.VIEW_TYPE_CHECK;
    }

    /** Makes and binds the views of one kind of row. A subclass registers one instance with setup. */
    public static abstract class UItemFactory<V extends View> {

        private static final HashMap<Class<?>, UItemFactory<?>> byClass = new HashMap<>();
        private static final HashMap<Integer, UItemFactory<?>> byViewType = new HashMap<>();
        private static int lastViewType = UniversalAdapter.VIEW_TYPE_FACTORY;

        public int viewType;

        protected static void setup(UItemFactory<?> factory) {
            synchronized (byClass) {
                if (byClass.containsKey(factory.getClass())) {
                    return;
                }
                factory.viewType = lastViewType++;
                byClass.put(factory.getClass(), factory);
                byViewType.put(factory.viewType, factory);
            }
        }

        static UItemFactory<?> get(Class<?> factoryClass) {
            try {
                // loading the class runs its static setup
                Class.forName(factoryClass.getName(), true, factoryClass.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            synchronized (byClass) {
                UItemFactory<?> factory = byClass.get(factoryClass);
                if (factory == null) {
                    throw new IllegalStateException(factoryClass.getName() + " did not call setup");
                }
                return factory;
            }
        }

        static UItemFactory<?> get(int viewType) {
            synchronized (byClass) {
                return byViewType.get(viewType);
            }
        }

        public abstract V createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider);

        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
        }

        public boolean isClickable() {
            return true;
        }

        /** Whether two rows show the same thing (so a list update moves rather than replaces it). */
        public boolean equals(UItem a, UItem b) {
            return a.id == b.id && a.object == b.object;
        }

        /** Whether two rows of the same thing look the same (so a list update keeps the view as bound). */
        public boolean contentsEquals(UItem a, UItem b) {
            return a.object2 == b.object2 && a.hideDivider == b.hideDivider;
        }

        public boolean isShadow() {
            return false;
        }
    }
}

package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;
import android.widget.EdgeEffect;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** The app's list view: a RecyclerView with a themed selector and overscroll glow colour. */
public class RecyclerListView extends RecyclerView {

    protected final Theme.ResourcesProvider resourcesProvider;
    private int selectorColor;
    private int glowColor;
    private boolean captureSectionsDecoratorAllowed;
    /** Every item view the list has held, so a theme walk reaches the recycled ones too. */
    private final Map<View, Boolean> knownItemViews = Collections.synchronizedMap(new WeakHashMap<>());

    public RecyclerListView(Context context) {
        this(context, null);
    }

    public RecyclerListView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        selectorColor = Theme.getColor(Theme.key_listSelector, resourcesProvider);
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                knownItemViews.put(view, true);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    public void setSelectorDrawableColor(int color) {
        selectorColor = color;
        invalidate();
    }

    public int getSelectorDrawableColor() {
        return selectorColor;
    }

    public void setCaptureSectionsDecoratorAllowed(boolean allowed) {
        captureSectionsDecoratorAllowed = allowed;
    }

    public int getGlowColor() {
        return glowColor;
    }

    /** The colour of the overscroll glow at the list's edges. */
    public void setGlowColor(int color) {
        glowColor = color;
        setEdgeEffectFactory(new EdgeEffectFactory() {
            @NonNull
            @Override
            protected EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
                EdgeEffect edgeEffect = new EdgeEffect(view.getContext());
                edgeEffect.setColor(glowColor);
                return edgeEffect;
            }
        });
    }

    /** Runs the action on every child and, with the pool, on the item views recycled off screen. */
    public void forEveryChild(boolean withPool, Consumer<View> action) {
        ArrayList<View> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            children.add(getChildAt(i));
        }
        if (withPool) {
            synchronized (knownItemViews) {
                for (View view : knownItemViews.keySet()) {
                    if (view.getParent() != this) {
                        children.add(view);
                    }
                }
            }
        }
        for (View child : children) {
            action.accept(child);
        }
    }
}

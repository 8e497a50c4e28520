/*
 * Stand-in for the me.vkryl.android.animator library (not served by any registry here): lays out a
 * list of measurable items in a row and animates their rects and visibility when the list changes.
 * The called members only.
 */
package me.vkryl.android.animator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.vkryl.core.lambda.Destroyable;

public class ListAnimator<T extends ListAnimator.Measurable> implements Iterable<ListAnimator.Entry<T>> {

    public interface Measurable {
        int getWidth();

        int getHeight();
    }

    public interface Callback {
        void onItemsChanged(ListAnimator<?> animator);
    }

    public static class Entry<T> {
        public final T item;
        private final RectF fromRect = new RectF(), toRect = new RectF(), rect = new RectF();
        private float fromVisibility, toVisibility, visibility;

        Entry(T item) {
            this.item = item;
        }

        public RectF getRectF() {
            return rect;
        }

        public float getVisibility() {
            return visibility;
        }

        void apply(float fraction) {
            rect.set(
                fromRect.left + (toRect.left - fromRect.left) * fraction,
                fromRect.top + (toRect.top - fromRect.top) * fraction,
                fromRect.right + (toRect.right - fromRect.right) * fraction,
                fromRect.bottom + (toRect.bottom - fromRect.bottom) * fraction
            );
            visibility = fromVisibility + (toVisibility - fromVisibility) * fraction;
        }

        void start() {
            fromRect.set(rect);
            fromVisibility = visibility;
        }
    }

    public static class Metadata {
        private float fromWidth, toWidth, width;
        private float fromVisibility, toVisibility, visibility;

        public float getTotalWidth() {
            return width;
        }

        public float getTotalVisibility() {
            return visibility;
        }

        void apply(float fraction) {
            width = fromWidth + (toWidth - fromWidth) * fraction;
            visibility = fromVisibility + (toVisibility - fromVisibility) * fraction;
        }
    }

    private final Callback callback;
    private final Interpolator interpolator;
    private final long duration;
    private final ArrayList<Entry<T>> entries = new ArrayList<>();
    private final Metadata metadata = new Metadata();
    private ValueAnimator animator;

    public ListAnimator(Callback callback, Interpolator interpolator, long duration) {
        this.callback = callback;
        this.interpolator = interpolator;
        this.duration = duration;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    @Override
    public Iterator<Entry<T>> iterator() {
        return entries.iterator();
    }

    /** Lays the items out left to right; items gone from the list fade out where they were. */
    public void reset(List<T> items, boolean animated) {
        if (animator != null) {
            final ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
        for (Entry<T> entry : entries) {
            entry.start();
            entry.toVisibility = 0f;
        }
        metadata.fromWidth = metadata.width;
        metadata.fromVisibility = metadata.visibility;

        final ArrayList<Entry<T>> ordered = new ArrayList<>();
        int left = 0;
        for (T item : items) {
            Entry<T> entry = find(item);
            if (entry == null) {
                entry = new Entry<>(item);
                entry.rect.set(left, 0, left + item.getWidth(), item.getHeight());
                entry.start();
            }
            entry.toRect.set(left, 0, left + item.getWidth(), item.getHeight());
            entry.toVisibility = 1f;
            ordered.add(entry);
            left += item.getWidth();
        }
        for (int i = 0; i < entries.size(); i++) {
            final Entry<T> entry = entries.get(i);
            if (entry.toVisibility == 0f) {
                entry.toRect.set(entry.rect);
                ordered.add(Math.min(i, ordered.size()), entry);
            }
        }
        entries.clear();
        entries.addAll(ordered);
        metadata.toWidth = left;
        metadata.toVisibility = items.isEmpty() ? 0f : 1f;

        if (!animated) {
            apply(1f);
            finish();
            return;
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        this.animator = animator;
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(a -> {
            if (this.animator == a) {
                apply((float) a.getAnimatedValue());
                callback.onItemsChanged(this);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (ListAnimator.this.animator == a) {
                    ListAnimator.this.animator = null;
                    apply(1f);
                    finish();
                    callback.onItemsChanged(ListAnimator.this);
                }
            }
        });
        animator.start();
    }

    private Entry<T> find(T item) {
        for (Entry<T> entry : entries) {
            if (entry.item.equals(item)) {
                return entry;
            }
        }
        return null;
    }

    private void apply(float fraction) {
        for (Entry<T> entry : entries) {
            entry.apply(fraction);
        }
        metadata.apply(fraction);
    }

    private void finish() {
        for (int i = entries.size() - 1; i >= 0; i--) {
            final Entry<T> entry = entries.get(i);
            if (entry.toVisibility == 0f) {
                entries.remove(i);
                if (entry.item instanceof Destroyable) {
                    ((Destroyable) entry.item).performDestroy();
                }
            }
        }
    }
}

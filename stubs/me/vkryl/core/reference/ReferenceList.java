/*
 * Stand-in for the me.vkryl.core library (not served by any registry here): the called members only.
 */
package me.vkryl.core.reference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/** A list of weakly held items; iterating skips and drops the ones already collected. */
public final class ReferenceList<T> implements Iterable<T> {

    private final ArrayList<WeakReference<T>> items = new ArrayList<>();

    public synchronized void add(T item) {
        for (WeakReference<T> reference : items) {
            if (reference.get() == item) {
                return;
            }
        }
        items.add(new WeakReference<>(item));
    }

    @Override
    public synchronized Iterator<T> iterator() {
        ArrayList<T> alive = new ArrayList<>(items.size());
        for (Iterator<WeakReference<T>> it = items.iterator(); it.hasNext(); ) {
            T item = it.next().get();
            if (item == null) {
                it.remove();
            } else {
                alive.add(item);
            }
        }
        return alive.iterator();
    }
}

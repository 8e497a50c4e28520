/*
 * Adapts a getter lambda and a setter lambda to the FloatPropertyCompat that dynamic animations
 * read and write, so a property needs no subclass of its own. getValue and setValue pass the
 * target object straight to these functions.
 */
package org.telegram.ui.Components;

import androidx.dynamicanimation.animation.FloatPropertyCompat;

/**
 * A FloatPropertyCompat made of a getter and a setter.
 */
public class SimpleFloatPropertyCompat<T> extends FloatPropertyCompat<T> {

    public interface Getter<T> {
        float get(T obj);
    }

    public interface Setter<T> {
        void set(T obj, float value);
    }

    private final Getter<T> getter;
    private final Setter<T> setter;

    public SimpleFloatPropertyCompat(String name, Getter<T> getter, Setter<T> setter) {
        // The name is handed to FloatPropertyCompat.
        super(name);
        this.getter = getter;
        this.setter = setter;
    }

    @Override
    public float getValue(T object) {
        return getter.get(object);
    }

    @Override
    public void setValue(T object, float value) {
        setter.set(object, value);
    }
}

/*
 * Installs one insets-animation callback on the root view and forwards each progress frame's
 * insets to every subscribed listener. Overlapping animations are counted, so listeners hear that
 * the animation finished once, when the last one ends. Listeners are held without duplicates, and
 * every pass works on a copy of the list, so a listener may unsubscribe from inside its own
 * callback.
 */
package org.telegram.ui.Components.inset;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

/** Passes the window's inset animations (the keyboard sliding in and out) on to subscribed listeners, frame by frame. */
public class WindowAnimatedInsetsProvider {

    public interface Listener {
        View getAnimatedInsetsTargetView();

        void onAnimatedInsetsChanged(View view, WindowInsetsCompat insets);

        void onAnimatedInsetsFinished();
    }

    private final ArrayList<Listener> listeners = new ArrayList<>();
    private int activeAnimations;

    public WindowAnimatedInsetsProvider(View root) {
        // CONTINUE_ON_SUBTREE lets child views' own callbacks still receive the same animations.
        ViewCompat.setWindowInsetsAnimationCallback(root, new WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
            @Override
            public void onPrepare(@NonNull WindowInsetsAnimationCompat animation) {
                // Several inset animations can run at once, so each prepared one is counted.
                activeAnimations++;
            }

            @NonNull
            @Override
            public WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets, @NonNull List<WindowInsetsAnimationCompat> running) {
                // A copy prevents a ConcurrentModificationException when a listener changes
                // subscriptions during the call.
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onAnimatedInsetsChanged(listener.getAnimatedInsetsTargetView(), insets);
                }
                // The insets are returned unchanged so the rest of the subtree sees them.
                return insets;
            }

            @Override
            public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
                // The guard keeps the count from going below zero. With two overlapping
                // animations, only the second onEnd notifies listeners.
                if (activeAnimations > 0 && --activeAnimations == 0) {
                    for (Listener listener : new ArrayList<>(listeners)) {
                        listener.onAnimatedInsetsFinished();
                    }
                }
            }
        });
    }

    public boolean hasActiveAnimations() {
        return activeAnimations > 0;
    }

    public void subscribeToWindowInsetsAnimation(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unsubscribeFromWindowInsetsAnimation(Listener listener) {
        listeners.remove(listener);
    }
}

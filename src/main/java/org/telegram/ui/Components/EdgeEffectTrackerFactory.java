/*
 * A RecyclerView edge-effect factory whose effects report when they start and stop showing.
 * createEdgeEffect makes a TrackedEdgeEffect for each direction and stores it by direction. Every
 * pull, absorb, release, draw and finish call on such an effect then checks isFinished and, when
 * the state flips, notifies every listener. getDistance reads the stored effect for an edge.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.widget.EdgeEffect;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Makes a list's overscroll edge effects and tells listeners when the effect at an edge (the
 * RecyclerView.EdgeEffectFactory directions: 0 left, 1 top, 2 right, 3 bottom) shows or ends.
 */
public class EdgeEffectTrackerFactory extends RecyclerView.EdgeEffectFactory {

    public interface OnEdgeEffectListener {
        void onEdgeEffect(int edge, boolean visible);
    }

    private final ArrayList<OnEdgeEffectListener> listeners = new ArrayList<>();
    /**
     * One slot per direction, indexed by the direction value. A later call for the same direction
     * replaces that slot.
     */
    private final TrackedEdgeEffect[] effects = new TrackedEdgeEffect[4];

    public void addListener(OnEdgeEffectListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnEdgeEffectListener listener) {
        listeners.remove(listener);
    }

    /** How far the effect at the edge is pulled out, 0 when none shows. */
    public float getDistance(int edge) {
        // Edges out of range, or never created, give 0.
        TrackedEdgeEffect effect = edge >= 0 && edge < effects.length ? effects[edge] : null;
        return effect == null || effect.isFinished() ? 0 : effect.getDistance();
    }

    @NonNull
    @Override
    protected EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
        TrackedEdgeEffect effect = new TrackedEdgeEffect(view, direction);
        effects[direction] = effect;
        return effect;
    }

    private class TrackedEdgeEffect extends EdgeEffect {
        private final int edge;
        /**
         * The last reported state. It starts false, matching a fresh effect that is finished.
         */
        private boolean visible;

        TrackedEdgeEffect(RecyclerView view, int edge) {
            super(view.getContext());
            this.edge = edge;
        }

        private void check() {
            // Visible means the effect has not finished, whether it is pulled, absorbing or fading
            // out.
            boolean nowVisible = !isFinished();
            // Only changes are reported, so each listener gets alternating true and false for an
            // edge.
            if (nowVisible != visible) {
                visible = nowVisible;
                // Iterates over a copy so a listener may add or remove listeners during the
                // callback.
                for (OnEdgeEffectListener listener : new ArrayList<>(listeners)) {
                    listener.onEdgeEffect(edge, visible);
                }
            }
        }

        @Override
        public void onPull(float deltaDistance, float displacement) {
            super.onPull(deltaDistance, displacement);
            check();
        }

        @Override
        public float onPullDistance(float deltaDistance, float displacement) {
            float consumed = super.onPullDistance(deltaDistance, displacement);
            check();
            return consumed;
        }

        @Override
        public void onAbsorb(int velocity) {
            super.onAbsorb(velocity);
            check();
        }

        @Override
        public void onRelease() {
            super.onRelease();
            check();
        }

        @Override
        public boolean draw(Canvas canvas) {
            // A release fade advances while drawing, so checking after draw catches an effect that
            // finishes on its own.
            boolean more = super.draw(canvas);
            check();
            return more;
        }

        @Override
        public void finish() {
            super.finish();
            check();
        }
    }
}

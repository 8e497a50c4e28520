/*
 * STAND-IN for the messenger's own build of the list library's DefaultItemAnimator, which can't
 * be had: the library's class without the setters the app tunes it with (setDelayAnimations,
 * setDurations, setInterpolator, setMoveInterpolator) is left out of the build, and this one takes
 * its place, also as every RecyclerView's animator unless it is given another. Removed rows fade
 * out, moved rows slide from where they were, changed rows cross-fade and added rows fade in;
 * with delays on (as in the library), moves and changes wait for the removals and additions for
 * both.
 */
package androidx.recyclerview.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;

public class DefaultItemAnimator extends SimpleItemAnimator {

    private final ArrayList<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<>();
    /** Moves and the two sides of changes: a holder with where its view still has to slide from. */
    private final ArrayList<Slide> pendingSlides = new ArrayList<>();
    /** What each running animation does to its holder when it ends or is ended. */
    private final HashMap<RecyclerView.ViewHolder, Runnable> running = new HashMap<>();
    private boolean delayAnimations = true;
    private TimeInterpolator interpolator;
    private TimeInterpolator moveInterpolator;

    private static class Slide {
        final RecyclerView.ViewHolder holder;
        /** 0: a move; 1: the old side of a change (fades out); 2: the new side (fades in). */
        final int kind;
        final float toTranslationX, toTranslationY;

        Slide(RecyclerView.ViewHolder holder, int kind, float toTranslationX, float toTranslationY) {
            this.holder = holder;
            this.kind = kind;
            this.toTranslationX = toTranslationX;
            this.toTranslationY = toTranslationY;
        }
    }

    /** With false, removals, moves, changes and additions all start at once. */
    public void setDelayAnimations(boolean delayAnimations) {
        this.delayAnimations = delayAnimations;
    }

    public void setDurations(long duration) {
        setAddDuration(duration);
        setRemoveDuration(duration);
        setMoveDuration(duration);
        setChangeDuration(duration);
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setMoveInterpolator(TimeInterpolator moveInterpolator) {
        this.moveInterpolator = moveInterpolator;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        pendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        holder.itemView.setAlpha(0f);
        pendingAdditions.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        View view = holder.itemView;
        fromX += (int) view.getTranslationX();
        fromY += (int) view.getTranslationY();
        endAnimation(holder);
        if (fromX == toX && fromY == toY) {
            dispatchMoveFinished(holder);
            return false;
        }
        view.setTranslationX(fromX - toX);
        view.setTranslationY(fromY - toY);
        pendingSlides.add(new Slide(holder, 0, 0, 0));
        return true;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
        if (oldHolder == newHolder) {
            return animateMove(oldHolder, fromX, fromY, toX, toY);
        }
        endAnimation(oldHolder);
        pendingSlides.add(new Slide(oldHolder, 1, toX - fromX, toY - fromY));
        if (newHolder != null) {
            endAnimation(newHolder);
            newHolder.itemView.setTranslationX(fromX - toX);
            newHolder.itemView.setTranslationY(fromY - toY);
            newHolder.itemView.setAlpha(0f);
            pendingSlides.add(new Slide(newHolder, 2, 0, 0));
        }
        return true;
    }

    @Override
    public void runPendingAnimations() {
        boolean removals = !pendingRemovals.isEmpty(), slides = !pendingSlides.isEmpty(), additions = !pendingAdditions.isEmpty();
        long slideDelay = delayAnimations && removals ? getRemoveDuration() : 0;
        // Additions wait for removals plus the longer of the move and change durations whenever
        // any slide is pending. The library's DefaultItemAnimator counts the move duration only
        // when moves are pending and the change duration only when changes are. So with only moves
        // pending and a longer change duration, this stub delays additions more.
        long addDelay = delayAnimations ? slideDelay + (slides ? Math.max(getMoveDuration(), getChangeDuration()) : 0) : 0;
        for (RecyclerView.ViewHolder holder : pendingRemovals) {
            View view = holder.itemView;
            start(holder, view.animate().alpha(0f), getRemoveDuration(), 0, interpolator, () -> {
                view.setAlpha(1f);
                dispatchRemoveFinished(holder);
            });
        }
        for (Slide slide : pendingSlides) {
            View view = slide.holder.itemView;
            ViewPropertyAnimator animation = view.animate().translationX(slide.toTranslationX).translationY(slide.toTranslationY);
            if (slide.kind == 1) {
                animation.alpha(0f);
            } else if (slide.kind == 2) {
                animation.alpha(1f);
            }
            start(slide.holder, animation, slide.kind == 0 ? getMoveDuration() : getChangeDuration(), slideDelay, slide.kind == 0 && moveInterpolator != null ? moveInterpolator : interpolator, () -> {
                view.setTranslationX(0);
                view.setTranslationY(0);
                view.setAlpha(1f);
                if (slide.kind == 0) {
                    dispatchMoveFinished(slide.holder);
                } else {
                    dispatchChangeFinished(slide.holder, slide.kind == 1);
                }
            });
        }
        for (RecyclerView.ViewHolder holder : pendingAdditions) {
            View view = holder.itemView;
            start(holder, view.animate().alpha(1f), getAddDuration(), addDelay, interpolator, () -> {
                view.setAlpha(1f);
                dispatchAddFinished(holder);
            });
        }
        pendingRemovals.clear();
        pendingSlides.clear();
        pendingAdditions.clear();
    }

    private void start(RecyclerView.ViewHolder holder, ViewPropertyAnimator animation, long duration, long delay, TimeInterpolator interpolator, Runnable onEnd) {
        running.put(holder, onEnd);
        animation.setDuration(duration).setStartDelay(delay);
        if (interpolator != null) {
            animation.setInterpolator(interpolator);
        }
        // Only the end of each animation is listened for. The library's DefaultItemAnimator calls
        // `dispatchRemoveStarting`, `dispatchMoveStarting`, `dispatchChangeStarting` and
        // `dispatchAddStarting` as each animation starts; this stub dispatches no starting
        // callback at all.
        animation.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                animation.setListener(null);
                finish(holder);
            }
        }).start();
    }

    private void finish(RecyclerView.ViewHolder holder) {
        Runnable onEnd = running.remove(holder);
        if (onEnd != null) {
            onEnd.run();
            if (!isRunning()) {
                dispatchAnimationsFinished();
            }
        }
    }

    @Override
    public void endAnimation(@NonNull RecyclerView.ViewHolder holder) {
        View view = holder.itemView;
        view.animate().cancel();
        finish(holder);
        if (pendingRemovals.remove(holder)) {
            view.setAlpha(1f);
            dispatchRemoveFinished(holder);
        }
        if (pendingAdditions.remove(holder)) {
            view.setAlpha(1f);
            dispatchAddFinished(holder);
        }
        for (int i = pendingSlides.size() - 1; i >= 0; i--) {
            Slide slide = pendingSlides.get(i);
            if (slide.holder == holder) {
                pendingSlides.remove(i);
                view.setTranslationX(0);
                view.setTranslationY(0);
                view.setAlpha(1f);
                if (slide.kind == 0) {
                    dispatchMoveFinished(holder);
                } else {
                    dispatchChangeFinished(holder, slide.kind == 1);
                }
            }
        }
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    @Override
    public boolean isRunning() {
        return !pendingRemovals.isEmpty() || !pendingAdditions.isEmpty() || !pendingSlides.isEmpty() || !running.isEmpty();
    }

    @Override
    public void endAnimations() {
        ArrayList<RecyclerView.ViewHolder> holders = new ArrayList<>(running.keySet());
        holders.addAll(pendingRemovals);
        holders.addAll(pendingAdditions);
        for (Slide slide : pendingSlides) {
            holders.add(slide.holder);
        }
        for (RecyclerView.ViewHolder holder : holders) {
            endAnimation(holder);
        }
    }
}

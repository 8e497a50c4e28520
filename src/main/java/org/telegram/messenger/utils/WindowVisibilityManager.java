/*
 * Keeps one manager for each Activity, found again through a weak map, and hands out Controllers
 * that each vote to hide the window's content. A Controller's setHidden adds it to or removes it
 * from the manager's shared hiding list, then apply sets each direct child of android.R.id.content
 * to INVISIBLE while the list has any entry, and back to VISIBLE once it is empty. destroy is
 * setHidden(false), so a controller that is finished must call it to release its vote.
 */
package org.telegram.messenger.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Hides an activity's content while something else (the system PiP payload) is shown over it.
 * Several controllers may share one window: the content stays hidden while any of them hides it.
 */
public final class WindowVisibilityManager {

    /**
     * Both the activity key and the manager value are weak. Controllers are inner instances that
     * hold their manager, so the manager lives as long as some controller is reachable.
     */
    private static final WeakHashMap<Activity, WeakReference<WindowVisibilityManager>> managers = new WeakHashMap<>();

    private final Activity activity;
    /**
     * Each controller appears at most once in this list; the content is hidden exactly while the
     * list is non-empty.
     */
    private final ArrayList<Controller> hiding = new ArrayList<>();

    private WindowVisibilityManager(Activity activity) {
        this.activity = activity;
    }

    public static Controller createController(Activity activity) {
        WeakReference<WindowVisibilityManager> ref = managers.get(activity);
        WindowVisibilityManager manager = ref != null ? ref.get() : null;
        // A missing entry or a manager already collected gets a fresh manager with an empty hiding
        // list.
        if (manager == null) {
            manager = new WindowVisibilityManager(activity);
            managers.put(activity, new WeakReference<>(manager));
        }
        // The inner-class creation ties the new controller to this activity's manager and its
        // shared list.
        return manager.new Controller();
    }

    private void apply() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        // INVISIBLE keeps the children in layout, so showing them again causes no relayout jump.
        int visibility = hiding.isEmpty() ? View.VISIBLE : View.INVISIBLE;
        for (int i = 0; i < content.getChildCount(); i++) {
            content.getChildAt(i).setVisibility(visibility);
        }
    }

    public final class Controller {

        private Controller() {
        }

        public void setHidden(boolean hidden) {
            // A repeated call with the same state returns early, so one controller counts once.
            // Example: A hides, B hides, A shows, and the list still holds B, so the content stays
            // hidden.
            if (hidden == hiding.contains(this)) {
                return;
            }
            if (hidden) {
                hiding.add(this);
            } else {
                hiding.remove(this);
            }
            apply();
        }

        public void destroy() {
            // Withdraws this controller's hide vote; the content shows again only if no other
            // controller still hides it.
            setHidden(false);
        }
    }
}

package org.telegram.utils.pip;

/**
 * One button of the system PiP window; its id comes back through PipContent.onSystemAction.
 */
public final class PipAction {

    public final int id;
    public final int iconRes;
    public final CharSequence title;
    public final boolean enabled;

    public PipAction(int id, int iconRes, CharSequence title, boolean enabled) {
        this.id = id;
        this.iconRes = iconRes;
        this.title = title;
        this.enabled = enabled;
    }
}

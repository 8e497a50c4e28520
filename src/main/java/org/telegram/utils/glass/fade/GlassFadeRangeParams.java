package org.telegram.utils.glass.fade;

/**
 * Where a fade runs along its axis: its length (-1 fills what the margins leave) and where it sits
 * in the space left (gravity).
 */
public class GlassFadeRangeParams {

    public enum Gravity {
        START,
        CENTER,
        END
    }

    public static final GlassFadeRangeParams FILL = new GlassFadeRangeParams(-1, Gravity.START, 0, 0);

    public final int height;
    public final Gravity gravity;
    public final int marginStart;
    public final int marginEnd;

    public GlassFadeRangeParams(int height, Gravity gravity, int marginStart, int marginEnd) {
        this.height = height;
        this.gravity = gravity;
        this.marginStart = marginStart;
        this.marginEnd = marginEnd;
    }
}

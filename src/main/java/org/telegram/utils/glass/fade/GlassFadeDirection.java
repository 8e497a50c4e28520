package org.telegram.utils.glass.fade;

/** The edge a fade starts from. */
public enum GlassFadeDirection {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT
}

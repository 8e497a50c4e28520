package org.telegram.ui.Components.blur3.drawable.color;

/** The tint laid over glass, and the colours of its shadow and edge strokes (none by default). */
public interface BlurredBackgroundColorProvider {
    int getBackgroundColor();

    default int getShadowColor() {
        return 0;
    }

    default int getStrokeColorBottom() {
        return 0;
    }

    default int getStrokeColorTop() {
        return 0;
    }
}

package org.telegram.ui.Components.blur3.drawable.color;

/** The tint laid over glass. */
public interface BlurredBackgroundColorProvider {
    int getBackgroundColor();
}

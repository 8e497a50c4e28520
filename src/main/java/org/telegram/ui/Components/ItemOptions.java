package org.telegram.ui.Components;

import android.graphics.Path;

import org.telegram.messenger.Utilities;

/** Options popup shown over a dimmed screen. */
public class ItemOptions {

    /** A view that reports the shapes the scrim must leave uncovered. */
    public interface ScrimOccluder {
        void getScrimOcclusions(Utilities.Callback<Path> callback);
    }
}

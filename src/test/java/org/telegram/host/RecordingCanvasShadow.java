package org.telegram.host;

import android.graphics.RecordingCanvas;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativeRecordingCanvas;
import org.robolectric.shadows.ShadowRecordingCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's legacy graphics give every RecordingCanvas the same native canvas, so one save
 * count: a widget frame recorded on the engine's worker thread while the main thread records a
 * glass capture could restore the other's saves ("Underflow in restore"). As on a device, each
 * recording canvas gets a save count of its own, let go when its recording ends rather than pooled
 * (the counts are cleared between tests). Named in robolectric.properties; native graphics keep
 * their own shadow.
 */
@Implements(value = RecordingCanvas.class, isInAndroidSdk = false, minSdk = 29, shadowPicker = RecordingCanvasShadow.Picker.class)
public class RecordingCanvasShadow extends ShadowRecordingCanvas {

    @RealObject
    private RecordingCanvas canvas;

    @Implementation
    protected static long nCreateDisplayListCanvas(long node, int width, int height) {
        return initRaster(null);
    }

    @Implementation
    protected void recycle() {
        ReflectionHelpers.setField(canvas, "mNode", null);
        release();
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(RecordingCanvasShadow.class, ShadowNativeRecordingCanvas.class);
        }
    }
}

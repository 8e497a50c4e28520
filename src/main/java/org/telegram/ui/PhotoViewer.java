package org.telegram.ui;

/** The full-screen media viewer; one instance, made on first use. */
public class PhotoViewer {

    private static volatile PhotoViewer Instance;

    private boolean visible;

    public static PhotoViewer getInstance() {
        PhotoViewer local = Instance;
        if (local == null) {
            synchronized (PhotoViewer.class) {
                local = Instance;
                if (local == null) {
                    Instance = local = new PhotoViewer();
                }
            }
        }
        return local;
    }

    public static boolean hasInstance() {
        return Instance != null;
    }

    public boolean isVisible() {
        return visible;
    }
}

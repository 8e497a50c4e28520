package org.telegram.utils.wallpaper;

import org.telegram.messenger.ApplicationLoader;

import java.io.File;

/** Files of the wallpaper cache. */
public class WallpaperFiles {

    /** Masks are kept in cacheDir/wallpaper/mask; loose files left directly in cacheDir/wallpaper are older caches. */
    public static void deleteLegacyFiles() {
        File[] files = new File(ApplicationLoader.applicationContext.getCacheDir(), "wallpaper").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }
}

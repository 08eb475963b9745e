/*
 * Stand-in for the ROM's wallpaper manager: setStream(InputStream) sets the lock-screen wallpaper,
 * handed on to the platform's WallpaperManager (FLAG_LOCK).
 */
package com.vivo.common.utils;

import android.app.WallpaperManager;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class VivoWallpaperManager {
    private final WallpaperManager wallpaperManager;

    private VivoWallpaperManager(Context context) {
        wallpaperManager = WallpaperManager.getInstance(context);
    }

    public static VivoWallpaperManager getInstance(Context context) {
        return new VivoWallpaperManager(context);
    }

    public void setStream(InputStream inputStream) throws IOException {
        wallpaperManager.setStream(inputStream, null, true, WallpaperManager.FLAG_LOCK);
    }
}

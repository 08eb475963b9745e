package android.app.wallpaper;

/**
 * Host fix, not app code: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in
 * its method signatures, and android-all 15 lacks it, so WallpaperManager cannot load at sdk=35. This
 * empty class lets the shadow load; nothing uses it.
 */
public final class WallpaperDescription {
}

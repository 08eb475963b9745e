package android.app.wallpaper;

/** TEMP (data helper): lets Robolectric 4.18.1's ShadowWallpaperManager load on android-all 15. */
public final class WallpaperDescription {
}

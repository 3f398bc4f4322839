package android.app.wallpaper;

/**
 * Placeholder for the API 36 class that Robolectric 4.18.1's ShadowWallpaperManager names in its
 * method signatures: SDK 35 lacks it, and without it WallpaperManager cannot load under Robolectric.
 */
public final class WallpaperDescription {
}

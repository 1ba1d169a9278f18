/*
 * Test-only stand-in for an Android 16 class that SDK 35 lacks. Robolectric 4.18.1's
 * ShadowWallpaperManager names it in a method, so WallpaperManager can't load on SDK 35 without
 * it. Nothing calls it.
 */
package android.app.wallpaper;

/**
 * Final and empty, since loading the class is all that is needed of it.
 */
public final class WallpaperDescription {
}

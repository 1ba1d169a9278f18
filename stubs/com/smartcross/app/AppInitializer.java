/*
 * Plain stand-in for an outside SDK that App starts: it only keeps the application context.
 */
package com.smartcross.app;

import android.content.Context;

public final class AppInitializer {
    private static Context context;

    private AppInitializer() {
    }

    public static void init(Context appContext) {
        context = appContext;
    }
}

/*
 * Plain stand-in for an outside SDK that App starts: it only keeps the application context.
 */
package lib.module.init;

import android.content.Context;

public final class ModuleInitializer {
    private static final ModuleInitializer INSTANCE = new ModuleInitializer();
    private Context context;

    private ModuleInitializer() {
    }

    public static ModuleInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Context appContext) {
        context = appContext;
    }
}

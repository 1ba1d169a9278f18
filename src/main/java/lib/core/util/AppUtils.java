/*
 * Reads the keyboard's package from resources and looks up versionCodes through the package
 * manager, with 0 meaning not installed.
 */
package lib.core.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ikeyboard.theme.spooky.skeleton.love.R;

public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The package of the keyboard app that this theme is for, set in res/values.
     */
    public static String getKeyboardId(Context context) {
        return context.getString(R.string.keyboard_id);
    }

    public static int getAppVersion(Context context) {
        // Reuses the lookup with the app's own package, so it returns this app's versionCode, 11
        // in the tests.
        return getKeyboardVersion(context, context.getPackageName());
    }

    /**
     * The installed package's versionCode, 0 when it isn't installed.
     */
    public static int getKeyboardVersion(Context context, String keyboardId) {
        try {
            return context.getPackageManager().getPackageInfo(keyboardId, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}

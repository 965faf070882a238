/*
 * Answers device questions from the package manager and the stored settings. isShopDevice tests
 * the FLAG_SYSTEM bit of the app's own ApplicationInfo, isNfp is true when no touchscreen feature
 * is reported, and getUserId gives "" until USER_ID has been stored.
 */
package app.device;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.core.AppPreferences;
import app.core.AppState;

public class DeviceInfo {

    /** This app came preinstalled on the device. */
    public static boolean isShopDevice() {
        return (AppState.context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /** A feature phone without a touch screen. */
    public static boolean isNfp() {
        return !AppState.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    public static String getUserId() {
        return AppPreferences.prefs.getString("USER_ID");
    }
}

/*
 * Tells whether a given package is the one Android resolves a plain http view intent to, that is,
 * the default browser.
 */
package packages;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

public class PackageChecker {

    /** Whether the package handles http links by default. */
    public static boolean isDefaultBrowser(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        // MATCH_DEFAULT_ONLY limits the result to a default handler; when none is chosen the
        // returned activity may be a chooser, which fails the package comparison.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null && packageName.equals(info.activityInfo.packageName);
    }
}

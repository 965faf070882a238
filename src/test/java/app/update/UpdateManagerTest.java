/*
 * Drives UpdateManager end to end against the stub server from AppTestCase. An offered version is
 * an empty file in apkFolder, which the server then reports. Downloads land in the shadow
 * DownloadManager. The tests observe results through AppPreferences, the stored download id,
 * notifications, toasts and started activities. Setup empties the offers, mounts external storage,
 * registers the downloads provider package and connects Wi-Fi, and each test changes only what it
 * needs.
 */
package app.update;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.core.AppPreferences;
import jp.co.obranix.consumer.ifilter.ars3client.ServerClock;
import jp.co.obranix.consumer.ifilter.blocker.BlockActivity;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.mb.R;
import testing.AppTestCase;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateManagerTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the app's DownloadManager; downloads the manager starts show up in its request
     * table.
     */
    private ShadowDownloadManager downloads;
    private String apkUrl;

    @Before
    public void setUpDevice() throws IOException {
        // apkFolder is shared with the stub server; emptying it means nothing newer is offered
        // until a test calls offer.
        for (File file : apkFolder.listFiles()) {
            file.delete();
        }
        // The URL the server reports for version 202041; the tests compare both the stored URL and
        // the requested URL with it.
        apkUrl = "https://localhost:" + server.port() + "/apk/202041.apk";
        // The download needs mounted external storage; noStorageIsNotified changes this to
        // removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        // Registers the downloads provider package, so a lookup of it in the package manager finds
        // it.
        shadowOf(app.getPackageManager()).installPackage(provider);
        downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Wi-Fi is the default network, on which a newer version is downloaded without asking.
        connect(ConnectivityManager.TYPE_WIFI);
    }

    private void connect(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void offer(int version) throws IOException {
        // An empty file named after the version is enough for the stub server to offer that
        // version.
        new File(apkFolder, version + ".apk").createNewFile();
    }

    private long storedDownloadId() {
        // Returns -1 when no download id is stored; the tests read -1 as a download that was
        // removed.
        return PreferenceManager.getDefaultSharedPreferences(app).getLong("update_download_id", -1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void check() {
        UpdateManager.getInstance().checkForUpdate(ServerClock.now(), true);
        // Idling the main looper runs the work the check posted, so results can be asserted right
        // after.
        shadowOf(getMainLooper()).idle();
    }

    /** Shows the browser for the action and presses OK on the dialog it shows. */
    private void confirm(String action) {
        Robolectric.buildActivity(BrowserActivity.class, new Intent(app, BrowserActivity.class).setAction(action)).setup();
        // The first idle lets the activity show its dialog; the second runs what the OK press
        // posted.
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void launcherStartDownloadsANewerVersionOnWifi() throws Exception {
        offer(202041);
        Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // A launcher start of BrowserActivity runs the check by itself, and the download is
        // started asynchronously, so the test polls until one request exists.
        waitFor(() -> downloads.getRequestCount() == 1);
        assertEquals(202041, AppPreferences.prefs.getInt("PACKAGE_CHECK_VERSION"));
        assertEquals(apkUrl, AppPreferences.prefs.getString("PACKAGE_DOWNLOAD_URL"));
        assertEquals(List.of("/update/android/update6.php"), server.updateChecks());
        DownloadManager.Request request = downloads.getRequest(storedDownloadId());
        // The request URI is the APK URL with the installed version, 202040, as its first query
        // parameter, followed by further parameters.
        assertTrue(shadowOf(request).getUri().toString().startsWith(apkUrl + "?version=202040&"));
    }

    @Test
    public void mobileDataNotifiesAndDefersTheDialogToTheForeground() throws Exception {
        offer(202041);
        // On mobile data nothing is downloaded. A notification is shown instead, and its content
        // intent carries the download action.
        connect(ConnectivityManager.TYPE_MOBILE);
        check();
        assertEquals(0, downloads.getRequestCount());
        Notification notification = notifications().get(0);
        assertEquals(app.getString(R.string.update_package_notification_download), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("ACTION_INTENT.UPDATE_DOWNLOAD", shadowOf(notification.contentIntent).getSavedIntent().getAction());

        // A second check while no activity is in front starts nothing; the dialog waits until the
        // app comes to the foreground.
        check();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // Bringing up the block page with Type 5 puts the app in the foreground, and this starts
        // the deferred update dialog in BrowserActivity.
        Robolectric.buildActivity(BlockActivity.class, new Intent().putExtra("Type", 5)).setup();
        Intent browser = shadowOf(app).getNextStartedActivity();
        // Other activities may be started before it, so this skips ahead to the first one aimed at
        // BrowserActivity.
        while (browser != null && !BrowserActivity.class.getName().equals(browser.getComponent().getClassName())) {
            browser = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("ACTION_INTENT.UPDATE_DOWNLOAD", browser.getAction());
    }

    @Test
    public void nothingNewerRemovesAStaleDownload() throws Exception {
        // With nothing offered, both the version and the last-update time stay 0.
        check();
        assertEquals(0, AppPreferences.prefs.getInt("PACKAGE_CHECK_VERSION"));
        assertEquals(0, AppPreferences.prefs.getLong("PACKAGE_CHECK_LAST_UPDATE"));

        AppPreferences.prefs.putString("PACKAGE_DOWNLOAD_URL", apkUrl);
        // Starts a download, then offers only 202040, the installed version. The next check finds
        // nothing newer and removes the pending download and its stored id.
        UpdateManager.getInstance().startDownload();
        offer(202040);
        check();
        assertEquals(202040, AppPreferences.prefs.getInt("PACKAGE_CHECK_VERSION"));
        assertEquals(0, downloads.getRequestCount());
        assertEquals(-1, storedDownloadId());
    }

    @Test
    public void noStorageIsNotified() throws Exception {
        offer(202041);
        // With storage removed, the check notifies that memory is missing instead of downloading.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        check();
        assertEquals(app.getString(R.string.update_package_notification_nomemory),
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void completedDownloadThatDoesNotVerifyIsRemoved() {
        AppPreferences.prefs.putString("PACKAGE_DOWNLOAD_URL", apkUrl);
        UpdateManager.getInstance().startDownload();
        long id = storedDownloadId();
        // Completion arrives through the broadcast. Nothing at the destination verifies, so an
        // error toast appears and both the request and the stored id are removed.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.update_package_toast_download_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.getRequestCount());
        assertEquals(-1, storedDownloadId());
    }

    @Test
    public void installActionInstallsTheVerifiedApk() throws Exception {
        AppPreferences.prefs.putInt("PACKAGE_CHECK_VERSION", 202041);
        AppPreferences.prefs.putString("PACKAGE_DOWNLOAD_URL", apkUrl);
        UpdateManager.getInstance().startDownload();
        ShadowDownloadManager.ShadowRequest download = shadowOf(downloads.getRequest(storedDownloadId()));
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Equal total and downloaded sizes mark the download as complete.
        download.setTotalSize(4);
        download.setBytesSoFar(4);
        File apk = new File(download.getDestination().getPath());
        // The file must exist at the destination the manager chose for the request.
        apk.createNewFile();

        Signature[] signatures = {new Signature("0a0b0c0d")};
        // The installed app and the archive share one signature. The archive also carries the
        // app's package name and version 202041, which matches PACKAGE_CHECK_VERSION, so
        // verification passes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionCode = 202041;
        archive.signatures = signatures;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);

        confirm("ACTION_INTENT.UPDATE_INSTALL");
        // The install is a view intent for the APK MIME type, with a content URI from the app's
        // FileProvider authority.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("jp.co.obranix.consumer.ifilter.browser.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void downloadActionDownloads() {
        AppPreferences.prefs.putString("PACKAGE_DOWNLOAD_URL", apkUrl);
        // Confirming the download dialog starts exactly one download from the stored URL.
        confirm("ACTION_INTENT.UPDATE_DOWNLOAD");
        assertEquals(1, downloads.getRequestCount());
    }
}

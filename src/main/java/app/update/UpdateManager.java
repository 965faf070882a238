/*
 * Checks a server for a newer build of this app, downloads the package through the download
 * provider, verifies it and starts the system installer. checkForUpdate drives the flow: it
 * fetches a version and a URL, stores them in AppPreferences, then reports a verified download,
 * starts a new download, or removes a stale one. The download id is kept in default
 * SharedPreferences and read back by verifyDownloadedApk, which sets apkUri for installApk.
 * Prompts go through BrowserActivity, at most once per calendar day, and wait in pendingDialogType
 * while the app is in the background.
 */
package app.update;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.ars3client.ServerClock;
import jp.co.obranix.consumer.ifilter.blocker.BlockerManager;
import jp.co.obranix.consumer.ifilter.blocker.BlockCallback;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.browser.ConfirmDialog;
import jp.co.obranix.consumer.ifilter.http_client.DownloadUtil;
import jp.co.obranix.consumer.ifilter.mb.R;
import jp.co.obranix.consumer.ifilter.util.Notifier;
import jp.co.obranix.consumer.ifilter.util.PermissionUtil;
import jp.co.obranix.consumer.ifilter.util.IfilterUtil;

import jp.co.obranix.consumer.ifilter.blocker.BlockRule;

import app.core.AccessibilityConstants;
import app.core.AppConfig;
import app.core.AppPreferences;
import app.core.AppState;
import app.device.DeviceInfo;
import app.http.HttpRequest;

public class UpdateManager {
    private static UpdateManager instance;
    /**
     * Built once when the class loads: the static block appends the shop-device or standard path,
     * and checkForUpdate appends the query string.
     */
    private static String baseUrl = ("https://" + AppConfig.SERVER_HOST);
    /**
     * Stops overlapping checks; checkForUpdate sets it after its early exits and clears it on the
     * no-network return and at the end.
     */
    private boolean checking = false;
    /**
     * Context taken from AppState.context once, when the singleton is built; used for settings,
     * packages, downloads and starting activities.
     */
    private Context context;

    static {
        if (DeviceInfo.isShopDevice()) {
            baseUrl += "update/android_shop/update6.php";
        } else {
            baseUrl += "update/android/update6.php";
        }
    }

    private UpdateManager() {
        this.context = AppState.context;
    }

    /**
     * Shows a non-cancelable confirm dialog only below Android O, and only when the global
     * unknown-sources setting reads 1; on O and later nothing is shown.
     */
    public static void showInstallPermissionDialog(Activity activity, int requestCode, String tag) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isUnknownSourcesAllowed(activity)) {
            ConfirmDialog dialog = new ConfirmDialog.Builder()
                    .setTitle(activity.getString(R.string.dialog_message_title_not_start))
                    .setMessage(IfilterUtil.getString(R.string.dialog_message_non_market))
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setCancelable(false)
                    .build(requestCode);

            dialog.show(activity.getFragmentManager(), tag);
        }
    }

    /**
     * One day in milliseconds (86,400 × 1,000 = 86,400,000). Background checks use three times
     * this, 259,200,000 ms, between server requests.
     */
    private static final int PackageBackgroundAlertInterval = 86400 * 1000;

    private Uri apkUri = null;
    /**
     * Security-settings prompt from startInstall, held so dismissDialog can close it.
     */
    private AlertDialog dialog = null;
    /**
     * Request code for the TemporaryUnblockActivity launch in startInstall.
     */
    public static final int ACTION_INTENT_NON_MARKET_SETTING = 12;

    /**
     * Synchronized so two threads can't each create an instance.
     */
    public static synchronized UpdateManager getInstance() {
        if (UpdateManager.instance == null) {
            UpdateManager.instance = new UpdateManager();
        }

        return UpdateManager.instance;
    }

    private String buildQueryParams() {
        // Version, device id, model, OS release and SDK level. The same string is appended to the
        // download URL, so startDownload and verifyDownloadedApk must get identical output, or the
        // stored download URI no longer matches.
        String params = String.format("?version=%d&idkey=%s&model=%s&os=%s&sdk=%d",
                202040,
                Uri.encode(AppPreferences.prefs.getString("SERIALID")),
                Uri.encode(Build.MODEL),
                Uri.encode(Build.VERSION.RELEASE),
                Build.VERSION.SDK_INT
        );

        StringBuilder sb = new StringBuilder(32);
        // One abis[] entry per supported ABI, in platform order; for example, arm64-v8a and
        // armeabi-v7a give &abis[]=arm64-v8a&abis[]=armeabi-v7a.
        for (String abi : Build.SUPPORTED_ABIS) {
            sb.append("&abis[]=").append(Uri.encode(abi));
        }
        params += sb.toString();

        return params;
    }

    private static boolean isUnknownSourcesAllowed(Context context) {
        boolean is_enable = false;
        try {
            // A missing setting is printed and treated as not allowed.
            is_enable = Settings.Global.getInt(context.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS) == 1;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return is_enable;
    }

    private boolean hasCompletedDownload() {
        boolean result = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 means no download was recorded, and the method then returns false without querying.
        long downloadId = prefs.getLong("update_download_id", -1);
        if (downloadId != -1) {
            result = DownloadUtil.isDownloadComplete(context, downloadId);
        }
        return result;
    }

    private void showDownloadReadyNotification() {
        Notifier.showNotification(IfilterUtil.getString(R.string.update_package_notification_title), context.getText(R.string.update_package_notification_install), "ACTION_INTENT.UPDATE_INSTALL");
    }

    /**
     * 0 means nothing is pending; 2 asks for the install prompt and any other value for the
     * download prompt, as openBrowser maps them.
     */
    private int pendingDialogType = 0;

    private void resetPendingDialog() {
        this.pendingDialogType = 0;
    }

    private void scheduleDialog(int dialogType, long now) {
        Calendar lastDialogTime = IfilterUtil.toCalendar(AppPreferences.prefs.getLong("PACKAGE_DIALOG_LAST_UPDATE"));
        Calendar currentTime = IfilterUtil.toCalendar(now);
        // Skips the prompt when the last one fell on the same year, month and day as now. For
        // example, last at 09:00 and now at 23:00 the same day shows nothing, while 00:05 the next
        // day shows it.
        if (!(currentTime.get(Calendar.YEAR) == lastDialogTime.get(Calendar.YEAR) &&
                currentTime.get(Calendar.MONTH) == lastDialogTime.get(Calendar.MONTH) &&
                currentTime.get(Calendar.DAY_OF_MONTH) == lastDialogTime.get(Calendar.DAY_OF_MONTH))) {
            // In the foreground the browser opens at once; otherwise the type is stored for
            // showPendingDialog to replay.
            if (AppState.foreground) {
                openBrowser(dialogType);
            } else {
                pendingDialogType = dialogType;
            }
        }
    }

    // open browser with install or download action intent.
    private void openBrowser(int dialogType) {
        Intent intent = new Intent(context, BrowserActivity.class);
        // Type 2 maps to the install action; every other value, including 1, maps to the download
        // action.
        intent.setAction((dialogType == 2) ? "ACTION_INTENT.UPDATE_INSTALL" : "ACTION_INTENT.UPDATE_DOWNLOAD");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openSecuritySettings(Context context) {
        Intent intent = new Intent("android.settings.SECURITY_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private void installApk() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, an activated rule for the per-app unknown-sources settings
            // activity is added to the blocker before the installer starts.
            BlockRule rule = new BlockRule(BlockerManager.getDefaultBlockType(), new String[]{"com.android.settings.Settings$ManageAppExternalSourcesActivity"}, null, null, null);
            rule.activate();
            BlockerManager.getInstance().addRule(rule);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // apkUri must already be set by a successful verifyDownloadedApk: a FileProvider content
        // URI on N and later, a file URI before that.
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A content URI needs a read grant for every package that can handle the view intent,
        // because the system picks the handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                context.grantUriPermission(resolveInfo.activityInfo.packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        context.startActivity(intent);
    }


    public void checkForUpdate(final long now, final boolean manual) {
        // Above S_V2 the storage permission is not checked; below it, WRITE_EXTERNAL_STORAGE must
        // be granted.
        boolean has_permission = Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 || PermissionUtil.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The check is skipped while another runs, while a finished download is waiting, without
        // permission, or while the blocker is active.
        if (checking || hasCompletedDownload() || !has_permission || BlockerManager.getInstance().isBlocking()) {
            return;
        }

        // No update work is done in safe mode.
        if (context.getPackageManager().isSafeMode()) {
            return;
        }

        checking = true;
        boolean has_update = false;

        int checkVersion = AppPreferences.prefs.getInt("PACKAGE_CHECK_VERSION");
        // The server is contacted only when online and either the user asked or three days have
        // passed since the last stored check. For example, last at t and now at t + 259,200,000 ms
        // qualifies. Otherwise the stored version is used below.
        if (IfilterUtil.isOnline(context) && (manual || now - AppPreferences.prefs.getLong("PACKAGE_CHECK_LAST_UPDATE") >= PackageBackgroundAlertInterval * 3)) {
            String url = baseUrl + buildQueryParams();

            HttpRequest http = new HttpRequest(url);
            http.connect();
            try {
                byte[] response = http.readResponse();

                if (response != null) {
                    String data = IfilterUtil.decodeString(response, 0, response.length);

                    int pos1 = data.indexOf("\r\n");
                    if (pos1 > 0 && data.indexOf("\r\n", pos1 + 2) > 0) {
                        int version = IfilterUtil.parseVersion(data.substring(0, pos1));
                        String downloadUrl = data.substring(pos1 + 2, data.indexOf("\r\n", pos1 + 2));
                        // Only a non-empty, valid http or https URL is accepted; otherwise nothing
                        // is stored and the last-check time stays as it was.
                        if (downloadUrl.length() <= 0 || !URLUtil.isValidUrl(downloadUrl) || !(URLUtil.isHttpsUrl(downloadUrl) || URLUtil.isHttpUrl(downloadUrl))) {
                            Log.e("Updater", "check response is invalid url.");
                        } else {
                            // A new version or a changed URL counts as an update. Both are saved,
                            // has_update is set, and the last-dialog time is reset to 0 with the
                            // pending prompt cleared, so a prompt can follow the same day.
                            if (version != checkVersion || !downloadUrl.equals(AppPreferences.prefs.getString("PACKAGE_DOWNLOAD_URL"))) {
                                checkVersion = version;
                                AppPreferences.prefs.putInt("PACKAGE_CHECK_VERSION", checkVersion);
                                AppPreferences.prefs.putString("PACKAGE_DOWNLOAD_URL", downloadUrl);
                                has_update = true;
                                AppPreferences.prefs.putLong("PACKAGE_DIALOG_LAST_UPDATE", 0);
                                resetPendingDialog();
                            }

                            // Saved for any valid reply, changed or not; commit writes every value
                            // put above.
                            AppPreferences.prefs.putLong("PACKAGE_CHECK_LAST_UPDATE", now);
                            AppPreferences.prefs.commit();
                        }
                    } else {
                        Log.e("Updater", "check response is invalid format.");
                    }
                }
            } catch (NumberFormatException e) {
                // A NumberFormatException in this block is printed, and the flow goes on with the
                // version read from preferences.
                e.printStackTrace();
            }
        }

        // Work continues only when the known version is above the built-in 202040; otherwise any
        // recorded download is removed below.
        if (checkVersion > 202040) {
            // A verified package posts the ready notification and may schedule the install prompt
            // (type 2).
            if (verifyDownloadedApk(false)) {
                // notification
                showDownloadReadyNotification();
                scheduleDialog(2, now);
            } else {
                // Without mounted external storage nothing is downloaded, and a no-memory
                // notification is posted instead.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    // With no active network the check ends here, clearing the flag before
                    // returning.
                    if (info == null) {
                        Log.d("Updater", " no networks are available");
                        checking = false;
                        return;
                    } else if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                        // start the download on the main thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted to the main looper rather than run on this thread; only
                                // non-mobile networks start the download automatically.
                                startDownload();
                            }
                        });
                    } else {
                        // On mobile data the user is only notified; the download prompt is
                        // scheduled unless this pass just found the new version.
                        Notifier.showNotification(IfilterUtil.getString(R.string.update_package_notification_title), IfilterUtil.getString(R.string.update_package_notification_download), "ACTION_INTENT.UPDATE_DOWNLOAD");
                        if (!has_update) {
                            scheduleDialog(1, now);
                        }
                    }
                } else {
                    Notifier.showNotification(IfilterUtil.getString(R.string.update_package_notification_title), context.getText(R.string.update_package_notification_nomemory), null);
                }
            }
        } else {
            // When no newer version is known, a leftover download and its stored id are removed,
            // but only if the download manager is enabled.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long downloadId = prefs.getLong("update_download_id", -1);
            if (downloadId != -1) {
                if (DownloadUtil.isDownloadManagerEnabled()) {
                    DownloadUtil.removeDownload(context, downloadId);
                    prefs.edit().remove("update_download_id").apply();
                }
            }
        }

        checking = false;
    }

    public boolean verifyDownloadedApk(boolean error_show) {
        // Cleared first so any failed condition below leaves apkUri null, which installApk depends
        // on.
        apkUri = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long downloadId = prefs.getLong("update_download_id", -1);
        if (downloadId == -1) {
            return false;
        }

        Uri fileUri = null;
        File file = null;
        Cursor cursor = DownloadUtil.queryDownload(context, downloadId);
        if (cursor != null) {
            // On N and later the path comes from the local URI and is wrapped in a FileProvider
            // content URI; earlier versions read the local file name and use a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String localUri = cursor.getString(cursor.getColumnIndex("local_uri"));
                if (localUri != null) {
                    Uri uri = Uri.parse(localUri);
                    if (uri != null && uri.getPath() != null) {
                        file = new File(uri.getPath());
                        fileUri = FileProvider.getUriForFile(context, "jp.co.obranix.consumer.ifilter.browser.fileprovider", file);
                    }
                }
            } else {
                String fileName = cursor.getString(cursor.getColumnIndex("local_filename"));
                if (fileName != null) {
                    file = new File(fileName);
                    fileUri = Uri.fromFile(file);
                }
            }
            String filePath = null;
            if (file != null && file.exists()) {
                filePath = file.getPath();
            }

            // Every condition must hold: the file exists, the download is valid, it came from the
            // stored URL plus the current query string, and its package name and signatures match
            // the installed app. Its version code must also be above 202040 and equal the stored
            // check version; for example, a stored 202050 with an archive of 202049 is rejected.
            if (filePath != null && DownloadUtil.isDownloadValid(context, downloadId)) {
                final String expectedUrl = AppPreferences.prefs.getString("PACKAGE_DOWNLOAD_URL") + buildQueryParams();
                if (expectedUrl.equals(cursor.getString(cursor.getColumnIndex("uri")))) {
                    PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
                    if (packageInfo != null && packageInfo.packageName.equals("jp.co.obranix.consumer.ifilter.mb") && hasInstalledSignatures(packageInfo)) {
                        if (202040 < packageInfo.versionCode && packageInfo.versionCode == AppPreferences.prefs.getInt("PACKAGE_CHECK_VERSION")) {
                            apkUri = fileUri;
                        }
                    }
                }
            }
            // Closed on every path where a cursor was returned.
            cursor.close();
        }


        // On failure the download and its id are dropped so the next check downloads again. An
        // optional toast is shown and notifications are cleared.
        if (apkUri == null) {
            if (DownloadUtil.isDownloadManagerEnabled()) {
                DownloadUtil.removeDownload(context, downloadId);
                prefs.edit().remove("update_download_id").apply();
            }

            if (error_show) {
                Notifier.showToast(R.string.update_package_toast_install_error);
            }
            Notifier.clearNotifications();
            return false;
        } else {
            return true;
        }
    }

    private boolean hasInstalledSignatures(PackageInfo archiveInfo) {
        Signature[] archiveSignatures = archiveInfo.signatures;
        // An archive without signatures, an installed app without them, or an app not found all
        // give false.
        if (archiveSignatures == null || archiveSignatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = context.getPackageManager().getPackageInfo("jp.co.obranix.consumer.ifilter.mb", PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Compared as sets, so order is ignored but both sides must hold the same signatures;
            // for example, {A,B} against {B,A} passes and {A} against {A,B} fails.
            return new HashSet<>(Arrays.asList(archiveSignatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void startDownload() {
        Uri uri;
        try {
            // The stored URL plus the current query parameters; verifyDownloadedApk later compares
            // the download's URI with the same concatenation.
            String fileUrl = AppPreferences.prefs.getString("PACKAGE_DOWNLOAD_URL") + buildQueryParams();
            uri = Uri.parse(fileUrl);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Raw download-provider columns: hidden visibility keeps the system download notification
        // out of view, and the host is used as the description.
        ContentValues values = new ContentValues();
        values.put("uri", uri.toString());
        values.put("notificationpackage", "jp.co.obranix.consumer.ifilter.mb");
        values.put("visibility", DownloadManager.Request.VISIBILITY_HIDDEN);
        values.put("description", uri.getHost());

        Notifier.showNotification(
                IfilterUtil.getString(R.string.update_package_notification_download_progress_title),
                IfilterUtil.getString(R.string.update_package_notification_download_progress),
                null
        );

        // Enqueued only when the download manager is enabled; the progress notification above is
        // posted either way.
        if (DownloadUtil.isDownloadManagerEnabled()) {
            values.put("hint", "ifilter.apk");
            values.put("mimetype", "application/vnd.android.package-archive");
            long downloadId = DownloadUtil.enqueueDownload(context, values);
            // store download id for check completed downloads.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Saving the id is what lets hasCompletedDownload, verifyDownloadedApk and
            // checkForUpdate find this download later.
            prefs.edit().putLong("update_download_id", downloadId).apply();
        }
    }

    public void startInstall(Activity activity) {
        dismissDialog();
        // From O on, or when unknown sources are already allowed, the installer starts directly,
        // using apkUri from an earlier verification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || isUnknownSourcesAllowed(context)) {
            installApk();
        } else {
            // When temporary unblocking is on in preferences and the blocker allows it, a
            // temporary rule with a callback is added and TemporaryUnblockActivity is launched;
            // otherwise a dialog sends the user to security settings.
            if (AppPreferences.prefs.getInt(AccessibilityConstants.TEMP_UNBLOCK_PREF) == 1 && BlockerManager.getInstance().isTemporaryUnblockAllowed()) {

                BlockCallback mCallback = new BlockCallback() {
                    @Override
                    public boolean onBlockResult(boolean isWarn, String packageName, String className, Object userObject) {

                        boolean result = super.onBlockResult(isWarn, packageName, className, userObject);

                        // The base result is returned unchanged. Installation is tried only when
                        // it is false and the package verifies, and a failed verification shows a
                        // toast.
                        if (!result && verifyDownloadedApk(true)) {
                            if (isUnknownSourcesAllowed(context)) {
                                installApk();
                            } else {
                                // If the setting is still off, the browser opens with the install
                                // action to restart the flow.
                                Intent intent = new Intent(context, BrowserActivity.class);
                                intent.setAction("ACTION_INTENT.UPDATE_INSTALL");

                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }

                        return result;
                    }
                };

                BlockRule rule = new BlockRule(BlockerManager.getInstance().getCurrentBlockType(), null, null, mCallback, null);

                BlockerManager.getInstance().addTemporaryRule(rule);
                Intent intent = new Intent(activity, TemporaryUnblockActivity.class);
                intent.putExtra("dialog_title", activity.getString(R.string.temporary_unblock_for_updater));
                intent.putExtra("dialog_message", activity.getString(R.string.temporary_unblock_for_updater_msg));
                intent.putExtra("dialog_icon_attr", android.R.attr.alertDialogIcon);

                intent.putExtra("use_pending_excluder", true);
                intent.putExtra("show_keep_option", false);
                // The result comes back to the calling activity under request code 12.
                activity.startActivityForResult(intent, ACTION_INTENT_NON_MARKET_SETTING);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(IfilterUtil.getString(R.string.update_package_dialog_title))
                        .setMessage(R.string.update_package_dialog_nonmarket)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                openSecuritySettings(context);
                            }
                        })
                        .setCancelable(false);
                // Kept in the field so dismissDialog, which startInstall calls first, can close
                // it.
                dialog = builder.show();
            }
        }
    }

    public void showDownloadConfirmDialog(Activity activity, int requestCode, String tag) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Notifier.showToast(R.string.update_package_toast_install_nomemory_error);
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog.Builder()
                .setTitle(IfilterUtil.getString(R.string.update_package_dialog_title))
                .setMessage(IfilterUtil.getString(R.string.update_package_dialog_download))
                .build(requestCode);
        dialog.show(activity.getFragmentManager(), tag);

        // Recording the server time here makes scheduleDialog skip further prompts for the rest of
        // this day.
        AppPreferences.prefs.putLong("PACKAGE_DIALOG_LAST_UPDATE", ServerClock.now());
        resetPendingDialog();
    }

    public void installDownloadedApk() {
        if (verifyDownloadedApk(false)) {
            // Resetting the last-dialog time to 0 lets the next scheduleDialog prompt again on the
            // same day.
            AppPreferences.prefs.putLong("PACKAGE_DIALOG_LAST_UPDATE", 0);
            resetPendingDialog();
            showDownloadReadyNotification();
        } else {
            Notifier.showToastText(IfilterUtil.getString(R.string.update_package_toast_download_error));
        }
    }

    public void showInstallConfirmDialog(Activity activity, int requestCode, String tag) {
        ConfirmDialog dialog = new ConfirmDialog.Builder()
                .setTitle(IfilterUtil.getString(R.string.update_package_dialog_title))
                .setMessage(activity.getString(R.string.update_package_dialog_install))
                .build(requestCode);
        dialog.show(activity.getFragmentManager(), tag);

        AppPreferences.prefs.putLong("PACKAGE_DIALOG_LAST_UPDATE", ServerClock.now());
        resetPendingDialog();
    }

    public void showPendingDialog() {
        // Replays a prompt that scheduleDialog deferred. The type is not cleared here, so it stays
        // set until a confirm dialog or a new version resets it.
        if (pendingDialogType != 0) {
            openBrowser(pendingDialogType);
        }
    }
}

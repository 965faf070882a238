/*
 * Runs first in the process and stores itself in the static context that the preference, notifier,
 * download and blocker helpers all read. It listens for system download completions and, when the
 * finished download is the one stored under update_download_id, asks UpdateManager to install it.
 * It also counts the app as foreground while one of its activities is resumed, and asks
 * UpdateManager to show a pending dialog whenever the app comes back to the foreground.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.update.UpdateManager;

/**
 * The app's Application: holds the app context, tracks whether one of its activities is in the
 * foreground, and hands the update download's completion to UpdateManager.
 */
public class AppState extends Application implements Application.ActivityLifecycleCallbacks {
    public static Context context;
    public static boolean foreground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, because the static helpers read this context, and any call to
        // them before this line would find it null.
        context = this;
        registerActivityLifecycleCallbacks(this);

        // The receiver is registered for the whole life of the process, so completions are seen
        // even while no activity is open.
        ContextCompat.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // -1 on both sides means "no id": a missing extra never matches, and a missing
                // stored id, read here with the default -1 rather than AppPreferences' default of
                // 0, never matches a real download.
                if (downloadId != -1 && downloadId == PreferenceManager.getDefaultSharedPreferences(context).getLong("update_download_id", -1)) {
                    UpdateManager.getInstance().installDownloadedApk();
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Only the change from background to foreground shows the dialog. The pause of one activity
     * clears the flag before the next activity resumes, so moving between the app's own activities
     * also calls showPendingDialog again.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // 前面に戻った時に保留中の更新ダイアログを表示する
        if (!foreground) {
            foreground = true;
            UpdateManager.getInstance().showPendingDialog();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared on every pause, including a pause that only hands over to another of the app's
        // activities.
        foreground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

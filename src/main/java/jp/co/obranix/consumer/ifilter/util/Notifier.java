/*
 * Notifications all use the same id, so a new one replaces the current one, and clearNotifications
 * removes it. On Android O and later, the channel is created before each notification; creating it
 * again with the same id does not add a second channel. With an action, tapping the notification
 * opens BrowserActivity with that action. Toasts are posted to the main looper and shown with the
 * application context for the long duration.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.mb.R;

import app.core.AppState;

/** The app's notification and toasts; toasts may be shown from any thread. */
public class Notifier {
    private static final String CHANNEL_ID = "ifilter";
    /**
     * The single id is why each notification replaces the one before and why a single cancel
     * clears it.
     */
    private static final int NOTIFICATION_ID = 1;

    public static void showNotification(CharSequence title, CharSequence text) {
        showNotification(title, text, null);
    }

    /** With an action, tapping the notification opens BrowserActivity with that action. */
    public static void showNotification(CharSequence title, CharSequence text, String action) {
        Context context = AppState.context;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before a notification is posted on Android O and later.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.application_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        if (action != null) {
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.setAction(action);
            // NEW_TASK is needed because the activity is started from the application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE is required for pending intents on newer Android versions, and
            // UPDATE_CURRENT refreshes an existing matching PendingIntent instead of keeping the
            // old one.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public static void clearNotifications() {
        ((NotificationManager) AppState.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    public static void showToast(int id) {
        showToastText(AppState.context.getText(id));
    }

    public static void showError(int id) {
        // Shows the text exactly as showToast does.
        showToast(id);
    }

    public static void showMessage(CharSequence text) {
        showToastText(text);
    }

    public static void showToastText(final CharSequence text) {
        // Posting to the main looper lets worker threads, such as BlockOffRequestTask's, show
        // toasts.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppState.context, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}

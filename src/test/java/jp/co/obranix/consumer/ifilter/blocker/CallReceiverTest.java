/*
 * Checks how an incoming call is handled while call blocking is on. A blocked call should post one
 * notification whose title and text give the reason: device lock or blocking. A whitelisted
 * number, a call within 30 minutes of an emergency call, CALL_BLOCK off, a denied
 * ANSWER_PHONE_CALLS permission, and an outgoing call should each post nothing. Every test goes
 * through ring(), which broadcasts a ringing phone state and then reads the notifications.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import app.core.AppPreferences;
import flavor.BuildFlavor;
import jp.co.obranix.consumer.ifilter.mb.R;
import testing.AppTestCase;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallReceiverTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void enableCallBlocking() {
        // JUnit runs AppTestCase.resetApp, which sets SMARTPHONE, before this subclass's @Before,
        // so this line overrides that default for every test here.
        BuildFlavor.flavor = BuildFlavor.FEATURE_PHONE;
        AppPreferences.prefs.putInt("CALL_BLOCK", 1);
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        // The TelephonyManager's call state is set to ringing too, so it agrees with the
        // EXTRA_STATE that ring() broadcasts.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
    }

    /** Rings from the number and returns the notifications the app then shows. */
    private List<Notification> ring(String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Robolectric delivers the broadcast on the main looper. Without idling it, no
        // notification would exist yet, and every isEmpty assertion would pass regardless of the
        // app's behaviour.
        shadowOf(getMainLooper()).idle();
        // The shadow returns every notification still active in the app, not only one posted by
        // this ring.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void assertNotified(List<Notification> notifications, int title, int text) {
        assertEquals(1, notifications.size());
        // The extras hold CharSequences, which may carry styling, so they are compared as plain
        // strings against the resource text.
        assertEquals(app.getString(title), notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(text), notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void unlistedCallIsEndedWithTheReason() {
        // Only DEVICE_LOCK is on for the first ring, so the device-lock reason is expected; the
        // second ring switches device lock off and BLOCKING on and expects the blocking reason.
        AppPreferences.prefs.putInt("DEVICE_LOCK", 1);
        assertNotified(ring("0312345678"), R.string.device_lock, R.string.device_lock_incoming_call);
        AppPreferences.prefs.putInt("DEVICE_LOCK", 0);
        AppPreferences.prefs.putInt("BLOCKING", 1);
        assertNotified(ring("0312345678"), R.string.block_activity_reason, R.string.block_incoming_call);
    }

    @Test
    public void whitelistedNumberPasses() {
        AppPreferences.prefs.putInt("BLOCKING", 1);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("phone_whitelist", Collections.singleton("0312345678")).commit();
        // The whitelist holds the national form, but the call comes in the international form with
        // +81, so the test expects the two to be taken as the same number.
        assertTrue(ring("+81312345678").isEmpty());
    }

    @Test
    public void callsPassWithin30MinutesOfAnEmergencyCall() {
        AppPreferences.prefs.putInt("BLOCKING", 1);
        // The emergency call is placed 29 minutes ago (1,740,000 ms), just inside the 30-minute
        // window.
        AppPreferences.prefs.putLong("emergency_call_time", System.currentTimeMillis() - 29 * 60 * 1000);
        assertTrue(ring("0312345678").isEmpty());
    }

    @Test
    public void nothingHappensUnlessBlockingApplies() {
        // Neither BLOCKING nor DEVICE_LOCK is set here; each later step turns BLOCKING on but
        // leaves one other condition unmet, and each must still give no notification.
        assertTrue(ring("0312345678").isEmpty());
        AppPreferences.prefs.putInt("BLOCKING", 1);
        AppPreferences.prefs.putInt("CALL_BLOCK", 0);
        assertTrue(ring("0312345678").isEmpty());
        AppPreferences.prefs.putInt("CALL_BLOCK", 1);
        shadowOf(app).denyPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        assertTrue(ring("0312345678").isEmpty());
    }

    @Test
    public void outgoingCallsAreLeftAloneFromAndroidQ() {
        AppPreferences.prefs.putInt("BLOCKING", 1);
        // Even with blocking on, an outgoing-call broadcast must not cause any notification.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0312345678"));
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }
}

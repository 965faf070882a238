/*
 * Blocks phone calls while the device is locked or BlockerManager reports that blocking is active.
 * An outgoing call is cancelled by clearing the broadcast result data, unless the number is an
 * emergency number (whose time is recorded) or is in the PhoneWhitelist. A ringing incoming call
 * is ended, unless the number is whitelisted or an emergency call was placed in the last 30
 * minutes. A blocked call triggers a notification whose title depends on whether the device is
 * locked. Outgoing-call broadcasts are ignored from Android 10 onward.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Method;

import jp.co.obranix.consumer.ifilter.mb.R;
import jp.co.obranix.consumer.ifilter.util.IfilterUtil;
import jp.co.obranix.consumer.ifilter.util.Notifier;
import jp.co.obranix.consumer.ifilter.util.PermissionUtil;

import debug.DebugFlags;
import flavor.BuildFlavor;
import phone.PhoneWhitelist;

public class CallReceiver extends BroadcastReceiver {

    /**
     * 国際電話方式を考慮して、電話番号の先頭が"+81"の場合、先頭を0に置換します。
     *
     * @param number 元になる電話番号(null許容)
     * @return 正規化した電話番号
     */
    public static String normalizePhoneNumber(String number) {
        // For example, "+81312345678" becomes "0312345678"; a number such as "81312345678",
        // without the plus sign, is returned unchanged.
        if (number == null) return number;

        String prefix = "+81";
        if (number.startsWith(prefix)) {
            return "0" + number.substring(prefix.length());
        } else {
            return number;
        }
    }

    /**
     * Ends the ringing call and reports whether it did. From Android P it uses
     * TelecomManager.endCall, which needs the ANSWER_PHONE_CALLS permission. Earlier versions use
     * reflection to reach the hidden getITelephony and ITelephony.endCall. Any failure returns
     * false.
     */
    private boolean endIncomingCall(Context context) {
        boolean ended = false;

        // 着信を終了させる
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (PermissionUtil.isGranted("android.permission.ANSWER_PHONE_CALLS")) {
                TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                telecomManager.endCall();
                if (DebugFlags.LOG_ENABLED) Log.d("CallReceiver","incoming end call");
                ended = true;
            } else {
                if (DebugFlags.LOG_ENABLED)  Log.d("CallReceiver","permission error");
            }
        } else {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            // message records how far the reflection got, so the error log tells a failed class
            // lookup apart from a later failure.
            String message = "incoming error1";
            try {
                Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());

                message = "incoming error2";
                Method mtd = telephonyClass.getDeclaredMethod("getITelephony");
                mtd.setAccessible(true);

                Class<?> telephonyInterfaceClass = Class.forName("com.android.internal.telephony.ITelephony");
                Object telephonyStub = telephonyInterfaceClass.cast(mtd.invoke(telephonyManager));

                // やっとTelephony.endCall()にアクセス
                Method endCallMtd = telephonyInterfaceClass.getDeclaredMethod ("endCall"); //使用するメソッドを指定
                endCallMtd.invoke(telephonyStub); //メソッドを実行
                if (DebugFlags.LOG_ENABLED)  Log.d("CallReceiver","incoming end call");
                ended = true;
            } catch (Exception e) {
                Log.e("CallReceiver", message, e);
            }
        }

        return ended;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        // From Android Q, outgoing-call broadcasts are skipped entirely; phone-state broadcasts
        // are still handled.
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && intentAction.equals(Intent.ACTION_NEW_OUTGOING_CALL))) {

            if (BuildFlavor.isCallBlockSupported()) {
                if (IfilterUtil.isCallBlockEnabled()) {
                    CharSequence negativeMessage = null;

                    // Read once here; it decides whether blocking applies and which message and
                    // title are shown.
                    boolean deviceLocked = BlockerManager.getInstance().isDeviceLocked();

                    //////////////////////////////////////////
                    //通話のブロック (発信)
                    if (deviceLocked || BlockerManager.getInstance().isBlocking()) {
                        if (intentAction.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {

                            boolean doBlock = true; // 呼び出し抑制

                            //許可リストチェック
                            String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

                            // Numbers are normalized before the emergency and whitelist checks, so
                            // "+81" forms are compared in their leading-zero form.
                            number = normalizePhoneNumber(number);

                            //// 緊急通話の番号かどうかを見て、暫く許可
                            if (PhoneNumberUtils.isEmergencyNumber(number)) {
                                // Stores the time of the emergency call; the incoming branch reads
                                // it to let return calls through for 30 minutes.
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("emergency_call_time", System.currentTimeMillis()).apply();

                                doBlock = false;
                                if (DebugFlags.LOG_ENABLED)  Log.d("CallReceiver","emergency number");
                            }

                            if (doBlock) {
                                PhoneWhitelist whitelist = new PhoneWhitelist(context);
                                if (whitelist.getNumbers().contains(number)){
                                        //許可リストに存在する場合は実行する
                                        doBlock = false;
                                }
                            }
                            if (doBlock) {
                                if (DebugFlags.LOG_ENABLED)  Log.d("CallReceiver","outgoing end call");
                                // Clearing the result data of this ordered broadcast cancels the
                                // outgoing call.
                                setResultData(null);

                                if (deviceLocked) {
                                    negativeMessage = context.getText(R.string.device_lock_outgoing_call);
                                } else  {
                                    negativeMessage = context.getText(R.string.block_outgoing_call);
                                }
                            }
                        } else if (intentAction.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                            ///////////////////////////////////////////////////
                            //通話のブロック (着信)
                            TelephonyManager telephonyManager = (TelephonyManager) context
                                    .getSystemService(Context.TELEPHONY_SERVICE);
                            boolean ringing = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING;

                            if (ringing) {

                                boolean doBlock = true;

                                //許可リストチェック
                                String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                                number = normalizePhoneNumber(number);

                                // An incoming call with no number is never ended and never
                                // triggers a notification.
                                if (number!=null){
                                    PhoneWhitelist whitelist = new PhoneWhitelist(context);
                                    if (whitelist.getNumbers().contains(number)) {
                                            //許可リストに存在
                                            doBlock=false;
                                    }

                                    // 緊急通話の発信から30分間は着信を許可
                                    long lastTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("emergency_call_time", 0);
                                    // 1800 * 1000 ms is 30 minutes. With the default lastTime of
                                    // 0, the window has long passed, so only a recorded emergency
                                    // call lets calls through.
                                    long DELAY_TIME = 1800 * 1000;
                                    if (lastTime + DELAY_TIME > System.currentTimeMillis()) {
                                        doBlock = false;
                                    }

                                    // If the call could not be ended, it counts as not blocked, so
                                    // no notification is shown.
                                    if (doBlock && !endIncomingCall(context)) {
                                        doBlock = false;
                                    }

                                    if (doBlock) {
                                        if (deviceLocked) {
                                            negativeMessage = context.getText(R.string.device_lock_incoming_call);
                                        } else {
                                            negativeMessage = context.getText(R.string.block_incoming_call);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The title is the device-lock text when the device is locked, and otherwise
                    // the generic block reason.
                    if (negativeMessage != null) {
                        Notifier.showNotification(deviceLocked ? context.getText(R.string.device_lock) : context.getText(R.string.block_activity_reason), negativeMessage);
                    }
                }
            }
        }
    }
}

/*
 * show() starts this activity only when no ARID has been stored; an unset key reads "" and so
 * counts as unregistered. The activity shows a dialog that cannot be cancelled, and it finishes
 * when the user presses OK.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.co.obranix.consumer.ifilter.mb.R;

import app.core.AppPreferences;

/** Tells the user that no manager account is registered. */
public class ActivateInfoActivity extends Activity {

    public static void show(Activity activity) {
        if (AppPreferences.prefs.getString("ARID").isEmpty()) {
            activity.startActivity(new Intent(activity, ActivateInfoActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage(R.string.no_registered_mgr)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}

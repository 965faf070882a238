/*
 * Shows a dialog built from the launching intent and answers the caller through its activity
 * result. The two buttons act on BlockerManager's pending rules: OK moves them into force only
 * when use_pending_excluder is true, and Cancel always discards them. Every path ends the activity
 * once the dialog has been answered.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.co.obranix.consumer.ifilter.blocker.BlockerManager;

/**
 * Asks the question given in the extras (dialog_title, dialog_message, dialog_icon_attr). OK
 * activates BlockerManager's pending rules when use_pending_excluder is set and answers
 * RESULT_OK; Cancel drops them and answers RESULT_CANCELED.
 */
public class TemporaryUnblockActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Final, so the click listener below can read it.
        final boolean usePendingExcluder = intent.getBooleanExtra("use_pending_excluder", false);

        new AlertDialog.Builder(this)
                .setTitle(intent.getCharSequenceExtra("dialog_title"))
                .setMessage(intent.getCharSequenceExtra("dialog_message"))
                .setIconAttribute(intent.getIntExtra("dialog_icon_attr", android.R.attr.alertDialogIcon))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With the flag false, OK leaves the pending rules in place, neither
                        // activated nor dropped.
                        if (usePendingExcluder) {
                            BlockerManager.getInstance().activatePendingRules();
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dropped whatever use_pending_excluder says, so a refused unblock never
                        // leaves rules waiting.
                        BlockerManager.getInstance().dropPendingRules();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .show();
    }
}

/*
 * execute() must be called on the main thread, because it shows a progress dialog. The request
 * itself runs on a new thread, and its outcome is posted back to the main looper before the
 * activity is touched. Sent means HttpRequest returned a body, so any 200 answer counts, even an
 * empty one. A failed connect, a non-200 status or a read error counts as not sent.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import jp.co.obranix.consumer.ifilter.mb.R;
import jp.co.obranix.consumer.ifilter.util.Notifier;

import app.http.HttpRequest;

/**
 * Sends the release request as a form POST on a worker thread, with a progress dialog. Sent: the
 * page shows the request-sent layout; otherwise the form comes back with the network error.
 */
class BlockOffRequestTask {
    private final BlockActivity activity;
    private final String url;
    private final String params;
    private ProgressDialog dialog = null;

    BlockOffRequestTask(BlockActivity activity, String url, String params) {
        this.activity = activity;
        this.url = url;
        this.params = params;
    }

    void execute() {
        // Indeterminate and not cancelable by the user, so the dialog stays until dismissDialog
        // runs.
        dialog = ProgressDialog.show(activity, null, activity.getString(R.string.block_off_request_sending), true, false);
        // Bound to the main looper explicitly, so the UI changes below run on the main thread
        // whichever thread called execute().
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpRequest http = new HttpRequest(url, params);
                http.connect();
                // readResponse also disconnects, so the connection is finished before the result
                // is posted.
                final boolean sent = http.readResponse() != null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is removed before either layout change, so neither outcome
                        // leaves it on screen.
                        dismissDialog();
                        if (sent) {
                            activity.showCancelRequestLayout();
                        } else {
                            activity.setBlockOffRequestShown(true);
                            Notifier.showError(R.string.network_error);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The null check makes repeat calls harmless; after the first call, the dialog field is null.
     */
    void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}

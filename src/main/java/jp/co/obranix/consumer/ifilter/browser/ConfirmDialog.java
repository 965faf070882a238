/*
 * The Builder stores the title, message, icon and request code in the fragment's argument Bundle,
 * and onCreateDialog builds the AlertDialog from that Bundle. This lets a recreated fragment show
 * the same question again. OK casts the host activity to Listener and passes it the request code;
 * Cancel only closes the dialog. Whether the dialog can be cancelled is set on the fragment rather
 * than in the Bundle.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/** A question with OK and Cancel; OK reports the request code to the activity showing it. */
public class ConfirmDialog extends DialogFragment {

    /** Implemented by the activities that show a ConfirmDialog. */
    public interface Listener {
        void onConfirm(int requestCode);
    }

    public static class Builder {
        private final Bundle args = new Bundle();
        /**
         * Dialogs can be cancelled unless setCancelable(false) is called.
         */
        private boolean cancelable = true;

        public Builder setTitle(String title) {
            args.putString("title", title);
            return this;
        }

        public Builder setMessage(String message) {
            args.putString("message", message);
            return this;
        }

        public Builder setIconAttribute(int attr) {
            args.putInt("icon_attr", attr);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Every dialog built by one Builder shares the same Bundle, so a second build changes the
         * first dialog's request code as well; use one Builder per dialog.
         */
        public ConfirmDialog build(int requestCode) {
            args.putInt("request_code", requestCode);
            ConfirmDialog dialog = new ConfirmDialog();
            dialog.setArguments(args);
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Listener) getActivity()).onConfirm(args.getInt("request_code"));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        // containsKey separates "no icon set" from an attribute value of 0.
        if (args.containsKey("icon_attr")) {
            builder.setIconAttribute(args.getInt("icon_attr"));
        }
        return builder.create();
    }
}

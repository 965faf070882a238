/*
 * Handles each intent in order. A VIEW intent with data loads that URL, and the timer block action
 * shows a static device-lock page. Those two are handled again even when the activity is
 * recreated, because the new WebView starts empty. The update and launch actions are handled only
 * when the intent is new, so a recreated activity does not stack a second copy of a dialog its
 * fragments restore. Confirm dialogs report back through onConfirm with one of the three request
 * codes, which selects the UpdateManager step that follows.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.obranix.consumer.ifilter.ars3client.ServerClock;
import jp.co.obranix.consumer.ifilter.mb.R;

import app.update.UpdateManager;

/**
 * The app's launcher screen and browser. Besides opening URLs it shows the device-lock page and
 * UpdateManager's confirm dialogs, and starts the update check when launched.
 */
public class BrowserActivity extends AppCompatActivity implements ConfirmDialog.Listener {
    /**
     * The codes tell onConfirm which ConfirmDialog was accepted, so they must be distinct.
     */
    private static final int REQUEST_INSTALL_PERMISSION = 1;
    private static final int REQUEST_UPDATE_INSTALL = 2;
    private static final int REQUEST_UPDATE_DOWNLOAD = 3;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        // A null saved state means a first creation, the only case in which dialogs are asked for
        // here.
        handleIntent(getIntent(), savedInstanceState == null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent() return the newest intent, for example if the activity is later
        // recreated.
        setIntent(intent);
        handleIntent(intent, true);
    }

    /** Dialogs are asked for only once; a recreated activity gets them back from its fragments. */
    private void handleIntent(Intent intent, boolean showDialogs) {
        final UpdateManager updateManager = UpdateManager.getInstance();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            webView.loadUrl(intent.getDataString());
        } else if ("ACTION_INTENT.FORCE_TIMER_BLOCK_PAGE".equals(action)) {
            // The resource text is HTML-escaped before it is embedded, so characters such as < or
            // & show as text.
            webView.loadDataWithBaseURL(null, "<html><body><h2>" + TextUtils.htmlEncode(getString(R.string.device_lock))
                    + "</h2></body></html>", "text/html", "UTF-8", null);
        } else if (showDialogs) {
            if ("ACTION_INTENT.UPDATE_INSTALL".equals(action)) {
                // The install dialog is offered only when verifyDownloadedApk accepts the
                // downloaded file.
                if (updateManager.verifyDownloadedApk(true)) {
                    updateManager.showInstallConfirmDialog(this, REQUEST_UPDATE_INSTALL, "update_install");
                }
            } else if ("ACTION_INTENT.UPDATE_DOWNLOAD".equals(action)) {
                updateManager.showDownloadConfirmDialog(this, REQUEST_UPDATE_DOWNLOAD, "update_download");
            } else if (Intent.ACTION_MAIN.equals(action)) {
                UpdateManager.showInstallPermissionDialog(this, REQUEST_INSTALL_PERMISSION, "install_permission");
                // The update check runs on its own thread, off the main thread, with the
                // server-corrected time from ServerClock.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateManager.checkForUpdate(ServerClock.now(), false);
                    }
                }).start();
            }
        }
    }

    @Override
    public void onConfirm(int requestCode) {
        // An unknown code does nothing.
        switch (requestCode) {
            case REQUEST_INSTALL_PERMISSION:
                UpdateManager.openSecuritySettings(this);
                break;
            case REQUEST_UPDATE_INSTALL:
                UpdateManager.getInstance().startInstall(this);
                break;
            case REQUEST_UPDATE_DOWNLOAD:
                UpdateManager.getInstance().startDownload();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer for that UpdateManager request opens the security settings; any
        // other result is ignored.
        if (requestCode == UpdateManager.ACTION_INTENT_NON_MARKET_SETTING && resultCode == RESULT_OK) {
            UpdateManager.openSecuritySettings(this);
        }
    }
}

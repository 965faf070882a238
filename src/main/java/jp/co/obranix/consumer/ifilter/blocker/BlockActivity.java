/*
 * Shows the block page for an app whose launch was blocked, using the extras AppId, Type, Name,
 * Category, SpecialBrowser and Flag from the launching intent. onCreate either forwards the block
 * to BrowserActivity, or builds a block page with a reason, an unblock-request form, an escape
 * button and links that depend on the device flavor. The request form is sent through
 * sendBlockOffRequest and BlockOffRequestTask; blockCancelEnabled records whether the form is
 * usable and is saved across recreation. The back key hides the block page through BlockerManager
 * instead of closing normally.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Pattern;

import jp.co.obranix.consumer.ifilter.ars3client.CategoryNames;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.browser.ActivateInfoActivity;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.mb.R;
import jp.co.obranix.consumer.ifilter.util.IfilterUtil;
import jp.co.obranix.consumer.ifilter.util.Notifier;

import app.core.AccessibilityConstants;
import app.core.AppConfig;
import app.core.AppPreferences;
import app.core.AppState;
import app.device.DeviceInfo;
import flavor.BuildFlavor;
import packages.PackageChecker;
import ui.WindowStyler;

public class BlockActivity extends AppCompatActivity {
    private PackageManager packageManager = null;
    /**
     * Read from the "AppId" and "Name" extras in onCreate; also sent with unblock requests and
     * used to kill the blocked app's background processes.
     */
    private String appId = "";
    /**
     * Block type from the "Type" extra (default 0); it chooses between forwarding to the browser
     * and each block-page variant, the reason text and the request category.
     */
    private int blockType;
    private String appName = "";
    /**
     * Category ids from the "Category" extra; both getCategoryParam (type 3) and getCategoryString
     * (types 3 and 7) iterate it.
     */
    private int[] categories = null;
    private boolean specialBrowser = false;
    /**
     * True while the unblock-request form is shown; setBlockOffRequestVisible keeps it in step
     * with the form and onSaveInstanceState stores it.
     */
    private boolean blockCancelEnabled = true;
    /**
     * Holds the last started request task so onPause can dismiss its dialog.
     */
    private BlockOffRequestTask blockOffRequestTask = null;

    /**
     * Builds the block_category value sent with an unblock request: type 0 gives "11", type 6
     * gives "-1", and type 3 joins the category ids with '/'. Any other type returns null, and
     * sendBlockOffRequest treats that as a failure.
     */
    private String getCategoryParam() {
        StringBuilder builder;
        switch (blockType) {
            case 0:
                return "11";
            case 3:
                builder = new StringBuilder(32);
                for (int category : categories) {
                    builder.append(category);
                    builder.append('/');
                }
                // Each id adds at least two characters, for example {3, 17} builds "3/17/" and is
                // trimmed to "3/17", so only an empty array reaches the error branch.
                if (builder.length() > 1) {
                    return builder.substring(0, builder.length() - 1);
                } else {
                    Log.d("BlockActivity", "getCategory:format error");
                    return null;
                }
            case 6:
                return "-1";
        }
        Log.d("BlockActivity", "getCategory:type error");
        return null;
    }
    /**
     * Joins the display names of the categories with " / " and cuts the trailing three-character
     * separator, so names A and B give "A / B / " and then "A / B"; an empty array falls back to
     * the generic reason text.
     */
    private String getCategoryString () {
        StringBuilder builder = new StringBuilder(32);
        for (int category : categories) {
            builder.append(CategoryNames.getName(category));
            builder.append(" / ");
        }
        if (builder.length() > 1) {
            return builder.substring(0, builder.length()-3);
        } else {
            Log.d("BlockActivity", "getCategoryString:format error");
            return getString(R.string.block_activity_reason);
        }
    }

    /**
     * Sends the unblock request typed into the form. It returns false only when no category
     * parameter can be built, and the click handler then shows a generic error. Every other path
     * returns true, including the case where requests are not allowed and nothing is sent.
     */
    private boolean sendBlockOffRequest() {
        final TextView editText = findViewById(R.id.editText_block_off_request);

        // キーボードを閉じる
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Returning true here means the click handler shows no error when requests are disallowed.
        if (!IfilterUtil.canRequestBlockOff(this)) {
            return true;
        }

        final String url = IfilterUtil.isAlternateBrand() ? AppConfig.BLOCK_OFF_REQUEST_URL_ALT : AppConfig.BLOCK_OFF_REQUEST_URL;

        // The form is hidden before the request is built and started; on this path it is shown
        // again only if the category parameter fails.
        setBlockOffRequestShown(false);

        final String category = getCategoryParam();
        if (category == null) {
            setBlockOffRequestShown(true);
            return false;
        }
        // Each value is passed through Uri.encode, so characters such as '&' or '=' in the app
        // name or message cannot split the form-encoded body.
        final String params = String.format("appname=%s&apptitle=%s&block_category=%s&arid=%s&user_id=%s&message=%s",
                Uri.encode(appId), Uri.encode(appName), Uri.encode(category), Uri.encode(AppPreferences.prefs.getString("ARID")),
                Uri.encode(DeviceInfo.getUserId()), Uri.encode(editText.getText().toString()));

        blockOffRequestTask = new BlockOffRequestTask(this, url, params);
        // The request runs in BlockOffRequestTask; this method returns without waiting for its
        // result.
        blockOffRequestTask.execute();
        return true;
    }

    /**
     * When show is true the form becomes VISIBLE. Otherwise invisible chooses INVISIBLE, which
     * keeps the space, or GONE, which removes it. blockCancelEnabled always follows show.
     */
    private void setBlockOffRequestVisible(boolean show, boolean invisible){
        blockCancelEnabled = show;
        int visibility;
        if (show) {
            visibility = View.VISIBLE;
        } else if (invisible) {
            visibility = View.INVISIBLE;
        } else {
            visibility = View.GONE;
        }
        findViewById(R.id.linearLayout_block_off_request).setVisibility(visibility);
    }
     /**
      * Replaces the entire content view, so views found earlier from the block layout are no
      * longer on screen.
      */
     void showCancelRequestLayout(){
        this.setContentView(R.layout.blockactivity_block_cancel_request);
    }
    /**
     * Hiding through this method always uses INVISIBLE, so the layout keeps its position.
     */
    void setBlockOffRequestShown(boolean show) {
        setBlockOffRequestVisible(show, true);
    }

    /**
     * Handles request code 0, which comes from TemporaryUnblockActivity or from the direct call in
     * the accessibility link handler. An OK result opens the system accessibility settings and
     * shows a hint; any result other than OK returns before super is called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //// 許可の追加作業完了
        if(resultCode != Activity.RESULT_OK){
            return;
        }

        if(requestCode == 0) {
            // アクセシビリティの有効化画面を開く
            Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // 有効化メッセージを表示する
            Notifier.showMessage(IfilterUtil.getResourceText(R.string.accessibility_notify));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the block details from the intent and then takes one of two paths: forward to
     * BrowserActivity, or build one of the block-page layouts. On both paths it then may kill the
     * blocked app's background processes and, on feature phones, show ActivateInfoActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the views inflated afterwards use it.
        if(BuildFlavor.isFeaturePhone()) {
            if(DeviceInfo.isNfp()) {
                this.setTheme(R.style.BlockThemeDD);
            }
        }
        super.onCreate(savedInstanceState);

        String reason = getString(R.string.block_activity_reason);

        Intent intent = getIntent();

        appId = intent.getStringExtra("AppId");
        blockType = intent.getIntExtra("Type", 0);
        appName = intent.getStringExtra("Name");

        categories = intent.getIntArrayExtra("Category");
        specialBrowser = intent.getBooleanExtra("SpecialBrowser", false);
        long blockFlag = intent.getLongExtra("Flag", 0);

        // Manager mode 1; on feature phones without the special-browser mode, this decides whether
        // the no-registered-manager message is shown.
        boolean useForceLock = IfilterUtil.getManagerMode() == 1;

        packageManager = getPackageManager();

        // Outside safe mode, the block is shown in the browser for type 1, for type 8 without the
        // special browser, and for type 10 on smartphones. Other combinations, and all of these in
        // safe mode, build the block page instead.
        if (!packageManager.isSafeMode() &&
                ((blockType == 8 && !specialBrowser) ||
                blockType == 1 || (BuildFlavor.isSmartphone() && blockType == 10))) {
            this.setContentView(R.layout.blockactivity_browser);
            Intent browserIntent = new Intent(this, BrowserActivity.class);
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // timerBlockPage
            if (blockType == 1) {
                browserIntent.setAction("ACTION_INTENT.FORCE_TIMER_BLOCK_PAGE");
            } else if (BuildFlavor.isSmartphone() && blockType == 10) {
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(intent.getStringExtra("AccessibilityDetectUrl")));
                browserIntent.putExtra("ACCESSIBILITY_FILTERED_APP", appId);
            }
            // On Android O and later, devices that support activities on secondary displays launch
            // the browser explicitly on display 0.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && packageManager.hasSystemFeature(PackageManager.FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS)) {
                // 複数ディスプレイの端末ではディスプレイ0で開く
                startActivity(browserIntent, ActivityOptions.makeBasic().setLaunchDisplayId(0).toBundle());
            } else {
                startActivity(browserIntent);
            }

        } else {
            // Types not listed here (for example 0, 4 or 8 in safe mode) keep the default reason.
            // Type 6 changes the reason only in debug builds.
            switch (blockType) {
                case 1:
                    reason = getString(R.string.device_lock);
                    break;
                case 3:
                    reason = getCategoryString();
                    break;
                case 5:
                    reason = getString(R.string.block_activity_not_sync);
                    break;
                case 6:
                    if(BuildFlavor.isDebug()) {
                        reason = getString(R.string.block_activity_reason_debug);
                    }
                    break;
                case 9:
                    reason = getString(R.string.block_activity_depend_app, intent.getStringExtra("DependAppName"));
                    break;
                case 7:
                    reason = getString(R.string.block_activity_category_activity_prefix) + getCategoryString();
                    break;
            }
            this.setContentView(R.layout.blockactivity);
            // 画面表示レイアウト
            if (BuildFlavor.isFeaturePhone()) {
                if (DeviceInfo.isNfp()) {
                    findViewById(R.id.editText_block_off_request).setBackgroundResource(R.drawable.block_off_request_focus_color_nfp);

                    new WindowStyler(getWindow()).applyBarStyle(null, false, null, false);
                }
            } else if(BuildFlavor.isSmartphone()) {
                ((TextView) findViewById(R.id.TextView_fukidashi_app)).setText(appName);
                ((TextView) findViewById(R.id.TextView_fukidashi_reason)).setText(reason);
            }

            // After recreation, restores whether the request form was usable (default true); the
            // visibility decision further down relies on this value.
            if ( savedInstanceState != null ) {
                blockCancelEnabled = savedInstanceState.getBoolean("isEnabledBlockCancel" ,true);
            }

            // The first filter rejects the whole inserted text if it contains any control
            // character, so pasting "a\nb" inserts nothing. The second filter caps the field at 32
            // characters.
            InputFilter[] filters = new InputFilter[] {
                    // 制御文字を含む入力を拒否
                    new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            return Pattern.compile("\\p{Cntrl}").matcher(source.toString()).find() ? "" : source;
                        }
                    },
                    // 文字数制限
                    new InputFilter.LengthFilter(32),
            };
            TextView editText = findViewById(R.id.editText_block_off_request);
            editText.setFilters(filters);

            // 「解除申請」ボタンを押下
            findViewById(R.id.button_block_off_request).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!IfilterUtil.isOnline(view.getContext())) {
                        Notifier.showError(R.string.network_error);
                        return;
                    }

                    if (!sendBlockOffRequest()) {
                        Notifier.showError(R.string.generic_error);
                        return;
                    }
                }
            });

            // Types 7 and 9 always remove the form (GONE), and so do feature phones unless they
            // are in manager mode 1 without the special browser. Otherwise the form is hidden
            // (INVISIBLE) for types 5, 4 and 1, for type 8 in safe mode, or when a restored state
            // disabled it. For example, a fresh type 3 block on a smartphone keeps the form as the
            // layout defines it.
            if (blockType != 7 && blockType != 9 && (!BuildFlavor.isFeaturePhone() || IfilterUtil.getManagerMode() == 1 && !specialBrowser)) {
                if (blockCancelEnabled) {
                    if (blockType == 5 || blockType == 4 || blockType == 1 ||
                            packageManager.isSafeMode() && blockType == 8) {
                        setBlockOffRequestShown(false);
                    }
                } else {
                    setBlockOffRequestShown(false);
                }
            } else {
                setBlockOffRequestVisible(false, false);
            }
            // 種別7・9の時のみエスケープボタンを表示
            if (blockType == 7 || blockType == 9) {
                // ブロックされたアプリから退避する為のインテントを取得
                final Intent escapeIntent = BlockerManager.getInstance().getEscapeIntent(appId);
                // The escape button appears only if BlockerManager supplies an intent for this
                // app. A failure to launch it is only printed and does not leave the block page.
                if (escapeIntent != null) {
                    Button button = findViewById(R.id.button_escape);
                    button.setVisibility(View.VISIBLE);
                    button.setText(BlockerManager.getInstance().getEscapeLabel(appName, appId));
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            try {
                                startActivity(escapeIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }

            if (BuildFlavor.isSmartphone()) {
                View adminPage = findViewById(R.id.TextView_admin_page);
                UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);

                //// セーフモードでもテレビモードでもない場合のみ管理者ページを開けるようにする
                if (!packageManager.isSafeMode() && uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
                    adminPage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(BlockActivity.this, BrowserActivity.class);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(IfilterUtil.isAlternateBrand() ? AppConfig.ADMIN_PAGE_URL_ALT : AppConfig.ADMIN_PAGE_URL));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                } else {
                    adminPage.setVisibility(View.INVISIBLE);
                }

                View view = findViewById(R.id.TextView_accessibility_settings);
                String url = intent.getStringExtra("AccessibilityDetectUrl");
                // The accessibility link is enabled only when the intent carries a detected URL
                // and the detect type is 1; otherwise it is hidden.
                if ( url != null && BlockerManager.getInstance().getAccessibilityDetectType() == 1 ) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // When the preference is 1, an exclude rule for the current block type
                            // is added before the confirmation dialog opens, and its result
                            // returns with request code 0. Otherwise onActivityResult is called
                            // directly with RESULT_OK, which opens the settings at once.
                            if (AppPreferences.prefs.getInt(AccessibilityConstants.FILTER_APPLICATION_FOR_ARS_PREFERENCE_KEY) == 1) {
                                //// 一時的にブロックページを復帰させないリストに追加
                                BlockRule rule = new BlockRule(
                                        BlockerManager.getInstance().getCurrentBlockType(),
                                        null,
                                        null,
                                        new BlockCallback(),
                                        null);

                                BlockerManager.getInstance().addExcludeRule(rule);

                                // ユーザにアクセシビリティの利用許可を促す
                                Intent intent = new Intent(AppState.context, TemporaryUnblockActivity.class);
                                intent.putExtra("dialog_title", getString(R.string.dialog_title_accessibility));
                                intent.putExtra("dialog_message", IfilterUtil.getResourceText(R.string.dialog_message_accessibility));
                                intent.putExtra("dialog_icon_attr", android.R.attr.alertDialogIcon);
                                intent.putExtra("use_pending_excluder", true);
                                intent.putExtra("show_keep_option", false); // 選択の保持オプションは表示しない

                                startActivityForResult(intent, 0);

                            //// 確認なしでアクセシビリティ設定画面を開く
                            } else {
                                BlockActivity.this.onActivityResult(0, Activity.RESULT_OK, new Intent());
                            }
                        }
                    });

                    // 「管理ページを開く」のテキストをアクセシビリティ許可への文言に変更
                    ((TextView) findViewById(R.id.TextView_admin_page)).setText(R.string.block_admin_page_accessibility);

                //// アクセシビリティ利用許可へのリンクを非表示
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
            } else if (BuildFlavor.isFeaturePhone()) {
                // In special-browser mode outside safe mode, setContentView swaps in a different
                // layout. The views configured above belonged to the previous layout.
                if (specialBrowser && !packageManager.isSafeMode() ) {
                    // 特定ブラウザ許可モード
                    this.setContentView(R.layout.blockactivity_special_browser);

                    TextView textView = findViewById(R.id.special_browser_block_reason);
                    textView.setText(getString(R.string.block_activity_reason_special_browser,
                            appName,
                            getString(R.string.application_name)));

                } else {
                    // 通常ブロック
                    ((TextView) findViewById(R.id.TextView_block_app)).setText(appName);

                    // 説明文
                    ((TextView) findViewById(R.id.TextView_block_reason)).setText(reason);
                }

                if (specialBrowser && !packageManager.isSafeMode() ) {
                    // ブラウザで開くボタン
                    Button button = findViewById(R.id.launch_browser_button);
                    button.setText(IfilterUtil.getResourceText(R.string.block_activity_launch_browser));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(BlockActivity.this, BrowserActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                }

                // Shows a shortcut to the default-browser settings. From Android N, it appears
                // when this app is not the default browser and leads to the default-apps screen.
                // Before N, it appears when the target package is the default browser and leads to
                // that app's details. The matching BlockRule lists the settings activities
                // involved and is activated right away.
                if (specialBrowser) {
                    // 標準設定の表示
                    String infoText = null;
                    BlockRule blockRule = null;
                    Intent defaultBrowserIntent = null;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        if (!PackageChecker.isDefaultBrowser(this, "jp.co.obranix.consumer.ifilter.mb")) {
                            // 本アプリが既定のブラウザでない場合
                            infoText = getString(R.string.block_activity_special_browser_info);
                            defaultBrowserIntent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                            defaultBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            blockRule = new BlockRule(
                                    null,
                                    new String[]{"com.android.settings.Settings$AdvancedAppsActivity", "com.android.settings.SubSettings"},
                                    null, null, null);
                            blockRule.activate();
                        }
                    } else {
                        String targetPackage = appId;
                        String targetAppName = appName;

                        // On NFP devices the stock browser becomes the target unless flag bit 8 is
                        // set; for example, a Flag of 0x18 keeps appId.
                        if (DeviceInfo.isNfp() && (blockFlag & 8L) != 8L) {
                            //// 標準ブラウザのアプリ名を取得する
                            targetPackage = "com.android.browser";
                            PackageManager pm = getPackageManager();
                            try {
                                PackageInfo pi = pm.getPackageInfo(targetPackage, 0);
                                if (pi != null) {
                                    ApplicationInfo ai = pi.applicationInfo;
                                    if (ai != null) {
                                        targetAppName = pm.getApplicationLabel(ai).toString();
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException nnfe) {
                                Log.d("BlockActivity", String.format("not found %s", targetPackage));
                                targetPackage = appId;
                            }
                        }
                        if (PackageChecker.isDefaultBrowser(this, targetPackage)) {
                            infoText = getString(R.string.block_activity_special_browser_info_m, targetAppName);
                            defaultBrowserIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            defaultBrowserIntent.setData(Uri.parse("package:" + targetPackage));
                            defaultBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            blockRule = new BlockRule(
                                    null,
                                    new String[]{"com.android.settings.applications.InstalledAppDetails", "com.android.settings.SubSettings"},
                                    null, null, null);

                            blockRule.activate();
                        }
                    }
                    if (infoText != null) {
                        // 設定画面への案内がある場合に表示する
                        Button button = findViewById(R.id.default_browser_settings);
                        // These are final copies so the click listener can capture the intent and
                        // rule chosen above.
                        final Intent clickIntent = defaultBrowserIntent;
                        final BlockRule clickRule = blockRule;
                        button.setText(infoText);
                        button.getPaint().setUnderlineText(true);
                        if (DeviceInfo.isNfp()) {
                            button.setBackgroundResource(R.drawable.list_selector_nfp);
                        }
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(clickIntent);
                                if (clickRule != null) {
                                    // 一定時間、ブロックページを復帰させないリストに追加
                                    BlockerManager.getInstance().addTimedExcludeRule(clickRule, BlockerManager.EXCLUDE_DURATION);
                                }
                            }
                        });
                        button.setVisibility(View.VISIBLE);
                    }

                } else if (!useForceLock) {
                    View view = this.findViewById(R.id.no_registered_mgr_msg);
                    view.setVisibility(View.VISIBLE);
                }
            }

            // Runs after the layout choice, so it applies to whichever block layout is current.
            if(IfilterUtil.isAlternateBrand()){
                LinearLayout headerLayout = findViewById(R.id.productheader);
                headerLayout.setGravity(Gravity.CENTER);

                ImageView logoImageView = findViewById(R.id.productlogo);
                logoImageView.setImageResource(R.drawable.productlogo_jcom);
            }
        }

        // フラグ0x10が無い場合、ブロック対象アプリのバックグラウンドプロセスを終了する
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU && (blockFlag & 0x10L) != 0x10L){
            ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            manager.killBackgroundProcesses(appId);
        }

        // On feature phones this runs on both paths.
        if (BuildFlavor.isFeaturePhone()) {
            ActivateInfoActivity.show(this);
        }
    }

    /**
     * Back is consumed and the block page is hidden through BlockerManager, so the default back
     * handling never runs; every other key goes to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            BlockerManager.getInstance().hideBlockPage();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (BuildFlavor.isSmartphone()) {
            // On smartphones, resets the admin-page link background to the block background colour
            // each time the page pauses; the null check covers a layout without the link.
            View smpAdminPage = findViewById(R.id.TextView_admin_page);
            if(smpAdminPage != null) {
                smpAdminPage.setBackgroundResource(R.color.block_background);
            }
        }

        if (blockOffRequestTask != null) {
            // Dismisses the dialog of the running request task, if one was started.
            blockOffRequestTask.dismissDialog();
        }

        super.onPause();

        // Checked after super.onPause; on NFP feature phones, a finishing activity also asks
        // BlockerManager to hide the block page.
        if (BuildFlavor.isFeaturePhone() && DeviceInfo.isNfp() && isFinishing()) {
            BlockerManager.getInstance().hideBlockPage();
        }
     }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the flag that onCreate restores before choosing whether the request form is
        // visible.
        outState.putBoolean("isEnabledBlockCancel",blockCancelEnabled);
    }
}

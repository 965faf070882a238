/*
 * Exercises BlockActivity under Robolectric through intents that carry AppId, Type, Name and
 * Category extras. It checks the reason text for each block type and which types hand over to
 * BrowserActivity. It covers the release-request form against the stub server from AppTestCase,
 * and the escape, admin-page, accessibility, feature-phone and back-key paths. Shared static state
 * such as AppPreferences.prefs, BuildFlavor.debug, BuildFlavor.flavor and BlockerManager is set
 * inside each test. Effects are read from started intents, toasts, view visibility and the
 * requests the server recorded.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.core.AccessibilityConstants;
import app.core.AppConfig;
import app.core.AppPreferences;
import flavor.BuildFlavor;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.browser.ActivateInfoActivity;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.mb.R;
import testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public class BlockActivityTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Categories are passed as an int array; with none given the array is empty, which the
     * no-category error case relies on.
     */
    private Intent blockIntent(int type, int... categories) {
        return new Intent(app, BlockActivity.class).putExtra("AppId", "com.example.game")
                .putExtra("Type", type).putExtra("Name", "Game").putExtra("Category", categories);
    }

    private BlockActivity start(Intent intent) {
        return Robolectric.buildActivity(BlockActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent nextStarted() {
        // Takes the next intent from the started-activity queue, so repeated calls see the starts
        // in order.
        return shadowOf(app).getNextStartedActivity();
    }

    private void sendRequest(BlockActivity activity, String message) {
        ((TextView) activity.findViewById(R.id.editText_block_off_request)).setText(message);
        activity.findViewById(R.id.button_block_off_request).performClick();
    }

    private static View content(Activity activity) {
        // The first child of the content frame, which is either the layout or the view that
        // replaced it.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void reasonFollowsBlockType() {
        // Type 3 joins the category names with " / ", so 3 and 12 give "Violence / Music"; type 7
        // puts a prefix before a single name.
        assertEquals("Violence / Music", text(start(blockIntent(3, 3, 12)), R.id.TextView_fukidashi_reason));
        assertEquals("This screen is blocked: Violence", text(start(blockIntent(7, 3)), R.id.TextView_fukidashi_reason));
        assertEquals(app.getString(R.string.block_activity_not_sync), text(start(blockIntent(5)), R.id.TextView_fukidashi_reason));
        assertEquals(app.getString(R.string.block_activity_depend_app, "Store"),
                text(start(blockIntent(9).putExtra("DependAppName", "Store")), R.id.TextView_fukidashi_reason));
        assertEquals(app.getString(R.string.block_activity_reason), text(start(blockIntent(6)), R.id.TextView_fukidashi_reason));
        // With the debug flavor, type 6 shows a different reason text.
        BuildFlavor.debug = true;
        assertEquals(app.getString(R.string.block_activity_reason_debug), text(start(blockIntent(6)), R.id.TextView_fukidashi_reason));
        // In safe mode, type 1 shows the page itself with the device-lock reason and the app name.
        shadowOf(app.getPackageManager()).setSafeMode(true);
        BlockActivity locked = start(blockIntent(1));
        assertEquals("Game", text(locked, R.id.TextView_fukidashi_app));
        assertEquals(app.getString(R.string.device_lock), text(locked, R.id.TextView_fukidashi_reason));
    }

    @Test
    public void browserTypesHandOverToTheBrowser() {
        // Type 1 starts the browser with the forced timer action, and the browser then loads HTML
        // that contains the device-lock text.
        start(blockIntent(1));
        Intent timer = nextStarted();
        assertEquals("ACTION_INTENT.FORCE_TIMER_BLOCK_PAGE", timer.getAction());
        assertTrue(shadowOf(webView(timer)).getLastLoadDataWithBaseURL().data.contains(app.getString(R.string.device_lock)));

        // Type 10 makes the browser load the URL the accessibility check detected.
        start(blockIntent(10).putExtra("AccessibilityDetectUrl", "http://example.com/detected"));
        assertEquals("http://example.com/detected", shadowOf(webView(nextStarted())).getLastLoadedUrl());

        // Type 8 only starts BrowserActivity.
        start(blockIntent(8));
        assertEquals(BrowserActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static WebView webView(Intent intent) {
        // Builds the browser from the intent the block page started; its root view is taken to be
        // the WebView.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        return (WebView) content(browser);
    }

    @Test
    public void releaseRequestReachesTheServer() throws InterruptedException {
        // ARID and USER_ID are read from preferences and sent along with the request.
        AppPreferences.prefs.putString("ARID", "ar-1");
        AppPreferences.prefs.putString("USER_ID", "user-7");
        BlockActivity activity = start(blockIntent(3, 3, 12));
        // "&" and "=" in the message arrive unchanged, so the message is encoded on the way.
        sendRequest(activity, "please & thanks=1");
        waitFor(() -> activity.findViewById(R.id.button_block_off_request) == null);
        Map<String, String> request = server.blockOffRequests().get(0);
        assertEquals("com.example.game", request.get("appname"));
        assertEquals("Game", request.get("apptitle"));
        // The categories are joined with "/" in the request, so 3 and 12 give "3/12".
        assertEquals("3/12", request.get("block_category"));
        assertEquals("ar-1", request.get("arid"));
        assertEquals("user-7", request.get("user_id"));
        assertEquals("please & thanks=1", request.get("message"));
        // On success the form is replaced by a single TextView that says the request was sent.
        assertEquals(app.getString(R.string.block_cancel_request_sent), ((TextView) content(activity)).getText().toString());
    }

    @Test
    public void releaseRequestErrors() throws InterruptedException {
        BlockActivity noManager = start(blockIntent(3, 3));
        // Without an ARID the request is refused locally with a no-registered-manager toast.
        sendRequest(noManager, "x");
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_registered_mgr), ShadowToast.getTextOfLatestToast());

        AppPreferences.prefs.putString("ARID", "ar-1");
        // Type 2 with no categories gives a generic error, and the form stays visible.
        BlockActivity noCategory = start(blockIntent(2));
        sendRequest(noCategory, "x");
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, noCategory.findViewById(R.id.linearLayout_block_off_request).getVisibility());

        // The stub server refuses a request without appname.
        BlockActivity refused = start(blockIntent(3, 3).putExtra("AppId", ""));
        sendRequest(refused, "x");
        // The form becomes invisible while the request is in flight and shows again once the
        // server refuses it.
        assertEquals(View.INVISIBLE, refused.findViewById(R.id.linearLayout_block_off_request).getVisibility());
        waitFor(() -> refused.findViewById(R.id.linearLayout_block_off_request).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, refused.findViewById(R.id.linearLayout_block_off_request).getVisibility());
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

        // Without an active network the request fails before it is sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sendRequest(start(blockIntent(3, 3)), "x");
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // None of the four attempts is recorded by the server, the refused one included.
        assertTrue(server.blockOffRequests().isEmpty());
    }

    @Test
    public void messageRefusesControlCharactersAndKeeps32() {
        TextView message = start(blockIntent(3, 3)).findViewById(R.id.editText_block_off_request);
        // Text containing a control character is rejected whole, not stripped.
        message.setText("abc\ndef");
        assertEquals("", message.getText().toString());
        // Forty characters are cut to the first 32.
        message.setText("0123456789012345678901234567890123456789");
        assertEquals("01234567890123456789012345678901", message.getText().toString());
    }

    @Test
    public void hiddenFormOutlivesRecreation() {
        Bundle saved = new Bundle();
        // Type 5 saves isEnabledBlockCancel as false.
        Robolectric.buildActivity(BlockActivity.class, blockIntent(5)).setup().saveInstanceState(saved);
        assertEquals(false, saved.getBoolean("isEnabledBlockCancel", true));
        // Recreating from that bundle keeps the form hidden, even though type 3 would show it on a
        // fresh start.
        BlockActivity recreated = Robolectric.buildActivity(BlockActivity.class, blockIntent(3, 3)).setup(saved).get();
        assertEquals(View.INVISIBLE, recreated.findViewById(R.id.linearLayout_block_off_request).getVisibility());
    }

    @Test
    public void escapeButtonForTypes7And9() {
        // Type 9 removes both the escape button and the form from the layout.
        BlockActivity noEscape = start(blockIntent(9));
        assertEquals(View.GONE, noEscape.findViewById(R.id.button_escape).getVisibility());
        assertEquals(View.GONE, noEscape.findViewById(R.id.linearLayout_block_off_request).getVisibility());

        // Registers a launcher activity for the blocked package, so the escape button has
        // something to start.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.game";
        info.activityInfo.name = "com.example.game.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, info);
        BlockActivity activity = start(blockIntent(7, 3));
        TextView button = activity.findViewById(R.id.button_escape);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The escape button names the blocked app, and clicking it starts that app's launcher
        // activity.
        assertEquals(app.getString(R.string.block_activity_escape, "Game"), button.getText().toString());
        button.performClick();
        assertEquals(new ComponentName("com.example.game", "com.example.game.Main"), nextStarted().getComponent());
    }

    @Test
    public void adminPageLink() {
        start(blockIntent(3, 3)).findViewById(R.id.TextView_admin_page).performClick();
        // The admin-page link opens ADMIN_PAGE_URL by default.
        assertEquals(AppConfig.ADMIN_PAGE_URL, nextStarted().getDataString());
    }

    @Test
    public void alternateBrandHeaderLogoAndAdminPage() {
        // ALTERNATE_BRAND 1 centres the header, swaps the logo and points the admin link at the
        // alternate URL.
        AppPreferences.prefs.putInt("ALTERNATE_BRAND", 1);
        BlockActivity activity = start(blockIntent(3, 3));
        assertEquals(Gravity.CENTER, ((LinearLayout) activity.findViewById(R.id.productheader)).getGravity());
        ImageView logo = activity.findViewById(R.id.productlogo);
        assertEquals(R.drawable.productlogo_jcom, shadowOf(logo.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.TextView_admin_page).performClick();
        assertEquals(AppConfig.ADMIN_PAGE_URL_ALT, nextStarted().getDataString());
    }

    @Test
    public void accessibilityLinkAsksFirstWithTheArsPreference() {
        // Both the detect type and the ARS preference are set; this changes the admin-link text
        // and routes the settings link through a confirmation first.
        AppPreferences.prefs.putInt("ACCESSIBILITY_DETECT_TYPE", 1);
        AppPreferences.prefs.putInt(AccessibilityConstants.FILTER_APPLICATION_FOR_ARS_PREFERENCE_KEY, 1);
        BlockActivity activity = start(blockIntent(3, 3).putExtra("AccessibilityDetectUrl", "http://example.com/"));
        assertEquals(app.getString(R.string.block_admin_page_accessibility), text(activity, R.id.TextView_admin_page));
        activity.findViewById(R.id.TextView_accessibility_settings).performClick();
        // Clicking adds one exclude rule before the confirmation is shown.
        assertEquals(1, BlockerManager.getInstance().excludeRules.size());

        // The confirmation is TemporaryUnblockActivity, started for a result.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        TemporaryUnblockActivity dialog = Robolectric.buildActivity(TemporaryUnblockActivity.class, ask).setup().get();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_title_accessibility), shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // The two activities were built separately, so the OK result is handed to the block page
        // manually; the block page then opens accessibility settings and shows a toast.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.accessibility_notify), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accessibilityLinkOpensSettingsDirectlyWithoutIt() {
        AppPreferences.prefs.putInt("ACCESSIBILITY_DETECT_TYPE", 1);
        BlockActivity activity = start(blockIntent(3, 3).putExtra("AccessibilityDetectUrl", "http://example.com/"));
        activity.findViewById(R.id.TextView_accessibility_settings).performClick();
        // Without the ARS preference the link opens settings directly and adds no exclude rule.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        assertTrue(BlockerManager.getInstance().excludeRules.isEmpty());
        // Without the AccessibilityDetectUrl extra the settings link stays invisible.
        assertEquals(View.INVISIBLE, start(blockIntent(3, 3)).findViewById(R.id.TextView_accessibility_settings).getVisibility());
    }

    @Test
    public void featurePhoneBlockPage() {
        // The feature-phone flavor uses a different layout with its own view ids, and the page
        // also starts ActivateInfoActivity.
        BuildFlavor.flavor = BuildFlavor.FEATURE_PHONE;
        BlockActivity activity = start(blockIntent(5));
        assertEquals("Game", text(activity, R.id.TextView_block_app));
        assertEquals(app.getString(R.string.block_activity_not_sync), text(activity, R.id.TextView_block_reason));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_registered_mgr_msg).getVisibility());
        assertEquals(ActivateInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void featurePhoneSpecialBrowserPage() {
        BuildFlavor.flavor = BuildFlavor.FEATURE_PHONE;
        ResolveInfo otherBrowser = new ResolveInfo();
        otherBrowser.activityInfo = new ActivityInfo();
        otherBrowser.activityInfo.packageName = "com.example.browser";
        otherBrowser.activityInfo.name = "com.example.browser.Main";
        // Registers another package as the handler for http view intents, so the app is not the
        // one they resolve to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), otherBrowser);
        // The SpecialBrowser extra switches to the special-browser layout, whose reason names both
        // the blocked app and this application.
        BlockActivity activity = start(blockIntent(8).putExtra("SpecialBrowser", true));
        assertEquals(app.getString(R.string.block_activity_reason_special_browser, "Game", app.getString(R.string.application_name)),
                text(activity, R.id.special_browser_block_reason));
        // Discards the ActivateInfoActivity start so that the next assertion sees the browser
        // start.
        nextStarted(); // ActivateInfoActivity
        activity.findViewById(R.id.launch_browser_button).performClick();
        assertEquals(BrowserActivity.class.getName(), nextStarted().getComponent().getClassName());
        TextView guidance = activity.findViewById(R.id.default_browser_settings);
        assertEquals(app.getString(R.string.block_activity_special_browser_info), guidance.getText().toString());
        // The guidance link opens default-app settings and adds an exclude rule whose expiry lies
        // in the future.
        guidance.performClick();
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, nextStarted().getAction());
        assertTrue(BlockerManager.getInstance().excludeRules.get(0).expiresAt > System.currentTimeMillis());
    }

    @Test
    public void backHidesThePage() {
        BlockActivity activity = start(blockIntent(3, 3));
        // Back is consumed: the page sends the user home instead of finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }
}

/*
 * Holds a lazily created singleton with three rule lists: block rules, exclude rules, and rules
 * that are pending until the user answers. Adding and moving rules is synchronized on the
 * instance, and activatePendingRules moves every pending rule into the block rules in a single
 * step. The block state itself is not held here; it is read from AppPreferences on every call. A
 * missing key reads as 0, so blocking, device lock and call-style flags are all off until they are
 * stored. hideBlockPage starts the home screen from the application context.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.co.obranix.consumer.ifilter.mb.R;

import app.core.AppPreferences;
import app.core.AppState;

/**
 * The app's blocker: keeps the rules it is given, and reads the block state from the stored
 * settings.
 */
public class BlockerManager {
    /** How long a timed exclude rule keeps the block page away. */
    public static final long EXCLUDE_DURATION = 5 * 60 * 1000;

    private static BlockerManager instance;

    /**
     * Changed only inside the synchronized methods here, under the instance's lock.
     */
    final List<BlockRule> rules = new ArrayList<>();
    final List<BlockRule> excludeRules = new ArrayList<>();
    /** Rules waiting for the user's answer in TemporaryUnblockActivity. */
    final List<BlockRule> pendingRules = new ArrayList<>();

    /**
     * Synchronized so that two threads asking at once still get one instance.
     */
    public static synchronized BlockerManager getInstance() {
        if (instance == null) {
            instance = new BlockerManager();
        }
        return instance;
    }

    /** The block type of a plain app block. */
    public static Integer getDefaultBlockType() {
        return 0;
    }

    public synchronized void addRule(BlockRule rule) {
        rules.add(rule);
    }

    public synchronized void addTemporaryRule(BlockRule rule) {
        pendingRules.add(rule);
    }

    public synchronized void addExcludeRule(BlockRule rule) {
        excludeRules.add(rule);
    }

    public synchronized void addTimedExcludeRule(BlockRule rule, long duration) {
        // The expiry is absolute wall-clock time from the device clock, not from ServerClock. For
        // example, with EXCLUDE_DURATION the rule expires 300000 ms, five minutes, after this
        // call.
        rule.expiresAt = System.currentTimeMillis() + duration;
        excludeRules.add(rule);
    }

    /**
     * Each rule is activated before it joins the block rules. The pending list is cleared only
     * after the loop, because removing entries inside a for-each loop would throw
     * ConcurrentModificationException.
     */
    public synchronized void activatePendingRules() {
        for (BlockRule rule : pendingRules) {
            rule.activate();
            rules.add(rule);
        }
        pendingRules.clear();
    }

    public synchronized void dropPendingRules() {
        pendingRules.clear();
    }

    public boolean isBlocking() {
        // Only the stored value 1 means blocking; an unset key reads 0.
        return AppPreferences.prefs.getInt("BLOCKING") == 1;
    }

    /** The block type in force, null when not blocking. */
    public Integer getCurrentBlockType() {
        // The int is boxed for the Integer return, and the not-blocking case gives null. When
        // BLOCK_TYPE is unset it reads 0, the same value as getDefaultBlockType().
        return isBlocking() ? AppPreferences.prefs.getInt("BLOCK_TYPE") : null;
    }

    public boolean isDeviceLocked() {
        return AppPreferences.prefs.getInt("DEVICE_LOCK") == 1;
    }

    public int getAccessibilityDetectType() {
        return AppPreferences.prefs.getInt("ACCESSIBILITY_DETECT_TYPE");
    }

    /**
     * Allowed exactly when DEVICE_LOCK is not 1.
     */
    public boolean isTemporaryUnblockAllowed() {
        return !isDeviceLocked();
    }

    /** The blocked app's own launch intent, null when it has none. */
    public Intent getEscapeIntent(String appId) {
        return AppState.context.getPackageManager().getLaunchIntentForPackage(appId);
    }

    public String getEscapeLabel(String appName, String appId) {
        // The label is the block_activity_escape string with appName filled in.
        return AppState.context.getString(R.string.block_activity_escape, appName);
    }

    /** Takes the user to the home screen. */
    public void hideBlockPage() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppState.context.startActivity(intent);
    }
}

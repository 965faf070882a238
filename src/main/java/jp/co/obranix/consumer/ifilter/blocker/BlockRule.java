/*
 * A rule starts inactive. BlockerManager activates it when pending rules are confirmed, and stamps
 * an absolute expiry time on it when it is added as a timed exclude rule. The fields are
 * package-private, so only code in this package reads or changes them.
 */
package jp.co.obranix.consumer.ifilter.blocker;

/**
 * A rule for the blocker: the block type it applies to (null: any), the activity class names and
 * package names it matches, the callback asked for its result and the owner's object.
 */
public class BlockRule {
    /**
     * An Integer rather than an int, so that null can mean "any block type".
     */
    final Integer blockType;
    final String[] activityNames;
    final String[] packageNames;
    final BlockCallback callback;
    final Object userObject;
    /**
     * Set to true only by activate().
     */
    boolean active = false;
    /** When a timed rule stops being active, 0 for none. */
    long expiresAt = 0;

    public BlockRule(Integer blockType, String[] activityNames, String[] packageNames, BlockCallback callback, Object userObject) {
        this.blockType = blockType;
        this.activityNames = activityNames;
        this.packageNames = packageNames;
        this.callback = callback;
        this.userObject = userObject;
    }

    public void activate() {
        active = true;
    }
}

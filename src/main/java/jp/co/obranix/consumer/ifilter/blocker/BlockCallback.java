/*
 * Subclasses override onBlockResult; the base answers false, so a rule built with it never blocks.
 */
package jp.co.obranix.consumer.ifilter.blocker;

/** Asked for a rule's result; the base lets everything pass. */
public class BlockCallback {

    /** @return true when the rule blocks */
    public boolean onBlockResult(boolean isWarn, String packageName, String className, Object userObject) {
        return false;
    }
}

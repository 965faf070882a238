/*
 * Copies BuildFlavor.debug once, at class load; later changes to the flag are not seen here.
 */
package debug;

import flavor.BuildFlavor;

public class DebugFlags {
    public static final boolean LOG_ENABLED = BuildFlavor.isDebug();
}

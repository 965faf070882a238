/*
 * Static build switches kept in mutable fields. flavor is compared against the two constants, so a
 * value other than 0 or 1 makes both isSmartphone and isFeaturePhone false. Call blocking is
 * reported as supported exactly when flavor is FEATURE_PHONE.
 */
package flavor;

/**
 * The build's flavour. A build sets these; tests may change them.
 */
public class BuildFlavor {
    public static final int SMARTPHONE = 0;
    public static final int FEATURE_PHONE = 1;

    public static int flavor = SMARTPHONE;
    public static boolean debug = false;

    public static boolean isSmartphone() {
        return flavor == SMARTPHONE;
    }

    public static boolean isFeaturePhone() {
        return flavor == FEATURE_PHONE;
    }

    public static boolean isDebug() {
        return debug;
    }

    /** Call blocking is a feature of the feature-phone flavour. */
    public static boolean isCallBlockSupported() {
        return isFeaturePhone();
    }
}

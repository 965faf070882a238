package app.core;

/** Preference keys of the accessibility (ARS) filter. */
public class AccessibilityConstants {
    /** 1: a temporary unblock may be asked for through TemporaryUnblockActivity. */
    public static final String TEMP_UNBLOCK_PREF = "TEMP_UNBLOCK";
    /** 1: the accessibility settings are opened after the user confirms. */
    public static final String FILTER_APPLICATION_FOR_ARS_PREFERENCE_KEY = "FILTER_APPLICATION_FOR_ARS";
}

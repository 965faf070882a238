/*
 * With no SERVER_TIME_OFFSET stored, the offset reads as 0 and now() equals the device clock.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import app.core.AppPreferences;

public class ServerClock {

    /** The current time, corrected by the stored offset of the server's clock. */
    public static long now() {
        return System.currentTimeMillis() + AppPreferences.prefs.getLong("SERVER_TIME_OFFSET");
    }
}

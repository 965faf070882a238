/*
 * Reads the phone numbers that call blocking lets through from the default shared preferences, all
 * under one key.
 */
package phone;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.Collections;
import java.util.Set;

/** The phone numbers that call blocking lets through. */
public class PhoneWhitelist {
    private final Context context;

    public PhoneWhitelist(Context context) {
        this.context = context;
    }

    /** The numbers, stored in the leading-0 form ("+81" replaced by "0"). */
    public Set<String> getNumbers() {
        // A missing key yields an empty set rather than null; the returned set belongs to
        // SharedPreferences and must not be changed in place.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("phone_whitelist", Collections.<String>emptySet());
    }
}

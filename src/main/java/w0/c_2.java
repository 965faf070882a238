package w0;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.base.zac;

/*
    Parcel helpers for the app's AIDL stubs, over the served play-services-base ones.
 */
public final class c_2 {

    /** Reads an optional typed object: a presence flag, then the object. */
    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> T a(Parcel parcel, Parcelable.Creator<T> creator) {
        return (T) zac.zaa(parcel, creator);
    }
}

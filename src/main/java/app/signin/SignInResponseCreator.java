/*
 * Rebuilds a zag from a safe-parcel. It reads the object header, then walks the fields until the
 * object's end. Field 1 is kept as a string list and field 2 as a string; any other field is
 * skipped.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.signin.internal.zag;

import java.util.ArrayList;

public final class SignInResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end is the position just past this object, and the loop stops there.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList<String> list = null;
        String str = null;

        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    // Unknown field ids are skipped so extra fields don't break parsing; a field
                    // that never appears leaves its value null.
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    str = SafeParcelReader.createString(parcel, header);
                }
            } else {
                list = SafeParcelReader.createStringList(parcel, header);
            }
        }

        // Throws if the reads did not finish exactly at end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zag(list, str);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zag[size];
    }
}

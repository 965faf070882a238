package n0;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

/*
    Safe-parcel reads, handed on to the served play-services-basement SafeParcelReader.
 */
public final class a_2 {

    /** Validates the object header and returns the object's end position. */
    public static int I(Parcel parcel) {
        return SafeParcelReader.validateObjectHeader(parcel);
    }

    public static int B(Parcel parcel) {
        return SafeParcelReader.readHeader(parcel);
    }

    public static int u(int header) {
        return SafeParcelReader.getFieldId(header);
    }

    public static void H(Parcel parcel, int header) {
        SafeParcelReader.skipUnknownField(parcel, header);
    }

    public static String o(Parcel parcel, int header) {
        return SafeParcelReader.createString(parcel, header);
    }

    public static ArrayList<String> q(Parcel parcel, int header) {
        return SafeParcelReader.createStringList(parcel, header);
    }

    public static void t(Parcel parcel, int end) {
        SafeParcelReader.ensureAtEnd(parcel, end);
    }
}

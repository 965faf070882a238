package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.signin.internal.zag;

import java.util.ArrayList;

public final class SignInResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = n0.a_2.I(parcel);
        ArrayList<String> list = null;
        String str = null;

        while(parcel.dataPosition() < end) {
            int header = n0.a_2.B(parcel);
            int fieldId = n0.a_2.u(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    n0.a_2.H(parcel, header);
                } else {
                    str = n0.a_2.o(parcel, header);
                }
            } else {
                list = n0.a_2.q(parcel, header);
            }
        }

        n0.a_2.t(parcel, end);
        return new zag(list, str);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zag[size];
    }
}

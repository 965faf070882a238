package w0;

import android.os.Parcel;

import com.google.android.gms.internal.base.zab;

/*
    Binder base for the app's AIDL stubs: the served play-services-base binder enforces the
    interface descriptor and hands each call to L.
 */
public abstract class b_2 extends zab {

    protected b_2(String descriptor) {
        super(descriptor);
    }

    @Override
    protected boolean zaa(int code, Parcel data, Parcel reply, int flags) {
        return L(code, data, reply, flags);
    }

    protected abstract boolean L(int code, Parcel data, Parcel reply, int flags);
}

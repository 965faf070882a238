package app.signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

/*
     Binder stub for ISignInCallbacks.
 */
public abstract class SignInCallbackStub extends w0.b_2 implements SignInCallbackListener {

    public SignInCallbackStub(){
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean L(int transactionId, Parcel data, Parcel reply, int flags){
        switch (transactionId){
            case 3:
                ConnectionResult someConnectionResult = w0.c_2.a(data, ConnectionResult.CREATOR);
                zaa someZaa = w0.c_2.a(data, zaa.CREATOR);
                break;

            case 4: // fall through
            case 6:
                Status someStatus = w0.c_2.a(data, Status.CREATOR);
                break;

            case 7:
                Status someStatus2 = w0.c_2.a(data, Status.CREATOR);
                GoogleSignInAccount someGoogleAccount = w0.c_2.a(data, GoogleSignInAccount.CREATOR);
                break;

            case 8:
                zak anotherZak = w0.c_2.a(data, zak.CREATOR);
                onResponse(anotherZak);
                break;

            case 9:
                zag someZag = w0.c_2.a(data, zag.CREATOR);
                break;

            default:
                return false;
        }

        reply.writeNoException();
        return true;
    }

}

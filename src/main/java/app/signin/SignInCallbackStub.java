/*
 * Binder receiving side for sign-in callbacks, created under the ISignInCallbacks descriptor. Each
 * incoming transaction is unmarshalled by its code. Every recognized code reads its parcelables,
 * but only code 8 passes its object on, to onResponse, which subclasses implement.
 */
package app.signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

/*
     Binder stub for ISignInCallbacks.
 */
public abstract class SignInCallbackStub extends zab implements SignInCallbackListener {

    public SignInCallbackStub(){
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean zaa(int transactionId, Parcel data, Parcel reply, int flags){
        // Codes 3, 4, 6, 7 and 9 read their arguments and drop them, so the parcel is consumed
        // without any callback.
        switch (transactionId){
            case 3:
                zac.zaa(data, ConnectionResult.CREATOR);
                zac.zaa(data, zaa.CREATOR);
                break;

            case 4: // fall through
            case 6:
                zac.zaa(data, Status.CREATOR);
                break;

            case 7:
                zac.zaa(data, Status.CREATOR);
                zac.zaa(data, GoogleSignInAccount.CREATOR);
                break;

            case 8:
                // The only code that reaches the listener; the cast relies on zak.CREATOR
                // producing a zak.
                onResponse((zak) zac.zaa(data, zak.CREATOR));
                break;

            case 9:
                zac.zaa(data, zag.CREATOR);
                break;

            default:
                // Unknown codes return false without writing anything to the reply.
                return false;
        }

        // Every recognized code writes the no-exception header before reporting the transaction as
        // handled.
        reply.writeNoException();
        return true;
    }

}

/*
 * Single callback, as a binder interface, that receives the sign-in response object.
 */
package app.signin;

import android.os.IInterface;

import com.google.android.gms.signin.internal.zak;

/*
    Listener for sign in callbacks
 */
public interface SignInCallbackListener extends IInterface{
    void onResponse(zak response);
}

/*
 * Concrete callback that only logs each sign-in response, and logs null when the response is null;
 * the stub routes transaction 8 here.
 */
package app.signin;

import android.util.Log;

import com.google.android.gms.signin.internal.zak;

public class SignInCallbacks extends SignInCallbackStub {
    public SignInCallbacks() {
    }

    @Override
    public void onResponse(zak response) {
        Log.d("SignInCallbacks", "sign-in response: " + (response == null ? null : response.zaa()));
    }
}

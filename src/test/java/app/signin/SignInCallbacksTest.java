/*
 * Tests SignInCallbacks as a Binder stub under Robolectric. Each test builds a transaction Parcel
 * by hand, with the interface token followed by a safe-parcelable payload. It then calls transact
 * directly and checks what reached onResponse, whether the code was accepted and what the reply
 * carries. The last test writes an object straight into a Parcel, feeds it to
 * SignInResponseCreator and reads the resulting zag's private fields by reflection.
 */
package app.signin;

import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInCallbacksTest {
    /**
     * The token the stub checks on every transaction. Any other token is refused with a
     * SecurityException, as wrongInterfaceIsRefused expects.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.signin.internal.ISignInCallbacks";

    /**
     * Lets the superclass handle the response first, then keeps it so a test can see what was
     * decoded; it stays null if onResponse never runs.
     */
    static class RecordingCallbacks extends SignInCallbacks {
        zak response;

        @Override
        public void onResponse(zak response) {
            super.onResponse(response);
            this.response = response;
        }
    }

    /** Stands in for the sign-in service: a transaction parcel with the interface token. */
    private static Parcel transaction(String descriptor) {
        Parcel data = Parcel.obtain();
        // The token must come first; callers append their payload after it.
        data.writeInterfaceToken(descriptor);
        return data;
    }

    @Test
    public void signInResponseReachesOnResponse() throws Exception {
        Parcel data = transaction(DESCRIPTOR);
        // A leading 1 marks a non-null parcelable. The safe-parcelable object follows, with field
        // 1 an int and field 2 a ConnectionResult.
        data.writeInt(1);
        int start = SafeParcelWriter.beginObjectHeader(data);
        SafeParcelWriter.writeInt(data, 1, 1);
        SafeParcelWriter.writeParcelable(data, 2, new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED), 0, false);
        // Goes back and writes the object's length at start, so a reader can find where the object
        // ends.
        SafeParcelWriter.finishObjectHeader(data, start);
        Parcel reply = Parcel.obtain();

        RecordingCallbacks callbacks = new RecordingCallbacks();
        // Code 8 is the one that reaches onResponse; true means the stub handled the code.
        assertTrue(callbacks.transact(8, data, reply, 0));
        assertEquals(ConnectionResult.SIGN_IN_REQUIRED, callbacks.response.zaa().getErrorCode());
        // Throws if the stub wrote an exception into the reply, so an error reported there also
        // fails the test.
        reply.readException();
    }

    @Test
    public void otherCodesAreReadAndUnknownOnesRefused() throws Exception {
        RecordingCallbacks callbacks = new RecordingCallbacks();
        // Each code gets two zero ints as payload. All are accepted, but none of them reaches
        // onResponse, so response stays null after the loop.
        for (int code : new int[] {3, 4, 6, 7, 9}) {
            Parcel data = transaction(DESCRIPTOR);
            data.writeInt(0);
            data.writeInt(0);
            assertTrue(callbacks.transact(code, data, Parcel.obtain(), 0));
        }
        assertEquals(null, callbacks.response);
        // An unknown code is refused with false rather than an exception.
        assertFalse(callbacks.transact(42, transaction(DESCRIPTOR), Parcel.obtain(), 0));
    }

    @Test(expected = SecurityException.class)
    public void wrongInterfaceIsRefused() throws Exception {
        Parcel reply = Parcel.obtain();
        new RecordingCallbacks().transact(8, transaction("com.example.IOther"), reply, 0);
        reply.readException();
    }

    @Test
    public void creatorReadsAZagAndSkipsUnknownFields() {
        Parcel parcel = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeStringList(parcel, 1, Arrays.asList("email", "profile"), false);
        // Field id 5 is unknown to the creator and is written between known fields, so the creator
        // has to skip it by its length.
        SafeParcelWriter.writeInt(parcel, 5, 7);
        SafeParcelWriter.writeString(parcel, 2, "token", false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        // Rewinds to the start before reading, since writing left the position at the end.
        parcel.setDataPosition(0);

        zag response = (zag) new SignInResponseCreator().createFromParcel(parcel);
        // The string list lands in field zaa and the string in zab; reflection reads them
        // directly.
        assertEquals(Arrays.asList("email", "profile"), ReflectionHelpers.getField(response, "zaa"));
        assertEquals("token", ReflectionHelpers.getField(response, "zab"));
    }
}

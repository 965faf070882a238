package app.signin;

public class SignInCallbacks extends SignInCallbackStub {
    public SignInCallbacks() {
    }
}

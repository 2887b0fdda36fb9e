// Stand-in for Facebook login (Facebook Android SDK, com.facebook.login.LoginManager), a sign-in
// service that is not served here. Only what FacebookFragment calls, in a simplified form: there is
// no Facebook app, login screen or network; logIn answers at once with the account that a test or
// run handed to setAccount, and with none the sign-in is cancelled (the callback is not called).
package com.facebook.login;

public class LoginManager {

    public interface Callback {
        void onSuccess(String id, String name, String imageUrl);
    }

    private static final LoginManager instance = new LoginManager();
    private static String[] account;

    /** Test/run hook: the Facebook account the next log-ins answer with; a null id means none. */
    public static void setAccount(String id, String name, String imageUrl) {
        account = id == null ? null : new String[] {id, name, imageUrl};
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * The real logIn takes an activity and permissions and reports later through a registered
     * callback; this one answers inside the call.
     */
    public void logIn(Callback callback) {
        String[] a = account;
        if (a != null) {
            callback.onSuccess(a[0], a[1], a[2]);
        }
    }

    /** Ends the Facebook session; the stand-in keeps none. */
    public void logOut() {
    }
}

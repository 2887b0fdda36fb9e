/*
 * Shared base for the sign-in fragments. Each subclass passes its method name, uses showState for
 * its buttons, and calls register after its provider signs in or signOut to log out. register
 * sends the account to the server in an AsyncTask and, when a user id comes back, stores it with
 * the name, image and method. Every store ends the activity.
 */
package lk.bhasha.puvath.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import lk.bhasha.puvath.R;
import lk.bhasha.puvath.controller.Deserializer;

/**
 * What the three sign-in fragments of LoginActivity share. A signed-in account is registered with
 * the server (user/Register) off the UI thread; the server's user id, the name, the image and the
 * method are stored in "prefs_userprofile" and LoginActivity closes, so its caller shows the
 * profile. Signing out stores "logout" and clears the profile.
 */
public abstract class SignInFragment extends Fragment {

    private final String method;

    SignInFragment(String method) {
        this.method = method;
    }

    /** Shows the sign-in views, or the sign-out button when the stored login used this method. */
    void showState(View signIn, View signOut) {
        // A missing key reads as "", and "logout" matches no method, so after sign-out every
        // fragment shows its sign-in views.
        boolean signedIn = method.equals(prefs(getActivity()).getString("prefs_profile_loggedIn", ""));
        signIn.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        signOut.setVisibility(signedIn ? View.VISIBLE : View.GONE);
    }

    void register(String id, String name, String img) {
        new Register(getActivity()).execute(id, name, img);
    }

    void signOut() {
        store(getActivity(), "logout", "", "", "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prefs_userprofile", Context.MODE_PRIVATE);
    }

    private static void store(Activity activity, String loggedIn, String name, String img, String userId) {
        // commit() writes synchronously, so the values are saved before finish() runs and before
        // the caller reads them.
        prefs(activity).edit().putString("prefs_profile_loggedIn", loggedIn)
                .putString("prefs_profile_username", name)
                .putString("prefs_profile_img", img)
                .putString("prefs_profile_userid", userId).commit();
        activity.finish();
    }

    /**
     * An inner class, so it can read method. It keeps the activity captured when the task was
     * created, because getActivity() may be null by the time the task finishes.
     */
    private class Register extends AsyncTask<String, Void, String> {
        private final Activity activity;
        private String name, img;

        Register(Activity activity) {
            this.activity = activity;
        }

        /** account: id (empty for anonymous), name, image url; returns the server's user id or null. */
        @Override
        protected String doInBackground(String... account) {
            name = account[1];
            // A null image becomes an empty string both in the request and in what store saves.
            // Each value is Uri-encoded, so names with spaces or & arrive intact.
            img = account[2] == null ? "" : account[2];
            String body = new Deserializer().getServerResponse(Deserializer.SERVER + "user/Register?type=" + method
                    + "&id=" + Uri.encode(account[0]) + "&name=" + Uri.encode(name) + "&img=" + Uri.encode(img), activity);
            if (body == null) {
                return null;
            }
            JsonObject answer = new Gson().fromJson(body, JsonObject.class);
            // An answer without userid counts as failure, which onPostExecute reports with a toast
            // instead of storing anything.
            return answer.has("userid") ? answer.get("userid").getAsString() : null;
        }

        @Override
        protected void onPostExecute(String userId) {
            if (userId == null) {
                Toast.makeText(activity, R.string.signin_failed, Toast.LENGTH_SHORT).show();
            } else {
                store(activity, method, name, img, userId);
            }
        }
    }
}

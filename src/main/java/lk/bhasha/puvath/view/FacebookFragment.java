/*
 * Signs in through LoginManager and hands the returned id, name and image address to register.
 * Signing out calls LoginManager.logOut and then clears the stored profile. Which button shows
 * depends on whether the stored login was facebook.
 */
package lk.bhasha.puvath.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.login.LoginManager;

import lk.bhasha.puvath.R;

/**
 * Facebook sign-in and, once signed in with Facebook, signing out.
 */
public class FacebookFragment extends SignInFragment {

    public FacebookFragment() {
        super("facebook");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_facebook, container, false);
        showState(view.findViewById(R.id.btn_facebook_signin), view.findViewById(R.id.btn_facebook_signout));
        view.findViewById(R.id.btn_facebook_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // register is called only from onSuccess, so without a successful login no request
                // is sent and nothing is stored.
                LoginManager.getInstance().logIn(new LoginManager.Callback() {
                    @Override
                    public void onSuccess(String id, String name, String imageUrl) {
                        register(id, name, imageUrl);
                    }
                });
            }
        });
        view.findViewById(R.id.btn_facebook_signout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // signOut stores "logout" and finishes LoginActivity, so this is the last step on
                // this screen.
                LoginManager.getInstance().logOut();
                signOut();
            }
        });
        return view;
    }
}

/*
 * Signs in with Google+ through a sign-in screen whose result arrives in onActivityResult, which
 * passes the current person's id, name and image to register. Signing out calls Plus.signOut and
 * clears the stored profile. Which button shows depends on whether the stored login was
 * googlePluse.
 */
package lk.bhasha.puvath.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.plus.Plus;

import lk.bhasha.puvath.R;

/**
 * Google+ sign-in and, once signed in with Google+, signing out. The sign-in screen is started by
 * LoginActivity with request code 0, and LoginActivity hands its result to onActivityResult.
 */
public class GooglePluseFragment extends SignInFragment {

    public GooglePluseFragment() {
        super("googlePluse");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_google_pluse, container, false);
        showState(view.findViewById(R.id.btn_pluse_signin), view.findViewById(R.id.btn_pluse_signout));
        view.findViewById(R.id.btn_pluse_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting it on the activity keeps request code 0 unchanged; a support Fragment's
                // own startActivityForResult would rewrite the code.
                getActivity().startActivityForResult(Plus.getSignInIntent(), 0);
            }
        });
        view.findViewById(R.id.btn_pluse_signout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Plus.signOut();
                signOut();
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked. The result must be OK and a person must be present;
        // otherwise nothing is registered and the sign-in button stays.
        Plus.Person person = Plus.getCurrentPerson();
        if (resultCode == Activity.RESULT_OK && person != null) {
            register(person.getId(), person.getDisplayName(), person.getImageUrl());
        }
    }
}

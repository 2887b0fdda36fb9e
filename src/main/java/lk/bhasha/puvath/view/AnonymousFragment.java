/*
 * Signs in with only a typed name: a non-empty trimmed name goes to register with an empty id and
 * image, and the sign-out button clears the stored profile. showState shows the sign-in form or
 * the sign-out button, depending on whether the stored login was anonymous.
 */
package lk.bhasha.puvath.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import lk.bhasha.puvath.R;

/**
 * Anonymous sign-in with only a name (the server hands out the user id) and, once signed in this
 * way, signing out.
 */
public class AnonymousFragment extends SignInFragment {

    public AnonymousFragment() {
        super("anonymous");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anonymous, container, false);
        final EditText name = (EditText) view.findViewById(R.id.edt_anonymous_name);
        showState(view.findViewById(R.id.layout_anonymous_signin), view.findViewById(R.id.btn_anonymous_signout));
        view.findViewById(R.id.btn_anonymous_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = name.getText().toString().trim();
                // A name of only spaces trims to empty and is refused with an error on the field,
                // so no request is sent.
                if (text.isEmpty()) {
                    name.setError(getString(R.string.signin_name_required));
                } else {
                    register("", text, "");
                }
            }
        });
        view.findViewById(R.id.btn_anonymous_signout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });
        return view;
    }
}

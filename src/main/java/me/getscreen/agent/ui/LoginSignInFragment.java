/*
 * Shows the sign-in screen, where the user types an email and the Login button hands it to the
 * host activity. The email text turns the warning color while the shared StatusViewModel's
 * serverReachable value is true. Any edit to the field restores the original colors, so the
 * warning lasts only until the user types again. When the layout has the create-account text,
 * tapping it opens a registration page in a browser, and a toast appears if no app can open it.
 */
package me.getscreen.agent.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.agent.config.StatusViewModel;
import app.agent.config.MainActivityHolder;
import me.getscreen.agent.R;

public class LoginSignInFragment extends Fragment {
    private StatusViewModel mModel;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_signin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final EditText emailEditText = view.findViewById(R.id.text_email);
        // Captured before any tinting so that both the observer and the text watcher can restore
        // the layout's original colors, including colors that change with the view's state.
        final ColorStateList emailColors = emailEditText.getTextColors();
        // Scoped to the activity, so this fragment shares one StatusViewModel instance with other
        // fragments of the same activity.
        mModel = new ViewModelProvider(requireActivity()).get(StatusViewModel.class);
        // Bound to the view lifecycle, so emissions stop once this view is destroyed and the
        // EditText captured here is not touched afterwards.
        mModel.serverReachable.observe(getViewLifecycleOwner(), (loginError) -> {
            if ((Boolean) loginError) {
                emailEditText.setTextColor(getResources().getColor(R.color.warning));
            } else {
                emailEditText.setTextColor(emailColors);
            }
        });

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the warning color until serverReachable next emits true.
                emailEditText.setTextColor(emailColors);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity returns null once the fragment is detached, and the click is then
                // ignored; the cast requires the host to implement MainActivityHolder.
                MainActivityHolder activity = (MainActivityHolder) getActivity();
                if (activity != null) {
                    // The text is passed as typed, with no trimming or check, so an empty field
                    // sends an empty string.
                    activity.login(emailEditText.getText().toString());
                }
            }
        });

        TextView createAccountText = view.findViewById(R.id.create_account_text);
        if (createAccountText != null) {
            // Inserts the vendor name into the create_account format string.
            createAccountText.setText(getString(R.string.create_account, "Agent Vendor"));
            createAccountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    String registrationURL = "https://agent-vendor.example/registration?utm_source=agent-vendor&utm_medium=application&utm_campaign=registration";
                    intent.setData(Uri.parse(registrationURL));
                    // startActivity throws when no app can handle the view intent, and catching
                    // the exception shows a short toast instead of ending the app.
                    try {
                        startActivity(intent);
                    } catch (Exception exception) {
                        Toast.makeText(getContext(), R.string.cannot_open_browser, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}

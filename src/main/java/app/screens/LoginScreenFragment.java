/*
 * Shows the passcode login screen. The passcode field turns the warning color while the view
 * model's serverReachable flag is true. It goes back to its original colors when the flag is false
 * or as soon as the user types. The done button submits the typed passcode through
 * LoginOrMenuClickListener, and the logo, when present, gets a FragmentClickListener with code 1.
 */
package app.screens;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.agent.config.StatusViewModel;
import app.handlers.FragmentClickListener;
import me.getscreen.agent.R;

public class LoginScreenFragment extends androidx.fragment.app.Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_screen_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        EditText passcodeText = (EditText) view.findViewById(R.id.passcodeText);
        // Read before any observer recolors the field, so both the observer and the text watcher
        // restore the layout's own colors.
        ColorStateList defaultColors = passcodeText.getTextColors();
        StatusViewModel model = new ViewModelProvider(requireActivity()).get(StatusViewModel.class);
        model.serverReachable.observe(getViewLifecycleOwner(), new TextColorObserver(this,passcodeText,defaultColors));
        passcodeText.addTextChangedListener(new ResetColorTextWatcher(passcodeText, defaultColors));
        View doneBtn = view.findViewById(R.id.doneBtn);
        // Mode 0 with the EditText as anchor is what the listener needs to read the passcode at
        // click time.
        doneBtn.setOnClickListener(new LoginOrMenuClickListener(this, passcodeText, 0));
        TextView logoView = view.findViewById(R.id.logoView);
        if (logoView != null) {
            logoView.setOnClickListener(new FragmentClickListener(1,this));
        }
    }
}

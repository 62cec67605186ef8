/*
 * Pushes the device name typed on the settings screen to the native layer after each edit. It
 * writes only when the text differs from the stored name and the activity is bound.
 */
package app.screens;

import android.text.Editable;
import android.text.TextWatcher;

import app.agent.config.MainActivityHolder;
import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.MainActivity;
import me.getscreen.agent.ui.SettingsFragment;

/**
 * Text change listener
 */
public final class NameTextWatcher implements TextWatcher {

    public final SettingsFragment fragment;

    public NameTextWatcher(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable editable) {
        if (editable != null) {
            MainActivityHolder holder = (MainActivityHolder)fragment.getActivity();
            if (holder != null) {
                String name = editable.toString();

                MainActivity activity = (MainActivity)holder;
                // The stored name stays empty while the activity is unbound. The write below also
                // needs a bound activity, so nothing is sent in that case.
                String oldName = "";
                if (activity.bound) {
                    activity.service.getClass();
                    oldName = GetscreenJNI.getName();
                }

                // A null stored name counts as different. compareTo is case-sensitive, so changing
                // only "a" to "A" triggers a write.
                if (oldName == null || oldName.compareTo(name) != 0) {
                    if (activity.bound) {
                        activity.service.getClass();
                        GetscreenJNI.setName(name);
                    }
                }
            }
        }
    }

}

/*
 * Handles a tap on the autostart checkbox. It stores the new state through OnBootReceiver using
 * the fragment's context, then shows or hides the autostart hint row in the given view to match.
 */
package app.screens;

import android.view.View;
import android.widget.CheckBox;

import me.getscreen.agent.OnBootReceiver;
import me.getscreen.agent.R;
import me.getscreen.agent.ui.SettingsFragment;

/**
 * Saves the autostart choice, then shows the autostart hint row only while autostart is on.
 */
public final class BootToggleListener implements View.OnClickListener {
    public final SettingsFragment fragment;
    public final CheckBox checkBox;
    public final View view;

    public BootToggleListener(SettingsFragment fragment, CheckBox checkBox, View view) {
        this.fragment = fragment;
        this.checkBox = checkBox;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        boolean checked = checkBox.isChecked();
        OnBootReceiver.setAutoStartEnabled(fragment.getContext(), checked);
        // The hint row is updated after the state is saved, using the box's checked state at the
        // moment of the click.
        fragment.setRowVisibility(view, R.id.hint_for_autostart, checkBox.isChecked());
    }
}

/*
 * Builds the dialog for choosing a custom server. When the activity is bound, it fills the name
 * field and the custom checkbox from GetscreenJNI; otherwise they fall back to an empty name and
 * an unchecked box. ServerToggleListener enables the name field while the box is checked,
 * ServerSaveListener applies the choice when Save is pressed, and Cancel only closes the dialog.
 */
package app.screens;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import androidx.appcompat.app.AlertDialog;

import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.MainActivity;
import me.getscreen.agent.R;

import app.agent.config.MainActivityHolder;

public class ServerDialogFragment extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        // Inflated with a null parent because the AlertDialog provides its own container.
        View fragmentView = inflater.inflate(R.layout.server_dialog, null);
        builder.setView(fragmentView);

        MainActivityHolder holder = (MainActivityHolder) getActivity();
        EditText serverName = fragmentView.findViewById(R.id.server_name);
        String server = "";
        MainActivity activity = (MainActivity) holder;
        if (activity.bound) {
            server = GetscreenJNI.getServer();
        }
        serverName.setText(server);
        CheckBox customMode = fragmentView.findViewById(R.id.custom_mode);
        boolean isCustom = false;
        if (activity.bound) {
            isCustom = GetscreenJNI.isCustomServer();
        }
        customMode.setChecked(isCustom);
        // The field's enabled state follows a fresh read of the custom flag, so it matches the
        // box's initial state.
        isCustom = false;
        if (activity.bound) {
            isCustom = GetscreenJNI.isCustomServer();
        }
        serverName.setEnabled(isCustom);
        customMode.setOnCheckedChangeListener(new ServerToggleListener(serverName));
        ServerSaveListener saveListener = new ServerSaveListener(serverName, customMode, activity);
        builder.setPositiveButton(R.string.savecust, saveListener);

        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}

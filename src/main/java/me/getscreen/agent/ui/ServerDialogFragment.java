/*
 * Builds a dialog for choosing the server address, where a checkbox turns a custom address on or
 * off and the text field can be edited only while the box is checked. Initial values come from the
 * host activity. Pressing Change calls the activity's changeServer with the typed text, or with an
 * empty string when the box is unchecked. Cancel closes the dialog without calling the activity.
 */
package me.getscreen.agent.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.agent.config.MainActivityHolder;
import me.getscreen.agent.R;

public class ServerDialogFragment extends DialogFragment {

    public static String TAG = "PurchaseConfirmationDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // The parent is null because the AlertDialog supplies its own container; the view is
        // attached through setView.
        View view = inflater.inflate(R.layout.fragment_server_dialog, null);
        builder.setView(view);

        // The host activity must implement MainActivityHolder, since it both supplies the current
        // settings and receives the change.
        MainActivityHolder getscreenUI = (MainActivityHolder) getActivity();
        EditText editText = view.findViewById(R.id.server_text);
        editText.setText(getscreenUI.getServer());
        CheckBox customServerBox = view.findViewById(R.id.server_custom_box);
        customServerBox.setChecked(getscreenUI.isCustomServer());
        editText.setEnabled(getscreenUI.isCustomServer());
        customServerBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editText.setEnabled(isChecked);
            }
        });

        builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Editable text = editText.getText();
                if (customServerBox.isChecked()) {
                    getscreenUI.changeServer(text.toString());
                } else {
                    // Passes an empty string whenever the box is unchecked, whatever the field
                    // contains.
                    getscreenUI.changeServer("");
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}

package app.screens;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import h.d_2;

import J.i;

import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.MainActivity;
import me.getscreen.agent.R;

import app.agent.config.MainActivityHolder;

/**
 * When the activity is unbound, the dialog opens with an empty, disabled field and an unchecked
 * box, because GetscreenJNI is only queried while bound.
 */
public class ServerDialogFragment extends DialogFragment {
    @Override
    public final Dialog T() {
        LayoutInflater inflater = L;
        if (inflater == null) {
            inflater = C(null);
            L = inflater;
        }
        i builder = new i(M());

        View fragmentView = inflater.inflate(R.layout.server_dialog, null);
        d_2 params = (d_2) builder.c;
        params.q = fragmentView;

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
        isCustom = false;
        if (activity.bound) {
            isCustom = GetscreenJNI.isCustomServer();
        }
        // The field starts enabled only for a custom server. From then on, ServerToggleListener
        // keeps it in step with the box.
        serverName.setEnabled(isCustom);
        customMode.setOnCheckedChangeListener(new ServerToggleListener(serverName));
        ServerSaveListener saveListener = new ServerSaveListener(serverName, customMode, activity);
        params.g = params.a.getText(R.string.savecust);
        params.h = saveListener;

        params.i = params.a.getText(R.string.cancel);
        // Cancel has no listener; only save applies changes, through ServerSaveListener.
        params.j = null;
        return builder.a();
    }
}

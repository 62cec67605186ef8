package me.getscreen.agent.request;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.permission.InputRequestClickListener;
import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.InputService;
import me.getscreen.agent.MainService;
import me.getscreen.agent.R;

/**
 * Asks the user to turn on the accessibility service that delivers remote input.
 */
public class InputRequestActivity extends AppCompatActivity {
    public static final int DEFAULT_CODE = 1000;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.input_request_title)
                .setMessage(R.string.input_request_message)
                .setPositiveButton(R.string.request_open_settings, new InputRequestClickListener(this, 2))
                .setNegativeButton(R.string.request_not_now, new InputRequestClickListener(this, 0))
                .setOnCancelListener(d -> new InputRequestClickListener(this, 1).onClick(d, DialogInterface.BUTTON_NEUTRAL))
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            notifyInputResult();
        }
    }

    /** Tells the engine and the service whether input can now be delivered, then closes. */
    public void notifyInputResult() {
        GetscreenJNI.permissionResult("input", InputService.isInputEnabled());
        if (MainService.instance != null) {
            MainService.instance.refreshState(true);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }
}

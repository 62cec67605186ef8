/*
 * Shows the shared request dialog for the accessibility service and reports whether InputService
 * now has input enabled once the settings screen opened with request code 1001 returns.
 */
package me.getscreen.agent.request;

import android.content.Intent;
import android.os.Bundle;

import app.permission.InputRequestClickListener;
import me.getscreen.agent.InputService;
import me.getscreen.agent.R;

/**
 * Asks the user to turn on the accessibility service that delivers remote input.
 */
public class InputRequestActivity extends RequestActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ask(R.string.input_request_title, R.string.input_request_message,
                new InputRequestClickListener(this, 2), new InputRequestClickListener(this, 0));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            notifyInputResult();
        }
    }

    /**
     * Reports the live InputService state and ignores the settings screen's result code.
     */
    public void notifyInputResult() {
        report("input", InputService.isInputEnabled());
    }
}

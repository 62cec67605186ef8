package me.getscreen.agent.request;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;

import app.agent.config.DelayedUiTask;
import app.permission.ConfirmRequestClickListener;
import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.GetscreenSession;
import me.getscreen.agent.R;

/**
 * An incoming connection waiting for the user: confirm (2), reject (3), or no answer before the
 * countdown on the reject button ends (4, TaskRunnable 13).
 */
public class ConfirmRequestActivity extends AppCompatActivity {
    /** Seconds left to answer. */
    public int timeout = 30;
    /** The reject button's text, a format that takes the seconds left. */
    public String originalButtonText;
    private Timer timer;
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GetscreenSession peer = GetscreenJNI.getPendingPeer();
        if (peer == null) {
            answered = true;
            finish();
            return;
        }
        setContentView(R.layout.confirm_request_activity);
        String account = !peer.login.isEmpty() ? peer.login : peer.link;
        String info = getString(R.string.connection_info, peer.browser, peer.city, peer.ip);
        ((TextView) findViewById(R.id.confirm_info)).setText(account.isEmpty() ? info : info + "\n" + account);
        findViewById(R.id.button_confirm).setOnClickListener(new ConfirmRequestClickListener(this, 0));
        Button cancel = findViewById(R.id.button_cancel);
        cancel.setOnClickListener(new ConfirmRequestClickListener(this, 1));
        originalButtonText = getString(R.string.confirm_reject);
        cancel.setText(String.format(originalButtonText, timeout));
        timer = new Timer(true);
        timer.schedule(new DelayedUiTask(this, 2), 1000L, 1000L);
    }

    /** Hands the answer to the engine once and closes the screen. */
    public static void sendConfirmResult(ConfirmRequestActivity activity, int result) {
        if (activity.answered) return;
        activity.answered = true;
        if (activity.timer != null) activity.timer.cancel();
        GetscreenJNI.confirmResult(result);
        activity.finish();
    }

    @Override
    protected void onDestroy() {
        // leaving the screen without an answer rejects the connection
        if (!answered && isFinishing()) sendConfirmResult(this, 3);
        if (timer != null) timer.cancel();
        super.onDestroy();
    }
}

/*
 * Forwards a click on a confirm screen button to ConfirmRequestActivity.sendConfirmResult, one
 * listener instance per button.
 */
package app.permission;

import android.view.View;

import me.getscreen.agent.request.ConfirmRequestActivity;

public final class ConfirmRequestClickListener implements View.OnClickListener {
    public final int action;
    public final ConfirmRequestActivity activity;

    public ConfirmRequestClickListener(ConfirmRequestActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ConfirmRequestActivity requestActivity = this.activity;
        switch (this.action) {
            case 0:
                ConfirmRequestActivity.sendConfirmResult(requestActivity, 2);
                return;
            default:
                // Any action other than 0 lands here, not only 1, so every other button sends
                // result 3.
                ConfirmRequestActivity.sendConfirmResult(requestActivity, 3);
                return;
        }
    }
}

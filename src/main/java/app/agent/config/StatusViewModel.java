/*
 * Exposes agent state to the UI as LiveData. refreshState copies a snapshot from the GetscreenJNI
 * getters, the MainService sessions and the input-service flag into the fields. updateConnectivity
 * runs a throttled chain of checks that leaves a single numeric code in connectionState. Both use
 * setValue, which LiveData allows only on the main thread.
 */
package app.agent.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.InputService;
import me.getscreen.agent.MainService;
import me.getscreen.agent.input.InputManager;
import me.getscreen.agent.request.SAWRequestActivity;
import me.getscreen.agent.request.StorageRequestActivity;

public final class StatusViewModel
extends ViewModel {
    /**
     * The initial values give observers a defined state before the first refresh, for example
     * status 0, empty strings and control enabled.
     */
    public final MutableLiveData status = new MutableLiveData(0);
    public final MutableLiveData url = new MutableLiveData("");
    public final MutableLiveData code = new MutableLiveData("");
    public final MutableLiveData domain = new MutableLiveData("");
    public final MutableLiveData pendingRequest = new MutableLiveData();
    public final MutableLiveData login = new MutableLiveData("");
    public final MutableLiveData deviceName = new MutableLiveData("");
    public final MutableLiveData controlEnabled = new MutableLiveData(Boolean.TRUE);
    public final MutableLiveData oneTime = new MutableLiveData(Boolean.TRUE);
    public final MutableLiveData fileDownload = new MutableLiveData(Boolean.TRUE);
    public final MutableLiveData confirmation = new MutableLiveData(Boolean.FALSE);
    public final MutableLiveData lockSettings = new MutableLiveData(Boolean.FALSE);
    public final MutableLiveData deviceId = new MutableLiveData("");
    public final MutableLiveData contactLink = new MutableLiveData("");
    public final MutableLiveData activeSession = new MutableLiveData();

    public final MutableLiveData sessions = new MutableLiveData();

    public final MutableLiveData serverReachable = new MutableLiveData(Boolean.FALSE);
    public String qrUrl;
    public Bitmap qrBitmap;
    public final MutableLiveData connectionState = new MutableLiveData();
    /**
     * Uptime in milliseconds before which updateConnectivity returns without checking; the
     * starting value of 0 lets the first call run.
     */
    public long nextUpdate = 0L;

    public final void refreshState(final MainService service) {
        this.status.setValue(GetscreenJNI.getStatus());
        this.url.setValue(GetscreenJNI.getUrl());
        (this.pendingRequest).setValue(null);
        this.code.setValue(GetscreenJNI.getCode());
        this.domain.setValue(GetscreenJNI.getDomain());
        this.login.setValue(GetscreenJNI.getLogin());
        this.deviceName.setValue(GetscreenJNI.getName());
        // Control shows as enabled only when the input service is on and the agent is not
        // view-only; either condition alone turns it off.
        this.controlEnabled.setValue(InputService.isInputEnabled() && !GetscreenJNI.isOnlyView());
        this.oneTime.setValue(GetscreenJNI.isOneTime());
        this.fileDownload.setValue(GetscreenJNI.isFileDownload());
        this.confirmation.setValue(GetscreenJNI.isConfirmation());
        this.lockSettings.setValue(GetscreenJNI.isLockSettings());
        this.deviceId.setValue(GetscreenJNI.getDeviceId());
        this.contactLink.setValue(GetscreenJNI.getContactLink());
        this.activeSession.setValue(GetscreenJNI.getActiveSession());
        this.sessions.setValue(MainService.getSessions());
    }

    // checks run at most once per second; the first failing one sets the state
    public final void updateConnectivity(final MainService service) {
        // uptimeMillis is monotonic and ignores wall-clock changes, so changing the clock cannot
        // stall or bypass the throttle.
        final long uptimeMillis = SystemClock.uptimeMillis();
        // Example: a run at 10000 ms sets nextUpdate to 11000. Calls at 10500 or at exactly 11000
        // return early, and the next call at 11001 runs.
        if (uptimeMillis <= this.nextUpdate) {
            return;
        }
        this.nextUpdate = 1000L + uptimeMillis;
        // A null ConnectivityManager skips the network test instead of reporting code 1.
        final ConnectivityManager connectivityManager = (ConnectivityManager)service.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Codes in check order: 1 no active network, 2 service not connected, 6 pre-Nougat
            // input inactive, 3 input disabled, 4 no storage permission, 5 no overlay permission,
            // 0 all passed. Only the first failure is reported.
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
                this.connectionState.setValue(1);
                return;
            }
        }
        if (!service.connection.isConnected()) {
            this.connectionState.setValue(2);
            return;
        }
        if (AgentUtils.isPreNougat() && !InputManager.getInstance().isActive()) {
            this.connectionState.setValue(6);
            // Rechecked after 5000 ms instead of 1000, replacing the throttle set above.
            this.nextUpdate = uptimeMillis + 5000L;
            return;
        }
        if (!InputService.isInputEnabled()) {
            this.connectionState.setValue(3);
            return;
        }
        if (!StorageRequestActivity.hasStoragePermission(service.getBaseContext())) {
            this.connectionState.setValue(4);
            return;
        }
        if (!SAWRequestActivity.hasOverlayPermission(service.getBaseContext())) {
            this.connectionState.setValue(5);
            return;
        }
        this.connectionState.setValue(0);
    }
}

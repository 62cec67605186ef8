package app.agent.config;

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
    public String screenshotPath;
    public Bitmap screenshot;
    public final MutableLiveData connectionState = new MutableLiveData();
    public long nextUpdate = 0L;

    public final void refreshState(final MainService service) {
        this.status.h(GetscreenJNI.getStatus());
        this.url.h(GetscreenJNI.getUrl());
        (this.pendingRequest).h(null);
        this.code.h(GetscreenJNI.getCode());
        this.domain.h(GetscreenJNI.getDomain());
        this.login.h(GetscreenJNI.getLogin());
        this.deviceName.h(GetscreenJNI.getName());
        this.controlEnabled.h(InputService.isInputEnabled() && !GetscreenJNI.isOnlyView());
        this.oneTime.h(GetscreenJNI.isOneTime());
        this.fileDownload.h(GetscreenJNI.isFileDownload());
        this.confirmation.h(GetscreenJNI.isConfirmation());
        this.lockSettings.h(GetscreenJNI.isLockSettings());
        this.deviceId.h(GetscreenJNI.getDeviceId());
        this.contactLink.h(GetscreenJNI.getContactLink());
        this.activeSession.h(GetscreenJNI.getActiveSession());
        this.sessions.h(MainService.getSessions());
    }

    // checks run at most once per second; the first failing one sets the state
    public final void updateConnectivity(final MainService service) {
        final long uptimeMillis = SystemClock.uptimeMillis();
        if (uptimeMillis <= this.nextUpdate) {
            return;
        }
        (this.nextUpdate) = 1000L + uptimeMillis;
        final ConnectivityManager connectivityManager = (ConnectivityManager)service.getSystemService("connectivity");
        if (connectivityManager != null) {
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
                this.connectionState.h(1);
                return;
            }
        }
        if (!service.connection.isConnected()) {
            this.connectionState.h(2);
            return;
        }
        if (AgentUtils.isPreNougat() && !InputManager.getInstance().isActive()) {
            this.connectionState.h(6);
            (this.nextUpdate) = uptimeMillis + 5000L;
            return;
        }
        if (!InputService.isInputEnabled()) {
            this.connectionState.h(3);
            return;
        }
        if (!StorageRequestActivity.hasStoragePermission(service.getBaseContext())) {
            this.connectionState.h(4);
            return;
        }
        if (!SAWRequestActivity.hasOverlayPermission(service.getBaseContext())) {
            this.connectionState.h(5);
            return;
        }
        this.connectionState.h(0);
    }
}

/*
 * Runs the native engine for the life of the service and turns its callbacks into work on the main
 * thread. onCreate loads the config, starts the engine with this service as its listener, starts a
 * one-second timer and begins fetching the block list on a background thread. onDestroy undoes
 * these steps in reverse. Engine callbacks and permission requests are posted through one
 * main-looper handler and mostly end in open, which starts a request screen as a new task. The
 * static instance lets InputService reach the running service.
 */
package me.getscreen.agent;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;

import app.agent.config.AgentUtils;
import app.agent.config.ConfigManager;
import app.agent.config.DelayedUiTask;
import app.finance.FinancialAppMonitor;
import app.task.TaskRunnable;
import me.getscreen.agent.clipboard.ClipboardActivity;
import me.getscreen.agent.input.InputManager;
import me.getscreen.agent.request.CaptureRequestActivity;
import me.getscreen.agent.request.ConfirmRequestActivity;
import me.getscreen.agent.request.InputRequestActivity;
import me.getscreen.agent.request.SAWRequestActivity;
import me.getscreen.agent.request.StorageRequestActivity;

/**
 * The agent's service: runs the engine, watches the config file, opens the request screens and
 * the confirmation of incoming connections; MainActivity binds to it.
 */
public class MainService extends Service implements GetscreenJNI.Listener {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service exists; callers
     * must check it.
     */
    public static MainService instance;

    /** The screen-capture grant (the system's consent, held once CaptureRequestActivity got it). */
    public static final class CaptureConnection {
        /**
         * Stays null until setGrant stores the consent; isConnected reports only whether it is
         * non-null.
         */
        private Intent grant;

        public synchronized boolean isConnected() { return grant != null; }

        public synchronized void setGrant(Intent data) { grant = data; }
    }

    public final class LocalBinder extends Binder {
        public MainService getService() { return MainService.this; }
    }

    public final CaptureConnection connection = new CaptureConnection();
    public FinancialAppMonitor monitor;
    private final LocalBinder binder = new LocalBinder();
    /**
     * Engine callbacks may arrive off the main thread, so they are posted here before any screen
     * or broadcast work is done.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Timer timer;
    /**
     * Makes sure TaskRunnable 5 is posted only once per service instance, however often status 4
     * is reported.
     */
    private boolean registered;

    public static ArrayList getSessions() {
        // Wraps the engine's array in a new ArrayList, so callers can change the list they get
        // back.
        return new ArrayList<>(Arrays.asList(GetscreenJNI.getSessions()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The config is loaded before the engine starts, so it is ready before the engine's first
        // callbacks.
        ConfigManager.getInstance().init(this, true);
        // ANDROID_ID can be null, and the package name is then sent as the hardware id.
        String hardwareId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        GetscreenJNI.start(new File(getFilesDir(), "logs").getPath(), hardwareId != null ? hardwareId : getPackageName(), Build.MODEL, this);
        timer = new Timer(true);
        // Kind 1 maps to TaskRunnable 4 in DelayedUiTask, which is posted to the main thread every
        // 1000 ms after a one-second delay; the timer thread is a daemon.
        timer.schedule(new DelayedUiTask(this, 1), 1000L, 1000L);
        if (AgentUtils.isPreNougat()) {
            InputManager.getInstance().start(this);
        }
        monitor = new FinancialAppMonitor();
        // The block-list fetch runs off the main thread, and as a daemon it does not keep the
        // process alive.
        Thread fetch = new Thread(new TaskRunnable(8, monitor), "block-list");
        fetch.setDaemon(true);
        fetch.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer first stops ticks from reaching the engine while or after it stops.
        timer.cancel();
        if (AgentUtils.isPreNougat()) {
            InputManager.getInstance().stop(this);
        }
        GetscreenJNI.stop();
        GetscreenJNI.logger(1, "MainService", "stopped");
        instance = null;
        super.onDestroy();
    }

    /** The engine's status; the first registration applies the pending settings (TaskRunnable 5). */
    @Override
    public void onStatus(int status) {
        if (status == 4 && !registered) {
            registered = true;
            handler.post(new TaskRunnable(5, this));
        }
    }

    @Override
    public void onConfirmRequest(GetscreenSession peer) {
        // The peer argument is not used; only the confirmation screen is opened, on the main
        // thread.
        handler.post(() -> open(ConfirmRequestActivity.class));
    }

    /** While the app is in front the clipboard is read here, else its screen must take focus. */
    @Override
    public void onClipboardRequest() {
        handler.post(() -> {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // In the foreground the clipboard can be read directly; otherwise
                // ClipboardActivity opens so it can read the clipboard while it holds focus.
                GetscreenJNI.setClipboard(ClipboardActivity.readClipboard(this));
            } else {
                open(ClipboardActivity.class);
            }
        });
    }

    /** The state texts call these: 2 capture, 3 control, 4 files, 5 display over apps. */
    public void requestCapturePermission(boolean force) {
        // With force set the screen opens even when the grant is already held.
        if (force || !connection.isConnected()) open(CaptureRequestActivity.class);
    }

    public void requestAccessibilityPermission(boolean force) {
        if (force || !InputService.isInputEnabled()) open(InputRequestActivity.class);
    }

    /** Tapped on state 4: the files permission. */
    public void requestStoragePermission(boolean force) {
        if (force || !StorageRequestActivity.hasStoragePermission(this)) open(StorageRequestActivity.class);
    }

    /** Tapped on state 5: display over other apps (needed to show the session notice). */
    public void requestOverlayPermission(boolean force) {
        if (force || !SAWRequestActivity.hasOverlayPermission(this)) open(SAWRequestActivity.class);
    }

    /** Has the bound MainActivity refresh its model (its DO-REFRESH receiver). */
    public void refreshState(boolean now) {
        if (now) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("DO-REFRESH"));
        } else {
            // A false argument only defers the broadcast to the main thread, where
            // refreshState(true) sends it.
            handler.post(() -> refreshState(true));
        }
    }

    private void open(Class<?> screen) {
        try {
            // A service context must add FLAG_ACTIVITY_NEW_TASK to start an activity; any failure
            // is logged at level 0 and not rethrown.
            startActivity(new Intent(this, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            GetscreenJNI.logger(0, "MainService", "cannot open " + screen.getSimpleName() + ": " + e);
        }
    }
}

/*
 * Keeps one process-wide InputManager that binds the addon's service through its plugin and runs
 * the addon check task on that plugin every 5 seconds on a daemon timer. start and stop are
 * synchronized and keyed on the timer, so a second start does nothing until stop. stop cancels the
 * timer, unbinds only if binding succeeded, and clears the plugin's addon and working flag, so
 * getState falls back to 0.
 */
package me.getscreen.agent.input;

import android.content.Context;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

import app.task.TaskRunnable;
import input.InputManagerPlugin;

/**
 * Remote input through the addon (builds for Android before 7): binds the addon's service and
 * checks it every few seconds (TaskRunnable 7).
 */
public final class InputManager {
    public static final String ADDON_PACKAGE = "me.getscreen.addon";
    private static InputManager instance;
    public final InputManagerPlugin plugin = new InputManagerPlugin();
    private Timer timer;
    private boolean bound;

    public static synchronized InputManager getInstance() {
        if (instance == null) instance = new InputManager();
        return instance;
    }

    public synchronized void start(Context context) {
        if (timer != null) return;
        Intent intent = new Intent(ADDON_PACKAGE + ".IAddonInterface").setPackage(ADDON_PACKAGE);
        try {
            // bindService may return false or throw when the addon is missing, and both leave
            // bound false so stop never unbinds a connection that was not made.
            bound = context.bindService(intent, plugin, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            bound = false;
        }
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new TaskRunnable(7, plugin).run();
            }
        }, 0L, 5000L);
    }

    public synchronized void stop(Context context) {
        if (timer == null) return;
        timer.cancel();
        timer = null;
        if (bound) context.unbindService(plugin);
        bound = false;
        plugin.addon = null;
        plugin.addonWorking = false;
    }

    public boolean isActive() {
        return plugin.addonWorking;
    }

    /** 0 no addon, 1 connected but not working, 2 working. */
    public int getState() {
        return plugin.addonWorking ? 2 : plugin.addon != null ? 1 : 0;
    }
}

package me.getscreen.agent;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import app.agent.config.AgentUtils;
import me.getscreen.agent.input.InputManager;

/**
 * The accessibility service through which remote input reaches the device (before Android 7 the
 * input addon does it instead).
 */
public class InputService extends AccessibilityService {
    private static volatile InputService instance;

    public static boolean isRunning() {
        return instance != null;
    }

    /** Whether input can be delivered at all. */
    public static boolean isInputEnabled() {
        return AgentUtils.isPreNougat() ? InputManager.getInstance().isActive() : isRunning();
    }

    /** Whether remote control is on: input can be delivered and the engine is not view-only. */
    public static boolean isEnabled() {
        return isInputEnabled() && !GetscreenJNI.isOnlyView();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        GetscreenJNI.logger(1, "InputService", "connected");
        if (MainService.instance != null) MainService.instance.refreshState(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        GetscreenJNI.logger(1, "InputService", "disconnected");
        if (MainService.instance != null) MainService.instance.refreshState(true);
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}

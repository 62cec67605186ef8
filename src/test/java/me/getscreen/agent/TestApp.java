package me.getscreen.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.agent.config.ConfigManager;

/**
 * Starts the app as Android does under Robolectric: MainService is created and handed to
 * MainActivity's bindService (Robolectric creates no service on its own), then MainActivity is
 * launched and the main looper runs until the engine has registered.
 */
public final class TestApp {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<MainService> service;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private TestApp(Intent launch) {
        GetscreenJNI.reset();
        ConfigManager.instance = null;
        service = Robolectric.buildService(MainService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MainService.class), service.get().onBind(null));
        service.create();
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        waitUntil(() -> activity.bound && (Integer) activity.viewModel.status.getValue() == 4);
    }

    public static TestApp start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static TestApp start(Intent launch) {
        launch.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
        return new TestApp(launch);
    }

    /** Runs the main looper (and the app's timers, which post to it) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets the event timer drain what the engine queued. */
    public void settle() {
        try { Thread.sleep(250); } catch (InterruptedException e) { throw new RuntimeException(e); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows a bottom-navigation tab, e.g. R.id.navigation_settings. */
    public void tab(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    public void stop() {
        controller.pause().stop().destroy();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

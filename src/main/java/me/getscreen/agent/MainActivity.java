/*
 * Main screen of the agent: it starts and binds MainService, wires bottom navigation to the
 * navigation host, and styles the footer and status bar for the window insets and night mode. It
 * observes the LiveData of a StatusViewModel through MainObserver instances, and updateStatusView
 * turns the status code and domain into the footer's text and icon. While bound is true,
 * refreshSession copies the active session and session list from GetscreenJNI and MainService into
 * the view model, and the MainActivityHolder methods pass login, logout and server calls to
 * GetscreenJNI; while it is false they do nothing or return empty results.
 */
package me.getscreen.agent;

import androidx.lifecycle.ViewModelProvider;

import compat.CompatUtils;

import java.util.Objects;

import androidx.navigation.NavController;
import androidx.core.view.ViewCompat;
import androidx.navigation.ui.NavigationUI;

import app.agent.config.ConfigManager;
import app.agent.config.StatusViewModel;
import app.agent.config.MainActivityHolder;
import app.agent.config.AgentUtils;
import app.agent.config.BoundServiceConnection;
import app.agent.config.MainObserver;

import broadcast.CancelReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.navigation.Navigation;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import insets.WindowInsetsHandler;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.WeakHashMap;

public class MainActivity extends AppCompatActivity implements MainActivityHolder {

    /**
     * Static, so it is shared by every instance; onCreate sets it to true before any other setup.
     */
    public static boolean running = false;

    public MainService service;
    public Timer eventTimer;
    public boolean bound = false;

    public StatusViewModel viewModel;

    /**
     * Registered for the "DO-REFRESH" action at the end of onCreate and unregistered in onDestroy,
     * so both calls always act on this same instance.
     */
    public final CancelReceiver refreshReceiver = new CancelReceiver(1, this);

    /**
     * The same connection object must be passed to bindService in onCreate and to unbindService in
     * onDestroy.
     */
    public final BoundServiceConnection serviceConnection = new BoundServiceConnection(0, this);

    @Override
    public final void attachBaseContext(Context newBase) {
        // Reading the field makes sure AgentUtils is initialized
        SimpleDateFormat dateFormat = AgentUtils.dateFormat;
        super.attachBaseContext(newBase);
    }

    /**
     * Maps the status code to footer content: 0 to 3 show the registered text with the computer
     * icon, 4 and 5 keep the domain text, and 7 shows the disconnected text with the signal icon.
     * Any other code, for example 6, sets the icon to 0, which hides the footer.
     */
    public static void updateStatusView(MainActivity activity) {
        View layout = activity.findViewById(R.id.footerLayout);
        TextView txtView = activity.findViewById(R.id.txtFooterMessage);
        ImageView iconView = activity.findViewById(R.id.ivFooterIcon);

        // The unboxing cast requires the status LiveData to hold a value, or it throws
        // NullPointerException.
        int statusCode = (Integer) activity.viewModel.status.getValue();
        String messageText = (String) activity.viewModel.domain.getValue();
        int iconResId = R.drawable.ic_computer_32;

        switch (statusCode) {
            case 0:
            case 1:
            case 2:
            case 3:
                messageText = activity.getString(R.string.status_bar_registered);
                break;
            case 4:
            case 5:
                // Keep the domain text with the default icon
                break;
            case 7:
                iconResId = R.drawable.ic_computer_signal_32;
                messageText = activity.getString(R.string.status_bar_disconnected);
                break;
            default:
                iconResId = 0;
                break;
        }

        // With status 4 and no domain yet, messageText is null, so the footer is hidden. INVISIBLE
        // keeps its layout space, so other views do not shift.
        if (messageText == null || iconResId == 0) {
            if (layout != null) {
                layout.setVisibility(View.INVISIBLE);
            }
        } else {
            if (txtView != null) {
                txtView.setText(messageText);
            }
            if (iconView != null) {
                iconView.setImageResource(iconResId);
            }
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onDestroy() {
        // The receiver and service are released before super.onDestroy. This mirrors the
        // registration and binding done in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        unbindService(serviceConnection);
        if (eventTimer != null) {
            eventTimer.cancel();
            eventTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        running = true;
        super.onCreate(savedInstanceState);

        CompatUtils.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.main_activity);
        AgentUtils.lockPortrait(this);

        // Applies the extras of the launching intent; onNewIntent does the same for intents that
        // reach an existing instance.
        ConfigManager.getInstance().readIntentExtras(this, getIntent());

        Intent intent = new Intent(this, MainService.class);
        // Starting the service before binding keeps it running after this activity unbinds in
        // onDestroy.
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Fails with a NullPointerException carrying this message if the layout has no bottom_nav,
        // before it is used below.
        Objects.requireNonNull(bottomNav, "navigationBarView");

        // Keep the bottom navigation in sync with the current destination
        NavigationUI.setupWithNavController(bottomNav, navController);

        View footer = findViewById(R.id.footer);
        if (footer != null) {
            WindowInsetsHandler insetsHandler = new WindowInsetsHandler(10);
            ViewCompat.setOnApplyWindowInsetsListener(
                footer,
                insetsHandler);
            // Keeps only the night-mode bits of uiMode, so it can be compared with
            // UI_MODE_NIGHT_YES.
            int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // getInsetsController exists only from API 30, so older versions keep the default
            // status bar styling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                WindowInsetsController insetsController = getWindow().getInsetsController();
                if (insetsController != null) {
                    // Light status bar icons only outside of night mode
                    insetsController.setSystemBarsAppearance(uiMode == Configuration.UI_MODE_NIGHT_YES ? 0
                            : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
            }
        }

        // The provider is scoped to this activity, so the same view model is returned after a
        // configuration change.
        viewModel = new ViewModelProvider(this).get(StatusViewModel.class);
        viewModel.oneTime.observe(this, new MainObserver(this, 0));
        viewModel.domain.observe(this, new MainObserver(this, 1));
        viewModel.status.observe(this, new MainObserver(this, 2));

        // The activity closes right after setup when hideWindow is set, and the flag is cleared so
        // the next launch shows the window. finish() does not end onCreate, so the receiver below
        // is still registered, matching the unregister in onDestroy.
        if (ConfigManager.getInstance().hideWindow) {
            this.finish();
            ConfigManager.getInstance().hideWindow = false;
        }

        // Listen for local refresh requests
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("DO-REFRESH"));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        ConfigManager.getInstance().readIntentExtras(this, intent);
    }

    /**
     * Does nothing while bound is false.
     */
    public final void refreshSession() {
        if (bound) {
            // Fails fast when the service reference is missing
            service.getClass();
            // The session data is read from GetscreenJNI and MainService and pushed into the view
            // model, whose observers update the screens.
            GetscreenSession activeSession = GetscreenJNI.getActiveSession();
            viewModel.activeSession.setValue(activeSession);
            MutableLiveData liveData = viewModel.sessions;
            service.getClass();
            liveData.setValue(MainService.getSessions());
        }
    }

    // MainActivityHolder: the engine actions of the login, account and server screens, taken
    // only while bound.
    @Override
    public final void login(String login) {
        if (bound) {
            GetscreenJNI.logger(1, "MainService", "login");
            GetscreenJNI.login(login);
        }
    }

    @Override
    public final void logout() {
        if (bound) {
            GetscreenJNI.logger(1, "MainService", "logout");
            GetscreenJNI.logout();
        }
    }

    @Override
    public final String getServer() {
        // When not bound, this returns an empty string instead of calling into GetscreenJNI.
        return bound ? GetscreenJNI.getServer() : "";
    }

    @Override
    public final boolean isCustomServer() {
        return bound && GetscreenJNI.isCustomServer();
    }

    @Override
    public final void changeServer(String server) {
        if (bound) {
            GetscreenJNI.changeServer(server);
        }
    }
}

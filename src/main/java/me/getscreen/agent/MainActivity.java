package me.getscreen.agent;

import support.ViewModelLocator;

import support.CompatUtils;

import util.NavigationHelper;

import viewcompat.InsetsControllerHelper;
import viewcompat.InsetsCompat;
import viewcompat.ViewCompatState;

import app.agent.config.ConfigManager;
import app.agent.config.StatusViewModel;
import app.agent.config.MainActivityHolder;
import app.agent.config.AgentUtils;
import app.agent.config.BoundServiceConnection;
import app.agent.config.MainObserver;

import broadcast.CancelReceiver;

import messaging.LocalBroadcast;

import navutil.NavigationUtils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.z_2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import insets.WindowInsetsHandler;

import navigation.BackStackEntry;
import navigation.NavigationController;
import navigation.NavigationDestination;

import navitem.ItemSelectedListener;

import navlistener.DestinationListener;

import ui.BaseActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.WeakHashMap;

import collections.ArrayDequeList;

/**
 * Main screen. It starts and binds MainService, wires bottom navigation and the status footer, and
 * refreshes session data from the service.
 */
public class MainActivity extends BaseActivity implements MainActivityHolder {

    /**
     * Set in onCreate; nothing in this class resets it.
     */
    public static boolean running = false;

    public MainService mService;
    public Timer mTimer;
    public boolean mBound = false;

    public StatusViewModel mViewModel;

    public final CancelReceiver refreshReceiver = new CancelReceiver(1, this);

    public final BoundServiceConnection serviceConnection = new BoundServiceConnection(0, this);

    @Override
    public final void attachBaseContext(Context newBase) {
        // Reading the field makes sure AgentUtils is initialized
        SimpleDateFormat dateFormat = AgentUtils.dateFormat;
        super.attachBaseContext(newBase);
    }

    /**
     * status must hold a value, since unboxing a null Integer throws. Codes 0-3 show the
     * registered text and 4-5 the domain text, both with the computer icon. Code 7 shows the
     * disconnected text with the signal icon; any other code hides the footer.
     */
    public static void updateStatusView(MainActivity activity) {
        View layout = activity.findViewById(R.id.footerLayout);
        TextView txtView = activity.findViewById(R.id.txtFooterMessage);
        ImageView iconView = activity.findViewById(R.id.ivFooterIcon);

        int statusCode = (Integer) activity.mViewModel.status.d();
        String messageText = (String) activity.mViewModel.domain.d();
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

        // A null domain for codes 4-5 also hides the footer. INVISIBLE keeps its layout space.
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
        LocalBroadcast.getInstance(this).unregisterReceiver(refreshReceiver);
        unbindService(serviceConnection);
        // Cancelling stops the timer thread so it does not run after the activity is gone.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        running = true;
        super.onCreate(savedInstanceState);

        // Content draws behind the system bars; the footer's insets listener below supplies the
        // padding.
        CompatUtils.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.main_activity);
        AgentUtils.lockPortrait(this);

        ConfigManager.getInstance().readIntentExtras(this, getIntent());

        Intent intent = new Intent(this, MainService.class);
        // Starting the service before binding keeps it alive after onDestroy unbinds, because a
        // started service is not stopped by unbinding.
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);
        NavigationController navController = NavigationUtils.findNavController(this);
        NavigationHelper.checkNotNull("navigationBarView", bottomNav);
        bottomNav.setOnItemSelectedListener(new ItemSelectedListener(navController));

        // Keep the bottom navigation in sync with the current destination
        DestinationListener listener = new DestinationListener(
                new WeakReference<>(bottomNav),
                navController);
        navController.destinationListeners.add(listener);
        ArrayDequeList backQueue = navController.backQueue;
        // The listener is added after the controller may already hold a destination, so the
        // current one is pushed to it once here.
        if (!backQueue.isEmpty()) {
            BackStackEntry lastEntry = (BackStackEntry) backQueue.last();
            NavigationDestination destination = lastEntry.destination;
            lastEntry.getArguments();
            listener.onDestinationChanged(navController, destination);
        }

        View footer = findViewById(R.id.footer);
        if (footer != null) {
            WindowInsetsHandler insetsHandler = new WindowInsetsHandler(10);
            // Reading the map makes sure ViewCompatState is initialized
            WeakHashMap viewStateMap = ViewCompatState.viewStateMap;
            InsetsCompat.setOnApplyWindowInsetsListener(
                footer,
                insetsHandler);
            // 48 is UI_MODE_NIGHT_MASK and 32 is UI_MODE_NIGHT_YES; 8 passed below is
            // APPEARANCE_LIGHT_STATUS_BARS.
            int uiMode = getResources().getConfiguration().uiMode & 48;
            if (Build.VERSION.SDK_INT >= 30) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                WindowInsetsController insetsController = getWindow().getInsetsController();
                if (insetsController != null) {
                    // Light status bar icons only outside of night mode
                    InsetsControllerHelper.setSystemBarsAppearance(insetsController, uiMode == 32 ? 0 : 8);
                }
            }
        }

        // Observers are tied to this activity's lifecycle, so they stop delivering once it is
        // destroyed.
        mViewModel = (StatusViewModel) new ViewModelLocator(this).get(StatusViewModel.class);
        mViewModel.oneTime.e(this, new MainObserver(this, 0));
        mViewModel.domain.e(this, new MainObserver(this, 1));
        mViewModel.status.e(this, new MainObserver(this, 2));

        // finish() does not end onCreate, so the receiver below is still registered and later
        // released in onDestroy. The flag is cleared so the next launch shows the window.
        if (ConfigManager.getInstance().hideWindow) {
            this.finish();
            ConfigManager.getInstance().hideWindow = false;
        }

        // Listen for local refresh requests
        LocalBroadcast.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("DO-REFRESH"));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A reused instance gets new extras here instead of through onCreate; hideWindow is not
        // checked on this path.
        ConfigManager.getInstance().readIntentExtras(this, intent);
    }

    /**
     * Does nothing while mBound is false.
     */
    public final void refreshSession() {
        if (mBound) {
            // Fails fast when the service reference is missing
            mService.getClass();
            GetscreenSession activeSession = GetscreenJNI.getActiveSession();
            mViewModel.activeSession.h(activeSession);
            z_2 liveData = mViewModel.sessions;
            mService.getClass();
            liveData.h(MainService.getSessions());
        }
    }
}

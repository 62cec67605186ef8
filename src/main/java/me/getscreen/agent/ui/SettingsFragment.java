/*
 * Builds the settings screen. The permission checkboxes mirror StatusViewModel fields through
 * observers and report clicks through their own listeners, while ConfigManager restriction fields
 * decide which controls start disabled. The autostart and battery rows take their state from
 * stored settings and system checks, and their hint rows are toggled through setRowVisibility. A
 * one-second Timer runs while the view exists. onResume rewrites controlEnabled whenever the
 * activity is bound. Restriction checks run once per view creation, and later lockSettings changes
 * reach every control through one observer.
 */
package me.getscreen.agent.ui;

import androidx.lifecycle.ViewModelProvider;

import app.agent.config.ConfigManager;
import app.agent.config.StatusViewModel;
import app.agent.config.MainActivityHolder;
import app.agent.config.AgentUtils;
import app.agent.config.DelayedUiTask;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.screens.DispatchObserver;

import app.screens.LogSharingClickListener;
import app.screens.SettingsStateObserver;
import app.screens.NameTextWatcher;
import app.screens.CheckBoxStateObserver;
import app.screens.SessionOrCheckObserver;
import app.screens.SettingsCheckBoxListener;
import app.screens.BootToggleListener;
import app.screens.SettingsActionListener;

import java.util.Timer;

import me.getscreen.agent.BuildConfig;
import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.InputService;
import me.getscreen.agent.MainActivity;
import me.getscreen.agent.MainService;
import me.getscreen.agent.OnBootReceiver;
import me.getscreen.agent.R;
import me.getscreen.agent.input.InputManager;

public class SettingsFragment extends Fragment {
    /**
     * One watcher instance is kept for the fragment and attached to the device name field each
     * time a view is built.
     */
    public final NameTextWatcher textWatcher = new NameTextWatcher(this);
    public StatusViewModel viewModel;
    public Timer refreshTimer;
    /**
     * This single listener is attached to every hint row passed through setRowVisibility.
     */
    public final SettingsActionListener hintClickListener = new SettingsActionListener(this, 3);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment_inner, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        FragmentActivity activity = this.requireActivity();
        this.viewModel = new ViewModelProvider(activity).get(StatusViewModel.class);

        CheckBox allowControlCheckbox = (CheckBox)view.findViewById(R.id.allow_control);
        // When both conditions hold, the control checkbox is forced unchecked and disabled, and
        // its hint text is replaced. Otherwise the box follows controlEnabled and gets a click
        // listener.
        if (!AgentUtils.isPreNougat() && Build.VERSION.SDK_INT < 24) {
            allowControlCheckbox.setChecked(false);
            allowControlCheckbox.setEnabled(false);
            TextView accessibilityHint = (TextView)view.findViewById(R.id.accessibility_hint);
            if (accessibilityHint != null) accessibilityHint.setText(R.string.accessibility_unsupported);
        } else {
            this.viewModel.controlEnabled.observe(this.getViewLifecycleOwner(), new SessionOrCheckObserver(this, allowControlCheckbox, 1));
            allowControlCheckbox.setOnClickListener(new SettingsCheckBoxListener(this, allowControlCheckbox, 1));
            // Evaluated once at view creation, from the controlEnabled value current at that
            // moment.
            allowControlCheckbox.setEnabled(this.isPolicyEnabled());
        }

        CheckBox allowConfigCheckbox = (CheckBox)view.findViewById(R.id.allow_config);
        this.viewModel.oneTime.observe(this.getViewLifecycleOwner(), new CheckBoxStateObserver(allowConfigCheckbox, 0));
        allowConfigCheckbox.setOnClickListener(new SettingsCheckBoxListener(this, allowConfigCheckbox, 2));

        CheckBox allowFilesCheckbox = (CheckBox)view.findViewById(R.id.allow_file_transfer);
        this.viewModel.fileDownload.observe(this.getViewLifecycleOwner(), new CheckBoxStateObserver(allowFilesCheckbox, 1));
        allowFilesCheckbox.setOnClickListener(new SettingsCheckBoxListener(this, allowFilesCheckbox, 3));

        {
            ConfigManager cfg = ConfigManager.getInstance();
            // Any non-null restrictedFileTransfer value disables the box, whether it is true or
            // false.
            allowFilesCheckbox.setEnabled(!(cfg.restrictedFileTransfer != null));
        }


        CheckBox allowSessionConfirmationCheckbox = (CheckBox)view.findViewById(R.id.allow_session_confirmation);
        this.viewModel.confirmation.observe(this.getViewLifecycleOwner(), new CheckBoxStateObserver(allowSessionConfirmationCheckbox, 2));
        allowSessionConfirmationCheckbox.setOnClickListener(new SettingsCheckBoxListener(this, allowSessionConfirmationCheckbox, 0));

        {
            ConfigManager cfg = ConfigManager.getInstance();
            // Any non-null restrictedConfirmation value locks the box, whatever its value.
            allowSessionConfirmationCheckbox.setEnabled(!(cfg.restrictedConfirmation != null));
        }

        CheckBox autoStartCheckbox = (CheckBox)view.findViewById(R.id.start_on_boot);
        autoStartCheckbox.setOnClickListener(new BootToggleListener(this, autoStartCheckbox, view));
        // getView() already returns the new view at this point, so the forced sync sets the box
        // from the stored boot setting and updates the autostart hint row.
        syncAutoStartCheckbox(true);

        {
            ConfigManager cfg = ConfigManager.getInstance();
            autoStartCheckbox.setEnabled(!(cfg.restrictedAutoStart != null));
        }

        CheckBox ignoreBatteryCheckbox = (CheckBox) view.findViewById(R.id.ignore_battery);
        // Hidden before API 23 and on TV devices
        boolean hideBatteryOption = true;
        // The battery option is shown from API 23 onward unless the device reports a television or
        // leanback feature. If no PackageManager is available, it is also shown. For example, an
        // API 28 phone without those features is not hidden.
        if (Build.VERSION.SDK_INT >= 23) {
            Context context = getContext();
            PackageManager pm = context != null ? context.getPackageManager() : null;
            if (pm == null || !(pm.hasSystemFeature("android.hardware.type.television")
                    || pm.hasSystemFeature("android.software.leanback"))) {
                hideBatteryOption = false;
            }
        }
        if (hideBatteryOption) {
            // The whole inverted row is hidden, not only the checkbox.
            View rowInverted = view.findViewById(R.id.ignore_battery_inverted);
            if (rowInverted != null) rowInverted.setVisibility(View.GONE);
        } else {
            ignoreBatteryCheckbox.setChecked(AgentUtils.isIgnoringBatteryOptimizations(getActivity()));
            ignoreBatteryCheckbox.setOnClickListener(new SettingsActionListener(this, 0));
            // The hint appears only while the app already ignores battery optimizations and
            // setRowVisibility also allows it.
            setRowVisibility(view, R.id.hint_for_ignore_battery, ignoreBatteryCheckbox.isChecked());
        }

        EditText deviceName = view.findViewById(R.id.device_name);
        this.viewModel.deviceName.observe(getViewLifecycleOwner(), new DispatchObserver(4, deviceName));
        {
            ConfigManager cfg = ConfigManager.getInstance();
            // Unlike the checkboxes, this field is locked only by a non-empty
            // restrictedDeviceName. An empty string leaves the field editable.
            deviceName.setEnabled(!(cfg.restrictedDeviceName != null && !cfg.restrictedDeviceName.isEmpty()));
        }
        deviceName.addTextChangedListener(this.textWatcher);

        view.findViewById(R.id.generate_device_name).setOnClickListener(new SettingsActionListener(this, 1));

        Button deviceServer = view.findViewById(R.id.server_url);
        deviceServer.setOnClickListener(new SettingsActionListener(this, 2));
        {
            ConfigManager cfg = ConfigManager.getInstance();
            // The server button is locked only by a non-empty restrictedServer value. Null or
            // empty leaves it enabled.
            deviceServer.setEnabled(!(cfg.restrictedServer != null && !cfg.restrictedServer.isEmpty()));
        }

        View label = view.findViewById(R.id.app_version_label);
        if (label != null) {
            // A long press, not a tap, on the version label triggers the log-sharing listener.
            label.setOnLongClickListener(new LogSharingClickListener(this));
        }

        TextView version = view.findViewById(R.id.app_version);
        if (version != null) {
            // On this path the text includes the InputManager state. It reads "n/a" when the
            // activity is not bound or when the state is 0. A state of 3 is shown as 3.
            if (AgentUtils.isPreNougat()) {
                int state = 0;
                MainActivityHolder holder = (MainActivityHolder) getActivity();
                MainActivity mainActivity;
                if (holder != null && (mainActivity = (MainActivity) holder).bound) {
                    MainService mainService = mainActivity.service;
                    // This throws NullPointerException if the bound activity has no service,
                    // before the state is read.
                    mainService.getClass();
                    InputManager inputManager = InputManager.getInstance();
                    state = inputManager.getState();
                }
                version.setText(String.format(getResources().getString(R.string.app_version_full1), BuildConfig.VERSION_NAME, state != 0 ? state : "n/a"));
            } else {
                version.setText(String.format(getResources().getString(R.string.app_version_full2), BuildConfig.VERSION_NAME));
            }
        }

        // Created only when no timer exists. onDestroyView() cancels and clears it, so each new view gets a
        // fresh timer. The first run is immediate, then every second, on the Timer's own
        // background thread rather than the main thread.
        if (this.refreshTimer == null) {
            this.refreshTimer = new java.util.Timer();
            this.refreshTimer.schedule(new DelayedUiTask(this, 5), 0L, 1000L);
        }

        // Every control built above is passed to one observer. It is registered last, after each
        // control received its restriction-based enabled state.
        this.viewModel.lockSettings.observe(this.getViewLifecycleOwner(), new SettingsStateObserver(this, autoStartCheckbox, allowControlCheckbox, allowConfigCheckbox, allowFilesCheckbox, allowSessionConfirmationCheckbox, deviceName, deviceServer, ignoreBatteryCheckbox));
    }

    /**
     * Without a restrictedControl policy, the box is always enabled. With one, it is enabled only
     * when the policy is true and control is not currently allowed. controlEnabled must hold a
     * non-null value, because it is unboxed.
     */
    public final boolean isPolicyEnabled() {
        if (ConfigManager.getInstance().restrictedControl != null) {
            Boolean restrictedControl = ConfigManager.getInstance().restrictedControl;
            // With a restrictedControl of true and controlEnabled false, the result is true. If
            // controlEnabled is true or the policy is false, the result is false.
            return restrictedControl != null && !(Boolean) this.viewModel.controlEnabled.getValue() && restrictedControl.booleanValue();
        }
        return true;
    }

    @Override
    public final void onResume() {
        // controlEnabled is recomputed on every resume, but only while the activity is bound.
        // setValue runs here on the main thread, as LiveData requires.
        super.onResume();
        MainActivityHolder holder = (MainActivityHolder) getActivity();
        if (holder != null) {
            MainActivity mainActivity = (MainActivity) holder;
            if (mainActivity.bound) {
                StatusViewModel activityModel = mainActivity.viewModel;
                // Control is allowed only while the input service runs and the session is not view-only
                boolean allowed = InputService.isRunning() && !GetscreenJNI.isOnlyView();
                activityModel.controlEnabled.setValue(allowed);
            }
        }
    }

    @Override
    public final void onDestroyView() {
        // Cancelling stops further scheduled runs once the view is gone. The field is cleared
        // because a cancelled Timer cannot be rescheduled.
        super.onDestroyView();
        Timer timer = this.refreshTimer;
        if (timer != null) {
            timer.cancel();
            this.refreshTimer = null;
        }
    }

    /**
     * Shows the hint row only when requested and AgentUtils reports the autostart settings as available.
     */
    public final void setRowVisibility(View rootView, int rowId, boolean visible) {
        TextView row = rootView.findViewById(rowId);
        if (visible && AgentUtils.openAutostartSettings(null, false)) {
            row.setVisibility(View.VISIBLE);
        } else {
            row.setVisibility(View.GONE);
        }
        // The listener is attached even when the row is hidden, so it is already in place if a
        // later call shows the row.
        row.setOnClickListener(hintClickListener);
    }

    /**
     * Syncs the autostart checkbox with the stored boot setting.
     *
     * @param forceSync if true the checkbox is always updated;
     *                  otherwise only when the stored value differs.
     */
    public final void syncAutoStartCheckbox(boolean forceSync) {
        View root = this.getView();
        // Returns without any change when no view exists, for example after onDestroyView.
        if (root == null) return;
        CheckBox cb = (CheckBox) root.findViewById(R.id.start_on_boot);
        Context ctx = getContext();
        boolean boot = OnBootReceiver.isAutoStartEnabled(ctx);
        // With forceSync false, a stored value of true and an unchecked box cause an update. A box
        // that already matches leaves both the box and the hint row untouched.
        if (forceSync || boot != cb.isChecked()) {
            cb.setChecked(boot);
            setRowVisibility(root, R.id.hint_for_autostart, cb.isChecked());
        }
    }
}

/*
 * Collects settings from three sources and writes them into GetscreenJNI: Android managed app
 * restrictions, a properties file on external storage, and extras of an intent. loadRestrictions
 * fills the restricted* fields from managed restrictions, or from the first readable config file
 * when there are none. readIntentExtras fills the intent* fields, and applyPendingSettings writes
 * whichever set wins and then sends a local "DO-REFRESH" broadcast. init reads a default server
 * from manifest meta-data, can register the two ConfigReceiver instances, and loads restrictions.
 * One shared instance from getInstance holds this state for the receivers and callers.
 */
package app.agent.config;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;

import compat.CompatUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.OnBootReceiver;

public final class ConfigManager {
    /**
     * Kind 0 receiver: reloads restrictions when the system reports that this app's managed
     * restrictions changed. It is registered only when init is called with registerReceivers true.
     */
    public final IntentFilter restrictionsFilter = new IntentFilter("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED");
    public final ConfigReceiver restrictionsReceiver = new ConfigReceiver(0);
    /**
     * Kind 1 receiver: hands the extras of this custom action to readIntentExtras, so settings can
     * be pushed while the app runs.
     */
    public final IntentFilter updateFilter = new IntentFilter("me.getscreen.agent.action.UPDATE_CONFIG");
    public final ConfigReceiver updateReceiver = new ConfigReceiver(1);
    /**
     * Path of the config file that supplied the current values, or null when managed restrictions
     * were used or no file loaded. applyPendingSettings treats a non-null value as a source that
     * outranks intents.
     */
    public String configPath;
    /**
     * Candidate config file paths as Strings, tried in order. The list is filled on the first file
     * lookup and reused after that.
     */
    public final ArrayList configPaths = new ArrayList();
    /**
     * Last-modified time of the file at configPath, taken when that file loaded; it is left
     * unchanged when no file loads.
     */
    public long configTimestamp;
    public String restrictedServer;
    public String restrictedLogin;
    public String restrictedDeviceName;
    /**
     * Boxed Booleans, so null means unspecified and leaves the agent's current setting alone.
     * Control is stored as the permission to control, and applyPendingSettings inverts it into
     * view-only mode.
     */
    public Boolean restrictedControl;
    public Boolean restrictedFastAccess;
    public Boolean restrictedFileTransfer;
    public Boolean restrictedConfirmation;
    public Boolean restrictedAutoStart;
    public Boolean restrictedAutoStartNoGui;
    /**
     * title and config are both read by loadConfigFile, but config can come only from a file,
     * never from managed restrictions; applyPendingSettings applies config and not title.
     */
    public String title;
    public String config;
    /**
     * readIntentExtras overwrites this only when a Hide key is present in the extras.
     */
    public boolean hideWindow;
    /**
     * Intent values wait here until applyPendingSettings uses or discards them, and each is set
     * back to null afterwards so it takes effect at most once.
     */
    public String intentLogin;
    public String intentServer;
    public Boolean intentAutoStart;
    public String intentConfig;
    /**
     * True only when at least one recognised managed-restriction key was read; values from a
     * config file leave it false.
     */
    public boolean restrictionsApplied;
    public boolean receiversRegistered;
    /**
     * volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    public static volatile ConfigManager instance;

    /**
     * Compares with the current boot auto-start flag first, so repeating the same value neither
     * rewrites the flag nor logs.
     */
    public static void setAutoStart(Context context, boolean enable) {
        if (OnBootReceiver.isAutoStartEnabled(context) != enable) {
            OnBootReceiver.setAutoStartEnabled(context, enable);
            GetscreenJNI.logger(1, "ConfigManager", "set auto start to '" + (enable ? "true" : "false") + "'");
        }
    }

    /**
     * Null means there is nothing to apply; otherwise the whole string goes to parseConfig as is
     * and is written to the log verbatim.
     */
    public static void applyConfig(String config) {
        if (config != null) {
            GetscreenJNI.parseConfig(config);
            GetscreenJNI.logger(1, "ConfigManager", "config '" + config + "' applied");
        }
    }

    /**
     * Skips null and a login equal to the current one, so an unchanged login is not sent again.
     */
    public static void applyLogin(String login) {
        if (login != null && !login.equals(GetscreenJNI.getLogin())) {
            GetscreenJNI.login(login);
            GetscreenJNI.logger(1, "ConfigManager", "login to '" + login + "'");
        }
    }

    /**
     * Skips null and a server equal to the current one, so changeServer runs only on a real
     * change.
     */
    public static void applyServer(String server) {
        if (server != null && !server.equals(GetscreenJNI.getServer())) {
            GetscreenJNI.changeServer(server);
            GetscreenJNI.logger(1, "ConfigManager", "set server to '" + server + "'");
        }
    }

    /**
     * The unsynchronised null test avoids taking the class lock once the instance exists, and the
     * second test inside the lock stops two racing threads from each creating one.
     */
    public static ConfigManager getInstance() {
        if (ConfigManager.instance == null) {
            Class lock = ConfigManager.class;
            synchronized (lock) {
                if (ConfigManager.instance == null) {
                    ConfigManager.instance = new ConfigManager();
                }
            }
        }
        return ConfigManager.instance;
    }

    // managed config or the file fixes the login
    public final boolean isHasLogin() {
        // An empty string counts as no login here, even though applyPendingSettings still passes
        // an empty restrictedLogin to applyLogin.
        return this.restrictedLogin != null && !this.restrictedLogin.isEmpty();
    }

    /**
     * Example: logValue("Control", Boolean.FALSE) logs Control = 'false', and a null value logs
     * Control = unspecified.
     */
    public static void logValue(String name, Object value) {
        if (value != null) {
            GetscreenJNI.logger(1, "ConfigManager", String.format("%s = '%s'", name, value));
        }
        else {
            GetscreenJNI.logger(1, "ConfigManager", name.concat(" = unspecified"));
        }
    }

    /**
     * Uses one of two sources, never both. Restricted values apply when managed restrictions were
     * read or a config file loaded; otherwise the pending intent values apply. Each setter runs
     * only when the new value differs from the current one.
     */
    public final void applyPendingSettings(Context context) {
        // managed restrictions or a config file take precedence over intent values
        if (this.restrictionsApplied || this.configPath != null) {
            if (this.restrictedServer != null) {
                ConfigManager.applyServer(this.restrictedServer);
            }
            if (this.restrictedLogin != null) {
                ConfigManager.applyLogin(this.restrictedLogin);
            }
            // The device name is compared with the current name first, so an unchanged name is
            // neither set nor logged.
            if (this.restrictedDeviceName != null && !this.restrictedDeviceName.equals(GetscreenJNI.getName())) {
                GetscreenJNI.setName(this.restrictedDeviceName);
                GetscreenJNI.logger(1, "ConfigManager", "set device name to '" + this.restrictedDeviceName + "'");
            }
            if (this.restrictedControl != null) {
                // Control true means remote input is allowed, so onlyView is its negation. For
                // example, Control=false gives onlyView=true, and the log line reports control
                // 'false'.
                final boolean onlyView = !this.restrictedControl.booleanValue();
                if (GetscreenJNI.isOnlyView() != onlyView) {
                    GetscreenJNI.setOnlyView(onlyView);
                    GetscreenJNI.logger(1, "ConfigManager", "set control to '" + (onlyView ? "false" : "true") + "'");
                }
            }
            if (this.restrictedFastAccess != null) {
                // Unboxed only after the null check above, and the same holds for the next three
                // Boolean settings.
                final boolean fastAccess = this.restrictedFastAccess;
                if (GetscreenJNI.isOneTime() != fastAccess) {
                    GetscreenJNI.setOneTime(fastAccess);
                    GetscreenJNI.logger(1, "ConfigManager", "set fast access to '" + (fastAccess ? "true" : "false") + "'");
                }
            }
            if (this.restrictedFileTransfer != null) {
                final boolean b = this.restrictedFileTransfer;
                if (GetscreenJNI.isFileDownload() != b) {
                    GetscreenJNI.setFileDownload(b);
                    GetscreenJNI.logger(1, "ConfigManager", "set file transfer to '" + (b ? "true" : "false") + "'");
                }
            }
            if (this.restrictedConfirmation != null) {
                final boolean confirmation = this.restrictedConfirmation;
                if (GetscreenJNI.isConfirmation() != confirmation) {
                    GetscreenJNI.setConfirmation(confirmation);
                    GetscreenJNI.logger(1, "ConfigManager", "set confirmation to '" + (confirmation ? "true" : "false") + "'");
                }
            }
            // restrictedAutoStartNoGui and title are not applied in this method.
            if (this.restrictedAutoStart != null) {
                ConfigManager.setAutoStart(context, this.restrictedAutoStart);
            }
            // The file's Config string is applied after the individual settings above.
            if (this.config != null) {
                ConfigManager.applyConfig(this.config);
            }
            // Intent values are discarded rather than kept, so they cannot take effect on a later
            // call even if the restrictions or the file are gone by then.
            if (this.intentServer != null || this.intentLogin != null || this.intentConfig != null || this.intentAutoStart != null) {
                GetscreenJNI.logger(1, "ConfigManager", "configuration from intent is not allowed");
                this.intentServer = null;
                this.intentLogin = null;
                this.intentConfig = null;
                this.intentAutoStart = null;
            }
        }
        else {
            // Each intent value is cleared after use, so a later call does not apply it again.
            if (this.intentServer != null) {
                ConfigManager.applyServer(this.intentServer);
                this.intentServer = null;
            }
            if (this.intentLogin != null) {
                ConfigManager.applyLogin(this.intentLogin);
                this.intentLogin = null;
            }
            if (this.intentConfig != null) {
                ConfigManager.applyConfig(this.intentConfig);
                this.intentConfig = null;
            }
            if (this.intentAutoStart != null) {
                ConfigManager.setAutoStart(context, this.intentAutoStart);
                this.intentAutoStart = null;
            }
        }
        // Sent from both branches even when nothing changed, so receivers can re-read the state;
        // it is skipped when there is no context.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("DO-REFRESH"));
        }
    }

    /**
     * Keys match regardless of case, and Register is an alias for Login. A missing or non-boolean
     * Hide or AutoStart value reads as false through getBoolean's default.
     */
    public final void readIntentExtras(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        final BaseBundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        for (final String s : extras.keySet()) {
            if (s.compareToIgnoreCase("Hide") == 0) {
                this.hideWindow = extras.getBoolean(s, false);
            }
            else if (s.compareToIgnoreCase("Server") == 0) {
                this.intentServer = extras.getString(s);
            }
            else if (s.compareToIgnoreCase("Config") == 0) {
                this.intentConfig = extras.getString(s);
            }
            else if (s.compareToIgnoreCase("Login") == 0 || s.compareToIgnoreCase("Register") == 0) {
                this.intentLogin = extras.getString(s);
            }
            else {
                // Any key other than the handled names is ignored.
                if (s.compareToIgnoreCase("AutoStart") != 0) {
                    continue;
                }
                this.intentAutoStart = extras.getBoolean(s, false);
            }
        }
        this.logIntentValues();
        // Values apply at once only when the status is 4 or higher. Below that they stay in the
        // intent fields until applyPendingSettings is next called.
        if (GetscreenJNI.getStatus() >= 4) {
            this.applyPendingSettings(context);
        }
    }

    public final void logPendingValues() {
        ConfigManager.logValue("Server", this.restrictedServer);
        ConfigManager.logValue("Login", this.restrictedLogin);
        ConfigManager.logValue("DeviceName", this.restrictedDeviceName);
        ConfigManager.logValue("Control", this.restrictedControl);
        ConfigManager.logValue("FastAccess", this.restrictedFastAccess);
        ConfigManager.logValue("FileTransfer", this.restrictedFileTransfer);
        ConfigManager.logValue("Confirmation", this.restrictedConfirmation);
        ConfigManager.logValue("AutoStart", this.restrictedAutoStart);
        ConfigManager.logValue("AutoStartNoGUI", this.restrictedAutoStartNoGui);
        ConfigManager.logValue("title", this.title);
        ConfigManager.logValue("Config", this.config);
    }

    /**
     * Unlike logPendingValues, only values that are set are logged. Hide is logged only when true,
     * so its text always reads 'true'.
     */
    public final void logIntentValues() {
        if (this.hideWindow) {
            GetscreenJNI.logger(1, "ConfigManager", "Intent: Hide = '" + (this.hideWindow ? "true" : "false") + "'");
        }
        if (this.intentServer != null) {
            GetscreenJNI.logger(1, "ConfigManager", "Intent: Server = '" + this.intentServer + "'");
        }
        if (this.intentLogin != null) {
            GetscreenJNI.logger(1, "ConfigManager", "Intent: Login = '" + this.intentLogin + "'");
        }
        if (this.intentConfig != null) {
            GetscreenJNI.logger(1, "ConfigManager", "Intent: Config = '" + this.intentConfig + "'");
        }
        if (this.intentAutoStart != null) {
            GetscreenJNI.logger(1, "ConfigManager", "Intent: AutoStart = '" + (this.intentAutoStart ? "true" : "false") + "'");
        }
    }

    /**
     * Resets restrictionsApplied and every restricted field before reading, so a key removed from
     * managed restrictions reverts to unspecified instead of keeping its old value.
     */
    public final void loadRestrictions(Context context) {
        this.restrictionsApplied = false;
        this.clearPendingValues();
        boolean found = false;
        if (context != null) {
            // A null manager or a null bundle leaves found false, which sends control to the file
            // fallback.
            RestrictionsManager restrictionsManager = (RestrictionsManager)context.getSystemService("restrictions");
            if (restrictionsManager != null) {
                final BaseBundle applicationRestrictions = restrictionsManager.getApplicationRestrictions();
                if (applicationRestrictions != null) {
                    // Aliases are Login/email, DeviceName/name, FastAccess/fast_access,
                    // FileTransfer/file_transfer, AutoStart/auto_start and
                    // AutoStartNoGUI/auto_start_no_gui. If two aliases of one setting are both
                    // present, whichever the key set yields last wins.
                    for (final String s : applicationRestrictions.keySet()) {
                        if (s.compareToIgnoreCase("Server") == 0) {
                            this.restrictedServer = applicationRestrictions.getString(s);
                            this.restrictionsApplied = true;
                        }
                        else if (s.compareToIgnoreCase("Login") == 0 || s.compareToIgnoreCase("email") == 0) {
                            this.restrictedLogin = applicationRestrictions.getString(s);
                            this.restrictionsApplied = true;
                        }
                        else if (s.compareToIgnoreCase("DeviceName") == 0 || s.compareToIgnoreCase("name") == 0) {
                            this.restrictedDeviceName = applicationRestrictions.getString(s);
                            this.restrictionsApplied = true;
                        }
                        else if (s.compareToIgnoreCase("Control") == 0) {
                            this.restrictedControl = applicationRestrictions.getBoolean(s);
                            this.restrictionsApplied = true;
                        }
                        else if (s.compareToIgnoreCase("FastAccess") == 0 || s.compareToIgnoreCase("fast_access") == 0) {
                            this.restrictedFastAccess = applicationRestrictions.getBoolean(s);
                            this.restrictionsApplied = true;
                        }
                        else if (s.compareToIgnoreCase("FileTransfer") == 0 || s.compareToIgnoreCase("file_transfer") == 0) {
                            this.restrictedFileTransfer = applicationRestrictions.getBoolean(s);
                            this.restrictionsApplied = true;
                        }
                        else if (s.compareToIgnoreCase("Confirmation") == 0) {
                            this.restrictedConfirmation = applicationRestrictions.getBoolean(s);
                            this.restrictionsApplied = true;
                        }
                        else if (s.compareToIgnoreCase("disable_confirmation") == 0) {
                            // Inverted: disable_confirmation=true stores confirmation false. If
                            // Confirmation is also present, the key read later wins.
                            this.restrictedConfirmation = !applicationRestrictions.getBoolean(s);
                            this.restrictionsApplied = true;
                        }
                        else if (s.compareToIgnoreCase("AutoStart") != 0 && s.compareToIgnoreCase("auto_start") != 0) {
                            if (s.compareToIgnoreCase("AutoStartNoGUI") != 0 && s.compareToIgnoreCase("auto_start_no_gui") != 0) {
                                if (s.compareToIgnoreCase("title") != 0) {
                                    continue;
                                }
                                this.title = applicationRestrictions.getString(s);
                                this.restrictionsApplied = true;
                            }
                            else {
                                this.restrictedAutoStartNoGui = applicationRestrictions.getBoolean(s);
                                this.restrictionsApplied = true;
                            }
                        }
                        else {
                            this.restrictedAutoStart = applicationRestrictions.getBoolean(s);
                            this.restrictionsApplied = true;
                        }
                    }
                    // A bundle holding only unknown keys leaves found false, which also triggers
                    // the file fallback.
                    found = this.restrictionsApplied;
                }
            }
        }
        // without managed restrictions, fall back to the first readable config file
        if (!found) {
            this.restrictionsApplied = false;
            // Cleared before the search, so configPath names a file only if one of the candidates
            // loads in this call.
            this.configPath = null;
            this.clearPendingValues();
            try {
                // Built once. The shared path under the external storage root goes first and the
                // app-specific external files directory second, so the shared file wins when both
                // exist.
                if (this.configPaths.isEmpty()) {
                    final String storagePath = Environment.getExternalStorageDirectory().getPath();
                    final String[] sharedConfigName = new String[1];
                    sharedConfigName[0] = "Getscreen/config.properties";
                    final String sharedConfigPath = storagePath + File.separatorChar + sharedConfigName[0];
                    this.configPaths.add(sharedConfigPath);
                    // Any exception here, for example from a null context or a null files
                    // directory, is caught below and leaves configPath null.
                    final String filesPath = context.getExternalFilesDir((String)null).getPath();
                    final String[] appConfigName = new String[1];
                    appConfigName[0] = "config.properties";
                    final String appConfigPath = filesPath + File.separatorChar + appConfigName[0];
                    this.configPaths.add(appConfigPath);
                }
                // The first candidate that loadConfigFile accepts wins, and later files are not
                // read.
                for (final Object next : this.configPaths) {
                    final String candidate = (String) next;
                    final File file = new File(candidate);
                    if (this.loadConfigFile(file)) {
                        this.configPath = candidate;
                        this.configTimestamp = file.lastModified();
                        break;
                    }
                }
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns false for a missing path, a directory, or an unreadable file (only the last case is
     * logged). Returns true for any file that parses as Java properties, even one with no
     * recognised keys.
     */
    public final boolean loadConfigFile(File file) {
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        if (!file.canRead()) {
            GetscreenJNI.logger(1, "ConfigManager", "file '" + file.getPath() + "' is exist, but can't be read");
            return false;
        }
        try {
            final Properties properties = new Properties();
            // The whole file is parsed before any field changes, so a read or parse failure
            // returns false and leaves the restricted fields as they were.
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
            // Uses the same key aliases as managed restrictions, plus Config, which only a file
            // can supply.
            for (final Object next : properties.keySet()) {
                final String key = next.toString();
                if (key.compareToIgnoreCase("Server") == 0) {
                    this.restrictedServer = properties.getProperty(key);
                }
                else if (key.compareToIgnoreCase("Login") == 0 || key.compareToIgnoreCase("email") == 0) {
                    this.restrictedLogin = properties.getProperty(key);
                }
                else if (key.compareToIgnoreCase("DeviceName") == 0 || key.compareToIgnoreCase("name") == 0) {
                    this.restrictedDeviceName = properties.getProperty(key);
                }
                else if (key.compareToIgnoreCase("Control") == 0) {
                    // Boolean.valueOf gives true only for "true" in any letter case. For example,
                    // Control=yes or Control=1 gives false, not unspecified.
                    this.restrictedControl = Boolean.valueOf(properties.getProperty(key));
                }
                else if (key.compareToIgnoreCase("FastAccess") == 0 || key.compareToIgnoreCase("fast_access") == 0) {
                    this.restrictedFastAccess = Boolean.valueOf(properties.getProperty(key));
                }
                else if (key.compareToIgnoreCase("FileTransfer") == 0 || key.compareToIgnoreCase("file_transfer") == 0) {
                    this.restrictedFileTransfer = Boolean.valueOf(properties.getProperty(key));
                }
                else if (key.compareToIgnoreCase("Confirmation") == 0) {
                    this.restrictedConfirmation = Boolean.valueOf(properties.getProperty(key));
                }
                else if (key.compareToIgnoreCase("disable_confirmation") == 0) {
                    // disable_confirmation=true stores confirmation false.
                    this.restrictedConfirmation = !Boolean.parseBoolean(properties.getProperty(key));
                }
                else if (key.compareToIgnoreCase("AutoStart") == 0 || key.compareToIgnoreCase("auto_start") == 0) {
                    this.restrictedAutoStart = Boolean.parseBoolean(properties.getProperty(key));
                }
                else if (key.compareToIgnoreCase("title") == 0) {
                    this.title = properties.getProperty(key);
                }
                else if (key.compareToIgnoreCase("AutoStartNoGUI") == 0 || key.compareToIgnoreCase("auto_start_no_gui") == 0) {
                    this.restrictedAutoStartNoGui = Boolean.parseBoolean(properties.getProperty(key));
                }
                else {
                    if (key.compareToIgnoreCase("Config") != 0) {
                        continue;
                    }
                    this.config = properties.getProperty(key);
                }
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * configPath, restrictionsApplied and the intent fields are left untouched; loadRestrictions
     * resets the first two itself.
     */
    public final void clearPendingValues() {
        this.restrictedServer = null;
        this.restrictedLogin = null;
        this.restrictedDeviceName = null;
        this.restrictedControl = null;
        this.restrictedFastAccess = null;
        this.restrictedFileTransfer = null;
        this.restrictedConfirmation = null;
        this.restrictedAutoStart = null;
        this.restrictedAutoStartNoGui = null;
        this.title = null;
        this.config = null;
    }

    /**
     * The manifest Server value is only a default: initServer is called again with
     * restrictedServer after loadRestrictions, which overrides it.
     */
    public final void init(Context context, boolean registerReceivers) {
        try {
            final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                final BaseBundle metaData = applicationInfo.metaData;
                if (metaData != null) {
                    // Stops at the first key equal to Server ignoring case, whether or not its
                    // value is usable; a null or empty value skips initServer.
                    for (final String key : metaData.keySet()) {
                        if (key.compareToIgnoreCase("Server") == 0) {
                            final String server = metaData.getString(key);
                            if (server == null || server.isEmpty()) {
                                break;
                            }
                            GetscreenJNI.initServer(server);
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        // receiversRegistered becomes true only when both registrations return normally; any
        // exception is swallowed.
        if (context != null && registerReceivers) {
            try {
                CompatUtils.registerReceiver(context, this.restrictionsReceiver, this.restrictionsFilter);
                CompatUtils.registerReceiver(context, this.updateReceiver, this.updateFilter);
                this.receiversRegistered = true;
            }
            catch (Exception ignored) {}
        }
        // Loads managed restrictions or the config file into the fields without applying them.
        // Only the server is pushed here; the other values wait for applyPendingSettings.
        this.loadRestrictions(context);
        if (this.restrictedServer != null) {
            GetscreenJNI.initServer(this.restrictedServer);
        }
    }
}

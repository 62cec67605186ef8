/*
 * Gathers device settings (server, login, device name, control, fast access, file transfer,
 * confirmation and a raw config string) from three sources and pushes them through GetscreenJNI.
 * One shared instance reads managed app restrictions first and falls back to a properties file
 * only when no recognized restriction key is present. Intent extras are held separately and used
 * only when neither of those sources is active. Reloading only refreshes the fields; apply must be
 * called afterwards to push them and broadcast a local DO-REFRESH, and start must be paired with
 * stop.
 */
package me.getscreen.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class ConfigManager {
	public static final String INTENT_EXTRA_HIDE = "HIDE";
	private static final String INTENT_EXTRA_SERVER = "Server";
	private static final String INTENT_EXTRA_LOGIN = "Login";
	private static final String INTENT_EXTRA_LOGIN_ALT = "Register";
	private static final String INTENT_EXTRA_CONFIG = "Config";

	private static final String CONFIG_SERVER = "Server";
	private static final String CONFIG_LOGIN = "Login";
	private static final String CONFIG_LOGIN_ALT = "email";
	private static final String CONFIG_DEVICE_NAME = "DeviceName";
	private static final String CONFIG_DEVICE_NAME_ALT = "name";
	private static final String CONFIG_CONTROL = "Control";
	private static final String CONFIG_FAST_ACCESS = "FastAccess";
	private static final String CONFIG_FAST_ACCESS_ALT = "fast_access";
	private static final String CONFIG_FILE_TRANSFER = "FileTransfer";
	private static final String CONFIG_FILE_TRANSFER_ALT = "file_transfer";
	private static final String CONFIG_CONFIRMATION = "Confirmation";
	private static final String CONFIG_CONFIRMATION_DISABLE_ALT = "disable_confirmation";
	private static final String CONFIG_CONFIG = "Config";

	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly
	 * constructed instance.
	 */
	private volatile static ConfigManager mInstance = null;

	/**
	 * Set by parseIntent whenever a HIDE extra is present, whatever its value; nothing here resets
	 * it to false.
	 */
	private boolean mIntentHidden;
	/**
	 * Pending intent values; apply uses each once and then sets it back to null.
	 */
	private String mIntentServer;
	private String mIntentLogin;
	private String mIntentConfig;

	/**
	 * True only when reloadAppConfig matched at least one recognized restriction key, so a bundle
	 * holding only unknown keys still falls back to the file.
	 */
	private boolean mAppConfig;
	private String mServer;
	private String mLogin;
	private String mDeviceName;
	/**
	 * These are tri-state: null means the key was absent, and apply then leaves that setting
	 * untouched.
	 */
	private Boolean mControl;
	private Boolean mFastAccess;
	private Boolean mFileTransfer;
	private Boolean mConfirmation;
	private String mConfigCommand;
	/**
	 * Path of the properties file that was loaded; isFileConfig treats any non-null value as an
	 * active file source.
	 */
	private String mPath;

	private final IntentFilter mRestrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
	/**
	 * Only refreshes the fields on a restrictions change; the new values take effect at the next
	 * apply call.
	 */
	private final BroadcastReceiver mRestrictionsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConfigManager.getInstance().reloadConfig(context);
		}
	};

	public static ConfigManager getInstance() {
		if (mInstance == null) {
			synchronized (ConfigManager.class) {
				if (mInstance == null) {
					mInstance = new ConfigManager();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Managed restrictions take precedence; the file is searched only when reloadAppConfig reports
	 * that no recognized key was found.
	 */
	public void reloadConfig(Context context) {
		if (!reloadAppConfig(context)) {
		    reloadFileConfig(context);
		}
	}

	/**
	 * The receiver is registered before the first reload so that later restriction changes also
	 * trigger reloads; initServer runs only when some source supplied a server.
	 */
	public void start(Context context) {
		if (context != null) {
			context.registerReceiver(mRestrictionsReceiver, mRestrictionsFilter);
		}
		reloadConfig(context);
		if (mServer != null) {
			GetscreenJNI.initServer(mServer);
		}
	}

	/**
	 * Should only follow a start that registered with a context, because unregistering a receiver
	 * that was never registered throws IllegalArgumentException.
	 */
	public void stop(Context context) {
		if (context != null) {
			context.unregisterReceiver(mRestrictionsReceiver);
		}
	}

	private void printSettings(String param, Object value) {
		if (value != null) {
			GetscreenJNI.logger(1, "ConfigManager", String.format("%s = '%s'", param, value.toString()));
		} else {
			GetscreenJNI.logger(1, "ConfigManager", String.format("%s = unspecified", param));
		}
	}

	/**
	 * When an external source is active, every stored setting is logged, with unset ones shown as
	 * unspecified; otherwise only the intent values still pending are logged.
	 */
	public void printSettings() {
		if (isAppConfig() || isFileConfig()) {
			if (isAppConfig()) {
			    GetscreenJNI.logger(1, "ConfigManager", "AppConfig is used");
			}
			if (isFileConfig()) {
			    GetscreenJNI.logger(1, "ConfigManager", String.format("loaded from '%s'", mPath));
			}
			printSettings(CONFIG_SERVER, mServer);
			printSettings(CONFIG_LOGIN, mLogin);
			printSettings(CONFIG_DEVICE_NAME, mDeviceName);
			printSettings(CONFIG_CONTROL, mControl);
			printSettings(CONFIG_FAST_ACCESS, mFastAccess);
			printSettings(CONFIG_FILE_TRANSFER, mFileTransfer);
			printSettings(CONFIG_CONFIRMATION, mConfirmation);
			printSettings(CONFIG_CONFIG, mConfigCommand);
		} else {
			GetscreenJNI.logger(1, "ConfigManager", "external config is not used");
		    if (mIntentServer != null) {
				GetscreenJNI.logger(1, "ConfigManager", String.format("Intent: %s = '%s'", CONFIG_SERVER, mIntentServer));
		    }
		    if (mIntentLogin != null) {
				GetscreenJNI.logger(1, "ConfigManager", String.format("Intent: %s = '%s'", CONFIG_LOGIN, mIntentLogin));
		    }
		    if (mIntentConfig != null) {
				GetscreenJNI.logger(1, "ConfigManager", String.format("Intent: %s = '%s'", CONFIG_CONFIG, mIntentConfig));
			}
		}
	}

	/**
	 * Stored settings are pushed again on every call, while intent values are used only when
	 * neither restrictions nor a file are active.
	 */
	public void apply(Context context) {
		if (isAppConfig() || isFileConfig()) {
			if (mServer     != null) applyServer(mServer);
			if (mLogin      != null) applyLogin(mLogin);
			if (mDeviceName != null) applyName(mDeviceName);
			// Control is the inverse of only-view: Control=true leads to applyOnlyView(false).
			if (mControl    != null) applyOnlyView(!mControl);
			if (mFastAccess != null) applyFastAccess(mFastAccess);
			if (mFileTransfer != null) applyFileTransfer(mFileTransfer);
			if (mConfirmation != null) applyConfirmation(mConfirmation);
			if (mConfigCommand != null) applyConfig(mConfigCommand);
		} else {
			// intent values are applied once and then discarded
			if (mIntentServer != null) {
				applyServer(mIntentServer);
				mIntentServer = null;
			}
			if (mIntentLogin != null) {
				applyLogin(mIntentLogin);
				mIntentLogin = null;
			}
			if (mIntentConfig != null) {
				applyConfig(mIntentConfig);
				mIntentConfig = null;
			}
		}
		// A null context still applies the settings but sends no refresh broadcast.
		if (context != null) {
			Intent intent = new Intent("DO-REFRESH");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	public boolean isHidden() {
		return mIntentHidden;
	}

	public Boolean isControl() {
		return mControl;
	}

	private boolean isAppConfig() {
		return mAppConfig;
	}

	private boolean isFileConfig() {
		return mPath != null;
	}

	/**
	 * An empty string counts as no server, just as null does; the login and device-name checks
	 * below follow the same rule.
	 */
	public boolean isHasServer() {
	    return (mServer != null) && !mServer.equals("");
    }

	public boolean isHasLogin() {
		return (mLogin != null) && !mLogin.equals("");
	}

    public boolean isHasDeviceName() {
		return (mDeviceName != null) && !mDeviceName.equals("");
	}

    public boolean isHasControl() {
        return mControl != null;
    }

    public boolean isHasFastAccess() {
		return mFastAccess != null;
    }

    public boolean isHasFileTransfer() {
		return mFileTransfer != null;
    }

    public boolean isHasConfirmation() {
		return mConfirmation != null;
    }

	private void applyServer(String server) {
		if (server == null) return;
		// Skips the change when the value already matches, so repeated apply calls do not restart
		// the server change; the other setters below follow the same pattern.
		if (server.equals(GetscreenJNI.getServer())) return;
		GetscreenJNI.changeServer(server);
		GetscreenJNI.logger(1, "ConfigManager", String.format("set server to '%s'", server));
	}

	private void applyLogin(String login) {
		if (login == null) return;
		if (login.equals(GetscreenJNI.getLogin())) return;
		GetscreenJNI.login(login);
		GetscreenJNI.logger(1, "ConfigManager", String.format("login to '%s'", login));
	}

	private void applyName(String name) {
		if (name == null) return;
		if (name.equals(GetscreenJNI.getName())) return;
		GetscreenJNI.setName(name);
		GetscreenJNI.logger(1, "ConfigManager", String.format("set device name to '%s'", name));
	}

	private void applyOnlyView(boolean value) {
		if (GetscreenJNI.isOnlyView() == value) return;
		GetscreenJNI.setOnlyView(value);
		// The log reports the control value, which is the inverse of the only-view flag that was
		// set.
		GetscreenJNI.logger(1, "ConfigManager", String.format("set control to '%s'", value ? "false" : "true"));
	}

	private void applyFastAccess(boolean value) {
		if (GetscreenJNI.isOneTime() == value) return;
		GetscreenJNI.setOneTime(value);
		GetscreenJNI.logger(1, "ConfigManager", String.format("set fast access to '%s'", value ? "true" : "false"));
	}

	private void applyFileTransfer(boolean value) {
		if (GetscreenJNI.isFileDownload() == value) return;
		GetscreenJNI.setFileDownload(value);
		GetscreenJNI.logger(1, "ConfigManager", String.format("set file transfer to '%s'", value ? "true" : "false"));
	}

	private void applyConfirmation(boolean value) {
		if (GetscreenJNI.isConfirmation() == value) return;
		GetscreenJNI.setConfirmation(value);
		GetscreenJNI.logger(1, "ConfigManager", String.format("set confirmation to '%s'", value ? "true" : "false"));
	}

	/**
	 * Unlike the other setters there is no comparison, so each apply call parses the config string
	 * again.
	 */
	private void applyConfig(String config) {
	    if (config == null) return;
	    GetscreenJNI.parseConfig(config);
	    GetscreenJNI.logger(1, "ConfigManager", String.format("config '%s' applied", config));
	}

	/**
	 * All fields are cleared first, so values from an earlier load do not survive a reload.
	 */
	private boolean reloadAppConfig(Context context) {
		mAppConfig = false;
		mServer    = null;
		mLogin     = null;
		mDeviceName = null;;
		mControl    = null;
		mFastAccess = null;
		mFileTransfer = null;
		mConfirmation = null;
		mConfigCommand = null;
		// Returning false here sends reloadConfig on to the file lookup.
		if (context == null) return false;
		RestrictionsManager manager = (RestrictionsManager)context.getSystemService(Context.RESTRICTIONS_SERVICE);
		if (manager == null) return false;
		Bundle settings = manager.getApplicationRestrictions();
		if (settings == null) return false;
		// Keys match case-insensitively and some settings accept an alternate key; when two keys
		// map to the same field, the one iterated last wins. The Config key is not read from
		// restrictions.
		for (String key : settings.keySet()) {
		    if (key.compareToIgnoreCase(CONFIG_SERVER) == 0) {
		        mServer = settings.getString(key);
		        mAppConfig = true;
		    } else if (key.compareToIgnoreCase(CONFIG_LOGIN) == 0
		            || key.compareToIgnoreCase(CONFIG_LOGIN_ALT) == 0) {
				mLogin = settings.getString(key);
		        mAppConfig = true;
			} else if (key.compareToIgnoreCase(CONFIG_DEVICE_NAME) == 0
					|| key.compareToIgnoreCase(CONFIG_DEVICE_NAME_ALT) == 0) {
		        mDeviceName = settings.getString(key);
                mAppConfig = true;
			} else if (key.compareToIgnoreCase(CONFIG_CONTROL) == 0) {
		        // Bundle.getBoolean yields false when the value is missing or is not a boolean.
		        mControl = settings.getBoolean(key);
                mAppConfig = true;
                } else if (key.compareToIgnoreCase(CONFIG_FAST_ACCESS) == 0
		            || key.compareToIgnoreCase(CONFIG_FAST_ACCESS_ALT) == 0) {
		        mFastAccess = settings.getBoolean(key);
                mAppConfig = true;
			} else if (key.compareToIgnoreCase(CONFIG_FILE_TRANSFER) == 0
		            || key.compareToIgnoreCase(CONFIG_FILE_TRANSFER_ALT) == 0) {
                mFileTransfer = settings.getBoolean(key);
                mAppConfig = true;
			} else if (key.compareToIgnoreCase(CONFIG_CONFIRMATION) == 0) {
                mConfirmation = settings.getBoolean(key);
                mAppConfig = true;
            } else if (key.compareToIgnoreCase(CONFIG_CONFIRMATION_DISABLE_ALT) == 0) {
                // disable_confirmation is inverted: a value of true stores confirmation as false.
                mConfirmation = !settings.getBoolean(key);
                mAppConfig = true;
            }
		}
		return mAppConfig;
	}

	/**
	 * Extras are recorded first; they are applied at once only when GetscreenJNI.getStatus()
	 * reports 4 or more, and otherwise wait for a later apply call.
	 */
	public void parseIntent(Context context, Intent intent) {
		if (intent == null) return;
		Bundle bundle = intent.getExtras();
		if (bundle == null) return;
		for (String key : bundle.keySet()) {
			if (key.compareToIgnoreCase(INTENT_EXTRA_HIDE) == 0) {
				mIntentHidden = true;
			} else if (key.compareToIgnoreCase(INTENT_EXTRA_SERVER) == 0) {
				mIntentServer = bundle.getString(key);
			} else if (key.compareToIgnoreCase(INTENT_EXTRA_LOGIN) == 0
					|| key.compareToIgnoreCase(INTENT_EXTRA_LOGIN_ALT) == 0) {
				mIntentLogin = bundle.getString(key);
			} else if (key.compareToIgnoreCase(INTENT_EXTRA_CONFIG) == 0) {
				mIntentConfig = bundle.getString(key);
			}
		}
		if (GetscreenJNI.getStatus() >= 4) {
			apply(context);
		}
	}

	/**
	 * This clears the same fields again, including mAppConfig and mPath, so a file load never
	 * mixes with restriction values.
	 */
	private void reloadFileConfig(Context context) {
		mAppConfig = false;
		mPath      = null;
		mServer    = null;
		mLogin     = null;
		mDeviceName = null;;
		mControl    = null;
		mFastAccess = null;
		mFileTransfer = null;
		mConfirmation = null;
		mConfigCommand = null;
		// Any exception, such as a missing storage directory, ends the lookup silently and leaves
		// the fields null. The first file that loads successfully stops the search.
		try {
			// shared storage first, then the app's own external files directory
			String path = Environment.getExternalStorageDirectory().getPath();
			if (reloadFileConfig(new File(path, "Getscreen/config.properties"))) return;
			path = context.getExternalFilesDir(null).getPath();
			reloadFileConfig(new File(path, "config.properties"));
		} catch (Exception __) {}
	}

	private boolean reloadFileConfig(File file) {
		if (file == null) return false;
		Log.d("ConfigManager", String.format("lookup for '%s'", file.getPath()));
		// A missing path or a directory returns false so that the caller tries the next location.
		if (!file.exists() || !file.isFile()) return false;
		try {
			Properties settings = new Properties();
			try (FileInputStream in = new FileInputStream(file)) {
				settings.load(in);
			}
			// Property names match case-insensitively, as with restrictions; if aliases collide,
			// the last one iterated wins.
			for (Object key : settings.keySet()) {
				String name = key.toString();
				if (name.compareToIgnoreCase(CONFIG_SERVER) == 0) {
		            mServer = settings.getProperty(name);
				} else if (name.compareToIgnoreCase(CONFIG_LOGIN) == 0
						|| name.compareToIgnoreCase(CONFIG_LOGIN_ALT) == 0) {
		            mLogin = settings.getProperty(name);
				} else if (name.compareToIgnoreCase(CONFIG_DEVICE_NAME) == 0
						|| name.compareToIgnoreCase(CONFIG_DEVICE_NAME_ALT) == 0) {
					mDeviceName = settings.getProperty(name);
				} else if (name.compareToIgnoreCase(CONFIG_CONTROL) == 0) {
		            // Boolean.valueOf is true only for "true" in any letter case; for example
		            // "yes" or "1" yield false.
		            mControl = Boolean.valueOf(settings.getProperty(name));
				} else if (name.compareToIgnoreCase(CONFIG_FAST_ACCESS) == 0
						|| name.compareToIgnoreCase(CONFIG_FAST_ACCESS_ALT) == 0) {
		            mFastAccess = Boolean.valueOf(settings.getProperty(name));
				} else if (name.compareToIgnoreCase(CONFIG_FILE_TRANSFER) == 0
						|| name.compareToIgnoreCase(CONFIG_FILE_TRANSFER_ALT) == 0) {
		            mFileTransfer = Boolean.valueOf(settings.getProperty(name));
				} else if (name.compareToIgnoreCase(CONFIG_CONFIRMATION) == 0) {
		            mConfirmation = Boolean.valueOf(settings.getProperty(name));
				} else if (name.compareToIgnoreCase(CONFIG_CONFIRMATION_DISABLE_ALT) == 0) {
		            // Inverted as with restrictions: disable_confirmation=true stores confirmation
		            // as false.
		            mConfirmation = !Boolean.parseBoolean(settings.getProperty(name));
				} else if (name.compareToIgnoreCase(CONFIG_CONFIG) == 0) {
		        	mConfigCommand = settings.getProperty(name);
				}
			}
			// mPath is set only after the whole file has parsed. An empty file still counts as
			// loaded, so apply then pushes no stored values and also skips any pending intent
			// values.
			mPath = file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			// The failure is reported as false, so the caller goes on to the next location and
			// mPath stays null.
			return false;
		}
		return true;
	}
}

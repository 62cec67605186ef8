/*
 * Dispatches posted work by an integer kind, casting target to the object that kind expects, often
 * a DelayedUiTask whose own target holds the activity, service or fragment. Kind 3 drains queued
 * native events into the activity's StatusViewModel, kind 4 reloads a changed config file, kind 7
 * checks an add-on over a Binder transaction, and kind 8 downloads a package list and marks
 * matching app entries blocked. Other kinds close an activity, count down a confirmation timeout,
 * or refresh session and settings views. MutableLiveData.setValue must run on the main thread, so
 * kinds that set values have to be run there.
 */
package app.task;




import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;



import me.getscreen.agent.GetscreenEvent;
import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.InputService;
import me.getscreen.agent.MainActivity;
import me.getscreen.agent.MainService;
import me.getscreen.agent.R;
import me.getscreen.agent.clipboard.ClipboardActivity;
import me.getscreen.agent.request.ConfirmRequestActivity;
import me.getscreen.agent.ui.SessionsFragment;
import me.getscreen.agent.ui.SettingsFragment;








import addon.AddonProxy;


import input.InputManagerPlugin;

import app.agent.config.AgentUtils;
import app.agent.config.ConfigManager;
import app.agent.config.DelayedUiTask;
import app.agent.config.MainActivityHolder;
import app.agent.config.StatusViewModel;

import app.finance.AppEntry;
import app.finance.FinancialAppMonitor;

import app.screens.TimerFragment;


/**
 * Runs one of several posted actions; {@code kind} selects the action and {@code target} is the object it works on.
 */
public final class TaskRunnable implements Runnable {
	/**
	 * Selects the case in run; a kind with no case makes run do nothing.
	 */
	public final int kind;

	/**
	 * Its required runtime type depends on kind; a mismatch throws ClassCastException when run
	 * casts it.
	 */
	public final Object target;

	public TaskRunnable(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void run() {
		// Stays null unless kind 8 reads a complete list, and that null check decides whether any
		// app entry changes.
		List list = null;
		switch (kind) {
		case 3:
			// Each pass takes one native event; when none is left, connectivity is refreshed once
			// and the loop ends, so one run empties the whole queue.
			while (true) {
				DelayedUiTask task = (DelayedUiTask)target;

				((MainActivity)task.target).service.getClass();
				GetscreenEvent event = GetscreenJNI.getEvent();
				MainActivity activity = (MainActivity)task.target;

				if (event == null) {
					activity.viewModel.updateConnectivity(activity.service);
					break;
				}

				StatusViewModel viewModel = activity.viewModel;
				MainService service = activity.service;

				viewModel.getClass();
				// The event type selects which LiveData field is refreshed; some types carry their
				// data in value, others are read back through native getters.
				int type = event.type;
				MutableLiveData sessions = viewModel.sessions;

				// Type 1 also refreshes the session list along with the URL.
				if (type == 1) {
					service.getClass();
					String url = GetscreenJNI.getUrl();
					viewModel.url.setValue(url);
					sessions.setValue(MainService.getSessions());
				}
				else if (type == 2) {
					service.getClass();
					String code = GetscreenJNI.getCode();
					viewModel.code.setValue(code);
				}
				else {
					int value = event.value;

					if (type == 3) {
						// Splits value into its high and low 16 bits, so 0x00030005 becomes the
						// pair (3, 5).
						Pair pair = new Pair<>(value >> 16 & 0xffff, value & 0xffff);
						viewModel.pendingRequest.setValue(pair);
					}
					else if (type == 4) {
						service.getClass();
						String name = GetscreenJNI.getName();
						viewModel.deviceName.setValue(name);
					}
					else {
						MutableLiveData activeSession = viewModel.activeSession;

						if (type == 7) {
							// Type 7 carries a status; only status 5 loads an active session, and
							// any other status clears it.
							Integer status = value;
							viewModel.status.setValue(status);
							if (value != 5) {
								activeSession.setValue(null);
							}
							else {
								service.getClass();
								activeSession.setValue(GetscreenJNI.getActiveSession());
							}
						}
						else if (type == 8) {
							service.getClass();
							sessions.setValue(MainService.getSessions());
						}
						else {
							MutableLiveData fileDownload = viewModel.fileDownload;

							if (type == 18) {
								fileDownload.setValue(Boolean.TRUE);
							}
							else if (type == 19) {
								fileDownload.setValue(Boolean.FALSE);
							}
							else {
								MutableLiveData serverReachable = viewModel.serverReachable;

								if (type == 29) {
									service.getClass();
									String login = GetscreenJNI.getLogin();
									viewModel.login.setValue(login);
									serverReachable.setValue(Boolean.FALSE);
								}
								else if (type == 30) {
									serverReachable.setValue(Boolean.TRUE);
								}
								else if (type == 33) {
									service.getClass();
									String domain = GetscreenJNI.getDomain();
									viewModel.domain.setValue(domain);
								}
								else if (type == 52) {
									service.getClass();
									Boolean locked = GetscreenJNI.isLockSettings();
									viewModel.lockSettings.setValue(locked);
								}
								else if (type == 57) {
									service.getClass();
									activeSession.setValue(GetscreenJNI.getActiveSession());
								}
								else if (type == 45) {
									service.getClass();
									String deviceId = GetscreenJNI.getDeviceId();
									viewModel.deviceId.setValue(deviceId);
								}
								else if (type != 46) {
									MutableLiveData controlEnabled = viewModel.controlEnabled;
									MutableLiveData oneTime = viewModel.oneTime;

									switch (type) {
									case 10:
										controlEnabled.setValue(Boolean.FALSE);
										break;
									case 11:
										service.getClass();
										// Type 11 reads the current input-service state instead of
										// assuming control is on.
										controlEnabled.setValue(InputService.isEnabled());
										break;
									case 12:
										oneTime.setValue(Boolean.TRUE);
										break;
									case 13:
										oneTime.setValue(Boolean.FALSE);
										break;
									}
								}
								else {
									service.getClass();
									String contactLink = GetscreenJNI.getContactLink();
									viewModel.contactLink.setValue(contactLink);
								}
							}
						}
					}
				}
			}
			break;
		case 4:
			MainService service = (MainService)((DelayedUiTask)target).target;
			MainService current = MainService.instance;

			service.getClass();
			// Reloading happens only at status 4 or above, when restrictions are not applied and a
			// config path with a positive timestamp was recorded.
			if (GetscreenJNI.getStatus() >= 4) {
				ConfigManager config = ConfigManager.getInstance();
				if (!config.restrictionsApplied && !(config.configPath == null || config.configTimestamp <= 0L)) {
					try {
						File file = new File(config.configPath);
						// An unchanged modification time means this file was already loaded, so
						// nothing is reapplied.
						if (file.lastModified() == config.configTimestamp){
							break;
						}
						// The timestamp is stored before parsing, so a file that fails to load is
						// not retried until it changes again.
						config.configTimestamp = file.lastModified();
						// Old pending values are cleared so that only values from this file can be
						// applied.
						config.clearPendingValues();
						if (!config.loadConfigFile(file)) {
							break;
						}
						config.logPendingValues();
					} catch (Exception exception) {
						// Any exception while reading skips applying settings.
						break;
					}
					ConfigManager.getInstance().applyPendingSettings(service);
				}
			}
			break;
		case 5:
			// Unlike kind 4, pending settings are applied here without any status or file check.
			ConfigManager.getInstance().applyPendingSettings((MainService)target);
			break;
		case 6:
			((ClipboardActivity)target).finish();
			break;
		case 7:
			InputManagerPlugin plugin = (InputManagerPlugin)target;
			boolean result;

			try {
				AddonProxy proxy = (AddonProxy)plugin.addon;
				proxy.getClass();
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					// Sends transaction code 2 with the interface token; a nonzero int in the
					// reply means the add-on reports it is working.
					data.writeInterfaceToken("me.getscreen.addon.IAddonInterface");
					proxy.binder.transact(2, data, reply, 0);
					// readException rethrows an exception raised on the remote side, which reaches
					// the catch and counts as not working.
					reply.readException();
					result = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				if (result) {
					// The log line is written only when the state changes, so repeated checks do
					// not repeat it.
					if (!plugin.addonWorking) {
						GetscreenJNI.logger(1, "InputManagerPlugin", "addon is working");
						plugin.addonWorking = true;
					}
					break;
				}
			} catch (Exception exception) {}
			if (plugin.addonWorking) {
				plugin.addonWorking = false;
				GetscreenJNI.logger(1, "InputManagerPlugin", "addon is not working");
			}
			break;
		case 8:
			FinancialAppMonitor monitor = (FinancialAppMonitor)target;
			monitor.getClass();
			ArrayList fetchedList = new ArrayList();

			fetched: {
				// Lines are trimmed; blank lines and lines starting with '#' are skipped, and
				// every other line is taken as a package name.
				try (InputStream stream = new URL("https://lists.example/agent/android/blacklist.txt").openStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
					String line;

					while (true) {
						line = reader.readLine();
						if (line == null) break;
						line = line.trim();
						if (line.isEmpty()) continue;
						// A line starting with '<' means markup came back instead of the list; the result is discarded.
						if (line.charAt(0) == '<') {
							break fetched;
						}
						if (!(line.charAt(0) == '#')) {
							fetchedList.add(line);
						}
					}
				} catch (Exception exception) {
					// A failed download is discarded like markup, so no app entries change.
					GetscreenJNI.logger(0, "Protector", "failed to fetch list from server");
					break fetched;
				}
				// Reached only when the whole stream was read without markup or error.
				list = fetchedList;
			}
			if (list != null) {
				// Under the monitor's lock, every blocked entry is first unblocked and then each
				// listed package is blocked again, so entries missing from the new list end up
				// unblocked.
				synchronized (monitor) {
					Iterator appIterator = monitor.apps.iterator();
					while (appIterator.hasNext()) {
						AppEntry app = (AppEntry)appIterator.next();
						if (app.blocked) {
							app.blocked = false;
							app.changed = true;
						}
					}
					Iterator packageIterator = list.iterator();
					while (packageIterator.hasNext()) {
						String packageName = (String)packageIterator.next();
						// Packages that isFinancialApp accepts are never blocked by this list.
						if (FinancialAppMonitor.isFinancialApp(packageName)) {
							continue;
						}
						AppEntry app = new AppEntry(packageName);
						// indexOf matches through AppEntry.equals; on a miss the new entry is
						// appended and marked both added and blocked.
						int index = monitor.apps.indexOf(app);
						if (index >= 0) {
							AppEntry existing = (AppEntry)monitor.apps.get(index);
							if (!existing.blocked) {
								existing.blocked = true;
								existing.changed = true;
							}
						} else {
							monitor.apps.add(app);
							app.added = true;
							if (!app.blocked) {
								app.blocked = true;
								app.changed = true;
							}
						}
					}
					// syncApps runs while the lock is still held, after all flags have been set.
					monitor.syncApps();
				}
			}
			break;
		case 13:
			ConfirmRequestActivity confirmActivity = (ConfirmRequestActivity)((DelayedUiTask)target).target;
			// Each run takes one step off the countdown: a timeout of 10 becomes 9 and is
			// formatted into originalButtonText on the cancel button, and at zero the request is
			// answered with result 4.
			confirmActivity.timeout--;
			if (confirmActivity.timeout == 0) {
				ConfirmRequestActivity.sendConfirmResult(confirmActivity, 4);
			}
			else {
				Button cancel = (Button)confirmActivity.findViewById(R.id.button_cancel);
				cancel.setText(String.format(confirmActivity.originalButtonText, confirmActivity.timeout));
			}
			break;
		case 14:
			// getActivity returns null once the fragment is detached, and in that case the refresh
			// is skipped.
			MainActivityHolder timerHolder = (MainActivityHolder)((TimerFragment)((DelayedUiTask)target).target).getActivity();
			if (timerHolder != null) {
				((MainActivity)timerHolder).refreshSession();
			}
			break;
		case 15:
			MainActivityHolder sessionsHolder = (MainActivityHolder)((SessionsFragment)((DelayedUiTask)target).target).getActivity();
			if (sessionsHolder != null) {
				((MainActivity)sessionsHolder).refreshSession();
			}
			break;
		case 16:
			DelayedUiTask settingsTask = (DelayedUiTask)target;
			SettingsFragment settings = (SettingsFragment)settingsTask.target;
			View settingsView = settings.getView();
			// Without a view the checkbox refresh is skipped, but the auto-start checkbox sync
			// below still runs.
			if (settingsView != null) {
				CompoundButton ignoreBatteryBox = (CheckBox)settingsView.findViewById(R.id.ignore_battery);
				ignoreBatteryBox.setChecked(AgentUtils.isIgnoringBatteryOptimizations(settings.getActivity()));
				// The hint row's visibility is set from the checkbox state just written, so both
				// always match.
				settings.setRowVisibility(settingsView, R.id.hint_for_ignore_battery, ignoreBatteryBox.isChecked());
			}
			((SettingsFragment)settingsTask.target).syncAutoStartCheckbox(false);
			break;
		}
	}
}

package app.task;

import compat.ViewCompatState;

import scroll.ScrollRunnable;
import scroll.ScrollState;

import query.SqlQuery;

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
import androidx.fragment.app.N_2;
import androidx.fragment.app.p_2;
import androidx.fragment.app.t_2;
import androidx.lifecycle.z_2;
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

import scrollbar.AnimatedIcon;

import room.InvalidationObserver;
import room.InvalidationTracker;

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

import widget.MenuPresenter;
import widget.TintedView;

import collection.EntryIterator;

import db.DbConnection;
import db.SupportDatabase;
import db.TaskCallback;

import util.TableUtils;

import sets.EmptySetHolder;

import drag.DragHelper;

import ids.IdSet;

import addon.AddonProxy;

import io.CursorUtils;

import input.InputManagerPlugin;

import app.agent.config.AgentUtils;
import app.agent.config.ConfigManager;
import app.agent.config.DelayedUiTask;
import app.agent.config.MainActivityHolder;
import app.agent.config.StatusViewModel;

import app.finance.AppEntry;
import app.finance.FinancialAppMonitor;

import app.screens.TimerFragment;

import drawable.ToggleDrawable;

/**
 * Runs one of several posted actions; {@code kind} selects the action and {@code target} is the object it works on.
 */
public final class TaskRunnable implements Runnable {
	public final int kind;

	public final Object target;

	public TaskRunnable(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	/**
	 * The pending value is swapped for z_2.k under a's lock, and h is called after the lock is
	 * released.
	 */
	private final void dispatchPendingValue() {
		Object pending;
		synchronized (((z_2)target).a) {
			pending = ((z_2)target).f;
			((z_2)target).f = z_2.k;
		}
		((z_2)target).h(pending);
	}

	/**
	 * The read lock is held only while reading invalidated ids; observers are notified after it is
	 * released. Errors are logged and produce an empty set, which notifies no one.
	 */
	private final void runInvalidationCheck() {
		Lock lock = ((InvalidationTracker)target).a.h.readLock();
		lock.lock();

		Set set;
		computed: {
			try {
				if (!((InvalidationTracker)target).a()) {

					return;
				}
				// Only the run that switches the flag from true to false does the work; concurrent
				// runs return.
				if (!((InvalidationTracker)target).f.compareAndSet(true, false)) {

					return;
				}
				if (!((SupportDatabase)((InvalidationTracker)target).a.g()).getWritableDatabase().inTransaction()) {
					DbConnection connection = ((SupportDatabase)((InvalidationTracker)target).a.g()).getWritableDatabase();

					connection.beginTransaction();
					try {
						set = readInvalidatedTableIds();
						connection.setTransactionSuccessful();
					} finally {
						connection.endTransaction();
					}
					break computed;
				}
			} catch (IllegalStateException exception) {
				Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", exception);
				set = EmptySetHolder.instance;
				break computed;
			} catch (SQLiteException exception) {
				Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", exception);
				set = EmptySetHolder.instance;
				break computed;
			} finally {
				lock.unlock();
				((InvalidationTracker)target).getClass();
			}
			// Reached when the writable database is already in a transaction: nothing is read and
			// no observer is notified.
			return;
		}

		if (!set.isEmpty()) {
			InvalidationTracker tracker = (InvalidationTracker)target;

			// Holding j's lock keeps the observer map unchanged while it is iterated.
			synchronized (tracker.j) {
				Iterator iterator = tracker.j.iterator();
				while (true) {
					EntryIterator entries = (EntryIterator)iterator;
					if (!entries.hasNext()) break;
					((InvalidationObserver)((Map.Entry)entries.next()).getValue()).notifyInvalidated(set);
				}
			}
		}
	}

	/**
	 * Collects column 0 of every row marked invalidated. The cursor is closed on both the normal
	 * and the failing path, and a failure is rethrown.
	 */
	public IdSet readInvalidatedTableIds() {
		InvalidationTracker tracker = (InvalidationTracker)target;

		IdSet set = new IdSet();
		Cursor cursor = tracker.a.l(new SqlQuery("SELECT * FROM room_table_modification_log WHERE invalidated = 1;"), null);
		try {
			while (cursor.moveToNext()) {
				set.add(cursor.getInt(0));
			}
		} catch (Throwable throwable) {
			try {
				throw throwable;
			} finally {
				CursorUtils.closeFinally(cursor, throwable);
			}
		}
		CursorUtils.closeFinally(cursor, null);
		TableUtils.build(set);
		// The callback runs only when at least one id was read; a null h then throws.
		if (!set.backing.isEmpty()) {
			if (((InvalidationTracker)target).h == null) {
				throw new IllegalStateException("Required value was null.");
			}
			TaskCallback callback = ((InvalidationTracker)target).h;
			if (callback == null) {
				throw new IllegalArgumentException("Required value was null.");
			}
			callback.execute();
		}
		return set;
	}

	@Override
	public final void run() {
		List list = null;
		switch (kind) {
		case 0:
			BottomSheetSettleTask settleTask = (BottomSheetSettleTask)target;

			// Cleared first so that this task can be posted again from within settle.
			settleTask.posted = false;
			BottomSheetBehavior behavior = (BottomSheetBehavior)settleTask.sheet;
			DragHelper dragHelper = behavior.M_3;
			if (dragHelper != null && dragHelper.continueSettling()) {
				settleTask.settle(settleTask.targetState);
			}
			else if (behavior.L == 2) {
				behavior.C(settleTask.targetState);
			}
			break;
		case 1:
			ScrollRunnable runnable = (ScrollRunnable)target;
			if (runnable.animating) {
				boolean restart = runnable.needsReset;
				ScrollState state = runnable.scroller;
				if (restart) {
					runnable.needsReset = false;
					long now = AnimationUtils.currentAnimationTimeMillis();
					state.startTime = now;
					// A stop time of -1 keeps the stop check below from firing until a stop time
					// is set.
					state.stopTime = -1L;
					state.lastTime = now;
					state.stopValue = 0.5f;
				}
				// Stops when a stop time is set and the ramp-down has fully elapsed, or when
				// shouldAnimate reports false.
				if (state.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > state.stopTime + state.rampDownDuration || !runnable.shouldAnimate()) {
					runnable.animating = false;
				}
				else {
					boolean cancelTouch = runnable.needsCancel;
					View view = runnable.target;
					if (cancelTouch) {
						runnable.needsCancel = false;
						long uptime, eventTime;
						uptime = eventTime = SystemClock.uptimeMillis();
						// Action 3 is a cancel event; it makes the view drop the touch gesture it
						// was tracking.
						MotionEvent event = MotionEvent.obtain(uptime, eventTime, 3, 0.0f, 0.0f, 0);
						view.onTouchEvent(event);
						event.recycle();
					}
					if (state.lastTime == 0L) {
						throw new RuntimeException("Cannot compute scroll delta before calling start()");
					}
					long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
					float fraction = state.getValueAt(currentAnimationTimeMillis);
					long delta = currentAnimationTimeMillis - state.lastTime;
					state.lastTime = currentAnimationTimeMillis;
					// The factor fraction*4 - 4*fraction*fraction equals 4f(1-f), which peaks at 1
					// when fraction is 0.5. For example, with a 16 ms delta, fraction 0.5 and
					// targetVelocity 2, the distance is 32, and the int cast truncates toward
					// zero.
					int distance = (int)(delta * (fraction * 4f + -4f * fraction * fraction) * state.targetVelocity);
					runnable.listView.scrollListBy(distance);
	                WeakHashMap viewTags = ViewCompatState.viewMap;
					// Re-posts itself each animation frame until animating is cleared.
					view.postOnAnimation(this);
				}
			}
			break;
		case 2:
			((DragHelper)target).setDragState(0);
			break;
		case 3:
			// Drains all queued native events; once none remain, connectivity is updated a single
			// time.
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
				int type = event.type;
				z_2 sessions = viewModel.sessions;

				if (type == 1) {
					service.getClass();
					String url = GetscreenJNI.getUrl();
					viewModel.url.h(url);
					sessions.h(MainService.getSessions());
				}
				else if (type == 2) {
					service.getClass();
					String code = GetscreenJNI.getCode();
					viewModel.code.h(code);
				}
				else {
					int value = event.value;

					if (type == 3) {
						// Unpacks two 16-bit halves, high then low; for example, value 0x00020005
						// becomes the pair (2, 5).
						Pair pair = new Pair<>(value >> 16 & 0xffff, value & 0xffff);
						viewModel.pendingRequest.h(pair);
					}
					else if (type == 4) {
						service.getClass();
						String name = GetscreenJNI.getName();
						viewModel.deviceName.h(name);
					}
					else {
						z_2 activeSession = viewModel.activeSession;

						if (type == 7) {
							Integer boxed = value;
							viewModel.status.h(boxed);
							// The active session is cleared for every status except 5.
							if (value != 5) {
								activeSession.h(null);
							}
							else {
								service.getClass();
								activeSession.h(GetscreenJNI.getActiveSession());
							}
						}
						else if (type == 8) {
							service.getClass();
							sessions.h(MainService.getSessions());
						}
						else {
							z_2 fileDownload = viewModel.fileDownload;

							if (type == 18) {
								fileDownload.h(Boolean.TRUE);
							}
							else if (type == 19) {
								fileDownload.h(Boolean.FALSE);
							}
							else {
								z_2 serverReachable = viewModel.serverReachable;

								if (type == 29) {
									service.getClass();
									String login = GetscreenJNI.getLogin();
									viewModel.login.h(login);
									serverReachable.h(Boolean.FALSE);
								}
								else if (type == 30) {
									serverReachable.h(Boolean.TRUE);
								}
								else if (type == 33) {
									service.getClass();
									String domain = GetscreenJNI.getDomain();
									viewModel.domain.h(domain);
								}
								else if (type == 52) {
									service.getClass();
									Boolean locked = GetscreenJNI.isLockSettings();
									viewModel.lockSettings.h(locked);
								}
								else if (type == 57) {
									service.getClass();
									activeSession.h(GetscreenJNI.getActiveSession());
								}
								else if (type == 45) {
									service.getClass();
									String deviceId = GetscreenJNI.getDeviceId();
									viewModel.deviceId.h(deviceId);
								}
								else if (type != 46) {
									z_2 controlEnabled = viewModel.controlEnabled;
									z_2 oneTime = viewModel.oneTime;

									// Other event types are ignored.
									switch (type) {
									case 10:
										controlEnabled.h(Boolean.FALSE);
										break;
									case 11:
										service.getClass();
										controlEnabled.h(InputService.isEnabled());
										break;
									case 12:
										oneTime.h(Boolean.TRUE);
										break;
									case 13:
										oneTime.h(Boolean.FALSE);
										break;
									}
								}
								else {
									service.getClass();
									String contactLink = GetscreenJNI.getContactLink();
									viewModel.contactLink.h(contactLink);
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
			// The config file is checked only when the native status is at least 4.
			if (GetscreenJNI.getStatus() >= 4) {
				ConfigManager config = ConfigManager.getInstance();
				// Does nothing when restrictions are already applied, when there is no config
				// path, or when the stored timestamp is zero or negative.
				if (!config.restrictionsApplied && !(config.configPath == null || config.configTimestamp <= 0L)) {
					try {
						File file = new File(config.configPath);
						if (file.lastModified() == config.configTimestamp){
							break;
						}
						// The timestamp is saved before loading, so a file that fails to load is
						// not retried until it is modified again.
						config.configTimestamp = file.lastModified();
						// Clears values left from an earlier attempt so that only this file's
						// values can be applied.
						config.clearPendingValues();
						if (!config.loadConfigFile(file)) {
							break;
						}
						config.logPendingValues();
					} catch (Exception exception) {
						break;
					}
					// Reached only after a successful load; a failed load or any exception leaves
					// the settings unapplied.
					ConfigManager.getInstance().applyPendingSettings(service);
				}
			}
			break;
		case 5:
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
					data.writeInterfaceToken("me.getscreen.addon.IAddonInterface");
					// A nonzero reply means the addon is working. An exception or a zero reply
					// counts as not working.
					proxy.binder.transact(2, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				if (result) {
					// Logs only when the state changes.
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
				try {
					InputStream stream = new URL("https://lists.example/agent/android/blacklist.txt").openStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
					String line;

					while (true) {
						line = reader.readLine();
						if (line == null) break;
						line = line.trim();
						if (line.isEmpty()) continue;
						// A line starting with '<' means markup came back instead of the list; the result is discarded.
						if (line.charAt(0) == '<') {
							// Skips the assignment below, so list stays null and no app entries
							// change.
							break fetched;
						}
						if (!(line.charAt(0) == '#')) {
							fetchedList.add(line);
						}
					}
				} catch (Exception exception) {
					// Lines read before the failure are still used. An empty list clears every
					// blocked flag below.
					GetscreenJNI.logger(0, "Protector", "failed to fetch list from server");
				}
				list = fetchedList;
			}
			if (list != null) {
				synchronized (monitor) {
					// Every entry is first unblocked, then only the listed packages are blocked
					// again, so packages missing from the list become unblocked.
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
						// Packages that isFinancialApp accepts are never blocked by the list.
						if (FinancialAppMonitor.isFinancialApp(packageName)) {
							continue;
						}
						AppEntry app = new AppEntry(packageName);
						// indexOf matches by AppEntry.equals. A package listed twice finds its
						// existing, already blocked entry and changes nothing.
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
					monitor.syncApps();
				}
			}
			break;
		case 9:
			p_2 dismissDialogFragment = (p_2)target;

			dismissDialogFragment.a0.onDismiss(dismissDialogFragment.i0);
			break;
		case 10:
			t_2 fragmentWithView = (t_2)target;

			if (fragmentWithView.J != null) {
				fragmentWithView.g().getClass();
			}
			break;
		case 11:
			((N_2)target).z(true);
			break;
		case 12:
			dispatchPendingValue();
			break;
		case 13:
			ConfirmRequestActivity activity2 = (ConfirmRequestActivity)((DelayedUiTask)target).target;
			// Decrements before the check, so a timeout of 1 sends the result on the first run.
			activity2.timeout--;
			if (activity2.timeout == 0) {
				ConfirmRequestActivity.sendConfirmResult(activity2, 4);
			}
			else {
				Button cancel = (Button)activity2.findViewById(R.id.button_cancel);
				// originalButtonText is a format string that receives the remaining count.
				cancel.setText(String.format(activity2.originalButtonText, activity2.timeout));
			}
			break;
		case 14:
			MainActivityHolder activity3 = (MainActivityHolder)((TimerFragment)((DelayedUiTask)target).target).h();
			if (activity3 != null) {
				((MainActivity)activity3).refreshSession();
			}
			break;
		case 15:
			MainActivityHolder activity4 = (MainActivityHolder)((SessionsFragment)((DelayedUiTask)target).target).h();
			if (activity4 != null) {
				((MainActivity)activity4).refreshSession();
			}
			break;
		case 16:
			DelayedUiTask task2 = (DelayedUiTask)target;
			SettingsFragment settings = (SettingsFragment)task2.target;
			View view2 = settings.G;
			if (view2 != null) {
				CompoundButton button2 = (CheckBox)view2.findViewById(R.id.checkbox_ignore_battery);
				button2.setChecked(AgentUtils.isIgnoringBatteryOptimizations(settings.h()));
				// Row visibility follows the checkbox state that was just set.
				settings.setRowVisibility(view2, R.id.battery_settings_row, button2.isChecked());
			}
			((SettingsFragment)task2.target).syncAutoStartCheckbox(false);
			break;
		case 17:
			ToggleDrawable drawable = (ToggleDrawable)target;
			drawable.animate(true);
			drawable.invalidateSelf();
			break;
		case 18:
			AnimatedIcon icon = (AnimatedIcon)target;
			int state = icon.animationState;
			ValueAnimator animator = icon.animator;
			// State 1 cancels the running animation before reversing; any state other than 1 or 2
			// leaves the icon as it is.
			if (state == 1) {
				animator.cancel();
			}
			else if (state != 2) {
				break;
			}
			icon.animationState = 3;
			// Animates from the current value back to 0 over 500 ms; the cast requires the
			// animator to hold Float values.
			animator.setFloatValues(new float[] {(Float)animator.getAnimatedValue(), 0.0f});
			animator.setDuration(500L);
			animator.start();
			break;
		case 19:
			((StaggeredGridLayoutManager)target).D0();
			break;
		case 20:
			View endIcon = ((TextInputLayout)target).d.h;
			endIcon.performClick();
			// Skips the drawable state transition that the click would otherwise animate.
			endIcon.jumpDrawablesToCurrentState();
			break;
		case 21:
			runInvalidationCheck();
			break;
		case 22:
			TintedView view = (TintedView)target;
			view.pendingHover = null;
			view.drawableStateChanged();
			break;
		case 23:
			SearchView.SearchAutoComplete autoComplete = (SearchView.SearchAutoComplete)target;
			if (autoComplete.g) {
				InputMethodManager inputMethodManager = (InputMethodManager)autoComplete.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(autoComplete, 0);
				// The keyboard is requested once, then the flag is cleared.
				autoComplete.g = false;
			}
			break;
		// Every kind outside 0 to 23 lands here, so the target must be a Toolbar.
		default:
			ActionMenuView menuView = ((Toolbar)target).b;
			if (menuView != null) {
				MenuPresenter presenter = menuView.u;
				if (presenter != null) {
					presenter.showOverflowMenu();
				}
			}
			break;
		}
	}
}

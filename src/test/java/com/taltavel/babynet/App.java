/*
 * Test helpers that drive the app through its screens under Robolectric. Activities opened through
 * next are kept in controllers, which rotate and resume rely on. click, resume and rotate run the
 * main looper afterwards, and await keeps running it while polling for work done on other threads.
 * The login, connect and pair helpers chain, each starting from the screen the previous one
 * returned.
 */
package com.taltavel.babynet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltavel.stubs.AppHost;
import com.taltavel.stubs.MonitorDevice;
import com.taltavel.http.FileFormat;
import com.taltavel.http.HttpPostFiles;
import com.taltavel.tenmonthbaby.fragment.HistoryFragmentServer;
import com.taltavel.tenmonthbaby.fragment.ListenFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Drives the app as its user does, from the launcher activity of the manifest. */
public final class App {

	/** The launcher activity, started as the phone's launcher would, with the stand-ins running. */
	public static Activity start() throws Exception {
		// Forgets activities from an earlier test, so next never pauses one of them.
		controllers.clear();
		Activity launcher = AppHost.launch();
		// The recordings folder must exist before recording copies into it.
		Utils.RecordFile.mkdirs();
		return launcher;
	}

	/** Logs in through the form as anna, due on 2027-03-20; returns the ConnectActivity it opens. */
	public static ConnectActivity login() throws Exception {
		return login(start());
	}

	/** Logs in as anna through the form of the given login activity. */
	public static ConnectActivity login(Activity login) {
		// The uid and name fields get "anna" and "123456".
		type(login, R.id.login_uid_et, "anna");
		type(login, R.id.login_name_et, "123456");
		click(login, R.id.login_next_btn);
		// The login activity finishes as it opens ConnectActivity; await polls for up to 10 s.
		await(login::isFinishing);
		return next(login, ConnectActivity.class);
	}

	/** The address of the monitor that connect() pairs with. */
	public static final String MONITOR = "00:11:22:33:44:55";

	/** Pairs with a bonded monitor; returns MainActivity once its socket is connected. */
	public static MainActivity connect() throws Exception {
		return connect(login());
	}

	/** Pairs the given ConnectActivity with the monitor. */
	public static MainActivity connect(ConnectActivity connect) {
		MainActivity main = pair(connect);
		// The socket appears once the listen tab's BlueService has connected, which may happen on
		// another thread.
		await(() -> socket(main) != null);
		return main;
	}

	/** Presses connect with the monitor paired; returns MainActivity as it opens. */
	public static MainActivity pair(ConnectActivity connect) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MONITOR);
		shadowOf(device).setName("iFM-1");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		// A single bonded device named like a monitor, so the press connects without discovery.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		click(connect, R.id.connect_bluetooth_ib);
		return next(connect, MainActivity.class);
	}

	/** A session recorded earlier at the given time: a copy of the example, named as WaveFile names it. */
	public static String recording(int year, int month, int day, int hour, int minute) throws IOException {
		Calendar at = Calendar.getInstance();
		// set does not touch MILLISECOND, so the name carries the milliseconds of the current
		// time, and two calls with the same arguments usually give different names.
		at.set(year, month, day, hour, minute, 0);
		String name = "10_2_" + at.getTimeInMillis();
		for (String suffix : new String[] { ".wav", ".fhr" }) {
			// Files.copy throws when the target already exists.
			try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("data/example_32_5" + suffix)) {
				Files.copy(in, new File(Utils.RecordFile, name + suffix).toPath());
			}
		}
		return name;
	}

	/** Uploads a local recording as the record screen does. */
	public static String upload(String name) {
		File json = FileFormat.fhrFileCreate(name);
		// The json file is created first and then filled from the .fhr file before both are
		// posted.
		FileFormat.fhrFileFormatConversion(json, new File(Utils.RecordFile, name + ".fhr"));
		return HttpPostFiles.httpPostFiles("anna", json, new File(Utils.RecordFile, name + ".wav"), "iFM-1");
	}

	/** The record tab, once the server's list is merged in. */
	public static GridView history(MainActivity main, String lastOnServer) {
		click(main, R.id.main_record_linear);
		GridView grid = (GridView) main.findViewById(R.id.frag_record_gv);
		// The named recording appears only after the server's list has been merged into the grid.
		await(() -> item(grid, lastOnServer) != null);
		return grid;
	}

	public static HistoryFragmentServer.Item item(GridView grid, String name) {
		int at = position(grid, name);
		// position returns −1 when the name is absent, which yields null.
		return at < 0 ? null : (HistoryFragmentServer.Item) grid.getAdapter().getItem(at);
	}

	public static int position(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((HistoryFragmentServer.Item) grid.getAdapter().getItem(i)).fName.equals(name))
				return i;
		return -1;
	}

	/** Switches the monitor off and lets the listen tab finish with it before the test ends. */
	public static void switchOff(MonitorDevice monitor, MainActivity main) throws Exception {
		monitor.close();
		// Waits until the listen tab has seen the connection end. The short sleep and idle then
		// run whatever the service posted after that.
		await(() -> service(main).getConnState() == BlueService.STATE_NONE);
		Thread.sleep(100);
		idle();
	}

	public static BlueService service(MainActivity main) {
		return ((ListenFragment) main.getListenFragment()).getBlueService();
	}

	public static BluetoothSocket socket(MainActivity main) {
		BlueService service = service(main);
		// Null until the listen tab has created its service.
		return service == null ? null : service.getSocketValue();
	}

	/** The monitor, streaming into the socket of the listen tab. */
	public static MonitorDevice monitor(MainActivity main) {
		// The socket must already exist, so this is called only after connect.
		MonitorDevice device = new MonitorDevice(shadowOf(socket(main)).getInputStreamFeeder());
		device.start();
		return device;
	}

	/**
	 * Filled only by next; rotate and resume look activities up here, so they work only on
	 * activities opened through next.
	 */
	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	/** The activity that from started last, created from its intent. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		// Taking the next started intent removes it from the activity's queue, so calling started
		// before next makes next see nothing.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		if (!expected.getName().equals(intent.getComponent().getClassName()))
			fail("started " + intent.getComponent().getClassName());
		// setup runs the activity through create, start and resume, and makes it visible.
		ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
		controllers.put(controller.get(), controller);
		// as the system does, the activity that started another is paused and stopped
		if (controllers.containsKey(from) && !from.isFinishing())
			controllers.get(from).pause().stop();
		return controller.get();
	}

	/** Turns the device, as the system does: the manifest decides whether the activity is rebuilt. */
	public static void rotate(Activity a, String orientation) {
		// The "+" adds to the current qualifiers, for example "+land".
		RuntimeEnvironment.setQualifiers("+" + orientation);
		controllers.get(a).configurationChange();
		idle();
	}

	/** The class name of the activity that from started last, without creating it. */
	public static String started(Activity from) {
		// Also removes the intent, so a second call returns the activity started after it, or
		// null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Back to an activity that was stopped, as after the one above it finished. */
	public static void resume(Activity a) {
		controllers.get(a).restart().start().resume();
		idle();
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + id, v);
		// The click runs synchronously; idle then runs what it posted to the main looper.
		v.performClick();
		idle();
	}

	public static void idle() {
		// Runs every task queued on the main looper up to now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; other threads keep running meanwhile. */
	public static void await(BooleanSupplier condition) {
		// Checks the condition after each idle, so a condition already true returns at once;
		// otherwise it retries every 20 ms until 10 s have passed.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/** The text of the latest toast, whether plain or shown through BabyApplication.showToast. */
	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null)
			return null;
		// A toast with a custom view lacking toast_tv falls back to the plain toast text.
		TextView custom = t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.toast_tv);
		return custom != null ? custom.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private App() {
	}
}

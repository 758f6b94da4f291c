/*
 * Exercises the listen tab against a simulated monitor on a Robolectric Bluetooth socket.
 * App.connect logs in and pairs, and App.monitor attaches a MonitorDevice whose fields shape the
 * packets it sends. The tests read the views, the bytes written to any AudioTrack, the socket's
 * output sink and the new files in Utils.RecordFile. The fields main and monitor are set by tests
 * that keep a connection open, so the @After method can switch the monitor off. Process exits are
 * observed through a temporary SecurityManager.
 */
package com.taltavel.babynet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.taltavel.stubs.MonitorDevice;
import com.taltavel.tenmonthbaby.view.EcgView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Permission;

/** The listen tab: live data from the monitor, recording, and the main screen's keys. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity main;
	private MonitorDevice monitor;

	@After
	public void switchOffTheMonitor() throws Exception {
		// Runs only when a connection still exists; a test that never connected or lost its socket
		// skips it.
		if (main != null && App.socket(main) != null) {
			// Tests that kept no MonitorDevice get one attached now, so switchOff has a device to
			// close.
			if (monitor == null)
				monitor = App.monitor(main);
			App.switchOff(monitor, main);
		}
	}

	/**
	 * Compares constant states because a freshly loaded Drawable is never the same instance; equal
	 * states mean the same resource.
	 */
	private static boolean showing(ImageView iv, int drawable) {
		Drawable expected = iv.getContext().getDrawable(drawable);
		return iv.getDrawable().getConstantState().equals(expected.getConstantState());
	}

	@Test
	public void listensLive() throws Exception {
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		// Collects every byte written to any AudioTrack; the lock is needed because the player
		// writes on its own thread while the test reads.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] data,
				android.media.AudioFormat format) -> {
			synchronized (audio) {
				audio.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		main = App.connect();
		monitor = App.monitor(main);
		monitor.rate = 150;
		monitor.toco = 35;
		// The status bytes chosen here are what make the two-bar signal and battery3 icons show.
		monitor.status1 = 0x02;
		monitor.status2 = 0x03;
		App.await(() -> App.text(main, R.id.fl_heart_rate_tv).equals("150"));
		assertEquals("35", App.text(main, R.id.fl_toco_tv));
		assertTrue(showing((ImageView) main.findViewById(R.id.fl_signal_iv), R.drawable.signal_2));
		assertTrue(showing((ImageView) main.findViewById(R.id.fl_battery), R.drawable.battery3));

		// the trace shows the heart rate in purple
		EcgView ecg = (EcgView) main.findViewById(R.id.fl_self_ev);
		// pixels counts exact-color pixels, so any purple line drawn passes.
		App.await(() -> pixels(ecg, main.getResources().getColor(R.color.line_purple)) > 0);

		// the sound is decoded to 8-bit PCM, 200 bytes a packet
		App.await(() -> audio.size() >= 2000);
		ShadowAudioTrack.removeAudioDataListener(listener);
		byte[] pcm;
		synchronized (audio) {
			pcm = audio.toByteArray();
		}
		// Samples are read unsigned; a spread of more than 40 between lowest and highest proves a
		// tone rather than silence.
		int min = 255, max = 0;
		for (byte b : pcm) {
			min = Math.min(min, b & 0xff);
			max = Math.max(max, b & 0xff);
		}
		assertTrue("a tone, not silence: " + min + ".." + max, max - min > 40);

		// the monitor switches off: the app says so and stops listening
		monitor.close();
		App.await(() -> main.getString(R.string.exception_exit).equals(App.toast()));
		// Once the monitor closes, the service must fall back to STATE_NONE and the rate to 0.
		App.await(() -> App.service(main).getConnState() == BlueService.STATE_NONE);
		assertEquals("0", App.text(main, R.id.fl_heart_rate_tv));
	}

	@Test
	public void aMonitorThatFallsSilentStopsListening() throws Exception {
		main = App.connect();
		// the monitor stays connected but sends only for a moment
		MonitorDevice silent = new MonitorDevice(shadowOf(App.socket(main)).getInputStreamFeeder());
		for (int i = 0; i < 10; i++) {
			silent.sound();
			silent.fhr();
		}
		App.await(() -> App.text(main, R.id.fl_heart_rate_tv).equals("140"));
		App.await(() -> main.getString(R.string.exception_exit).equals(App.toast()));
		assertEquals("0", App.text(main, R.id.fl_heart_rate_tv));
		// Stored so the @After method switches this device off.
		monitor = silent;
	}

	/** A monitor that is switched off: it refuses the connection. */
	@Implements(BluetoothSocket.class)
	public static class RefusingSocket extends ShadowBluetoothSocket {
		/**
		 * Every connect attempt fails, as from a monitor that never answers.
		 */
		@Implementation
		protected void connect() throws IOException {
			throw new IOException("no answer");
		}
	}

	@Test
	@Config(shadows = RefusingSocket.class)
	public void aMonitorThatRefusesIsNotTakenForConnected() throws Exception {
		MainActivity main = App.pair(App.login());
		App.await(() -> main.getString(R.string.exception_exit).equals(App.toast()));
		// A failed connect must leave no socket and STATE_NONE, not a connected state.
		assertEquals(BlueService.STATE_NONE, App.service(main).getConnState());
		assertNull(App.socket(main));
	}

	@Test
	public void tocoResetWithoutTheServiceDoesNothing() throws Exception {
		ConnectActivity connect = App.login();
		// An unbindable service makes binding fail, so main has no BlueService and tapping toco
		// reset must not crash.
		shadowOf(connect.getApplication()).declareComponentUnbindable(new ComponentName(connect, BlueService.class));
		MainActivity main = App.pair(connect);
		App.click(main, R.id.fl_tocoreset_ib);
		assertNull(App.service(main));
	}

	@Test
	public void aCutSoundPacketIsDropped() throws Exception {
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			synchronized (audio) {
				audio.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		main = App.connect();
		// full scale (every nibble +7 keeps the output at 255); the fourth packet is cut short by
		// the next one (55 AA 09), whose bytes would make the output drop
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Each full packet holds 100 data bytes and gives 200 samples, so three give 600; the cut
		// packet gives none; the two after it give 400 more, exactly 1000 samples, with the last
		// 400 all at full scale.
		for (int i = 0; i < 3; i++)
			stream.write(loud(0x08), 0, 107);
		stream.write(loud(0x08), 0, 33);
		stream.write(loud(0x09), 0, 107);
		stream.write(loud(0x08), 0, 107);
		shadowOf(App.socket(main)).getInputStreamFeeder().write(stream.toByteArray());
		App.await(() -> audio.size() >= 1000);
		ShadowAudioTrack.removeAudioDataListener(listener);
		byte[] pcm = audio.toByteArray();
		assertEquals(1000, pcm.length);
		for (int i = 600; i < 1000; i++)
			assertEquals("sample " + i, (byte) 255, pcm[i]);
	}

	/**
	 * Builds a 107-byte packet: 55 AA, the type byte, 100 bytes of 0x77 at offsets 3 to 102, and
	 * four zero bytes at the end.
	 */
	private static byte[] loud(int type) {
		byte[] p = new byte[107];
		java.util.Arrays.fill(p, 3, 103, (byte) 0x77);
		p[0] = 0x55;
		p[1] = (byte) 0xAA;
		p[2] = (byte) type;
		return p;
	}

	/**
	 * The view must already be laid out with a nonzero size, since createBitmap rejects zero
	 * dimensions; colors are compared as full ARGB values.
	 */
	private static int pixels(View v, int color) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == color)
					n++;
		return n;
	}

	@Test
	public void recordsASession() throws Exception {
		main = App.connect();
		monitor = App.monitor(main);
		monitor.rate = 132;
		App.await(() -> App.text(main, R.id.fl_heart_rate_tv).equals("132"));
		File[] before = Utils.RecordFile.listFiles();

		// Starts recording; the sleep lets more than a second of data arrive.
		App.click(main, R.id.fl_contorl_btn);
		Thread.sleep(1200);
		App.click(main, R.id.fl_beat_ib);
		assertEquals("1", App.text(main, R.id.fl_beat_times_tv));
		// Toco reset must write one 9-byte command: 55 AA 0A, the volume, the reset value, 01, FF
		// FF and 0.
		App.click(main, R.id.fl_tocoreset_ib);
		InputStream sink = shadowOf(App.socket(main)).getOutputStreamSink();
		byte[] command = new byte[9];
		new DataInputStream(sink).readFully(command);
		assertArrayEquals(new byte[] { 0x55, (byte) 0xaa, 0x0a, (byte) SysData.fhrVolume,
				(byte) SysData.tocoResetValue, 0x01, (byte) 0xff, (byte) 0xff, 0 }, command);
		Thread.sleep(800);
		// Stopping resets the timer to time_zero.
		App.click(main, R.id.fl_contorl_btn);
		assertEquals(main.getString(R.string.time_zero), App.text(main, R.id.fl_timing_tv));

		// the next packet closes the files
		File wav = newFile(before, ".wav");
		// The data size at byte 40 is filled in only when the file is closed, so the test waits
		// until it equals the file length minus the 44-byte header.
		App.await(() -> wav.length() > 44 && readInt(wav, 40) == wav.length() - 44);
		byte[] w = read(wav);
		assertEquals("RIFF", new String(w, 0, 4, "US-ASCII"));
		// The RIFF size counts everything after its own 8 bytes.
		assertEquals(w.length - 8, readInt(wav, 4));
		assertEquals("WAVEfmt ", new String(w, 8, 8, "US-ASCII"));
		assertEquals(16, readInt(wav, 16));
		// 16-bit little-endian fields; the values are small, so sign extension does not matter.
		assertEquals(1, w[20] | w[21] << 8); // PCM
		assertEquals(1, w[22] | w[23] << 8); // mono
		// 4000 Hz sample rate and, at byte 34, 8 bits a sample.
		assertEquals(4000, readInt(wav, 24));
		assertEquals(8, w[34]);
		assertEquals("data", new String(w, 36, 4, "US-ASCII"));
		// 2 * 4000 / 2 = 4000 bytes, one second of 8-bit mono at 4000 Hz, about half of the two
		// seconds slept.
		assertTrue(w.length - 44 >= 2 * 4000 / 2);

		File fhr = newFile(before, ".fhr");
		FhrHeader header = new FhrHeader();
		header.readFromFile(fhr);
		assertTrue(header.isUseful());
		assertEquals("iFM-1", String.valueOf(header.bluetoothName, 0, header.bluetoothNameLength));
		byte[] f = read(fhr);
		// Records are 6 bytes: byte 0 is the heart rate, and byte 3 carries flags, 0x08 for a
		// marked movement and 0x10 for a toco reset.
		int records = (f.length - header.length) / 6;
		assertEquals(0, (f.length - header.length) % 6);
		boolean movement = false, tocoReset = false;
		for (int i = header.length; i < f.length; i += 6) {
			assertEquals(132, f[i] & 0xff);
			assertEquals(20, f[i + 1]);
			movement |= (f[i + 3] & 0x08) != 0;
			tocoReset |= (f[i + 3] & 0x10) != 0;
		}
		assertTrue(records > 0);
		assertTrue(movement);
		assertTrue(tocoReset);
	}

	@Test
	public void recordsWithoutADueDate() throws Exception {
		main = App.connect();
		monitor = App.monitor(main);
		App.await(() -> App.text(main, R.id.fl_heart_rate_tv).equals("140"));
		File[] before = Utils.RecordFile.listFiles();
		// no due date stored: the recording counts from today
		main.getSharedPreferences("user_info", 0).edit().remove("birth_day").commit();
		App.click(main, R.id.fl_contorl_btn);
		Thread.sleep(600);
		App.click(main, R.id.fl_contorl_btn);
		File wav = newFile(before, ".wav");
		assertTrue(wav.getName(), wav.getName().startsWith("0_0_"));
		// Even without a due date the file is closed and its header completed.
		App.await(() -> readInt(wav, 40) == wav.length() - 44);
	}

	@Test
	public void listensOnWhenNoRecordingCanBeStored() throws Exception {
		main = App.connect();
		for (File f : Utils.RecordFile.listFiles())
			f.delete();
		// Replacing the record folder with a plain file makes every recording fail to open, yet
		// listening must go on.
		assertTrue(Utils.RecordFile.delete() && Utils.RecordFile.createNewFile());
		App.click(main, R.id.fl_contorl_btn);
		// more sound than the record buffer holds, then the heart rate, and sound after it: the
		// reader parses only once a sound packet's length is waiting
		monitor = new MonitorDevice(shadowOf(App.socket(main)).getInputStreamFeeder());
		// Thirty sound packets overflow the record buffer before the heart rate arrives.
		for (int i = 0; i < 30; i++)
			monitor.sound();
		monitor.rate = 141;
		monitor.fhr();
		monitor.sound();
		App.await(() -> App.text(main, R.id.fl_heart_rate_tv).equals("141"));
	}

	/**
	 * Returns the first file absent from the earlier snapshot with the suffix, or fails; it relies
	 * on one new file per suffix, since listFiles has no fixed order.
	 */
	private static File newFile(File[] before, String suffix) {
		for (File f : Utils.RecordFile.listFiles()) {
			boolean old = false;
			for (File b : before)
				old |= b.equals(f);
			if (!old && f.getName().endsWith(suffix))
				return f;
		}
		throw new AssertionError("no new " + suffix);
	}

	private static byte[] read(File f) throws Exception {
		try (FileInputStream in = new FileInputStream(f)) {
			return in.readAllBytes();
		}
	}

	/**
	 * Reads a 32-bit little-endian value at the given offset, rereading the whole file each call;
	 * any failure, including a file shorter than offset plus 4, gives -1 so await conditions keep
	 * polling.
	 */
	private static int readInt(File f, int at) {
		try {
			byte[] b = read(f);
			return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
		} catch (Exception e) {
			return -1;
		}
	}

	@Test
	public void volumeKeysStepAndClampTheMusicVolume() throws Exception {
		main = App.connect();
		AudioManager am = (AudioManager) main.getSystemService(AudioManager.class);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// max + 1 presses go one past the top to prove the volume is clamped.
		for (int i = 0; i <= max; i++)
			key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(String.valueOf(max), App.text(main, R.id.fl_sound_tv));
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(String.valueOf(max - 1), App.text(main, R.id.fl_sound_tv));
		for (int i = 0; i <= max; i++)
			key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("0", App.text(main, R.id.fl_sound_tv));
	}

	/**
	 * Sends a full press, down then up, as the hardware keys do.
	 */
	private void key(int code) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void turningTheDeviceKeepsTheTabAndItsData() throws Exception {
		main = App.connect();
		monitor = App.monitor(main);
		monitor.rate = 144;
		App.await(() -> App.text(main, R.id.fl_heart_rate_tv).equals("144"));
		View before = main.findViewById(R.id.fl_heart_rate_tv);
		MainActivity same = main;

		// The same instance survives the rotation, but its views are rebuilt, so shown values must
		// be restored into the new views.
		App.rotate(main, "land");
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, main.getResources().getConfiguration().orientation);
		assertSame(same, main);
		assertFalse(main.isFinishing());
		View after = main.findViewById(R.id.fl_heart_rate_tv);
		assertTrue(before != after);
		assertEquals("144", App.text(main, R.id.fl_heart_rate_tv));
		assertEquals(BabyApplication.pregnant.getTimeStr(), App.text(main, R.id.main_title_tv));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_more_ib).getVisibility());
	}

	@Test
	public void exitFinishesEveryActivityAndEndsTheProcess() throws Exception {
		main = App.connect();
		monitor = App.monitor(main);
		key(KeyEvent.KEYCODE_BACK);
		View ok = ShadowAlertDialog.getLatestDialog().findViewById(R.id.exit_dlg_posi_btn);
		assertNotNull(ok);
		// Exit status 0 proves the confirm button ends the process normally.
		assertEquals(0, exitStatus(ok::performClick));
		assertTrue(main.isFinishing());
	}

	@Test
	public void backOnTheLoginFormFinishesEveryActivityAndEndsTheProcess() throws Exception {
		// signed out twice from More: the login form is on top of two listen tabs
		MainActivity first = App.connect();
		// Signing out and logging in again leaves a second listen tab above the first.
		MainActivity second = App.connect(App.login(signOut(first)));
		LoginActivity login = signOut(second);
		assertEquals(0, exitStatus(login::onBackPressed));
		assertTrue(first.isFinishing());
		assertTrue(second.isFinishing());
		assertTrue(login.isFinishing());
	}

	/** More, then Clear all; returns the login form it opens. */
	private static LoginActivity signOut(MainActivity main) {
		App.click(main, R.id.main_more_ib);
		MoreActivity more = App.next(main, MoreActivity.class);
		App.click(more, R.id.more_clear_btn);
		ShadowAlertDialog.getLatestDialog().findViewById(R.id.choice_dlg_posi_btn).performClick();
		App.idle();
		return App.next(more, LoginActivity.class);
	}

	/** Runs r and returns the status it ended the process with; the test JVM goes on. */
	private static int exitStatus(Runnable r) {
		// status starts at -1, so a runnable that never exits reads -1.
		SecurityManager before = System.getSecurityManager();
		int[] status = { -1 };
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				// Records the status, then throws so the JVM does not stop; the catch below
				// swallows it.
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			r.run();
		} catch (SecurityException e) {
			// the process would have ended here
		} finally {
			// Restored even when r throws, so later tests run under the earlier manager.
			System.setSecurityManager(before);
		}
		return status[0];
	}
}

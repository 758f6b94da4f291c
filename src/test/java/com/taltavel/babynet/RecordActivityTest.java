/*
 * Drives RecordActivity under Robolectric. Each test reaches the screen by clicking a recording's
 * position in the history grid of the main activity. The tests then check playback timing against
 * values read straight from the .fhr file, the share chooser and the PNG it points to, and the
 * upload button's toasts with the service refusing a repeat. They also check that a progress
 * dialog closes when the file is gone, and that the title survives a rotation when the wave file
 * is unreadable. The heart-rate and toco checks index the raw file as header length plus slot
 * times six, so they rely on that layout of the data.
 */
package com.taltavel.babynet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** A recording opened from the record tab: play back, share and upload. */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

	/** Opens the example, or a recording made on 1 March 2027. */
	private static RecordActivity open(boolean example) throws Exception {
		MainActivity main = App.connect();
		return open(main, example ? "example_32_5" : App.recording(2027, 2, 1, 10, 15));
	}

	/**
	 * The name is looked up in the grid that App.history returns, and the click uses its position
	 * as both position and id. App.next then hands back the RecordActivity that the click started.
	 */
	private static RecordActivity open(MainActivity main, String name) {
		GridView grid = App.history(main, "example_32_5");
		int at = App.position(grid, name);
		grid.performItemClick(null, at, at);
		return App.next(main, RecordActivity.class);
	}

	@Test
	public void playsTheExampleBack() throws Exception {
		RecordActivity record = open(true);
		// The raw bytes and the parsed header are used together. header.length skips the header,
		// and each slot then takes six bytes.
		byte[] fhr = Files.readAllBytes(new File(Utils.RecordFile, "example_32_5.fhr").toPath());
		FhrHeader header = new FhrHeader();
		header.readFromFile(new File(Utils.RecordFile, "example_32_5.fhr"));
		assertEquals(record.getString(R.string.example_title), App.text(record, R.id.record_title_tv));
		assertEquals("1", App.text(record, R.id.record_beat_times_tv));
		assertEquals("00:00/00:10", App.text(record, R.id.record_timing_tv));

		// dragging the trace 40 px to the left seeks 5 s on, to slot 10
		View trace = record.findViewById(R.id.record_self_erv);
		touch(trace, MotionEvent.ACTION_DOWN, 300);
		touch(trace, MotionEvent.ACTION_MOVE, 260);
		touch(trace, MotionEvent.ACTION_UP, 260);
		App.idle();
		// The scroll follows the drag one to one: down at x 300 and up at 260 gives 40.
		assertEquals(40, trace.getScrollX());
		assertEquals("00:05/00:10", App.text(record, R.id.record_timing_tv));
		// Slot 10 starts at header.length + 60. The heart-rate byte is read unsigned through &
		// 0xff, so rates above 127 still match, while the toco byte after it is compared as a
		// signed byte.
		assertEquals(String.valueOf(fhr[header.length + 10 * 6] & 0xff), App.text(record, R.id.record_heart_rate_tv));
		assertEquals(String.valueOf(fhr[header.length + 10 * 6 + 1]), App.text(record, R.id.record_toco_tv));

		// playing on for 2.6 s reaches slot 15
		App.click(record, R.id.record_contorl_btn);
		assertEquals(View.VISIBLE, record.findViewById(R.id.record_play_back).getVisibility());
		// idleFor moves the main looper's clock on, so the posted playback steps run without
		// waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
		// Worked: 5 s plus 2.6 s is 7.6 s, which the clock shows truncated as 00:07. At two slots
		// a second (slot 10 at 5 s), that is slot 15 at 7.5 s.
		assertEquals("00:07/00:10", App.text(record, R.id.record_timing_tv));
		assertEquals(String.valueOf(fhr[header.length + 15 * 6] & 0xff), App.text(record, R.id.record_heart_rate_tv));
		App.click(record, R.id.record_contorl_btn);
		assertEquals(View.INVISIBLE, record.findViewById(R.id.record_play_back).getVisibility());

		AudioManager am = record.getSystemService(AudioManager.class);
		int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		record.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Math.min keeps the expectation right when the stream already sits at its maximum, where
		// volume up leaves it unchanged.
		assertEquals(Math.min(volume + 1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
				am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(String.valueOf(am.getStreamVolume(AudioManager.STREAM_MUSIC)), App.text(record, R.id.record_sound_tv));
	}

	/**
	 * Down time and event time are both now, and y is fixed at 100, so only x differs between the
	 * events of a horizontal drag. The last argument is the meta state.
	 */
	private static void touch(View v, int action, float x) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
	}

	@Test
	public void sharesAPictureOfTheTrace() throws Exception {
		RecordActivity record = open(true);
		App.click(record, R.id.record_bottom_ll);
		Intent chooser = shadowOf(record).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The SEND intent travels inside the chooser as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		// The stream Uri carries a real file path, so the test can read the picture back from
		// disk.
		File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "BabyNet/image"), png.getParentFile());
		byte[] head = Arrays.copyOf(Files.readAllBytes(png.toPath()), 8);
		// Only the eight-byte PNG signature is compared, so any image content passes as long as
		// the file is a PNG.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, head);
	}

	@Test
	public void uploadsARecordingOnce() throws Exception {
		RecordActivity record = open(false);
		// The recording's name comes from the f_name extra of the intent that opened the screen.
		String name = record.getIntent().getStringExtra("f_name");
		App.click(record, R.id.record_upload_btn);
		// The upload completes asynchronously, so the test polls until the success toast appears.
		App.await(() -> record.getString(R.string.upload_ok).equals(App.toast()));
		App.click(record, R.id.record_upload_btn);
		// This toast is checked straight after the click, with no await.
		assertEquals(record.getString(R.string.upload_already), App.toast());
		// the service refuses the same recording again
		assertEquals("{\"errmsg\":-7}", App.upload(name));
	}

	@Test
	public void anUploadThatCannotStartClosesItsDialog() throws Exception {
		RecordActivity record = open(false);
		String name = record.getIntent().getStringExtra("f_name");
		// Deleting the .fhr after the screen is open makes the upload fail before it starts.
		// assertTrue also proves the file existed.
		assertTrue(new File(Utils.RecordFile, name + ".fhr").delete());
		App.click(record, R.id.record_upload_btn);
		// The dialog is captured right after the click, so both awaits below watch that same
		// dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		// The expected text is a literal, not a string resource, so it must match the app's
		// message exactly.
		App.await(() -> "Fhr File isn't exist".equals(App.toast()));
		App.await(() -> !progress.isShowing());
	}

	@Test
	public void aRecordingThatCannotBeReadStillTurns() throws Exception {
		MainActivity main = App.connect();
		String name = App.recording(2027, 2, 1, 10, 15);
		// The wave file is overwritten with ten zero bytes, which leaves no readable header.
		Files.write(new File(Utils.RecordFile, name + ".wav").toPath(), new byte[10]);
		RecordActivity record = open(main, name);
		String title = App.text(record, R.id.record_title_tv);
		// Rotation recreates the activity, and the title must come back the same.
		App.rotate(record, "land");
		assertEquals(title, App.text(record, R.id.record_title_tv));
	}
}

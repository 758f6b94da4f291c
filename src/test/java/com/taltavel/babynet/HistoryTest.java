/*
 * Drives the history grid against recordings written to Utils.RecordFile and copies uploaded to
 * the test server, checking each item's state, order and labels. Each test builds its recordings
 * with App.recording and App.upload and opens the grid with App.history. It then acts through real
 * touch events or item clicks and waits with App.await, because the list loads, deletes and
 * downloads asynchronously. Deleting a recording's local files after upload is how a server-only
 * item is made.
 */
package com.taltavel.babynet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

import com.taltavel.tenmonthbaby.fragment.HistoryFragmentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** The record tab: local and uploaded recordings, deleting and downloading them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@Test
	public void listsLocalAndServerRecordingsNewestFirst() throws Exception {
		MainActivity main = App.connect();
		// Month is zero-based, as the "Jan 10" label for month 0 later shows; the returned base
		// name is used for both the .wav and the .fhr file.
		String local = App.recording(2027, 0, 10, 9, 30);
		String both = App.recording(2027, 0, 12, 8, 5);
		String netOnly = App.recording(2027, 0, 14, 20, 0);
		// The server answers JSON whose errmsg is 0 on success.
		assertEquals("{\"errmsg\":0}", App.upload(both));
		assertEquals("{\"errmsg\":0}", App.upload(netOnly));
		// With both local files gone, the recording exists only on the server and must show as
		// FILE_NET.
		new File(Utils.RecordFile, netOnly + ".wav").delete();
		new File(Utils.RecordFile, netOnly + ".fhr").delete();

		GridView grid = App.history(main, netOnly);
		// Waiting until the uploaded-and-local item reaches FILE_OK ensures the server list has
		// been merged with the local one before any state is checked.
		App.await(() -> App.item(grid, both).state == HistoryFragmentServer.FILE_OK);
		// The bundled example recording always sits at position 0, ahead of the dated ones, and
		// its age label is a string resource instead of a week count.
		HistoryFragmentServer.Item example = (HistoryFragmentServer.Item) grid.getAdapter().getItem(0);
		assertEquals("example_32_5", example.fName);
		assertEquals(main.getString(R.string.example_title), example.pAge.toString());
		assertEquals(HistoryFragmentServer.FILE_NET, App.item(grid, netOnly).state);
		assertEquals(HistoryFragmentServer.FILE_LOCAL, App.item(grid, local).state);
		// Later recordings come first: netOnly before both before local, all after the example.
		assertTrue(App.position(grid, netOnly) < App.position(grid, both));
		assertTrue(App.position(grid, both) < App.position(grid, local));

		// due on 2027-03-20: Jan 10 is 211 days after the pregnancy began
		HistoryFragmentServer.Item item = App.item(grid, local);
		// Worked number: 211 days is 30 full weeks (210 days) plus 1 day, shown as weeks, a plus
		// sign and a two-digit day count.
		assertEquals("30+01", item.pAge.toString());
		assertEquals("09:30", item.time);
		assertEquals("Jan 10", item.date);

		// files removed behind the app's back disappear on refresh
		new File(Utils.RecordFile, local + ".wav").delete();
		// Only the .wav was deleted and the .fhr is still there, so a missing .wav alone is enough
		// to drop a local item on refresh.
		App.click(main, R.id.record_net);
		App.await(() -> App.item(grid, local) == null && App.item(grid, netOnly) != null);
	}

	@Test
	public void aLongPressDeletesOnlyLocalRecordings() throws Exception {
		MainActivity main = App.connect();
		String local = App.recording(2027, 1, 2, 7, 0);
		String netOnly = App.recording(2027, 1, 3, 7, 0);
		App.upload(netOnly);
		new File(Utils.RecordFile, netOnly + ".wav").delete();
		GridView grid = App.history(main, netOnly);

		// Captured so that a long press on a server-only item can be shown to open no new dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		// The example recording refuses deletion with a toast instead of a prompt.
		longPress(grid, "example_32_5");
		assertEquals(main.getString(R.string.example_record), App.toast());
		// no download starts
		longPress(grid, netOnly);
		assertSame(before, ShadowDialog.getLatestDialog());

		longPress(grid, local);
		// none of the long presses also taps its item
		assertNull(App.started(main));
		// choiceDialog returns null when no delete prompt is showing, so a long press that opened
		// none fails here.
		choiceDialog().findViewById(R.id.choice_dlg_posi_btn).performClick();
		App.await(() -> App.item(grid, local) == null && App.item(grid, netOnly) != null);
		assertFalse(new File(Utils.RecordFile, local + ".wav").exists());
		assertFalse(new File(Utils.RecordFile, local + ".fhr").exists());
		// The example's files survive the deletion of another recording.
		assertTrue(new File(Utils.RecordFile, "example_32_5.wav").exists());
	}

	/**
	 * Returns the latest dialog only while it is showing and contains the choice dialog's positive
	 * button, else null.
	 */
	private static Dialog choiceDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(R.id.choice_dlg_posi_btn) != null ? d : null;
	}

	/** A finger held on the item past the long-press timeout, then lifted. */
	private static void longPress(GridView grid, String name) {
		// getChildAt counts only visible children, so the adapter position is offset by the first
		// visible position; an item scrolled out of view gives null here.
		View child = grid.getChildAt(App.position(grid, name) - grid.getFirstVisiblePosition());
		float x = child.getLeft() + child.getWidth() / 2f;
		float y = child.getTop() + child.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling the main looper past the tap timeout plus the long-press timeout, with 100 ms to
		// spare, lets the grid's delayed checks fire so the gesture counts as a long press, not a
		// tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		// The up event keeps the down time so both events belong to the same gesture.
		grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		App.idle();
	}

	@Test
	public void tappingAServerRecordingDownloadsIt() throws Exception {
		MainActivity main = App.connect();
		String name = App.recording(2027, 1, 20, 18, 45);
		File wav = new File(Utils.RecordFile, name + ".wav");
		File fhr = new File(Utils.RecordFile, name + ".fhr");
		byte[] sound = Files.readAllBytes(wav.toPath());
		FhrHeader original = new FhrHeader();
		original.readFromFile(fhr);
		// Keeps only the records that follow the header, to compare them after the server round
		// trip.
		byte[] records = Arrays.copyOfRange(Files.readAllBytes(fhr.toPath()), original.length, (int) fhr.length());
		App.upload(name);
		wav.delete();
		fhr.delete();

		GridView grid = App.history(main, name);
		int at = App.position(grid, name);
		// Clicking a FILE_NET item starts its download; no view is needed for the click.
		grid.performItemClick(null, at, at);
		// The null check comes first because the item can be briefly absent while the list
		// reloads.
		App.await(() -> App.item(grid, name) != null && App.item(grid, name).state == HistoryFragmentServer.FILE_OK);

		assertArrayEquals(sound, Files.readAllBytes(wav.toPath()));
		FhrHeader header = new FhrHeader();
		header.readFromFile(fhr);
		assertTrue(header.isUseful());
		assertEquals("iFM-Demo", String.valueOf(header.bluetoothName, 0, header.bluetoothNameLength));
		// header.length marks where the 6-byte records begin in the rebuilt file.
		byte[] back = Arrays.copyOfRange(Files.readAllBytes(fhr.toPath()), header.length, (int) fhr.length());
		// the conversion back drops the last record
		assertEquals(records.length - 6, back.length);
		// Every record that survives the round trip matches the original byte for byte.
		assertArrayEquals(Arrays.copyOf(records, back.length), back);
	}
}

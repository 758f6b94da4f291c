/*
 * Drives the music tab of MainActivity. Opening it lists the playable files of BabyNet/music on
 * external storage. The tests check play and pause through the play button's drawable, a seek made
 * while paused, moving on when a track ends, and next and previous wrapping round a two-track
 * list. They also check stop, and the list hiding on a storage eject and returning on mount. A
 * second test checks that a file the player cannot open is selected by name but never shown as
 * playing.
 */
package com.taltavel.babynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** The music tab: tracks in <tmb>/music played for the baby. */
@RunWith(RobolectricTestRunner.class)
public class TeachBabyTest {

	/**
	 * Set at the start of each test before the helpers below read from it.
	 */
	private MainActivity main;

	private String name() {
		return App.text(main, R.id.ftb_name_tv);
	}

	/**
	 * The drawables are compared by constant state, because getBackground and getDrawable give
	 * separate Drawable objects; the same resource shares one state.
	 */
	private void playing(boolean expected) {
		View play = main.findViewById(R.id.ftb_play_btn);
		int shown = expected ? R.drawable.music_pause : R.drawable.music_play;
		assertTrue(play.getBackground().getConstantState().equals(main.getDrawable(shown).getConstantState()));
	}

	@Test
	public void playsTheMusicForTheBaby() throws Exception {
		main = App.connect();
		File music = new File(Environment.getExternalStorageDirectory(), "BabyNet/music");
		music.mkdirs();
		// An empty text file that must stay out of the list: the count of two below holds only the
		// two wave files.
		new File(music, "notes.txt").createNewFile();
		App.click(main, R.id.main_teach_baby_linear);
		ListView list = (ListView) main.findViewById(R.id.ftb_list_lv);
		assertEquals(main.getString(R.string.select_music), App.text(main, R.id.main_title_tv));
		assertEquals(music.getAbsolutePath(), App.text(main, R.id.ftb_path_tv));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(new HashSet<>(Arrays.asList("lullaby.wav", "twinkle.wav")),
				new HashSet<>(Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1))));
		// The test does not rely on the adapter's order. The names are taken from it with the
		// extension removed, as the name view shows them.
		String first = ((String) list.getAdapter().getItem(0)).replace(".wav", "");
		String second = ((String) list.getAdapter().getItem(1)).replace(".wav", "");

		list.performItemClick(null, 0, 0);
		App.idle();
		assertEquals(first, name());
		assertEquals("00:03", App.text(main, R.id.ftb_total_tv));
		playing(true);

		// paused, the seek bar moves the player; resumed, the clock shows where it is
		App.click(main, R.id.ftb_play_btn);
		playing(false);
		SeekBar seek = (SeekBar) main.findViewById(R.id.ftb_prog_sb);
		SeekBar.OnSeekBarChangeListener l = shadowOf(seek).getOnSeekBarChangeListener();
		// The listener is called as a finished user drag would call it: a change to 2000 marked as
		// from the user, then the end of tracking.
		l.onProgressChanged(seek, 2000, true);
		l.onStopTrackingTouch(seek);
		App.click(main, R.id.ftb_play_btn);
		playing(true);
		// 2000 on the bar reads as 00:02 on the clock.
		assertEquals("00:02", App.text(main, R.id.ftb_curr_tv));

		// a finished track moves on to the next
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Worked: resumed at 2 s of a 3 s track, 1.5 s of looper time passes its end, so the
		// second track is now current.
		assertEquals(second, name());
		App.click(main, R.id.ftb_next_btn);
		// With two tracks, next from the second wraps to the first, and previous from the first
		// wraps back to the second.
		assertEquals(first, name());
		App.click(main, R.id.ftb_pre_btn);
		assertEquals(second, name());
		App.click(main, R.id.ftb_pre_btn);
		assertEquals(first, name());

		App.click(main, R.id.ftb_stop_btn);
		playing(false);
		// Stop both pauses and resets the clock to 00:00. Play afterwards starts the same first
		// track again.
		assertEquals("00:00", App.text(main, R.id.ftb_curr_tv));
		App.click(main, R.id.ftb_play_btn);
		App.idle();
		playing(true);
		assertEquals(first, name());

		// the storage card goes away and comes back
		main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(Environment.getExternalStorageDirectory())));
		App.idle();
		// After the eject the list is gone and the tips text takes its place, and playback has
		// stopped.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ftb_tips_tv).getVisibility());
		playing(false);
		main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		App.idle();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.ftb_tips_tv).getVisibility());
	}

	@Test
	public void aTrackThatCannotBeOpenedIsNotShownPlaying() throws Exception {
		main = App.connect();
		File music = new File(Environment.getExternalStorageDirectory(), "BabyNet/music");
		music.mkdirs();
		Files.write(new File(music, "broken.ogg").toPath(), new byte[10]);
		App.click(main, R.id.main_teach_baby_linear);
		ListView list = (ListView) main.findViewById(R.id.ftb_list_lv);
		// Three entries: the broken file and the two tracks already there. The broken file's
		// position is found by name because the order is not fixed.
		int broken = Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1),
				list.getAdapter().getItem(2)).indexOf("broken.ogg");
		list.performItemClick(null, broken, broken);
		App.idle();
		assertEquals("broken", name());
		playing(false);
		// Pressing play on the broken track still leaves the button showing play.
		App.click(main, R.id.ftb_play_btn);
		playing(false);
	}
}

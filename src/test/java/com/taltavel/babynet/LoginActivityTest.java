package com.taltavel.babynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void firstLaunchShowsTheFormAndCopiesTheAssets() throws Exception {
		Activity login = App.start();
		assertTrue(login instanceof LoginActivity);
		File tmb = new File(Environment.getExternalStorageDirectory(), "BabyNet");
		App.await(() -> new File(tmb, "music/twinkle.wav").exists()
				&& new File(tmb, "data/example_32_5.fhr").exists());
		assertTrue(new File(tmb, "music/lullaby.wav").length() > 0);
		assertTrue(new File(tmb, "data/example_32_5.wav").length() > 0);

		App.click(login, R.id.login_next_btn);
		assertEquals(login.getString(R.string.no_uid), App.toast());
	}
}

package com.taltavel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltavel.babynet.BlueService;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Host stand-in: Robolectric plays the phone. Starts the stand-in services (the FHR service and
 * GreenMail as the mail server), then the launcher activity named by the manifest, prints the
 * texts on its screen and saves a picture of it as target/screen.png.
 * Run it with: mvn test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	/** The mail server (GreenMail, SMTP at the babynet.mail.port setting) that feedback goes to. */
	public static GreenMail mail;

	/**
	 * Starts the stand-ins, gives Robolectric the services the app binds, and creates the launcher
	 * activity named by the manifest, as the phone's launcher would.
	 */
	public static Activity launch() throws Exception {
		FhrService.start();
		// the feedback mail server, with an empty mailbox
		if (mail != null)
			mail.stop();
		if (System.getProperty("babynet.mail.port") == null) {
			System.setProperty("babynet.mail.host", "127.0.0.1");
			System.setProperty("babynet.mail.port", "3025");
		}
		mail = new GreenMail(new ServerSetup(Integer.getInteger("babynet.mail.port"), "127.0.0.1", "smtp"))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		// the phone's storage, empty as on a new phone
		Path sdcard = Paths.get("target", "sdcard").toAbsolutePath();
		if (Files.exists(sdcard)) {
			try (Stream<Path> files = Files.walk(sdcard)) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		Files.createDirectories(sdcard);
		ShadowEnvironment.setExternalStorageDirectory(sdcard);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the media decoder: Robolectric's MediaPlayer plays any wave file for its length
		ShadowMediaPlayer.setMediaInfoProvider(AppHost::waveInfo);
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric does not create bound services: hand it the BlueService binder
		IBinder binder = Robolectric.buildService(BlueService.class).create().get().onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BlueService.class), binder);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> c = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(c, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static ShadowMediaPlayer.MediaInfo waveInfo(DataSource source) {
		String path = ReflectionHelpers.getField(source, "dataSource");
		try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
			byte[] h = new byte[44];
			f.readFully(h);
			if (!new String(h, 8, 4, "US-ASCII").equals("WAVE"))
				return null;
			ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
			return new ShadowMediaPlayer.MediaInfo((int) (b.getInt(40) * 1000L / b.getInt(28)), 0);
		} catch (IOException e) {
			return null;
		}
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== saved " + png.getAbsolutePath());
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0)
				System.out.println(text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
		}
	}
}

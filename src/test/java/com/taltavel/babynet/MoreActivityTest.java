/*
 * Tests the More screen and the screens it opens, reached through more(), which also keeps main
 * connected. Dialogs are taken from ShadowDialog.getLatestDialog, and the click helper idles after
 * each click so a handler's effects are visible. Several tests reach test services: FhrService,
 * whose vercode decides whether an update is offered, AppHost.mail, which receives feedback, and
 * HttpGets for the server-side password. Tests that change shared state restore it in finally
 * blocks so later tests see the defaults.
 */
package com.taltavel.babynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taltavel.http.HttpGets;
import com.taltavel.http.JsonParser;
import com.taltavel.stubs.AppHost;
import com.taltavel.stubs.FhrService;
import com.taltavel.stubs.MonitorDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;

import javax.mail.internet.MimeMessage;

/** The More screen, opened from the listen tab, and the feedback screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {
	private MainActivity main;

	/**
	 * Connects first, so More opens over a live listen tab.
	 */
	private MoreActivity more() throws Exception {
		main = App.connect();
		App.click(main, R.id.main_more_ib);
		return App.next(main, MoreActivity.class);
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Idles after the click so posted work, such as a new dialog or toast, has run.
	 */
	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		App.idle();
	}

	@Test
	public void opensTheCompanySiteAndTheHelp() throws Exception {
		MoreActivity more = more();
		App.click(more, R.id.more_com_tv);
		Intent web = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.company.example", web.getDataString());

		App.click(more, R.id.more_manual_tv);
		ServiceActivity help = App.next(more, ServiceActivity.class);
		assertEquals(more.getString(R.string.manual), App.text(help, R.id.service_title_tv));
		assertEquals(more.getString(R.string.help), App.text(help, R.id.service_content_text));
	}

	@Test
	public void changesTheDueDate() throws Exception {
		MoreActivity more = more();
		assertEquals("2027-03-20", App.text(more, R.id.more_birth_tv));
		App.click(more, R.id.more_birth_tv);
		// A confirm dialog comes before the date picker.
		assertEquals(more.getString(R.string.is_change_birth), ((TextView) dialog().findViewById(R.id.choice_dlg_content_tv)).getText().toString());
		click(dialog(), R.id.choice_dlg_posi_btn);
		DatePickerDialog picker = (DatePickerDialog) dialog();
		// The picker opens at the stored due date.
		assertEquals(2027, picker.getDatePicker().getYear());
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DATE, 100);
		// The new due date is today plus 100 days.
		picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();

		// The label drops zero padding and shows the month index plus 1, while the preference is
		// stored as %tF, zero-padded year-month-day.
		assertEquals(due.get(Calendar.YEAR) + "-" + (due.get(Calendar.MONTH) + 1) + "-" + due.get(Calendar.DAY_OF_MONTH),
				App.text(more, R.id.more_birth_tv));
		assertEquals(String.format("%tF", due), more.getSharedPreferences("user_info", 0).getString("birth_day", null));
		// 100 days before the due date the pregnancy is 180 days on: 25 weeks and 5 days
		assertEquals("25" + more.getString(R.string.week) + "5" + more.getString(R.string.day),
				BabyApplication.pregnant.getTimeStr());
	}

	private static void type(Dialog d, int id, String text) {
		((TextView) d.findViewById(id)).setText(text);
	}

	@Test
	public void changesTheName() throws Exception {
		MoreActivity more = more();
		assertEquals("Anna", App.text(more, R.id.more_name_tv));
		App.click(more, R.id.more_name_tv);
		Dialog name = dialog();
		// A name of only spaces is refused and the old name stays.
		type(name, R.id.cnd_content_et, "  ");
		click(name, R.id.cnd_posi_btn);
		assertEquals(more.getString(R.string.change_fail), App.toast());
		assertEquals("Anna", App.text(more, R.id.more_name_tv));

		// The earlier dialog reference is reused, so the screen must show the same dialog object
		// again.
		App.click(more, R.id.more_name_tv);
		// Trailing spaces are trimmed before the name is shown and saved.
		type(name, R.id.cnd_content_et, "Anna Maria ");
		click(name, R.id.cnd_posi_btn);
		assertEquals("Anna Maria", App.text(more, R.id.more_name_tv));
		assertEquals("Anna Maria", more.getSharedPreferences("user_info", 0).getString("name", null));
	}

	@Test
	public void changesThePassword() throws Exception {
		MoreActivity more = more();
		App.click(more, R.id.more_change_password_tv);
		Dialog d = dialog();
		click(d, R.id.cpw_posi_btn);
		// These toasts are compared as literal strings, in the order of the checks: missing old
		// password, wrong old password, mismatched confirmation.
		assertEquals("请输入原始密码", App.toast());
		type(d, R.id.cpw_old_password_et, "wrong");
		type(d, R.id.cpw_new_password_et, "654321");
		type(d, R.id.cpw_confirm_password_et, "654321");
		click(d, R.id.cpw_posi_btn);
		assertEquals("密码错误，请重新输入", App.toast());
		type(d, R.id.cpw_old_password_et, "123456");
		type(d, R.id.cpw_confirm_password_et, "654320");
		click(d, R.id.cpw_posi_btn);
		assertEquals("新密码不一致", App.toast());
		try {
			type(d, R.id.cpw_new_password_et, "654321");
			type(d, R.id.cpw_confirm_password_et, "654321");
			click(d, R.id.cpw_posi_btn);
			App.await(() -> !d.isShowing());
			assertEquals(more.getString(R.string.upload_ok), App.toast());
			assertEquals("654321", more.getSharedPreferences("user_info", 0).getString("pwd", null));
			// The server itself now accepts the new password.
			assertEquals(0, JsonParser.resultParser(HttpGets.getLogin("anna", "654321")).errmsg);
		} finally {
			// Puts the old password back on the server so other tests can still log in.
			HttpGets.getChangeParsswords("anna", "123456", "654321");
		}
	}

	@Test
	public void offersANewerVersion() throws Exception {
		MoreActivity more = more();
		FhrService service = FhrService.start();
		App.click(more, R.id.more_check_tv);
		App.await(() -> more.getString(R.string.no_update).equals(App.toast()));

		// A server vercode of 1 gives no_update; 2 gives the update offer.
		service.vercode = 2;
		try {
			App.click(more, R.id.more_check_tv);
			App.await(() -> dialog().isShowing() && dialog().findViewById(R.id.choice_dlg_content_tv) != null
					&& more.getString(R.string.has_update).equals(
							((TextView) dialog().findViewById(R.id.choice_dlg_content_tv)).getText().toString()));
		} finally {
			service.vercode = 1;
		}
		click(dialog(), R.id.choice_dlg_posi_btn);
		DownloadManager dm = more.getSystemService(DownloadManager.class);
		assertEquals(1, shadowOf(dm).getRequestCount());
		Cursor c = dm.query(new DownloadManager.Query());
		assertTrue(c.moveToFirst());
		long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		// The queued download targets a file named BabyNet-update.apk.
		assertTrue(shadowOf(shadowOf(dm).getRequest(id)).getUri().toString().endsWith("/files/BabyNet-update.apk"));

		Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
		// a failed download has nothing to install
		shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
		more.sendBroadcast(complete);
		App.idle();
		assertNull(shadowOf(more).getNextStartedActivity());

		shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		more.sendBroadcast(complete);
		App.idle();
		Intent install = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertNotNull(install.getData());

		// the screen is left before the server answers: no dialog on it
		service.vercode = 2;
		try {
			// Clicked without idling, then the screen is left at once, so the server answer
			// arrives after the screen is gone.
			more.findViewById(R.id.more_check_tv).performClick();
			App.click(more, R.id.more_back_btn);
			// Waits until no CheckUpdateThread is alive, so its answer has been handled.
			App.await(() -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getClass().getSimpleName().equals("CheckUpdateThread")));
		} finally {
			service.vercode = 1;
		}
		assertFalse(dialog().isShowing());
	}

	@Test
	public void theMonitorSettingIsSentOnTheNextRefresh() throws Exception {
		main = App.connect();
		MonitorDevice before = App.monitor(main);
		App.click(main, R.id.main_more_ib);
		MoreActivity more = App.next(main, MoreActivity.class);
		// Switched off while More is open, so returning to main reconnects and sends the setting
		// then.
		App.switchOff(before, main);

		App.click(more, R.id.more_system_tv);
		Dialog d = dialog();
		RadioGroup group = (RadioGroup) d.findViewById(R.id.radio_group);
		assertEquals(R.id.radio_btn_2, group.getCheckedRadioButtonId());
		group.check(R.id.radio_btn_4);
		click(d, R.id.radio_dlg_posi_btn);
		// Choosing the fourth button stores 3 at once, before any command is sent.
		assertEquals(3, SysData.tocoResetValue);

		App.click(more, R.id.more_back_btn);
		App.resume(main);
		App.await(() -> App.socket(main) != null);
		MonitorDevice monitor = App.monitor(main);
		try {
			InputStream sink = shadowOf(App.socket(main)).getOutputStreamSink();
			// Waits for the full 9-byte command; byte 2 is the 0x0a command type and byte 4 the
			// reset value.
			App.await(() -> available(sink) >= 9);
			byte[] command = new byte[9];
			new DataInputStream(sink).readFully(command);
			assertEquals(0x0a, command[2]);
			assertEquals(3, command[4]);
			assertEquals("(20)", App.text(main, R.id.fl_toco_reset_tv));
		} finally {
			// Restores the default reset value for other tests.
			SysData.tocoResetValue = 1;
			App.switchOff(monitor, main);
		}
	}

	/**
	 * Turns the checked IOException into an AssertionError so it can be used inside a lambda.
	 */
	private static int available(InputStream in) {
		try {
			return in.available();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void clearAllSignsOut() throws Exception {
		MoreActivity more = more();
		App.click(more, R.id.more_clear_btn);
		assertEquals(more.getString(R.string.is_delete_all), ((TextView) dialog().findViewById(R.id.choice_dlg_content_tv)).getText().toString());
		click(dialog(), R.id.choice_dlg_posi_btn);
		LoginActivity login = App.next(more, LoginActivity.class);
		assertNotNull(login.findViewById(R.id.login_uid_et));
		// Clearing all removes the stored uid.
		assertEquals(null, more.getSharedPreferences("user_info", 0).getString("uid", null));
	}

	@Test
	public void mailsTheFeedback() throws Exception {
		MoreActivity more = more();
		App.click(more, R.id.more_feed_tv);
		FeedbackActivity feedback = App.next(more, FeedbackActivity.class);
		App.click(feedback, R.id.btn_submit);
		assertEquals(more.getString(R.string.please_input_feedback_content), App.toast());

		App.type(feedback, R.id.et_content_feedback, "Works well");
		App.type(feedback, R.id.et_contact_way, "anna@example.org");
		App.click(feedback, R.id.btn_submit);
		assertTrue(feedback.isFinishing());
		// Waits up to 10000 ms for one message.
		assertTrue(AppHost.mail.waitForIncomingEmail(10000, 1));
		MimeMessage mail = AppHost.mail.getReceivedMessages()[0];
		assertEquals(more.getString(R.string.mail_subject), mail.getSubject());
		// The body is the content, a newline, then the contact; CRLF line ends are normalized
		// first.
		assertEquals("Works well\nanna@example.org", ((String) mail.getContent()).replace("\r\n", "\n").trim());
		App.await(() -> more.getString(R.string.send_success).equals(App.toast()));

		// the mail server refuses
		AppHost.mail.stop();
		App.click(more, R.id.more_feed_tv);
		FeedbackActivity again = App.next(more, FeedbackActivity.class);
		App.type(again, R.id.et_content_feedback, "Again");
		App.click(again, R.id.btn_submit);
		App.await(() -> more.getString(R.string.send_failed).equals(App.toast()));
	}

	@Test
	public void feedbackNeedsANetwork() throws Exception {
		MoreActivity more = more();
		App.click(more, R.id.more_feed_tv);
		FeedbackActivity feedback = App.next(more, FeedbackActivity.class);
		// Without an active network the feedback is refused with a toast before sending.
		shadowOf(more.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		App.type(feedback, R.id.et_content_feedback, "Hello");
		App.click(feedback, R.id.btn_submit);
		assertEquals(more.getString(R.string.internet_invalid), App.toast());
	}
}

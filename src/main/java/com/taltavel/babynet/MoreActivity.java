/*
 * Shows the settings screen: onClick sends each tappable row to a web page, another activity, or
 * one of several dialogs that are built once and reused. Changes to the name and birth date are
 * written into BabyApplication.pregnant and saved at once. The update check runs on a
 * CheckUpdateThread, which stores a download link in updateUrl and posts to handler. On the main
 * thread, the handler then offers the shared choice dialog. Its positive button queues the file
 * with DownloadManager, and DownloadCompleteReceiver opens the installer when the download
 * finishes. Broadcasts from FeedbackActivity become toasts through the same handler.
 */
package com.taltavel.babynet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.taltavel.dialog.ChangePasswordDialog;
import com.taltavel.dialog.MyProgressDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends BaseActivity implements OnClickListener {
	private final String compWeb = "http://www.company.example";
	/**
	 * The check address can be overridden with the babynet.check_url system property; otherwise
	 * the built-in default is used.
	 */
	private final String CHECK_URL = System.getProperty("babynet.check_url",
			"http://192.168.3.168/test/check.php");
	/**
	 * Values of Message.what that handler dispatches on.
	 */
	private final int MSG_CHECK_UPDATE = 0;
	public static final int MSG_SHOW_TOAST = 1;
	private final int MSG_ERR = 2;
	private Button backBtn;
	private TextView compTv;
	private TextView manualTv;
	private TextView birthTv;
	private TextView nameTv;
	private TextView feedTv;
	private TextView checkTv;
	private TextView passwordTv;
	private TextView systemTv;
	private Button clearBtn;
	private AlertDialog choiceDialog;
	private TextView titleTv;
	private TextView contentTv;
	private Button posiBtn;
	private ChangePasswordDialog cpd = null;
	private AlertDialog radioDialog;
	/**
	 * Set by CheckUpdateThread when the server reports a newer version; nothing here resets it, so
	 * once set it stays set for later checks.
	 */
	private String updateUrl;
	private DownloadCompleteReceiver receiver;
	private CheckUpdateThread checkUpdateThread;
	/**
	 * True from enqueueing a download until DownloadCompleteReceiver sees a completion, so
	 * repeated taps on the update offer do not queue the file twice.
	 */
	private boolean isDownloading = false;
	MyProgressDialog mpd = null;
	//pop radioDialog infos
	int itemNum = 0;
	private AlertDialog changeNameDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		initUI();
		initData();
		IntentFilter filter = new IntentFilter(FeedbackActivity.ACTION_SEND_COMPLETE);
		// Registered here and unregistered in onDestroy, so feedback results are turned into
		// toasts only while this screen exists.
		registerReceiver(mReceiver, filter);
	}

	private void initUI() {
		backBtn = (Button) findViewById(R.id.more_back_btn);
		compTv = (TextView) findViewById(R.id.more_com_tv);
		manualTv = (TextView) findViewById(R.id.more_manual_tv);
		birthTv = (TextView) findViewById(R.id.more_birth_tv);
		nameTv = (TextView) findViewById(R.id.more_name_tv);
		feedTv = (TextView) findViewById(R.id.more_feed_tv);
		checkTv = (TextView) findViewById(R.id.more_check_tv);
		passwordTv = (TextView) findViewById(R.id.more_change_password_tv);
		systemTv = (TextView) findViewById(R.id.more_system_tv);
		clearBtn = (Button) findViewById(R.id.more_clear_btn);
		backBtn.setOnClickListener(this);
		compTv.setOnClickListener(this);
		manualTv.setOnClickListener(this);
		birthTv.setOnClickListener(this);
		nameTv.setOnClickListener(this);
		feedTv.setOnClickListener(this);
		checkTv.setOnClickListener(this);
		passwordTv.setOnClickListener(this);
		systemTv.setOnClickListener(this);
		clearBtn.setOnClickListener(this);
	}

	private void initData() {
		// Fills the two editable rows from the shared pregnant record; the name and birth dialogs
		// write back into the same object.
		birthTv.setText(BabyApplication.pregnant.birth);
		nameTv.setText(BabyApplication.pregnant.name);
	}

	@Override
	public void onClick(View v) {
		// Views are compared by identity against the fields set in initUI, so each new row needs
		// both a field there and a branch here.
		if(v == backBtn) {
			finish();
		} else if(v == compTv) {
			Uri uri = Uri.parse(compWeb);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} else if(v == manualTv) {
			Intent intent = new Intent(this, ServiceActivity.class);
			intent.putExtra("type", "help");
			startActivity(intent);
		} else if(v == birthTv) {
			String prompt = getString(R.string.prompt);
			String tips = getString(R.string.is_change_birth);
			showDialog(prompt, tips, changeBirth);
		} else if(v == nameTv) {
			showChangeName();
		} else if(v == feedTv) {
			Intent intent = new Intent(this, FeedbackActivity.class);
			startActivity(intent);
		} else if(v == checkTv) {
			// A new check starts only when none is running; isRun turns false only after the
			// thread has posted its result.
			if(checkUpdateThread == null || !checkUpdateThread.isRun) {
				checkUpdateThread = new CheckUpdateThread();
				checkUpdateThread.start();
			}
		} else if(v == passwordTv) {
			showPasswordChangeDialog(this);
		} else if(v == systemTv) {
			showRadioDialog("sys","toco",clearAll);
		} else if(v == clearBtn) {
			String warn = getString(R.string.warning);
			String tips = getString(R.string.is_delete_all);
			// The same choiceDialog serves this, the birth change and the update offer; showDialog
			// rebinds its text and positive action on each call.
			showDialog(warn, tips, clearAll);
		}
	}

	/**
	 * The dialog is created once and kept in cpd, so later taps show the same instance.
	 */
	private void showPasswordChangeDialog(MoreActivity moreActivity) {
		if(cpd == null) {
			cpd = new ChangePasswordDialog(moreActivity);
			cpd.show();
		} else {
			cpd.show();
		}
	}

	/**
	 * Lets the user pick one of four values for SysData.tocoResetValue, mapping indexes 0 to 3 to
	 * radio_btn_1 to radio_btn_4. Both buttons set radioDialog back to null, so a dialog closed by
	 * a button is rebuilt next time and starts from the stored value; a choice made before
	 * pressing the negative button is therefore dropped.
	 */
	private void showRadioDialog(String title, String content, OnClickListener listener) {

		if(radioDialog == null){
			radioDialog = new AlertDialog.Builder(this).create();
			radioDialog.show();

			// The working choice lives in itemNum until confirmed; a stored value outside 0 to 3
			// leaves no button checked.
			itemNum = SysData.tocoResetValue;

			Window window = radioDialog.getWindow();
			View v = LayoutInflater.from(this).inflate(R.layout.radio_dialog, null);
			Button pBtn = (Button) v.findViewById(R.id.radio_dlg_posi_btn);
			Button nBtn = (Button) v.findViewById(R.id.radio_dlg_nega_btn);
			RadioGroup mRgp = (RadioGroup) v.findViewById(R.id.radio_group);
			switch(itemNum)
			{
				case 0:
					mRgp.check(R.id.radio_btn_1);
					break;
				case 1:
					mRgp.check(R.id.radio_btn_2);
					break;
				case 2:
					mRgp.check(R.id.radio_btn_3);
					break;
				case 3:
					mRgp.check(R.id.radio_btn_4);
					break;
			}
			mRgp.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch(checkedId)
					{
						case R.id.radio_btn_1:
							itemNum = 0;
							break;
						case R.id.radio_btn_2:
							itemNum = 1;
							break;
						case R.id.radio_btn_3:
							itemNum = 2;
							break;
						case R.id.radio_btn_4:
							itemNum = 3;
							break;
					}
				}
			});
			nBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					radioDialog.cancel();
					radioDialog = null;
				}
			});
			pBtn.setOnClickListener(new OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					radioDialog.cancel();
					radioDialog = null;
					// Only the positive button copies the choice back, and it also raises
					// SysData.changed.
					SysData.tocoResetValue = itemNum;
					SysData.changed = true;
				}
			});
			int width = (int) getResources().getDimension(R.dimen.dialog_width);
			int height = (int) getResources().getDimension(R.dimen.radio_dlg_height);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
			window.setContentView(v, params);
		}else{
			// Reached when the dialog was closed without either button, for example by the back
			// key, which keeps the current instance and its itemNum.
			radioDialog.show();
		}

	}

	/**
	 * Builds the shared yes/no dialog on first use and keeps its title, content and positive
	 * button views in fields, so every call can rebind them. The negative button only cancels; the
	 * positive button runs whatever listener the latest caller passed.
	 */
	private void showDialog(String title, String content, OnClickListener listener) {
		if(choiceDialog == null) {
			choiceDialog = new AlertDialog.Builder(this).create();
			// Shown first, then its window content is replaced with the custom layout at the size
			// given by the dialog_width and dialog_height dimensions.
			choiceDialog.show();
			Window window = choiceDialog.getWindow();
			View v = LayoutInflater.from(this).inflate(R.layout.choice_dialog,
					null);
			titleTv = (TextView) v.findViewById(R.id.choice_dlg_title_tv);
			contentTv = (TextView) v.findViewById(R.id.choice_dlg_content_tv);
			posiBtn = (Button) v.findViewById(R.id.choice_dlg_posi_btn);
			Button negaBtn = (Button) v.findViewById(R.id.choice_dlg_nega_btn);
			negaBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					choiceDialog.cancel();
				}
			});
			int width = (int) getResources().getDimension(R.dimen.dialog_width);
			int height = (int) getResources().getDimension(R.dimen.dialog_height);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width,height);
			window.setContentView(v, params);
		} else {
			choiceDialog.show();
		}
		// Runs on both paths, so a reused dialog always shows the newest text and action.
		titleTv.setText(title);
		contentTv.setText(content);
		posiBtn.setOnClickListener(listener);
	}

	/**
	 * Edits BabyApplication.pregnant.name in a reusable dialog. The text field is filled only when
	 * the dialog is first built, so on reopening it shows whatever was left in it.
	 */
	private void showChangeName() {
		if(changeNameDialog == null) {
			changeNameDialog = new AlertDialog.Builder(this).create();
			Window window = changeNameDialog.getWindow();
			changeNameDialog.show();
			// Setting and then clearing FLAG_ALT_FOCUSABLE_IM leaves the flag off, which lets the
			// soft keyboard serve the EditText inside this AlertDialog.
			window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			int width = (int) getResources().getDimension(R.dimen.dialog_width);
			int height = (int) getResources().getDimension(R.dimen.dialog_height);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width,
					height);
			View v = LayoutInflater.from(this).inflate(
					R.layout.change_name_dialog, null);
			window.setContentView(v, params);
			Button posiBtn = (Button) v.findViewById(R.id.cnd_posi_btn);
			Button negaBtn = (Button) v.findViewById(R.id.cnd_nega_btn);
			final EditText et = (EditText) v.findViewById(R.id.cnd_content_et);
			et.setText(BabyApplication.pregnant.name);
			negaBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeNameDialog.cancel();
				}
			});
			posiBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Whitespace is trimmed. An empty result leaves the stored name untouched and
					// shows the change_fail toast, and the dialog closes either way.
					String name = et.getText().toString().trim();
					if(name.length() > 0) {
						nameTv.setText(name);
						BabyApplication.pregnant.name = name;
						BabyApplication.pregnant.save();
					} else {
						String msg = getString(R.string.change_fail);
						BabyApplication.showToast(msg);
					}
					changeNameDialog.cancel();
				}
			});
		} else {
			changeNameDialog.show();
		}
	}

	/**
	 * Positive action for the birth-date prompt: closes the choice dialog and opens a date picker
	 * that is built once, starting at the date from pregnant.getCalendar().
	 */
	@SuppressLint("NewApi")
	private OnClickListener changeBirth = new OnClickListener() {
		DatePickerDialog pickerDialog;

		@Override
		public void onClick(View v) {
			choiceDialog.cancel();
			if(pickerDialog == null) {
				Calendar c = BabyApplication.pregnant.getCalendar();
				pickerDialog = new DatePickerDialog(MoreActivity.this,
						dateListener, c.get(Calendar.YEAR),
						c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				//修改日期选择控件的属性
                DatePicker dp = pickerDialog.getDatePicker();
				//更改字体大小
				Field mYearSpinnerField = null;
				Field mMonthSpinnerField = null;
				Field mDaySpinnerField = null;
				// Enlarges the picker's year, month and day text by reading DatePicker's private
				// spinner input fields through reflection. If a field is missing or inaccessible,
				// the exception is printed and the picker is shown at its default size.
				try {
					mYearSpinnerField = DatePicker.class.getDeclaredField("mYearSpinnerInput");
					mYearSpinnerField.setAccessible(true);
					TextView mYearSpinnerInput = (TextView) mYearSpinnerField.get(dp);
					mMonthSpinnerField = DatePicker.class.getDeclaredField("mMonthSpinnerInput");
					mMonthSpinnerField.setAccessible(true);
					TextView mMonthSpinnerInput = (TextView) mMonthSpinnerField.get(dp);
					mDaySpinnerField = DatePicker.class.getDeclaredField("mDaySpinnerInput");
					mDaySpinnerField.setAccessible(true);
					TextView mDaySpinnerInput = (TextView) mDaySpinnerField.get(dp);
					float textSize = getResources().getDimension(R.dimen.time_text_size);
					// COMPLEX_UNIT_PX is used because getDimension already converts the resource
					// into pixels.
					mYearSpinnerInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					mMonthSpinnerInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					mDaySpinnerInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				pickerDialog.show();
			} else if(!pickerDialog.isShowing()) {
				pickerDialog.show();
			}
		}

		private OnDateSetListener dateListener = new OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// monthOfYear is zero-based, so it is shown plus one and without padding: month
				// index 0 and day 5 print as year-1-5. setDate receives the zero-based value
				// unchanged.
				birthTv.setText(new StringBuilder().append(year).append("-")
						.append((monthOfYear+1)).append("-").append(dayOfMonth));
				BabyApplication.pregnant.setDate(year,monthOfYear,dayOfMonth);
				BabyApplication.pregnant.save();
			}
		};
	};

	/**
	 * Positive action for the update offer; it relies on updateUrl having been set by
	 * CheckUpdateThread before the offer was shown.
	 */
	private OnClickListener checkUpdate = new OnClickListener() {
		@Override
		public void onClick(View v) {
			choiceDialog.cancel();
			if(!isDownloading) {
				isDownloading = true;
				downManager(updateUrl);
			}
		}
	};

	/**
	 * Fetches the server's version info off the main thread. The constructor reads this app's
	 * versionCode, which stays 0 if the package lookup fails. run compares it with the JSON field
	 * vercode; when the server's value is higher, it stores the field url in updateUrl. It then
	 * always posts MSG_CHECK_UPDATE.
	 */
	private class CheckUpdateThread extends Thread {
		private final String VERCODE = "vercode";
		private final String URL = "url";
		private int verCode;
		private boolean isRun = true;
		public CheckUpdateThread() {
			try {
				PackageInfo pkgInfo = getPackageManager().getPackageInfo(
						MoreActivity.this.getPackageName(), 0);
				verCode = pkgInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}
		@Override
		public void run() {
			String data = getStrDataByGet(CHECK_URL);
			if(data != null) {
				JSONObject object;
				try {
					object = new JSONObject(data);
					int serverVerCode = object.getInt(VERCODE);
					// Equal or lower server codes leave updateUrl as it was; a missing field or
					// malformed JSON is printed and treated as no update.
					if (serverVerCode > verCode) {
						updateUrl = object.getString(URL);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			handler.sendEmptyMessage(MSG_CHECK_UPDATE);
			// Cleared after posting, so a tap arriving between the two still sees a running thread
			// and starts no second one.
			isRun = false;
		}

		/**
		 * Returns the body of a GET only for status 200; an empty path, any other status or an I/O
		 * failure gives null.
		 */
		private String getStrDataByGet(String path) {

			String result = null;
			if(null == path || 0 == path.length())
			{
				return result;
			}

			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(path);
			HttpParams httpParams = client.getParams();
			// Connect and read timeouts, in milliseconds.
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);

			try{
				HttpResponse httpResponse = client.execute(httpGet);
				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					result = EntityUtils.toString(httpResponse.getEntity());
				}
			}catch(ClientProtocolException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}finally{
				// The client is created per call, so its connection manager is shut down on every
				// path.
				client.getConnectionManager().shutdown();
			}
			return result;

		}
	}

	/**
	 * Wipes the shared pregnant record and returns to LoginActivity; FLAG_ACTIVITY_CLEAR_TOP
	 * removes activities above an existing LoginActivity in the task.
	 */
	private OnClickListener clearAll = new OnClickListener() {
		@Override
		public void onClick(View v) {
			BabyApplication.pregnant.clear();
			Intent intent = new Intent(MoreActivity.this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	};

	/**
	 * Created on the main thread, so results from the worker thread and the broadcast are turned
	 * into dialogs and toasts here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MSG_CHECK_UPDATE:
					// the user may have left the screen before the server answered
					if(isFinishing()) {
						break;
					}
					if(updateUrl != null) {
						String prompt = getString(R.string.prompt);
						String tips = getString(R.string.has_update);
						showDialog(prompt, tips, checkUpdate);
					} else {
						String text = getString(R.string.no_update);
						BabyApplication.showToast(text);
					}
					break;
				case MSG_SHOW_TOAST:
					// arg1 carries the feedback result from mReceiver: 0 shows send_success, -1
					// shows send_failed, and any other value shows nothing.
					if (0 == msg.arg1)
						Toast.makeText(MoreActivity.this, getResources().getString(R.string.send_success), Toast.LENGTH_SHORT).show();
					else if (-1 == msg.arg1)
						Toast.makeText(MoreActivity.this, getResources().getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
					break;
				case MSG_ERR:
					String info = getResources().getString(R.string.exception_exit);
					BabyApplication.showToast(info);
					break;
			}
		};
	};

	/**
	 * Reacts to DownloadManager completion broadcasts: clears isDownloading and, if the finished
	 * id resolves to a file, hands it to the package installer.
	 */
	@SuppressLint("NewApi")
	public class DownloadCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				isDownloading = false;
				// The id defaults to -1 when the extra is absent.
				long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				Uri uri = dm.getUriForDownloadedFile(downId);
				// no uri when the download failed: there is nothing to install
				if(uri != null) {
					install(context, uri);
				}
			}
		}

		private void install(Context context, Uri uri) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The installer is started from the receiver's context in a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// This MIME type makes the system open the file in the package installer.
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			context.startActivity(intent);
		}

	}

	/**
	 * 根据URL下载文件，存到应用的外部文件目录下，下载完成后安装。
	 * @param url
	 */
	@SuppressLint("NewApi")
	public void downManager(String url) {
		// The saved file takes its name from the last path segment of url. Wi-Fi and mobile data
		// are both allowed, and the entry shows in the notification area and the Downloads app.
		String name = getName(url);
		DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		Request request = new Request(Uri.parse(url));
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI| DownloadManager.Request.NETWORK_MOBILE);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		request.setVisibleInDownloadsUi(true);
		request.setTitle(getString(R.string.app_name));
		request.setDestinationInExternalFilesDir(this,null,name);
		dm.enqueue(request);
		// The completion receiver is registered at most once per activity and unregistered in
		// onDestroy.
		if(receiver == null) {
			receiver = new DownloadCompleteReceiver();
			registerReceiver(receiver, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}

	/**
	 * Takes everything after the last slash: a/b/app.apk gives app.apk. A string with no slash is
	 * returned whole, because lastIndexOf yields -1 and begin becomes 0.
	 */
	public String getName(String filePath) {
		int begin = filePath.lastIndexOf("/") + 1;
		return filePath.substring(begin);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mReceiver is always registered in onCreate; receiver exists only after the first
		// download, hence the null check.
		unregisterReceiver(mReceiver);
		if(receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing SEND_SUCCESS extra counts as 0, which the handler shows as success.
			int ret = intent.getIntExtra(FeedbackActivity.SEND_SUCCESS,0);
			handler.sendMessage(Message.obtain(handler,MSG_SHOW_TOAST,ret,0));
		}
	};
}

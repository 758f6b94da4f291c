/*
 * Signs the user in, then hands over to ConnectActivity. If the shared pregnant record already
 * holds a uid, onCreate skips straight ahead; otherwise it shows the form and copies music and
 * data files to external storage on a background thread. Pressing next checks both fields, then a
 * worker thread fetches the profile details. On success it posts MSG_NEXT, so the handler starts
 * loginThread, which checks the password and saves the credentials. Worker threads post errors and
 * progress changes through the handler.
 */
package com.taltavel.babynet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taltavel.dialog.MyProgressDialog;
import com.taltavel.http.HttpGets;
import com.taltavel.http.HttpUtils;
import com.taltavel.http.JsonParser;
import com.taltavel.http.PregnantDetail;
import com.taltavel.http.ResultData;
import com.taltavel.tenmonthbaby.utils.LogUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * 登录界面.
 * 
 * @ClassName: LoginActivity
 * 
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private static final String ERROR_MSG = "errmsg";
	private static final int MSG_ERRMSG = 100;
	private static final int MSG_NEXT = 110;
	private static final int MSG_PROGRESS_START = 120;
	private static final int MSG_PROGRESS_END = 121;

	private EditText userIdEt, passwordEt;
	private Button nextBtn;
	private TextView serviceTv;
	private MyProgressDialog mpdlg = null;
	/**
	 * Copied from the form by clickNext() for loginThread, which reads them only after the details
	 * request has succeeded.
	 */
	private String uid, pwd;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ERRMSG:
				String errmsg = msg.getData().getString(ERROR_MSG);
				BabyApplication.showToast(errmsg);
				break;
			case MSG_NEXT:
				// Reached only after the details request succeeded, so the credentials are checked
				// second.
				new Thread(new loginThread()).start();
				break;
			case MSG_PROGRESS_START:
				if (mpdlg == null) {
					mpdlg = new MyProgressDialog(LoginActivity.this, null);
				}
				mpdlg.show();
				break;
			case MSG_PROGRESS_END:
				// mpdlg is created on MSG_PROGRESS_START, which each worker path posts to this
				// handler before any END message, so it exists here.
				mpdlg.dismiss();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isLogin()) {
			toNext();
		} else {
			setContentView(R.layout.login);

			initUI();
			
			// Copying runs off the main thread and nothing waits for it, so the form is usable at
			// once.
			new Thread(){
				@Override
				public void run() {
					File sdcardFile = Environment.getExternalStorageDirectory();
					File musicFile = new File(sdcardFile, BabyApplication.TMB
							+ "/" + BabyApplication.MUSIC);
					BabyApplication.copyMusic(LoginActivity.this, musicFile);
					File dataFile = new File(sdcardFile, BabyApplication.TMB
							+ "/" + BabyApplication.DATA);
					BabyApplication.copyData(LoginActivity.this, dataFile);
				}
			}.start();
		}
	}

	private boolean isLogin() {
		String uid = BabyApplication.pregnant.uid;
		// Any non-empty uid counts as logged in; loginThread sets and saves it only after a
		// successful login.
		if (uid != null && uid.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	private void initUI() {
		userIdEt = (EditText) findViewById(R.id.login_uid_et);
		passwordEt = (EditText) findViewById(R.id.login_name_et);
		nextBtn = (Button) findViewById(R.id.login_next_btn);
		serviceTv = (TextView) findViewById(R.id.login_service_tv);
		nextBtn.setOnClickListener(this);
		serviceTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == nextBtn) {
			clickNext();
		} else if (v == serviceTv) {
			Intent intent = new Intent(LoginActivity.this, ServiceActivity.class);
			startActivity(intent);
		}
	}

	private void clickNext() {
		String uid = userIdEt.getText().toString();
		if (uid.length() == 0) {
			String msg = getString(R.string.no_uid);
			BabyApplication.showToast(msg);
			return;
		}
		String pwd = passwordEt.getText().toString();
		if (pwd.length() == 0) {
			String msg = getString(R.string.no_pwd);
			BabyApplication.showToast(msg);
			return;
		}

		// uid and pwd are set on the shared object and saved only after the server accepts the
		// login, so a failed login does not count as logged in.
		this.uid = uid;
		this.pwd = pwd;

		Thread getPregInforThread = new Thread() {
			@Override
			public void run() {
				handler.sendEmptyMessage(MSG_PROGRESS_START);
				String str = HttpGets
						.getPregnantDetail(uid);
				PregnantDetail pd = JsonParser.pregnantDetailParser(str);
				// A null parse result becomes error code 2, so it goes through the same error path
				// as a server error.
				if (pd == null) {
					pd = new PregnantDetail();
					pd.errmsg = 2;
				}
				if (pd.errmsg == 0) {
					Calendar calendar = BabyApplication.pregnant.getCalendar();
					// A missing date, or one shorter than 10 characters, falls back to today;
					// otherwise the text is read as milliseconds since the epoch, such as the
					// 13-digit 1400000000000.
					if (pd.pregnantDate == null || pd.pregnantDate.length()<10) {
						calendar.setTime(new Date());
					} else {
						calendar.setTimeInMillis(Long.valueOf(pd.pregnantDate));
					}
					int year = calendar.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based, so January reaches setDate as 0.
					int month = calendar.get(Calendar.MONTH);
					int day = calendar.get(Calendar.DATE);
					BabyApplication.pregnant.setDate(year, month, day);
					BabyApplication.pregnant.name = pd.trueName;
					// The progress dialog stays up here; loginThread dismisses it when it ends.
					handler.sendEmptyMessage(MSG_NEXT);
				} else {
					String err = HttpUtils.getErrorCode(LoginActivity.this,
							pd.errmsg);
					Message msg = new Message();
					msg.what = MSG_ERRMSG;
					Bundle data = new Bundle();
					data.putString(ERROR_MSG, err);
					msg.setData(data);
					handler.sendMessage(msg);
					// Dismissed here because loginThread never starts on this path.
					handler.sendEmptyMessage(MSG_PROGRESS_END);
				}
			}
		};
		getPregInforThread.start();
	}

	private void toNext() {
		Intent intent = new Intent(LoginActivity.this, ConnectActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		LogUtils.e("安全退出！");
		exit();
	}

	/**
	 * 登录线程.
	 * 
	 * @ClassName: loginThread
	 * 
	 */
	public class loginThread implements Runnable {
		@Override
		public void run() {
			String str = HttpGets.getLogin(uid, pwd);
			ResultData result = JsonParser.resultParser(str);
			if (result == null) {
				result = new ResultData();
				result.errmsg = 2;
			}
			// Only on errmsg 0 are the credentials stored and saved, which makes isLogin() true on
			// the next start.
			if (result.errmsg == 0) {
				BabyApplication.pregnant.uid = uid;
				BabyApplication.pregnant.pwd = pwd;
				BabyApplication.pregnant.save();
				toNext();
			} else {
				String err = HttpUtils.getErrorCode(LoginActivity.this,
						result.errmsg);
				Message msg = new Message();
				msg.what = MSG_ERRMSG;
				Bundle data = new Bundle();
				data.putString(ERROR_MSG, err);
				msg.setData(data);
				handler.sendMessage(msg);
			}
			// Sent on both outcomes, so the dialog opened before the details request closes once
			// the login attempt ends.
			handler.sendEmptyMessage(MSG_PROGRESS_END);
		}
	}
}

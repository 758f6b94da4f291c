/*
 * Shows a modal change-password form as soon as it is constructed. It checks the three fields
 * against each other and against the password stored in BabyApplication.pregnant, then sends a
 * valid change to the server on a worker thread. The worker posts the server's result code to the
 * handler, which runs on the thread that built the dialog. The handler toasts the matching message
 * and, only on code 0, saves the new password locally, clears the fields and closes. Cancelling
 * clears the fields and closes without any request.
 */
package com.taltavel.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taltavel.babynet.BabyApplication;
import com.taltavel.babynet.R;
import com.taltavel.http.HttpGets;
import com.taltavel.http.HttpUtils;
import com.taltavel.http.JsonParser;
import com.taltavel.http.ResultData;

public class ChangePasswordDialog {
	private final static int MSG_REQUEST_RESULT = 1;

	private final static String KEY_REQUEST_RESULT = "result";

	private Context context;

	private AlertDialog.Builder mBuilder;
	private AlertDialog mDialog;

	private TextView mTitleTv;

	private EditText oldPwdEt;
	private EditText newPwdEt;
	private EditText confirmPwdEt;

	private Button positiveBt;
	private Button negativeBt;

	public ChangePasswordDialog(Context context) {
		this.context = context;
		mBuilder = new AlertDialog.Builder(context);
		View mView = LayoutInflater.from(context).inflate(
				R.layout.change_password_dialog, null);
		mDialog = mBuilder.create();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setView(mView);
		// The dialog is shown before its window content is replaced, because AlertDialog installs
		// its own layout on first show and would overwrite content set earlier.
		mDialog.show();

		int width = (int) context.getResources().getDimension(
				R.dimen.password_dlg_width);
		int height = (int) context.getResources().getDimension(
				R.dimen.password_dlg_height);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);

		View contentView = LayoutInflater.from(context).inflate(
				R.layout.change_password_dialog, null);
		Window mWindow = mDialog.getWindow();
		// The window content gets an explicit pixel size from the dimension resources. The fields
		// below are looked up in this second inflated copy, not in the view passed to setView.
		mWindow.setContentView(contentView, params);

		mTitleTv = (TextView) mWindow.findViewById(R.id.cpw_title_tv);

		oldPwdEt = (EditText) mWindow
				.findViewById(R.id.cpw_old_password_et);
		newPwdEt = (EditText) mWindow
				.findViewById(R.id.cpw_new_password_et);
		confirmPwdEt = (EditText) mWindow
				.findViewById(R.id.cpw_confirm_password_et);

		positiveBt = (Button) mWindow.findViewById(R.id.cpw_posi_btn);
		negativeBt = (Button) mWindow.findViewById(R.id.cpw_neg_btn);

		positiveBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String oldStr = oldPwdEt.getText().toString();
				String newStr = newPwdEt.getText().toString();
				String confirmStr = confirmPwdEt.getText().toString();

				// Checks run in order and stop at the first failure: any empty field, then a wrong
				// original password (field cleared and focused), then a mismatch of new and
				// confirm (both cleared). Only when all pass is the request sent.
				if (oldStr.equals("") || oldStr == null) {
					BabyApplication.showToast("请输入原始密码");
				} else if (newStr.equals("") || newStr == null) {
					BabyApplication.showToast("请输入新密码");
				} else if (confirmStr.equals("") || confirmStr == null) {
					BabyApplication.showToast("请确认新密码");
				} else if (!BabyApplication.pregnant.pwd.equals(oldStr)) {
					oldPwdEt.requestFocus();
					oldPwdEt.setText("");
					BabyApplication.showToast("密码错误，请重新输入");
				} else if (!newStr.equals(confirmStr)) {
					newPwdEt.setText("");
					confirmPwdEt.setText("");
					newPwdEt.requestFocus();
					BabyApplication.showToast("新密码不一致");
				} else {
					changePasswords(newStr, oldStr);
				}
			}
		});

		negativeBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				oldPwdEt.setText("");
				newPwdEt.setText("");
				confirmPwdEt.setText("");
				mDialog.dismiss();
			}
		});
	}

	/**
	 * Built with the no-argument constructor, so it handles messages on the Looper of the thread
	 * that constructs the dialog; the worker thread relies on it to touch the views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REQUEST_RESULT:

				int errcode = msg.arg1;
				// Every result is toasted, success included; codes of 99 and up, or without a
				// mapping, are shown as the bare number.
				BabyApplication.showToast(HttpUtils.getErrorCode(context,
						errcode));

				if (errcode == 0) {
					String newPwd = (String) msg.obj;
					// The local copy changes only after the server reports 0, so the next
					// original-password check compares against the new value.
					BabyApplication.pregnant.pwd = newPwd;
					BabyApplication.pregnant.save();
					oldPwdEt.setText("");
					newPwdEt.setText("");
					confirmPwdEt.setText("");
					dismiss();
				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Runs the request on its own thread because HttpGets blocks on the network; each valid tap
	 * starts a separate thread and request.
	 */
	protected void changePasswords(final String newStr, final String oldStr) {
		Thread mThread = new Thread() {
			@Override
			public void run() {
				String result = HttpGets.getChangeParsswords(
						BabyApplication.pregnant.uid, newStr, oldStr);
				ResultData rd = JsonParser.resultParser(result);
				// A null parse result is treated as code 2, which HttpUtils.netErrCode maps to the
				// network-error message.
				if (rd == null) {
					rd = new ResultData();
					rd.errmsg = 2;
				}

				Message msg = new Message();
				msg.what = MSG_REQUEST_RESULT;
				msg.arg1 = rd.errmsg;
				// The new password travels with the message so the handler can store it without
				// reading the fields again.
				msg.obj = newStr;
				handler.sendMessage(msg);
			}
		};

		mThread.start();
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}

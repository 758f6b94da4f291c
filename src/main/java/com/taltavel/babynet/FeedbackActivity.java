/*
 * Collects feedback text and a contact detail and mails them in the background. The submit
 * listener rejects empty text, or no connected network, with a toast. Otherwise it appends the
 * contact detail on a new line, starts a SendThread and finishes at once. SendThread sends through
 * UseAuthenticatorSender and broadcasts ACTION_SEND_COMPLETE with the send result as an int under
 * SEND_SUCCESS.
 */
package com.taltavel.babynet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class FeedbackActivity extends Activity {

	private EditText mEtContentFeedback;
	private EditText mEtContactWay;
	private Button mBtnSubmit;
	private Resources mRes;
	public static final String ACTION_SEND_COMPLETE = "com.yc.mainsender.send_complete";
	public static final String SEND_SUCCESS = "send_success";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_main);

		mEtContentFeedback = (EditText) findViewById(R.id.et_content_feedback);
		mEtContentFeedback.requestFocus();
		mEtContactWay = (EditText) findViewById(R.id.et_contact_way);

		mRes = getResources();

		mBtnSubmit = (Button) findViewById(R.id.btn_submit);
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String advice_feedback = mEtContentFeedback.getText()
						.toString();
				if (advice_feedback.length() < 1) {
					Toast.makeText(
							FeedbackActivity.this,
							mRes.getString(R.string.please_input_feedback_content),
							Toast.LENGTH_SHORT).show();
				} else if (!checkInternet(FeedbackActivity.this)) {
					Toast.makeText(FeedbackActivity.this,
							mRes.getString(R.string.internet_invalid),
							Toast.LENGTH_SHORT).show();
				} else {

					// For example, feedback "slow" and contact "123" give the body "slow\n123"; an
					// empty contact still adds the newline.
					advice_feedback += "\n"
							+ mEtContactWay.getText().toString();
					// The application context is passed because this activity finishes on the next
					// line while the thread is still sending.
					new SendThread(getApplicationContext(), mRes.getString(R.string.mail_subject),
							advice_feedback).start();
					finish();
				}
			}
		});
	}

	/**
	 * 检查网络是否可用.
	 * 
	 * @param context
	 *            Context
	 * @return true 可用; false 不可用
	 */
	public static boolean checkInternet(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// False when there is no active network, or when it exists but is not connected yet, for
		// example while still connecting.
		return info != null && info.isConnected();
	}
	
	public class SendThread extends Thread {
		
		Context context;
		String subject, body;
		
		public SendThread(Context context, String subject, String body) {
			super();
			this.context = context;
			this.subject = subject;
			this.body = body;
		}

		@Override
		public void run() {
			UseAuthenticatorSender sender = new UseAuthenticatorSender();
			int ret = sender.sendMails(subject, body);
			
			Intent intent = new Intent(ACTION_SEND_COMPLETE);
			intent.putExtra(SEND_SUCCESS, ret);
			context.sendBroadcast(intent);
		}
	}
}

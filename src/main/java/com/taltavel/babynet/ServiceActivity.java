/*
 * Fills one layout with either the manual or the terms of service, depending on the "type" extra
 * of the starting intent.
 */
package com.taltavel.babynet;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the terms of service, or the help text when started with the extra type=help.
 */
public class ServiceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service);
		TextView titleTv = (TextView) findViewById(R.id.service_title_tv);
		TextView contentTv = (TextView) findViewById(R.id.service_content_text);
		// The comparison is called on the literal, so a missing extra (null) falls through to the
		// service text.
		if ("help".equals(getIntent().getStringExtra("type"))) {
			titleTv.setText(R.string.manual);
			contentTv.setText(R.string.help);
		} else {
			titleTv.setText(R.string.service);
			contentTv.setText(R.string.service_content);
		}
	}
}

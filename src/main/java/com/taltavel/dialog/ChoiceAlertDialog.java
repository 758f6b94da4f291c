/*
 * A confirm-style AlertDialog with a custom layout whose negative button cancels it. The positive
 * button does nothing until setListener installs a handler, and title and content are written
 * straight into the layout's text views.
 */
package com.taltavel.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltavel.babynet.R;

public class ChoiceAlertDialog extends AlertDialog {

	private Context context;

	private TextView titleTv;
	private TextView contentTv;

	private Button posiBtn;

	public ChoiceAlertDialog(Context context) {
		this(context, 0);
	}

	/**
	 * A theme of 0 leaves the choice of theme to AlertDialog's default.
	 */
	protected ChoiceAlertDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		initView();
	}

	private void initView() {

		View layout = LayoutInflater.from(context).inflate(
				R.layout.choice_dialog, null);

		setView(layout);

		titleTv = (TextView) layout.findViewById(R.id.choice_dlg_title_tv);
		contentTv = (TextView) layout.findViewById(R.id.choice_dlg_content_tv);

		posiBtn = (Button) layout.findViewById(R.id.choice_dlg_posi_btn);
		Button negaBtn = (Button) layout.findViewById(R.id.choice_dlg_nega_btn);

		negaBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	/**
	 * Takes a String, so calls passing a String pick this overload and fill the layout's title
	 * view instead of AlertDialog's own title.
	 */
	public void setTitle(String title) {
		titleTv.setText(title);
	}

	public void setContent(String content) {
		contentTv.setText(content);
	}

	/**
	 * The positive button does not close the dialog by itself; the listener has to call dismiss or
	 * cancel.
	 */
	public void setListener(View.OnClickListener listener) {
		posiBtn.setOnClickListener(listener);
	}
}

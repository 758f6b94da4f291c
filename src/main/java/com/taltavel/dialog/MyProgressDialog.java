/*
 * Shows a titled progress-bar dialog immediately on construction. The bar is driven either by
 * setting progress directly or by reporting a length done against a total, which lengthToHundred
 * scales to 0..mMax. progressStart launches a thread that watches mProgress and dismisses the
 * dialog once it reaches 100. A Thread can be started only once, so a second progressStart on the
 * same object throws IllegalThreadStateException, which is why each use needs a new instance.
 */
package com.taltavel.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltavel.babynet.R;

/**
 * 只可以用一次，用完之后需要重新new一个对象
 * */
public class MyProgressDialog {
	private Context context;

	private String title;

	private AlertDialog.Builder mBuilder;
	private AlertDialog mDialog;

	private TextView mTextView;
	private ProgressBar mProgressBar;

	/**
	 * Starts at 1 so lengthToHundred cannot divide by zero before setTotalLen is called.
	 */
	private int totalLen = 1;
	private int currentLen = 0;

	private int mProgress = 0;
	private int mSecondaryProgress = 0;
	private int mMax = 100;
	private int mVisibility = View.VISIBLE;

	@SuppressLint("InflateParams")
	public MyProgressDialog(Context context, String title) {
		this.context = context;
		this.title = title;
		mBuilder = new AlertDialog.Builder(context);
		mDialog = mBuilder.create();
		mDialog.setCanceledOnTouchOutside(false);

		// Shown before the content is set, because AlertDialog installs its own layout on first
		// show and would replace content set earlier.
		mDialog.show();

		View mView = LayoutInflater.from(context).inflate(
				R.layout.my_prgdlg_layout, null);
		int width = (int) (context.getResources().getDimension(
				R.dimen.dialog_width));
		int height = (int) context.getResources().getDimension(
				R.dimen.progress_dlg_height);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width,
				height);

		Window mWindow = mDialog.getWindow();

		mWindow.setContentView(mView);

		mProgressBar = (ProgressBar) mWindow.findViewById(R.id.progressBar);
		mTextView = (TextView) mWindow.findViewById(R.id.progressTitle);
		// The title reaches the view only here; a later setTitle changes only the stored field.
		mTextView.setText(title);
	}

	public void show() {
		mDialog.show();
	}
	
	public void dismiss(){
		mDialog.dismiss();
	}

	/**
	 * 进度到达100%之前刷新进度条，之后关闭对话框
	 */
	private Thread progressRun = new Thread() {
		@Override
		public void run() {
			// Spins without sleeping until mProgress reaches 100, refreshing the bar each pass.
			// Progress must be raised to 100 through setmProgress or setCurrentLen for the dialog
			// to close.
			while (mProgress < 100) {
				mProgressBar.setProgress(mProgress);
			}
			dismiss();
		}
	};
	
	/**
	 * Raises mProgress by one every 100 ms, so from 0 it reaches 100 after about ten seconds, then
	 * dismisses.
	 */
	private Thread progressCount = new Thread(){
		@Override
		public void run() {
			while (mProgress < 100) {
				mProgress++;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			dismiss();
		}
	};
	

	public void progressStart() {
		progressRun.start();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getmProgress() {
		return mProgress;
	}

	public void setmProgress(int mProgress) {
		this.mProgress = mProgress;
		mProgressBar.setProgress(mProgress);
	}

	public int getmSecondaryProgress() {
		return mSecondaryProgress;
	}

	public void setmSecondaryProgress(int mSecondaryProgress) {
		this.mSecondaryProgress = mSecondaryProgress;
		mProgressBar.setSecondaryProgress(mSecondaryProgress);
	}

	public int getmMax() {
		return mMax;
	}

	public void setmMax(int mMax) {
		this.mMax = mMax;
		mProgressBar.setMax(mMax);
	}

	public int getTotalLen() {
		return totalLen;
	}

	public void setTotalLen(int totalLen) {
		this.totalLen = totalLen;
		// Only reapplies the current max to the bar; the new totalLen takes effect on the next
		// setCurrentLen.
		this.setmMax(mMax);
	}

	public int getCurrentLen() {
		return currentLen;
	}

	public void setCurrentLen(int currentLen) {
		this.currentLen = currentLen;
		this.setmProgress(lengthToHundred(currentLen));
	}

	/**
	 * Scales len to 0..mMax in long arithmetic so large lengths don't overflow: mMax 100, len 512
	 * and totalLen 2048 give 25. A totalLen of 0 throws ArithmeticException.
	 */
	public int lengthToHundred(int len) {
		return (int) ((long) mMax * len / totalLen);
	}

}

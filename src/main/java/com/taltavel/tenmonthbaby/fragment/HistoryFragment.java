/*
 * Shows recordings in a grid whose data comes from a HistoryFragmentServer, which merges local and
 * server recordings. A tap opens RecordActivity for a recording on the device, or starts a
 * download when it exists only on the server. A long press, unless refused, opens a reusable
 * confirm dialog that deletes the recording's .wav and .fhr pair and triggers a rescan. onCreate
 * and onResume reload the list.
 */
package com.taltavel.tenmonthbaby.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltavel.babynet.BabyApplication;
import com.taltavel.babynet.R;
import com.taltavel.babynet.RecordActivity;
import com.taltavel.babynet.Utils;

import java.io.File;

public class HistoryFragment extends BaseFragment {

	private GridView mHistoryView = null;
	private HistoryFragmentServer mHistoryServer = null;
	private Context context=null;
	public HistoryFragment(Context context, int config) {
		super(context, config);
		this.context=context;
		// initUI must run first because it creates mHistoryServer, which initData uses.
		initUI();
		initData();
	}

	protected void initUI() {
		LayoutInflater.from(getContext()).inflate(R.layout.frag_record, this);
		mHistoryView = (GridView) findViewById(R.id.frag_record_gv);
		mHistoryView.setOnItemClickListener(mItemClickListener);
		mHistoryView.setOnItemLongClickListener(mItemLongClickListener);
		mHistoryServer = new HistoryFragmentServer(context, mHistoryView);
	}

	public void initData() {
		mHistoryServer.showView();
	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			HistoryFragmentServer.Item item = (HistoryFragmentServer.Item) mHistoryServer.getItem(position);
			String fName = item.fName;
			// FILE_LOCAL and FILE_OK both mean the .wav/.fhr pair is on disk, so RecordActivity
			// receives the base name and the state.
			if (item.state != HistoryFragmentServer.FILE_NET) {// 文件在SD卡上或两者上
				Intent intent = new Intent(mainActivity, RecordActivity.class);
				intent.putExtra(Utils.F_NAME, fName);
				intent.putExtra(HistoryFragmentServer.FILE_STATE, item.state);
				mainActivity.startActivity(intent);
			} else {
				// For a server-only entry, the download ends with a local rescan, after which the
				// entry can be opened.
				mHistoryServer.downloadItemFile(fName);
			}
		}
	};

	/**
	 * Position of the last long-pressed item; the dialog's delete button reads it when pressed.
	 */
	private int itemPosition;

	private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			itemPosition = position;
			// With example deletion disallowed, server-only entries and names starting with
			// example are refused; otherwise every entry reaches the dialog.
			if (!Utils.isExampleCanDeleted) {
				HistoryFragmentServer.Item item = (HistoryFragmentServer.Item) mHistoryServer.getItem(position);
				if (item.state == HistoryFragmentServer.FILE_NET) {// 网络上存在的数据
					return true;
				}
				if (item.fName.startsWith("example")) {
					String exampleTips = mainActivity.getResources().getString(
							R.string.example_record);
					BabyApplication.showToast(exampleTips);
					return true;
				}
			}
			showDialog();
			// Returning true consumes the long press, so no item click follows it.
			return true;
		}
	};

	private AlertDialog choiceDialog;

	private void showDialog() {
		// The dialog is built once: show() runs before its window's content is replaced with the
		// custom layout, and later calls only show it again.
		if (choiceDialog == null) {
			choiceDialog=new AlertDialog.Builder(getContext()).create();
			choiceDialog.show();
			Window window = choiceDialog.getWindow();
			View layout = LayoutInflater.from(
					getContext()).inflate(R.layout.choice_dialog, null);
			TextView choice_dlg_content_tv = (TextView) layout
					.findViewById(R.id.choice_dlg_content_tv);
			choice_dlg_content_tv.setText(R.string.is_delete_one);
			Button posiBtn = (Button) layout
					.findViewById(R.id.choice_dlg_posi_btn);
			Button negaBtn = (Button) layout
					.findViewById(R.id.choice_dlg_nega_btn);
			posiBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					HistoryFragmentServer.Item item = (HistoryFragmentServer.Item) mHistoryServer.getItem(itemPosition);
					// Both files of a recording share a base name in Utils.RecordFile, e.g.
					// rec_a_1000 gives rec_a_1000.wav and rec_a_1000.fhr.
					File dir = Utils.RecordFile;
					File waveFile = new File(dir, item.fName + ".wav");
					File fhrFile = new File(dir, item.fName + ".fhr");
					waveFile.delete();
					fhrFile.delete();
					// removeItem also queues a rescan, so the list is rebuilt from what remains on
					// disk and on the server.
					mHistoryServer.removeItem(itemPosition);
					choiceDialog.cancel();
				}
			});
			negaBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					choiceDialog.cancel();
				}
			});
			int width = (int) getResources().getDimension(R.dimen.dialog_width);
			int height = (int) getResources().getDimension(
					R.dimen.dialog_height);
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(width,
					height);
			window.setContentView(layout, ll);
		} else {
			choiceDialog.show();
		}
	}

	@Override
	public void onCreate(int config) {
		// Both onCreate and onResume rescan, so recordings added while the page was away appear.
		initData();
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onResume() {
		initData();
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {

	}

}

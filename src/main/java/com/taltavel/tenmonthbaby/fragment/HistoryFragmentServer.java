/*
 * Builds the history list behind a GridView by merging recordings found in the record directory
 * with a list fetched from the server. A Handler drives the steps: MSG_SCAN_LOCAL rebuilds and
 * sorts the list from disk, a background thread fetches the server list, and the merge runs back
 * on the handler's thread. Single recordings download on another thread that ends by dismissing
 * the progress dialog and queuing a local scan. mDataItems is the adapter's own list, so each
 * change is followed by MSG_ITEMS_FLUSH.
 */
package com.taltavel.tenmonthbaby.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.widget.GridView;

import com.taltavel.babynet.BabyApplication;
import com.taltavel.babynet.R;
import com.taltavel.babynet.Utils;
import com.taltavel.dialog.MyProgressDialog;
import com.taltavel.http.DownloadListData;
import com.taltavel.http.FileDownload;
import com.taltavel.http.HttpGets;
import com.taltavel.http.JsonParser;
import com.taltavel.http.SingleMonitorData;
import com.taltavel.tenmonthbaby.adapter.HistoryAdapter;
import com.taltavel.tenmonthbaby.bean.Pregnant;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class HistoryFragmentServer {
	/**
	 * Item.state values: on disk only, on the server only, or on both.
	 */
	public static final byte FILE_LOCAL = 0;
	public static final byte FILE_NET = 1;
	public static final byte FILE_OK = 2;
	/**
	 * Intent extra key under which HistoryFragment passes an item's state to RecordActivity.
	 */
	public static final String FILE_STATE = "FS";

	private Context mContext = null;
	private GridView mHistoryView = null;

	private Resources res = null;
	private String[] monthStr = null;
	private String example = null;
	private ArrayList<Item> mDataItems = new ArrayList<Item>();

	/**
	 * Parsed server list: items holds one map per recording, itemsMapTab maps a base name to its
	 * index in items.
	 */
	private DownloadListData downloadListData = null;

	private HistoryAdapter mHistoryAdapter = null;

	private MyProgressDialog mpdlg = null;
	private int mpdlgProgress = 0;

	/**
	 * Date format, filled with a month name from monthStr and the day of month.
	 */
	private final String formDate;

	public HistoryFragmentServer(Context context, GridView hisView) {
		mContext = context;
		mHistoryView = hisView;
		res = context.getResources();
		formDate = mContext.getString(R.string.fr_time);
		monthStr = res.getStringArray(R.array.fr_month);
		example = mContext.getString(R.string.example_title);

		mHistoryAdapter = new HistoryAdapter(context, mDataItems);
		mHistoryView.setAdapter(mHistoryAdapter);

		downloadListData = new DownloadListData();
	}

	public void showView() {
		// Going through the handler makes the scan run on the handler's thread whoever calls this.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SCAN_LOCAL));
	}

	private static final int MSG_ITEMS_FLUSH = 0;
	private static final int MSG_SCAN_LOCAL = 1;
	private static final int MSG_GET_NET_LIST = 2;
	private static final int MSG_SCAN_NET_LIST = 3;
	public static final int MSG_PROGRESS_START = 4;
	public static final int MSG_PROGRESSING = 5;
	public static final int MSG_PROGRESS_END = 6;

	/**
	 * The no-argument constructor binds the handler to the Looper of the thread that builds this
	 * object.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ITEMS_FLUSH:
				mHistoryAdapter.notifyDataSetChanged();
				break;

			case MSG_SCAN_LOCAL:
				mDataItems.clear();
				scanLocalFiles();
				sort();
				// The flush is queued before the server request, so local items show before
				// network work starts.
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ITEMS_FLUSH));
				mHandler.sendMessage(mHandler.obtainMessage(MSG_GET_NET_LIST));
				break;

			case MSG_GET_NET_LIST:
				getNetFilesList();
				break;

			case MSG_SCAN_NET_LIST:
				scanNetFiles();
				break;

			case MSG_PROGRESS_START:
				mpdlgProgress = 0;
				break;

			// Adds arg1 to the dialog's current length, e.g. 300 then 200 gives 500.
			case MSG_PROGRESSING:
				int size = mpdlg.getCurrentLen();
				size += msg.arg1;
				mpdlg.setCurrentLen(size);
				break;

			case MSG_PROGRESS_END:
				mpdlg.dismiss();
				break;
			}
		}

	};

	/**
	 * Adds a FILE_LOCAL item for each .wav with a matching .fhr; a name whose first underscore
	 * part is example gets the example title, empty time and date, and time 0.
	 */
	void scanLocalFiles() {
		File dir = Utils.RecordFile;
		if (dir != null && dir.exists() && !dir.isFile()) {
			Calendar cal = Calendar.getInstance();
			Calendar birCal = BabyApplication.pregnant.getCalendar();// 用户输入的预产期时间

			File[] filesEnum = dir.listFiles();
			if (filesEnum != null) {
				Spanned pa;
				String time;
				String date;
				for (File f : filesEnum) {
					String fn = f.getName();
					// 找到以.wav结尾的文件
					if (fn.endsWith(".wav")) {
						Item item = new Item();
						// 看对应的.fhr是否存在
						int endLen = ".wav".length();
						String name = fn
								.substring(0, fn.length() - (endLen));

						String fileFhrS = name + ".fhr";
						File fileFhr = new File(dir, fileFhrS);
						// 存在，作为有效项
						if (fileFhr.exists() && fileFhr.isFile()) {
							String[] dataStr = name.split("_");
							long milTime;
							if (dataStr[0].equals("example")) {
								pa = Html.fromHtml(example);
								time = "";
								date = "";
								milTime = 0;
							} else {
								// The third underscore part is the time in milliseconds, e.g.
								// rec_a_1000 gives 1000; fewer parts throw
								// ArrayIndexOutOfBoundsException.
								milTime = Long.parseLong(dataStr[2]);
								cal.setTimeInMillis(milTime);
								int[] times = Pregnant.getTime(birCal, cal);
								// The two values from Pregnant.getTime show as bold then plain,
								// e.g. 5 and 3 give bold 05 followed by +03.
								String str = String
										.format("<b>%02d</b>+%02d",
												times[0], times[1]);
								pa = Html.fromHtml(str);

								time = String.format("%02d:%02d", cal
										.get(Calendar.HOUR_OF_DAY), cal
										.get(Calendar.MINUTE));

								// Calendar.MONTH runs from 0 to 11 and indexes monthStr directly.
								date = String.format(formDate,
										monthStr[cal.get(Calendar.MONTH)], cal
												.get(Calendar.DAY_OF_MONTH));
							}
							item.pAge = pa;
							item.time = time;
							item.date = date;
							item.milTime = milTime;
							item.fName = name;
							item.state = FILE_LOCAL;
							mDataItems.add(item);
						}
					}
				}
			}
		}
	}

	/**
	 * The request runs on a new thread; its result comes back through the handler.
	 */
	public void getNetFilesList() {
		Thread t = new Thread(new GetNetFilesList());
		t.start();
	}

	protected void scanNetFiles() {
		// Merged on the handler's thread, where the grid reads the same list.
		mHandler.post(new ScanNetFileList());
	}

	/**
	 * Merges one server item by recording time: the first list entry with the same milTime is
	 * replaced by this item marked FILE_OK, otherwise it is appended as FILE_NET. E.g. a server
	 * item at 1000 replaces the local entry at 1000.
	 */
	private void addItemDataView(Item item) {
		int len = mDataItems.size();

		long tMtime = item.milTime;

		for (int i = 0; i < len; i++) {
			Item tItem = mDataItems.get(i);
			long tMtime1 = tItem.milTime;
			if (tMtime1 == tMtime) {
				item.state = FILE_OK;
				mDataItems.set(i, item);
				return;
			}
		}

		mDataItems.add(item);
	}

	/**
	 * Example items go first and the rest newest first; lists of 0 or 1 item stay as they are.
	 */
	private void sort() {
		if (mDataItems.size() >= 2) {
			Collections.sort(mDataItems, new ItemsComparator());

		}
	}

	public void downloadItemFile(String fName) {
		// Keyed by the name without "_fhr.json", as stored in ScanNetFileList. An unknown name
		// gives null, and unboxing it throws NullPointerException.
		int index = downloadListData.itemsMapTab.get(fName);
		Map<String, String> item = downloadListData.items.get(index);
		String fileName = item.get(DownloadListData.FNAME);
		// The download starts only when the stored server file name begins with the requested base
		// name.
		if (fileName.startsWith(fName)) {
			String mid = item.get(DownloadListData.MID);
			singleDetailLoading(mid, fName);
		}
	}

	/**
	 * The progress dialog is created once and reused; the transfer runs on its own thread.
	 */
	private void singleDetailLoading(String mid, String fname) {
		if (mpdlg == null) {
			String downloadText = mContext.getResources().getString(
					R.string.downloading);
			mpdlg = new MyProgressDialog(mContext, downloadText);
		}
		mpdlg.show();
		Thread t = new Thread(new LoadSingleDetail(mid, fname));
		t.start();
	}

	public int getCount() {
		return mDataItems.size();
	}

	/**
	 * Reads through the adapter, which holds mDataItems, so positions match the grid.
	 */
	public Object getItem(int position) {
		return mHistoryAdapter.getItem(position);
	}

	public class Item {
		/* 胎儿的月龄 */
		public Spanned pAge;
		/* 胎儿录制的时间 */
		public String time;
		/* 胎儿录制的日期 */
		public String date;
		/* 胎儿录制的时间，单位毫秒 */
		public long milTime;
		/* 标记文件保存在本地、网络或两者上 */
		public byte state;
		/* 标记当前录制文件名 */
		public String fName;
	}

	/* 排序比较器 */
	public class ItemsComparator implements Comparator<HistoryFragmentServer.Item> {

		/**
		 * Descending by milTime: left 1000 against right 2000 returns 1, so the item at 2000 comes
		 * first.
		 */
		@Override
		public int compare(HistoryFragmentServer.Item lItem,
				HistoryFragmentServer.Item rItem) {
			// 将example置顶
			String l = lItem.pAge.toString();
			if (l.equals(example)) {
				return -1;
			}
			String r = rItem.pAge.toString();
			if (r.equals(example)) {
				return 1;
			}
			// 按录制时间排序
			long recordTime1 = lItem.milTime;
			long recordTime2 = rItem.milTime;
			if (recordTime1 < recordTime2) {
				return 1;
			} else if (recordTime1 == recordTime2) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	/* 扫描网络文件列表 */
	private class ScanNetFileList implements Runnable {

		@Override
		public void run() {
			File dir = Utils.RecordFile;
			if (dir != null && dir.exists() && !dir.isFile()) {
				// An empty server list leaves the local items unchanged.
				if (downloadListData.items.size() == 0)
					return;
				Calendar cal = Calendar.getInstance();
				Calendar birCal = BabyApplication.pregnant.getCalendar();// 用户输入的预产期时间
				int count = 0;
				for (Map<String, String> entry : downloadListData.items) {
					String name = entry.get(DownloadListData.FNAME);
					// Skipped entries keep their place, so count stays the entry's index.
					if (name == null || name.length() == 0) {
						count++;
						continue;
					}
					Item item = new Item();
					String fileFhrS = name.substring(0, name.length()
							- ("_fhr.json".length()))
							+ ".fhr";
					File fileFhr = new File(dir, fileFhrS);
					String str = name.substring(0, name.length()
							- ("_fhr.json".length()));
					String[] dataStr = str.split("_");
					long milTime = Long.parseLong(dataStr[2]);
					cal.setTimeInMillis(milTime);
					int[] times = Pregnant.getTime(birCal, cal);
					String str1 = String.format("<b>%02d</b>+%02d", times[0],
							times[1]);
					Spanned pa = Html.fromHtml(str1);

					String time = String.format("%02d:%02d", cal
							.get(Calendar.HOUR_OF_DAY), cal
							.get(Calendar.MINUTE));

					String date = String.format(formDate,
							monthStr[cal.get(Calendar.MONTH)], cal
									.get(Calendar.DAY_OF_MONTH));

					item.pAge = pa;
					item.time = time;
					item.date = date;
					item.milTime = milTime;
					item.fName = str;
					item.state = FILE_NET;
					// Stores the entry's index in items under its base name, for downloadItemFile
					// to look up.
					downloadListData.itemsMapTab.put(str, count++);
					addItemDataView(item);
					// Sorting and flushing follow each merged item, so the grid updates item by
					// item.
					sort();
					mHandler.sendMessage(mHandler
							.obtainMessage(MSG_ITEMS_FLUSH));
				}
			}
		}
	}

	/* 获取网络文件列表 */
	private class GetNetFilesList implements Runnable {
		@Override
		public void run() {
			String m_list = HttpGets.getMList(
					BabyApplication.pregnant.uid,
					BabyApplication.pregnant.pwd);
			if (m_list != null) {
				downloadListData.clear();
				downloadListData = JsonParser
						.downloadListDataParser(m_list);
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SCAN_NET_LIST));
			}
		}
	}

	/* 单个录制详细数据下载 */
	private class LoadSingleDetail implements Runnable {
		private String jsonSingleData;
		private SingleMonitorData smd;
		private String mid;
		private String fname;

		/**
		 * 功能：构造函数
		 * 
		 * 参数：@param mid-录制数据的编号
		 * 
		 * 参数：@param fname-本地保存的文件名
		 */
		public LoadSingleDetail(String mid, String fname) {
			this.mid = mid;
			this.fname = fname;
		}

		@Override
		public void run() {
			jsonSingleData = HttpGets.getSingleMonitorData(
					BabyApplication.pregnant.uid,
					BabyApplication.pregnant.pwd, mid);
			smd = JsonParser.singleMonitorDataParser(jsonSingleData);
			if (smd.errmsg != 0) {
				mHandler.sendMessage(mHandler
						.obtainMessage(MSG_PROGRESS_END));
				return;
			}

			String netFhrPath = smd.fhrPath;
			String netWavPath = smd.wavPath;
			// Last path segment of the .fhr URL names the temp download, e.g. a/b/x_fhr.json gives
			// x_fhr.json.
			String fhrFileJson = netFhrPath.substring(netFhrPath.lastIndexOf("/") + 1,
					netFhrPath.length());

			String fhrFileName = fname + ".fhr";
			String wavFileName = fname + ".wav";

			File fileDir = Utils.getRecordDir();
			File tempFileDir = new File(Utils.getRecordDir() + "/temp");
			if (!tempFileDir.exists()) {
				tempFileDir.mkdirs();
			}
			// The temp directory is emptied first, so it holds only this download.
			File[] ffds = tempFileDir.listFiles();
			if (ffds.length > 0) {
				for (int i = 0; i < ffds.length; i++) {
					ffds[i].delete();
				}
			}

			File fhrFileTemp = new File(tempFileDir, fhrFileJson);

			FileDownload.fileDownloading(mContext, mHandler,
					fhrFileTemp, netFhrPath);

			// Any old .fhr is deleted before JsonParser.fhrJsonToByte gets the target file and the
			// downloaded temp file.
			File fhrFile = new File(fileDir, fhrFileName);
			if (fhrFile.exists()) {
				fhrFile.delete();
			}

			JsonParser.fhrJsonToByte(fhrFile, fhrFileTemp);

			File wavFile = new File(fileDir, wavFileName);
			if (wavFile.exists()) {
				wavFile.delete();
			}

			// The .wav downloads straight into the record directory under the base name, after any
			// old copy is deleted.
			FileDownload.fileDownloading(mContext, mHandler,
					wavFile, netWavPath);
			mHandler.sendMessage(mHandler.obtainMessage(MSG_PROGRESS_END));

			// The local scan shows the downloaded pair as local, and the net merge that follows
			// marks it FILE_OK.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SCAN_LOCAL));

		}

	}

	/**
	 * Drops the entry at once, then queues a full rescan that rebuilds the list from disk and
	 * server.
	 */
	public void removeItem(int position) {
		mDataItems.remove(position);
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SCAN_LOCAL));
	}
}

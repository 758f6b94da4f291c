/*
 * Plays back a saved recording, keeping its .wav audio in step with per-half-second readings taken
 * from a matching .fhr file. Start-up reads the file name and upload state from the intent,
 * prepares a MediaPlayer and builds the reading array before any view is bound. During playback
 * two repeating runnables share the main-thread handler: one maps the player position to a reading
 * index and shows heart rate, toco and elapsed time, and the other animates a heart image at the
 * current rate. Uploads and remaining-count queries run on background threads and report back
 * through handler messages. Sharing captures the chart view as a PNG and opens a send chooser, and
 * the volume keys drive the music stream directly.
 */
package com.taltavel.babynet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltavel.dialog.MyProgressDialog;
import com.taltavel.http.FileFormat;
import com.taltavel.http.HttpGets;
import com.taltavel.http.HttpPostFiles;
import com.taltavel.http.HttpUtils;
import com.taltavel.http.JsonParser;
import com.taltavel.http.RemainUploadTimes;
import com.taltavel.http.ResultData;
import com.taltavel.tenmonthbaby.bean.Listener;
import com.taltavel.tenmonthbaby.bean.Pregnant;
import com.taltavel.tenmonthbaby.fragment.HistoryFragmentServer;
import com.taltavel.tenmonthbaby.view.EcgRecordView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordActivity extends BaseActivity implements OnClickListener {
	final String tag = "RecordActivity";
	
	private AudioManager mAudioManager;
	MyProgressDialog mpd;
	/**
	 * Holds one reading per 500 ms of audio. It starts empty so that the view and setRate still
	 * work when the player fails to prepare.
	 */
	private Listener.TimeData[] datas = new Listener.TimeData[0];
	private EcgRecordView recordView;
	private Button controlBtn, backBtn, uploadBtn;
	private String fName,  titleName, totalTimeStr = "00:00";
	private TextView rateTv, tocoTv, timingTv, timeTv, soundTv, beatTimesTv, 
					titleTv, mPlayBackTv;
	private DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm",
			Locale.getDefault());
	private ImageView beatIv;
	/**
	 * Flips on each beatR run so the two heart images alternate.
	 */
	private boolean isBig = false;
	/**
	 * beatTimes is counted while getDatas parses the file, and currRate holds the latest raw heart
	 * rate that beatR uses for its delay.
	 */
	private int beatTimes, currRate, currVolume, maxVolume;
	/**
	 * 0 means not yet uploaded; any other value blocks uploading with a toast, and a successful
	 * upload sets it to 2.
	 */
	private byte fState = 0;
	private File recordPath;

	private MediaPlayer player;
	
	private TextView queryTitleTv = null, queryTextTv = null;
	private Button queryPosiBtn = null, queryNegaBtn = null;
	private AlertDialog queryRemainDialog;
	/**
	 * Written by the background query thread and read by the dialog on the main thread.
	 */
	private int remainNumber = 0;
	private LinearLayout sharell;
	
	private final int MSG_ERR = 100, MSG_SHOW_REMAINDER = 101,
			MSG_UPLOADING_FILES = 102;
	private static final String ERR_MSG = "errmsg";

	/**
	 * The handler is bound to the thread that creates the activity, so background threads send
	 * messages here to update views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ERR:
				Bundle bundle = msg.getData();
				String obj = bundle.getString(ERR_MSG);
				BabyApplication.showToast(obj);
				break;
			case MSG_SHOW_REMAINDER:
				showQueryDialog();
				break;
			case MSG_UPLOADING_FILES:
				uploadDataStart();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while the chart plays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// initData must run first because initUI hands the player, readings, title and beat count
		// to the views.
		initData();
		initUI();
		// Comes after initUI because timingTv is only bound there.
		timingTv.setText("00:00/" + totalTimeStr);
	}
	
	private void initUI() {
		// Rebinds every view and listener; onConfigurationChanged calls this again so the new
		// layout gets the same data.
		setContentView(R.layout.record);
		backBtn = (Button) findViewById(R.id.record_back_btn);
		titleTv = (TextView) findViewById(R.id.record_title_tv);
		uploadBtn = (Button) findViewById(R.id.record_upload_btn);
		beatTimesTv = (TextView) findViewById(R.id.record_beat_times_tv);
		soundTv = (TextView) findViewById(R.id.record_sound_tv);
		beatIv = (ImageView) findViewById(R.id.record_heart_beat_iv);
		rateTv = (TextView) findViewById(R.id.record_heart_rate_tv);
		tocoTv = (TextView) findViewById(R.id.record_toco_tv);
		timingTv = (TextView) findViewById(R.id.record_timing_tv);
		timeTv = (TextView) findViewById(R.id.record_time_tv);
		recordView = (EcgRecordView) findViewById(R.id.record_self_erv);
		controlBtn = (Button) findViewById(R.id.record_contorl_btn);
		sharell = (LinearLayout) findViewById(R.id.record_bottom_ll);
		mPlayBackTv = (TextView) findViewById(R.id.record_play_back);
		
		uploadBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		uploadBtn.setOnClickListener(this);
		controlBtn.setOnClickListener(this);
		sharell.setOnClickListener(this);
		
		titleTv.setText(titleName);
		beatTimesTv.setText(Integer.toString(beatTimes));
		recordView.setDatas(datas);
		recordView.setMediaPlay(player);
	}

	private void initData() {
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		fName = getIntent().getStringExtra(Utils.F_NAME);
		fState = getIntent().getByteExtra(HistoryFragmentServer.FILE_STATE,(byte)0);
		recordPath = Utils.RecordFile;
		initTitle();
		initPlay();
	}
	
	private void initTitle() {
		// Example recordings get a fixed title instead of a parsed date.
		if (fName.startsWith("example")) {
			titleName = getResources().getString(R.string.example_title);
		} else {
			// The name must have at least three underscore-separated parts with a numeric third
			// part, read as epoch milliseconds. The first two values from Pregnant.getTime are
			// shown with the week and day strings.
			String name = fName.split("_")[2];
			long birthday = BabyApplication.pregnant.getCalendar()
					.getTimeInMillis();
			long recordTime = Long.parseLong(name);
			int[] times = Pregnant.getTime(birthday, recordTime);
			titleName = times[0] + getString(R.string.week) + times[1]
					+ getString(R.string.day);
		}
	}
	
	private void initPlay() {
		// Listeners are attached before prepare so completion and seek events reach the UI.
		player = new MediaPlayer();
		player.setOnCompletionListener(mpCompletionListener);
		player.setOnSeekCompleteListener(mpSeekListener);
		try {
			String mRecordPath = new File(recordPath, fName + ".wav").getAbsolutePath();
			player.setDataSource(mRecordPath);
			// prepare() is synchronous, so getDuration is valid on the next line.
			player.prepare();
			long length = player.getDuration();
			// datas and totalTimeStr are set only when the player prepares without an exception;
			// until then datas is empty.
			datas = getDatas(length);
			
			XLog.i("hxx", "total : " + length);
			// The duration is in milliseconds; dividing by 1000 gives the seconds that formatTime
			// receives.
			totalTimeStr = Listener.formatTime(player.getDuration()/1000);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The clock is restarted on every resume; startTime removes any pending run first, so only
		// one chain exists.
		startTime();
		currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		soundTv.setText(Integer.toString(currVolume));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initUI();
		// Restores the readings and button state on the new layout from the player's current
		// position.
		int milliseconds = player.getCurrentPosition();
		setRate(milliseconds);
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		timeTv.setText(format.format(date));
		soundTv.setText(Integer.toString(currVolume));
		if (player.isPlaying()) {
			controlBtn.setBackgroundResource(R.drawable.ecg_run);
			mPlayBackTv.setVisibility(View.VISIBLE);
		} else {
			controlBtn.setBackgroundResource(R.drawable.ecg_stop);
			mPlayBackTv.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops the audio and both playback loops, and also stops the clock until the next
		// onResume.
		pause();
		handler.removeCallbacks(timeR);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After release the player cannot be used again, which is why this only happens on
		// destroy.
		player.stop();
		player.release();
	}
	
	//时间更新
	@SuppressWarnings("deprecation")
	private void startTime() {
		long time = System.currentTimeMillis();
		// This is the number of milliseconds into the current minute; at 12:34:45.300 it is 45300,
		// so the delay is 14700 and the first update lands on the minute, after which timeR
		// repeats every 60 s.
		int min = (int) (time % (60 * 1000));
		int delay = 60 * 1000 - min;
		Date date = new Date(time);
		timeTv.setText(format.format(date));
		handler.removeCallbacks(timeR);
		handler.postDelayed(timeR, delay);
	}

	Runnable timeR = new Runnable() {
		public void run() {
			Date date = new Date(System.currentTimeMillis());
			timeTv.setText(format.format(date));
			handler.postDelayed(timeR, 1 * 60 * 1000);
		}
	};
	
	Runnable playR = new Runnable() {
		public void run() {
			// Polls every 500 ms, which matches the spacing between readings.
			int milliseconds = player.getCurrentPosition();
			XLog.i(tag, "playR : " + milliseconds);
			setRate(milliseconds);
			handler.postDelayed(playR, 500);
		}
	};

	private void setRate(int milliseconds) {
		recordView.setTime(milliseconds);
		String currStr = Listener.formatTime(milliseconds / 1000);
		// One reading covers 500 ms, so 12750 ms maps to index 25.
		int index = milliseconds/500;
		setRate(index, currStr);
	}
	
	private void setRate (int index, String currStr) {
		timingTv.setText(currStr + "/" + totalTimeStr);
		// Outside the array only the timer text changes and the last reading stays on screen.
		if ((index < datas.length) && (index >= 0)) {
			Listener.TimeData data = datas[index];
			// Only values from 50 to 210 are displayed; currRate still takes the raw value,
			// including out-of-range ones.
			if (data.heartRate >= 50
					&& data.heartRate <= 210)
				rateTv.setText(String.valueOf(data.heartRate));
			else
				rateTv.setText(getString(R.string.data_none));
			currRate = data.heartRate;
			tocoTv.setText(String.valueOf(data.tocoWave));
		}
	}
	
	Runnable beatR = new Runnable() {
		public void run() {
			if (isBig) {
				beatIv.setImageResource(R.drawable.heart_beat_2);
			} else {
				beatIv.setImageResource(R.drawable.heart_beat_1);
			}
			isBig = !isBig;
			long delayMillis = 250;
			XLog.i("hxx", "currRate : " + currRate);
			// Each run shows half a beat, so 30000/rate gives a full image cycle per beat: at 120
			// the delay is 250 ms and the cycle is 500 ms. With no rate the default of 250 ms is
			// used.
			if (currRate != 0)
				delayMillis = 30000 / currRate;
			handler.postDelayed(beatR, delayMillis);
		}
	};
	
	private Listener.TimeData[] getDatas(long length) {
		// The count is truncated, so 61250 ms gives 122 readings.
		int total = (int) (length / 500);
		XLog.v(tag, "total=" + total);
		Listener.TimeData[] datas = new Listener.TimeData[total];
		String fhrFilePath = new File(recordPath, fName + ".fhr")
				.getAbsolutePath();
		int i = 0;
		try {
			FhrHeader fh = new FhrHeader();
			fh.readFromFile(new File(fhrFilePath));
			FileInputStream fis = new FileInputStream(fhrFilePath);
			// The header is skipped only when FhrHeader judges it valid; otherwise records are
			// read from byte 0.
			if(fh.isUseful())
				fis.skip(fh.length);
			int len;
			// 1020 bytes hold 170 six-byte records.
			byte[] buffer = new byte[1020];
			len = fis.read(buffer);
			// each 6-byte record repeats its values "count" times
			readLoop:
			while (len > 0) {
				for (int j = 0; j <= len - 6; j += 6) {
					// The sixth byte is a signed repeat count; zero or negative counts add no
					// readings.
					int count = buffer[j + 5];
					if (count > 0) {
						// This is reset for each record, so among the repeated copies of one
						// record only the first marked copy keeps beatZd and adds to beatTimes.
						boolean manualBeat = true;
						for (int k = count; k > 0; k--) {
							// Once the array is full the labeled break leaves both loops and still
							// reaches fis.close().
							if (i >= total)
								break readLoop;
							datas[i] = new Listener.TimeData();
							datas[i].heartRate = buffer[j] & 0xff;
							datas[i].tocoWave = buffer[j + 1] & 0xff;
							datas[i].afmWave = buffer[j + 2] & 0xff;
							datas[i].status1 = buffer[j + 3] & 0xff;
							datas[i].status2 = buffer[j + 4] & 0xff;

							// Bit value 8 of status1 sets beatZd and bit value 4 sets beatBd.
							if ((datas[i].status1 & 8) != 0)
								datas[i].beatZd = 1;
							else
								datas[i].beatZd = 0;
							if ((datas[i].status1 & 4) != 0)
								datas[i].beatBd = 1;
							else
								datas[i].beatBd = 0;
							if (manualBeat && datas[i].beatZd == 1) {
								beatTimes++;
								manualBeat = false;
							} else {
								datas[i].beatZd = 0;
							}
							i++;
						}
					}
				}
				len = fis.read(buffer);
			}
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			XLog.v(tag, "size=" + i);
			// Fills the rest with zero readings, even after an IOException or a missing file, so
			// no index that setRate can reach is null.
			for (; i < total;) {
				datas[i++] = new Listener.TimeData(0, 0);
			}
		}
		return datas;
	}

	@Override
	public void onClick(View v) {
		if(v==backBtn) {
			finish();
		}else if(v==uploadBtn) {
			// Already-uploaded files only get a toast.
			if (fState != 0)
				BabyApplication.showToast(getResources().getString(
						R.string.upload_already));
			else {
				// 准备上传文件数据
				uploadDataStart();
			}
		}else if(v==controlBtn) {
			// Toggles playback, and the playback label follows the new state.
			if (player.isPlaying()) {
				pause();
				mPlayBackTv.setVisibility(View.INVISIBLE);
			} else {
				play();
				mPlayBackTv.setVisibility(View.VISIBLE);
			}
		}else if (v == sharell) {
			shareMsg();
		}
	}

	private void getRemainingSum() {
		// A null response posts nothing. An error code is posted as MSG_ERR text; success stores
		// the count and asks the main thread to show the dialog.
		Thread getRemainThread = new Thread() {
			public void run() {
				remainNumber = 0;
				String jsonRemain = HttpGets.getRemainUpLoadTimes(BabyApplication.pregnant.uid);
				if (jsonRemain != null) {
					RemainUploadTimes result = JsonParser.remainUploadTimesParser(jsonRemain);
					if (result.errmsg != 0) {
						String errMsg = HttpUtils.getErrorCode(RecordActivity.this, result.errmsg);
						Message msg = new Message();
						msg.what = MSG_ERR;
						Bundle bundle = new Bundle();
						bundle.putCharSequence(ERR_MSG, errMsg);
						msg.setData(bundle);
						handler.sendMessage(msg);
					} else {
						remainNumber = result.remain;
						Message msg = new Message();
						msg.what = MSG_SHOW_REMAINDER;
						msg.arg1 = result.remain;
						msg.obj = result;
						handler.sendMessage(msg);
					}
				}
			}
		};
		getRemainThread.start();
	}
	
	private void showQueryDialog() {
		// Built once and reused. show() runs before the window content is replaced because the
		// dialog sets up its own layout when first shown.
		if (queryRemainDialog == null) {
			queryRemainDialog = new AlertDialog.Builder(this).create();
			queryRemainDialog.setCanceledOnTouchOutside(false);
			queryRemainDialog.show();
			Window window = queryRemainDialog.getWindow();
			View layout = LayoutInflater.from(this).inflate(R.layout.query_remain_dialog,
					null);
			queryTitleTv = (TextView) layout.findViewById(R.id.query_dlg_title_tv);
			queryTextTv = (TextView) layout.findViewById(R.id.query_dlg_text);
			queryPosiBtn = (Button) layout.findViewById(R.id.query_dlg_posi_btn);
			queryNegaBtn = (Button) layout.findViewById(R.id.query_dlg_nega_btn);
			String textStr = getResources().getString(R.string.query_remain_number);
			queryTextTv.setText(String.format(textStr, remainNumber));
			int width = (int) getResources().getDimension(R.dimen.dialog_width);
			int height = (int) getResources().getDimension(R.dimen.dialog_height);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					width, height);
			window.setContentView(layout, params);
			queryNegaBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					queryRemainDialog.cancel();
				}
			});
			
			queryPosiBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no uploads left the dialog stays open and shows the empty message
					// instead.
					if (remainNumber > 0) {
						queryRemainDialog.cancel();
						Message msg = new Message();
						msg.what = MSG_UPLOADING_FILES;
						msg.arg1 = remainNumber;
						handler.sendMessage(msg);
					} else {
						queryTextTv.setText(getResources().getString(R.string.query_remain_empty));
					}
				}
			});
			
		} else {
			// Reuse only refreshes the count text.
			String textStr = getResources().getString(R.string.query_remain_number);
			queryTextTv.setText(String.format(textStr, remainNumber));
			queryRemainDialog.show();
		}
	}
	
	private void uploadDataStart() {
		// Repeats the state check because this is also reached through the handler message.
		if (fState != 0)
			BabyApplication.showToast(getResources().getString(
					R.string.upload_already));
		else {
			// 准备上传文件数据
			if (mpd == null) {
				String uploadText = getResources().getString(
						R.string.uploading);
				mpd = new MyProgressDialog(RecordActivity.this, uploadText);
			}
			mpd.show();
			Thread uploadThread = new Thread() {
				public void run() {
					// the dialog closes whichever way the upload ends
					try {
						// The finally block dismisses the dialog even if uploadingData throws.
						uploadingData(fName);
					} finally {
						mpd.dismiss();
					}
				}
			};
			uploadThread.start();
		}
	}
	
	private void uploadingData(String fName) {
		// 检查文件
		File wavF = new File(HttpUtils.DATA_FILE_PATH + fName + ".wav");
		if (!wavF.exists()) {
			Message msg = new Message();
			msg.what = MSG_ERR;
			Bundle bundle = new Bundle();
			bundle.putString(ERR_MSG, "Wave File isn't exist");
			msg.setData(bundle);
			handler.sendMessage(msg);
			return;
		} else {
			File fhrSF = new File(HttpUtils.DATA_FILE_PATH + fName + ".fhr");
			if (!fhrSF.exists()) {
				Message msg = new Message();
				msg.what = MSG_ERR;
				Bundle bundle = new Bundle();
				bundle.putString(ERR_MSG, "Fhr File isn't exist");
				msg.setData(bundle);
				handler.sendMessage(msg);
				return;
			} else {
				File fhrTF = FileFormat.fhrFileCreate(fName);
				if (fhrTF == null) {
					Message msg = new Message();
					msg.what = MSG_ERR;
					Bundle bundle = new Bundle();
					bundle.putString(ERR_MSG, "Fhr J File isn't exist");
					msg.setData(bundle);
					handler.sendMessage(msg);
					return;
				} else {

					// The source .fhr is converted into the file that is actually posted.
					FileFormat.fhrFileFormatConversion(fhrTF, fhrSF);

					FhrHeader fh = new FhrHeader();
					fh.readFromFile(fhrSF);
					// The literal "null" is sent when the header is not usable; otherwise the
					// first bluetoothNameLength characters are sent.
					String bluetoothName = "null";
					if(fh.isUseful())
						bluetoothName = String.valueOf(fh.bluetoothName, 0, fh.bluetoothNameLength);
					
					// 上传数据
					String response = HttpPostFiles.httpPostFiles(
							BabyApplication.pregnant.uid, fhrTF,
							wavF, bluetoothName);
					// The server's message is posted whether the upload succeeded or not.
					ResultData result = JsonParser.resultParser(response);
					String errMsg = HttpUtils.getErrorCode(RecordActivity.this, result.errmsg);
					Message msg = new Message();
					msg.what = MSG_ERR;
					Bundle bundle = new Bundle();
					bundle.putCharSequence(ERR_MSG, errMsg);
					msg.setData(bundle);
					handler.sendMessage(msg);
					if (result.errmsg == 0) {
						// 如果上传成功则修改状态
						fState = 2;
					}
				}
			}
		}
	}
	
	private void play() {
		controlBtn.setBackgroundResource(R.drawable.ecg_run);
		player.start();
		// Both loops start 100 ms after playback begins; pause and completion remove them.
		handler.postDelayed(playR, 100);
		handler.postDelayed(beatR, 100);
	}
	
	private void pause() {
		controlBtn.setBackgroundResource(R.drawable.ecg_stop);
		// The guard matters because onStop calls pause whatever the player's state is.
		if(player.isPlaying()) {
			player.pause();
		}
		handler.removeCallbacks(beatR);
		handler.removeCallbacks(playR);
	}
	
	private OnCompletionListener mpCompletionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			controlBtn.setBackgroundResource(R.drawable.ecg_stop);
			mPlayBackTv.setVisibility(View.INVISIBLE);
			handler.removeCallbacks(beatR);
			handler.removeCallbacks(playR);
			// Shows the final reading and the full duration once playback ends.
			setRate(datas.length-1, totalTimeStr);
		}
		
	};
	
	private OnSeekCompleteListener mpSeekListener = new OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			// Refreshes the readings at the new position after a seek.
			int milliseconds = player.getCurrentPosition();
			XLog.i(tag, "milliseconds : " + milliseconds);
			setRate(milliseconds);
		}
	};
	
	/**
	 * 音量调节
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys are consumed here; other keys go to the default handling.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			currVolume++;
			// Volume keys are consumed here and kept within 0..maxVolume; flag 0 sets the volume
			// without showing the system volume panel.
			if (currVolume > maxVolume)
				currVolume = maxVolume;
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					currVolume, 0);
			soundTv.setText(Integer.toString(currVolume));
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			currVolume--;
			if (currVolume < 0)
				currVolume = 0;
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					currVolume, 0);
			soundTv.setText(Integer.toString(currVolume));
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	/** 分享 */
	private Bitmap getBitmap() {
		// The bitmap is taken while the drawing cache is enabled, and the cache is turned off
		// afterward.
		recordView.setDrawingCacheEnabled(true);
		Bitmap bitmap = recordView.getDrawingCache();
		Bitmap b = Bitmap.createBitmap(bitmap);
		recordView.setDrawingCacheEnabled(false);
		return b;
	}

	private File save(Bitmap bitmap) {
		File imgFile = new File(Environment.getExternalStorageDirectory(),
				BabyApplication.TMB + "/" + BabyApplication.IMAGE);
		// Deletes earlier .png files so only the newest shared image stays in the folder.
		File files[] = imgFile.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().endsWith(".png"))
					f.delete();
			}
		}
		// A timestamp name keeps each saved image distinct.
		String imgName = System.currentTimeMillis() + ".png";
		return saveImage(bitmap, imgFile, imgName);
	}
	
	private void shareMsg() {
		String activityTitle = getString(R.string.activityTitle);

		String msgTitle = getString(R.string.msgTitle);
		String msgText = getString(R.string.msgText);
		Bitmap bitmap = getBitmap();
		File imgFile = save(bitmap);
		String imgPath = null;
		// If saving fails the path stays null and a text-only message is shared.
		if (imgFile != null)
			imgPath = imgFile.getAbsolutePath();
		shareMsg(RecordActivity.this, activityTitle, msgTitle, msgText, imgPath);
	}

	public static File saveImage(Bitmap bitmap, File imgFile, String imgName) {
		return saveImage(bitmap, imgFile, imgName, CompressFormat.PNG, 100);
	}

	public static File saveImage(Bitmap bitmap, File imgFile, String imgName,
			CompressFormat format, int quality) {
		// Returns null when there is no bitmap or name, or when the folder is missing and cannot
		// be created.
		if (bitmap == null || imgName == null)
			return null;
		if (!imgFile.exists() && !imgFile.mkdirs()) {
			return null;
		}
		BufferedOutputStream bos = null;
		File imgF = new File(imgFile, imgName);
		try {
			bos = new BufferedOutputStream(new FileOutputStream(imgF));
			// Any exception while writing makes the method return null; the stream is flushed and
			// closed in finally either way.
			bitmap.compress(format, quality, bos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			imgF = null;
		} catch (Exception e) {
			e.printStackTrace();
			imgF = null;
		} finally {
			if (bos != null) {
				try {
					bos.flush();
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return imgF;
	}
	
	private void shareMsg(Context context, String activityTitle,
			String msgTitle, String msgText, String imgPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// Without a path only plain text is sent; an existing file is attached as a PNG stream.
		if (imgPath == null || imgPath.equals("")) {
			intent.setType("text/plain"); // 纯文本
		} else {
			File f = new File(imgPath);
			if (f != null && f.exists() && f.isFile()) {
				intent.setType("image/png");
				Uri u = Uri.fromFile(f);
				intent.putExtra(Intent.EXTRA_STREAM, u);
			}
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
		intent.putExtra(Intent.EXTRA_TEXT, msgText);
		// NEW_TASK is set because the context passed in need not be an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(intent, activityTitle));
	}

}

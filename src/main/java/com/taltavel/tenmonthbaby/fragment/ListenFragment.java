/*
 * Shows live readings from a bound Bluetooth service and can record them, marking movements and
 * toco resets on request. The constructor builds the views, starts the clock through onResume and
 * binds BlueService; once the binding connects, startListen starts the service, a DataThread and a
 * DataLostDetector. Every 500 ms DataThread's timer pulls the latest frame, decodes it into
 * fields, feeds EcgView and a Listener, and posts REFRESH so the handler updates views on the main
 * thread. BeatThread posts BEAT at a pace set by the heart rate to animate the heart image. ERROR,
 * raised by the detector or the service's exit callback, clears the display and runs stopListen.
 */
package com.taltavel.tenmonthbaby.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltavel.babynet.BabyApplication;
import com.taltavel.babynet.BlueService;
import com.taltavel.babynet.BluetoothData;
import com.taltavel.babynet.R;
import com.taltavel.babynet.SysData;
import com.taltavel.babynet.XLog;
import com.taltavel.tenmonthbaby.bean.Listener;
import com.taltavel.tenmonthbaby.view.EcgView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ListenFragment extends BaseFragment implements View.OnClickListener{
	private static final String TAG = "ListenFragment";

	/**
	 * Message codes for handler; timer threads post them so that every view change runs on the
	 * handler's thread.
	 */
	private final int REFRESH = 1;
	private final int BEAT = 2;
	private final int ERROR=3;
	/**
	 * Levels decoded from the low two bits of status1; showSignal maps each to a drawable.
	 */
	private final int SIGNAL_NONE = 0x00, SIGNAL_LOW = 0x01,
			SIGNAL_HIGH = 0x02, SIGNAL_FULL = 0x03; // 信号
	/**
	 * Levels from the low three bits of status2, so values 5 to 7 can arrive and fall to the
	 * battery0 default.
	 */
	private final int BATTERY0 = 0x00, BATTERY1 = 0x01, BATTERY2 = 0x02,
			BATTERY3 = 0x03, BATTERY4 = 0x04; // 电池

	// Views
	private TextView beatTimesTv;
	private ImageButton beatIb;
	private ImageButton tocoReset;
	private TextView tocoResetTv;
	private TextView tocoValueTv;
	private TextView heartRateTv;
	private TextView soundTv;
	private ImageView heartBeatIv;
	private ImageView signalIv;
	private ImageView batteryIv;
	private TextView timingTv;
	private TextView timeTv;
	private Button controlBtn;
	private EcgView ecgView;
	private View tocoArea;

	private int heartRate; // 心率
	private int tocoWave; // toco波
	private int afmWave; // afm波
	private int status1; // 状态1
	private int status2; // 状态2
	private int signal; // 信号
	private int probeBattery; // 探头

	private DataThread dataThread; // 数据采集处理线程
	/**
	 * Latest frame: byte 0 heart rate, 1 toco, 2 afm, 3 status1, 4 status2. onClick also reads
	 * byte 3 to mark movements and resets.
	 */
	private byte[] currBs; // 当前从蓝牙接收到数据
	private boolean isListen; // 是否加载测数据	
	private boolean isRecord; // 是否正在听诊(测BPM数据)
	private int volume;
	private DataLostDetector dataLostDetector;

	/**
	 * initData runs onResume before doBindService, so mBlueService is still null and startListen
	 * does nothing; listening starts later from onServiceConnected.
	 */
	public ListenFragment(Context context, int config) {
		super(context, config);
		tocoResetValue = context.getResources().getStringArray(
				R.array.toco_reset_array);
		initUI();
		// 传递给CEGView显示，当前线程会一直对dataList进行操作
		ecgView.setDataList(dataList);
		initData();
		doBindService();
	}

	public void setCurrent(int curVol) {
		this.setVolume(curVol);
	}

	/**
	 * Zeroes the decoded fields and their views; the next REFRESH overwrites them if frames keep
	 * coming.
	 */
	protected void clearDataShow() {
		heartRate = 0;
		tocoWave = 0;
		afmWave = 0;
		status1 = 0;
		status2 = 0;
		signal = 0;
		probeBattery = 0;
		tocoValueTv.setText("0");
		heartRateTv.setText("0");
		signalIv.setImageResource(R.drawable.signal_0);
		batteryIv.setImageResource(R.drawable.battery0);
	}
	
	private String[] tocoResetValue = null;

	@Override
	public void initUI() {
		LayoutInflater.from(getContext()).inflate(R.layout.frag_listen, this);
		beatTimesTv = (TextView) findViewById(R.id.fl_beat_times_tv);
		beatIb = (ImageButton) findViewById(R.id.fl_beat_ib);
		tocoReset = (ImageButton) findViewById(R.id.fl_tocoreset_ib);
		tocoArea = findViewById(R.id.fl_toco_area);
		tocoValueTv = (TextView) findViewById(R.id.fl_toco_tv);
		tocoResetTv = (TextView) findViewById(R.id.fl_toco_reset_tv);
		// SysData.tocoResetValue is used as an index into the toco_reset_array strings, so it must
		// stay within that array's bounds.
		tocoResetTv.setText("(" + tocoResetValue[SysData.tocoResetValue] + ")");
		heartRateTv = (TextView) findViewById(R.id.fl_heart_rate_tv);
		soundTv = (TextView) findViewById(R.id.fl_sound_tv);
		heartBeatIv = (ImageView) findViewById(R.id.fl_heart_beat_iv);
		signalIv = (ImageView) findViewById(R.id.fl_signal_iv);
		batteryIv = (ImageView) findViewById(R.id.fl_battery);
		timingTv = (TextView) findViewById(R.id.fl_timing_tv);

		ecgView = (EcgView) findViewById(R.id.fl_self_ev);
		controlBtn = (Button) findViewById(R.id.fl_contorl_btn);
		timeTv = (TextView) findViewById(R.id.fl_time_tv);

		beatIb.setOnClickListener(this);
		tocoReset.setOnClickListener(this);
		controlBtn.setOnClickListener(this);
		tocoArea.setOnClickListener(this);
	}

	@Override
	public void initData() {
		onResume();
	}

	private void showSignal(int signal) {
		int id;
		switch (signal) {
		case SIGNAL_NONE:
			id = R.drawable.signal_0;
			break;

		case SIGNAL_LOW:
			id = R.drawable.signal_1;
			break;

		case SIGNAL_HIGH:
			id = R.drawable.signal_2;
			break;

		case SIGNAL_FULL:
			id = R.drawable.signal_3;
			break;

		default:
			id = R.drawable.signal_0;
			break;
		}
		signalIv.setImageResource(id);
	}

	private void showProbeBattery(int power) {
		int id;
		switch (power) {
		case BATTERY0:
			id = R.drawable.battery0;
			break;

		case BATTERY1:
			id = R.drawable.battery1;
			break;

		case BATTERY2:
			id = R.drawable.battery2;
			break;

		case BATTERY3:
			id = R.drawable.battery3;
			break;

		case BATTERY4:
			id = R.drawable.battery4;
			break;

		default:
			id = R.drawable.battery0;
			break;
		}
		batteryIv.setImageResource(id);
	}

	/**
	 * Only stores and shows the value; onCreate shows it again after rebuilding the views.
	 */
	private void setVolume(int volume) {
		this.volume = volume;
		soundTv.setText(Integer.toString(volume));
	}

	/**
	 * run returns as soon as the timer and beat thread are started, so the thread itself ends at
	 * once; isRun, not isAlive, tells startListen whether a session is still active.
	 */
	private class DataThread extends Thread {
		boolean isRun = true;
		BeatThread beatThread = new BeatThread();
		Listener listener = new Listener();
		Timer timer = new Timer();

		public DataThread() {
		}

		public void run() {
			timer.schedule(timerTask, 0, 500);
			beatThread.start();
		}

		TimerTask timerTask = new TimerTask() {
			
			@Override
			public void run() {
				// A null frame skips the whole tick, so no REFRESH is posted and the views keep
				// their last values.
				currBs = mBlueService.getCurrData();
				if(currBs!=null ){
					Log.e("timerTread", "timerTread..3");
					heartRate = currBs[0] & 0xff;
					tocoWave = currBs[1] & 0xff;
					afmWave = currBs[2] & 0xff;
					status1 = currBs[3] & 0xff;
					status2 = currBs[4] & 0xff;
					// Example: status1 0x07 gives signal 3 (full) and beatBd 1; status2 0x0C gives
					// probeBattery 4.
					signal = status1 & 0x03;
					int beatBd = (status1 & 0x04) >> 2;
					probeBattery = status2 & 0x07;
					
					Listener.TimeData timeData = new Listener.TimeData(heartRate, tocoWave,
							afmWave, status1, status2, beatBd);
					ecgView.addBeat(timeData);
					listener.addBeat(timeData);
					// The beat thread reads this value to pace the heart animation.
					beatThread.rate = heartRate;
					handler.sendEmptyMessage(REFRESH);
				}
				
			}
		}; 

		/**
		 * Stops the beat thread, the polling timer and any queued REFRESH, then saves the
		 * Listener's collected data; isRun false lets startListen create a new DataThread later.
		 */
		public void stopSelf() {
			beatThread.stopSelf();
			timerTask.cancel();
			timer.cancel();
			handler.removeMessages(REFRESH);
			listener.save();
			isRun = false;
		}
	}

	private class BeatThread extends Thread {
		private int rate; // 当前心率值
		private boolean isRun = true;

		public BeatThread() {
		}

		public void run() {
			while (isRun) {
				// Read once: the timer thread may set it to 0 at any moment.
				int rate = this.rate;
				if (rate > 0) {
					// 每半个心跳周期切换一次心形图像
					try {
						// Sleeps half a beat period in ms. Example: rate 120 gives 30000/120 = 250
						// ms per toggle, two toggles per beat, so one beat every 500 ms.
						Thread.sleep(60 * 500 / rate);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(BEAT);
				} else {
					try {
						// With no heart rate, the loop only polls every 300 ms and posts no BEAT.
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// 停止当前线程
		public void stopSelf() {
			isRun = false;
			// Clears queued BEATs; a loop already sleeping can still post one more before it sees
			// isRun.
			handler.removeMessages(BEAT);
		}
	}

	private boolean isBig = false; // 心形大小

	private DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm",
			Locale.getDefault());

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the fragment, which
	 * runs the view updates below.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH:
				// Heart rates outside 50 to 210 and toco values above 100 show data_none; tocoWave
				// is masked with 0xff, so it is never negative.
				if (heartRate >= 50 && heartRate <= 210) {
					heartRateTv.setText(Integer.toString(heartRate));
				} else {
					heartRateTv.setText(mainActivity.getString(R.string.data_none));
				}
				if(tocoWave<=100&&tocoWave>=0){
				tocoValueTv.setText(Integer.toString(tocoWave));
				}else{
					tocoValueTv.setText(mainActivity.getString(R.string.data_none));
		
				}
				showSignal(signal);
				showProbeBattery(probeBattery);
				if (isRecord) {
					timingTv.setText(dataThread.listener.timing);
				}
				if (mBlueService.getSocketValue() != null) {
					// SysData.changed makes this send the volume and toco reset settings frame
					// once, then the flag is cleared. Byte 8 of the 9-byte frame stays 0.
					if (SysData.changed) {
						SysData.changed = false;
						byte[] data = new byte[9];
						data[0] = BluetoothData.HEADER1;
						data[1] = BluetoothData.HEADER2;
						data[2] = (byte) 0x0a;
						data[3] = (byte) SysData.fhrVolume;
						data[4] = (byte) SysData.tocoResetValue;
						data[5] = (byte) 0x01;
						data[6] = (byte) 0xff;
						data[7] = (byte) 0xff;
						mBlueService.sendByBluetooth(data, 9);
					}
				}
				// Redrawn on every refresh so that a changed reset setting shows without
				// rebuilding views.
				tocoResetTv.setText("(" + tocoResetValue[SysData.tocoResetValue]
						+ ")");
				break;
			case BEAT:
				if (isBig) {
					heartBeatIv.setImageResource(R.drawable.heart_beat_2);
				} else {
					heartBeatIv.setImageResource(R.drawable.heart_beat_1);
				}
				isBig = !isBig;
				break;
			// Reached from the exception-exit callback or from DataLostDetector.
			case ERROR:
				clearDataShow();
				String error = getContext().getString(R.string.exception_exit);
				BabyApplication.showToast(error);
			   stopListen();
			break;
			}
		}
	};

	/**
	 * Reposts itself each minute; startTime sets the first delay so updates land on minute
	 * boundaries.
	 */
	private Runnable timeR = new Runnable() {
		@Override
		public void run() {
			Date date = new Date(System.currentTimeMillis());
			timeTv.setText(format.format(date));
			// 每分钟一次
			handler.postDelayed(timeR, 60 * 1000);
		}
	};
	private LinkedList<Listener.TimeData> dataList = new LinkedList<Listener.TimeData>();

	private BlueService mBlueService = null;
	private boolean mIsBound = false;
	/**
	 * May be called off the main thread, so it only posts ERROR and leaves the view work to the
	 * handler.
	 */
	private BlueService.OnExceptionExitListener exceptionExitListener = new BlueService.OnExceptionExitListener() {
		
		@Override
		public void onExceptionExit() {
              Log.e("hxx", "\u5bee\u509a\u7236\u9365\u70b6\u769f\u9351\u82a5\u669f\u951b\ufffd");
			   handler.sendEmptyMessage(ERROR);
		}
	};
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Registers the exit callback before startListen, so a failure after listening starts
			// reaches the handler.
			mBlueService = ((BlueService.BlueBinder) service).getService();
			mBlueService.setOnExceptionExitListener(exceptionExitListener);
			startListen();// 建立连接后立即开始listen
		}

		public void onServiceDisconnected(ComponentName className) {
			mBlueService = null;
		}
	};

	private void doBindService() {
		mainActivity.bindService(new Intent(mainActivity, BlueService.class),
				mConnection, Context.BIND_AUTO_CREATE);
		// Set right after the bind request; doUnbindService relies on it to unbind only once.
		mIsBound = true;
	}

	private void doUnbindService() {
		if (mIsBound) {
			mainActivity.unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	/**
	 * First check runs 3000 ms after start, then every 500 ms. Each tick sets the service's
	 * data-lost flag, and finding it already set raises ERROR.
	 */
	private class DataLostDetector{

		Timer timer;
		public DataLostDetector(){
			timer=new Timer();
		}

             public void startCounter(){
            	 timer.schedule(new DetectorTask(), 3000,500);
             }
             
             
             class DetectorTask extends TimerTask{

				@Override
				public void run() {
					if(mBlueService!=null){
						// Example: the flag is set at 3000 ms; if it is still set at 3500 ms,
						// current data is cleared and ERROR is posted.
						if(!mBlueService.isDataLostFlag()){
							mBlueService.setDataLostFlag(true);	
						 Log.i("timerTread", "timerTread..0");
						}else{
							Log.e("timerTread", "timerTread..1");
							mBlueService.clearCurrData();
							 handler.sendEmptyMessage(ERROR);
							 // A cancelled Timer cannot be scheduled again, so startCounter works
							 // only once per detector. Cancelling also means ERROR is sent only
							 // once.
							 timer.cancel();
					
						}
						
					}else{
						// A missing service is also treated as lost data.
						Log.e("timerTread", "timerTread..2");
						handler.sendEmptyMessage(ERROR);
						timer.cancel();
					
					}
				}
            	 
             }
             
	}

	// 开始听诊连接蓝牙开始准备接收数据
	private void startListen() {
		XLog.w(TAG, "enter startListen()");
		// 判断当前蓝牙状态，未连接时方能开始listen
		if (mBlueService != null) {
			XLog.w(TAG, "mBlueService.getConnState()=" + mBlueService.getConnState());
			// Listening starts only in STATE_NONE. Marking beats needs STATE_CONNECTED.
			if (mBlueService.getConnState() == BlueService.STATE_NONE) {
				XLog.w(TAG, dataThread==null ? "null" :":" + dataThread.isRun);
				// Listening starts only if no session runs; isListen also blocks a second start
				// while stopListen has not run.
				if (dataThread == null || !dataThread.isRun) {
					XLog.w(TAG, "isListen=" + isListen);
					if (!isListen) {
						isListen = true;
						// Order: start the service, zero the views, create the thread, clear
						// EcgView, start the thread, then arm a fresh detector, since a cancelled
						// Timer cannot be reused.
						mBlueService.start();// 开始监听蓝牙
						// 初始化，清空历史数据
						beatTimesTv.setText(Integer.toString(0));
						tocoValueTv.setText(Integer.toString(0));
						heartRateTv.setText(Integer.toString(0));
						timingTv.setText(R.string.time_zero);
						// 启动数据采集线程，组建数据采集器
						dataThread = new DataThread();
						ecgView.clear();
						dataThread.start();
						dataLostDetector = new DataLostDetector();
						dataLostDetector.startCounter();
					}
				}
			}
		}
	}

	// 中止听诊，停止录制BPM数据，停止采集数据线程，取消蓝牙连接
	private void stopListen() {
		// Runs first because stopRecord reads dataThread.listener, which must still belong to the
		// live session.
		stopRecord();// 会停止记录BPM数据
		XLog.w(TAG, "stopListen(), isListen=" + isListen);
		if (isListen) {
			isListen = false;
			if (dataThread != null) {
				dataThread.stopSelf(); // 停止采集数据线程
			}
			if (dataLostDetector != null) {
				// Stops the detector so it cannot post ERROR again after listening ends.
				dataLostDetector.timer.cancel();
			}
			mBlueService.cancel();// 取消与蓝牙的连接
		}
	}

	// 开始记录BPM数据
	private void startRecord() {
		// 需先开启听诊，才能开始记录数据
		if (isListen && !isRecord) {
			// Resets the Listener's start time and beat count, so the timing and movement count
			// shown cover only this recording.
			isRecord = true;
			controlBtn.setBackgroundResource(R.drawable.ecg_run);
			dataThread.listener.startT = System.currentTimeMillis();
			dataThread.listener.beatTimes = 0;
			beatTimesTv.setText(Integer.toString(0));	
			if (mBlueService != null) {
				// 通知蓝牙服务开始记录
				mBlueService.startRecord();
			}
		}
	}

	// 停止记录BPM数据
	private void stopRecord() {
		// Resets only recording state; listening and data collection go on.
		if (isRecord) {
			isRecord = false;
			controlBtn.setBackgroundResource(R.drawable.ecg_stop);
			dataThread.listener.beatTimes = 0;
			beatTimesTv.setText(Integer.toString(0));
			timingTv.setText(R.string.time_zero);
			if (mBlueService != null) {
				mBlueService.stopRecord(); // 通知蓝牙服务停止记录
			}
		}
	}

	// 开始时间
	private void startTime() {
		long time = System.currentTimeMillis();
		// Example: 42500 ms into the minute gives a delay of 17500 ms, so timeR first runs at the
		// next minute boundary.
		int delay = (int) (time % (60 * 1000));
		delay = 60 * 1000 - delay;
		Date date = new Date(time);
		timeTv.setText(format.format(date));
		handler.postDelayed(timeR, delay);
	}

	// 停止时间
	private void stopTime() {
		handler.removeCallbacks(timeR);
	}

	public void onClick(View v) {
		if (v == beatIb) {
			if (mBlueService != null) {
				if (mBlueService.getConnState() == BlueService.STATE_CONNECTED
						&& isRecord) {
					if (currBs != null) {
						// 当前数据未标记胎动
						if ((currBs[3] | 0x08) != currBs[3]) {
							dataThread.listener.beatTimes++;
							beatTimesTv.setText(Integer
									.toString(dataThread.listener.beatTimes));
							ecgView.addSelfBeat();
							mBlueService.changeBeat(currBs);
						}
					}
				} else {
					// 未听诊或未记录
					if (mBlueService.getConnState() == BlueService.STATE_NONE
							|| !isRecord) {
						String msg = mainActivity.getString(R.string.listen_not_start);
						BabyApplication.showToast(msg);
					}
				}
			}
		} else if (v == tocoReset && mBlueService != null) {
			if (currBs != null) {
				// 当前数据未标记toco置零
				if ((currBs[3] | 0x10) != currBs[3]) {
					ecgView.addTocoReset(); // 显示toco置零
					mBlueService.changeTocoResetState(currBs); // 状态改变
				}
			}

			// Same settings frame as in REFRESH, sent right away but only while connected.
			byte[] data = new byte[9];
			data[0] = BluetoothData.HEADER1;
			data[1] = BluetoothData.HEADER2;
			data[2] = (byte) 0x0a;
			data[3] = (byte) SysData.fhrVolume;
			data[4] = (byte) SysData.tocoResetValue;
			data[5] = (byte) 0x01;
			data[6] = (byte) 0xff;
			data[7] = (byte) 0xff;
			if (mBlueService.getConnState() == BlueService.STATE_CONNECTED) {
				mBlueService.sendByBluetooth(data, 9);
			}
		} else if (v == controlBtn) {
			if (isRecord) {
				stopRecord();
			} else {
				startRecord();
			}
		} 
	}

	@Override
	public void onCreate(int config) {
		super.mConfig = config;
		removeAllViews();
		initUI();
		ecgView.setDataList(dataList);
		try {
			int times = dataThread.listener.beatTimes;
			beatTimesTv.setText(Integer.toString(times));
		} catch (NullPointerException e) {
		}
		soundTv.setText(Integer.toString(volume));
		showSignal(signal);
		showProbeBattery(probeBattery);
		try {
			// Shows the heart rate last handed to the beat thread, without the 50 to 210 check
			// used in REFRESH.
			int times = dataThread.beatThread.rate;
			heartRateTv.setText(Integer.toString(times));
		} catch (NullPointerException e) {
		}
		Date date = new Date(System.currentTimeMillis());
		timeTv.setText(format.format(date));

		if (isRecord) {
			String time = mainActivity.getString(R.string.time_zero);
			try {
				time = dataThread.listener.timing;
			} catch (NullPointerException e) {
			}
			timingTv.setText(time);
			controlBtn.setBackgroundResource(R.drawable.ecg_run);
		} else {
			controlBtn.setBackgroundResource(R.drawable.ecg_stop);
		}
		// Restarts the clock; startListen's guards keep a running session from being started
		// twice.
		onResume();
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onResume() {
		XLog.w(TAG, "onResume()");
		startTime();
		startListen();
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onStop() {
		// Stops the clock and listening but keeps the binding, which is only released in
		// onDestroy.
		XLog.w(TAG, "onStop()");
		stopTime();
		stopListen();
	}

	@Override
	public void onDestroy() {
		doUnbindService();
	}
	
	/**
	 * Null before the service connects and after it disconnects.
	 */
	public BlueService getBlueService() {
		return mBlueService;
	}
}

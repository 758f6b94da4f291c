/*
 * Lists audio files from a folder on external storage and plays them through one lazily created
 * MediaPlayer. initData builds the folder path and, when storage is mounted, initMusic copies
 * music in, scans the folder by extension and fills the list; a broadcast receiver repeats or
 * hides this as storage is mounted or ejected. List clicks, buttons and the seek bar all go
 * through playMusic, pause, resume, stop, playPre and playNext, which share the index curr and the
 * isStop flag. Playback starts asynchronously in onPrepared, which also sets the seek bar range
 * and starts a once-per-second refresh.
 */
package com.taltavel.tenmonthbaby.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltavel.babynet.BabyApplication;
import com.taltavel.babynet.R;
import com.taltavel.babynet.XLog;
import com.taltavel.tenmonthbaby.adapter.MusicAdapter;
import com.taltavel.tenmonthbaby.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class TeachBabyFragment extends BaseFragment {

	private String tag = TeachBabyFragment.class.getSimpleName();
	
	private TextView nameTv;
	private TextView currTv;
	private TextView totalTv;
	private SeekBar progSb;
	private Button stopBtn;
	private Button playBtn;
	private Button preBtn;
	private Button nextBtn;
	private TextView pathTv;
	private ListView listLv;
	private TextView tipsTv;
	
	private MediaPlayer mediaPlayer;
	
	/**
	 * True after stop() and while playMusic has not yet handed a file to the player; the play
	 * button then starts the current track afresh instead of resuming.
	 */
	private boolean isStop = false;
	
	private File musicFile;
	private ArrayList<String> musicList;
	private MusicAdapter musicAdapter;
	
	/**
	 * A file name is lowercased and matched against these; the first matching extension adds it
	 * once, because scanMusic breaks out after a match.
	 */
	private final  String supportFormats[] =  {".mp3", ".wav", ".wma", ".mid", ".aac", ".flac", ".ape", ".ogg"};

	/**
	 * Index into musicList of the current track; playPre and playNext wrap it, e.g. with 3 tracks,
	 * next from 2 gives 0 and previous from 0 gives 2.
	 */
	private int curr = 0;
	
	private Handler handler = new Handler();
	
	/**
	 * Reposts itself every 1000 ms, moving the seek bar and elapsed time to the player position in
	 * ms; it must be removed before the player is released, as onDestroy does, or it would read a
	 * released player.
	 */
	private Runnable refresh = new Runnable() {
		@Override
		public void run() {
			int current = mediaPlayer.getCurrentPosition();
			
			LogUtils.e(tag, "Runnable refresh current " + current);
			
			progSb.setProgress(current);
			currTv.setText(toMSFormatTime(current));
			handler.postDelayed(refresh, 1000);
		}
	};
	
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			curr = position;
			playMusic();
		}
	};
	
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		
		// Last dragged position, so releasing the thumb seeks exactly there even if the final
		// in-drag seek was throttled away.
		private int msec;
		private long last;
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (mediaPlayer != null) {
				mediaPlayer.seekTo(msec);
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
			if (fromUser && mediaPlayer != null) {
				// throttle seeks while dragging
				long cur = System.currentTimeMillis();
				// At most one seek per 300 ms while dragging; e.g. moves at 0, 100 and 350 ms seek
				// only at 0 and 350.
				if (cur - last > 300) {
					last = cur;
					mediaPlayer.seekTo(progress);
				}
				msec = progress;
			}
		}
	};
	
	private View.OnClickListener musicListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// With a null or empty list every button does nothing, so the index lookups below
			// always have a track.
			if (musicList != null && musicList.size() > 0) {
				if (v == stopBtn) {
					stop();
				} else if (v == preBtn) {
					playPre();
				} else if (v == playBtn) {
					// Nothing prepared to resume, so the track at curr is loaded from the start.
					if (mediaPlayer == null || isStop) {
						LogUtils.e(tag, "第一次播放");
						playMusic();
					} else {
						if (mediaPlayer.isPlaying()) {
							LogUtils.e(tag, "正在播放");
							pause();
						} else {
							LogUtils.e(tag, "停止播放");
							resume();
						}
					}
				} else if (v == nextBtn) {
					playNext();
				}
			}
		}
	};
	
	private MediaPlayer.OnPreparedListener mpPrepListener = new MediaPlayer.OnPreparedListener() {
		
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Duration in ms becomes the seek bar maximum, so progress values and seekTo share one
			// unit.
			int max = mediaPlayer.getDuration();
			XLog.e(tag, "max:" + max);
			progSb.setMax(max);
			
			totalTv.setText(toMSFormatTime(max));
			
			handler.post(refresh);

			mp.start();
		}
	};
	
	private MediaPlayer.OnCompletionListener mpCompletionListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			// After the last track this wraps to the first, so the list plays in a loop.
			playNext();
		}
	};
	
	private MediaPlayer.OnErrorListener mpErrorListener = new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			LogUtils.e(tag, "onError");
			// Reset returns the player to idle so the next playMusic can set a data source;
			// returning false makes MediaPlayer also call the completion listener, which moves on
			// to the next track.
			stop();
			mediaPlayer.reset();
			return false;
		}
	};
	
	/**
	 * Views must be inflated and wired before initData, which writes to pathTv, listLv and tipsTv.
	 */
	public TeachBabyFragment(Context c, int config) {
		super(c, config);
		initUI();
		initData();
	}
	
	@Override
	protected void initUI() {
		LayoutInflater.from(getContext()).inflate(R.layout.frag_teach_baby, this);
		
		nameTv = (TextView) findViewById(R.id.ftb_name_tv);
		currTv = (TextView) findViewById(R.id.ftb_curr_tv);
		totalTv = (TextView) findViewById(R.id.ftb_total_tv);
		progSb = (SeekBar) findViewById(R.id.ftb_prog_sb);
		stopBtn = (Button) findViewById(R.id.ftb_stop_btn);
		playBtn = (Button) findViewById(R.id.ftb_play_btn);
		preBtn = (Button) findViewById(R.id.ftb_pre_btn);
		nextBtn = (Button) findViewById(R.id.ftb_next_btn);
		pathTv = (TextView) findViewById(R.id.ftb_path_tv);
		listLv = (ListView) findViewById(R.id.ftb_list_lv);
		tipsTv = (TextView) findViewById(R.id.ftb_tips_tv);
		
		listLv.setOnItemClickListener(itemListener);
		progSb.setOnSeekBarChangeListener(seekBarListener);
		stopBtn.setOnClickListener(musicListener);
		preBtn.setOnClickListener(musicListener);
		nextBtn.setOnClickListener(musicListener);
		playBtn.setOnClickListener(musicListener);
	}	
	
	/**
	 * Relative to the external storage root; resolved in initData.
	 */
	private String musicDirName = BabyApplication.TMB + '/' + BabyApplication.MUSIC ;
	
	@Override
	public void initData() {
		File sdcardFile = Environment.getExternalStorageDirectory();
		musicFile = new File(sdcardFile, musicDirName);
		String musicPath = musicFile.getAbsolutePath();
		pathTv.setText(musicPath);
		
		LogUtils.e(tag, Environment.getExternalStorageState());
		// Only a mounted card is scanned; otherwise the tip replaces the list.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			listLv.setVisibility(View.VISIBLE);
			tipsTv.setVisibility(View.GONE);
			initMusic();
		} else {
			tipsTv.setVisibility(View.VISIBLE);
			listLv.setVisibility(View.GONE);
		}

		// Registered whatever the state, so a later mount can still fill the list; onStop
		// unregisters it.
		registerSdReceiver();
	}
	
	private void initMusic() {
		// Copying first makes the copied files show up in the scan below.
		BabyApplication.copyMusic(mainActivity, musicFile);
		musicList = scanMusic();
		LogUtils.e(tag, "musicList size : " + musicList.size());
		// Rescans after a mount reuse the adapter with new data.
		if (musicAdapter == null) {
			musicAdapter = new MusicAdapter(mainActivity, musicList);
		} else {
			musicAdapter.setData(musicList);
		}
		listLv.setAdapter(musicAdapter);
	}
	
	private ArrayList<String> scanMusic() {
		ArrayList<String> musicList = new ArrayList<String>();

		// Null when the folder is missing or unreadable, which leaves the list empty.
		String[] fNames = musicFile.list();
		if (null != fNames) {
			for (String fileName : fNames) {
				LogUtils.e(tag, "fileName : " + fileName);
				for (String support : supportFormats) {
					LogUtils.e(tag, "support : " + support);
					if (fileName.toLowerCase(Locale.getDefault()).endsWith(support)) {
						musicList.add(fileName);
						break;
					}
				}
			}
		}
		
		return musicList;
	}

	private void playMusic() {
		playMusic(curr);
	}
	
	private void playMusic(int index) {
		String path = musicFile.getAbsolutePath() + '/' + musicList.get(index);
		nameTv.setText(trimSuffix(musicList.get(index)));
		
		playMusic(path);
	}
	
	private void playMusic(String path) {
		// Until the player takes the file, it counts as stopped, so play tries again.
		isStop = true;
		playBtnPlay();
		LogUtils.e(tag, "path : " + path);
		// A reused player has its refresh stopped and display zeroed before reset puts it back in
		// the idle state that setDataSource needs.
		if (mediaPlayer != null) {
			stopRefresh();
			progSb.setProgress(0);
			currTv.setText(toMSFormatTime(0));
			mediaPlayer.reset();
		} else {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(mpPrepListener );
			mediaPlayer.setOnCompletionListener(mpCompletionListener);
			mediaPlayer.setOnErrorListener(mpErrorListener);
		}
		
		try {
			mediaPlayer.setDataSource(path);
			// Returns at once; playback and the progress refresh start in onPrepared. Exceptions
			// are only logged, and the button keeps showing play.
			mediaPlayer.prepareAsync();
			isStop = false;
			playBtnPause();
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
	
	private void pause() {
		stopRefresh();
		// Only reached from the play button when a player exists and is playing.
		mediaPlayer.pause();
		playBtnPlay();
	}
	
	private void resume() {
		mediaPlayer.start();
		handler.post(refresh);
		playBtnPause();
	}
	
	private void stop() {
		// Set even without a player, so the next play press loads a track.
		isStop = true;
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				// an idle or failed player has nothing to stop
			}
			handler.removeCallbacks(refresh);
			progSb.setProgress(0);
			currTv.setText(toMSFormatTime(0));
			playBtnPlay();
		}
	}
	
	private void playBtnPlay() {
		playBtn.setBackgroundResource(R.drawable.music_play);
	}
	
	private void playBtnPause() {
		playBtn.setBackgroundResource(R.drawable.music_pause);
	}
	
	private void playPre() {
		// Stepping back from the first track wraps to the last.
		curr--;
		if (curr < 0) {
			int length = musicList.size();
			curr = length - 1;
		}
		playMusic();
	}
	
	private void playNext() {
		int length = musicList.size();
		curr++;
		if (curr >= length) {
			curr = 0;
		}
		playMusic();
	}
	
	private void stopRefresh() {
		handler.removeCallbacks(refresh);
	}
	
	/**
	 * Milliseconds to mm:ss, e.g. 125000 gives 125 s, so "02:05"; minutes are not capped, so
	 * 3700000 gives "61:40".
	 */
	private String toMSFormatTime(int time) {
		String sec, min;
		
		int secondTime = time / 1000;
		int second = secondTime % 60;
		int minute = secondTime / 60;
		
		if (second < 10) {
			sec = "0" + second;
		} else {
			sec = Integer.toString(second);
		}
		
		if (minute < 10) {
			min = "0" + minute;
		} else {
			min = Integer.toString(minute);
		}
		
		return min + ":" + sec;
	}
	
    /**
     * Cuts at the last dot: "song.mp3" gives "song", "a.b.mp3" gives "a.b", a name with no dot is
     * unchanged.
     */
    public static String trimSuffix(String fileName) {
    	String trim = fileName;
    	int last = fileName.lastIndexOf('.');
    	if (last != -1) {
    		trim = fileName.substring(0, last);
    	}
    	return trim;
    }
    
    private void registerSdReceiver() {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    	filter.addAction(Intent.ACTION_MEDIA_EJECT);
    	// Media mount and eject broadcasts carry a file URI, so without this scheme the filter
    	// would not match them.
    	filter.addDataScheme("file");
    	mainActivity.registerReceiver(sdReceiver, filter);
    }
	
	private BroadcastReceiver sdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.e(tag, intent.getAction());
			String action = intent.getAction();
			// Ejecting hides the list and stops playback, since the files are gone.
			if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
				tipsTv.setVisibility(View.VISIBLE);
				listLv.setVisibility(View.GONE);
				stop();
			} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				LogUtils.e(tag, "挂在完毕");
				listLv.setVisibility(View.VISIBLE);
				tipsTv.setVisibility(View.GONE);
                // A fresh mount rescans, picking up any files changed meanwhile.
                initMusic();
			}
		}
	};

	@Override
	public void onCreate(int config) {
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onStop() {
		// The catch covers a receiver that is no longer registered, such as on a second onStop.
		stop();
		
		try {
			mainActivity.unregisterReceiver(sdReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	public void onDestroy() {
		// Refresh is cancelled before release, and the field is nulled so a later playMusic would
		// build a new player.
		if (mediaPlayer != null) {
			stopRefresh();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

}

/*
 * Hosts three tab screens (listen, record history and teach baby) in one content container,
 * swapping view-based fragments and forwarding lifecycle calls to whichever one is current. Each
 * tab handler restyles the header and tab backgrounds, then stops the outgoing fragment. It then
 * reuses or creates the target from a cache, refreshes or rebuilds it for the current orientation,
 * and makes it the container's only child. Volume keys change the music stream and pass the new
 * level to the listen fragment, and the back key toggles a lazily built exit dialog. onCreate must
 * bind the views before listen() runs, because later code such as onResume and onStop calls
 * curFragment without a null check.
 */
package com.taltavel.babynet;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltavel.tenmonthbaby.fragment.BaseFragment;
import com.taltavel.tenmonthbaby.fragment.HistoryFragment;
import com.taltavel.tenmonthbaby.fragment.ListenFragment;
import com.taltavel.tenmonthbaby.fragment.TeachBabyFragment;

import java.util.HashMap;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	final String TAG = MainActivity.class.getSimpleName();
	private LinearLayout content;
	private LinearLayout listenBtn, recordBtn, teachBabyBtn;
	private Button bbsBtn, flushBtn;
	private TextView titleTv;
	private ImageButton moreIb;
	private Button exitPosiBtn, exitNegaBtn;
	private TextView exitTitleTv;
	private AlertDialog exitDialog;
	private BaseFragment curFragment;
	private AudioManager mAudioManager; 
	private int maxVolume;
	private int currVolume;
	private final String LISTEN = "listen";
	private final String RECORD = "record";
	private final String TEACH_BABY = "teachBaby";
	/**
	 * Cache of tab fragments keyed by the tab constants. Each fragment is created once and then
	 * reused, so its state survives tab switches; only the current one is attached to content.
	 */
	private HashMap<String, BaseFragment> fragments = new HashMap<String, BaseFragment>();

	Handler handler = new Handler ();
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen from sleeping while this activity's window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);
		initUI();
		initData();
		// Opens on the listen tab. It needs initUI first, since listen() writes to the header
		// buttons and to content.
		listen();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onConfigurationChangedUI();
		// Only the current fragment is rebuilt for the new orientation. Cached ones are caught up
		// lazily by the getConfig check when their tab is next opened.
		curFragment.onCreate(newConfig.orientation);
	}
	
	private void onConfigurationChangedUI() {
		// Detaches curFragment from the old container before the layout is replaced. A view can
		// have only one parent, so addView below would otherwise throw IllegalStateException.
		if(content.getChildCount() != 0) 
			content.removeAllViews();
		// Re-inflating picks up the layout for the new orientation. initUI then rebinds every
		// field and listener to the new views, and the tab styling below is reapplied without
		// switching fragments.
		setContentView(R.layout.main);
		
		initUI();
		content.addView(curFragment);
		if(curFragment instanceof ListenFragment) {
			bbsBtn.setVisibility(View.VISIBLE);
			moreIb.setVisibility(View.VISIBLE);
			flushBtn.setVisibility(View.INVISIBLE);
			titleTv.setText(BabyApplication.pregnant.getTimeStr());
			listenBtn.setBackgroundResource(R.drawable.tab_press);
			recordBtn.setBackgroundResource(R.drawable.tab);
			teachBabyBtn.setBackgroundResource(R.drawable.tab);
		} else if(curFragment instanceof TeachBabyFragment) {
			bbsBtn.setVisibility(View.INVISIBLE);
			moreIb.setVisibility(View.INVISIBLE);
			flushBtn.setVisibility(View.INVISIBLE);
			titleTv.setText(R.string.select_music);
			teachBabyBtn.setBackgroundResource(R.drawable.tab_press);
			listenBtn.setBackgroundResource(R.drawable.tab);
			recordBtn.setBackgroundResource(R.drawable.tab);
		} else if(curFragment instanceof HistoryFragment) {
			bbsBtn.setVisibility(View.INVISIBLE);
			moreIb.setVisibility(View.INVISIBLE);
			flushBtn.setVisibility(View.VISIBLE);
			titleTv.setText(R.string.record);
			recordBtn.setBackgroundResource(R.drawable.tab_press);
			listenBtn.setBackgroundResource(R.drawable.tab);
			teachBabyBtn.setBackgroundResource(R.drawable.tab);
		} 
	}
	private void initUI() {
		bbsBtn = (Button) findViewById(R.id.main_bbs_btn);
		titleTv = (TextView) findViewById(R.id.main_title_tv);
		moreIb = (ImageButton) findViewById(R.id.main_more_ib);
		content = (LinearLayout) findViewById(R.id.main_content);
		listenBtn = (LinearLayout) findViewById(R.id.main_listen_linear);
		recordBtn = (LinearLayout) findViewById(R.id.main_record_linear);
		teachBabyBtn = (LinearLayout) findViewById(R.id.main_teach_baby_linear);
		flushBtn = (Button) findViewById(R.id.record_net);
		
		bbsBtn.setOnClickListener(this);
		moreIb.setOnClickListener(this);
		flushBtn.setOnClickListener(this);
		
		listenBtn.setOnClickListener(this);
		recordBtn.setOnClickListener(this);
		teachBabyBtn.setOnClickListener(this);
	}
	
	private void initData() {
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reads the stream again because the volume may have changed while the activity was
		// paused.
		currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if(curFragment instanceof ListenFragment) {
			ListenFragment lf = (ListenFragment) curFragment;
			lf.setCurrent(currVolume);
			titleTv.setText(BabyApplication.pregnant.getTimeStr());
		}
		curFragment.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		curFragment.onStop();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		curFragment.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		exit();
	}
	
	@Override
	public void onClick(View v) {
		if(v == bbsBtn) {
		} else if(v == moreIb) {
			Intent intent = new Intent(this, MoreActivity.class);
			startActivity(intent);
		} else if(v == listenBtn) {
			// Clicking the tab that is already showing does nothing, instead of stopping and
			// reloading that fragment.
			if(!(curFragment instanceof ListenFragment))	 
				listen();
		} else if(v == recordBtn) {
			if(!(curFragment instanceof HistoryFragment)) 
				record();
		} else if(v == teachBabyBtn) {
			if(!(curFragment instanceof TeachBabyFragment))
				teachBaby();
		} else if(v == flushBtn) {
			// Reloads the current fragment's data. The button is only made visible on the record
			// tab.
			curFragment.initData();
		}
	}
	
	public void listen() {
		bbsBtn.setVisibility(View.VISIBLE);
		moreIb.setVisibility(View.VISIBLE);
		flushBtn.setVisibility(View.INVISIBLE);
		titleTv.setText(BabyApplication.pregnant.getTimeStr());
		listenBtn.setBackgroundResource(R.drawable.tab_press);
		recordBtn.setBackgroundResource(R.drawable.tab);
		teachBabyBtn.setBackgroundResource(R.drawable.tab);
		// Stops the outgoing fragment before it is replaced; curFragment is null only on the first
		// call from onCreate.
		if(curFragment != null) curFragment.onStop();
		int config = getResources().getConfiguration().orientation;
		curFragment = fragments.get(LISTEN);
		if(curFragment == null) {
			curFragment = new ListenFragment(this, config);
			fragments.put(LISTEN, curFragment);
		} else {
			// getConfig is the orientation the fragment was last built for. If it matches, only
			// the data is reloaded; otherwise the fragment is rebuilt. For example, if listen was
			// built in portrait and the device is rotated while on the record tab, returning to
			// listen calls onCreate(landscape).
			if(curFragment.getConfig() == config) {
				curFragment.initData();
			} else {
				curFragment.onCreate(config);
			}
		}
		
		((ListenFragment)curFragment).setCurrent(currVolume);
		// Clears the container so it holds only the fragment being shown.
		content.removeAllViews();
		content.addView(curFragment);
	}
	
	public void record() {
		bbsBtn.setVisibility(View.INVISIBLE);
		moreIb.setVisibility(View.INVISIBLE);
		flushBtn.setVisibility(View.VISIBLE);
		titleTv.setText(R.string.record);
		recordBtn.setBackgroundResource(R.drawable.tab_press);
		listenBtn.setBackgroundResource(R.drawable.tab);
		teachBabyBtn.setBackgroundResource(R.drawable.tab);
		
		// Follows the same stop, lookup, create-or-refresh sequence as listen(), under the RECORD
		// key.
		if(curFragment != null) curFragment.onStop();
		int config = getResources().getConfiguration().orientation;
		curFragment = fragments.get(RECORD);
		if(curFragment == null) {
			curFragment = new HistoryFragment(this, config);
			fragments.put(RECORD, curFragment);
		} else {
			if(curFragment.getConfig() == config) {
				curFragment.initData();
			} else {
				curFragment.onCreate(config);
			}
		}
		content.removeAllViews();
		content.addView(curFragment);
	}
	public void teachBaby() {
		bbsBtn.setVisibility(View.INVISIBLE);
		moreIb.setVisibility(View.INVISIBLE);
		flushBtn.setVisibility(View.INVISIBLE);
		titleTv.setText(R.string.select_music);
		teachBabyBtn.setBackgroundResource(R.drawable.tab_press);
		listenBtn.setBackgroundResource(R.drawable.tab);
		recordBtn.setBackgroundResource(R.drawable.tab);
		
		// Follows the same sequence under the TEACH_BABY key, with no volume hand-off.
		if(curFragment != null) curFragment.onStop();
		int config = getResources().getConfiguration().orientation;
		curFragment = fragments.get(TEACH_BABY);
		if(curFragment == null) {
			curFragment = new TeachBabyFragment(this, config);
			fragments.put(TEACH_BABY, curFragment);
		} else {
			if(curFragment.getConfig() == config) {
				curFragment.initData();
			} else {
				curFragment.onCreate(config);
			}
		}
		content.removeAllViews();
		content.addView(curFragment);
	}
    
	/**
	 * Handled keys return true so the platform does not process them as well. The flags value 0
	 * sets the volume without showing the system volume panel.
	 */
	public boolean onKeyDown(int keycode,KeyEvent event){
		switch (keycode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Both keys read the stream first. The result is clamped to 0..maxVolume: with a
			// maximum of 15, up at 15 stays at 15 and down at 0 stays at 0.
			currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			currVolume++;
			if (currVolume > maxVolume) {
				currVolume = maxVolume;
			}
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, 0);
			if(curFragment instanceof ListenFragment) {
				ListenFragment lf = (ListenFragment) curFragment;
				lf.setCurrent(currVolume);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);  
			currVolume--;
			if (currVolume < 0) {
				currVolume = 0;
			}
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, 0);		
			if(curFragment instanceof ListenFragment) {
				ListenFragment lf = (ListenFragment) curFragment;
				lf.setCurrent(currVolume);
			}
			break;
		// Back closes the exit dialog if it is open and opens it otherwise, so two presses return
		// to the screen.
		case KeyEvent.KEYCODE_BACK:
			if (exitDialog != null && exitDialog.isShowing()) {
				exitDialog.cancel();
			} else {
				exitDialogApp();
			}
			break;
		default:
			// Keys not handled here fall through to the default behaviour.
			return super.onKeyDown(keycode, event);
		}
		return true;
	}
	
	public void exitDialogApp() {
		// The dialog and its views are built on first use only; later calls just show the same
		// instance again.
		if (exitDialog == null) {
			exitDialog = new AlertDialog.Builder(this).create();
			exitDialog.setCanceledOnTouchOutside(false);
			// show() comes before the window's content is set, because the dialog installs its own
			// content when it is first shown and would replace a layout set earlier.
			exitDialog.show();
			Window window = exitDialog.getWindow();
			View layout = LayoutInflater.from(this).inflate(R.layout.exit_dialog, null); 
			exitTitleTv = (TextView) layout.findViewById(R.id.exit_dlg_title_tv);
			exitPosiBtn = (Button) layout.findViewById(R.id.exit_dlg_posi_btn);
			exitNegaBtn = (Button) layout.findViewById(R.id.exit_dlg_nega_btn);
			// The dimensions are returned in pixels as floats, and the cast drops the fractional
			// part.
			int width = (int) getResources().getDimension(R.dimen.dialog_width);
			int height = (int) getResources().getDimension(R.dimen.dialog_height);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
			window.setContentView(layout, params);
			
			exitNegaBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exitDialog.cancel();
				}
			});
			exitPosiBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirming dismisses the dialog and then runs the inherited exit().
					exitDialog.cancel();
					exit();
				}
			});
		} else {
			exitDialog.show();
		}
	}
	
	/**
	 * Returns the cached listen fragment even when another tab is current. It is non-null after
	 * onCreate, because listen() creates and caches it there.
	 */
	public BaseFragment getListenFragment() {
		return fragments.get(LISTEN);
	}

}

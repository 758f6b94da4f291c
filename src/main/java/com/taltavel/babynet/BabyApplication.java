/*
 * Keeps process-wide state and helpers. In onCreate it fills static folder names, a static context
 * and a Pregnant object that other code reads through the class, and it holds an address string
 * that callers set and read. Activities register through addActivity and removeActivity, which
 * BaseActivity calls, so exit can finish them all and end the process. Static helpers show one
 * reused toast, posting to the main thread when needed, and copy files from the music and data
 * asset folders into given directories.
 */
package com.taltavel.babynet;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taltavel.tenmonthbaby.bean.Pregnant;
import com.taltavel.tenmonthbaby.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

public class BabyApplication extends Application {

	private final String tag="BabyApplication";
	
	/**
	 * Folder names read from string resources in onCreate; they stay null until then.
	 */
	public static String TMB,DATA,MUSIC,IMAGE;
	/**
	 * Set to the application itself, so it outlives any activity; showToast relies on it, so it
	 * must not run before onCreate.
	 */
	public static Context mContext;
	public static final String musicAssetDir="music";
	public static final String dataAssetDir="data";
	public static Pregnant pregnant;
	
	private String mBtAddress=null;

	/**
	 * Each access here holds this list's own lock, so adding, removing and finishing do not
	 * interleave.
	 */
	private ArrayList<Activity> activitylist=new ArrayList<Activity>();
	
	@Override
	public void onCreate() {
		
		TMB = getString(R.string.tmb) ;
		DATA = getString(R.string.data) ;
		MUSIC = getString(R.string.music) ;
		IMAGE = getString(R.string.image) ;
		mContext=this;
		pregnant=new Pregnant(this);
		super.onCreate();
	}

	public void setAddress(String address){
		mBtAddress = address;
	}
	
	public String getAddress(){
		return mBtAddress;
	}
	
	public void addActivity(Activity mActivity){
		synchronized(activitylist){
			activitylist.add(mActivity);
		}
		LogUtils.e(tag, "addActivity() : " + mActivity);
	}
	
	public void removeActivity(Activity mActivity){
		synchronized(activitylist){
			activitylist.remove(mActivity);
		}
		LogUtils.e(tag, "removeActivity() : " + mActivity);
	}
	
	public void exit(){
		synchronized (activitylist) {
			Activity mActivity;
			// Walks from the end because finishing a BaseActivity calls removeActivity, which
			// takes this same lock again on this thread and shrinks the list; lower indices stay
			// valid.
			for(int i=activitylist.size()-1; i>=0; i--){
				mActivity = activitylist.get(i);
				mActivity.finish();
				LogUtils.e(tag, "exit() : " + mActivity);

			}
			// Ends the process while the lock is still held.
			System.exit(0);
		}
	}
	
    public static void showToastAsync(final String text) {
        // For threads without a Looper: the toast is shown on the main thread, and the calling
        // thread goes on at once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showToast(text);
            }
        });
    }

    /**
     * One toast and its text view are built on first use and then reused, so later calls only
     * change the text and show it again.
     */
    private static Toast mToast;
    private static TextView mToastTv;
    public static void showToast(String text) {
        if (mToast == null) {
            mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
            // The custom layout replaces the default view; the text is set below on every call,
            // including the first.
            View toastRoot = LayoutInflater.from(mContext).inflate(R.layout.toast_view, null);
            mToastTv = (TextView) toastRoot.findViewById(R.id.toast_tv);
            mToast.setView(toastRoot);
        }
        mToastTv.setText(text);
        mToast.show();
    }

	/**
	 * Copies each asset under music into musDir, skipping any file already there, so earlier
	 * copies are kept. Asset names are URL-decoded for the file name, e.g. "a%20b.mp3" becomes "a
	 * b.mp3". An IOException stops the whole loop, and files copied before it stay.
	 */
	public static void copyMusic(Context context,File musDir) {
		AssetManager assetManager = context.getAssets();
        InputStream is = null;
        FileOutputStream fos = null;
        // If the directory is missing and cannot be made, nothing is copied.
        if (musDir.exists() || musDir.mkdirs()) {
        	try {
        		String[] musicList=assetManager.list(musicAssetDir);
				for (String string : musicList) {
					is = assetManager.open(musicAssetDir + "/" + string);
					String dName=URLDecoder.decode(string,"utf-8");
					File f = new File(musDir, dName);
					if (!f.exists()) {
						fos = new FileOutputStream(f);
						byte[] data = new byte[1024];
						// Copies in 1024-byte chunks until read returns -1, then closes the
						// output.
						while (true) {
							int len = is.read(data);
							if (len != -1) {
								fos.write(data, 0, len);
							} else {
								fos.flush();
								fos.close();
								break;
							}
						}
					}
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
	        	if (is != null) {
	                try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.flush();
						fos.close(); 
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
	        }
        }
        
	}
	
	/**
	 * Works like copyMusic for the data asset folder, but file names are used as listed, without
	 * decoding.
	 */
	public static void copyData(Context context,File mDir) {
		AssetManager assetManager = context.getAssets();
        InputStream is = null;
        FileOutputStream fos = null;
        if (mDir.exists() || mDir.mkdirs()) {
        	try {
        		String[] dataList=assetManager.list(dataAssetDir);
				for (String string : dataList) {
					is = assetManager.open(dataAssetDir + "/" + string);
					File f = new File(mDir, string);
					if (!f.exists()) {
						fos = new FileOutputStream(f);
						byte[] data = new byte[1024];
						while (true) {
							int len = is.read(data);
							if (len != -1) {
								fos.write(data, 0, len);
							} else {
								fos.flush();
								fos.close();
								break;
							}
						}
					}
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
	        	if (is != null) {
	                try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
	        }
        }
        
	}
	
}

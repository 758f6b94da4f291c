/*
 * Abstract base for LinearLayout pages hosted in MainActivity: subclasses build views in initUI,
 * load data in initData and receive lifecycle calls forwarded by the host. The config passed at
 * construction is kept for getConfig.
 */
package com.taltavel.tenmonthbaby.fragment;

import android.content.Context;
import android.widget.LinearLayout;

import com.taltavel.babynet.MainActivity;

public abstract class BaseFragment extends LinearLayout {
	protected int mConfig;
	protected MainActivity mainActivity;

	public BaseFragment(Context context, int config) {
		super(context);
		this.mConfig = config;
		// The context must be a MainActivity, or this cast throws ClassCastException.
		this.mainActivity = (MainActivity) context;
	}

	protected abstract void initUI();

	/**
	 * 功能：初始化数据
	 */
	public abstract void initData();

	/**
	 * 功能：生命周期函数 参数：config-类型
	 */
	public abstract void onCreate(int config);

	public abstract void onStart();

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onStop();

	public abstract void onDestroy();

	/**
	 * 功能：获取类型
	 */
	public int getConfig() {
		return mConfig;
	}

}

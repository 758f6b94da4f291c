/*
 * Shows a replaceable list of music file names in item_music cells, each name passed through
 * TeachBabyFragment.trimSuffix.
 */
package com.taltavel.tenmonthbaby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltavel.babynet.R;
import com.taltavel.tenmonthbaby.fragment.TeachBabyFragment;

import java.util.ArrayList;

/**
 * Music files by name, without their suffix.
 */
public class MusicAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Not final, because setData swaps in a new list.
	 */
	private ArrayList<String> musicList;

	public MusicAdapter(Context context, ArrayList<String> musicList) {
		this.context = context;
		this.musicList = musicList;
	}

	public void setData(ArrayList<String> musicList) {
		this.musicList = musicList;
		// Tells the attached view to redraw with the new list; without this call the old rows stay
		// on screen.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return musicList.size();
	}

	@Override
	public Object getItem(int position) {
		return musicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The root of item_music must be a TextView, since both a recycled view and a freshly
		// inflated one are cast to it.
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = (TextView) LayoutInflater.from(context).inflate(R.layout.item_music, parent, false);
		}
		tv.setText(TeachBabyFragment.trimSuffix(musicList.get(position)));
		return tv;
	}
}

/*
 * Binds HistoryFragmentServer.Item rows to item_recod cells. Each cell shows three texts and an
 * icon chosen from the item's state.
 */
package com.taltavel.tenmonthbaby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltavel.babynet.R;
import com.taltavel.tenmonthbaby.fragment.HistoryFragmentServer;

import java.util.ArrayList;

/**
 * The recordings of the history grid: age of the pregnancy, time, date and where the files are.
 */
public class HistoryAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * The caller's list is kept by reference, so its changes show up in the grid once the adapter
	 * is notified.
	 */
	private final ArrayList<HistoryFragmentServer.Item> items;

	public HistoryAdapter(Context context, ArrayList<HistoryFragmentServer.Item> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they are not stable when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled cell when one is given and inflates only when there is none.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_recod, parent, false);
		}
		HistoryFragmentServer.Item item = items.get(position);
		((TextView) convertView.findViewById(R.id.item_record_week)).setText(item.pAge);
		((TextView) convertView.findViewById(R.id.item_record_time)).setText(item.time);
		((TextView) convertView.findViewById(R.id.item_record_calen)).setText(item.date);
		int state;
		// FILE_NET maps to file_net and FILE_OK to file_ok; any other state, including unknown
		// values, shows file_local.
		if (item.state == HistoryFragmentServer.FILE_NET) {
			state = R.drawable.file_net;
		} else if (item.state == HistoryFragmentServer.FILE_OK) {
			state = R.drawable.file_ok;
		} else {
			state = R.drawable.file_local;
		}
		((ImageView) convertView.findViewById(R.id.item_record_state)).setImageResource(state);
		return convertView;
	}
}

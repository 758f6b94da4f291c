/*
 * Holds one parsed list response: the error code, the rcd and pgs values, and rows as string maps
 * keyed by the names in itName. clear empties the rows and itemsMapTab together and leaves the
 * three numbers unchanged.
 */
package com.taltavel.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadListData {
	public static final String ERRMSG = "errmsg", RCD = "rcd", PGS = "pgs",
			ITEMS = "items";

	public static final String MID = "mid";
	public static final String FNAME = "fname";

	public static final String[] itName = new String[] { MID, FNAME };

	public int errmsg = 0;
	public int rcd = 0;
	public int pgs = 0;
	public ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();

	public Map<String, Integer> itemsMapTab = new HashMap<String, Integer>();

	public void clear() {
		items.clear();
		itemsMapTab.clear();
	}
}

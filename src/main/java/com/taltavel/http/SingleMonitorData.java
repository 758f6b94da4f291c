/*
 * Holds one monitoring record that JsonParser.singleMonitorDataParser reads from the "data" object
 * of a reply, with the lowercase JSON keys as constants. Fields other than errmsg keep null or 0
 * unless errmsg is 0 and every earlier key was present, since parsing stops at the first missing
 * key.
 */
package com.taltavel.http;

public class SingleMonitorData {
	public static final String ERRMSG = "errmsg";
	public static final String DATA ="data";
	public static final String MID = "mid";
	public static final String BEGINDATE = "begindate";
	public static final String UPLOADDATE = "uploaddate";
	public static final String TIMELONG = "timelong";
	public static final String SCORE = "score";
	public static final String FHRPATH = "fhrpath";
	public static final String WAVPATH = "wavpath";
	public static final String DESC = "desc";
	public static final String UID = "uid";
	public static final String ISSHOW = "isshow";
	public static final String SORT = "sort";

	public int errmsg = 0;
	public String mid = null;
	public String beginDate = null;
	public String uploadDate = null;
	public int timeLong = 0;
	public int score = 0;
	public String fhrPath = null;
	public String wavPath = null;
	public String desc = null;
	public String uid = null;
	public int isShow = 0;
	public int sort = 0;
}

/*
 * Holds the errmsg code and, only when it is 0, the remaining upload count read by JsonParser.
 */
package com.taltavel.http;

public class RemainUploadTimes {
	public static final String ERRMSG = "errmsg";
	public static final String REMAIN = "remain";

	public int errmsg = 0;
	public int remain = 0;
}

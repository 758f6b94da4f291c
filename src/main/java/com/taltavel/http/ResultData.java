/*
 * Holds just the errmsg code that JsonParser.resultParser reads from a reply.
 */
package com.taltavel.http;

public class ResultData {
	public static final String ERRMSG = "errmsg";

	public int errmsg = 0;
	
}

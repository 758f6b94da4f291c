/*
 * Holds the server address, the data folder paths and the tables that turn numeric result codes
 * into string resources. netErrCode maps codes to messages. appNetErrEncode goes the other way for
 * errors found on the device, so getAppNetErrEncode can produce a reply in the same errmsg form as
 * a server answer.
 */
package com.taltavel.http;

import android.content.Context;

import com.taltavel.babynet.R;
import com.taltavel.babynet.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class HttpUtils {
	/**
	 * Read from the babynet.server_url system property when it is set. Endpoint names are appended
	 * directly, so the value needs a trailing slash.
	 */
	public final static String SERVER_URL = System.getProperty("babynet.server_url",
			"http://fhr.service.example/");

	public static final int NET_ERR_IOException = R.string.io_exception;

	public final static String JSON_SUFFIX = "_fhr.json";

	public final static String DATA_FILE_PATH = Utils.RecordFile.toString()
			+ "/";
	/**
	 * FileFormat deletes everything in this folder before each conversion.
	 */
	public final static String FORMAT_FILE_PATH = DATA_FILE_PATH + "temp/";

	public final static HashMap<Integer, Integer> netErrCode = new HashMap<Integer, Integer>() {
		{
			// Codes 1 and 2 are the ones this code produces itself: 1 for I/O failures in
			// HttpGets, 2 for an unparsable reply in ChangePasswordDialog.
			put(2, R.string.net_err);
			put(1, R.string.io_exception);

			put(0, R.string.upload_ok);
			put(-1, R.string.password_wrong);
			put(-2, R.string.account_wrong);
			put(-3, R.string.paraments_Missing);
			put(-4, R.string.submit_error);
			put(-5, R.string.account_exist);
			put(-6, R.string.file_empty);
			put(-7, R.string.file_exist);
			put(-8, R.string.wave_file_protocol_violation);

		}
	};

	public final static HashMap<Integer, Integer> appNetErrEncode = new HashMap<Integer, Integer>() {
		{
			put(R.string.io_exception, 1);
		}
	};

	/**
	 * 返回错误码，服务器错误99(errcode >= 99)
	 * 
	 * @see HttpUtils#netErrCode
	 * 
	 * @param errCode
	 *            错误码
	 * @return 返回错误码ID
	 */
	public static int getErrorCode(int errCode) {
		int err = 0;
		// Returns 0 when the code is 99 or more or has no mapping, so callers must check for 0
		// before using the result as a resource id.
		if (errCode < 99 && netErrCode.containsKey(errCode)) {
			err = netErrCode.get(errCode).intValue();
		}
		return err;
	}

	/**
	 * 返回错误码，服务器错误99(errcode >= 99)
	 * 
	 * @see HttpUtils#netErrCode
	 * 
	 * @param context
	 *            上下文
	 * @param errCode
	 *            错误码
	 * @return 返回错误码信息
	 */
	public static String getErrorCode(Context context, int errCode) {
		String err;
		if (errCode < 99 && netErrCode.containsKey(errCode)) {
			err = context.getResources().getString(
					netErrCode.get(errCode).intValue());
		} else {
			// Example: -1 gives the password_wrong text, and 99 gives "99".
			err = Integer.toString(errCode);
		}
		return err;
	}

	public static String getAppNetErrEncode(int res) {
		// For NET_ERR_IOException this gives {"errmsg":1}; a resource id missing from the table
		// gives {"errmsg":null}.
		String err = "{\"errmsg\":" + appNetErrEncode.get(res) + "}";
		return err;
	}

	/**
	 * 得到当前的日期和时分秒时间
	 * 
	 * @param form
	 *            时间形式，一般如下"yyyy年MM月dd日 HH:mm:ss"<br>
	 *            年(“yyyy”)<br>
	 *            月份(“MM”)<br>
	 *            日份(“dd”)<br>
	 *            小时(“HH”)<br>
	 *            分钟(“mm”)<br>
	 *            秒针(“ss”)<br>
	 */
	public static String getCurrentTime(String form) {
		// Formats in the default locale and time zone, with a new formatter on every call.
		SimpleDateFormat formatter = new SimpleDateFormat(form);

		Date curDate = new Date(System.currentTimeMillis());

		String time = formatter.format(curDate);

		return time;
	}

}

/*
 * Builds GET query strings for the account, monitoring-data and password endpoints and sends each
 * through getRequest, which prefixes HttpUtils.SERVER_URL and returns the response body. Null
 * arguments are answered locally with short marker strings such as "name=null" and never reach the
 * network. Every request blocks, so callers run them off the UI thread, as ChangePasswordDialog
 * does.
 */
package com.taltavel.http;

import android.net.Uri;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpGets {

	/**
	 * 向服务器注册账号
	 * 
	 * @param name
	 *            账号名称
	 * @param date
	 *            预产期
	 * @return 服务器应答字符串
	 */
	public static String getRegistAccount(String name, String date) {
		String result = "date=null";
		if (date == null) {
			result = "date=null";
		} else if (name == null) {
			result = "name=null";
		} else {
			// Only the name is sent; the date is checked for null but is not part of the query,
			// and the password is always 1.
			result = getRequest("reg1?uid=" + Uri.encode(name) + "&pwd=1");
		}
		return result;
	}

	/**
	 * 登陆账号
	 * 
	 * @param id
	 *            账号ID
	 * @param pwd
	 *            密码
	 * @return 服务器应答字符串
	 */
	public static String getLogin(String id, String pwd) {
		String result = "pwd=null";
		if (pwd == null) {
			result = "pwd=null";
		} else if (id == null) {
			// A null id yields the same "pwd=null" marker as a null password.
			result = "pwd=null";
		} else {

			result = getRequest("login?uid=" + Uri.encode(id) + "&pwd=" + Uri.encode(pwd));
		}
		return result;
	}

	/**
	 * 返回监护数据列表
	 * 
	 * @param uid
	 *            用户ID
	 * @param pwd
	 *            密码
	 * @return 服务器应答字符串
	 */
	public static String getMList(String uid, String pwd) {
		String result = "name=null";
		if (uid == null) {
			result = "name=null";
		} else {
			// pwd is not null-checked here, and pi=1 and ps=0 are sent as fixed values.
			result = getRequest("mlist_mb?uid=" + Uri.encode(uid) + "&pwd=" + Uri.encode(pwd)
					+ "&pi=1&ps=0");
		}
		return result;
	}

	/**
	 * 从服务器中取单个监护数据
	 * 
	 * @param uid
	 *            用户名
	 * @param pwd
	 *            密码
	 * @param mid
	 *            mid
	 * @return 服务器应答字符串
	 */
	public static String getSingleMonitorData(String uid, String pwd, String mid) {
		String result = "name=null";
		if (uid == null) {
			result = "name=null";
		} else if (mid == null) {
			result = "mid=null";
		} else {

			// mid is appended without Uri.encode, so it must already be URL-safe.
			result = getRequest("monitor?uid=" + Uri.encode(uid) + "&pwd=" + Uri.encode(pwd) + "&mid="
					+ mid);
		}
		return result;
	}

	public static String getPregnantDetail(String uid) {

		return getRequest("pregnant?uid=" + Uri.encode(uid));
	}

	public static String getChangeParsswords(String uid, String newStr,
			String oldStr) {
		return getRequest("updatepwd?uid=" + Uri.encode(uid) + "&oldpwd=" + Uri.encode(oldStr)
				+ "&newpwd=" + Uri.encode(newStr));
	}

	public static String getRemainUpLoadTimes(String uid) {
		return getRequest("quremainder?uid=" + Uri.encode(uid));
	}

	/**
	 * A new client is created per call and its connection manager is shut down in finally, so no
	 * connection is reused between requests.
	 */
	static String getRequest(String parameters) {

		String httpUrl = HttpUtils.SERVER_URL + parameters;
		String strResult = null;

		HttpGet httpRequest = new HttpGet(httpUrl);
		HttpClient httpclient = new DefaultHttpClient();

		try {


			HttpResponse httpResponse = httpclient.execute(httpRequest);

			// Any status other than 200 returns null, as do protocol and other exceptions. Only an
			// IOException returns text: the local JSON {"errmsg":1}, which netErrCode maps to the
			// I/O message.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 取出应答字符串
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
			strResult = HttpUtils.getAppNetErrEncode(HttpUtils.NET_ERR_IOException);
		} catch (Exception e) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return strResult;
	}

}

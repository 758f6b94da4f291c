/*
 * Calls HttpGets against the server that App.start brings up and reads each reply through
 * JsonParser, checking the errmsg codes. The first test covers registering twice, right and wrong
 * passwords, the upload quota, pregnancy detail, an empty monitor list and a missing record. It
 * also covers password changes, including one whose characters need URL encoding. Another test
 * covers null inputs, unknown accounts and a null reply. A third covers a reply that is not JSON,
 * an unknown error code and a null due date.
 */
package com.taltavel.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.taltavel.babynet.App;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server calls that HttpGets offers its callers, answered by the FHR service. */
@RunWith(RobolectricTestRunner.class)
public class HttpGetsTest {

	@Before
	public void startService() throws Exception {
		App.start();
	}

	@Test
	public void registerThenQueryTheAccount() {
		// nanoTime gives a new uid on every run, so the first registration is never refused as
		// existing.
		String uid = "new" + System.nanoTime();
		assertEquals(0, JsonParser.resultParser(HttpGets.getRegistAccount(uid, "2027-01-01")).errmsg);
		assertEquals(-5, JsonParser.resultParser(HttpGets.getRegistAccount(uid, "2027-01-01")).errmsg);
		// reg1 gives the new account the password 1
		assertEquals(0, JsonParser.resultParser(HttpGets.getLogin(uid, "1")).errmsg);
		assertEquals(-1, JsonParser.resultParser(HttpGets.getLogin(uid, "2")).errmsg);

		RemainUploadTimes remain = JsonParser.remainUploadTimesParser(HttpGets.getRemainUpLoadTimes(uid));
		assertEquals(0, remain.errmsg);
		// A fresh account has no uploads, so remain is the full quota of 20.
		assertEquals(20, remain.remain);

		PregnantDetail pd = JsonParser.pregnantDetailParser(HttpGets.getPregnantDetail(uid));
		assertEquals(0, pd.errmsg);
		assertEquals(uid, pd.uid);
		assertEquals("0", pd.pregnantDate);

		DownloadListData list = JsonParser.downloadListDataParser(HttpGets.getMList(uid, "1"));
		assertEquals(0, list.errmsg);
		assertEquals(0, list.items.size());
		// No monitor record 99 exists for a new account, so the reply is -3.
		assertEquals(-3, JsonParser.singleMonitorDataParser(HttpGets.getSingleMonitorData(uid, "1", "99")).errmsg);

		// A wrong old password gives -1 and leaves the password as 1 for the next call.
		assertEquals(-1, JsonParser.resultParser(HttpGets.getChangeParsswords(uid, "new", "wrong")).errmsg);
		assertEquals(0, JsonParser.resultParser(HttpGets.getChangeParsswords(uid, "new", "1")).errmsg);
		assertEquals(0, JsonParser.resultParser(HttpGets.getLogin(uid, "new")).errmsg);
		// a password with a space and an ampersand
		assertEquals(0, JsonParser.resultParser(HttpGets.getChangeParsswords(uid, "my pass&1", "new")).errmsg);
		// This login works only if the space and the ampersand were encoded; a raw & would cut the
		// value in the query.
		assertEquals(0, JsonParser.resultParser(HttpGets.getLogin(uid, "my pass&1")).errmsg);
	}

	@Test
	public void localGuardsAndUnknownAccounts() {
		// With a null argument, HttpGets returns a short text naming the field instead of a server
		// reply.
		assertEquals("date=null", HttpGets.getRegistAccount("x", null));
		assertEquals("name=null", HttpGets.getRegistAccount(null, "2027-01-01"));
		assertEquals("pwd=null", HttpGets.getLogin("x", null));
		assertEquals(-2, JsonParser.pregnantDetailParser(HttpGets.getPregnantDetail("nobody")).errmsg);
		assertEquals(-2, JsonParser.remainUploadTimesParser(HttpGets.getRemainUpLoadTimes("nobody")).errmsg);
		// A null reply parses to null, not to an object with an error code.
		assertNull(JsonParser.resultParser(null));
	}

	@Test
	public void repliesOutOfTheOrdinary() throws Exception {
		// not JSON: an error, not success
		assertEquals(2, JsonParser.resultParser("<html>busy</html>").errmsg);
		// a code the app has no text for is shown as the number
		assertEquals("5", HttpUtils.getErrorCode(RuntimeEnvironment.getApplication(), 5));
		// an account without a due date
		JSONObject reply = new JSONObject(HttpGets.getPregnantDetail("anna"));
		// The null is put into a real reply for anna, so the due date is the only field that
		// differs from what the service sent.
		reply.getJSONObject(PregnantDetail.PREGNANT).put(PregnantDetail.PREGNANTDATE, JSONObject.NULL);
		PregnantDetail pd = JsonParser.pregnantDetailParser(reply.toString());
		assertNull(pd.pregnantDate);
		// The other fields still parse when the due date is null.
		assertEquals("Anna", pd.trueName);
	}
}

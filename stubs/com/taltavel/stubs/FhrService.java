package com.taltavel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Stand-in for the FHR web service: HTTP on 127.0.0.1 at the port of the babynet.server_url
 * setting. Accounts come from stubs/fhr-service.json and from reg1, records from uploads; all is
 * kept in memory. Answers use the service's errmsg codes (0 ok, -1 password wrong, -2 account
 * wrong, -3 parameters missing, -4 submit error, -5 account exists, -6 file empty, -7 file
 * exists, -8 not a wave file).
 */
public class FhrService implements HttpHandler {
	private static FhrService instance;

	/** Version code and file name of the newest app, for the update check. */
	public int vercode;
	public String apk;
	private final int quota;
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final List<Record> records = new ArrayList<>();
	private final String base;

	static class Account {
		String uid, pwd, name;
		long due;
	}

	static class Record {
		int mid;
		String uid, name;
		long begin, upload;
		int tlong;
		byte[] fhr, wav;
	}

	/** Starts the service once; later calls return the running one. */
	public static synchronized FhrService start() throws IOException {
		if (instance == null) {
			String url = System.getProperty("babynet.server_url");
			int port = url == null ? 0 : URI.create(url).getPort();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			port = server.getAddress().getPort();
			if (url == null) {
				System.setProperty("babynet.server_url", "http://127.0.0.1:" + port + "/");
				System.setProperty("babynet.check_url", "http://127.0.0.1:" + port + "/check");
			}
			instance = new FhrService("http://127.0.0.1:" + port + "/");
			server.createContext("/", instance);
			server.start();
		}
		return instance;
	}

	private FhrService(String base) throws IOException {
		this.base = base;
		try {
			JSONObject data = new JSONObject(new String(
					Files.readAllBytes(new File("stubs/fhr-service.json").toPath()), StandardCharsets.UTF_8));
			vercode = data.getInt("vercode");
			apk = data.getString("apk");
			quota = data.getInt("quota");
			JSONArray list = data.getJSONArray("accounts");
			for (int i = 0; i < list.length(); i++) {
				JSONObject a = list.getJSONObject(i);
				addAccount(a.getString("uid"), a.getString("pwd"), a.getString("name"),
						new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(a.getString("due")).getTime());
			}
		} catch (JSONException | ParseException e) {
			throw new IOException("stubs/fhr-service.json", e);
		}
	}

	private synchronized Account addAccount(String uid, String pwd, String name, long due) {
		Account a = new Account();
		a.uid = uid;
		a.pwd = pwd;
		a.name = name;
		a.due = due;
		accounts.put(uid, a);
		return a;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		byte[] body;
		String type = "application/json; charset=utf-8";
		try {
			if (path.startsWith("files/")) {
				body = file(path.substring("files/".length()));
				type = "application/octet-stream";
				if (body == null) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
			} else if ("POST".equals(ex.getRequestMethod())) {
				body = upload(ex).toString().getBytes(StandardCharsets.UTF_8);
			} else {
				body = get(path, query(ex.getRequestURI().getRawQuery())).toString()
						.getBytes(StandardCharsets.UTF_8);
			}
		} catch (JSONException | MessagingException e) {
			throw new IOException(e);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static JSONObject err(int errmsg) throws JSONException {
		return new JSONObject().put("errmsg", errmsg);
	}

	private static String date(long ms) {
		return "/Date(" + ms + ")/";
	}

	private synchronized JSONObject get(String path, Map<String, String> q) throws JSONException {
		if (path.equals("check"))
			return new JSONObject().put("vercode", vercode).put("url", base + "files/" + apk);
		String uid = q.get("uid");
		if (uid == null || uid.isEmpty())
			return err(-3);
		Account a = accounts.get(uid);
		switch (path) {
		case "reg1":
			if (q.get("pwd") == null)
				return err(-3);
			if (a != null)
				return err(-5);
			addAccount(uid, q.get("pwd"), uid, 0);
			return err(0);
		case "pregnant":
			return a == null ? err(-2) : pregnant(a);
		case "quremainder":
			return a == null ? err(-2) : err(0).put("remain", quota - records(uid).size());
		}
		// the rest need the account's password
		if (a == null)
			return err(-2);
		if (path.equals("updatepwd")) {
			if (q.get("newpwd") == null || q.get("newpwd").isEmpty())
				return err(-3);
			if (!a.pwd.equals(q.get("oldpwd")))
				return err(-1);
			a.pwd = q.get("newpwd");
			return err(0);
		}
		if (!a.pwd.equals(q.get("pwd")))
			return err(-1);
		switch (path) {
		case "login":
			return err(0);
		case "mlist_mb": {
			JSONArray items = new JSONArray();
			for (Record r : records(uid))
				items.put(new JSONObject().put("mid", String.valueOf(r.mid)).put("fname", r.name + "_fhr.json"));
			return err(0).put("rcd", items.length()).put("pgs", 1).put("items", items);
		}
		case "monitor":
			for (Record r : records(uid)) {
				if (String.valueOf(r.mid).equals(q.get("mid"))) {
					String dir = base + "files/" + r.mid + "/" + r.name;
					return err(0).put("data", new JSONObject().put("mid", String.valueOf(r.mid))
							.put("begindate", date(r.begin)).put("uploaddate", date(r.upload))
							.put("timelong", r.tlong).put("score", 0).put("fhrpath", dir + "_fhr.json")
							.put("wavpath", dir + ".wav").put("desc", "").put("uid", uid)
							.put("isshow", 1).put("sort", 0));
				}
			}
			return err(-3);
		}
		return err(-3);
	}

	private JSONObject pregnant(Account a) throws JSONException {
		JSONObject p = new JSONObject().put("Uid", a.uid).put("Pwd", a.pwd).put("Power", 0)
				.put("TrueName", a.name).put("Sex", 0).put("BornTime", "").put("Prov", "")
				.put("City", "").put("Area", "").put("Addr", "").put("Tel", "").put("Mobile", "")
				.put("CreateTime", "").put("PregnantAge", 0).put("BirthPregnant", "")
				.put("PregnantDate", date(a.due)).put("MonitorState", 0).put("CardId", "")
				.put("BoyCount", 0).put("Desc", "").put("Pid", "").put("Age", 0).put("Pname", "");
		return err(0).put("pregnant", p).put("contacts", new JSONArray());
	}

	private List<Record> records(String uid) {
		List<Record> list = new ArrayList<>();
		for (Record r : records)
			if (r.uid.equals(uid))
				list.add(r);
		return list;
	}

	/** The multipart upload: uid, fhr (X_fhr.json) and wav (X.wav); the json carries bluenum too. */
	private synchronized JSONObject upload(HttpExchange ex) throws IOException, MessagingException, JSONException {
		MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(
				ex.getRequestBody(), ex.getRequestHeaders().getFirst("Content-Type")));
		Map<String, BodyPart> parts = new HashMap<>();
		for (int i = 0; i < mp.getCount(); i++) {
			BodyPart part = mp.getBodyPart(i);
			parts.put(new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name"), part);
		}
		if (!parts.containsKey("uid") || !parts.containsKey("fhr") || !parts.containsKey("wav"))
			return err(-3);
		String uid = text(parts.get("uid"));
		if (!accounts.containsKey(uid))
			return err(-2);
		if (records(uid).size() >= quota)
			return err(-4);
		byte[] fhr = bytes(parts.get("fhr")), wav = bytes(parts.get("wav"));
		if (fhr.length == 0 || wav.length == 0)
			return err(-6);
		if (wav.length < 44 || !new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
				|| !new String(wav, 8, 4, StandardCharsets.US_ASCII).equals("WAVE"))
			return err(-8);
		String fname = parts.get("fhr").getFileName();
		if (fname == null || !fname.endsWith("_fhr.json"))
			return err(-3);
		String name = fname.substring(0, fname.length() - "_fhr.json".length());
		for (Record r : records(uid))
			if (r.name.equals(name))
				return err(-7);
		JSONObject json = new JSONObject(new String(fhr, StandardCharsets.UTF_8));
		Record r = new Record();
		r.mid = records.size() + 1;
		r.uid = uid;
		r.name = name;
		r.begin = json.optLong("begindate");
		r.tlong = json.optInt("tlong");
		r.upload = System.currentTimeMillis();
		r.fhr = fhr;
		r.wav = wav;
		records.add(r);
		return err(0);
	}

	private static String text(BodyPart part) throws IOException, MessagingException {
		return new String(bytes(part), StandardCharsets.UTF_8);
	}

	private static byte[] bytes(BodyPart part) throws IOException, MessagingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = part.getInputStream()) {
			in.transferTo(out);
		}
		return out.toByteArray();
	}

	/** files/MID/X_fhr.json, files/MID/X.wav, and files/APK for the update. */
	private synchronized byte[] file(String name) {
		// The update download gives back only the text "app" and the version code, not a real app
		// package, so a downloaded update here cannot be installed.
		if (name.equals(apk))
			return ("app " + vercode).getBytes(StandardCharsets.UTF_8);
		for (Record r : records) {
			String dir = r.mid + "/" + r.name;
			if (name.equals(dir + "_fhr.json"))
				return r.fhr;
			if (name.equals(dir + ".wav"))
				return r.wav;
		}
		return null;
	}
}

/*
 * Builds one multipart POST to HttpUtils.SERVER_URL and returns the body of the reply as text.
 */
package com.taltavel.http;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Uploads one recording: its data as json and its sound as wav.
 */
public class HttpPostFiles {

	/**
	 * @return the server's reply, or the app's IO error code when the request fails
	 */
	public static String httpPostFiles(String uid, File fhrJson, File wav,
			String bluetoothName) {
		HttpPost post = new HttpPost(HttpUtils.SERVER_URL);
		try {
			Charset utf8 = Charset.forName("UTF-8");
			MultipartEntity entity = new MultipartEntity();
			// Text parts are encoded as UTF-8, so non-ASCII ids and device names survive.
			entity.addPart("uid", new StringBody(uid, utf8));
			entity.addPart("bluenum", new StringBody(bluetoothName, utf8));
			entity.addPart("fhr", new FileBody(fhrJson));
			// The file parts carry the files' contents, so both files must exist and be readable
			// when execute runs.
			entity.addPart("wav", new FileBody(wav));
			post.setEntity(entity);

			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(post);
			// The whole reply body is returned whatever its HTTP status; only an IOException
			// during the request yields the error code.
			return EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			e.printStackTrace();
			// The error also comes back as a String, so callers distinguish it from a reply by
			// comparing it with HttpUtils' encoding of NET_ERR_IOException.
			return HttpUtils.getAppNetErrEncode(HttpUtils.NET_ERR_IOException);
		}
	}
}

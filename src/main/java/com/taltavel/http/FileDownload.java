/*
 * Streams one URL into a file on the calling thread and posts HistoryFragmentServer messages to
 * the handler as it goes.
 */
package com.taltavel.http;

import android.content.Context;
import android.os.Handler;

import com.taltavel.tenmonthbaby.fragment.HistoryFragmentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Blocking download of one file, reporting its progress to the history screen's handler.
 */
public class FileDownload {

	public static void fileDownloading(Context context, Handler handler,
			File file, String url) {
		// Posted before connecting, so the receiver sees the start even when the request fails.
		handler.sendMessage(handler.obtainMessage(HistoryFragmentServer.MSG_PROGRESS_START));
		InputStream is = null;
		OutputStream os = null;
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			is = response.getEntity().getContent();
			os = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
				// arg1 is the size of this chunk only (at most 4096), not a running total. A 10
				// 000-byte body arrives as several messages whose arg1 values sum to 10 000.
				handler.sendMessage(handler.obtainMessage(
						HistoryFragmentServer.MSG_PROGRESSING, len, 0));
			}
		} catch (IOException e) {
			// The stack trace is printed and no further message is sent to the handler.
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

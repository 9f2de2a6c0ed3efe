package com.obberix.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * A multipart/form-data POST. The parts are collected first and sent by finish2 with a fixed
 * length, so the upload progress can be published and finish2 can be called again to resend.
 */
public class MultipartUtility {
	private static final String LINE = "\r\n";
	private final String boundary = "TazaBoundary" + System.currentTimeMillis();
	private final URL url;
	private final Charset charset;
	private final boolean cancellable;
	// byte[] for headers and fields, File for file contents
	private final List<Object> parts = new ArrayList<Object>();
	private boolean publishProgress;
	private HttpsURLConnection httpConn;
	public Context context;
	public long rowId;

	public MultipartUtility(String requestURL, String charset) throws IOException {
		this(requestURL, charset, -1, false);
	}

	/**
	 * The connection is registered under rowId so TazaThreadPoolExecutor.cancelRequest can cut it.
	 */
	public MultipartUtility(String requestURL, String charset, long rowId) throws IOException {
		this(requestURL, charset, rowId, true);
	}

	private MultipartUtility(String requestURL, String charset, long rowId, boolean cancellable) throws IOException {
		url = new URL(requestURL.trim());
		this.charset = Charset.forName(charset);
		this.rowId = rowId;
		this.cancellable = cancellable;
	}

	public void setPublishProgress(boolean publishProgress) {
		this.publishProgress = publishProgress;
	}

	public void addFormField(String name, String value) {
		parts.add(("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE
				+ "Content-Type: text/plain; charset=" + charset.name() + LINE + LINE + value + LINE).getBytes(charset));
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		if (!uploadFile.isFile())
			throw new FileNotFoundException(uploadFile.getPath());
		String type = URLConnection.guessContentTypeFromName(uploadFile.getName());
		parts.add(("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + fieldName
				+ "\"; filename=\"" + uploadFile.getName() + "\"" + LINE + "Content-Type: "
				+ (type == null ? "application/octet-stream" : type) + LINE + LINE).getBytes(charset));
		parts.add(uploadFile);
		parts.add(LINE.getBytes(charset));
	}

	/**
	 * Sends the request and returns the status with the whole body, read from the error stream
	 * for statuses of 400 and above. Throws only when the transport fails or the request is cut.
	 */
	public HttpResponseObj finish2() throws IOException {
		byte[] tail = ("--" + boundary + "--" + LINE).getBytes(charset);
		long length = tail.length, sent = 0;
		for (Object part : parts)
			length += part instanceof File ? ((File) part).length() : ((byte[]) part).length;

		httpConn = (HttpsURLConnection) url.openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		httpConn.setFixedLengthStreamingMode(length);
		if (cancellable)
			TazaThreadPoolExecutor.getInstance().addHttpToMap(rowId, httpConn);

		OutputStream out = httpConn.getOutputStream();
		byte[] buffer = new byte[8192];
		int lastProgress = -1;
		for (Object part : parts) {
			if (part instanceof byte[]) {
				out.write((byte[]) part);
				sent += ((byte[]) part).length;
				continue;
			}
			InputStream in = new FileInputStream((File) part);
			try {
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
					sent += n;
					int progress = (int) (sent * 100 / length);
					if (publishProgress && progress != lastProgress)
						publish(lastProgress = progress);
				}
			} finally {
				in.close();
			}
		}
		out.write(tail);
		out.close();
		if (publishProgress)
			publish(100);

		int status = httpConn.getResponseCode();
		InputStream in = status >= 400 ? httpConn.getErrorStream() : httpConn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			for (int n; (n = in.read(buffer)) != -1;)
				body.write(buffer, 0, n);
			in.close();
		}
		httpConn.disconnect();
		return new HttpResponseObj(status, new String(body.toByteArray(), charset));
	}

	private void publish(int progress) {
		Intent i = new Intent(NotificationService.PROGRESS_UPDATE_ACTION);
		i.putExtra("rowId", rowId);
		i.putExtra("progress", progress);
		i.putExtra("oneshot", true);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public void cleanUp() {
		if (cancellable)
			TazaThreadPoolExecutor.getInstance().removeHttpFromMap(rowId);
		if (httpConn != null)
			httpConn.disconnect();
	}
}

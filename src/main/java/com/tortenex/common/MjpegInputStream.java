/*
 * Reads a camera's MJPEG stream frame by frame. read() opens the HTTP connection and adds basic
 * auth when a user is given. readMjpegFrame() then scans the buffered bytes for a JPEG start
 * marker and copies through the next end marker. Each call picks up where the last one stopped, so
 * bytes between parts, such as multipart headers, are skipped.
 */
package com.tortenex.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A camera's MJPEG stream over HTTP (multipart JPEG parts), read one frame at a time.
 */
public class MjpegInputStream extends DataInputStream {
	private static final int TIMEOUT_MS = 5000;
	/**
	 * Caps a frame at about 4 MiB. Once the copy passes this size without an end marker, the read
	 * throws rather than growing further.
	 */
	private static final int MAX_FRAME = 4 * 1024 * 1024;

	private MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in));
	}

	/**
	 * Opens the stream with basic auth; a refusal or a time-out throws.
	 */
	public static MjpegInputStream read(String url, String user, String password) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		if (user != null && user.length() > 0) {
			// A null password is sent as empty, so user admin gives the token for "admin:".
			String auth = user + ":" + (password == null ? "" : password);
			conn.setRequestProperty("Authorization",
					"Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
		}
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("MJPEG stream refused: HTTP " + code);
		}
		return new MjpegInputStream(conn.getInputStream());
	}

	/**
	 * The next JPEG part (from its FF D8 to its FF D9), decoded.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		int prev = -1, cur;
		while (true) {
			cur = read();
			if (cur < 0)
				throw new IOException("MJPEG stream ended");
			if (prev == 0xFF && cur == 0xD8)
				break;
			prev = cur;
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		jpeg.write(0xFF);
		jpeg.write(0xD8);
		// Because prev is reset to 0xD8, ending the frame needs a fresh FF D9 after the start
		// marker.
		prev = cur;
		while (true) {
			cur = read();
			if (cur < 0 || jpeg.size() > MAX_FRAME)
				throw new IOException("MJPEG frame incomplete");
			jpeg.write(cur);
			if (prev == 0xFF && cur == 0xD9)
				break;
			prev = cur;
		}
		byte[] data = jpeg.toByteArray();
		// BitmapFactory returns null when the bytes do not decode, so a damaged frame comes back
		// as null rather than as an exception.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	@Override
	public void close() {
		try {
			super.close();
		} catch (IOException e) {
		}
	}
}

package com.norlerix.comm.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * Http请求帮助类
 */
public class HttpHelper {

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	private static final String CHARSET = "UTF-8";

	/**
	 * POST提交表单，有文件时以multipart/form-data提交（文件字段名为map的键），返回应答内容
	 */
	public static String http_post(Context context, String url, Map<String, Object> params,
			Map<String, File> files) throws IOException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			// With no files or an empty map the body is an urlencoded form; otherwise every field
			// becomes a text part of a multipart body.
			if (files != null && files.size() > 0) {
				writeMultipart(conn, params, files);
			} else {
				writeForm(conn, params);
			}

			int code = conn.getResponseCode();
			// Any status other than 200 throws, other 2xx codes included.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("http status " + code + " from " + url);
			}
			InputStream is = conn.getInputStream();
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				copy(is, bos);
				return new String(bos.toByteArray(), CHARSET);
			} finally {
				is.close();
			}
		} finally {
			// Disconnecting in finally frees the connection on every path, failures included.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void writeForm(HttpURLConnection conn, Map<String, Object> params)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), CHARSET));
				sb.append('=');
				// Null values are sent as empty strings; keys and values are encoded as UTF-8.
				sb.append(URLEncoder.encode(valueOf(entry.getValue()), CHARSET));
			}
		}
		byte[] data = sb.toString().getBytes(CHARSET);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
		// The length is the encoded byte count, not the character count, and the body written
		// below must be exactly that long.
		conn.setFixedLengthStreamingMode(data.length);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		try {
			out.write(data);
			out.flush();
		} finally {
			out.close();
		}
	}

	private static void writeMultipart(HttpURLConnection conn, Map<String, Object> params,
			Map<String, File> files) throws IOException {
		// The boundary is random for each request, so it is unlikely to occur inside a file:
		// "----" followed by 32 hex digits, 36 characters in all.
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		String end = "\r\n";
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		try {
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(boundary).append(end);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(end);
					sb.append("Content-Type: text/plain; charset=").append(CHARSET).append(end);
					sb.append(end);
					sb.append(valueOf(entry.getValue())).append(end);
					out.write(sb.toString().getBytes(CHARSET));
				}
			}
			// files is not null here, because http_post only chooses multipart when the map has
			// entries.
			for (Map.Entry<String, File> entry : files.entrySet()) {
				File file = entry.getValue();
				StringBuilder sb = new StringBuilder();
				sb.append("--").append(boundary).append(end);
				sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
						.append("\"; filename=\"").append(file.getName()).append("\"").append(end);
				sb.append("Content-Type: application/octet-stream").append(end);
				sb.append(end);
				out.write(sb.toString().getBytes(CHARSET));
				FileInputStream fis = new FileInputStream(file);
				try {
					copy(fis, out);
				} finally {
					fis.close();
				}
				out.write(end.getBytes(CHARSET));
			}
			// The closing boundary ends with "--", which marks the end of the body.
			out.write(("--" + boundary + "--" + end).getBytes(CHARSET));
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * 把输入流全部写入输出流
	 */
	public static void copy(InputStream is, OutputStream os) throws IOException {
		// Copies in 4096-byte chunks until end of stream; neither stream is closed here, that is
		// left to the caller.
		byte[] buf = new byte[4096];
		int len;
		while ((len = is.read(buf)) != -1) {
			os.write(buf, 0, len);
		}
	}

	private static String valueOf(Object value) {
		return value == null ? "" : value.toString();
	}
}

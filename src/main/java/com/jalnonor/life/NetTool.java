/*
 * Fetches a URL, either decoding the whole body as GB2312 text or copying it into a file; each
 * call opens its own connection and always disconnects it, so calls share nothing.
 */
package com.jalnonor.life;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetTool {

	// 取得网页内容，网站的编码是GB2312
	public static String http_get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), "GB2312");
		} finally {
			conn.disconnect();
		}
	}

	// 下载文件，保存成功返回true
	public static boolean downFile(String url, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// A non-200 status returns false before the file is opened, so no file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				in.transferTo(out);
			}
			return true;
		} finally {
			conn.disconnect();
		}
	}
}

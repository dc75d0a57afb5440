package com.ixvelio.kf.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * 字符串操作工具包
 */
public class StringUtils {

	public static boolean isEmpty(String input) {
		return null == input || input.length() == 0;
	}

	/**
	 * 字符串转整数, 无法转换时返回 defValue
	 */
	public static int toInt(String str, int defValue) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
		}
		return defValue;
	}

	public static byte[] readStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = inputStream.read(buffer)) != -1)
			out.write(buffer, 0, len);
		return out.toByteArray();
	}

	public static String toConvertString(InputStream inputStream) throws IOException {
		return new String(readStream(inputStream), "UTF-8");
	}

	public static InputStream toConvertInputStream(String str) {
		return toConvertInputStream(str, "UTF-8");
	}

	public static InputStream toConvertInputStream(String str, String charset) {
		return new ByteArrayInputStream(str.getBytes(Charset.forName(charset)));
	}
}

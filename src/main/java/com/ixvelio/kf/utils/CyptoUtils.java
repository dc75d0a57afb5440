package com.ixvelio.kf.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密工具类
 * <p/>
 * Uses no Android types: the stand-in server in stubs/ shares the user-centre scheme with it.
 */
public class CyptoUtils {

	/** 用户中心协议的默认密钥 */
	private final static String DEFAULT_KEY = "ixvelio.kf.usercenter";
	private final static char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * MD5 摘要, 小写十六进制
	 */
	public static String MD5(String text) {
		return toHex(digest("MD5", text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * 用户中心协议的可逆编码: encode 为 true 时编码为十六进制文本, 否则还原; key 为 "" 时使用默认密钥
	 */
	public static String authentication(String text, boolean encode, String key) {
		String k = "".equals(key) ? DEFAULT_KEY : key;
		byte[] data = encode ? text.getBytes(StandardCharsets.UTF_8) : fromHex(text);
		byte[] block = null;
		for (int i = 0; i < data.length; i++) {
			// Each 16 bytes are mixed with the MD5 of the key and the block number.
			if (i % 16 == 0)
				block = digest("MD5", (k + (i / 16)).getBytes(StandardCharsets.UTF_8));
			data[i] ^= block[i % 16];
		}
		return encode ? toHex(data) : new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * 请求数据签名
	 */
	public static String getDataSign(String source) {
		return MD5(source + DEFAULT_KEY);
	}

	/**
	 * AES 加密, 密钥由 key 的 SHA-256 得出; 结果为十六进制的随机向量加密文
	 */
	public static String AESEncrypt(String text, String key) throws GeneralSecurityException {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		return toHex(iv) + toHex(aes(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String AESDecrypt(String text, String key) throws GeneralSecurityException {
		byte[] data = fromHex(text);
		return new String(aes(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16),
				StandardCharsets.UTF_8);
	}

	private static Cipher aes(int mode, String key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(digest("SHA-256", key.getBytes(StandardCharsets.UTF_8)), "AES"),
				new IvParameterSpec(iv));
		return cipher;
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		return sb.toString();
	}

	private static byte[] fromHex(String text) {
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
		return data;
	}
}

package com.norlerix.comm.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密帮助类
 */
public class CyptoUtil {

	/**
	 * AES/ECB/PKCS5Padding加密，密钥为key的MD5摘要（16字节），结果为Base64文本（不换行）
	 */
	public static String encode(String key, String text) throws Exception {
		// MD5 always gives 16 bytes, so key text of any length becomes a valid AES-128 key.
		byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		SecretKeySpec spec = new SecretKeySpec(keyBytes, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, spec);
		byte[] data = cipher.doFinal(text.getBytes("UTF-8"));
		// NO_WRAP keeps the output on one line, with no line breaks inside it.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}

/*
 * Encrypts a non-empty text with AES in CBC mode, and bytesToHex turns the cipher bytes into hex
 * for sending as a request parameter. encrypt needs an instance, while bytesToHex is static and
 * takes encrypt's output. Empty or null text is refused with an Exception before any cipher work.
 */
package com.dalvotor.yellowpages.utils;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求参数加密（公司列表的页码）。
 * AES/CBC with a fixed 16-byte key and IV shared with the server. The UTF-8 text is padded with
 * zero bytes to a multiple of 16; bytesToHex turns the result into lowercase hex.
 */
public class MCrypt {

	private static final String KEY = "yp.page.key.0016";
	private static final String IV = "yp.page.iv..0016";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * 加密
	 * @param text 明文，不能为空
	 */
	public byte[] encrypt(String text) throws Exception {
		if (text == null || text.length() == 0) {
			throw new Exception("Empty string");
		}
		byte[] data = text.getBytes(UTF8);
		// The length is rounded up to a multiple of 16: 5 bytes gives 16, 16 gives 16 and 17 gives
		// 32. The new array starts zero-filled, which supplies the zero padding.
		byte[] padded = new byte[(data.length + 15) / 16 * 16];
		System.arraycopy(data, 0, padded, 0, data.length);
		// NoPadding is used because the block alignment was done by hand above.
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(UTF8), "AES"),
				new IvParameterSpec(IV.getBytes(UTF8)));
		return cipher.doFinal(padded);
	}

	/**
	 * 字节数组转小写十六进制字符串，null 时返回 null
	 */
	public static String bytesToHex(byte[] data) {
		if (data == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Each byte is split into its high and low nibble. Masking with 0xf drops the
			// sign-extended bits, so the byte -1 gives "ff".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}

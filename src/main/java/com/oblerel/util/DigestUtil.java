/*
 * Produces lowercase hex MD5 digests, which the registration screen uses for password hashing and
 * request signs.
 */
package com.oblerel.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {

	private static final String MD5 = "MD5";

	public static String md5(String str) {
		MessageDigest md = null;
		try {
			md = messageDigest(MD5);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Returns null when MD5 is unavailable, so callers receive null instead of an
			// exception.
			return null;
		}
		// getBytes uses the platform default charset, so non-ASCII input hashes according to that
		// charset.
		md.update(str.getBytes());
		byte[] digest = md.digest();
		return bytesToHexString(digest);
	}

	private static MessageDigest messageDigest(String algorithm)
			throws NoSuchAlgorithmException {
		return MessageDigest.getInstance(algorithm);
	}

	/**
	 * Returns null for a null or empty array, otherwise two hex characters per byte.
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking turns a signed byte into 0–255, for example -1 becomes 255 and "ff".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// A value below 16 gives one digit, for example 10 gives "a", so a leading 0 makes
			// "0a".
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

}

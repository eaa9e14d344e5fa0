/*
 * Hashes a string's UTF-8 bytes with SHA-1 into 40 lower-case hex digits. A missing algorithm or
 * encoding is rethrown as IllegalStateException.
 */
package com.jallaren.antivirus.codec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digests as lower-case hex.
 */
public class SHA1Util {
	public static String hex_sha1(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x prints each byte as unsigned, in two digits: -1 gives ff and 10 gives 0a.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

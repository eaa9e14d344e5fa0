package com.jallaren.antivirus.codec;

/**
 * Symmetric codec for the contact server's messages and the backup file: each byte is mixed with
 * a key stream drawn from a fixed key, so decrypt(encrypt(x)) gives x back.
 */
public class Security {
	private static final byte[] KEY = "jallaren-contact".getBytes();

	public static byte[] encrypt(byte[] data) {
		return crypt(data);
	}

	public static byte[] decrypt(byte[] data) {
		return crypt(data);
	}

	private static byte[] crypt(byte[] data) {
		byte[] out = new byte[data.length];
		int state = 0x5a;
		for (int i = 0; i < data.length; i++) {
			state = (state * 31 + KEY[i % KEY.length]) & 0xff;
			out[i] = (byte) (data[i] ^ state);
		}
		return out;
	}
}

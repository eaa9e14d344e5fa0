package com.jallaren.antivirus.util;

import android.util.Base64;

import com.jallaren.antivirus.codec.Security;

public class DataUtils {
	/** Encrypts the bytes and returns them Base64-encoded, so they print as text. */
	public static byte[] ecrypt(byte[] data) {
		return Base64.encode(Security.encrypt(data), Base64.NO_WRAP);
	}
}

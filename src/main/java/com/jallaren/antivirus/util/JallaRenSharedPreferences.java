/*
 * Wraps one private SharedPreferences file whose keys are enum constant names, so renaming a
 * constant orphans the values stored under its old name. Each put commits synchronously at once.
 * The encrypted pair stores Security-encrypted bytes as Base64 text.
 */
package com.jallaren.antivirus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.jallaren.antivirus.codec.Security;

/**
 * One SharedPreferences file whose keys are the names of the enum E.
 */
public class JallaRenSharedPreferences<E extends Enum<E>> {
	private final SharedPreferences mSpf;

	public JallaRenSharedPreferences(Context context, String name) {
		mSpf = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(E key) {
		return getString(key, "");
	}

	public String getString(E key, String defValue) {
		// key.name() is the stored key; defValue is returned when the file has no such key.
		return mSpf.getString(key.name(), defValue);
	}

	public boolean getBoolean(E key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(E key, boolean defValue) {
		return mSpf.getBoolean(key.name(), defValue);
	}

	public void putString(E key, String value) {
		mSpf.edit().putString(key.name(), value).commit();
	}

	public void putBoolean(E key, boolean value) {
		mSpf.edit().putBoolean(key.name(), value).commit();
	}

	public void putInt(E key, int value) {
		mSpf.edit().putInt(key.name(), value).commit();
	}

	public void putLong(E key, long value) {
		mSpf.edit().putLong(key.name(), value).commit();
	}

	/** Stores the value encrypted; getEncryptString gives it back. */
	public void putStringWithEncrypt(E key, String value) {
		// getBytes and new String use the platform charset. getEncryptString reverses the Base64
		// first, then the XOR stream, with the same charset.
		putString(key, new String(DataUtils.ecrypt(value.getBytes())));
	}

	public String getEncryptString(E key) {
		String stored = getString(key);
		return new String(Security.decrypt(Base64.decode(stored, Base64.NO_WRAP)));
	}
}

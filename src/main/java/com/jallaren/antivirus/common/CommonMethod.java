/*
 * Gathers helpers the screens share: locale and time-zone strings, device identifiers, handler
 * messaging, input checks, dialogs, hashing and file handling. A backup file goes through
 * zipAndEncryFile, which zips one file in memory and writes it through Security.encrypt.
 * decryAndUnzipFile undoes both steps, and because Security's transform is its own inverse, each
 * reads what the other writes. Both report failure as a returned string instead of an exception,
 * so callers test for an empty result. The private copy moves bytes without closing either stream,
 * so each caller closes its own.
 */
package com.jallaren.antivirus.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.jallaren.antivirus.codec.Security;
import com.jallaren.contactbackup.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CommonMethod {
	/**
	 * Used with matches(), so the whole string must be ASCII letters or digits, and an empty
	 * string fails.
	 */
	private static final Pattern LETTER_AND_NUMBER = Pattern.compile("[A-Za-z0-9]+");
	private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

	public static String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	public static String getPlatformLanguage() {
		return Locale.getDefault().toString();
	}

	public static boolean isLocalSimpleChinese() {
		// True only for an exact zh_CN match; a locale that differs in any part, such as plain zh,
		// returns false.
		return Locale.SIMPLIFIED_CHINESE.equals(Locale.getDefault());
	}

	public static String getAppServerUrl() {
		return Value.AppServerURL;
	}

	public static void sendUserMessage(Handler handler, int what) {
		handler.sendMessage(handler.obtainMessage(what));
	}

	public static void sendUserMessage(Handler handler, int what, int arg1) {
		// These overloads leave arg2 at 0, and handleMessage runs later on the handler's own
		// thread.
		handler.sendMessage(handler.obtainMessage(what, arg1, 0));
	}

	public static void sendUserMessage(Handler handler, int what, int arg1, Object obj) {
		handler.sendMessage(handler.obtainMessage(what, arg1, 0, obj));
	}

	public static boolean isValidLetterAndNumber(String s) {
		return LETTER_AND_NUMBER.matcher(s).matches();
	}

	public static boolean isValidEmail(String s) {
		return EMAIL.matcher(s).matches();
	}

	public static void messageDialog(Activity activity, int message, int title) {
		messageDialog(activity, activity.getString(message), title);
	}

	public static void messageDialog(Activity activity, String message, int title) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.label_ok, null).show();
	}

	/** Builds the progress dialog that the handler codes 1 and 4 show and dismiss. */
	public static ProgressDialog progressDlgCreate(Activity activity, String text, Handler handler) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(text);
		dialog.setIndeterminate(true);
		return dialog;
	}

	public static String getUID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Android can report no ID, so null becomes an empty string.
		return id == null ? "" : id;
	}

	public static String getIMEI(Context context) {
		try {
			// Only a SecurityException, which is raised without the phone-state permission,
			// becomes an empty string; any other result is returned as is.
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getIMSI(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				// Two hex digits per byte, so the 16-byte MD5 digest gives 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The proxy of the current APN, or null when it has none. */
	public static Proxy getApnProxy(Context context) {
		String host = android.net.Proxy.getDefaultHost();
		if (host == null) {
			return null;
		}
		// The port comes from the same APN settings, and the proxy type is always HTTP.
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, android.net.Proxy.getDefaultPort()));
	}

	public static void copyFile(String from, String to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			// If the target cannot be opened, the outer finally still closes the source; an
			// existing target is overwritten.
			OutputStream out = new FileOutputStream(to);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Zips the file and encrypts the zip into encryFile. Returns "" on success, else the error.
	 */
	public static String zipAndEncryFile(String file, String encryFile) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			// The single entry takes the source's base name, which decryAndUnzipFile ignores
			// because it reads whatever entry comes first.
			zip.putNextEntry(new ZipEntry(new File(file).getName()));
			InputStream in = new FileInputStream(file);
			try {
				copy(in, zip);
			} finally {
				in.close();
			}
			// Closing writes the zip's trailing directory, so reading the bytes before this would
			// give an incomplete archive.
			zip.close();
			writeFile(encryFile, Security.encrypt(bytes.toByteArray()));
			return "";
		} catch (IOException e) {
			return e.toString();
		}
	}

	/**
	 * Decrypts the file and unzips its entry into unzipFile. Returns "" on success, else the error.
	 */
	public static String decryAndUnzipFile(String file, String unzipFile) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = new FileInputStream(file);
			try {
				copy(in, bytes);
			} finally {
				in.close();
			}
			// The whole file is held in memory, decrypted, then read back as a zip.
			ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(
					Security.decrypt(bytes.toByteArray())));
			try {
				// An archive with no entries returns an error message, and no output file is
				// written.
				if (zip.getNextEntry() == null) {
					return "no contact file in " + file;
				}
				// The buffer is reused for the unzipped bytes, and only the first entry is read.
				bytes.reset();
				copy(zip, bytes);
			} finally {
				zip.close();
			}
			writeFile(unzipFile, bytes.toByteArray());
			return "";
		} catch (IOException e) {
			return e.toString();
		}
	}

	private static void writeFile(String file, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 only at the end of the stream; neither stream is closed here.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}

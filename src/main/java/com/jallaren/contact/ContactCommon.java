/*
 * Static helpers and shared state for the contact backup screens. The public static fields act as
 * process-wide login state: mContactAccount is written by activities and read here by getURL to
 * build a login code URL from the account and its stored password. The file-path helpers check and
 * return locations for card backups, card temp files and uploads in app-private storage.
 * renameVCardBackupFile then moves a finished temp file to its final name. Further helpers count
 * contacts through a content provider with a legacy fallback, fetch account text over HTTP, format
 * numbers and times, and normalize line breaks.
 */
package com.jallaren.contact;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.jallaren.antivirus.codec.SHA1Util;
import com.jallaren.antivirus.common.CommonMethod;
import com.jallaren.antivirus.common.Value;
import com.jallaren.antivirus.log.LogEngine;
import com.jallaren.antivirus.util.AVLog;
import com.jallaren.antivirus.util.DataUtils;
import com.jallaren.antivirus.util.NQSPFManager;
import com.jallaren.antivirus.util.NQSPFManager.EnumContact;
import com.jallaren.antivirus.util.JallaRenSharedPreferences;
import com.jallaren.contact.vcard.ContactData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ContactCommon {
	// use for contact manager account management
	public static String mContactAccount = "";
	//use for set loginState
	public static String LoginState = "LoginState";
	/**
	 * The temp name is this name plus the four-character suffix .tmp, which is what
	 * renameVCardBackupFile strips off to get the final path.
	 */
	public static final String mCardContactFileName = "jallaren_contact.vcf";
	public static final String mCardContactFileNameTmp = "jallaren_contact.vcf.tmp";
	public static final String mNetworkContactFileName = "jallaren_network_up.vcf";
	public static boolean mIsMailAccount = false;
	public static String mEmailAccount = "";

	// builds a string of ten random decimal digits
	public static String randomNum(){ 
		String randomValue = "";
		int length = 10;  
		String[] strs = new String[length];
		int strValue = -1;
		for (int i = 0; i < strs.length; i++) {  
			// Math.random() is in [0,1), so the cast truncates to a digit from 0 to 9. Because
			// digits are joined as text, leading zeros stay and the result always has ten
			// characters.
			strValue = (int)(Math.random()*10);
			strs[i] = String.valueOf(strValue);  
			randomValue=randomValue+strs[i];
		}  
		AVLog.v(null,"random:" + randomValue);
		return randomValue;		
	}  
	
		
	/**
	 * Keeps only the first four characters of the MD5 text; null or empty input skips hashing and
	 * returns "".
	 */
	public static String string2MD5(String str1){
		String str = "";
		if(!TextUtils.isEmpty(str1)) {
			str = CommonMethod.md5(str1);
			AVLog.v(null,"md5 before:" + str);
			str = str.substring(0, 4);
		}
		AVLog.v(null,"md5 after:" + str);		
		return str;
	}	

	
	/**
	 * Keeps the last four characters of the hex SHA-1 text; null or empty input returns "" without
	 * hashing.
	 */
	public static String string2SHA(String str1){
		String str = "";
		if(!TextUtils.isEmpty(str1)) {
			str = SHA1Util.hex_sha1(str1);	
			str = str.substring(str.length() - 4, str.length());
		}
		AVLog.v(null,"sha after:" + str);
		return str;
	}
	
	public static String bin2hex(final byte[] bin) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bin.length; i++) {
            // For a Byte argument, %02x prints the unsigned two-digit form, so bytes {0x0A, -1}
            // become "0aff" and the output is always twice the input length.
            final String str = String.format("%02x", bin[i]);
            sb.append(str);
        }
        return sb.toString();
    }

	public static String getURL(Context mContext){
		String url = "http://i.contacts.example/m?code=";
		String user = mContactAccount;
		JallaRenSharedPreferences<EnumContact> mContactSpf = NQSPFManager.getInstance(mContext).mContactSpf;
		String password = mContactSpf.getEncryptString(EnumContact.password);
		String tempUrl = null;
		if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {
			// The Java literal \\T is two characters, a backslash and a T, used as the separator
			// between the four-char MD5 prefix, the four-char SHA suffix and the ten random
			// digits.
			String token = string2MD5(user) + "\\T"+ string2SHA(password) + "\\T"+ randomNum();
			tempUrl = user + "#" + SHA1Util.hex_sha1(password) + "#" + token;
			// The encrypted bytes are turned into a String and back to bytes before hex encoding,
			// so the hex is of the platform-charset bytes of that String.
			tempUrl = new String(DataUtils.ecrypt(tempUrl.getBytes()));
			tempUrl = bin2hex(tempUrl.getBytes());
		}
		// If the account or password is empty, tempUrl stays null and concatenation yields the
		// base URL followed by the text null.
		return url + tempUrl;
	}
	public static String getSDCardFilePath(Context cnt) {
		String vcardSDCardPath = "";
		File fileSdCardReal = new File("/sdcard/" + mCardContactFileName);
		// Returns the canonical path only for an existing, readable file; otherwise, or if
		// canonicalization fails, the result is "".
		if(fileSdCardReal.exists() && fileSdCardReal.canRead()) {
			try {
				vcardSDCardPath = fileSdCardReal.getCanonicalPath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return vcardSDCardPath;
	}
	
	public static String getSDCardFilePathTemp(Context cnt) {
		File fileSdCardTmp = new File("/sdcard");
		if(fileSdCardTmp.exists() && fileSdCardTmp.isDirectory() && fileSdCardTmp.canWrite()) {
			fileSdCardTmp = new File("/sdcard/" + mCardContactFileNameTmp);		
			// An old temp file is removed first so that the createNewFile probe below really
			// creates a file in the directory.
			if(fileSdCardTmp.exists()) {
				fileSdCardTmp.delete();
			}
			try {
				// probe that the file can be created, then remove it again
				fileSdCardTmp.createNewFile();
				fileSdCardTmp.delete();
			} catch (IOException e) {
				fileSdCardTmp = null;
			}			
		} else {
			fileSdCardTmp = null;
		}
		String backupPathTemp = null;
		try {
			// Results: null when the card is missing or not writable or the probe threw, "" when
			// canonicalization fails, otherwise the temp path.
			backupPathTemp = fileSdCardTmp == null ? null : fileSdCardTmp.getCanonicalPath();
		} catch (IOException e) {
			backupPathTemp = "";
			e.printStackTrace();
		}
		return backupPathTemp;
	}
	public static String getVCardNetworkFilePath(Context cnt) {
		// Same probe as the card temp path, but in the app-private files directory, so no card
		// check is needed.
		File fileNetworkUp = cnt.getFileStreamPath(mNetworkContactFileName);
		if(fileNetworkUp.exists()) {
			fileNetworkUp.delete();
		}
		try {
			// probe that the file can be created, then remove it again
			fileNetworkUp.createNewFile();
			fileNetworkUp.delete();
		} catch (IOException e) {
			fileNetworkUp = null;
		}			
		String backupPathTemp = null;
		try {
			backupPathTemp = fileNetworkUp == null ? null : fileNetworkUp.getCanonicalPath();
		} catch (IOException e) {
			backupPathTemp = "";
			e.printStackTrace();
		}
		return backupPathTemp;
	}
	public static String renameVCardBackupFile(Context cnt, String filePath) {
		// filePath must have at least four characters or substring throws; for example
		// "/sdcard/a.vcf.tmp" gives "/sdcard/a.vcf".
		String fileStr = filePath.substring(0, filePath.length() - 4);
		// move the temp file to its final name (the path without its last four chars)
		File fileTmp = new File(filePath);
		File fileFinal = new File(fileStr);
		// Despite its name, this holds renameTo's success flag, so true means the move worked.
		boolean isFailed = true;
		if(!fileTmp.exists()) {
			return null;
		}
		if(fileFinal.exists()) {
			// File.renameTo may fail when the target already exists, so any earlier final file is
			// removed first.
			fileFinal.delete();
		}
		try {
			isFailed = fileTmp.renameTo(fileFinal);
		} catch (SecurityException e) {
			isFailed = false;
			e.printStackTrace();
		}
		if(!isFailed) {
			return null;
		}
		// Returns the final path on success and null when the temp file is missing or the rename
		// fails.
		return fileStr;
	}
	
	public static void deleteFile(String filePath) {
		final File deletedFile = new File(filePath);
 		// Directories and missing paths are ignored.
 		if (deletedFile.exists() && deletedFile.isFile()) {
			deletedFile.delete();
		}
	}
	
	public static void writeOperationLog(int operType, String dir) {
		LogEngine logEngine = new LogEngine();
		// The log database must be opened before insert and closed afterwards; each call writes
		// one entry with empty text.
		logEngine.openDB(dir);
		logEngine.insertItem(operType, "");
		logEngine.closeDB();
	}
	
	public static String floatEndWithTwo(float fvalue) {
		// Always gives two decimals, for example 2f becomes "2.00", and 3.14159f becomes "3.14".
		DecimalFormat fnum = new DecimalFormat("0.00");
		return fnum.format(fvalue);
	}
	
	public static String replaceLineMarkWithN(String str) {
		if(!TextUtils.isEmpty(str)) {
			StringBuilder tmpBuilder = new StringBuilder();
			int length = str.length();
			char cTmp;
			for(int i = 0; i < length; i++) {
				cTmp = str.charAt(i);
				if(cTmp == '\r') {
					if((i + 1 < length) && (str.charAt(i + 1) == '\n')) {
						// Skipping the following \n makes a CRLF pair produce one newline, so
						// "a\r\nb\rc" becomes "a\nb\nc".
						i = i + 1;
					}
					tmpBuilder.append("\n");
				} else {
					tmpBuilder.append(cTmp);
				}
			}
			return tmpBuilder.toString();
		}
		return "";
	}
	
	public static boolean contactViewIsExist(Intent intent, PackageManager packageManager) {
		boolean bRet = false;
		if (intent != null && packageManager != null) {
			// True only when some activity on the device can handle the intent; null arguments
			// give false.
			ComponentName componentName = intent.resolveActivity(packageManager);
			if (componentName != null) {
				bRet = true;
			}
		}
		return bRet;
	}

	// copies the contact files to the card when the debug flag file is present
	public static void informationProcess(Context mContext) {
		File fileDebugFlag = new File("/sdcard/nqdbg");
		if(fileDebugFlag.exists() && fileDebugFlag.canRead()) {
			FileReader fr = null;
			BufferedReader br = null;	
			try {
				fr = new FileReader(fileDebugFlag);
				br = new BufferedReader(fr);
				// Only the first line of the flag file is read, and the copy runs only when it
				// equals a fixed word exactly; read errors are printed and ignored.
				String line = br.readLine();
				br.close();
				fr.close();
		        if(!TextUtils.isEmpty(line)) {
		        	if(line.compareTo("jallaren") == 0) {
		        		copyContactFileToCard(mContext);
		        	}
		        }
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
	}
	
	private static void copyContactFileToCard(Context mContext) {
		// Each copy has its own try block, so a failure on the upload file does not stop the copy
		// of the downloaded file.
		File fileNetworkUp = mContext.getFileStreamPath(ContactCommon.mNetworkContactFileName);
		try {
			CommonMethod.copyFile(fileNetworkUp.getCanonicalPath(), "/sdcard/cp_jallaren_network_up" + ".vcf");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		File fileNetworkDw = mContext.getFileStreamPath("jallaren_network_down.vcf_final");
		try {
			CommonMethod.copyFile(fileNetworkDw.getCanonicalPath(), "/sdcard/cp_jallaren_network_dw" + ".vcf");
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	
	
	public static String getAccountInfo(final Context mContext, final String userName) {
		
		StringBuffer strRead = new StringBuffer();
		try {
			URL url = new URL(Value.ContactAccountInfoURL + userName);
			HttpURLConnection conn = null;
			// Uses the APN proxy when one is configured, otherwise a direct connection.
			Proxy proxy = CommonMethod.getApnProxy(mContext);
			if (proxy != null) {
				conn = (HttpURLConnection) url.openConnection(proxy);
			} else {
				conn = (HttpURLConnection) url.openConnection();
				
			}
			conn.setConnectTimeout(1000 * 10);
			conn.setReadTimeout(1000 * 60);
			conn.setRequestMethod("GET");
			// The status code is only logged; HttpURLConnection throws IOException from
			// getInputStream for error statuses, and the catch then returns what was read so far.
			int returnCode = conn.getResponseCode();
			AVLog.d("ContactCommon", "Response code is " + returnCode);
	
			InputStream is = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader
					(is));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Lines are appended without separators, so line breaks in the response are
				// dropped.
				strRead.append(line);
			}
			reader.close();
			conn.disconnect();
			
		} catch (IOException e) {			
			e.printStackTrace();
		} 
		
		
		return strRead.toString();
		
	}
	public static String getPresentTime(){
	    Calendar c = Calendar.getInstance();
	    // Uses the default time zone and a 24-hour clock.
	    SimpleDateFormat   formatter   =   new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    return formatter.format(c.getTime());
	}
	
	public static int getContactCount(Context mContext) {
		String[] sContactsProjection = new String[] {
       		"_id",
	    };
		// Only _id is requested because just the row count is used; if both queries return null
		// the count is 0.
		Cursor mContactCursor = mContext.getContentResolver().query(ContactData.CONTENT_URI, sContactsProjection, null, null, null);
        if(mContactCursor == null) {
        	// fall back to the legacy contacts provider
        	Uri mContactsPhoneUri = Uri.parse("content://contacts/people"); 
        	mContactCursor = mContext.getContentResolver().query(mContactsPhoneUri, sContactsProjection, null, null, null);
        }
		int mContactsNumber = 0;
        if(mContactCursor != null) {
        	mContactCursor.moveToFirst();
			mContactsNumber = mContactCursor.getCount();
			mContactCursor.close();
        }
		return mContactsNumber;
		
	}



}

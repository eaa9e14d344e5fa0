/*
 * Holds process-wide settings for the antivirus client: server addresses, protocol versions,
 * device facts, message and command identifiers, string keys for request and response fields, and
 * a small holder for software-update messages. Everything is static, so each value exists once per
 * class loader and other classes read it directly. The static block assigns the server address
 * fields when the class first loads, before any reader can see them. Device fields such as model,
 * time zone and language are captured at that same moment. A few fields are not final and so act
 * as shared mutable state.
 */
package com.jallaren.antivirus.common;

import android.content.Intent;
import android.os.Build;

import java.util.Vector;

public class Value {

	/**
	 * Constant flag; as a constant variable it is folded into the classes that read it, so
	 * changing it means rebuilding those classes too.
	 */
	public static final boolean STATISTIC_SWITCH = false;
	/**
	 * Message type codes 0 and 2; value 1 is not defined here, so a new type should not reuse 0 or
	 * 2.
	 */
	public static final int NORMAL_MSG_TYPE = 0;
	public static final int PROGRESS_MSG_TYPE = 2;
	/**
	 * These identifiers sit in blocks of 100000: the manual-clear variants are at 300001 and
	 * 300002, and the dialog ones run from 500000 to 500005. That keeps every identifier in this
	 * group distinct.
	 */
	public static final int NOTIFICATIONMANUALCLEAR_ID = 300000; //手动清理
	public static final int NOTIFICATIONAUTOCLEAR_ID = 200000; //定时清理
	public static final int NOTIFICATION_NOCLEAR_ID = 400000; 
	public static final int NOTIFICATION_FLOW_ID = 100000; //流量提醒
	public static final int NOTIFICATION_MANUAL_CLEAR_ONLY_ID = 300001; 
	public static final int NOTIFICATION_MANUAL_CLEAR_TRAFFIC_ADJUST = 300002;  
	public static final int NOTIFICATION_DIALOG_ID0 = 500000; //通知
	public static final int NOTIFICATION_DIALOG_ID1 = 500001;
	public static final int NOTIFICATION_DIALOG_ID2 = 500002;
	public static final int NOTIFICATION_DIALOG_ID3 = 500003;
	public static final int NOTIFICATION_DIALOG_ID4 = 500004; 
	public static final int NOTIFICATION_DIALOG_ID5 = 500005; 
	/**
	 * Mutable and zero until some code assigns it, so a reader that runs earlier gets 0.
	 */
	public static int notificationIcon = 0;

	/**
	 * Left unset at declaration; the static block below fills each of these seven fields in every
	 * branch, so none stays null after class loading.
	 */
	public static String AppServerURL;
	public static String ContactServerURL;
	public static String UserServerURL;
	public static String ContactAccountInfoURL;
	public static String UpdateServerURL;
	public static String CLOUD_SERVER_URL;
	public static String PAYCENTER_SERVER_URL;

	// 按服务器环境选择地址
	static {
		// The selector literal decides which address set is assigned. With 0 the first case
		// applies, 1 and 2 pick the other named sets, and any other value falls to the default
		// set.
		switch (0) {
			case 0:
				ContactServerURL = "http://comcon.vendor.example/BOSS_ComCon/app.htm";
				UserServerURL = "http://www.vendor.example/uc/service/http";
				// Ends with an empty query parameter, so text appended to this string becomes that
				// parameter's value.
				ContactAccountInfoURL = "http://comcon.vendor.example/BOSS_ComCon/getBackUpInfo.htm?userName=";
				AppServerURL = "http://cavserver.vendor.example:8297/BOSS_CS_AV_V4/app.htm";
				UpdateServerURL = "http://contentserver.vendor.example:8297/BOSS_USServlet";
				CLOUD_SERVER_URL = "http://sc.vendor.example/CloudScan/";
				PAYCENTER_SERVER_URL = "http://pay.vendor.example/m/";
				break;
			case 1:
				ContactServerURL = "http://release.vendor.example:8297/CommonContacts/app.htm";
				UserServerURL = "http://vm.vendor-cn.example:4080/uc/service/http";
				ContactAccountInfoURL = "http://release.vendor.example:8297/CommonContacts/getBackUpInfo.htm?userName=";
				AppServerURL = "http://release.vendor.example:8297/BOSS_CS_AV_YXY/app.htm";
				UpdateServerURL = "http://release.vendor.example:8297/BOSS_USServlet";
				CLOUD_SERVER_URL = "http://203.0.113.101:8082/CloudScan/";
				PAYCENTER_SERVER_URL = "http://203.0.113.99:1318/vip/buy/buy_av5.jsp";
				break;
			case 2:
				ContactServerURL = "http://203.0.113.110:8297/BOSS_ComCon/app.htm";
				UserServerURL = "http://vf.vendor-cn.example:8297/uc/service/http";
				ContactAccountInfoURL = "http://203.0.113.110:8297/BOSS_ComCon/getBackUpInfo.htm?username=";
				AppServerURL = "http://verify.vendor.example:8297/BOSS_CS_AV_V4/app.htm";
				UpdateServerURL = "http://verify.vendor.example:8297/BOSS_USServlet";
				CLOUD_SERVER_URL = "http://203.0.113.101:8082/CloudScan/";
				PAYCENTER_SERVER_URL = "http://my.vendor.example/vip/buy/buy_av5.jsp";
				break;
			default:
				ContactServerURL = "http://comcon.vendor.example/BOSS_ComCon/app.htm";
				UserServerURL = "http://www.vendor.example/uc/service/http";
				ContactAccountInfoURL = "http://comcon.vendor.example/BOSS_ComCon/getBackUpInfo.htm?userName=";
				AppServerURL = "http://contentserver.vendor.example:8297/BOSS_CS_AV_ANDROID/app.htm";
				UpdateServerURL = "http://contentserver.vendor.example:8297/BOSS_USServlet";
				CLOUD_SERVER_URL = "http://sc.vendor.example/nqrs3/";
				PAYCENTER_SERVER_URL = "http://pay.vendor.example/m/";
				break;
		}
	}

	public static final String EditionID = CommonDefine.ANTIVIRUS_VERID;

	public static final String AppProtocolVersion = "A-AV/5.6";
	public static final String ContactBackupProtocolVersion = "1.0.0";

	public static final int SMS_CHANGE_MSG_VALUE = 300;
	public static final int CALLLOG_CHANGE_MSG_VALUE = 301;
	public static final String SessionId = "SessionId";
	public static final String IMSI = "IMSI";
	public static final String IMEI = "IMEI";
	public static final String PlatformID = "351";
	public static final String BusinessID = "101";
	public static final Object CorporationId = "324234";
	public static final String Country = "86";

	public static final String SoftLanguage = "31";
	/**
	 * Computed once at class load; a later change of the device time zone is not reflected here
	 * until the process restarts.
	 */
	public static final String TIMEZONE = CommonMethod.getTimeZone();
	/**
	 * These build fields are copied when the class loads and stay fixed for the life of the
	 * process.
	 */
	public static final String Model = android.os.Build.MODEL;
	public static final String FIRMWARE_VER = android.os.Build.VERSION.RELEASE;
	public static final String BUILDNUMBER = android.os.Build.DISPLAY;
	/**
	 * Like the time zone, the language is fixed at class load, so a runtime locale change does not
	 * update it.
	 */
	public static final String Language = CommonMethod.getPlatformLanguage();

	public static final String NQMARKETURL = "market://details?id=com.nqmobile.antivirus20";

	public static final String VIRUSTESTURL = "market://details?id=com.eicar.test";

	public static final String ContentType = "ContentType";
	public static final String AppVersion = "AppVersion";
	public static final String ClientVersion = "ClientVersion";

	/**
	 * Not final, so any class may reassign it and every later reader sees the new value.
	 */
	public static String UpdateType = "2";

	
	public static final String CellID = "CellID";
	public static final String LAC = "LAC";
	public static final String SC = "SC";
	/**
	 * The declaration ends in a newline and the two tags below form a Request element, so together
	 * they frame a complete XML document.
	 */
	public static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	public static final String XML_BeginTag_Request = "<Request>";
	public static final String XML_EndTag_Request = "</Request>";

	/**
	 * Format templates with two %s slots, filled in order: the first with the name value and the
	 * second with the c value. Both are mutable and can be replaced at runtime.
	 */
	public static String View_Virus_Detail_Cn = "http://wap.vendor.example/v2/w2/virusInfo.jsp?name=%s&c=%s";
	public static String View_Virus_Detail_En = "http://vendor-mobi.example/virusInfo.jsp?name=%s&c=%s";

	public static final String SEPARATOR = "%!%";

	/**
	 * 网络消息ID
	 */
	public static final int NET_MSG_VALUE = 400;

	/**
	 * Request codes 1 to 4, each distinct within this group.
	 */
	public static final int REPORT_SUSPICIOUS_REQUEST = 1;
	public static final int SCORE_REVIEW_REQUEST = 2;
	public static final int MORE_SCORE_REVIEW_REQUEST = 3;
	public static final int CLOUDPASSAGE_REQUEST = 4;

	public static final String AppUpdateProtocol = "2.2.1";
	/**
	 * Only the connect timeout is non-final, so it can be changed at runtime while the read
	 * timeout stays fixed.
	 */
	public static int httpConnectionConnectTimeout = 30000;
	public static final int httpConnectionReadTimeout = 60000;
	public static final int NET_BUFFER_SIZE = 4096;

	public static final String AppUpdateFileName = "AppUpdateFileName";

	public static final String AppUpdateFileLength = "AppUpdateFileLength";

	public static final String AppUpdateMessageType = "AppUpdateMessageType";

	public static final String AppUpdateSuccess = "AppUpdateSuccess";

	public static final String AppUpdateNecessary = "AppUpdateNecessary";

	public static final String AppUpdateADMessageCount = "AppUpdateADMessageCount";

	public static final String AppUpdateSystemMsgCount = "AppUpdateSystemMsgCount";

	/**
	 * Integer response identifiers, kept separate from the string keys above that name values
	 * carried alongside them.
	 */
	public static final int AppUpdateErrorResponse = 1;

	public static final int AppUpdateResponse = 6;

	public static final int BackgroundAppUpdateCheck = 20010;

	public static final String AVDBUpdateSuccess = "AVDBUpdateSuccess";

	/**
	 * Cloud command codes 0 and 5, independent of the numbering of the CMD_ID group.
	 */
	public static final int COMMAND_CLOUD_REQUEST = 0;
	public static final int COMMAND_CLOUD_SCAN = 5;
	
	/**
	 * Shared mutable reference, null until assigned, so readers must handle the unset case.
	 */
	public static Intent notificationintent;
	
	/**
	 * File-transfer command codes in the 900 range, keeping them apart from the smaller CMD_ID
	 * values.
	 */
	public static final int Command_Backup_File = 901;
	public static final int Command_DownloadFile = 902;
	public static final int Command_UploadStatus = 903;
	public static final int Command_ErrorInfo = 909;

	/**
	 * Numeric command identifiers, not listed in numeric order, so scan the whole group before
	 * picking a value for a new one.
	 */
	public static final int CMD_ID_FailureResponse = 1;
	public static final int CMD_ID_CardCharge = 2;
	public static final int CMD_ID_UpdateSoftware = 6;
	public static final int CMD_ID_UpdateClient = 6;
	public static final int CMD_ID_Subscribe = 9;
	public static final int CMD_ID_Unsubscribe = 10;
	public static final int CMD_ID_CheckAVDB = 11;
	public static final int CMD_ID_UpdateAVDB = 12;
	public static final int CMD_ID_DownloadAVDB = 13;
	public static final int CMD_ID_UpdateSpecialKiller = 27;
	public static final int CMD_ID_SecretCallUser = 30;
	public static final int CMD_ID_UpdateUserInfo = 15;
	public static final int CMD_ID_PeriodicalConnect = 16;
	public static final int CMD_ID_UninstallConnect = 18;
	public static final int CMD_ID_Register = 19;
	public static final int CMD_ID_Charge = 5;
	public static final int CMD_ID_MultiCharge = 21;
	public static final int CMD_ID_TransferResponse = 20;
	public static final int CMD_ID_UpdateFreeData = 22;
	public static final int CMD_ID_SyncFreeStrategy = 23;
	public static final int CMD_ID_FreeStrategy = 33;
	public static final int CMD_ID_TrafficAdjust = 32;
	public static final int CMD_ID_UpdateFreeUserInfo = 17;
	public static final int TransferResponse = 24;
	public static final String AppUpdateSrc = "AppUpdateSrc";
	/**
	 * Account command codes numbered 1 to 5 in the order create, login, password change, password
	 * recovery and check.
	 */
	public static final int UserAccountCreateCommand = 1;
	public static final int UserAccountLoginCommand = 2;
	public static final int UserAccountPasswordChangeCommand = 3;
	public static final int UserAccountPasswordFindBackCommand = 4;
	public static final int UserAccountCheckCommand = 5;
	/**
	 * Each key string here equals its field name, which makes request and response maps readable
	 * by name.
	 */
	public static final String UploadFileName = "UploadFileName";
	public static final String FileType = "FileType";
	public static final String UploadUrl = "UploadUrl";
	public static final String DownloadUrl = "DownloadUrl";
	public static final String UID = "UID";
	public static final String Username = "Username";
	public static final String Password = "Password";
	public static final String NewPassword = "NewPassword";
	public static final String Email = "Email";
	public static final String APN = "APN";
	public static final int ErrorCodeCanNotUseSecret = 47;
	// user account response keys
	public static final String Command = "Command";
	public static final String AppUpdateServiceID = "3";
	public static final String AppUpdateAction = "AppUpdateAction";
	public static final String Code = "Code";
	public static final String Prompt = "Prompt";
	/**
	 * The one key whose string is lowercase rather than matching its field name, so a lookup must
	 * use exactly "display".
	 */
	public static final String Display = "display";
	public static final String Level = "Level";
	public static final String Expired = "Expired";
	public static final String NextPayDay = "NextPayDay";
	public static final String Balance = "Balance";
	public static final String MessageCount = "MessageCount";
	public static final String ErrorCode = "ErrorCode";
	public static final String SmsFilterUsable = "SmsFilterUsable";
	public static final String SecretSpaceUsable = "SecretSpaceUsable";
	public static final String NextConnectTime = "NextConnectTime";
	public static final String ExpiredDate = "ExpiredDate";
	public static final String Status = "Status";
	public static final String LevelName = "LevelName";

	public static final String DBUpdateSuccess = "DBUpdateSuccess";
	public static final String VCardFileLength = "VCardFileLength";

	public static final String Protocol = "Protocol";
	/**
	 * Unlike the neighbouring keys this one is not final, so reassigning it changes the key every
	 * later reader uses.
	 */
	public static String MaxPacketSize = "MaxPacketSize";

	/**
	 * These flags and codes are plain mutable statics shared across the process; a write anywhere
	 * is seen by all later readers.
	 */
	public static boolean IsAutoBackup = false;
	public static  int backgroundType = 1;
	/**
	 * Connection kinds 1 to 3, where 1 also equals backgroundType above.
	 */
	public static  int initiativeConnect = 1;
	public static  int backgroundConnect = 2;
	public static  int newInstallConnect = 3;
	/**
	 * Upload and app kinds are string codes, not ints, so compare them with equals rather than ==.
	 */
	public static String ACTIVE_UPLOAD = "1";
	public static String AUTO_UPLOAD = "2";
	public static String SYSAPP ="1";
	public static String THIRDAPP="0";
	/**
	 * Dialog and scan kinds numbered 0 to 6, each distinct, so a single int can say which prompt
	 * to show.
	 */
	public static  int NORMAL_DIALOG = 0;
	public static  int AM_SCORE_DIALOG = 1;
	public static  int MEMBER_DUE_DIALOG = 2;
	public static  int PERIODSCAN = 3;
	public static  int NEWINSTALLSCAN = 4;
	public static  int VIRUSUPDATE = 5;
	public static  int RENEW_SECRETCALL = 6;

	/**
	 * Fields start as null and are only set when a message of that kind exists, so readers must
	 * null-check each one. The Vector gives synchronized access to the advertisement list.
	 */
	public static class SoftUpdateMsg {
		public String promptMsg = null;
		public String systemMsg = null;
		public Vector<String> adMsg = null;
	}
}

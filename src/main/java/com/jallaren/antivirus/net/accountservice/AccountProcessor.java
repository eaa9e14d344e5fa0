/*
 * Runs one user-account request at a time against the account server and turns the reply into a
 * numeric result. The public process picks a request builder by command and sends its XML bytes
 * through the shared HttpHandler. processResult then reads the response bytes and parses them into
 * the caller's ContentValues, posting error text to the optional Handler on failure. Both process
 * methods are synchronized, so concurrent callers are serialized. A volatile cancel flag is shared
 * with the HttpHandler, and next, cancel and waitForNext form a wait/notify handshake on the same
 * monitor.
 */
package com.jallaren.antivirus.net.accountservice;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.jallaren.antivirus.common.Value;
import com.jallaren.antivirus.net.HttpHandler;
import com.jallaren.antivirus.util.NqUtil;
import com.jallaren.contactbackup.R;

import java.net.Proxy;
import java.util.Vector;

import org.xml.sax.SAXException;

public class AccountProcessor {
	private Context context;

	private HttpHandler httpHandler;

	private int command;

	public AccountProcessor(Context context) {
		this.context = context;
		httpHandler = new HttpHandler(context);
	}

	/**
	 * Parses the reply with UserAccountResponseHandler, which is given the same content the
	 * request was built from; returns 10 on a clean parse, or 16 after posting an error when SAX
	 * parsing fails.
	 */
	private synchronized int process(String info, int command,
			ContentValues content, Handler handler) {
		int result;
		try {
			Xml.parse(info, new UserAccountResponseHandler(content));
			result = 10;
		} catch (SAXException e) {
			result = sendSAXExceptionMessage(handler, command, info);
		}
		return result;
	}

	public synchronized int process(int command, Handler handler,
			ContentValues content) {
		int result;
		// The APN proxy is looked up on every call and either set or cleared, so the HttpHandler
		// does not carry a proxy over from an earlier call.
		Proxy proxy = NqUtil.getApnProxy(context);
		if (proxy != null)
			httpHandler.setProxy(proxy);
		else
			httpHandler.NoProxy();
		switch (command) {
		case Value.UserAccountCreateCommand:
			UserAccountCreateReq create = new UserAccountCreateReq(content,
					context);
			result = processResult(httpHandler.sendUserServerRequest(create
					.getRequestBytes()),
					Value.UserAccountCreateCommand, content, handler);
			break;
		case Value.UserAccountLoginCommand:
			UserAccountLoginReq login = new UserAccountLoginReq(content,
					context);
			result = processResult(httpHandler.sendUserServerRequest(login
					.getRequestBytes()),
					Value.UserAccountLoginCommand, content, handler);
			break;
		case Value.UserAccountPasswordChangeCommand:
			UserAccountPasswordChangeReq passwordChange = new UserAccountPasswordChangeReq(
					content, context);
			result = processResult(httpHandler
					.sendUserServerRequest(passwordChange.getRequestBytes()),
					Value.UserAccountPasswordChangeCommand, content, handler);
			break;
		case Value.UserAccountPasswordFindBackCommand:
			UserAccountPasswordFindBackReq findback = new UserAccountPasswordFindBackReq(
					content, context);
			result = processResult(httpHandler
					.sendUserServerRequest(findback.getRequestBytes()),
					Value.UserAccountPasswordFindBackCommand, content,
					handler);
			break;
		case Value.UserAccountCheckCommand:
			UserAccountCheckReq check = new UserAccountCheckReq(content,context);
			result = processResult(httpHandler.sendUserServerRequest(check.getRequestBytes()),
					Value.UserAccountCheckCommand, content,
					handler);
			break;
		// Any other command sends nothing and returns 15.
		default:
			result = 15;
			break;
		}
		return result;
	}

	/**
	 * The result passed in is overwritten, so the outcome depends only on getResponsebytes: a null
	 * response gives 8, and otherwise the parse gives 10 or 16.
	 */
	public int processResult(int result, int command, ContentValues content,
			Handler handler) {
		byte[] response = httpHandler.getResponsebytes();
		if (response == null)
			result = sendSendReceiveErrorMessage(handler, command);
		else {
			result = process(new String(response), command, content, handler);
		}
		return result;
	}

	/******** ask for next request **********/
	public synchronized void next() {
		next = true;
		notify();
	}

	/******** wake the waiting thread without asking for a next request **********/
	public synchronized void cancel() {
		next = false;
		notify();
	}

	/**
	 * Posts Value.NET_MSG_VALUE with arg1 set to the failing command and obj set to a one-item
	 * Vector holding the send/receive error string; with a null handler nothing is posted, but 16
	 * is still returned.
	 */
	private int sendSAXExceptionMessage(Handler handler, int command, String parsedInfo) {
		if (handler != null) {
			Vector<String> vec = new Vector<String>();
			vec.add(context.getString(R.string.SEND_RECEIVE_ERROR));
			handler.sendMessage(handler.obtainMessage(Value.NET_MSG_VALUE,
					command, 0, vec));
		}
		return 16;
	}

	private void sendLocalNetErrorMessage(Handler handler, int command,
			String msg) {
		if (handler != null) {
			Vector<String> vec = new Vector<String>();
			vec.add(msg);
			handler.sendMessage(handler.obtainMessage(Value.NET_MSG_VALUE,
					command, 0, vec));
		}
	}

	private int processLocalNetError(int result, Handler handler, int command) {
		return result;
	}

	private int sendSendReceiveErrorMessage(Handler handler, int command) {
		// After setCancel(true) no message is posted, so a cancelled request fails quietly with 8.
		if (handler != null && !cancel) {
			Vector<String> vec = new Vector<String>();
			vec.add(context.getString(R.string.SEND_RECEIVE_ERROR));
			handler.sendMessage(handler.obtainMessage(Value.NET_MSG_VALUE,
					command, 0, vec));
		}
		return 8;
	}

	private int sendFileStoreErrorMessage(Handler handler, int command) {
		if (handler != null) {
			Vector<String> vec = new Vector<String>();
			handler.sendMessage(handler.obtainMessage(Value.NET_MSG_VALUE,
					command, 0, vec));
		}
		return 17;
	}

	/**
	 * Also forwarded to the HttpHandler, so the transfer layer sees the cancellation as well.
	 */
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
		httpHandler.setCancel(cancel);
	}

	public void setCommand(int command) {
		this.command = command;
	}

	/**
	 * Blocks on this object's monitor until next() or cancel() calls notify, then returns 1 if
	 * next was requested, 0 if cancelled, or -1 on interrupt; waiting is true only while blocked,
	 * as checkWait reports.
	 */
	private synchronized int waitForNext() {
		int result;

		waiting = true;

		try {
			wait();
		} catch (InterruptedException e) {
			waiting = false;
			return -1;
		}

		waiting = false;
		result = next ? 1 : 0;
		return result;
	}

	/**
	 * check if waiting for something
	 */
	public boolean checkWait() {
		return waiting;
	}

	private boolean waiting = false;
	private boolean next = false;
	private volatile boolean cancel = false;
}

/*
 * Runs one HTTP exchange at a time and hands the whole response to a caller that may be waiting on
 * another thread. Setters choose the URL, proxy, method, content type, referer, one-shot range and
 * request body, and reset clears the completion flags. processData opens the connection, writes
 * the body, reads the response into memory while posting progress to an optional Handler, and then
 * sets finish and notifies. getResponsebytes waits on the same monitor until finish is set and
 * returns bytes only when the exchange succeeded, was not cancelled and produced data.
 */
package com.jallaren.antivirus.net;

import android.content.Context;
import android.os.Handler;

import com.jallaren.antivirus.common.CommonMethod;
import com.jallaren.antivirus.common.Value;
import com.jallaren.antivirus.util.AVLog;
import com.jallaren.contactbackup.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.text.DecimalFormat;

public class DataHandler {
	private URL url;
	/**
	 * Set in processData's finally on both success and failure; reset clears it before the next
	 * exchange.
	 */
	private boolean finish = false;
	private boolean success = false;
	private byte[] requestbytes;
	private byte[] responsebytes;
	/**
	 * Volatile so a flag set from another thread is seen inside the upload and download loops.
	 */
	private volatile boolean cancel;
	private String refer = "";
	private boolean useProxy = false;
	private Proxy proxy = null;
	/**
	 * Sent as the Range header and then cleared, so it applies to one request only.
	 */
	private String range = "";
	private String requestMethod = "POST";
	private String content_type = "application/octet-stream";
	/**
	 * Running count of received bytes, zeroed at the start of each processData.
	 */
	private int currentResponseLength = 0;
	private Context mContext;
    Handler handler;
	public DataHandler(Context context) {
		this.mContext = context;
	}

	public void setContent_type(String content_type) {
		this.content_type = content_type;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	/**
	 * If the caller arrives first, wait releases the monitor so processData can run. If
	 * processData is already running, this blocks on entry until it returns. An interrupt gives
	 * null, as do a cancelled, failed or empty exchange.
	 */
	public synchronized byte[] getResponsebytes() {
		while (!finish) {
			try {
				wait();
			} catch (InterruptedException e) {
				return null;
			}
		}
		return !cancel && success && responsebytes !=null && responsebytes.length>0 ? responsebytes : null;
	}
	
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
	
	public void NoProxy(){
		this.proxy = null;
		this.useProxy = false;
	}
	
	/**
	 * A malformed string leaves url null. The next processData then throws on openConnection, and
	 * that exception is caught as a failure.
	 */
	public void setUrl(String url) {
		URL u = null;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {}
		this.url = u;
	}
	
	public void setProxy(Proxy proxy) {
		this.useProxy = true;
		this.proxy = proxy;
	}
	
	public void setRefer(String refer) {
		this.refer = refer;
	}
	/**
	 * Does not clear responsebytes or range; processData clears responsebytes itself, and range
	 * clears itself once sent.
	 */
	public void reset(){
		this.finish = false;
		this.success = false;
		this.cancel = false;
	}
	public void setRequestbytes(byte[] rs){
		this.requestbytes = rs;
	}
	public void setUrl(URL url) {
		this.url = url;
	}
	public void setRange(String range){
		this.range = range;
	}
	public int getCurrentResponseLength(){
		return currentResponseLength;
	}
	public boolean isFinish(){
		return this.finish;
	}
	
	/**
	 * Synchronized, so the monitor is held for the whole exchange and released only when it ends.
	 * handler may be null, and then no progress is posted.
	 */
	public synchronized void processData(Handler handler) {
		AVLog.d("AVService", "DataHandler processData: ");
		HttpURLConnection httpCon = null;
		currentResponseLength = 0;
		responsebytes = null;
		try {
			AVLog.d("AVService", "DataHandler processData: 1");
			httpCon = openHttpURLConnection();
			AVLog.d("AVService", "DataHandler processData: 2");
			sendDataToTheServer(httpCon);
			AVLog.d("AVService", "DataHandler processData: 3");
			// getResponseCode sends the request and reads the status. An error status later makes
			// getInputStream throw, which ends in the catch with success false.
			AVLog.d("AVService", "DataHandler processData: "+httpCon.getResponseCode());
			responsebytes = getDataFromTheServer(httpCon, handler);
			this.success  = true;
		} catch(Exception e){
			this.success = false;
		} finally{
			this.finish = true;
			if(httpCon!=null) httpCon.disconnect();
			// Runs on every path, so a waiting getResponsebytes is always woken; notify wakes one
			// waiter.
			this.notify();
		}
	}
	
	private HttpURLConnection openHttpURLConnection() throws IOException {
		HttpURLConnection httpCon = null;
		if(this.useProxy)
			httpCon = (HttpURLConnection) url.openConnection(this.proxy);
		else httpCon = (HttpURLConnection) url.openConnection();
		initHttpRequestHeader(httpCon);
		httpCon.setRequestMethod(requestMethod);
		return httpCon;
	}
	
	private void initHttpRequestHeader(HttpURLConnection httpCon) {
		// Output only for a body: with it, the platform sends a GET as a POST.
		httpCon.setDoOutput(requestbytes != null);
		httpCon.setDoInput(true);
		httpCon.setUseCaches(false);
		httpCon.setInstanceFollowRedirects(true);
		httpCon.setRequestProperty("Accept", "*/*");
		httpCon.setRequestProperty("Server", "jallaren");
		httpCon.setConnectTimeout(Value.httpConnectionConnectTimeout);
		httpCon.setReadTimeout(Value.httpConnectionReadTimeout);
		httpCon.setRequestProperty("Content-Type", content_type);
		// Range and Referer are sent only when set to a non-empty value; a range goes with one
		// request only.
		if(!range.equals("")){
			httpCon.setRequestProperty("Range", range);
			range = "";
		}
		if(!refer.equals("")){
			httpCon.setRequestProperty("Referer", refer);
		}
	}
	
	private byte[] getDataFromTheServer(HttpURLConnection httpCon, Handler handler) throws IOException{
		byte[] resBytes = null;
		// When cancelled before reading, this returns null, and getResponsebytes then reports null
		// because of the cancel flag.
		if(!cancel){
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			InputStream is = new BufferedInputStream(httpCon.getInputStream());
			// getContentLength is -1 when the server gives no length; percent then stays 0.
			int totalcount = httpCon.getContentLength();
			String totalSizeStr = getSize(totalcount);
			byte bt[] = new byte[Value.NET_BUFFER_SIZE];
			int percent = 0;
			int bytesRead = 0;
			String sizeA = totalSizeStr;
			String sizeB = "";

			while ((bytesRead = is.read(bt, 0, Value.NET_BUFFER_SIZE)) != -1) {
				// Bytes are counted before the cancel check, so the last chunk read is included
				// even though it is not kept.
				currentResponseLength += bytesRead;
				if(cancel) break;
				bao.write(bt, 0, bytesRead);
				if(handler != null){
					// The long cast stops currentResponseLength * 100 from overflowing an int
					// beyond about 21 MB. Example: 512000 of 1024000 bytes gives 50.
					percent = totalcount > 0 ? (int) ((long) currentResponseLength * 100 / totalcount) : 0;
					sizeB = getSize(currentResponseLength);
					String downloadingMessage = getDownloadingMessage(sizeB, sizeA);
					CommonMethod.sendUserMessage(handler,
							1000, percent, downloadingMessage);
				}

			}
			is.close();
			resBytes = bao.toByteArray();
		}
		return resBytes;
	}
	
	private void sendDataToTheServer(HttpURLConnection httpCon) throws IOException{
		AVLog.d("AVService", "sendDataToTheServer: ");
		if(requestbytes!=null && !cancel){
			AVLog.d("AVService", "sendDataToTheServer: 1");
			OutputStream os = httpCon.getOutputStream();
			AVLog.d("AVService", "sendDataToTheServer: 1.1");
			ByteArrayInputStream bin = new ByteArrayInputStream(requestbytes);
			AVLog.d("AVService", "sendDataToTheServer: 1.2");
			byte[] bt = new byte[Value.NET_BUFFER_SIZE];
			int bytesRead = 0;
			AVLog.d("AVService", "sendDataToTheServer: 2");
			// Cancel is checked between chunks; a cancelled upload stops early but still
			// closes both streams.
			while ((bytesRead = bin.read(bt, 0, Value.NET_BUFFER_SIZE)) != -1 && !cancel) {
				AVLog.d("AVService", "sendDataToTheServer: 3");
				os.write(bt, 0, bytesRead);
				os.flush();
				AVLog.d("AVService", "sendDataToTheServer: 4");
			}
			AVLog.d("AVService", "sendDataToTheServer: 5");
			bin.close();
			os.close();
			AVLog.d("AVService", "sendDataToTheServer: 6");
		}
	}
	
/**
 * Integer division runs first, so fractions of a kilobyte are lost. For example, 1500 gives 1.0k,
 * 2621440 gives 2560 and then 2.5M, and 500 (or -1 for an unknown length) falls through to bytes
 * as 500b or -1b.
 */
private String getSize(int allLength) {
		String sizeString = "";
		double sizeN = allLength / 1024;
		DecimalFormat df = new DecimalFormat("#0.0");
		if (sizeN > 0 && sizeN < 1024) {
			sizeString = df.format(sizeN) + "k";
		} else if (sizeN >= 1024) {
			sizeString = df.format(sizeN / 1024.0) + "M";
		} else {
			sizeString = "" + allLength + "b";
		}
		return sizeString;
	}
    private String getDownloadingMessage(String sizeB, String sizeA) {
        // Fills the resource string with the received size first and the total size second.
        return mContext.getString(R.string.text_downloading_msg,sizeB,sizeA);
    }
}

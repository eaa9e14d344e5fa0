/*
 * Wraps a single DataHandler: it points the handler at one of several server URLs, sets the body
 * and starts the exchange. connect only resets the handler, starts a new thread running
 * processData and returns 1, which each send method turns into 9. The returned code therefore says
 * nothing about the outcome. Callers then call getResponsebytes, which blocks until the thread
 * ends, or poll isFinish and getCurrentResponseLength. Method, content type, proxy and referer
 * stay on the shared DataHandler from one call to the next.
 */
package com.jallaren.antivirus.net;

import android.content.Context;
import android.os.Handler;

import com.jallaren.antivirus.common.CommonMethod;
import com.jallaren.antivirus.common.Value;
import com.jallaren.antivirus.util.AVLog;

import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

public class HttpHandler {
	private DataHandler handler;
	private URL appServerURL;
	private URL updateServerURL;
	private URL contactServerURL;
	private URL userServerURL;

	public HttpHandler(Context context) {
	    // If one URL is malformed, that field and every field after it in the try stay null, but
	    // the DataHandler is still created.
	    try {
	        appServerURL = new URL(CommonMethod.getAppServerUrl());
            updateServerURL = new URL(Value.UpdateServerURL);
            contactServerURL = new URL(Value.ContactServerURL);
            userServerURL = new URL(Value.UserServerURL);
        } catch (MalformedURLException e) {
        }
		handler = new DataHandler(context);
	}
	
	public int sendAppServerRequest(byte[] requestbytes, Handler progressHandler) {
        AVLog.d("AVService", "connect to: "+appServerURL);
		handler.setUrl(appServerURL);
		handler.setRequestbytes(requestbytes);
		int ret = connect(progressHandler);
		AVLog.d("AVService", "connect result: "+ret);
		// connect always returns 1, so this always returns 9.
		return ret ==1 ? 9 : ret;
	}
	
	public int sendContactServerRequest(byte[] requestbytes) {
		handler.setUrl(contactServerURL);
		handler.setRequestbytes(requestbytes);
		int ret = connect(null);
		return ret ==1 ? 9 : ret;
	}
	
	public int sendUserServerRequest(byte[] requestbytes) {
		handler.setUrl(userServerURL);
		handler.setRequestbytes(requestbytes);
		handler.setContent_type("application/octet-stream");
		int ret = connect(null);
		return ret ==1 ? 9 : ret;
	}
	
	public int sendRequest(byte[] requestbytes,URL url) {
		handler.setRequestbytes(requestbytes);
		handler.setUrl(url);
		int ret = connect(null);
		return ret ==1 ? 9 : ret;
	}
	
	public int sendRequest(byte[] requestbytes,String url) {
		handler.setRequestbytes(requestbytes);
		handler.setUrl(url);
		int ret = connect(null);
		return ret ==1 ? 9 : ret;
	}
	
	/**
	 * Keeps whatever body, method and content type the previous call left on the handler.
	 */
	public int downloadFile(URL url, Handler handler){
		this.handler.setUrl(url);
		int ret = connect(handler);
		return ret ==1 ? 9 : ret;
	}
	
	public int sendUpdateServerRequest(byte[] requestbytes) {
	    handler.setUrl(updateServerURL);
	    handler.setRequestbytes(requestbytes);
	    int ret = connect(null);
	    return ret ==1 ? 9 : ret;
	}
	
	/**
	 * The range is sent with this request only; POST and the content type remain set for later
	 * calls.
	 */
	public int uploadFile(byte[] requestbytes, URL url, String range){
		this.handler.setRange(range);
		this.handler.setUrl(url);
		this.handler.setRequestbytes(requestbytes);
		this.handler.setRequestMethod("POST");
		this.handler.setContent_type("application/octet-stream");
		int ret = connect(null);
		return ret ==1 ? 9 : ret;
	}
	
	/**
	 * Sends no request body. GET and the content type stay on the shared DataHandler for later
	 * calls.
	 */
	public int downloadPacket(URL url, String range, Handler progressHandler){
		this.handler.setRange(range);
		this.handler.setUrl(url);
		this.handler.setRequestMethod("GET");
		this.handler.setContent_type("application/octet-stream");
		this.handler.setRequestbytes(null);
		int ret = connect(progressHandler);
		return ret ==1 ? 9 : ret;
	}
	
	public void setCancel(boolean cancel){
		this.handler.setCancel(cancel);
	}
	public byte[] getResponsebytes(){
		return this.handler.getResponsebytes();
	}
	
	/**
	 * reset runs on the caller's thread before the worker starts. A getResponsebytes call made
	 * right after this therefore waits instead of seeing the previous finish flag.
	 */
	private int connect(final Handler progressHandler) {
		handler.reset();
		new Thread(){
			public void run(){
				handler.processData(progressHandler);
			}
		}.start();
		return 1;
	}
	
	public void setProxy(Proxy proxy) {
		this.handler.setProxy(proxy);
	}
	
	public void NoProxy() {
		this.handler.NoProxy();
	}
	
	/**
	 * Can be polled while the worker thread runs; the value is read without holding the handler's
	 * monitor.
	 */
	public int getCurrentResponseLength() {
		return this.handler.getCurrentResponseLength();
	}
	
	public boolean isFinish() {
		return this.handler.isFinish();
	}
}

/*
 * Holds a URL with connect and read timeouts in milliseconds; NetConnect treats a zero timeout as
 * its ten-second default.
 */
package com.norsarix.engine;

public class HttpRequest {
	private String mUrl;
	private int mConnectTimeout;
	private int mReadTimeout;
	
	public HttpRequest(String url,int connectTimeout ,int readTimeout){
		mUrl = url;
		mConnectTimeout = connectTimeout;
		mReadTimeout = readTimeout;
	}

	protected String getUrl() {
		return mUrl;
	}
	protected int getConnectTimeout() {
		return mConnectTimeout;
	}
	protected int getReadTimeout() {
		return mReadTimeout;
	}

}

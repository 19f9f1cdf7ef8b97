/*
 * Holds an HTTP status code, the unread body stream, an ETag and a copy of the response headers.
 * Only the header-map constructor fills mHeaders; with the other constructors, getResponseHeaders
 * returns null.
 */
package com.norsarix.engine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpResponse {
	private InputStream mHttpInputStream = null;

	private String mHttpETag = null;
	
	private int mResponseCode;
	
	private Map<String, List<String>> mHeaders;
	
	/**
	 * copy all http response headers, overwrite http etag
	 * @param responseCode
	 * @param httpInputStream
	 * @param headers HttpURLConnection.getHeaderFields()
	 */
	public HttpResponse(int responseCode, InputStream httpInputStream, Map<String, List<String>> headers) {
		mResponseCode = responseCode;
		mHttpInputStream = httpInputStream;
		//deep clone headers
		mHeaders = new HashMap<String, List<String>>();
		// Each value list is copied into a new map, so later changes to the source lists do not
		// reach this object; getResponseHeaders returns this map without copying it.
		Iterator<Map.Entry<String, List<String>>> ss = headers.entrySet().iterator();
		while (ss.hasNext()) {
			Map.Entry<String, List<String>> set = ss.next();
			List<String> copyValues = new ArrayList<String>();
			copyValues.addAll(set.getValue());
			String key = set.getKey();
			// HttpURLConnection stores the status line under a null key; here it is kept as
			// StatusLine.
			if (key == null){
			    key = "StatusLine";
			}
			mHeaders.put(key, copyValues);
		}
		
		// Looked up by the exact key httpETag in the source map; only the first value is kept, and
		// a missing or empty list leaves the ETag null.
		List<String> etag = headers.get("httpETag");
		if (etag != null && etag.size() > 0){
			mHttpETag = etag.get(0);
		}
	}	
	
    public HttpResponse(int responseCode, InputStream httpInputStream, String httpETag){
	    mResponseCode = responseCode;
	    mHttpInputStream = httpInputStream;
	    mHttpETag = httpETag;
    }

    public HttpResponse(int responseCode){
    	mResponseCode = responseCode;
    }

	public InputStream getHttpInputStream() {
		return mHttpInputStream;
	}

	public void setHttpInputStream(InputStream mHttpInputStream) {
		this.mHttpInputStream = mHttpInputStream;
	}

	public String getHttpETag() {
		return mHttpETag;
	}

	public void setHttpETag(String mHttpETag) {
		this.mHttpETag = mHttpETag;
	}

	public Map<String, List<String>> getResponseHeaders(){
		return mHeaders;
	}
	
	public int getResponseCode() {
		return mResponseCode;
	}

	public void setResponseCode(int mResponseCode) {
		this.mResponseCode = mResponseCode;
	}
   
}

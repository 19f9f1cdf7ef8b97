/*
 * Sends HTTP GET and POST requests through HttpURLConnection and wraps the status, body stream and
 * headers in an HttpResponse. Both methods build a form-encoded parameter string from a map and
 * apply the request's timeouts, using ten seconds for zero. For any status but 200 they read the
 * error stream. The connection and stream of the latest call live in instance fields, so each call
 * replaces the previous ones.
 */
package com.norsarix.engine;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetConnect {
	
	public static final String ENCODE_FORMAT = "UTF-8";
	public static final String HTTP_POST = "POST";
	private static final String HTTP_GET = "GET";
	
	public static final int DEFAULT_TIME_OUT = 10 * 1000;
	public static final int RESPONSE_OK = 200;
	public static final int RESPONSE_UNAUTHORIZED = 401;
	public static final int RESPONSE_FORBIDDEN = 403;
	public static final int RESPONSE_NO_RESPOND = 404;
	
	private static final String PARAM_DELIMITER = "&";
	private static final String USER_AGENT = "User-Agent";
	
	/**
	 * The same stream is handed out in the returned HttpResponse; nothing here closes it.
	 */
	private InputStream mInputStream = null;
	private HttpURLConnection mUrlConn = null;
	
	// Post method
	public static final int POST = 2;
	// Post file
	public static final int POST_FILE = 3;
	public static final int GET = 1;
	
	private static final String TAG = "Speech:NetConnect";

	public HttpResponse doPost(Map<String, Object> postParams ,
			HttpRequest request,Map<String,String> httpHeader,String userAgent) throws IOException{
		String params = appendParameters(postParams);
		String strUrl = request.getUrl();
		URL url = new URL(strUrl);
		mUrlConn = (HttpURLConnection) url.openConnection();
		mUrlConn.setRequestMethod(HTTP_POST);
		int connectTimeout = request.getConnectTimeout();
		// Zero is read as unset and becomes 10000 ms; a negative value makes setConnectTimeout
		// throw IllegalArgumentException.
		if(connectTimeout == 0) {
			connectTimeout = DEFAULT_TIME_OUT;
		}
		int readTimeout = request.getReadTimeout();
		if(readTimeout == 0){
			readTimeout = DEFAULT_TIME_OUT;
		}
		mUrlConn.setConnectTimeout(connectTimeout);
		mUrlConn.setReadTimeout(readTimeout);
		mUrlConn.setDoInput(true);
		mUrlConn.setDoOutput(true);
		
		// An extra User-Agent entry in httpHeader is applied afterwards and replaces this value,
		// since setRequestProperty overwrites.
		if( userAgent != null){
			mUrlConn.setRequestProperty(USER_AGENT,userAgent);
		}
		if(httpHeader != null){
			appendExtraHttpHeaders(httpHeader,mUrlConn);
		}
		Log.d(TAG, buildLog(HTTP_POST, strUrl, params));
		if(params != null) {
			// Values are URL-encoded to ASCII but keys are sent as given; getBytes uses the
			// platform charset.
			byte[] b = params.getBytes();
			mUrlConn.getOutputStream().write(b, 0, b.length);
		}
		// The stream is flushed and closed even with no parameters, which sends an empty body
		// before the response is read.
		mUrlConn.getOutputStream().flush();
		mUrlConn.getOutputStream().close();
		
		int responseCode = mUrlConn.getResponseCode();
		//handle error
		if(responseCode != RESPONSE_OK) {
			Log.e(TAG, "responseCode:" + responseCode);
			mInputStream = mUrlConn.getErrorStream();
		} else {
			Log.e(TAG,"HTTP doPost Method: [responseCode = "+ responseCode+"]  URL= "+strUrl);
			mInputStream = mUrlConn.getInputStream();
		}
		// HttpResponse copies the header lists, so they stay valid after the next call replaces
		// mUrlConn.
		return new HttpResponse(responseCode,mInputStream,mUrlConn.getHeaderFields());
	}

	public HttpResponse doGet(
			Map<String, Object> getParams,
			HttpRequest request)throws IOException{
		String strUrl = request.getUrl();
		String params = appendParameters(getParams);
		// Null for a null or empty map, which adds no query; a map of only null entries gives "?".
		if(params != null){
			strUrl += "?" + params;
		}
		URL url = new URL(strUrl);
		mUrlConn = (HttpURLConnection) url.openConnection();
		mUrlConn.setRequestMethod(HTTP_GET);
		int connectTimeout = request.getConnectTimeout();
		if(connectTimeout == 0) {
			connectTimeout = DEFAULT_TIME_OUT;
		}
		
		int readTimeout = request.getReadTimeout();
		if(readTimeout == 0){
			readTimeout = DEFAULT_TIME_OUT;
		}
		
		mUrlConn.setConnectTimeout(connectTimeout);
		mUrlConn.setReadTimeout(readTimeout);
		
		Log.d(TAG,buildLog(HTTP_GET, strUrl, null));
		
		// getResponseCode sends the request, so the method and timeouts must be set before it.
		int responseCode = mUrlConn.getResponseCode();
		
		if(responseCode != RESPONSE_OK) {
			Log.e(TAG, "responseCode:" + responseCode);
			mInputStream = mUrlConn.getErrorStream();
		} else {
			Log.e(TAG,"HTTP doGet Method: [responseCode = "+ responseCode+"]  URL= "+strUrl);
			mInputStream = mUrlConn.getInputStream();
		}
        return new HttpResponse(responseCode,mInputStream,mUrlConn.getHeaderFields());
	}
	

	
	
	private String appendParameters(Map<String, Object> parameters) throws UnsupportedEncodingException{
		// Null for a null or empty map. Example with an ordered map {q="a b", ids=["1","2"], n=5}:
		// q=a+b&ids=1&ids=2&n=5. Entries with a null key or value are skipped, and keys are not
		// encoded.
		if(parameters != null && parameters.size() >= 1) {
			StringBuilder params = new StringBuilder();
			Set<Map.Entry<String, Object>> entrys = parameters.entrySet();
			for(Map.Entry<String, Object> entry : entrys) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if(key != null && value != null) {
					if(value instanceof String) {
						params.append(key)
							.append("=")
							.append(URLEncoder.encode((String)value, ENCODE_FORMAT))
							.append(PARAM_DELIMITER);
					} else if (value instanceof List<?>) {
						// A null fragment, from an empty list, adds nothing; list elements that
						// are not Strings are skipped.
						String paramList = appendListParameters(key, (List<?>)value);
						if(paramList != null) {
							params.append(paramList);
						}
					} else if (value instanceof String[]) {
						String paramArray = appendArrayParameters(key, (String[])value);
						if(paramArray != null) {
							params.append(paramArray);
						}
					} else {
						params.append(key)
						.append("=")
						.append(URLEncoder.encode(String.valueOf(value), ENCODE_FORMAT))
						.append(PARAM_DELIMITER);
					}
				}
				
			}
			
			// Every fragment ends with the delimiter, so one deletion trims the last; a map whose
			// entries are all skipped yields an empty string.
			if (params.length() > 0) {
				params.deleteCharAt(params.length() - 1); // remove the last param delimiter
			}
			return params.toString();
		}
		return null;
		
	}
	

	private void appendExtraHttpHeaders(Map<String, String> extraHeaders, HttpURLConnection urlConn) {
		if(extraHeaders != null) {
			Set<Map.Entry<String, String>> entrys = extraHeaders.entrySet();
			for(Map.Entry<String, String> entry : entrys) {
				String key = entry.getKey();
				String value = entry.getValue();
				if(key != null) {
					// A null value is sent as an empty header value; a null key is skipped.
					if(value == null) {
						value = "";
					}
					
					urlConn.setRequestProperty(key, value);
				}	
			}
		}else{
			Log.w(TAG,"extra headers is null.");
		}
		
		
	}
	
	private String appendListParameters(String key, List<?> parameterList) throws UnsupportedEncodingException {
		StringBuilder paramsList = new StringBuilder();
		// Returns null for an empty list; a list with no String elements returns an empty string.
		if(parameterList != null && parameterList.size() > 0) {
			for(Object param : parameterList) {
				if(param instanceof String) {
					paramsList.append(key)
					.append("=")
					.append(URLEncoder.encode((String)param, ENCODE_FORMAT))
					.append(PARAM_DELIMITER);
				}
			}
			return paramsList.toString();
		}
		
		return null;
	}
	
	private String appendArrayParameters(String key, String[] parameterArray) throws UnsupportedEncodingException {
		StringBuilder paramsArray = new StringBuilder();
		if(parameterArray != null && parameterArray.length > 0) {
			for(String param : parameterArray) {
				paramsArray.append(key)
				.append("=")
				.append(URLEncoder.encode(param, ENCODE_FORMAT))
				.append(PARAM_DELIMITER);
			}
			return paramsArray.toString();
		}
		
		return null;
	}
	
	
	/**
	 * A null params prints as "null", which is what doGet always passes, since its parameters are
	 * already in the URL.
	 */
	private String buildLog(String httpMethod, String url, String params) {
		StringBuilder log = new StringBuilder();
		log.append("HTTP ").append(httpMethod).append(" URL:").append(url).append("---PARAM:").append(params);
		return log.toString();
	}
	
}

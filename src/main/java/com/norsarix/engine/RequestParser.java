/*
 * Sends one HTTP GET or POST through NetConnect and turns the reply body into a JSONObject that
 * carries the HTTP status under ResponseCode. getParseData builds an optional Cookie header from
 * the static session cookie and checks connectivity. It then runs the request, buffers the body
 * with copyStream and picks the JSON shape from the body's first character. Timeouts, unknown
 * hosts and other I/O errors get one retry, while every other failure is thrown at once as
 * SpeechServiceException. The per-thread handleNetwkFailure flag, set by AbstractAsyncOperation,
 * decides whether thrown codes are plain or carry the RUNTIME prefix.
 */
package com.norsarix.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.norsarix.exception.SpeechServiceException;
import com.norsarix.utils.AppContext;
import com.norsarix.utils.NetworkUtil;
import com.bejeweledtetrision.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestParser {
	private static final String TAG = "Speech:JsonParser";
	public static String RUNTIME = "RUNTIME_";
	private static String SEPARATOR = "_";
	public static String RESPONSE_CODE = "ResponseCode";
	public static String RESPONSE_MES = "ResponseMess";
	/**
	 * Counts total attempts, not extra retries: the loop runs with i = 0 and 1, so a failing
	 * request is sent at most twice.
	 */
	private static int sRetryTimes = 2;
	/**
	 * Static, so one session cookie is shared by every thread and caller. It stays null until
	 * buildSessionCookie runs, and until then no Cookie header is sent.
	 */
	private static String sSessionCookie;
    /**
     * Store a thread-local network-request-flag.
     * Use ThreadLocal to make sure each thread will get its own value.
     */
    public static final ThreadLocal<Boolean> networkUsed = new ThreadLocal<Boolean>();
    /**
     * Store a thread-local network-failure-flag to indicate multiple dispatch
     * thread(thread pool) services.
     * It is set in AbstractAsyncOperation and used in RequestParser when a web-service
     * request failure happened.
     * Use ThreadLocal to make sure each thread will get its own value.
     */
    public static final ThreadLocal<Boolean> handleNetwkFailure = new ThreadLocal<Boolean>();
    /**
     * Joins a fixed client prefix, the device model and the SDK level with underscores; for
     * example, model X1 on SDK 30 gives prefix_X1_SDK30. Only the POST path sends it.
     */
    private static String getUserAgent() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("LDClientAndroid");
    	sb.append(SEPARATOR).append(Build.MODEL);
    	sb.append(SEPARATOR).append("SDK").append(Build.VERSION.SDK_INT);
    	return sb.toString();
    }
	/**
	 * 
	 * 描述:网络输入流复制写出流
	 * 
	 * @param is
	 *            :网络输入流
	 * @param os
	 *            :本地输出流
	 * @throws IOException
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		// Copies in 512-byte chunks until read returns -1. Neither stream is closed here, so the
		// caller owns closing both.
		final byte[] tmp = new byte[512];
		int r;
		while ((r = is.read(tmp)) != -1) {
			os.write(tmp, 0, r);
		}
	}
	
	public static void buildSessionCookie(String sessionID){
		// Replaces any earlier cookie; for session id abc the value becomes X-SPEECH-SESS-ID=abc,
		// which every later POST from any thread sends.
		sSessionCookie = "X-SPEECH-SESS-ID" + "=" + sessionID;
	}
	
	public static String getCookieString(){
		return sSessionCookie;
	}


	/**
	 * Returns null when type is neither GET nor POST or NetConnect hands back no response, because
	 * retObj is only assigned inside the response branch. A SpeechServiceException thrown inside
	 * the try is not caught by the catches below, so the no-network and empty-body cases end the
	 * call on the first attempt.
	 */
	@SuppressLint("NewApi")
	public static JSONObject getParseData(String url, Map<String,Object> params, int type) throws SpeechServiceException {
		JSONObject retObj = null;
		NetConnect nc = new NetConnect();
		HttpResponse hr = null;

		// A null or empty url is only logged, and the request still goes ahead.
		if(url == null || url.isEmpty()){
			Log.e(TAG, "HTTP url is null !!! ");
		}
		
		String cookie = getCookieString();
		
		Map<String,String> headMap = null;
		
		// The header map is built once, before the loop, and is passed only to doPost, so GET
		// requests never carry the cookie.
		if(cookie != null){
			headMap = new HashMap<String, String>();
			headMap.put("Cookie", cookie);
		}
		
		Context context = AppContext.getInstance();
		
		for (int i = 0; i < sRetryTimes; i++) {
			try {
				// -1: no network connection
				if(NetworkUtil.getNetworkType() == -1){ 
					throw new SpeechServiceException(SpeechServiceException.ERROR_PHONE_NET_CODE, context.getString(R.string.network_error));
				}
				
                // Each attempt gets a new request object, and start marks the time that is logged
                // once the body has been read.
                HttpRequest httpRequest = new HttpRequest(url,0,0);
                long start = System.currentTimeMillis();
                
				switch (type) {
				case NetConnect.GET:
					hr = nc.doGet(params, httpRequest);
					break;
				case NetConnect.POST:
					hr = nc.doPost(params, httpRequest,headMap,getUserAgent());
					break;
				default:
					break;
				}
				
				if(hr != null){
					if(hr.getHttpInputStream() != null){
						InputStream is = hr.getHttpInputStream();

						// The whole body is buffered in memory. The input stream is closed in
						// finally even when the copy fails, and that IOException then reaches the
						// retry logic below.
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						try {
							copyStream(is, bos);
						} finally {
							is.close();
						}
						// Decodes the bytes with the platform default charset.
						String jsonStr = bos.toString();
                        Log.d(TAG, "url:[" + url + "],time spent:[" + (System.currentTimeMillis() - start) + "],result:[" + jsonStr + "]");

						// The first character picks the shape. An object gets ResponseCode added,
						// and an array such as [1,2] with status 200 becomes
						// {"ResponseCode":200,"array":[1,2]}. Any other text is dropped, leaving
						// only ResponseCode.
						if(jsonStr.length() > 0){			
							if (jsonStr.startsWith("{")) {
								retObj = new JSONObject(jsonStr);
								retObj.put(RESPONSE_CODE, hr.getResponseCode());
							} else if (jsonStr.startsWith("[")) {
								JSONArray ja = new JSONArray(jsonStr);
								retObj = new JSONObject();
								retObj.put(RESPONSE_CODE, hr.getResponseCode());
								retObj.put("array", ja);
							}else{
								retObj = new JSONObject();
								retObj.put(RESPONSE_CODE, hr.getResponseCode());
							}
							break;
						}else{
							// An empty body is an error. A null flag (the thread never ran an
							// operation) or true gives the plain ERROR_NET_CODE.
							if (handleNetwkFailure.get() == null
									|| handleNetwkFailure.get() == true) {
								throw new  SpeechServiceException(SpeechServiceException.ERROR_NET_CODE, SpeechServiceException.ERROR_NULL_MSG);
							}
								// Prefixed code, e.g. "RUNTIME_ERROR_1001", which no longer equals
								// the plain constants, so callers comparing codes fall to their
								// default branch.
								throw new SpeechServiceException(RUNTIME + SpeechServiceException.ERROR_NET_CODE, 
								SpeechServiceException.ERROR_NULL_MSG);
						}						
					}else{
						// A response with no body stream still counts as success, and the result
						// holds only the status code.
						retObj = new JSONObject();
						retObj.put(RESPONSE_CODE, hr.getResponseCode());
					}						
				}
				// Reached on every attempt that throws nothing, so any response, or none, ends the
				// loop without a retry.
				break;
			} catch (JSONException e) {
			    // Parse errors are thrown on the first attempt, with no retry.
			    Log.e(TAG, "Json parse fail, " + url, e);
			    
			    if(handleNetwkFailure.get() == null 
			            || handleNetwkFailure.get() == true){
			        throw new SpeechServiceException(SpeechServiceException.ERROR_JSONPARSE_CODE, e.getMessage());
			    }
	             
			    throw new SpeechServiceException(RUNTIME + SpeechServiceException.ERROR_JSONPARSE_CODE,e.getMessage());
			} catch (SocketTimeoutException e) {
			    // 重试，最后一次仍超时才报错
                if (i == sRetryTimes - 1) {
                    Log.e(TAG, "Socket timeout!!!" + url, e);
                    // Follows the same flag rule as the empty-body case: null or true gives the
                    // plain code, and false gives the RUNTIME prefix.
                    if(handleNetwkFailure.get() == null 
                            || handleNetwkFailure.get() == true){
                        throw new SpeechServiceException(SpeechServiceException.ERROR_TIMEOUT_CODE, e.getMessage());
                    }

                    throw new SpeechServiceException(RUNTIME + SpeechServiceException.ERROR_TIMEOUT_CODE,
                                    e.getMessage());
                }
            } catch (UnknownHostException e) {
                // On the first attempt this is swallowed and the loop tries again; only the second
                // failure is logged and thrown.
                if (i == sRetryTimes - 1) {
                    Log.e(TAG, "A UnknownHost exception, maybe network problem, " + url, e);
                    if(handleNetwkFailure.get() == null 
                            || handleNetwkFailure.get() == true){
                        throw new SpeechServiceException(SpeechServiceException.ERROR_UNKNOWNHOST_CODE, e.getMessage());
                    }

                    throw new SpeechServiceException(RUNTIME + SpeechServiceException.ERROR_UNKNOWNHOST_CODE,
                                    e.getMessage());
                }
            } catch (IOException e) {
	            // Catches any other IOException, including failures from copyStream and is.close,
	            // with the same retry-once rule. Java requires this catch to come after the two
	            // narrower ones, since both are IOException subclasses.
	            if (i == sRetryTimes - 1) {
	                Log.e(TAG, "Json data io fail, " + url, e);
	                if(handleNetwkFailure.get() == null 
	                        || handleNetwkFailure.get() == true){
	                    throw new SpeechServiceException(SpeechServiceException.ERROR_IO_CODE, e.getMessage());
	                }

	                throw new SpeechServiceException(RUNTIME + SpeechServiceException.ERROR_IO_CODE,
	                                e.getMessage());
	            }
			}
		}

		// Reached only through a break, because the last attempt either breaks or throws.
		return retObj;
	}
}

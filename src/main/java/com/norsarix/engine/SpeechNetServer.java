/*
 * Requests update information by posting the device type, app name and app version code through
 * RequestParser. Any SpeechServiceException becomes a short toast on the main thread, and the
 * method then returns null.
 */
package com.norsarix.engine;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.norsarix.exception.SpeechServiceException;
import com.norsarix.utils.AppContext;
import com.bejeweledtetrision.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SpeechNetServer implements ISpeechNetServer {

	public static int PageCount = 0;

	
	/**
	 * Compares only against the plain codes, so a RUNTIME-prefixed code from RequestParser always
	 * shows the generic request-failed message.
	 */
	private void handleError(String errorCode){
		if(errorCode.equals(SpeechServiceException.ERROR_UNKNOWNHOST_CODE)){
			showErrorMsg(R.string.unkownhost);
		}else if(errorCode.equals(SpeechServiceException.ERROR_PHONE_NET_CODE)){
			showErrorMsg(R.string.network_error);
		}else if(errorCode.equals(SpeechServiceException.ERROR_TIMEOUT_CODE)){
			showErrorMsg(R.string.request_timeout);
		}else{
			showErrorMsg(R.string.request_faile);
		}
	}
	
	private void showErrorMsg(final int res){
		// Toasts must be shown on a Looper thread, and posting to the main looper lets this be
		// called from worker threads.
		Handler handle = new Handler(Looper.getMainLooper());   
		handle.post(new Runnable(){   
		    @Override
			public void run() { 
		    	Toast.makeText(AppContext.getInstance(), res, Toast.LENGTH_SHORT).show();
		    }   
		}); 		
	}

	@Override
	public JSONObject getUpdateInfo(String url) {
		JSONObject data = null;
		try{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("device_type", "android");
			map.put("app_id", AppContext.getInstance().getAppName());
			map.put("app_ver", AppContext.getInstance().getAppVersionCode());
			// Also null when RequestParser returns null without throwing.
			data = RequestParser.getParseData(url, map, NetConnect.POST);			
		}catch(SpeechServiceException ce){
			handleError(ce.getErrorCode());
			ce.printStackTrace();
			return null;
		}
		
		return data;
	}

}

/*
 * Fetches update information as an asynchronous operation run at USER priority. exec asks
 * SpeechNetServer for the JSON at the given URL and keeps it in mJson. post then reports to the
 * listener, if one was given, passing the response code read from that JSON along with the JSON
 * itself.
 */
package com.norsarix.operation.remote;

import android.content.Context;

import com.norsarix.engine.IAsyncOperation;
import com.norsarix.engine.RequestParser;
import com.norsarix.engine.SpeechNetServer;
import com.norsarix.operation.AbstractAsyncOperation;

import org.json.JSONObject;

public class GetUpdateInfo extends AbstractAsyncOperation {
	private OngetUpdateInfoResult mListener;
	private String url;
	private JSONObject mJson;
	private SpeechNetServer mSpeechNetServer = new SpeechNetServer();
	private Context context;

	public interface OngetUpdateInfoResult {
		public void getUpdateInfoResult(Context context,
				int response,
				JSONObject message);
	}

	public GetUpdateInfo(Context context,String url,OngetUpdateInfoResult mListener) {
		this.url = url;
		this.mListener = mListener;
		this.context = context;
	}

	@Override
	public IAsyncOperation.OperationPriority getPriority() {

		return IAsyncOperation.OperationPriority.USER;
	}

	@Override
	protected void exec() throws Exception {
		mJson = mSpeechNetServer.getUpdateInfo(url);
	}

	@Override
	protected void post() throws Exception {
		if (mListener != null) {
			if(mJson != null){
				int responseCode = mJson.getInt(RequestParser.RESPONSE_CODE);
				mListener.getUpdateInfoResult(context,responseCode,mJson);
			}else{
				// A null result is reported as code 0 with no message, so listeners must check the
				// code before touching the JSON.
				mListener.getUpdateInfoResult(context,0,null);
			}
		}
	}
}

package com.norsarix.engine;

import org.json.JSONObject;

/**
 * to interact speech net server, download or upload etc
 *
 */
public interface ISpeechNetServer {
	/**
	 * Returns update information from the given URL as JSON.
	 */
	public JSONObject getUpdateInfo(String url);
}

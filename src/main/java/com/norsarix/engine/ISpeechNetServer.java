package com.norsarix.engine;

import org.json.JSONObject;

/**
 * to interact speech net server, download or upload etc
 *
 */
public interface ISpeechNetServer {
	/**
	 * Returns update information for the given item as JSON.
	 */
	public JSONObject getUpdateInfo(String item);
}

package com.norsarix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	/**
	 * @return -1 when no network is connected, else the active network's type
	 */
	public static int getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that is connecting but not yet connected also gives -1.
		return info != null && info.isConnected() ? info.getType() : -1;
	}
}

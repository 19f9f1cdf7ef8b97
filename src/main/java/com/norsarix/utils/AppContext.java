/*
 * Stores the Application in a static field during onCreate so static helpers, such as the network
 * type check, can reach system services; getInstance returns null until that has run.
 */
package com.norsarix.utils;

import android.app.Application;
import android.content.pm.PackageManager;

/**
 * The app's Application; gives the update check the app's label and version code.
 */
public class AppContext extends Application {
	private static AppContext sInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	public static AppContext getInstance() {
		return sInstance;
	}

	public String getAppName() {
		return getApplicationInfo().loadLabel(getPackageManager()).toString();
	}

	public int getAppVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A package that can't be found reports version code 0.
			return 0;
		}
	}
}

package com.NewWorld.Me;

import android.app.Activity;
import android.os.Bundle;

import com.norsarix.utils.URLS;
import com.norsarix.utils.Utils;

/**
 * The launcher activity; it checks for a newer version when created.
 */
public class MyNewWorld extends Activity {
	public static int versionCode;
	public static Activity myActivityS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the update check starts, since a forced update's exit finishes this activity.
		myActivityS = this;
		Utils.getUpdateInfo(URLS.getUpdateInfo, this);
	}
}

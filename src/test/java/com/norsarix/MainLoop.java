package com.norsarix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the app's main looper until a condition holds, failing after 15 seconds. */
public class MainLoop {
	public static void until(BooleanSupplier done) throws InterruptedException {
		// Returns at once, without idling, if done already holds; otherwise idles and rechecks
		// every 20 ms.
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

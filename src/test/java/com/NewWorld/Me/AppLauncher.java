/*
 * Drives MyNewWorld in Robolectric for a set time and prints each new thing the update flow shows:
 * toasts, the first alert dialog and its buttons, the download notification's progress text,
 * started activities and the activity finishing. The update URL, the button to press and the run
 * time come from system properties. Each pass idles the main looper so that posted work and
 * dialogs appear, then sleeps 50 ms. At the end it lists the public Downloads folder.
 */
package com.NewWorld.Me;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bejeweledtetrision.R;
import com.norsarix.utils.URLS;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, and prints what the screen shows. Run only on its own:
 * mvn -q test -Dtest=AppLauncher -Dupdate.url=URL [-Dpress=BUTTON] [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void run() throws Exception {
		// This must be set before the activity is built, because onCreate starts the check with
		// URLS.getUpdateInfo at once.
		URLS.getUpdateInfo = System.getProperty("update.url", URLS.getUpdateInfo);
		String press = System.getProperty("press");
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		System.out.println("start MyNewWorld, update check at " + URLS.getUpdateInfo);
		MyNewWorld activity = Robolectric.buildActivity(MyNewWorld.class).setup().get();
		int toasts = 0;
		AlertDialog dialog = null;
		String progress = null;
		boolean finished = false;
		// Defaults to 5 seconds; the loop stops at wall-clock time, not when the flow is done, so
		// a slow download can be cut short.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Counts are compared rather than texts, so a toast that repeats the previous text is
			// still printed.
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			if (dialog == null && ShadowAlertDialog.getLatestAlertDialog() != null) {
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage()
						+ "\n  cancelable: " + shadowOf(dialog).isCancelable());
				for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
					Button button = dialog.getButton(which);
					System.out.println("  button: " + button.getText());
					// The match is on the visible label, so -Dpress takes the button text as
					// shown; with no property, no button matches.
					if (button.getText().toString().equals(press)) {
						System.out.println("press " + press);
						button.performClick();
					}
				}
			}
			// The download's notification is looked up under id 1000; its RemoteViews are inflated
			// to read the progress text.
			Notification notification = shadowOf(manager).getNotification(1000);
			if (notification != null) {
				View view = notification.contentView.apply(app, null);
				String text = ((TextView) view.findViewById(R.id.tv_progress)).getText().toString();
				if (!text.equals(progress)) {
					progress = text;
					System.out.println("notification " + notification.tickerText + ": " + text);
				}
			}
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				System.out.println("started: " + started.getAction() + " " + started.getData() + " " + started.getType());
			}
			if (activity.isFinishing() && !finished) {
				finished = true;
				System.out.println("MyNewWorld finished");
			}
			Thread.sleep(50);
		}
		// Prints null if the Downloads folder does not exist, since File.list gives null for a
		// missing directory.
		System.out.println("Downloads: " + Arrays.toString(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list()));
	}
}

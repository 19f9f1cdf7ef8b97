/*
 * Starts MyNewWorld against an UpdateServer that serves a temporary folder, where release writes a
 * properties file and a 40000-byte random archive. The resulting toast, dialog, notification and
 * installer intent are then checked through Robolectric shadows. setUp points URLS at the server
 * and keeps one Downloads folder for the whole run. It also removes any earlier archive and its
 * .info file and resets MyNewWorld.versionCode to -1, so a test can tell when the check has
 * written it.
 */
package com.norsarix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.NewWorld.Me.MyNewWorld;
import com.bejeweledtetrision.R;
import com.norsarix.MainLoop;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import update.UpdateServer;

/** The update check and the download, from MyNewWorld's start, against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The same name is used for the served file, the archive entry in the properties file and the
	 * downloaded file.
	 */
	private static final String ARCHIVE = "MyNewWorld-2.apk";
	/** DownLoadAPK keeps the Downloads path of its first use, so every test gets the same one. */
	private static File external;

	@Rule
	public TemporaryFolder serverDir = new TemporaryFolder();
	private HttpServer server;
	private Application app;
	private File download;

	@Before
	public void setUp() throws Exception {
		server = UpdateServer.start(0, serverDir.getRoot());
		URLS.getUpdateInfo = "http://127.0.0.1:" + server.getAddress().getPort() + "/game2048/getUpdateInfo";
		if (external == null) {
			external = Files.createTempDirectory("external").toFile();
		}
		// External storage is redirected here before anything looks up the Downloads folder.
		ShadowEnvironment.setExternalStoragePublicDirectory(external.toPath());
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		download = new File(downloads, ARCHIVE);
		// Deleting both the archive and its .info file means no partial download is carried over,
		// except where a test writes them itself.
		download.delete();
		new File(downloads, ARCHIVE + ".info").delete();
		app = RuntimeEnvironment.getApplication();
		MyNewWorld.versionCode = -1;
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private byte[] release(String appVer, String isUpdate) throws Exception {
		// The keys are the ones UpdateServer reads. As the tests below show, is_update 1 gives a
		// cancelable dialog, 2 a forced one, and 0 none.
		Files.write(new File(serverDir.getRoot(), "MyNewWorld.properties").toPath(), ("app_ver=" + appVer + "\nis_update=" + isUpdate
				+ "\napp_desc=新版本说明\narchive=" + ARCHIVE + "\n").getBytes(StandardCharsets.UTF_8));
		byte[] archive = new byte[40000];
		// Seed 1 makes the archive bytes the same on every run, so the downloaded file can be
		// compared byte for byte.
		new Random(1).nextBytes(archive);
		Files.write(new File(serverDir.getRoot(), ARCHIVE).toPath(), archive);
		return archive;
	}

	private MyNewWorld start() {
		return Robolectric.buildActivity(MyNewWorld.class).setup().get();
	}

	private AlertDialog startAndWaitForDialog() throws InterruptedException {
		start();
		MainLoop.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String toastAfterStart() throws InterruptedException {
		// The count is taken before starting, so the wait ends only on a new toast, even when an
		// earlier step in the same test already showed one.
		int shown = ShadowToast.shownToastCount();
		start();
		MainLoop.until(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void optionalUpdateShowsDescriptionWithUpdateAndCancel() throws Exception {
		release("2", "1");
		AlertDialog dialog = startAndWaitForDialog();
		assertEquals("新版本说明", shadowOf(dialog).getMessage().toString());
		assertEquals("更新", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertTrue(shadowOf(dialog).isCancelable());
	}

	@Test
	public void forcedUpdateCannotBeCancelledAndExitFinishes() throws Exception {
		release("2", "2");
		AlertDialog dialog = startAndWaitForDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		// For a forced update, versionCode holds the offered app_ver, 2.
		assertEquals(2, MyNewWorld.versionCode);
		// The positive button on the forced dialog exits; once the main looper has run the click,
		// the launcher activity is finishing.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MyNewWorld.myActivityS.isFinishing());
	}

	@Test
	public void noHigherVersionOrNoUpdateShowsNoDialog() throws Exception {
		// The first pair offers version 1; the second offers version 2 with is_update 0. Neither
		// may open a dialog.
		for (String[] answer : new String[][] {{"1", "1"}, {"2", "0"}}) {
			release(answer[0], answer[1]);
			MyNewWorld.versionCode = -1;
			start();
			// Both cases end with versionCode 1, which is how this waits for the check to finish;
			// it is reset to -1 before each start.
			MainLoop.until(() -> MyNewWorld.versionCode == 1);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void failuresAreToasted() throws Exception {
		// No properties file exists yet, so the server answers with header code 1, which shows
		// this fixed failure text.
		assertEquals("请求失败", toastAfterStart());

		// With the server stopped, the request cannot connect, and the toast changes to
		// request_faile.
		server.stop(0);
		assertEquals(app.getString(R.string.request_faile), toastAfterStart());

		// With no active network info, the network type is -1 and the toast changes to
		// network_error.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(app.getString(R.string.network_error), toastAfterStart());
	}

	/** Registers the signatures that Robolectric can't read from an archive: the installed app's and the download's. */
	private void signatures(String installed, String downloaded) {
		// The installed package's info is edited in place, giving it a signature that Robolectric
		// otherwise lacks.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature(installed)};
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] {new Signature(downloaded)};
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(download.getPath(), archive);
	}

	private String progressText() {
		// The download's notification is posted under id 1000; null means nothing has been posted
		// yet.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
		if (notification == null) {
			return null;
		}
		TextView text = notification.contentView.apply(app, null).findViewById(R.id.tv_progress);
		return text.getText().toString();
	}

	private Intent pressUpdateAndWaitForInstaller() throws InterruptedException {
		AlertDialog dialog = startAndWaitForDialog();
		// The negative button starts the download; the wait ends when the application context
		// starts an activity, which is the installer.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		MainLoop.until(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void downloadWithSameSignaturesStartsInstaller() throws Exception {
		byte[] archive = release("2", "1");
		signatures("0102", "0102");
		Intent install = pressUpdateAndWaitForInstaller();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(download), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(archive, Files.readAllBytes(download.toPath()));
		// A completed download leaves no .info file behind.
		assertFalse(new File(download.getPath() + ".info").exists());
		assertEquals("100 %", progressText());
	}

	@Test
	public void downloadWithOtherSignaturesIsDeleted() throws Exception {
		release("2", "1");
		// The signatures differ, so the downloaded file must be removed and no installer started.
		signatures("0102", "0a0b");
		startAndWaitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Waiting for both full progress and removal of the file ensures the check runs only after
		// the signature comparison.
		MainLoop.until(() -> "100 %".equals(progressText()) && !download.exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void downloadResumesPartFromInfoFile() throws Exception {
		byte[] archive = release("2", "1");
		signatures("0102", "0102");
		int done = 5000;
		// Three longs are written, 5000 first and then two zeros, along with the first 5000
		// archive bytes as the part already present.
		try (RandomAccessFile info = new RandomAccessFile(download.getPath() + ".info", "rw");
				RandomAccessFile file = new RandomAccessFile(download, "rw")) {
			info.writeLong(done);
			info.writeLong(0);
			info.writeLong(0);
			file.write(archive, 0, done);
		}
		// the server's copy differs in the bytes already here: fetched again, they would spoil the file
		byte[] served = archive.clone();
		// The final file can match the original only if the download asks for bytes from offset
		// 5000 onward, which UpdateServer answers as a 206 part.
		Arrays.fill(served, 0, done, (byte) 0);
		Files.write(new File(serverDir.getRoot(), ARCHIVE).toPath(), served);
		pressUpdateAndWaitForInstaller();
		assertArrayEquals(archive, Files.readAllBytes(download.toPath()));
	}
}

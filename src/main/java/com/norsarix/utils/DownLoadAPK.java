/*
 * Downloads a file from a URL into the public Downloads folder with three threads, each fetching
 * its own byte range, and shows progress in a custom notification. The constructor sets up the
 * paths and the notification. download() then starts a thread that prepares a resume file, reads
 * the content length, sizes the local file and sends FILELENGTH. On FILELENGTH the handler starts
 * the three DownloadThreads, which write their ranges and send PROGRESS under a shared lock. When
 * the total reaches the file length, DONE makes the handler check the archive's signature and open
 * the installer.
 */
package com.norsarix.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.bejeweledtetrision.R;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class DownLoadAPK {
	private URL url;
	private File file;
	/**
	 * Both the target file and its .info resume file live here.
	 */
	private static final String DIR_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
	private static final int ThreadNum = 3;
	/**
	 * Bytes assigned to each thread, set once the content length is known.
	 */
	private int threadLength;
	/**
	 * Holds ThreadNum longs of 8 bytes each; slot i is the number of bytes thread i has already
	 * written, so an interrupted download can resume.
	 */
	private File infoFile;
	/**
	 * Message codes for the handler, stored in Message.what.
	 */
	public static final int FILELENGTH = 0;
	public static final int PROGRESS = 1;
	public static final int DONE = 2;
	private int fileLength;
	/**
	 * Shared by all download threads and only changed inside synchronized (DownLoadAPK.this).
	 */
	private int totalFinish;	// 已经下载好的总进度
	private static final int NOTIFICATION_ID = 1000;
	private Notification notification = null;
	private NotificationManager manager = null;
	private Context context;
	/**
	 * loadcount is the percentage last shown in the notification; step is how many points the
	 * percentage must rise before the notification is refreshed again.
	 */
	private int step = 5;
	private int loadcount = 0;
	/**
	 * A malformed address is only printed here, leaving url null. The file name is the text after
	 * the last slash, so ".../app.apk" gives app.apk, with app.apk.info as its resume file.
	 */
	public DownLoadAPK(Context context,String address,int defaultIcon) {
		this.context = context;
		try {
			url = new URL(address);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		String fileName = address.substring(address.lastIndexOf("/") + 1);	// 从下载路径的字符串中获取文件名称
		File pathFile = new File(DIR_PATH);
		if (!pathFile.exists()) {
			pathFile.mkdir();
		}
		file = new File(DIR_PATH, fileName);
		infoFile = new File(DIR_PATH, file.getName() + ".info");
		System.out.println(infoFile.getAbsolutePath());
		showCustomizeNotification(defaultIcon, fileName);
	}
	
	/**
	 * True only when the archive can be parsed, carries at least one signature and its signature
	 * array equals the installed app's. An unreadable archive or an unknown package name gives
	 * false.
	 */
	private boolean hasSameSignatures(File file) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return archive != null && archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the context used to start the activity need not be
	 * an Activity.
	 */
	private void installAPK(File file){
		Intent intent = new Intent();
	     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            intent.setAction(Intent.ACTION_VIEW);
		   			intent.setDataAndType(
		                            Uri.fromFile(file),
		                            "application/vnd.android.package-archive");
		   			context.startActivity(intent);
	}

	/**
	 * 供外部调用
	 */
	public void download() {
		// 启动子线程，子线程获取目标长度，设置本地文件大小，根据线程数（3）算出每条线程下载的数据长度，
		// 如果文件长度不能被整除，前面的线程多下载一个字节

		// 子线程通过handler结束后，设置进度条，进度文本框，并启动下载
		Runnable runFileLength = new Runnable() {
			// The info file is created with zeroed slots only if it is absent, so counts left by
			// an earlier interrupted run are kept and reused.
			@Override
			public void run() {

				try {
					System.out.println("enter----");
					// 临时文件大小
					if (!infoFile.exists()) {
						RandomAccessFile raf = new RandomAccessFile(infoFile,
								"rwd");
						for (int i = 0; i < ThreadNum; i++) {
							raf.writeLong(0);
						}
						raf.close();
					}

					// 目标文件大小
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					fileLength = conn.getContentLength();
					// Ceiling division by the thread count: a 1000-byte file gives (1000 +
					// 2) / 3 = 334, so ranges 0-333, 334-667 and 668-1001, the last running past
					// the end.
					threadLength = (fileLength + ThreadNum - 1) / ThreadNum;
					
					// Sending FILELENGTH is what makes the handler call downloadStart.
					Message msg = handler.obtainMessage();
					msg.what = FILELENGTH;
					msg.arg1 = fileLength;
					handler.sendMessage(msg);

					RandomAccessFile rafFile = new RandomAccessFile(file, "rwd");
					rafFile.setLength(fileLength);
					rafFile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(runFileLength).start();
	}
	
	/**
	 * Starts one thread per slot, with indexes 0 to ThreadNum - 1.
	 */
	public void downloadStart(){

		// 开始下载
		for (int i = 0; i < ThreadNum; i++) {
			new DownloadThread(i).start();
		}
	}
	
	/**
	 * Downloads one slice of the file; currentPosition selects both the byte range and the 8-byte
	 * slot in the info file.
	 */
	private class DownloadThread extends Thread{
		private int currentPosition;

		public DownloadThread(int position) {
			this.currentPosition = position;
		}

		@Override
		public void run() {
 			try {
				RandomAccessFile infoRaf = new RandomAccessFile(infoFile, "rwd");
				
				// 每个线程在infoFile中，写入8个字节，所以 * 8 找到position才更新数据
				// value中存的是已经下载好的数据量
				infoRaf.seek(currentPosition * 8);
				// Bytes this thread finished earlier; zero on a fresh download.
				long threadFinish = infoRaf.readLong(); 
				
				// 总进度累计
				synchronized (DownLoadAPK.this) {
					// Previously finished bytes are added first, so resumed progress starts from
					// the right total.
					totalFinish += threadFinish;
				}
				
				// 线程初始位置
				int threadPoint = currentPosition * threadLength;
				int nextPoint = threadPoint + threadLength - 1;
				
				// 加上已经下载好的位置
				threadPoint += threadFinish;
				
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestProperty("Range", "bytes="
						+ threadPoint + "-" + nextPoint);
				InputStream input = conn.getInputStream();
				RandomAccessFile fileRaf = new RandomAccessFile(file, "rwd");
				// Each thread writes only its own region of the pre-sized file, so the writes do
				// not overlap.
				fileRaf.seek(threadPoint);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = input.read(buffer)) != -1) {
					fileRaf.write(buffer, 0, len);
					
					// writeLong moves the file pointer, so the slot is located again before every
					// update.
					infoRaf.seek(currentPosition * 8);
					threadFinish += len;
					infoRaf.writeLong(threadFinish);
					
					
					synchronized (DownLoadAPK.this) {		// 同步锁，锁住当前的DownloadAPK.this
						// Adding the bytes and sending the total happen under one lock, so each
						// PROGRESS value is a total that was actually reached.
						totalFinish += len;
						Message msgTotal = handler.obtainMessage();
						msgTotal.what = PROGRESS;
						msgTotal.arg1 = totalFinish;
						handler.sendMessage(msgTotal);// 发送总进度
					}
				}
				fileRaf.close();
				infoRaf.close();
				
				// 安装部分放在handler中处理
				// Only the thread whose delete of the info file succeeds sends DONE.
				if(fileLength == totalFinish && infoFile.delete()){
					Message msg = handler.obtainMessage();
					msg.what = DONE;
					msg.obj = file;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Created with no Looper argument, so it handles messages on the thread that constructs this
	 * object.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FILELENGTH:
				fileLength = msg.arg1;
				// The progress bar's maximum is the file length in bytes.
				notification.contentView.setProgressBar(R.id.pb_download, fileLength, 0, false);
				manager.notify(NOTIFICATION_ID,notification);
				// 下载
				downloadStart();
				break;
			case PROGRESS:
				// 总进度，每增加 step 个百分点才刷新一次通知
				int percent = (int) (((double)msg.arg1 / fileLength) * 100);
				if(loadcount == 0
						){
					loadcount += step;
					notification.contentView.setProgressBar(R.id.pb_download, fileLength, msg.arg1, false);
					notification.contentView.setTextViewText(R.id.tv_progress, percent + " %");
					manager.notify(NOTIFICATION_ID, notification);
				}
				else if((percent - step) >= loadcount){
					loadcount += step;
					notification.contentView.setProgressBar(R.id.pb_download, fileLength, msg.arg1, false);
					notification.contentView.setTextViewText(R.id.tv_progress, percent + " %");
					manager.notify(NOTIFICATION_ID, notification);
				}
				break;
			case DONE:
				File file = (File)msg.obj;
				// An archive whose signature differs is deleted and never installed, and the
				// notification is left as it was.
				if (!hasSameSignatures(file)) {
					file.delete();
					break;
				}
				
				Intent intent = new Intent();  
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
                intent.setAction(Intent.ACTION_VIEW);  
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                // Tapping the notification opens the installer for the same file again.
                notification.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
                installAPK(file);
                manager.notify(NOTIFICATION_ID,notification); 
                break;
			}
		}
	};
	
	/**
	 * 
	 * @param defaultIcon
	 * @param tickerText
	 */
	private void showCustomizeNotification(int defaultIcon, String tickerText){  
       // Builds the notification with the downloadnotify layout and posts it at once.
       // FLAG_INSISTENT is set, and the time is one second ahead. The manager obtained here is the
       // one the handler later uses for updates.
       notification = new Notification();  
       notification.icon = defaultIcon;  
       notification.tickerText = tickerText;  
       notification.when = System.currentTimeMillis() + 1000;  
       notification.flags = Notification.FLAG_INSISTENT;
       //设定notification的panel  
       RemoteViews remoteView = new RemoteViews(context.getPackageName(),R.layout.downloadnotify);
       notification.contentView = remoteView;                                                     
       manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);             
       manager.notify(NOTIFICATION_ID, notification);  
    } 
	
}

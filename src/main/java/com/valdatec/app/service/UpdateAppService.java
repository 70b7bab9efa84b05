/*
 * Downloads an APK from a URL passed in the start intent, writes it to external storage while a
 * custom notification shows progress, and then checks that the file's package name and signing
 * certificates match the running app. The work runs on a background thread, which posts
 * DOWNLOAD_OK or DOWNLOAD_ERROR to a handler on the main thread. That handler replaces the
 * notification, stops the service and broadcasts the outcome; on success it also launches the
 * installer. createNotification must run before DownloadApk, because the download loop updates the
 * contentView, mManager and mNotification that it sets up.
 */
package com.valdatec.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.valdatec.app.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class UpdateAppService extends Service {

	private Intent mIntent;

	private PendingIntent mPendingIntent;

	private NotificationManager mManager;

	private Notification mNotification;

	private RemoteViews contentView;

	/**
	 * The progress, success and failure notifications all use this one ID, so each replaces the
	 * one before it.
	 */
	private static int DOWNLOADING_ID = 0x1234;

	private static final int DOWNLOAD_OK = 0x1000;

	private static final int DOWNLOAD_ERROR = 0x1001;

	/**
	 * The worker thread writes this field and the handler reads it on success to build the
	 * installer's file Uri.
	 */
	private File file = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// The "app_version" extra becomes the notification title and "app_download_url" is the
			// download source.
			String notify_title = intent.getStringExtra("app_version");
			String url_path = intent.getStringExtra("app_download_url");
			Log.e("onStartCommand", intent.getStringExtra("app_version"));
			createNotification(notify_title);
			DownloadApk(url_path);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Messages are handled on the main thread, so the notification updates, the broadcast and the
	 * installer launch all run there after the worker thread has finished.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_OK:
				Log.e("下载状态", "下载完成");
				// 进行安装
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// ACTION_VIEW with the package-archive MIME type on a file Uri asks the system to
				// open the installer for the downloaded APK.
				intent.setDataAndType(Uri.fromFile(file),
						"application/vnd.android.package-archive");
				mPendingIntent = PendingIntent.getActivity(
						UpdateAppService.this, 0, intent, 0);
				mNotification = new Notification.Builder(UpdateAppService.this).setSmallIcon(R.drawable.ic_logo)
						.setContentTitle("DAMAI").setContentText("下载成功，点击安装").setContentIntent(mPendingIntent).build();
				mManager.notify(DOWNLOADING_ID, mNotification);
				UpdateAppService.this.stopSelf();
				UpdateAppService.this.getApplication().startActivity(intent);
				// Listeners get the action "com.valdatec.download.state" with download_state set
				// to "download_success" or "download_fail".
				Intent i = new Intent("com.valdatec.download.state");
				i.putExtra("download_state", "download_success");
				sendBroadcast(i);
				break;
			case DOWNLOAD_ERROR:
				Log.e("下载状态", "下载失败");
				// The failure notification keeps the mPendingIntent from createNotification, so
				// tapping it fires the main-activity intent.
				mNotification = new Notification.Builder(UpdateAppService.this).setSmallIcon(R.drawable.ic_logo)
						.setContentTitle("DAMAI").setContentText("下载失败").setContentIntent(mPendingIntent).build();
				mManager.notify(DOWNLOADING_ID, mNotification);
				UpdateAppService.this.stopSelf();
				Intent j = new Intent("com.valdatec.download.state");
				j.putExtra("download_state", "download_fail");
				sendBroadcast(j);
				break;
			default:
				UpdateAppService.this.stopSelf();
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * 创建系统通知
	 */
	public void createNotification(String notify_title) {
		// Sets the manager, notification and RemoteViews fields that getFileFromServer later
		// updates for each chunk.
		mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotification = new Notification();
		mNotification.icon =R.drawable.ic_logo;
		mNotification.tickerText = "正在下载";
		contentView = new RemoteViews(getPackageName(),
				R.layout.notification_layout);
		contentView.setTextViewText(R.id.notify_time, "下载进度 0%");
		contentView.setTextViewText(R.id.notify_title, notify_title);
		// The maximum is 100, so the later progress values are whole percentages.
		contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
		mNotification.contentView = contentView;
		mIntent = new Intent("com.valdatec.app.MainActivity");
		mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mPendingIntent = PendingIntent.getActivity(this, 0, mIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = mPendingIntent;
		mManager.notify(DOWNLOADING_ID, mNotification);
	}

	/**
	 * 从服务器下载最新的apk
	 */
	public void DownloadApk(final String path) {
		new Thread() {
			@Override
			public void run() {
				// Reset first so that a file from an earlier run is never reported as this run's
				// result.
				file = null;
				try {
					// A null result means external storage was not mounted, and it is reported as
					// an error just like an exception.
					file = getFileFromServer(path);
					if (file != null) {
						mHandler.sendEmptyMessage(DOWNLOAD_OK);
					} else {
						mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
					e.printStackTrace();
				}
				super.run();
			}
		}.start();
	}

	public File getFileFromServer(String path) throws Exception {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// 获取到文件的大小
			long totalSize = conn.getContentLength();
			int responseCode = conn.getResponseCode();
			// Only a 404 is rejected here; other error statuses surface as an IOException from
			// getInputStream, which DownloadApk catches.
			if (responseCode == 404)
				throw new Exception("fail!");
			Log.e("文件大小", totalSize + "");
			InputStream is = conn.getInputStream();
			File file = new File(Environment.getExternalStorageDirectory(),
					"DAMAI.apk");
			Log.e("文件名称", file.getAbsolutePath());
			// Passing false overwrites any earlier download with the same name.
			FileOutputStream fos = new FileOutputStream(file, false);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			long curdownCount = 0;
			int gap = 1;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				long predownCount = curdownCount;
				curdownCount += len;
				// 计算当前和上次的下载进度百分比
				int cur_progress = (int) (curdownCount * 100 / totalSize);
				int pre_progress = (int) (predownCount * 100 / totalSize);
				if (cur_progress == 0 || cur_progress - pre_progress >= gap) {
					contentView.setTextViewText(R.id.notify_time, "已完成 "
							+ cur_progress + "%");
					contentView.setProgressBar(R.id.notificationProgress, 100,
							cur_progress, false);
					mManager.notify(DOWNLOADING_ID, mNotification);
				}
				
			}
			fos.close();
			bis.close();
			is.close();
			// The check runs only after the streams are closed, so the whole file is parsed; on a
			// mismatch the file is deleted and the exception becomes DOWNLOAD_ERROR.
			if (!matchesOwnSignature(file)) {
				file.delete();
				throw new Exception("fail!");
			}
			return file;
		} else {
			return null;
		}
	}

	/**
	 * Returns true only if the archive parses, carries signatures and has this app's package name,
	 * and its signature array equals the installed app's element by element, in the same order.
	 */
	private boolean matchesOwnSignature(File apk) throws Exception {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		PackageInfo own = pm.getPackageInfo(getPackageName(),
				PackageManager.GET_SIGNATURES);
		return own.signatures != null
				&& Arrays.equals(own.signatures, archive.signatures);
	}

	@Override
	public void onDestroy() {
		Log.e("onDestroy", "OnDestroy");
		super.onDestroy();
	}
}

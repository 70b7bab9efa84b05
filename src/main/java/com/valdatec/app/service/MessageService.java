/*
 * Started service that polls the message center on a timer for the last logged-in user. onCreate
 * prepares the biz object and user id once. Each onStartCommand replaces any running timer, and
 * each tick starts a separate thread that reads the three last-message times and fetches messages.
 * onDestroy cancels both the timer and the task.
 */
package com.valdatec.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valdatec.app.biz.MessageCenterBiz;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.util.AppPreferencesUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <Description> 获取信息服务 <br>
 *
 */
public class MessageService extends Service {
	/**
	 * Read once in onCreate, so a later login is seen only after the service is created again.
	 */
	private String mUserId;
	
	private MessageCenterBiz mMessageCenterBiz;
	private Timer mTimer;// 定时器
	private TimerTask mTask;// 定时任务

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		try {
			mMessageCenterBiz = new MessageCenterBiz(getApplicationContext());
		} catch (ReLoginException e) {
			e.printStackTrace();
		}

		mUserId = AppPreferencesUtils
				.getLastLoginUserId(getApplicationContext());
		
		
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// The first fetch comes after 1.5 s, then one every 20 s until the next start or
		// onDestroy cancels the timer.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTask = new TimerTask() {

			@Override
			public void run() {
				// Each tick hands the network call to a new thread, so a slow fetch does not hold
				// up the timer thread. As a result, fetches can overlap.
				new TimerGetMessage().start();

			}
		};
		mTimer.schedule(mTask, 1500, 20000);// 定时任务每隔一段时间获取消息

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (mTimer != null) {// 清空timer
			mTimer.cancel();
			mTimer = null;
		}
		if (mTask != null) {// 清空TimerTask
			mTask.cancel();
			mTask = null;
		}

		super.onDestroy();
	}

	class TimerGetMessage extends Thread {
		@Override
		public void run() {
			super.run();
			// Null when the constructor threw ReLoginException in onCreate; every tick then does
			// nothing.
			if (mMessageCenterBiz == null) {
				return;
			}
			try {
				String[] lastTimes = mMessageCenterBiz.queryMsgLastTime(mUserId);
				int iBizCode;
				// Repeats the fetch while it returns 717. The three times from queryMsgLastTime
				// are passed in order.
				do {
					iBizCode = mMessageCenterBiz.getMsgDS(mUserId, lastTimes[0], lastTimes[1], lastTimes[2]);
				} while (iBizCode == 717);
			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (NetworkTimeoutException e) {
				e.printStackTrace();
			} catch (ServerNotResponseException e) {
				e.printStackTrace();
			} catch (BusinessException e) {
				e.printStackTrace();
			} catch (ReLoginException e) {
				e.printStackTrace();
			}
		}
	};

}

/*
 * On each alarm broadcast, syncs data and schedules the next alarm, but only when some user has
 * logged in before.
 */
package com.valdatec.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.StringUtils;

/**
 * <Description> 闹钟接受者，用于同步数据 <br>
 *
 */
public class AlarmReceiver extends BroadcastReceiver {

	// 收到事件后开始同步数据
	@Override
	public void onReceive(Context context, Intent intent) {
		String strUserId = AppPreferencesUtils.getLastLoginUserId(context);
		if (!StringUtils.isNull(strUserId)) { // 如果userid为空表示从没有登录过
			SyncData syncData = new SyncData(context);
			syncData.run();

			// Since run is called directly, it runs on the receiver's thread, so the next alarm is
			// set only after the sync returns.
			syncData.setAlarm();
		}
	}
}

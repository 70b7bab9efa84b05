/*
 * Runs background sync of step and sport data between a bound pedometer or watch, the phone's
 * local store and the server. An alarm set by setAlarm() leads to run(), which starts an
 * AutoSyncRunnable on a new thread. That runnable holds a wake lock, checks the stored switch and
 * binding, then either talks to the pedometer over BLE or sends a request to the watch. The watch
 * answers through obnetiaReceiver, and saveWatchData then stores or uploads the records. The
 * business objects, the cached binding model and the ido2Id/min/sec fields are shared state read
 * by both the runnable and setAlarm().
 */
package com.valdatec.app.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.text.TextUtils;

import com.ixtanix.ble.BleConnector;
import com.ixtanix.ble.BleDevice;
import com.ixtanix.ble.BleProtocolHelper;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData;
import com.valdatec.app.biz.FriendRankingBiz;
import com.valdatec.app.biz.PedometerConfigBiz;
import com.valdatec.app.biz.PedometerInfoBiz;
import com.valdatec.app.biz.SportDataBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.db.model.UserDeviceRelationModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.pedometerdata.DataParser;
import com.valdatec.app.pedometerdata.PedometerData;
import com.valdatec.app.ui.support.Handler_Manager;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.obnetia.watch.sdk.ConnStateException;
import com.obnetia.watch.sdk.Constants;
import com.obnetia.watch.sdk.ObnetiaKitHandle;
import com.obnetia.watch.sdk.UnregisterUuidException;
import com.obnetia.watch.sdk.wosdata.ReqSportWatchOsData;
import com.obnetia.watch.sdk.wosdata.SportData;
import com.obnetia.watch.sdk.wosdata.WosDataBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SyncData {
    /**
     * Identifiers handed to the watch kit handle in the constructor. Both are public and
     * non-final, so any caller can change them before a SyncData is built.
     */
    public static String SPORTAPP_LINK_UUID = "fb98ab91";
    public static String SPORTAPP_WATCH_UUID ="8c6d233d1bc6118d8609e13153735ce3";
    private Context mContext = null;
    //闹钟管理器
    private AlarmManager mAlarmMgr = null;

    /**
     * Runs delayed server fetches on the "wait_sport_data" HandlerThread that the constructor
     * starts, so postDelayed never blocks the sync thread.
     */
    private Handler mWaitHandler = null;
    private UserDeviceRelationBiz mUserDeviceRelationBiz = null;
    private SportDataBiz mSportDataBiz = null;
    private PedometerConfigBiz mPedometerConfigBiz = null;
    private FriendRankingBiz mFriendRankingBiz = null;

    /**
     * Read once in the constructor from the last-login user; setAlarm and the runnable use it to
     * look up the binding.
     */
    private String mUserId = null;
    /**
     * Cached binding, refreshed by setAlarm() and AutoSyncRunnable.run(). It stays null when the
     * user has no bound pedometer, and the sync branches check for that.
     */
    private UserDeviceRelationModel mUserDeviceRelationModel = null;
    /**
     * Written by setAlarm/run through guiId2baseId, and by getMinSec for min/sec. setAlarm's watch
     * branch reads ido2Id before it is recomputed, so it uses whatever an earlier call left there,
     * or 0.
     */
    int ido2Id;
    int min;
    int sec;
    private static final int AHEAD_SECOND = 10;

    /**
     * Created only when the "dev_is_watch" preference is true at construction time; otherwise it
     * stays null and syncWatchData sends nothing.
     */
    ObnetiaKitHandle kitHandle;
    boolean isWatchDev = false;
    /**
     * Only onReceivedData does any work; it is the path by which watch sport records reach
     * saveWatchData after syncWatchData sends a request.
     */
    private ObnetiaKitHandle.IObnetiaReceiver obnetiaReceiver = new ObnetiaKitHandle.IObnetiaReceiver() {


        @Override
        public void onResultUuid(ObnetiaKitHandle handle, int resultCode) {
        }

        @Override
        public void onReceivedSentAck(ObnetiaKitHandle handle,
                                      Constants.CODE_SEND_ACK ackCode) {

        }

        @Override
        public void onReceivedData(ObnetiaKitHandle handle, byte[] data) {
            // Parses the raw watch payload. Records are handled only when the status is 0 and the
            // type is DT_SPORT; every other type falls through the switch and is ignored.
            WosDataBuilder builder = new WosDataBuilder(data);
            if(builder.getStatus() == 0) {
                switch (builder.getWosDataType()) {
                    case DT_SPORT:
                        ArrayList<SportData> sportDatas = builder.buildSportData();
                        for(int i = 0; i < sportDatas.size(); i++) {
                            LogUtils.i(mContext, sportDatas.get(i).toString());
                        }
                        // Each record is logged first, then the whole list is passed on in one
                        // call.
                        saveWatchData(sportDatas);
                        break;
                }
            }
            else {
                LogUtils.i(mContext, "receiveOSData 手表返回错误 ");
            }
        }

        @Override
        public void onBleConnStateChange(boolean connectedState) {

        }
    };

    /**
     * Turns watch day records into either a packed binary upload (network available) or
     * PedometerData rows saved locally (no network). Only ReLoginException is caught, and it is
     * only printed.
     */
    private void saveWatchData(ArrayList<SportData> sportDatas) {
        try
        {
            SportDataBiz sportDataBiz = new SportDataBiz(mContext);

            // This check picks the path once; the upload thread checks the network again before it
            // sends.
            if (HttpUtils.isNetworkAvailable(mContext)) {

                // Each record takes 17 bytes: a 0xF2 marker, a 4-byte packed time, 4-byte steps,
                // then distance/10, calorie, floor and activity as 2-byte values. All multi-byte
                // fields are little-endian.
                byte[] dayBytes = new byte[sportDatas.size() * 17];
                Calendar c = Calendar.getInstance();
                int zoneOffset = java.util.TimeZone.getDefault().getRawOffset();
                for(int i = 0; i < sportDatas.size(); i++) {
                    int offset = i * 17;
                    dayBytes[offset +0] = (byte)0xF2;
                    // The same Calendar is reused for every record, so the time fields are reset
                    // to zero before the date is set each time.
                    c.set(Calendar.HOUR_OF_DAY, 00);
                    c.set(Calendar.MINUTE, 00);
                    c.set(Calendar.SECOND, 00);
                    c.set(Calendar.MILLISECOND, 00);
                    SportData sportData = sportDatas.get(i);
                    c.set(Calendar.YEAR, sportData.getYear());
                    c.set(Calendar.MONTH, sportData.getMonth() - 1);
                    // The day is set one past the record's day, so the calendar starts at local
                    // midnight at the end of that day.
                    c.set(Calendar.DAY_OF_MONTH, sportData.getDay() + 1);

                    // Subtracting the raw zone offset converts that local midnight to the UTC
                    // instant, read back as local fields. With a +8 h offset (28,800,000 ms), the
                    // fields become 16:00 on the record's own day.
                    c.add(Calendar.MILLISECOND, -zoneOffset);

                    byte second = (byte)c.get(Calendar.SECOND);
                    byte mimute = (byte) c.get(Calendar.MINUTE);
                    byte hour = (byte) c.get(Calendar.HOUR_OF_DAY);
                    byte day = (byte) c.get(Calendar.DAY_OF_MONTH);
                    byte mouth = (byte) (c.get(Calendar.MONTH) + 1);
                    byte year = (byte) (c.get(Calendar.YEAR) - 2012);

                    // Bit layout: year-2012 in bits 0–5, month in 6–9, day in 10–14, hour in
                    // 15–19, minute in 20–25, second from 26. For example, year offset 12, month
                    // 3, day 5, hour 16 gives 12 | 192 | 5120 | 524288 = 529612.
                    int date_time = year | (mouth << 6) | (day << 10) | (hour << 15) | (mimute << 20) | (second << 26);

                    // The offsets match the 17-byte layout above: time at +1, steps at +5, and the
                    // four shorts at +9, +11, +13, +15.
                    addIntToByteArray(dayBytes, offset+1, date_time);
                    addIntToByteArray(dayBytes, offset+5, sportData.getStep());
                    // Distance is divided by 10 and then truncated to 16 bits, as are the other
                    // short fields.
                    addShortToByteArray(dayBytes, offset+9, (short)(sportData.getDistance() / 10));
                    addShortToByteArray(dayBytes, offset+11, (short)sportData.getCalorie());
                    addShortToByteArray(dayBytes, offset+13, (short)sportData.getFloor());
                    addShortToByteArray(dayBytes, offset+15, (short)sportData.getActivity());
                }

                // The upload runs on its own thread, so the receiver callback returns at once.
                Thread syncDayDataToServer = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The network may have dropped since the array was built; when it has, the
                        // thread ends without uploading.
                        if (HttpUtils.isNetworkAvailable(mContext))
                        {
                            Ido2ProtocolData.DataCfgBytes dataCfgBytes = new Ido2ProtocolData.DataCfgBytes();
                            Ido2ProtocolData.DataCluesBytes dataCluesBytes = new Ido2ProtocolData.DataCluesBytes();
                            Ido2ProtocolData.DataGoalBytes dataGoalBytes = new Ido2ProtocolData.DataGoalBytes();
                            try {
                                int iBizCode = -1;
                                LogUtils.i(mContext, "【手动同步.蓝牙同步】上传运动数据");

                                // The call repeats at once, with no delay, for as long as it
                                // returns 717.
                                do
                                {
                                    iBizCode = sportDataBiz.uploadPedometerWithNeedIssuedConfigDS(
                                            null, "obnetia123456", (byte) 111, dayBytes, dataGoalBytes);
                                } while(iBizCode == 717);

                                // On 0, two preference flags are set to TRUE. Codes 2001 and 2100
                                // are only logged; any other code is ignored.
                                if(iBizCode == 0)
                                {
                                    AppPreferencesUtils.putBoolean(mContext, "day_sport_data_cache_sync", Boolean.TRUE);
                                    AppPreferencesUtils.putBoolean(mContext, "firend_ranking_force_sync", Boolean.TRUE);
                                    LogUtils.i(mContext, "【手动同步.蓝牙同步】运动数据上传成功，修改缓存的同步标识位");
                                }
                                else if(iBizCode == 2001)
                                    LogUtils.i(mContext, "【手动同步.蓝牙同步】服务器拒绝接受运动数据，用户未绑定该计步器");
                                else if(iBizCode == 2100)
                                {
                                    // Builds a hex string of the whole packed array for the error
                                    // log.
                                    StringBuffer sbBuff = new StringBuffer();
                                    for (byte da : dayBytes) {
                                        if(da <= 0)
                                            da += 256;
                                        sbBuff.append(String.format("%1$02x", da));
                                    }
                                    LogUtils.e(mContext, "【自动同步.蓝牙同步】运动数据无法解析", sbBuff.toString(), null);
                                }
                            }
                            catch(NetworkException e)
                            {
                                LogUtils.e(mContext, e.getMessage(), e);
                            }
                            catch(NetworkTimeoutException e)
                            {
                                LogUtils.e(mContext, e.getMessage(), e);
                            }
                            catch(ServerNotResponseException e)
                            {
                                LogUtils.e(mContext, e.getMessage(), e);
                            }
                            catch(BusinessException e)
                            {
                                LogUtils.e(mContext, e.getMessage(), e);
                            }
                            catch (ReLoginException e) {
                                LogUtils.e(mContext, e.getMessage(), e);
                            }
                        }
                    }
                });

                syncDayDataToServer.start();
            } else {
                // Offline path: each record becomes one PedometerData whose start and over are
                // both local midnight of the record's own day, with no +1 and no zone shift.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 00);
                c.set(Calendar.MINUTE, 00);
                c.set(Calendar.SECOND, 00);
                c.set(Calendar.MILLISECOND, 00);

                ArrayList<PedometerData> pedometerDatas = new ArrayList<PedometerData>();
                for (int i = 0; i < sportDatas.size(); i++) {
                    SportData sportData = sportDatas.get(i);
                    c.set(Calendar.YEAR, sportData.getYear());
                    c.set(Calendar.MONTH, sportData.getMonth() - 1);
                    c.set(Calendar.DAY_OF_MONTH, sportData.getDay());

                    PedometerData pdYesterDay = new PedometerData();
                    pdYesterDay.setStart(c.getTime());
                    pdYesterDay.setOver(c.getTime());
                    pdYesterDay.setStep(sportData.getStep());
                    pdYesterDay.setDistance(sportData.getDistance());
                    pdYesterDay.setCalorie(sportData.getCalorie());
                    pdYesterDay.setFloor(sportData.getFloor());
                    pdYesterDay.setActivity(sportData.getActivity());
                    pedometerDatas.add(pdYesterDay);
                }

                // All records are stored in one call with no realtime data.
                sportDataBiz.syncDayData(pedometerDatas, null);
            }



        }
        catch(ReLoginException e)
        {
            // The exception is printed, not rethrown, so the receiver callback returns normally.
            e.printStackTrace();
        }

    }


    /**
     * Writes i as 4 little-endian bytes starting at cursor; 0x01020304 becomes 04 03 02 01. The
     * caller must leave 4 free bytes.
     */
    private void addIntToByteArray(byte[] array, int cursor, int i) {
        for (int j = 0; j < 4; j++) {
            array[cursor + j] = (byte) (i >>> j * 8 & 0xff);
        }
    }

    /**
     * The short is sign-extended to int before shifting, but only the low 16 bits are kept, so -2
     * is written as FE FF.
     */
    private void addShortToByteArray(byte[] array, int cursor, short i) {
        for (int j = 0; j < 2; j++) {
            array[cursor + j] = (byte) (i >>> j * 8 & 0xff);
        }
    }

    //执行自动同步操作的线程
    class AutoSyncRunnable implements Runnable {
        //缓存的本月第一天
        private String mThisMonthFirstDay = null;
        //缓存的本月下一天
        private String mThisMonthNextDay = null;
        //缓存的本周第一个半小时
        private String mThisWeekFirstHalfHour = null;
        //缓存的本周下一个半小时
        private String mThisWeekNextHalfHour = null;

        /**
         * Set only by bleSync when both the config and the clues are sent to the device. A new
         * runnable is built on each run(), so they start false every time.
         */
        private boolean mIsCfgIssued = false;
        private boolean mIsCluesIssued = false;

        @Override
        public void run() {
            // Returns null only after PowerManagerProxy.exit(); the sync is then skipped. Every
            // return path below releases this lock, and a RuntimeException releases it before
            // being rethrown.
            PowerManager.WakeLock wakeLock = PowerManagerProxy.newWakeLock(mContext);
            if(wakeLock == null) {
                return;
            }
            try {
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int min = c.get(Calendar.MINUTE);
            // Read again from preferences here, so it can differ from the field set in the
            // constructor.
            boolean isWatchDev = AppPreferencesUtils.getBoolean(SyncData.this.mContext, "dev_is_watch");
            //3点到3点20分之间重启蓝牙
            if(isWatchDev == false && hour == 3 && min < 20 && BleConnector.isBlePhone(mContext)) {
                // Between 03:00 and 03:19 a non-watch BLE phone gets a Bluetooth reset, but only
                // if the connector can be occupied for auto sync; it is freed right after.
                BleConnector connector = BleConnector.getInstance(mContext);
                boolean isOccupied = connector.occupy(BleConnector.BLE_V2_AUTO_SYNC);
                if(!isOccupied) {
                    LogUtils.i(mContext, "【自动同步.蓝牙重启】蓝牙被占用，结束");
                    PowerManagerProxy.releaseLock(wakeLock);
                    return;
                }
                // The reset happens only when the connector reports state 3.
                if (connector.getBluetoothState() == 3) {
                    connector.resetBluetoothWithoutRecord();
                    LogUtils.i(mContext, "【自动同步.蓝牙重启】 时间 " + hour + ":" + min);
                }
                connector.free(BleConnector.BLE_V2_AUTO_SYNC);
            }
            // Sync proceeds when the stored switch is 1 or -99999; any other value releases the
            // lock and does nothing.
            int iAutoSyncSwitchValue = AppPreferencesUtils.getInt(mContext, "auto_sync_switch");
            if(iAutoSyncSwitchValue == 1 || iAutoSyncSwitchValue == -99999) {
                //从缓存中读取缓存的用户计步器绑定关系数据，如果没有缓存，会为null
                mUserDeviceRelationModel = mUserDeviceRelationBiz.queryUserPedometerRelationDB(mUserId);
                // The binding is re-read on every run, so an unbind since the alarm was set stops
                // the sync here.
                if (mUserDeviceRelationModel == null) {
                    LogUtils.i(mContext, "【自动同步.同步】用户未绑定计步器，结束");
                    PowerManagerProxy.releaseLock(wakeLock);
                    return;
                }
                //计算智能设备标识位
                ido2Id = guiId2baseId(mUserDeviceRelationModel.getDeviceId());

                // A zero base id stops pedometer users, but watch users continue even when it is
                // 0.
                if ( isWatchDev == false && ido2Id == 0) {
                    PowerManagerProxy.releaseLock(wakeLock);
                    LogUtils.i(mContext, "【自动同步.同步】用户未绑定计步器，结束");
                    return;
                }
                LogUtils.i(mContext, "【自动同步.同步】用户当前绑定的计步器标识是\"" + (mUserDeviceRelationModel.getDeviceId()) + "\"(十进制)");
                LogUtils.i(mContext, "【自动同步.同步】用户当前绑定的计步器标识是\"" + (ido2Id) + "\"(十六进制)");

                LogUtils.i(mContext, "【自动同步.同步】调用同步模块");
                // This call runs synchronously on the runnable's thread, so the wake lock is held
                // until it returns. Threads it spawns may outlive the lock.
                autoSync(isWatchDev);
                LogUtils.i(mContext, "【自动同步.同步】调用同步模块结束");

                PowerManagerProxy.releaseLock(wakeLock);
            } else {
                PowerManagerProxy.releaseLock(wakeLock);
            }
            } catch (RuntimeException e) {
                PowerManagerProxy.releaseLock(wakeLock);
                throw e;
            }
        }

        /**
         * 自动同步
         */
        private void autoSync(final boolean isWatchDev) {
            //获取当前毫秒数
            long lCurMillis = System.currentTimeMillis();
            // The day range runs from the month's first day to the time TimeUtils.modDay gives for
            // one day on. The half-hour range starts at the week's first day and shares that end.
            long lDayTo = TimeUtils.modDay(lCurMillis, 1);
            mThisMonthFirstDay = TimeUtils.getFirstDayInMonth(lCurMillis);
            mThisMonthNextDay = TimeUtils.format(lDayTo, "yyyy-MM-dd kk:mm:ss");
            mThisWeekFirstHalfHour = TimeUtils.getFirstDayInWeek(lCurMillis);
            mThisWeekNextHalfHour = mThisMonthNextDay;

            //判断网络是否可用
            if (HttpUtils.isNetworkAvailable(mContext)) {
                LogUtils.i(mContext, "【自动同步.在线同步】开始在线同步流程");
            } else {
                // Offline path: the watch is asked for data, or a BLE pedometer is synced locally,
                // and the method returns without any server calls.
                LogUtils.i(mContext, "【自动同步.离线同步】开始离线同步流程");
                //开始手表自动同步
                if(isWatchDev)
                {
                    syncWatchData();
                }
                else
                {
                    // Subtype 0, or no cached binding, ends the sync; subtypes 2 and 5 are the
                    // BLE-capable cases checked below.
                    int iPedometerSubType = 0;
                    //如果缓存记录不为null
                    if(mUserDeviceRelationModel != null)
                    {
                        //获取计步器品牌
                        iPedometerSubType = mUserDeviceRelationModel.getDeviceSubType();
                    }
                    if(iPedometerSubType == 0) {
                        LogUtils.i(mContext, "【自动同步.离线同步】用户未绑定计步器，结束");
                        return;
                    }

                    // On a phone without BLE, or with any other subtype, nothing is synced offline
                    // and only the end is logged.
                    if((iPedometerSubType == 2
                            || iPedometerSubType == 5)
                            && BleConnector.isBlePhone(mContext))
                    {
                        LogUtils.i(mContext, "【自动同步.离线同步】用户绑定的计步器和使用的手机支持蓝牙同步");
                        bleSync();
                    }
                    LogUtils.i(mContext, "【自动同步.离线同步】离线同步流程结束");
                }
                return;
            }


            //开始手表自动同步
            if(isWatchDev)
            {

                // Online watch path: the request goes out, and 2000 ms later a new thread pulls
                // day and half-hour data from the server. The watch's own reply arrives separately
                // through obnetiaReceiver.
                syncWatchData();
                mWaitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Thread syncDayAndHalfHourDataThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.i(mContext, "【自动同步.在线同步】延迟5秒拉取拉取日数据和半小时运动数据");
                                getNetDayAndHalfHourDataWithoutHandler(mThisMonthFirstDay, mThisMonthNextDay,
                                        mThisWeekFirstHalfHour, mThisWeekNextHalfHour);
                            }
                        });
                        syncDayAndHalfHourDataThread.start();
                    }
                },2000);
                return;
            }


            //同步用户与计步器绑定关系的线程
            Thread syncUserDeviceRelationThread = new Thread(new SyncUserDeviceRelationTask());
            // Runs in parallel with the steps below, refreshing the user–device bindings from the
            // server.
            syncUserDeviceRelationThread.start();

            int iPedometerSubType = 0;
            //如果缓存记录不为null
            if(mUserDeviceRelationModel != null)
            {
                //获取计步器品牌
                iPedometerSubType = mUserDeviceRelationModel.getDeviceSubType();
            }
            if(iPedometerSubType == 0) {
                LogUtils.i(mContext, "【自动同步.在线同步】用户未绑定计步器，结束");
                return;
            }

            // Subtype 1, or subtype 2 on a phone without BLE, pulls from the server directly.
            // Subtype 5 without BLE, or any other subtype, matches neither branch.
            if(iPedometerSubType == 1
                    || (iPedometerSubType == 2 && BleConnector.isBlePhone(mContext) == false)) {
                LogUtils.i(mContext, "【自动同步.在线同步】用户绑定的计步器或使用的手机不支持蓝牙同步");
                getNetDayAndHalfHourDataWithoutHandler(mThisMonthFirstDay, mThisMonthNextDay,
                        mThisWeekFirstHalfHour, mThisWeekNextHalfHour);
            }
            else if((iPedometerSubType == 2
                    || iPedometerSubType == 5)
                    && BleConnector.isBlePhone(mContext))
            {
                LogUtils.i(mContext, "【自动同步.在线同步】用户绑定的计步器和使用的手机支持蓝牙同步");
                // Blocks until the whole BLE exchange has finished, which is why the flags can be
                // read right after.
                bleSync();

                // The server is told about the config only when both the config and the clues
                // packets reached the device.
                if(mIsCfgIssued && mIsCluesIssued)
                {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LogUtils.i(mContext, "【自动同步.在线同步】配置下发成功，告知服务器");
                                int iBizCode = -1;
                                do {
                                    // Repeats with no delay while the result is 717.
                                    iBizCode = mPedometerConfigBiz.confirmConfigIssuedDS();
                                } while (iBizCode == 717);
                                if (iBizCode == 0) {
                                    LogUtils.i(mContext, "【自动同步.在线同步】服务器收到下发成功通知");
                                }
                            } catch (NetworkException e) {
                                LogUtils.e(mContext, e.getMessage(), e);
                            } catch (NetworkTimeoutException e) {
                                LogUtils.e(mContext, e.getMessage(), e);
                            } catch (ServerNotResponseException e) {
                                LogUtils.e(mContext, e.getMessage(), e);
                            } catch (BusinessException e) {
                                LogUtils.e(mContext, e.getMessage(), e);
                            } catch (ReLoginException e) {
                                LogUtils.e(mContext, e.getMessage(), e);

                                // On re-login failure, the repeating alarm is cancelled using the
                                // same receiver and request code 0 that setAlarm uses, so
                                // automatic sync stops.
                                AlarmManager alarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
                                Intent intent = new Intent(mContext, AlarmReceiver.class);
                                PendingIntent pendIntent = PendingIntent.getBroadcast(mContext, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                alarmMgr.cancel(pendIntent);
                            }
                        }
                    }).start();
                }
                else
                {
                    LogUtils.i(mContext, "【自动同步.在线同步】无配置下发");
                }

                // The server pull is posted 2000 ms after bleSync returns, on its own thread, so
                // it runs after the upload in bleSync has finished.
                mWaitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Thread syncDayAndHalfHourDataThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.i(mContext, "【自动同步.在线同步】延迟5秒拉取拉取日数据和半小时运动数据");
                                getNetDayAndHalfHourDataWithoutHandler(mThisMonthFirstDay, mThisMonthNextDay,
                                        mThisWeekFirstHalfHour, mThisWeekNextHalfHour);
                            }
                        });
                        syncDayAndHalfHourDataThread.start();
                    }
                },2000);
            }

            // Logged on every online path that reaches the end, including subtypes that matched
            // neither branch.
            LogUtils.i(mContext, "【自动同步.在线同步】在线同步流程结束");
        }

        /**
         * 从网络拉取日运动数据和半小时运动数据，并通知界面更新
         */
        private void getNetDayAndHalfHourDataWithoutHandler(String strDayFrom, String strDayTo,
                                                            String strHalfHourFrom, String strHalfHourTo) {
            // Pulls the day range and then the half-hour range, each skipped when either bound is
            // null per StringUtils.isNull. An exception in the day query skips the half-hour
            // query. The finally block always sends UI message 14 with "today", even after a
            // failure.
            try {
                int iBizCode = -1;
                //如果strDayFrom和strDayTo均为有效值
                if (!StringUtils.isNull(strDayFrom) && !StringUtils.isNull(strDayTo)) {
                    //获取开始日期到结束日期的历史数据
                    do {
                        // Retries with no delay while the result is 717; a success is only logged.
                        iBizCode = mSportDataBiz.queryDayDS(AppPreferencesUtils.getLastLoginUserId(mContext), strDayFrom, strDayTo);
                    } while (iBizCode == 717);
                    if (iBizCode == 0) {
                        LogUtils.i(mContext, "【自动同步.在线同步】拉取日运动数据");
                    }
                }
                //如果strHalfHourFrom和strHalfHourTo均为有效值
                if (!StringUtils.isNull(strHalfHourFrom) && !StringUtils.isNull(strHalfHourTo)) {
                    //获取开始日期到结束日期的历史数据
                    do {
                        // Also retried on 717; iBizCode is reused from the day query.
                        iBizCode = mSportDataBiz.queryHalfHourDS(AppPreferencesUtils.getLastLoginUserId(mContext), strHalfHourFrom, strHalfHourTo);
                    } while (iBizCode == 717);
                    if (iBizCode == 0) {
                        LogUtils.i(mContext, "【自动同步.在线同步】拉取半小时运动数据");
                    }
                }
            } catch (NetworkException e) {
                LogUtils.e(mContext, e.getMessage(), e);
            } catch (NetworkTimeoutException e) {
                LogUtils.e(mContext, e.getMessage(), e);
            } catch (ServerNotResponseException e) {
                LogUtils.e(mContext, e.getMessage(), e);
            } catch (BusinessException e) {
                LogUtils.e(mContext, e.getMessage(), e);
            } catch (ReLoginException e) {
                LogUtils.e(mContext, e.getMessage(), e);
            } finally {
                //通知界面更新
                Handler_Manager.getInstance().sentMessage(14, null, "today");
                LogUtils.i(mContext, "【自动同步.在线同步】使用网络数据更新界面");
            }
        }

        /**
         * 蓝牙同步流程
         */
        private void bleSync(){
            // Steps run in a fixed order: build the scan name, occupy the connector, check its
            // state, init, scan, connect, read sync info, read and merge the data, save locally,
            // refresh the UI, then upload if online. After that it ends the transfer, optionally
            // sends config, clues and goals, and closes. Every return after occupy, and the three
            // caught BLE exceptions, free the connector for BLE_V2_AUTO_SYNC.
            String adviseName = getUsrDeviceAdviseName();
            if (adviseName == null) {
                LogUtils.e(mContext, "adviseName is null ...", null);
                return;
            }
            BleConnector connector = BleConnector.getInstance(mContext);
            // The connector is shared; when another user holds it, the sync ends without touching
            // Bluetooth.
            boolean isOccupied = connector.occupy(BleConnector.BLE_V2_AUTO_SYNC);
            if(!isOccupied) {
                LogUtils.i(mContext, "【自动同步.蓝牙同步】蓝牙被占用，结束");
                return;
            }

            // State 1 ends the sync; state 2 resets Bluetooth and continues; other states continue
            // unchanged.
            int state = connector.getBluetoothState();
            if(state == 1) {
                connector.free(BleConnector.BLE_V2_AUTO_SYNC);
                return;
            } else if (state == 2) {
                connector.resetBluetooth();
                LogUtils.i(mContext, "【自动同步.蓝牙同步】重置蓝牙");
            }
            // The service must be initialised before scanning; on failure the connector is freed.
            if (!BleProtocolHelper.init_ble_service(connector)) {
                LogUtils.i(mContext, "【自动同步.蓝牙同步】初始化蓝牙失败");
                connector.free(BleConnector.BLE_V2_AUTO_SYNC);
                return;
            }
            try {
                LogUtils.i(mContext, "【自动同步.蓝牙同步】开始扫描");
                // Scans for up to 20 s for the name built by getUsrDeviceAdviseName.
                BleDevice usrDev = BleProtocolHelper.scan(connector, adviseName, 20*1000);
                if (usrDev == null) {
                    LogUtils.i(mContext, "【自动同步.蓝牙同步】未扫描到设备，关闭蓝牙");
                    connector.free(BleConnector.BLE_V2_AUTO_SYNC);
                    return ;
                }

                LogUtils.i(mContext, "【自动同步.蓝牙同步】开始连接");
                // Connects with the arguments 5 and 10 s; on failure the connector is freed before
                // logging.
                if(!BleProtocolHelper.connect(connector, usrDev, 5, 10 * 1000)) {
                    connector.free(BleConnector.BLE_V2_AUTO_SYNC);
                    LogUtils.i(mContext, "【自动同步.蓝牙同步】尝试连接设备失败，关闭蓝牙");
                    return;
                }

                LogUtils.i(mContext, "【自动同步.蓝牙同步】连接成功");

                // syncInfo supplies power and softwareVersion for the upload and is passed to
                // merge.
                Ido2ProtocolData.DataSyncInfo syncInfo = BleProtocolHelper.sync(connector, usrDev);

                LogUtils.i(mContext, "【自动同步.蓝牙同步】缓存计步器中的运动数据");
                LogUtils.i(mContext, "【自动同步.蓝牙同步】使用缓存的运动数据更新界面");
                ArrayList<byte[]> phdDataList = BleProtocolHelper.phd_start(connector, usrDev);
                // The raw packets are merged into one array, which is both parsed locally and
                // uploaded unchanged.
                byte[] totalPhdData = BleProtocolHelper.merge(phdDataList, syncInfo);

                DataParser dp = new DataParser();
                try {
                    // Day and realtime data are stored together, half-hour data separately, then
                    // the friend ranking is synced. Any exception here is printed and the sync
                    // continues.
                    dp.parserData(totalPhdData);
                    if (dp.hasDayData() || dp.hasRealtimeData()) {
                        mSportDataBiz.syncDayData(dp.getDayDataList(), dp.getRealtimeData());
                    }
                    if (dp.hasHalfHourData()){
                        mSportDataBiz.syncHalfHourData(dp.getHalfHourDataList());
                    }
                    mFriendRankingBiz.syncFreindRanking(mUserId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The UI is refreshed from locally stored data before any network work.
                Handler_Manager.getInstance().sentMessage(14, null, "today");
                LogUtils.i(mContext, "【手动同步.蓝牙同步】使用缓存的运动数据更新界面");

                // Without network, the upload, phd_end and config steps are skipped, and the
                // device is closed directly.
                if (HttpUtils.isNetworkAvailable(mContext)) {
                    boolean isOK = false;

                    Ido2ProtocolData.DataCfgBytes dataCfgBytes = new Ido2ProtocolData.DataCfgBytes();
                    Ido2ProtocolData.DataCluesBytes dataCluesBytes = new Ido2ProtocolData.DataCluesBytes();
                    Ido2ProtocolData.DataGoalBytes dataGoalBytes = new Ido2ProtocolData.DataGoalBytes();
                    try
                    {
                        // The binding can be null here only when it was never found; then nothing
                        // is uploaded and isOK stays false.
                        if (mUserDeviceRelationModel != null)
                        {
                            int iBizCode = -1;
                            LogUtils.i(mContext, "【自动同步.蓝牙同步】上传运动数据");

                            do
                            {
                                // Besides the upload, the call receives the config, clues and goal
                                // packets that are sent to the device below. It retries at once
                                // while the result is 717.
                                iBizCode = mSportDataBiz.uploadPedometerWithNeedIssuedConfigDS(
                                        null, mUserDeviceRelationModel.getDeviceId(),
                                        syncInfo.power, syncInfo.head.softwareVersion, totalPhdData,
                                        dataCfgBytes, dataCluesBytes, dataGoalBytes);
                            } while(iBizCode == 717);


                            // Only code 0 sets isOK, which phd_end receives and which gates
                            // issuing the config.
                            if(iBizCode == 0)
                            {
                                isOK = true;

                                AppPreferencesUtils.putBoolean(mContext, "day_sport_data_cache_sync", Boolean.TRUE);
                                AppPreferencesUtils.putBoolean(mContext, "firend_ranking_force_sync", Boolean.TRUE);
                                LogUtils.i(mContext, "【自动同步.蓝牙同步】运动数据上传成功，修改缓存的同步标识位");
                            }
                            else if(iBizCode == 2001)
                                LogUtils.i(mContext, "【自动同步.蓝牙同步】服务器拒绝接受运动数据，用户未绑定该计步器");
                            else if(iBizCode == 2100)
                            {
                                StringBuffer sbBuff = new StringBuffer();
                                for (byte da : totalPhdData) {
                                    if(da <= 0)
                                        da += 256;
                                    sbBuff.append(String.format("%1$02x", da));
                                }
                                LogUtils.e(mContext, "【自动同步.蓝牙同步】运动数据无法解析", sbBuff.toString(), null);
                            }
                        }
                        else
                        {
                            LogUtils.i(mContext, "【自动同步.蓝牙同步】用户未绑定计步器，不上传运动数据");
                        }
                    }
                    catch(NetworkException e)
                    {
                        LogUtils.e(mContext, e.getMessage(), e);
                    }
                    catch(NetworkTimeoutException e)
                    {
                        LogUtils.e(mContext, e.getMessage(), e);
                    }
                    catch(ServerNotResponseException e)
                    {
                        LogUtils.e(mContext, e.getMessage(), e);
                    }
                    catch(BusinessException e)
                    {
                        LogUtils.e(mContext, e.getMessage(), e);
                    }
                    catch (ReLoginException e) {
                        LogUtils.e(mContext, e.getMessage(), e);
                    }

                    // phd_end runs even when the upload threw, telling the device whether the
                    // upload succeeded.
                    BleProtocolHelper.phd_end(connector, usrDev, isOK);

                    if(dataCfgBytes.head != null) {
                        LogUtils.i(mContext, "【自动同步.蓝牙同步】配置包体长度：" + (int) dataCfgBytes.head.bodyLength);
                        LogUtils.i(mContext, "【自动同步.蓝牙同步】配置包体：" + dataCfgBytes.body);
                    } else {
                        LogUtils.i(mContext, "【自动同步.蓝牙同步】配置为空");
                    }
                    if(dataCluesBytes.head != null) {
                        LogUtils.i(mContext, "【自动同步.蓝牙同步】提示语包体长度：" + (int) dataCluesBytes.head.bodyLength);
                        LogUtils.i(mContext, "【自动同步.蓝牙同步】提示语包体：" + dataCluesBytes.body);
                    } else {
                        LogUtils.i(mContext, "【自动同步.蓝牙同步】提示语为空");
                    }

                    // Config and clues are sent only after a successful upload and when all three
                    // packets are non-empty; their results set the flags autoSync reads.
                    if(isOK && !dataCfgBytes.isEmpty() && !dataCluesBytes.isEmpty() && !dataGoalBytes.isEmpty()) {
                        LogUtils.i(mContext, "【自动同步.蓝牙同步】下发配置");
                        mIsCfgIssued = BleProtocolHelper.cfg(connector, usrDev, dataCfgBytes);
                        mIsCluesIssued = BleProtocolHelper.clues(connector, usrDev, dataCluesBytes);
                    }

                    // Goals are sent separately for device type 5 whenever a goal packet came
                    // back, even if the upload failed.
                    if(PedometerInfoBiz.getType(mUserDeviceRelationModel.getDeviceId()) == 5
                            && !dataGoalBytes.isEmpty()) {
                        BleProtocolHelper.goals(connector, usrDev, dataGoalBytes);
                    }

                }

                // Reached only when no BLE exception was thrown; the catches skip close but still
                // fall through to free below.
                BleProtocolHelper.close(connector, usrDev);

            } catch (BleProtocolHelper.BleClosedException e) {
                LogUtils.i(mContext, "【自动同步.蓝牙同步】同步流程结束，蓝牙意外关闭");
            } catch (BleProtocolHelper.BleDisconnectedException e) {
                LogUtils.i(mContext, "【自动同步.蓝牙同步】同步流程结束，蓝牙意外断连");
            } catch (BleProtocolHelper.BleSendErrorException e) {
                LogUtils.i(mContext, "【自动同步.蓝牙同步】同步流程结束，蓝牙发送失败");
            }
            // Runs after every normal or caught-exception path, releasing the auto-sync hold on
            // the connector.
            connector.free(BleConnector.BLE_V2_AUTO_SYNC);
            LogUtils.i(mContext, "【自动同步.蓝牙同步】同步流程结束，关闭蓝牙");
        }
    }

    /**
     * 同步用户与计步器绑定关系的线程
     */
    class SyncUserDeviceRelationTask implements Runnable {
        @Override
        public void run () {
            try {
                // Refreshes all bindings from the server, calling again at once while the result
                // is 717.
                while(mUserDeviceRelationBiz.queryAllRelationDS() == 717) {

                }
            } catch (NetworkException e) {
                LogUtils.e(mContext, e.getMessage(), e);
            } catch (NetworkTimeoutException e) {
                LogUtils.e(mContext, e.getMessage(), e);
            } catch (ServerNotResponseException e) {
                LogUtils.e(mContext, e.getMessage(), e);
            } catch (BusinessException e) {
                LogUtils.e(mContext, e.getMessage(), e);
            } catch (ReLoginException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                // Cancels the alarm set by setAlarm, which has the same receiver and request code,
                // so no further auto syncs fire after a re-login failure.
                AlarmManager alarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(mContext, AlarmReceiver.class);
                PendingIntent pendIntent = PendingIntent.getBroadcast(mContext, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmMgr.cancel(pendIntent);
            }
        }
    }

    /**
     * Reads the user and device type, creates the kit handle for watches, builds the business
     * objects and starts the handler thread. Each SyncData gets its own HandlerThread.
     */
    public SyncData(Context context) {
        this.mContext = context;
        this.mAlarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        this.mUserId = AppPreferencesUtils.getLastLoginUserId(mContext);

        isWatchDev = AppPreferencesUtils.getBoolean(this.mContext, "dev_is_watch");
        if(isWatchDev) {
            // The receiver is registered here, so watch replies reach saveWatchData only for
            // instances built while "dev_is_watch" was true.
            kitHandle = new ObnetiaKitHandle(context, SPORTAPP_LINK_UUID, SPORTAPP_WATCH_UUID, obnetiaReceiver);
        }
        try{
            // If any constructor throws ReLoginException, the objects built after it stay null and
            // the alarm is cancelled.
            mUserDeviceRelationBiz = new UserDeviceRelationBiz(this.mContext);

            mSportDataBiz = new SportDataBiz(this.mContext);
            mPedometerConfigBiz = new PedometerConfigBiz(this.mContext);
            mFriendRankingBiz = new FriendRankingBiz(mContext);
        }
        catch (ReLoginException e) {
            LogUtils.e(context, e.getMessage(), e);

            // Cancels the same alarm PendingIntent that setAlarm schedules.
            AlarmManager alarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(mContext, AlarmReceiver.class);
            PendingIntent pendIntent = PendingIntent.getBroadcast(mContext, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.cancel(pendIntent);
        }
        // Started before the handler is made; getLooper waits until the thread's looper exists.
        HandlerThread handlerThread = new HandlerThread("wait_sport_data");
        handlerThread.start();
        mWaitHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Asks the watch for the days since the last server update. The reply arrives later through
     * obnetiaReceiver.onReceivedData.
     */
    private void syncWatchData() {
        LogUtils.i(mContext, "--syncWatchData--");
        String updateTime = AppPreferencesUtils.getString(mContext, "sport_data_last_update_time_in_web");

        Calendar calendarLastUp = Calendar.getInstance();
        try {

            // The stored date is parsed as yyyy-MM-dd. When it is empty or unparsable,
            // calendarLastUp stays at now and the day count comes out 0.
            if(TextUtils.isEmpty(updateTime) == false) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date lastUpDate = sdf.parse(updateTime);
                calendarLastUp.setTimeInMillis(lastUpDate.getTime());
            }

        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            // Both calendars are cut to local midnight, so only whole days count.
            calendarLastUp.set(Calendar.HOUR_OF_DAY, 0);
            calendarLastUp.set(Calendar.MINUTE, 0);
            calendarLastUp.set(Calendar.SECOND, 0);
            calendarLastUp.set(Calendar.MILLISECOND, 0);

            Calendar calendarNow = Calendar.getInstance();
            calendarNow.set(Calendar.HOUR_OF_DAY, 0);
            calendarNow.set(Calendar.MINUTE, 0);
            calendarNow.set(Calendar.SECOND, 0);
            calendarNow.set(Calendar.MILLISECOND, 0);

            // Whole days between the two midnights; a stored date three days before today gives 3.
            // A stored date in the future is clamped to 0.
            int dayDiff = (int) ((calendarNow.getTimeInMillis()- calendarLastUp.getTimeInMillis())/(1000*60*60*24));
            dayDiff = Math.max(dayDiff, 0);
            try {
                // Nothing is sent when no handle exists, that is, when the instance was built for
                // a non-watch device.
                if(kitHandle!= null) {
                    kitHandle.sendData(new ReqSportWatchOsData(calendarNow.getTime(), dayDiff).getData());
                }
            } catch (ConnStateException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (UnregisterUuidException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call starts a fresh AutoSyncRunnable on a new thread and returns at once; overlapping
     * calls can run at the same time.
     */
    public void run() {
        Thread autoSyncThread = new Thread(new AutoSyncRunnable());
        autoSyncThread.start();
    }



    //设置闹钟，并进行重复唤醒
    public void setAlarm() {
        // Watch users get an alarm from the current ido2Id field first; the code then goes on to
        // the pedometer branch below.
        if(AppPreferencesUtils.getBoolean(mContext, "dev_is_watch")) {
            int requestCode = 0;
            Intent intent = new Intent(mContext, AlarmReceiver.class);
            PendingIntent pendIntent = PendingIntent.getBroadcast(mContext, requestCode,intent, PendingIntent.FLAG_UPDATE_CURRENT);

            getMinSec();
            int ido_adv_times;
            // Maps the base id into a second within each 20-minute (1200 s) window. For id
            // 302335566: 302335566 % 120 = 6, 6*10 - 5 + 1200 = 1255, 1255 % 1200 = 55. A
            // remainder of 0 gives 1195.
            ido_adv_times=(ido2Id%120*10-5+1200)%1200;
            int sys_times=min*60+sec;
            int delay_mtimes = 0;
            final int interval = 1000*60*20;
            // sys_times is at most 3599 and the offset at most 1195, so i = 3 (3600 plus the
            // offset) always exceeds it. Example: the UTC clock at 30:00 gives 1800; i = 2 gives
            // 2455, so the delay is 655 s.
            for(int i = 0; i <= 3; i ++)
            {
                if(sys_times < i*1200 + ido_adv_times){
                    delay_mtimes = 1000 * (i*1200 + ido_adv_times - sys_times);
                    break;
                }

            }
            // The alarm repeats every 20 minutes from the computed start. Because the
            // PendingIntent is the same, a later set in this method replaces this one.
            mAlarmMgr.setInexactRepeating(
                    AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay_mtimes, interval, pendIntent);
            LogUtils.i(mContext, "【自动同步.定时】\"" + TimeUtils.getCurUtcDateTimeString() + "\"时刻，设置下次唤醒时间");
        }

        // Pedometer path: the cached binding is refreshed here; with no binding, the method
        // returns before any alarm is scheduled.
        mUserDeviceRelationModel = mUserDeviceRelationBiz.queryUserPedometerRelationDB(mUserId);
        if(mUserDeviceRelationModel == null) {
            LogUtils.i(mContext, "【自动同步.定时】用户未绑定计步器，结束");
            return;
        }

        int requestCode = 0;
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        PendingIntent pendIntent = PendingIntent.getBroadcast(mContext, requestCode,intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //计算智能设备标识位
        ido2Id = guiId2baseId(mUserDeviceRelationModel.getDeviceId());

        // A base id of 0 schedules nothing; otherwise the same 20-minute slot computation as above
        // is applied.
        if (ido2Id != 0) {
            LogUtils.i(mContext, "【自动同步.定时】用户当前绑定的计步器标识是\"" + (mUserDeviceRelationModel.getDeviceId()) + "\"(十进制)");
            LogUtils.i(mContext, "【自动同步.定时】用户当前绑定的计步器标识是\"" + (ido2Id) + "\"(十六进制)");
            getMinSec();
            int ido_adv_times;
            ido_adv_times=(ido2Id%120*10-5+1200)%1200;
            int sys_times=min*60+sec;
            int delay_mtimes = 0;
            final int interval = 1000*60*20;
            for(int i = 0; i <= 3; i ++)
            {
                if(sys_times < i*1200 + ido_adv_times){
                    delay_mtimes = 1000 * (i*1200 + ido_adv_times - sys_times);
                    break;
                }

            }
            mAlarmMgr.setInexactRepeating(
                    AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay_mtimes, interval, pendIntent);
            LogUtils.i(mContext, "【自动同步.定时】\"" + TimeUtils.getCurUtcDateTimeString() + "\"时刻，设置下次唤醒时间");
        } else {
            LogUtils.i(mContext, "【自动同步.定时】用户未绑定计步器，结束");
            return;
        }

    }

    //将对外设备标识转换为实际控制设备的基础标识
    public int guiId2baseId(int guiId) {
        // Reads the leading decimal digits (all but the low six) as hex digits, then adds the low
        // six back in decimal. For 12345678, "12000000" read as hex is 0x12000000 = 301989888, and
        // adding 345678 gives 302335566. Ids below 1,000,000 come back unchanged. Ids from
        // 80,000,000 upward give a hex value beyond int range, which wraps to a negative int
        // holding the same 32 bits.
        int guiBase = guiId / 1000000 * 1000000;
        String strBase = guiBase + "";
        int ido2Id = (int) Long.parseLong(strBase,16);
        ido2Id = ido2Id + (guiId%1000000);

        return ido2Id;
    }

    /**
     * Stores the current UTC minute and second in the shared fields that setAlarm uses for
     * sys_times.
     */
    public void getMinSec() {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));

        min = c.get(Calendar.MINUTE);
        // Values 0–59 fit in a byte, so these casts leave them unchanged.
        min = (byte) min ;

        sec = c.get(Calendar.SECOND);
        sec = (byte) sec ;
    }

    /**
     *获取用户绑定计步器名称(ble2用到)
     */
    private String getUsrDeviceAdviseName() {
        // Looks up the binding afresh rather than using the cached model, and returns null when
        // none exists.
        UserDeviceRelationModel r = mUserDeviceRelationBiz.queryUserPedometerRelationDB(AppPreferencesUtils.getLastLoginUserId(mContext));
        if(r == null)
            return null;

        // The name is the fixed prefix, the first two decimal digits of the id, and the remaining
        // digits as six uppercase hex digits. Id 12345678 gives "12" then 345678 = 0x5464E,
        // written "05464E". The id needs at least three digits.
        String digital = String.valueOf(r.getDeviceId());
        return "DAMAI" + digital.substring(0,2) +
                String.format("%06x",Integer.parseInt(digital.substring(2))).toUpperCase(Locale.getDefault());
    }


    /**
     * Static state shared by every sync: lastLock holds the most recently created lock, and exit
     * turns the proxy off for good.
     */
    public static class PowerManagerProxy {
        static PowerManager.WakeLock lastLock = null;
        static boolean exit = false;
        /**
         * Acquires a new partial wake lock with no timeout, so every caller must pair it with
         * releaseLock. After exit() it returns null.
         */
        public static synchronized PowerManager.WakeLock newWakeLock(Context context) {
            if(exit) {
                return null;
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
            lastLock = wakeLock;
            wakeLock.acquire();
            return wakeLock;
        }

        /**
         * Does nothing after exit(), because exit() already released the last lock. lastLock is
         * cleared only when it is the lock being released.
         */
        public static synchronized void releaseLock(PowerManager.WakeLock wakeLock) {
            if(exit)
                return;
            wakeLock.release();
            if(lastLock == wakeLock) {
                lastLock = null;
            }
        }
        /**
         * Releases only the most recent lock, then blocks any further locks and releases.
         */
        public static synchronized void exit() {
            if(lastLock!= null) {
                lastLock.release();
                lastLock = null;
            }
            exit = true;
        }
    }
}

/*
 * Shows the user's daily sport totals as a swipeable gallery of day cards, and runs manual syncs
 * from a BLE pedometer or a watch, or a plain pull from the server. onCreate sets up the biz
 * objects, dialogs and gallery. onResume loads the current month, from local storage or first from
 * the server when the cache is stale or a force flag is set, then rebuilds the sorted date list
 * that backs GalleryAdapter. A sync request arrives as handler message 3 and runs SyncTask on a
 * worker thread. SyncTask chooses syncWatchData (answered later through iObnetiaReceiver and
 * saveWatchData), manualSyncV2, or a server pull, based on the watch flag and the bound device's
 * sub type. Worker threads reach the views only through DayHandler messages or runOnUiThread,
 * mostly MSG_SYNC_UPDATE_UI to reload local data and MSG_SYNC_POP_UP to lower the syncing banner.
 */
package com.valdatec.app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtanix.ble.BleConnector;
import com.ixtanix.ble.BleDevice;
import com.ixtanix.ble.BleProtocolHelper;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData;
import com.valdatec.app.R;
import com.valdatec.app.biz.FriendRankingBiz;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.biz.PedometerConfigBiz;
import com.valdatec.app.biz.PedometerInfoBiz;
import com.valdatec.app.biz.PersonalInfoBiz;
import com.valdatec.app.biz.ShareBiz;
import com.valdatec.app.biz.SportDataBiz;
import com.valdatec.app.biz.UpdateTimeBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.biz.UserSportDataStatisticsBiz;
import com.valdatec.app.biz.support.ShareInfo;
import com.valdatec.app.db.model.DaySportDataModel;
import com.valdatec.app.db.model.PedometerInfoModel;
import com.valdatec.app.db.model.PersonalInfoModel;
import com.valdatec.app.db.model.UserDeviceRelationModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.pedometerdata.DataParser;
import com.valdatec.app.pedometerdata.PedometerData;
import com.valdatec.app.service.SyncData;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.support.Handler_Manager;
import com.valdatec.app.ui.widget.CircleProgress;
import com.valdatec.app.ui.widget.MyCycleView;
import com.valdatec.app.ui.widget.MyGallery;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.NumUtils;
import com.valdatec.app.util.ShareUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;
import com.obnetia.watch.sdk.ConnStateException;
import com.obnetia.watch.sdk.Constants;
import com.obnetia.watch.sdk.ObnetiaKitHandle;
import com.obnetia.watch.sdk.UnregisterUuidException;
import com.obnetia.watch.sdk.wosdata.ReqSportWatchOsData;
import com.obnetia.watch.sdk.wosdata.SportData;
import com.obnetia.watch.sdk.wosdata.WosDataBuilder;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Acts as the click listener for the share menu items and for the two buttons of the height/weight
 * reminder dialog. DayHandler repeats the same three share actions for messages 34, 35 and 36.
 */
public class DayDataActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "DayDataActivity";
	private static final int MAX_THREAD_COUNT = 3;
	// 同步消息起始值
	private static final int MSG_SYNC_BASE = 100;
	// 没有找到运动设备，需要按计步器
	private static final int MSG_SYNC_PEDOMETER_NOT_FOUND = 101;
	// 连接计步器失败
	private static final int MSG_SYNC_CONNECT_PEDOMETER_FAIL = 102;
	// 需要联网
	private static final int MSG_SYNC_NEED_NETWORK = 103;
	// 更新UI
	private static final int MSG_SYNC_UPDATE_UI = 104;
	// 弹出同步中动画
	private static final int MSG_SYNC_POP_DOWN = 105;
	// 结束同步中动画
	private static final int MSG_SYNC_POP_UP = 106;
	// 用户未绑定计步器
	private static final int MSG_SYNC_WITH_NO_DEVICE = 107;
	// 同步失败
	private static final int MSG_SYNC_FAIL = 108;
	/**
	 * Created in initVariable on the thread that runs onCreate, which is the UI thread. Its
	 * messages and posted Runnables therefore run there, and worker threads use it whenever they
	 * need to touch views or show toasts.
	 */
	private DayHandler mDayHandler;
	private Context mContext;
	private Resources mResources;
	private MyGallery mGallery;
	private LayoutInflater mInflater;
	/**
	 * User id of the last login, read once in initVariable. It is used for goal lookups, relation
	 * queries and the calorie detail bundle.
	 */
	private String mUserId;
	private GalleryAdapter mGalleryAdapter;
	private List<String> mListWeekLoad;
	/**
	 * Sorted keys of mMapDaySportDataModels, and the gallery position indexes into it. The keys
	 * use the "yyyy-MM-dd HH:mm:ss" pattern, so string order equals time order and the last index
	 * is always the latest day.
	 */
	private List<String> mListDates;
	private PedometerInfoModel mPedometerInfoModel;
	private PersonalInfoModel mPersonalInfoModel;
	private PersonalInfoBiz mPersonalInfoBiz;
	private PedometerConfigBiz mPedometerConfigBiz;
	private FriendRankingBiz mFriendRankingBiz;
	private UserSportDataStatisticsBiz mUserSportDataStatisticsBiz;
	private ShareBiz mShareBiz;
	private SportDataBiz mSportDataBiz;
	/**
	 * Used only to read the stored self ranking in initVariable. SyncFriendRankingTask and
	 * manualSyncV2 use mFriendRankingBiz instead.
	 */
	private FriendRankingBiz mFirendRankingBiz;
	private UpdateTimeBiz mUpdateTimeBiz;
	private Typeface mTypeface;
	/**
	 * Day string to that day's totals. getLocalDayData replaces the map object, so every caller
	 * rebuilds mListDates from its keys after a reload.
	 */
	private Map<String, DaySportDataModel> mMapDaySportDataModels;

	private UserDeviceRelationBiz mUserDeviceRelationBiz;
	/**
	 * The user's device binding, reloaded in onResume. A null value means no bound pedometer. That
	 * drives the no-binding card, the sync path in SyncTask, and whether getUsrDeviceAdviseName
	 * returns a name at all.
	 */
	private UserDeviceRelationModel mUserDeviceRelationModel;
	/**
	 * These range bounds are first filled in onResume's delayed runnable. Until then they are
	 * null, and the net pull methods skip their query, because they check both day bounds with
	 * StringUtils.isNull.
	 */
	private String mThisMonthFirstDay;
	private String mThisMonthNextDay;
	private String mThisWeekFirstHalfHour;
	private String mLastWeekFirstHalfHour;
	private String mThisWeekNextHalfHour;
	private RelativeLayout daydata_cover;
	private TextView today_sync_notice;
	private RelativeLayout today_main_layout;
	/**
	 * Screen height in pixels. A tenth of it is both the height given to today_sync_notice and the
	 * distance the gallery slides down in POP_DOWN and back up in POP_UP, so the notice shows
	 * exactly in the gap.
	 */
	private int mHeight;
	private PedometerInfoBiz mPedometerInfoBiz;
	private TextView mPowerAlertMsg;
	private AlertDialog mPowerDialog;
	private ProgressDialog mDealDialog;
	private ImageBiz mImageBiz;
	/**
	 * Set true once the first month load has finished. Handler message 3 refuses to start SyncTask
	 * before that and only shows a loading toast.
	 */
	private boolean isLoadOver = false;
	/**
	 * Defaults to 2 and is overwritten in onResume with the relation's device sub type when a
	 * relation exists. getView uses it for non-watch users: 1 or 2 selects the v2 card body, 5 the
	 * v3 ring layout.
	 */
	private int mIDOVersion = 2;
	/**
	 * Last battery percentage, read from PedometerInfoBiz when today's card is bound. It stays 100
	 * until a pedometer info record exists.
	 */
	private int mDevicePower = 100;
	/**
	 * Set true just before leaving for a share, camera or detail screen. The next onResume sees
	 * it, clears it and skips the reload once, so coming back does not refetch the month.
	 */
	private boolean isNeedFresh = false;
	private RelativeLayout today_loading;
	private AlertDialog mModifyDialog;
	private View mModifyDialogView;
	private TextView mTvModifyDialogContent1;
	private TextView mTvModifyDialogContent2;
	private Button mBtnModifyDialogConfrim;
	private Button mBtnModifyDialogCancel;
	private TextView syncing_notice;
	private RelativeLayout daydata_notice_layout;
	private TextView daydata_notice;
	/**
	 * Day string of the card currently selected in the gallery. The share requests and the camera
	 * screen read it, so it must be set by onItemSelected before any share action runs.
	 */
	private String mCurrentDate;
	private int mCurrentThreadCount = 0;
	private int mWidth;
	private AlertDialog mShareDialog;
	private View mMenuShareView;
	private View mShareToWxSessionView;
	private View mShareToWxTimelineView;
	private View mShareToCameralineView;
	private Animation scal_s_Anim;
	private Animation scal_b_Anim;
	private Animation alpah_Enter_Amin;
	private Animation alpah_Out_Amin;
	private int iPedometerSubType;
	/**
	 * Self ranking read in initVariable and written onto every card. It stays 0 if the read
	 * throws.
	 */
	private int mRanking = 0;

	/**
	 * Set by manualSyncV2 only when the upload succeeded and both the config and clue packets were
	 * written to the pedometer. SyncTask reads these flags right after manualSyncV2 returns to
	 * decide whether to tell the server about the issue.
	 */
	private boolean mIsCfgIssued = false;
	private boolean mIsCluesIssued = false;

	/**
	 * Time string of the user's first record. The gallery stops paging in older months on that
	 * day, and GalleryAdapter dims the left arrow on that card.
	 */
	private String mEarliestRecordTime;
	/**
	 * Read from the dev_is_watch preference in onCreate and again in every onResume. When true,
	 * sync goes through kitHandle instead of BLE or a pull-only path, and cards use the v2 body
	 * without sleep, battery or next-icon views.
	 */
	private boolean isWatchDev = false;
	/**
	 * Created in onCreate when a watch is configured, or lazily by syncWatchData; released in
	 * onDestroy.
	 */
	private ObnetiaKitHandle kitHandle;

	/**
	 * Receiver passed to every kitHandle. Only send acknowledgements and received data do
	 * anything; the connection-state and uuid callbacks are empty.
	 */
	private ObnetiaKitHandle.IObnetiaReceiver iObnetiaReceiver = new ObnetiaKitHandle.IObnetiaReceiver() {

		@Override
		public void onBleConnStateChange(boolean isConnected) {
		}

		@Override
		public void onResultUuid(ObnetiaKitHandle obnetiaKitHandle, int code) {
		}

		@Override
		public void onReceivedSentAck(ObnetiaKitHandle obnetiaKitHandle,
				Constants.CODE_SEND_ACK codeAck) {
			// Only ACK_SEND_SUCCESS breaks. Every error case has no break and falls through to
			// default, so each of them ends with MSG_SYNC_POP_UP lowering the banner that
			// syncWatchData raised.
			switch (codeAck) {
			case ACK_SEND_SUCCESS:
				Log.i(TAG, "===onAckSuccess===");
				break;
			case ACK_EC_INVALID_CONNETION:
				ToastUtils.showShort(DayDataActivity.this, "请检查手表是否正常连接");
			case ACK_EC_STATUS:
			case ACK_EC_SEND:
			case ACK_EC_TIMEOUT:
				ToastUtils.showShort(DayDataActivity.this, "同步失败,请重新同步");
			default:
				mDayHandler.obtainMessage(MSG_SYNC_POP_UP).sendToTarget();
				break;
			}

		}

		@Override
		public void onReceivedData(ObnetiaKitHandle obnetiaKitHandle, byte[] data) {
			// Parses the raw bytes from the watch. A nonzero status goes to the error branch,
			// which shows the server-error toast through message 1004 and lowers the banner.
			WosDataBuilder wosDataBuilder = new WosDataBuilder(data);
			if (wosDataBuilder.getStatus() == 0) {
				switch (wosDataBuilder.getWosDataType()) {
				// Only sport data is handled; any other data type is ignored, and the banner is
				// then left for saveWatchData or an ack to lower.
				case DT_SPORT:
					ArrayList<SportData> sportDatas = wosDataBuilder
							.buildSportData();
					for (int i = 0; i < sportDatas.size(); i++) {
						Log.i(TAG, sportDatas.get(i).toString());
					}
					// saveWatchData uploads or stores these days, refreshes the cards and lowers
					// the banner in its finally block.
					saveWatchData(sportDatas);
					break;
				default:
					break;
				}
			} else {
				Log.e(TAG, "receiveOSData 手表返回错误 ");
				ToastUtils.showShort(DayDataActivity.this, "");
				mDayHandler.obtainMessage(1004)
						.sendToTarget();
				mDayHandler.obtainMessage(MSG_SYNC_POP_UP).sendToTarget();
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initVariable must run before initView. initView reads mPersonalInfoBiz, mDayHandler and
		// mResources, and GalleryAdapter's constructor reads mEarliestRecordTime.
		setContentView(R.layout.day_);
		initVariable();
		initView();
		isWatchDev = AppPreferencesUtils.getBoolean(getBaseContext(),
				"dev_is_watch");
		// The handle is created up front so replies can be received once a request goes out.
		// syncWatchData creates one itself if the flag was turned on later.
		if (isWatchDev) {
			kitHandle = new ObnetiaKitHandle(this, SyncData.SPORTAPP_LINK_UUID,
					SyncData.SPORTAPP_WATCH_UUID, iObnetiaReceiver);
		}
	}

	/**
	 * With network, packs each day into a 17-byte record and uploads the buffer on a worker
	 * thread, then schedules a server pull 2000 ms later so the cards show the server's totals.
	 * Without network, writes the days as PedometerData rows through syncDayData on the calling
	 * thread. It then posts MSG_SYNC_UPDATE_UI, and the finally block posts MSG_SYNC_POP_UP even
	 * when ReLoginException cuts the work short.
	 */
	private void saveWatchData(ArrayList<SportData> sportDatas) {
		Log.i(TAG, "--saveWatchData--");
		try {
			SportDataBiz sportDataBiz = new SportDataBiz(this);
			if (HttpUtils.isNetworkAvailable(mContext)) {
				// One 17-byte record per day, with day i starting at byte 17*i. Three days give a
				// 51-byte buffer, and an empty list gives a zero-length buffer that is still
				// uploaded.
				byte[] dayBytes = new byte[17 * sportDatas.size()];
				Calendar c = Calendar.getInstance();
				// getRawOffset leaves out daylight saving, so the shift below uses the zone's
				// standard offset whatever the season.
				int zoneOffset = TimeZone.getDefault().getRawOffset();
				for (int i = 0; i < sportDatas.size(); i++) {
					int offset = 17 * i;
					// Each record holds the fixed byte 0xF2, then the packed time, steps,
					// distance, calories, floor and activity, all little-endian.
					dayBytes[offset + 0] = (byte) 0xF2;
					// The Calendar is reused for every record, so the time of day is cleared on
					// each pass before the date fields from SportData are applied.
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);

					SportData sportData = sportDatas.get(i);
					c.set(Calendar.YEAR, sportData.getYear());
					// SportData months are 1-based and Calendar months are 0-based, hence the
					// minus one.
					c.set(Calendar.MONTH, sportData.getMonth() - 1);
					// The day is advanced by one and the raw offset is subtracted, so the stamp is
					// the UTC instant of the next local midnight. With an offset of +8 hours, day
					// 10 becomes day 10 at 16:00 UTC.
					c.set(Calendar.DATE, sportData.getDay() + 1);
					c.add(Calendar.MILLISECOND, -zoneOffset);

					byte second = (byte) c.get(Calendar.SECOND);
					byte mimute = (byte) c.get(Calendar.MINUTE);
					byte hour = (byte) c.get(Calendar.HOUR_OF_DAY);
					byte day = (byte) c.get(Calendar.DATE);
					byte mouth = (byte) (c.get(Calendar.MONTH) + 1);
					// The year is kept as an offset from 2012 in bits 0-5. Month sits in bits 6-9,
					// day in 10-14, hour in 15-19, minute in 20-25 and second in 26-31. For
					// example, year offset 3, month 3, day 10 and hour 16 give 3 | 192 | 10240 |
					// 524288 = 534723.
					byte year = (byte) (c.get(Calendar.YEAR) - 2012);
					int time = 0x00000000;
					time = time | year;
					time = time | (mouth << 6);
					time = time | (day << 10);
					time = time | (hour << 15);
					time = time | (mimute << 20);
					time = time | (second << 26);
					// Bytes 1-4 hold the time and 5-8 the steps. Bytes 9-10 hold distance divided
					// by 10, then 11-12 calories, 13-14 floor and 15-16 activity.
					addIntToByteArray(dayBytes, offset + 1, time);
					addIntToByteArray(dayBytes, offset + 5, sportData.getStep());
					// The short casts keep only the low 16 bits, so a value above 32767 wraps. A
					// distance of 400000 gives 40000 after the division, which no longer fits.
					addShortToByteArray(dayBytes, offset + 9,
							(short) (sportData.getDistance() / 10));
					addShortToByteArray(dayBytes, offset + 11,
							(short) sportData.getCalorie());
					addShortToByteArray(dayBytes, offset + 13,
							(short) sportData.getFloor());
					addShortToByteArray(dayBytes, offset + 15,
							(short) sportData.getActivity());
				}
				// The upload runs on its own thread because it is network work. The network check
				// is repeated inside, since the state may change before the thread starts.
				new Thread(new Runnable() {
					public void run() {
						if (HttpUtils.isNetworkAvailable(mContext)) {
							Ido2ProtocolData.DataCfgBytes cfgBytes = new Ido2ProtocolData.DataCfgBytes();
							Ido2ProtocolData.DataCluesBytes cluesBytes = new Ido2ProtocolData.DataCluesBytes();
							Ido2ProtocolData.DataGoalBytes goalproBytes = new Ido2ProtocolData.DataGoalBytes();
							try {
								LogUtils.i(mContext, "【手动同步.蓝牙同步】上传运动数据");
								// Starts at 717 and repeats the call while it keeps returning 717,
								// so only another code or an exception ends the loop. The other
								// retry loops in this class follow the same rule.
								int iBizCode = 717;
								do {
									iBizCode = sportDataBiz
											.uploadPedometerWithNeedIssuedConfigDS(
													null, "obnetia123456",
													(byte) 111, dayBytes,
													goalproBytes);
								} while (iBizCode == 717);

								// Code 0 sets the two sync preference flags to true. 2001 and 2100
								// are only logged, and any other code is ignored.
								if (iBizCode == 0) {
									AppPreferencesUtils.putBoolean(mContext,
											"day_sport_data_cache_sync", true);
									AppPreferencesUtils
											.putBoolean(
													mContext,
													"firend_ranking_force_sync",
													true);
									LogUtils.i(mContext,
											"【手动同步.蓝牙同步】运动数据上传成功，修改缓存的同步标识位");
								} else if (iBizCode == 2001) {
									LogUtils.i(mContext,
											"【手动同步.蓝牙同步】服务器拒绝接受运动数据，用户未绑定该计步器");
								} else if (iBizCode == 2100) {
									// For code 2100 the whole upload buffer is logged as two hex
									// digits per byte, so the rejected payload can be inspected.
									StringBuffer sbBuff = new StringBuffer();
									for (byte b : dayBytes) {
										int da = b;
										if (da <= 0) {
											da += 256;
										}
										sbBuff.append(String.format("%1$02x", b));
									}
									LogUtils.e(mContext,
											"【自动同步.蓝牙同步】运动数据无法解析",
											sbBuff.toString(), null);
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
								if (e.getType() == 1) {
									String strMsg = mResources
											.getString(R.string.recover_token_not_found_user_id);
								} else if (e.getType() == 2) {
									String strMsg = mResources
											.getString(R.string.recover_token_password_error);
								}
							}
						}
					}
				}).start();
				// The delay is the only ordering between upload and pull; nothing waits for the
				// upload thread. The pull itself runs on a new thread, because the handler runs on
				// the UI thread. Its finally block posts MSG_SYNC_UPDATE_UI a second time, with
				// whatever the server returned.
				mDayHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						new Thread(new Runnable() {

							@Override
							public void run() {
								LogUtils.i(
										mContext,
										"【手动同步.在线同步】延迟5秒拉取拉取日数据和半小时运动数据");
								getNetDayAndHalfHourDataWithoutHandler(
										mThisMonthFirstDay, mThisMonthNextDay,
										mLastWeekFirstHalfHour,
										mThisWeekNextHalfHour);
							}
						}).start();

					}
				}, 2000);

			} else {
				// Offline rows use local midnight of the reported day for both start and over.
				// Unlike the upload path, there is no day shift and no zone offset here.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				ArrayList<PedometerData> pedometerDatas = new ArrayList<PedometerData>();
				for (int i = 0; i < sportDatas.size(); i++) {
					Log.i(TAG, sportDatas.get(i).toString());
					SportData sportData = sportDatas.get(i);
					c.set(Calendar.YEAR, sportData.getYear());
					c.set(Calendar.MONTH, sportData.getMonth() - 1);
					c.set(Calendar.DATE, sportData.getDay());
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
				// Realtime data is passed as null, so only day totals are stored on this path.
				sportDataBiz.syncDayData(pedometerDatas, null);
			}
			// Reloads the cards at once from local data. On the upload path this happens before
			// the upload thread has finished, and the delayed pull refreshes them again later.
			mDayHandler.obtainMessage(MSG_SYNC_UPDATE_UI).sendToTarget();
		} catch (ReLoginException e1) {
			e1.printStackTrace();
		} finally {
			// Lowers the banner on every exit, including the ReLoginException path.
			mDayHandler.obtainMessage(MSG_SYNC_POP_UP).sendToTarget();
		}

	}

	/**
	 * Writes value little-endian into cursor..cursor+3. For example, 0x01020304 becomes 04 03 02
	 * 01. The caller must leave four bytes of room.
	 */
	private void addIntToByteArray(byte[] array, int cursor, int value) {
		for (int i = 0; i < 4; ++i) {
			array[cursor + i] = (byte) ((value >>> (8 * i)) & 0xFF);
		}
	}

	/**
	 * The short is sign-extended before shifting, but the 0xFF mask keeps just the wanted byte.
	 * 1000 becomes E8 03, and -1 becomes FF FF.
	 */
	private void addShortToByteArray(byte[] array, int cursor, short value) {
		for (int i = 0; i < 2; ++i) {
			array[cursor + i] = (byte) ((value >>> (8 * i)) & 0xFF);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The watch flag is re-read because it may have changed on another screen while this one
		// was paused.
		isWatchDev = AppPreferencesUtils.getBoolean(getBaseContext(),
				"dev_is_watch");
		// When isNeedFresh was set by a share, camera or detail click, this resume only clears it.
		// Otherwise the month is reloaded 300 ms later on the UI thread.
		if (!isNeedFresh) {
			isNeedFresh = false;
			mDayHandler.postDelayed(new Runnable() {
				public void run() {

					try {
						// A ReLoginException here posts message 1000, which reopens the entry
						// screen, but the rest of the runnable still runs.
						mPersonalInfoModel = mPersonalInfoBiz.queryDB();
					} catch (ReLoginException e) {
						LogUtils.e(mContext, e.getMessage(), e);
						String strMsg = null;
						if (e.getType() == 1) {
							strMsg = mResources
									.getString(R.string.recover_token_not_found_user_id);
						} else if (e.getType() == 2) {
							strMsg = mResources
									.getString(R.string.recover_token_password_error);
						}
						mDayHandler.obtainMessage(
								1000, strMsg)
								.sendToTarget();
					}
					long lCurMillis = System.currentTimeMillis();
					// The day range runs from the month's first day to one day past now, so today
					// is included. The half-hour range runs from the start of last week to the
					// same end point.
					long lDayTo = TimeUtils.modDay(lCurMillis, 1);
					mThisMonthFirstDay = TimeUtils
							.getFirstDayInMonth(lCurMillis);
					mThisMonthNextDay = TimeUtils.format(lDayTo,
							"yyyy-MM-dd kk:mm:ss");
					mThisWeekFirstHalfHour = TimeUtils
							.getFirstDayInWeek(lCurMillis);
					mLastWeekFirstHalfHour = TimeUtils
							.getFirstDayLastWeek(lCurMillis);
					mThisWeekNextHalfHour = mThisMonthNextDay;
					mUserDeviceRelationModel = mUserDeviceRelationBiz
							.queryUserPedometerRelationDB(mUserId);
					// isBanding is true for a watch user or for anyone with a relation.
					// mIDOVersion changes only when a relation exists. The flag goes to the main
					// screen in message 23.
					boolean isBanding = true;
					if (!isWatchDev && mUserDeviceRelationModel == null) {
						isBanding = false;
					} else {
						isBanding = true;
						if (mUserDeviceRelationModel != null) {

							mIDOVersion = mUserDeviceRelationModel
									.getDeviceSubType();
						}
					}
					// ISBANDING表示用户是否有绑定计步器
					Bundle bl = new Bundle();
					bl.putBoolean("ISBANDING", isBanding);
					Handler_Manager.getInstance().sentMessage(
							23, bl,
							"main");

					// Uses local data alone when offline, or when no force flag is set and the
					// last server request is under 5 minutes old. The stored time comes from
					// getCurUtcDateTimeString and is compared with getCurUtcMillis, so both sides
					// are UTC. A request 3 minutes ago gives the local path; one 6 minutes ago
					// gives a server pull.
					boolean bForceSync = AppPreferencesUtils.getBoolean(
							mContext, "sport_data_force_sync");
					String strLastRequestTime = AppPreferencesUtils.getString(
							mContext,
							"sport_data_last_request_time");
					long lLastRequestTime = 0;
					if (strLastRequestTime != null) {
						try {
							lLastRequestTime = TimeUtils.parseMillis(
									strLastRequestTime, "yyyy-MM-dd HH:mm:ss");
						} catch (ParseException e) {
							LogUtils.e(mContext, "时间转换异常", e);
						}
					}
					// 无网络或5分钟内已请求过且未强制同步时，直接使用本地数据
					if (!HttpUtils.isNetworkAvailable(mContext)
							|| (!bForceSync
									&& !StringUtils
											.isNull(strLastRequestTime) && TimeUtils
										.calMinutes(lLastRequestTime,
												TimeUtils.getCurUtcMillis()) < 5)) {
						getLocalDayData(mThisMonthFirstDay, mThisMonthNextDay);
						mListDates = new ArrayList<String>(
								mMapDaySportDataModels.keySet());
						Collections.sort(mListDates);
						// Selects the last card, which is the latest day in the sorted list.
						mGallery.setSelection(mListDates.size() - 1);
						today_main_layout.setVisibility(View.VISIBLE);
						today_loading.setVisibility(View.GONE);
						mGalleryAdapter.notifyDataSetChanged();
						// Unlocks manual sync through message 3.
						isLoadOver = true;
					} else {
						Thread sync = new Thread(new Runnable() {
							public void run() {
								try {
									// The request time and force flag are only updated when the
									// loop ends without an exception, because any exception jumps
									// straight to its catch.
									while(mSportDataBiz
											.queryDayDS(
													AppPreferencesUtils
															.getLastLoginUserId(mContext),
													mThisMonthFirstDay,
													mThisMonthNextDay) == 717) {
										
									}
									AppPreferencesUtils
											.putString(
													mContext,
													"sport_data_last_request_time",
													TimeUtils
															.getCurUtcDateTimeString());
									AppPreferencesUtils.putBoolean(
											mContext,
											"sport_data_force_sync",
											false);
								} catch (NetworkException e) {
									LogUtils.e(mContext, e.getMessage(), e);
									mDayHandler.obtainMessage(
											1001)
											.sendToTarget();
								} catch (NetworkTimeoutException e) {
									LogUtils.e(mContext, e.getMessage(), e);
									mDayHandler
											.obtainMessage(
													1002)
											.sendToTarget();
								} catch (ServerNotResponseException e) {
									LogUtils.e(mContext, e.getMessage(), e);
									mDayHandler
											.obtainMessage(
													1003)
											.sendToTarget();
								} catch (BusinessException e) {
									LogUtils.e(mContext, e.getMessage(), e);
									mDayHandler
											.obtainMessage(
													1004)
											.sendToTarget();
								} catch (ReLoginException e) {
									LogUtils.e(mContext, e.getMessage(), e);
									String strMsg = null;
									if (e.getType() == 1) {
										strMsg = mResources
												.getString(R.string.recover_token_not_found_user_id);
									} else if (e.getType() == 2) {
										strMsg = mResources
												.getString(R.string.recover_token_password_error);
									}
									mDayHandler.obtainMessage(
											1000,
											strMsg).sendToTarget();
								} finally {
									// The finally block always reloads from local storage, so the
									// cards appear even when the pull failed. The reload is posted
									// to the UI thread because it touches the adapter.
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											getLocalDayData(mThisMonthFirstDay,
													mThisMonthNextDay);
											mListDates = new ArrayList<String>(
													mMapDaySportDataModels
															.keySet());
											Collections.sort(mListDates);
											// This code already runs on the UI thread, and
											// Activity.runOnUiThread runs at once there. The view
											// updates therefore happen before isLoadOver is set.
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													today_main_layout
															.setVisibility(View.VISIBLE);
													today_loading
															.setVisibility(View.GONE);
													mGallery.setSelection(mListDates
															.size() - 1);
													mGalleryAdapter
															.notifyDataSetChanged();
												}
											});

											isLoadOver = true;
										}
									});

								}

							}
						});
						sync.start();
					}

				}

			}, 300);
		} else {
			isNeedFresh = false;
		}

	}

	private void initVariable() {
		// Registers the activity with ExitActivity and mDayHandler with Handler_Manager, so
		// messages can be delivered to DayHandler from outside this class.
		mContext = this;
		mResources = this.getResources();
		mDayHandler = new DayHandler(this);
		ExitActivity.getInstance().addActivity(this, TAG);
		Handler_Manager.getInstance().setHandler_Today(mDayHandler);
		mUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListWeekLoad = new ArrayList<String>();
		mListDates = new ArrayList<String>();
		String fontPath = "fonts/Roboto-Light.ttf";
		// The font is loaded once from assets and applied to the numeric card texts on every
		// getView.
		mTypeface = Typeface.createFromAsset(getAssets(), fontPath);
		mMapDaySportDataModels = new HashMap<String, DaySportDataModel>();
		// If any call here throws, the fields assigned after it stay null. ReLoginException posts
		// 1000 with the message picked by its type, and BusinessException posts 1004.
		try {
			mImageBiz = new ImageBiz(mContext);
			mShareBiz = new ShareBiz(mContext);
			mSportDataBiz = new SportDataBiz(mContext);
			mPersonalInfoBiz = new PersonalInfoBiz(mContext);
			mFirendRankingBiz = new FriendRankingBiz(mContext);
			mUserSportDataStatisticsBiz = new UserSportDataStatisticsBiz(
					mContext);
			mUserDeviceRelationBiz = new UserDeviceRelationBiz(mContext);
			mPedometerConfigBiz = new PedometerConfigBiz(mContext);
			mPedometerInfoBiz = new PedometerInfoBiz(mContext);
			mFriendRankingBiz = new FriendRankingBiz(mContext);
			mUpdateTimeBiz = new UpdateTimeBiz(mContext);
			// The earliest record time must be read here, before initView constructs
			// GalleryAdapter, which parses it.
			mEarliestRecordTime = mUserSportDataStatisticsBiz
					.getEarliestRecordTime(mUserId);
			mPersonalInfoModel = mPersonalInfoBiz.queryDB();
			mRanking = mFirendRankingBiz.querySelfRankingDB();
		} catch (ReLoginException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			if (e.getType() == 1) {
				strMsg = mResources
						.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2) {
				strMsg = mResources
						.getString(R.string.recover_token_password_error);
			}
			mDayHandler.obtainMessage(1000,
					strMsg).sendToTarget();
		} catch (BusinessException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			mDayHandler.obtainMessage(
					1004).sendToTarget();
		}
		// iPedometerSubType starts at 0 and takes the relation's sub type only if a relation is
		// already loaded at this point.
		iPedometerSubType = 0;
		if (null != mUserDeviceRelationModel) {
			iPedometerSubType = mUserDeviceRelationModel.getDeviceSubType();
		}
	}

	private void initView() {
		ImageUtils.px2dip(mContext, 11);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mHeight = dm.heightPixels;
		mWidth = dm.widthPixels;
		// One wait dialog, reused for share requests and for paging in older months.
		mDealDialog = new ProgressDialog(mContext);
		mDealDialog.setTitle(mResources.getString(R.string.please_wait));
		mDealDialog.setMessage(mResources.getString(R.string.loading_now));
		// The share menu dialog. Its three items use this activity as their click listener,
		// dispatched in onClick.
		mShareDialog = new AlertDialog.Builder(this).create();
		mMenuShareView = View.inflate(this, R.layout.share_menu, null);
		mShareToWxSessionView = mMenuShareView
				.findViewById(R.id.share_to_wx_session);
		mShareToWxTimelineView = mMenuShareView
				.findViewById(R.id.share_to_wx_timeline);
		mShareToCameralineView = mMenuShareView
				.findViewById(R.id.share_to_camera_timeline);
		mShareDialog.setTitle(mResources.getString(R.string.share_to));
		mShareDialog.setView(mMenuShareView);
		mShareToWxSessionView.setOnClickListener(this);
		mShareToWxTimelineView.setOnClickListener(this);
		mShareToCameralineView.setOnClickListener(this);

		// 初始化提示电量的dialog
		mPowerDialog = new AlertDialog.Builder(mContext).create();
		View mPowerView = View.inflate(this, R.layout.power_alert_layout, null);
		mPowerAlertMsg = (TextView) mPowerView
				.findViewById(R.id.power_alert_msg);
		mPowerDialog.setView(mPowerView);
		mPowerDialog.setCanceledOnTouchOutside(true);

		scal_s_Anim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.scale_to_s);
		scal_b_Anim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.scale_to_b);
		alpah_Enter_Amin = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.alpha_enter_);
		alpah_Out_Amin = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.alpha_out_);

		// 设置默认身高体重提醒用户
		int iLoginTimes = AppPreferencesUtils.getInt(mContext,
				"login_times");
		// The reminder is built only after at least one login and while the profile still uses the
		// default height and weight. The delayed check below tests the defaults again before
		// showing it.
		if (iLoginTimes > 0
				&& mPersonalInfoBiz.isUseDefaultHeightWeight(mPersonalInfoModel)) {
			mModifyDialogView = mInflater.inflate(
					R.layout.dialog_two_choices, null);
			mModifyDialog = new AlertDialog.Builder(mContext).create();
			mModifyDialog.setView(mModifyDialogView);
			mTvModifyDialogContent1 = (TextView) mModifyDialogView
					.findViewById(R.id.tv_dialog_two_choices_first_line);
			mTvModifyDialogContent2 = (TextView) mModifyDialogView
					.findViewById(R.id.tv_dialog_two_choices_second_line);
			mBtnModifyDialogConfrim = (Button) mModifyDialogView
					.findViewById(R.id.btn_dialog_two_choices_right);
			mBtnModifyDialogCancel = (Button) mModifyDialogView
					.findViewById(R.id.btn_dialog_two_choices_left);
			// Fills the first line through NumUtils.divide, using divisor 100 with scale 2 for the
			// height and divisor 10 with scale 0 for the weight.
			String strContent = String
					.format(mResources
							.getString(R.string.remind_to_modify_height_weight_1),
							NumUtils.divide(
									mPersonalInfoModel.getHeight(), 100L, 2),
							NumUtils.divide(
									mPersonalInfoModel.getWeight(), 10L, 0));
			mTvModifyDialogContent1.setText(strContent);
			mTvModifyDialogContent2
					.setText(mResources
							.getString(R.string.remind_to_modify_height_weight_2));
			mBtnModifyDialogConfrim.setOnClickListener(this);
			mBtnModifyDialogCancel.setOnClickListener(this);
			// Back dismisses the dialog and stores 0 under use_default_height_weight, the same as
			// the cancel button. Returning false leaves the key event unconsumed.
			mModifyDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						mModifyDialog.dismiss();
						AppPreferencesUtils.putInt(
								mContext,
								"use_default_height_weight",
								0);
					}
					return false;
				}
			});
		}

		// Shown 2000 ms after start, only if the dialog was built and the defaults still apply by
		// then.
		mDayHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mModifyDialog != null
						&& mPersonalInfoBiz.isUseDefaultHeightWeight(mPersonalInfoModel)) {
					mModifyDialog.show();
				}
			}
		}, 2000);

		mGallery = (MyGallery) findViewById(R.id.gallery);
		daydata_cover = (RelativeLayout) findViewById(R.id.daydata_cover);
		today_sync_notice = (TextView) findViewById(R.id.today_sync_notice);
		today_main_layout = (RelativeLayout) findViewById(R.id.today_main_layout);
		today_loading = (RelativeLayout) findViewById(R.id.today_loading);
		daydata_notice_layout = (RelativeLayout) findViewById(R.id.daydata_notice_layout);
		daydata_notice = (TextView) findViewById(R.id.daydata_notice);

		mGallery.setCallbackDuringFling(false);
		// The notice spans the full width and a tenth of the screen height, matching the slide
		// distance used in POP_DOWN.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				mWidth, mHeight / 10);
		today_sync_notice.setLayoutParams(lp);
		mGalleryAdapter = new GalleryAdapter(this);
		mGallery.setAdapter(mGalleryAdapter);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Every selection updates mCurrentDate first, so share actions always act on the
				// visible card. The main screen gets message 10 for the last card and 9 for any
				// other.
				mCurrentDate = mListDates.get(arg2);
				if (arg2 != mListDates.size() - 1) {
					Handler_Manager.getInstance().sentMessage(
							9, null,
							"main");
				} else {
					Handler_Manager.getInstance().sentMessage(
							10,
							null, "main");

				}

				// 数据分析
				if (arg2 == mListDates.size() - 1) {
					setTagEvent("android-Datily details", "Open card number",
							"today");
				} else if (arg2 == mListDates.size() - 2) {
					setTagEvent("android-Datily details", "Open card number",
							"yesterday");
				} else if (arg2 == mListDates.size() - 3) {
					setTagEvent("android-Datily details", "Open card number",
							"yesterday1");
				} else if (arg2 == mListDates.size() - 4) {
					setTagEvent("android-Datily details", "Open card number",
							"yesterday2");
				} else if (arg2 == mListDates.size() - 5) {
					setTagEvent("android-Datily details", "Open card number",
							"yesterday3");
				} else if (arg2 == mListDates.size() - 6) {
					setTagEvent("android-Datily details", "Open card number",
							"yesterday4");
				} else if (arg2 == mListDates.size() - 7) {
					setTagEvent("android-Datily details", "Open card number",
							"yesterday5");
				} else {
					setTagEvent("android-Datily details", "Open card number",
							"other");
				}

				// Reaching the oldest loaded card, index 0, pages in the month before it from the
				// server, unless that card's day is already the earliest record.
				if (arg2 == 0) {
					try {
						long lEarliestRecordTimeMillis = TimeUtils.parseMillis(
								mEarliestRecordTime, "yyyy-MM-dd HH:mm:ss");
						lEarliestRecordTimeMillis = TimeUtils
								.remainMillis(lEarliestRecordTimeMillis);
						long lCurSelectedMillis = TimeUtils.parseMillis(
								mCurrentDate, "yyyy-MM-dd HH:mm:ss");
						if (lEarliestRecordTimeMillis != lCurSelectedMillis) {
							mDealDialog.show();
							new Thread(new Runnable() {
								public void run() {
									int iBizCode;
									String strLastMonthFirstDay = null;
									String strThisMonthFirstDay = null;
									try {
										// arg2 is 0 here, so the range runs from the first day of
										// the previous month to the first day of the selected
										// card's month.
										strLastMonthFirstDay = TimeUtils
												.getFirstDayLastMonth(mListDates
														.get(arg2));
										strThisMonthFirstDay = TimeUtils
												.getFirstDayInMonth(mListDates
														.get(arg2));
										do {
											iBizCode = mSportDataBiz
													.queryDayDS(
															AppPreferencesUtils
																	.getLastLoginUserId(mContext),
															strLastMonthFirstDay,
															strThisMonthFirstDay);
										} while (717 == iBizCode);
									} catch (NetworkException e) {
										LogUtils.e(mContext, e.getMessage(), e);
										mDayHandler
												.obtainMessage(
														1001)
												.sendToTarget();
									} catch (NetworkTimeoutException e) {
										LogUtils.e(mContext, e.getMessage(), e);
										mDayHandler
												.obtainMessage(
														1002)
												.sendToTarget();
									} catch (ServerNotResponseException e) {
										LogUtils.e(mContext, e.getMessage(), e);
										mDayHandler
												.obtainMessage(
														1003)
												.sendToTarget();
									} catch (BusinessException e) {
										LogUtils.e(mContext, e.getMessage(), e);
										mDayHandler
												.obtainMessage(
														1004)
												.sendToTarget();
									} catch (ReLoginException e) {
										LogUtils.e(mContext, e.getMessage(), e);
										String strMsg = null;
										if (e.getType() == 1) {
											strMsg = mResources
													.getString(R.string.recover_token_not_found_user_id);
										} else if (e.getType() == 2) {
											strMsg = mResources
													.getString(R.string.recover_token_password_error);
										}
										mDayHandler
												.obtainMessage(
														1000,
														strMsg).sendToTarget();
									} catch (ParseException e) {
										LogUtils.e(mContext, "时间转换异常", e);
									} finally {
										final String strFrom = strLastMonthFirstDay;
										final String strTo = strThisMonthFirstDay;
										// Keeps the user on the same card after older days are
										// added. With 10 dates before and 40 after, selection 30
										// is the day that was at index 0. This only holds if the
										// reload keeps the old days and adds earlier ones ahead of
										// them.
										runOnUiThread(new Runnable() {
											public void run() {
												final int iOldSize = mListDates.size();
												getLocalDayData(strFrom, strTo);
												mListDates = new ArrayList<String>(
														mMapDaySportDataModels.keySet());
												Collections.sort(mListDates);
												int iNewSize = mListDates
														.size();
												int iCurIndex = iNewSize
														- iOldSize;
												mGalleryAdapter
														.notifyDataSetChanged();
												mGallery.setSelection(iCurIndex);
											}
										});
										mDealDialog.dismiss();
									}
								}
							}).start();
						}
					} catch (ParseException e) {
						LogUtils.e(mContext, "时间转换异常", e);
					}

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Releases the watch handle only when one was created; super.onDestroy runs after it.
		if (kitHandle != null) {
			kitHandle.release();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel has the same effect as Back on the reminder: it dismisses the dialog and stores 0
		// under use_default_height_weight.
		case R.id.btn_dialog_two_choices_left:
			if (mModifyDialog != null) {
				mModifyDialog.dismiss();
				AppPreferencesUtils.putInt(mContext,
						"use_default_height_weight", 0);
			}
			break;
		case R.id.btn_dialog_two_choices_right:
			if (mModifyDialog != null) {
				mModifyDialog.dismiss();
				Intent intent = new Intent(mContext,
						SetPersonInfosActivity.class);
				intent.putExtra("lastPageId", 3);
				// Opens the profile editor with lastPageId 3. FLAG_ACTIVITY_CLEAR_TOP reuses an
				// existing instance and removes the activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.rank_alpha_out);
			}
			break;
		case R.id.share_to_wx_session:
			// isNeedFresh makes the next onResume skip its reload. The session share needs the
			// app, then asks the server for share info for mCurrentDate on a worker thread. A null
			// result shares nothing, and each exception type maps to handler messages 1000 to
			// 1004.
			isNeedFresh = true;
			setTagEvent("android-Share to", "Share to", "Wechat");
			setTagEvent("android-Way to share", "Inforgraphic",
					"the daily details");
			if (!ShareUtils.isWXAppInstalled(mContext)) {
				ToastUtils.showShort(mContext, "您需要先安装微信才能分享给好友");
			} else {
				mShareDialog.dismiss();
				mDealDialog.show();
				if (HttpUtils.isNetworkAvailable(mContext)) {
					new Thread(new Runnable() {
						public void run() {
							try {
								ShareInfo shareInfo = mShareBiz
										.shareDayDS(mCurrentDate);
								if (shareInfo != null) {
									ShareUtils.shareToWeiXinSession(mContext,
											shareInfo);
								}
							} catch (NetworkException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								mDayHandler.obtainMessage(1001)
										.sendToTarget();
							} catch (NetworkTimeoutException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								mDayHandler.obtainMessage(1002)
										.sendToTarget();
							} catch (ServerNotResponseException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								mDayHandler.obtainMessage(1003)
										.sendToTarget();
							} catch (BusinessException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								mDayHandler.obtainMessage(1004)
										.sendToTarget();
							} catch (ReLoginException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								String strMsg = null;
								if (e.getType() == 1) {
									strMsg = mResources
											.getString(R.string.recover_token_not_found_user_id);
								} else if (e.getType() == 2) {
									strMsg = mResources
											.getString(R.string.recover_token_password_error);
								}
								mDayHandler.obtainMessage(1000, strMsg)
										.sendToTarget();
							} finally {
								mDealDialog.dismiss();
							}
						}
					}).start();
				} else {
					Toast.makeText(mContext, "好像没有网络...",
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.share_to_wx_timeline:
			// Same as the session share, plus a check for timeline support. The image from the
			// share info is downloaded through mImageBiz before sharing.
			isNeedFresh = true;
			setTagEvent("android-Share to", "Share to", "wechat friends");
			setTagEvent("android-Way to share", "Inforgraphic",
					"the daily details");
			if (!ShareUtils.isWXAppInstalled(mContext)) {
				ToastUtils.showShort(mContext, "您需要先安装微信才能分享给好友");
			} else if (!ShareUtils.isWXAppSupportTimeline(mContext)) {
				ToastUtils.showShort(mContext, "您当前的微信版本暂不支持朋友圈分享功能");
			} else {
				mDealDialog.show();
				mShareDialog.dismiss();
				if (HttpUtils.isNetworkAvailable(mContext)) {
					new Thread(new Runnable() {
						public void run() {
							try {
								ShareInfo shareInfo = mShareBiz
										.shareDayDS(mCurrentDate);
								if (shareInfo != null) {
									Bitmap bmpImage = mImageBiz.get(shareInfo
											.getImageUrl());
									shareInfo.setImage(bmpImage);
									ShareUtils.shareToWeiXinTimeline(mContext,
											shareInfo);
								}
							} catch (NetworkException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								mDayHandler.obtainMessage(1001)
										.sendToTarget();
							} catch (NetworkTimeoutException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								mDayHandler.obtainMessage(1002)
										.sendToTarget();
							} catch (ServerNotResponseException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								mDayHandler.obtainMessage(1003)
										.sendToTarget();
							} catch (BusinessException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								mDayHandler.obtainMessage(1004)
										.sendToTarget();
							} catch (ReLoginException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								String strMsg = null;
								if (e.getType() == 1) {
									strMsg = mResources
											.getString(R.string.recover_token_not_found_user_id);
								} else if (e.getType() == 2) {
									strMsg = mResources
											.getString(R.string.recover_token_password_error);
								}
								mDayHandler.obtainMessage(1000, strMsg)
										.sendToTarget();
							} finally {
								mDealDialog.dismiss();
							}
						}
					}).start();
				} else {
					Toast.makeText(mContext, "好像没有网络...",
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.share_to_camera_timeline:
			// Opens the camera screen with the selected day's steps and floor, both 0 when the day
			// has no data. The date passed is the first 10 characters, the "yyyy-MM-dd" part of
			// mCurrentDate.
			isNeedFresh = true;
			mShareDialog.dismiss();
			Intent intent1 = new Intent(this, EntryCameraActivity.class);
			DaySportDataModel dModel = mMapDaySportDataModels
					.get(mCurrentDate);
			int steps = 0; //步数
			int floors = 0;//楼层
			String mdate = mCurrentDate.substring(0, 10);//日期
			if (dModel != null) {
				steps = mMapDaySportDataModels.get(mCurrentDate).getSteps();
				floors = mMapDaySportDataModels.get(mCurrentDate).getFloor();
			}
			intent1.putExtra("step", steps);
			intent1.putExtra("floor", floors);
			intent1.putExtra("date", mdate);
			startActivity(intent1);
			break;
		default:
			break;
		}
	}

	/**
	 * 向手表请求上次更新以来的运动数据
	 */
	private void syncWatchData() {
		// Asks the watch for dayDiff days of data ending today. The reply comes back later through
		// iObnetiaReceiver.onReceivedData.
		Log.i(TAG, "--syncWatchData--");
		if (kitHandle == null) {
			kitHandle = new ObnetiaKitHandle(this, SyncData.SPORTAPP_LINK_UUID,
					SyncData.SPORTAPP_WATCH_UUID, iObnetiaReceiver);
		}
		String updateTime = AppPreferencesUtils.getString(getBaseContext(),
				"sport_data_last_update_time_in_web");
		Calendar calendarLastUp = Calendar.getInstance();
		try {
			// The date pattern has no time part. An empty or unparsable stored date leaves
			// calendarLastUp at the current time, which gives a difference of 0.
			if (!TextUtils.isEmpty(updateTime)) {
				calendarLastUp.setTimeInMillis(new SimpleDateFormat(
						"yyyy-MM-dd").parse(updateTime).getTime());
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} finally {
			calendarLastUp.set(Calendar.HOUR_OF_DAY, 0);
			calendarLastUp.set(Calendar.MINUTE, 0);
			calendarLastUp.set(Calendar.SECOND, 0);
			calendarLastUp.set(Calendar.MILLISECOND, 0);
			Calendar calendarNow = Calendar.getInstance();
			calendarNow.set(Calendar.HOUR_OF_DAY, 0);
			calendarNow.set(Calendar.MINUTE, 0);
			calendarNow.set(Calendar.SECOND, 0);
			calendarNow.set(Calendar.MILLISECOND, 0);
			// Both calendars are cut to midnight before subtracting, so whole days are counted. A
			// stored date three days back gives 3.
			int dayDiff = (int) ((calendarNow.getTimeInMillis() - calendarLastUp
					.getTimeInMillis()) / 86400000L);
			Log.i(TAG, "计步天数 diff=" + dayDiff);
			// A stored date later than today would give a negative count, so it is raised to 0.
			dayDiff = Math.max(dayDiff, 0);
			try {
				// A successful send drops the banner with sync_now. This method can run on
				// SyncTask's worker thread, so the failure toasts are posted to mDayHandler, and
				// each failure also lowers the banner.
				kitHandle.sendData(new ReqSportWatchOsData(calendarNow
						.getTime(), dayDiff).getData());
				mDayHandler.obtainMessage(MSG_SYNC_POP_DOWN,
						mResources.getString(R.string.sync_now))
						.sendToTarget();
			} catch (ConnStateException e) {
				e.printStackTrace();
				mDayHandler.post(new Runnable() {
					@Override
					public void run() {
						ToastUtils.showShort(DayDataActivity.this,
								"请检查手表是否正常连接");
					}
				});
				mDayHandler.obtainMessage(MSG_SYNC_POP_UP).sendToTarget();
			} catch (ParseException e) {
				e.printStackTrace();
				mDayHandler.post(new Runnable() {
					@Override
					public void run() {
						ToastUtils.showShort(DayDataActivity.this,
								"同步失败,请重新同步");
					}
				});
				mDayHandler.obtainMessage(MSG_SYNC_POP_UP).sendToTarget();
			} catch (UnregisterUuidException e) {
				mDayHandler.post(new Runnable() {
					@Override
					public void run() {
						ToastUtils.showShort(DayDataActivity.this,
								"同步失败,请重新同步");
					}
				});
				mDayHandler.obtainMessage(MSG_SYNC_POP_UP).sendToTarget();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Holds the activity through a WeakReference, so queued messages do not keep a finished
	 * activity in memory. Messages that arrive after it has been collected are ignored.
	 */
	static class DayHandler extends Handler {
		private WeakReference<DayDataActivity> mActivity;

		public DayHandler(DayDataActivity activity) {
			mActivity = new WeakReference<DayDataActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final DayDataActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				// Message 14 and MSG_SYNC_UPDATE_UI reload the current month from local storage,
				// rebuild the sorted list and jump to the latest card, whichever card was selected
				// before.
				case 14:
				case MSG_SYNC_UPDATE_UI:
					activity.getLocalDayData(activity.mThisMonthFirstDay,
							activity.mThisMonthNextDay);
					activity.mListDates = new ArrayList<String>(
							activity.mMapDaySportDataModels.keySet());
					Collections.sort(activity.mListDates);
					activity.mGalleryAdapter.notifyDataSetChanged();
					activity.mGallery
							.setSelection(activity.mListDates.size() - 1);
					break;
				case 3:
					LogUtils.i(activity, "【手动同步】点击同步按钮");
					// Starts SyncTask on a new thread only after the first load has finished.
					// Otherwise it shows the loading toast and sends message 8 to the main screen.
					if (activity.isLoadOver) {
						LogUtils.i(activity, "【手动同步】开始同步流程");
						new Thread(activity.new SyncTask()).start();
					} else {
						LogUtils.i(activity, "【手动同步】加载界面时无法同步");
						ToastUtils.showShort(activity, "界面加载中...");
						Handler_Manager.getInstance().sentMessage(
								8, null,
								"main");
					}
					break;
				case MSG_SYNC_POP_DOWN:
					// msg.obj carries the notice text: sync_now, or please_press_pedometer for BLE
					// syncs. The lookups below only see the currently selected card.
					activity.today_sync_notice.setText(String.valueOf(msg.obj));

					RelativeLayout noBandItemDown = (RelativeLayout) activity.mGallery
							.getSelectedView().findViewById(
									R.id.day_personal_nobanding_layout);
					LinearLayout rankItemDown = (LinearLayout) activity.mGallery
							.getSelectedView().findViewById(
									R.id.day_personal_rank_layout);
					Animation anim_flag_out = AnimationUtils
							.loadAnimation(activity, R.anim.flag_alpha_out);

					anim_flag_out.setFillAfter(true);
					// The gallery slides down by a tenth of the screen in 500 ms, and setFillAfter
					// keeps it lowered. The rank area (bound) or no-binding area (not bound) fades
					// out and is hidden when the slide ends.
					TranslateAnimation anim_start_syn = new TranslateAnimation(
							0, 0, 0, activity.mHeight / 10.0f);
					anim_start_syn.setDuration(500);
					anim_start_syn.setFillAfter(true);
					anim_start_syn.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							activity.today_sync_notice.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (activity.mUserDeviceRelationModel != null) {
								rankItemDown.setVisibility(View.GONE);
							} else {
								noBandItemDown.setVisibility(View.GONE);
							}

						}
					});
					activity.mGallery.startAnimation(anim_start_syn);
					if (activity.mUserDeviceRelationModel != null) {
						rankItemDown.startAnimation(anim_flag_out);
					} else {
						noBandItemDown.startAnimation(anim_flag_out);
					}
					break;
				case MSG_SYNC_POP_UP:
					final RelativeLayout noBandItemUp = (RelativeLayout) activity.mGallery
							.getSelectedView().findViewById(
									R.id.day_personal_nobanding_layout);
					// Reverses POP_DOWN: the gallery slides back up, and the notice is hidden when
					// the slide ends.
					TranslateAnimation anim_end_syn = new TranslateAnimation(0,
							0, activity.mHeight / 10.0f, 0);
					Animation anim_flag_in = AnimationUtils.loadAnimation(
							activity, R.anim.flag_alpha_in);
					anim_flag_in.setFillAfter(true);
					// The fade-in starts 450 ms into the 500 ms slide-back, so the area reappears
					// as the gallery settles. It is made visible only for a user with neither a
					// relation nor a watch.
					anim_flag_in.setStartOffset(450);
					anim_end_syn.setDuration(500);
					anim_end_syn.setFillAfter(true);

					anim_end_syn.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							activity.today_sync_notice.setVisibility(View.GONE);
							if (activity.mUserDeviceRelationModel == null&&!activity.isWatchDev) {
								noBandItemUp.setVisibility(View.VISIBLE);
							}
						}

					});
					activity.mGallery.startAnimation(anim_end_syn);
					if (activity.mUserDeviceRelationModel == null) {
						noBandItemUp.startAnimation(anim_flag_in);
					}
					// Sends message 8 to the main screen, as the other sync-ending paths do.
					Handler_Manager.getInstance().sentMessage(
							8, null, "main");
					break;
				case MSG_SYNC_PEDOMETER_NOT_FOUND:
					ToastUtils.showShort(
							activity,
							activity.mResources
									.getString(R.string.sync_need_press_pedometer));
					Handler_Manager.getInstance().sentMessage(
							8, null, "main");
					break;
				case MSG_SYNC_CONNECT_PEDOMETER_FAIL:
					ToastUtils
							.showShort(
									activity,
									activity.mResources
											.getString(R.string.connect_pedometer_fail));
					Handler_Manager.getInstance().sentMessage(
							8, null, "main");
					break;
				case MSG_SYNC_NEED_NETWORK:
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.seem_no_network));
					Handler_Manager.getInstance().sentMessage(
							8, null, "main");
					break;
				// These two cases only show a toast. SyncTask sends message 8 itself for the
				// no-device case.
				case MSG_SYNC_WITH_NO_DEVICE:
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.pair_no_device));
					break;
				case MSG_SYNC_FAIL:
					ToastUtils.showShort(activity.mContext, "离线同步失败,请重试……");
					break;
				case 10:
					// Moves to the second-to-last card without animation, then sends a right-key
					// event to the gallery.
					activity.mGallery.setSelection(activity.mListDates.size() - 2,
							false);
					activity.mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
							null);
					break;
				case 34:
					// Messages 34, 35 and 36 repeat onClick's three share actions. The two
					// server-backed shares return early with a toast when there is no network.
					if (!HttpUtils.isNetworkAvailable(activity)) {
						ToastUtils.showShortOnUiThread(activity,
								"请连接网络……");
						return;
					}
					activity.isNeedFresh = true;
					if (!ShareUtils.isWXAppInstalled(activity)) {
						ToastUtils.showShort(activity, "您需要先安装微信才能分享给好友");
					} else {
						activity.mShareDialog.dismiss();
						activity.mDealDialog.show();
						if (HttpUtils.isNetworkAvailable(activity)) {
							new Thread(new Runnable() {
								public void run() {
									try {
										ShareInfo shareInfo = activity.mShareBiz
												.shareDayDS(activity.mCurrentDate);
										if (shareInfo != null) {
											ShareUtils.shareToWeiXinSession(
													activity, shareInfo);
										}
									} catch (NetworkException e) {
										LogUtils.e(activity, e.getMessage(), e);
										activity.mDayHandler
												.obtainMessage(
														1001)
												.sendToTarget();
									} catch (NetworkTimeoutException e) {
										LogUtils.e(activity, e.getMessage(), e);
										activity.mDayHandler
												.obtainMessage(
														1002)
												.sendToTarget();
									} catch (ServerNotResponseException e) {
										LogUtils.e(activity, e.getMessage(), e);
										activity.mDayHandler
												.obtainMessage(
														1003)
												.sendToTarget();
									} catch (BusinessException e) {
										LogUtils.e(activity, e.getMessage(), e);
										activity.mDayHandler
												.obtainMessage(
														1004)
												.sendToTarget();
									} catch (ReLoginException e) {
										LogUtils.e(activity, e.getMessage(), e);
										String strMsg = null;
										if (e.getType() == 1) {
											strMsg = activity.mResources
													.getString(R.string.recover_token_not_found_user_id);
										} else if (e.getType() == 2) {
											strMsg = activity.mResources
													.getString(R.string.recover_token_password_error);
										}
										activity.mDayHandler
												.obtainMessage(
														1000,
														strMsg).sendToTarget();
									} finally {
										activity.mDealDialog.dismiss();
									}

								}
							}).start();
						} else {
							Toast.makeText(activity, "好像没有网络...",
									Toast.LENGTH_LONG).show();
						}

					}
					break;
				case 35:
					if (!HttpUtils.isNetworkAvailable(activity)) {
						ToastUtils.showShortOnUiThread(activity,
								"请连接网络……");
						return;
					}
					activity.isNeedFresh = true;
					if (!ShareUtils.isWXAppInstalled(activity)) {
						ToastUtils.showShort(activity, "您需要先安装微信才能分享给好友");
					} else {
						if (!ShareUtils.isWXAppSupportTimeline(activity)) {
							ToastUtils.showShort(activity,
									"您当前的微信版本暂不支持朋友圈分享功能");
						} else {
							activity.mDealDialog.show();
							activity.mShareDialog.dismiss();
							if (HttpUtils.isNetworkAvailable(activity)) {
								new Thread(new Runnable() {
									public void run() {
										try {
											ShareInfo shareInfo = activity.mShareBiz
													.shareDayDS(activity.mCurrentDate);
											if (shareInfo != null) {
												Bitmap bmpImage = activity.mImageBiz
														.get(shareInfo
																.getImageUrl());
												shareInfo.setImage(bmpImage);
												ShareUtils
														.shareToWeiXinTimeline(
																activity,
																shareInfo);
											}
										} catch (NetworkException e) {
											LogUtils.e(activity,
													e.getMessage(), e);
											activity.mDayHandler
													.obtainMessage(
															1001)
													.sendToTarget();
										} catch (NetworkTimeoutException e) {
											LogUtils.e(activity,
													e.getMessage(), e);
											activity.mDayHandler
													.obtainMessage(
															1002)
													.sendToTarget();
										} catch (ServerNotResponseException e) {
											LogUtils.e(activity,
													e.getMessage(), e);
											activity.mDayHandler
													.obtainMessage(
															1003)
													.sendToTarget();
										} catch (BusinessException e) {
											LogUtils.e(activity,
													e.getMessage(), e);
											activity.mDayHandler
													.obtainMessage(
															1004)
													.sendToTarget();
										} catch (ReLoginException e) {
											LogUtils.e(activity,
													e.getMessage(), e);
											String strMsg = null;
											if (e.getType() == 1) {
												strMsg = activity.mResources
														.getString(R.string.recover_token_not_found_user_id);
											} else if (e.getType() == 2) {
												strMsg = activity.mResources
														.getString(R.string.recover_token_password_error);
											}
											activity.mDayHandler
													.obtainMessage(
															1000,
															strMsg)
													.sendToTarget();
										} finally {
											activity.mDealDialog.dismiss();
										}

									}
								}).start();
							} else {
								Toast.makeText(activity, "好像没有网络...",
										Toast.LENGTH_LONG).show();
							}

						}
					}
					break;
				case 36:
					activity.isNeedFresh = true;
					activity.mShareDialog.dismiss();
					Intent intent1 = new Intent(activity,
							EntryCameraActivity.class);
					DaySportDataModel dModel = activity.mMapDaySportDataModels
							.get(activity.mCurrentDate);
					int steps = 0; //步数
					int floors = 0;//楼层
					String mdate = activity.mCurrentDate.substring(0, 10);//日期
					if (dModel != null) {
						steps = activity.mMapDaySportDataModels.get(
								activity.mCurrentDate).getSteps();
						floors = activity.mMapDaySportDataModels.get(
								activity.mCurrentDate).getFloor();
					}
					intent1.putExtra("step", steps);
					intent1.putExtra("floor", floors);
					intent1.putExtra("date", mdate);
					activity.startActivity(intent1);
					break;
				case 1000:
					// Reopens the entry screen with isClearLoginCache set, and shows msg.obj, the
					// string picked from the ReLoginException type.
					Intent intent2 = new Intent(activity, EntryActivity.class);
					intent2.putExtra("isClearLoginCache", true);
					activity.startActivity(intent2);
					ToastUtils.showShort(activity, msg.obj.toString());
					break;
				// Messages 1001 to 1004 map network, timeout, no-response and business exceptions
				// to their toast strings.
				case 1001:
					ToastUtils.showShort(activity, activity.mResources
							.getString(R.string.network_instability));
					break;
				case 1002:
					ToastUtils.showShort(activity, activity.mResources
							.getString(R.string.network_timeout));
					break;
				case 1003:
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_not_response));
					break;
				case 1004:
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_error));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * One card per entry in mListDates. getItem returns null, so every lookup goes through
	 * mListDates by position.
	 */
	class GalleryAdapter extends BaseAdapter {
		private Context mContext;
		private long mEarliestRecordTimeMillis;

		/**
		 * The earliest record time is parsed once, when the adapter is created. If parsing fails
		 * it stays 0, which no card time equals.
		 */
		public GalleryAdapter(Context context) {
			mContext = context;
			try {
				mEarliestRecordTimeMillis = TimeUtils.parseMillis(
						mEarliestRecordTime, "yyyy-MM-dd HH:mm:ss");
				mEarliestRecordTimeMillis = TimeUtils
						.remainMillis(mEarliestRecordTimeMillis);
			} catch (ParseException e) {
				LogUtils.e(mContext, "时间转换异常", e);
			}
		}

		public int getCount() {
			return mListDates.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// These two inner layouts are inflated on every call, but they are attached only when
			// a new card is built. On reuse, the holder keeps the ones attached the first time.
			final View calori_cost = mInflater.inflate(
					R.layout.day_item_calori_cost_, null);
			final View day_sport_data = mInflater.inflate(
					R.layout.day_sport_data_, null);
			DaySportDataHoler holder;
			// A new card is inflated and its views are stored in a holder in the view's tag. A
			// recycled card gets its holder back from the tag.
			if (convertView == null) {
				holder = new DaySportDataHoler();
				convertView = mInflater.inflate(R.layout.day_today_, null);
				holder.mDay_Top_Area = (RelativeLayout) convertView
						.findViewById(R.id.mDay_Top_Area);
				holder.mDay_Body_Area = (RelativeLayout) convertView
						.findViewById(R.id.mDay_Body_Area);
				holder.mDay_Feet_Area = (LinearLayout) convertView
						.findViewById(R.id.mDay_Feet_Area);
				holder.day_personal_nobanding_layout = (RelativeLayout) convertView
						.findViewById(R.id.day_personal_nobanding_layout);
				holder.power_notice_layout = (RelativeLayout) convertView
						.findViewById(R.id.device_battery_notice_layout);
				holder.power_value = holder.power_notice_layout
						.findViewById(R.id.device_battery_value);
				holder.power_icon = (ImageView) holder.power_notice_layout
						.findViewById(R.id.device_battery_icon);
				holder.power_notice_layout
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Tapping the battery area opens the battery dialog, whose text is
								// set when today's card is bound.
								mPowerDialog.show();
							}
						});
				holder.mDay_Body_Area.addView(day_sport_data);
				holder.mDay_Feet_Area.addView(calori_cost);
				holder.day_personal_ranking = (TextView) convertView
						.findViewById(R.id.day_personal_ranking);
				holder.day_name = (TextView) convertView
						.findViewById(R.id.day_name);
				holder.day_date = (TextView) convertView
						.findViewById(R.id.day_date);
				holder.day_date_updatetime = (TextView) convertView
						.findViewById(R.id.day_date_updatetime);
				holder.to_after = (ImageView) convertView
						.findViewById(R.id.to_after);
				holder.to_before = (ImageView) convertView
						.findViewById(R.id.to_before);
				// v2 intail
				holder.v2_Layout = (RelativeLayout) convertView
						.findViewById(R.id.V2_layout);
				holder.mDay_step = (LinearLayout) convertView
						.findViewById(R.id.mDay_step);
				holder.mDay_Floor = (LinearLayout) convertView
						.findViewById(R.id.mDay_Floor);
				holder.mDay_distance = (LinearLayout) convertView
						.findViewById(R.id.mDay_distance);
				holder.mDay_Step_Data_v2 = (TextView) convertView
						.findViewById(R.id.mDay_Step_Data_v2);
				holder.mDay_Floor_Data_v2 = (TextView) convertView
						.findViewById(R.id.mDay_Floor_Data_v2);
				holder.mDay_distance_Data_v2 = (TextView) convertView
						.findViewById(R.id.mDay_distance_Data_v2);
				// v3 intail
				holder.V3_layout = (RelativeLayout) convertView
						.findViewById(R.id.V3_layout);
				holder.mCycleView = (MyCycleView) convertView
						.findViewById(R.id.V3_Arm_Progress);
				holder.mDay_v3_step = (LinearLayout) convertView
						.findViewById(R.id.v3_step_area);
				holder.mDay_v3_distance = (LinearLayout) convertView
						.findViewById(R.id.v3_distance_area);
				holder.mDay_Step_Data_v3 = (TextView) convertView
						.findViewById(R.id.mDay_Step_Data_v3);
				holder.mDay_distance_Data_v3 = (TextView) convertView
						.findViewById(R.id.mDay_distance_Data_v3);
				holder.mDay_arm_v3 = (TextView) convertView
						.findViewById(R.id.mDay_step_arm_v3);
				holder.mDay_last_run_time_v3 = (TextView) convertView
						.findViewById(R.id.mDay_last_run_time_v3);
				holder.mDay_last_run__ok_v3 = (TextView) convertView
						.findViewById(R.id.mDay_last_run__ok_v3);
				holder.mDay_Calori_Cost_Des = (TextView) convertView
						.findViewById(R.id.mDay_Calori_Cost_Des);
				holder.Calori_Cost_icon = (LinearLayout) convertView
						.findViewById(R.id.Calori_Cost_icon);
				holder.Calori_Cost_icon_next = (ImageView) convertView
						.findViewById(R.id.Calori_Cost_icon_next);
				holder.Calori_Cost_none = (TextView) convertView
						.findViewById(R.id.Calori_Cost_none);
				holder.gray_cost = (ImageView) convertView
						.findViewById(R.id.gray_cost);
				holder.mDay_sleep_area = (RelativeLayout) calori_cost
						.findViewById(R.id.mDay_sleep_area);
				holder.mDay_calori_cost_area = (RelativeLayout) calori_cost
						.findViewById(R.id.mDay_calori_cost_area);
				holder.mCircleProgress = (CircleProgress) convertView
						.findViewById(R.id.mDay_sleep_item_cycle);
				convertView.setTag(holder);
			} else {
				holder = (DaySportDataHoler) convertView.getTag();
			}
			holder.mDay_Step_Data_v3.setTypeface(mTypeface);
			holder.mDay_arm_v3.setTypeface(mTypeface);
			holder.mDay_last_run_time_v3.setTypeface(mTypeface);
			holder.mDay_Step_Data_v2.setTypeface(mTypeface);
			holder.mDay_Floor_Data_v2.setTypeface(mTypeface);
			holder.mDay_Calori_Cost_Des.setTypeface(mTypeface);
			holder.day_personal_ranking.setTypeface(mTypeface);
			holder.day_name.setTypeface(mTypeface);
			holder.day_date.setTypeface(mTypeface);
			holder.mDay_distance_Data_v2.setTypeface(mTypeface);

			// The ring is reset to green on each bind, because a recycled card may still hold the
			// orange ring from a finished goal.
			holder.mCycleView.setDrawable(getResources().getDrawable(R.drawable.ring_green));
			// Watch users always get the v2 body at 212 dp, without sleep, battery or next icon.
			// Otherwise sub types 1 and 2 use v2 at 212 dp, and 5 uses the v3 ring at 300 dp.
			if(isWatchDev){
				holder.V3_layout.setVisibility(View.INVISIBLE);
				holder.v2_Layout.setVisibility(View.VISIBLE);
				holder.mDay_sleep_area.setVisibility(View.GONE);
				holder.power_notice_layout.setVisibility(View.GONE);
				holder.Calori_Cost_icon_next.setVisibility(View.GONE);
				holder.mDay_Body_Area.getLayoutParams().height = ImageUtils.dip2px(mContext, 212);
			}
			else if ((mIDOVersion == 2)||(mIDOVersion == 1)) {
				holder.V3_layout.setVisibility(View.INVISIBLE);
				holder.v2_Layout.setVisibility(View.VISIBLE);
				holder.mDay_sleep_area.setVisibility(View.GONE);
				holder.mDay_Body_Area.getLayoutParams().height = ImageUtils
						.dip2px(mContext, 212);
			} else if (mIDOVersion == 5) {
				holder.V3_layout.setVisibility(View.VISIBLE);
				holder.mDay_sleep_area.setVisibility(View.GONE);
				holder.v2_Layout.setVisibility(View.INVISIBLE);
				holder.mDay_Body_Area.getLayoutParams().height = ImageUtils
						.dip2px(mContext, 300);
			}
			try {
				holder.day_personal_ranking.setText(String.valueOf(mRanking));

				final String strSelectedDayTime = mListDates.get(position);
				final DaySportDataModel daySportModel = mMapDaySportDataModels.get(strSelectedDayTime);
				// The calorie area opens its detail view through message 25, with the user id and
				// day, and only for non-watch users. The sleep area sends message 28 with the day.
				// Both set isNeedFresh so returning skips a reload.
				if(!isWatchDev){
					holder.mDay_calori_cost_area
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("UserId", mUserId);
							bundle.putString("DayDate", strSelectedDayTime);
							isNeedFresh = true;
							Handler_Manager.getInstance().sentMessage(
									25, bundle,
									"main");
						}
					});
				}
				
				holder.mDay_sleep_area.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("DayDate", strSelectedDayTime);
						isNeedFresh = true;
						Handler_Manager.getInstance().sentMessage(
								28, bundle, "main");
					}
				});

				holder.to_after.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The arrows move the gallery one card by sending right and left key
						// events to it.
						mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);

					}
				});
				holder.to_before.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);

					}
				});
				// 点击切换图标的监听事件
				final DaySportDataHoler holer = holder;

				// The three shared Animation objects get new listeners on every tap, replacing
				// those from the last tap. When the step view is shown, the chain is: step scales
				// up, distance replaces it and scales back, distance fades out while step fades
				// in, and step is restored. When step is hidden, distance scales up and step
				// returns.
				holder.mDay_v3_step.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (holer.mDay_v3_step.isShown()) {
							scal_b_Anim
									.setAnimationListener(new Animation.AnimationListener() {

										public void onAnimationStart(
												Animation animation) {
										}

										public void onAnimationRepeat(
												Animation animation) {
										}

										public void onAnimationEnd(
												Animation animation) {
											holer.mDay_v3_distance.setVisibility(View.VISIBLE);
											holer.mDay_v3_step.setVisibility(View.GONE);
											holer.mDay_v3_distance.startAnimation(scal_s_Anim);
										}
									});
							alpah_Enter_Amin
									.setAnimationListener(new Animation.AnimationListener() {

										public void onAnimationStart(Animation animation) {}

										public void onAnimationRepeat(Animation animation) {}

										public void onAnimationEnd(Animation animation) {
											holer.mDay_v3_distance.setVisibility(View.GONE);
										    holer.mDay_v3_step.setVisibility(View.VISIBLE);
										}
									});
							scal_s_Anim
									.setAnimationListener(new Animation.AnimationListener() {

										public void onAnimationStart(Animation animation) {}

										public void onAnimationRepeat(Animation animation) {}

										public void onAnimationEnd(Animation animation) {
											holer.mDay_v3_distance.startAnimation(alpah_Out_Amin);
							                holer.mDay_v3_step.startAnimation(alpah_Enter_Amin);
										}
									});
							holer.mDay_v3_step.startAnimation(scal_b_Anim);

						} else {
							scal_b_Anim
									.setAnimationListener(new Animation.AnimationListener() {

										public void onAnimationStart(
												Animation animation) {
										}

										public void onAnimationRepeat(
												Animation animation) {
										}

										public void onAnimationEnd(
												Animation animation) {
											holer.mDay_v3_distance.setVisibility(View.GONE);
											holer.mDay_v3_step.setVisibility(View.VISIBLE);
										    holer.mDay_v3_step.startAnimation(scal_s_Anim);  
										}
									});
							scal_s_Anim
							.setAnimationListener(new Animation.AnimationListener() {

								public void onAnimationStart(Animation arg0) {
								}

								public void onAnimationRepeat(Animation arg0) {
								}

								public void onAnimationEnd(Animation arg0) {
									holer.mDay_v3_distance.setVisibility(View.GONE);
									holer.mDay_v3_step.setVisibility(View.VISIBLE);					
								}
									});
							holer.mDay_v3_distance.startAnimation(scal_b_Anim);
						}

					}
				});
				// Same show-and-return chain as the v3 toggle above, applied to the v2 step and
				// distance views.
				holder.mDay_step.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (holer.mDay_step.isShown()) {
							scal_b_Anim
									.setAnimationListener(new Animation.AnimationListener() {

										public void onAnimationStart(
												Animation animation) {
										}

										public void onAnimationRepeat(
												Animation animation) {
										}

										public void onAnimationEnd(
												Animation animation) {
											holer.mDay_distance.setVisibility(View.VISIBLE);
											holer.mDay_step.setVisibility(View.GONE);
											holer.mDay_distance.startAnimation(scal_s_Anim);
										}
									});
							alpah_Enter_Amin
									.setAnimationListener(new Animation.AnimationListener() {

										public void onAnimationStart(Animation animation) {}

										public void onAnimationRepeat(Animation animation) {}

										public void onAnimationEnd(Animation animation) {
											holer.mDay_distance.setVisibility(View.GONE);
										    holer.mDay_step.setVisibility(View.VISIBLE);
										}
									});
							scal_s_Anim
									.setAnimationListener(new Animation.AnimationListener() {

										public void onAnimationStart(Animation animation) {}

										public void onAnimationRepeat(Animation animation) {}

										public void onAnimationEnd(Animation animation) {
											holer.mDay_distance.startAnimation(alpah_Out_Amin);
							                holer.mDay_step.startAnimation(alpah_Enter_Amin);
										}
									});
							holer.mDay_step.startAnimation(scal_b_Anim);

						} else {
							scal_b_Anim
									.setAnimationListener(new Animation.AnimationListener() {

										public void onAnimationStart(
												Animation animation) {
										}

										public void onAnimationRepeat(
												Animation animation) {
										}

										public void onAnimationEnd(
												Animation animation) {
											holer.mDay_distance.setVisibility(View.GONE);
											holer.mDay_step.setVisibility(View.VISIBLE);
										    holer.mDay_step.startAnimation(scal_s_Anim);  
										}
									});
							scal_s_Anim
							.setAnimationListener(new Animation.AnimationListener() {

								public void onAnimationStart(Animation arg0) {
								}

								public void onAnimationRepeat(Animation arg0) {
								}

								public void onAnimationEnd(Animation arg0) {
									holer.mDay_distance.setVisibility(View.GONE);
									holer.mDay_step.setVisibility(View.VISIBLE);					
								}
									});
							holer.mDay_distance.startAnimation(scal_b_Anim);
						}

					}
				});
				// 将数据填充到条目——----------------------------------------
				if (daySportModel != null) {
					// 运动步数
					holder.mDay_Step_Data_v2.setText(String
							.valueOf(daySportModel.getSteps()));
					holder.mDay_Step_Data_v3.setText(String
							.valueOf(daySportModel.getSteps()));
					/**
					 * 根据设置的——步数目标的来源 步数目标
					 */
					int goalSteps = 10000; // 步数目标
					int stepGoalPercent = 0;// 目标完成百分比
					float stepGoalCirclePercent = 0; // 传递给绘制表盘的百分比
					if (daySportModel.getStepsGoal() == 0) {
						goalSteps = mSportDataBiz.queryNearStepGoalData(
								mUserId, strSelectedDayTime);
					} else if (daySportModel.getStepsGoal()>=2000&&daySportModel.getStepsGoal()<=20000){
						goalSteps = daySportModel.getStepsGoal();
						
					}

					// 运动距离
					if (daySportModel.getDistance() != 0)

					{
						holder.mDay_distance_Data_v2.setText(NumUtils
								.divideThousand(daySportModel.getDistance(), 1));

						holder.mDay_distance_Data_v3.setText(NumUtils
								.divideThousand(daySportModel.getDistance(), 1));
					}
					// 运动楼层
					holder.mDay_Floor_Data_v2.setText(String
							.valueOf(daySportModel.getFloor()));

					// NumUtils derives the percent from steps and goal, then the ring fraction
					// from that percent. At 100 or more the ring turns orange with praise, at 0
					// the goal is shown, and otherwise the percent is shown.
					stepGoalPercent = NumUtils.stepGoalFinishPercent(
							daySportModel.getSteps(), goalSteps);
					stepGoalCirclePercent = NumUtils
							.stepGoalCirclePercent(stepGoalPercent);

					if (stepGoalPercent >= 100) {
						BitmapDrawable pDrawable = new BitmapDrawable(
								BitmapFactory.decodeResource(mResources,
										R.drawable.ring_orange));
						holder.mCycleView.setDrawable(pDrawable);
						holder.mDay_arm_v3.setText("目标完成" + stepGoalPercent + "%");
						holder.mDay_last_run_time_v3.setText("棒极了！");
						holder.mDay_arm_v3.setVisibility(View.VISIBLE);
						holder.mDay_last_run_time_v3.setVisibility(View.VISIBLE);
						holder.mDay_last_run__ok_v3.setVisibility(View.INVISIBLE);
					} else if (stepGoalPercent == 0) {

						holder.mDay_arm_v3.setText("目标" + goalSteps + "步");
						holder.mDay_arm_v3.setVisibility(View.VISIBLE);
						holder.mDay_last_run_time_v3.setVisibility(View.INVISIBLE);
						holder.mDay_last_run__ok_v3.setVisibility(View.INVISIBLE);
					} else {
						holder.mDay_arm_v3.setText("目标完成" + stepGoalPercent + "%");
						holder.mDay_arm_v3.setVisibility(View.VISIBLE);
						holder.mDay_last_run_time_v3.setVisibility(View.INVISIBLE);
						holder.mDay_last_run__ok_v3.setVisibility(View.INVISIBLE);
						
					}
					// On the latest card, a stored goal of at least 2000 replaces goalSteps
					// without an upper bound. stepGoalPercent keeps the value computed above, and
					// this goal feeds only the goal text and runTime below.
					if (position == mListDates.size() - 1) {
						if (daySportModel.getStepsGoal()>=2000) {
							goalSteps = daySportModel.getStepsGoal();
							
						}
						if (stepGoalPercent >= 100) {
							BitmapDrawable pDrawable = new BitmapDrawable(
									BitmapFactory.decodeResource(mResources,
											R.drawable.ring_orange));
							holder.mCycleView.setDrawable(pDrawable);
							holder.mDay_arm_v3.setText("目标完成" + stepGoalPercent + "%");
							holder.mDay_last_run_time_v3.setText("棒极了！");
							holder.mDay_arm_v3.setVisibility(View.VISIBLE);
							holder.mDay_last_run_time_v3.setVisibility(View.VISIBLE);
							holder.mDay_last_run__ok_v3.setVisibility(View.INVISIBLE);
						} else if (stepGoalPercent == 0) {

							holder.mDay_arm_v3.setText("目标" + goalSteps + "步");
							holder.mDay_arm_v3.setVisibility(View.VISIBLE);
							holder.mDay_last_run_time_v3.setVisibility(View.INVISIBLE);
							holder.mDay_last_run__ok_v3.setVisibility(View.INVISIBLE);
						} else {
							// runTime is the remaining steps divided by 120, in whole minutes.
							// With goal 10000 and 4000 steps it is 50, which shows the percent.
							// 7000 steps give 25, which shows the 30-minute hint. 9000 steps give
							// 8, which shows 8 + 1 = 9 minutes.
							int runTime = (goalSteps - daySportModel
									.getSteps()) / 120;
							if (runTime > 45) {
								holder.mDay_arm_v3.setText("目标完成" + stepGoalPercent
										+ "%");
								holder.mDay_last_run_time_v3.setText("加油！");
								holder.mDay_arm_v3.setVisibility(View.VISIBLE);
								holder.mDay_last_run_time_v3.setVisibility(View.VISIBLE);
								holder.mDay_last_run__ok_v3.setVisibility(View.INVISIBLE);
							} else if (runTime > 30) {
								holder.mDay_last_run_time_v3.setText("连续运动45分钟");
								holder.mDay_arm_v3.setVisibility(View.INVISIBLE);
								holder.mDay_last_run_time_v3.setVisibility(View.VISIBLE);
								holder.mDay_last_run__ok_v3.setVisibility(View.VISIBLE);
							} else if (runTime > 15) {
								holder.mDay_last_run_time_v3.setText("连续运动30分钟");
								holder.mDay_arm_v3.setVisibility(View.INVISIBLE);
								holder.mDay_last_run_time_v3.setVisibility(View.VISIBLE);
								holder.mDay_last_run__ok_v3.setVisibility(View.VISIBLE);
							} else if (runTime >= 0) {
								holder.mDay_last_run_time_v3.setText("连续运动"
										+ (runTime + 1) + "分钟");
								holder.mDay_arm_v3.setVisibility(View.INVISIBLE);
								holder.mDay_last_run_time_v3.setVisibility(View.VISIBLE);
								holder.mDay_last_run__ok_v3.setVisibility(View.VISIBLE);

							}

						}

					}

					// The ring fraction comes from stepGoalPercent, so it ignores the goal re-read
					// for the latest card.
					holder.mCycleView.setDrawPercent(stepGoalCirclePercent);
					// ---------------------------------------绘制运动消耗----------------------------------------------

					holder.mCircleProgress.setMainProgress(25);
					holder.mCircleProgress.setSubProgress(100);
					int caloriCost = daySportModel.getCalorie();
					// Under 30 kcal only the text and the none view are shown. From 30 up,
					// setIconByCaloriCost fills the food icons and returns the equivalent amount
					// that is appended to the text.
					if (caloriCost < 30) {
						holder.mDay_Calori_Cost_Des.setText("运动消耗"
								+ caloriCost + "千卡 ");
						holder.Calori_Cost_none.setVisibility(View.VISIBLE);
					} else {
						// 显示炫酷卡路里的同时也显示相应的份数
						String res = setIconByCaloriCost(
								daySportModel.getCalorie(),
								holder.Calori_Cost_icon, holder.gray_cost);
						holder.mDay_Calori_Cost_Des.setText("运动消耗"
								+ caloriCost + "千卡 ≈ " + res);
						holder.Calori_Cost_none.setVisibility(View.GONE);
					}

					// ---------------------------------------显示运动日期----------------------------------------------
					holder.day_name.setText(TimeUtils.getComparedDateStringCN(
							strSelectedDayTime, "yyyy-MM-dd HH:mm:ss"));

					holder.day_date.setText(TimeUtils.format(strSelectedDayTime,
							"yyyy-MM-dd HH:mm:ss", "M月d日"));

				} else {
					// A day with no data shows its date, the nearest stored goal, and zero
					// calories.
					holder.day_name.setText(TimeUtils.getComparedDateStringCN(
							strSelectedDayTime, "yyyy-MM-dd HH:mm:ss"));
					holder.day_date.setText(TimeUtils.format(strSelectedDayTime,
							"yyyy-MM-dd HH:mm:ss", "M月d日"));
					int stepGoal = mSportDataBiz.queryNearStepGoalData(
							mUserId, strSelectedDayTime);
					holder.mDay_arm_v3.setText("目标" + stepGoal + "步");
					holder.mDay_arm_v3.setVisibility(View.VISIBLE);
					holder.mDay_last_run_time_v3.setVisibility(View.INVISIBLE);
					holder.mDay_last_run__ok_v3.setVisibility(View.INVISIBLE);
					holder.mDay_Calori_Cost_Des.setText("运动消耗" + 0 + "千卡 ");
					holder.Calori_Cost_none.setVisibility(View.VISIBLE);
				}

				
				long lCurSelectedMillis = TimeUtils.parseMillis(
						strSelectedDayTime, "yyyy-MM-dd HH:mm:ss");
				// Dims the left arrow on the earliest record's card, where paging to older months
				// stops.
				if (mEarliestRecordTimeMillis == lCurSelectedMillis) {
					holder.to_before.setAlpha(0.3f);
				}

				// 为最后一条
				if (position == mListDates.size() - 1) {
					/**
					 * 未绑定时，该小视图点击将会跳转到绑定计步器页面
					 */
					if (mUserDeviceRelationModel == null&&!isWatchDev)

					{
						// On the latest card, a user with no relation and no watch sees the
						// no-binding area. Tapping it on a BLE phone with network asks to occupy
						// BLE_V2_BIND_SYNC. If that is refused a toast says sync is busy,
						// otherwise message 12 goes to the main screen. Without network it shows a
						// toast, and a non-BLE phone sends message 40.
						holder.day_personal_nobanding_layout
								.setVisibility(View.VISIBLE);
						holder.day_personal_nobanding_layout
								.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										// 手机是否支持蓝牙同步
										if (BleConnector
												.isBlePhone(getApplicationContext())) {
											if (HttpUtils
													.isNetworkAvailable(mContext)) {
												BleConnector connector = BleConnector
														.getInstance(getApplicationContext());
												boolean isOccupied = connector
														.occupy(BleConnector.BLE_V2_BIND_SYNC);
												if (!isOccupied) {
													showText("正在同步数据...请稍候绑定");
												} else {
													Handler_Manager
															.getInstance()
															.sentMessage(
																	12,
																	null,
																	"main");
												}
											} else {
												showText("请确认您的网络是否打开。");
											}
										} else {
											Handler_Manager.getInstance()
													.sentMessage(
															40,
															null, "main");
										}

									}
								});

					}

					else {
						// For bound or watch users the latest card shows the last update time,
						// rendered relative to now according to the device sub type, but only when
						// a time is stored and a relation exists. The forward arrow is dimmed.
						holder.day_personal_nobanding_layout
								.setVisibility(View.GONE);
						holder.day_date_updatetime
								.setVisibility(View.VISIBLE);
						holder.to_after.setAlpha(0.3f);
						String strLastUpdateTime = AppPreferencesUtils
								.getString(mContext,
										"sport_data_last_update_time");
						if (!StringUtils.isNull(strLastUpdateTime)
								&& mUserDeviceRelationModel != null) {
							long lMillis = TimeUtils.parseMillis(
									TimeUtils.getUserZoneDateTimeString(strLastUpdateTime),
									"yyyy-MM-dd HH:mm:ss");
							holder.day_date_updatetime.setText(
									TimeUtils.getRelativeDateTimeStringCN(
											mUserDeviceRelationModel
													.getDeviceSubType(),
											lMillis));
						}
						
						// Battery info is read from the database on every bind. The battery area
						// is shown only for non-watch users, but the icon, the fill and the dialog
						// text are still set.
						mPedometerInfoModel = mPedometerInfoBiz.queryDB();
						if(mPedometerInfoModel!=null){
							mDevicePower =  mPedometerInfoModel.getPower();
							if(!isWatchDev){
								holder.power_notice_layout.setVisibility(View.VISIBLE);
							}
							
							setPowerShow(mDevicePower, holder.power_icon, holder.power_value);
							int day = NumUtils.powerConvertDay(mDevicePower);
							String msg = StringUtils.powerMsgAlert(mDevicePower, day);
							mPowerAlertMsg.setText(msg);
						}
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Full-charge icon from 21 to 100, then 11-20 and 6-10. Anything else, including values over
	 * 100 or negative, uses the lowest icon. The fill is power times the full height over 100, so
	 * 50 with a full height of 40 gives 20, which then goes through px2dip.
	 */
	public void setPowerShow(int power, ImageView power_icon,
			View power_value) {
		int power_full_height = ImageUtils.dip2px(mContext, getResources()
				.getDimension(R.dimen.power_value_height));
		int calculate_power_height = (power * power_full_height) / 100;
		if (power <= 100 && power >= 21) {
			power_icon.setImageResource(R.drawable.battery_100_bg);
			power_value.setBackgroundColor(getResources().getColor(
					R.color.light_gray));
		} else if (power <= 20 && power >= 11) {
			power_icon.setImageResource(R.drawable.battery_20_bg);
			power_value.setBackgroundColor(getResources().getColor(
					R.color.deep_orange));
		} else if (power <= 10 && power >= 6) {
			power_icon.setImageResource(R.drawable.battery_10_bg);
			power_value.setBackgroundColor(getResources().getColor(
					R.color.light_orange));
		} else {
			power_icon.setImageResource(R.drawable.battery_5_bg);
			power_value.setBackgroundColor(getResources().getColor(
					R.color.red));
		}
		power_value.getLayoutParams().height = ImageUtils.px2dip(mContext,
				calculate_power_height);
	}

	/**
	 * 管理控件
	 * 
	 */
	class DaySportDataHoler {
		/**
		 * Holder kept in each card's tag, so recycled cards skip the findViewById calls.
		 */
		TextView day_personal_ranking;
		LinearLayout day_personal_rank_layout;
		RelativeLayout mDay_Top_Area;
		RelativeLayout mDay_Body_Area;
		LinearLayout mDay_Feet_Area;
		RelativeLayout day_personal_nobanding_layout;
		/*
		 * 根据选择时间变化的数据
		 */
		TextView day_name;
		TextView day_date;// 时间的显示
		TextView day_date_updatetime;// 更新手表数据时间点的显示
		View calori_cost; // 消耗的显示
		View calori_cost_h;
		View day_sport_data; // 运动数据的显示
		LinearLayout day_sport_histogram; // 柱状图的显示
		RelativeLayout day_sport_histogram_loading;

		LinearLayout mDay_distance;

		// 添加左右切换图片
		ImageView to_after;
		ImageView to_before;

		// v2数据
		RelativeLayout v2_Layout;
		LinearLayout mDay_step;
		LinearLayout mDay_Floor;

		// 设置运动数据的计数
		TextView mDay_Step_Data_v2;
		TextView mDay_Floor_Data_v2;

		// 设置运动距离的计数
		TextView mDay_distance_Data_v2;
		// 定义V3版本的控件
		RelativeLayout V3_layout;
		MyCycleView mCycleView;
		LinearLayout mDay_v3_step;
		LinearLayout mDay_v3_distance;
		TextView mDay_Step_Data_v3;
		TextView mDay_distance_Data_v3;
		TextView mDay_arm_v3;
		TextView mDay_last_run_time_v3;
		TextView mDay_last_run__ok_v3;
		// 炫酷卡路里共用
		TextView mDay_Calori_Cost_Des;
		ImageView power_icon;
		LinearLayout Calori_Cost_icon;
		TextView Calori_Cost_none;
		ImageView gray_cost;
		ImageView Calori_Cost_icon_next;
		RelativeLayout power_notice_layout;
		View power_value;
		/*
		 * 睡眠和卡路里公用的ui部分
		 */
		RelativeLayout mDay_calori_cost_area;
		RelativeLayout mDay_sleep_area;

		CircleProgress mCircleProgress;
	}

	/**
	 * 根据消耗的卡路里设置对应食物图标，并返回描述文字
	 */
	private String setIconByCaloriCost(int caloriCost,
			LinearLayout caloriIconLayout, ImageView grayCostView) {
		// Picks a food tier by calories. Under 90 it shows one cola icon with a gray overlay
		// cropped shorter as calories rise: 7/10 of the bitmap height from 27, 3/5 from 45, 9/20
		// from 63. Larger values show round-half-up counts of cola, ice cream, chicken leg, fries
		// or burger icons. Values under 27 return an empty string.
		String result = "";
		if (caloriCost >= 27.0 && caloriCost < 45.0) {
			View v = caloriIconLayout.getChildAt(0);
			v.setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.today_calorie_coke);

			grayCostView.setVisibility(View.VISIBLE);
			Bitmap bt = BitmapFactory.decodeResource(mResources,
					R.drawable.today_calorie_coke_gray);
			int h = bt.getHeight();
			int w = bt.getWidth();
			Bitmap res = Bitmap.createBitmap(bt, 0, 0, w, (h * 7) / 10);
			grayCostView.setImageBitmap(res);
			bt.recycle();
			result = "0.3杯可乐";

		} else if (caloriCost >= 45.0 && caloriCost < 63.0) {
			View v = caloriIconLayout.getChildAt(0);
			v.setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.today_calorie_coke);

			grayCostView.setVisibility(View.VISIBLE);
			Bitmap bt = BitmapFactory.decodeResource(mResources,
					R.drawable.today_calorie_coke_gray);
			int h = bt.getHeight();
			int w = bt.getWidth();
			Bitmap res = Bitmap.createBitmap(bt, 0, 0, w, (h * 3) / 5);
			grayCostView.setImageBitmap(res);
			bt.recycle();
			result = "0.5杯可乐";

		} else if (caloriCost >= 63.0 && caloriCost < 90) {
			View v = caloriIconLayout.getChildAt(0);
			v.setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.today_calorie_coke);

			grayCostView.setVisibility(View.VISIBLE);
			Bitmap bt = BitmapFactory.decodeResource(mResources,
					R.drawable.today_calorie_coke_gray);
			int h = bt.getHeight();
			int w = bt.getWidth();
			Bitmap res = Bitmap.createBitmap(bt, 0, 0, w, (h * 9) / 20);
			grayCostView.setImageBitmap(res);
			bt.recycle();
			result = "0.7杯可乐";

		} else if (caloriCost >= 90 && caloriCost <= 270) {
			// 90 to 270 kcal shows round(c / 90) cola icons, for example 200 / 90 = 2.22, giving 2
			// icons. The icon layout must have as many children as the largest count, 3 here.
			int count = new BigDecimal((float) caloriCost / 90).setScale(0,
					BigDecimal.ROUND_HALF_UP).intValue();
			if (count != 0) {
				grayCostView.setVisibility(View.GONE);
				for (int i = 0; i < count; i++) {
					View view = caloriIconLayout.getChildAt(i);
					view.setVisibility(View.VISIBLE);
					view.setBackgroundResource(R.drawable.today_calorie_coke);
				}
				result = count + "杯可乐";
			}

		} else if (caloriCost > 270 && caloriCost <= 570) {
			// Each tier from here divides by its own serving size and rounds half up: 400 kcal /
			// 190 = 2.1, giving 2 ice creams, and 1000 / 390 = 2.56, giving 3 bags of fries.
			int count = new BigDecimal((float) caloriCost / 190).setScale(0,
					BigDecimal.ROUND_HALF_UP).intValue();
			for (int i = 0; i < count; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_icecream);
			}
			result = count + "份冰激凌";
		} else if (caloriCost > 570 && caloriCost <= 870) {
			int count = new BigDecimal((float) caloriCost / 290).setScale(0,
					BigDecimal.ROUND_HALF_UP).intValue();
			for (int i = 0; i < count; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_chicken);
			}
			result = count + "个鸡腿";
		} else if (caloriCost > 870 && caloriCost <= 1170) {
			int count = new BigDecimal((float) caloriCost / 390).setScale(0,
					BigDecimal.ROUND_HALF_UP).intValue();
			for (int i = 0; i < count; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_fries);
			}
			result = count + "袋薯条";
		} else if (caloriCost > 1170 && caloriCost <= 1470) {
			int count = new BigDecimal((float) caloriCost / 490).setScale(0,
					BigDecimal.ROUND_HALF_UP).intValue();
			for (int i = 0; i < count; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_hamberg);
			}
			result = count + "个汉堡";
		} else if (caloriCost >= 1470) {
			// From 1470 the text count keeps growing but exactly three burger icons are drawn:
			// 2000 / 490 = 4.08 gives the text "4" with three icons. 1470 itself is caught by the
			// earlier branch first.
			int count = new BigDecimal((float) caloriCost / 490).setScale(0,
					BigDecimal.ROUND_HALF_UP).intValue();
			for (int i = 0; i < 3; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_hamberg);
			}
			result = count + "个汉堡";
		}
		return result;

	}

	/**
	 * Runs on a worker thread started by handler message 3. It chooses the sync path by network,
	 * watch flag and device sub type, and reports back only through mDayHandler and
	 * Handler_Manager messages.
	 */
	class SyncTask implements Runnable {
		public void run() {
			if (HttpUtils.isNetworkAvailable(mContext)) {
				LogUtils.i(mContext, "【手动同步.在线同步】开始同步流程");
				// The relation refresh and the ranking refresh start in parallel and are never
				// joined, so the rest of this run uses the relation loaded before.
				Thread syncUserDeviceRelationTask = new Thread(
						new SyncUserDeviceRelationTask());
				syncUserDeviceRelationTask.start();

				Thread syncFriendRankingTask = new Thread(
						new SyncFriendRankingTask());
				syncFriendRankingTask.start();
				// Watch data arrives later through iObnetiaReceiver, and the server pull runs 2000
				// ms after the request.
				if (isWatchDev) {
					syncWatchData();
					mDayHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									LogUtils.i(
											mContext,
											"【手动同步.在线同步】延迟5秒拉取拉取日数据和半小时运动数据");
									getNetDayAndHalfHourDataWithoutHandler(
											mThisMonthFirstDay, mThisMonthNextDay,
											mLastWeekFirstHalfHour,
											mThisWeekNextHalfHour);
								}
							}).start();
						
						}
					}, 2000);
				} else {

					// This local value shadows the field of the same name and is taken from the
					// relation loaded in onResume.
					int iPedometerSubType = 0;
					if (null != mUserDeviceRelationModel) {
						iPedometerSubType = mUserDeviceRelationModel
								.getDeviceSubType();
					}

					// Sub type 0 here means no relation. It only reports and sends message 8; the
					// checks below match no case for 0.
					if (iPedometerSubType == 0) {
						LogUtils.i(mContext,
								"【手动同步.在线同步】用户未绑定计步器，结束");
						mDayHandler.obtainMessage(MSG_SYNC_WITH_NO_DEVICE)
								.sendToTarget();
						Handler_Manager.getInstance().sentMessage(
								8, null,
								"main");
					}

					// Sub type 1, or sub type 2 on a phone without BLE, only pulls from the
					// server. Errors show toasts through the handler, and the finally block lowers
					// the banner.
					if (iPedometerSubType == 1
							|| (iPedometerSubType == 2 && !BleConnector
									.isBlePhone(mContext))) {
						try {
							LogUtils.i(mContext,
									"【手动同步.在线同步】用户绑定的计步器或使用的手机不支持蓝牙同步");
							mDayHandler.obtainMessage(MSG_SYNC_POP_DOWN,
									mResources.getString(R.string.sync_now))
									.sendToTarget();
							getNetDayAndHalfHourDataWithHandler(
									mThisMonthFirstDay, mThisMonthNextDay,
									mLastWeekFirstHalfHour,
									mThisWeekNextHalfHour);
						} finally {
							mDayHandler.obtainMessage(MSG_SYNC_POP_UP)
									.sendToTarget();
						}
					} else if ((iPedometerSubType == 2 || iPedometerSubType == 5)
							&& BleConnector.isBlePhone(mContext)) {
						try {
							LogUtils.i(mContext,
									"【手动同步.在线同步】用户绑定的计步器和使用的手机支持蓝牙同步");

							mDayHandler
									.obtainMessage(
											MSG_SYNC_POP_DOWN,
											mResources
													.getString(R.string.please_press_pedometer))
									.sendToTarget();
							manualSyncV2();
							// The server is told about the config issue only when both packets
							// were written. The confirm call gets its own thread and retry loop.
							if (mIsCfgIssued && mIsCluesIssued) {
								new Thread(new Runnable() {
									public void run() {
										try {
											LogUtils.i(mContext,
													"【手动同步.在线同步】配置下发成功，告知服务器");
											int iBizCode = 717;
											do {
												iBizCode = mPedometerConfigBiz
														.confirmConfigIssuedDS();
											} while (717 == iBizCode);
											if (iBizCode == 0) {
												LogUtils.i(mContext,
														"【手动同步.在线同步】服务器收到下发成功通知");
											}
										} catch (NetworkException e) {
											LogUtils.e(mContext,
													e.getMessage(), e);
										} catch (NetworkTimeoutException e) {
											LogUtils.e(mContext,
													e.getMessage(), e);
										} catch (ServerNotResponseException e) {
											LogUtils.e(mContext,
													e.getMessage(), e);
										} catch (BusinessException e) {
											LogUtils.e(mContext,
													e.getMessage(), e);
										} catch (ReLoginException e) {
											LogUtils.e(mContext,
													e.getMessage(), e);
											String strMsg = null;
											if (e.getType() == 1) {
												strMsg = mResources
														.getString(R.string.recover_token_not_found_user_id);
											} else if (e.getType() == 2) {
												strMsg = mResources
														.getString(R.string.recover_token_password_error);
											}
											mDayHandler
													.obtainMessage(
															1000,
															strMsg)
													.sendToTarget();
										}
									}
								}).start();
							} else {
								LogUtils.i(mContext, "【手动同步.在线同步】无配置下发");
							}

							// The server pull starts 2000 ms after manualSyncV2 returns, on a new
							// thread, and posts MSG_SYNC_UPDATE_UI when done.
							mDayHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											LogUtils.i(
													mContext,
													"【手动同步.在线同步】延迟5秒拉取拉取日数据和半小时运动数据");
											getNetDayAndHalfHourDataWithoutHandler(
													mThisMonthFirstDay, mThisMonthNextDay,
													mLastWeekFirstHalfHour,
													mThisWeekNextHalfHour);
										}
									}).start();
									
								}
							}, 2000);

						} finally {
							// Lowers the banner as soon as manualSyncV2 returns, before the
							// delayed pull has run.
							mDayHandler.obtainMessage(MSG_SYNC_POP_UP)
									.sendToTarget();
						}
					}
					LogUtils.i(mContext, "【手动同步.在线同步】在线同步流程结束");
				}
			} else {

				// Offline path: a watch still syncs, since saveWatchData has an offline branch.
				// Pull-only devices get the need-network toast, and BLE devices sync through
				// manualSyncV2's local parse branch.
				int iPedometerSubType = 0;
				if (null != mUserDeviceRelationModel) {
					iPedometerSubType = mUserDeviceRelationModel
							.getDeviceSubType();
				}
				if (isWatchDev) {
					syncWatchData();
				} else {
					if (iPedometerSubType == 0) {
						mDayHandler.obtainMessage(MSG_SYNC_WITH_NO_DEVICE)
								.sendToTarget();
						Handler_Manager.getInstance().sentMessage(
								8, null,
								"main");
						LogUtils.i(mContext,
								"【手动同步.离线同步】用户未绑定计步器，结束");
					}

					if (iPedometerSubType == 1
							|| (iPedometerSubType == 2 && !BleConnector
									.isBlePhone(mContext))) {
						mDayHandler
								.obtainMessage(MSG_SYNC_NEED_NETWORK)
								.sendToTarget();
					} else if ((iPedometerSubType == 2 || iPedometerSubType == 5)
							&& BleConnector.isBlePhone(mContext)) {
						try {
							LogUtils.i(mContext,
									"【手动同步.离线同步】用户绑定的计步器和使用的手机支持蓝牙同步");
							mDayHandler.obtainMessage(MSG_SYNC_POP_DOWN,
									mResources.getString(R.string.please_press_pedometer))
									.sendToTarget();
							manualSyncV2();
						} finally {
							mDayHandler.obtainMessage(MSG_SYNC_POP_UP)
									.sendToTarget();
						}
					}
					LogUtils.i(mContext,
							"【手动同步.离线同步】离线同步流程结束");
				}
			}
		}
	}

	/**
	 * 同步用户与设备的绑定关系
	 * 
	 */
	class SyncUserDeviceRelationTask implements Runnable {
		/**
		 * Refreshes the user's device relations from the server with the usual 717 retry loop.
		 * Only ReLoginException is reported, through message 1000; other errors are just logged.
		 */
		@Override
		public void run() {
			try {
				int iBizCode = 717;
				do {
					iBizCode = mUserDeviceRelationBiz.queryAllRelationDS();
				} while (717 == iBizCode);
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
				String strMsg = null;
				if (e.getType() == 1) {
					strMsg = mResources
							.getString(R.string.recover_token_not_found_user_id);
				} else if (e.getType() == 2) {
					strMsg = mResources
							.getString(R.string.recover_token_password_error);
				}
				mDayHandler.obtainMessage(
						1000, strMsg)
						.sendToTarget();
			}
		}
	}

	/**
	 * 获取好友排行榜
	 * 
	 */
	class SyncFriendRankingTask implements Runnable {
		/**
		 * Refreshes the friend ranking from the server with the same retry and error rules as the
		 * relation task.
		 */
		@Override
		public void run() {
			try {
				int iBizCode = 717;
				do {
					iBizCode = mFriendRankingBiz.queryDS(1,
							1000);
				} while (717 == iBizCode);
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
				String strMsg = null;
				if (e.getType() == 1) {
					strMsg = mResources
							.getString(R.string.recover_token_not_found_user_id);
				} else if (e.getType() == 2) {
					strMsg = mResources
							.getString(R.string.recover_token_password_error);
				}
				mDayHandler.obtainMessage(
						1000, strMsg)
						.sendToTarget();
			}
		}
	}

	/**
	 * Replaces mMapDaySportDataModels with the stored days between the two bounds, passing the
	 * current map to queryDayDB. On BusinessException the old map is kept, and callers still
	 * rebuild mListDates afterwards.
	 */
	private void getLocalDayData(String strFrom, String strTo) {
		try {
			mMapDaySportDataModels = mSportDataBiz.queryDayDB(
					AppPreferencesUtils.getLastLoginUserId(mContext), strFrom,
					strTo, mMapDaySportDataModels);
		} catch (BusinessException e) {
			LogUtils.e(mContext, e.getMessage(), e);
		}
	}

	/**
	 * Pulls day data for the day range in the background. Errors are only logged, except
	 * ReLoginException, which posts 1000. The finally block always posts MSG_SYNC_UPDATE_UI, so
	 * the cards reload from local storage even after a failure.
	 */
	private void getNetDayAndHalfHourDataWithoutHandler(String strDayFrom,
			String strDayTo, String strHalfHourFrom, String strHalfHourTo) {
		try {
			if (!StringUtils.isNull(strDayFrom)
					&& !StringUtils.isNull(strDayTo)) {
				int iBizCode = 717;
				do {
					iBizCode = mSportDataBiz.queryDayDS(
							AppPreferencesUtils.getLastLoginUserId(mContext),
							strDayFrom, strDayTo);
				} while (717 == iBizCode);
				if (iBizCode == 0) {
					LogUtils.i(mContext, "【手动同步.在线同步】拉取日运动数据");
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
			String strMsg = null;
			if (e.getType() == 1) {
				strMsg = mResources
						.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2) {
				strMsg = mResources
						.getString(R.string.recover_token_password_error);
			}
			mDayHandler.obtainMessage(
					1000, strMsg).sendToTarget();


		} finally {
			LogUtils.i(mContext, "【手动同步.在线同步】使用网络数据更新界面");
			mDayHandler.obtainMessage(MSG_SYNC_UPDATE_UI)
					.sendToTarget();
		}

	}

	/**
	 * Same pull as the method above, but every error also posts its toast message, 1001 to 1004 or
	 * 1000. It is used when the user waits on a pull-only sync.
	 */
	private void getNetDayAndHalfHourDataWithHandler(String strDayFrom,
			String strDayTo, String strHalfHourFrom, String strHalfHourTo) {
		try {
			if (!StringUtils.isNull(strDayFrom)
					&& !StringUtils.isNull(strDayTo)) {
				int iBizCode = 717;
				do {
					iBizCode = mSportDataBiz.queryDayDS(
							AppPreferencesUtils.getLastLoginUserId(mContext),
							strDayFrom, strDayTo);
				} while (717 == iBizCode);
				if (iBizCode == 0) {
					LogUtils.i(mContext, "【手动同步.在线同步】拉取日运动数据");
				}

			}
		} catch (NetworkException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			mDayHandler
					.obtainMessage(1001)
					.sendToTarget();
		} catch (NetworkTimeoutException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			mDayHandler
					.obtainMessage(
							1002)
					.sendToTarget();
		} catch (ServerNotResponseException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			mDayHandler
					.obtainMessage(
							1003)
					.sendToTarget();
		} catch (BusinessException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			mDayHandler
					.obtainMessage(
							1004)
					.sendToTarget();
		} catch (ReLoginException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			if (e.getType() == 1) {
				strMsg = mResources
						.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2) {
				strMsg = mResources
						.getString(R.string.recover_token_password_error);
			}
			mDayHandler.obtainMessage(
					1000, strMsg).sendToTarget();


		} finally {
			LogUtils.i(mContext, "【手动同步.在线同步】使用网络数据更新界面");
			mDayHandler.obtainMessage(MSG_SYNC_UPDATE_UI)
					.sendToTarget();
		}

	}

	/**
	 * 手动同步：通过蓝牙读取计步器数据，联网时上传并下发配置，离线时存入本地
	 * 
	 */
	public void manualSyncV2() {
		// Returns without doing anything when there is no relation, because then no advertisement
		// name can be built.
		String sAdvertisementName = getUsrDeviceAdviseName();
		if (null != sAdvertisementName) {
			// 获取蓝牙实例
			BleConnector connector = BleConnector.getInstance(mContext);
			// Only one BLE user at a time: if the connector is held for another purpose, the sync
			// ends without freeing it, since it was never taken.
			boolean isOccupied = connector
					.occupy(BleConnector.BLE_V2_MANUAL_SYNC);
			if (!isOccupied) {
				LogUtils.i(mContext, "【手动同步.蓝牙同步】蓝牙被占用，结束");
				setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
				return;
			}
			// Bluetooth state 2 resets the adapter before continuing, and state 1 frees the
			// connector and ends. Every early return after a successful occupy frees
			// BLE_V2_MANUAL_SYNC first.
			int state = connector.getBluetoothState();
			if (state == 2) {
				// 重置蓝牙
				connector.resetBluetooth();
				LogUtils.i(mContext, "【手动同步.蓝牙同步】重置蓝牙");
			} else if (state == 1) {
				LogUtils.i(mContext, "【手动同步.蓝牙同步】不支持蓝牙，结束");
				connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
				return;
			}

			// 初始化BLE服务
			if (!BleProtocolHelper.init_ble_service(connector)) {
				LogUtils.i(mContext, "【手动同步.蓝牙同步】初始化蓝牙失败");
				connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
				setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
				return;
			} else {
				try {
					// 开始扫描
					LogUtils.i(mContext, "【手动同步.蓝牙同步】开始扫描");
					// Scans up to 10000 ms for a device advertising the name built from the device
					// id. If none is found the user is told to press the pedometer.
					BleDevice usrDev = BleProtocolHelper.scan(connector,
							sAdvertisementName, 10000);
					// 没搜索到
					if (null == usrDev) {
						mDayHandler.obtainMessage(MSG_SYNC_PEDOMETER_NOT_FOUND)
								.sendToTarget();
						// 关闭蓝牙
						connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
						LogUtils.i(mContext, "【手动同步.蓝牙同步】未扫描到设备，关闭蓝牙");
						setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
						return;
					}

					// 连接
					LogUtils.i(mContext, "【手动同步.蓝牙同步】开始连接");
					boolean bResult = BleProtocolHelper.connect(connector,
							usrDev, 5,
							10000);
					if (!bResult) {
						mDayHandler.obtainMessage(
								MSG_SYNC_CONNECT_PEDOMETER_FAIL)
								.sendToTarget();
						connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
						LogUtils.i(mContext, "【手动同步.蓝牙同步】尝试连接设备失败，关闭蓝牙");
						setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
						return;
					}
					LogUtils.i(mContext, "【手动同步.蓝牙同步】连接成功");

					// 同步
					Ido2ProtocolData.DataSyncInfo syncInfo = BleProtocolHelper.sync(connector,
							usrDev);

					// 第1次传输
					LogUtils.i(mContext, "【手动同步.蓝牙同步】缓存计步器中的运动数据");
					// Reads the stored history packets and merges them with the sync info into one
					// byte array, which is what gets uploaded or parsed.
					ArrayList<byte[]> unLoadHistoryphdDataList = BleProtocolHelper
							.phd_start(connector, usrDev);

					byte[] unLoadphdDataList = BleProtocolHelper.merge(
							unLoadHistoryphdDataList, syncInfo);

					// 判断是否有网络
					if (HttpUtils.isNetworkAvailable(mContext)) {
						// isOK becomes true only on upload code 0, and it is passed to phd_end.
						// The config and clue packets filled by the upload are issued only when
						// isOK is true and both are non-empty.
						boolean isOK = false;// 是否上传成功
						Ido2ProtocolData.DataCfgBytes dataCfgBytes = new Ido2ProtocolData.DataCfgBytes();
						Ido2ProtocolData.DataCluesBytes dataCluesBytes = new Ido2ProtocolData.DataCluesBytes();
						Ido2ProtocolData.DataGoalBytes dataGoalBytes = new Ido2ProtocolData.DataGoalBytes();
						try {
							if (mUserDeviceRelationModel != null) {
								LogUtils.i(mContext,
										"【手动同步.蓝牙同步】上传运动数据");
								int iBizCode = 717;
								do {
									iBizCode = mSportDataBiz
											.uploadPedometerWithNeedIssuedConfigDS(
													null,
													mUserDeviceRelationModel
															.getDeviceId(),
													syncInfo.power,
													syncInfo.head.softwareVersion,
													unLoadphdDataList,
													dataCfgBytes,
													dataCluesBytes,
													dataGoalBytes);
								} while (717 == iBizCode);
								if (iBizCode == 0) {
									isOK = true;
									AppPreferencesUtils.putBoolean(mContext,
											"day_sport_data_cache_sync", true);
									AppPreferencesUtils
											.putBoolean(
													mContext,
													"firend_ranking_force_sync",
													true);
									LogUtils.i(mContext,
											"【手动同步.蓝牙同步】运动数据上传成功，修改缓存的同步标识位");
								} else if (iBizCode == 2001) {
									LogUtils.i(mContext,
											"【手动同步.蓝牙同步】服务器拒绝接受运动数据，用户未绑定该计步器");
								} else if (iBizCode == 2100) {
									StringBuffer sbBuff = new StringBuffer();
									for (byte b : unLoadphdDataList) {
										int da = b;
										if (da <= 0) {
											da += 256;
										}
										sbBuff.append(String.format("%1$02x", b));
									}
									LogUtils.e(mContext,
											"【自动同步.蓝牙同步】运动数据无法解析",
											sbBuff.toString(), null);
								}
							} else {
								LogUtils.i(mContext,
										"【手动同步.蓝牙同步】用户未绑定计步器，不上传运动数据");
							}
						} catch (NetworkException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mDayHandler.obtainMessage(
									1001)
									.sendToTarget();
						} catch (NetworkTimeoutException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mDayHandler.obtainMessage(
									1002)
									.sendToTarget();
						} catch (ServerNotResponseException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mDayHandler
									.obtainMessage(
											1003)
									.sendToTarget();
						} catch (BusinessException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mDayHandler.obtainMessage(
									1004)
									.sendToTarget();
						} catch (ReLoginException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							String strMsg = null;
							if (e.getType() == 1) {
								strMsg = mResources
										.getString(R.string.recover_token_not_found_user_id);
							} else if (e.getType() == 2) {
								strMsg = mResources
										.getString(R.string.recover_token_password_error);
							}
							mDayHandler.obtainMessage(
									1000, strMsg)
									.sendToTarget();
						}

						BleProtocolHelper.phd_end(connector, usrDev, isOK);

						if (null != dataCfgBytes.head) {
							LogUtils.i(mContext, "【手动同步.蓝牙同步】配置包体长度："
									+ ((int) dataCfgBytes.head.bodyLength));
						} else {
							LogUtils.i(mContext, "【手动同步.蓝牙同步】配置为空");
						}
						if (null != dataCluesBytes.head) {
							LogUtils.i(mContext, "【手动同步.蓝牙同步】提示语包体长度："
									+ ((int) dataCluesBytes.head.bodyLength));
						} else {
							LogUtils.i(mContext, "【手动同步.蓝牙同步】提示语为空");
						}

						if (isOK && (!dataCfgBytes.isEmpty()) && (!dataCluesBytes.isEmpty())) {
							LogUtils.i(mContext, "【手动同步.蓝牙同步】下发配置");
							mIsCfgIssued = BleProtocolHelper.cfg(connector,
									usrDev, dataCfgBytes);
							mIsCluesIssued = BleProtocolHelper.clues(connector,
									usrDev, dataCluesBytes);
						}
						// 获取设备类型
						int pedType = PedometerInfoBiz
								.getType(mUserDeviceRelationModel.getDeviceId());
						// 该类型计步器需要下发运动目标
						if (pedType == 5
								&& (!dataGoalBytes.isEmpty())) {
							boolean flag = BleProtocolHelper.goals(connector,
									usrDev, dataGoalBytes);
							Log.e("Flag", flag + " ");
						}

					} else {
						// Offline, the merged bytes are parsed locally into day, realtime and
						// half-hour data. These are stored, and personal statistics and friend
						// ranking are rebuilt for the last login user. Any exception is only
						// printed.
						DataParser dp = new DataParser();
						// 解析数据
						try {

							dp.parserData(unLoadphdDataList);
							if (dp.hasDayData() || dp.hasRealtimeData()) {
								mSportDataBiz.syncDayData(dp.getDayDataList(),
										dp.getRealtimeData());

								String mUserId = AppPreferencesUtils
										.getLastLoginUserId(mContext);
								Map<String, List<DaySportDataModel>> mMap = mUserSportDataStatisticsBiz
										.genPersonalInfoProcessData(
												dp.getDayDataList(),
												dp.getRealtimeData(), mUserId);
								mUserSportDataStatisticsBiz.syncPersonalInfo(
										mMap, mUserId);
							}

							if (dp.hasHalfHourData()) {
								mSportDataBiz.syncHalfHourData(dp
										.getHalfHourDataList());
							}
							mFriendRankingBiz.syncFreindRanking(mUserId);

						} catch (Exception e) {
							e.printStackTrace();
						}
						LogUtils.i(mContext, "【手动同步.蓝牙同步】使用缓存的运动数据更新界面");
					}
					// Reloads the cards after either branch, then closes the BLE link.
					mDayHandler.obtainMessage(
							MSG_SYNC_UPDATE_UI).sendToTarget();

					// 关闭蓝牙
					BleProtocolHelper.close(connector, usrDev);

				} catch (BleProtocolHelper.BleClosedException e) {
					LogUtils.i(mContext, "【手动同步.蓝牙同步】同步流程结束，蓝牙意外关闭");
					setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
				} catch (BleProtocolHelper.BleDisconnectedException e) {
					LogUtils.i(mContext, "【手动同步.蓝牙同步】同步流程结束，蓝牙意外断连");
					setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
				} catch (BleProtocolHelper.BleSendErrorException e) {
					LogUtils.i(mContext, "【手动同步.蓝牙同步】同步流程结束，蓝牙发送失败");
					setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
				}
				// 占用结束
				connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
				LogUtils.i(mContext, "【手动同步.蓝牙同步】同步流程结束，关闭蓝牙");
				setTagEvent("android-Data_SYNC", "bluetooth", "successful");
			}
		}
	}

	/**
	 * Builds the scan name from a fixed prefix, the first two digits of the device id, and the
	 * remaining digits as six uppercase hex digits. Id 12345678 gives "12" + "05464E", since
	 * 345678 is 0x5464E. The id needs at least three digits, and the rest must fit in an int.
	 */
	private String getUsrDeviceAdviseName() {
		String sAdvertisementName = null;
		if (null != mUserDeviceRelationModel) {
			String sUsrDeviceId = String.valueOf(mUserDeviceRelationModel
					.getDeviceId());
			sAdvertisementName = "DAMAI"
					+ sUsrDeviceId.substring(0, 2)
					+ String.format("%06x",
							Integer.parseInt(sUsrDeviceId.substring(2)))
							.toUpperCase(Locale.getDefault());
		}

		return sAdvertisementName;
	}

	public void showText(String text) {
		final String _text = text;
		// Always posts to the UI thread, so it can be called from worker threads. The toast uses
		// the application context, is long, and is centered.
		runOnUiThread(new Runnable() {
			public void run() {
				Context context = DayDataActivity.this.getApplicationContext();
				Toast toast = Toast.makeText(context, _text, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});

	}

	
}

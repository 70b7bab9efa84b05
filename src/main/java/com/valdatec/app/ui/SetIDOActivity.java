/*
 * Pairs the logged-in user with either a nearby BLE pedometer or a watch reached through
 * ObnetiaKitHandle, then uploads that device's sport data and refreshes the user's server-side
 * figures. On start a worker thread checks Bluetooth and a six-second scan follows; an optional
 * watch row is placed ahead of the scanned pedometers in devListWithWatch, which backs the list.
 * Tapping a row and confirming in the dialog starts BindConnRunnable, which connects and hands off
 * to BindSyncRunnable for the server bind, data transfer and upload. Watch data comes back
 * asynchronously to obnetiaReceiver and is packed and uploaded by saveWatchData. Background
 * threads report back by posting numbered messages to IncomingHandler, which changes the dialog
 * and list on the main thread, while info, isWatchPaired, isBusy and the two result lists are
 * shared between those threads.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtanix.ble.BleConnector;
import com.ixtanix.ble.BleDevice;
import com.ixtanix.ble.BleProtocolHelper;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData;
import com.valdatec.app.R;
import com.valdatec.app.biz.PedometerInfoBiz;
import com.valdatec.app.biz.PersonalInfoBiz;
import com.valdatec.app.biz.SportDataBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.biz.UserSportDataStatisticsBiz;
import com.valdatec.app.db.model.UserDeviceRelationModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.pedometerdata.PedometerData;
import com.valdatec.app.service.SyncData;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.support.ScanResult;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as the click listener for the five dialog buttons wired up in initView.
 */
public class SetIDOActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = "SetIDOActivity";
	
	/**
	 * Created at the end of onCreate with obnetiaReceiver as its callback and released in
	 * onDestroy; syncWatchData sends its request through it only when it is non-null.
	 */
	private ObnetiaKitHandle kitHandle;
	
	private Context mContext;
	private Resources mResources;
	/**
	 * Starts true and is cleared only when MSG_SHOW_SCANED_PEDOMETER shows scan results; while it
	 * is true, Back and the up button show a toast instead of leaving. The rescan action and the
	 * bind confirmation set it back to true.
	 */
	private boolean isBusy = true;
	/**
	 * The rescan action; it stays null until onCreateOptionsMenu runs, which is why bleScan checks
	 * for null before hiding it.
	 */
	private MenuItem mMenuItem;
	private MenuInflater mMenuInflater;
	private ResultAdapter mAdapter;
	// 添加标记
	private static final int PEDOMETER_CONNECT_FAIL_TAG = 1;
	/**
	 * These tags travel as msg.obj with MSG_BIND_PEDOMETER_FAIL; only PEDOMETER_NOT_EXIST_TAG adds
	 * the not-activated toast, and any other value just shows the failure dialog.
	 */
	private static final int PEDOMETER_NOT_EXIST_TAG = 2;
	// 提示框
	private AlertDialog menuDialog;
	/**
	 * One inflated view holds every dialog panel; callers run hideAllNoticeView first and then
	 * make visible the single panel and buttons for the new state.
	 */
	private View ido_banding_notice_;
	private String mUserId;
	// 数据库操作
	private UserDeviceRelationBiz mUserDeviceRelationBiz;
	private SportDataBiz mSportDataBiz;
	private PersonalInfoBiz mPersonalInfoBiz;
	private UserSportDataStatisticsBiz mUserSportDataStatisticsBiz;
	/**
	 * Local device relation for uid, loaded in initVariable and reloaded by
	 * SyncUserDeviceRelationTask after the server sync. The click handler compares its device id
	 * with the tapped row, and a null model counts as device id 0.
	 */
	private UserDeviceRelationModel mUserDeviceRelationModel;
	private Animation mAnimCrossfade;
	private Typeface mTypeface;
	private Handler mHandler;
	private ActionBar mActionBar;
	// 控件
	private RelativeLayout mScanningOrNodeviceRl, mScanningDeviceRl;
	private LinearLayout mScanningProLl;
	private TextView mScanNoDevice;
	private ListView set_ido_sacn_result;
	private TextView set_ido_found_count;
	private View ido_banding_notice_choicecomfirm_layout;
	private TextView ido_banding_username_confirm;
	private View ido_banding_notice_banding_layout;
	private View ido_banding_notice_bandingconfirm_layout;
	private View ido_banding_notice_issuccessconfirm_layout;
	private Button ido_banding_cancle;
	private Button ido_banding_confirm;
	private TextView ido_banding_issucessful;
	private ImageView ido_banding_notice_ido_press;
	private Button ido_banding_success_btn;
	private Button ido_banding_fail_exit_btn;
	private Button ido_banding_fail_reband_btn;
	private TextView confirm_bind_device;
	// 特殊参数值
	private static final int PID_WATCH = -1;// 手表
	/**
	 * Set by the list click handler: true for the watch row, whose pedometer id is PID_WATCH (-1),
	 * false for any pedometer row. BindConnRunnable and BindSyncRunnable branch on it, and
	 * MSG_BIND_PEDOMETER_SUCCESS stores it under dev_is_watch.
	 */
	private boolean isWatchPaired = false; 
	// 标识绑定流程中出现的网络错误
	private int UPDATA_DEVICERELATION = 99;
	private String source;
	// 个人信息
	private String uid;
	// handler传值标识
	private static final int MSG_SYNC_BASE = 200;
	/**
	 * The handler ignores MSG_OPEN_BLE and MSG_CLOSE_BLE; the literal codes 1000 to 1004 used
	 * elsewhere are separate messages for re-login and the four network error kinds.
	 */
	private static final int MSG_OPEN_BLE = 201;
	private static final int MSG_CLOSE_BLE = 202;
	private static final int MSG_PRESS_PEDOMETER = 203;
	private static final int MSG_SCAN_PEDOMETER_FAIL = 204;
	private static final int MSG_SHOW_SCANED_PEDOMETER = 205;
	private static final int MSG_BIND_PEDOMETER_FAIL = 206;
	private static final int MSG_BIND_PEDOMETER_SUCCESS = 207;
	private static final int MSG_REGAIN_BIND_PEDOMETER = 208;
	private static final int MSG_BIND_WATCH_SUCCESS = 209;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initVariable must run before initView: initView reads mResources, and the thread it
		// starts calls checkBT, which needs mHandler and connector. The kit handle is built last,
		// once the views exist.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_ido_);
		//初始化各个变量
		initVariable();
		//初始化界面
		initView();
		
		//1、创建KitHandle实例
		kitHandle = new ObnetiaKitHandle(
				this,
				SyncData.SPORTAPP_LINK_UUID, //这里填写app-link的应用uuid
				SyncData.SPORTAPP_WATCH_UUID,  //这里填写手表系统的uuid
				obnetiaReceiver  //实现数据接收器
				);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The rescan item starts hidden; the handler shows it once a scan ends, whether with
		// results or with failure, and bleScan hides it again while a scan runs.
		mMenuInflater = getMenuInflater();
		mMenuInflater.inflate(R.menu.set_ido_rescan_menu, menu);
		mMenuItem = menu.findItem(R.id.rescan_device);
		mMenuItem.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both handled cases and the default return true, so every item counts as consumed after
		// the base call.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()){
		case android.R.id.home:
			// Leaving is allowed only while no scan or bind is in progress; CLEAR_TOP brings back
			// an existing MainActivity and finishes the activities above it in the task.
			if(!isBusy){
				Intent intent = new Intent(mContext, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			}else{
				ToastUtils.showShort(this, mResources.getString(R.string.communication_with_obnetia));
			}
			break;
		case R.id.rescan_device:
			// Resets the screen to the scanning panel and reruns checkBT on the main thread; the
			// MSG_PRESS_PEDOMETER it posts then starts bleScan.
			mMenuItem.setVisible(false);
			mScanningDeviceRl.setVisibility(View.GONE);
			mScanningOrNodeviceRl.setVisibility(View.VISIBLE);
			mActionBar.setTitle("使用新的麦步设备");
			isBusy = true;
			checkBT();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event is intercepted, and it never reaches super.onKeyDown, so the
		// default finish does not happen here. When idle the user is sent to MainActivity as from
		// the up button; while busy only a toast appears.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) { // 监控/拦截/屏蔽返回键
			if(!isBusy){
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			}else{
				ToastUtils.showShort(this, mResources.getString(R.string.communication_with_obnetia));
			}
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Releases the kit handle made in onCreate; the connector is freed on a worker thread so
		// the BLE call stays off the main thread.
		super.onDestroy();
		// 页面销毁时释放KitHandle
		if (kitHandle != null) {
			kitHandle.release();
		}
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				connector.free(BleConnector.BLE_V2_BIND_SYNC);
			}
		}).start();
	}


	/**
	 * Shared BleConnector from BleConnector.getInstance, set at the end of initVariable; every BLE
	 * call in this class passes it to BleProtocolHelper.
	 */
	BleConnector connector;
	// 选中的扫描结果
	ScanResult info;
	/**
	 * Fills the non-view fields: context, resources, handler, user id, font, the four business
	 * objects and the stored device relation, then the BLE connector.
	 */
	private void initVariable() {
		mContext = this;
		mResources = getResources();
		
		// Built here, on the main thread, so the handler binds to the main looper and
		// handleMessage runs where views may be changed; the catch block below already needs it.
		mHandler = new IncomingHandler(this);
		// 个人基本信息
		mUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
		// 关闭页面
		ExitActivity.getInstance().addActivity(this, "SetIDOActivity");
		Intent intent = getIntent();
		source = intent.getStringExtra("SOURCE");
		// 字体
		String fontPath = "fonts/Roboto-Light.ttf";
		mTypeface = Typeface.createFromAsset(getAssets(), fontPath);
		mAnimCrossfade = AnimationUtils.loadAnimation(mContext, R.anim.crossfade);
		mAnimCrossfade.setFillAfter(true);
		// 数据库操作
		try{
			mUserDeviceRelationBiz = new UserDeviceRelationBiz(mContext);
			mSportDataBiz = new SportDataBiz(mContext);
			mPersonalInfoBiz = new PersonalInfoBiz(mContext);
			mUserSportDataStatisticsBiz = new UserSportDataStatisticsBiz(mContext);
			uid = AppPreferencesUtils.getLastLoginUserId(mContext);
			// Only this lookup can raise ReLoginException; if it does, mUserDeviceRelationModel
			// stays null and the click handler then treats the stored device id as 0.
			mUserDeviceRelationModel = mUserDeviceRelationBiz.queryUserPedometerRelationDB(uid);
		}catch (ReLoginException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			// Exception types 1 and 2 pick the message text; message 1000 opens EntryActivity with
			// isClearLoginCache set and toasts the text.
			if (e.getType() == 1) {
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2) {
				strMsg = mResources.getString(R.string.recover_token_password_error);
			}

			mHandler.obtainMessage(1000, strMsg).sendToTarget();
		}
		
		// Assigned last, yet checkBT reads it from the thread started in initView, so initVariable
		// must finish before initView runs.
		connector = BleConnector.getInstance(mContext);
	}

	private void initView() {
		// 初始化标题栏
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setTitle(mResources.getString(R.string.obnetia_v2));
		// 初始化控件
		mScanningOrNodeviceRl = (RelativeLayout)findViewById(R.id.set_ido_scaning_or_scan_no_device);
		mScanningDeviceRl = (RelativeLayout)findViewById(R.id.rl_scan_device_result);
		mScanningProLl = (LinearLayout)findViewById(R.id.ll_scanning_pro);
		mScanNoDevice = (TextView)findViewById(R.id.scan_no_device);
		set_ido_sacn_result = (ListView)findViewById(R.id.device_scan_result);
		set_ido_found_count = (TextView)findViewById(R.id.set_ido_found_count);
		set_ido_found_count.setTypeface(mTypeface);
		// 弹出框控件
		menuDialog = new AlertDialog.Builder(this).create();
		ido_banding_notice_ = View.inflate(this, R.layout.ido_banding_notice_, null);
		ido_banding_notice_choicecomfirm_layout = ido_banding_notice_.findViewById(R.id.ido_banding_notice_choicecomfirm_layout);
		ido_banding_username_confirm = (TextView) ido_banding_notice_.findViewById(R.id.ido_banding_username_confirm);
		ido_banding_cancle = (Button) ido_banding_notice_.findViewById(R.id.ido_banding_cancle);
		ido_banding_confirm = (Button) ido_banding_notice_.findViewById(R.id.ido_banding_confirm);
		ido_banding_notice_banding_layout = ido_banding_notice_.findViewById(R.id.ido_banding_notice_banding_layout);
		ido_banding_notice_bandingconfirm_layout = ido_banding_notice_
				.findViewById(R.id.ido_banding_notice_bandingconfirm_layout);
		ido_banding_notice_ido_press = (ImageView) ido_banding_notice_bandingconfirm_layout
				.findViewById(R.id.ido_banding_notice_bandingconfirm_point);
		confirm_bind_device = (TextView) ido_banding_notice_bandingconfirm_layout
				.findViewById(R.id.confirm_obnetia_device);
		ido_banding_notice_issuccessconfirm_layout = ido_banding_notice_
				.findViewById(R.id.ido_banding_notice_issuccessconfirm_layout);
		ido_banding_fail_exit_btn = (Button) ido_banding_notice_.findViewById(R.id.ido_banding_fail_exit_btn);
		ido_banding_fail_reband_btn = (Button) ido_banding_notice_.findViewById(R.id.ido_banding_fail_reband_btn);
		ido_banding_success_btn = (Button) ido_banding_notice_.findViewById(R.id.ido_banding_success_btn);
		ido_banding_issucessful = (TextView) ido_banding_notice_.findViewById(R.id.ido_banding_issucessful);
		menuDialog.setCancelable(false);
		menuDialog.setView(ido_banding_notice_);
		// 提示是否绑定至少设备的提示框中的按钮
		ido_banding_cancle.setOnClickListener(this);
		ido_banding_confirm.setOnClickListener(this);
		ido_banding_fail_exit_btn.setOnClickListener(this);
		ido_banding_fail_reband_btn.setOnClickListener(this);
		ido_banding_success_btn.setOnClickListener(this);
		// 扫描结果适配器
		mAdapter = new ResultAdapter();
		set_ido_sacn_result.setAdapter(mAdapter);
		// 初始化蓝牙
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// checkBT may reset Bluetooth and run the BLE service setup, so it runs off the
				// main thread here; its result arrives as a handler message.
				checkBT();
			}
		}).start();
		// The stored device relation is refreshed from the server only when a network is
		// available; otherwise the value loaded in initVariable stays.
		if(HttpUtils.isNetworkAvailable(mContext)){
			Thread syncUserDeviceRelationTask = new Thread(new SyncUserDeviceRelationTask());
			syncUserDeviceRelationTask.start();
		}
		
		set_ido_sacn_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("static-access")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// position indexes devListWithWatch, where a watch row, when present, comes before
				// the pedometers.
				ScanResult sResult = devListWithWatch.get(position);
				int scanDeviceID = sResult.getPedometerId();
				
				// The watch row skips the already-mine check and does not set info;
				// BindConnRunnable and BindSyncRunnable use isWatchPaired to avoid reading info on
				// that path.
				if(scanDeviceID == PID_WATCH){
					isWatchPaired = true;
					hideAllNoticeView();
					ido_banding_notice_choicecomfirm_layout.setVisibility(View.VISIBLE);
					menuDialog.show();
					ido_banding_username_confirm.setText("麦步智能手表？");
				}else{
					isWatchPaired = false;
					// With no stored relation the id stays 0, so any scanned pedometer with a
					// non-zero id passes the check below.
					int deviceID = 0;
					if(mUserDeviceRelationModel != null){
						deviceID = mUserDeviceRelationModel.getDeviceId();
					}
					
					// Tapping the user's own device only shows a toast; info is not changed, so a
					// later confirm uses whatever row was picked before.
					if(scanDeviceID != deviceID){
						hideAllNoticeView();
						ido_banding_notice_choicecomfirm_layout.setVisibility(View.VISIBLE);
						menuDialog.show();
						String strUserName = sResult.getUserName();
						// A non-empty user name marks a device already bound to someone; the name
						// is shortened to 16 characters plus dots by subWithDots.
						if(!StringUtils.isNull(strUserName)){
							ido_banding_username_confirm.setText(StringUtils
									.subWithDots(strUserName, 16) + mResources.getString(R.string.of_obnetia) + "?");
						}else{
							ScanResult deviceInfo = devListWithWatch.get(position);
							int iPedometerId = deviceInfo.getPedometerId();
							String strPedometerId = String.valueOf(iPedometerId);
							// Shows the last three decimal digits of the id, so pedometer id
							// 12006699 shows "699"; the substring needs an id of at least three
							// digits.
							strPedometerId = strPedometerId.substring(strPedometerId.length() - 3, strPedometerId.length());
							ido_banding_username_confirm.setText("尾号为" + strPedometerId + "的新麦步？");
						}
						
						// info is the pedometer that BindConnRunnable and BindSyncRunnable connect
						// to, bind and sync.
						info = devListWithWatch.get(position);
					}else{
						ToastUtils.showLong(mContext, "已经是你的设备了，无需重新配对");
					}
				}
			}
		});
	}
	
	/**
	 * Saves watch sport records: with a network they are packed into 17-byte records and uploaded,
	 * after which server data is refreshed; without one they become day records stored through
	 * syncDayData.
	 */
	private void saveWatchData(ArrayList<SportData> sportDatas) {
		Log.i("SetIDOActivity", "--saveWatchData--");
		try {
			SportDataBiz sportDataBiz = new SportDataBiz(this);
			if(HttpUtils.isNetworkAvailable(mContext)){
				// Each record is 1 type byte, a 4-byte packed time, 4 bytes of steps and four
				// 2-byte values (distance / 10, calories, floors, activity), filled at offsets 0,
				// 1, 5, 9, 11, 13 and 15.
				byte[] dayBytes = new byte[sportDatas.size() * 17];

				Calendar c = Calendar.getInstance();
				// getRawOffset ignores daylight saving; it is the standard offset of the default
				// time zone in milliseconds.
				int zoneOffset = TimeZone.getDefault().getRawOffset();
				for (int index = 0; index < sportDatas.size(); index++) {
					int offset = index * 17;

					// 封装数据
					// byte type[1]
					dayBytes[offset + 0] = -14;
					// byte date[4]
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);
					SportData sportData = sportDatas.get(index);
					c.set(Calendar.YEAR, sportData.getYear());
					c.set(Calendar.MONTH, sportData.getMonth() - 1);
					// Midnight of the next day minus the raw offset; with a +8 h offset and day 9
					// this becomes day 9 at 16:00 local, so HOUR reads 16 and DAY reads 9.
					c.set(Calendar.DAY_OF_MONTH, sportData.getDay() + 1);
					c.add(Calendar.MILLISECOND, -zoneOffset);
					byte SECOND = (byte) (c.get(Calendar.SECOND));
					byte MINUTE = (byte) (c.get(Calendar.MINUTE));
					byte HOUR = (byte) (c.get(Calendar.HOUR_OF_DAY));
					byte DAY = (byte) (c.get(Calendar.DAY_OF_MONTH));
					byte MONTH = (byte) (c.get(Calendar.MONTH) + 1);
					// The year is stored as an offset from 2012, so it must fit the low 6 bits
					// that the packing leaves for it.
					byte YEAR = (byte) (c.get(Calendar.YEAR) - 2012);
					// Bits from low to high: year 0-5, month 6-9, day 10-14, hour 15-19, minute
					// 20-25, second 26 and up. With YEAR 3, MONTH 6, DAY 9, HOUR 16 and zero
					// minutes and seconds, time = 3 + 384 + 9216 + 524288 = 533891.
					int time = ((SECOND << 26) | (MINUTE << 20) | (HOUR << 15)
							| (DAY << 10) | (MONTH << 6) | (YEAR << 0));
					// Little-endian, so the value 533891 (0x00082583) is written as the bytes 83
					// 25 08 00.
					addIntToByteArray(dayBytes, offset + 1, time);

					addIntToByteArray(dayBytes, offset + 5, sportData.getStep());

					// Distance is stored divided by 10 and cast to short, so it must be below
					// 327670 to keep its sign.
					addShortToByteArray(dayBytes, offset + 9,
							(short) (sportData.getDistance() / 10));

					addShortToByteArray(dayBytes, offset + 11,
							(short) sportData.getCalorie());

					addShortToByteArray(dayBytes, offset + 13,
							(short) sportData.getFloor());

					addShortToByteArray(dayBytes, offset + 15,
							(short) sportData.getActivity());
				}

				// Uploading is network I/O, so it runs on a separate thread; dayBytes and
				// sportDataBiz are read from there after this method returns.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// 上传数据
						if(HttpUtils.isNetworkAvailable(mContext)){
							Ido2ProtocolData.DataCfgBytes dataCfgBytes = new Ido2ProtocolData.DataCfgBytes();
							Ido2ProtocolData.DataCluesBytes dataCluesBytes = new Ido2ProtocolData.DataCluesBytes();
							Ido2ProtocolData.DataGoalBytes dataGoalBytes = new Ido2ProtocolData.DataGoalBytes();
							// 上传数据
							try{
								LogUtils.i(mContext, "【手动同步.蓝牙同步】上传运动数据");
								int iBizCode;
								// The call is repeated for as long as it returns 717, then the
								// final code is examined.
								do {
									// Only dataGoalBytes is passed; the config and clue holders
									// built above are not used by this call.
									iBizCode = sportDataBiz.uploadPedometerWithNeedIssuedConfigDS(null, "obnetia123456", (byte) 111,  dayBytes, dataGoalBytes);
								} while (iBizCode == 717);
								// Code 0 sets two preference flags so the day sport cache and the
								// friend ranking are resynced.
								if (iBizCode == 0) {
									// 刷新界面运动缓存同步成功
									AppPreferencesUtils.putBoolean(mContext,
											"day_sport_data_cache_sync", true);
									// 刷新好友排名
									AppPreferencesUtils.putBoolean(mContext,
											"firend_ranking_force_sync", true);
									LogUtils.i(mContext, "【手动同步.蓝牙同步】运动数据上传成功，修改缓存的同步标识位");
								} else if (iBizCode == 2001) {
									LogUtils.i(mContext, "【手动同步.蓝牙同步】服务器拒绝接受运动数据，用户未绑定该计步器");
								} else if (iBizCode == 2100) {
									// 转成十六进制字符串
									StringBuffer sbBuff = new StringBuffer();
									// Formatter prints a byte with %x as its unsigned value, so
									// each byte becomes exactly two hex digits in the log.
									for (byte da : dayBytes) {
										if (da > 0) {
											da = (byte) (da + 256);
										}
										sbBuff.append(String.format("%1$02x", da));
									}
									
									LogUtils.e(mContext, "【自动同步.蓝牙同步】运动数据无法解析", sbBuff.toString(), null);
								}
							}catch(NetworkException e){
								LogUtils.e(mContext, e.getMessage(), e);
								mHandler.obtainMessage(1001, UPDATA_DEVICERELATION).sendToTarget();
							}catch(NetworkTimeoutException e){
								LogUtils.e(mContext, e.getMessage(), e);
								mHandler.obtainMessage(1002, UPDATA_DEVICERELATION).sendToTarget();
							}catch(ServerNotResponseException e){
								LogUtils.e(mContext, e.getMessage(), e);
								mHandler.obtainMessage(1003, UPDATA_DEVICERELATION).sendToTarget();
							}catch(BusinessException e){
								LogUtils.e(mContext, e.getMessage(), e);
								mHandler.obtainMessage(1004, UPDATA_DEVICERELATION).sendToTarget();
							}catch (ReLoginException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								String strMsg = null;
								if (e.getType() == 1) {
									strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
								} else if (e.getType() == 2) {
									strMsg = mResources.getString(R.string.recover_token_password_error);
								}
								
								mHandler.obtainMessage(1000, strMsg).sendToTarget();
							}
						}
					}
				}).start();
				
				// Runs two seconds after the upload thread starts; the refresh work then moves to
				// another thread because it makes network calls.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								// 只有半小时数据和天数据 更新身体探测、统计和好友排名
								updatePersonalInfo();
								updateUserSportDataStatistic(mUserId);
								long lCurMillis = System.currentTimeMillis();
								// The day range runs from the first day of this month up to the
								// day after today, and the half-hour range from the first day of
								// this week up to that same end.
								long lDayTo = TimeUtils.modDay(lCurMillis, 1);
								String mThisMonthFirstDay = TimeUtils.getFirstDayInMonth(lCurMillis);
								String mThisMonthNextDay = TimeUtils.format(lDayTo, "yyyy-MM-dd kk:mm:ss");
								String mThisWeekFirstHalfHour = TimeUtils.getFirstDayInWeek(lCurMillis);
								String mThisWeekNextHalfHour = mThisMonthNextDay;
								getNetDayAndHalfHourDataWithoutHandler(mThisMonthFirstDay, mThisMonthNextDay, mThisWeekFirstHalfHour,
										mThisWeekNextHalfHour);
							}
						}).start();
					}
				}, 2000);
			}else{
				// Offline path: each record becomes one PedometerData whose start and end are both
				// local midnight of that record's day.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				ArrayList<PedometerData> pedometerDatas = new ArrayList<PedometerData>();
				for(int index = 0; index < sportDatas.size(); index++){
					Log.i(TAG, sportDatas.get(index).toString());
					SportData sportData = sportDatas.get(index);
					c.set(Calendar.YEAR, sportData.getYear());
					c.set(Calendar.MONTH, sportData.getMonth() - 1);
					// Unlike the online path, the day is used as is, with no next-day shift and no
					// zone correction.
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
				// A null second argument is passed to syncDayData, so it receives no callback
				// here.
				sportDataBiz.syncDayData(pedometerDatas, null);
			}
		} catch (ReLoginException e) {
			// A re-login failure on this path is only printed; no handler message is sent.
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes value into four bytes starting at cursor, least significant first; cursor + 3 must
	 * lie inside the array.
	 */
	private void addIntToByteArray(byte[] array, int cursor, int value) {
		for (int i = 0; i < 4; i++) {
			array[cursor + i] = (byte) ((value >>> (i * 8)) & 0xFF);
		}
	}

	/**
	 * Writes the two low bytes of value starting at cursor, least significant first.
	 */
	private void addShortToByteArray(byte[] array, int cursor, short value) {
		for (int i = 0; i < 2; i++) {
			array[cursor + i] = (byte) ((value >>> (i * 8)) & 0xFF);
		}
	}
	
	/**
	 * Checks Bluetooth and sets up the BLE service, then either starts a scan through
	 * MSG_PRESS_PEDOMETER or reports failure through MSG_SCAN_PEDOMETER_FAIL. It runs on a worker
	 * thread at start-up and on the main thread when rescan is chosen.
	 */
	public void checkBT(){
		// 1、检查蓝牙是否打开
		final int state = connector.getBluetoothState();
		// State 2 resets Bluetooth between the open and close messages, and setup then continues.
		if (state == 2) {
			mHandler.obtainMessage(MSG_OPEN_BLE).sendToTarget();
			connector.resetBluetooth();
			mHandler.obtainMessage(MSG_CLOSE_BLE).sendToTarget();
		} else if (state == 1) {
			// State 1 returns with no message, so neither a scan nor the failure view follows.
			return;
		}
		// 初始化蓝牙BleProtocolHelper类
		if (!BleProtocolHelper.init_ble_service(connector)) {
			LogUtils.e(mContext, "inited ble error ...", null);
			connector.free(BleConnector.BLE_V2_BIND_SYNC);
			mHandler.obtainMessage(MSG_SCAN_PEDOMETER_FAIL).sendToTarget();
		}else{
			mHandler.obtainMessage(MSG_PRESS_PEDOMETER).sendToTarget();
		}
	}

	/* 扫描ble设备 */
	boolean isScanning = false;

	/**
	 * Hides rescan and runs a scan on a worker thread; the results go into devList and
	 * devListWithWatch, and the handler is told to show them or the failure view.
	 */
	public void bleScan() {
		if (!isScanning) {
			// The flag is cleared as soon as the worker starts, so it only blocks a second call
			// made before that thread runs.
			isScanning = true;
			if(mMenuItem != null){
				mMenuItem.setVisible(false);
			}
			new Thread(new Runnable() {
				public void run() {
					isScanning = false;
					ArrayList<BleDevice> bleList;
					try {
						// Scans for 6000 ms; a closed-Bluetooth exception ends the run with the
						// failure view.
						bleList = BleProtocolHelper.scanAll(connector, 6000);
					} catch (BleProtocolHelper.BleClosedException e1) {
						mHandler.obtainMessage(MSG_SCAN_PEDOMETER_FAIL).sendToTarget();
						return;
					}
					int devNum;

					// Cleared before the watch row is added, so the watch always comes first in
					// the list.
					devListWithWatch.clear();
					devNum = bleList.size();
					int watchNum = 0;
					Constants.CONN_STATE obnetiaConnState = ObnetiaKitHandle.getObnetiaConnState(getBaseContext());
					Log.e("SetIDOActivity", "obnetiaConnState="+obnetiaConnState);
					// The watch row is offered in every connection state except not installed and
					// not paired.
					if(obnetiaConnState == Constants.CONN_STATE.CS_NO_INSTALL || obnetiaConnState == Constants.CONN_STATE.CS_NO_PAIRED){
						Log.e("SetIDOActivity", "麦步智能手表app 未安装或者未配对");
					}
					else{
						ScanResult scanResult = new ScanResult();
						scanResult.setUserName("麦步智能手表");
						scanResult.setPedometerId(PID_WATCH);
						devListWithWatch.add(scanResult);
						watchNum++;
					}
					// When nothing is found, results from earlier scans are dropped and the
					// failure view is shown.
					if (devNum + watchNum == 0) {
						// Logs the pedometer count (0 here) before showing the failure view.
						LogUtils.e(mContext, "scan=====", devNum + "", null);
						devList.clear();
						mHandler.obtainMessage(MSG_SCAN_PEDOMETER_FAIL).sendToTarget();
					} else {
						devList.clear();
						for (int i = 0; i < devNum; i++) {
							BleDevice bleDevice = bleList.get(i);
							ScanResult sInfo = new ScanResult();
							sInfo.setDev(bleDevice);

							// 计算设备id
							String strDid = sInfo.getDev().name;
							Log.e("id === ", strDid);
							// The id comes from the device name: characters 5-6 are kept as
							// decimal text, and the text from index 8 is read as hex and padded to
							// six digits. A name with "12" at 5-6 and "1A2B" from 8 gives "12" +
							// "006699", so the id is 12006699.
							String strDidTmp = strDid.substring(5, 7);
							String strDidTmp2 = strDid.substring(8);
							strDidTmp2 = String.format("%06d",
									Integer.parseInt(strDidTmp2, 16));
							// The joined text must fit an int; a name shorter than 8 characters or
							// with non-hex text in its tail makes this throw.
							int iPedometerId = Integer.parseInt(strDidTmp
									+ strDidTmp2);
							sInfo.setPedometerId(iPedometerId);
							devList.add(sInfo);
						}
						// 手表项在前，计步器项在后
						devListWithWatch.addAll(devList);
						// 查询关系
						try {
							int iBizCode;
							// Only pedometers go to the relation query; the watch row is not sent
							// to the server.
							do {
								iBizCode = mUserDeviceRelationBiz.queryScanedUserPedometerRelationDS(devList);
							} while (iBizCode == 717);
							// Code 0 shows the list; any other final code posts nothing.
							if (iBizCode == 0) {
								mHandler.obtainMessage(MSG_SHOW_SCANED_PEDOMETER).sendToTarget();
							}
						} catch (NetworkException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mHandler.obtainMessage(1001).sendToTarget();
							mHandler.obtainMessage(MSG_SHOW_SCANED_PEDOMETER).sendToTarget();
						} catch (NetworkTimeoutException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mHandler.obtainMessage(1002).sendToTarget();
							mHandler.obtainMessage(MSG_SHOW_SCANED_PEDOMETER).sendToTarget();
						} catch (ServerNotResponseException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mHandler.obtainMessage(1003).sendToTarget();
							mHandler.obtainMessage(MSG_SHOW_SCANED_PEDOMETER).sendToTarget();
						} catch (BusinessException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mHandler.obtainMessage(1004).sendToTarget();
							mHandler.obtainMessage(MSG_SHOW_SCANED_PEDOMETER).sendToTarget();
						} catch (ReLoginException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							String strMsg = null;
							if (e.getType() == 1) {
								strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
							} else if (e.getType() == 2) {
								strMsg = mResources.getString(R.string.recover_token_password_error);
							}
							
							mHandler.obtainMessage(1000, strMsg).sendToTarget();
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Asks the watch for every day since the last web upload. The reply arrives later in
	 * obnetiaReceiver.onReceivedData, which saves and uploads it.
	 */
	private void syncWatchData() {
		Log.i("SetIDOActivity", "--syncWatchData--");
		// Last upload day in yyyy-MM-dd form; when it is empty or cannot be parsed, calendarLastUp
		// stays at now and the day count works out to 0.
		String updateTime = AppPreferencesUtils.getString(getBaseContext(), "sport_data_last_update_time_in_web");
		Calendar calendarLastUp = Calendar.getInstance();
		try{
			if(!TextUtils.isEmpty(updateTime)){
				calendarLastUp.setTimeInMillis(new SimpleDateFormat("yyyy-MM-dd").parse(updateTime).getTime());
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}finally{
			calendarLastUp.set(Calendar.HOUR_OF_DAY, 0);
			calendarLastUp.set(Calendar.MINUTE, 0);
			calendarLastUp.set(Calendar.SECOND, 0);
			calendarLastUp.set(Calendar.MILLISECOND, 0);
			
			Calendar calendarNow = Calendar.getInstance();
			calendarNow.set(Calendar.HOUR_OF_DAY, 0);
			calendarNow.set(Calendar.MINUTE, 0);
			calendarNow.set(Calendar.SECOND, 0);
			calendarNow.set(Calendar.MILLISECOND, 0);
			// Whole days between the two midnights; if the last upload was three days before
			// today, diff is 3.
			int diff = (int) ((calendarNow.getTimeInMillis() - calendarLastUp.getTimeInMillis()) / (24 * 60 * 60 * 1000));
			Log.i("SetIDOActivity", "计步天数 diff=" + diff);
			// A last upload dated after today would give a negative count, which is raised to 0.
			diff = Math.max(diff, 0);
			try {
				if (kitHandle != null) {
					// Requests diff days back from today's midnight; the reply reaches
					// obnetiaReceiver.onReceivedData.
					kitHandle.sendData(new ReqSportWatchOsData(calendarNow.getTime(), diff).getData());
				}
			} catch (ConnStateException e) {
				e.printStackTrace();
				// Every send error posts failure with 1, the value of PEDOMETER_CONNECT_FAIL_TAG,
				// so no not-activated toast appears.
				mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, 1).sendToTarget();
			} catch (ParseException e) {
				e.printStackTrace();
				mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, 1).sendToTarget();
			} catch (UnregisterUuidException e) {
				e.printStackTrace();
				mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, 1).sendToTarget();
			}
			
		}
	}

	@Override
	public void onClick(View v) {
		// Handles the buttons of the binding dialog; the pairing work runs on worker threads and
		// reports back through the handler.
		switch (v.getId()) {
		case R.id.ido_banding_cancle: // 配对取消
			menuDialog.dismiss();
			break;
		case R.id.ido_banding_confirm: // 配对确定，正在配对中
			// Marks the screen busy so Back and up are blocked until a later scan shows its
			// results.
			isBusy = true;
			hideAllNoticeView();
			ido_banding_notice_banding_layout.setVisibility(View.VISIBLE);
			// BindConnRunnable does blocking BLE work, so it runs on its own thread.
			new Thread(new BindConnRunnable()).start();
			break;
		case R.id.ido_banding_fail_exit_btn: // 退出
			menuDialog.dismiss();
			Intent back_Intent = new Intent(this, MainActivity.class);
			back_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(back_Intent);
			overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			break;
		case R.id.ido_banding_fail_reband_btn: // 重新绑定
			// Re-pairing goes straight to bleScan without checkBT, so Bluetooth is not rechecked
			// here.
			menuDialog.dismiss();
			mScanningOrNodeviceRl.setVisibility(View.VISIBLE);
			mScanningDeviceRl.setVisibility(View.GONE);
			set_ido_sacn_result.setVisibility(View.GONE);
			bleScan();
			break;
		case R.id.ido_banding_success_btn: // 关闭绑定成功提示框
			menuDialog.dismiss();
			Intent back_Intent2 = new Intent(this, MainActivity.class);
			back_Intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(back_Intent2);
			overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			break;
		}
	}

	/**
	 * Hides every panel and button in the shared dialog view; callers then make visible the ones
	 * for the new state.
	 */
	private void hideAllNoticeView() {
		ido_banding_notice_choicecomfirm_layout.setVisibility(View.GONE);
		ido_banding_notice_banding_layout.setVisibility(View.GONE);
		ido_banding_notice_bandingconfirm_layout.setVisibility(View.GONE);
		ido_banding_notice_issuccessconfirm_layout.setVisibility(View.GONE);
		ido_banding_fail_exit_btn.setVisibility(View.GONE);
		ido_banding_fail_reband_btn.setVisibility(View.GONE);
		ido_banding_success_btn.setVisibility(View.GONE);
	}

	/**
	 * Fetches day data and half-hour data for the given ranges; a range is skipped when either end
	 * is empty. Success is posted only if neither query throws.
	 */
	private void getNetDayAndHalfHourDataWithoutHandler(String strDayFrom, String strDayTo, String strHalfHourFrom,
			String strHalfHourTo) {
		try {
			// 收集每天数据
			if (!StringUtils.isNull(strDayFrom) && !StringUtils.isNull(strDayTo)) {
				// Each query repeats while it returns 717; the final code of either query is not
				// checked afterwards.
				int iBizCode;
				do {
					iBizCode = mSportDataBiz.queryDayDS(AppPreferencesUtils.getLastLoginUserId(mContext), strDayFrom,
							strDayTo);
				} while (iBizCode == 717);
			}
			if (!StringUtils.isNull(strHalfHourFrom) && !StringUtils.isNull(strHalfHourTo)) {
				// 半小时
				int iBizCode;
				do {
					iBizCode = mSportDataBiz.queryHalfHourDS(AppPreferencesUtils.getLastLoginUserId(mContext),
							strHalfHourFrom, strHalfHourTo);
				} while (iBizCode == 717);
			}
			// The pairing success panel is shown once both fetches finish, whether or not the
			// device upload before them succeeded.
			mHandler.obtainMessage(MSG_BIND_PEDOMETER_SUCCESS).sendToTarget();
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
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2) {
				strMsg = mResources.getString(R.string.recover_token_password_error);
			}

			mHandler.obtainMessage(1000, strMsg).sendToTarget();
		}
	}

	/**
	 * Refreshes personal info from the server, retrying while the code is 717; errors other than
	 * re-login are only logged.
	 */
	public void updatePersonalInfo() {
		try {
			int iBizCode;
			do{
				iBizCode=mPersonalInfoBiz.queryDS();
			}while(iBizCode==717);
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
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2) {
				strMsg = mResources.getString(R.string.recover_token_password_error);
			}

			mHandler.obtainMessage(1000, strMsg).sendToTarget();
		}
	}

	/**
	 * Refreshes the sport statistics of userId from the server in the same way as
	 * updatePersonalInfo.
	 */
	public void updateUserSportDataStatistic(String userId) {
		try {
			int iBizCode;
			do{
				iBizCode=mUserSportDataStatisticsBiz.queryDS(userId);
			}while(iBizCode==717);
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
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2) {
				strMsg = mResources.getString(R.string.recover_token_password_error);
			}

			mHandler.obtainMessage(1000, strMsg).sendToTarget();
		}
	}
	/**
	 * Runs on the main looper and maps each message code to a change in the list, the action bar
	 * or the binding dialog.
	 */
	@SuppressWarnings("static-access")
	static class IncomingHandler extends Handler{
		/**
		 * A weak reference keeps pending messages from holding a destroyed activity; once it is
		 * collected, messages are dropped.
		 */
		private WeakReference<SetIDOActivity> mActivity;
		
		public IncomingHandler(SetIDOActivity activity){
			mActivity = new WeakReference<SetIDOActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SetIDOActivity activity = mActivity.get();
			if(activity != null){
				switch (msg.what) {
				case MSG_OPEN_BLE:
					break;
				case MSG_CLOSE_BLE:
					break;
				case MSG_PRESS_PEDOMETER:
					// Starts the scan on the main thread; the scan work itself moves to a worker
					// thread inside bleScan.
					activity.bleScan();
					break;
				case MSG_SCAN_PEDOMETER_FAIL:
					// Swaps the progress view for the no-device text and offers rescan; isBusy
					// stays as it was.
					activity.mScanningProLl.setVisibility(View.INVISIBLE);
					activity.mScanNoDevice.setVisibility(View.VISIBLE);
					activity.mMenuItem.setVisible(true);
					activity.mActionBar.setTitle("麦步设备");
					break;
				case MSG_SHOW_SCANED_PEDOMETER:
					// 绑定设备数
					activity.mActionBar.setTitle("麦步设备");
					// Only here does isBusy become false, which allows Back and up again.
					activity.isBusy = false;
					activity.set_ido_found_count.setText(String.valueOf(activity.devListWithWatch.size()));
					activity.mScanningOrNodeviceRl.setVisibility(View.GONE);
					activity.mScanningDeviceRl.setVisibility(View.VISIBLE);
					activity.set_ido_sacn_result.setVisibility(View.VISIBLE);
					// The list is sized to fit every row; with three rows and a dip2px(65) of 130
					// px the height is 130 × 3 + 10 = 400 px.
					activity.set_ido_sacn_result.getLayoutParams().height = ImageUtils
							.dip2px(activity, 65.0F)
							* activity.devListWithWatch.size() + 10;
					activity.mAdapter.notifyDataSetChanged();
					activity.mMenuItem.setVisible(true);
					break;
				case MSG_BIND_PEDOMETER_FAIL:
					// The dialog is shown first, then set to the failure panel with exit and
					// re-pair buttons.
					activity.menuDialog.show();
					activity.hideAllNoticeView();
					activity.ido_banding_notice_issuccessconfirm_layout.setVisibility(View.VISIBLE);
					activity.ido_banding_issucessful.setText(activity.mResources.getString(R.string.pair_fail));
					activity.ido_banding_fail_exit_btn.setVisibility(View.VISIBLE);
					activity.ido_banding_fail_reband_btn.setVisibility(View.VISIBLE);
					activity.ido_banding_fail_exit_btn.setText(activity.mResources.getString(R.string.quit));
					activity.ido_banding_fail_reband_btn.setText(activity.mResources.getString(R.string.regain_pair));
					// Every sender passes an Integer in obj; only PEDOMETER_NOT_EXIST_TAG adds the
					// toast.
					if(((Integer)msg.obj).intValue() == PEDOMETER_NOT_EXIST_TAG){
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.pedometer_not_activate));
					}
					break;
				case MSG_BIND_PEDOMETER_SUCCESS:
					activity.hideAllNoticeView();
					activity.ido_banding_notice_issuccessconfirm_layout.setVisibility(View.VISIBLE);
					activity.ido_banding_issucessful.setText(activity.mResources.getString(R.string.pair_success));
					activity.ido_banding_success_btn.setVisibility(View.VISIBLE);
					
					// 记录当前设备是否为手表
					AppPreferencesUtils.putBoolean(activity, "dev_is_watch", activity.isWatchPaired);
					break;
				case MSG_BIND_WATCH_SUCCESS:
					activity.hideAllNoticeView();
					activity.ido_banding_notice_issuccessconfirm_layout.setVisibility(View.VISIBLE);
					activity.ido_banding_issucessful.setText(activity.mResources.getString(R.string.pair_success));
					activity.ido_banding_success_btn.setVisibility(View.VISIBLE);
					AppPreferencesUtils.putBoolean(activity, "dev_is_watch", true);
					break;
				case MSG_REGAIN_BIND_PEDOMETER:
					activity.hideAllNoticeView();
					activity.ido_banding_notice_bandingconfirm_layout.setVisibility(View.VISIBLE);
					int pairPedometerId = activity.info.getPedometerId();
					// Type 2 shows the press hint image and type 5 hides it; for any other type
					// the confirm text keeps its layout value.
					if(PedometerInfoBiz.getType(pairPedometerId) == 2){
						activity.ido_banding_notice_ido_press.setVisibility(View.VISIBLE);
						activity.confirm_bind_device.setText("请在该麦步上按确认");
					}else if(PedometerInfoBiz.getType(pairPedometerId) == 5){
						activity.ido_banding_notice_ido_press.setVisibility(View.GONE);
						activity.confirm_bind_device.setText("请在该手表上按确认");
					}
					break;
				case 1001:
					// obj is UPDATA_DEVICERELATION only for errors during binding or upload, which
					// get the failure dialog; other errors get a toast.
					if(msg.obj != null && ((Integer)msg.obj).intValue() == activity.UPDATA_DEVICERELATION){
						activity.menuDialog.show();
						activity.hideAllNoticeView();
						activity.ido_banding_notice_issuccessconfirm_layout.setVisibility(View.VISIBLE);
						activity.ido_banding_issucessful.setText(activity.mResources.getString(R.string.pair_fail));
						activity.ido_banding_fail_exit_btn.setVisibility(View.VISIBLE);
						activity.ido_banding_fail_reband_btn.setVisibility(View.VISIBLE);
						activity.ido_banding_fail_exit_btn.setText(activity.mResources.getString(R.string.quit));
						activity.ido_banding_fail_reband_btn.setText(activity.mResources.getString(R.string.regain_pair));
					}else{
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_instability));
					}
					break;
				case 1002:
					if(msg.obj != null && ((Integer)msg.obj).intValue() == activity.UPDATA_DEVICERELATION){
						activity.menuDialog.show();
						activity.hideAllNoticeView();
						activity.ido_banding_notice_issuccessconfirm_layout.setVisibility(View.VISIBLE);
						activity.ido_banding_issucessful.setText(activity.mResources.getString(R.string.pair_fail));
						activity.ido_banding_fail_exit_btn.setVisibility(View.VISIBLE);
						activity.ido_banding_fail_reband_btn.setVisibility(View.VISIBLE);
						activity.ido_banding_fail_exit_btn.setText(activity.mResources.getString(R.string.quit));
						activity.ido_banding_fail_reband_btn.setText(activity.mResources.getString(R.string.regain_pair));
					}else{
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_timeout));
					}
					break;
				case 1003:
					if(msg.obj != null && ((Integer)msg.obj).intValue() == activity.UPDATA_DEVICERELATION){
						activity.menuDialog.show();
						activity.hideAllNoticeView();
						activity.ido_banding_notice_issuccessconfirm_layout.setVisibility(View.VISIBLE);
						activity.ido_banding_issucessful.setText(activity.mResources.getString(R.string.pair_fail));
						activity.ido_banding_fail_exit_btn.setVisibility(View.VISIBLE);
						activity.ido_banding_fail_reband_btn.setVisibility(View.VISIBLE);
						activity.ido_banding_fail_exit_btn.setText(activity.mResources.getString(R.string.quit));
						activity.ido_banding_fail_reband_btn.setText(activity.mResources.getString(R.string.regain_pair));
					}else{
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_not_response));
					}
					break;
				case 1004:
					if(msg.obj != null && ((Integer)msg.obj).intValue() == activity.UPDATA_DEVICERELATION){
						activity.menuDialog.show();
						activity.hideAllNoticeView();
						activity.ido_banding_notice_issuccessconfirm_layout.setVisibility(View.VISIBLE);
						activity.ido_banding_issucessful.setText(activity.mResources.getString(R.string.pair_fail));
						activity.ido_banding_fail_exit_btn.setVisibility(View.VISIBLE);
						activity.ido_banding_fail_reband_btn.setVisibility(View.VISIBLE);
						activity.ido_banding_fail_exit_btn.setText(activity.mResources.getString(R.string.quit));
						activity.ido_banding_fail_reband_btn.setText(activity.mResources.getString(R.string.regain_pair));
					}else{
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_error));
					}
					break;
				case 1000:
					// Sends the user to EntryActivity with isClearLoginCache set and toasts the
					// message text from obj.
					Intent intent = new Intent(activity, EntryActivity.class);
					intent.putExtra("isClearLoginCache", true);
					activity.startActivity(intent);
					ToastUtils.showShort(activity, msg.obj.toString());
					break;
				}
			}
		}
	}
	
	// 绑定并同步设备
	class BindSyncRunnable implements Runnable {
		/**
		 * Hold the date range strings computed by the delayed refresh thread before it calls
		 * getNetDayAndHalfHourDataWithoutHandler.
		 */
		private String mThisMonthFirstDay;
		private String mThisMonthNextDay;
		private String mThisWeekFirstHalfHour;
		private String mThisWeekNextHalfHour;

		/**
		 * Runs after BindConnRunnable. For the watch it binds on the server and requests the watch
		 * data; for a pedometer it syncs over BLE, binds on the server, uploads the data and
		 * writes back any config, clues and goals, then refreshes server data.
		 */
		public void run() {
			// Watch path: dev_is_watch is written before the server bind, so it is already set
			// even if the bind fails.
			if(isWatchPaired){
				AppPreferencesUtils.putBoolean(getBaseContext(), "dev_is_watch", true);
				Log.i(TAG, "DEV_IS_WATCH=" + AppPreferencesUtils.getBoolean(getBaseContext(), "dev_is_watch"));
				try {
					int iBizCode;
					do {
						// Repeats while the code is 717; codes other than 0 and 2000 post no
						// message.
						iBizCode = mUserDeviceRelationBiz.bindUserWatchDS("mb");
					} while (iBizCode == 717);
					if (iBizCode == 2000) {// 服务器上不存在该ID的计步器（该计步器未激活）
						LogUtils.e(mContext, "服务器不存在标识为" + PID_WATCH + "的手表", null);
						mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, PEDOMETER_NOT_EXIST_TAG).sendToTarget();
					} else if(iBizCode == 0){
						// The watch bind is complete once this request is sent; the upload and the
						// success panel follow from obnetiaReceiver and saveWatchData.
						syncWatchData();
						AppPreferencesUtils.putBoolean(getBaseContext(), "dev_is_watch", true);
						Log.i(TAG, "DEV_IS_WATCH=" + AppPreferencesUtils.getBoolean(getBaseContext(), "dev_is_watch"));
					}
				} catch (NetworkException e) {
					LogUtils.e(mContext, e.getMessage(), e);
					mHandler.obtainMessage(1001, UPDATA_DEVICERELATION)
							.sendToTarget();
				} catch (NetworkTimeoutException e) {
					LogUtils.e(mContext, e.getMessage(), e);
					mHandler.obtainMessage(1002, UPDATA_DEVICERELATION)
							.sendToTarget();
				} catch (ServerNotResponseException e) {
					LogUtils.e(mContext, e.getMessage(), e);
					mHandler.obtainMessage(1003, UPDATA_DEVICERELATION)
							.sendToTarget();
				} catch (BusinessException e) {
					LogUtils.e(mContext, e.getMessage(), e);
					mHandler.obtainMessage(1004, UPDATA_DEVICERELATION)
							.sendToTarget();
				} catch (ReLoginException e) {
					LogUtils.e(mContext, e.getMessage(), e);
					String strMsg = null;
					if (e.getType() == 1) {
						strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
					} else if (e.getType() == 2) {
						strMsg = mResources.getString(R.string.recover_token_password_error);
					}

					mHandler.obtainMessage(1000, strMsg).sendToTarget();
				}
			}else{
				// Pedometer path: info is the row chosen in the list, and usrDev is already
				// connected by BindConnRunnable.
				BleDevice usrDev = info.getDev();
				Ido2ProtocolData.DataSyncInfo syncInfo;
				// A device that already has a user name needs manual_bind first; a false result or
				// closed Bluetooth ends the run with the connect-fail dialog.
				if (!StringUtils.isNull(info.getUserName())) {
					try {
						boolean isManual = BleProtocolHelper.manual_bind(connector, info.getDev());
						if (!isManual) {
							mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
							return;
						}
					} catch (BleProtocolHelper.BleClosedException e1) {
						mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
						return;
					}
				}

				try {
					// sync returns the header and power data that merge and the upload use below;
					// any BLE error ends the run with the connect-fail dialog.
					syncInfo = BleProtocolHelper.sync(connector, usrDev);
				} catch (BleProtocolHelper.BleClosedException
						| BleProtocolHelper.BleDisconnectedException
						| BleProtocolHelper.BleSendErrorException e) {
					mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
					return;
				}

				LogUtils.i(mContext, "send time sync ...");

				// 存储计步器数据
				int iBizCode;
				// These holders are filled by the upload call and then, if non-empty, written back
				// to the pedometer.
				Ido2ProtocolData.DataCfgBytes dataCfgBytes = new Ido2ProtocolData.DataCfgBytes();
				Ido2ProtocolData.DataCluesBytes dataCluesBytes = new Ido2ProtocolData.DataCluesBytes();
				Ido2ProtocolData.DataGoalBytes dataGoalBytes = new Ido2ProtocolData.DataGoalBytes();
				int pedType = 0;
				try {
					do {
						// The server bind happens only after the BLE sync has succeeded, so a
						// device that cannot be read is never bound.
						iBizCode = mUserDeviceRelationBiz.bindUserPedometerDS(mUserId, info.getPedometerId());
					} while (iBizCode == 717);
					// Code 2000 shows the not-activated failure and closes the BLE link.
					if (iBizCode == 2000) {// 服务器上不存在该ID的计步器（该计步器未激活）
						LogUtils.e(mContext, "服务器不存在标识为" + info.getPedometerId() + "的计步器", null);
						mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, PEDOMETER_NOT_EXIST_TAG).sendToTarget();
						try {
							BleProtocolHelper.close(connector, usrDev);
						} catch (BleProtocolHelper.BleClosedException e) {
						}
					} else if (iBizCode == 0) {
						// Set only when the upload returns 0; phd_end receives it, and config,
						// clues and goals are written only after a successful upload.
						boolean isOK = false;
						try {
							// Reads the stored data records and merges them with syncInfo into one
							// byte array for upload.
							ArrayList<byte[]> phdDataList = BleProtocolHelper.phd_start(connector, usrDev);
							byte[] totalPhdData = BleProtocolHelper.merge(phdDataList, syncInfo);

							try {
								do {
									// Repeats while the code is 717; codes 2001 and 2100 are
									// logged, and 2100 also logs the data as hex.
									iBizCode = mSportDataBiz
											.uploadPedometerWithForceIssuedConfigDS(null, info.getPedometerId(),
													syncInfo.power, syncInfo.head.softwareVersion, totalPhdData,
													dataCfgBytes, dataCluesBytes, dataGoalBytes);
								} while (iBizCode == 717);
								if (iBizCode == 0) {
									isOK = true;
									// 刷新界面运动缓存同步成功
									AppPreferencesUtils.putBoolean(mContext,
											"day_sport_data_cache_sync", true);
									// 刷新好友排名
									AppPreferencesUtils.putBoolean(mContext,
											"firend_ranking_force_sync", true);
									// 刷新界面前端无论如何强制刷新运动数据
									AppPreferencesUtils.putBoolean(mContext,
											"sport_data_force_sync", true);
								} else if (iBizCode == 2001) {
									LogUtils.e(mContext, "用户未绑定标识为" + info.getPedometerId() + "的计步器", null);
								} else if (iBizCode == 2100) {
									// 转成十六进制字符串
									StringBuffer sbBuff = new StringBuffer();
									for (byte da : totalPhdData) {
										if (da > 0) {
											da = (byte) (da + 256);
										}
										sbBuff.append(String.format("%1$02x", da));
									}
									
									LogUtils.e(mContext, "【自动同步.蓝牙同步】运动数据无法解析", sbBuff.toString(), null);
								}
							} catch (ReLoginException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								String strMsg = null;
								if (e.getType() == 1) {
									strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
								} else if (e.getType() == 2) {
									strMsg = mResources.getString(R.string.recover_token_password_error);
								}

								mHandler.obtainMessage(1000, strMsg).sendToTarget();
							} catch (NetworkException e) {
								LogUtils.e(mContext, e.getMessage(), e);
							} catch (NetworkTimeoutException e) {
								LogUtils.e(mContext, e.getMessage(), e);
							} catch (ServerNotResponseException e) {
								LogUtils.e(mContext, e.getMessage(), e);
							} catch (BusinessException e) {
								LogUtils.e(mContext, e.getMessage(), e);
							}
							// Always called after an upload attempt, passing whether it succeeded.
							BleProtocolHelper.phd_end(connector, usrDev, isOK);

							// Config and clues are written only together, and only when both were
							// returned.
							if (isOK && !dataCfgBytes.isEmpty() && !dataCluesBytes.isEmpty()) {
								BleProtocolHelper.cfg(connector, usrDev, dataCfgBytes);
								BleProtocolHelper.clues(connector, usrDev, dataCluesBytes);
							}
							// Goals are written only for type 5 pedometers that received goal
							// bytes.
							pedType = PedometerInfoBiz.getType(info.getPedometerId());
							if (pedType == 5 && !dataGoalBytes.isEmpty()) {
								BleProtocolHelper.goals(connector, usrDev, dataGoalBytes);
							}
						} catch (BleProtocolHelper.BleClosedException
								| BleProtocolHelper.BleDisconnectedException
								| BleProtocolHelper.BleSendErrorException e) {
							// 蓝牙异常时忽略，继续刷新数据
						}

						// 只有半小时数据和天数据 更新身体探测、统计和好友排名
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// The delayed refresh posts MSG_BIND_PEDOMETER_SUCCESS when it
								// finishes, even if the BLE steps above failed.
								new Thread(new Runnable() {

									@Override
									public void run() {
										updatePersonalInfo();
										updateUserSportDataStatistic(mUserId);
										long lCurMillis = System.currentTimeMillis();
										long lDayTo = TimeUtils.modDay(lCurMillis, 1);
										mThisMonthFirstDay = TimeUtils.getFirstDayInMonth(lCurMillis);
										mThisMonthNextDay = TimeUtils.format(lDayTo,
												"yyyy-MM-dd kk:mm:ss");
										mThisWeekFirstHalfHour = TimeUtils.getFirstDayInWeek(lCurMillis);
										mThisWeekNextHalfHour = mThisMonthNextDay;
										getNetDayAndHalfHourDataWithoutHandler(mThisMonthFirstDay, mThisMonthNextDay,
												mThisWeekFirstHalfHour, mThisWeekNextHalfHour);
									}
								}).start();
							}
						}, 2000);
					}
				} catch (NetworkException e) {
					// Server errors during bind or upload carry UPDATA_DEVICERELATION, so the
					// failure dialog appears.
					LogUtils.e(mContext, e.getMessage(), e);
					mHandler.obtainMessage(1001, UPDATA_DEVICERELATION)
							.sendToTarget();
				} catch (NetworkTimeoutException e) {
					LogUtils.e(mContext, e.getMessage(), e);
					mHandler.obtainMessage(1002, UPDATA_DEVICERELATION)
							.sendToTarget();
				} catch (ServerNotResponseException e) {
					LogUtils.e(mContext, e.getMessage(), e);
					mHandler.obtainMessage(1003, UPDATA_DEVICERELATION)
							.sendToTarget();
				} catch (BusinessException e) {
					LogUtils.e(mContext, e.getMessage(), e);
					mHandler.obtainMessage(1004, UPDATA_DEVICERELATION)
							.sendToTarget();
				} catch (ReLoginException e) {
					LogUtils.e(mContext, e.getMessage(), e);
					String strMsg = null;
					if (e.getType() == 1) {
						strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
					} else if (e.getType() == 2) {
						strMsg = mResources.getString(R.string.recover_token_password_error);
					}

					mHandler.obtainMessage(1000, strMsg).sendToTarget();
				} finally {
					// 关闭连接
					try {
						// Every pedometer run that reaches the server bind closes the BLE link
						// here; BleClosedException means it is already closed and is ignored.
						BleProtocolHelper.close(connector, usrDev);
					} catch (BleProtocolHelper.BleClosedException e) {
					}
				}
			}
		}
	}

	// 连接设备后启动绑定同步
	class BindConnRunnable implements Runnable {

		@Override
		public void run() {
			// A pedometer is connected here; the watch needs no BLE connection and goes straight
			// to BindSyncRunnable.
			if(!isWatchPaired){
				try {
					boolean flag = false;
					// The 10 and 10000 arguments are passed to connect as is; false or closed
					// Bluetooth ends the run with the connect-fail dialog and no bind.
					flag = BleProtocolHelper.connect(connector, info.getDev(), 10, 10000);
					if (!flag) {
						mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
						return;
					}
				} catch (BleProtocolHelper.BleClosedException e1) {
					mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
					return;
				}

				// 计步器已经绑定过其它手机，改用重新绑定功能
				if (!StringUtils.isNull(info.getUserName())) {
					// A device that already has a user name asks the user to confirm on the
					// device; the bind thread starts right after without waiting.
					mHandler.obtainMessage(MSG_REGAIN_BIND_PEDOMETER).sendToTarget();
				}
			}
			// 启动绑定同步
			new Thread(new BindSyncRunnable()).start();
		}
	}
	
	// 同步用户设备关系线程
	class SyncUserDeviceRelationTask implements Runnable {
		@Override
		public void run() {
			// Syncs every device relation from the server, retrying while the code is 717, then
			// reloads the user's relation from the local store.
			try {
				int iBizCode;
				do {
					iBizCode = mUserDeviceRelationBiz.queryAllRelationDS();
				} while (iBizCode == 717);
				// This runs on a worker thread, so the click handler sees the refreshed model only
				// once this assignment is done.
				mUserDeviceRelationModel = mUserDeviceRelationBiz.queryUserPedometerRelationDB(uid);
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
					strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
				} else if (e.getType() == 2) {
					strMsg = mResources.getString(R.string.recover_token_password_error);
				}

				mHandler.obtainMessage(1000, strMsg).sendToTarget();
			}
		}
	}
	
	/**
	 * Scanned pedometers only, in scan order; this is the list passed to the relation query.
	 */
	List<ScanResult> devList = new ArrayList<ScanResult>();
	/**
	 * The optional watch row followed by the pedometers; the adapter, the click handler and the
	 * found count all read it.
	 */
	List<ScanResult> devListWithWatch = new ArrayList<ScanResult>();

	/**
	 * Shows devListWithWatch: pedometer rows get the last three digits of the id, the owner's name
	 * or a new-device label, and an icon from type and color, while the watch row gets a fixed
	 * name and icon.
	 */
	final class ResultAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private ResultAdapter() {
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return devListWithWatch.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null, so rows are read by position from devListWithWatch rather than through
			// getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every call and convertView is not reused.
			convertView = mInflater.inflate(R.layout.ido2_deice_detil_list_item_, null);
			ImageView idoIcon = (ImageView) convertView.findViewById(R.id.ido_device_detil_ido_icon);
			TextView idoDeviceDetailUserName = (TextView) convertView.findViewById(R.id.ido_device_detail_username);
			TextView idoDeviceDetailIdoNo = (TextView) convertView.findViewById(R.id.ido_device_detail_ido_no);
			ScanResult sResult = devListWithWatch.get(position);
			int iPedometerId = sResult.getPedometerId();
			if(sResult.getPedometerId() != PID_WATCH){
				String strPedometerId = String.valueOf(iPedometerId);
				// Same last-three-digit rule as the confirm dialog: id 12006699 shows "699".
				strPedometerId = strPedometerId.substring(strPedometerId.length() - 3, strPedometerId.length());
				idoDeviceDetailIdoNo.setText(strPedometerId);
				String strUserName = sResult.getUserName();
				if(!StringUtils.isNull(strUserName)){
					idoDeviceDetailUserName.setText(StringUtils
							.subWithDots(strUserName, 16) + mResources.getString(R.string.of_obnetia));
				}else{
					idoDeviceDetailUserName.setText(mResources.getString(R.string.new_obnetia));
				}
				
				// Icon type and color are both taken from the pedometer id.
				int deviceType = PedometerInfoBiz.getType(iPedometerId);
				int color = PedometerInfoBiz.getColor(iPedometerId);
				ImageUtils.setIDOIcon(idoIcon, deviceType, color, SetIDOActivity.this, false);
			}else{
				idoDeviceDetailUserName.setText("麦步智能手表");
				idoIcon.setImageResource(R.drawable.icon_watch);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Callbacks from the kit handle; only a failed send ack and returned sport data lead to
	 * action, and the other two callbacks are empty.
	 */
	private ObnetiaKitHandle.IObnetiaReceiver obnetiaReceiver = new ObnetiaKitHandle.IObnetiaReceiver() {

		@Override
		public void onReceivedSentAck(ObnetiaKitHandle handler, Constants.CODE_SEND_ACK sendResult) {
			// Any ack other than ACK_SEND_SUCCESS shows the connect-fail dialog.
			if(sendResult != Constants.CODE_SEND_ACK.ACK_SEND_SUCCESS){
				Log.i(TAG, "===onAckFailed===");
				mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
			}
		}

		@Override
		public void onReceivedData(ObnetiaKitHandle handler, byte[] data) {
			// A non-zero status shows the connect-fail dialog; with status 0, only DT_SPORT data
			// is used and every other type is ignored.
			WosDataBuilder wosDataBuilder = new WosDataBuilder(data);
			if (wosDataBuilder.getStatus() == 0) {
				switch (wosDataBuilder.getWosDataType()) {
				case DT_SPORT:
					// 运动数据
					ArrayList<SportData> sportDatas = wosDataBuilder.buildSportData();
					for (int i = 0; i < sportDatas.size(); i++) {
						Log.i(TAG, sportDatas.get(i).toString());
					}
					// The records go to saveWatchData, which uploads them and, two seconds later,
					// refreshes server data and shows the success panel.
					saveWatchData(sportDatas);
					break;
				default:
					break;
				}
			} else {
				// An error status from the watch ends pairing with the connect-fail dialog.
				Log.e(TAG, "receiveOSData 手表返回错误 ");
				mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
			}
		}

		@Override
		public void onResultUuid(ObnetiaKitHandle handler, int resultCode) {
		}

		@Override
		public void onBleConnStateChange(boolean isConnected) {
		}
	};
}

/*
 * Runs a Bluetooth pairing screen. It checks the adapter, scans for nearby pedometers, asks the
 * server who owns each one and lists them. It then binds the chosen one to the user from the "UID"
 * extra and uploads data read from it. Work runs on plain background threads that post message
 * codes to IncomingHandler, which changes the views and one reused AlertDialog on the main thread.
 * The order is checkBT, then bleScan on MSG_PRESS_PEDOMETER, then a list tap that stores the pick
 * in info, then the confirm button, which starts BindConnRunnable and, once connected,
 * BindSyncRunnable. devList, info, isBusy and mUserDeviceRelationModel are shared between those
 * threads and the UI.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtanix.ble.BleConnector;
import com.ixtanix.ble.BleDevice;
import com.ixtanix.ble.BleProtocolHelper;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData;
import com.valdatec.app.R;
import com.valdatec.app.biz.PedometerInfoBiz;
import com.valdatec.app.biz.SportDataBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.db.model.UserDeviceRelationModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙扫描页面
 */
public class SetFriendIDOActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "SetIDOActivity";

	/**
	 * Blocks leaving by back or the up arrow while true. It starts true so the user can't leave
	 * during the first scan, is cleared only when the scan list is shown, and is set again when
	 * binding starts.
	 */
	private boolean isBusy = true;
	private ActionBar mActionBar;
	/**
	 * Codes for messages posted from worker threads to mHandler; codes 1000 to 1004 are used as
	 * literals beside them.
	 */
	private static final int MSG_SYNC_BASE = 200;
	private static final int MSG_OPEN_BLE = 201;
	private static final int MSG_CLOSE_BLE = 202;
	private static final int MSG_PRESS_PEDOMETER = 203;
	private static final int MSG_SCAN_PEDOMETER_FAIL = 204;
	private static final int MSG_SHOW_SCANED_PEDOMETER = 205;
	private static final int MSG_BIND_PEDOMETER_FAIL = 206;
	private static final int MSG_BIND_PEDOMETER_SUCCESS = 207;
	private static final int MSG_REGAIN_BIND_PEDOMETER = 208;
	/**
	 * Carried in msg.obj with MSG_BIND_PEDOMETER_FAIL; only PEDOMETER_NOT_EXIST_TAG adds an extra
	 * toast.
	 */
	private static final int PEDOMETER_CONNECT_FAIL_TAG = 1;
	private static final int PEDOMETER_NOT_EXIST_TAG = 2;
	private Resources mResources;
	private Context mContext;
	private ProgressBar open_blue;
	private Handler mHandler;
	private Typeface mTypeface;
	private ListView set_ido_sacn_result;
	/**
	 * The current user's relation as stored locally. initVariable reads it,
	 * SyncUserDeviceRelationTask replaces it after a server refresh, and list taps use it to spot
	 * the user's own device.
	 */
	private UserDeviceRelationModel mUserDeviceRelationModel;
	private UserDeviceRelationBiz mUserDeviceRelationBiz;
	/**
	 * One dialog reused for every prompt. Its content view holds several sections, and
	 * hideAllNoticeView plus one setVisibility call choose which section is shown.
	 */
	private AlertDialog menuDialog;
	private TextView set_ido_found_count;
	private TextView mScanNoDevice;
	private ResultAdapter mAdapter;
	private RelativeLayout mScanningOrNodeviceRl, mScanningDeviceRl;
	private LinearLayout mScanningProLl;
	private View ido_banding_notice_, ido_banding_notice_choicecomfirm_layout,
			ido_banding_notice_banding_layout,
			ido_banding_notice_bandingconfirm_layout,
			ido_banding_notice_issuccessconfirm_layout;
	private Button ido_banding_cancle, ido_banding_confirm,
			ido_banding_fail_exit_btn, ido_banding_fail_reband_btn,
			ido_banding_success_btn;
	private TextView ido_banding_username_confirm, ido_banding_issucessful;
	private Animation mAnimCrossfade;
	private SportDataBiz mSportDataBiz;
	private String uid;

	/**
	 * Marker that BindSyncRunnable passes in msg.obj with codes 1001 to 1004, so the handler shows
	 * the pair-fail dialog instead of a plain toast.
	 */
	private int UPDATA_DEVICERELATION = 99;

	/**
	 * Shared Bluetooth connector, set in initVariable before any worker thread starts.
	 */
	BleConnector connector;
	/**
	 * Scan result picked in the list; the item click writes it on the UI thread and both bind
	 * runnables read it.
	 */
	ScanResult info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_ido_);
		// initVariable must run first, because initView starts threads that use connector,
		// mHandler and mUserDeviceRelationBiz.
		initVariable();
		initView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// The up arrow follows the same rule as back: it leaves with result 1 only when isBusy is
		// false and toasts otherwise. The method always returns true, so every menu item counts as
		// handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			if (!isBusy) {
				setResult(1);
				finish();
				this.overridePendingTransition(R.anim.rank_alpha_in,
						R.anim.slide_right_out);
			} else {
				ToastUtils.showShort(this,
						mResources.getString(R.string.communication_with_obnetia));
			}
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press is handled here. Because super is not called for it, the default
		// back action does not run and finishing depends on isBusy alone; repeats of a held key go
		// to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!isBusy) {
				setResult(1);
				finish();
				this.overridePendingTransition(R.anim.rank_alpha_in,
						R.anim.slide_right_out);
			} else {
				ToastUtils.showShort(this,
						mResources.getString(R.string.communication_with_obnetia));
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the connector's BLE_V2_BIND_SYNC use on a separate thread so onDestroy does not
		// wait for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				connector.free(BleConnector.BLE_V2_BIND_SYNC);
			}
		}).start();
	}

	private void initVariable() {
		mContext = this;
		mResources = getResources();
		// The handler is created on the main thread, so messages from workers are handled there.
		// It is set before the try so that the relogin catch can post to it.
		mHandler = new IncomingHandler(SetFriendIDOActivity.this);
		// 加入到退出捆绑中
		ExitActivity.getInstance().addActivity(this, TAG);
		// 声明字体
		String fontPath = "fonts/Roboto-Light.ttf";
		mTypeface = Typeface.createFromAsset(getAssets(), fontPath);

		mAnimCrossfade = AnimationUtils.loadAnimation(mContext,
				R.anim.crossfade);
		// Keeps the animation's end state after it finishes.
		mAnimCrossfade.setFillAfter(true);

		try {
			mUserDeviceRelationBiz = new UserDeviceRelationBiz(mContext);
			mSportDataBiz = new SportDataBiz(mContext);
			// uid is the user being bound, read from the "UID" extra; getStringExtra gives null
			// when the extra is absent.
			uid = getIntent().getStringExtra("UID");
			mUserDeviceRelationModel = mUserDeviceRelationBiz
					.queryUserPedometerRelationDB(uid);
		} catch (ReLoginException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			// Type 1 or 2 selects the text that is toasted when the relogin screen opens.
			if (e.getType() == 1) {
				strMsg = mResources
						.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2) {
				strMsg = mResources
						.getString(R.string.recover_token_password_error);
			}
			// Code 1000 sends the user to EntryActivity with the login cache cleared.
			mHandler.obtainMessage(1000, strMsg)
					.sendToTarget();
		}

		connector = BleConnector.getInstance(mContext);
	}

	/**
	 * Sets up the action bar, finds the screen views, builds the dialog from ido_banding_notice_,
	 * and starts the scan and relation-sync threads.
	 */
	private void initView() {
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true); // 设置在title上出现返回标志
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setTitle(mResources.getString(R.string.obnetia_v2));// 设置主标题

		mScanningOrNodeviceRl = (RelativeLayout) findViewById(R.id.set_ido_scaning_or_scan_no_device);
		mScanningDeviceRl = (RelativeLayout) findViewById(R.id.rl_scan_device_result);
		mScanningProLl = (LinearLayout) findViewById(R.id.ll_scanning_pro);
		mScanNoDevice = (TextView) findViewById(R.id.scan_no_device);
		set_ido_sacn_result = (ListView) findViewById(R.id.device_scan_result);
		set_ido_found_count = (TextView) findViewById(R.id.set_ido_found_count);
		set_ido_found_count.setTypeface(mTypeface);
		menuDialog = new AlertDialog.Builder(this).create();
		ido_banding_notice_ = View.inflate(this, R.layout.ido_banding_notice_,
				null);
		ido_banding_notice_choicecomfirm_layout = ido_banding_notice_
				.findViewById(R.id.ido_banding_notice_choicecomfirm_layout);
		ido_banding_username_confirm = (TextView) ido_banding_notice_
				.findViewById(R.id.ido_banding_username_confirm);
		ido_banding_cancle = (Button) ido_banding_notice_
				.findViewById(R.id.ido_banding_cancle);
		ido_banding_confirm = (Button) ido_banding_notice_
				.findViewById(R.id.ido_banding_confirm);
		ido_banding_notice_banding_layout = ido_banding_notice_
				.findViewById(R.id.ido_banding_notice_banding_layout);
		ido_banding_notice_bandingconfirm_layout = ido_banding_notice_
				.findViewById(R.id.ido_banding_notice_bandingconfirm_layout);
		ido_banding_notice_issuccessconfirm_layout = ido_banding_notice_
				.findViewById(R.id.ido_banding_notice_issuccessconfirm_layout);
		ido_banding_fail_exit_btn = (Button) ido_banding_notice_
				.findViewById(R.id.ido_banding_fail_exit_btn);
		ido_banding_fail_reband_btn = (Button) ido_banding_notice_
				.findViewById(R.id.ido_banding_fail_reband_btn);
		ido_banding_success_btn = (Button) ido_banding_notice_
				.findViewById(R.id.ido_banding_success_btn);
		ido_banding_issucessful = (TextView) ido_banding_notice_
				.findViewById(R.id.ido_banding_issucessful);
		// Not cancelable, so only the dialog's own buttons close it.
		menuDialog.setCancelable(false);
		menuDialog.setView(ido_banding_notice_);
		// All five dialog buttons share onClick, which switches on the view id.
		ido_banding_cancle.setOnClickListener(this);
		ido_banding_confirm.setOnClickListener(this);
		ido_banding_fail_exit_btn.setOnClickListener(this);
		ido_banding_fail_reband_btn.setOnClickListener(this);
		ido_banding_success_btn.setOnClickListener(this);
		mAdapter = new ResultAdapter();
		set_ido_sacn_result.setAdapter(mAdapter);

		// 蓝牙扫描
		new Thread(new Runnable() {
			@Override
			public void run() {
				// checkBT runs on its own thread and reaches the UI only through mHandler
				// messages.
				checkBT();
			}
		}).start();
		// 获取数据
		if (HttpUtils.isNetworkAvailable(mContext)) {
			// BLE 扫描之前依然需要获取用户ID与标识的对应关系
			Thread syncUserDeviceRelationTask = new Thread(new SyncUserDeviceRelationTask());
			// Runs in parallel with the scan, so a list tap may still see the locally stored
			// relation if the refresh has not finished. With no network this task never runs.
			syncUserDeviceRelationTask.start();
		}
		set_ido_sacn_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// arg2 is the tapped row, which is also the index into devList because the
						// adapter rows mirror it.
						ScanResult sResult = devList.get(arg2);
						int scanDeviceID = sResult.getPedometerId();
						// With no stored relation deviceID stays 0, and every scanned device is
						// treated as a different one.
						int deviceID = 0;
						if (mUserDeviceRelationModel != null) {
							deviceID = mUserDeviceRelationModel.getDeviceId();
						}
						
						// Only a device other than the user's own opens the confirm section;
						// tapping the user's own device just shows a toast.
						if(scanDeviceID != deviceID){
							hideAllNoticeView();
							ido_banding_notice_choicecomfirm_layout
									.setVisibility(View.VISIBLE);
							menuDialog.show();
							String strUserName = sResult.getUserName();
							if (!StringUtils.isNull(strUserName)) {
								// subWithDots cuts the name to 16 characters before the suffix and
								// question mark are added.
								ido_banding_username_confirm
										.setText(StringUtils.subWithDots(
												strUserName, 16)
												+ mResources
														.getString(R.string.of_obnetia)
												+ "?");
							} else {
								ScanResult deviceInfo = devList.get(arg2);
								int iPedometerId = deviceInfo.getPedometerId();
								String strPedometerId = String.valueOf(iPedometerId);
								// Keeps the last three digits of the numeric id; for 12000255 that
								// gives "255".
								strPedometerId = strPedometerId.substring(strPedometerId.length()-3, strPedometerId.length());
								ido_banding_username_confirm
										.setText("尾号为"+strPedometerId+"的新麦步？");
							}
							// info is kept for the confirm button, which starts the bind with it.
							info = devList.get(arg2);
						}else{
							ToastUtils.showLong(mContext,"已经是你的设备了，无需重新配对");
						}
						

					}

				});

	}

	int i = 0;
	/**
	 * Guards bleScan against starting a second scan thread; it is set before the thread starts and
	 * cleared as soon as the thread runs.
	 */
	boolean isScanning = false;
	/**
	 * Scan results. The scan thread refills them, and the adapter and list taps read them on the
	 * UI thread; they are shown only after MSG_SHOW_SCANED_PEDOMETER.
	 */
	List<ScanResult> devList = new ArrayList<ScanResult>();

	public void checkBT() {
		// Ends by posting either MSG_PRESS_PEDOMETER to start a scan or MSG_SCAN_PEDOMETER_FAIL.
		// State 2 resets Bluetooth before init, while state 1 fails at once without trying init.
		int status = connector.getBluetoothState();
		if (status == 2) {
			mHandler.obtainMessage(MSG_OPEN_BLE).sendToTarget();
			connector.resetBluetooth();
			mHandler.obtainMessage(MSG_CLOSE_BLE).sendToTarget();
		} else if (status == 1) {
			mHandler.obtainMessage(MSG_SCAN_PEDOMETER_FAIL).sendToTarget();
			return;
		}

		// If init fails, the connector is freed and the scan-fail dialog is shown.
		if (!BleProtocolHelper.init_ble_service(connector)) {
			LogUtils.e(mContext, "inited ble error ...", null);
			connector.free(BleConnector.BLE_V2_BIND_SYNC);
			mHandler.obtainMessage(MSG_SCAN_PEDOMETER_FAIL).sendToTarget();
		} else {
			mHandler.obtainMessage(MSG_PRESS_PEDOMETER).sendToTarget();
		}
	}

	/**
	 * Scans on a background thread and turns each found device into a ScanResult with a numeric
	 * pedometer id. It then asks the server about the owners and posts MSG_SHOW_SCANED_PEDOMETER.
	 * The handler calls it, and so does the rescan button.
	 */
	public void bleScan() {
		if (!isScanning) {
			isScanning = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					isScanning = false;
					ArrayList<BleDevice> list;
					try {
						list = BleProtocolHelper.scanAll(connector, 6000);// 扫描6秒左右
					} catch (BleProtocolHelper.BleClosedException e1) {
						// Bluetooth closing during the scan shows the scan-fail dialog.
						mHandler.obtainMessage(MSG_SCAN_PEDOMETER_FAIL)
								.sendToTarget();
						return;
					}

					ArrayList<BleDevice> bleList = list;
					int devNum = bleList.size();

					// Finding no device counts as a failed scan, which offers quit or rescan.
					if (devNum == 0) {
						LogUtils.e(mContext, "scan=====", "" + devNum, null);
						mHandler.obtainMessage(MSG_SCAN_PEDOMETER_FAIL)
								.sendToTarget();
					} else {
						// Cleared only when the new scan found something, so an empty scan keeps
						// the old list.
						devList.clear();
						for (int i = 0; i < devNum; i++) {
							BleDevice bleDevice = bleList.get(i);
							ScanResult sInfo = new ScanResult();
							sInfo.setDev(bleDevice);
							String strDid = sInfo.getDev().name;
							// The id is characters 5 and 6 of the name followed by the hex number
							// from index 8 written as six decimal digits. A name with "12" at 5..6
							// and "00FF" from index 8 gives "12" + "000255" = 12000255.
							sInfo.setPedometerId(Integer
									.parseInt(strDid.substring(5, 7)
											+ String.format("%06d",
													Integer.parseInt(strDid
															.substring(8), 16))));
							devList.add(sInfo);
						}

						int iBizCode;
						try {
							// Repeats the whole lookup while it returns 717.
							do {
								iBizCode = mUserDeviceRelationBiz
										.queryScanedUserPedometerRelationDS(devList);
							} while (iBizCode == 717);

							// Only code 0 shows the list; any other code leaves the scanning view
							// as it is.
							if (iBizCode == 0) {
								mHandler.obtainMessage(
										MSG_SHOW_SCANED_PEDOMETER)
										.sendToTarget();
							}
						} catch (NetworkException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							// In each failure case below, an error toast is posted without a
							// marker, and the list is still shown without server data.
							mHandler.obtainMessage(1001)
									.sendToTarget();
							mHandler.obtainMessage(MSG_SHOW_SCANED_PEDOMETER)
									.sendToTarget();
						} catch (NetworkTimeoutException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mHandler.obtainMessage(1002)
									.sendToTarget();
							mHandler.obtainMessage(MSG_SHOW_SCANED_PEDOMETER)
									.sendToTarget();
						} catch (ServerNotResponseException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mHandler.obtainMessage(1003)
									.sendToTarget();
							mHandler.obtainMessage(MSG_SHOW_SCANED_PEDOMETER)
									.sendToTarget();
						} catch (BusinessException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mHandler.obtainMessage(1004)
									.sendToTarget();
							mHandler.obtainMessage(MSG_SHOW_SCANED_PEDOMETER)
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
							mHandler.obtainMessage(1000,
									strMsg).sendToTarget();
						}

					}
				}
			}).start();
		}
	}

	/**
	 * Connects to the picked device and then starts BindSyncRunnable on a new thread. A failed or
	 * closed connection reports MSG_BIND_PEDOMETER_FAIL and stops there.
	 */
	class BindConnRunnable implements Runnable {

		@Override
		public void run() {
			try {
				if (!BleProtocolHelper.connect(connector, info.getDev(), 10,
						10000)) {
					mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL,
							PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
					return;
				}
			} catch (BleProtocolHelper.BleClosedException e) {
				mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL,
						PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
				return;
			}

			// A scan result that carries a user name switches the dialog to the bandingconfirm
			// section while binding goes on.
			if (!StringUtils.isNull(info.getUserName())) {
				mHandler.obtainMessage(MSG_REGAIN_BIND_PEDOMETER)
						.sendToTarget();
			}

			new Thread(new BindSyncRunnable()).start();
		}

	}

	/**
	 * Runs after the connection is up. It calls manual_bind when the pick carries a user name,
	 * runs sync, binds the device to uid on the server, uploads its data, writes back config and
	 * then posts success. Every exit path closes the device, through closeDevice or the finally
	 * block.
	 */
	class BindSyncRunnable implements Runnable {
		/**
		 * Date bounds that the delayed refresh thread fills and passes to
		 * getNetDayAndHalfHourDataWithoutHandler.
		 */
		private String mThisMonthFirstDay;
		private String mThisMonthNextDay;
		private String mThisWeekFirstHalfHour;
		private String mThisWeekNextHalfHour;

		@Override
		public void run() {

			BleDevice usrDev = info.getDev();

			if (!StringUtils.isNull(info.getUserName())) {
				try {
					if (!BleProtocolHelper.manual_bind(connector, info.getDev())) {
						mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL,
								PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
						closeDevice(usrDev);
						return;
					}
				} catch (BleProtocolHelper.BleClosedException e) {
					mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL,
							PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
					closeDevice(usrDev);
					return;
				}
			}

			// syncInfo supplies the power, software version and merge input used later, so any
			// sync failure ends the bind.
			Ido2ProtocolData.DataSyncInfo syncInfo = null;
			try {
				LogUtils.i(mContext, "send time sync");
				syncInfo = BleProtocolHelper.sync(connector, usrDev);
			} catch (BleProtocolHelper.BleClosedException e1) {
				mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL,
						PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
				closeDevice(usrDev);
				return;
			} catch (BleProtocolHelper.BleDisconnectedException e1) {
				mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL,
						PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
				closeDevice(usrDev);
				return;
			} catch (BleProtocolHelper.BleSendErrorException e1) {
				mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL,
						PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
				closeDevice(usrDev);
				return;
			}

			LogUtils.i(mContext, "send time sync ...");

			// Empty holders passed to the upload; they are written to the device only if both are
			// non-empty after a successful upload.
			Ido2ProtocolData.DataCfgBytes dataCfgBytes = new Ido2ProtocolData.DataCfgBytes();
			Ido2ProtocolData.DataCluesBytes dataCluesBytes = new Ido2ProtocolData.DataCluesBytes();
			Ido2ProtocolData.DataGoalBytes dataGoalBytes = new Ido2ProtocolData.DataGoalBytes();

			try {
				int iBizCode;

				// Binds uid and the picked id on the server, repeating while the call returns 717.
				do {
					iBizCode = mUserDeviceRelationBiz
							.bindUserPedometerDS(uid,
									info.getPedometerId());
				} while (iBizCode == 717);

				// Code 2000 posts the fail dialog with PEDOMETER_NOT_EXIST_TAG, which adds a
				// toast, and returns; the finally block still runs.
				if (iBizCode == 2000) {
					LogUtils.e(mContext, "服务器不存在标识为"
							+ info.getPedometerId() + "的计步器", null);
					mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL,
							PEDOMETER_NOT_EXIST_TAG).sendToTarget();

					try {
						BleProtocolHelper.close(connector, usrDev);
					} catch (BleProtocolHelper.BleClosedException e) {
						return;
					}

					return;
				}
				boolean isOK = false;
				// Codes other than 0 and 2000 show the pair-fail dialog. The connection is still
				// closed in finally.
				if (iBizCode != 0) {
					mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL,
							PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
				}
				if (iBizCode == 0) {
					try {
						// phd_start returns chunks read from the device, and merge joins them with
						// syncInfo into one byte array for upload.
						ArrayList<byte[]> phdDataList = BleProtocolHelper
								.phd_start(connector, usrDev);

						byte[] totalPhdData = BleProtocolHelper.merge(
								phdDataList, syncInfo);

						try {
							do {
								iBizCode = mSportDataBiz
										.uploadPedometerWithForceIssuedConfigDS(
												uid, info.getPedometerId(),
												syncInfo.power,
												syncInfo.head.softwareVersion,
												totalPhdData, dataCfgBytes,
												dataCluesBytes,
												dataGoalBytes);
							} while (iBizCode == 717);

							// Only code 0 counts as a successful upload; it sets isOK and stores
							// three preference flags as true.
							if (iBizCode == 0) {
								isOK = true;
								AppPreferencesUtils.putBoolean(mContext,
										"day_sport_data_cache_sync",
										true);
								AppPreferencesUtils
										.putBoolean(
												mContext,
												"firend_ranking_force_sync",
												true);
								AppPreferencesUtils
										.putBoolean(
												mContext,
												"sport_data_force_sync",
												true);
							} else if (iBizCode == 2001) {
								LogUtils.e(mContext,
										"用户未绑定标识为" + info.getPedometerId()
												+ "的计步器", null);
							} else if (iBizCode == 2100) {
								StringBuffer sbBuff = new StringBuffer();
								// Code 2100 logs the whole upload as hex, two digits per byte. A
								// byte of -1 prints as "ff", because %x on a Byte adds 256 to
								// negative values.
								for (byte element : totalPhdData) {
									int da = element;

									if (da <= 0) {
										da = (int) (da + 256);
									}

									sbBuff.append(String.format(
											"%1$02x",
											Byte.valueOf((byte) element)));
								}
								LogUtils.e(mContext,
										"【自动同步.蓝牙同步】运动数据无法解析",
										sbBuff.toString(), null);
							}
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
							mHandler.obtainMessage(
									1000, strMsg)
									.sendToTarget();
						} catch (NetworkException e) {
							LogUtils.e(mContext, e.getMessage(), e);
						} catch (NetworkTimeoutException e) {
							LogUtils.e(mContext, e.getMessage(), e);
						} catch (ServerNotResponseException e) {
							LogUtils.e(mContext, e.getMessage(), e);
						} catch (BusinessException e) {
							LogUtils.e(mContext, e.getMessage(), e);
						}

						// phd_end is told whether the upload succeeded. It runs even after a
						// network or business exception, since those are caught above.
						BleProtocolHelper.phd_end(connector, usrDev, isOK);

						// Config and clues are sent only after a successful upload and only when
						// both holders are non-empty.
						if (isOK && !dataCfgBytes.isEmpty()
								&& !dataCluesBytes.isEmpty()) {
							BleProtocolHelper.cfg(connector, usrDev,
									dataCfgBytes);
							BleProtocolHelper.clues(connector, usrDev,
									dataCluesBytes);
						}
					} catch (BleProtocolHelper.BleClosedException e) {
					} catch (BleProtocolHelper.BleDisconnectedException e) {
					} catch (BleProtocolHelper.BleSendErrorException e) {
					}
					// Success is posted whenever the server bind returned 0, even if the upload or
					// write-back failed, because Bluetooth errors in that block are swallowed.
					mHandler.obtainMessage(MSG_BIND_PEDOMETER_SUCCESS)
							.sendToTarget();
					// 在同步2秒之后同步数据
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// Runs on the main thread 2 seconds after success and moves the day
							// and half-hour queries to a new thread.
							new Thread(new Runnable() {

								@Override
								public void run() {
									long lCurMillis = System
											.currentTimeMillis();
									// lDayTo is one day after now and is the end of both ranges.
									long lDayTo = TimeUtils.modDay(
											lCurMillis, 1);
									// 日数据
									mThisMonthFirstDay = TimeUtils
											.getFirstDayInMonth(lCurMillis);// 当月第一天
									mThisMonthNextDay = TimeUtils.format(
											lDayTo,
											"yyyy-MM-dd kk:mm:ss");// 明天
									// 半个小时数据
									mThisWeekFirstHalfHour = TimeUtils
											.getFirstDayInWeek(lCurMillis);
									// The half-hour range shares the day range's end, so it runs
									// from the first day of this week to tomorrow.
									mThisWeekNextHalfHour = mThisMonthNextDay;

									getNetDayAndHalfHourDataWithoutHandler(
											mThisMonthFirstDay,
											mThisMonthNextDay,
											mThisWeekFirstHalfHour,
											mThisWeekNextHalfHour);

								}
							}).start();
						}
					}, 2000);
				}
			} catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				// Failures here carry UPDATA_DEVICERELATION, so the handler shows the pair-fail
				// dialog with quit and retry instead of a toast.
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
					strMsg = mResources
							.getString(R.string.recover_token_not_found_user_id);
				} else if (e.getType() == 2) {
					strMsg = mResources
							.getString(R.string.recover_token_password_error);
				}
				mHandler.obtainMessage(1000, strMsg).sendToTarget();
			} finally {
				try {
					// Closes the device on every path out of the bind, including after the inner
					// close for code 2000; a BleClosedException here is ignored.
					BleProtocolHelper.close(connector, usrDev);
				} catch (BleProtocolHelper.BleClosedException e) {
				}
			}
		}
	}

	// 刷新数据事件响应监听
	static class IncomingHandler extends Handler {
		/**
		 * A weak reference, so pending messages do not keep a finished activity alive; messages
		 * that arrive after it is gone are dropped.
		 */
		private WeakReference<SetFriendIDOActivity> mActivity;

		public IncomingHandler(SetFriendIDOActivity activity) {
			mActivity = new WeakReference<SetFriendIDOActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SetFriendIDOActivity activity = mActivity.get();
			if (activity != null) {
				// Each case is the UI step for one message code; the cases run on the main thread
				// in the order the messages were posted.
				switch (msg.what) {
				case MSG_PRESS_PEDOMETER:
					activity.bleScan();
					break;
				case MSG_SCAN_PEDOMETER_FAIL:
					activity.menuDialog.show();
					activity.hideAllNoticeView();
					activity.ido_banding_notice_issuccessconfirm_layout
							.setVisibility(View.VISIBLE);
					activity.ido_banding_issucessful
							.setText(activity.mResources
									.getString(R.string.scan_fail));
					activity.ido_banding_fail_exit_btn
							.setVisibility(View.VISIBLE);
					activity.ido_banding_fail_reband_btn
							.setVisibility(View.VISIBLE);
					activity.ido_banding_fail_exit_btn
							.setText(activity.mResources
									.getString(R.string.quit));
					activity.ido_banding_fail_reband_btn
							.setText(activity.mResources
									.getString(R.string.regain_scan));
					break;
				case MSG_SHOW_SCANED_PEDOMETER:
					// The only place isBusy is cleared, which lets the user leave the screen.
					activity.isBusy = false;
					activity.set_ido_found_count.setText(String
							.valueOf(activity.devList.size()));

					activity.mScanningOrNodeviceRl.setVisibility(View.GONE);
					activity.mScanningDeviceRl.setVisibility(View.VISIBLE);
					activity.set_ido_sacn_result.setVisibility(View.VISIBLE);

					// 根据设备数目设置listview的高度
					activity.set_ido_sacn_result.getLayoutParams().height = ImageUtils
							.dip2px(activity, 65)
							* activity.devList.size() + 10;
					// The height set above is 65dp per row plus 10 px; with three rows and 65dp
					// converting to 130 px, it becomes 400 px.
					activity.mAdapter.notifyDataSetChanged();
					break;
				// Shows the success section with its single button, which leads back to
				// MainActivity.
				case MSG_BIND_PEDOMETER_SUCCESS:
					activity.hideAllNoticeView();
					activity.ido_banding_notice_issuccessconfirm_layout
							.setVisibility(View.VISIBLE);
					activity.ido_banding_issucessful
							.setText(activity.mResources
									.getString(R.string.pair_success));
					activity.ido_banding_success_btn.setVisibility(View.VISIBLE);
					break;
				// Replaces the connecting section with the bandingconfirm section while binding
				// continues.
				case MSG_REGAIN_BIND_PEDOMETER:
					activity.hideAllNoticeView();
					activity.ido_banding_notice_bandingconfirm_layout
							.setVisibility(View.VISIBLE);
					break;
				case MSG_BIND_PEDOMETER_FAIL:
					activity.menuDialog.show();
					activity.hideAllNoticeView();
					activity.ido_banding_notice_issuccessconfirm_layout
							.setVisibility(View.VISIBLE);
					activity.ido_banding_issucessful
							.setText(activity.mResources
									.getString(R.string.pair_fail));
					activity.ido_banding_fail_exit_btn
							.setVisibility(View.VISIBLE);
					activity.ido_banding_fail_reband_btn
							.setVisibility(View.VISIBLE);
					activity.ido_banding_fail_exit_btn
							.setText(activity.mResources
									.getString(R.string.quit));
					activity.ido_banding_fail_reband_btn
							.setText(activity.mResources
									.getString(R.string.regain_pair));
					// msg.obj is unboxed here, so every sender must pass an Integer tag; each
					// shown sender passes one.
					if ((Integer) msg.obj == PEDOMETER_NOT_EXIST_TAG) {
						ToastUtils
								.showShort(
										activity,
										activity.mResources
												.getString(R.string.pedometer_not_activate));
					}
					break;
				// Opens EntryActivity with isClearLoginCache set and toasts the message text.
				case 1000: {
					// 需要重新登录
					Intent intent = new Intent(activity, EntryActivity.class);
					intent.putExtra("isClearLoginCache", true);
					activity.startActivity(intent);
					ToastUtils.showShort(activity, msg.obj.toString());
					break;
				}
				// Codes 1001 to 1004 differ only in their toast text. With the
				// UPDATA_DEVICERELATION marker, all four show the same pair-fail dialog instead.
				case 1001:
					if (msg.obj != null
							&& (Integer) msg.obj == activity.UPDATA_DEVICERELATION) {
						activity.menuDialog.show();
						activity.hideAllNoticeView();
						activity.ido_banding_notice_issuccessconfirm_layout
								.setVisibility(View.VISIBLE);
						activity.ido_banding_issucessful
								.setText(activity.mResources
										.getString(R.string.pair_fail));
						activity.ido_banding_fail_exit_btn
								.setVisibility(View.VISIBLE);
						activity.ido_banding_fail_reband_btn
								.setVisibility(View.VISIBLE);
						activity.ido_banding_fail_exit_btn
								.setText(activity.mResources
										.getString(R.string.quit));
						activity.ido_banding_fail_reband_btn
								.setText(activity.mResources
										.getString(R.string.regain_pair));
					} else {
						ToastUtils
								.showShort(
										activity,
										activity.mResources
												.getString(R.string.network_instability));
					}
					break;
				case 1002:
					if (msg.obj != null
							&& (Integer) msg.obj == activity.UPDATA_DEVICERELATION) {
						activity.menuDialog.show();
						activity.hideAllNoticeView();
						activity.ido_banding_notice_issuccessconfirm_layout
								.setVisibility(View.VISIBLE);
						activity.ido_banding_issucessful
								.setText(activity.mResources
										.getString(R.string.pair_fail));
						activity.ido_banding_fail_exit_btn
								.setVisibility(View.VISIBLE);
						activity.ido_banding_fail_reband_btn
								.setVisibility(View.VISIBLE);
						activity.ido_banding_fail_exit_btn
								.setText(activity.mResources
										.getString(R.string.quit));
						activity.ido_banding_fail_reband_btn
								.setText(activity.mResources
										.getString(R.string.regain_pair));

					} else {
						ToastUtils
								.showShort(
										activity,
										activity.mResources
												.getString(R.string.network_timeout));
					}

					break;
				case 1003:
					if (msg.obj != null
							&& (Integer) msg.obj == activity.UPDATA_DEVICERELATION) {
						activity.menuDialog.show();
						activity.hideAllNoticeView();
						activity.ido_banding_notice_issuccessconfirm_layout
								.setVisibility(View.VISIBLE);
						activity.ido_banding_issucessful
								.setText(activity.mResources
										.getString(R.string.pair_fail));
						activity.ido_banding_fail_exit_btn
								.setVisibility(View.VISIBLE);
						activity.ido_banding_fail_reband_btn
								.setVisibility(View.VISIBLE);
						activity.ido_banding_fail_exit_btn
								.setText(activity.mResources
										.getString(R.string.quit));
						activity.ido_banding_fail_reband_btn
								.setText(activity.mResources
										.getString(R.string.regain_pair));
					} else {
						ToastUtils
								.showShort(
										activity,
										activity.mResources
												.getString(R.string.server_not_response));
					}

					break;
				case 1004:
					if (msg.obj != null
							&& (Integer) msg.obj == activity.UPDATA_DEVICERELATION) {
						activity.menuDialog.show();
						activity.hideAllNoticeView();
						activity.ido_banding_notice_issuccessconfirm_layout
								.setVisibility(View.VISIBLE);
						activity.ido_banding_issucessful
								.setText(activity.mResources
										.getString(R.string.pair_fail));
						activity.ido_banding_fail_exit_btn
								.setVisibility(View.VISIBLE);
						activity.ido_banding_fail_reband_btn
								.setVisibility(View.VISIBLE);
						activity.ido_banding_fail_exit_btn
								.setText(activity.mResources
										.getString(R.string.quit));
						activity.ido_banding_fail_reband_btn
								.setText(activity.mResources
										.getString(R.string.regain_pair));

					} else {
						ToastUtils
								.showShort(activity,
										activity.mResources
												.getString(R.string.server_error));
					}
					break;
				default:
					break;
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Handles the dialog buttons: confirm starts the bind, the fail buttons quit or rescan,
		// and success returns to MainActivity.
		switch (v.getId()) {
		case R.id.ido_banding_cancle:
			menuDialog.dismiss();
			break;
		case R.id.ido_banding_confirm:
			// Blocks leaving while the bind threads run and switches the dialog to the connecting
			// section.
			isBusy = true;
			hideAllNoticeView();
			ido_banding_notice_banding_layout.setVisibility(View.VISIBLE);
			new Thread(new BindConnRunnable()).start();
			break;
		case R.id.ido_banding_fail_exit_btn:
			menuDialog.dismiss();
			setResult(1);
			finish();
			this.overridePendingTransition(R.anim.rank_alpha_in,
					R.anim.slide_right_out);
			break;
		// Rescan also comes from the scan-fail dialog. It shows the scanning view again and calls
		// bleScan directly, without checkBT.
		case R.id.ido_banding_fail_reband_btn:
			menuDialog.dismiss();
			// 再次显示搜索页面
			mScanningOrNodeviceRl.setVisibility(View.VISIBLE);
			mScanningDeviceRl.setVisibility(View.GONE);
			set_ido_sacn_result.setVisibility(View.GONE);
			bleScan();
			break;
		case R.id.ido_banding_success_btn:
			menuDialog.dismiss();
			Intent back_Intent2 = new Intent(this, MainActivity.class);
			// CLEAR_TOP finishes the activities above an existing MainActivity in the task, this
			// one included.
			back_Intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(back_Intent2);
			this.overridePendingTransition(R.anim.rank_alpha_in,
					R.anim.slide_right_out);
			break;
		default:
			break;
		}
	}

	/**
	 * Closes the device connection and ignores BleClosedException, so failure paths in
	 * BindSyncRunnable can call it just before returning.
	 */
	private void closeDevice(BleDevice dev) {
		try {
			BleProtocolHelper.close(connector, dev);
		} catch (BleProtocolHelper.BleClosedException e) {
		}
	}

	/**
	 * Turns off every dialog section and button; callers then make visible only the part they
	 * need.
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
	 * 获取网络服务器跟用户有关的日数据和半小时数据 (不带Handler通知)
	 * 
	 * @param strDayFrom
	 * @param strDayTo
	 * @param strHalfHourFrom
	 * @param strHalfHourTo
	 */
	private void getNetDayAndHalfHourDataWithoutHandler(String strDayFrom,
			String strDayTo, String strHalfHourFrom, String strHalfHourTo) {
		try {
			// 日数据
			int iBizCode;
			// Each query runs only when neither of its bounds is null per StringUtils.isNull. Both
			// queries use the last logged-in user id from preferences, not uid.
			if (!StringUtils.isNull(strDayFrom) && !StringUtils.isNull(strDayTo)) {
				do {
					// Retries while the call returns 717; the final result code is not checked.
					iBizCode = mSportDataBiz.queryDayDS(
							AppPreferencesUtils.getLastLoginUserId(mContext),
							strDayFrom, strDayTo);
				} while (iBizCode == 717);
			}

			// 半小时数据
			if (!StringUtils.isNull(strHalfHourFrom)
					&& !StringUtils.isNull(strHalfHourTo)) {
				do {
					iBizCode = mSportDataBiz
							.queryHalfHourDS(AppPreferencesUtils
									.getLastLoginUserId(mContext),
									strHalfHourFrom, strHalfHourTo);
				} while (iBizCode == 717);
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
			// A relogin failure here also sends the user to EntryActivity through code 1000.
			mHandler.obtainMessage(1000, strMsg)
					.sendToTarget();
		}
	}

	/**
	 * Rows mirror devList; getItem returns null, so callers read devList by position instead.
	 */
	final class ResultAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private ResultAdapter() {
			mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return devList.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on each call; convertView is not reused.
			convertView = mInflater.inflate(
					R.layout.ido2_deice_detil_list_item_, null);
			ImageView idoIcon = (ImageView) convertView
					.findViewById(R.id.ido_device_detil_ido_icon);
			TextView idoDeviceDetailUserName = (TextView) convertView
					.findViewById(R.id.ido_device_detail_username);
			TextView idoDeviceDetailIdoNo = (TextView) convertView
					.findViewById(R.id.ido_device_detail_ido_no);
			ScanResult sResult = devList.get(position);
			int iPedometerId = sResult.getPedometerId();
			String strPedometerId = String.valueOf(iPedometerId);
			// Uses the same last-three-digits rule as the confirm prompt.
			strPedometerId = strPedometerId.substring(strPedometerId.length()-3, strPedometerId.length());
			idoDeviceDetailIdoNo.setText(strPedometerId);
			String strUserName = sResult.getUserName();
			if (!StringUtils.isNull(strUserName)) {
				idoDeviceDetailUserName.setText(StringUtils.subWithDots(
						strUserName, 16)
						+ mResources.getString(R.string.of_obnetia));
			} else {
				idoDeviceDetailUserName
						.setText(mResources.getString(R.string.new_obnetia));
			}
			// PedometerInfoBiz derives the icon type and colour from the pedometer id.
			int type = PedometerInfoBiz.getType(iPedometerId);
			int color = PedometerInfoBiz.getColor(iPedometerId);
			ImageUtils.setIDOIcon(idoIcon, type, color,
					SetFriendIDOActivity.this, false);

			return convertView;
		}
	}

	/**
	 * Refreshes all user-device relations from the server, retrying on 717, then reloads the
	 * current user's relation from the local database. Errors are only logged, except relogin,
	 * which posts 1000.
	 */
	class SyncUserDeviceRelationTask implements Runnable{

		@Override
		public void run() {
			// 同步用户计步器之间绑定关系
			int iBizCode;
			try {
				do {
					iBizCode = mUserDeviceRelationBiz.queryAllRelationDS();
				} while (iBizCode == 717);

				// Reassigned on this thread while list taps read it on the UI thread.
				mUserDeviceRelationModel = mUserDeviceRelationBiz
						.queryUserPedometerRelationDB(uid);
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
				mHandler.obtainMessage(1000, strMsg)
						.sendToTarget();
			}
			
		}
		
	}

}

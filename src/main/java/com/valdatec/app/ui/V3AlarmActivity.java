/*
 * Lists the user's alarms (at most three), lets them be added, edited, deleted and toggled, and
 * pushes the result to the server and then to the bound band over Bluetooth. mAlarmClockModelList
 * is the edited copy that the list, the dialogs and the sync all share; the local database copy
 * changes only after a Bluetooth sync succeeds. SyncClockThread uploads the list, fetches the
 * issued config, then runs manualSyncV3, and reports through IncomingHandler. Each handler dialog
 * either saves to the database and closes, or chains to the failure dialog, whose button runs
 * RestoreClockThread to upload the database copy again and close.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtanix.ble.BleConnector;
import com.ixtanix.ble.BleDevice;
import com.ixtanix.ble.BleProtocolHelper;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData;
import com.valdatec.app.R;
import com.valdatec.app.biz.AlarmClockBiz;
import com.valdatec.app.biz.PedometerConfigBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.db.model.AlarmClockModel;
import com.valdatec.app.db.model.UserDeviceRelationModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.widget.Switch;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Only the add button is routed through the activity's onClick; list rows and dialogs use their
 * own listeners.
 */
public class V3AlarmActivity extends BaseActivity implements
        View.OnClickListener {
	
	public static final String TAG = "V3AlarmActivity";
	
	public static final int CLOSE_DEAL_PROGRESS = 0x99991;
	

	public static final int PLEASE_WATCH = 0x99992;

	/**
	 * 当前用户没有绑定设备
	 */
	public static final int USE_NOT_BIND_DEVICE = 0x99993;
	/**
	 * 配置下发蓝牙操作失败
	 */
	public static final int BLE_GOAL_CONFIG_FAIL = 0x99994;
	/**
	 * 配置下发蓝牙操作成功
	 */
	public static final int BLE_GOAL_CONFIG_SUCCESS = 0x99995;
	/**
	 * 配置下发连接失败
	 */
	public static final int BLE_CONNECT_FAIL = 0x99996;
	/**
	 * 配置下发失败，没扫描到设备
	 */
	public static final int NOT_FOUND_DEVICE = 0x99997;
	/**
	 * 配置下发执行发生的任务
	 */
	public static final int BLE_BIZ = 0x99998;
	/**
	 * 获取最新配置失败
	 */
	public static final int GET_ISSUSE_CONFIG_BIZ = 0x99999;
	
	private Context mContext;
	
	
	private Resources mResources;
	
	/**
	 * An IncomingHandler; worker threads post here so toasts and dialogs are shown on the UI
	 * thread.
	 */
	private Handler mHandler;
	
	private String mUserId;
	
	
	private UserDeviceRelationBiz mUserDeviceRelationBiz;
	
	
	private PedometerConfigBiz mPedometerConfigBiz;
	
	private AlarmClockBiz mAlarmClockBiz;

	
	/**
	 * Loaded once in initVariable; getUsrDeviceAdviseName builds the Bluetooth name from it, and a
	 * null value makes manualSyncV3 return USE_NOT_BIND_DEVICE.
	 */
	private UserDeviceRelationModel mUserDeviceRelationModel;
	
	/**
	 * The working copy shown by the adapter. Deletes, edits and switch toggles change only this
	 * list; isAlarmChanged compares it with the database, and updateAlarmClockInfoDB writes it
	 * back only after a successful sync.
	 */
	private List<AlarmClockModel> mAlarmClockModelList;
	
	
	private AlarmListAdapter mAlarmListAdapter;
	
	/**
	 * The progress dialog of the current sync or restore; every handler message dismisses it
	 * first.
	 */
	private AlertDialog mDealDialog;

	
	private ImageView v3_shake;
	
	private ImageView v3_shake_left;
	
	private ImageView v3_shake_right;

	
	private Button add_alarm;

	
	private ListView mV3_alarm_list;

	
	private ActionBar mActionBar;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v3_alarm_);
		initVariable();
		// initVariable calls finish() when a business object can't be built, so the views and data
		// are not set up for a closing screen.
		if (isFinishing()) {
			return;
		}
		initView();
		initData();
	}
	
	
	private void initVariable() 
	{
		mContext = this;
		
		mResources = getResources();
		
		// Every database and server query on this screen is keyed by this id.
		mUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
		
		// Created before the business objects so that the ReLoginException branch below can
		// already post to it.
		mHandler = new IncomingHandler(this);

		
		try {
			mAlarmClockBiz = new AlarmClockBiz(mContext);
			
			mPedometerConfigBiz = new PedometerConfigBiz(mContext);
			
			mUserDeviceRelationBiz = new UserDeviceRelationBiz(mContext);
		} catch (ReLoginException e)
		{
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			if (e.getType() == 1) {
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			}
			else if (e.getType() == 2) {
				strMsg = mResources.getString(R.string.recover_token_password_error);
			}
			// Reported through the handler, which shows the text and opens EntryActivity. Without
			// its business objects this screen can't run, so it closes.
			mHandler.obtainMessage(1000, strMsg).sendToTarget();
			finish();
			return;
		}

		mAlarmClockModelList = new ArrayList<AlarmClockModel>();
		// Read only once here; SyncClockThread reads the relation again on its own before fetching
		// the config.
		mUserDeviceRelationModel = mUserDeviceRelationBiz.queryUserPedometerRelationDB(mUserId);
	}
	
	
	private void initView()
	{
		mActionBar = getActionBar();
		
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		mActionBar.setDisplayShowTitleEnabled(true);
		
		mActionBar.setDisplayShowHomeEnabled(false);
		
		mActionBar.setTitle(mResources.getString(R.string.set_alarm));
		

		// The adapter reads the mAlarmClockModelList field on each call, so later replacing that
		// list (as initData does) is seen after notifyDataSetChanged.
		mAlarmListAdapter = new AlarmListAdapter(mContext);
		

		v3_shake = (ImageView) findViewById(R.id.v3_shake);
		
		v3_shake_left = (ImageView) findViewById(R.id.v3_shake_left);
		
		v3_shake_right = (ImageView) findViewById(R.id.v3_shake_right);

		
		add_alarm = (Button) findViewById(R.id.add_alarm);
		
		mV3_alarm_list = (ListView) findViewById(R.id.mV3_alarm_list);
		
		mV3_alarm_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// position indexes mAlarmClockModelList directly, since the adapter shows that
				// list in order with no header rows.
				final AlarmClockModel model = mAlarmClockModelList.get(position);

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("提示");
		        String[] alarm = new String[]{"编辑","删除"};
		        builder.setItems(alarm, new DialogInterface.OnClickListener() {

		              public void onClick(DialogInterface dialog, int which) {
		          		if (which == 0) {
							// The JSON carries the position so onActivityResult can replace this
							// entry when the edit comes back.
							String alarmClockInfo = getAlarmClockInfoJson(model,position);
							Intent intent = new Intent(V3AlarmActivity.this,V3AlarmSettingActivity.class);
							intent.putExtra("alarmClock", alarmClockInfo);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivityForResult(intent, 100);
							overridePendingTransition(R.anim.slide_right_in,R.anim.rank_alpha_out);
		          		} else if (which == 1) {
		          			// Deleting touches only the in-memory list; the database still holds
		          			// the alarm until a sync succeeds, so leaving now triggers the
		          			// unsaved-changes prompt.
		          			mAlarmClockModelList.remove(position);
		          			mAlarmListAdapter.notifyDataSetChanged();
		          			// Same limit as everywhere else: three or more alarms disable the add
		          			// button and change its text; fewer enable it again. After a delete
		          			// this leaves at most two, so the add button comes back.
		          			if (mAlarmClockModelList.size() >= 3) {
		          				add_alarm.setBackgroundResource(R.drawable.ido_btn_v2_confirm_focused);
		        				add_alarm.setEnabled(false);
		        				add_alarm.setText("最多添加三个闹钟");
		          			} else {
		          				add_alarm.setBackgroundResource(R.drawable.ido_btn_v2_confirm);
		        				add_alarm.setEnabled(true);
		        				add_alarm.setText("+添加闹钟");
		          			}
		          		}
		              }
		        });
		        // Returning true consumes the long press so no ordinary item click follows it.
		        builder.create().show();				return true;
			}
			
		});

		add_alarm.setOnClickListener(this);
		
		Animation anim_right = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.v3_shake_right_anim);
		Animation anim_left = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.v3_shake_left_anim);

		v3_shake_right.startAnimation(anim_right);
		v3_shake_left.startAnimation(anim_left);
		mV3_alarm_list.setAdapter(mAlarmListAdapter);
		// The two side images use animations from resources; the middle one gets the endless
		// rotation built in code.
		startShakeAnimation(v3_shake);
	}
	
	
	/**
	 * Rotates the view from 0 to 6 degrees (RotateAnimation takes degrees) about a pivot at 56.8%
	 * of its width and 74.5% of its height. CycleInterpolator(3) maps progress to a sine, so
	 * within each 1000 ms run the view swings three times between -6 and +6 degrees; the first run
	 * starts after 200 ms and a repeat count of -1 repeats forever.
	 */
	private void startShakeAnimation(View v)
	{
		float radian = 6f;
		float frequency = 3f;
		float duration = 1000;
		float delay = 200;
		CycleInterpolator interpolator = new CycleInterpolator(frequency);
		RotateAnimation animation = new RotateAnimation(0, radian, Animation.RELATIVE_TO_SELF,
                                         0.568f, Animation.RELATIVE_TO_SELF, 0.745f);
		animation.setDuration((long) duration);
		animation.setStartOffset((long) delay);
		animation.setRepeatCount(-1);
		animation.setInterpolator(interpolator);
		v.startAnimation(animation);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked; the request code is always 100 from both launch sites.
		// Any other result, such as a cancel, skips to the button update below.
		switch(resultCode) {
		case 0x2003:
			String alarmClockInfo = data.getStringExtra("alarmClock");
			// All values come back as strings, as getAlarmClockInfoJson writes them; Gson's
			// getAsInt parses a string primitive such as "3" into 3.
			JsonParser jsonParser=new JsonParser();//得到解析器                 
	        JsonElement jsonEmtResponse=jsonParser.parse(alarmClockInfo);//生成json对象  
	        JsonObject jsonObjResponse=jsonEmtResponse.getAsJsonObject();  
	        
			AlarmClockModel model = new AlarmClockModel();
			model.setUserId(jsonObjResponse.get("user_id").getAsString());
			model.setAlarmStatus(jsonObjResponse.get("status").getAsInt());
			model.setAlarmStartTime(jsonObjResponse.get("start").getAsString());
			model.setAwakeRange(jsonObjResponse.get("range").getAsInt());
			model.setAwakeWeeks(jsonObjResponse.get("weeks").getAsInt());
			int alarmEdit = jsonObjResponse.get("edit_alarm").getAsInt();
			// For an edit the old entry at the returned position is removed and the new model
			// appended, so an edited alarm moves to the end: editing position 0 of [A, B, C] gives
			// [B, C, A'].
			if (alarmEdit == 1) {
				int position = jsonObjResponse.get("position").getAsInt();
				mAlarmClockModelList.remove(position);
				mAlarmClockModelList.add(model);
				mAlarmListAdapter.notifyDataSetChanged();
			} else if (alarmEdit == 0) {
				mAlarmClockModelList.add(model);
				mAlarmListAdapter.notifyDataSetChanged();
			}
		// The case has no break and falls into default, which only leaves the switch.
		default:
			break;
		}
		// Recomputed after every result, including cancelled ones, so the button always matches
		// the current list size.
		if (mAlarmClockModelList.size() >= 3) {
			add_alarm.setBackgroundResource(R.drawable.ido_btn_v2_confirm_focused);
			add_alarm.setEnabled(false);
			add_alarm.setText("最多添加三个闹钟");
		} else {
			add_alarm.setBackgroundResource(R.drawable.ido_btn_v2_confirm);
			add_alarm.setEnabled(true);
			add_alarm.setText("+添加闹钟");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.alarm, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			// Up navigation behaves like the back key: with unsaved changes it asks first,
			// otherwise it closes at once.
			if (isAlarmChanged()) {
				final AlertDialog mAlertDialog = new AlertDialog.Builder(mContext).create();
				View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_two_choices, null);
				TextView content1 = (TextView)view.findViewById(R.id.tv_dialog_two_choices_first_line);
				TextView content2 = (TextView)view.findViewById(R.id.tv_dialog_two_choices_second_line);

				content1.setText("你的设置尚未同步到手环");
				content2.setText("不保存就退出吗？");
				Button leftBtn = (Button)view.findViewById(R.id.btn_dialog_two_choices_left);
				Button rightBtn = (Button)view.findViewById(R.id.btn_dialog_two_choices_right);
				leftBtn.setText("否");
				rightBtn.setText("是");
				mAlertDialog.setView(view);
				mAlertDialog.setCancelable(true);
				leftBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The left button only closes the prompt and stays on this screen.
						mAlertDialog.dismiss();
					}
				});

				rightBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mAlertDialog.dismiss();
						// Every way out of this screen sets result code 1, whether or not anything
						// was saved.
						setResult(1);
						V3AlarmActivity.this.finish();
						overridePendingTransition(R.anim.rank_alpha_in,R.anim.slide_right_out);
					}
				});
				mAlertDialog.show();
			} else {
				setResult(1);
				finish();
				overridePendingTransition(R.anim.rank_alpha_in,R.anim.slide_right_out);
			}
			break;
			}
		case R.id.alarm_sync:{
			// Sync is refused only when both the database and the working list are empty; with
			// alarms deleted down to none, it still runs so the empty list is pushed. The duration
			// 0 is Toast.LENGTH_SHORT.
			if (isAlarmNull()) {
				Toast.makeText(mContext, "无可用闹钟修改", 0).show();
				break;
			}
			// The progress dialog is not cancelable; it goes away only through a handler message
			// or the thread's finally block.
			mDealDialog = progressAlertMessage("正在同步");
			mDealDialog.show();
			new Thread(new SyncClockThread()).start();
			break;
		}
		default:
			break;
		}

		return true;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of back is handled, so a held key does not stack several prompts.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (isAlarmChanged()) {
				final AlertDialog mAlertDialog = new AlertDialog.Builder(mContext).create();
				View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_two_choices, null);
				TextView content1 = (TextView)view.findViewById(R.id.tv_dialog_two_choices_first_line);
				TextView content2 = (TextView)view.findViewById(R.id.tv_dialog_two_choices_second_line);

				content1.setText("你的设置尚未同步到手环");
				content2.setText("不保存就退出吗？");
				Button leftBtn = (Button)view.findViewById(R.id.btn_dialog_two_choices_left);
				Button rightBtn = (Button)view.findViewById(R.id.btn_dialog_two_choices_right);
				leftBtn.setText("否");
				rightBtn.setText("是");
				mAlertDialog.setView(view);
				mAlertDialog.setCancelable(true);
				leftBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mAlertDialog.dismiss();
					}
				});
				rightBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mAlertDialog.dismiss();
						setResult(1);
						V3AlarmActivity.this.finish();
						overridePendingTransition(R.anim.rank_alpha_in,R.anim.slide_right_out);
					}
				});
				mAlertDialog.show();
			} else {
				setResult(1);
				finish();
				overridePendingTransition(R.anim.rank_alpha_in,R.anim.slide_right_out);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	

	/**
	 * Pulls the alarms from the server on a worker thread, retrying as long as queryDS returns
	 * 717. Whatever the outcome, the finally block reads the local database on the UI thread and
	 * makes it the working list. Only a ReLoginException is reported to the user; the other
	 * failures are just logged.
	 */
	public void initData() 
	{	
		new Thread(new Runnable() {
			public void run() {
				try {
					int iBizCode;
					do {
						iBizCode = mAlarmClockBiz.queryDS(mUserId);
					} while (iBizCode == 717);
				} 
				catch (NetworkException e) {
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
				} finally {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The list reference is replaced rather than filled, which works
							// because the adapter reads the field each time; a null result becomes
							// an empty list so getCount never sees null.
							mAlarmClockModelList = mAlarmClockBiz.queryDB(mUserId);
							if (mAlarmClockModelList == null) {
								mAlarmClockModelList = new ArrayList<AlarmClockModel>();

							}
							if (mAlarmClockModelList.size() >= 3) {
								add_alarm.setBackgroundResource(R.drawable.ido_btn_v2_confirm_focused);
								add_alarm.setEnabled(false);
								add_alarm.setText("最多添加三个闹钟");
							} else {
								add_alarm.setBackgroundResource(R.drawable.ido_btn_v2_confirm);
								add_alarm.setEnabled(true);
								add_alarm.setText("+添加闹钟");
							}
							mAlarmListAdapter.notifyDataSetChanged(); 
						}
					});
				}
			}
		}).start();

	}
	

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.add_alarm:
			
			// No JSON extra is sent, so the setting screen opens for a new alarm; the result comes
			// back in onActivityResult.
			Intent ido_Intent = new Intent(this, V3AlarmSettingActivity.class);
			ido_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(ido_Intent, 100);
			overridePendingTransition(R.anim.slide_right_in,R.anim.rank_alpha_out);
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Returns false only when the database list and the working list have the same size and each
	 * pair at the same index matches on start time, status, range and weeks; the user id is not
	 * compared. Order matters: a database [A, B] against a working list [B, A] counts as changed,
	 * as does any size difference, such as 2 against 3.
	 */
	public boolean isAlarmChanged() {
		boolean isChanged = true;
		List<AlarmClockModel> listModels = mAlarmClockBiz.queryDB(mUserId);
		if (listModels == null) {
			listModels = new ArrayList<AlarmClockModel>();

		}
		if (listModels.size() == mAlarmClockModelList.size()) {
			for (int i = 0; i < listModels.size(); i++) {
				AlarmClockModel model1 = listModels.get(i);
				AlarmClockModel model2 = mAlarmClockModelList.get(i);
				// Matching pairs do nothing; the first mismatch returns true at once.
				if (model1.getAlarmStartTime().equals(model2.getAlarmStartTime()) &&
						model1.getAlarmStatus() == model2.getAlarmStatus() &&
						model1.getAwakeRange() == model2.getAwakeRange() &&
						model1.getAwakeWeeks() == model2.getAwakeWeeks()) {
				}else {
					return isChanged;
				}
			}
			isChanged = false;
		}
		return isChanged;
	}
	

	/**
	 * Also counts a null database result as empty.
	 */
	public boolean isAlarmNull() {
		List<AlarmClockModel> listClockModels = mAlarmClockBiz.queryDB(mUserId);
		if (listClockModels == null) {
			listClockModels = new ArrayList<AlarmClockModel>();
		}
		if (listClockModels.size() == 0 && mAlarmClockModelList.size() == 0) {
			return true;
		}
		return false;
	}
	

	/**
	 * Overwrites the stored alarms for this user with the working list; it runs only from the
	 * success dialog.
	 */
	public void updateAlarmClockInfoDB() 
	{
		mAlarmClockBiz.updateDB(mUserId, mAlarmClockModelList);
	}
	
	
	/**
	 * Runs on a worker thread and blocks for the whole exchange. It claims the shared connector,
	 * checks the adapter, initialises the service, scans for the band by name, connects, sends the
	 * goal bytes and closes. Every return after the claim frees the connector first. It returns
	 * BLE_GOAL_CONFIG_SUCCESS or BLE_GOAL_CONFIG_FAIL, or early with USE_NOT_BIND_DEVICE, 1, 6,
	 * NOT_FOUND_DEVICE or BLE_CONNECT_FAIL, each handled by the BLE_BIZ case of the handler.
	 */
	public int manualSyncV3(Ido2ProtocolData.DataGoalBytes dataGoalBytes)
	{
		String adviseName = getUsrDeviceAdviseName();
		if (adviseName == null) {
			return USE_NOT_BIND_DEVICE;
		}

		BleConnector connector = BleConnector.getInstance(mContext);

		// Spins with no pause until the connector is free for this manual sync.
		boolean isOccupied = connector.occupy(BleConnector.BLE_V2_MANUAL_SYNC);
		while (isOccupied == false) {
			LogUtils.i(mContext, "【配置下发】蓝牙被占用，请等待");
			isOccupied = connector.occupy(BleConnector.BLE_V2_MANUAL_SYNC);
		}

		// State 2 resets the adapter and carries on; state 1 ends the sync with result 1.
		int state = connector.getBluetoothState();
		if (state == 2) {
			connector.resetBluetooth();
			LogUtils.i(mContext, "【配置下发】重置蓝牙");
		} else if (state == 1) {
			LogUtils.i(mContext, "【配置下发】不支持蓝牙，结束");
			connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
			return 1;
		}

		if (BleProtocolHelper.init_ble_service(connector) == false) {
			LogUtils.i(mContext, "【配置下发】初始化蓝牙失败");
			connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
			return 6;
		}

		boolean mIsGoalIssued = false;
		try {
			LogUtils.i(mContext, "【配置下发】开始扫描");
			// One scan plus up to five more, each up to 10 s, so a band out of range can hold this
			// thread for about 60 s before NOT_FOUND_DEVICE.
			BleDevice usrDev = BleProtocolHelper.scan(connector, adviseName, 10 * 1000);
			int count = 0;
			// 未扫描到设备时最多再重新扫描5次
			while (usrDev == null && count != 5) {
				count++;
				usrDev = BleProtocolHelper.scan(connector, adviseName,10 * 1000);
			}
			if (usrDev != null) {
				LogUtils.i(mContext, "【配置下发】开始连接");
				// The arguments 5 and 10 * 1000 are passed through to BleProtocolHelper.connect as
				// given.
				boolean isConnected = BleProtocolHelper.connect(connector, usrDev, 5, 10 * 1000);
				if (isConnected == false) {
					connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
					LogUtils.i(mContext, "【配置下发】尝试连接设备失败，关闭蓝牙");
					return BLE_CONNECT_FAIL;
				} else {
					LogUtils.i(mContext, "【配置下发】连接成功");
					LogUtils.i(mContext, "【配置下发】开始闹钟信息配置下发");
					// Its return is the only thing that decides success; the connection is closed
					// right after whatever it returned.
					mIsGoalIssued = BleProtocolHelper.goals(connector, usrDev, dataGoalBytes);
					BleProtocolHelper.close(connector, usrDev);
				}
			}
			else {
				LogUtils.i(mContext, "【配置下发】未扫描到设备，关闭蓝牙");
				connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
				return NOT_FOUND_DEVICE;
			}
		}
		 catch (BleProtocolHelper.BleClosedException e) {
			LogUtils.i(mContext, "【配置下发】配置下发结束，蓝牙意外关闭");
		}
		catch (BleProtocolHelper.BleDisconnectedException e) {
			LogUtils.i(mContext, "【配置下发】配置下发结束，蓝牙意外断连");
		}
		catch (BleProtocolHelper.BleSendErrorException e) {
			LogUtils.i(mContext, "【配置下发】配置下发结束，蓝牙发送失败");
		}

		// Reached after a finished send or after any of the three Bluetooth exceptions; an
		// exception leaves mIsGoalIssued false, so the method returns BLE_GOAL_CONFIG_FAIL. This
		// log line is written in both cases.
		connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
		LogUtils.i(mContext, "【配置下发】配置下发成功，关闭蓝牙");
		if (mIsGoalIssued) {
			LogUtils.i(mContext, "【配置下发】配置下发成功");
			return BLE_GOAL_CONFIG_SUCCESS;

		} else {
			LogUtils.i(mContext, "【配置下发】配置下发失败，请重试");
			return BLE_GOAL_CONFIG_FAIL;
		}

	}
	
	
	/**
	 * Used after a failed or impossible sync: the worker uploads the database copy again and then
	 * always closes the screen.
	 */
	public void restoreAlarmClockInfo() 
	{
		mDealDialog = progressAlertMessage("正在恢复闹钟信息");
		mDealDialog.show();
		new Thread(new RestoreClockThread()).start();
	}
	
	class RestoreClockThread implements Runnable {

		@Override
		public void run() {
			try {
				// The database still holds the alarms from before the sync, because
				// updateAlarmClockInfoDB only runs after success, so this undoes the upload
				// SyncClockThread made first.
				List<AlarmClockModel> restoreList = mAlarmClockBiz.queryDB(mUserId);
				int iBizCode;
				do {
					iBizCode = mAlarmClockBiz.updateDS(restoreList);
				} while(iBizCode == 717);
			
			} catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1002).sendToTarget();
			} catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1003).sendToTarget();
			} catch (BusinessException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1004).sendToTarget();
			} catch (ReLoginException e) {
				LogUtils.e(mContext, e.getMessage(), e);

				String strMsg = null;
				if (e.getType() == 1) {
					strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
				}
				else if (e.getType() == 2) {
					strMsg = mResources.getString(R.string.recover_token_password_error);
				}
				mHandler.obtainMessage(1000, strMsg).sendToTarget();
			} finally {
				// Runs in every case, including failures and a NetworkException, which posts
				// nothing, so the screen always closes after a restore attempt.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mDealDialog.dismiss();
						setResult(1);
						V3AlarmActivity.this.finish();
						overridePendingTransition(R.anim.rank_alpha_in,R.anim.slide_right_out);
					}
				});
			}
		}
	}
	
	/**
	 * Uploads the working list, then fetches the issued config for the bound device and the
	 * current UTC date, then runs manualSyncV3 with the goal holder and posts its result as
	 * BLE_BIZ. Each server call is repeated while it returns 717.
	 */
	class SyncClockThread implements Runnable {

		@Override
		public void run() {
			try {
				int iBizCode;
				do {
					iBizCode = mAlarmClockBiz.updateDS(mAlarmClockModelList);
				} while (iBizCode == 717);
				// If the upload ends with any code other than 0 or 717, no message is posted and
				// only the finally block acts, dismissing the progress dialog.
				if (iBizCode == 0) {
					Ido2ProtocolData.DataCfgBytes dataCfgBytes = new Ido2ProtocolData.DataCfgBytes();
					Ido2ProtocolData.DataCluesBytes dataCluesBytes = new Ido2ProtocolData.DataCluesBytes();
					Ido2ProtocolData.DataGoalBytes dataGoalBytes = new Ido2ProtocolData.DataGoalBytes();
					// A missing relation is reported as USE_NOT_BIND_DEVICE, which leads to a
					// restore and close.
					UserDeviceRelationModel userDevice = mUserDeviceRelationBiz.queryUserPedometerRelationDB(mUserId);
					if (userDevice != null) {
						int iPedometerId = userDevice.getDeviceId();
						String strDate = TimeUtils.getCurUtcDateString();
						// The three holders are passed to queryIssuedConfigDS; only the goal
						// holder is then handed to manualSyncV3.
						do {
							iBizCode = mPedometerConfigBiz.queryIssuedConfigDS(iPedometerId, strDate, dataCfgBytes,
									dataCluesBytes, dataGoalBytes);
						} while (iBizCode == 717);
						if (iBizCode == 0) {
							int syncResult = manualSyncV3(dataGoalBytes);
							mHandler.obtainMessage(BLE_BIZ, syncResult).sendToTarget();

						} else {
							// A non-zero config code is sent as obj; the handler acts on 2000 and
							// 2001 and otherwise only dismisses the progress dialog.
							mHandler.obtainMessage(GET_ISSUSE_CONFIG_BIZ, iBizCode).sendToTarget();
						}
						
					} else {
						mHandler.obtainMessage(USE_NOT_BIND_DEVICE).sendToTarget();
					}
				}
			
			} catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1001).sendToTarget();
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1002).sendToTarget();
			} catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1003).sendToTarget();
			} catch (BusinessException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1004).sendToTarget();
			} catch (ReLoginException e) {
				LogUtils.e(mContext, e.getMessage(), e);

				String strMsg = null;
				if (e.getType() == 1) {
					strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
				}
				else if (e.getType() == 2) {
					strMsg = mResources.getString(R.string.recover_token_password_error);
				}
				mHandler.obtainMessage(1000, strMsg).sendToTarget();
			} finally {
				// The dialog is dismissed here as well as in the handler, since some paths post no
				// message.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mDealDialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Holds the activity only through a WeakReference, so a queued message does not keep a closed
	 * screen alive, and a message that arrives after the activity is gone is dropped.
	 */
	static class IncomingHandler extends Handler {
		private WeakReference<V3AlarmActivity> mActivity;

		public IncomingHandler(V3AlarmActivity activity) {
			mActivity = new WeakReference<V3AlarmActivity>(activity);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final V3AlarmActivity activity = mActivity.get();
			if (activity != null) {
				// Done before the switch, so any message, error or result, ends the progress
				// display.
				if (activity.mDealDialog != null) {
					activity.mDealDialog.dismiss();
				}
				switch (msg.what) {
				case 1001: {
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_instability));
					break;
				}
				// obj is the text chosen from the ReLoginException type; the login entry screen is
				// opened with a flag asking it to clear the login cache.
				case 1000: {
					ToastUtils.showShort(activity, msg.obj.toString());

					Intent intent = new Intent(activity, EntryActivity.class);
					intent.putExtra("isClearLoginCache", true);
					activity.startActivity(intent);
					break;
				}
				case 1002: {
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_timeout));
					break;
				}
				case 1003: {
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_not_response));
					break;
				}
				case 1004: {
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_error));
					break;
				}
				// Code 2000 shows a dialog whose button leads on to the sync failure dialog; 2001
				// is turned into USE_NOT_BIND_DEVICE.
				case GET_ISSUSE_CONFIG_BIZ: {
					switch ((Integer) msg.obj) {
					case 2000:
						final AlertDialog alertDialog1 = new AlertDialog.Builder(activity.mContext).create();
						View dialog1View = LayoutInflater.from(activity.mContext).inflate(R.layout.dialog_single_choice, null);
						TextView dialog1content = (TextView)dialog1View.findViewById(R.id.tv_dialog_single_choice);
						Button dialog1btn = (Button)dialog1View.findViewById(R.id.btn_dialog_single_choice);
						dialog1btn.setText("退出");
						dialog1btn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								alertDialog1.dismiss();
								activity.mHandler.obtainMessage(BLE_BIZ, BLE_GOAL_CONFIG_FAIL).sendToTarget();
							}
						});
						dialog1content.setText("计步器不存在");
						alertDialog1.setView(dialog1View);
						alertDialog1.setCancelable(false);
						alertDialog1.show();
						break;
					case 2001:
						activity.mHandler.obtainMessage(USE_NOT_BIND_DEVICE).sendToTarget();
						break;
					default:
						break;
					}					
					break;
				}	
				// The only way out of this dialog is its button, which restores the database copy
				// on the server and closes the screen.
				case USE_NOT_BIND_DEVICE:
					final AlertDialog alertDialog7 = new AlertDialog.Builder(activity.mContext).create();
					View dialog7View = LayoutInflater.from(activity.mContext).inflate(R.layout.dialog_single_choice, null);
					TextView dialog7content = (TextView)dialog7View.findViewById(R.id.tv_dialog_single_choice);
					Button dialog7btn = (Button)dialog7View.findViewById(R.id.btn_dialog_single_choice);
					dialog7btn.setText("好");
					dialog7btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							alertDialog7.dismiss();
							/**
							 * 没有绑定手环时无法同步,需要恢复到界面打开时的闹钟信息
							 */
							activity.restoreAlarmClockInfo();
						}
					});
					dialog7content.setText("用户未绑定设备");
					alertDialog7.setView(dialog7View);
					alertDialog7.setCancelable(false);
					alertDialog7.show();
					break;
				// Most failure results show a dialog whose button posts BLE_GOAL_CONFIG_FAIL, so
				// every failure path ends in that dialog and its restore.
				case BLE_BIZ: {
					switch ((Integer) msg.obj) {
					// Pressing the button uploads the database copy again and closes the screen
					// without saving the working list.
					case BLE_GOAL_CONFIG_FAIL: {
						final AlertDialog alertDialog6 = new AlertDialog.Builder(activity.mContext).create();
						View dialog6View = LayoutInflater.from(activity.mContext).inflate(R.layout.dialog_single_choice, null);
						TextView dialog6content = (TextView)dialog6View.findViewById(R.id.tv_dialog_single_choice);

						Button dialog6btn = (Button)dialog6View.findViewById(R.id.btn_dialog_single_choice);
						dialog6btn.setText("好");
						dialog6btn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								alertDialog6.dismiss();
								/**
								 * 执行同步蓝牙时出现错误需要恢复到界面打开时的模样
								 */
								activity.restoreAlarmClockInfo();
							}
						});
						dialog6content.setText("同步失败 ");
						alertDialog6.setView(dialog6View);
						alertDialog6.setCancelable(false);
						alertDialog6.show();
						break;
					}
					// Only here is the working list written to the database, just before the
					// screen closes.
					case BLE_GOAL_CONFIG_SUCCESS: {
						final AlertDialog alertDialog5 = new AlertDialog.Builder(activity.mContext).create();
						View dialog5View = LayoutInflater.from(activity.mContext).inflate(R.layout.dialog_single_choice, null);
						TextView dialog5content = (TextView)dialog5View.findViewById(R.id.tv_dialog_single_choice);

						Button dialog5btn = (Button)dialog5View.findViewById(R.id.btn_dialog_single_choice);
						dialog5btn.setText("好");
						dialog5btn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								alertDialog5.dismiss();
								//当蓝牙同步成功时,此时将数据更新到数据库
								activity.updateAlarmClockInfoDB();
								activity.setResult(1);
								activity.finish();
								activity.overridePendingTransition(R.anim.rank_alpha_in,R.anim.slide_right_out);
							}
						});
						dialog5content.setText("同步成功 ");
						alertDialog5.setView(dialog5View);
						alertDialog5.setCancelable(false);
						alertDialog5.show();
						break;
					}
					case NOT_FOUND_DEVICE: {
						final AlertDialog alertDialog3 = new AlertDialog.Builder(activity.mContext).create();
						View dialog3View = LayoutInflater.from(activity.mContext).inflate(R.layout.dialog_single_choice, null);
						TextView dialog3content = (TextView)dialog3View.findViewById(R.id.tv_dialog_single_choice);

						Button dialog3btn = (Button)dialog3View.findViewById(R.id.btn_dialog_single_choice);
						dialog3btn.setText("好");
						dialog3btn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								alertDialog3.dismiss();
								activity.mHandler.obtainMessage(BLE_BIZ, BLE_GOAL_CONFIG_FAIL).sendToTarget();
							}
						});
						dialog3content.setText("未检测到手表\n请确认您的手表开机并且在您的身边。");
						alertDialog3.setView(dialog3View);
						alertDialog3.setCancelable(false);
						alertDialog3.show();
						break;
					}
					case BLE_CONNECT_FAIL: {
						final AlertDialog alertDialog4 = new AlertDialog.Builder(activity.mContext).create();
						View dialog4View = LayoutInflater.from(activity.mContext).inflate(R.layout.dialog_single_choice, null);
						TextView dialog4content = (TextView)dialog4View.findViewById(R.id.tv_dialog_single_choice);

						Button dialog4btn = (Button)dialog4View.findViewById(R.id.btn_dialog_single_choice);
						dialog4btn.setText("好");
						dialog4btn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								alertDialog4.dismiss();
								activity.mHandler.obtainMessage(BLE_BIZ, BLE_GOAL_CONFIG_FAIL).sendToTarget();
							}
						});
						dialog4content.setText("蓝牙连接失败");
						alertDialog4.setView(dialog4View);
						alertDialog4.setCancelable(false);
						alertDialog4.show();
						break;
					}
					// Result 1 comes from manualSyncV3 when the adapter state is 1.
					case 1: {
						final AlertDialog alertDialog2 = new AlertDialog.Builder(activity.mContext).create();
						View dialog2View = LayoutInflater.from(activity.mContext).inflate(R.layout.dialog_single_choice, null);
						TextView dialog2content = (TextView)dialog2View.findViewById(R.id.tv_dialog_single_choice);

						Button dialog2btn = (Button)dialog2View.findViewById(R.id.btn_dialog_single_choice);
						dialog2btn.setText("退出");
						dialog2btn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								alertDialog2.dismiss();
								activity.mHandler.obtainMessage(BLE_BIZ, BLE_GOAL_CONFIG_FAIL).sendToTarget();
							}
						});
						dialog2content.setText("手机蓝牙不支持!");
						alertDialog2.setView(dialog2View);
						alertDialog2.setCancelable(false);
						alertDialog2.show();
						break;
					}
					// Result 6 comes from manualSyncV3 when init_ble_service fails.
					case 6: {
						final AlertDialog alertDialog = new AlertDialog.Builder(activity.mContext).create();
						View dialogView = LayoutInflater.from(activity.mContext).inflate(R.layout.dialog_single_choice, null);
						TextView dialog1content = (TextView)dialogView.findViewById(R.id.tv_dialog_single_choice);

						Button dialog1btn = (Button)dialogView.findViewById(R.id.btn_dialog_single_choice);
						dialog1btn.setText("退出");
						dialog1btn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								alertDialog.dismiss();
								activity.mHandler.obtainMessage(BLE_BIZ, BLE_GOAL_CONFIG_FAIL).sendToTarget();
							}
						});
						dialog1content.setText("蓝牙初始化失败");
						alertDialog.setView(dialogView);
						alertDialog.setCancelable(false);
						alertDialog.show();
						break;
					}
					default:
						break;
					}
					break;
				}
				default:
					break;
				}
			}
		}
	}
	

	
	/**
	 * Builds the advertised Bluetooth name from the bound device id: the first two decimal digits
	 * stay as text, and the rest are parsed and written as upper-case hex, padded to at least six
	 * digits. Returns null when no device is bound.
	 */
	private String getUsrDeviceAdviseName() {
		String adviseName = null;
		if (mUserDeviceRelationModel == null) {
			adviseName = null;
		} else {
			String deviceIdStr = String.valueOf(mUserDeviceRelationModel.getDeviceId());

			// Needs an id with at least three decimal digits for both substrings and the parse to
			// succeed.
			String name1= deviceIdStr.substring(0,2);
			String name2 = deviceIdStr.substring(2);
			int deviceId2 = Integer.parseInt(name2);

			// For example, id 12345678 gives name1 "12" and 345678, which is 5464E in hex, padded
			// to "05464E"; the name is the prefix followed by "1205464E".
			adviseName = "DAMAI" + name1 + String.format("%06x", deviceId2).toUpperCase(Locale.getDefault());
		}
		return adviseName;
	}
	
	
	/**
	 * Encodes one alarm for the setting screen as a JSON object of strings. Besides building the
	 * map it also sets the edit mark on the model itself, which lives in the working list.
	 */
	public String getAlarmClockInfoJson(AlarmClockModel model,int position) {
		//做是否编辑记号
		model.setAlarmEdit(1);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user_id", model.getUserId());
		map.put("status", String.valueOf(model.getAlarmStatus()));
		map.put("start", model.getAlarmStartTime());
		map.put("range", String.valueOf(model.getAwakeRange()));
		map.put("weeks", String.valueOf(model.getAwakeWeeks()));
		// edit_alarm 1 and the position tell onActivityResult to replace this entry instead of
		// appending a new one.
		map.put("edit_alarm", String.valueOf(1));
		map.put("position", String.valueOf(position));
		return new Gson().toJson(map);
		
	}
	
	/**
	 * Returns a non-cancelable dialog without showing it; the caller shows it and stores it in
	 * mDealDialog, which is dismissed through the handler or a finally block.
	 */
	public AlertDialog progressAlertMessage(String msg) {
		AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
		View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_progress, null);
		TextView content1 = (TextView)dialogView.findViewById(R.id.tv_dialog_progress);
		content1.setText(msg);
		alertDialog.setView(dialogView);
		alertDialog.setCancelable(false);
		return alertDialog;
	}
	
	/**
	 * Shows mAlarmClockModelList row by row and writes switch changes straight into its models.
	 */
	class AlarmListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater; 
		
		private Context mContext;
		
		public AlarmListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mAlarmClockModelList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused; with at most
			// three alarms the cost is small.
			View view = mInflater.inflate(R.layout.v3_alarm_item_, null);
			TextView mAlarmTimeArea = (TextView) view.findViewById(R.id.alarm_time_area);
			TextView mAlarmEffectTime = (TextView) view.findViewById(R.id.alarm_effect_time);
			TextView mAlarmRepeatDay = (TextView) view.findViewById(R.id.alarm_days_show);
			Switch mAlarmSwitch = (Switch) view.findViewById(R.id.alarm_autoSync_type);
			final AlarmClockModel model = mAlarmClockModelList.get(position);
			
			final String alarmStartTime = model.getAlarmStartTime();
			// The start time is read by character position, so it must follow the "yyyy-MM-dd
			// HH:mm:ss" layout: characters 11–12 are the hour and 11–15 the shown "HH:mm". An hour
			// of 7 with minute 30 falls in the 0–7 band and shows "07:30"; the other bands are
			// 8–11, 12–18 and 19–23.
			int alarmHour = Integer.parseInt(alarmStartTime.substring(11, 13));
			if (alarmHour >= 19) {
				mAlarmTimeArea.setText("晚上");
			} else if(alarmHour >= 12) {
				mAlarmTimeArea.setText("下午");
			} else if(alarmHour >= 8) {
				mAlarmTimeArea.setText("上午");
			} else if(alarmHour >= 0) {
				mAlarmTimeArea.setText("早上");
			} 
			mAlarmEffectTime.setText(alarmStartTime.substring(11, 16));
			
			
			// Status 0 shows off and 2 shows on. Status 1 shows on unless calMinutes(start, now)
			// is positive, the same test the switch listener uses to move a one-off alarm a day
			// later.
			if (model.getAlarmStatus() == 0) {
				mAlarmSwitch.setChecked(false);
			} else if (model.getAlarmStatus() == 1) {
				String curTime = TimeUtils.getCurUserZoneDateTimeString();
				if (TimeUtils.calMinutes(alarmStartTime, curTime) > 0) {
					mAlarmSwitch.setChecked(false);
				} else {
					mAlarmSwitch.setChecked(true);
				}
			} else if(model.getAlarmStatus() == 2){
				mAlarmSwitch.setChecked(true);
			}
			int repeatWeek = model.getAwakeWeeks();
			mAlarmRepeatDay.setText(V3AlarmSettingActivity.initAlarmWeekRepeat(repeatWeek));
			mAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Turning the switch off sets status 0; turning it on sets 1 when no week days
					// are set and 2 otherwise. The change stays in the working list until a sync.
					if (isChecked == false) {
						model.setAlarmStatus(0);
					}
					else {
						//当用户开启某个不重复闹钟的开关时该闹钟必须在当前时间之后,否则强制该闹钟向后推一天
						if (model.getAwakeWeeks() == 0) {
							model.setAlarmStatus(1);
							String curTime = TimeUtils.getCurUserZoneDateTimeString();
							// Only when calMinutes(start, now) is positive is the date moved, by
							// exactly one day; the time of day is kept.
							if (TimeUtils.calMinutes(alarmStartTime, curTime) > 0) {
								try {
									// On a ParseException the stack trace is printed and the start
									// time is left as it was, while the status is already 1.
									String strModMills = TimeUtils.format(TimeUtils.modDay(
											TimeUtils.parseMillis(alarmStartTime,"yyyy-MM-dd HH:mm:ss"),1),"yyyy-MM-dd kk:mm:ss");
									model.setAlarmStartTime(strModMills);
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
						} else {
							model.setAlarmStatus(2);
						}
					}
				}
			});
			return view;
		}
		
	}
}

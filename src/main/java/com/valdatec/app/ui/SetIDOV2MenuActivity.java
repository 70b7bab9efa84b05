/*
 * Activity where the user picks which items the pedometer shows, the hand mode and whether data
 * syncs on its own, and then uploads the changed display settings. At start it reads the saved
 * config twice from the local database: one copy is edited from the widgets and one is kept as the
 * baseline. If nothing is stored locally, it fetches the config on a worker thread and fills the
 * widgets afterwards. Leaving through Back or Up saves the auto-sync preference and schedules or
 * cancels the alarm straight away. It then uploads on a worker thread only if a widget differs
 * from its baseline. Worker threads report back through runOnUiThread, which shows results in one
 * reused dialog, or through IncomingHandler message codes, which show failures.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.biz.PedometerConfigBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.biz.support.PedometerConfig;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.service.AlarmReceiver;
import com.valdatec.app.service.SyncData;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.widget.DialogTwoChoices;
import com.valdatec.app.ui.widget.Switch;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;

public class SetIDOV2MenuActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Values stored under the "auto_sync_switch" preference key and compared with
	 * mAutoSyncSwitchValue.
	 */
	public static final int	OPEN_AUTO_SYNC		= 1;
	public static final int	CLOSE_AUTO_SYNC		= 0;

	private Context					mContext;
	private Resources 				mResources;
	private PedometerConfigBiz		mPedometerConfigBiz;
	/**
	 * mPedometerConfig takes the widget state and is what updataMenuInfo uploads;
	 * mPedometerConfigTemp is the baseline initPedometerConfig compares against. Both are null
	 * when nothing is stored locally, which makes initView fetch from the server.
	 */
	private PedometerConfig			mPedometerConfig, mPedometerConfigTemp;
	private UserDeviceRelationBiz mUserDeviceRelationBiz;
	private Handler					mHandler;

	private LayoutInflater			mLayoutInflater;

	private ActionBar				mActionBar;
	private View					mActionBarCustomView;

	private TextView				mTvSync;

	/**
	 * mIsSyncEnable is set by any widget click and gates the sync button; mIsConfigChanged is only
	 * set by initPedometerConfig and only cleared after a successful upload; isSyncChanged is
	 * recomputed by isSyncSwitchChanged on each exit.
	 */
	private boolean					mIsSyncEnable	= false, mIsConfigChanged = false, isSyncChanged = false;

	private CheckBox				chk_show_distance, chk_show_floor, chk_show_calorie, chk_show_time, chk_show_name, chk_show_second;

	private Switch					set_hand_type, set_autoSync_type; 

	/**
	 * Read once in initVariable and never rewritten here, so it stays the baseline for the whole
	 * screen even after the preference is saved.
	 */
	private int mAutoSyncSwitchValue;

	//二次确认对话框
	private DialogTwoChoices mUnSaveDialog;
	private View menu_notice_;
	private AlertDialog menuDialog;
	/**
	 * These dialog views are shared by every outcome; each caller rewrites the text and visibility
	 * before the user sees them.
	 */
	private Button btn_dialog_two_choices_cancel, btn_dialog_two_choices_confirm;
	private TextView tv_dialog_two_choices_content_1, tv_dialog_two_choices_content_2;

	/**
	 * Decides what the right dialog button does: 1 (set after an upload result) goes to
	 * MainActivity; any other value, such as 2 after a network failure, only closes the dialog.
	 */
	private int confirmType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.set_ido_menu_);
		
		setTagEvent("android-V2 display Settings");

		// initVariable must run first, because initView uses mResources, mLayoutInflater, mHandler
		// and the configs it sets.
		initVariable();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume(); 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returning false keeps any options menu from showing.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch(item.getItemId()) {
		case android.R.id.home:

			// Same exit path as onKeyDown for Back. The preference and alarm change right away,
			// whether or not the later upload succeeds. The alarm is only set when a last
			// logged-in user id exists.
			if (set_autoSync_type.isChecked()) {//自动同步打开状态
				AppPreferencesUtils.putInt(mContext, "auto_sync_switch", OPEN_AUTO_SYNC);
				
				String strUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
				
				if(!StringUtils.isNull(strUserId)) {
					LogUtils.i(mContext, "【自动同步】用户打开自动同步功能");
					SyncData syncData = new SyncData(mContext);
					syncData.setAlarm();
				}
				
				
			} else {//自动同步关闭状态

				LogUtils.i(mContext, "【自动同步】用户关闭自动同步功能");
				AppPreferencesUtils.putInt(mContext, "auto_sync_switch", CLOSE_AUTO_SYNC);

				AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

				Intent intent = new Intent(getApplicationContext(), 
						AlarmReceiver.class);
				// AlarmManager.cancel removes alarms whose PendingIntent matches this one, meaning
				// request code 0 and an intent for AlarmReceiver.
				PendingIntent pendIntent = PendingIntent.getBroadcast(mContext, 
						0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				alarmMgr.cancel(pendIntent);
			}
			
			// Both checks must run before the condition below so the flags reflect the current
			// widgets. Example: auto-sync stored as 1 and switched off gives isSyncChanged true,
			// so the config is uploaded even if no display item changed.
			this.initPedometerConfig();
			isSyncSwitchChanged();
			
			// When an upload starts, leaving is deferred to the result dialog's right button
			// (confirmType 1). Otherwise the screen goes straight back.
			if ((mIsConfigChanged || isSyncChanged) && mPedometerConfig != null) {
				updataMenuInfo();
			} else {
				Intent intent = new Intent(mContext, MainActivity.class);
				// CLEAR_TOP finishes everything above an existing MainActivity in the task, this
				// screen included.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			}

			break;
		}

		return true;
	}




	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores the auto-repeat events of a held Back key, so the exit logic
		// runs once per press.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (set_autoSync_type.isChecked()) {//自动同步打开状态
				AppPreferencesUtils.putInt(mContext, "auto_sync_switch", OPEN_AUTO_SYNC);
				String strUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
				
				if(!StringUtils.isNull(strUserId)) {
					LogUtils.i(mContext, "【自动同步】用户打开自动同步功能");
					SyncData syncData = new SyncData(mContext);
					syncData.setAlarm();
				}
				
			} else {//自动同步关闭状态

				LogUtils.i(mContext, "【自动同步】用户关闭自动同步功能");
				AppPreferencesUtils.putInt(mContext, "auto_sync_switch", CLOSE_AUTO_SYNC);

				AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

				Intent intent = new Intent(getApplicationContext(), 
						AlarmReceiver.class);
				PendingIntent pendIntent = PendingIntent.getBroadcast(mContext, 
						0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				alarmMgr.cancel(pendIntent);
			}
			
			initPedometerConfig();
			isSyncSwitchChanged();
			
			if ((mIsConfigChanged || isSyncChanged) && mPedometerConfig != null) {
				updataMenuInfo();
			}
			else {
				Intent intent = new Intent(mContext, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			}

			// Consuming the key stops the default finish; leaving happens only through the
			// navigation above or the dialog.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}


	private void initVariable() {
		mContext = this;
		mResources = getResources();

		// Created on the main thread, so worker threads can post failure codes that are handled on
		// the UI thread.
		mHandler = new IncomingHandler(this);

		mLayoutInflater = LayoutInflater.from(mContext);
		
		mAutoSyncSwitchValue = AppPreferencesUtils.getInt(this, "auto_sync_switch");

		try {
			
			mUserDeviceRelationBiz = new UserDeviceRelationBiz(mContext);
			mPedometerConfigBiz = new PedometerConfigBiz(mContext);
			// If queryDB returns null here, both fields stay null and initView switches to the
			// remote fetch.
			mPedometerConfigTemp = mPedometerConfigBiz.queryDB();
			mPedometerConfig = mPedometerConfigBiz.queryDB();
			
		} catch (ReLoginException ex) {
			LogUtils.e(mContext, ex.getMessage(), ex);

			String strMsg = null;

			// Only types 1 and 2 pick a message; any other type sends code 1000 with a null
			// object.
			if(1 == ex.getType()) {
				//没有找到USERID
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			} else if(2 == ex.getType()) {
				//密码错误
				strMsg = mResources.getString(R.string.recover_token_password_error);
			}

			// Posted rather than handled inline, so IncomingHandler processes it after onCreate
			// returns.
			mHandler.obtainMessage(1000, strMsg).sendToTarget();
		}
	}

	private void initView() {

		mActionBar = getActionBar();
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setTitle(mResources.getString(R.string.obnetia_display_set));
		mActionBarCustomView = mLayoutInflater.inflate(R.layout.abar_set_pedometer_display, null);
		mTvSync = (TextView) mActionBarCustomView.findViewById(R.id.tv_set_pedometer_display_sync);
		// Taps go to the tv_set_pedometer_display_sync case of onClick, which uploads only after a
		// widget has been touched.
		mTvSync.setOnClickListener(this);

		chk_show_distance = (CheckBox) findViewById(R.id.chk_show_distance);
		chk_show_floor = (CheckBox) findViewById(R.id.chk_show_floor);
		chk_show_calorie = (CheckBox) findViewById(R.id.chk_show_calorie);
		chk_show_time = (CheckBox) findViewById(R.id.chk_show_time);
		chk_show_name = (CheckBox) findViewById(R.id.chk_show_name);
		chk_show_second = (CheckBox) findViewById(R.id.chk_show_second);
		set_hand_type = (Switch) findViewById(R.id.set_hand_type); 
		set_autoSync_type = (Switch) findViewById(R.id.set_autoSync_type);
		
		// Every widget shares this activity's onClick, where any click marks the sync button as
		// enabled.
		chk_show_distance.setOnClickListener(this);
		chk_show_floor.setOnClickListener(this);
		chk_show_calorie.setOnClickListener(this);
		chk_show_time.setOnClickListener(this);
		chk_show_name.setOnClickListener(this);
		chk_show_second.setOnClickListener(this);
		set_hand_type.setOnClickListener(this);
		set_autoSync_type.setOnClickListener(this);
		
		// One dialog is built and reused for all results. It is not cancelable, so it closes only
		// through its two buttons.
		menuDialog = new AlertDialog.Builder(this).create();
		menu_notice_ = View.inflate(this, R.layout.dialog_two_choices, null);
		btn_dialog_two_choices_cancel = (Button) menu_notice_.findViewById(R.id.btn_dialog_two_choices_left);
		btn_dialog_two_choices_confirm = (Button) menu_notice_.findViewById(R.id.btn_dialog_two_choices_right);
		tv_dialog_two_choices_content_1 = (TextView) menu_notice_.findViewById(R.id.tv_dialog_two_choices_first_line);
		tv_dialog_two_choices_content_2 = (TextView) menu_notice_.findViewById(R.id.tv_dialog_two_choices_second_line);
		tv_dialog_two_choices_content_1.setGravity(Gravity.CENTER);
		tv_dialog_two_choices_content_1.setTextSize(18);
		menuDialog.setCancelable(false);
		menuDialog.setView(menu_notice_);
		btn_dialog_two_choices_cancel.setOnClickListener(this);
		btn_dialog_two_choices_confirm.setOnClickListener(this);

		// A null config means nothing was stored locally; the server is queried off the UI thread
		// and the widgets are filled once it finishes.
		if (mPedometerConfig == null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try { 
						int iReturn = 0;
						do {
							// queryDS is called again each time it returns 717. Only a return of 0
							// re-reads both the edited copy and the baseline from the local
							// database.
							iReturn = mPedometerConfigBiz.queryDS();
						} while (iReturn == 717);
						if (iReturn == 0) mPedometerConfig = mPedometerConfigBiz.queryDB();
						if (iReturn == 0) mPedometerConfigTemp = mPedometerConfigBiz.queryDB();

					} catch (NetworkException ex) {
						LogUtils.e(mContext, ex.getMessage(), ex);

						mHandler.obtainMessage(1001).sendToTarget();
					} catch (NetworkTimeoutException ex) {
						LogUtils.e(mContext, ex.getMessage(), ex);

						mHandler.obtainMessage(1002).sendToTarget();
					} catch (ServerNotResponseException ex) {
						LogUtils.e(mContext, ex.getMessage(), ex);

						mHandler.obtainMessage(1003).sendToTarget();
					} catch (BusinessException ex) {
						LogUtils.e(mContext, ex.getMessage(), ex);

						mHandler.obtainMessage(1004).sendToTarget();
					} catch (ReLoginException ex) {
						LogUtils.e(mContext, ex.getMessage(), ex);

						String strMsg = null;

						if(1 == ex.getType()) {
							//没有找到USERID
							strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
						} else if(2 == ex.getType()) {
							//密码错误
							strMsg = mResources.getString(R.string.recover_token_password_error);
						}

						mHandler.obtainMessage(1000, strMsg).sendToTarget();
					} finally {
						// Runs after success or any caught exception. The widgets are filled only
						// if a config was obtained; otherwise a short failure toast is shown.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (mPedometerConfig != null) {
									initAllCheckBox();
								} else {
									ToastUtils.showShort(mContext, "获取配置失败");
								}
							}
						});
					}
				}
			}).start();
		} else {
			initAllCheckBox();
		}
	}

	
	/**
	 * 
	 * 方法描述：设置各种checkbox的状态
	 */
	private void initAllCheckBox() {

		//设置同步开关，未设置时默认为开
		//1 为开
		if (mAutoSyncSwitchValue == OPEN_AUTO_SYNC || mAutoSyncSwitchValue == -99999) {
			// Any stored value other than 1, 0 and -99999 leaves the switch at its layout default.
			set_autoSync_type.setChecked(true);
		} else if (mAutoSyncSwitchValue == CLOSE_AUTO_SYNC){
			//0 为关
			set_autoSync_type.setChecked(false);
		}

		// A checked hand switch means right-hand mode, so it is checked first and turned off only
		// for left mode. Checkboxes are only ever turned on here; unchecked items rely on the
		// layout default.
		set_hand_type.setChecked(true);
		if (mPedometerConfig.isDisplayCalorie()) chk_show_calorie.setChecked(true);
		if (mPedometerConfig.isDisplayDistance()) chk_show_distance.setChecked(true);
		if (mPedometerConfig.isDisplayGoup()) chk_show_floor.setChecked(true);
		if (mPedometerConfig.isDisplayTime()) chk_show_time.setChecked(true);
		if (mPedometerConfig.isDisplayClue()) chk_show_name.setChecked(true);
		if (mPedometerConfig.isDisplayStopwatch()) chk_show_second.setChecked(true); 
		if (mPedometerConfig.isLeftMode()) set_hand_type.setChecked(false);
	}

	
	
	/**
	 * 
	 * 方法描述：配置图form中改变配置，若有修改，则将mIsConfigChanged变为true，
	 */
	private void initPedometerConfig() {

		// With either object missing, nothing is compared or copied and the change flag keeps its
		// earlier value.
		if (mPedometerConfig == null || mPedometerConfigTemp == null) {
			return;
		}
		// Each item follows the same two steps: compare the widget with the baseline to raise the
		// flag, then copy the widget state into the edited config. The flag is never cleared here.
		if (chk_show_calorie.isChecked() != mPedometerConfigTemp.isDisplayCalorie()) {
			mIsConfigChanged = true;
		}
		if (chk_show_calorie.isChecked()) {
			mPedometerConfig.setDisplayCalorie(true);
		} else {
			mPedometerConfig.setDisplayCalorie(false);
		}

		if (chk_show_distance.isChecked() != mPedometerConfigTemp.isDisplayDistance()) {
			mIsConfigChanged = true;
		}
		if (chk_show_distance.isChecked()) {
			mPedometerConfig.setDisplayDistance(true);
		} else {
			mPedometerConfig.setDisplayDistance(false);
		}

		if (chk_show_floor.isChecked() != mPedometerConfigTemp.isDisplayGoup()) {
			mIsConfigChanged = true;
		}
		if (chk_show_floor.isChecked()) {
			mPedometerConfig.setDisplayGoup(true);
		} else {
			mPedometerConfig.setDisplayGoup(false);
		}

		if (chk_show_time.isChecked() != mPedometerConfigTemp.isDisplayTime()) {
			mIsConfigChanged = true;
		}
		if (chk_show_time.isChecked()) {
			mPedometerConfig.setDisplayTime(true);
		} else {
			mPedometerConfig.setDisplayTime(false);
		}

		if (chk_show_name.isChecked() != mPedometerConfigTemp.isDisplayClue()) {
			mIsConfigChanged = true; 
		}
		if (chk_show_name.isChecked()) {
			mPedometerConfig.setDisplayClue(true);
		} else {
			mPedometerConfig.setDisplayClue(false);
		}

		if (chk_show_second.isChecked() != mPedometerConfigTemp.isDisplayStopwatch()) {
			mIsConfigChanged = true;
		}
		if (chk_show_second.isChecked()) {
			mPedometerConfig.setDisplayStopwatch(true);
		} else {
			mPedometerConfig.setDisplayStopwatch(false);
		}

		// The hand switch is inverted (checked means not left), so equal values mean a change.
		// Example: baseline isLeftMode false; if the switch is still checked, true == false is
		// false, so there is no change. If it is unchecked, false == false, so the flag is set and
		// setLeftMode(true).
		if (set_hand_type.isChecked() == mPedometerConfigTemp.isLeftMode()) {
			mIsConfigChanged = true;
		}
		if (set_hand_type.isChecked()) {
			mPedometerConfig.setLeftMode(false);
		} else {
			mPedometerConfig.setLeftMode(true);
		}
		

	}
	
	/**
	 * 
	 * 方法描述：比较自动同步开与关的变化
	 * @return boolean
	 */

	public boolean isSyncSwitchChanged() {
		// Returns the result and also stores it in isSyncChanged, which the exit paths read.
		int newSwitchAutoValue = 0;
		if (set_autoSync_type.isChecked()) newSwitchAutoValue = OPEN_AUTO_SYNC;
		else newSwitchAutoValue = CLOSE_AUTO_SYNC;

		// -99999 counts as on, as in initAllCheckBox. Example: stored -99999 and switch on gives
		// no change; stored -99999 and switch off gives 0 != -99999, so it counts as a change.
		// Stored 1 and switch on gives no change.
		if (mAutoSyncSwitchValue == -99999 && newSwitchAutoValue == OPEN_AUTO_SYNC) {
			isSyncChanged = false;
		} else if (newSwitchAutoValue != mAutoSyncSwitchValue) {
			isSyncChanged = true;
		} else {
			isSyncChanged = false;
		}

		return isSyncChanged;
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_set_pedometer_display_sync:
			// mIsSyncEnable is cleared after a successful upload, so the button does nothing until
			// another widget is clicked.
			if (mIsSyncEnable) {
				this.initPedometerConfig();
				updataMenuInfo();

			}
			break;
		case R.id.btn_dialog_two_choices_left:
			menuDialog.dismiss();
			Intent intent3 = new Intent(mContext, MainActivity.class);
			intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent3);
			overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			break;
		case R.id.btn_dialog_two_choices_right:
			menuDialog.dismiss();
			// Only after an upload result (confirmType 1) does the right button leave; after a
			// network failure it closes the dialog and the user stays here.
			if (confirmType == 1) {
				Intent intent2 = new Intent(mContext, MainActivity.class);
				intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent2);
				overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);	
			}
			break;
		case R.id.set_autoSync_type:
		case R.id.set_hand_type:
		case R.id.chk_show_distance:
		case R.id.chk_show_floor:
		case R.id.chk_show_calorie:
		case R.id.chk_show_time:
		case R.id.chk_show_name:
		case R.id.chk_show_second:

			// Styles the sync button as active: pressable background, 15dp side padding converted
			// to pixels, black text. A successful upload turns it back to grey with no background.
			mIsSyncEnable = true;
			mTvSync.setBackgroundResource(R.drawable.sl_abar_item);
			mTvSync.setPadding(ImageUtils.dip2px(mContext, 15),0,ImageUtils.dip2px(mContext, 15),0);
			mTvSync.setTextColor(Color.parseColor("#000000"));

			break;
		}
	}

	/**
	 * Uploads mPedometerConfig as it stands, so callers run initPedometerConfig first to copy in
	 * the widget state. Each call starts a new thread.
	 */
	public void updataMenuInfo() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try { 
					int iReturn = 0;
					do {
						// updateDS is called again each time it returns 717. Only 0 and 2001 lead
						// to a dialog; any other return ends the thread with no message.
						iReturn = mPedometerConfigBiz.updateDS(mPedometerConfig);
					} while (iReturn == 717);

					if (iReturn == 0) {

						try {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									menuDialog.show();
									// confirmType 1 makes the dialog's single button return to
									// MainActivity. Clearing both flags stops the sync button from
									// uploading the same settings again.
									confirmType = 1;
									mIsConfigChanged = false;//同步完成，置为false
									mIsSyncEnable = false;

									mTvSync.setTextColor(Color.parseColor("#999999"));
									mTvSync.setBackgroundResource(0);

									tv_dialog_two_choices_content_1.setText("显示内容已修改，\n下次上传数据时生效。");
									tv_dialog_two_choices_content_2.setVisibility(View.GONE);
									btn_dialog_two_choices_confirm.setText("好");
									btn_dialog_two_choices_cancel.setVisibility(View.GONE);

								}
							});
						} catch (WindowManager.BadTokenException e) {
							e.printStackTrace();
						}
					} else if (iReturn == 2001) {
						try { 

							int iReturnTemp = 0;
							do {
								iReturnTemp = mUserDeviceRelationBiz.queryAllRelationDS();
							} while (iReturnTemp == 717);
						} catch (Exception e) {
							LogUtils.e(mContext, e.getMessage(), e);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								menuDialog.show();
								confirmType = 1;
								tv_dialog_two_choices_content_1.setText("配置上传失败，请先绑定计步器。");
								tv_dialog_two_choices_content_2.setVisibility(View.GONE);
								btn_dialog_two_choices_confirm.setText("确定");
								btn_dialog_two_choices_cancel.setVisibility(View.GONE);


							}
						});

					}
				} catch ( NetworkException ex) {
					LogUtils.e(mContext, ex.getMessage(), ex);

					mHandler.obtainMessage(1001).sendToTarget();
				} catch (NetworkTimeoutException ex) {
					LogUtils.e(mContext, ex.getMessage(), ex);

					mHandler.obtainMessage(1002).sendToTarget();
				} catch (ServerNotResponseException ex) {
					LogUtils.e(mContext, ex.getMessage(), ex);

					mHandler.obtainMessage(1003).sendToTarget();
				} catch (BusinessException ex) {
					LogUtils.e(mContext, ex.getMessage(), ex);

					mHandler.obtainMessage(1004).sendToTarget();
				} catch (ReLoginException ex) {
					LogUtils.e(mContext, ex.getMessage(), ex);

					String strMsg = null;

					if(1 == ex.getType()) {
						//没有找到USERID
						strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
					} else if(2 == ex.getType()) {
						//密码错误
						strMsg = mResources.getString(R.string.recover_token_password_error);
					}

					mHandler.obtainMessage(1000, strMsg).sendToTarget();
				}

			}
		}).start();



	}


	/**
	 * 主线程处理消息
	 */
	static class IncomingHandler extends Handler {

		/**
		 * A weak reference lets the activity be collected while messages are still queued;
		 * messages that arrive after that are ignored.
		 */
		private WeakReference<SetIDOV2MenuActivity> mActivity;

		public IncomingHandler(SetIDOV2MenuActivity activity) {
			mActivity = new WeakReference<SetIDOV2MenuActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SetIDOV2MenuActivity activity = mActivity.get();

			if (activity != null) {
				switch (msg.what) {
				
				// Re-login is required: EntryActivity is opened with isClearLoginCache set, and
				// the message chosen from the exception type is shown as a toast.
				case 1000:
					Intent intent = new Intent(activity, EntryActivity.class);
					intent.putExtra("isClearLoginCache", true);
					activity.startActivity(intent);

					/**
					 * 提示信息 
					 */
					ToastUtils.showShort(activity, msg.obj.toString());
					break;
				// Timeout (1002) and network failure (1001) show the same dialog with confirmType
				// 2, so its right button only closes it.
				case 1002:

					activity.menuDialog.show();
					activity.confirmType = 2;
					activity.tv_dialog_two_choices_content_2.setVisibility(View.GONE);
					activity.tv_dialog_two_choices_content_1.setText("发送失败:(");
					activity.btn_dialog_two_choices_confirm.setText("再试一次");
					break;
				case 1001:

					activity.menuDialog.show();
					activity.confirmType = 2;
					activity.tv_dialog_two_choices_content_2.setVisibility(View.GONE);
					activity.tv_dialog_two_choices_content_1.setText("发送失败:(");
					activity.btn_dialog_two_choices_confirm.setText("再试一次");
					break;
				// No server response (1003) and business error (1004) only show a toast, leaving
				// the screen as it was.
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
}

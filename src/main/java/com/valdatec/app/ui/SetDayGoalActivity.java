/*
 * Lets the user set today's step goal and sleep goal on two seek bars, then pushes the new goals
 * to the server and on to the paired band over Bluetooth. onCreate loads today's stored goals and
 * the user's pedometer binding in initVariable, then initView maps them onto the bars. Saving runs
 * updateGoalDataDS on a worker thread: a server update, then a query of the issued config, then
 * manualSyncV3 over BLE. Every outcome is posted as an int code to IncomingHandler, whose dialogs
 * end in either a local save or a restore of the stored goals, and then finish the activity.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.ixtanix.ble.BleConnector;
import com.ixtanix.ble.BleDevice;
import com.ixtanix.ble.BleProtocolHelper;
import com.ixtanix.ble.BleProtocolHelper.BleClosedException;
import com.ixtanix.ble.BleProtocolHelper.BleDisconnectedException;
import com.ixtanix.ble.BleProtocolHelper.BleSendErrorException;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData.DataCfgBytes;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData.DataCluesBytes;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData.DataGoalBytes;
import com.valdatec.app.R;
import com.valdatec.app.biz.PedometerConfigBiz;
import com.valdatec.app.biz.SportGoalBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.db.model.UserDeviceRelationModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.NumUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Seek-bar progress is the only edited state. It is turned back into goal values with progress *
 * scale + base wherever a goal is read, and iStepGoalValue and iSleepGoalValue stay the unchanged
 * baseline for change detection.
 */
public class SetDayGoalActivity extends Activity implements OnClickListener
{
	private static final String TAG = "SetDayGoalActivity";
	private Context mContext;
	private Resources mResources;
	private Menu mActionMenu;
	/**
	 * Receives results posted from worker threads and shows them on the UI thread. It is created
	 * in initVariable before any biz call, so the catch block there can already post to it.
	 */
	private Handler mHandler;
	private String mUserId;
	private ActionBar mActionBar;
	private SeekBar mSbSleepGoal;
	private SeekBar mSbStepGoal;
	private TextView mTvSleepGoalAdviceLine;
	private TextView mTvSleepGoalValue;
	private TextView mTvStepGoalAdviceLine;
	private TextView mTvStepGoalValue;
	/**
	 * Captured once in initVariable. Every load, server update, local save and restore in this
	 * activity uses this same date string.
	 */
	private String strDate;
	/**
	 * Baseline step goal loaded from the DB for strDate. A positive value is clamped to 2000–20000
	 * before initView maps it to a bar position.
	 */
	private int iStepGoalValue;
	/**
	 * Baseline sleep goal in tenths of an hour, as SLEEP_GOAL_ZOOM_BASE notes. For example, 75 is
	 * shown as 7.5, and positive values are clamped to 50–100.
	 */
	private int iSleepGoalValue;
	private SportGoalBiz mSportGoalBiz;
	private UserDeviceRelationBiz mUserDeviceRelationBiz;
	/**
	 * Loaded once at creation and read by getUsrDeviceAdviseName. updateGoalDataDS queries a fresh
	 * copy into a local of the same name for its own null check.
	 */
	private UserDeviceRelationModel mUserDeviceRelationModel;
	private PedometerConfigBiz mPedometerConfigBiz;
	/**
	 * Non-cancelable progress dialog shown while a worker runs and dismissed in that worker's
	 * finally block. restoreGoalData replaces it with a new dialog.
	 */
	private AlertDialog mDealDialog;

	/** 计步目标进度最小值 */
	private static final int STEP_GOAL_PROGRESS_MIN = 0;
	/** 计步目标进度最大值 */
	private static final int STEP_GOAL_PROGRESS_MAX = 36;
	/** 计步目标最小值 */
	private static final int STEP_GOAL_MIN = 2000;
	/** 计步目标最大值 */
	private static final int STEP_GOAL_MAX = 20000;
	/** 计步目标缩放基准值 */
	private static final int STEP_GOAL_ZOOM_BASE = 2000;
	/** 计步目标缩放基率值 */
	private static final int STEP_GOAL_ZOOM_SCALSE = 500;
	/** 睡眠目标进度最小值 */
	private static final int SLEEP_GOAL_PROGRESS_MIN = 0;
	/** 睡眠目标进度最大值 */
	private static final int SLEEP_GOAL_PROGRESS_MAX = 10;
	/** 睡眠目标最小值 */
	private static final int SLEEP_GOAL_MIN = 5;
	/** 睡眠目标最大值 */
	private static final int SLEEP_GOAL_MAX = 10;
	/** 睡眠目标缩放基准值，乘以10为整型 */
	private static final int SLEEP_GOAL_ZOOM_BASE = 50;
	/** 睡眠目标缩放基率值 */
	private static final int SLEEP_GOAL_ZOOM_SCALSE = 5;
	/** 计步目标进度步长 */
	private static final int STEP_GOAL_PROGRESS_SCALE = 1;
	/** 睡眠目标进度步长 */
	private static final int SLEEP_GOAL_PROGRESS_SCALE = 1;
	/** 缩放比例 */
	private static final int SLEEP_GOAL_ZOOM = 10;
	/** 结束处理对话框 */
	public static final int CLOSE_DEAL_PROGRESS = 629137;
	/**
	 * USE_NOT_BIND_DEVICE, BLE_BIZ and GET_ISSUSE_CONFIG_BIZ are used as msg.what for mHandler.
	 * BLE_CONNECT_FAIL, NOT_FOUND_DEVICE, BLE_GOAL_CONFIG_SUCCESS and BLE_GOAL_CONFIG_FAIL are
	 * manualSyncV3 results carried in msg.obj of a BLE_BIZ message. The 6290xx range keeps them
	 * apart from the plain codes 1, 6 and 1000–1004 that the handler also switches on.
	 */
	public static final int PLEASE_WATCH = 629138;
	/** 用户未绑定设备 */
	public static final int USE_NOT_BIND_DEVICE = 629139;
	/** 配置下发失败 */
	public static final int BLE_GOAL_CONFIG_FAIL = 629140;
	/** 配置下发成功 */
	public static final int BLE_GOAL_CONFIG_SUCCESS = 629141;
	/** 蓝牙连接设备失败 */
	public static final int BLE_CONNECT_FAIL = 629142;
	/** 未扫描到设备 */
	public static final int NOT_FOUND_DEVICE = 629143;
	/** 计步蓝牙同步结果处理 */
	public static final int BLE_BIZ = 629144;
	/** 获取配置下发结果处理 */
	public static final int GET_ISSUSE_CONFIG_BIZ = 629145;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_day_goal);
		// Must run before initView, which reads mResources and the two baseline goal values set
		// here.
		initVariable();
		initView();
	}

	@Override
	public void onClick(View v)
	{

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		mActionMenu = menu;
		getMenuInflater().inflate(R.menu.set_day_goal, mActionMenu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The baseline is compared with the current bar positions, so moving a bar and
				// then moving it back counts as unchanged and leaves without asking.
				if (checkGoalDataChanged())
				{
					final AlertDialog mAlertDialog = new AlertDialog.Builder(mContext).create();
					View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_two_choices, null);
					TextView dialogContent1 = (TextView) dialogView.findViewById(R.id.tv_dialog_two_choices_first_line);
					TextView dialogContent2 = (TextView) dialogView.findViewById(R.id.tv_dialog_two_choices_second_line);
					Button dialogLeftBtn = (Button) dialogView.findViewById(R.id.btn_dialog_two_choices_left);
					Button dialogRightBtn = (Button) dialogView.findViewById(R.id.btn_dialog_two_choices_right);
					// Dialog text: the settings have not been synced to the watch yet; leave
					// without saving? The left button means no and the right button means yes.
					dialogContent1.setText("你的设置尚未同步至手表");
					dialogContent2.setText("不保存就退出吗？");
					dialogLeftBtn.setText("否");
					dialogRightBtn.setText("是");
					dialogLeftBtn.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							mAlertDialog.dismiss();
						}
					});
					dialogRightBtn.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							mAlertDialog.dismiss();
							Intent intent = new Intent(mContext, MainActivity.class);
							// With CLEAR_TOP, if MainActivity is already in the task, the
							// activities above it, this one included, are finished, so no explicit
							// finish call is needed on this path.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
						}
					});
					// Back or a tap outside dismisses the dialog like the "no" button and keeps
					// the user on this screen.
					mAlertDialog.setCancelable(true);
					mAlertDialog.setView(dialogView);
					mAlertDialog.show();
				}
				else
				{
					Intent intent = new Intent(mContext, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
				}
				break;
			case R.id.set_day_goal_save:
				if (checkGoalDataChanged())
				{
					// Returns at once. The server update, config query and BLE transfer run on a
					// worker thread, and their results come back through mHandler.
					updateGoalDataDS();
				}
				else
				{
					final AlertDialog mAlertDialog = new AlertDialog.Builder(mContext).create();
					View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_single_choice, null);
					TextView dialogContent = (TextView) dialogView.findViewById(R.id.tv_dialog_single_choice);
					Button dialogBtn = (Button) dialogView.findViewById(R.id.btn_dialog_single_choice);
					// Dialog text: there are no daily goal changes to save.
					dialogContent.setText("无每日目标数据修改。");
					dialogBtn.setText("是");
					dialogBtn.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							mAlertDialog.dismiss();
						}
					});
					mAlertDialog.setCancelable(true);
					mAlertDialog.setView(dialogView);
					mAlertDialog.show();
				}
				break;
			default:
				break;
		}
		// Reached for every item, including home and save after they are handled above.
		return super.onOptionsItemSelected(item);
	}

	private void initVariable()
	{
		// 初始化全局变量
		mContext = this;
		mResources = getResources();
		// Holds the activity only through a WeakReference; see IncomingHandler.
		mHandler = new IncomingHandler(this);
		mUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
		strDate = TimeUtils.getCurUtcDateString();
		try
		{
			mSportGoalBiz = new SportGoalBiz(mContext);
			// If a biz call throws, the fields not yet assigned keep their default of 0 and the
			// null model, and the clamps below leave 0 unchanged.
			iStepGoalValue = mSportGoalBiz.getDayStepsGoalDB(mUserId, strDate);
			iSleepGoalValue = mSportGoalBiz.getDaySleepGoalDB(mUserId, strDate);
			// 计步设备关系BIZ，用于判断是否与计步设备关联
			mUserDeviceRelationBiz = new UserDeviceRelationBiz(mContext);
			mUserDeviceRelationModel = mUserDeviceRelationBiz.queryUserPedometerRelationDB(mUserId);
			mPedometerConfigBiz = new PedometerConfigBiz(mContext);
		}
		catch (ReLoginException e)
		{
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			// Type 1 and type 2 pick a localized re-login message; any other type leaves strMsg
			// null.
			if (e.getType() == 1)
			{
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			}
			else if (e.getType() == 2)
			{
				strMsg = mResources.getString(R.string.recover_token_password_error);
			}
			// Code 1000 makes the handler open EntryActivity with isClearLoginCache set and toast
			// this message.
			mHandler.obtainMessage(1000, (Object) strMsg).sendToTarget();
		}
		catch (BusinessException e)
		{
			e.printStackTrace();
		}
		// Only positive values are clamped: 1200 becomes 2000 and 25000 becomes 20000. A stored 0
		// stays 0, initView then clamps the bar to progress 0, which stands for 2000, and
		// checkGoalDataChanged reports 2000 != 0 as a change.
		if (iStepGoalValue > 0 && iStepGoalValue < 2000)
		{
			iStepGoalValue = 2000;
		}
		else if (iStepGoalValue > 20000)
		{
			iStepGoalValue = 20000;
		}
		// Same rule in tenths of an hour: 42 becomes 50 (5.0 h) and 120 becomes 100 (10.0 h),
		// while 0 stays 0.
		if (iSleepGoalValue > 0 && iSleepGoalValue < 50)
		{
			iSleepGoalValue = 50;
		}
		else if (iSleepGoalValue > 100)
		{
			iSleepGoalValue = 100;
		}
	}

	private void initView()
	{
		// 初始化Bar，显示返回键和标题
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		// Hides the app icon so the bar shows only the up arrow and the title.
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setTitle(mResources.getString(R.string.set_day_goal));
		// 获取控件
		mSbSleepGoal = (SeekBar) findViewById(R.id.sb_sleep_goal);
		mTvSleepGoalAdviceLine = (TextView) findViewById(R.id.tv_sleep_goal_advice_line);
		mTvSleepGoalValue = (TextView) findViewById(R.id.tv_sleep_goal_value);
		mSbStepGoal = (SeekBar) findViewById(R.id.sb_step_goal);
		mTvStepGoalAdviceLine = (TextView) findViewById(R.id.tv_step_goal_advice_line);
		mTvStepGoalValue = (TextView) findViewById(R.id.tv_step_goal_value);
		// 初始化不能取消的处理对话框
		mDealDialog = new AlertDialog.Builder(mContext).create();
		View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_progress, null);
		TextView content = (TextView) dialogView.findViewById(R.id.tv_dialog_progress);
		content.setText("正在同步");
		mDealDialog.setCancelable(false);
		mDealDialog.setView(dialogView);
		// 初始化睡眠目标滑动条，取得系统基准值
		// 取得滑动条显示值
		mSbSleepGoal.setProgress(SLEEP_GOAL_PROGRESS_MIN);
		mSbSleepGoal.incrementProgressBy(SLEEP_GOAL_PROGRESS_SCALE);
		// Ten steps of 5 tenths cover 50–100, since 50 + 10 * 5 = 100, i.e. 5.0 to 10.0 hours.
		mSbSleepGoal.setMax(SLEEP_GOAL_PROGRESS_MAX);
		// Inverse of progress * 5 + 50. For example, 75 maps to (75 - 50) / 5 = 5. Integer
		// division drops the remainder, so 77 also lands on 5 while the text below still shows the
		// stored 7.7.
		int iSleepGoalScale = (iSleepGoalValue - SLEEP_GOAL_ZOOM_BASE) / SLEEP_GOAL_ZOOM_SCALSE;
		String strSleepGoalValue = NumUtils.divide(iSleepGoalValue, SLEEP_GOAL_ZOOM, 1);
		mSbSleepGoal.setProgress(iSleepGoalScale);
		mTvSleepGoalValue.setText(strSleepGoalValue);
		// 睡眠目标滑动条监听
		mSbSleepGoal.setOnSeekBarChangeListener(new SleepGoalChangeListener());
		// 睡眠目标对齐线
		final SeekBar mSeekBar = mSbSleepGoal;
		ViewTreeObserver vtoSbSleepGoal = mSeekBar.getViewTreeObserver();
		// Runs after the first layout pass, when getHeight returns the bar's real height, and
		// places the advice line at a fixed point on the bar.
		vtoSbSleepGoal.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Removed first so it runs once; the setLayoutParams call below requests a new
				// layout and would otherwise call this listener again each time.
				mSeekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int iDisplayWidthPixels = dm.widthPixels;
				int iSbSleepGoalPaddingPixels = mResources.getDimensionPixelSize(R.dimen.set_day_goal_module_title_padding_left);
				// Takes the bar's width as the screen width minus the left padding dimension on
				// both sides.
				int iSbSleepGoalWidthPixels = iDisplayWidthPixels - (iSbSleepGoalPaddingPixels * 2);
				int iSbSleepGoalHeightPixels = mSbSleepGoal.getHeight();
				// Six tenths of the width is progress 6 of 10, which is 50 + 6 * 5 = 80, i.e. 8.0
				// h. For example, a width of 1080 with 48 padding gives 48 + 984 * 6 / 10 = 638
				// px.
				int iSbSleepGoalLineMarginLeftPixels = iSbSleepGoalPaddingPixels + ((iSbSleepGoalWidthPixels * 6) / 10);
				ViewGroup.MarginLayoutParams lpTvSleepAdviceLine = new ViewGroup.MarginLayoutParams(mTvSleepGoalAdviceLine.getLayoutParams());
				// The negative top margin of half the bar height pulls the line up over the bar's
				// vertical middle.
				lpTvSleepAdviceLine.setMargins(iSbSleepGoalLineMarginLeftPixels, -(iSbSleepGoalHeightPixels / 2), 0, 0);
				RelativeLayout.LayoutParams relayoutTvSleepAdviceLine = new RelativeLayout.LayoutParams(lpTvSleepAdviceLine);
				// RelativeLayout.LayoutParams built from MarginLayoutParams carry only the size
				// and margins, so the BELOW rule has to be added again.
				relayoutTvSleepAdviceLine.addRule(RelativeLayout.BELOW, R.id.sb_sleep_goal);
				mTvSleepGoalAdviceLine.setLayoutParams(relayoutTvSleepAdviceLine);
			}
		});
		// 初始化计步目标滑动条，取得系统基准值
		// 取得滑动条显示值
		mSbStepGoal.setProgress(STEP_GOAL_PROGRESS_MIN);
		mSbStepGoal.incrementProgressBy(STEP_GOAL_PROGRESS_SCALE);
		// 36 steps of 500 cover 2000–20000, since 2000 + 36 * 500 = 20000.
		mSbStepGoal.setMax(STEP_GOAL_PROGRESS_MAX);
		// For example, 8000 maps to (8000 - 2000) / 500 = 12. A stored 8250 also lands on 12,
		// which stands for 8000, while the text shows 8,250.
		int iStepGoalScale = (iStepGoalValue - STEP_GOAL_ZOOM_BASE) / STEP_GOAL_ZOOM_SCALSE;
		String strStepGoalValue = NumUtils.formatThousand(iStepGoalValue);
		mSbStepGoal.setProgress(iStepGoalScale);
		mTvStepGoalValue.setText(strStepGoalValue);
		// 计步目标滑动条监听
		mSbStepGoal.setOnSeekBarChangeListener(new StepGoalChangeListener());
		// 计步目标对齐线
		final SeekBar mStepBar = mSbStepGoal;
		ViewTreeObserver vtoSbStepGoal = mStepBar.getViewTreeObserver();
		// Same one-time placement as for the sleep bar; see that listener above.
		vtoSbStepGoal.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				mStepBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int iDisplayWidthPixels = dm.widthPixels;
				int iSbStepGoalPaddingPixels = mResources.getDimensionPixelSize(R.dimen.set_day_goal_module_title_padding_left);
				int iSbStepGoalWidthPixels = iDisplayWidthPixels - (iSbStepGoalPaddingPixels * 2);
				int iSbStepGoalHeightPixels = mSbStepGoal.getHeight();
				// Position 16 of 36 is progress 16, which is 2000 + 16 * 500 = 10000 steps.
				int iSbStepGoalLineMarginLeftPixels = iSbStepGoalPaddingPixels + ((iSbStepGoalWidthPixels * 16) / 36);
				ViewGroup.MarginLayoutParams lpTvStepAdviceLine = new ViewGroup.MarginLayoutParams(mTvStepGoalAdviceLine.getLayoutParams());
				lpTvStepAdviceLine.setMargins(iSbStepGoalLineMarginLeftPixels, -(iSbStepGoalHeightPixels / 2), 0, 0);
				RelativeLayout.LayoutParams relayoutTvStepAdviceLine = new RelativeLayout.LayoutParams(lpTvStepAdviceLine);
				relayoutTvStepAdviceLine.addRule(RelativeLayout.BELOW, R.id.sb_step_goal);
				mTvStepGoalAdviceLine.setLayoutParams(relayoutTvStepAdviceLine);
			}
		});
	}

	/**
	 * Rebuilds both goals from the bar positions with progress * scale + base and compares them
	 * with the loaded baseline. For example, step progress 12 gives 8000, which differs from a
	 * baseline of 7000.
	 */
	public boolean checkGoalDataChanged()
	{
		int iStepGoalProgress = mSbStepGoal.getProgress();
		int iStepGoalDataTmp = (iStepGoalProgress * STEP_GOAL_ZOOM_SCALSE) + STEP_GOAL_ZOOM_BASE;
		int iSleepGoalProgress = mSbSleepGoal.getProgress();
		int iSleepGoalDataTmp = (iSleepGoalProgress * SLEEP_GOAL_ZOOM_SCALSE) + SLEEP_GOAL_ZOOM_BASE;
		return (iStepGoalDataTmp != iStepGoalValue || iSleepGoalDataTmp != iSleepGoalValue);
	}

	public void updateGoalDataDS()
	{
		// Shown on the calling thread before the worker starts; the worker's finally block
		// dismisses it.
		mDealDialog.show();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Bar positions are read once when the worker starts, and the same two values go
				// to the server below.
				int iStepGoalProgress = mSbStepGoal.getProgress();
				int iStepGoalDataTmp = (iStepGoalProgress * STEP_GOAL_ZOOM_SCALSE) + STEP_GOAL_ZOOM_BASE;
				int iSleepGoalProgress = mSbSleepGoal.getProgress();
				int iSleepGoalDataTmp = (iSleepGoalProgress * SLEEP_GOAL_ZOOM_SCALSE) + SLEEP_GOAL_ZOOM_BASE;
				try
				{
					int count = 0;
					// 返回717时重新提交
					while (true)
					{
						count = mSportGoalBiz.updateDaySportGoalDS(mUserId, strDate, iStepGoalDataTmp, iSleepGoalDataTmp);
						if (count != 717)
						{
							break;
						}
					}

					// Only 0 moves on to the device. Any other non-717 result posts nothing, so
					// the user sees only the progress dialog closing.
					if (count == 0)
					{
						// 先查询配置下发，再通过蓝牙下发到设备
						DataCfgBytes cfgTemp = new DataCfgBytes();
						DataCluesBytes cluesTemp = new DataCluesBytes();
						DataGoalBytes goalTemp = new DataGoalBytes();
						UserDeviceRelationModel mUserDeviceRelationModel = mUserDeviceRelationBiz.queryUserPedometerRelationDB(mUserId);
						if (mUserDeviceRelationModel != null)
						{
							final int iPedometerId = mUserDeviceRelationModel.getDeviceId();
							String deadline = TimeUtils.getCurUtcDateString();
							// Same no-limit retry on 717 as the goal update above.
							while (true)
							{
								count = mPedometerConfigBiz.queryIssuedConfigDS(iPedometerId, deadline, cfgTemp, cluesTemp, goalTemp);
								if (count != 717)
								{
									break;
								}
							}
							if (count == 0)
							{
								// 转蓝牙
								int iResultType = manualSyncV3(goalTemp);
								// The BLE result code, for example BLE_GOAL_CONFIG_SUCCESS or
								// NOT_FOUND_DEVICE, travels in msg.obj under BLE_BIZ.
								mHandler.obtainMessage(BLE_BIZ, Integer.valueOf(iResultType)).sendToTarget();
							}
							else
							{
								// 获取配置下发异常
								mHandler.obtainMessage(GET_ISSUSE_CONFIG_BIZ, Integer.valueOf(count)).sendToTarget();
							}

						}
						else
						{
							// 未绑定设备
							mHandler.obtainMessage(USE_NOT_BIND_DEVICE).sendToTarget();
						}

					}
				}
				catch (NetworkException e)
				{
					LogUtils.e(mContext, e.getMessage(), e);
					// Exceptions map to toast codes: 1001 network, 1002 timeout, 1003 no response,
					// 1004 business error.
					mHandler.obtainMessage(1001).sendToTarget();
				}
				catch (NetworkTimeoutException e)
				{
					LogUtils.e(mContext, e.getMessage(), e);
					mHandler.obtainMessage(1002).sendToTarget();
				}
				catch (ServerNotResponseException e)
				{
					LogUtils.e(mContext, e.getMessage(), e);
					mHandler.obtainMessage(1003).sendToTarget();
				}
				catch (BusinessException e)
				{
					LogUtils.e(mContext, e.getMessage(), e);
					mHandler.obtainMessage(1004).sendToTarget();
				}
				catch (ReLoginException e)
				{
					LogUtils.e(mContext, e.getMessage(), e);
					// Both messages are posted: a network toast first, then the re-login message
					// with code 1000.
					mHandler.obtainMessage(1001).sendToTarget();
					String strMsg = null;
					if (e.getType() == 1)
					{
						strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
					}
					else if (e.getType() == 2)
					{
						strMsg = mResources.getString(R.string.recover_token_password_error);
					}
					mHandler.obtainMessage(1000, (Object) strMsg).sendToTarget();
				}
				finally
				{
					// Dialogs must be touched on the UI thread. This dismissal is queued after any
					// result message posted above, so it also runs when an exception or a non-zero
					// result ended the work early.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mDealDialog.dismiss();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Called only from the success dialog, so the local record changes only after the band has
	 * accepted the goals. Here the sleep goal comes before the step goal, the reverse of
	 * updateDaySportGoalDS.
	 */
	public void updateGoalDataDB()
	{
		int iStepGoalProgress = mSbStepGoal.getProgress();
		int iStepGoalDataTmp = (iStepGoalProgress * STEP_GOAL_ZOOM_SCALSE) + STEP_GOAL_ZOOM_BASE;
		int iSleepGoalProgress = mSbSleepGoal.getProgress();
		int iSleepGoalDataTmp = (iSleepGoalProgress * SLEEP_GOAL_ZOOM_SCALSE) + SLEEP_GOAL_ZOOM_BASE;
		try
		{
			// 目标数据保存到本地
			mSportGoalBiz.updateDaySleepGoalDB(mUserId, strDate, iSleepGoalDataTmp, iStepGoalDataTmp);
		}
		catch (BusinessException e)
		{
			e.printStackTrace();
		}
	}

	/** 手动同步，通过蓝牙将目标配置下发到设备 */
	public int manualSyncV3(DataGoalBytes mDataGoalBytes)
	{
		// Stays 1 only on the no-Bluetooth return below; the handler's case 1 shows a "not
		// supported" dialog.
		int iConfigFlag = 1;
		// 检查腕带是否已关联
		String usrAdviseName = getUsrDeviceAdviseName();
		// Null when the user had no pedometer binding when the activity was created.
		if (usrAdviseName == null)
		{
			return USE_NOT_BIND_DEVICE;
		}
		BleConnector connector = BleConnector.getInstance(mContext);
		// 占用蓝牙，被占用时一直等待
		boolean accessOccupied;
		accessOccupied = connector.occupy(BleConnector.BLE_V2_MANUAL_SYNC);
		// Spins with no delay or limit until occupy succeeds, so this worker waits for as long as
		// another user holds the connector.
		while (!accessOccupied)
		{
			LogUtils.i(mContext, "【配置下发】蓝牙被占用，请等待");
			accessOccupied = connector.occupy(BleConnector.BLE_V2_MANUAL_SYNC);
		}
		// 2：需要重置蓝牙；1：不支持蓝牙
		int bluetoothValid = connector.getBluetoothState();
		// Per the comment above, 2 resets the adapter and carries on, while 1 ends the transfer at
		// once.
		if (bluetoothValid == 2)
		{
			connector.resetBluetooth();
			LogUtils.i(mContext, "【配置下发】重置蓝牙");
		}
		else if (bluetoothValid == 1)
		{
			LogUtils.i(mContext, "【配置下发】不支持蓝牙，结束");
			connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
			return iConfigFlag;
		}
		// 同步部分业务逻辑
		if (!BleProtocolHelper.init_ble_service(connector))
		{
			LogUtils.i(mContext, "【配置下发】初始化蓝牙失败");
			// 这里需要释放蓝牙，否则会造成阻塞
			connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
			// 6：蓝牙初始化失败
			return 6;
		}
		// Stays false if one of the three Ble exceptions is thrown, so the method then returns
		// BLE_GOAL_CONFIG_FAIL, which the caller posts.
		boolean goalIssued = false;
		try
		{
			LogUtils.i(mContext, "【配置下发】开始扫描");
			BleDevice usrDev;
			int trials = 0;
			// One scan for the band's advertised name before the loop; the loop below rescans
			// while nothing is found.
			usrDev = BleProtocolHelper.scan(connector, usrAdviseName, 10000);
			boolean connectSuccess = true;
			// trials counts rescans and is checked right after each one. A device is connected
			// only if the first scan or one of the next four rescans finds it; otherwise the
			// method returns NOT_FOUND_DEVICE.
			while (true)
			{
				if (usrDev != null)
				{
					LogUtils.i(mContext, "【配置下发】开始连接");
					// If the connect fails, the method returns BLE_CONNECT_FAIL after releasing
					// the connector. No goal transfer is attempted.
					connectSuccess = BleProtocolHelper.connect(connector, usrDev, 5, 10000);
					if (!connectSuccess)
					{
						connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
						LogUtils.i(mContext, "【配置下发】尝试连接设备失败，关闭蓝牙");
						return BLE_CONNECT_FAIL;
					}
					LogUtils.i(mContext, "【配置下发】连接成功");
					LogUtils.i(mContext, "【配置下发】开始闹钟信息配置下发");
					goalIssued = BleProtocolHelper.goals(connector, usrDev, mDataGoalBytes);
					// Runs only when goals returns normally; if it throws, control jumps straight
					// to the catch blocks below.
					BleProtocolHelper.close(connector, usrDev);
					break;
				}
				else
				{
					trials++;
					usrDev = BleProtocolHelper.scan(connector, usrAdviseName, 10000);
				}
				if (trials == 5)
				{
					LogUtils.i(mContext, "【配置下发】未扫描到设备，关闭蓝牙");
					connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
					return NOT_FOUND_DEVICE;
				}
			}
		}
		catch (BleClosedException e)
		{
			LogUtils.i(mContext, "【配置下发】配置下发结束，蓝牙意外关闭");
		}
		catch (BleDisconnectedException e)
		{
			LogUtils.i(mContext, "【配置下发】配置下发结束，蓝牙意外断连");
		}
		catch (BleSendErrorException e)
		{
			LogUtils.i(mContext, "【配置下发】配置下发结束，蓝牙发送失败");
		}
		// Reached after a normal transfer or after any of the three caught BLE exceptions, so the
		// connector is released on those paths too.
		connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
		LogUtils.i(mContext, "【配置下发】配置下发成功，关闭蓝牙");
		if (goalIssued)
		{
			// 下发成功
			LogUtils.i(mContext, "【配置下发】配置下发成功");
			iConfigFlag = BLE_GOAL_CONFIG_SUCCESS;
		}
		else
		{
			// 下发失败
			LogUtils.i(mContext, "【配置下发】配置下发失败，请重试");
			iConfigFlag = BLE_GOAL_CONFIG_FAIL;
		}
		return iConfigFlag;
	}

	/**
	 * Runs after a failed sync. RestoreGoalDataThread sends the goals still stored locally back to
	 * the server and then finishes the activity.
	 */
	public void restoreGoalData()
	{
		// Replaces the shared dialog so the worker's finally block dismisses this one.
		mDealDialog = progressAlertMessage("正在恢复目标数据");
		mDealDialog.show();
		new Thread(new RestoreGoalDataThread()).start();
	}

	/**
	 * Builds the band's advertised name from the device id: the fixed prefix, then the first two
	 * decimal digits, then the remaining digits as six uppercase hex digits. For example, id 12345
	 * gives "12" followed by 345 = 0x159, i.e. "000159". Ids with fewer than three digits make
	 * substring or parseInt throw.
	 */
	private String getUsrDeviceAdviseName()
	{
		if (mUserDeviceRelationModel == null)
			return null;
		else
		{
			String digital = String.valueOf(mUserDeviceRelationModel.getDeviceId());
			return "DAMAI" + digital.substring(0, 2) + String.format("%06x", Integer.parseInt(digital.substring(2))).toUpperCase(Locale.getDefault());
		}
	}

	/** 弹出转菊花提示框 */
	public AlertDialog progressAlertMessage(String msg)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_progress, null);
		TextView content1 = (TextView) view.findViewById(R.id.tv_dialog_progress);
		content1.setText(msg);
		alertDialog.setView(view);
		alertDialog.setCancelable(false);
		return alertDialog;
	}

	/**
	 * Turns the int codes posted by the workers into toasts, screen changes and dialogs on the UI
	 * thread. It reads the activity through a WeakReference and drops a message once that
	 * reference is cleared.
	 */
	class IncomingHandler extends Handler
	{
		private WeakReference<SetDayGoalActivity> mActivity;

		public IncomingHandler(SetDayGoalActivity activity)
		{
			mActivity = new WeakReference<SetDayGoalActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			final SetDayGoalActivity activity = mActivity.get();
			if (activity != null)
			{
				switch (msg.what)
				{
					case 1001:
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_instability));
						break;
					case 1003:
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_not_response));
						break;
					case 1002:
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_timeout));
						break;
					case 1004:
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_error));
						break;
					// Sends the user to EntryActivity with the login cache flagged for clearing,
					// and toasts the text carried in msg.obj.
					case 1000:
						Intent intentReLogin = new Intent(activity, EntryActivity.class);
						intentReLogin.putExtra("isClearLoginCache", true);
						activity.startActivity(intentReLogin);
						ToastUtils.showShort(activity, msg.obj.toString());
						break;
					// 蓝牙同步提示对话框
					case USE_NOT_BIND_DEVICE:
						final AlertDialog alertDialog7 = new AlertDialog.Builder(activity.mContext).create();
						View dialog7View = LayoutInflater.from(activity.mContext).inflate(R.layout.dialog_single_choice, null);
						TextView dialog7content = (TextView) dialog7View.findViewById(R.id.tv_dialog_single_choice);
						Button dialog7btn = (Button) dialog7View.findViewById(R.id.btn_dialog_single_choice);
						dialog7btn.setText("好");
						dialog7btn.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								alertDialog7.dismiss();
							}
						});
						dialog7content.setText("您未绑定麦步设备");
						alertDialog7.setView(dialog7View);
						alertDialog7.setCancelable(false);
						alertDialog7.show();
						break;
					case GET_ISSUSE_CONFIG_BIZ:
						// msg.obj is the non-zero result of queryIssuedConfigDS. Code 2000 means
						// the device no longer exists, 2001 is shown as not bound, and any other
						// code is ignored.
						switch ((Integer) msg.obj)
						{
							case 2000:
								final AlertDialog alertDialog1 = new AlertDialog.Builder(activity.mContext).create();
								View dialog1View = LayoutInflater.from(activity.mContext).inflate(R.layout.dialog_single_choice, null);
								TextView dialog1content = (TextView) dialog1View.findViewById(R.id.tv_dialog_single_choice);
								Button dialog1btn = (Button) dialog1View.findViewById(R.id.btn_dialog_single_choice);
								dialog1btn.setText("退出");
								dialog1btn.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										alertDialog1.dismiss();
										// Re-posts BLE_GOAL_CONFIG_FAIL, so closing this dialog
										// leads to the "sync failed" dialog and then to
										// restoreGoalData. Each error dialog below follows the
										// same chain.
										activity.mHandler.obtainMessage(BLE_BIZ, Integer.valueOf(BLE_GOAL_CONFIG_FAIL)).sendToTarget();
									}
								});
								dialog1content.setText("您的计步器设备已不存在，\n请联系客服人员");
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
					case BLE_BIZ:
						// msg.obj is the result of manualSyncV3.
						switch ((Integer) (msg.obj))
						{
							case BLE_CONNECT_FAIL:
								final AlertDialog alertDialog4 = new AlertDialog.Builder(activity.mContext).create();
								View dialog4View = LayoutInflater.from(activity.mContext).inflate(R.layout.dialog_single_choice, null);
								TextView dialog4content = (TextView) dialog4View.findViewById(R.id.tv_dialog_single_choice);
								Button dialog4btn = (Button) dialog4View.findViewById(R.id.btn_dialog_single_choice);
								dialog4btn.setText("好");
								dialog4btn.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										alertDialog4.dismiss();
										activity.mHandler.obtainMessage(BLE_BIZ, Integer.valueOf(BLE_GOAL_CONFIG_FAIL)).sendToTarget();
									}
								});
								dialog4content.setText("蓝牙连接失败");
								alertDialog4.setView(dialog4View);
								alertDialog4.setCancelable(false);
								alertDialog4.show();
								break;
							case BLE_GOAL_CONFIG_SUCCESS:
								final AlertDialog alertDialog5 = new AlertDialog.Builder(activity.mContext).create();
								View dialog5View = LayoutInflater.from(activity.mContext).inflate(R.layout.dialog_single_choice, null);
								TextView dialog5content = (TextView) dialog5View.findViewById(R.id.tv_dialog_single_choice);
								Button dialog5btn = (Button) dialog5View.findViewById(R.id.btn_dialog_single_choice);
								dialog5btn.setText("好");
								dialog5btn.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										alertDialog5.dismiss();
										// The new goals are saved locally only now that the band
										// has accepted them. The activity then reports result 1
										// and finishes.
										activity.updateGoalDataDB();
										activity.setResult(1);
										activity.finish();
										activity.overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
									}
								});
								dialog5content.setText("同步成功 ");
								alertDialog5.setView(dialog5View);
								alertDialog5.setCancelable(false);
								alertDialog5.show();
								break;
							case BLE_GOAL_CONFIG_FAIL:
								final AlertDialog alertDialog6 = new AlertDialog.Builder(activity.mContext).create();
								View dialog6View = LayoutInflater.from(activity.mContext).inflate(R.layout.dialog_single_choice, null);
								TextView dialog6content = (TextView) dialog6View.findViewById(R.id.tv_dialog_single_choice);
								Button dialog6btn = (Button) dialog6View.findViewById(R.id.btn_dialog_single_choice);
								dialog6btn.setText("好");
								dialog6btn.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										alertDialog6.dismiss();
										// Pushes the locally stored goals back to the server,
										// undoing the server update made before the BLE step, and
										// then closes the screen.
										activity.restoreGoalData();
									}
								});
								dialog6content.setText("同步失败 ");
								alertDialog6.setView(dialog6View);
								alertDialog6.setCancelable(false);
								alertDialog6.show();
								break;
							case NOT_FOUND_DEVICE:
								final AlertDialog alertDialog3 = new AlertDialog.Builder(activity.mContext).create();
								View dialog3View = LayoutInflater.from(activity.mContext).inflate(R.layout.dialog_single_choice, null);
								TextView dialog3content = (TextView) dialog3View.findViewById(R.id.tv_dialog_single_choice);
								Button dialog3btn = (Button) dialog3View.findViewById(R.id.btn_dialog_single_choice);
								dialog3btn.setText("好");
								dialog3btn.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										alertDialog3.dismiss();
										activity.mHandler.obtainMessage(BLE_BIZ, Integer.valueOf(BLE_GOAL_CONFIG_FAIL)).sendToTarget();
									}
								});
								// Dialog text: no watch detected; make sure the watch is switched
								// on and nearby.
								dialog3content.setText("未检测到手表\n请确认您的手表开机并且在您的身边。");
								alertDialog3.setView(dialog3View);
								alertDialog3.setCancelable(false);
								alertDialog3.show();
								break;
							// 6 is manualSyncV3's result when the BLE service fails to start.
							case 6:
								final AlertDialog alertDialog2 = new AlertDialog.Builder(activity.mContext).create();
								View dialog2View = LayoutInflater.from(activity.mContext).inflate(R.layout.dialog_single_choice, null);
								TextView dialog2content = (TextView) dialog2View.findViewById(R.id.tv_dialog_single_choice);
								Button dialog2btn = (Button) dialog2View.findViewById(R.id.btn_dialog_single_choice);
								dialog2btn.setText("退出");
								dialog2btn.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										alertDialog2.dismiss();
										activity.mHandler.obtainMessage(BLE_BIZ, Integer.valueOf(BLE_GOAL_CONFIG_FAIL)).sendToTarget();
									}
								});
								dialog2content.setText("蓝牙初始化失败");
								alertDialog2.setView(dialog2View);
								alertDialog2.setCancelable(false);
								alertDialog2.show();
								break;
							// 1 is manualSyncV3's result when the phone has no Bluetooth support.
							case 1:
								final AlertDialog alertDialog1 = new AlertDialog.Builder(activity.mContext).create();
								View dialog1View = LayoutInflater.from(activity.mContext).inflate(R.layout.dialog_single_choice, null);
								TextView dialog1content = (TextView) dialog1View.findViewById(R.id.tv_dialog_single_choice);
								Button dialog1btn = (Button) dialog1View.findViewById(R.id.btn_dialog_single_choice);
								dialog1btn.setText("退出");
								dialog1btn.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										alertDialog1.dismiss();
										activity.mHandler.obtainMessage(BLE_BIZ, Integer.valueOf(BLE_GOAL_CONFIG_FAIL)).sendToTarget();
									}
								});
								dialog1content.setText("手机蓝牙不支持!");
								alertDialog1.setView(dialog1View);
								alertDialog1.setCancelable(false);
								alertDialog1.show();
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/** 计步目标滑动条监听 */
	class StepGoalChangeListener implements OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// For example, progress 12 gives 12 * 500 + 2000 = 8000, formatted with thousands
			// separators.
			int iStepGoalValueTmp = (progress * STEP_GOAL_ZOOM_SCALSE) + STEP_GOAL_ZOOM_BASE;
			mTvStepGoalValue.setText(NumUtils.formatThousand(iStepGoalValueTmp));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{

		}
	}

	/** 睡眠目标滑动条监听 */
	class SleepGoalChangeListener implements OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// For example, progress 6 gives 6 * 5 + 50 = 80, shown as the value divided by
			// SLEEP_GOAL_ZOOM with one decimal.
			int iSleepGoal = (progress * SLEEP_GOAL_ZOOM_SCALSE) + SLEEP_GOAL_ZOOM_BASE;
			mTvSleepGoalValue.setText(NumUtils.divide(iSleepGoal, SLEEP_GOAL_ZOOM, 1));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{

		}
	}

	/** 处理恢复目标数据的线程 */
	class RestoreGoalDataThread implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				int iStepGoal = mSportGoalBiz.getDayStepsGoalDB(mUserId, strDate);
				int iSleepGoal = mSportGoalBiz.getDaySleepGoalDB(mUserId, strDate);
				// 返回717时重新提交
				while (true)
				{
					// Retries on 717 just like updateGoalDataDS; other results are not checked.
					int count = mSportGoalBiz.updateDaySportGoalDS(mUserId, strDate, iStepGoal, iSleepGoal);
					if (count != 717)
					{
						break;
					}
				}
			}
			catch (NetworkException e)
			{
				// A network failure here is only logged; no toast code is posted.
				LogUtils.e(mContext, e.getMessage(), e);
			}
			catch (NetworkTimeoutException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1002).sendToTarget();
			}
			catch (ServerNotResponseException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1003).sendToTarget();
			}
			catch (BusinessException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1004).sendToTarget();
			}
			catch (ReLoginException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
				String strMsg = null;
				if (e.getType() == 1)
				{
					strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
				}
				else if (e.getType() == 2)
				{
					strMsg = mResources.getString(R.string.recover_token_password_error);
				}
				mHandler.obtainMessage(1000, (Object) strMsg).sendToTarget();
			}
			finally
			{
				// Runs on every path: it closes the dialog, reports result 1 and finishes, whether
				// or not the restore reached the server.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mDealDialog.dismiss();
						setResult(1);
						finish();
						overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
					}
				});
			}
		}
	}
}

/*
 * Personal profile screen: it shows the user's name, avatar, sex, height and weight, the paired
 * device, and record statistics whose dates slide out beside each value. It also offers sharing,
 * re-pairing and logout. onCreate builds the helper objects and views. Each onResume then
 * schedules a 300 ms task that loads the profile, runs initData to choose between a network
 * refresh and the local database, renders through setDataToView and opens the first date panel.
 * Worker threads report failures to PersonalHandler as codes 1000–1004, and codes 16 and 43 open
 * the share and logout dialogs. mShowIndex and mIsAnimationing coordinate the panel animations,
 * and isSyncing carries the Bluetooth state from the logout dialog to its confirm button.
 */
package com.valdatec.app.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtanix.ble.BleConnector;
import com.valdatec.app.R;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.biz.LoginBiz;
import com.valdatec.app.biz.PedometerInfoBiz;
import com.valdatec.app.biz.PersonalInfoBiz;
import com.valdatec.app.biz.ShareBiz;
import com.valdatec.app.biz.UserBaseInfoBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.biz.UserSportDataStatisticsBiz;
import com.valdatec.app.biz.support.ShareInfo;
import com.valdatec.app.db.model.PersonalInfoModel;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.db.model.UserDeviceRelationModel;
import com.valdatec.app.db.model.UserSportDataStatisticsModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.service.AlarmReceiver;
import com.valdatec.app.service.SyncData;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.support.Handler_Manager;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.NumUtils;
import com.valdatec.app.util.PushUtils;
import com.valdatec.app.util.ShareUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;

/**
 * One onClick switch serves every view registered with this listener, including the buttons
 * inflated into the share and logout dialogs, and tells them apart by view id.
 */
@SuppressWarnings("deprecation")
public class PersonalActivity extends BaseActivity implements View.OnClickListener
{
	private static final String TAG = "PersonalActivity";
	private Context mContext;
	private Resources mResources;
	/**
	 * Created in initVariable on the main thread, so the no-argument Handler binds to the main
	 * looper; worker threads post result codes to it and onResume uses it for delayed UI work.
	 */
	private PersonalHandler mPersonalHandler;
	/**
	 * Keeps the value from the last successful query; if queryDB throws, the previous model stays
	 * and is rendered again.
	 */
	private PersonalInfoModel personalInfoModel;
	private View mMenuShareView;
	private AlertDialog mShareDialog;
    private View mShareToWxSessionView;
    private View mShareToWxTimelineView;
    private ProgressDialog mDealDialog;
	private RelativeLayout mPerson_MaxDay_Steps_Layout;
	private RelativeLayout mPerson_MaxDay_Steps_Date_layout;
	private RelativeLayout mPerson_MaxDay_Floor_Layout;
	private RelativeLayout mPerson_MaxDay_Floor_Date_layout;
	private RelativeLayout mPerson_MaxWeek_Steps_Layout;
	private RelativeLayout mPerson_MaxWeek_Steps_Date_layout;
	private RelativeLayout mPerson_MaxWeek_Floor_Layout;
	private RelativeLayout mPerson_MaxWeek_Floor_Date_layout;
	private RelativeLayout personal_main_layout;
	private RelativeLayout personal_loadind_layout;
	private ImageView mPerson_Head_Icon;
	private ImageView mPerson_IDO_Color;
	private ImageView mPerson_IDO_Pet;
	private ImageView mPerson_ido_icon;
	private TextView mPerson_Name, personal_userinfo;
	private TextView mPerson_AvgSteps;
	private TextView mPerson_Used_Days;
	private TextView mPerson_MaxDay_Steps;
	private TextView mPerson_MaxWeek_Steps;
	private TextView mPerson_MaxDay_Floor;
	private TextView mPerson_MaxWeek_Floor;
	private TextView mPerson_MaxDay_Steps_Date;
	private TextView mPerson_MaxWeek_Steps_Date_begin;
	private TextView mPerson_MaxWeek_Steps_Date_end;
	private TextView mPerson_MaxDay_Floor_Date;
	private TextView mPerson_MaxWeek_Floor_Date_end;
	private TextView mPerson_MaxWeek_Floor_Date_begin;
	private TextView mPerson_MaxWeek_Steps_Date_m;
	private TextView mPerson_MaxWeek_Floor_Date_m;
	private TextView mPerson_friend_count;
	private Button mPerson_PK_Friend;
	private Button mPerson_His_Data;
	private Button mPerson_Day_Data;
	private Button change_ido_btn;
	
	private RelativeLayout mPerson_Top_Info_;
	private Typeface mTypeface;
	
	/**
	 * 0 means no date panel is open; 1–4 name the open item, using the same numbering as
	 * getRelativeLayout_Data and getRelativeLayout_Date.
	 */
	private int mShowIndex = 0;
	/**
	 * True between an animation's start and end callbacks; onClick ignores taps on the four record
	 * items while it is set.
	 */
	private boolean mIsAnimationing = false;
	/**
	 * Written only by message 43 and read only by the logout confirm button; true means the
	 * Bluetooth connector could not be claimed for BLE_EXIT when the dialog opened.
	 */
	private boolean isSyncing = false;
	
	private ImageBiz mImageBiz;
    private UserBaseInfoBiz mUserBaseInfoBiz;
    private UserDeviceRelationBiz mUserDeviceRelationBiz;
	private PersonalInfoBiz mPersonalInfoBiz;
	private LoginBiz mLoginBiz;
	/**
	 * Written by initData, either on a worker thread or on the UI thread, and read by
	 * setDataToView on the UI thread.
	 */
	private UserSportDataStatisticsModel mUserSportDataModel;
	private UserSportDataStatisticsBiz mUserSportDataStatisticsBiz;
	private ShareBiz mShareBiz;
	/**
	 * Taken from the last-login preference; keys the database queries and forms part of the
	 * help-flag key kept across logout.
	 */
	private String mUserId;
	private AlertDialog mExitLoginDialog;
	private Button mExitLoginCancelBTN;
	private Button mExitLoginConfirmBTN;
	private TextView mExitLoginContent1;
	private TextView mExitLoginContent2;
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// setContentView must run before initView so its findViewById calls resolve, and
		// initVariable runs first because initView needs mContext and mResources.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_);
		initVariable();
		initView();
	}
	
	private void initVariable ()
	{
		mContext = this;
		mResources = getResources();
		ExitActivity.getInstance().addActivity(this, "PersonalActivity");
		mPersonalHandler = new PersonalHandler(this);
		// Messages 16 and 43, handled in PersonalHandler, are not sent anywhere in this class, so
		// they reach this screen through this registration.
		Handler_Manager.getInstance().setHandler_Person(mPersonalHandler);
		mUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
		String fontPath = "fonts/Roboto-Light.ttf";
        mTypeface = Typeface.createFromAsset(getAssets(), fontPath);
        // On the first constructor that throws ReLoginException, every field assigned after it
        // stays null.
        try
        {
        	mUserSportDataStatisticsBiz = new UserSportDataStatisticsBiz(mContext);
            mUserDeviceRelationBiz = new UserDeviceRelationBiz(mContext);
	        mUserBaseInfoBiz = new UserBaseInfoBiz(mContext);
			mPersonalInfoBiz = new PersonalInfoBiz(mContext);
			mLoginBiz = new LoginBiz(mContext);
			mShareBiz = new ShareBiz(mContext);
			// Constructed last, so a non-null mImageBiz means every helper above was built;
			// onResume checks only this field.
			mImageBiz = new ImageBiz(mContext);
        }
        catch (ReLoginException e)
        {
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			// Types 1 and 2 select a message; any other type leaves strMsg null.
			if (e.getType() == 1)
			{
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			}
			else if (e.getType() == 2)
			{
				strMsg = mResources.getString(R.string.recover_token_password_error);
			}
			// Queued on the main looper while onCreate is still running on it, so the handler runs
			// after onCreate returns and sends the user to EntryActivity with the login cache
			// flagged for clearing.
			mPersonalHandler.obtainMessage(1000, strMsg).sendToTarget();
		}
    }
	
	private void initView ()
	{
		// Built once and shown while share info is fetched; it is dismissed in the share threads'
		// finally blocks, or at once when there is no network.
		mDealDialog = new ProgressDialog(mContext);
		mDealDialog.setTitle(mResources.getString(R.string.please_wait));
		mDealDialog.setMessage(mResources.getString(R.string.get_share_info_now));
		
		mPerson_MaxDay_Steps_Layout = (RelativeLayout)findViewById(R.id.mPerson_MaxDay_Steps_Layout);
		mPerson_MaxDay_Steps_Date_layout = (RelativeLayout)findViewById(R.id.mPerson_MaxDay_Steps_Date_layout);
		mPerson_MaxDay_Floor_Layout = (RelativeLayout)findViewById(R.id.mPerson_MaxDay_Floor_Layout);
		mPerson_MaxDay_Floor_Date_layout = (RelativeLayout)findViewById(R.id.mPerson_MaxDay_Floor_Date_layout);

		mPerson_MaxWeek_Steps_Layout = (RelativeLayout)findViewById(R.id.mPerson_MaxWeek_Steps_Layout);
		mPerson_MaxWeek_Steps_Date_layout = (RelativeLayout)findViewById(R.id.mPerson_MaxWeek_Steps_Date_layout);
		mPerson_MaxWeek_Floor_Layout = (RelativeLayout)findViewById(R.id.mPerson_MaxWeek_Floor_Layout);
		mPerson_MaxWeek_Floor_Date_layout = (RelativeLayout)findViewById(R.id.mPerson_MaxWeek_Floor_Date_layout);
		personal_main_layout = (RelativeLayout)findViewById(R.id.personal_main_layout);
		personal_loadind_layout = (RelativeLayout)findViewById(R.id.personal_loadind_layout);
		
		mPerson_Head_Icon = (ImageView)findViewById(R.id.mPerson_Head_Icon);
		mPerson_IDO_Color = (ImageView)findViewById(R.id.mPerson_IDO_Color);
		
		mPerson_Top_Info_ = (RelativeLayout)findViewById(R.id.mPerson_Top_Info_);
		mPerson_Name = (TextView)findViewById(R.id.mPerson_Name);
		
		mPerson_AvgSteps = (TextView)findViewById(R.id.mPerson_AvgSteps);
		mPerson_Used_Days = (TextView)findViewById(R.id.mPerson_Used_Days);
		mPerson_MaxDay_Steps = (TextView)findViewById(R.id.mPerson_MaxDay_Steps);
		mPerson_MaxWeek_Steps = (TextView)findViewById(R.id.mPerson_MaxWeek_Steps);
		mPerson_MaxDay_Floor = (TextView)findViewById(R.id.mPerson_MaxDay_Floor);
		mPerson_MaxWeek_Floor = (TextView)findViewById(R.id.mPerson_MaxWeek_Floor);
		mPerson_MaxDay_Steps_Date = (TextView)findViewById(R.id.mPerson_MaxDay_Steps_Date);

		mPerson_MaxWeek_Steps_Date_begin = (TextView)findViewById(R.id.mPerson_MaxWeek_Steps_Date_begin);
		mPerson_MaxWeek_Steps_Date_end = (TextView)findViewById(R.id.mPerson_MaxWeek_Steps_Date_end);
		mPerson_MaxDay_Floor_Date = (TextView)findViewById(R.id.mPerson_MaxDay_Floor_Date);

		mPerson_MaxWeek_Floor_Date_end = (TextView)findViewById(R.id.mPerson_MaxWeek_Floor_Date_end);
		mPerson_MaxWeek_Floor_Date_begin = (TextView)findViewById(R.id.mPerson_MaxWeek_Floor_Date_begin);

		mPerson_MaxWeek_Steps_Date_m = (TextView)findViewById(R.id.mPerson_MaxWeek_Steps_Date_m);
		mPerson_MaxWeek_Floor_Date_m = (TextView)findViewById(R.id.mPerson_MaxWeek_Floor_Date_m);
		
		mPerson_IDO_Pet = (ImageView)findViewById(R.id.mPerson_IDO_Pet);
		mPerson_PK_Friend = (Button)findViewById(R.id.mPerson_PK_Friend);
		mPerson_His_Data = (Button)findViewById(R.id.mPerson_His_Data);
		mPerson_Day_Data = (Button)findViewById(R.id.mPerson_Day_Data);
		change_ido_btn = (Button)findViewById(R.id.change_ido_btn);
		personal_userinfo = (TextView)findViewById(R.id.personal_userinfo);
		// Forced visible and clickable; a tap sends message 41 to the main handler.
		personal_userinfo.setVisibility(View.VISIBLE);
		personal_userinfo.setOnClickListener(this);
		mPerson_friend_count = (TextView)findViewById(R.id.mPerson_friend_count);
		mPerson_ido_icon = (ImageView)findViewById(R.id.mPerson_ido_icon);
		mPerson_MaxDay_Steps_Layout.setOnClickListener(this);
		mPerson_MaxDay_Floor_Layout.setOnClickListener(this);
		mPerson_MaxWeek_Steps_Layout.setOnClickListener(this);
		mPerson_MaxWeek_Floor_Layout.setOnClickListener(this);
		change_ido_btn.setOnClickListener(this);
		mPerson_Head_Icon.setOnClickListener(this);
		mPerson_Top_Info_.setOnClickListener(this);
		
		
		
        mPerson_Name.setTypeface(mTypeface);
        mPerson_AvgSteps.setTypeface(mTypeface);
        mPerson_Used_Days.setTypeface(mTypeface);
        mPerson_MaxDay_Steps.setTypeface(mTypeface);
        mPerson_MaxWeek_Steps.setTypeface(mTypeface);
        mPerson_MaxDay_Floor.setTypeface(mTypeface);
        mPerson_MaxWeek_Floor.setTypeface(mTypeface);
        mPerson_MaxDay_Steps_Date.setTypeface(mTypeface);
        mPerson_MaxWeek_Steps_Date_begin.setTypeface(mTypeface);
        mPerson_MaxWeek_Steps_Date_end.setTypeface(mTypeface);
        mPerson_MaxDay_Floor_Date.setTypeface(mTypeface);
        mPerson_MaxWeek_Floor_Date_end.setTypeface(mTypeface);
        mPerson_MaxWeek_Floor_Date_begin.setTypeface(mTypeface);
        mPerson_friend_count.setTypeface(mTypeface);
        personal_userinfo.setTypeface(mTypeface);
        
        // The share dialog is built once and reused; message 16 shows it, and its two entries are
        // routed to onClick by id.
        mShareDialog = new AlertDialog.Builder(this).create();
		mMenuShareView = View.inflate(this, R.layout.share_menu, null);
		mShareToWxSessionView = mMenuShareView.findViewById(R.id.share_to_wx_session);
	    mShareToWxTimelineView = mMenuShareView.findViewById(R.id.share_to_wx_timeline);
		mShareDialog.setTitle(mResources.getString(R.string.share_to));
		mShareDialog.setView(mMenuShareView);
		mShareToWxSessionView.setOnClickListener(this);
	    mShareToWxTimelineView.setOnClickListener(this);
	    // Only change_ido_btn of these four buttons stays visible on this screen.
	    mPerson_PK_Friend.setVisibility(View.GONE);
	    mPerson_His_Data.setVisibility(View.GONE);
	    mPerson_Day_Data.setVisibility(View.GONE);
	    change_ido_btn.setVisibility(View.VISIBLE);
	    
	    // The loading layout stays up until the delayed onResume task swaps it for
	    // personal_main_layout.
	    personal_loadind_layout.setVisibility(View.VISIBLE);
	    
	    mExitLoginDialog = new AlertDialog.Builder(mContext).create();
		View mExitLoginView = View.inflate(this, R.layout.dialog_two_choices, null);
		mExitLoginCancelBTN = (Button) mExitLoginView.findViewById(R.id.btn_dialog_two_choices_left);
		mExitLoginConfirmBTN = (Button) mExitLoginView.findViewById(R.id.btn_dialog_two_choices_right);
		mExitLoginContent1 = (TextView) mExitLoginView.findViewById(R.id.tv_dialog_two_choices_first_line);
		mExitLoginContent2 = (TextView) mExitLoginView.findViewById(R.id.tv_dialog_two_choices_second_line);
		// 17 is Gravity.CENTER.
		mExitLoginContent1.setGravity(17);
		mExitLoginContent1.setTextSize(18);
		// Not cancelable, so back or an outside tap cannot close it; only the two buttons dismiss
		// it.
		mExitLoginDialog.setCancelable(false);
		mExitLoginDialog.setView(mExitLoginView);
		mExitLoginCancelBTN.setOnClickListener(this);
		mExitLoginConfirmBTN.setOnClickListener(this);
	}

	@Override
	public void onClick (View v)
	{
		switch (v.getId())
		{
		case R.id.btn_dialog_two_choices_left:
			mExitLoginDialog.dismiss();
			break;

		// Logout order: close Bluetooth if it was busy, end the session, cancel the alarm, unbind
		// device and push, clear preferences, then release resources and exit.
		case R.id.btn_dialog_two_choices_right:
			mExitLoginDialog.dismiss();
			// isSyncing was set when the dialog opened; true means another user held the
			// connector, so closeByExit shuts it down.
			if(isSyncing){
				BleConnector.getInstance(mContext).closeByExit();
			}
			CloseSession();

			/**
			 * 取消定时任务
			 */
			AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// AlarmManager.cancel removes only alarms whose PendingIntent matches this one, so the
			// AlarmReceiver component and request code 0 must equal those used when the alarm was
			// scheduled.
			Intent intent_stop = new Intent(getApplicationContext(),
					AlarmReceiver.class);
			PendingIntent pendIntent = PendingIntent.getBroadcast(mContext, 0,
					intent_stop, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmMgr.cancel(pendIntent);

			/**
			 * 解除设备绑定和推送绑定
			 */
			String userId = AppPreferencesUtils.getString(mContext, "userId");
            // Uses the stored "userId" preference rather than mUserId; when it is absent, both the
            // server unbind and the push unbind are skipped.
            if (userId != null) {
                Thread mUnbindDeviceThread = new Thread(new UnbindDeviceTask(userId));
                mUnbindDeviceThread.start();
                // The exit below ends the process, so it waits for the unbind to reach the server.
                try {
                    mUnbindDeviceThread.join();
                } catch (InterruptedException e) {
                    LogUtils.e(mContext, e.getMessage(), e);
                }
                // The push-bound flag is cleared only after the unbind thread has ended, whether
                // it succeeded or only logged failures.
                PushUtils.setBind(mContext, false);
            }

			/**
			 * 清除本地保存的登录信息，保留帮助提示标记
			 */
			String keyTime = mUserId + TimeUtils.getCurUserZoneDateTimeStringRemainMills();
			boolean helpMsg = AppPreferencesUtils.getBoolean(mContext, keyTime);
			AppPreferencesUtils.clear(mContext);
			AppPreferencesUtils.putBoolean(mContext, keyTime, helpMsg);

			LogUtils.i(mContext, "程序退出：" + TimeUtils.getCurUserZoneDateTimeString());

            /**释放资源**/
            SyncData.PowerManagerProxy.exit();
			ExitActivity.getInstance().exit();
			break;

		case R.id.mPerson_Head_Icon:
		case R.id.mPerson_Top_Info_:
			// The avatar and the top info block both send message 18 to the main handler.
			Handler_Manager.getInstance().sentMessage(18,null,"main");
			break;
		case R.id.personal_userinfo:
			Handler_Manager.getInstance().sentMessage(41,null,"main");
			break;
			
		// Item numbering: 1 is day steps, 2 is day floors, 3 is week steps and 4 is week floors;
		// taps during an animation are dropped.
		case R.id.mPerson_MaxDay_Steps_Layout:
			if(!mIsAnimationing)
				showDateOpen(1);
			break;
			
		case R.id.mPerson_MaxWeek_Steps_Layout:
			if(!mIsAnimationing)
				showDateOpen(3);
			break;
			
		case R.id.mPerson_MaxDay_Floor_Layout:
			if(!mIsAnimationing)
				showDateOpen(2);
			break;
			
		case R.id.mPerson_MaxWeek_Floor_Layout:
			if(!mIsAnimationing)
				showDateOpen(4);
			break;
		case R.id.change_ido_btn:
			// Phones reported as BLE-capable pair in-app through message 31; others are sent to
			// the adapter notice screen.
			if(BleConnector.isBlePhone(getApplicationContext()))
			{
				if (HttpUtils.isNetworkAvailable(this))
				{
					BleConnector connector = BleConnector.getInstance(getApplicationContext());
					// occupy claims the connector for binding; false means another task holds it,
					// so the user is told to wait and no message is sent. A successful claim is
					// not released here.
					boolean isOccupied = connector.occupy(BleConnector.BLE_V2_BIND_SYNC);
					if(!isOccupied){
						showText("正在同步数据...请稍候绑定");
						return;
					}
					Handler_Manager.getInstance().sentMessage(31, null, "main");
				}
				else
				{
					ToastUtils.showShort(mContext, "请确认您的网络是否打开。");
				}
			}
			else
			{
				Intent ido_Intent = new Intent(this, NEWBlueToothAdapterNoticeActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the task and finishes the
				// activities above it, rather than stacking a second copy.
				ido_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(ido_Intent);
				overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
			}
			break;
		case R.id.share_to_wx_session:
			// The menu is dismissed and the progress dialog shown only when the sharing app is
			// installed; otherwise only a toast appears.
			if (!ShareUtils.isWXAppInstalled(mContext))
			{
				ToastUtils.showShort(mContext, "您需要先安装微信才能分享给好友");
			}
			else
			{
				mShareDialog.dismiss();
				/**
				 * 将正在获取分享信息提示框显示出来
				 */
				mDealDialog.show();
				if (HttpUtils.isNetworkAvailable(mContext))
				{
					// sharePersonalDS does network I/O, so it runs on a worker thread. A null
					// result shares nothing and posts no message, and finally dismisses the
					// progress dialog on every outcome.
					new Thread(new Runnable() {
						@Override
						public void run ()
						{
							try
							{
								ShareInfo shareInfo = mShareBiz.sharePersonalDS();
								if (shareInfo != null)
								{
									ShareUtils.shareToWeiXinSession(mContext, shareInfo);
								}
							}
							catch (NetworkException e)
							{
								LogUtils.e(mContext, e.getMessage(), e);
								mPersonalHandler.obtainMessage(1001).sendToTarget();
							}
							catch (NetworkTimeoutException e)
							{
								LogUtils.e(mContext, e.getMessage(), e);
								mPersonalHandler.obtainMessage(1002).sendToTarget();
							}
							catch (ServerNotResponseException e)
							{
								LogUtils.e(mContext, e.getMessage(), e);
								mPersonalHandler.obtainMessage(1003).sendToTarget();
							}
							catch (BusinessException e)
							{
								LogUtils.e(mContext, e.getMessage(), e);
								mPersonalHandler.obtainMessage(1004).sendToTarget();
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
								mPersonalHandler.obtainMessage(1000, strMsg).sendToTarget();
							}
							finally
							{
								mDealDialog.dismiss();
							}
						}
					}).start();
				}
				else
				{
					// The progress dialog shown just above is dismissed at once when there is no
					// network.
					mDealDialog.dismiss();
					Toast.makeText(mContext, "好像没有网络...", Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.share_to_wx_timeline:
			if (!ShareUtils.isWXAppInstalled(mContext))
			{
				ToastUtils.showShort(mContext, "您需要先安装微信才能分享给好友");
			}
			else if (!ShareUtils.isWXAppSupportTimeline(mContext))
			{
				ToastUtils.showShort(mContext, "您当前的微信版本暂不支持朋友圈分享功能");
			}
			else
			{
				/**
				 * 将正在获取分享信息提示框显示出来
				 */
				mDealDialog.show();
				mShareDialog.dismiss();
				if (HttpUtils.isNetworkAvailable(mContext))
				{
					new Thread(new Runnable() {
						@Override
						public void run ()
						{
							try
							{
								// The timeline uses shareRankingDS, not sharePersonalDS, and the
								// image at getImageUrl is downloaded on this worker thread and
								// attached before sending.
								ShareInfo shareInfo = mShareBiz.shareRankingDS();
								if (shareInfo != null)
								{
									Bitmap bmpImage = mImageBiz.get(shareInfo.getImageUrl());
									shareInfo.setImage(bmpImage);
									ShareUtils.shareToWeiXinTimeline(mContext, shareInfo);
								}
							}
							catch (NetworkException e)
							{
								LogUtils.e(mContext, e.getMessage(), e);
								mPersonalHandler.obtainMessage(1001).sendToTarget();
							}
							catch (NetworkTimeoutException e)
							{
								LogUtils.e(mContext, e.getMessage(), e);
								mPersonalHandler.obtainMessage(1002).sendToTarget();
							}
							catch (ServerNotResponseException e)
							{
								LogUtils.e(mContext, e.getMessage(), e);
								mPersonalHandler.obtainMessage(1003).sendToTarget();
							}
							catch (BusinessException e)
							{
								LogUtils.e(mContext, e.getMessage(), e);
								mPersonalHandler.obtainMessage(1004).sendToTarget();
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
								mPersonalHandler.obtainMessage(1000, strMsg).sendToTarget();
							}
							finally
							{
								mDealDialog.dismiss();
							}
						}
					}).start();
				}
				else
				{
					mDealDialog.dismiss();
					Toast.makeText(mContext, "好像没有网络...", Toast.LENGTH_LONG).show();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 展开或收起指定项的日期栏，同时收起之前展开的项
	 * @param index
	 */
	private void showDateOpen(int index)
	{
		// Callers must pass 1–4, since other indexes map to null and date.getWidth() would then
		// throw.
		RelativeLayout sportData = getRelativeLayout_Data(index);
		final RelativeLayout date = getRelativeLayout_Date(index);
		
		// Slide distance is the date panel width less 10 dp; for a 300 px panel where dip2px gives
		// 20 px, both views move 280 px.
		int width = Math.abs(date.getWidth()) - ImageUtils.dip2px(mContext, 10);
		
		TranslateAnimation data_open;
		TranslateAnimation date_open;
		// Nothing is open: the date panel slides in from the right while the value slides left by
		// the same distance.
		if(mShowIndex == 0)
		{
			date_open = new TranslateAnimation(width, 0, 0, 0);
			date_open.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart (Animation animation)
				{
					mIsAnimationing = true;
				}
				@Override
				public void onAnimationRepeat (Animation animation)
				{
					
				}
				@Override
				public void onAnimationEnd (Animation animation)
				{
					date.setVisibility(View.VISIBLE);
					mIsAnimationing = false;
				}
				
			});
			data_open = new TranslateAnimation(0, -width, 0, 0);
			
			date_open.setDuration(150);
			date_open.setRepeatCount(0);
			// fillAfter keeps both views at their end positions after 150 ms, and the listener
			// makes the date visible only once the slide ends.
			date_open.setFillAfter(true);
			
			data_open.setDuration(150);
			data_open.setRepeatCount(0);
			data_open.setFillAfter(true);
			
			date.startAnimation(date_open);
			sportData.startAnimation(data_open);
			
			// Set as soon as the animation starts, not when it ends, so the next call already sees
			// this item as open.
			mShowIndex = index;
		}
		else if(mShowIndex == index)
		{
			// Same item again: the date is hidden at once and both animations use fillAfter false,
			// so the views snap back to their layout positions after 150 ms.
			date.setVisibility(View.INVISIBLE);

			data_open = new TranslateAnimation(-width, 0, 0, 0);
			date_open = new TranslateAnimation(0, width, 0, 0);
			
			data_open.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart (Animation animation)
				{
					mIsAnimationing = true;
				}
				@Override
				public void onAnimationRepeat (Animation animation)
				{
					
				}
				@Override
				public void onAnimationEnd (Animation animation)
				{
					date.setVisibility(View.INVISIBLE);
					mIsAnimationing = false;
				}
				
			});
			data_open.setDuration(150);
			data_open.setRepeatCount(0);
			data_open.setFillAfter(false);
			
			date_open.setDuration(150);
			date_open.setRepeatCount(0);
			date_open.setFillAfter(false);

			date.startAnimation(date_open);
			sportData.startAnimation(data_open);
			
			mShowIndex = 0;
			
		}
		else
		{
			// A different item is open: the new one opens and the old one closes at the same time,
			// each with its own pair of animations.
			date_open = new TranslateAnimation(width, 0, 0, 0);
			data_open = new TranslateAnimation(0, -width, 0, 0);
			
			date_open.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart (Animation animation)
				{
					mIsAnimationing = true;
				}
				@Override
				public void onAnimationRepeat (Animation animation)
				{
					
				}
				@Override
				public void onAnimationEnd (Animation animation)
				{
					date.setVisibility(View.VISIBLE);
					mIsAnimationing = false;
				}
				
			});
			
			date_open.setDuration(150);
			date_open.setRepeatCount(0);
			date_open.setFillAfter(true);
			
			data_open.setDuration(150);
			data_open.setRepeatCount(0);
			data_open.setFillAfter(true);
			
			date.startAnimation(date_open);
			sportData.startAnimation(data_open);
			
			//上一次打开
			RelativeLayout sportData_close = getRelativeLayout_Data(mShowIndex);
			final RelativeLayout date1_close = getRelativeLayout_Date(mShowIndex);
			
			// The closing distance is read from the panel being opened, so both pairs move by the
			// same amount.
			int lwidth = Math.abs(date.getWidth()) - ImageUtils.dip2px(mContext, 10);
			
			date1_close.setVisibility(View.INVISIBLE);
			TranslateAnimation data_close;
			TranslateAnimation date_close;
			data_close = new TranslateAnimation(-lwidth, 0, 0, 0);
			date_close = new TranslateAnimation(0, lwidth, 0, 0);
			// Both listeners write mIsAnimationing; both animations last 150 ms, so the flag
			// clears when the later of the two ends.
			data_close.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart (Animation animation)
				{
					mIsAnimationing = true;
				}
				@Override
				public void onAnimationRepeat (Animation animation)
				{
					
				}
				@Override
				public void onAnimationEnd (Animation animation)
				{
					date1_close.setVisibility(View.INVISIBLE);
					mIsAnimationing = false;
				}
				
			});
			data_close.setDuration(150);
			data_close.setRepeatCount(0);
			data_close.setFillAfter(false);
			
			date_close.setDuration(150);
			date_close.setRepeatCount(0);
			date_close.setFillAfter(false);

			date1_close.startAnimation(date_close);
			sportData_close.startAnimation(data_close);
			
			mShowIndex = index;
		}
	}
	
	/**
	 * Maps 1–4 to the value layouts; any other index returns null.
	 */
	private RelativeLayout getRelativeLayout_Data(int index)
	{
		RelativeLayout sportData = null;
		switch(index)
		{
		case 1:
			sportData = mPerson_MaxDay_Steps_Layout;
			break;
		case 2:
			sportData = mPerson_MaxDay_Floor_Layout;
			break;
		case 3:
			sportData = mPerson_MaxWeek_Steps_Layout;
			break;
		case 4:
			sportData = mPerson_MaxWeek_Floor_Layout;
			break;
		}
		return sportData;
	}
	
	/**
	 * Same mapping as getRelativeLayout_Data, but for the date layouts that slide out beside each
	 * value.
	 */
	private RelativeLayout getRelativeLayout_Date(int index)
	{
		RelativeLayout date = null;
		switch(index)
		{
		case 1:
			date = mPerson_MaxDay_Steps_Date_layout;
			break;
		case 2:
			date = mPerson_MaxDay_Floor_Date_layout;
			break;
		case 3:
			date = mPerson_MaxWeek_Steps_Date_layout;
			break;
		case 4:
			date = mPerson_MaxWeek_Floor_Date_layout;
			break;
		}
		return date;
	}
	
	@Override
	protected void onResume ()
	{
		// Runs on every resume, so the profile, device state and statistics are reloaded each time
		// the screen returns.
		super.onResume();
		// The helpers are missing if their construction failed in onCreate; message 1000 handles that.
		if (mImageBiz == null)
		{
			return;
		}
		// The task runs on the main looper after 300 ms, so the database queries and all view
		// updates below happen on the UI thread.
		mPersonalHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
					personalInfoModel = mPersonalInfoBiz.queryDB();
				} catch (ReLoginException e) {
					LogUtils.e(mContext, e.getMessage(), e);
					String strMsg = null;
					if (e.getType() == 1) {
						strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
					} else if (e.getType() == 2) {
						strMsg = mResources.getString(R.string.recover_token_password_error);
					}
					mPersonalHandler.obtainMessage(1000, strMsg).sendToTarget();
				}
				
				// A null model leaves the sex, height and weight line unchanged.
				if(personalInfoModel != null){
					int iSex = personalInfoModel.getSex();
					// Weight is stored in tenths, so 655 becomes 65.5. Height is passed to
					// NumUtils.divide with 100 and scale 2 and labelled in metres.
					final float iWeight = personalInfoModel.getWeight() / 10.0F;
					final int iHeight = personalInfoModel.getHeight();

					String strSex = null;
				    // Only 0 and 1 pick a label; any other value leaves strSex null, and
				    // concatenation prints it as the text null.
				    if(iSex == 0){
				    	strSex = "女";
				    }
				    else if(iSex == 1){
				    	strSex = "男";
				    }
					
					personal_userinfo.setText(strSex + " "
							+ NumUtils.divide(iHeight, 100L, 2) + "米" + "  " + iWeight + "公斤");
				}
				
				initData();
				
				UserBaseInfoModel userBaseInfoModel = mUserBaseInfoBiz.queryDB(mUserId);
		        mPerson_Name.setText(StringUtils.subWithDots(userBaseInfoModel.getUserName(), 16));
		        final String strAvatar = userBaseInfoModel.getAvatar();
		        // A cached avatar is set directly. Otherwise a worker thread downloads it and
		        // hands the bitmap back through runOnUiThread.
		        if (mImageBiz.isAvatarCached(strAvatar))
				{
					Bitmap bmpAvatar = mImageBiz.getAvatarCache(strAvatar);
					mPerson_Head_Icon.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(mContext,bmpAvatar));
				}
				else
				{
					new Thread(new Runnable() {
						@Override
						public void run()
						{
							final Bitmap bmpAvatar = mImageBiz.getAvatarDS(strAvatar);
							PersonalActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									mPerson_Head_Icon.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(mContext,bmpAvatar));
								}
							});
						}
					}).start();
				}
				
				// The main layout appears before any network refresh from initData finishes, so
				// the statistics may change again shortly after.
				personal_main_layout.setVisibility(View.VISIBLE);
				personal_loadind_layout.setVisibility(View.GONE);
			}
		}, 300);
	}
	
	/**
	 * 获取初始化时所有数据
	 */
	private void initData ()
	{
		// Sets the device icon and pairing label first, then decides whether statistics come from
		// the server or the local database.
		UserDeviceRelationModel userDeviceRelationModel = mUserDeviceRelationBiz.queryUserPedometerRelationDB(mUserId);
		// Defaults used when no pedometer relation exists; color 5 then takes the same branch
		// below as having no relation.
		int iPedometerColor = 5;
		int iPedometerType = 2;
		if(userDeviceRelationModel != null){
			iPedometerColor = PedometerInfoBiz.getColor(userDeviceRelationModel.getDeviceId());
			iPedometerType = PedometerInfoBiz.getType(userDeviceRelationModel.getDeviceId());
		}
		boolean isWatchDev = AppPreferencesUtils.getBoolean(this, "dev_is_watch");
		// Outside watch mode, color 5 hides the pet, shows the plain pairing label and dims the
		// icon to 20% opacity.
		if(!isWatchDev && iPedometerColor == 5){
			mPerson_IDO_Pet.setVisibility(View.GONE);
			change_ido_btn.setText("配对新设备");
			mPerson_ido_icon.setAlpha(0.2f);
		}else{
			mPerson_ido_icon.setAlpha(1.0f);
			change_ido_btn.setText("重新配对新设备");
		}
		// Watch mode shows a fixed icon whatever the stored type and color.
		if(isWatchDev)
			mPerson_ido_icon.setImageResource(R.drawable.icon_watch);
		else
			ImageUtils.setIDOIcon(mPerson_ido_icon,iPedometerType,iPedometerColor,this,false);
		
		UserSportDataStatisticsModel userDataStatisticsModel = mUserSportDataStatisticsBiz.queryDB(mUserId);
		String strLastUpdateTime = null;
		if (userDataStatisticsModel != null)
		{
			strLastUpdateTime = userDataStatisticsModel.getUpdateTime();
		}
		// Stays 0 when there is no update time or parsing fails, and 0 is then the start time
		// handed to calMinutes.
		long lLastUpdateTime = 0;
		if (!StringUtils.isNull(strLastUpdateTime))
		{
			try
			{
				lLastUpdateTime = TimeUtils.parseMillis(strLastUpdateTime, "yyyy-MM-dd HH:mm:ss");
			}
			catch (ParseException e)
			{
				LogUtils.e(mContext, "时间转换异常", e);
			}
		}
		// 如果上次没有更新或距上次更新已满1分钟，则从后台重新获取数据
		if (HttpUtils.isNetworkAvailable(mContext) && (StringUtils.isNull(strLastUpdateTime) || TimeUtils.calMinutes(lLastUpdateTime,
				TimeUtils.getCurUtcMillis()) >= 1))
		{
			/**
			 * 从网络同步数据
			 */
			new Thread(new Runnable() {
				@Override
				public void run ()
				{
					// The loop ends only when queryDS returns something other than 717 or throws.
					try
					{
						// 717 表示需要重试
						while(mUserSportDataStatisticsBiz.queryDS(mUserId) == 717);
					}
					catch (NetworkException e)
					{
						LogUtils.e(mContext, e.getMessage(), e);
						mPersonalHandler.obtainMessage(1001).sendToTarget();
					}
					catch (NetworkTimeoutException e)
					{
						LogUtils.e(mContext, e.getMessage(), e);
						mPersonalHandler.obtainMessage(1002).sendToTarget();
					}
					catch (ServerNotResponseException e)
					{
						LogUtils.e(mContext, e.getMessage(), e);
						mPersonalHandler.obtainMessage(1003).sendToTarget();
					}
					catch (BusinessException e)
					{
						LogUtils.e(mContext, e.getMessage(), e);
						mPersonalHandler.obtainMessage(1004).sendToTarget();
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
						mPersonalHandler.obtainMessage(1000, strMsg).sendToTarget();
					}
					finally
					{
						// finally runs after success and after every caught exception, so the
						// stored statistics are rendered even when the refresh fails.
						mUserSportDataModel = mUserSportDataStatisticsBiz.queryDB(mUserId);
						PersonalActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								setDataToView();
								// showDateOpen toggles: with mShowIndex 0 it opens item 1, with 1
								// it closes it, and with another index it swaps. The 1050 ms delay
								// lets the layout settle first.
								mPersonalHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										showDateOpen(1);
									}
								}, 1050);
							}
						});
					}
				}
			}).start();
		}
		else
		{
			/**
			 * 从数据库重新加载数据
			 */
			mUserSportDataModel = mUserSportDataStatisticsBiz.queryDB(mUserId);
			setDataToView();
			mPersonalHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showDateOpen(1);
				}
			}, 1050);
		}
	}

	private void setDataToView ()
	{
		// A null model leaves every label unchanged.
		if (mUserSportDataModel != null)
		{
			// These three summary labels are set whenever a model exists, independent of the date
			// fields below.
			mPerson_Used_Days.setText("已麦步"+mUserSportDataModel.getLastDays()+"天");
			mPerson_AvgSteps.setText("日均"+mUserSportDataModel.getAvgDaySteps()+"步"+"  ");
			mPerson_friend_count.setText(mUserSportDataModel.getFriendsNum()+"好友");
			// 最高日步数日期
			String strMaxDayStepsDate = mUserSportDataModel.getMaxDayStepsDate();
			if (!StringUtils.isNull(strMaxDayStepsDate))
			{
				try
				{
					// The date is formatted before the value is set, so a ParseException leaves
					// this item's value text unchanged as well.
					mPerson_MaxDay_Steps_Date.setText(TimeUtils.format(strMaxDayStepsDate,"yyyy-MM-dd","yyyy年M月d日"));
					mPerson_MaxDay_Steps.setText(NumUtils.formatThousand(mUserSportDataModel.getMaxDayStepsValues()));
				}
				catch (ParseException e)
				{
					LogUtils.e(mContext, "时间转换异常", e);
				}
			}
			// 最高日层数日期
			String strMaxDayFloorDate = mUserSportDataModel.getMaxDayFloorDate();
			if (!StringUtils.isNull(strMaxDayFloorDate))
			{
				try
				{
					mPerson_MaxDay_Floor_Date.setText(TimeUtils.format(strMaxDayFloorDate,"yyyy-MM-dd","yyyy年M月d日"));
					mPerson_MaxDay_Floor.setText(NumUtils.formatThousand(mUserSportDataModel.getMaxDayFloorValues()));
				}
				catch (ParseException e)
				{
					LogUtils.e(mContext, "时间转换异常", e);
				}
			}
			String strMaxWeekStepsStart = mUserSportDataModel.getMaxWeekStepsStart();
			String strMaxWeekStepsOver = mUserSportDataModel.getMaxWeekStepsOver();
			// If either end of the week range is missing, the begin and end views are hidden, and
			// the value and "至" labels are left unchanged.
			if (StringUtils.isNull(strMaxWeekStepsStart) || StringUtils.isNull(strMaxWeekStepsOver))
			{
				mPerson_MaxWeek_Steps_Date_begin.setVisibility(View.INVISIBLE);
				mPerson_MaxWeek_Steps_Date_end.setVisibility(View.INVISIBLE);
			}
			else
			{
				try
				{
					mPerson_MaxWeek_Steps_Date_begin.setVisibility(View.VISIBLE);
					mPerson_MaxWeek_Steps_Date_end.setVisibility(View.VISIBLE);
					mPerson_MaxWeek_Steps_Date_begin.setText(TimeUtils.format(strMaxWeekStepsStart,"yyyy-MM-dd","yyyy年M月d日"));
					mPerson_MaxWeek_Steps_Date_end.setText(TimeUtils.format(strMaxWeekStepsOver,"yyyy-MM-dd","yyyy年M月d日"));
					mPerson_MaxWeek_Steps.setText(NumUtils.formatThousand(mUserSportDataModel.getMaxWeekStepsValues()));
					mPerson_MaxWeek_Steps_Date_m.setText("至");
				}
				catch (ParseException e)
				{
					LogUtils.e(mContext, "时间转换异常", e);
				}
			}

			String strMaxWeekFloorStart = mUserSportDataModel.getMaxWeekFloorStart();
			String strMaxWeekFloorOver = mUserSportDataModel.getMaxWeekFloorOver();
			if (StringUtils.isNull(strMaxWeekFloorStart) || StringUtils.isNull(strMaxWeekFloorOver))
			{
				mPerson_MaxWeek_Floor_Date_begin.setVisibility(View.INVISIBLE);
				mPerson_MaxWeek_Floor_Date_end.setVisibility(View.INVISIBLE);
			}
			else
			{
				try
				{
					mPerson_MaxWeek_Floor_Date_begin.setVisibility(View.VISIBLE);
					mPerson_MaxWeek_Floor_Date_end.setVisibility(View.VISIBLE);
					mPerson_MaxWeek_Floor_Date_begin.setText(TimeUtils.format(strMaxWeekFloorStart,"yyyy-MM-dd","yyyy年M月d日"));
					mPerson_MaxWeek_Floor_Date_end.setText(TimeUtils.format(strMaxWeekFloorOver,"yyyy-MM-dd","yyyy年M月d日"));
					mPerson_MaxWeek_Floor.setText(NumUtils.formatThousand(mUserSportDataModel.getMaxWeekFloorValues()));
					mPerson_MaxWeek_Floor_Date_m.setText("至");
				}
				catch (ParseException e)
				{
					LogUtils.e(mContext, "时间转换异常", e);
				}
			}
		}
	}

	public void showText(final String _text)
	{
		// Posts to the UI thread, so showText can be called from any thread; 17 centres the toast.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				Context context = getApplicationContext();
				Toast toast = Toast.makeText(context, _text, Toast.LENGTH_LONG);
				toast.setGravity(17, 0, 0);
				toast.show();
			}
		});
	}


	/**
	 * The failures are logged only. The logout flow waits for this task but gets no result
	 * from it.
	 */
	class UnbindDeviceTask implements Runnable
	{
		/**
		 * Shadows the activity's mUserId and holds the stored "userId" preference passed in by the
		 * logout flow.
		 */
		private String mUserId;

		public UnbindDeviceTask(String userId)
		{
			mUserId = userId;
		}

		@Override
		public void run()
		{
			try
			{
				// 717 表示需要重试
				while(mLoginBiz.unbindDeviceDS(mUserId) == 717);
			}
			catch (ReLoginException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
			}
			catch (NetworkException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
			}
			catch (NetworkTimeoutException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
			}
			catch (ServerNotResponseException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
			}
			catch (BusinessException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
			}
		}
	}
	/**
	 * Static, holding the activity only weakly, so queued messages do not keep a finished activity
	 * in memory; messages that arrive after it is collected are ignored.
	 */
	static class PersonalHandler extends Handler
	{
		private WeakReference<PersonalActivity> mActivity;

		public PersonalHandler (PersonalActivity activity)
		{
			mActivity = new WeakReference<PersonalActivity>(activity);
		}

		@Override
		public void handleMessage (Message msg)
		{
			PersonalActivity activity = mActivity.get();
			if (activity != null)
			{
				switch (msg.what)
				{
                    case 16:
                        // Opens the share menu built in initView; its entries then follow the
                        // share_to_wx cases in onClick.
                        activity.mShareDialog.show();
                        break;
					// Sent for ReLoginException: opens EntryActivity with isClearLoginCache set to
					// true, then toasts the message carried in msg.obj.
					case 1000:
						Intent intent = new Intent(activity, EntryActivity.class);
						intent.putExtra("isClearLoginCache", true);
						activity.startActivity(intent);
						ToastUtils.showShort(activity, msg.obj.toString());
						break;
					// 1001 to 1004 correspond to NetworkException, NetworkTimeoutException,
					// ServerNotResponseException and BusinessException, in that order.
					case 1001:
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_instability));
						break;
					case 1002:
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_timeout));
						break;
					case 1003:
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_not_response));
						break;
					case 1004:
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_error));
						break;
					case 43:
						// The dialog is shown first and its text set just after; both run on the
						// main thread before the next frame is drawn.
						activity.mExitLoginDialog.show();
						if (BleConnector.isBlePhone(activity.mContext))
						{
							// occupy serves as a probe: when the claim succeeds it is freed at
							// once, and only a failed claim marks isSyncing and shows the
							// Bluetooth warning.
							if (!BleConnector.getInstance(activity.mContext).occupy(BleConnector.BLE_EXIT))
							{
								activity.isSyncing = true;
								activity.mExitLoginContent2.setVisibility(View.GONE);
								activity.mExitLoginContent1.setText("正在使用蓝牙,现在退出可能导致蓝牙异常。");
							}
							else
							{
								activity.isSyncing = false;
								BleConnector.getInstance(activity.mContext).free(BleConnector.BLE_EXIT);
								activity.mExitLoginContent2.setVisibility(View.GONE);
								activity.mExitLoginContent1.setText(activity.mResources.getString(R.string.confirm_exit));
							}
						}
						else{
							// Phones not reported as BLE-capable always get the plain confirmation
							// and isSyncing false.
							activity.isSyncing = false;
							activity.mExitLoginContent2.setVisibility(View.GONE);
							activity.mExitLoginContent1.setText(activity.mResources.getString(R.string.confirm_exit));
						}
						break;
				}
			}
		}
	}

}

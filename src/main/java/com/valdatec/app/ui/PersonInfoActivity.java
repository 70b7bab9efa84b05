/*
 * Shows one user's profile page, either the signed-in user or another user, with name, avatar,
 * device icon, daily average, best day and best week for steps and floors, and the mutual-friends
 * strip. onCreate runs initVariable and then initView to build the helpers, dialogs, views and
 * listeners. Every onResume calls initData, which draws the cached local data first and then
 * refreshes the statistics from the server on a worker thread. Friend accept and delete, PK,
 * device binding, helping a friend upload over Bluetooth, and logout all start from onClick or the
 * action bar. Worker threads report failures to the UI through IncomingHandler codes 1000–1004 and
 * UPLOAD_FAIL.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.valdatec.app.biz.FriendBiz;
import com.valdatec.app.biz.FriendRankingBiz;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.biz.LoginBiz;
import com.valdatec.app.biz.PedometerInfoBiz;
import com.valdatec.app.biz.PersonalInfoBiz;
import com.valdatec.app.biz.SportDataBiz;
import com.valdatec.app.biz.UserBaseInfoBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.biz.UserSportDataStatisticsBiz;
import com.valdatec.app.db.model.FriendRankingModel;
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
import com.valdatec.app.ui.support.AsynImageLoader;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.widget.CustomScrollView;
import com.valdatec.app.ui.widget.HorizontialListView;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.NumUtils;
import com.valdatec.app.util.PushUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Most clickable views, the dialog buttons and the self-profile menu entries share this one
 * listener, and onClick routes by view id. The accept button and the logout dialog buttons use
 * their own inline listeners instead.
 */
public class PersonInfoActivity extends BaseActivity implements OnClickListener {

	private static final String TAG = "PersonInfoActivity";

	// 消息处理
	private Handler mHandler;

	// 上下文
	private Context mContext;

	// Menu
	private Menu mMenu;

	// MenuInflater
	private MenuInflater mMenuInflater;

	// Resources
	private Resources mResources;

	// 当前用户id
	private String mUserId;

	// 好友id
	private String mFriendId;

	// 运动数据统计业务逻辑
	private UserSportDataStatisticsBiz mUserSportDataStatisticsBiz;

	// 当前设备关联业务逻辑
	private UserDeviceRelationBiz mUserDeviceRelationBiz;

	// 当前用户名
	private String mUserName;

	// 朋友名
	private String friendName;
	
	/**
	 * Id of the profile where this chain of profile pages started. It falls back to mFriendId when
	 * the FIRSTID extra is missing. Back navigation compares it with mFriendId: equal means leave
	 * for the main or new-friends screen, otherwise return to that first profile.
	 */
	private String firstID;
	
	/**
	 * Taken from the MYSTEPS extra and passed on unchanged to the PK screen and to every profile
	 * page opened from here.
	 */
	private String mySteps;

	// 当前用户运动数据统计模型
	private UserSportDataStatisticsModel mUserSportStatisticsDataModel;

	// 当前用户设备关联模型
	private UserDeviceRelationModel mUserDeviceRelationModel;

	// 用户基本信息业务逻辑
	private UserBaseInfoBiz mUserBaseInfoBiz;

	// 当前用户个人信息业务逻辑
	private PersonalInfoBiz mPersonalInfoBiz;

	// 当前用户个人信息模型
	private PersonalInfoModel personalInfoModel;

	// ActionBar
	private ActionBar mActionBar;

	// 好友Biz
	private FriendBiz mFriendBiz;

	// 图片Biz
	private ImageBiz mImageBiz;

	// 登录Biz
	private LoginBiz mLoginBiz;

	// 当前用户是否是朋友
	private boolean mIsFriend;

	// 帮助好友上传数据数据对话框
	private AlertDialog mUploadDialog;

	// SportData Biz
	private SportDataBiz mSportDataBiz;

	// 朋友排名业务逻辑
	private FriendRankingBiz mFriendRankingBiz;

	// 朋友列表
	private List<FriendRankingModel> mListFriendRankingModels;

	// 好友操作进行中
	private boolean mIsFriendBizAnimation;

	// 发送加好友请求
	private View advice_send_layout;
	/**
	 * These three views live in the action-bar custom view inflated in initView, not in the
	 * activity layout. The accept flow animates between them until only delete_person is left.
	 */
	private ImageView set_about_advice_send;
	private TextView notice_isfriend;
	private ImageView delete_person;

	private TextView mPerson_friend_count;
	private ImageView mPerson_ido_icon;

	// 数据展示
	private RelativeLayout mPerson_MaxDay_Steps_Layout;
	private RelativeLayout mPerson_MaxDay_Steps_Date_layout;
	private RelativeLayout mPerson_MaxDay_Floor_Layout;
	private RelativeLayout mPerson_MaxDay_Floor_Date_layout;
	private RelativeLayout mPerson_MaxWeek_Steps_Layout;
	private RelativeLayout mPerson_MaxWeek_Steps_Date_layout;
	private RelativeLayout mPerson_MaxWeek_Floor_Layout;
	private RelativeLayout mPerson_MaxWeek_Floor_Date_layout;
	private RelativeLayout person_showHead_layout;
	private RelativeLayout Hlist_layout;

	private RelativeLayout personal_main_layout;
	private RelativeLayout personal_loadind_layout;
	private ImageView person_head;

	// 头像
	private ImageView mPerson_Head_Icon;

	// IDO Color
	private ImageView mPerson_IDO_Color;

	// 朋友名
	private TextView mPerson_Name;

	// 日均步数
	private TextView mPerson_AvgSteps;

	// 已麦步天数
	private TextView mPerson_Used_Days;

	// 一天走的最多的步数
	private TextView mPerson_MaxDay_Steps;

	// 一周走的最多的步数
	private TextView mPerson_MaxWeek_Steps;

	// 一天走的最多的楼层
	private TextView mPerson_MaxDay_Floor;

	// 一周走的最多的楼层
	private TextView mPerson_MaxWeek_Floor;

	// 最多步数日历时间
	private TextView mPerson_MaxDay_Steps_Date;

	// 最多步数周历时间(开始)
	private TextView mPerson_MaxWeek_Steps_Date_begin;

	// 最多步数周历时间(结束)
	private TextView mPerson_MaxWeek_Steps_Date_end;

	// 最多楼层日历时间
	private TextView mPerson_MaxDay_Floor_Date;

	// 最多楼层周历时间(开始)
	private TextView mPerson_MaxWeek_Floor_Date_begin;

	// 最多楼层周历时间(结束)
	private TextView mPerson_MaxWeek_Floor_Date_end;

	// 最多步数/最多楼层至
	private TextView mPerson_MaxWeek_Steps_Date_m;
	private TextView mPerson_MaxWeek_Floor_Date_m;

	// IDO Bg
	private ImageView mPerson_IDO_Pet;

	// 同麦好友
	private HorizontialListView mPerson_Same_Friends;

	// 发起PK
	private Button mPerson_PK_Friend;

	// 帮助好友上传
	private Button mHelp_Friend_upload;

	private Button mPerson_Day_Data;
	private Button mPerson_His_Data;

	// 修改iDO按钮
	private Button change_ido_btn;
	// 修改ido意图
	private Intent bandIDO_intent;

	/**
	 * Screen width in pixels, read in onCreate. setDataToView uses it as the cap on the
	 * mutual-friends strip width.
	 */
	private int mWidth = 0;

	private TextView personal_userinfo;

	private CustomScrollView person_scroll;

	/**
	 * Set by the exit menu entry when the Bluetooth connector could not be occupied. The logout
	 * confirm button then calls closeByExit before ending the session.
	 */
	private boolean isSyncing = false;

	private LayoutInflater mLayoutInflater;

	private Typeface mTypeface;

	// 操作对话框
	private ProgressDialog mDealDialog;

	/**
	 * -1 until the first initData, then 0 when no date panel is open, or 1–4 for the open row (1
	 * best-day steps, 2 best-day floors, 3 best-week steps, 4 best-week floors), as mapped by
	 * getRelativeLayout_Data and getRelativeLayout_Date.
	 */
	private int mShowIndex = -1;
	// 日期动画是否正在进行
	private boolean mIsAnimationing = false;

	private SameFriendsAdapter sameFriendsAdapter;

	/**
	 * True while the full-size avatar overlay is shown. The avatar click opens the overlay only
	 * when this is false, and a click on the overlay closes it only when this is true.
	 */
	private boolean mIsAvatarShow = false;

	private String mAvatar;

	/**
	 * Message code for a failed helper upload. It has to stay different from 1000–1004 so the
	 * switch in IncomingHandler can tell it apart; that case dismisses mUploadDialog and shows a
	 * retry toast.
	 */
	private static final int UPLOAD_FAIL = 17990;

	private TextView tv_dialog_two_choices_content_1;
	private TextView tv_dialog_two_choices_content_2;
	private Button btn_dialog_two_choices_cancel;
	private Button btn_dialog_two_choices_confirm;
	private AlertDialog deleteDialog;
	private View delete_notice_;
	
	private Button mExitLoginCancelBTN;
	private Button mExitLoginConfirmBTN;
	private TextView mExitLoginContent1;
	private TextView mExitLoginContent2;
	private AlertDialog mExitLoginDialog;
	
	/**
	 * Records where the delete came from. 1 means the action-bar delete icon, which returns to
	 * NewFriendsActivity after deletion; 2 means the delete menu item, which returns to
	 * MainActivity. With 0 the dialog closes and no screen opens.
	 */
	private int backSource = 0;
	
	/**
	 * Mutual friends of the profile owner, filled by setDataToView from the comma-separated id
	 * list. The adapter and the item click handler both read it. It stays null until a non-empty
	 * id list has been seen, and the adapter then reports zero cells.
	 */
	private List<UserBaseInfoModel> listUserBaseInfoModels;
	
	/**
	 * Device id from the user–device relation, set in setDataToView. While it is -1,
	 * getUsrDeviceAdviseName returns null and a helper upload fails at once.
	 */
	private int friendPedometerId = -1; // 好友计步器ID
	/**
	 * True when the signed-in user is viewing their own profile. setDataToView reads it to decide
	 * between dimming the icon and showing the watch icon.
	 */
	private boolean isUserSelf = true;

	/**
	 * Reads the screen width before initVariable and initView. Their order matters: initView uses
	 * the inflater, typeface, resources and friend ranking list that initVariable creates. The
	 * data itself is drawn later, from onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_);
		setTagEvent("android-Friends details page");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mWidth = dm.widthPixels;
		initVariable();
		initView();

	}

	/**
	 * Without a UNAME extra, another user's profile gets the menu holding the delete item. The
	 * user's own profile gets a menu whose action view holds text entries for modify and exit,
	 * wired to onClick. With UNAME set, no menu is inflated and the accept/delete custom view is
	 * placed on the right of the action bar instead.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		mMenuInflater = getMenuInflater();
		if (mUserName == null) {
			if (!mUserId.equals(mFriendId)) {
				mMenuInflater.inflate(R.menu.personinfo_menu_, mMenu);
			} else {
				mMenuInflater.inflate(R.menu.personal_menu_, mMenu);
				MenuItem person_menu = mMenu.findItem(R.id.personal_menu);
				LinearLayout menu_layout = (LinearLayout) person_menu
						.getActionView();

				TextView modify = (TextView) menu_layout
						.findViewById(R.id.personal_menu_modify);
				TextView exit = (TextView) menu_layout
						.findViewById(R.id.personal_menu_exit);
				modify.setOnClickListener(this);
				exit.setOnClickListener(this);
			}

		} else {
			mActionBar
					.setCustomView(
							advice_send_layout,
							new ActionBar.LayoutParams(Gravity.RIGHT));

		}

		return true;
	}

	/**
	 * Always returns true, so the selection counts as handled even for ids not listed in the
	 * switch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// Marks the menu as the delete source, so a successful deletion in onClick returns to
		// MainActivity.
		case R.id.action_personal_delete:
			backSource = 2;
			tv_dialog_two_choices_content_1.setText(mResources.getString(R.string.confirm_delete_friend));
			deleteDialog.show();
			break;

		// Same routing as the back key. Without UNAME the start profile goes to MainActivity; with
		// UNAME it goes to NewFriendsActivity. A profile reached from another profile reopens the
		// first one through PersonInfoTempActivity, carrying UID, MYSTEPS and FIRSTID.
		// FLAG_ACTIVITY_CLEAR_TOP is used in each case.
		case android.R.id.home:
			if (StringUtils.isNull(mUserName)) {
				if (firstID.equals(mFriendId)) {
					Intent intent = new Intent(mContext, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.rank_alpha_in,
							R.anim.slide_right_out);
				} else {
					Intent back_intent = new Intent(this,
							PersonInfoTempActivity.class);
					back_intent.putExtra("UID", firstID);
					back_intent.putExtra("MYSTEPS", mySteps);
					back_intent.putExtra("FIRSTID", firstID);
					back_intent
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(back_intent);
					overridePendingTransition(R.anim.rank_alpha_in,
							R.anim.slide_right_out);
				}

			} else {
				if (firstID.equals(mFriendId)) {
					Intent intent = new Intent(mContext,
							NewFriendsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.rank_alpha_in,
							R.anim.slide_right_out);
				} else {
					Intent back_intent = new Intent(this,
							PersonInfoTempActivity.class);
					back_intent.putExtra("UID", firstID);
					back_intent.putExtra("MYSTEPS", mySteps);
					back_intent.putExtra("FIRSTID", firstID);
					back_intent
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(back_intent);
					overridePendingTransition(R.anim.rank_alpha_in,
							R.anim.slide_right_out);
				}
			}

			break;
		}
		return true;
	}

	/**
	 * Only the first back event of a press (repeat count 0) is handled. It is consumed by
	 * returning true, so the default finish does not run and navigation goes through the explicit
	 * intents. Other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {

			if (StringUtils.isNull(mUserName)) {
				if (firstID.equals(mFriendId)) {
					Intent intent = new Intent(mContext, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.rank_alpha_in,
							R.anim.slide_right_out);
				} else {
					Intent back_intent = new Intent(this,
							PersonInfoTempActivity.class);
					back_intent.putExtra("UID", firstID);
					back_intent.putExtra("MYSTEPS", mySteps);
					back_intent.putExtra("FIRSTID", firstID);
					back_intent
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(back_intent);
					overridePendingTransition(R.anim.rank_alpha_in,
							R.anim.slide_right_out);
				}

			} else {
				if (firstID.equals(mFriendId)) {
					Intent intent = new Intent(mContext,
							NewFriendsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.rank_alpha_in,
							R.anim.slide_right_out);
				} else {
					Intent back_intent = new Intent(this,
							PersonInfoTempActivity.class);
					back_intent.putExtra("UID", firstID);
					back_intent.putExtra("MYSTEPS", mySteps);
					back_intent.putExtra("FIRSTID", firstID);
					back_intent
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(back_intent);
					overridePendingTransition(R.anim.rank_alpha_in,
							R.anim.slide_right_out);
				}
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// 初始化变量
	private void initVariable() {
		// 初始化上下文
		mContext = PersonInfoActivity.this;

		mResources = getResources();

		// Registered under this name so that ExitActivity.getInstance().exit() on logout can
		// finish this screen together with the others.
		ExitActivity.getInstance().addActivity(PersonInfoActivity.this,
				"PersonInfoActivity");
		// 朋友列表
		mListFriendRankingModels = new ArrayList<FriendRankingModel>();

		// The handler has to exist before the biz objects are built, because the ReLoginException
		// catch below posts message 1000 through it.
		mHandler = new IncomingHandler(this);

		// 初始化当前登录用户userId
		mUserId = AppPreferencesUtils.getLastLoginUserId(mContext);

		// The font is loaded once here and applied to the statistics text views in initView and to
		// the profile text in onResume.
		String fontPath = "fonts/Roboto-Light.ttf";

		mTypeface = Typeface.createFromAsset(getAssets(), fontPath);

		mLayoutInflater = LayoutInflater.from(mContext);

		// 获取好友ID
		Intent intent = getIntent();
		// UID is the owner of the profile shown. Every query, upload and delete in this class uses
		// mFriendId, even when it equals the signed-in user's id.
		mFriendId = intent.getStringExtra("UID");
		firstID  = intent.getStringExtra("FIRSTID");
		if(firstID==null){
			firstID = mFriendId;
		}
		// 用户名
		mUserName = intent.getStringExtra("UNAME");
		
		mySteps = intent.getStringExtra("MYSTEPS");

		// 当前用户是否是朋友
		mIsFriend = intent.getBooleanExtra("ISFRIEND", false);

		// 初始化运动数据统计业务逻辑
		try {
			// All helpers are built inside one try. If a constructor or query throws
			// ReLoginException, the helpers after it stay null, and message 1000 sends the user to
			// EntryActivity with the login cache cleared.
			mUserSportDataStatisticsBiz = new UserSportDataStatisticsBiz(
					mContext);

			// 初始化当前设备关联业务逻辑
			mUserDeviceRelationBiz = new UserDeviceRelationBiz(mContext);

			// 初始化用户基本信息业务逻辑
			mUserBaseInfoBiz = new UserBaseInfoBiz(mContext);
			// 个人信息业务逻辑
			mPersonalInfoBiz = new PersonalInfoBiz(mContext);

			mFriendBiz = new FriendBiz(mContext);

			mImageBiz = new ImageBiz(mContext);

			mLoginBiz = new LoginBiz(mContext);

			// After this come the signed-in user's personal info and the local friend ranking
			// list. initView searches that list for the relation value of mFriendId.
			mSportDataBiz = new SportDataBiz(mContext);
			// 个人信息模型初始化
			personalInfoModel = mPersonalInfoBiz.queryDB();
			// 朋友排名业务逻辑初始化
			mFriendRankingBiz = new FriendRankingBiz(mContext);
			// 查询本地朋友列表数据
			mListFriendRankingModels = mFriendRankingBiz.queryDB(1, 1000);
			
		} catch (ReLoginException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			// Only types 1 and 2 have a message text; any other type posts message 1000 with a
			// null text.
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

		
		// The logout dialog is built once and reused. Its first line is rewritten each time the
		// exit entry is chosen in onClick, depending on Bluetooth use.
		mExitLoginDialog = new AlertDialog.Builder(mContext).create();
		// 退出登录，dialog 初始化
		View mExitLoginView = View.inflate(this, R.layout.dialog_two_choices,
				null);
		mExitLoginCancelBTN = (Button) mExitLoginView.findViewById(R.id.btn_dialog_two_choices_left);
		mExitLoginConfirmBTN = (Button) mExitLoginView.findViewById(R.id.btn_dialog_two_choices_right);
		mExitLoginContent1 = (TextView) mExitLoginView.findViewById(R.id.tv_dialog_two_choices_first_line);
		mExitLoginContent2 = (TextView) mExitLoginView.findViewById(R.id.tv_dialog_two_choices_second_line);
		// 第一行文字居中
		mExitLoginContent1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		mExitLoginContent1.setTextSize(18);
		// Not cancelable, so only the two buttons can close it and the Bluetooth probe outcome in
		// onClick is always followed by an explicit choice.
		mExitLoginDialog.setCancelable(false);
		mExitLoginDialog.setView(mExitLoginView);
		mExitLoginCancelBTN.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mExitLoginDialog.dismiss();
			}
		});
		// Logout order: close Bluetooth if it was busy, end the session, cancel the repeating
		// alarm, unbind push on the server, clear preferences, then finish every registered
		// activity and end the process.
		mExitLoginConfirmBTN.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mExitLoginDialog.dismiss();
				
				if(isSyncing) {
					BleConnector.getInstance(mContext).closeByExit();
				}
				CloseSession();

				// 取消定时广播
				AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
				// AlarmManager.cancel removes an alarm only when the PendingIntent matches the one
				// it was set with. This one therefore rebuilds the same broadcast to AlarmReceiver
				// with request code 0.
				Intent intent_stop = new Intent(getApplicationContext(),
						AlarmReceiver.class);
				PendingIntent pendIntent = PendingIntent
						.getBroadcast(mContext, 0, intent_stop,
								PendingIntent.FLAG_UPDATE_CURRENT);
				mgr.cancel(pendIntent);
				// 清空推送绑定的UserID
				String userId = AppPreferencesUtils.getString(mContext,
						"userId");
				// The user id comes from preferences. When it is null there is nothing to unbind
				// on the server and the push-bound flag is left as it was.
				if (userId != null) {
					Thread mUnbindDeviceThread = new Thread(
							new UnbindDeviceTask(userId));
					mUnbindDeviceThread.start();
					// The exit below ends the process, so it waits for the unbind to reach the server.
					try {
						mUnbindDeviceThread.join();
					} catch (InterruptedException e) {
						LogUtils.e(mContext, e.getMessage(), e);
					}
					// 标记推送未绑定
					PushUtils.setBind(mContext, false);
				}
				// Preferences are cleared only after the unbind thread has finished and the push
				// flag is written, since that thread took its user id from them.
				AppPreferencesUtils.clear(mContext);
				LogUtils.i(mContext,
						"程序退出：" + TimeUtils.getCurUserZoneDateTimeString());
				SyncData.PowerManagerProxy.exit();
				ExitActivity.getInstance().exit();
				System.exit(0);
			}
		});
	}

	/**
	 * Builds the action bar, the progress and delete dialogs and the accept/delete custom view,
	 * finds every view, and wires listeners. It then sets initial visibility from three inputs:
	 * self or other user, the friend ranking relation value, and the ISFRIEND extra.
	 */
	private void initView() {
		// 初始化actionBar
		mActionBar = getActionBar();
		// 显示返回按钮
		mActionBar.setDisplayHomeAsUpEnabled(true);
		// 显示Title
		mActionBar.setDisplayShowTitleEnabled(true);
		// 不显示Icon
		mActionBar.setDisplayShowHomeEnabled(false);
		// 开启自定义视图
		mActionBar.setDisplayShowCustomEnabled(true);
		// 设置标题
		mActionBar.setTitle("详细资料");

		// 初始化操作对话框
		mDealDialog = new ProgressDialog(mContext);
		mDealDialog.setTitle(mResources.getString(R.string.please_wait));
		mDealDialog.setMessage(mResources
				.getString(R.string.get_share_info_now));

		// Inflated without a parent. It appears on screen only when onCreateOptionsMenu sets it as
		// the action bar custom view, which happens only when a UNAME extra was given.
		advice_send_layout = mLayoutInflater.inflate(
				R.layout.add_request_personinfo_, null);

		set_about_advice_send = (ImageView) advice_send_layout
				.findViewById(R.id.set_about_advice_send_btn);
		notice_isfriend = (TextView) advice_send_layout
				.findViewById(R.id.notice_isfriend);
		delete_person = (ImageView) advice_send_layout
				.findViewById(R.id.delete_person);

		mPerson_friend_count = (TextView) findViewById(R.id.mPerson_friend_count);

		mPerson_ido_icon = (ImageView) findViewById(R.id.mPerson_ido_icon);
		// Accept request. mIsFriendBizAnimation blocks repeat taps until the worker's finally
		// block clears it. The call is repeated while it returns 717. Codes 0 and 1702 set the
		// ranking force-sync flag and run the swap animation. Code 1701 opens NewFriendsActivity.
		set_about_advice_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mIsFriendBizAnimation) {
					mIsFriendBizAnimation = true;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								int iBizCode;
								do {
									iBizCode = mFriendBiz.agreeDS(mFriendId);
								} while (iBizCode == 717);

								// Forces the friend ranking to resync, so the new friend shows up
								// the next time the ranking is read.
								if (iBizCode == 0 || iBizCode == 1702) {
									AppPreferencesUtils
											.putBoolean(
													mContext,
													"firend_ranking_force_sync",
													true);

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Two-stage swap. First the accept button slides out
											// while the notice slides in. When that ends, the
											// accept button is gone, and after a 500 ms offset the
											// notice slides out while the delete icon slides in.
											// The final state shows only delete_person.
											Animation anim_out = AnimationUtils
													.loadAnimation(
															mContext,
															R.anim.slide_down_out_agree);
											Animation anim_in = AnimationUtils
													.loadAnimation(
															mContext,
															R.anim.slide_up_in_agree);

											// Fill-after keeps each view at its animated end
											// position instead of snapping back to its layout
											// position when the animation stops.
											anim_out.setStartOffset(0);
											anim_in.setStartOffset(0);

											// 动画停留
											anim_in.setFillAfter(true);
											anim_out.setFillAfter(true);

											anim_out.setAnimationListener(new AnimationListener() {
												@Override
												public void onAnimationStart(
														Animation animation) {
													notice_isfriend
															.setVisibility(View.VISIBLE);
												}

												@Override
												public void onAnimationRepeat(
														Animation animation) {

												}

												@Override
												public void onAnimationEnd(
														Animation animation) {
													set_about_advice_send
															.setVisibility(View.GONE);

													// The held fill-after transformations are cleared
													// before the second pair of animations starts, so
													// the new animations begin from the views' layout
													// positions.
													set_about_advice_send
															.clearAnimation();
													notice_isfriend
															.clearAnimation();

													Animation anim_iin = AnimationUtils
															.loadAnimation(
																	mContext,
																	R.anim.slide_up_in_agree);
													Animation anim_oout = AnimationUtils
															.loadAnimation(
																	mContext,
																	R.anim.slide_down_out_agree);

													anim_oout
															.setStartOffset(500);
													anim_oout
															.setFillAfter(true);
													anim_iin.setStartOffset(500);
													anim_iin.setFillAfter(true);

													anim_iin.setAnimationListener(new AnimationListener() {

														@Override
														public void onAnimationStart(
																Animation animation) {
															delete_person
																	.setVisibility(View.VISIBLE);
														}

														@Override
														public void onAnimationRepeat(
																Animation animation) {
														}

														@Override
														public void onAnimationEnd(
																Animation animation) {
															notice_isfriend
																	.setVisibility(View.GONE);
														}
													});

													notice_isfriend
															.startAnimation(anim_oout);

													delete_person
															.startAnimation(anim_iin);

												}
											});

											set_about_advice_send
													.startAnimation(anim_out);

											notice_isfriend
													.startAnimation(anim_in);

										}
									});
								} else if (iBizCode == 1701) {
									LogUtils.e(mContext, "同意添加用户\"" + mFriendId
											+ "\"为好友，申请不存在", null);
									
									Intent intent = new Intent(mContext,NewFriendsActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(R.anim.rank_alpha_in,
											R.anim.slide_right_out);
								}
							} catch (NetworkException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								mHandler.obtainMessage(1001).sendToTarget();
								return;
							} catch (NetworkTimeoutException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								mHandler.obtainMessage(1002).sendToTarget();
								return;
							} catch (ServerNotResponseException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								mHandler.obtainMessage(1003).sendToTarget();
								return;
							} catch (BusinessException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								mHandler.obtainMessage(1004).sendToTarget();
								return;
							} catch (ReLoginException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								String strMsg = null;
								if (e.getType() == 1) {
									strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
								} else if (e.getType() == 2) {
									strMsg = mResources.getString(R.string.recover_token_password_error);
								}
								mHandler.obtainMessage(1000, strMsg).sendToTarget();
								return;
							} finally {
								mIsFriendBizAnimation = false;
							}
						}
					}).start();

				}

			}
		});

		// Sets the same guard flag as the accept button and records source 1. The flag is cleared
		// by the dialog's cancel button or by the finally block of the delete thread.
		delete_person.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!mIsFriendBizAnimation) {
					mIsFriendBizAnimation = true;
					backSource = 1;
					tv_dialog_two_choices_content_1.setText(mResources.getString(R.string.confirm_delete_friend));
					deleteDialog.show();
				}
			}
		});

		// 一天走的最多的步数布局
		mPerson_MaxDay_Steps_Layout = (RelativeLayout) findViewById(R.id.mPerson_MaxDay_Steps_Layout);

		// 一天走的最多的步数时间布局
		mPerson_MaxDay_Steps_Date_layout = (RelativeLayout) findViewById(R.id.mPerson_MaxDay_Steps_Date_layout);

		// 一天走的最多的楼层布局
		mPerson_MaxDay_Floor_Layout = (RelativeLayout) findViewById(R.id.mPerson_MaxDay_Floor_Layout);

		// 一天走的最多的楼层时间布局
		mPerson_MaxDay_Floor_Date_layout = (RelativeLayout) findViewById(R.id.mPerson_MaxDay_Floor_Date_layout);

		// 一周走的最多的步数布局
		mPerson_MaxWeek_Steps_Layout = (RelativeLayout) findViewById(R.id.mPerson_MaxWeek_Steps_Layout);

		// 一周走的最多的步数时间布局
		mPerson_MaxWeek_Steps_Date_layout = (RelativeLayout) findViewById(R.id.mPerson_MaxWeek_Steps_Date_layout);

		// 一周走的最多的楼层布局
		mPerson_MaxWeek_Floor_Layout = (RelativeLayout) findViewById(R.id.mPerson_MaxWeek_Floor_Layout);

		// 一周走的最多的楼层时间布局
		mPerson_MaxWeek_Floor_Date_layout = (RelativeLayout) findViewById(R.id.mPerson_MaxWeek_Floor_Date_layout);

		// 主layout
		personal_main_layout = (RelativeLayout) findViewById(R.id.personal_main_layout);
		// 加载layout
		personal_loadind_layout = (RelativeLayout) findViewById(R.id.personal_loadind_layout);
		// 显示头像layout
		person_showHead_layout = (RelativeLayout) findViewById(R.id.person_showHead_layout);
		// 好友列表
		Hlist_layout = (RelativeLayout) findViewById(R.id.Hlist_layout);
		// 显示头像
		person_head = (ImageView) findViewById(R.id.person_head);
		// 头像
		mPerson_Head_Icon = (ImageView) findViewById(R.id.mPerson_Head_Icon);

		// IDO Color
		mPerson_IDO_Color = (ImageView) findViewById(R.id.mPerson_IDO_Color);

		// 朋友名
		mPerson_Name = (TextView) findViewById(R.id.mPerson_Name);

		// 日均步数
		mPerson_AvgSteps = (TextView) findViewById(R.id.mPerson_AvgSteps);

		// 已麦步天数
		mPerson_Used_Days = (TextView) findViewById(R.id.mPerson_Used_Days);

		// 一天走的最多的步数
		mPerson_MaxDay_Steps = (TextView) findViewById(R.id.mPerson_MaxDay_Steps);

		// 一周走的最多的步数
		mPerson_MaxWeek_Steps = (TextView) findViewById(R.id.mPerson_MaxWeek_Steps);

		// 一天走的最多的楼层
		mPerson_MaxDay_Floor = (TextView) findViewById(R.id.mPerson_MaxDay_Floor);

		// 一周走的最多的楼层
		mPerson_MaxWeek_Floor = (TextView) findViewById(R.id.mPerson_MaxWeek_Floor);

		// 最多步数日历时间
		mPerson_MaxDay_Steps_Date = (TextView) findViewById(R.id.mPerson_MaxDay_Steps_Date);

		// 最多步数周历时间(开始)
		mPerson_MaxWeek_Steps_Date_begin = (TextView) findViewById(R.id.mPerson_MaxWeek_Steps_Date_begin);

		// 最多步数周历时间(结束)
		mPerson_MaxWeek_Steps_Date_end = (TextView) findViewById(R.id.mPerson_MaxWeek_Steps_Date_end);

		// 最多楼层日历时间
		mPerson_MaxDay_Floor_Date = (TextView) findViewById(R.id.mPerson_MaxDay_Floor_Date);

		// 最多楼层周历时间(结束)
		mPerson_MaxWeek_Floor_Date_end = (TextView) findViewById(R.id.mPerson_MaxWeek_Floor_Date_end);

		// 最多楼层周历时间(开始)
		mPerson_MaxWeek_Floor_Date_begin = (TextView) findViewById(R.id.mPerson_MaxWeek_Floor_Date_begin);

		// 最多步数周历时间至
		mPerson_MaxWeek_Steps_Date_m = (TextView) findViewById(R.id.mPerson_MaxWeek_Steps_Date_m);

		// 最多楼层周历时间至
		mPerson_MaxWeek_Floor_Date_m = (TextView) findViewById(R.id.mPerson_MaxWeek_Floor_Date_m);

		// IDO Bg
		mPerson_IDO_Pet = (ImageView) findViewById(R.id.mPerson_IDO_Pet);

		// 同麦好友
		mPerson_Same_Friends = (HorizontialListView) findViewById(R.id.mPerson_Same_Friend);

		// 发起PK
		mPerson_PK_Friend = (Button) findViewById(R.id.mPerson_PK_Friend);

		// 日数据
		mPerson_Day_Data = (Button) findViewById(R.id.mPerson_Day_Data);
		// 历史统计
		mPerson_His_Data = (Button) findViewById(R.id.mPerson_His_Data);

		// 修改IDO
		change_ido_btn = (Button) findViewById(R.id.change_ido_btn);

		// 帮助好友上传
		mHelp_Friend_upload = (Button) findViewById(R.id.help_friend_upload_btn);

		person_scroll = (CustomScrollView) findViewById(R.id.person_scroll);
		mPerson_Same_Friends.parentScrollView = person_scroll;

		// The delete dialog reuses the two-choice layout with its second line hidden. Its buttons
		// route to onClick. The logout dialog uses the same layout ids but its own inline
		// listeners, so the dialog cases in onClick only ever see this dialog's buttons.
		deleteDialog = new AlertDialog.Builder(this).create();
		delete_notice_ = View.inflate(this, R.layout.dialog_two_choices, null);
		btn_dialog_two_choices_cancel = (Button) delete_notice_.findViewById(R.id.btn_dialog_two_choices_left);
		btn_dialog_two_choices_confirm = (Button) delete_notice_.findViewById(R.id.btn_dialog_two_choices_right);
		tv_dialog_two_choices_content_1 = (TextView) delete_notice_.findViewById(R.id.tv_dialog_two_choices_first_line);
		tv_dialog_two_choices_content_2 = (TextView) delete_notice_.findViewById(R.id.tv_dialog_two_choices_second_line);
		// 第一行文字居中
		tv_dialog_two_choices_content_1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tv_dialog_two_choices_content_1.setTextSize(18);
		tv_dialog_two_choices_content_2.setVisibility(View.GONE);
		deleteDialog.setCancelable(false);
		deleteDialog.setView(delete_notice_);
		
		btn_dialog_two_choices_cancel.setOnClickListener(this);
		btn_dialog_two_choices_confirm.setOnClickListener(this);
		mPerson_MaxDay_Steps_Layout.setOnClickListener(this);
		mPerson_MaxDay_Floor_Layout.setOnClickListener(this);
		mPerson_MaxWeek_Steps_Layout.setOnClickListener(this);
		mPerson_MaxWeek_Floor_Layout.setOnClickListener(this);
		mPerson_Head_Icon.setOnClickListener(this);
		person_showHead_layout.setOnClickListener(this);
		mPerson_PK_Friend.setOnClickListener(this);
		mPerson_Day_Data.setOnClickListener(this);
		mPerson_His_Data.setOnClickListener(this);
		change_ido_btn.setOnClickListener(this);
		mHelp_Friend_upload.setOnClickListener(this);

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
		
		// The adapter constructor declares ReLoginException. If it is thrown, the stack trace is
		// printed and sameFriendsAdapter stays null.
		try {
			sameFriendsAdapter = new SameFriendsAdapter(mContext,mPerson_Same_Friends);
		} catch (ReLoginException e) {
			e.printStackTrace();
		}
		// On the user's own page the PK button and the mutual-friends strip are hidden; on another
		// user's page both are shown.
		if (!mUserId.equals(mFriendId)) {
			isUserSelf = false;
			mPerson_PK_Friend.setVisibility(View.VISIBLE);
			Hlist_layout.setVisibility(View.VISIBLE);
		} else {
			isUserSelf = true;
			mPerson_PK_Friend.setVisibility(View.GONE);
			Hlist_layout.setVisibility(View.GONE);
		}

		// Position 0 is the title cell, so taps on it are ignored and list index = position - 1
		// (tap at 2 opens listUserBaseInfoModels.get(1)). The next profile gets the same FIRSTID
		// and MYSTEPS, so back navigation can still return to the first profile, plus UNAME when
		// one was given.
		mPerson_Same_Friends.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (arg2 != 0) {
					Intent intent = new Intent(PersonInfoActivity.this,
							PersonInfoTempActivity.class);
					intent.putExtra("UID",
							((UserBaseInfoModel) listUserBaseInfoModels
									.get(arg2 - 1)).getUserId());
					intent.putExtra("MYSTEPS", mySteps);
					intent.putExtra("FIRSTID", firstID);
					intent.putExtra("ISFRIEND", true);// 当前用户是否是朋友
					if(!StringUtils.isNull(mUserName)){
						intent.putExtra("UNAME", mUserName);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_right_in,R.anim.rank_alpha_out);
				}
			}
		});

		// Looks up the relation value for mFriendId in the local ranking list and stops at the
		// first match. The value stays -1 when no row matches.
		int iPedometerId = -1;
		for(int i=0;i<mListFriendRankingModels.size();i++){
			if(mListFriendRankingModels.get(i).getUserId().equals(mFriendId)){
				iPedometerId = mListFriendRankingModels.get(i).getRelation();
				break;
			}
		}

			
		// Relation 1 shows the change-device button and prepares an intent for
		// SetFriendIDOActivity with the friend's id. Relation 0 hides the button. Any other value,
		// including no match, leaves the layout's default visibility.
		if(1 == iPedometerId){
			change_ido_btn.setVisibility(View.VISIBLE);
			bandIDO_intent = new Intent(this, SetFriendIDOActivity.class);
			bandIDO_intent.putExtra("UID",mFriendId);
		}else if(iPedometerId == 0){
			change_ido_btn.setVisibility(View.GONE);
		}
		
		// Friends get the delete icon instead of the accept controls. Non-friends get the
		// mutual-friends strip, with PK and device change hidden. In both cases the day-data and
		// history buttons are hidden.
		if (mIsFriend) {
			set_about_advice_send.setVisibility(View.GONE);
			notice_isfriend.setVisibility(View.GONE);
			delete_person.setVisibility(View.VISIBLE);
			mPerson_His_Data.setVisibility(View.GONE);
			mPerson_Day_Data.setVisibility(View.GONE);
		} else {
			Hlist_layout.setVisibility(View.VISIBLE);
			mPerson_PK_Friend.setVisibility(View.GONE);
			change_ido_btn.setVisibility(View.GONE);
			mPerson_His_Data.setVisibility(View.GONE);
			mPerson_Day_Data.setVisibility(View.GONE);
		}

	}

	/**
	 * Re-reads personal info on every resume, so edits made in SetPersonInfosActivity show up when
	 * returning. It then reapplies the self/other button visibility, redraws the data through
	 * initData and reattaches the adapter.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {

			personalInfoModel = mPersonalInfoBiz.queryDB();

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

		// Compares against the stored last-login id. On the user's own page the device button
		// targets the user's own id and the profile summary line becomes clickable.
		if (AppPreferencesUtils.getLastLoginUserId(this).equals(mFriendId)) {
			bandIDO_intent = new Intent(this, SetFriendIDOActivity.class);
			bandIDO_intent.putExtra("UID", mUserId);
			change_ido_btn.setVisibility(View.VISIBLE);
			mPerson_PK_Friend.setVisibility(View.GONE);

			mPerson_Day_Data.setVisibility(View.GONE);
			mPerson_His_Data.setVisibility(View.GONE);
			mHelp_Friend_upload.setVisibility(View.GONE);
			personal_userinfo = (TextView) findViewById(R.id.personal_userinfo);
			personal_userinfo.setVisibility(View.VISIBLE);
			personal_userinfo.setTypeface(mTypeface);
			personal_userinfo.setOnClickListener(this);
			if (personalInfoModel != null) {
				// Weight is stored in tenths of a kilogram, so 652 shows as 65.2. Height is passed
				// to NumUtils.divide by 100 with 2 places. Sex 0 and 1 pick the two labels.
				int iSex = personalInfoModel.getSex();
				float iWeight = personalInfoModel.getWeight() / 10f;
				int iHeight = personalInfoModel.getHeight();

				String strSex = null;

				if (iSex == 0) {
					strSex = "女";
				} else if (iSex == 1) {
					strSex = "男";
				}
				personal_userinfo.setText(strSex + " "
						+ NumUtils.divide(iHeight, 100L, 2) + "米  " + iWeight
						+ "公斤");
			}
		} else {
			mHelp_Friend_upload.setVisibility(View.VISIBLE);
			// A relative's profile keeps the device button initView showed
			if (bandIDO_intent == null) {
				change_ido_btn.setVisibility(View.GONE);
			}
		}

		// 初始化数据
		initData();

		// The adapter is set again on each resume and then notified, so the strip picks up the
		// list that setDataToView just rebuilt.
		mPerson_Same_Friends.setAdapter(sameFriendsAdapter);
		
		sameFriendsAdapter.notifyDataSetChanged();
		// Drops the entry registered under the PersonInfoTempActivity name from the ExitActivity
		// registry.
		ExitActivity.getInstance().removeActivity("PersonInfoTempActivity");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 取消删除
		case R.id.btn_dialog_two_choices_left:
			deleteDialog.dismiss();
			mIsFriendBizAnimation = false;
			break;
		// 确认删除好友
		case R.id.btn_dialog_two_choices_right:
			setTagEvent("android-Remove friend");
			// Deletes on a worker thread. Codes 0 and 1703 set the ranking force-sync flag, close
			// the dialog and navigate according to backSource. Any other code leaves the dialog
			// open, and the finally block frees the guard.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						int iBizCode = mFriendBiz.deleteDS(mFriendId);
						
						if (iBizCode == 0 || iBizCode == 1703) {

							AppPreferencesUtils
									.putBoolean(
											mContext,
											"firend_ranking_force_sync",
											true);

							runOnUiThread(new Runnable() {
									@Override
									public void run() {
										deleteDialog.dismiss();
										if(backSource ==1) {										
											Intent intent = new Intent(mContext,NewFriendsActivity.class);		
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
											overridePendingTransition(R.anim.rank_alpha_in,
												R.anim.slide_right_out);
										} else if(backSource == 2) {	
											Intent intent = new Intent(mContext,MainActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
											overridePendingTransition(R.anim.rank_alpha_in,
													R.anim.slide_right_out);
										}
									
									}
								});
							
							
						} 
					} catch (NetworkException e) {
						LogUtils.e(mContext, e.getMessage(), e);
						mHandler.obtainMessage(1001).sendToTarget();
						return;
					} catch (NetworkTimeoutException e) {
						LogUtils.e(mContext, e.getMessage(), e);
						mHandler.obtainMessage(1002).sendToTarget();
						return;
					} catch (ServerNotResponseException e) {
						LogUtils.e(mContext, e.getMessage(), e);
						mHandler.obtainMessage(1003).sendToTarget();
						return;
					} catch (BusinessException e) {
						LogUtils.e(mContext, e.getMessage(), e);
						mHandler.obtainMessage(1004).sendToTarget();
						return;
					} catch (ReLoginException e) {
						LogUtils.e(mContext, e.getMessage(), e);
						String strMsg = null;
						if (e.getType() == 1) {
							strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
						} else if (e.getType() == 2) {
							strMsg = mResources.getString(R.string.recover_token_password_error);
						}
						mHandler.obtainMessage(1000, strMsg).sendToTarget();
						return;
					}finally{
						mIsFriendBizAnimation = false;
					}
				}
			}).start();
			break;
		// On the user's own page the avatar opens profile editing with lastPageId 7. On another
		// user's page it opens the full-size overlay from the avatar cache, and only when the
		// overlay is not already shown.
		case R.id.mPerson_Head_Icon:
			if (mUserId.equals(mFriendId)) {
				Intent intent = new Intent(mContext,
						SetPersonInfosActivity.class);
				intent.putExtra("lastPageId", 7);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.rank_alpha_out);

			} else {
				if (!mIsAvatarShow) {
					person_showHead_layout.setVisibility(View.VISIBLE);
					person_head.setImageBitmap(mImageBiz.getAvatarCache(mAvatar));
					mIsAvatarShow = true;
				}

			}
			break;

		case R.id.personal_userinfo:
			Intent intent = new Intent(mContext, SetPersonInfosActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.rank_alpha_out);
			break;
		// Without a network connection, a single-button notice is shown and the PK screen is not
		// opened. Otherwise the PK screen gets the friend's id, name, avatar key and the
		// passed-through step value.
		case R.id.mPerson_PK_Friend:
			if (!HttpUtils.isNetworkAvailable(mContext)) {
				AlertDialog noNetAlertDialog = new AlertDialog.Builder(mContext).create();
				View mView = View.inflate(mContext, R.layout.dialog_single_choice, null);
				TextView mContent1 = (TextView) mView.findViewById(R.id.tv_dialog_single_choice);
				Button mConfirmBTN = (Button) mView.findViewById(R.id.btn_dialog_single_choice);
				mContent1.setTextSize(18);
				mContent1.setText("无网络连接，无法进行好友七天PK……");
				mContent1.setGravity(Gravity.CENTER);
				mConfirmBTN.setOnClickListener(new OnClickListener() {
					// 取消
					public void onClick(View v) {
						noNetAlertDialog.dismiss();
					}
				});
				noNetAlertDialog.setCancelable(false);
				noNetAlertDialog.setView(mView);
				noNetAlertDialog.show();
				break;
			}
			Intent intent_pk = new Intent(mContext, PKfriendsActivity.class);
			intent_pk.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent_pk.putExtra("UID", mFriendId);
			intent_pk.putExtra("MYSTEPS", mySteps);
			intent_pk.putExtra("FRIENDNAME", friendName);
			intent_pk.putExtra("FRIENDAVATAR", mAvatar);
			startActivityForResult(intent_pk, 0);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.rank_alpha_out);
			break;
		case R.id.mPerson_Day_Data:
			Intent intent_day_detail = new Intent(mContext,
					FriendDayDataActivty.class);
			intent_day_detail.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent_day_detail.putExtra("FRIENDID", mFriendId);
			intent_day_detail.putExtra("UName", mPerson_Name.getText()
					.toString());
			startActivityForResult(intent_day_detail, 0);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.rank_alpha_out);
			break;
		case R.id.mPerson_His_Data:
			Intent intent_His_detail = new Intent(mContext,
					FriendHisActivity.class);
			intent_His_detail.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent_His_detail.putExtra("FRIENDID", mFriendId);
			intent_His_detail.putExtra("UName", mPerson_Name.getText()
					.toString());
			startActivityForResult(intent_His_detail, 0);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.rank_alpha_out);
			break;
		// Row taps are ignored while a slide is running, which keeps mShowIndex in step with what
		// is on screen. Steps rows use index 1 and 3, floors rows 2 and 4.
		case R.id.mPerson_MaxDay_Steps_Layout:
			if (!mIsAnimationing) {
				showDateOpen(1);
			}
			break;
		case R.id.mPerson_MaxWeek_Steps_Layout:
			if (!mIsAnimationing) {
				showDateOpen(3);
			}
			break;
		case R.id.mPerson_MaxDay_Floor_Layout:
			if (!mIsAnimationing) {
				showDateOpen(2);
			}
			break;
		case R.id.mPerson_MaxWeek_Floor_Layout:
			if (!mIsAnimationing) {
				showDateOpen(4);
			}
			break;
		// Needs a phone with BLE and network access, plus the connector occupied for bind-sync. If
		// the connector is held by another task, the user is told a sync is running and the bind
		// screen is not opened. Phones without BLE get a notice screen instead.
		case R.id.change_ido_btn:
			// 检查手机是否支持BLE
			if (BleConnector.isBlePhone(getApplicationContext())) {
				// 当前android手机有ble功能
				// 检查网络
				if (HttpUtils.isNetworkAvailable(this)) {
					BleConnector connector = BleConnector.getInstance(getApplicationContext());
					boolean isOccupied = connector.occupy(BleConnector.BLE_V2_BIND_SYNC);
					if (!isOccupied) {
						showText("正在同步数据...请稍候绑定");
						break;
					}
					
					bandIDO_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(bandIDO_intent, 0);
					overridePendingTransition(R.anim.slide_right_in,
							R.anim.rank_alpha_out);
				} else {
					showText("请确认您的网络是否打开。");
				}
			} else {
				// 当前手机不具备ble功能
				Intent ido_Intent = new Intent(this, NEWBlueToothAdapterNoticeActivity.class);
				ido_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(ido_Intent, 0);
				overridePendingTransition(R.anim.slide_right_in,R.anim.rank_alpha_out);
			}
			break;
		case R.id.help_friend_upload_btn:
			helpFreindUploadData();
			break;
		case R.id.person_showHead_layout:
			if (mIsAvatarShow) {
				person_showHead_layout.setVisibility(View.INVISIBLE);
				mIsAvatarShow = false;
			}

			break;
		case R.id.personal_menu_modify:
			Intent intent_modify = new Intent(mContext,
					SetPersonInfosActivity.class);
			intent_modify.putExtra("lastPageId", 7);
			intent_modify.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent_modify, 0);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.rank_alpha_out);
			break;
		// The dialog is shown first, then Bluetooth is probed by trying to occupy it for exit. A
		// failed occupy means Bluetooth is in use: the warning text is shown and isSyncing is set.
		// A successful occupy is released at once, since it was only a probe.
		case R.id.personal_menu_exit:
			mExitLoginDialog.show();
			if (BleConnector.isBlePhone(mContext)) {
				if (!BleConnector.getInstance(mContext).occupy(BleConnector.BLE_EXIT)) {
					isSyncing = true;
					mExitLoginContent2.setVisibility(View.GONE);
					mExitLoginContent1.setText("正在使用蓝牙,现在退出可能导致蓝牙异常。");
				} else {
					isSyncing = false;
					BleConnector.getInstance(mContext).free(BleConnector.BLE_EXIT);
					mExitLoginContent2.setVisibility(View.GONE);
					mExitLoginContent1.setText(mResources.getString(R.string.confirm_exit));
				}
			} else {
				isSyncing = false;
				mExitLoginContent2.setVisibility(View.GONE);
				mExitLoginContent1.setText(mResources.getString(R.string.confirm_exit));
			}
			break;
		}
	}

	/**
	 * Slides a statistics row left by width and slides its date panel in from the right over the
	 * same distance. width is the panel width minus 10 dp; for example, a 300 px panel on a
	 * density-2 screen gives 300 - 20 = 280. The three branches open a row when none is open,
	 * close the open row when it is tapped again, or open the new row and close the old one.
	 * mIsAnimationing is true from start to end so onClick ignores taps in between.
	 */
	private void showDateOpen(final int indexItem) {

		RelativeLayout sportData = getRelativeLayout_Data(indexItem);

		RelativeLayout date = getRelativeLayout_Date(indexItem);

		final int width = Math.abs(date.getWidth())
				- ImageUtils.dip2px(mContext, 10);
		if (mShowIndex == 0) {

			// 时间动画
			TranslateAnimation date_open = new TranslateAnimation(width, 0, 0,
					0);
			date_open.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					mIsAnimationing = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					date.setVisibility(View.VISIBLE);
					mIsAnimationing = false;
				}
			});
			// 数据动画
			TranslateAnimation data_open = new TranslateAnimation(0, -width, 0,
					0);

			date_open.setDuration(150);
			date_open.setRepeatCount(0);
			// Fill-after keeps the row shifted and the date panel in place after the 150 ms slide,
			// so the open state persists.
			date_open.setFillAfter(true);
			data_open.setDuration(150);
			data_open.setRepeatCount(0);
			data_open.setFillAfter(true);

			date.startAnimation(date_open);
			sportData.startAnimation(data_open);

			mShowIndex = indexItem;
		} else if (mShowIndex == indexItem) {
			// The date panel is hidden right away, and an invisible view is not drawn, so only the
			// data row is seen sliding back.
			date.setVisibility(View.INVISIBLE);
			TranslateAnimation data_close = new TranslateAnimation(-width, 0, 0,
					0);
			TranslateAnimation date_close = new TranslateAnimation(0, width, 0,
					0);
			data_close.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					mIsAnimationing = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					date.setVisibility(View.INVISIBLE);
					mIsAnimationing = false;

				}
			});
			data_close.setDuration(150);
			data_close.setRepeatCount(0);
			// Without fill-after the row returns to its layout position when the close animation
			// ends.
			data_close.setFillAfter(false);
			date_close.setDuration(150);
			date_close.setRepeatCount(0);
			date_close.setFillAfter(false);

			date.startAnimation(date_close);
			sportData.startAnimation(data_close);

			mShowIndex = 0;
		} else {
			TranslateAnimation date_open = new TranslateAnimation(width, 0, 0,
					0);
			TranslateAnimation data_open = new TranslateAnimation(0, -width, 0,
					0);
			date_open.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					mIsAnimationing = true;

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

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

			// Closes the row that was open before. Only the one row recorded in mShowIndex is
			// closed, so at most one row stays open.
			RelativeLayout sportData_close = getRelativeLayout_Data(mShowIndex);

			RelativeLayout date1_close = getRelativeLayout_Date(mShowIndex);

			final int lwidth = Math.abs(date.getWidth())
					- ImageUtils.dip2px(mContext, 10);
			date1_close.setVisibility(View.INVISIBLE);
			TranslateAnimation data_close = new TranslateAnimation(-lwidth, 0,
					0, 0);
			TranslateAnimation date_close = new TranslateAnimation(0, lwidth, 0,
					0);
			data_close.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					mIsAnimationing = true;

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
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
			mShowIndex = indexItem;
		}

	}

	/**
	 * Maps row index 1–4 to its data layout. Any other index returns null, so callers pass only
	 * 1–4.
	 */
	private RelativeLayout getRelativeLayout_Data(int index) {
		RelativeLayout sportData = null;

		switch (index) {
		case 1: {
			sportData = mPerson_MaxDay_Steps_Layout;
		}
			break;
		case 2: {
			sportData = mPerson_MaxDay_Floor_Layout;
		}
			break;
		case 3: {
			sportData = mPerson_MaxWeek_Steps_Layout;
		}
			break;
		case 4: {
			sportData = mPerson_MaxWeek_Floor_Layout;
		}
			break;
		}

		return sportData;
	}

	/**
	 * Same mapping as getRelativeLayout_Data, but to the date panel that slides in beside each
	 * row.
	 */
	private RelativeLayout getRelativeLayout_Date(int index) {
		RelativeLayout date = null;

		switch (index) {
		case 1: {
			date = mPerson_MaxDay_Steps_Date_layout;
		}
			break;
		case 2: {
			date = mPerson_MaxDay_Floor_Date_layout;
		}
			break;
		case 3: {
			date = mPerson_MaxWeek_Steps_Date_layout;
		}
			break;
		case 4: {
			date = mPerson_MaxWeek_Floor_Date_layout;
		}
			break;
		}

		return date;
	}

	/**
	 * Draws the locally stored name, avatar and statistics first. If the stored statistics are
	 * missing or at least a minute old, it fetches them from the server on a worker thread and
	 * redraws. The loading overlay gives way to the main layout after one second either way.
	 */
	private void initData() {

		UserBaseInfoModel userBaseInfoModel = mUserBaseInfoBiz.queryDB(mFriendId);
		
		// The name is cut to 16 characters through subWithDots. The full name is kept in
		// friendName for the PK screen.
		mPerson_Name.setText(StringUtils.subWithDots(
				userBaseInfoModel.getUserName(), 16));
		
		friendName = userBaseInfoModel.getUserName();
		mAvatar = userBaseInfoModel.getAvatar();

		// A cached avatar is drawn at once. Otherwise it is downloaded on a worker thread and set
		// back on the UI thread. Both paths round it with the same ring helper.
		if (mImageBiz.isAvatarCached(mAvatar)) {
			Bitmap bmpAvatar = mImageBiz.getAvatarCache(mAvatar);

			// 给头像加外环
			mPerson_Head_Icon.setImageBitmap(ImageUtils
					.getRoundCornerHeadDamaiImage(mContext, bmpAvatar));
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap bmpAvatar = mImageBiz.getAvatarDS(mAvatar);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mPerson_Head_Icon
									.setImageBitmap(ImageUtils
											.getRoundCornerHeadDamaiImage(
													mContext, bmpAvatar));
						}
					});
				}
			}).start();
		}

		mUserSportStatisticsDataModel = mUserSportDataStatisticsBiz
				.queryDB(mFriendId);
		
		setDataToView();

		// Moving from -1 to 0 lets the first row open by itself only once per activity instance,
		// not on every resume. The 1050 ms delay starts the slide just after the loading overlay
		// is removed at 1000 ms.
		if (mShowIndex == -1) {
			mShowIndex = 0;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showDateOpen(1);
				}
			}, 1050);
		}

		UserSportDataStatisticsModel userDataStatisticsModel = mUserSportDataStatisticsBiz
				.queryDB(mFriendId);

		String strLastUpdateTime = null;
		if (userDataStatisticsModel != null) {
			strLastUpdateTime = userDataStatisticsModel.getUpdateTime();

		}
		
		long lLastUpdateTime = 0;
		
		// A missing or unparsable timestamp leaves lLastUpdateTime at 0. A missing one always
		// triggers the refresh through the first half of the condition.
		if (!StringUtils.isNull(strLastUpdateTime)) {
			try {
				lLastUpdateTime = TimeUtils.parseMillis(strLastUpdateTime,
						"yyyy-MM-dd HH:mm:ss");
			} catch (ParseException e) {
				LogUtils.e(mContext, "时间转换异常", e);
			}
		}

		if (StringUtils.isNull(strLastUpdateTime)
				|| TimeUtils.calMinutes(lLastUpdateTime,
						TimeUtils.getCurUtcMillis()) >= 1) {

			new Thread(new Runnable() {
				@Override
				public void run() {

					try {

						int iBizCode;
						// The server query is repeated while it returns 717. Other codes end the
						// loop, and the result is then read back from the local database in the
						// finally block.
						do {
							iBizCode = mUserSportDataStatisticsBiz
									.queryDS(mFriendId);
						} while (iBizCode == 717);

					} catch (NetworkException e) {
						LogUtils.e(mContext, e.getMessage(), e);
						mHandler.obtainMessage(1001)
								.sendToTarget();
						return;
					} catch (NetworkTimeoutException e) {
						LogUtils.e(mContext, e.getMessage(), e);
						mHandler.obtainMessage(1002)
								.sendToTarget();
						return;
					} catch (ServerNotResponseException e) {
						LogUtils.e(mContext, e.getMessage(), e);
						mHandler.obtainMessage(1003)
								.sendToTarget();
						return;
					} catch (BusinessException e) {
						LogUtils.e(mContext, e.getMessage(), e);
						mHandler.obtainMessage(1004)
								.sendToTarget();
						return;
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
						return;
					} finally {
						mUserSportStatisticsDataModel = mUserSportDataStatisticsBiz
								.queryDB(mFriendId);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								setDataToView();
								sameFriendsAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			}).start();
		}

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				personal_main_layout.setVisibility(View.VISIBLE);
				personal_loadind_layout.setVisibility(View.GONE);
			}
		}, 1000);

	}

	/**
	 * Does nothing until a statistics row exists for mFriendId. Without a device relation, the
	 * icon uses color 5 and type 2 and friendPedometerId keeps its last value.
	 */
	private void setDataToView() {
		if (mUserSportStatisticsDataModel != null) {

			mUserDeviceRelationModel = mUserDeviceRelationBiz
					.queryUserPedometerRelationDB(mFriendId);

			int iPedometerColor = 5;
			int iPedometerType = 2;

			if (mUserDeviceRelationModel != null) {
				friendPedometerId = mUserDeviceRelationModel.getDeviceId();
				iPedometerColor = PedometerInfoBiz.getColor(friendPedometerId);
				iPedometerType = PedometerInfoBiz.getType(friendPedometerId);
			}
				
			boolean isWatch = AppPreferencesUtils.getBoolean(this,"dev_is_watch");
			// 如果是自己，未绑定手表也未绑定计步器，图标半透明
			if(isUserSelf && !isWatch && iPedometerColor == 5) {
				mPerson_IDO_Pet.setVisibility(View.GONE);
				mPerson_ido_icon.setAlpha(0.2f);
			} else {
				mPerson_ido_icon.setAlpha(1f);
			}
			// 如果是自己并且绑定的是手表，显示手表图标
			if(isUserSelf && isWatch) { 
				mPerson_ido_icon.setImageResource(R.drawable.icon_watch);	
			}else { 
				ImageUtils.setIDOIcon(mPerson_ido_icon, iPedometerType, iPedometerColor,this,false);
			}
		

			// 已麦步天数
			if (!StringUtils.isNull(mUserSportStatisticsDataModel.getArea())) {
				mPerson_Used_Days.setText(" 已麦步"
						+ mUserSportStatisticsDataModel.getLastDays() + "天");
			} else {
				mPerson_Used_Days.setText("已麦步"
						+ mUserSportStatisticsDataModel.getLastDays() + "天");
			}

			// 拿到共同好友ID信息
			String strFirendsIds = mUserSportStatisticsDataModel
					.getMutualFriendsIds();

			// The mutual-friend ids come as one comma-separated string; "12,34" becomes the two
			// ids 12 and 34 for a single batch lookup. When the string is empty the previous list
			// is kept.
			if (!StringUtils.isNull(strFirendsIds)) {
				String[] strArrFriendsIds = strFirendsIds.split(",");
				listUserBaseInfoModels = mUserBaseInfoBiz.queryDB(strArrFriendsIds);
			}

			// 按共同好友数设置列表宽度
			if (listUserBaseInfoModels != null) {
				// The strip is 58 dp per friend plus 100 dp, converted to pixels and capped at the
				// screen width. Three friends give 274 dp, which is 548 px on a density-2 screen
				// and becomes 480 on a 480 px wide screen. An empty or null list hides the strip.
				if (listUserBaseInfoModels.size() != 0) {
					int sameWidth = ImageUtils.dip2px(mContext,
							listUserBaseInfoModels.size() * 58 + 100);
					if (mWidth < sameWidth) {
						sameWidth = mWidth;
					}
					mPerson_Same_Friends.getLayoutParams().width = sameWidth;
				} else {
					Hlist_layout.setVisibility(View.GONE);
				}
			} else {
				Hlist_layout.setVisibility(View.GONE);
			}


			mPerson_AvgSteps.setText("日均"
					+ mUserSportStatisticsDataModel.getAvgDaySteps() + "步  ");
			mPerson_friend_count.setText(mUserSportStatisticsDataModel
					.getFriendsNum() + "好友");

			String strMaxDayStepsDate = mUserSportStatisticsDataModel
					.getMaxDayStepsDate();
			// Dates stored as yyyy-MM-dd are shown as year, month and day with the Chinese unit
			// characters, without leading zeros. The value is inside the same try, so a bad date
			// leaves the value text unchanged too.
			if (!StringUtils.isNull(strMaxDayStepsDate)) {
				try {
					mPerson_MaxDay_Steps_Date.setText(TimeUtils.format(
							strMaxDayStepsDate, "yyyy-MM-dd",
							"yyyy年M月d日"));
					mPerson_MaxDay_Steps.setText(NumUtils
							.formatThousand(mUserSportStatisticsDataModel
									.getMaxDayStepsValues()));
				} catch (ParseException e) {
					LogUtils.e(mContext, "时间转换异常", e);
				}
			}

			String strMaxDayFloorDate = mUserSportStatisticsDataModel
					.getMaxDayFloorDate();
			if (!StringUtils.isNull(strMaxDayFloorDate)) {
				try {
					mPerson_MaxDay_Floor_Date.setText(TimeUtils.format(
							strMaxDayFloorDate, "yyyy-MM-dd",
							"yyyy年M月d日"));
					mPerson_MaxDay_Floor.setText(NumUtils
							.formatThousand(mUserSportStatisticsDataModel
									.getMaxDayFloorValues()));
				} catch (ParseException e) {
					LogUtils.e(mContext, "时间转换异常", e);
				}
			}

			String strMaxWeekStepsStart = mUserSportStatisticsDataModel
					.getMaxWeekStepsStart();
			String strMaxWeekStepsOver = mUserSportStatisticsDataModel
					.getMaxWeekStepsOver();

			// A best week needs both its start and end dates. If either is missing, both date
			// labels are hidden and the value and the word between them are not updated.
			if (!StringUtils.isNull(strMaxWeekStepsStart)
					&& !StringUtils.isNull(strMaxWeekStepsOver)) {

				try {
					mPerson_MaxWeek_Steps_Date_begin.setVisibility(View.VISIBLE);
					mPerson_MaxWeek_Steps_Date_end.setVisibility(View.VISIBLE);
					mPerson_MaxWeek_Steps_Date_begin.setText(TimeUtils.format(
							strMaxWeekStepsStart, "yyyy-MM-dd",
							"yyyy年M月d日"));
					mPerson_MaxWeek_Steps_Date_end.setText(TimeUtils.format(
							strMaxWeekStepsOver, "yyyy-MM-dd",
							"yyyy年M月d日"));
					mPerson_MaxWeek_Steps
							.setText(NumUtils
									.formatThousand(mUserSportStatisticsDataModel
											.getMaxWeekStepsValues()));
					mPerson_MaxWeek_Steps_Date_m.setText("至");
				} catch (ParseException e) {
					LogUtils.e(mContext, "时间转换异常", e);
				}

			} else {
				mPerson_MaxWeek_Steps_Date_begin.setVisibility(View.INVISIBLE);
				mPerson_MaxWeek_Steps_Date_end.setVisibility(View.INVISIBLE);
			}

			String strMaxWeekFloorStart = mUserSportStatisticsDataModel
					.getMaxWeekFloorStart();
			String strMaxWeekFloorOver = mUserSportStatisticsDataModel
					.getMaxWeekFloorOver();
			if (!StringUtils.isNull(strMaxWeekFloorStart)
					&& !StringUtils.isNull(strMaxWeekFloorOver)) {

				try {
					mPerson_MaxWeek_Floor_Date_begin.setVisibility(View.VISIBLE);
					mPerson_MaxWeek_Floor_Date_end.setVisibility(View.VISIBLE);
					mPerson_MaxWeek_Floor_Date_begin.setText(TimeUtils.format(
							strMaxWeekFloorStart, "yyyy-MM-dd",
							"yyyy年M月d日"));
					mPerson_MaxWeek_Floor_Date_end.setText(TimeUtils.format(
							strMaxWeekFloorOver, "yyyy-MM-dd",
							"yyyy年M月d日"));
					mPerson_MaxWeek_Floor
							.setText(NumUtils
									.formatThousand(mUserSportStatisticsDataModel
											.getMaxWeekFloorValues()));
					mPerson_MaxWeek_Floor_Date_m.setText("至");
				} catch (ParseException e) {
					LogUtils.e(mContext, "时间转换异常", e);
				}

			} else {
				mPerson_MaxWeek_Floor_Date_begin.setVisibility(View.INVISIBLE);
				mPerson_MaxWeek_Floor_Date_end.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Holds the activity through a WeakReference so queued messages do not keep a finished
	 * activity alive; messages that arrive after it is collected are dropped. Codes 1001–1004 show
	 * fixed toasts. Code 1000 opens EntryActivity with the login cache cleared and toasts the
	 * message text.
	 */
	static class IncomingHandler extends Handler {

		private WeakReference<PersonInfoActivity> mActivity;

		public IncomingHandler(PersonInfoActivity activity) {
			mActivity = new WeakReference<PersonInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PersonInfoActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case 1000: {
					Intent intent = new Intent(activity, EntryActivity.class);
					intent.putExtra("isClearLoginCache",
							true);
					activity.startActivity(intent);
					ToastUtils.showShort(activity, msg.obj.toString());
					break;
				}
				// Dismisses the upload progress dialog here on the UI thread before the retry
				// toast.
				case UPLOAD_FAIL:
					activity.mUploadDialog.dismiss();
					ToastUtils.showShort(activity,"上传失败,请重试");
					break;
				case 1001:
					ToastUtils.showShort(activity,
							activity.mResources
									.getString(R.string.network_instability));
					break;
				case 1002:
					ToastUtils.showShort(activity,
							activity.mResources
									.getString(R.string.network_timeout));
					break;
				case 1003:
					ToastUtils.showShort(activity, activity.mResources
							.getString(R.string.server_not_response));
					break;
				case 1004:
					ToastUtils.showShort(activity,
							activity.mResources
									.getString(R.string.server_error));
					break;
				}
			}
		}
	}

	// 内部类(适配器)
	class SameFriendsAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		private AsynImageLoader mImageLoader;
		private HorizontialListView Same_Friends;
		/**
		 * Default avatar, rounded once in the constructor and set on every cell until the async
		 * loader delivers the real one.
		 */
		private Bitmap bit;

		public SameFriendsAdapter(Context context, HorizontialListView hList)
				throws ReLoginException {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mImageLoader = new AsynImageLoader(mContext);
			Same_Friends = hList;
			bit = ImageUtils.getRoundCornerHeadDamaiImage(mContext,
					BitmapFactory.decodeResource(getResources(),
							R.drawable.avatar_default));
		}

		/**
		 * One extra cell for the title at position 0, so three mutual friends give four cells. A
		 * null list gives zero cells, so nothing is drawn before setDataToView has run.
		 */
		public int getCount() {
			return listUserBaseInfoModels != null ? listUserBaseInfoModels.size() + 1
					: 0;
		}

		/**
		 * Returns no item; the click handler reads listUserBaseInfoModels directly by position -
		 * 1.
		 */
		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new view is inflated for every call and convertView is not reused. Position 0
			// shows only the title text; other positions show the avatar cell.
			View view = mInflater.inflate(R.layout.same_friend_item_, null);
			ImageView iview = (ImageView) view
					.findViewById(R.id.same_friend_head_icon);
			TextView tview = (TextView) view.findViewById(R.id.same_friend_title);
			iview.setImageBitmap(bit);
			if (position == 0) {
				tview.setVisibility(View.VISIBLE);
				iview.setVisibility(View.GONE);
			} else {
				tview.setVisibility(View.GONE);
				iview.setVisibility(View.VISIBLE);
				if(listUserBaseInfoModels!=null){
					UserBaseInfoModel uBaseInfoModel = listUserBaseInfoModels.get(position - 1);
					// Loading requests are made while holding the loader's lock, so calls from
					// different getView passes do not overlap inside the loader.
					synchronized (mImageLoader) {
						mImageLoader.loadDrawable(iview, position,
								uBaseInfoModel.getAvatar(), mLoaderImage);
					}
				}			
			}

			return view;
		}

		// 头像加载完成回调
		private AsynImageLoader.LoadCallBack mLoaderImage = new AsynImageLoader.LoadCallBack() {

			@Override
			public void load(Object imageView, int pos, Bitmap bit) {
				// The callback only replaces the default image when both the target view and the
				// bitmap are non-null, so a failed load keeps the default avatar.
				if (imageView != null && bit != null) {

					((ImageView) imageView).setImageBitmap(ImageUtils
							.getRoundCornerHeadDamaiImage(mContext, bit));
				}
			}
		};

		// 滚动时暂停加载，停止后加载可见项
		OnScrollListener mScrollListener = new OnScrollListener() {

			// Touch scrolling and flinging lock the loader. Going idle calls loadImage, which
			// limits loading to the visible cells and unlocks it.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					loadImage();
					break;

				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					mImageLoader.lock();
					break;

				case OnScrollListener.SCROLL_STATE_FLING:
					mImageLoader.lock();
					break;

				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		};

		/**
		 * Clamps the last visible position to the last cell, e.g. a last visible 7 with 5 cells
		 * becomes 4, before handing the range to the loader and unlocking it.
		 */
		public void loadImage() {
			int start = Same_Friends.getFirstVisiblePosition();
			int end = Same_Friends.getLastVisiblePosition();
			if (end >= getCount()) {
				end = getCount() - 1;
			}
			mImageLoader.setLoadLimit(start, end);
			mImageLoader.unlock();
		}
	}

	/**
	 * Posts to the UI thread, so worker threads can call it too. It shows a long, centered toast
	 * using the application context.
	 */
	public void showText(String text) {
		final String _text = text;
		runOnUiThread(new Runnable() {
			public void run() {
				Context context = getApplicationContext();
				Toast toast = Toast.makeText(context, _text, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});

	}

	/**
	 * Builds the Bluetooth name to scan for from the device id: a fixed prefix, the first two
	 * digits, then the remaining digits as six uppercase hex digits. Id 12345 gives "12" and 345 =
	 * 0x159, so the prefix followed by 12000159. An id with fewer than three digits makes parseInt
	 * throw NumberFormatException.
	 */
	private String getUsrDeviceAdviseName() {
		String s = null;

		if (friendPedometerId == -1){
			s = null;
		} else {
			String digital = String.valueOf(friendPedometerId);
			s = "DAMAI" + digital.substring(0, 2) + String.format("%06x", 
					Integer.parseInt(digital.substring(2))).toUpperCase(Locale.getDefault());
		}

		return s;
	}

	/**
	 * Returns a non-cancelable dialog with the given message but does not show it; the caller
	 * calls show and later dismiss.
	 */
	public AlertDialog progressAlertMessage(String msg) {

		AlertDialog alertDialog = null;

		alertDialog = (new AlertDialog.Builder(mContext)).create();

		View dialogView = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_progress, null);

		TextView content1 = (TextView) dialogView
				.findViewById(R.id.tv_dialog_progress);
		content1.setText(msg);
		alertDialog.setView(dialogView);
		alertDialog.setCancelable(false);
		return alertDialog;
	}

	/**
	 * Uploads the profile owner's device data through this phone. On a worker thread it occupies
	 * the connector for manual sync, resets or rejects by Bluetooth state, inits the service,
	 * scans 10 s for the built name, connects, and reads sync info and the data packets. With a
	 * network, it uploads the merged data, retrying on 717. It reports the result to the device
	 * through phd_end, sends config, clues and goals when allowed, and closes the link. Early
	 * failures post UPLOAD_FAIL.
	 */
	public void helpFreindUploadData() {

		mUploadDialog = progressAlertMessage("正在上传");

		mUploadDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				String adviseName = getUsrDeviceAdviseName();
				if(adviseName == null){
					mHandler.obtainMessage(UPLOAD_FAIL).sendToTarget();
				} else {
					// 蓝牙同步逻辑
					BleConnector connector = BleConnector.getInstance(mContext);
					// The occupy fails while another Bluetooth task holds the connector. The
					// upload then ends with UPLOAD_FAIL, without touching the radio.
					boolean isOccupied = connector.occupy(BleConnector.BLE_V2_MANUAL_SYNC);
					if (!isOccupied) {
						LogUtils.i(mContext, "【手动同步.蓝牙同步】蓝牙被占用，结束");
						setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
						mHandler.obtainMessage(UPLOAD_FAIL).sendToTarget();
					} else {
						int state = connector.getBluetoothState();
						// 重置蓝牙
						if (state == 2) {
							connector.resetBluetooth();
							LogUtils.i(mContext, "【手动同步.蓝牙同步】重置蓝牙");
						} else if (state == 1) {
							LogUtils.i(mContext, "【手动同步.蓝牙同步】不支持蓝牙，结束");
							connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
							mUploadDialog.dismiss();
							mHandler.obtainMessage(UPLOAD_FAIL).sendToTarget();
							return;
						}
						boolean isInitOK = BleProtocolHelper.init_ble_service(connector);
						if (!isInitOK) {
							LogUtils.i(mContext, "【手动同步.蓝牙同步】初始化蓝牙失败");
							connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
							setTagEvent("android-Data_SYNC", "bluetooth", "failuer");	
							mHandler.obtainMessage(UPLOAD_FAIL).sendToTarget();
						} else {
							try {
								LogUtils.i(mContext, "【手动同步.蓝牙同步】开始扫描");
								// Scans for up to 10000 ms for a device advertising the name built
								// by getUsrDeviceAdviseName. A null result frees the connector and
								// reports failure.
								BleDevice usrDev = BleProtocolHelper.scan(connector, adviseName, 10000);
								if (usrDev == null) {
									connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
									LogUtils.i(mContext, "【手动同步.蓝牙同步】未扫描到设备，关闭蓝牙");
									setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
									mHandler.obtainMessage(UPLOAD_FAIL).sendToTarget();
									return;
								} else {
									LogUtils.i(mContext, "【手动同步.蓝牙同步】开始连接");
									boolean ret = BleProtocolHelper.connect(connector, usrDev, 
											5, 10000);
									if (!ret) {
										mHandler.obtainMessage(UPLOAD_FAIL).sendToTarget();	
										connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
										LogUtils.i(mContext, "【手动同步.蓝牙同步】尝试连接设备失败，关闭蓝牙");
										setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
										return;
									} else {
										LogUtils.i(mContext, "【手动同步.蓝牙同步】连接成功");
										// 第四步 传输数据
										Ido2ProtocolData.DataSyncInfo syncInfo = BleProtocolHelper.sync(connector, usrDev);
										if (HttpUtils.isNetworkAvailable(mContext)) {
											boolean okPhdUpload = false;
											int bizCode = 0;
											// These three holders go into the upload call and are
											// tested with isEmpty afterwards. The config, clues
											// and goals steps below run only when they are not
											// empty.
											Ido2ProtocolData.DataCfgBytes dataCfgBytes = new Ido2ProtocolData.DataCfgBytes();
											Ido2ProtocolData.DataCluesBytes dataCluesBytes = new Ido2ProtocolData.DataCluesBytes();
											Ido2ProtocolData.DataGoalBytes dataGoalBytes = new Ido2ProtocolData.DataGoalBytes();
											ArrayList<byte[]> phdDataList = BleProtocolHelper.phd_start(connector, usrDev);  
											byte[] totalPhdData = BleProtocolHelper.merge(phdDataList, syncInfo); 
											try {
												if (mUserDeviceRelationModel != null) {
													LogUtils.i(mContext, "【手动同步.蓝牙同步】上传运动数据");
													do {
														bizCode = mSportDataBiz.uploadPedometerWithNeedIssuedConfigDS(
																mUserDeviceRelationModel.getUserId(), mUserDeviceRelationModel.getDeviceId(),
																syncInfo.power, syncInfo.head.softwareVersion, totalPhdData,
																dataCfgBytes, dataCluesBytes, dataGoalBytes);
													}while(bizCode == 717);
													// Only code 0 counts as success. It sets the
													// daily-data sync flag and the ranking force-sync
													// flag and shows a short toast. Code 2001 is only
													// logged, and code 2100 logs the payload as hex.
													if(bizCode == 0){
														okPhdUpload = true;
														// 保存上传成功标记位。
														AppPreferencesUtils.putBoolean(mContext, "day_sport_data_cache_sync", true);
														// 好友排名需要强制同步
														AppPreferencesUtils.putBoolean(mContext,
																"firend_ranking_force_sync", true);
														LogUtils.i(mContext, "【手动同步.蓝牙同步】运动数据上传成功，修改缓存的同步标识位");
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																Toast.makeText(mContext, "上传成功", Toast.LENGTH_SHORT).show();
															}
														});															
													} else if(bizCode == 2001) {
														LogUtils.i(mContext, "【手动同步.蓝牙同步】服务器拒绝接受运动数据，用户未绑定该计步器");
													} else if(bizCode == 2100) {
														StringBuffer sbBuff = new StringBuffer();
														for(byte element:totalPhdData) {
															int da = element;
															if (da <= 0)
																da += 256;
															// Each byte is printed as two hex digits; for a byte
															// argument the formatter adds 256 to negatives, so
															// -1 prints as ff and 10 as 0a.
															sbBuff.append(String.format("%1$02x", element));
														}
														LogUtils.e(mContext, "【自动同步.蓝牙同步】运动数据无法解析", sbBuff.toString(), null);
													}
												} else {
													LogUtils.i(mContext, "【手动同步.蓝牙同步】用户未绑定计步器，不上传运动数据");
												}														
											} catch (NetworkException e) {
												LogUtils.e(mContext, e.getMessage(), e);
												mHandler.obtainMessage(1001)
																.sendToTarget();
											} catch (NetworkTimeoutException e) {
												LogUtils.e(mContext, e.getMessage(), e);
												mHandler.obtainMessage(1002)
																.sendToTarget();
											} catch (ServerNotResponseException e) {
												LogUtils.e(mContext, e.getMessage(), e);
												mHandler.obtainMessage(1003)
																.sendToTarget();
											} catch (BusinessException e) {
												LogUtils.e(mContext, e.getMessage(), e);
												mHandler.obtainMessage(1004)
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
												// Closes the progress dialog on the UI thread
												// whatever the upload outcome, including after each
												// exception mapped to a handler code above.
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														mUploadDialog.dismiss();
													}
												});
											}												
											// Tells the device whether the server accepted the
											// data, using the okPhdUpload result of the loop
											// above.
											BleProtocolHelper.phd_end(connector, usrDev, okPhdUpload);
											if(dataCfgBytes.head != null)
												LogUtils.i(mContext, "【手动同步.蓝牙同步】配置包体长度：" + (int) dataCfgBytes.head.bodyLength);
											else
												LogUtils.i(mContext, "【手动同步.蓝牙同步】配置为空");
											
											if (dataCluesBytes.head != null)
												LogUtils.i(mContext, "【手动同步.蓝牙同步】提示语包体长度：" + (int) dataCluesBytes.head.bodyLength);
											else
												LogUtils.i(mContext, "【手动同步.蓝牙同步】提示语为空");
											// 第五步 下发配置
											if(okPhdUpload&&(!dataCfgBytes.isEmpty())&&(!dataCluesBytes.isEmpty())) {
												LogUtils.i(mContext, "【手动同步.蓝牙同步】下发配置");
												BleProtocolHelper.cfg(connector, usrDev, dataCfgBytes);
												BleProtocolHelper.clues(connector, usrDev, dataCluesBytes);
											}
											int pedType = PedometerInfoBiz.getType(mUserDeviceRelationModel.getDeviceId());

											// Only devices of type 5 also receive goals, and only
											// when the goals holder was filled by the upload.
											if(pedType == 5
													&& !dataGoalBytes.isEmpty()){
												BleProtocolHelper.goals(connector, usrDev, dataGoalBytes);
											}
										}
										BleProtocolHelper.close(connector, usrDev);
									}
								}
							} catch (BleProtocolHelper.BleClosedException e) {
								LogUtils.i(mContext, "【手动同步.蓝牙同步】同步流程结束，蓝牙意外关闭");
								setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
							} catch (BleProtocolHelper.BleDisconnectedException e) {
								LogUtils.i(mContext, "【手动同步.蓝牙同步】同步流程结束，蓝牙意外断连");	
								setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
							} catch (BleProtocolHelper.BleSendErrorException e) {
								LogUtils.i(mContext, "【手动同步.蓝牙同步】同步流程结束，蓝牙发送失败");
								setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
							} finally {
								mUploadDialog.dismiss();
							}
							// The connector is released once the sync ends, normally or through
							// one of the Bluetooth exceptions, so bind or later syncs can occupy
							// it again.
							connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
							LogUtils.i(mContext, "【手动同步.蓝牙同步】同步流程结束，关闭蓝牙");
							setTagEvent("android-Data_SYNC", "bluetooth", "successful");
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * Unbinds push for the given user during logout, repeating the call while it returns 717.
	 * Every exception is only logged and there is no retry, so logout carries on after a failed
	 * unbind. The logout button joins this thread before ending the process.
	 */
	class UnbindDeviceTask implements Runnable {
		
		private String mUserId;
		
		public UnbindDeviceTask(String userId) {
			this.mUserId = userId;
		}
		public void run() {
			try {
				int iBizCode;
				do {
					iBizCode = mLoginBiz.unbindDeviceDS(mUserId);
				} while (iBizCode == 717);
			}catch (ReLoginException e) {
				LogUtils.e(mContext, e.getMessage(), e);
			} catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
			} catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
			} catch (BusinessException e) {
				LogUtils.e(mContext, e.getMessage(), e);
			}
		}
	}
	
}

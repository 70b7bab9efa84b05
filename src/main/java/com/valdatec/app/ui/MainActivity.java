/*
 * Hosts the app's main screen: a side drawer picks a page, and each page is a separate child
 * activity whose window is embedded inside a fragment's container. selectItem swaps in a new
 * PlanetFragment, the fragment calls back into onViewCreated, and SwitchActivity starts the
 * matching child under the id "subActivity" and adds its decor view to that container. Child pages
 * talk back through IncomingHandler, which is registered with Handler_Manager. Its message codes
 * either open other screens or rebuild the action bar menu from shared flags such as isToday,
 * isBanding, isDaySyncing and mCurrend_index. onCreate must run initVariable before initView,
 * because initView reads the business objects that initVariable builds.
 */
package com.valdatec.app.ui;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdatec.app.R;
import com.valdatec.app.biz.AppVersionBiz;
import com.valdatec.app.biz.FriendBiz;
import com.valdatec.app.biz.FriendRankingBiz;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.biz.MessageCenterBiz;
import com.valdatec.app.biz.UserBaseInfoBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.biz.UserSportDataStatisticsBiz;
import com.valdatec.app.db.model.AppVersionModel;
import com.valdatec.app.db.model.MessageCommonModel;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.db.model.UserDeviceRelationModel;
import com.valdatec.app.db.model.UserSportDataStatisticsModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.service.MessageService;
import com.valdatec.app.service.SyncData;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.support.GuideMenuModel;
import com.valdatec.app.ui.support.Handler_Manager;
import com.valdatec.app.ui.support.PlanetFragment;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.DownLoadUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;
import com.localytics.android.LocalyticsSession;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnViewCreatedListener so the fragment can hand back its inflated view. Implements
 * OnClickListener for the two text buttons inside the personal page's custom action view.
 */
@SuppressLint("ValidFragment")
public class MainActivity extends ActivityGroup
		implements
			PlanetFragment.OnViewCreatedListener,
			OnClickListener
{

	// 左侧菜单各页面索引
	private static final int FRAGMENT_INDEX_TODAY = 0;
	/**
	 * These indices serve as drawer positions for selectItem and as the values stored in
	 * mCurrend_index. SwitchActivity maps each one to a child activity, and onPrepareOptionsMenu
	 * maps some of them to a menu resource. Drawer position 4 is the header row, so index 5 is the
	 * row just below it.
	 */
	private static final int FRAGMENT_INDEX_HISTORY = 1;
	private static final int FRAGMENT_INDEX_RANKING = 2;
	private static final int FRAGMENT_INDEX_HELP = 3;
	private static final int FRAGMENT_INDEX_PERSONAL = 4;
	private static final int FRAGMENT_INDEX_SETTINGS = 5;

	/**
	 * Used as the key when this activity registers with ExitActivity.
	 */
	private String TAG = "MainActivity";

	// 变量初始化标识
	private boolean isInit = true;
	// 是否正在同步今日数据
	private boolean isDaySyncing = false;
	// 是否正在更新排行
	private boolean isRankSyncing = false;
	// 统计服务的APP_KEY
	private String app_key = "YOUR_LOCALYTICS_APP_KEY";
	/**
	 * Opened in onCreate and closed only on the confirming second back press in exitBy2Click.
	 */
	private LocalyticsSession localyticsSession;

	/**
	 * Loaded from the "weixininviteflag" preference during onCreate; when it is true, wxInvite
	 * runs.
	 */
	public boolean isInvite = false;
	/**
	 * Assigned in onCreateOptionsMenu at the same moment as mMenu. Handler cases that check mMenu
	 * for null can therefore rely on this being set.
	 */
	public MenuInflater inflater;
	/**
	 * Connects the drawer to the action bar home button. It has to receive syncState in
	 * onPostCreate, configuration changes, and the first chance at every options item.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	private DrawerLayout mDrawerLayout;

	/**
	 * Drawer titles come from R.array.function_array. mPlanetIcon holds the icons for the same
	 * positions, in the same order.
	 */
	private String[] mPlanetTitles;
	private int[] mPlanetIcon;
	private ListView mDrawerList;
	private CharSequence mTitle;

	/**
	 * -1 means no page is shown yet, so the first selectItem(0) always replaces the fragment. Both
	 * selectItem and SwitchActivity write this value, and onSaveInstanceState saves it.
	 */
	private int mCurrend_index = -1;

	/**
	 * Menu models for every drawer row except the header. MainAdapter reads this field on each
	 * bind, so swapping in a new list (as onResume does) takes effect after notifyDataSetChanged.
	 */
	private ArrayList<GuideMenuModel> listItem;
	private MainAdapter listItemAdapter;
	private InputMethodManager mImm;
	private String mUserId;
	/**
	 * Kept as a field because the button listeners created inside wxInvite must dismiss the dialog
	 * that was built there.
	 */
	private AlertDialog mWXDialog;

	/**
	 * The fragment's container, taken in onViewCreated. onResume and handler case 11 reuse it to
	 * swap the child page without replacing the fragment.
	 */
	private RelativeLayout mContent_layout;
	/**
	 * The drawer position chosen last. It is set before the fragment transaction is committed, and
	 * onViewCreated reads it later once the new fragment's view exists.
	 */
	private int mChoosedIndex = 0;

	// 双击退出标识
	private static Boolean isExit = false;
	/**
	 * True while the today page shows the current day. Handler message 9 clears it and message 10
	 * sets it, which decides between the today menus and the other-day menu.
	 */
	private boolean isToday = true;
	/**
	 * False while the drawer is open, so onKeyDown ignores back presses. onDrawerClosed restores
	 * it one second after the drawer closes.
	 */
	private boolean isCanCancle = true;
	/**
	 * True when a device relation record exists for the user. When true, the today page shows the
	 * sync menu. Handler message 23 overwrites it.
	 */
	private boolean isBanding = false;
	/**
	 * Built once in initView. It is shown when an invite is accepted and dismissed in the finally
	 * block of WeiXinInviteFriend.
	 */
	private ProgressDialog mDealDialog;

	private UserDeviceRelationModel mUserDeviceRelationModel;
	private UserDeviceRelationBiz mUserDeviceRelationBiz;
	private UserBaseInfoBiz mUserBaseInfoBiz;
	private ImageBiz mImageBiz;
	/**
	 * A worker thread in wxInvite writes this, and the UI runnable posted from that same thread
	 * reads it.
	 */
	private Bitmap friendAvatar;
	private UserSportDataStatisticsModel mUserSportDataModel;
	UserSportDataStatisticsBiz mUserSportDataStatisticsBiz;
	private FriendRankingBiz mFriendRankingBiz;
	private Context mContext;
	private FriendBiz mFriendBiz;
	private MessageCenterBiz mMessageCenterBiz;
	private Intent messageService;
	/**
	 * Computed by checkAppUpdate at the end of initVariable. When true, onCreate shows the update
	 * dialog.
	 */
	private boolean isUpdate = false;
	private AppVersionModel mAppVersionModel;
	private AppVersionBiz mAppVersionBiz;
	/**
	 * Set to false when drawer position 5 is tapped and back to true on any other tap. The update
	 * badge on that row appears only while this is true.
	 */
	private boolean isShow = true;
	/**
	 * The highest drawer position that maps straight to a listItem index. Positions after the
	 * header at 4 are shifted down by one, so position 5 reads listItem.get(4).
	 */
	private int indexFlag = 3;

	/**
	 * Saves the current page index and the last inflated menu resource. Because the bundle is
	 * non-null on recreation, initView then skips its default selectItem(0).
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("currentIndex", mCurrend_index);
		outState.putInt("menuIndex", menuIndex);
	}

	/**
	 * Created in initVariable and also handed to Handler_Manager. Child pages and this class's
	 * worker threads post to it to get work onto the UI thread.
	 */
	private Handler mHandler;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		// Kept so the bundle can be reached after onCreate returns.
		instanceState = savedInstanceState;
		initVariable();
		// initVariable calls finish() when a business object can't be built. Returning here keeps
		// initView from querying mFriendBiz, which is null in that case.
		if (isFinishing())
		{
			return;
		}
		initView(savedInstanceState);
		
		/** 统计 */
		localyticsSession = new LocalyticsSession(this.getApplicationContext());
		// Opens the analytics session with the app key and tags an app-open event and a channel
		// event on every create.
		localyticsSession = new LocalyticsSession(this.getApplicationContext(), app_key);
		localyticsSession.open();
		HashMap<String, String> app_open = new HashMap<String, String>();
		app_open.put("App", "android");
		localyticsSession.tagEvent("android-APP opens", app_open);
		HashMap<String, String> download_channel = new HashMap<String, String>();
		download_channel.put("android", "android");
		localyticsSession.tagEvent("android-Download the channels", download_channel);
		
		// 默认开启自动同步功能
		int iAutoSyncSwitchValue = AppPreferencesUtils.getInt(this, "auto_sync_switch");
		// The sync alarm is set only when a user id is stored and the switch reads 1 or -99999.
		// Any other value, 0 for example, leaves the alarm unset.
		if (!StringUtils.isNull(mUserId) && (iAutoSyncSwitchValue == 1 || iAutoSyncSwitchValue == -99999))
		{
			LogUtils.i(mContext, "【自动同步】用户已打开自动同步功能");
			SyncData syncData = new SyncData(mContext);
			syncData.setAlarm();
		}
		else
		{
			LogUtils.i(mContext, "【自动同步】用户未打开自动同步功能");
		}
		
		// isBanding ends up true exactly when the relation query returns a record for mUserId. If
		// ReLoginException is thrown, it keeps its default false.
		try
		{
			mUserDeviceRelationBiz = new UserDeviceRelationBiz(this);
			mUserDeviceRelationModel = mUserDeviceRelationBiz.queryUserPedometerRelationDB(mUserId);
			mUserBaseInfoBiz = new UserBaseInfoBiz(mContext);
			mImageBiz = new ImageBiz(mContext);
			mMessageCenterBiz = new MessageCenterBiz(mContext);
			
			if (mUserDeviceRelationModel == null)
			{
				isBanding = false;
			}
			else
			{
				isBanding = true;
			}
		}
		catch (ReLoginException e)
		{
			e.printStackTrace();
		}
		
		// 获取未读消息线程
		GetMessageThread getMessageThread = new GetMessageThread();
		getMessageThread.start();
		
		// 启动消息推送业务服务
		messageService = new Intent(this, MessageService.class);
		startService(messageService);
		
		isInvite = AppPreferencesUtils.getBoolean(mContext, "weixininviteflag");
		if (isInvite)
		{
			wxInvite();
		}
		
		// The dialog cannot be cancelled, so one of its two buttons must close it. substring(1)
		// drops the first character of the stored version, so "v2.1" would show as "2.1". The
		// right button dismisses the dialog and starts a download from the model's URL.
		if (isUpdate)
		{
			final AlertDialog updateDialog = new AlertDialog.Builder(mContext).create();
			View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_title_two_choice, null);
			TextView content1 = (TextView) view.findViewById(R.id.tv_dialog_two_choices_first_line);
			TextView content2 = (TextView) view.findViewById(R.id.tv_dialog_two_choices_second_line);
			Button leftBtn = (Button) view.findViewById(R.id.btn_dialog_two_choices_left);
			Button rightBtn = (Button) view.findViewById(R.id.btn_dialog_two_choices_right);
			content1.setText("发现麦步新版本" + mAppVersionModel.getVersion().substring(1));
			content2.setText(mAppVersionModel.getDesc());
			leftBtn.setText("下次再说");
			rightBtn.setText("现在更新");
			leftBtn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					updateDialog.dismiss();
				}
			});
			rightBtn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					updateDialog.dismiss();
					DownLoadUtils.downLoadApk(mContext, mAppVersionModel.getUrl());
				}
			});
			updateDialog.setView(view);
			updateDialog.setCancelable(false);
			updateDialog.show();
		}
	}
	
	// 初始化变量
	private void initVariable()
	{
		// mContext and mResources are set first because the rest of this method, including the
		// re-login error branch, uses them.
		mContext = this;
		mResources = getResources();
		// Created before being registered with Handler_Manager so that child pages never receive a
		// null main handler.
		mHandler = new IncomingHandler(this);
		
		// Registering here lets ExitActivity.exit close this activity together with the others
		// when the user quits.
		ExitActivity.getInstance().addActivity(this, TAG);
		Handler_Manager.getInstance().setHandler_Main(mHandler);
		
		mUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Making this false lets the first onResume skip rebuilding the drawer, since initView has
		// just built it. That onResume then sets it back to true.
		isInit = false;
		
		// If any of these constructors throws ReLoginException, the user is sent to the login
		// screen. Type 1 selects the user-id-not-found message, type 2 the wrong-password message,
		// and any other type leaves the message null.
		try
		{
			mFriendBiz = new FriendBiz(mContext);
			mUserSportDataStatisticsBiz = new UserSportDataStatisticsBiz(mContext);
			mFriendRankingBiz = new FriendRankingBiz(mContext);
			mAppVersionBiz = new AppVersionBiz(mContext);
		}
		catch (ReLoginException e)
		{
			LogUtils.e(mContext, e.getMessage(), e);
			
			// 显示提示消息，跳转到登录页面
			String strMsg = null;
			if (e.getType() == 1)
			{
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			}
			else if (e.getType() == 2)
			{
				strMsg = mResources.getString(R.string.recover_token_password_error);
			}
			
			// The message is queued on the main looper, so it is handled only after onCreate has
			// returned. Without its business objects this screen can't run, so it closes.
			mHandler.obtainMessage(1000, strMsg).sendToTarget();
			finish();
			return;
		}
		
		// Runs last because checkAppUpdate needs mAppVersionBiz, which the try block above
		// creates.
		isUpdate = checkAppUpdate();
	}

	private int mHeight;
	private int mWidth;
	/**
	 * The screen height minus the status bar and the action bar, for example 1920 - 75 - 168 =
	 * 1677 pixels. The drawer header uses it to fill the space left by the menu rows.
	 */
	private int mainLayoutHeight;

	/**
	 * Filled in onCreateOptionsMenu and null before that. The handler keeps it so it can rebuild
	 * the menu outside onPrepareOptionsMenu.
	 */
	private Menu mMenu;
	/**
	 * The resource id of the menu inflated most recently. It is saved in onSaveInstanceState.
	 */
	private int menuIndex = 0;
	private Bundle instanceState;
	/**
	 * Assigned each time the header row is bound, so it always points at the newest header view.
	 */
	private TextView mAvarageStepTextView;
	
	/**
	 * Measures the screen, builds the drawer rows, and wires the drawer toggle. With no saved
	 * state, it opens the today page.
	 */
	private void initView(Bundle savedInstanceState)
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int stateHeight = getStatusBarHeight(this);
		// Reads the theme's action bar height in pixels. If the theme does not define the
		// attribute, it falls back to 0.
		float h = obtainStyledAttributes(new int[] { android.R.attr.actionBarSize }).getDimension(0, 0);
		mHeight = displayMetrics.heightPixels;
		mWidth = displayMetrics.widthPixels;
		
		mainLayoutHeight = mHeight - stateHeight - (int) h;
		
		// The local count of unread friend requests, shown as a badge on the ranking row, which is
		// index 2.
		int newMessageNum = mFriendBiz.queryLocalNoReadNumDB();
		
		listItem = new ArrayList<GuideMenuModel>();
		mTitle = getTitle();
		mPlanetTitles = getResources().getStringArray(R.array.function_array);
		
		mPlanetIcon = new int[] { R.drawable.panel_daily_details, R.drawable.panel_daily, R.drawable.panel_ranking, R.drawable.panel_help, R.drawable.panel_setting };
		
		// Each title takes the icon at the same index. Only the ranking row receives the request
		// count.
		for (int i = 0; i < mPlanetTitles.length; i++)
		{
			GuideMenuModel gModel = new GuideMenuModel();
			gModel.setMenuIcon(mPlanetIcon[i]);
			gModel.setMenuTitle(mPlanetTitles[i]);
			
			if (i == 2)
			{
				gModel.setNewMessageNum(newMessageNum);
			}
			listItem.add(gModel);
		}
		
		// Built once and reused every time an invite is accepted.
		mDealDialog = new ProgressDialog(mContext);
		mDealDialog.setTitle(mResources.getString(R.string.please_wait));
		mDealDialog.setMessage(mResources.getString(R.string.operating_now));
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		ViewGroup.LayoutParams ly = mDrawerList.getLayoutParams();
		// Sets the drawer width to about 70% of the screen. Integer division happens first, so a
		// width of 1085 gives 108 * 7 = 756 pixels.
		ly.width = (mWidth / 10) * 7;
		
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		
		listItemAdapter = new MainAdapter(this);
		mDrawerList.setAdapter(listItemAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(R.drawable.today_obnetia_logo);
		getActionBar().setDisplayShowTitleEnabled(false);
		
		// Subclassed so that opening, closing and sliding the drawer also refresh the menu, block
		// back, and hide the keyboard.
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close/* "close drawer" description for accessibility */
		)
		{
			@Override
			public void onDrawerClosed(View view)
			{
				// Rebuilds the options menu for the current page through onPrepareOptionsMenu.
				invalidateOptionsMenu();
				// 延迟恢复返回键退出功能
				new Handler().postDelayed(new Runnable()
				{
					
					@Override
					public void run()
					{
						isCanCancle = true;
					}
				}, 1000);
			}
			
			// Blocks back exit while the drawer is open. Calling getView(4, ...) reloads the step
			// average and user info from the database; the view it returns is discarded, and
			// notifyDataSetChanged redraws the rows.
			public void onDrawerOpened(View drawerView)
			{
				invalidateOptionsMenu();
				isCanCancle = false;
				View convert = new View(mContext);
				
				listItemAdapter.getView(4, convert, null);
				mDrawerList.setSelection(4);
				listItemAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset)
			{
				// Hides the soft keyboard as soon as the drawer starts to slide, but only when a
				// view has focus.
				super.onDrawerSlide(drawerView, slideOffset);
				View focusView = getCurrentFocus();
				if (mImm.isActive() && focusView != null)
				{
					mImm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		};
		
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		// On recreation from saved state, no page is selected here.
		if (savedInstanceState == null)
		{
			selectItem(0);
		}
	}
	
	/**
	 * Keeps the menu and inflater for later rebuilds and starts with the today menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		mMenu = menu;
		inflater = getMenuInflater();
		inflater.inflate(R.menu.today_menu_, mMenu);
		menuIndex = R.menu.today_menu_;
		return true;
	}
	
	/**
	 * Runs after each invalidateOptionsMenu call. It clears the stored mMenu and inflates the menu
	 * for mCurrend_index. The help and settings pages fall through to default and get an empty
	 * menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		mMenu.clear();
		
		// 根据不同标签，显示不同Menu
		switch (mCurrend_index)
		{
			case FRAGMENT_INDEX_TODAY:
				// Current day with a bound device gives the sync menu, whose sync item shows a
				// progress bar while isDaySyncing is true. Current day with no device gives the
				// plain today menu. Any other day gives the other-day menu.
				if (isToday)
				{
					if (isBanding)
					{
						inflater.inflate(R.menu.today_syncing_, mMenu);
						menuIndex = R.menu.today_syncing_;
						
						if (isDaySyncing)
						{
							mMenu.findItem(R.id.action_today_sync).setActionView(R.layout.progressbar_);
						}
					}
					else
					{
						inflater.inflate(R.menu.today_menu_, mMenu);
						menuIndex = R.menu.today_menu_;
					}
				}
				else
				{
					inflater.inflate(R.menu.other_day_menu_, mMenu);
					menuIndex = R.menu.other_day_menu_;
				}
			break;
			
			case FRAGMENT_INDEX_HISTORY:
				inflater.inflate(R.menu.history_menu_, mMenu);
				menuIndex = R.menu.history_menu_;
			break;
			
			case FRAGMENT_INDEX_RANKING:
				inflater.inflate(R.menu.rank_menu_, mMenu);
				menuIndex = R.menu.rank_menu_;
				
				// 如果正在同步排行
				if (isRankSyncing)
				{
					mMenu.findItem(R.id.action_rank_sync).setActionView(R.layout.progressbar_);
				}
			break;
			// The personal menu is a custom action view. Its modify and exit text views are wired
			// to this activity's onClick.
			case FRAGMENT_INDEX_PERSONAL:
				inflater.inflate(R.menu.personal_menu_, mMenu);
				menuIndex = R.menu.personal_menu_;
				
				MenuItem person_menu = mMenu.findItem(R.id.personal_menu);
				LinearLayout menu_layout = (LinearLayout) person_menu.getActionView();
				TextView modify = (TextView) menu_layout.findViewById(R.id.personal_menu_modify);
				TextView exit = (TextView) menu_layout.findViewById(R.id.personal_menu_exit);
				modify.setOnClickListener(this);
				exit.setOnClickListener(this);
			break;
			default:
			break;
		}
		
		return true;
	}
	
	/**
	 * The drawer toggle consumes the home button first. Every other item is forwarded as a message
	 * code to a child page's handler, which Handler_Manager looks up by name such as "today" or
	 * "rank". The method returns true for all items, including ones it doesn't recognize.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (mDrawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}
		
		switch (item.getItemId())
		{
			case R.id.action_back_today:
				Handler_Manager.getInstance().sentMessage(10, null, "today");
			break;
			case R.id.action_day_share_wx:
				Handler_Manager.getInstance().sentMessage(34, null, "today");
			break;
			case R.id.action_day_share_pyq:
				Handler_Manager.getInstance().sentMessage(35, null, "today");
			break;
			case R.id.action_day_share_camera:
				Handler_Manager.getInstance().sentMessage(36, null, "today");
			break;
			case R.id.action_rank_sync:
				Handler_Manager.getInstance().sentMessage(7, null, "rank");
			break;
			case R.id.action_rank_addfriends:
				Handler_Manager.getInstance().sentMessage(32, null, "rank");
			break;
			case R.id.action_rank_share_wx:
				Handler_Manager.getInstance().sentMessage(37, null, "rank");
			break;
			case R.id.action_rank_share_pyq:
				Handler_Manager.getInstance().sentMessage(38, null, "rank");
			break;
			// The flag is set before the message is posted, so any menu rebuild before handler
			// message 8 arrives still shows progress.
			case R.id.action_today_sync:
				// 设置正在同步标记
				isDaySyncing = true;
				Handler_Manager.getInstance().sentMessage(3, null, "today");
				item.setActionView(R.layout.progressbar_);
			break;
			default:
			break;
		}
		
		return true;
	}

	// Fragment视图创建后，加载对应页面
	@Override
	public View onViewCreated(View view)
	{
		// Converts the drawer position into a title index that skips the header. Position 5 reads
		// titles[4]. Position 4 also reads titles[4], but its title is replaced below.
		int i = mChoosedIndex;
		if (i > 4)
		{
			i -= 1;
		}
		String planet = getResources().getStringArray(R.array.function_array)[i];
		
		mContent_layout = ((RelativeLayout) view.findViewById(R.id.mContent_layout));
		
		// The child page is started before the title is set. The returned container becomes the
		// fragment's content.
		SwitchActivity(mChoosedIndex, mContent_layout);
		if (mChoosedIndex == 4)
		{
			setTitle("个人详情");
		}
		else
		{
			// 设置标题
			setTitle(planet);
		}
		return this.mContent_layout;
	}

	// 切换Fragment
	private void selectItem(int position)
	{
		// mChoosedIndex is always updated. The fragment is replaced only when the position differs
		// from mCurrend_index, so tapping the page already shown just closes the drawer.
		mChoosedIndex = position;
		// 主界面切换
		if (mCurrend_index != position)
		{
			mCurrend_index = position;
			PlanetFragment fragment = new PlanetFragment();
			FragmentManager fragmentManager = getFragmentManager();
			// The commit runs later, and the new fragment's view reaches onViewCreated only after
			// that, which is why mChoosedIndex is set first.
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
			mDrawerList.setItemChecked(position, true);
		}
		
		// 设置图标和标题
		if (position == 0)
		{
			getActionBar().setIcon(R.drawable.today_obnetia_logo);
			getActionBar().setDisplayShowTitleEnabled(false);
		}
		else
		{
			getActionBar().setIcon(R.drawable.none);
			getActionBar().setDisplayShowTitleEnabled(true);
		}
		
		mDrawerLayout.closeDrawer(mDrawerList);
	}
	
	// Drawer的ITEM监听
	private class DrawerItemClickListener implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The page switch happens first. The isShow change only affects the update badge the
			// next time row 5 is bound.
			selectItem(position);
			if (position == 5)
			{
				isShow = false;
			}
			else
			{
				isShow = true;
			}
		}
	}

	// 设置标题
	@Override
	public void setTitle(CharSequence title)
	{
		// Updates the action bar title and mTitle. super is not called, so the activity's own
		// window title is left unchanged.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Makes the drawer indicator match the drawer's state after creation or restore.
		mDrawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Passes configuration changes on so the toggle can update its indicator.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	// 改变Activity
	private void SwitchActivity(int id, RelativeLayout mContent_layout)
	{
		Intent intent = null;
		
		// Written here too, so that routes bypassing selectItem (onResume and handler case 11)
		// keep the menu choice in step with the page.
		mCurrend_index = id;
		
		// Only the help page stops the push service. Every other page starts it again.
		if (id == FRAGMENT_INDEX_HELP)
		{
			// 切换到帮助中心时，停止推送业务服务
			stopService(messageService);
		}
		else
		{
			// 如果不是帮助中心，则启动推送业务服务
			startService(messageService);
		}
		
		if (id == FRAGMENT_INDEX_TODAY)
		{
			intent = new Intent(this, DayDataActivity.class);
		}
		else if (id == FRAGMENT_INDEX_HISTORY)
		{
			intent = new Intent(this, HisActivity.class);
		}
		else if (id == FRAGMENT_INDEX_RANKING)
		{
			intent = new Intent(this, FriendsRankActivity.class);
		}
		else if (id == FRAGMENT_INDEX_HELP)
		{
			intent = new Intent(this, HelpCenterActivity.class);
		}
		else if (id == FRAGMENT_INDEX_PERSONAL)
		{
			intent = new Intent(this, PersonalActivity.class);
		}
		else if (id == FRAGMENT_INDEX_SETTINGS)
		{
			intent = new Intent(this, SettingActivity.class);
		}
		// Each page is started with FLAG_ACTIVITY_CLEAR_TOP.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The old view is removed before the new child's window is added. Every page uses the same
		// id "subActivity", so only one child page's view sits in the container at a time.
		mContent_layout.removeAllViews();
		mContent_layout.addView(this.getLocalActivityManager().startActivity("subActivity", intent).getDecorView(), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * A first back press, with repeat count 0, is always consumed and returns true, even when
	 * isCanCancle blocks the exit. Repeated back events and all other keys go to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bFlag = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			if (isCanCancle)
			{
				exitBy2Click();
			}
		}
		else
		{
			bFlag = super.onKeyDown(keyCode, event);
		}
		
		return bFlag;
	}
	
	/**
	 * The first press sets the static flag, shows a toast, and starts a Timer that clears the flag
	 * after 1500 ms on the timer's thread. A second press inside that window closes the analytics
	 * session, finishes the top tracked activity, and exits through ExitActivity.
	 */
	private void exitBy2Click()
	{
		
		if (!isExit)
		{
			isExit = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					isExit = false;
				}
			}, 1500);
			
		}
		else
		{
			localyticsSession.close();
			
			if (ExitActivity.getInstance().getTopActivity() != null)
			{
				ExitActivity.getInstance().getTopActivity().finish();
			}
			ExitActivity.getInstance().exit();
		}
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// 排除第一次软件刚打开时，并不影响逻辑关系
		if (!isInit)
		{
			isInit = true;
		}
		else
		{
			// 刷新好友请求列表
			listItem.clear();
			int newMessageNum = mFriendBiz.queryLocalNoReadNumDB();
			
			listItem = new ArrayList<GuideMenuModel>();
			mTitle = getTitle();
			mPlanetTitles = getResources().getStringArray(R.array.function_array);
			
			mPlanetIcon = new int[] { R.drawable.panel_daily_details, R.drawable.panel_daily, R.drawable.panel_ranking, R.drawable.panel_help, R.drawable.panel_setting };
			
			for (int i = 0; i < mPlanetTitles.length; i++)
			{
				GuideMenuModel gModel = new GuideMenuModel();
				gModel.setMenuIcon(mPlanetIcon[i]);
				gModel.setMenuTitle(mPlanetTitles[i]);
				
				if (i == 2)
				{
					gModel.setNewMessageNum(newMessageNum);
				}
				listItem.add(gModel);
			}
			
			// Needed so the adapter redraws from the new listItem and the new badge count.
			listItemAdapter.notifyDataSetChanged();
		}
		
		// The FROM extra is taken off the intent once read, so a later resume keeps the page the
		// user chose. The mCurrend_index checks keep a page that is already shown from being reloaded.
		String comeFrom = getIntent().getStringExtra("FROM");
		getIntent().removeExtra("FROM");
		// 如果从SetIDO进来，设置当前页为第一页
		if ("setIDOSuccess".equals(comeFrom))
		{
			if (mCurrend_index != 0)
			{
				getActionBar().setIcon(R.drawable.today_obnetia_logo);
				getActionBar().setDisplayShowTitleEnabled(false);
				SwitchActivity(0, mContent_layout);
				
				mMenu.clear();
				inflater.inflate(R.menu.today_menu_, mMenu);
				menuIndex = R.menu.today_menu_;
			}
		}
		else if ("toRank".equals(comeFrom))
		{
			// Opens the ranking page in place with a fixed title and the rank menu.
			if (mCurrend_index != 2)
			{
				getActionBar().setDisplayShowTitleEnabled(false);
				getActionBar().setTitle("好友7天排名");
				SwitchActivity(2, mContent_layout);
				
				mMenu.clear();
				inflater.inflate(R.menu.rank_menu_, mMenu);
				menuIndex = R.menu.rank_menu_;
			}
		}
		
		// -1 means the extra is absent. Any other value is removed from the intent and forwarded
		// to the history page's handler as message 21.
		int backposition = getIntent().getIntExtra("backposition", -1);
		getIntent().removeExtra("backposition");
		if (backposition != -1)
		{
			Bundle bl = new Bundle();
			bl.putInt("backposition", backposition);
			
			Handler_Manager.getInstance().sentMessage(21, bl, "his");
			
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Replaces the stored intent so that the onResume after a new intent reads the new FROM
		// and backposition extras.
		setIntent(intent);
	}
	
	@Override
	protected void onDestroy()
	{
		// Nothing else is released here; the push service and the analytics session are left as
		// they are.
		super.onDestroy();
	}

	// 获取状态栏高度
	public static int getStatusBarHeight(Context context)
	{
		int statusBarHeight = 0;
		try
		{
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(x);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		return statusBarHeight;
	}
	
	/**
	 * Set in initVariable. The worker threads read it to pick the re-login message.
	 */
	private Resources mResources;
	
	// Menu的点击监听
	@Override
	public void onClick(View v)
	{
		// Modify posts message 18 to this activity's own handler, which opens the profile editor
		// for a result. Exit forwards code 43 to the handler registered as "person".
		switch (v.getId())
		{
			case R.id.personal_menu_modify:
				mHandler.obtainMessage(18).sendToTarget();
				break;
			
			case R.id.personal_menu_exit:
				Handler_Manager.getInstance().sentMessage(43, null, "person");
				break;
		}
	}
	
	public void wxInvite()
	{
		// Reads the pending invite from preferences. Only type 1 is handled, and an invite
		// carrying the user's own id is ignored.
		int wxFriendType = AppPreferencesUtils.getInt(mContext, "type");
		if (wxFriendType == 1)
		{
			// 获取好友ID
			final String wxFriendId = AppPreferencesUtils.getString(mContext, "uid");
			final String wxFriendName = AppPreferencesUtils.getString(mContext, "userName");
			// 防呆
			if (!wxFriendId.equals(mUserId))
			{
				boolean isFriend = false;
				try
				{
					// If the lookup throws, isFriend stays false and the accept dialog is shown.
					isFriend = mFriendRankingBiz.queryUserIdIsFriend(wxFriendId);
				}
				catch (com.valdatec.app.exception.BusinessException e1)
				{
					e1.printStackTrace();
				}
				
				// 如果还不是好友
				if (!isFriend)
				{
					final String wxFriendAvatar = AppPreferencesUtils.getString(mContext, "avatar");
					
					mWXDialog = new AlertDialog.Builder(mContext).create();
					View mWXInviteDialogView = View.inflate(this, R.layout.dialog_weixin_chat_invite_two_choice, null);
					
					Button mLeftButton = (Button) mWXInviteDialogView.findViewById(R.id.btn_dialog_two_choices_left);
					Button mRightButton = (Button) mWXInviteDialogView.findViewById(R.id.btn_dialog_two_choices_right);
					final ImageView mWXInviteFriendAvatar = (ImageView) mWXInviteDialogView.findViewById(R.id.weixin_invite_friend_avatar);
					final TextView mWXInviteFriendName = (TextView) mWXInviteDialogView.findViewById(R.id.weixin_invite_friend_name);
					TextView mWXInviteFriendDescription = (TextView) mWXInviteDialogView.findViewById(R.id.weixin_invite_friend_description);
					
					mLeftButton.setText("拒绝");
					mRightButton.setText("接受");
					
					// Both buttons, and the single button in the already-friends dialog, remove
					// the same five preference keys, so the invite is not offered again on the
					// next launch.
					mLeftButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							mWXDialog.dismiss();
							AppPreferencesUtils.removeKey(mContext, "weixininviteflag");
							AppPreferencesUtils.removeKey(mContext, "avatar");
							AppPreferencesUtils.removeKey(mContext, "uid");
							AppPreferencesUtils.removeKey(mContext, "type");
							AppPreferencesUtils.removeKey(mContext, "userName");
						}
					});
					
					mRightButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The request runs on a worker thread while the progress dialog is
							// shown. That thread dismisses the dialog when it finishes.
							mWXDialog.dismiss();
							mDealDialog.show();
							new Thread(new WeiXinInviteFriend(wxFriendId)).start();
							AppPreferencesUtils.removeKey(mContext, "weixininviteflag");
							AppPreferencesUtils.removeKey(mContext, "avatar");
							AppPreferencesUtils.removeKey(mContext, "uid");
							AppPreferencesUtils.removeKey(mContext, "type");
							AppPreferencesUtils.removeKey(mContext, "userName");
						}
					});
					
					mWXInviteFriendDescription.setText("互相激励，比拼每日步数");
					mWXInviteFriendName.setText(wxFriendName);
					
					mWXDialog.setCancelable(false);
					mWXDialog.setView(mWXInviteDialogView);
					
					// A cached avatar is shown at once. Otherwise it is downloaded on a worker
					// thread, and the dialog opens only after the image has been set on the UI
					// thread.
					if (mImageBiz.isAvatarCached(wxFriendAvatar))
					{
						friendAvatar = mImageBiz.getAvatarCache(wxFriendAvatar);
						mWXInviteFriendAvatar.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(mContext, friendAvatar));
						mWXDialog.show();
					}
					else
					{
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								// 从服务端拉去头像
								friendAvatar = mImageBiz.getAvatarDS(wxFriendAvatar);
								
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										mWXInviteFriendAvatar.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(mContext, friendAvatar));
										mWXDialog.show();
									}
								});
							}
						}).start();
					}
				}
				else
				{
					// Already friends: a single-button notice that clears the invite keys when
					// tapped.
					mWXDialog = new AlertDialog.Builder(mContext).create();
					
					View mWXDialogView = View.inflate(mContext, R.layout.dialog_single_choice, null);
					
					TextView wxFreindAlertText = (TextView) mWXDialogView.findViewById(R.id.tv_dialog_single_choice);
					Button wxFriendAlertBtn = (Button) mWXDialogView.findViewById(R.id.btn_dialog_single_choice);
					
					wxFreindAlertText.setText("您和" + wxFriendName + "已经是好友");
					
					mWXDialog.setView(mWXDialogView);
					mWXDialog.setCancelable(false);
					mWXDialog.show();
					
					wxFriendAlertBtn.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							mWXDialog.dismiss();
							AppPreferencesUtils.removeKey(mContext, "weixininviteflag");
							AppPreferencesUtils.removeKey(mContext, "avatar");
							AppPreferencesUtils.removeKey(mContext, "uid");
							AppPreferencesUtils.removeKey(mContext, "type");
							AppPreferencesUtils.removeKey(mContext, "userName");
						}
					});
				}
			}
		}
	}
	
	/**
	 * Sends the invite acceptance for one friend id on a worker thread and reports failures to
	 * mHandler.
	 */
	class WeiXinInviteFriend implements Runnable
	{
		
		private String friendUserId;
		
		public WeiXinInviteFriend(String friendUserId)
		{
			super();
			this.friendUserId = friendUserId;
		}
		
		public void run()
		{
			try
			{
				int iBizCode;
				// 服务端繁忙时重试
				do
				{
					// Calls inviteDS again each time it returns 717, with no pause between calls.
					// Code 1701 is only logged.
					iBizCode = mFriendBiz.inviteDS(friendUserId);
				}
				while (iBizCode == 717);
				
				// 申请已失效，返回码：1701
				if (iBizCode == 1701)
				{
					LogUtils.e(mContext, "同意添加用户\"" + friendUserId + "\"为好友，申请不存在", null);
				}
			}
			catch (NetworkException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
				// Codes 1001 to 1004 have no case in IncomingHandler, so they fall through to
				// default. Only 1000 has visible handling.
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
				// 显示提示消息，跳转到登录页面
				String strMsg = null;
				if (e.getType() == 1)
				{
					strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
				}
				else if (e.getType() == 2)
				{
					strMsg = mResources.getString(R.string.recover_token_password_error);
				}
				
				mHandler.obtainMessage(1000, strMsg).sendToTarget();
			}
			finally
			{
				// Runs on every path, success or failure.
				mDealDialog.dismiss();
			}
		}
	}
	
	/**
	 * 获取消息
	 */
	class GetMessageThread extends Thread
	{
		/**
		 * Loads the last-seen times and passes the first three to getMsgDS, asking again each time
		 * it returns 717.
		 */
		public void run()
		{
			super.run();
			try
			{
				String[] lastTimes = mMessageCenterBiz.queryMsgLastTime(mUserId);
				
				// 服务端繁忙时重试
				while (mMessageCenterBiz.getMsgDS(mUserId, lastTimes[0], lastTimes[1], lastTimes[2]) == 717)
				{
				}
			}
			catch (NetworkException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1001).sendToTarget();
			}
			catch (NetworkTimeoutException e)
			{
				// Timeouts, an unresponsive server, and business errors are only logged. Network
				// errors and re-login errors are posted to mHandler.
				LogUtils.e(mContext, e.getMessage(), e);
				// 暂且不通知用户
			}
			catch (ServerNotResponseException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
				// 暂且不通知用户
			}
			catch (BusinessException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
			}
			catch (ReLoginException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
				// 显示提示消息，跳转到登录页面
				String strMsg = null;
				if (e.getType() == 1)
				{
					strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
				}
				else if (e.getType() == 2)
				{
					strMsg = mResources.getString(R.string.recover_token_password_error);
				}
				
				mHandler.obtainMessage(1000, strMsg).sendToTarget();
			}
		}
	}
	
	/**
	 * Static and holding the activity through a WeakReference, so queued messages do not keep a
	 * destroyed activity alive. Messages that arrive after the activity has been collected are
	 * dropped.
	 */
	static class IncomingHandler extends Handler
	{
		private WeakReference<MainActivity> mActivity;
		
		public IncomingHandler(MainActivity activity)
		{
			mActivity = new WeakReference<MainActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = null;
			MainActivity activity = mActivity.get();
			if (activity != null)
			{
				Intent intent = null;
				switch (msg.what)
				{
				
				// Each navigation case starts its target with CLEAR_TOP and plays a slide-in
				// animation.
				case 0:
					
					intent = new Intent(activity, CalorieAnalyseActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				break;
				
				case 1:
					
					intent = new Intent(activity, WeightAnalyseActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				break;
				
				case 2:
					
					// The sender must put UID and MYSTEPS in the data bundle. ISFRIEND is always
					// true.
					Bundle head_Data = msg.getData();
					intent = new Intent(activity, PersonInfoActivity.class);
					intent.putExtra("UID", head_Data.getString("UID"));
					intent.putExtra("MYSTEPS", head_Data.getString("MYSTEPS"));
					intent.putExtra("ISFRIEND", true); // true=好友
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
					
				break;
				
				case 4:
					
					// Forwards the day date, the list position, the Parcelable AllData and the
					// friend UID to the other-day page.
					bundle = msg.getData();
					
					intent = new Intent(activity, OtherDayActivity.class);
					intent.putExtra("currentType", "OTHER");
					intent.putExtra("DayDate", bundle.getString("DayDate"));
					intent.putExtra("position", bundle.getInt("position"));
					intent.putExtra("AllData", (Parcelable) bundle.getParcelable("AllData"));
					intent.putExtra("FRIENDID", bundle.getString("UID"));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				
				case 5:
					
					Bundle setting_data = msg.getData();
					intent = new Intent(activity, SettingPersonalActivity.class);
					intent.putExtra("UNAME", setting_data.getString("UNAME"));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				
				case 6:
					
					intent = new Intent(activity, SetIDOV2MenuActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				
				case 8:
					// 设置标记，同步数据完成
					activity.isDaySyncing = false;
					if (activity.mMenu != null && activity.mCurrend_index == 0)
					{
						if (activity.isToday)
						{
							if (activity.isBanding)
							{
								activity.mMenu.clear();
								activity.inflater.inflate(R.menu.today_syncing_, activity.mMenu);
								activity.menuIndex = R.menu.today_syncing_;
							}
							else
							{
								activity.mMenu.clear();
								activity.inflater.inflate(R.menu.today_menu_, activity.mMenu);
								activity.menuIndex = R.menu.today_menu_;
							}
						}
						else
						{
							activity.mMenu.clear();
							activity.inflater.inflate(R.menu.other_day_menu_, activity.mMenu);
							activity.menuIndex = R.menu.other_day_menu_;
						}
					}
				break;
					
				case 9:
					
					// Another day is now shown on the today page, so the other-day menu replaces
					// the current one.
					activity.isToday = false;
					if (activity.mMenu != null)
					{
						activity.mMenu.clear();
						activity.inflater.inflate(R.menu.other_day_menu_, activity.mMenu);
						activity.menuIndex = R.menu.other_day_menu_;
					}
				break;
				
				case 10:
					
					// Back to the current day. The menu is chosen by isBanding, and a sync still
					// in progress keeps its progress bar.
					activity.isToday = true;
					// 如果MenuItem已被清空，则需要重新加载Menu
					if (activity.mMenu != null)
					{
						activity.mMenu.clear();
						
						if (activity.isBanding)
						{
							activity.inflater.inflate(R.menu.today_syncing_, activity.mMenu);
							activity.menuIndex = R.menu.today_syncing_;
							
							if (activity.isDaySyncing)
							{
								activity.mMenu.findItem(R.id.action_today_sync).setActionView(R.layout.progressbar_);
							}
						}
						else
						{
							activity.inflater.inflate(R.menu.today_menu_, activity.mMenu);
							activity.menuIndex = R.menu.today_menu_;
						}
					}
				break;
				
				case 11:
					// Opens the ranking page inside the existing fragment and rebuilds the rank
					// menu, without going through selectItem.
					activity.getActionBar().setIcon(R.drawable.none);
					activity.getActionBar().setDisplayShowTitleEnabled(true);
					activity.setTitle(activity.mPlanetTitles[FRAGMENT_INDEX_RANKING]);
					activity.SwitchActivity(2, activity.mContent_layout);
					
					activity.mMenu.clear();
					activity.inflater.inflate(R.menu.rank_menu_, activity.mMenu);
					activity.menuIndex = R.menu.rank_menu_;
				break;
				
				case 12:
					
					intent = new Intent(activity, SetIDOActivity.class);
					intent.putExtra("SOURCE", "main");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				
				case 18:
					
					intent = new Intent(activity, SetPersonInfosActivity.class);
					// Opened for a result, passing lastPageId 5.
					intent.putExtra("lastPageId", 5);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivityForResult(intent, 0);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				
				case 19:
					
					// 设置并发标记，同步数据完成
					activity.isRankSyncing = false;
					if (activity.mCurrend_index == 2 && activity.mMenu != null)
					{
						MenuItem it = activity.mMenu.findItem(R.id.action_rank_sync);
						if (it != null)
						{
							activity.mMenu.findItem(R.id.action_rank_sync).setActionView(null);
						}
						
					}
				break;
				
				case 20:
					
					intent = new Intent(activity, AboutActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				
				case 22:
					
					intent = new Intent(activity, SetIDOActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				
				case 23:
					
					// The new binding state comes from the ISBANDING key in the message data. The
					// today menus are rebuilt on the same rule used by message 10.
					activity.isBanding = msg.getData().getBoolean("ISBANDING");
					if (activity.mMenu != null)
					{
						activity.mMenu.clear();
						
						if (activity.isBanding)
						{
							activity.inflater.inflate(R.menu.today_syncing_, activity.mMenu);
							activity.menuIndex = R.menu.today_syncing_;
							
							if (activity.isDaySyncing)
							{
								activity.mMenu.findItem(R.id.action_today_sync).setActionView(R.layout.progressbar_);
							}
						}
						else
						{
							activity.inflater.inflate(R.menu.today_menu_, activity.mMenu);
							activity.menuIndex = R.menu.today_menu_;
						}
					}
				break;
				
				case 25:
					
					Bundle mSportCalorieFragmentData = msg.getData();
					
					intent = new Intent(activity, CalorieAnalyseActivity.class);
					// The sender's DayDate key is passed on as DAYDATE, together with the UserId
					// and the fixed TYPE "DAY".
					intent.putExtra("UserId", mSportCalorieFragmentData.getString("UserId"));
					intent.putExtra("DAYDATE", mSportCalorieFragmentData.getString("DayDate"));
					intent.putExtra("TYPE", "DAY");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				
				case 26:
					
					intent = new Intent(activity, V3AlarmActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				
				case 28:
					
					Bundle mSleepItemData = msg.getData();
					intent = new Intent(activity, SleepAnalyseActivity.class);
					intent.putExtra("DAYDATE", mSleepItemData.getString("DayDate"));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				
				case 29:
					
					intent = new Intent(activity, AddFamilyMemberActivity.class);
					intent.putExtra("lastPageId", 8);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				
				case 30:
					
					Intent head_Intent = new Intent(activity, AddFriendsActivity.class);
					head_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(head_Intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				
				case 31:
					
					Intent bandIDO_intent = new Intent(activity, SetIDOActivity.class);
					bandIDO_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					bandIDO_intent.putExtra("SOURCE", "personal");
					activity.startActivity(bandIDO_intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				
				case 33:
					
					Bundle setting_Intent_data = msg.getData();
					Intent setting_Intent = new Intent(activity, NewFriendsActivity.class);
					setting_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					setting_Intent.putExtra("MYSTEPS", setting_Intent_data.getString("MYSTEPS"));
					activity.startActivity(setting_Intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				case 40:
					
					Intent ido_Intent = new Intent(activity, NEWBlueToothAdapterNoticeActivity.class);
					ido_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(ido_Intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				
				case 41:
					
					Intent p_to_h_intent = new Intent(activity, SetPersonInfosActivity.class);
					p_to_h_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivityForResult(p_to_h_intent, 0);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				
				case 42:
					
					// Opens a web page through an implicit VIEW intent, with no CLEAR_TOP flag.
					Intent intent_buy = new Intent();
					intent_buy.setAction("android.intent.action.VIEW");
					Uri url = Uri.parse("http://store.example/buy.do");
					intent_buy.setData(url);
					activity.startActivity(intent_buy);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				
				case 44:
					
					intent = new Intent(activity, SetDayGoalActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				
				case 45:
					
					Bundle mWeekData = msg.getData();
					
					intent = new Intent(activity, WeekReportActivity.class);
					intent.putExtra("week_report_url", mWeekData.getString("week_report_url"));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				break;
				case 1000:
					// 重置登录标记
					intent = new Intent(activity, EntryActivity.class);
					intent.putExtra("isClearLoginCache", true);
					activity.startActivity(intent);
					ToastUtils.showShort(activity, msg.obj.toString());
				break;
				default:
				break;
			}
		}
	}
	}
	
	/**
	 * Drawer adapter with one extra row at position 4 for the user header. With five titles it has
	 * six rows: 0 to 3 and 5 come from listItem, and 4 is the header. A new row view is inflated
	 * on every call.
	 */
	private class MainAdapter extends BaseAdapter
	{
		
		private LayoutInflater inflater;
		private Context mContext;
		
		public MainAdapter(Context context)
		{
			this.mContext = context;
			inflater = LayoutInflater.from(mContext);
		}
		
		@Override
		public int getCount()
		{
			
			// The +1 accounts for the header row, which has no model in listItem.
			return listItem.size() + 1;
		}
		
		@Override
		public Object getItem(int position)
		{
			// Rows are not backed by item objects. The click listener uses only the position.
			return null;
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			
			if (position == 4)
			{
				view = inflater.inflate(R.layout.app_menu_head_item_, null);
				RelativeLayout headarea = (RelativeLayout) view.findViewById(R.id.item_head_area);
				// Sets the header to fill the space below five 60dp rows plus 3dp. If dip2px gives
				// 180 and 9, then 1677 - 900 + 9 = 786 pixels.
				headarea.getLayoutParams().height = mainLayoutHeight - ImageUtils.dip2px(mContext, 60) * 5 + ImageUtils.dip2px(mContext, 3);
				
				final ImageView mAvtar = (ImageView) headarea.findViewById(R.id.show_user_head_icon);
				TextView mName = (TextView) headarea.findViewById(R.id.show_user_name);
				
				// 设置日均步数
				mAvarageStepTextView = (TextView) headarea.findViewById(R.id.show_user_average_step);
				
				// 获取用户信息
				final UserBaseInfoModel userBaseInfoModel = mUserBaseInfoBiz.queryDB(mUserId);
				
				// The user name is trimmed by subWithDots at a length of 16.
				mName.setText(StringUtils.subWithDots(userBaseInfoModel.getUserName(), 16));
				
				
				mUserSportDataModel = mUserSportDataStatisticsBiz.queryDB(mUserId);
				// Shows 0 as the daily average when no statistics row exists for the user.
				if (mUserSportDataModel != null)
				{
					mAvarageStepTextView.setText("日均 " + mUserSportDataModel.getAvgDaySteps() + " 步");
				}
				else
				{
					mAvarageStepTextView.setText("日均 " + "0" + " 步");
				}
				
				final String strAvatar = userBaseInfoModel.getAvatar();
				// 显示缓存头像
				if (mImageBiz.isAvatarCached(strAvatar))
				{
					Bitmap bmpAvatar = mImageBiz.getAvatarCache(strAvatar);
					mAvtar.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(mContext, bmpAvatar));
				}
				else
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// 从服务端拉去头像
							final Bitmap bmpAvatar = mImageBiz.getAvatarDS(strAvatar);
							
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									mAvtar.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(mContext, bmpAvatar));
								}
							});
						}
						
					}).start();
				}
				
			}
			else
			{
				view = inflater.inflate(R.layout.app_menu_item_, null);
				TextView newMessage = (TextView) view.findViewById(R.id.app_menu_msg);
				TextView app_menu_title = (TextView) view.findViewById(R.id.app_menu_title);
				TextView app_menu_currentdate = (TextView) view.findViewById(R.id.app_menu_currentdate);
				TextView top_line = (TextView) view.findViewById(R.id.top_line);
				RelativeLayout app_menu_icon = (RelativeLayout) view.findViewById(R.id.app_menu_icon);
				RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.temp_layout);
				GuideMenuModel guideMenuModel;
				// 第4项为头像区域，之后的菜单项下标需减一
				if (position <= indexFlag)
				{
					guideMenuModel = listItem.get(position);
				}
				else
				{
					guideMenuModel = listItem.get(position - 1);
				}
				
				// Only the ranking row shows the friend-request count, and only when that count is
				// nonzero.
				if (position == 2)
				{
					if (guideMenuModel.getNewMessageNum() != 0)
					{
						newMessage.setVisibility(View.VISIBLE);
						newMessage.setText(guideMenuModel.getNewMessageNum() + "");
					}
					else
					{
						newMessage.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					newMessage.setVisibility(View.INVISIBLE);
				}
				// The first row shows a top divider and the current day in the user's time zone.
				if (position == 0)
				{
					top_line.setVisibility(View.VISIBLE);
				}
				else
				{
					top_line.setVisibility(View.INVISIBLE);
				}
				app_menu_title.setText(guideMenuModel.getMenuTitle());
				app_menu_icon.setBackgroundResource(guideMenuModel.getMenuIcon());
				if (position == 0)
				{
					app_menu_currentdate.setVisibility(View.VISIBLE);
					app_menu_currentdate.setText(TimeUtils.getCurUserZoneDay());
				}
				// 帮助中心
				if (position == 3)
				{
					// 隐藏当前消息个数提示
					newMessage.setVisibility(View.GONE);
					
					List<MessageCommonModel> unReadMessage = null;
					try
					{
						unReadMessage = mMessageCenterBiz.queryLocalUnReadMsg(mUserId);
					}
					catch (BusinessException e)
					{
						e.printStackTrace();
					}
					
					// 有未读消息
					if (unReadMessage != null && unReadMessage.size() > 0)
					{
						guideMenuModel.setNewMessageNum(unReadMessage.size());
						newMessage.setText(unReadMessage.size() + "");
						newMessage.setVisibility(View.VISIBLE);
					}
					else
					{
						newMessage.setVisibility(View.GONE);
					}
				}
				
				// The settings row runs a version check against the database on every bind. The
				// badge appears only when a newer version exists and isShow is true.
				if (position == 5)
				{
					if (checkAppUpdate() && isShow)
					{
						guideMenuModel.setNewMessageNum(1);
						newMessage.setVisibility(View.VISIBLE);
					}
					else
					{
						newMessage.setVisibility(View.GONE);
					}
				}
			}
			return view;
			
		}
	}
	
	/**
	 * Reads the stored version record for the user and compares it with the installed version
	 * name. A positive result means the stored version is newer. A null record or a
	 * BusinessException returns false. The record is also kept in mAppVersionModel, which the
	 * update dialog in onCreate reads.
	 */
	public boolean checkAppUpdate()
	{
		boolean bFlag = false;
		try
		{
			mAppVersionModel = mAppVersionBiz.queryDB(mUserId);
			
			if (mAppVersionModel != null)
			{
				// 获取当前app版本号
				String appVersionName = DownLoadUtils.getAppVersionName(mContext);
				int compare = SettingActivity.compareVersions(mAppVersionModel.getVersion(), appVersionName);
				
				if (compare > 0)
				{
					// 有新版本
					bFlag = true;
				}
			}
		}
		catch (BusinessException e)
		{
			e.printStackTrace();
		}
		return bFlag;
	}
	
}

/*
 * Shows the signed-in user's friend step ranking as an animated list, with a badge for the user's
 * own rank and a banner counting unread new-friend items. Each time the screen resumes, a worker
 * thread checks for friend requests and then updates the banner on the UI thread. initData then
 * either fetches the ranking from the network or reads only the local database. The network path
 * always ends in quaryLocal, so the list is only ever filled from local storage. Worker-thread
 * failures become numbered messages to RankHandler, which shows toasts or opens EntryActivity,
 * while navigation and share requests go to the "main" handler through Handler_Manager.
 */
package com.valdatec.app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdatec.app.R;
import com.valdatec.app.biz.FriendBiz;
import com.valdatec.app.biz.FriendRankingBiz;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.biz.PersonalInfoBiz;
import com.valdatec.app.biz.ShareBiz;
import com.valdatec.app.biz.UpdateTimeBiz;
import com.valdatec.app.biz.UserSportDataStatisticsBiz;
import com.valdatec.app.biz.support.ShareInfo;
import com.valdatec.app.db.model.FriendRankingModel;
import com.valdatec.app.db.model.PersonalInfoModel;
import com.valdatec.app.db.model.UpdateTimeModel;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.db.model.UserSportDataStatisticsModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.AsynImageLoader;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.support.Handler_Manager;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.NumUtils;
import com.valdatec.app.util.ShareUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class FriendsRankActivity extends BaseActivity implements View.OnClickListener
{
	private static final String TAG = "FriendsRankActivity";
	private ListView mRank_List;
	private Context mContext;
	private RankAdapter mRankAdapter;// 排行adapter
	private RankHandler mRankHandler;
	private ProgressDialog mDealDialog;// 处理等待提示框
	private ImageBiz mImageBiz;
	private ShareBiz mShareBiz;
	private FriendBiz mFriendBiz;
	private FriendRankingBiz mFriendRankingBiz;
	private PersonalInfoBiz mPersonalInfoBiz;
	private UserSportDataStatisticsBiz mUserSportDataStatisticsBiz;
	private UpdateTimeBiz mUpdateTimeBiz; // 数据更新时间表
	private Resources mResources;
	private String mUserId;
	private boolean mIsShowTodayAdd;// 是否显示“今日增加”
	private boolean mIsFirstLoad;// 标志是否第一次加载
	/**
	 * Replaced as a whole by quaryLocal rather than merged; RankAdapter reads this field directly
	 * for its count and rows, so it starts empty and shows whatever the last local query returned.
	 */
	private List<FriendRankingModel> mListFriendRankingModels; // 排行榜数据
	/**
	 * Keyed by user id and null until the first quaryLocal; getView is only called once the
	 * ranking list has rows, which is after this map has been set.
	 */
	private Map<String, UserBaseInfoModel> mMapUserBaseInfoModels;// 用户基本信息
	/**
	 * Filled from the local database both in initView, before any sync, and after each local
	 * query; it is shown in Rank_myRank.
	 */
	private int mRanking;// 自己的排名
	private Typeface mTypeface;// 设置字体
	private RelativeLayout personinfo_loading;// 加载view
	private RelativeLayout New_Friends_Notice;// 是否有好友的view
	private RelativeLayout Rank_myRank_layout;// 自己排名
	private TextView Rank_myRank;// 自己排名数字
	private TextView New_Friends_Counts;// 新的好友动态数
	private RelativeLayout no_Net_Notice;// 没有网络提示
	private PersonalInfoModel personalInfoModel;
	private UserSportDataStatisticsModel mUserSportStatisticsDataModel;
	private UpdateTimeModel mUpdateTimeModel; // 数据更新时间量
	/**
	 * Only set when getView draws the current user's row, so it stays 0 until that row has been
	 * rendered; it is sent as the MYSTEPS string in the bundles passed to the main handler.
	 */
	private int mySteps;// 自己的步数

	/** 分享到微信分享 */
	private AlertDialog mShareDialog;
	/**
	 * The share menu layout is inflated once in initView and reused as the body of mShareDialog.
	 */
	private View mMenuShareView;
	private View mShareToWxSessionView;
	private View mShareToWxTimelineView;
	private View mShare_to_camera_timeline;
	private static boolean sIsShowNetNotice = false;// 新的好友动态提示

	/**
	 * Order matters: initVariable creates the handler and the biz objects that initView uses
	 * straight away, for example mFriendRankingBiz for the self-ranking query.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends);
		initVariable();
		initView();
	}

	/**
	 * The banner is hidden on every return to the screen, so it reappears only if the background
	 * check in initData finds unread items.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		New_Friends_Notice.setVisibility(View.GONE);
		initData();
	}

	private void initVariable()
	{
		mIsShowTodayAdd = false;
		mIsFirstLoad = true;
		mContext = this;
		mResources = getResources();
		// Created before the biz objects so the ReLoginException catch block below can already
		// post to it. Registering it with Handler_Manager lets other screens message this
		// activity.
		mRankHandler = new RankHandler(FriendsRankActivity.this);
		ExitActivity.getInstance().addActivity(this, "FriendsRankActivity");
		// 将本Activity Handler保存到Handler_Manager
		Handler_Manager.getInstance().setHandler_Rank(mRankHandler);

		// This id is used to read the update-time record and, in the adapter, to pick out the
		// current user's row.
		mUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
		mListFriendRankingModels = new ArrayList<FriendRankingModel>();

		String fontPath = "fonts/Roboto-Light.ttf";// 设置字体
		mTypeface = Typeface.createFromAsset(getAssets(), fontPath);

		try
		{
			mImageBiz = new ImageBiz(mContext);
			mShareBiz = new ShareBiz(mContext);
			mFriendBiz = new FriendBiz(mContext);
			mFriendRankingBiz = new FriendRankingBiz(mContext);
			mPersonalInfoBiz = new PersonalInfoBiz(mContext);
			mUserSportDataStatisticsBiz = new UserSportDataStatisticsBiz(mContext);
			mUpdateTimeBiz = new UpdateTimeBiz(mContext); // 数据更新时间表

			// Can be null; initData then falls back to the time stored in preferences.
			mUpdateTimeModel = mUpdateTimeBiz.queryDB(mUserId);

		}
		catch (ReLoginException e)
		{
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			// Only types 1 and 2 map to a text; for any other type strMsg stays null.
			if (e.getType() == 1)
			{
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			}
			else if (e.getType() == 2)
			{
				strMsg = mResources.getString(R.string.recover_token_password_error);
			}
			// Code 1000 makes RankHandler open EntryActivity with the login cache cleared and
			// toast this text.
			mRankHandler.obtainMessage(1000, strMsg).sendToTarget();
		}
	}

	/** 初始化方法，界面初始化 */
	private void initData()
	{
		// 检查好友请求数据
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on a worker thread and repeats queryRecentDS as long as it returns 717,
				// stopping on any other value. Each exception type maps to a handler code, but
				// NetworkException is only logged here.
				try
				{
					while (mFriendBiz.queryRecentDS() == 717);
				}
				catch (NetworkException e)
				{
					LogUtils.e(mContext, e.getMessage(), e);
				}
				catch (NetworkTimeoutException e)
				{
					mRankHandler.obtainMessage(1002).sendToTarget(); // 网络超时
					LogUtils.e(mContext, e.getMessage(), e);
				}
				catch (ServerNotResponseException e)
				{
					mRankHandler.obtainMessage(1003).sendToTarget(); // 服务器未响应
					LogUtils.e(mContext, e.getMessage(), e);
				}
				catch (BusinessException e)
				{
					mRankHandler.obtainMessage(1004).sendToTarget(); // 服务器错误
					LogUtils.e(mContext, e.getMessage(), e);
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
					mRankHandler.obtainMessage(1000, strMsg).sendToTarget();
				}
				finally
				{
					// The finally block runs whether the request succeeded or failed, so the
					// banner always reflects the local unread count. The view work is posted with
					// runOnUiThread because this code runs on the worker thread.
					FriendsRankActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							int iNewMessageNum = mFriendBiz.queryLocalNoReadNumDB();
							if (iNewMessageNum != 0)
							{
								// For example, an unread count of 3 shows "3个新的好友"; a count of 0
								// hides the banner instead.
								New_Friends_Counts.setText(iNewMessageNum + "个新的好友");
								New_Friends_Notice.setVisibility(View.VISIBLE);
							}
							else
							{
								New_Friends_Notice.setVisibility(View.GONE);
							}
						}
					});
				}
			}
		}).start();

		// When this preference is true, the network fetch runs regardless of connectivity or of
		// the time since the last sync.
		boolean bForceSync = AppPreferencesUtils.getBoolean(mContext, "firend_ranking_force_sync");
		String strLastUpdateTime = null;
		long lLastUpdateTime = 0;

		// The last sync time comes from the update-time record's seven-ranking field. The
		// preference string is used when that record is missing or has no value.
		if (mUpdateTimeModel == null)
		{
			strLastUpdateTime = AppPreferencesUtils.getString(this, "friend_ranking_last_request_time");
		}
		else
		{
			strLastUpdateTime = mUpdateTimeModel.getSevenRankingCurUTCTime();
			if (strLastUpdateTime == null)
			{
				strLastUpdateTime = AppPreferencesUtils.getString(this, "friend_ranking_last_request_time");
			}
		}

		if (strLastUpdateTime != null)
		{
			try
			{
				// If parsing fails, lLastUpdateTime stays 0 but strLastUpdateTime is still
				// non-null, so in the check below only calMinutes decides whether to refetch.
				lLastUpdateTime = TimeUtils.remainMillis(TimeUtils.getUserZoneMillis(strLastUpdateTime,
						"yyyy-MM-dd HH:mm:ss"));
			}
			catch (ParseException e)
			{
				LogUtils.e(mContext, "时间转换异常", e);
			}
		}

		// The result is stored in mIsShowTodayAdd, and it does not affect the sync decision that
		// follows.
		mIsShowTodayAdd = isShowTodayAdd(lLastUpdateTime);
		if (bForceSync)
		{
			quaryNet();
		}
		else
		{
			if (HttpUtils.isNetworkAvailable(mContext))
			{
				// A calMinutes result of 29 reads local data, while 30 or more refetches. A null
				// or empty stored time also refetches, provided the network is available.
				if ((StringUtils.isNull(strLastUpdateTime))
						|| (TimeUtils.calMinutes(lLastUpdateTime, TimeUtils.getCurUtcMillis()) >= 30))
				{// 未同步过或距上次同步已满30分钟，执行同步操作
					quaryNet();
				}
				else
				{
					quaryLocal();
				}
			}
			else
			{// 无网络，从本地读取
				quaryLocal();
			}
		}
	}

	/** 查询本地好友排行榜 */
	private void quaryLocal()
	{
		// Posted with a 300 ms delay on RankHandler, which was created on the main thread. So the
		// database queries and view updates below all run on the main thread.
		mRankHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mListFriendRankingModels = mFriendRankingBiz.queryDB(1, 1000);
				// The user info is looked up only for the rows just loaded; getView uses it to
				// show names and avatars.
				mMapUserBaseInfoModels = mFriendRankingBiz.queryUserInfoDB(mListFriendRankingModels);
				mRanking = mFriendRankingBiz.querySelfRankingDB();
				// If ReLoginException is thrown, the fields keep their previous values and the
				// method goes on to update the views.
				try
				{
					personalInfoModel = mPersonalInfoBiz.queryDB();
					mUserSportStatisticsDataModel = mUserSportDataStatisticsBiz.queryDB(mUserId);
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
					mRankHandler.obtainMessage(1000, strMsg).sendToTarget();
				}
				// 隐藏加载view
				personinfo_loading.setVisibility(View.GONE);
				// 显示个人排行
				Rank_myRank.setText(String.valueOf(mRanking));
				// Must follow the reassignment of mListFriendRankingModels, because getCount and
				// getView read that field when the list redraws.
				mRankAdapter.notifyDataSetChanged();
				// The first load after onCreate does not notify the main screen; each later load
				// sends code 19 to it.
				if (!mIsFirstLoad)
				{
					// 非首次加载时通知主界面
					Handler_Manager.getInstance().sentMessage(19, null, "main");
				}
				mIsFirstLoad = false;

				// Without personal info, none of the analytics events below are sent, although the
				// list has already been refreshed.
				if (personalInfoModel == null)
				{
					return;
				}

				// 统计事件
				if (personalInfoModel.getSex() == 0)
				{
					setTagEvent("android-Click rank list", "Gender", "female");
				}
				else if (personalInfoModel.getSex() == 1)
				{
					setTagEvent("android-Click rank list", "Gender", "male");
				}
				else
				{
					setTagEvent("android-Click rank list", "Gender", "unknown");
				}

				// 取得现在的年份
				Calendar c = Calendar.getInstance();
				// The age bucket is the current year minus getBirthday. A difference of 25 gives
				// "20 ~ 29" and 49 gives "40 ~ 49". A difference of 50 or more gives "50 older",
				// and anything under 20, including negative values, gives "younger than 20".
				int nowyear = c.get(Calendar.YEAR);
				if (nowyear - personalInfoModel.getBirthday() < 20)
				{
					setTagEvent("android-Click rank list", "Age", "younger than 20");
				}
				else if (nowyear - personalInfoModel.getBirthday() < 30
						&& nowyear - personalInfoModel.getBirthday() >= 20)
				{
					setTagEvent("android-Click rank list", "Age", "20 ~ 29");
				}
				else if (nowyear - personalInfoModel.getBirthday() < 40
						&& nowyear - personalInfoModel.getBirthday() >= 30)
				{
					setTagEvent("android-Click rank list", "Age", "30 ~ 39");
				}
				else if (nowyear - personalInfoModel.getBirthday() < 50
						&& nowyear - personalInfoModel.getBirthday() >= 40)
				{
					setTagEvent("android-Click rank list", "Age", "40 ~ 49");
				}
				else
				{
					setTagEvent("android-Click rank list", "Age", "50 older");
				}

				// The city is the area from the sport statistics record; when that record is
				// missing, "unknown" is sent.
				if (mUserSportStatisticsDataModel != null)
				{
					setTagEvent("android-Click rank list", "Cities", mUserSportStatisticsDataModel.getArea());
				}
				else
				{
					setTagEvent("android-Click rank list", "Cities", "unknown");
				}
			}
		}, 300);
	}

	/** 从网络获取好友排行数据 */
	private void quaryNet()
	{
		// Fetches on a worker thread, repeating while queryDS returns 717. The finally block
		// always schedules quaryLocal on the UI thread, so even a failed fetch still shows the
		// locally stored ranking.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					while (mFriendRankingBiz.queryDS(1, 1000) == 717);
				}
				catch (NetworkException e)
				{
					mRankHandler.obtainMessage(1001).sendToTarget(); // 网络未连接
					LogUtils.e(mContext, e.getMessage(), e);
				}
				catch (NetworkTimeoutException e)
				{
					mRankHandler.obtainMessage(1002).sendToTarget(); // 网络超时
					LogUtils.e(mContext, e.getMessage(), e);
				}
				catch (ServerNotResponseException e)
				{
					mRankHandler.obtainMessage(1003).sendToTarget(); // 服务器未响应
					LogUtils.e(mContext, e.getMessage(), e);
				}
				catch (BusinessException e)
				{
					mRankHandler.obtainMessage(1004).sendToTarget(); // 服务器错误
					LogUtils.e(mContext, e.getMessage(), e);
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
					mRankHandler.obtainMessage(1000, strMsg).sendToTarget();
				}
				finally
				{
					// quaryLocal adds its own 300 ms delay through RankHandler on top of this
					// post.
					FriendsRankActivity.this.runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							quaryLocal();
						}
					});
				}
			}
		}).start();
	}

	private void initView()
	{
		// 设置获取数据等待
		mDealDialog = new ProgressDialog(mContext);
		// This dialog is shown while a share request runs and dismissed in each share thread's
		// finally block.
		mDealDialog.setTitle(mResources.getString(R.string.please_wait));
		mDealDialog.setMessage(mResources.getString(R.string.get_share_info_now));

		// Read before any sync so the badge shows the last stored rank as soon as the screen
		// opens.
		mRanking = mFriendRankingBiz.querySelfRankingDB();

		mRank_List = (ListView) findViewById(R.id.Rank_List);
		personinfo_loading = (RelativeLayout) findViewById(R.id.personinfo_loading);
		New_Friends_Notice = (RelativeLayout) findViewById(R.id.New_Friends_Notice);
		Rank_myRank_layout = (RelativeLayout) findViewById(R.id.Rank_myRank_layout);
		Rank_myRank = (TextView) findViewById(R.id.Rank_myRank);
		no_Net_Notice = (RelativeLayout) findViewById(R.id.No_Net_Notice);
		New_Friends_Counts = (TextView) findViewById(R.id.New_Friends_Counts);

		try
		{
			// The constructor declares ReLoginException. If it is thrown, mRankAdapter stays null
			// and code 1000 is sent to the handler.
			mRankAdapter = new RankAdapter(this, mRank_List);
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
			mRankHandler.obtainMessage(1000, strMsg).sendToTarget();
		}
		mRank_List.setAdapter(mRankAdapter);
		// Rows animate in when the list is first laid out.
		mRank_List.setLayoutAnimation(getListAnim());// 添加进入列表动画
		mRank_List.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Bundle bl = new Bundle();
				// The clicked position indexes mListFriendRankingModels directly. The bundle
				// carries the friend's id, the current user's steps and whether the row is the
				// user's own. It is sent to the main handler as code 2.
				bl.putString("UID", ((FriendRankingModel) mListFriendRankingModels.get(position)).getUserId());
				bl.putString("MYSTEPS", mySteps + "");
				if(((FriendRankingModel) mListFriendRankingModels.get(position)).getUserId().equals(mUserId)) {
					bl.putBoolean("ISSELF", true);}
				else
				{
					bl.putBoolean("ISSELF", false);
				}
				Handler_Manager.getInstance().sentMessage(2, bl, "main");
			}
		});
		// The dialog is built once and only shown or dismissed afterwards. The camera-timeline
		// option in the menu is hidden below.
		mShareDialog = new AlertDialog.Builder(this).create();
		mMenuShareView = View.inflate(this, R.layout.share_menu, null);
		mShareToWxSessionView = mMenuShareView.findViewById(R.id.share_to_wx_session);
		mShareToWxTimelineView = mMenuShareView.findViewById(R.id.share_to_wx_timeline);
		mShare_to_camera_timeline = mMenuShareView.findViewById(R.id.share_to_camera_timeline);
		mShareDialog.setTitle(mResources.getString(R.string.share_to));
		mShareDialog.setView(mMenuShareView);

		// These views share this activity as their listener, and onClick dispatches on their view
		// ids.
		mShareToWxSessionView.setOnClickListener(this);
		mShareToWxTimelineView.setOnClickListener(this);
		mShare_to_camera_timeline.setVisibility(View.GONE);
		New_Friends_Notice.setOnClickListener(this);
		Rank_myRank_layout.setOnClickListener(this);
		Rank_myRank.setText(String.valueOf(mRanking));
	}

	private LayoutAnimationController getListAnim()
	{
		// Each row fades in over 300 ms. After a 500 ms start offset, it also slides in from one
		// full row width to the right over 500 ms. The 0.2 delay staggers each row's start by a
		// fraction of the animation's duration.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(300);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		animation.setStartOffset(500);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.2f);
		return controller;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.Rank_myRank_layout:
				// Scrolls to the list index that the database reports for the user's own row,
				// which can differ from the rank number shown in the badge.
				mRank_List.smoothScrollToPositionFromTop(mFriendRankingBiz.querySelfRankingIndexDB(), 0);
				break;
			case R.id.New_Friends_Notice:
				Bundle bl = new Bundle();
				bl.putString("MYSTEPS", mySteps + "");
				// Code 33 asks the main screen to open the new-friends view and passes the user's
				// steps, the same as RankHandler's case 32.
				Handler_Manager.getInstance().sentMessage(33, bl, "main");
				break;
			case R.id.share_to_wx_session:
				// 统计事件
				setTagEvent("android-Share to", "Share to", "Wechat");
				setTagEvent("android-Way to share", "Inforgraphic", "Ranking");

				// Returning here, before the dismiss call, leaves the share menu open.
				if (!ShareUtils.isWXAppInstalled(mContext))
				{
					ToastUtils.showShort(mContext, "您需要先安装微信才能分享给好友");
					return;
				}
				mShareDialog.dismiss();
				mDealDialog.show();
				if (HttpUtils.isNetworkAvailable(mContext))
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								// The share info comes from the server on this worker thread. A
								// null result shares nothing, but the progress dialog is still
								// dismissed in the finally block.
								ShareInfo shareInfo = mShareBiz.shareRankingDS();
								if (shareInfo != null)
								{
									ShareUtils.shareToWeiXinSession(mContext, shareInfo);
								}
							}
							catch (NetworkException e)
							{
								mRankHandler.obtainMessage(1001).sendToTarget(); // 网络未连接
								LogUtils.e(mContext, e.getMessage(), e);
							}
							catch (NetworkTimeoutException e)
							{
								mRankHandler.obtainMessage(1002).sendToTarget(); // 网络超时
								LogUtils.e(mContext, e.getMessage(), e);
							}
							catch (ServerNotResponseException e)
							{
								mRankHandler.obtainMessage(1003).sendToTarget(); // 服务器未响应
								LogUtils.e(mContext, e.getMessage(), e);
							}
							catch (BusinessException e)
							{
								mRankHandler.obtainMessage(1004).sendToTarget(); // 服务器错误
								LogUtils.e(mContext, e.getMessage(), e);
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
								mRankHandler.obtainMessage(1000, strMsg).sendToTarget();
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
					Toast.makeText(mContext, "好像没有网络...", Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.share_to_wx_timeline:
				// 统计事件
				setTagEvent("android-Share to", "Share to", "wechat friends");
				setTagEvent("android-Way to share", "Inforgraphic", "Ranking");
				if (!ShareUtils.isWXAppInstalled(mContext))
				{
					ToastUtils.showShort(mContext, "您需要先安装微信才能分享给好友");
					return;
				}
				// Timeline sharing also requires the installed app to support the timeline, so it
				// has one more check than session sharing.
				if (!ShareUtils.isWXAppSupportTimeline(mContext))
				{
					ToastUtils.showShort(mContext, "您当前的微信版本暂不支持朋友圈分享功能");
					return;
				}
				mDealDialog.show();
				mShareDialog.dismiss();
				if (HttpUtils.isNetworkAvailable(mContext))
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								ShareInfo shareInfo = mShareBiz.shareRankingDS();
								if (shareInfo != null)
								{
									// Unlike session sharing, the timeline path downloads the
									// image at the returned URL and attaches it as a bitmap before
									// sharing.
									Bitmap bmpImage = mImageBiz.get(shareInfo.getImageUrl());
									shareInfo.setImage(bmpImage);
									ShareUtils.shareToWeiXinTimeline(mContext, shareInfo);
								}
							}
							catch (NetworkException e)
							{
								mRankHandler.obtainMessage(1001).sendToTarget(); // 网络未连接
								LogUtils.e(mContext, e.getMessage(), e);
							}
							catch (NetworkTimeoutException e)
							{
								mRankHandler.obtainMessage(1002).sendToTarget(); // 网络超时
								LogUtils.e(mContext, e.getMessage(), e);
							}
							catch (ServerNotResponseException e)
							{
								mRankHandler.obtainMessage(1003).sendToTarget(); // 服务器未响应
								LogUtils.e(mContext, e.getMessage(), e);
							}
							catch (BusinessException e)
							{
								mRankHandler.obtainMessage(1004).sendToTarget(); // 服务器错误
								LogUtils.e(mContext, e.getMessage(), e);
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
								mRankHandler.obtainMessage(1000, strMsg).sendToTarget();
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
					Toast.makeText(mContext, "好像没有网络...", Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	/** 是否显示“今日增加” */
	private boolean isShowTodayAdd(long lLastUpdateTime)
	{
		// Both values pass through TimeUtils.remainMillis, and the method returns true only when
		// the two results are exactly equal. A lLastUpdateTime of 0, left when there is no stored
		// time or parsing fails, is compared like any other value.
		long lCurTime = TimeUtils.remainMillis(System.currentTimeMillis());
		if (lLastUpdateTime == lCurTime)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/** 排行界面消息处理 */
	static class RankHandler extends Handler
	{
		/**
		 * A weak reference lets the activity be collected while messages are still queued.
		 * Messages that arrive after that are ignored by the null check below.
		 */
		private WeakReference<FriendsRankActivity> mActivity;

		public RankHandler(FriendsRankActivity activity)
		{
			mActivity = new WeakReference<FriendsRankActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			final FriendsRankActivity activity = mActivity.get();
			if (activity != null)
			{
				switch (msg.what)
				{
					// Code 7 is only forwarded to the main screen as code 30.
					case 7:
					{
						Handler_Manager.getInstance().sentMessage(30, null, "main");
						break;
					}
					case 32:
					{
						Bundle bl = new Bundle();
						bl.putString("MYSTEPS", activity.mySteps + "");
						Handler_Manager.getInstance().sentMessage(33, bl, "main");
						break;
					}
					// Cases 37 and 38 repeat the session and timeline share flows from onClick for
					// requests sent from other screens. Unlike onClick, they check the network
					// before the analytics events and the app checks.
					case 37:
					{
						if (!HttpUtils.isNetworkAvailable(activity))
						{
							ToastUtils.showShortOnUiThread(activity, "请连接网络……");
							return;
						}
						else
						{
							// 统计事件
							activity.setTagEvent("android-Share to", "Share to", "Wechat");
							activity.setTagEvent("android-Way to share", "Inforgraphic", "Ranking");
						}

						if (!ShareUtils.isWXAppInstalled(activity))
						{
							ToastUtils.showShort(activity, "您需要先安装微信才能分享给好友");
							return;
						}
						activity.mShareDialog.dismiss();
						activity.mDealDialog.show();
						if (HttpUtils.isNetworkAvailable(activity))
						{
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										ShareInfo shareInfo = activity.mShareBiz.shareRankingDS();
										if (shareInfo != null)
										{
											ShareUtils.shareToWeiXinSession(activity, shareInfo);
										}
									}
									catch (NetworkException e)
									{
										activity.mRankHandler.obtainMessage(1001)
												.sendToTarget(); // 网络未连接
										LogUtils.e(activity, e.getMessage(), e);
									}
									catch (NetworkTimeoutException e)
									{
										activity.mRankHandler.obtainMessage(1002).sendToTarget(); // 网络超时
										LogUtils.e(activity, e.getMessage(), e);
									}
									catch (ServerNotResponseException e)
									{
										activity.mRankHandler.obtainMessage(1003)
												.sendToTarget(); // 服务器未响应
										LogUtils.e(activity, e.getMessage(), e);
									}
									catch (BusinessException e)
									{
										activity.mRankHandler.obtainMessage(1004).sendToTarget(); // 服务器错误
										LogUtils.e(activity, e.getMessage(), e);
									}
									catch (ReLoginException e)
									{
										LogUtils.e(activity, e.getMessage(), e);
										String strMsg = null;
										if (e.getType() == 1)
										{
											strMsg = activity.mResources
													.getString(R.string.recover_token_not_found_user_id);
										}
										else if (e.getType() == 2)
										{
											strMsg = activity.mResources.getString(R.string.recover_token_password_error);
										}
										activity.mRankHandler.obtainMessage(1000, strMsg)
												.sendToTarget();
									}
									finally
									{
										activity.mDealDialog.dismiss();
									}
								}

							}).start();
						}
						else
						{
							Toast.makeText(activity, "好像没有网络...", Toast.LENGTH_LONG).show();
						}
						break;
					}

					case 38:
					{
						if (!HttpUtils.isNetworkAvailable(activity))
						{
							ToastUtils.showShortOnUiThread(activity, "请连接网络……");
							return;
						}
						else
						{
							// 统计事件
							activity.setTagEvent("android-Share to", "Share to", "wechat friends");
							activity.setTagEvent("android-Way to share", "Inforgraphic", "Ranking");
						}

						if (!ShareUtils.isWXAppInstalled(activity))
						{
							ToastUtils.showShort(activity, "您需要先安装微信才能分享给好友");
							return;
						}
						if (!ShareUtils.isWXAppSupportTimeline(activity))
						{
							ToastUtils.showShort(activity, "您当前的微信版本暂不支持朋友圈分享功能");
							return;
						}
						activity.mDealDialog.show();
						activity.mShareDialog.dismiss();
						if (HttpUtils.isNetworkAvailable(activity))
						{
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										ShareInfo shareInfo = activity.mShareBiz.shareRankingDS();
										if (shareInfo != null)
										{
											Bitmap bmpImage = activity.mImageBiz.get(shareInfo.getImageUrl());
											shareInfo.setImage(bmpImage);
											ShareUtils.shareToWeiXinTimeline(activity, shareInfo);
										}
									}
									catch (NetworkException e)
									{
										activity.mRankHandler.obtainMessage(1001)
												.sendToTarget(); // 网络未连接
										LogUtils.e(activity, e.getMessage(), e);
									}
									catch (NetworkTimeoutException e)
									{
										activity.mRankHandler.obtainMessage(1002).sendToTarget(); // 网络超时
										LogUtils.e(activity, e.getMessage(), e);
									}
									catch (ServerNotResponseException e)
									{
										activity.mRankHandler.obtainMessage(1003)
												.sendToTarget(); // 服务器未响应
										LogUtils.e(activity, e.getMessage(), e);
									}
									catch (BusinessException e)
									{
										activity.mRankHandler.obtainMessage(1004).sendToTarget(); // 服务器错误
										LogUtils.e(activity, e.getMessage(), e);
									}
									catch (ReLoginException e)
									{
										LogUtils.e(activity, e.getMessage(), e);
										String strMsg = null;
										if (e.getType() == 1)
										{
											strMsg = activity.mResources
													.getString(R.string.recover_token_not_found_user_id);
										}
										else if (e.getType() == 2)
										{
											strMsg = activity.mResources.getString(R.string.recover_token_password_error);
										}
										activity.mRankHandler.obtainMessage(1000, strMsg)
												.sendToTarget();
									}
									finally
									{
										activity.mDealDialog.dismiss();
									}
								}
							}).start();
						}
						else
						{
							Toast.makeText(activity, "好像没有网络...", Toast.LENGTH_LONG).show();
						}
						break;
					}
					case 1002: // 网络超时
					{
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_timeout));
						break;
					}
					case 1003: // 服务器未响应
					{
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_not_response));
						break;
					}
					case 1004: // 服务器错误
					{
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_error));
						break;
					}
					// msg.obj is converted to a string for the toast, so senders of 1000 pass the
					// text as the message object.
					case 1000: // 去登录页面
					{
						Intent intent = new Intent(activity, EntryActivity.class);
						String strIsClearLoginCache = "isClearLoginCache";
						intent.putExtra(strIsClearLoginCache, true);
						activity.startActivity(intent);
						ToastUtils.showShort(activity, msg.obj.toString());
						break;
					}
				}
			}
		}
	}

	/**
	 * An inner class that reads the activity's ranking list, user-info map, user id, typeface and
	 * mySteps directly.
	 */
	class RankAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private Bitmap mBitmap;
		private ListView mListview;
		private AsynImageLoader mImageLoader;
		private Context mContext;

		public RankAdapter(Context context, ListView listView) throws ReLoginException
		{
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mListview = listView;
			mImageLoader = new AsynImageLoader(mContext);
		}

		/**
		 * While the list is being touched or flung, the image loader is locked. When the list
		 * becomes idle, loadImage limits loading to the visible rows and unlocks it.
		 */
		AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				switch (scrollState)
				{
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						loadImage();
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						mImageLoader.lock();
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						mImageLoader.lock();
						break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		};

		@Override
		public int getCount()
		{
			// Reads the activity's current list field each time, so the new list from quaryLocal
			// is picked up on the next redraw.
			return mListFriendRankingModels.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns null; the click handler and getView fetch rows from mListFriendRankingModels
			// by position instead.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			RankHolder holder;
			// The view-holder pattern: child views are looked up once per inflated row and reused
			// through the tag when the list recycles the row.
			if (convertView == null)
			{
				holder = new RankHolder();
				convertView = mInflater.inflate(R.layout.rank_item_, null);
				holder.ranking_flag_color = (ImageView) convertView.findViewById(R.id.ranking_flag_color);
				holder.ranking_user_head = (ImageView) convertView.findViewById(R.id.ranking_user_head);
				holder.ranking_flag_rank = (TextView) convertView.findViewById(R.id.ranking_flag_rank);
				holder.ranking_user_name = (TextView) convertView.findViewById(R.id.ranking_user_name);
				holder.ranking_user_steps = (TextView) convertView.findViewById(R.id.ranking_user_steps);
				holder.ranking_user_steps_unit = (TextView) convertView.findViewById(R.id.ranking_user_steps_unit);
				holder.rank_item_layout = (RelativeLayout) convertView.findViewById(R.id.rank_item_layout);
				holder.ranking_flag_color_me = (ImageView) convertView.findViewById(R.id.ranking_flag_color_me);
				holder.ranking_today_steps = (TextView) convertView.findViewById(R.id.ranking_today_steps);
				convertView.setTag(holder);
			}
			else
			{
				holder = (RankHolder) convertView.getTag();
			}

			holder.ranking_user_steps.setTypeface(mTypeface);
			holder.ranking_flag_rank.setTypeface(mTypeface);

			FriendRankingModel friendRankingModel = mListFriendRankingModels.get(position);
			String strUserId = friendRankingModel.getUserId();
			// Can be null when there is no info for this id. The name and avatar are then not set
			// for this row.
			UserBaseInfoModel userBaseInfoModel = mMapUserBaseInfoModels.get(strUserId);

			// 设置是否为本人
			if (mUserId.equals(strUserId))
			{// 是本人
				holder.ranking_flag_color.setBackgroundResource(R.drawable.ranking_item_me);
				holder.ranking_flag_color_me.setVisibility(View.VISIBLE);
				holder.rank_item_layout.setBackgroundResource(R.drawable.ranking_item_background_me);
				holder.ranking_user_name.setTextColor(Color.rgb(255, 255, 255));
				holder.ranking_user_steps.setTextColor(Color.rgb(255, 255, 255));
				holder.ranking_today_steps.setTextColor(Color.rgb(255, 255, 255));
				holder.ranking_user_steps_unit.setTextColor(Color.rgb(255, 255, 255));
				mySteps = friendRankingModel.getSteps(); // 获取自己的步数
			}
			else
			{// 不是本人
				// The flag colour depends on the list position, not the ranking value: positions
				// 0, 1 and 2 get red, orange and yellow, and all others get green. The user's own
				// row always uses the "me" flag instead.
				if (position == 0)
				{
					holder.ranking_flag_color.setBackgroundResource(R.drawable.ranking_item_red);
				}
				else if (position == 1)
				{
					holder.ranking_flag_color.setBackgroundResource(R.drawable.ranking_item_orange);
				}
				else if (position == 2)
				{
					holder.ranking_flag_color.setBackgroundResource(R.drawable.ranking_item_yelloy);
				}
				else
				{
					holder.ranking_flag_color.setBackgroundResource(R.drawable.ranking_item_green);
				}
				holder.ranking_flag_color_me.setVisibility(View.GONE);
				holder.rank_item_layout.setBackgroundResource(R.drawable.ranking_item_background);
				// Every colour and background is set in both branches because recycled views keep
				// the previous row's styling.
				holder.ranking_user_name.setTextColor(Color.rgb(102, 102, 102));
				holder.ranking_user_steps.setTextColor(Color.rgb(153, 204, 0));
				holder.ranking_today_steps.setTextColor(Color.rgb(204, 204, 204));
				holder.ranking_user_steps_unit.setTextColor(Color.rgb(153, 204, 0));
			}

			holder.ranking_flag_rank.setText(String.valueOf(friendRankingModel.getRanking()));
			holder.ranking_user_steps.setText(NumUtils.formatThousand(friendRankingModel.getSteps()));

			if (userBaseInfoModel != null)
			{
				if (mUserId.equals(strUserId))
				{
					holder.ranking_user_name.setText("我");
				}
				else if (friendRankingModel.getSteps() > 99999)
				{// 好友步数超过五位数时，显示7个文字
					holder.ranking_user_name.setText(StringUtils.subWithDots(userBaseInfoModel.getUserName(), 7));
				}
				else
				{// 好友步数不超过五位数时，显示9个文字
					holder.ranking_user_name.setText(StringUtils.subWithDots(userBaseInfoModel.getUserName(), 9));
				}
			}

			// 设置今日增长
			int iTodaySteps = friendRankingModel.getTodaySteps();
			// A zero count uses INVISIBLE rather than GONE, so the row keeps its layout space.
			if (iTodaySteps == 0)
			{
				holder.ranking_today_steps.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.ranking_today_steps.setVisibility(View.VISIBLE);
				String strTodaySteps = NumUtils.formatThousand(friendRankingModel.getTodaySteps());
				holder.ranking_today_steps.setText("今日" + strTodaySteps + "步");
			}
			// The head view is tagged with its position so the load callback can find it later
			// with findViewWithTag. Tagging and requesting happen under the loader's lock.
			synchronized (mImageLoader)
			{
				holder.ranking_user_head.setTag(position);
				if (userBaseInfoModel != null)
				{
					mImageLoader.loadDrawable(holder.ranking_user_head, position,
							userBaseInfoModel.getAvatar(), mLoaderImage);
				}
			}
			return convertView;
		}

		public void loadImage()
		{
			// The last visible index is clamped to the last row. For example, with 5 rows and a
			// last visible position of 7, end becomes 4; with no rows, end becomes -1.
			int start = mListview.getFirstVisiblePosition();
			int end = mListview.getLastVisiblePosition();
			if (end >= getCount())
			{
				end = getCount() - 1;
			}
			mImageLoader.setLoadLimit(start, end);
			mImageLoader.unlock();
		}

		AsynImageLoader.LoadCallBack mLoaderImage = new AsynImageLoader.LoadCallBack()
		{
			@Override
			public void load(Object imageView, int pos, Bitmap bit)
			{
				// The view is looked up by the position tag at delivery time. If no view is
				// currently tagged with pos, or the bitmap is null, nothing is set.
				ImageView view = (ImageView) mListview.findViewWithTag(pos);
				if (view != null && bit != null)
				{
					view.setImageBitmap(bit);
				}
			}
		};
	}

	/**
	 * Holds the child views of one inflated row_item layout; getView stores it as the row's tag.
	 */
	public class RankHolder
	{
		public ImageView ranking_user_head;
		public ImageView ranking_flag_color;
		public TextView ranking_flag_rank;
		public TextView ranking_user_name;
		public TextView ranking_user_steps;
		public TextView ranking_user_steps_unit;
		public RelativeLayout rank_item_layout;
		public ImageView ranking_flag_color_me;
		public TextView ranking_today_steps;
	}
}

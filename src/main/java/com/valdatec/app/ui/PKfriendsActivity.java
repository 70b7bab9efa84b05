/*
 * Shows a seven-day step comparison between the logged-in user and one friend, with each day drawn
 * as a split progress bar. onCreate reads the friend's id, name, avatar and the user's step count
 * from the Intent. initData then queries rankings and profile models synchronously, and starts a
 * worker thread that loads both users' day data. Only after that thread has filled the maps and
 * the sorted mDateList does the UI thread attach PKstepsAdapter, whose rows read that shared
 * state. The menu shares a cropped screenshot to WeChat, and both the screen and the share report
 * demographic tag events.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdatec.app.R;
import com.valdatec.app.biz.FriendRankingBiz;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.biz.PersonalInfoBiz;
import com.valdatec.app.biz.SportDataBiz;
import com.valdatec.app.biz.UserBaseInfoBiz;
import com.valdatec.app.biz.UserSportDataStatisticsBiz;
import com.valdatec.app.biz.support.ShareInfo;
import com.valdatec.app.db.model.DaySportDataModel;
import com.valdatec.app.db.model.PersonalInfoModel;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.db.model.UserSportDataStatisticsModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.NumUtils;
import com.valdatec.app.util.ShareUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

// 最近7日PK

public class PKfriendsActivity extends BaseActivity {
	
	private RelativeLayout seven_pk_layout;
	
	private ListView pk_seven_day; // 最近7天步数对比 ListView

	private ImageView pk_my_icon; // 我的头像
	private ImageView pk_friend_icon; // 好友头像

	private TextView pk_my_name; // 我的昵称
	private TextView pk_my_steps; // 我的步数
	private TextView pk_friend_name; // 好友昵称
	private TextView pk_friend_steps; // 好友步数
	
	private TextView mPK_My_Rank; // PK 我的排名
	private TextView mPK_Friend_Rank; // PK 好友的排名

	/**
	 * Full scale of every row's bar; a row's value is the user's share of these 400 units, so 198
	 * is about half and 392 is nearly all of it.
	 */
	private int progressBar_Max = 400; // 设置 ProgressBar 最大值
	private PKstepsAdapter pk_Adapter; // PK 集合的适配器

	private String fid; // 好友UID
	private String uid; // 登录用户UID
	private String mySteps; // 登录用户今日步数
	/**
	 * Built only when the friend query returns 0. getView reads index 6 - position for seven rows,
	 * so the list must hold at least seven dates.
	 */
	private List<String> mDateList; // 此次PK中全部的日期集合

	private Context mContext; // 当前上下文对象

	private FriendRankingBiz mFriendRankingBiz; // 好友排名 biz 层

	private TextView friend_1_day_before_steps; // 好友 第1天数据
	private TextView friend_2_day_before_steps; // 好友 第2天数据
	private TextView friend_3_day_before_steps; // 好友 第3天数据
	private TextView friend_4_day_before_steps; // 好友 第4天数据
	private TextView friend_5_day_before_steps; // 好友 第5天数据
	private TextView friend_6_day_before_steps; // 好友 第6天数据
	private TextView friend_7_day_before_steps; // 好友 第7天数据

	private TextView my_1_day_before_steps; // 自己 第1天数据
	private TextView my_2_day_before_steps; // 自己 第2天数据
	private TextView my_3_day_before_steps; // 自己 第3天数据
	private TextView my_4_day_before_steps; // 自己 第4天数据
	private TextView my_5_day_before_steps; // 自己 第5天数据
	private TextView my_6_day_before_steps; // 自己 第6天数据
	private TextView my_7_day_before_steps; // 自己 第7天数据

	private ProgressBar my_1_day_before; // 自己 第1天进度条
	private ProgressBar my_2_day_before; // 自己 第2天进度条
	private ProgressBar my_3_day_before; // 自己 第3天进度条
	private ProgressBar my_4_day_before; // 自己 第4天进度条
	private ProgressBar my_5_day_before; // 自己 第5天进度条
	private ProgressBar my_6_day_before; // 自己 第6天进度条
	private ProgressBar my_7_day_before; // 自己 第7天进度条

	private SportDataBiz mSportDataBiz; // 运动数据 biz 层
	/**
	 * Both maps are keyed by date string and filled by SportDataBiz on the worker thread, then
	 * read on the UI thread by the adapter.
	 */
	private HashMap<String, DaySportDataModel> mFriendMapModels; // 好友 运动天数据的 HashMap 集合
	private HashMap<String, DaySportDataModel> mSelfMapModels; // 自己 运动天数据的 HashMap 集合

	private ActionBar mActionBar;
	private Typeface mTypeface; // 自定义字体
	private int myRank; // 登录用户排名
	private int friendRank; // 好友排名
	private String friendAvatar; // PK好友头像
	private String friendName; // PK好友昵称
	private PersonalInfoModel personalInfoModel;// 个人资料数据库模型
	private UserSportDataStatisticsBiz mUserSportDataStatisticsBiz;// 用户数据统计数据库
	private UserBaseInfoModel mUserBaseInfoModel;// 登录用户的数据库模型
	private UserSportDataStatisticsModel mUserSportStatisticsDataModel; // 用户数据统计数据库模型

	private Resources mResources; // 上下文资源对象
	/**
	 * Status bar and action bar heights are cut off the top of the screenshot before sharing.
	 */
	private int stateHeight;// 获取状态栏高度
	private int actionBarHeight;// 获取操作栏高度
	private ImageBiz mImageBiz;
	private PersonalInfoBiz mPersonalInfoBiz;// 获取个人资料数据库操作类
	private UserBaseInfoBiz mUserBaseInfoBiz;// 获取登录用户的数据库

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.friends_pk_);

		// 获取好友ID
		fid = getIntent().getStringExtra("UID");
		// 获取登录用户ID
		uid = AppPreferencesUtils.getLastLoginUserId(this);
		// 获取登录用户今日已走步数
		mySteps = getIntent().getStringExtra("MYSTEPS");
		// 获取好友昵称
		friendName = getIntent().getStringExtra("FRIENDNAME");
		// 获取好友头像
		friendAvatar = getIntent().getStringExtra("FRIENDAVATAR");

		// 设置自定义字体
		String fontPath = "fonts/Roboto-Light.ttf";
		// Loaded once from assets and applied only to the two rank labels in initView.
		mTypeface = Typeface.createFromAsset(getAssets(), fontPath);

		// 初始化数据 biz 层
		initData();
		// initData calls finish() when re-login is required. Returning here keeps initView and the
		// tag events from dereferencing models that were never loaded.
		if (isFinishing()) {
			return;
		}

		// 初始化 view
		initView();

		// 上报统计事件
		if (personalInfoModel.getSex() == 0) { // 女
			setTagEvent("android-PK in seven days", "Gender", "female");
		} else if (personalInfoModel.getSex() == 1) { // 男
			setTagEvent("android-PK in seven days", "Gender", "male");
		} else {
			setTagEvent("android-PK in seven days", "Gender", "unknown");
		}
		// Age is the current year minus getBirthday(), so the birthday is used as a year. A
		// difference of 25, for example, falls into "20 ~ 29", and anything 50 or above (or a
		// missing value that makes the difference large) goes to "50 older".
		int nowyear = Calendar.getInstance().get(Calendar.YEAR);
		if (nowyear - personalInfoModel.getBirthday() < 20) {
			setTagEvent("android-PK in seven days", "Age", "younger than 20");
		} else if (nowyear - personalInfoModel.getBirthday() < 30
				&& nowyear - personalInfoModel.getBirthday() >= 20) {
			setTagEvent("android-PK in seven days", "Age", "20 ~ 29");
		} else if (nowyear - personalInfoModel.getBirthday() < 40
				&& nowyear - personalInfoModel.getBirthday() >= 30) {
			setTagEvent("android-PK in seven days", "Age", "30 ~ 39");
		} else if (nowyear - personalInfoModel.getBirthday() < 50
				&& nowyear - personalInfoModel.getBirthday() >= 40) {
			setTagEvent("android-PK in seven days", "Age", "40 ~ 49");
		} else {
			setTagEvent("android-PK in seven days", "Age", "50 older");
		}
		// The city tag falls back to "unknown" when no statistics row exists for this user.
		if (mUserSportStatisticsDataModel != null) {
			setTagEvent("android-PK in seven days", "Cities",
					mUserSportStatisticsDataModel.getArea());
		} else {
			setTagEvent("android-PK in seven days", "Cities", "unknown");
		}
	}

	/*
	 * 初始化数据层
	 */
	private void initData() {
		mContext = PKfriendsActivity.this;
		mResources = getResources();

		// 获取状态栏高度
		stateHeight = getStatusBarHeight(mContext);
		// 获取操作栏高度
		TypedArray actionbarSizeTypeArray = obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
		// The theme's actionBarSize is resolved to pixels, and 0 is used when the attribute is not
		// defined.
		actionBarHeight = (int) actionbarSizeTypeArray.getDimension(0, 0);

		// Rankings and the three local models are read on the calling thread before the worker
		// starts, so initView can use them immediately.
		try {
			// 初始化 biz 层
			mSportDataBiz = new SportDataBiz(this);
			mFriendRankingBiz = new FriendRankingBiz(this);
			mUserBaseInfoBiz = new UserBaseInfoBiz(this);
			mImageBiz = new ImageBiz(this);
			mPersonalInfoBiz = new PersonalInfoBiz(mContext);
			mUserSportDataStatisticsBiz = new UserSportDataStatisticsBiz(
					mContext);
			// 获取自己的排名信息
			myRank = mFriendRankingBiz.querySelfRankingDB(); // 登录用户排名
			// 获取好友的排名信息
			friendRank = mFriendRankingBiz.queryRankingDB(fid); // 好友排名

			// 获取自己头像数据
			mUserBaseInfoModel = mUserBaseInfoBiz.queryDB(uid); // 登录用户数据库模型
			// 个人资料数据库模型
			personalInfoModel = mPersonalInfoBiz.queryDB();
			// 用户数据统计数据库
			mUserSportStatisticsDataModel = mUserSportDataStatisticsBiz
					.queryDB(uid);

		} catch (ReLoginException e) {

			// Type 1 and type 2 pick a message; any other type leaves strMsg null for the toast.
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			if (e.getType() == 1) {
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2) {
				strMsg = mResources.getString(R.string.recover_token_password_error);
			}
			// 重新登录；没有数据层此界面无法显示，关闭
			Intent intent = new Intent(mContext, EntryActivity.class);
			// The entry screen is opened with isClearLoginCache set, and this activity closes
			// because nothing can be shown without the biz layer.
			intent.putExtra("isClearLoginCache", true);
			startActivity(intent);
			ToastUtils.showShort(mContext, strMsg);
			finish();
			return;
		}// try-catch

		// 开启线程执行 获取数据 任务
		new Thread(new Runnable() {

			// The window runs from six days before lCurMillis to one day after it, matching the
			// seven rows the adapter draws.
			@Override
			public void run() {
				// 获取当前时间戳
				long lCurMillis = TimeUtils.remainMillis(System
						.currentTimeMillis());
				// 获取第一天日期
				long lDayFrom = TimeUtils.modDay(lCurMillis, -6);
				// 获取最后一天日期
				long lDayTo = TimeUtils.modDay(lCurMillis, 1);

				// 实例化 HashMap 集合
				// 装载好友7天的数据集合
				mFriendMapModels = new HashMap<String, DaySportDataModel>();
				// 装载我的7天的数据集合
				mSelfMapModels = new HashMap<String, DaySportDataModel>();

				try {
					// 调用 biz 层的方法, 获取7天数据集合
					int responseCode = mSportDataBiz.queryFriendDayDS(fid,
							TimeUtils.format(lDayFrom, "yyyy-MM-dd kk:mm:ss"), //开始时间
							TimeUtils.format(lDayTo, "yyyy-MM-dd kk:mm:ss"), //结束时间
							mFriendMapModels);
					// 获取自己7天的数据
					mSportDataBiz.queryDayDB(
							// 用户 ID
							AppPreferencesUtils.getLastLoginUserId(mContext),
							// 开始时间
							TimeUtils.format(lDayFrom, "yyyy-MM-dd kk:mm:ss"),
							// 结束时间
							TimeUtils.format(lDayTo, "yyyy-MM-dd kk:mm:ss"),
							// 数据集合
							mSelfMapModels);

					// Dates come from the friend map's keys only. The user's map is looked up by
					// those same keys, so a day the friend lacks is never shown.
					if (responseCode == 0) {

						// 对日期进行排序
						mDateList = new ArrayList<String>(
								mFriendMapModels.keySet());
						Collections.sort(mDateList);
					}
				} catch (ReLoginException e) {
					e.printStackTrace();
				} catch (BusinessException e) {
					e.printStackTrace();
				} catch (NetworkException e) {
					e.printStackTrace();
				} catch (NetworkTimeoutException e) {
					e.printStackTrace();
				} catch (ServerNotResponseException e) {
					e.printStackTrace();
				} finally {

					// Runs whether or not a query threw; the UI is touched only when the friend
					// data and sorted dates both exist.
					if (mFriendMapModels != null && mDateList != null) {
						// 切回主线程更新界面
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// 设置自己的步数信息
								pk_my_steps.setText(NumUtils
										.formatThousand(Integer
												.parseInt(mySteps))
										+ "步");

								// 获取好友7日总步数信息
								List<DaySportDataModel> list = new ArrayList<DaySportDataModel>(
										mFriendMapModels.values());
								// Sums the friend's steps across every returned day, skipping null
								// entries. For example, days of 3000, 0 and 4500 give 7500 before
								// formatting.
								int totalStep = 0;
								for (int i = 0; i < list.size(); i++) {
									if (list.get(i) != null) {
										if (list.get(i).getSteps() != 0) {
											totalStep += list.get(i).getSteps();
										}
									}
								}
								// 设置好友7日总步数
								pk_friend_steps.setText(NumUtils
										.formatThousand(totalStep)
										+ "步");

								// 设置适配器
								pk_Adapter = new PKstepsAdapter(mContext);
								pk_seven_day.setAdapter(pk_Adapter);
							}
						});
					}
				}
			}
		}).start();

	}

	/*
	 * 初始化界面
	 */
	private void initView() {
		// 获取 ActionBar
		mActionBar = this.getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);// 是否将应用程序图标显示为操作栏上的“Up”按钮。
													// 默认false。
		mActionBar.setDisplayShowTitleEnabled(true);// 在actionBar中显示title
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setTitle("最近7天步数PK");

		seven_pk_layout = (RelativeLayout) findViewById(R.id.seven_pk_layout);

		// 最近7天步数对比
		pk_seven_day = (ListView) findViewById(R.id.pk_seven_day);
		// Rows take no touch input; the list is display-only.
		pk_seven_day.setEnabled(false); // 设置不可点击

		pk_my_icon = (ImageView) findViewById(R.id.pk_my_icon); // 我的头像
		pk_friend_icon = (ImageView) findViewById(R.id.pk_friend_icon); // 好友头像

		pk_my_name = (TextView) findViewById(R.id.pk_my_name); // 我的昵称
		pk_my_steps = (TextView) findViewById(R.id.pk_my_steps); // 我的步数
		mPK_My_Rank = (TextView) findViewById(R.id.PK_My_Rank); // PK我的排名
		pk_friend_name = (TextView) findViewById(R.id.pk_friend_name); // 好友昵称
		pk_friend_steps = (TextView) findViewById(R.id.pk_friend_steps); // 好友步数
		mPK_Friend_Rank = (TextView) findViewById(R.id.PK_Friend_Rank); // PK好友的排名

		// 设置我和好友的昵称
		pk_my_name
				.setText(StringUtils.subWithDots(mUserBaseInfoModel.getUserName(), 10));
		pk_friend_name.setText(StringUtils.subWithDots(friendName, 10));

		// 设置我和好友的头像
		pk_my_icon.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(mContext,
				mImageBiz.getAvatarCache(mUserBaseInfoModel.getAvatar())));
		pk_friend_icon.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(mContext,
				mImageBiz.getAvatarCache(friendAvatar)));

		// 设置关于排名信息
		mPK_My_Rank.setText(myRank + "");
		mPK_Friend_Rank.setText(friendRank + "");

		// 设置PK排名字体格式
		mPK_My_Rank.setTypeface(mTypeface);
		mPK_Friend_Rank.setTypeface(mTypeface);

	}
	
	/*
	 * 获取Bitmap图片
	 */
	public Bitmap getScreenBitmap() {
		// Enables the drawing cache on the decor view and returns its cached bitmap. That bitmap
		// covers the whole window, including the status bar and action bar that the share handlers
		// crop away.
		WindowManager windowManager = this.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		Bitmap mbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		View decorview = this.getWindow().getDecorView();
		decorview.setDrawingCacheEnabled(true);
		Bitmap bmp = decorview.getDrawingCache();
		return bmp;

	}

	/*
	 * 获取状态栏高度 
	 */
	public int getStatusBarHeight(Context context) {
		// Reads the internal dimen field status_bar_height by reflection and converts its resource
		// id to pixels. Any failure is printed and 0 is returned, in which case the share crop
		// removes only the action bar height.
		int statusBarHeight = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return statusBarHeight;
	}
	
	/*
	 * 初始化菜单选项
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.seven_pk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * 菜单选项被选择
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes the screen with result code 1 and the same exit animation as the back key.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(1);
			finish();
			overridePendingTransition(R.anim.rank_alpha_in,
					R.anim.slide_right_out);
			break;

		case R.id.action_pk_share_wx:

			// With no network the handler returns false; without WeChat installed it breaks and
			// returns true after the toast.
			if (!HttpUtils.isNetworkAvailable(mContext)) {
				ToastUtils.showShort(mContext, "请连接网络……");
				return false;
			}
			// 判断当前用户是否装了微信
			if (!ShareUtils.isWXAppInstalled(mContext)) {
				ToastUtils.showShort(mContext, "您需要先安装微信才能分享给好友");
					break;
			}
			if (HttpUtils.isNetworkAvailable(mContext)) {
				Bitmap bm2 = getScreenBitmap();
				// Crops from y = status + action bar height down to the bottom. For example, on a
				// 1920-pixel-tall screen with 75 and 168 pixel bars, the crop starts at 243 and is
				// 1677 pixels tall.
				bm2 = Bitmap.createBitmap(bm2, 0, stateHeight
						+ actionBarHeight, bm2.getWidth(), bm2.getHeight()
						- stateHeight - actionBarHeight);
				ShareInfo mShare = new ShareInfo();
				mShare.setImage(bm2);
				ShareUtils.sevenPkshareToWeiXin(mContext, mShare);
				// The cropped bitmap is recycled right after the share call returns.
				bm2.recycle();
				// 上报统计事件
				localytisePKShare();
			} else {
				Toast.makeText(mContext, "好像没有网络...", Toast.LENGTH_LONG)
						.show();
			}
			break;
		// Same checks and crop as the chat share, but sent through the moments share method.
		case R.id.action_pk_share_pyq:

			if (!HttpUtils.isNetworkAvailable(mContext)) {
				ToastUtils.showShort(mContext, "请连接网络……");
				return false;
			}
			// 判断当前用户是否装了微信
			if (!ShareUtils.isWXAppInstalled(mContext)) {
					ToastUtils.showShort(mContext, "您需要先安装微信才能分享给好友");
					break;
			}
			if (HttpUtils.isNetworkAvailable(mContext)) {
				Bitmap bm1 = getScreenBitmap();
				bm1 = Bitmap.createBitmap(bm1, 0, stateHeight
						+ actionBarHeight, bm1.getWidth(), bm1.getHeight()
						- stateHeight - actionBarHeight);
				ShareInfo mShare1 = new ShareInfo();
				mShare1.setImage(bm1);
				ShareUtils.sevenPKshareToWeiXinFriends(mContext, mShare1);
				bm1.recycle();
				// 上报统计事件
				localytisePKShare();
			} else {
				Toast.makeText(mContext, "好像没有网络...", Toast.LENGTH_LONG)
						.show();
			}
			break;
		}
		return true;
	}
	
	/*
	 * 按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press (repeat count 0) is handled; it mirrors the Up item with
		// result 1 and the exit animation.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(1);
			finish();
			overridePendingTransition(R.anim.rank_alpha_in,
					R.anim.slide_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}
	
	/*
	 * 适配器 <PK集合> 
	 */
	class PKstepsAdapter extends BaseAdapter {

		private Context mContext; // 当前上下文
		private LayoutInflater mInflater;

		public PKstepsAdapter(Context context) {

			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {

			// Always seven rows, tied to the seven dates read from mDateList.
			return 7;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A fresh row is inflated on every call without reusing convertView, so each bind also
			// starts a new animation thread.
			View view = mInflater.inflate(R.layout.pk_item_, null);

			// 获取自己和好友的步数
			final TextView myStepsView = (TextView) view
					.findViewById(R.id.my_day_steps);
			final TextView friendStepsView = (TextView) view
					.findViewById(R.id.friend_day_steps);

			// PK 进度条
			final ProgressBar pb = (ProgressBar) view.findViewById(R.id.pk_steps);
			// 设置最大进度条的值
			pb.setMax(progressBar_Max);

			// 获取当前日期
			String date = mDateList.get(6 - position);

			// 获取好友和自己当前日期的步数信息
			DaySportDataModel friendModel = mFriendMapModels.get(date);
			DaySportDataModel selfModel = mSelfMapModels.get(date);
			
			final int pkRatio;
			
			// 初始化步数为 0
			myStepsView.setText("0");
			friendStepsView.setText("0");

			// The ratio is the user's share of 400. Both sides empty or zero give 198 (about
			// half), only the user walking gives 392, and only the friend walking gives 2.
			if (friendModel == null && selfModel == null) {
				pkRatio = 198;
				// 初始化步数为 0
				myStepsView.setText("0");
				friendStepsView.setText("0");
			} else if (friendModel == null && selfModel != null) {
				if (selfModel.getSteps() == 0) {
					pkRatio = 198; // 进度条比例显示为 1 / 2
					myStepsView.setText("0");
					friendStepsView.setText("0");
				} else {
					pkRatio = 392; // 进度条比例显示为 392 : 8
					myStepsView.setText(mSelfMapModels.get(date).getSteps()
							+ "");

					friendStepsView.setText("0");
				}
			} else if (friendModel != null && selfModel == null) {
				if (friendModel.getSteps() == 0) {
					pkRatio = 198;
					myStepsView.setText("0");
					friendStepsView.setText("0");
				} else {
					pkRatio = 2;
					myStepsView.setText("0");
					friendStepsView.setText(mFriendMapModels.get(date)
							.getSteps()
							+ "");
				}
			} else {
				// 当好友和自己今日步数都为0时
				if (friendModel.getSteps() == 0 && selfModel.getSteps() == 0) {
					pkRatio = 198; // 进度条比例显示为 1 / 2
				}

				else if (friendModel.getSteps() != 0
						&& selfModel.getSteps() == 0) {
					pkRatio = 2;
					myStepsView.setText("0");
					friendStepsView.setText(mFriendMapModels.get(date)
							.getSteps()
							+ "");
				} else if (friendModel.getSteps() == 0
						&& selfModel.getSteps() != 0) {
					pkRatio = 392;
					myStepsView.setText(mSelfMapModels.get(date).getSteps()
							+ "");
					friendStepsView.setText("0");

				} else {
					// 设置进度条比例的值
					pkRatio = getMyPKRatio(
							mSelfMapModels.get(date).getSteps(),
							mFriendMapModels.get(date).getSteps());

					myStepsView.setText(mSelfMapModels.get(date).getSteps()
							+ "");
					friendStepsView.setText(mFriendMapModels.get(date)
							.getSteps()
							+ "");
				}
			}

			// A final copy is needed because the animation Runnable captures it.
			final int myPKRatio = pkRatio;

			// 设置进度条透明度
			float alp = 1f;
			// Opacity fades down the list, from 1.0 on the newest day to 0.3 on the oldest.
			switch (position) {
			case 0:
				alp = 1f;
				break;
			case 1:
				alp = 0.9f;
				break;
			case 2:
				alp = 0.7f;
				break;
			case 3:
				alp = 0.55f;
				break;
			case 4:
				alp = 0.45f;
				break;
			case 5:
				alp = 0.4f;
				break;
			case 6:
				alp = 0.3f;
				break;
			default:
				break;
			}
			pb.setAlpha(alp);

			// Animates the bar from 5 in steps of 2 every 10 ms, with secondary progress 2 ahead.
			// The loop stops after the first value above the target. For a target of 198, the
			// progress goes 5, 7, … 199 over about 98 ticks; for a target of 2, the bar stays at
			// 5.
			new Thread(new Runnable() {
				// 设置起始位置
				int tempRatio = 5;
				boolean quit = false;

				@SuppressWarnings("static-access")
				@Override
				public void run() {

					while (!quit) {
						// 一次增大 2个单位
						pb.setProgress(tempRatio);
						pb.setSecondaryProgress(tempRatio + 2);

						if (tempRatio <= myPKRatio) {
							tempRatio += 2;
						} else {
							quit = true;
						}

						// 休眠 0.01秒
						try {
							Thread.currentThread().sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
			return view;
		}

	}

	/*
	 * 获取自己的PK的比例值
	 */
	private int getMyPKRatio(int mySteps, int friendSteps) {

		// 计算自己的比例
		int myPKRatio = (progressBar_Max * mySteps / (mySteps + friendSteps));

		// 如果比例小于5;那么设置比例为5;
		if (myPKRatio < 5) {
			myPKRatio = 5;
		} else if (myPKRatio > (progressBar_Max - 7)) {
			myPKRatio = progressBar_Max - 7;
		}

		return myPKRatio;
	}

	// 上报分享统计事件
	public void localytisePKShare() {
		if (personalInfoModel.getSex() == 0) { // 女
			setTagEvent("android-PK in 7 days share", "Gender", "female");
		} else if (personalInfoModel.getSex() == 1) { // 男
			setTagEvent("android-PK in 7 days share", "Gender", "male");
		} else {
			setTagEvent("android-PK in 7 days share", "Gender", "unknown");
		}
		int nowyear = Calendar.getInstance().get(Calendar.YEAR);
		if (nowyear - personalInfoModel.getBirthday() < 20) {
			setTagEvent("android-PK in 7 days share", "Age", "younger than 20");
		} else if (nowyear - personalInfoModel.getBirthday() < 30
				&& nowyear - personalInfoModel.getBirthday() >= 20) {
			setTagEvent("android-PK in 7 days share", "Age", "20 ~ 29");
		} else if (nowyear - personalInfoModel.getBirthday() < 40
				&& nowyear - personalInfoModel.getBirthday() >= 30) {
			setTagEvent("android-PK in 7 days share", "Age", "30 ~ 39");
		} else if (nowyear - personalInfoModel.getBirthday() < 50
				&& nowyear - personalInfoModel.getBirthday() >= 40) {
			setTagEvent("android-PK in 7 days share", "Age", "40 ~ 49");
		} else {
			setTagEvent("android-PK in 7 days share", "Age", "50 older");
		}
		if (mUserSportStatisticsDataModel != null) {
			setTagEvent("android-PK in 7 days share", "Cities",
					mUserSportStatisticsDataModel.getArea());
		} else {
			setTagEvent("android-PK in 7 days share", "Cities", "unknown");
		}
	}
	
}

/*
 * Shows one user's daily activity summaries as a swipeable gallery, one page per day, starting
 * from a map of day models passed in through the launching intent. The map's date keys are sorted
 * into mListDates, which GalleryAdapter uses for both its page count and the date each page binds.
 * Selecting the first page starts a background thread when that page is not the earliest recorded
 * day. The thread pulls the previous month from the server, reloads the map from the local
 * database, re-sorts the keys and moves the selection so the same day stays in view. Errors on
 * that thread reach DayHandler as message codes, which it turns into toasts or a return to the
 * login screen.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.biz.PersonalInfoBiz;
import com.valdatec.app.biz.SportDataBiz;
import com.valdatec.app.biz.UserSportDataStatisticsBiz;
import com.valdatec.app.db.model.DaySportDataModel;
import com.valdatec.app.db.model.PersonalInfoModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.AllDaySportsData;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.Handler_Manager;
import com.valdatec.app.ui.widget.CircleProgress;
import com.valdatec.app.ui.widget.MyCycleView;
import com.valdatec.app.ui.widget.MyGallery;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.NumUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OtherDayActivity extends BaseActivity implements View.OnClickListener {
	private static final int MAX_THREAD_COUNT = 3;
	
	private Typeface mTypeface;
	private Context mContext;
	private Resources mResources;

	private LayoutInflater mInflater;

	/**
	 * Sorted keys of mMapDaySportDataModels; a gallery position is an index into this list, so it
	 * must be rebuilt and the adapter notified whenever the map changes, or positions and dates
	 * drift apart.
	 */
	private List<String> mListDates;
	private List<String> mListWeekLoad;
	/**
	 * Keyed by date strings in the form yyyy-MM-dd HH:mm:ss, which is how getView parses them.
	 * getLocalDayData replaces this reference with the map the database query returns.
	 */
	private Map<String,DaySportDataModel> mMapDaySportDataModels;

	private SportDataBiz mSportDataBiz;
	private PersonalInfoBiz mPersonalInfoBiz;
	private UserSportDataStatisticsBiz mUserSportDataStatisticsBiz;
	private PersonalInfoModel mPersonalInfoModel;

	private ActionBar mActionBar;

	private RelativeLayout today_main_layout;
	private RelativeLayout today_loading;
	
	/**
	 * Read from the FRIENDID extra and passed to every server and database query, so pages show
	 * that user's data.
	 */
	private String mUserId;
	/**
	 * Parsed only with the pattern yyyy-MM-dd, unlike the map keys.
	 */
	private String mIntentDate;
	private String mCurrentDate;

	private DayHandler mDayHandler;
	private int mCurrentThreadCount = 0;
	private ProgressDialog mDealDialog;
	/**
	 * Current gallery position; it is written on each selection and sent back to MainActivity as
	 * backposition.
	 */
	private int mCurrentIndex;
	// 2: v2 布局, 3: v3 布局
	private int mIDOVersion = 2;
	// 最早一条数据的记录时间
	private String mEarliestRecordTime;
	
	private MyGallery mGallery;
	private GalleryAdapter mGalleryAdapter;

	
	private int mHeight, mWidth;

	/**
	 * These four animations are shared by every gallery page, and each step/floor click replaces
	 * their listeners, so only the most recent click's chain is active.
	 */
	private Animation scal_s_Anim, scal_b_Anim, alpah_Enter_Amin,
			alpah_Out_Amin;
	private RelativeLayout daydata_cover;
	/**
	 * Set to true when the user leaves for the calorie or sleep detail.
	 */
	private boolean isNeedFresh=false;

	/**
	 * initVariable must run before initView, because the adapter and setSelection need mListDates
	 * and mEarliestRecordTime to be ready.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.day_);
		initVariable();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the intent date fails to parse, control jumps to the catch and the list rebuild below
		// is skipped as well.
		try {
			//这个是第一页的日期
			long lCurMillis =TimeUtils.parseMillis(mIntentDate , "yyyy-MM-dd"); 
				
			// 上周的第一天
			TimeUtils.getFirstDayLastWeek(lCurMillis);
			// 下周的第一天
			TimeUtils.getFirstDayNextWeek(lCurMillis);

			// Rebuilding here makes data loaded while the activity was in the background show up
			// as pages when the user returns.
			mListDates = new ArrayList<String>(mMapDaySportDataModels.keySet());
			Collections.sort(mListDates);
			mGalleryAdapter.notifyDataSetChanged();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true for every item, so no menu selection is passed on to other handlers.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation clears back to MainActivity and passes the current position so it can
			// restore its own list, then finishes this screen.
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("backposition", mCurrentIndex);
			startActivity(intent);
			overridePendingTransition(R.anim.rank_alpha_in,R.anim.slide_right_out);
			finish();
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down counts; auto-repeat events from a held key fall through to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// Unlike the Up path this does not call finish(); with FLAG_ACTIVITY_CLEAR_TOP, if
			// MainActivity is already in the task, the activities above it are removed. Returning
			// true stops the default back action from also running.
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("backposition", mCurrentIndex);
			startActivity(intent);
			overridePendingTransition(R.anim.rank_alpha_in,R.anim.slide_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initVariable() {
		mContext = this;
		mResources = getResources();
		// The handler is created first so the catch blocks below can post to it. It is also
		// registered globally so that other screens can reach this one.
		mDayHandler = new DayHandler(this);
		Handler_Manager.getInstance().setHandler_Today(mDayHandler);
		mInflater = LayoutInflater.from(mContext);

		Intent intent = getIntent();
		mIntentDate = intent.getStringExtra("DayDate");
		mCurrentIndex = intent.getIntExtra("position", 0);
		mUserId=intent.getStringExtra("FRIENDID");
		//传递过来的数据
		AllDaySportsData allData=intent.getParcelableExtra("AllData");


		// The AllData parcelable is required; if it is missing, allData is null and this line
		// throws a NullPointerException.
		mMapDaySportDataModels=allData.getMapDaySportData();

		 mListWeekLoad = new ArrayList<String>();
		
		mListDates = new ArrayList<String>(mMapDaySportDataModels.keySet());
		// The keys are sorted as plain strings; because the date format is zero-padded and
		// fixed-width, string order matches time order.
		Collections.sort(mListDates);
		
		String fontPath = "fonts/Roboto-Light.ttf";
		mTypeface = Typeface.createFromAsset(getAssets(), fontPath);

		try {
			mSportDataBiz = new SportDataBiz(mContext);

			mPersonalInfoBiz = new PersonalInfoBiz(mContext);
			mUserSportDataStatisticsBiz = new UserSportDataStatisticsBiz(
					mContext);
			// The profile and the earliest record time are both read here; a failure leaves them
			// at their previous (default) values.
			mPersonalInfoModel = mPersonalInfoBiz.queryDB();
			// 获取最早一天的数据的时间
			mEarliestRecordTime = mUserSportDataStatisticsBiz
					.getEarliestRecordTime(mUserId);
		
		} catch (ReLoginException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			// Only types 1 and 2 map to a message text; message 1000 then sends the user to
			// EntryActivity with that text.
			if (e.getType() == 1) {
				strMsg = mResources
						.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2) {
				strMsg = mResources
						.getString(R.string.recover_token_password_error);
			}
			mDayHandler.obtainMessage(1000, strMsg)
					.sendToTarget();
		} catch (BusinessException e) {
			// Business errors only produce the generic server error toast (1004).
			LogUtils.e(mContext, e.getMessage(), e);
			mDayHandler.obtainMessage(1004)
					.sendToTarget();
		}

	}

	private void initView() {
		mActionBar = getActionBar();
		// Enables the Up arrow, which onOptionsItemSelected handles as android.R.id.home.
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);

		mActionBar.setTitle(mResources.getString(R.string.history_detail));
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		mHeight = displayMetrics.heightPixels;
		mWidth = displayMetrics.widthPixels;
		// One dialog is reused for every month load: it is shown on the UI thread and dismissed in
		// the worker's finally block.
		mDealDialog = new ProgressDialog(mContext);
		// 设置标题和内容
		mDealDialog.setTitle(mResources.getString(R.string.please_wait));
		mDealDialog.setMessage(mResources.getString(R.string.loading_now));
		
			scal_s_Anim = AnimationUtils.loadAnimation(getApplicationContext(),
					R.anim.scale_to_s);
			scal_b_Anim = AnimationUtils.loadAnimation(getApplicationContext(),
					R.anim.scale_to_b);
			alpah_Enter_Amin = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.alpha_enter_);
			alpah_Out_Amin = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.alpha_out_);

		
		mGallery = (MyGallery) findViewById(R.id.gallery);
		daydata_cover=(RelativeLayout) findViewById(R.id.daydata_cover);
		today_main_layout = (RelativeLayout) findViewById(R.id.today_main_layout);
		today_loading = (RelativeLayout) findViewById(R.id.today_loading);

			// The data is already in memory from the intent, so the main layout is shown right
			// away and the loading layout is hidden.
			today_main_layout.setVisibility(View.VISIBLE);
			today_loading.setVisibility(View.GONE);
		mGalleryAdapter = new GalleryAdapter(mContext);
		mGallery.setAdapter(mGalleryAdapter);
		// Restores the page the caller asked for through the position extra.
		mGallery.setSelection(mCurrentIndex);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					final int position, long id) {
				// Keeps mCurrentIndex in step with the gallery so that back and Up navigation
				// return the correct position.
				mCurrentIndex = position;
				mCurrentDate = mListDates.get(mCurrentIndex);
				// Analytics only: the last 8 positions count as day detail views, the rest as
				// older data. For example, with 30 dates, positions 22 to 29 are day details.
				if (position >= mListDates.size() - 8) {
					setTagEvent("android-Historical trend", "operation",
							"Check the day details");
				} else {
					setTagEvent("android-Historical trend", "operation",
							"See 7 days prior to the data");
				}
					// Older data is fetched only when the user reaches the first, earliest loaded
					// page.
					if(mCurrentIndex==0){
						try {
							long lEarliestRecordTimeMillis = TimeUtils.parseMillis(mEarliestRecordTime,"yyyy-MM-dd HH:mm:ss");
							lEarliestRecordTimeMillis = TimeUtils.remainMillis(lEarliestRecordTimeMillis);
							long lCurMillis = TimeUtils.parseMillis(mCurrentDate,"yyyy-MM-dd HH:mm:ss");
							// If the first page already is the earliest recorded day, there is
							// nothing older to fetch and no thread is started.
							if (lEarliestRecordTimeMillis != lCurMillis) {
										mDealDialog.show();
										new Thread(new Runnable() {
											@Override
											public void run() {
												// 上一个月的第一天
												String strLastMonthFirstDay = null;
												// 这个月的第一天
												String strThisMonthFirstDay = null;
												try {
													// Fetch range for a date in month M: from day 1 of
													// month M-1 up to day 1 of month M.
													strLastMonthFirstDay = TimeUtils.getFirstDayLastMonth(mListDates.get(position));
													strThisMonthFirstDay = TimeUtils.getFirstDayInMonth(mListDates.get(position));
													// strLastMonthFirstDay,strThisMonthFirstDay--从后台获取到的数据
													int iBizCode;
													// Repeats the server query while it returns business
													// code 717; any other code ends the loop.
													do {
														iBizCode = mSportDataBiz.queryDayDS(mUserId, strLastMonthFirstDay,strThisMonthFirstDay);
													} while (717 == iBizCode);
												} catch (NetworkException e) {
													LogUtils.e(mContext, e.getMessage(), e);
													mDayHandler.obtainMessage(
															1001).sendToTarget();
												} catch (NetworkTimeoutException e) {
													LogUtils.e(mContext, e.getMessage(), e);
													mDayHandler
															.obtainMessage(1002)
															.sendToTarget();
												} catch (ServerNotResponseException e) {
													LogUtils.e(mContext, e.getMessage(), e);
													mDayHandler
															.obtainMessage(1003)
															.sendToTarget();
												} catch (BusinessException e) {
													LogUtils.e(mContext, e.getMessage(), e);
													mDayHandler.obtainMessage(1004).sendToTarget();
												} catch (ReLoginException e) {
													LogUtils.e(mContext, e.getMessage(), e);
													String strMsg = null;
													if (e.getType() == 1) {
														strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
													} else if (e.getType() == 2) {
														strMsg = mResources.getString(R.string.recover_token_password_error);
													}
													mDayHandler.obtainMessage(1000, strMsg).sendToTarget();
												} catch (ParseException e) {
													// If either month bound cannot be computed, it stays
													// null and the finally block still runs with it.
													LogUtils.e(mContext, "时间转换异常", e);
												} finally {
													// 一次拿到本月及之前的数据
													getLocalDayData(strLastMonthFirstDay,strThisMonthFirstDay);

													// The old size is captured before the rebuild. When
													// every added day sorts before the old first day,
													// iNewSize - iOldSize is that day's new index. For
													// example, 30 old pages and 61 new ones select index
													// 31, which keeps the same day in view.
													final int iOldSize = mListDates.size();
													mListDates = new ArrayList<String>(mMapDaySportDataModels.keySet());
													Collections.sort(mListDates);
													// Adapter and gallery changes must be made on the UI
													// thread, while the list itself was rebuilt on this
													// worker thread.
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															int iNewSize = mListDates.size();
															int iCurIndex = iNewSize - iOldSize;
															mGalleryAdapter.notifyDataSetChanged();
															mGallery.setSelection(iCurIndex);
														}
													});
													mDealDialog.dismiss();

												}
											}
										}).start();
							}
						} catch (ParseException e) {
							LogUtils.e(mContext, "时间转换异常", e);
						}
				
					}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 设置图表数据
	 * 
	 * @param dayHalfHourData
	 *            半小时的数据
	 * @param daySportHistogramLayout
	 *            图表的上级父布局
	 */
	private void setHistogramByData(List<Integer> dayHalfHourData,
			LinearLayout daySportHistogramLayout) {
		// 寻找最大值
		int maxData = 1;
		// maxData starts at 1, so the division below never divides by zero, and all-zero data
		// still gives bars of the minimum height.
		for (int j = 0; j < dayHalfHourData.size(); j++) {
			if (maxData < dayHalfHourData.get(j)) {
				maxData = dayHalfHourData.get(j);
			}
		}
		// 图表最大高度 160dp
		int maxHeight = ImageUtils.dip2px(mContext, 160);
		// 设置日详页中图表的高度
		for (int i = 0; i < 12; i++) {
			// The layout must have at least 12 children and the list at least 12 values, because i
			// runs from 0 to 11.
			View view = daySportHistogramLayout.getChildAt(i);
			// Bars are scaled so the largest value reaches 95% of maxHeight. For example, with max
			// 200 and maxHeight 480 px, a value of 100 gives 100*480*95/(200*100) = 228 px.
			int itemHeight = (dayHalfHourData.get(i) * maxHeight * 95)
					/ (maxData * 100);
			// Zero results, including small values that integer division rounds down (1 against
			// max 1000 at 480 px gives 0), are raised to 2 px so the bar stays visible.
			if (itemHeight == 0) {
				itemHeight = 2;
			}
			view.getLayoutParams().height = itemHeight;
		}
	}

	/**
	 * 设置图标通过
	 * 
	 * @param caloriCost
	 *            运动消耗
	 * @param caloriIconLayout
	 *            coke图标的父layout
	 * @param grayCostView
	 *            灰色的部分可乐
	 * @return 返回需要显示的文字
	 */
	private String setIconByCaloriCost(int caloriCost,
			LinearLayout caloriIconLayout, ImageView grayCostView) {

		// Stays empty for costs below 27. The only caller passes 30 or more, so in practice the
		// lowest band covers 30 to 44.
		String result = "";
		// 0.3杯可乐
		if (27.0 <= caloriCost && caloriCost < 45.0) {
			View v = caloriIconLayout.getChildAt(0);
			v.setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.today_calorie_coke);
			grayCostView.setVisibility(View.VISIBLE);
			Bitmap bt = BitmapFactory.decodeResource(mResources,
					R.drawable.today_calorie_coke_gray);
			int h = bt.getHeight();
			int w = bt.getWidth();
			// Keeps the top 70% of the gray image's rows; a 100 px tall image gives 70 rows.
			Bitmap res = Bitmap.createBitmap(bt, 0, 0, w, h * 7 / 10);
			grayCostView.setImageBitmap(res);
			bt.recycle();
			result = "0.3杯可乐";
		}// 0.5杯可乐
		else if (45.0 <= caloriCost && caloriCost < 62.99999999999999) {
			View v = caloriIconLayout.getChildAt(0);
			v.setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.today_calorie_coke);
			grayCostView.setVisibility(View.VISIBLE);
			Bitmap bt = BitmapFactory.decodeResource(mResources,
					R.drawable.today_calorie_coke_gray);
			int h = bt.getHeight();
			int w = bt.getWidth();
			Bitmap res = Bitmap.createBitmap(bt, 0, 0, w, h * 3 / 5);
			grayCostView.setImageBitmap(res);
			bt.recycle();
			result = "0.5杯可乐";
		}// 0.7杯可乐
		else if (62.99999999999999 <= caloriCost && caloriCost < 90) {
			View v = caloriIconLayout.getChildAt(0);
			v.setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.today_calorie_coke);
			grayCostView.setVisibility(View.VISIBLE);
			Bitmap bt = BitmapFactory.decodeResource(mResources,
					R.drawable.today_calorie_coke_gray);
			int h = bt.getHeight();
			int w = bt.getWidth();
			Bitmap res = Bitmap.createBitmap(bt, 0, 0, w, h * 9 / 20);
			grayCostView.setImageBitmap(res);
			bt.recycle();
			result = "0.7杯可乐";
		}// 1-3杯可乐
		else if (90 <= caloriCost && caloriCost <= 270) {
			// Rounds half up to whole cokes. For example, 134/90 is about 1.49 and gives 1, 135/90
			// = 1.5 gives 2, and 270 gives 3, so the icon layout needs at least 3 children.
			int count = new BigDecimal(caloriCost / 90f).setScale(0,
					BigDecimal.ROUND_HALF_UP).intValue();
			if (count != 0) {
				// Whole cokes need no gray overlay, so it is hidden here.
				grayCostView.setVisibility(View.GONE);
				for (int i = 0; i < count; i++) {
					// 显示count个可乐
					View view = caloriIconLayout.getChildAt(i);
					view.setVisibility(View.VISIBLE);
					view.setBackgroundResource(R.drawable.today_calorie_coke);
				}
			}
			result = count + "杯可乐";
		}// 冰激凌
		else if (270 < caloriCost && caloriCost <= 570) {
			// Ice cream covers 271 to 570: 271/190 is about 1.43 and gives 1, while 570/190 gives
			// 3.
			int count = new BigDecimal(caloriCost / 190f).setScale(0,
					BigDecimal.ROUND_HALF_UP).intValue();
			for (int i = 0; i < count; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_icecream);
			}
			result = count + "份冰激凌";
		}// 鸡腿
		else if (570 < caloriCost && caloriCost <= 870) {
			// Drumsticks cover 571 to 870: 571/290 is about 1.97 and already rounds to 2, so this
			// band shows 2 or 3 icons.
			int count = new BigDecimal(caloriCost / 290f).setScale(0,
					BigDecimal.ROUND_HALF_UP).intValue();
			for (int i = 0; i < count; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_chicken);
			}
			result = count + "个鸡腿";
		} // 薯条
		else if (870 < caloriCost && caloriCost <= 1170) {
			// Fries cover 871 to 1170: 871/390 is about 2.23 and gives 2, and 1170/390 gives 3.
			int count = new BigDecimal(caloriCost / 390f).setScale(0,
					BigDecimal.ROUND_HALF_UP).intValue();
			for (int i = 0; i < count; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_fries);
			}
			result = count + "袋薯条";
		}// 汉堡
		else if (1170 < caloriCost && caloriCost <= 1470) {
			// Burgers cover 1171 to 1470: 1171/490 is about 2.39 and gives 2, and 1470/490 gives
			// 3.
			int count = new BigDecimal(caloriCost / 490f).setScale(0,
					BigDecimal.ROUND_HALF_UP).intValue();
			for (int i = 0; i < count; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_hamberg);
			}
			result = count + "个汉堡";
		} else if (1470 <= caloriCost) {
			for (int i = 0; i < 3; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_hamberg);
			}
			result = "3个汉堡";
		}
		return result;
	}

	/**
	 * Passes the current map in and stores whatever map the query returns. On a BusinessException
	 * the old map is kept and the error is only logged. This method is called from the worker
	 * thread.
	 */
	private void getLocalDayData(String strFrom, String strTo) {
		try {
			// 查本地数据库
			mMapDaySportDataModels = mSportDataBiz.queryDayDB(mUserId,
					strFrom,
					strTo, mMapDaySportDataModels);
		} catch (BusinessException e) {
			LogUtils.e(mContext, e.getMessage(), e);
		}
	}
	
	/**
	 * Holds the activity only weakly, so a message still queued does not keep a closed screen in
	 * memory; once the activity has been collected, messages are dropped.
	 */
	static class DayHandler extends Handler {
		private WeakReference<OtherDayActivity> mActivity;

		public DayHandler(OtherDayActivity activity) {
			mActivity = new WeakReference<OtherDayActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			OtherDayActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case 1001:
					ToastUtils.showShort(activity,
							activity.mResources
									.getString(R.string.network_instability));
					break;
				// Code 1000 opens the login entry screen with isClearLoginCache set, then toasts
				// the text carried in msg.obj.
				case 1000:
					Intent intent = new Intent(activity, EntryActivity.class);
					intent.putExtra("isClearLoginCache", true);
					activity.startActivity(intent);
					ToastUtils.showShort(activity, msg.obj.toString());
					break;
				case 1002:
					ToastUtils.showShort(activity,
							activity.mResources
									.getString(R.string.network_timeout));
					break;
				case 1003:
					ToastUtils.showShort(activity,
							activity.mResources
									.getString(R.string.server_not_response));
					break;
				case 1004:
					ToastUtils
							.showShort(
									activity,
									activity.mResources
											.getString(R.string.server_error));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * View holder stored as the tag of each inflated page, so a reused page skips the findViewById
	 * lookups.
	 */
	class DaySportDataHoler {
		// 日期说明
		TextView day_name;
		// 日期
		TextView day_date;
		// 更新时间
		TextView day_date_updatetime;
		// 距离
		LinearLayout mDay_distance;
		// 步数
		LinearLayout mDay_step;
		// 距离数值(公里数)
		TextView mDay_distance_Data_v2;

		LinearLayout mDay_Floor;// 楼梯方式
		// 环绕进度
		MyCycleView mCycleView;

		CircleProgress mCircleProgress;// circleProgress(deep sleep)
		// 步数及楼梯数值
		TextView mDay_Step_Data_v2, mDay_Step_Data_v3, mDay_Floor_Data_v2;
		TextView mDay_arm_v3;
		TextView mDay_last_run_time_v3;
		// 消耗卡路里文字描述
		TextView mDay_Calori_Cost_Des;
		// 消耗卡路里的图标
		LinearLayout Calori_Cost_icon;
		// 消耗0个可乐
		TextView Calori_Cost_none;
		// 左右滑动按钮及灰色可乐
		ImageView to_after, to_before, gray_cost;
		View calori_cost_h;
		// 消耗卡路里及睡眠区域
		RelativeLayout mDay_calori_cost_area, mDay_sleep_area;
		View day_sport_data;
		View calori_cost;
		// 装载图表的图形界面
		LinearLayout day_sport_histogram;
		RelativeLayout day_sport_histogram_loading, day_personal_nobanding_layout;
		// 排名的布局
		LinearLayout day_personal_rank_layout;
		// 排名名次
		TextView day_personal_ranking;
		// v2的界面
		RelativeLayout v2_Layout;
		// v3的界面
		RelativeLayout V3_layout;
		RelativeLayout mDay_Top_Area, mDay_Body_Area;
		LinearLayout mDay_Feet_Area;
	}

	class GalleryAdapter extends BaseAdapter {

		private Context mContext;
		/**
		 * Computed once when the adapter is built; if parsing fails it keeps the long default of 0
		 * and no page matches it.
		 */
		private long mEarliestRecordTimeMillis;

		public GalleryAdapter(Context context) {
			mContext = context;
			try {
				mEarliestRecordTimeMillis = TimeUtils.parseMillis(mEarliestRecordTime, "yyyy-MM-dd HH:mm:ss");
				mEarliestRecordTimeMillis = TimeUtils.remainMillis(mEarliestRecordTimeMillis);
			} catch (ParseException e) {
				LogUtils.e(mContext, "时间转换异常", e);
			}
		}

		@Override
		public int getCount() {
			return mListDates.size();
		}

		@Override
		public Object getItem(int position) {
			// Pages are bound directly from mListDates and the map, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DaySportDataHoler holder;
			// Both sub-layouts are inflated on every call, but they are only attached below when a
			// new page is inflated.
			View calori_cost = mInflater.inflate(
					R.layout.day_item_calori_cost_, null);
			View day_sport_data = mInflater.inflate(R.layout.day_sport_data_,
					null);
			if (convertView == null) {
				 holder = new DaySportDataHoler();
				 convertView = mInflater.inflate(R.layout.day_today_, null);
			
				holder.mDay_Top_Area = (RelativeLayout) convertView
						.findViewById(R.id.mDay_Top_Area);
				holder.mDay_Body_Area = (RelativeLayout) convertView
						.findViewById(R.id.mDay_Body_Area);
				holder.mDay_Feet_Area = (LinearLayout) convertView
						.findViewById(R.id.mDay_Feet_Area);
				holder.day_personal_nobanding_layout = (RelativeLayout) convertView
						.findViewById(R.id.day_personal_nobanding_layout);
				// The sport data and calorie sections are placed into the body and footer areas of
				// the page shell.
				holder.mDay_Body_Area.addView(day_sport_data);
				holder.mDay_Feet_Area.addView(calori_cost);
				//排名数据
				holder.day_personal_ranking = (TextView) convertView
						.findViewById(R.id.day_personal_ranking);
				holder.day_name = (TextView) convertView
						.findViewById(R.id.day_name);
				holder.day_date = (TextView) convertView
						.findViewById(R.id.day_date);
				holder.day_date_updatetime = (TextView) convertView
						.findViewById(R.id.day_date_updatetime);
				holder.to_after = (ImageView) convertView
						.findViewById(R.id.to_after);
				holder.to_before = (ImageView) convertView
						.findViewById(R.id.to_before);	
				//数据v2加载数据
				holder.v2_Layout=(RelativeLayout) convertView.findViewById(R.id.V2_layout);
				
				holder.mDay_step = (LinearLayout) convertView
						.findViewById(R.id.mDay_step);
				holder.mDay_Floor = (LinearLayout) convertView
						.findViewById(R.id.mDay_Floor);
				holder.mDay_distance = (LinearLayout) convertView
						.findViewById(R.id.mDay_distance);
				holder.mDay_Step_Data_v2 = (TextView) convertView
						.findViewById(R.id.mDay_Step_Data_v2);
				holder.mDay_Floor_Data_v2 = (TextView) convertView
						.findViewById(R.id.mDay_Floor_Data_v2);
				holder.mDay_distance_Data_v2 = (TextView) convertView
						.findViewById(R.id.mDay_distance_Data_v2);
				//数据v3加载数据
				holder.V3_layout=(RelativeLayout) convertView.findViewById(R.id.V3_layout);
				holder.mCycleView = (MyCycleView) convertView
						.findViewById(R.id.V3_Arm_Progress);
				holder.mDay_Step_Data_v3 = (TextView) convertView
						.findViewById(R.id.mDay_Step_Data_v3);
				holder.mDay_arm_v3 = (TextView) convertView
						.findViewById(R.id.mDay_step_arm_v3);
				holder.mDay_last_run_time_v3 = (TextView) convertView
						.findViewById(R.id.mDay_last_run_time_v3);
				
				holder.mDay_Calori_Cost_Des = (TextView) convertView
						.findViewById(R.id.mDay_Calori_Cost_Des);
				// 卡路里图标
				holder.Calori_Cost_icon = (LinearLayout) convertView
						.findViewById(R.id.Calori_Cost_icon);
				holder.Calori_Cost_none = (TextView) convertView
						.findViewById(R.id.Calori_Cost_none);
				holder.gray_cost = (ImageView) convertView
						.findViewById(R.id.gray_cost);

				// The sleep and calorie areas are looked up inside calori_cost, which was just
				// added to mDay_Feet_Area.
				holder.mDay_sleep_area = (RelativeLayout) calori_cost
						.findViewById(R.id.mDay_sleep_area);
				holder.mDay_calori_cost_area = (RelativeLayout) calori_cost
						.findViewById(R.id.mDay_calori_cost_area);
				holder.mCircleProgress = (CircleProgress) convertView
						.findViewById(R.id.mDay_sleep_item_cycle);
				convertView.setTag(holder);
			} else {
				holder = (DaySportDataHoler) convertView.getTag();
			}
			
			// Typefaces are applied on every bind, for new and reused pages alike.
			holder.mDay_Step_Data_v3.setTypeface(mTypeface);
			holder.mDay_arm_v3.setTypeface(mTypeface);
			holder.mDay_last_run_time_v3.setTypeface(mTypeface);
			
			holder.mDay_Step_Data_v2.setTypeface(mTypeface);
			holder.mDay_Floor_Data_v2.setTypeface(mTypeface);
			holder.mDay_Calori_Cost_Des.setTypeface(mTypeface);
			holder.day_personal_ranking.setTypeface(mTypeface);
			holder.day_name.setTypeface(mTypeface);
			holder.day_date.setTypeface(mTypeface);
			
			holder.mDay_distance_Data_v2.setTypeface(mTypeface);
			// These ring and progress values are fixed constants here, not taken from
			// daySportModel.
			holder.mCycleView.setDrawable(getResources().getDrawable(
					R.drawable.ring_green));
			holder.mCycleView.setDrawPercent(307.0F);
			holder.mCircleProgress.setMainProgress(58);
			holder.mCircleProgress.setSubProgress(100);
			
			// INVISIBLE keeps the hidden version's space in the layout, while the body height is
			// set per version: 212 dp for v2 and 300 dp for v3.
			if (mIDOVersion == 2) {
				holder.V3_layout.setVisibility(View.INVISIBLE);
				holder.v2_Layout.setVisibility(View.VISIBLE);
				holder.mDay_sleep_area.setVisibility(View.GONE);
				holder.mDay_Body_Area.getLayoutParams().height = ImageUtils
						.dip2px(mContext, 212);
			} else if (mIDOVersion == 3) {
				holder.V3_layout.setVisibility(View.VISIBLE);
				holder.mDay_sleep_area.setVisibility(View.VISIBLE);
				holder.v2_Layout.setVisibility(View.INVISIBLE);
				holder.mDay_Body_Area.getLayoutParams().height = ImageUtils
						.dip2px(mContext, 300);
			}
			try {
				// Final so the click listeners below capture this page's date. The listeners are
				// set again on every bind, so a reused page gets the date it currently shows.
				final String strSelectedDayTime = mListDates.get(position);
				DaySportDataModel daySportModel = mMapDaySportDataModels
						.get(strSelectedDayTime);
				// Turns a key in the form yyyy-MM-dd HH:mm:ss into the short month-and-day label;
				// a parse failure skips the rest of the bind.
				String formatStr = TimeUtils.format(strSelectedDayTime,
						"yyyy-MM-dd HH:mm:ss",
						"M月d日");
				holder.mDay_calori_cost_area
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								isNeedFresh=true;
								// Opens calorie analysis for this user and date; TYPE HISDAY marks
								// the request as coming from the history screen.
								Intent intent = new Intent(mContext,
										CalorieAnalyseActivity.class);
								intent.putExtra("UserId", mUserId);
								intent.putExtra("DAYDATE", strSelectedDayTime);
								// 历史界面
								intent.putExtra("TYPE", "HISDAY");

								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								overridePendingTransition(R.anim.slide_right_in,R.anim.rank_alpha_out);
							}
						});
				holder.mDay_sleep_area
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Bundle bundle = new Bundle();
								bundle.putString("DayDate", strSelectedDayTime);
								isNeedFresh=true;
								// Sends message 28, with the page date in a bundle, to the handler
								// registered under the name main.
								Handler_Manager
										.getInstance()
										.sentMessage(
												28,
												bundle, "main");
							}
						});
				// 左右滑动切换时间
				holder.to_after.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A key event moves the gallery by one page, which fires onItemSelected,
						// so stepping left onto position 0 can start a month load.
						mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					}
				});
				holder.to_before.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
					}
				});

				// Final copy of holder so the anonymous listeners below can capture it.
				final DaySportDataHoler holer=holder; 
				holder.mDay_Floor.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 楼梯
						if (holer.mDay_step.isShown()) {
							scal_b_Anim
									.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											holer.mDay_distance
													.setVisibility(View.VISIBLE);
											holer.mDay_step
													.setVisibility(View.GONE);
											holer.mDay_distance
													.startAnimation(scal_s_Anim);
										}
									});
							alpah_Enter_Amin
									.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											holer.mDay_distance
													.setVisibility(View.GONE);
											holer.mDay_step
													.setVisibility(View.VISIBLE);
										}
									});
							scal_s_Anim
									.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											holer.mDay_distance
													.startAnimation(alpah_Out_Amin);
											holer.mDay_step
													.startAnimation(alpah_Enter_Amin);
										}
									});
							holer.mDay_step.startAnimation(scal_b_Anim);
						} else {
							scal_b_Anim
									.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											holer.mDay_distance
													.setVisibility(View.GONE);
											holer.mDay_step
													.setVisibility(View.VISIBLE);
											holer.mDay_step
													.startAnimation(scal_s_Anim);
										}
									});
							scal_s_Anim
									.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {

											holer.mDay_distance
													.setVisibility(View.GONE);
											holer.mDay_step
													.setVisibility(View.VISIBLE);
										}
									});
							holer.mDay_distance.startAnimation(scal_b_Anim);
						}

					}
				});
				holder.mDay_step.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same chain as the floor click, started from the step area.
						if (holer.mDay_step.isShown()) {
							scal_b_Anim
									.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											holer.mDay_distance
													.setVisibility(View.VISIBLE);
											holer.mDay_step
													.setVisibility(View.GONE);
											holer.mDay_distance
													.startAnimation(scal_s_Anim);
										}
									});
							alpah_Enter_Amin
									.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											holer.mDay_distance
													.setVisibility(View.GONE);
											holer.mDay_step
													.setVisibility(View.VISIBLE);
										}
									});
							scal_s_Anim
									.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											holer.mDay_distance
													.startAnimation(alpah_Out_Amin);
											holer.mDay_step
													.startAnimation(alpah_Enter_Amin);
										}
									});
							holer.mDay_step.startAnimation(scal_b_Anim);
						} else {
							scal_b_Anim
									.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											holer.mDay_distance
													.setVisibility(View.GONE);
											holer.mDay_step
													.setVisibility(View.VISIBLE);
											holer.mDay_step
													.startAnimation(scal_s_Anim);
										}
									});
							scal_s_Anim
									.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {

											holer.mDay_distance
													.setVisibility(View.GONE);
											holer.mDay_step
													.setVisibility(View.VISIBLE);
										}
									});
							holer.mDay_distance.startAnimation(scal_b_Anim);
						}

					}
				});

				if (daySportModel != null) {
					// 步数
					holder.mDay_Step_Data_v2.setText(String.valueOf(daySportModel
							.getSteps()));
					holder.mDay_Step_Data_v3.setText(String.valueOf(daySportModel
							.getSteps()));
					// A zero distance leaves the text view unchanged.
					if (daySportModel.getDistance() != 0) {
						holder.mDay_distance_Data_v2.setText(NumUtils.divideThousand(daySportModel.getDistance(), 1));
					}
					holder.mDay_Floor_Data_v2.setText(String.valueOf(daySportModel
							.getFloor()));
					int caloriCost = daySportModel.getCalorie();
					// Below 30 kcal no food icons are shown, only the text and the
					// Calori_Cost_none view.
					if (caloriCost < 30) {
						holder.mDay_Calori_Cost_Des.setText("运动消耗"
								+ caloriCost + "千卡 ");
						holder.Calori_Cost_none.setVisibility(View.VISIBLE);
					} else {
						String res = setIconByCaloriCost(caloriCost,
								holder.Calori_Cost_icon, holder.gray_cost);
						// Appends the food equivalent returned by setIconByCaloriCost, after it
						// has filled in the icons.
						holder.mDay_Calori_Cost_Des.setText("运动消耗"
								+ caloriCost + "千卡 ≈ " + res);
						holder.Calori_Cost_none.setVisibility(View.GONE);
					}
					holder.day_name
							.setText(TimeUtils
									.getComparedDateStringCN(strSelectedDayTime,
											"yyyy-MM-dd HH:mm:ss"));
					holder.day_date.setText(formatStr);
				} else {
					// A date with no model still gets its labels and shows 0 kcal.
					holder.day_name
							.setText(TimeUtils
									.getComparedDateStringCN(strSelectedDayTime,
											"yyyy-MM-dd HH:mm:ss"));
					holder.day_date.setText(formatStr);
					holder.mDay_Calori_Cost_Des.setText("运动消耗0千卡 ");
					holder.Calori_Cost_none.setVisibility(View.VISIBLE);
				}
				long lCurSelectedMillis = TimeUtils.parseMillis(
						strSelectedDayTime, "yyyy-MM-dd HH:mm:ss");
				// The back arrow is dimmed to 30% on the earliest recorded day, and the forward
				// arrow on the last page.
				if (mEarliestRecordTimeMillis == lCurSelectedMillis) {
					holder.to_before.setAlpha(0.3F);
				}
				if(position == mListDates.size() -1) {
					holder.to_after.setAlpha(0.3F);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

}

/*
 * Shows a friend's daily step and floor history as a horizontally scrolling bar chart in which
 * each gallery item is one date, with the selected date's totals shown above the gallery. onResume
 * loads about a year of day records, from the server when the network is up and then from the
 * local database through getLocalDayData, into mMapDaySportDataModels. It then rebuilds mListDates
 * as the sorted keys, raises the scaling maxima and refreshes the gallery. Selecting the first
 * item fetches the month before it in the background unless that date matches the earliest record
 * time. Worker threads report failures through HisHandler, which shows toasts or opens
 * EntryActivity, and clicks open a day-detail screen or share through ShareUtils.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdatec.app.R;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.biz.PersonalInfoBiz;
import com.valdatec.app.biz.ShareBiz;
import com.valdatec.app.biz.SportDataBiz;
import com.valdatec.app.biz.UserSportDataStatisticsBiz;
import com.valdatec.app.biz.support.ShareInfo;
import com.valdatec.app.db.model.DaySportDataModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.AllDaySportsData;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.support.Handler_Manager;
import com.valdatec.app.ui.widget.HisGallery;
import com.valdatec.app.ui.widget.MyImageView;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.ShareUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mListDates and mMapDaySportDataModels are replaced from worker threads and read by the adapter
 * and selection listener on the UI thread. Each replacement is followed by notifyDataSetChanged
 * posted through runOnUiThread.
 */
public class FriendHisActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	private static final String TAG = "FriendHisActivity";
	private TextView His_Day_Step, His_Day_Floor, mHis_Day_Date, his_floor_unit,
			his_step_unit, his_point_line;

	private RelativeLayout mDay_Sports_Histogram, His_Sports_Data,
			his_main_layout, his_loading_layout,
			margin_top_layout;
	private TextView his_gallery_margintop;
	private HisGallery mHisGallery;
	/**
	 * window_Height is only compared against 1184 in initView; pointLine_marginBottom is 1dp in
	 * pixels, subtracted when sizing the pointer line above the selected bar.
	 */
	private int window_Height, window_Width, pointLine_marginBottom;
	private DisplayMetrics displayMetrics;
	private ProgressDialog mDealDialog;
	private String mUserId;
	private String uName;

	/**
	 * Key of the selected date in "yyyy-MM-dd HH:mm:ss" form; only its first 10 characters are
	 * displayed.
	 */
	private String mCurrentDate;

	private int mHeight, mWidth;

	private ActionBar mActionBar;

	private Resources mResources; // 资源

	/**
	 * Also sent as the "position" extra when the day-detail screen is opened.
	 */
	private int mCurrentIndex; // 当前选中的历史项

	/**
	 * Passed into queryDayDB and replaced by its return value, so the same map collects each range
	 * that is loaded.
	 */
	private Map<String, DaySportDataModel> mMapDaySportDataModels; // 日期到当天运动数据的映射

	private HisHandler mHisHandler;
	private Context mContext;

	private SportDataBiz mSportDataBiz; // 运动数据Biz层
	private PersonalInfoBiz mPersonalInfoBiz; // 个人信息
	private ShareBiz mShareBiz; // 分享
	private ImageBiz mImageBiz; // 图片
	private UserSportDataStatisticsBiz mUserSportDataStatisticsBiz; // 用于获取最早记录时间

	/**
	 * Compared with the oldest loaded date to decide whether the previous month should be fetched
	 * when the first gallery item is selected.
	 */
	private String mEarliestRecordTime; // 最早记录时间
	private int toShowIndex = 0;
	private HisAdpter mHisAdapter;
	private Typeface mTypeface;
	private MyImageView His_Scroll_Guide;
	/**
	 * Maps a gallery position to its steps bar height in pixels; written by initHistoryHistogram
	 * as items are bound and read by the selection listener to size the pointer line.
	 */
	private HashMap<Integer, Integer> itemHeight_Map;
	private View mMenuShareView;

	private View mShareToWxSessionView;
	private View mShareToWxTimelineView;
	private AlertDialog mShareDialog;
	/**
	 * Ascending date keys of mMapDaySportDataModels; gallery position i shows mListDates.get(i),
	 * so index 0 is the oldest loaded date.
	 */
	private List<String> mListDates;

	/**
	 * Pixel height of a steps bar at mMaxSteps, set to 200dp by the HisAdpter constructor and also
	 * used as the full height of the pointer line.
	 */
	private int mMaxStepsH;
	private int showingIndex = -1;
	/**
	 * Both maxima start at 1 so the divisions in initHistoryHistogram never divide by zero when no
	 * data is loaded; onResume only ever raises them.
	 */
	private int mMaxSteps = 1;
	private int mMaxFloors = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.his_);
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		window_Width = displayMetrics.widthPixels;
		window_Height = displayMetrics.heightPixels;

		// initVariable must run first, because initView reads uName, mResources, mTypeface and
		// mHisHandler, which it sets.
		initVariable();
		initView();
	}

	private void initVariable() {
		itemHeight_Map = new HashMap<Integer, Integer>();
		pointLine_marginBottom = ImageUtils.dip2px(this, 1);
		mContext = this;
		mResources = getResources();
		// The handler is created before the Biz objects so that their catch blocks below can post
		// to it. It is also registered with Handler_Manager, and messages 17 and 21 handled by
		// HisHandler are not sent anywhere in this class.
		mHisHandler = new HisHandler(this);
		ExitActivity.getInstance().addActivity(this, "FriendHisActivity");
		Handler_Manager.getInstance().setHandler_History(mHisHandler);
		// 设置字体
		String fontPath = "fonts/Roboto-Light.ttf";
		// 载入字体
		mTypeface = Typeface.createFromAsset(getAssets(), fontPath);
		mMapDaySportDataModels = new HashMap<String, DaySportDataModel>();
		mListDates = new ArrayList<String>();
		// mUserId is the friend whose records every query below uses; uName only feeds the title
		// and the detail screen.
		mUserId = getIntent().getStringExtra("FRIENDID");
		uName = getIntent().getStringExtra("UName");
		try {
			mSportDataBiz = new SportDataBiz(mContext);
			mPersonalInfoBiz = new PersonalInfoBiz(mContext);
			mShareBiz = new ShareBiz(mContext);
			mImageBiz = new ImageBiz(mContext);
			mUserSportDataStatisticsBiz = new UserSportDataStatisticsBiz(mContext);
			// The earliest record time is read synchronously here, on the UI thread, during
			// onCreate.
			mEarliestRecordTime = mUserSportDataStatisticsBiz
					.getEarliestRecordTime(mUserId);

		} catch (ReLoginException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			// ReLoginException type 1 or 2 picks the message text; message 1000 makes HisHandler
			// open EntryActivity with the login cache flag and show that text.
			if (e.getType() == 1) {
				strMsg = mResources
						.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2) {
				strMsg = mResources
						.getString(R.string.recover_token_password_error);
			}
			mHisHandler.obtainMessage(1000,
					strMsg).sendToTarget();
		} catch (BusinessException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			// Message 1004 shows the server-error toast.
			mHisHandler.obtainMessage(1004)
					.sendToTarget();

		}

	}

	private void initView() {
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true); // 添加返回符号
		mActionBar.setDisplayShowTitleEnabled(true); // 显示标题
		mActionBar.setDisplayShowHomeEnabled(false); // 不显示logo
		mActionBar.setTitle(uName + "的历史记录");
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		mHeight = displayMetrics.heightPixels;
		mWidth = displayMetrics.widthPixels;
		mHisGallery = (HisGallery) findViewById(R.id.hisGallery);
		His_Day_Step = (TextView) findViewById(R.id.His_Day_Step);
		His_Day_Floor = (TextView) findViewById(R.id.His_Day_Floor);
		mHis_Day_Date = (TextView) findViewById(R.id.His_Day_Date);
		his_floor_unit = (TextView) findViewById(R.id.his_floor_unit);
		his_step_unit = (TextView) findViewById(R.id.his_step_unit);
		his_point_line = (TextView) findViewById(R.id.his_point_line);
		His_Day_Step.setTypeface(mTypeface);
		His_Day_Floor.setTypeface(mTypeface);
		mHis_Day_Date.setTypeface(mTypeface);
		his_step_unit.setTypeface(mTypeface);
		his_floor_unit.setTypeface(mTypeface);
		His_Sports_Data = (RelativeLayout) findViewById(R.id.His_Sports_Data);
		his_loading_layout = (RelativeLayout) findViewById(R.id.his_loading_layout);
		his_main_layout = (RelativeLayout) findViewById(R.id.his_main_layout);
		margin_top_layout = (RelativeLayout) findViewById(R.id.margin_top_layout);
		His_Scroll_Guide = (MyImageView) findViewById(R.id.His_Scroll_Guide);
		his_gallery_margintop = (TextView) findViewById(R.id.his_gallery_margintop);
		// Only when the screen is exactly 1184 pixels tall, the top layout gets a fixed 20dp top
		// margin and the spacer text is made INVISIBLE, which keeps its space in the layout.
		if (window_Height == 1184) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, ImageUtils.dip2px(mContext, 20), 0, 0);
			margin_top_layout.setLayoutParams(lp);
			his_gallery_margintop.setVisibility(View.INVISIBLE);
		}
		// The share dialog is built once and reused; HisHandler shows it on message 17, and both
		// of its rows send clicks to onClick.
		mShareDialog = new AlertDialog.Builder(mContext).create();
		mMenuShareView = View.inflate(this, R.layout.share_menu, null);
		mShareToWxSessionView = mMenuShareView.findViewById(R.id.share_to_wx_session);
		mShareToWxTimelineView = mMenuShareView.findViewById(R.id.share_to_wx_timeline);
		mShareDialog.setTitle(mResources.getString(R.string.share_to));
		mShareDialog.setView(mMenuShareView);
		mShareToWxSessionView.setOnClickListener(this);
		mShareToWxTimelineView.setOnClickListener(this);
		// Progress dialog shown during the previous-month fetch and during sharing; each worker
		// dismisses it in its finally block.
		mDealDialog = new ProgressDialog(mContext);
		mDealDialog.setTitle(mResources.getString(R.string.please_wait));
		mDealDialog.setMessage(mResources.getString(R.string.loading_now));
		His_Sports_Data.setOnClickListener(this);
		mHisAdapter = new HisAdpter(mContext);
		mHisGallery.setAdapter(mHisAdapter);
		mHisGallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(final AdapterView<?> parent,
							View view, final int position, long id) {
						// Selection drives both the header texts and the older-data loading, so
						// mListDates must already hold an entry for every gallery position.
						mCurrentIndex = position;
						mCurrentDate = mListDates.get(position);
						DaySportDataModel daySportDataModel = mMapDaySportDataModels
								.get(mCurrentDate);
						// substring(0, 10) keeps the yyyy-MM-dd part of the key.
						mHis_Day_Date.setText(mCurrentDate.substring(0, 10));
						if (daySportDataModel != null) {
							His_Day_Step.setText(String
									.valueOf(daySportDataModel.getSteps()));
							His_Day_Floor.setText(String
									.valueOf(daySportDataModel.getFloor()));
							// The pointer line runs from the top of the selected bar to the top of
							// the bar area: with mMaxStepsH 400px, a 150px bar and a 2px margin it
							// is 248px. This expects getView to have recorded the bar height for
							// this position in itemHeight_Map.
							int lineHeight = mMaxStepsH
									- itemHeight_Map.get(position)
									- pointLine_marginBottom;
							// A bar padded past the full height would make the line negative, so
							// it is clamped to 3dp.
							if (lineHeight < 0) {
								lineHeight = ImageUtils.dip2px(mContext, 3);
							}
							his_point_line.getLayoutParams().height = lineHeight;

						} else {
							// Dates without a model get a 1dp bar, so the line spans nearly the
							// full height and both totals read 0.
							int lineHeight = mMaxStepsH - pointLine_marginBottom;
							his_point_line.getLayoutParams().height = lineHeight;
							His_Day_Step.setText("0");
							His_Day_Floor.setText("0");
						}
						// 滑到最早一天时，如果还没到最早记录时间，就加载上个月的数据
						if (mCurrentIndex == 0) {
							try {
								// The earliest record time, after TimeUtils.remainMillis, is
								// compared with the oldest loaded date; older data is only
								// requested when the two differ.
								long lEarliestRecordTimeMillis = TimeUtils
										.parseMillis(
												mEarliestRecordTime,
												"yyyy-MM-dd HH:mm:ss");
								lEarliestRecordTimeMillis = TimeUtils
										.remainMillis(lEarliestRecordTimeMillis);
								long lCurMillis = TimeUtils.parseMillis(
										mCurrentDate,
										"yyyy-MM-dd HH:mm:ss");

								if (lEarliestRecordTimeMillis != lCurMillis) {
									mDealDialog.show();
									new Thread(new Runnable() {

										@Override
										public void run() {
											String strLastMonthFirstDay = null;
											String strThisMonthFirstDay = null;
											try {
												// The requested range runs from the first day of the
												// previous month to the first day of the month that
												// holds the selected date.
												strLastMonthFirstDay = TimeUtils
														.getFirstDayLastMonth(mListDates
																.get(position));
												strThisMonthFirstDay = TimeUtils
														.getFirstDayInMonth(mListDates
																.get(position));
												int iBizCode;
												// queryDayDS is called again as long as it returns
												// 717; any other code ends the loop.
												do {
													iBizCode = mSportDataBiz
															.queryDayDS(
																	mUserId,
																	strLastMonthFirstDay,
																	strThisMonthFirstDay);
												} while (717 == iBizCode);
											} catch (NetworkException e) {
												LogUtils.e(mContext,
														e.getMessage(), e);
												mHisHandler
														.obtainMessage(1001)
														.sendToTarget();
											} catch (NetworkTimeoutException e) {
												LogUtils.e(mContext,
														e.getMessage(), e);
												mHisHandler
														.obtainMessage(1002)
														.sendToTarget();
											} catch (ServerNotResponseException e) {
												LogUtils.e(mContext,
														e.getMessage(), e);
												mHisHandler
														.obtainMessage(1003)
														.sendToTarget();
											} catch (BusinessException e) {
												LogUtils.e(mContext,
														e.getMessage(), e);
												mHisHandler
														.obtainMessage(1004)
														.sendToTarget();
											} catch (ReLoginException e) {
												LogUtils.e(mContext,
														e.getMessage(), e);
												String strMsg = null;
												if (e.getType() == 1) {
													strMsg = mResources
															.getString(R.string.recover_token_not_found_user_id);
												} else if (e.getType() == 2) {
													strMsg = mResources
															.getString(R.string.recover_token_password_error);
												}
												mHisHandler
														.obtainMessage(
																1000,
																strMsg)
														.sendToTarget();
											} catch (ParseException e) {
												LogUtils.e(mContext, "时间转换异常",
														e);
											} finally {
												// The finally block runs after success or any caught
												// failure, so the local database is still read and
												// the gallery refreshed when the server request
												// fails.
												try {
													mMapDaySportDataModels = mSportDataBiz
															.queryDayDB(
																	mUserId,
																	strLastMonthFirstDay,
																	strThisMonthFirstDay,
																	mMapDaySportDataModels);
												} catch (BusinessException e) {
													LogUtils.e(mContext,
															e.getMessage(), e);
												}
												// The old size is captured before the list is
												// rebuilt, because the selection below depends on
												// how many dates were added.
												final int iOldSize = mListDates
														.size();
												mListDates = new ArrayList<String>(
														mMapDaySportDataModels
																.keySet());
												Collections.sort(mListDates);
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														int iNewSize = mListDates
																.size();
														// The loaded month precedes every date already
														// shown, so the previously first date moves to index
														// new size minus old size: 30 dates growing to 61
														// puts it at 31, keeping the view on the same day.
														int iCurIndex = iNewSize-iOldSize;
														mHisGallery
																.setSelection(iCurIndex);
														mHisAdapter
																.notifyDataSetChanged();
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
		
		
		// Posted on the main-thread handler, so the loading layout is replaced by the main layout
		// 300 ms after initView returns.
		mHisHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				his_loading_layout.setVisibility(View.GONE);
				his_main_layout.setVisibility(View.VISIBLE);
				
			}
		}, 300);
	}

	/**
	 * Binds one column per entry of mListDates. Its constructor also sets the outer mMaxStepsH,
	 * which the selection listener reads, so the adapter must be created before any selection.
	 */
	class HisAdpter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		private int mMaxFloorsH;
		private int mPxBydp;

		public HisAdpter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			// 200dp and 90dp are the full heights of the steps and floors bars; mPxBydp is the 1dp
			// minimum bar height.
			mMaxStepsH = ImageUtils.dip2px(mContext, 200);
			mMaxFloorsH = ImageUtils.dip2px(mContext, 90);
			mPxBydp = ImageUtils.dip2px(mContext, 1);
		}

		@Override
		public int getCount() {
			return mListDates.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are looked up through mListDates and the map, so getItem is not used for data.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HisHolder holder = null;
			// Inflated views keep a HisHolder in their tag, so recycled views skip the
			// findViewById calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.his_item_, null);
				holder = new HisHolder();
				holder.mHis_Day_Steps = (ImageView) convertView
						.findViewById(R.id.mHis_Day_Steps);
				holder.mHis_Day_Floor = (ImageView) convertView
						.findViewById(R.id.mHis_Day_Floor);
				holder.mHis_Day_Date = (TextView) convertView
						.findViewById(R.id.mHis_Day_Date);
				holder.item_layout = (RelativeLayout) convertView
						.findViewById(R.id.item_layoyut);
				holder.mHis_Week_Line = (ImageView) convertView
						.findViewById(R.id.mHis_Week_Line);	
				convertView.setTag(holder);
			} else {
				holder = (HisHolder) convertView.getTag();
			}
			try {
				String strCurDate = mListDates.get(position);
				String strDayName = TimeUtils
						.getDateStringForDayCN(
								strCurDate,
								"yyyy-MM-dd HH:mm:ss");
				holder.mHis_Day_Date.setTypeface(mTypeface);
				holder.mHis_Day_Date.setText(strDayName);
				
				// The week-line marker is shown whenever the day label from getDateStringForDayCN
				// is not numeric, and hidden otherwise.
				if (!StringUtils.isNum(strDayName)) {
					holder.mHis_Week_Line.setVisibility(View.VISIBLE);
				} else {
					holder.mHis_Week_Line.setVisibility(View.INVISIBLE);
				}
				DaySportDataModel daySportDataModel = mMapDaySportDataModels
						.get(strCurDate);
				// Besides sizing the two bars, this records the steps bar height for position in
				// itemHeight_Map.
				initHistoryHistogram(daySportDataModel, mMaxStepsH,
						mMaxFloorsH, mPxBydp, holder.mHis_Day_Steps,
						holder.mHis_Day_Floor, position);
			} catch (ParseException e) {
				LogUtils.e(mContext, "时间转换异常", e);
			}
			return convertView;
		}

	}

	private void initHistoryHistogram(DaySportDataModel daySportModel,
			int iMaxStepsH, int iMaxFloorsH, int iPxBydp,
			ImageView ivSteps, ImageView ivFloors, int position) {
		if (daySportModel != null) {
			// Height is steps times full height over mMaxSteps, computed in long; the factors of
			// 100 cancel. For example, 5000 steps with a maximum of 10000 and 400px gives 200px.
			int iItemStep = (int) (daySportModel.getSteps() * 100L
					* iMaxStepsH / (mMaxSteps * 100));
			
			// Bars shorter than 1dp are raised by 1dp, so days with almost no steps still draw.
			if (iItemStep < iPxBydp) {
				iItemStep += iPxBydp;
			}
			ivSteps.getLayoutParams().height = iItemStep;
			itemHeight_Map.put(position, iItemStep);
			int itemfloor = (int) (daySportModel.getFloor() * 100L * iMaxFloorsH / (mMaxFloors * 100));
			
			// The floors bar is compared with the steps bar, not with the minimum: whenever it is
			// shorter than the steps bar it gets 1dp more.
			if (itemfloor<iItemStep) {
				itemfloor += iPxBydp;
			}
			
			ivFloors.getLayoutParams().height = itemfloor;
		} else {
			// A date without a model gets two 1dp bars and no entry in itemHeight_Map.
			ivSteps.getLayoutParams().height = iPxBydp;
			ivFloors.getLayoutParams().height = iPxBydp;
		}
	}

	class HisHolder {
		ImageView mHis_Week_Line;
		ImageView mHis_Day_Steps;
		ImageView mHis_Day_Floor;
		TextView mHis_Day_Date;
		RelativeLayout item_layout;
	}

	/**
	 * Reads stored day records for the range into the shared map; on failure the error is logged
	 * and the previous map is kept.
	 */
	private void getLocalDayData(String strFrom, String strTo) {
		try {
			mMapDaySportDataModels = mSportDataBiz.queryDayDB(mUserId,
					strFrom, strTo, mMapDaySportDataModels);
		} catch (BusinessException e) {
			LogUtils.e(mContext, e.getMessage(), e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The range runs from the first day of the month 365 days ago up to one day after now, the
		// end formatted with kk, the 1-24 hour field.
		final long lCurMillis = System.currentTimeMillis();
		long lDayFrom = TimeUtils.modDay(lCurMillis, -365);
		long lDayTo = TimeUtils.modDay(lCurMillis, +1);
		final String strDayFrom = TimeUtils.getFirstDayInMonth(lDayFrom);
		final String strDayTo = TimeUtils
				.format(lDayTo,
						"yyyy-MM-dd kk:mm:ss");
		
		if (HttpUtils.isNetworkAvailable(mContext)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// The server query is repeated while it returns 717; the loop body is
						// empty on purpose.
						while (717 == mSportDataBiz
								.queryDayDS(mUserId, strDayFrom, strDayTo)) {
							// 什么也不做
						}
					} catch (NetworkException e) {
						LogUtils.e(mContext, e.getMessage(), e);
						mHisHandler
								.obtainMessage(1001)
								.sendToTarget();
					} catch (NetworkTimeoutException e) {
						LogUtils.e(mContext, e.getMessage(), e);
						mHisHandler
								.obtainMessage(1002)
								.sendToTarget();
					} catch (ServerNotResponseException e) {
						LogUtils.e(mContext, e.getMessage(), e);
						mHisHandler.obtainMessage(1003)
								.sendToTarget();
					} catch (BusinessException e) {
						LogUtils.e(mContext, e.getMessage(), e);
						mHisHandler
								.obtainMessage(1004)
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
						mHisHandler
								.obtainMessage(
										1000,
										strMsg).sendToTarget();
					} finally {
						// Runs after success or failure, so the local records are shown even when
						// the server request fails.
						getLocalDayData(strDayFrom, strDayTo);
						mListDates = new ArrayList<String>(
								mMapDaySportDataModels.keySet());
						// The maxima are raised over every loaded day but never lowered, so
						// earlier values keep the bar scale.
						for (int i = 0; i < mListDates.size(); i++) {
							DaySportDataModel dmodel = mMapDaySportDataModels
									.get(mListDates.get(i));
							if (dmodel != null) {
								if (mMaxSteps < dmodel.getSteps()) {
									mMaxSteps = dmodel.getSteps();
								}
								if (mMaxFloors < dmodel.getFloor()) {
									mMaxFloors = dmodel.getFloor();
								}
							}
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Sorting happens on the UI thread just before selection, which
								// passes the list size to place the gallery at its newest end.
								Collections.sort(mListDates);
								mHisGallery.setSelection(mListDates.size());
								mHisAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			}).start();
		} else {
			// The offline branch repeats the finally block on the calling thread, using only local
			// records.
			getLocalDayData(strDayFrom, strDayTo);
			mListDates = new ArrayList<String>(mMapDaySportDataModels.keySet());
			for (int i = 0; i < mListDates.size(); i++) {
				DaySportDataModel dmodel = mMapDaySportDataModels.get(mListDates
						.get(i));
				if (dmodel != null) {
					if (mMaxSteps < dmodel.getSteps()) {
						mMaxSteps = dmodel.getSteps();
					}
					if (mMaxFloors < dmodel.getFloor()) {
						mMaxFloors = dmodel.getFloor();
					}
				}
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Collections.sort(mListDates);
					mHisGallery.setSelection(mListDates.size());
					mHisAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Static with a WeakReference so queued messages do not keep a finished activity; messages
	 * arriving after it is collected are dropped. Codes 1001 to 1004 map to network-instability,
	 * timeout, no-response and server-error toasts.
	 */
	static class HisHandler extends Handler {
		// 弱引用，避免内存泄露
		private WeakReference<FriendHisActivity> mActivity;

		public HisHandler(FriendHisActivity activity) {
			mActivity = new WeakReference<FriendHisActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FriendHisActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case 1001:
					ToastUtils
							.showShort(
									activity,
									activity.mResources
											.getString(R.string.network_instability));
					break;
				case 1002:
					ToastUtils
							.showShort(
									activity,
									activity.mResources
											.getString(R.string.network_timeout));
					break;
				case 1003:
					ToastUtils
							.showShort(
									activity,
									activity.mResources
											.getString(R.string.server_not_response));
					break;
				case 1004:
					ToastUtils.showShort(activity,
							activity.mResources.getString(R.string.server_error));
					break;
				case 1000:
					// Message 1000 opens EntryActivity with isClearLoginCache set and shows
					// msg.obj as a toast.
					Intent intent = new Intent(activity, EntryActivity.class);
					intent.putExtra("isClearLoginCache", true);
					activity.startActivity(intent);
					ToastUtils.showShort(activity, msg.obj.toString());
					break;
				// Message 17 shows the share dialog, and message 21 selects the gallery position
				// stored under "backposition".
				case 17:
					activity.mShareDialog.show();
					break;
				case 21:
					Bundle rankBl = msg.getData();
					activity.mHisGallery.setSelection(rankBl
							.getInt("backposition"));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			// Result code 1 is returned to the caller both here and on the back key, followed by
			// the same exit animation; every menu item is reported as handled.
			this.setResult(1);
			this.finish();
			overridePendingTransition(R.anim.rank_alpha_in,
					R.anim.slide_right_out);
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isReturn = true;
		// Only the first back-key event, with repeat count 0, finishes the screen; all other keys,
		// and held back repeats, go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			this.setResult(1);
			this.finish();
			overridePendingTransition(R.anim.rank_alpha_in,
					R.anim.slide_right_out);
		} else {
			isReturn = super.onKeyDown(keyCode, event);
		}
		return isReturn;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.His_Sports_Data:
			if (mCurrentIndex < mListDates.size() - 8) {

			}
			// The detail screen receives the whole day map, the selected index, the displayed
			// yyyy-MM-dd text, the friend id and name, with FLAG_ACTIVITY_CLEAR_TOP set.
			AllDaySportsData allDaySportData = new AllDaySportsData(
					mMapDaySportDataModels);
			Intent Friend_detail_intent = new Intent(mContext,
					FriendsOtherDayActivity.class);
			Friend_detail_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Friend_detail_intent.putExtra("FRIENDID", mUserId);
			Friend_detail_intent.putExtra("position", mCurrentIndex);
			Friend_detail_intent.putExtra("DayDate", mHis_Day_Date.getText()
					.toString());
			Friend_detail_intent.putExtra("AllData", allDaySportData);
			Friend_detail_intent.putExtra("UName", uName);
			startActivity(Friend_detail_intent);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.rank_alpha_out);
			break;
		case R.id.share_to_wx_session:
			// Sharing needs the app checked by ShareUtils and a network connection; the share info
			// is fetched on a worker thread, and a null result ends without sharing.
			if (ShareUtils.isWXAppInstalled(mContext)) {
				mShareDialog.dismiss();
				mDealDialog.show();
				if (HttpUtils.isNetworkAvailable(mContext)) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								ShareInfo shareInfo = mShareBiz.shareRankingDS();
								if (shareInfo != null) {
									ShareUtils.shareToWeiXinSession(mContext, shareInfo);
								}
							} catch (NetworkException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								mHisHandler
										.obtainMessage(1001)
										.sendToTarget();
							} catch (NetworkTimeoutException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								mHisHandler
										.obtainMessage(1002)
										.sendToTarget();
							} catch (ServerNotResponseException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								mHisHandler.obtainMessage(1003)
										.sendToTarget();
							} catch (BusinessException e) {
								LogUtils.e(mContext, e.getMessage(), e);
								mHisHandler
										.obtainMessage(1004)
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
								mHisHandler
										.obtainMessage(
												1000,
												strMsg).sendToTarget();
							} finally {
								mDealDialog.dismiss();
							}
						}
					}).start();
				} else {
					Toast.makeText(mContext, "好像没有网络...", Toast.LENGTH_LONG)
							.show();
				}
			} else {
				ToastUtils.showShort(mContext, "您需要先安装微信才能分享给好友");
			}
			break;
		case R.id.share_to_wx_timeline:
			// Timeline sharing additionally needs timeline support, and it downloads the share
			// image through mImageBiz before passing the info to ShareUtils.
			if (ShareUtils.isWXAppInstalled(mContext)) {
				if (ShareUtils.isWXAppSupportTimeline(mContext)) {
					mDealDialog.show();
					mShareDialog.dismiss();
					if (HttpUtils.isNetworkAvailable(mContext)) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									ShareInfo shareInfo = mShareBiz.shareRankingDS();
									if (shareInfo != null) {
										Bitmap bmpImage = mImageBiz.get(shareInfo.getImageUrl());
										shareInfo.setImage(bmpImage);
										ShareUtils.shareToWeiXinTimeline(mContext, shareInfo);
									}
								} catch (NetworkException e) {
									LogUtils.e(mContext, e.getMessage(), e);
									mHisHandler.obtainMessage(1001)
											.sendToTarget();
								} catch (NetworkTimeoutException e) {
									LogUtils.e(mContext, e.getMessage(), e);
									mHisHandler.obtainMessage(1002)
											.sendToTarget();
								} catch (ServerNotResponseException e) {
									LogUtils.e(mContext, e.getMessage(), e);
									mHisHandler.obtainMessage(1003)
											.sendToTarget();
								} catch (BusinessException e) {
									LogUtils.e(mContext, e.getMessage(), e);
									mHisHandler.obtainMessage(1004)
											.sendToTarget();
								} catch (ReLoginException e) {
									LogUtils.e(mContext, e.getMessage(), e);
									String strMsg = null;
									if (e.getType() == 1) {
										strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
									} else if (e.getType() == 2) {
										strMsg = mResources.getString(R.string.recover_token_password_error);
									}
									mHisHandler.obtainMessage(
													1000, strMsg)
											.sendToTarget();
								} finally {
									mDealDialog.dismiss();
								}
							}
						}).start();
					} else {
						Toast.makeText(mContext, "好像没有网络...", Toast.LENGTH_LONG).show();
					}
				} else {
					ToastUtils.showShort(mContext, "您当前的微信版本暂不支持朋友圈分享功能");
				}
			} else {
				ToastUtils.showShort(mContext, "您需要先安装微信才能分享给好友");
			}
			break;
		default:
			break;
		}
	}

}

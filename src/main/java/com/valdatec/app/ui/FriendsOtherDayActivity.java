/*
 * Shows a friend's daily sport data as a swipeable gallery with one page per date, opened from the
 * friend history screen with a parcelled map of day models and a starting position. initVariable
 * reads the intent extras and local business objects before initView builds the gallery, so the
 * adapter can parse the earliest record time when it is constructed. The sorted key list
 * mListDates drives both the page count and each page's data lookup, and it is rebuilt from
 * mMapDaySportDataModels on resume and after older data loads. Reaching page 0 starts a background
 * server fetch for earlier months, after which the UI thread merges local rows and reselects the
 * day that was showing. Business-layer failures become message codes that DayHandler turns into
 * toasts or a return to login.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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

public class FriendsOtherDayActivity extends BaseActivity implements OnClickListener{

    private static final int MAX_THREAD_COUNT = 3;

    private Context mContext;
	/** 用户数据业务层 */
	private PersonalInfoBiz mPersonalInfoBiz;
	/** 用户数据模型 */
	private PersonalInfoModel mPersonalInfoModel;
	/** 运动数据业务层 */
	private SportDataBiz mSportDataBiz;
    /** 用户日数据表业务模型 */
    private UserSportDataStatisticsBiz mUserSportDataStatisticsBiz;
	/** 资源文件 */
	private Resources mResources;

	/**
	 * Roboto Light face loaded from assets in initVariable and applied to the numeric and date
	 * text views on every gallery page.
	 */
	private Typeface mTypeface;

	/** 布局 */
	private LayoutInflater mInflater;
	/**
	 * Gallery whose positions index mListDates; mCurrentIndex mirrors its current selection.
	 */
	private MyGallery mGallery;
	private GalleryAdapter mGalleryAdapter;
	
	/**
	 * Animations shared by every page: the step and distance toggles set new listeners on these
	 * same objects before starting them, so the page clicked last owns the listeners.
	 */
	private Animation scal_s_Anim, scal_b_Anim, alpah_Enter_Amin, alpah_Out_Amin;
	
	/** 日数据模型  <日期，日数据>*/
	private Map<String, DaySportDataModel> mMapDaySportDataModels;
	/** 传过来的时间 */
	private String mIntentDate;
	/** 所在包的下标 */
	private int mCurrentIndex;
	
	/**
	 * Date string of the selected page, in the yyyy-MM-dd HH:mm:ss form used as map keys.
	 */
	private String mCurrentDate;

	private ActionBar mActionBar;
	/**
	 * Shown only while the background fetch for older months runs.
	 */
	private ProgressDialog mDealDialog;
	
	private List<String> mListWeekLoad;
	/**
	 * Created in initVariable and registered with Handler_Manager, so it receives codes 1000 to
	 * 1004 from this class and from the fetch thread.
	 */
	private DayHandler mDayHandler;
	/** 当前线程数 */
	private int mCurrentThreadCount = 0;
	
	private String mUserId;
	
	/**
	 * Keys of mMapDaySportDataModels sorted ascending; because the keys share one fixed-width date
	 * format, string order is date order, and a gallery position equals an index here.
	 */
	private List<String> mListDates;
	
    /** 历史最早运动日期 */
    private String mEarliestRecordTime;
    
	private RelativeLayout daydata_cover, today_main_layout, today_loading;

	/**
	 * Screen size in pixels, read in initView.
	 */
	private int mHeight, mWidth;
	
    /**
     * Picks the page header layout in getView: 2 shows the V2 step, floor and distance layout and
     * hides the sleep area, while 3 shows the V3 ring layout with the sleep area. The field is
     * assigned only at this declaration.
     */
    private int mIDOVersion = 2;

	/**
	 * Friend's name from the UName extra, used in the action bar title.
	 */
	private String uName;
	
	/**
	 * Set when a page opens the calorie analysis or sends the sleep message.
	 */
	private boolean isNeedFresh = false;
	
	/**
	 * The order matters: initVariable must fill the map, the date list and the earliest record
	 * time before initView creates the adapter that reads them.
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
		// Rebuilds the sorted date list from the current map and refreshes the gallery. If
		// mIntentDate does not parse as yyyy-MM-dd, the exception skips the rebuild and the
		// refresh, and only a stack trace is printed.
		try {
            long lIntentTimeMillis = TimeUtils.parseMillis(mIntentDate, "yyyy-MM-dd");
            TimeUtils.getFirstDayLastWeek(lIntentTimeMillis);
            TimeUtils.getFirstDayNextWeek(lIntentTimeMillis);
            mListDates = new ArrayList<String>(mMapDaySportDataModels.keySet());
            Collections.sort(mListDates);
            mGalleryAdapter.notifyDataSetChanged();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the up arrow is handled; every item reports handled by returning true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			// Going up returns to the history list with CLEAR_TOP and passes the current page
			// index as "backposition". SINGLE_TOP keeps that page (and the friend's id it was
			// opened with) instead of recreating it.
			Intent intent = new Intent(mContext, FriendHisActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("backposition", mCurrentIndex);
			startActivity(intent);
			overridePendingTransition(R.anim.rank_alpha_in,R.anim.slide_right_out);
			break;
		}
		return true;
	}
	
	/**
	 * Back does the same return as the up arrow and passes the current page as backposition. Only
	 * the first press (repeat count 0) is taken; held-key repeats and other keys go to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(mContext, FriendHisActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("backposition", mCurrentIndex);
			startActivity(intent);
			overridePendingTransition(R.anim.rank_alpha_in,R.anim.slide_right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/** 初始化变量 */
	private void initVariable() {
        // The handler is created and registered before anything else so the catch blocks below can
        // post to it.
        mContext = this;
		mResources = getResources();
        mDayHandler = new DayHandler(this);
        // Registered globally as the today handler, so other screens holding Handler_Manager can
        // post to this page.
        Handler_Manager.getInstance().setHandler_Today(mDayHandler);
		mInflater = LayoutInflater.from(mContext);
		
        Intent intent = getIntent();
        // DayDate is the opened day, position is the gallery index to open at, and FRIENDID is the
        // friend whose data is queried.
        mIntentDate = intent.getStringExtra("DayDate");
        mCurrentIndex = intent.getIntExtra("position", 0);
        mUserId = intent.getStringExtra("FRIENDID");
        uName = intent.getStringExtra("UName");
        
        // The intent must carry AllData; its map becomes the store that both the adapter and later
        // loads read and replace.
        AllDaySportsData allData = intent.getParcelableExtra("AllData");
        mMapDaySportDataModels = allData.getMapDaySportData();
        mListWeekLoad = new ArrayList<String>();
        mListDates = new ArrayList<String>(mMapDaySportDataModels.keySet());
        Collections.sort(mListDates);
		
		String fontPath = "fonts/Roboto-Light.ttf";
		// 加载字体文件
		mTypeface = Typeface.createFromAsset(getAssets(), fontPath);

        try {
            mSportDataBiz = new SportDataBiz(mContext);
            mPersonalInfoBiz = new PersonalInfoBiz(mContext);
            mUserSportDataStatisticsBiz = new UserSportDataStatisticsBiz(mContext);
            
            // Both queries read local storage; mEarliestRecordTime is the friend's oldest record
            // and later decides whether page 0 loads more and which page dims its previous arrow.
            mPersonalInfoModel = mPersonalInfoBiz.queryDB();
            mEarliestRecordTime = mUserSportDataStatisticsBiz.getEarliestRecordTime(mUserId);
            
        } catch (ReLoginException e) {
            LogUtils.e(mContext, e.getMessage(), e);
            String strMsg = null;
            if (e.getType() == 1) {
                strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
            } else if (e.getType() == 2) {
                strMsg = mResources.getString(R.string.recover_token_password_error);
            }
            mDayHandler.obtainMessage(1000, strMsg).sendToTarget();
        } catch (BusinessException e) {//一般是未知异常
            LogUtils.e(mContext, e.getMessage(), e);
            // Code 1004 shows the server error toast.
            mDayHandler.obtainMessage(1004).sendToTarget();
        }
		
	}

	/** 初始化界面 */
	private void initView() {

		// The action bar shows an up arrow and a title built from the friend's name.
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setTitle(uName+"的每日详情");

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mHeight = dm.heightPixels;
		mWidth = dm.widthPixels;

		// Prepared here but shown only when the gallery lands on page 0 and older data remains.
		mDealDialog = new ProgressDialog(mContext);
		mDealDialog.setTitle(mResources.getString(R.string.please_wait));
		mDealDialog.setMessage(mResources.getString(R.string.loading_now));
		
		// Loaded once and reused by the step and distance toggles of every page.
		scal_s_Anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_to_s);
	    scal_b_Anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_to_b);
	    alpah_Enter_Amin = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_enter_);
	    alpah_Out_Amin = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_out_);
		
		mGallery = (MyGallery) findViewById(R.id.gallery);
        daydata_cover = (RelativeLayout) findViewById(R.id.daydata_cover);
        today_main_layout = (RelativeLayout) findViewById(R.id.today_main_layout);
        today_loading = (RelativeLayout) findViewById(R.id.today_loading);

        // The main layout is shown and the loading layout hidden from the start.
        today_main_layout.setVisibility(View.VISIBLE);
        today_loading.setVisibility(View.GONE);

        // Created after initVariable so the adapter constructor can parse mEarliestRecordTime;
        // setSelection then opens the page at the index from the intent.
        mGalleryAdapter = new GalleryAdapter(mContext);
		mGallery.setAdapter(mGalleryAdapter);
		mGallery.setSelection(mCurrentIndex);
		mGallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				// Keeps mCurrentIndex in step with the gallery so back and up can report it as
				// backposition.
				mCurrentIndex = arg2;
				mCurrentDate = mListDates.get(mCurrentIndex);
                if (arg2 == mListDates.size()-8){
                }

                // Only landing on the first (oldest) page can trigger loading. The earliest record
                // time is cut to midnight and compared with this page's date; if they differ,
                // older data exists and a fetch starts.
                if (mCurrentIndex == 0) {
                    try {
                        long lEarliestRecordTimeMillis = TimeUtils.parseMillis(mEarliestRecordTime, "yyyy-MM-dd HH:mm:ss");
                        // 将最早记录时间转换成0点
                        lEarliestRecordTimeMillis = TimeUtils.remainMillis(lEarliestRecordTimeMillis);
                        long lCurMillis = TimeUtils.parseMillis(mCurrentDate, "yyyy-MM-dd HH:mm:ss");
                        if (lEarliestRecordTimeMillis != lCurMillis) {
                            // Shows the dialog, then fetches on a new thread so the network call
                            // stays off the UI thread.
                            mDealDialog.show();
                            new Thread(new Runnable() {

                                @Override
                                public void run() {

                                    // 开始下载
                                    String lFirstDayLastMonth = null, lFirstDayInMonth = null;
                                    try {
                                        // The range runs from the first day of the previous month
                                        // to the first day of the selected date's month, as
                                        // computed by TimeUtils.
                                        lFirstDayLastMonth = TimeUtils.getFirstDayLastMonth(mListDates.get(arg2));

                                        lFirstDayInMonth = TimeUtils.getFirstDayInMonth(mListDates.get(arg2));

                                        int bizCode;
                                        // The query is repeated as long as it returns 717; any
                                        // other code ends the loop.
                                        do {
                                            bizCode = mSportDataBiz.queryDayDS(mUserId,
                                                    lFirstDayLastMonth, lFirstDayInMonth);
                                        } while (717 == bizCode);
                                    } catch (NetworkException e) {
                                        LogUtils.e(mContext, e.getMessage(), e);
                                        mDayHandler.obtainMessage(1001)
                                                .sendToTarget();
                                        return;
                                    } catch (NetworkTimeoutException e) {
                                        LogUtils.e(mContext, e.getMessage(), e);
                                        mDayHandler.obtainMessage(1002)
                                                .sendToTarget();
                                        return;
                                    } catch (ServerNotResponseException e) {
                                        LogUtils.e(mContext, e.getMessage(), e);
                                        mDayHandler.obtainMessage(1003)
                                                .sendToTarget();
                                        return;
                                    } catch (BusinessException e) {// 一般是未知异常
                                        LogUtils.e(mContext, e.getMessage(), e);
                                        mDayHandler.obtainMessage(1004)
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
                                        mDayHandler.obtainMessage(1000, strMsg).sendToTarget();
                                        return;
                                    } catch (ParseException e) {
                                        // A bad date is only logged; no toast is shown for it.
                                        LogUtils.e(mContext, "时间转换异常", e);
                                        return;
                                    } finally {
                                        // The finally block runs after success and after every
                                        // caught failure, so the local merge and reselection below
                                        // take place whenever the thread ends.
                                        final String strFrom = lFirstDayLastMonth, strTo = lFirstDayInMonth;
                                        // Map and gallery changes are posted to the UI thread
                                        // because the adapter reads them while drawing pages.
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                // Reloads the fetched range from the local database
                                                // into the map, then rebuilds the sorted key list.
                                                getLocalDayData(strFrom, strTo);
                                                final int iOldSize = mListDates.size();
                                                mListDates = new ArrayList<String>(mMapDaySportDataModels.keySet());
                                                Collections.sort(mListDates);
                                                int iNewSize = mListDates.size();
                                                // When all added dates sort before the old first
                                                // date, the growth in size is the index that date
                                                // now sits at. Example: 30 dates before and 61 after
                                                // gives index 31, keeping the same day on screen.
                                                int iCurIndex = iNewSize - iOldSize;
                                                mGalleryAdapter.notifyDataSetChanged();
                                                mGallery.setSelection(iCurIndex);
                                            }
                                        });
                                        // Dismissed once the UI update has been posted.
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
			public void onNothingSelected(AdapterView<?> arg0) {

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
	 * 
	 * @param daySportHistogramLayout
	 *            柱状图布局
	 */
	private void setHistogramByData(List<Integer> dayHalfHourData, LinearLayout daySportHistogramLayout) {
		// Scales the first 12 values to bar heights: the largest value (at least 1, so an all-zero
		// list never divides by zero) maps to 95% of 160 dp, and a zero-height bar is raised to 2
		// px so it stays visible. Example: with maxHeight 480 px, maximum 300 and value 150, the
		// height is 150*480*95/(300*100) = 228 px. The list and the layout each need at least 12
		// entries.
		int maxData = 1;
		for (int j = 0; j < dayHalfHourData.size(); j++) {
			if (maxData < dayHalfHourData.get(j)) {
				maxData = dayHalfHourData.get(j);
			}
		}
		int maxHeight = ImageUtils.dip2px(mContext, 160);
		for (int i = 0; i < 12; i++) {
			View view = daySportHistogramLayout.getChildAt(i);
			// Integer math: multiplying before dividing keeps small values from truncating to zero
			// early.
			int itemHeight = dayHalfHourData.get(i) * maxHeight * 95 / (maxData * 100);
			if (itemHeight == 0) {
				itemHeight = 2;
			}
			view.getLayoutParams().height = itemHeight;
		}
	}

	/**
	 * 根据消耗的热量显示对应的食物图标，并返回描述文字
	 */
	private String setIconByCaloriCost(int caloriCost, LinearLayout caloriIconLayout, ImageView grayCostView) {
		// Picks a food icon and count by calorie band and returns the matching text; below 27
		// nothing is drawn and an empty string is returned. getView calls it only for 30 or more,
		// so the first band serves 30 to 44. The three bands below 90 show one coke plus a gray
		// coke image cropped to part of its height; from 90 up, each band divides by a per-food
		// size and rounds half up to a number of icons.
		Bitmap res;
		String result = "";
		if (27 <= caloriCost && caloriCost < 45) {
			View v = caloriIconLayout.getChildAt(0);
			v.setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.today_calorie_coke);

			grayCostView.setVisibility(View.VISIBLE);
			Bitmap bt = BitmapFactory.decodeResource(mResources, R.drawable.today_calorie_coke_gray);
			int h = bt.getHeight();
			int w = bt.getWidth();
			// Keeps the top 7/10 of the gray bitmap; the source is recycled after the crop is
			// handed to the view.
			res = Bitmap.createBitmap(bt, 0, 0, w, (h * 7) / 10);
			grayCostView.setImageBitmap(res);
			bt.recycle();
			result = "0.3" + "杯可乐";
		} else if (45 <= caloriCost && caloriCost < 45 * 1.4) {
			View v = caloriIconLayout.getChildAt(0);
			v.setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.today_calorie_coke);

			grayCostView.setVisibility(View.VISIBLE);
			Bitmap bt = BitmapFactory.decodeResource(mResources, R.drawable.today_calorie_coke_gray);
			int h = bt.getHeight();
			int w = bt.getWidth();
			res = Bitmap.createBitmap(bt, 0, 0, w, (h * 3) / 5);
			grayCostView.setImageBitmap(res);
			bt.recycle();
			result = "0.5" + "杯可乐";
		} else if (45 * 1.4 <= caloriCost && caloriCost < 45 * 2) {
			View v = caloriIconLayout.getChildAt(0);
			v.setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.today_calorie_coke);

			grayCostView.setVisibility(View.VISIBLE);
			Bitmap bt = BitmapFactory.decodeResource(mResources, R.drawable.today_calorie_coke_gray);
			int h = bt.getHeight();
			int w = bt.getWidth();
			res = Bitmap.createBitmap(bt, 0, 0, w, (h * 9) / 20);
			grayCostView.setImageBitmap(res);
			bt.recycle();
			result = "0.7" + "杯可乐";
		} else if (90 <= caloriCost && caloriCost <= 270) {
			// setScale(0, 4) rounds half up. Example: 200 / 90 = 2.22 gives 2 cokes, 230 / 90 =
			// 2.56 gives 3, and 270 gives exactly 3, the most this band shows.
			int count = new BigDecimal(caloriCost / 90.0F).setScale(0, 4).intValue();
			if(count != 0)
			for (int i = 0; i < count; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_coke);
			}
			result = count + "杯可乐";
		} else if (270 < caloriCost && caloriCost <= 570) {
			// Example: 400 / 190 = 2.11 rounds to 2 ice creams, 300 / 190 = 1.58 to 2, and 570 /
			// 190 = 3.0 gives 3.
			int count = new BigDecimal(caloriCost / 190.0F).setScale(0, 4).intValue();
			for (int i = 0; i < count; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_icecream);
			}
			result = count + "份冰激凌";
		} else if (570 < caloriCost && caloriCost <= 870) {
			// Example: 700 / 290 = 2.41 gives 2 drumsticks; 870 / 290 gives 3.
			int count = new BigDecimal(caloriCost / 290.0F).setScale(0, 4).intValue();
			for (int i = 0; i < count; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_chicken);
			}
			result = count + "个鸡腿";
		} else if (870 < caloriCost && caloriCost <= 1170) {
			// Example: 1000 / 390 = 2.56 gives 3 bags of fries.
			int count = new BigDecimal(caloriCost / 390.0F).setScale(0, 4).intValue();
			for (int i = 0; i < count; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_fries);
			}
			result = count + "袋薯条";
		} else if (1170 < caloriCost && caloriCost <= 1470) {
			// Example: 1200 / 490 = 2.45 gives 2 burgers; the band tops out at 1470 / 490 = 3.
			// Every band from 90 up yields at most three icons, so the icon row needs three
			// children.
			int count = new BigDecimal(caloriCost / 490.0F).setScale(0, 4).intValue();
			for (int i = 0; i < count; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_hamberg);
			}
			result = count + "个汉堡";
		} else if (1470 <= caloriCost ) {

			// Above 1470 the count is fixed at three burgers; 1470 itself was already taken by the
			// band before.
			for (int i = 0; i < 3; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_hamberg);
			}
			result = "3个汉堡";
		}
		return result;
	}

	/** 从本地数据库读取日数据 */
	private void getLocalDayData(String strFrom, String strTo) {
		try {
			// queryDayDB receives the current map and its result replaces the field, so the
			// adapter sees the merged days; on a business error the old map is kept and the error
			// is only logged.
			mMapDaySportDataModels = mSportDataBiz.queryDayDB(mUserId, strFrom, strTo, mMapDaySportDataModels);
		} catch (BusinessException e) {
			LogUtils.e(mContext, e.getMessage(), e);
		}
	}
    
    /**
     * Static with a weak reference so queued messages do not keep a finished activity alive;
     * messages arriving after it is collected are dropped.
     */
    static class DayHandler extends Handler {
        private WeakReference<FriendsOtherDayActivity> mActivity;
        
        public DayHandler(FriendsOtherDayActivity activity) {
            mActivity = new WeakReference<FriendsOtherDayActivity>(activity);
        }
        
        public void handleMessage(Message msg) {
            FriendsOtherDayActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                case 1001:
                    // 网络不稳定异常
                    ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_instability));
                    break;
                case 1002:
                    // 网络请求超时异常
                    ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_timeout));
                    break;
                case 1003:
                    // 服务器不响应异常
                    ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_not_response));
                    break;
                case 1004:
                    // 服务器错误
                    ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_error));
                    break;
                // Sends the user to EntryActivity with isClearLoginCache set, then toasts the text
                // carried in msg.obj.
                case 1000:
                    // 需要重新登陆异常
                    Intent intent = new Intent(activity, EntryActivity.class);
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

	/** 头部信息集合 */
	class DaySportDataHoler {
		/**mdate头部*/
        TextView day_date_updatetime, day_date, mDay_Step_Data_v2;
        TextView mDay_Step_Data_v3, mDay_arm_v3, mDay_last_run_time_v3;
		TextView mDay_distance_Data_v2;
		TextView mDay_Floor_Data_v2;
		TextView mDay_Calori_Cost_Des, Calori_Cost_none, day_name;
		
        /**V2头布局*/
        RelativeLayout v2_Layout;
        /** V3头布局 */
        RelativeLayout V3_layout;

        /** 步数布局 */
        LinearLayout mDay_step;
        /** 楼层布局 */
        LinearLayout mDay_Floor;
        /** 里程布局 */
        LinearLayout mDay_distance;

		// Top 头部区域
		RelativeLayout mDay_Top_Area;
		// Body Area 中间布局区域
		RelativeLayout mDay_Body_Area;
		// 睡眠 和 热量消耗区域
		LinearLayout mDay_Feet_Area;

		// 睡眠数据区域item
		CircleProgress mCircleProgress;
		// 睡眠区域详情
		RelativeLayout mDay_sleep_area;
		// 热量消耗区域item
		RelativeLayout mDay_calori_cost_area;
		/**
		 * Row of food icons filled by setIconByCaloriCost; gray_cost shows the cropped partial
		 * coke in the bands below 90.
		 */
		LinearLayout Calori_Cost_icon;
		ImageView gray_cost;
        // 手环圆环
        MyCycleView mCycleView;

		RelativeLayout day_personal_nobanding_layout;// 未绑定设备时显示
		LinearLayout day_personal_rank_layout;
		TextView day_personal_ranking;
		ImageView to_after, to_before;

		View day_sport_data, calori_cost , calori_cost_h;
		LinearLayout day_sport_histogram;
		RelativeLayout day_sport_histogram_loading;
	}

	/**
	 * 主题界面的表格数据
	 */
	class GalleryAdapter extends BaseAdapter {

		private Context mContext;
		/**
		 * The friend's earliest record day at midnight; it stays 0 if the time fails to parse, and
		 * then matches no real date, so no page dims its previous arrow.
		 */
		private long mEarliestRecordTimeMillis;
		
		/**
		 * Must run after initVariable has set mEarliestRecordTime.
		 */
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
			// Page count follows mListDates, so a reassigned list takes effect at the next
			// notifyDataSetChanged.
			return mListDates.size();
		}

		@Override
		public Object getItem(int position) {
			// Pages look up their data by date in getView, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflated on every call but attached only when a new page is built; a recycled page
			// keeps the pair it was built with.
			final View calori_cost = mInflater.inflate(R.layout.day_item_calori_cost_, null);
			final View day_sport_data = mInflater.inflate(R.layout.day_sport_data_, null);

			final DaySportDataHoler holder;
			// New pages are inflated and their view references cached in the holder via setTag;
			// recycled pages reuse that holder.
			if (convertView == null) {

				holder = new DaySportDataHoler();
				convertView = mInflater.inflate(R.layout.day_today_, null);

				// mdate field
				holder.mDay_Top_Area = (RelativeLayout) convertView.findViewById(R.id.mDay_Top_Area);
				holder.mDay_Body_Area = (RelativeLayout) convertView.findViewById(R.id.mDay_Body_Area);
				holder.mDay_Feet_Area = (LinearLayout) convertView.findViewById(R.id.mDay_Feet_Area);
				holder.day_personal_nobanding_layout = (RelativeLayout) convertView
						.findViewById(R.id.day_personal_nobanding_layout);
				holder.mDay_Body_Area.addView(day_sport_data);
				holder.mDay_Feet_Area.addView(calori_cost);

				holder.day_personal_ranking = (TextView) convertView.findViewById(R.id.day_personal_ranking);
				holder.day_name = (TextView) convertView.findViewById(R.id.day_name);
				holder.day_date = (TextView) convertView.findViewById(R.id.day_date);
				holder.day_date_updatetime = (TextView) convertView.findViewById(R.id.day_date_updatetime);
				holder.to_after = (ImageView) convertView.findViewById(R.id.to_after);
				holder.to_before = (ImageView) convertView.findViewById(R.id.to_before);

                holder.v2_Layout = (RelativeLayout) convertView.findViewById(R.id.V2_layout);
                holder.mDay_step = (LinearLayout) convertView.findViewById(R.id.mDay_step);
                holder.mDay_Floor = (LinearLayout) convertView.findViewById(R.id.mDay_Floor);
                holder.mDay_distance = (LinearLayout) convertView.findViewById(R.id.mDay_distance);
                holder.mDay_Step_Data_v2 = (TextView) convertView.findViewById(R.id.mDay_Step_Data_v2);
                holder.mDay_Floor_Data_v2 = (TextView) convertView.findViewById(R.id.mDay_Floor_Data_v2);
                holder.mDay_distance_Data_v2 = (TextView) convertView.findViewById(R.id.mDay_distance_Data_v2);
                
                holder.V3_layout = (RelativeLayout) convertView.findViewById(R.id.V3_layout);
                holder.mCycleView = (MyCycleView) convertView.findViewById(R.id.V3_Arm_Progress);
                holder.mDay_Step_Data_v3 = (TextView) convertView.findViewById(R.id.mDay_Step_Data_v3);
                holder.mDay_arm_v3 = (TextView) convertView.findViewById(R.id.mDay_step_arm_v3);
                holder.mDay_last_run_time_v3 = (TextView) convertView.findViewById(R.id.mDay_last_run_time_v3);
                

				holder.mDay_Calori_Cost_Des = (TextView) convertView.findViewById(R.id.mDay_Calori_Cost_Des);
				holder.Calori_Cost_icon = (LinearLayout) convertView.findViewById(R.id.Calori_Cost_icon);
				holder.Calori_Cost_none = (TextView) convertView.findViewById(R.id.Calori_Cost_none);
				holder.gray_cost = (ImageView) convertView.findViewById(R.id.gray_cost);

				// The sleep and calorie areas live inside the calori_cost view added to the feet
				// area, not in the page layout itself.
				holder.mDay_sleep_area = (RelativeLayout) calori_cost.findViewById(R.id.mDay_sleep_area);
				holder.mDay_calori_cost_area = (RelativeLayout) calori_cost.findViewById(R.id.mDay_calori_cost_area);
				
				// sleep_item
				holder.mCircleProgress = (CircleProgress) convertView.findViewById(R.id.mDay_sleep_item_cycle);

				convertView.setTag(holder);

			} else {
				holder = (DaySportDataHoler) convertView.getTag();
			}
	                
            // Fonts, the ring and the sleep progress are set on every bind; the ring and sleep
            // values are fixed numbers, not taken from the day model.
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
            
            holder.mCycleView.setDrawable(getResources().getDrawable(R.drawable.ring_green));
	        holder.mCycleView.setDrawPercent(307.0f);//圆环进度
	        
	        holder.mCircleProgress.setMainProgress(58);
	        holder.mCircleProgress.setSubProgress(100);
            
            // With mIDOVersion at 2 the V2 layout shows, the sleep area hides and the body is 212
            // dp tall; 3 swaps in the V3 layout with sleep visible and a 300 dp body.
            if (mIDOVersion == 2) {
                holder.V3_layout.setVisibility(View.INVISIBLE);
                holder.v2_Layout.setVisibility(View.VISIBLE);
                holder.mDay_sleep_area.setVisibility(View.GONE);
                holder.mDay_Body_Area.getLayoutParams().height = ImageUtils.dip2px(mContext, 212);
            } else if (mIDOVersion == 3) {
                holder.V3_layout.setVisibility(View.VISIBLE);
                holder.mDay_sleep_area.setVisibility(View.VISIBLE);
                holder.v2_Layout.setVisibility(View.INVISIBLE);
                holder.mDay_Body_Area.getLayoutParams().height = ImageUtils.dip2px(mContext, 300);
            }

			try {
				// Position indexes the sorted date list; a date with no model in the map still
				// gets a page, filled with zero calories below.
				final String strSelectedDayTime = mListDates.get(position);
				final DaySportDataModel lDaySportModel = mMapDaySportDataModels.get(strSelectedDayTime);
				TimeUtils.format(strSelectedDayTime, "yyyy-MM-dd HH:mm:ss", "M月d日");
				// Each bind sets new listeners that capture this page's date, so clicks act on the
				// date currently shown.
				holder.mDay_calori_cost_area.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        
                        isNeedFresh = true;
                        // Opens the calorie analysis for the friend and this date, with TYPE
                        // marking the friend history source.
                        Intent intent = new Intent(mContext, CalorieAnalyseActivity.class);
                        intent.putExtra("UserId", mUserId);
                        intent.putExtra("DAYDATE", strSelectedDayTime);
                        intent.putExtra("TYPE", "FRIENDHISDAY");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
                    }
                });
				holder.mDay_sleep_area.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        
                        Bundle lBundle = new Bundle();
                        lBundle.putString("DayDate", strSelectedDayTime);
                        isNeedFresh = true;
                        // Sends message 28 with the date to the handler registered as main; what
                        // follows depends on that handler.
                        Handler_Manager.getInstance().sentMessage(28, lBundle, "main");
                        
                    }
                });
				holder.to_after.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Simulates a right D-pad press so the gallery moves to the next, later
						// date; the left arrow below moves to the earlier one.
						mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					}
				});
				holder.to_before.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
					}
				});
				// Final copy of the holder for the listeners below.
				final DaySportDataHoler holer = holder;
				holder.mDay_Floor.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// If steps are visible: steps shrink, distance grows in, then distance
						// fades out while steps fade in, ending with steps visible again.
						// Otherwise distance shrinks and steps grow back in. Listeners are set on
						// the shared animations before each start, so they replace those left by
						// any other page.
						if(holer.mDay_step.isShown()){
							scal_b_Anim.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
										
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
											
								@Override
								public void onAnimationEnd(Animation animation) {
									holer.mDay_distance.setVisibility(View.VISIBLE);
									holer.mDay_step.setVisibility(View.GONE);
									holer.mDay_distance.startAnimation(scal_s_Anim);
								}
							});
							
							alpah_Enter_Amin.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									holer.mDay_distance.setVisibility(View.GONE);
									holer.mDay_step.setVisibility(View.VISIBLE);
								}
							});
							
							scal_s_Anim.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									holer.mDay_distance.startAnimation(alpah_Out_Amin);
									holer.mDay_step.startAnimation(alpah_Enter_Amin);
								}
							});
							holer.mDay_step.startAnimation(scal_b_Anim);
							
						}else{
							scal_b_Anim.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
											
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
										
								@Override
								public void onAnimationEnd(Animation animation) {
									holer.mDay_distance.setVisibility(View.GONE);
									holer.mDay_step.setVisibility(View.VISIBLE);
									holer.mDay_step.startAnimation(scal_s_Anim);
								}
							});
							scal_s_Anim.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									holer.mDay_distance.setVisibility(View.GONE);
									holer.mDay_step.setVisibility(View.VISIBLE);
								}
							});
							holer.mDay_distance.startAnimation(scal_b_Anim);
						}
					}
				});
				// Same toggle as the floor area, started by a click on the step view.
				holder.mDay_step.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(holer.mDay_step.isShown()){
							scal_b_Anim.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
										
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
											
								@Override
								public void onAnimationEnd(Animation animation) {
									holer.mDay_distance.setVisibility(View.VISIBLE);
									holer.mDay_step.setVisibility(View.GONE);
									holer.mDay_distance.startAnimation(scal_s_Anim);
								}
							});
							
							alpah_Enter_Amin.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									holer.mDay_distance.setVisibility(View.GONE);
									holer.mDay_step.setVisibility(View.VISIBLE);
								}
							});
							
							scal_s_Anim.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									holer.mDay_distance.startAnimation(alpah_Out_Amin);
									holer.mDay_step.startAnimation(alpah_Enter_Amin);
								}
							});
							holder.mDay_step.startAnimation(scal_b_Anim);
						}else{
							scal_b_Anim.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
											
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
											
								@Override
								public void onAnimationEnd(Animation animation) {
									holer.mDay_distance.setVisibility(View.GONE);
									holer.mDay_step.setVisibility(View.VISIBLE);
									holer.mDay_step.startAnimation(scal_s_Anim);
								}
							});
							scal_s_Anim.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									holer.mDay_distance.setVisibility(View.GONE);
									holer.mDay_step.setVisibility(View.VISIBLE);
								}
							});
							holder.mDay_distance.startAnimation(scal_b_Anim);
						}
					}
				});
				
				// Steps fill both header layouts; distance is written only when nonzero, and
				// floors always.
				if (lDaySportModel != null) {
	                holder.mDay_Step_Data_v2.setText(String.valueOf(lDaySportModel.getSteps()));
	                holder.mDay_Step_Data_v3.setText(String.valueOf(lDaySportModel.getSteps()));
					if (lDaySportModel.getDistance() != 0) {
						holder.mDay_distance_Data_v2.setText(NumUtils.divideThousand(lDaySportModel.getDistance(), 1));
					}
					holder.mDay_Floor_Data_v2.setText(String.valueOf(lDaySportModel.getFloor()));

					int caloriCost = lDaySportModel.getCalorie();
					// Below 30 kcal only the text and the none label show; from 30 up the food
					// icons and their text follow the ≈ sign.
					if(caloriCost < 30){
						holder.mDay_Calori_Cost_Des.setText("运动消耗" + caloriCost + "千卡 ");
						holder.Calori_Cost_none.setVisibility(View.VISIBLE);
					}else {
						String res = setIconByCaloriCost(caloriCost, holder.Calori_Cost_icon, holder.gray_cost);
						holder.mDay_Calori_Cost_Des.setText("运动消耗" + caloriCost + "千卡 " + "≈ " + res);
						holder.Calori_Cost_none.setVisibility(View.GONE);
					}
					holder.day_name.setText(TimeUtils.getComparedDateStringCN(strSelectedDayTime, "yyyy-MM-dd HH:mm:ss"));
					holder.day_date.setText(TimeUtils.format(strSelectedDayTime, "yyyy-MM-dd HH:mm:ss", "M月d日"));
				} else {
					
					// No model for this date: the day labels still show and calories read 0.
					holder.day_name.setText(TimeUtils.getComparedDateStringCN(strSelectedDayTime, "yyyy-MM-dd HH:mm:ss"));
					holder.day_date.setText(TimeUtils.format(strSelectedDayTime, "yyyy-MM-dd HH:mm:ss", "M月d日"));
					holder.mDay_Calori_Cost_Des.setText("运动消耗" + 0 + "千卡 ");
					holder.Calori_Cost_none.setVisibility(View.VISIBLE);
				}
				
				// The previous arrow dims on the earliest record day and the next arrow on the
				// last list position, the first and last days that can be shown.
				long lCurSelectedMillis = TimeUtils.parseMillis(strSelectedDayTime, "yyyy-MM-dd HH:mm:ss");
				if (mEarliestRecordTimeMillis == lCurSelectedMillis) {	
                    holder.to_before.setAlpha(0.3f);
                }
                if (position == mListDates.size() - 1) {
                    holder.to_after.setAlpha(0.3f);
                }
			} catch (ParseException e2) {
				// A date that fails to parse ends binding early with a stack trace; the page is
				// still returned.
				e2.printStackTrace();
			}

			return convertView;
		}
	}

}

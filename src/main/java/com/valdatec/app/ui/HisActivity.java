/*
 * Shows a scrolling bar chart of one user's daily step and floor counts, plus the selected day's
 * totals, date and a reference line above the bars. Startup builds the business objects, then a
 * worker thread loads about a year of day records from the local database into a map keyed by date
 * string. The sorted keys drive the gallery adapter, and the largest step and floor counts scale
 * every bar. Reaching the first item pulls the previous month from the server and keeps the same
 * day selected. Worker-thread failures become message codes that HisHandler turns into toasts or a
 * re-login on the main thread.
 */
package com.valdatec.app.ui;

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
import android.view.LayoutInflater;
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
import com.valdatec.app.db.model.PersonalInfoModel;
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
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.ShareUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HisActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String TAG = "HisActivity";

    /**
     * Loaded once from assets in initVariable and applied to the header numbers and units and to
     * every gallery item's date label.
     */
    private Typeface mTypeface;

    private HisGallery mHisGallery;
    /**
     * Set by the gallery selection listener; onClick passes it on as "position", and a value of 0
     * triggers loading the previous month.
     */
    private int mCurrentIndex;
    private String mCurrentDate;
    /**
     * Read from the statistics business object at startup; when the first gallery item's date
     * matches it, no earlier month is requested.
     */
    private String mEarliestRecordTime;

    /**
     * Keys are date strings that are parsed with "yyyy-MM-dd HH:mm:ss", and values may be null, so
     * every reader checks before use. queryDayDB receives this map and returns the one to keep, so
     * the field is reassigned after each query.
     */
    private Map<String, DaySportDataModel> mMapDaySportDataModels; // 所有日详细数据
    /**
     * Sorted copy of the map's keys; a gallery position is an index into this list, so
     * mCurrentIndex and itemHeight_Map keys refer to it. It is replaced with a new list, not
     * edited, whenever the map grows.
     */
    private List<String> mListDates; // 显示出来的所有日期string

    private TextView mHis_Day_Date, His_Day_Step, His_Day_Floor, his_step_unit,
            his_floor_unit; // 步数、楼层、日期
    private TextView his_point_line, his_gallery_margintop;
    private MyImageView His_Scroll_Guide;
    private RelativeLayout His_Sports_Data; // 详细数据布局
    private int mWidth, mHeight, window_Width, window_Height; // 屏幕长宽

    private RelativeLayout margin_top_layout; // 顶部间距布局
    private RelativeLayout his_loading_layout, his_main_layout; // 加载中布局, 主布局
    private DisplayMetrics displayMetrics;
    /**
     * One dp in pixels, subtracted when sizing the reference line so it stops just above the bar.
     */
    private int pointLine_marginBottom;
    private RelativeLayout mDay_Sports_Histogram;

    private Context mContext;
    private Resources mResources;
    private HisHandler mHisHandler;

    private String mUserId;//用户Id
    private PersonalInfoBiz mPersonalInfoBiz; // 个人信息业务
    private PersonalInfoModel mPersonalInfoModel;//个人信息
    private SportDataBiz mSportDataBiz; // 运动数据业务

    private ShareBiz mShareBiz; //分享业务
    private ImageBiz mImageBiz; // 图片业务
    private UserSportDataStatisticsBiz mUserSportDataStatisticsBiz; //获取运动数据统计的业务

    /**
     * Shared by the month fetch and both share actions; shown before the work starts and dismissed
     * when the worker finishes.
     */
    private ProgressDialog mDealDialog; // 通用等待对话框
    private AlertDialog mShareDialog; // 弹出的对话框
    private View mMenuShareView,
            mShareToWxSessionView, mShareToWxTimelineView; // 弹出框控件组


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Screen metrics are read before initVariable and initView because the 1184-pixel layout
        // check in initView uses window_Height.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.his_);
        displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        window_Width = displayMetrics.widthPixels;
        window_Height = displayMetrics.heightPixels;
        // Must run before initView: the view setup and its loader threads use mContext,
        // mResources, mHisHandler and the business objects created here.
        initVariable();
        initView();
    }
    /**
     * Step bar height in pixels for each gallery position, written by initHistoryHistogram as
     * getView draws an item and read when an item is selected to size the reference line; entries
     * exist only for positions getView has built.
     */
    private HashMap<Integer, Integer> itemHeight_Map;
    private int toShowIndex = 0, showingIndex = -1; // 要展示的索引列表, 现在展示到的索引位置；
    /**
     * Creates the handler, shared maps, font and business objects, then reads the local profile
     * and the earliest record time. Errors are not thrown: they are logged and posted to
     * mHisHandler so the main thread reacts after onCreate returns.
     */
    private void initVariable() {
        itemHeight_Map = new HashMap<Integer, Integer>();
        // For example, at a density of 2 this is 2 pixels.
        pointLine_marginBottom = ImageUtils.dip2px(this, 1); // 柱状图与点线之间的间距
        mContext = this;
        mResources = getResources();
        mUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
        // The handler is also handed to Handler_Manager below, which is how codes 17 and 21 can
        // reach this screen.
        mHisHandler = new HisHandler(this);
        // 添加到Activity管理类
        ExitActivity.getInstance().addActivity(this, "HisActivity");
        Handler_Manager.getInstance().setHandler_History(mHisHandler);
        String fontPath = "fonts/Roboto-Light.ttf";
        mTypeface = Typeface.createFromAsset(getAssets(), fontPath);

        mMapDaySportDataModels = new HashMap<String, DaySportDataModel>();
        mListDates = new ArrayList<String>();

        try {
            mSportDataBiz = new SportDataBiz(mContext);
            mPersonalInfoBiz = new PersonalInfoBiz(mContext);
            mShareBiz = new ShareBiz(mContext);
            mImageBiz = new ImageBiz(mContext);
            mUserSportDataStatisticsBiz = new UserSportDataStatisticsBiz(mContext);

            // Any failure here leaves the later objects in this block unassigned, because
            // construction and the queries share one try.
            mPersonalInfoModel = mPersonalInfoBiz.queryDB(); // 查询本地个人信息表
            // 获取运动数据统计信息
            mEarliestRecordTime = mUserSportDataStatisticsBiz.getEarliestRecordTime(mUserId); // 最初记录时间,用于根据该时间来判断是否需要去服务器获取更多数据
        } catch (ReLoginException e) {
            LogUtils.e(mContext, e.getMessage(), e);
            String strMsg = null;
            // Only types 1 and 2 have a message; any other type posts code 1000 with a null text.
            if (e.getType() == 1) {
                strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
            } else if (e.getType() == 2) {
                strMsg = mResources.getString(R.string.recover_token_password_error);
            }
            // Code 1000 makes the handler open EntryActivity with the login cache cleared and show
            // this text.
            mHisHandler.obtainMessage(1000, strMsg).sendToTarget();
        } catch (BusinessException e) {
            LogUtils.e(mContext, e.getMessage(), e);
            // Code 1004 shows the server error toast.
            mHisHandler.obtainMessage(1004).sendToTarget();
        }
    }

    /**
     * Binds views, builds the share and progress dialogs, attaches the adapter, starts the
     * background load and installs the selection listener. The gallery is empty until the loader
     * thread swaps in the date list and notifies the adapter.
     */
    private void initView() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        mHeight = displayMetrics.heightPixels;
        mWidth = displayMetrics.widthPixels;
        mHisGallery = (HisGallery) findViewById(R.id.hisGallery);
        this.His_Day_Step = (TextView) findViewById(R.id.His_Day_Step);
        this.His_Day_Floor = (TextView) findViewById(R.id.His_Day_Floor);
        this.mHis_Day_Date = (TextView) findViewById(R.id.His_Day_Date);
        his_floor_unit = (TextView) findViewById(R.id.his_floor_unit); // 楼层单位
        his_step_unit = (TextView) findViewById(R.id.his_step_unit); // 步数单位
        his_point_line = (TextView) findViewById(R.id.his_point_line); // 参考点线
        this.His_Day_Step.setTypeface(mTypeface);
        this.His_Day_Floor.setTypeface(mTypeface);
        this.mHis_Day_Date.setTypeface(mTypeface);
        his_step_unit.setTypeface(mTypeface);
        his_floor_unit.setTypeface(mTypeface);
        this.His_Sports_Data = (RelativeLayout) findViewById(R.id.His_Sports_Data);
        his_loading_layout = (RelativeLayout) findViewById(R.id.his_loading_layout);
        his_main_layout = (RelativeLayout) findViewById(R.id.his_main_layout);
        margin_top_layout = (RelativeLayout) findViewById(R.id.margin_top_layout);
        His_Scroll_Guide = (MyImageView) findViewById(R.id.His_Scroll_Guide);
        this.his_gallery_margintop = (TextView) findViewById(R.id.his_gallery_margintop);

        // Only a display exactly 1184 pixels tall gets a fixed 20dp top margin in place of the
        // spacer text view, which is hidden but still takes its space.
        if (window_Height == 1184) { // 针对该屏幕高度调整布局
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, ImageUtils.dip2px(mContext, 20), 0, 0);
            margin_top_layout.setLayoutParams(lp);
            his_gallery_margintop.setVisibility(View.INVISIBLE);
        }


        // The share dialog and its view are built once and reused; both buttons route to onClick,
        // and the dialog is shown by handler code 17.
        mShareDialog = new AlertDialog.Builder(mContext).create();
        mMenuShareView = View.inflate(this, R.layout.share_menu, null);
        mShareToWxSessionView = (View) mMenuShareView.findViewById(R.id.share_to_wx_session);
        mShareToWxTimelineView = (View) mMenuShareView.findViewById(R.id.share_to_wx_timeline);
        mShareDialog.setTitle(mResources.getString(R.string.share_to));
        mShareDialog.setView(mMenuShareView);
        mShareToWxSessionView.setOnClickListener(this);
        mShareToWxTimelineView.setOnClickListener(this);

        mDealDialog = new ProgressDialog(mContext);
        mDealDialog.setTitle(mResources.getString(R.string.please_wait));
        mDealDialog.setMessage(mResources.getString(R.string.loading_now));

        // Tapping the detail area opens the full-day data screen through onClick.
        this.His_Sports_Data.setOnClickListener(this);

        // 画图
        mHisAdapter = new HisAdpter(mContext);
        // Attached while mListDates is still empty, so getCount returns 0 until the loader thread
        // below replaces the list and notifies the adapter.
        mHisGallery.setAdapter(mHisAdapter);
        // 显示最近一年的数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The window runs from 365 days back, widened to the first day of that month by
                // getFirstDayInMonth, up to tomorrow so records stamped today are included.
                long lCurMillis = System.currentTimeMillis();
                long lDayFrom = TimeUtils.modDay(lCurMillis, -365); // 从1年前开始
                long lDayTo = TimeUtils.modDay(lCurMillis, 1); // 到明天结束
                String strDayFrom = TimeUtils.getFirstDayInMonth(lDayFrom);
                String strDayTo = TimeUtils.format(lDayTo, "yyyy-MM-dd kk:mm:ss");
                // Reads only the local database; no network call is made on first load.
                getLocalDayData(strDayFrom, strDayTo);
                // Built from the map's keys in hash order; sorting is left to the UI-thread step
                // below.
                mListDates = new ArrayList<String>(mMapDaySportDataModels.keySet());
                // 设置最大步数，最大楼层
                for (int i = 0; i < mListDates.size(); i++) {
                    // Raises mMaxSteps and mMaxFloors to the largest values found, skipping null
                    // entries; these maxima are the divisors for every bar height, so they must be
                    // set before the adapter draws.
                    DaySportDataModel dmodel = mMapDaySportDataModels
                            .get(mListDates.get(i));
                    if (dmodel == null) {
                        continue;
                    }
                    // 设置最大步数，最大楼层
                    if (mMaxSteps < dmodel.getSteps()) {
                        mMaxSteps = dmodel.getSteps();
                    }
                    if (mMaxFloors < dmodel.getFloor()) {
                        mMaxFloors = dmodel.getFloor();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 设置列表
                        Collections.sort(mListDates);
                        // Dates are fixed-width strings, so string order is date order and the
                        // last index is the newest day; passing the list size asks for the
                        // position just past it, at the newest end.
                        mHisGallery.setSelection(mListDates.size());
                        mHisAdapter.notifyDataSetChanged();
                    }
                });

            }
        }).start();

        // Each selection updates the header from the map, sizes the reference line against the
        // selected bar, and at index 0 may load the previous month.
        mHisGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       final int arg2, long arg3) {
                mCurrentIndex = arg2;
                // arg2 is the gallery position and indexes mListDates, so the list must match what
                // the adapter is showing.
                mCurrentDate = mListDates.get(arg2);
                // 获取日期对应星期信息 eg: 周三
                String day = TimeUtils.getDayOfWeekStringCN(mCurrentDate);
                DaySportDataModel daySportDataModel = mMapDaySportDataModels
                        .get(mCurrentDate);
                // substring(0, 10) keeps the "yyyy-MM-dd" part of the key, followed by the weekday
                // name.
                mHis_Day_Date.setText(mCurrentDate.substring(0, 10) + " "
                        + day);
                // 步数、楼层、日期
                if (daySportDataModel != null) {
                    His_Day_Step.setText(String.valueOf(daySportDataModel
                            .getSteps()));
                    His_Day_Floor.setText(String.valueOf(daySportDataModel
                            .getFloor()));

                    // The line fills the space above the selected bar. Example: with mMaxStepsH
                    // 400 px, a 200 px bar and a 2 px gap, the line is 400 - 200 - 2 = 198 px.
                    int lineHeight = mMaxStepsH - itemHeight_Map.get(arg2) - pointLine_marginBottom;
                    // A full-height bar gives 400 - 400 - 2 = -2, so the line falls back to 3dp.
                    if (lineHeight < 0) { // 算出来是负数时,把线设定为一个较小的高度
                        lineHeight = ImageUtils.dip2px(mContext, 3);
                    }
                    his_point_line.getLayoutParams().height = lineHeight; // 设置参考线的高度
                } else {
                    // Days without a record show zeros, and the reference line keeps its previous
                    // height.
                    His_Day_Step.setText("0");
                    His_Day_Floor.setText("0");
                }


                // 显示到第一项时判断是否往前加载上月数据
                if (mCurrentIndex == 0) {
                    // 当前日期和最早记录一致时，不去请求上月数据
                    try {
                        // The earliest record time is passed through TimeUtils.remainMillis before
                        // it is compared with the selected date's millis; an equal value means no
                        // older data exists, so no request is made.
                        long lEarliestRecordTimeMillis = TimeUtils.parseMillis(mEarliestRecordTime, "yyyy-MM-dd HH:mm:ss");
                        lEarliestRecordTimeMillis = TimeUtils.remainMillis(lEarliestRecordTimeMillis);
                        long lCurMillis = TimeUtils.parseMillis(mCurrentDate, "yyyy-MM-dd HH:mm:ss");
                        if (lEarliestRecordTimeMillis != lCurMillis) {
                            // Shown on the UI thread before the worker starts; the worker's
                            // finally block dismisses it.
                            mDealDialog.show();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String strLastMonthFirstDay = null;
                                    String strThisMonthFirstDay = null;
                                    try {
                                        // The request covers the month before the selected date's
                                        // month, from its first day up to the first day of the
                                        // selected month.
                                        strLastMonthFirstDay = TimeUtils.getFirstDayLastMonth(mListDates.get(arg2));
                                        strThisMonthFirstDay = TimeUtils.getFirstDayInMonth(mListDates.get(arg2));
                                        int iBizCode;
                                        do {
                                            // queryDayDS is called again for as long as it returns
                                            // 717; any other code ends the loop, and only
                                            // exceptions leave it early.
                                            iBizCode = mSportDataBiz.queryDayDS(AppPreferencesUtils.getLastLoginUserId(mContext), strLastMonthFirstDay, strThisMonthFirstDay);
                                        }while (717 == iBizCode);
                                    } catch (NetworkException e) {
                                        LogUtils.e(mContext, e.getMessage(), e);
                                        // Each failure type maps to its own handler code (1001 to
                                        // 1004) so the main thread shows the matching toast.
                                        mHisHandler.obtainMessage(1001).sendToTarget();
                                        return;
                                    } catch (NetworkTimeoutException e) {
                                        LogUtils.e(mContext, e.getMessage(), e);
                                        mHisHandler.obtainMessage(1002).sendToTarget();
                                        return;
                                    } catch (ServerNotResponseException e) {
                                        LogUtils.e(mContext, e.getMessage(), e);
                                        mHisHandler.obtainMessage(1003).sendToTarget();
                                        return;
                                    } catch (BusinessException e) {
                                        LogUtils.e(mContext, e.getMessage(), e);
                                        mHisHandler.obtainMessage(1004).sendToTarget();
                                        return;
                                    } catch (ReLoginException e) {
                                        LogUtils.e(mContext, e.getMessage(), e);
                                        String strMsg = null;
                                        if (e.getType() == 1) {
                                            strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
                                        } else if (e.getType() == 2) {
                                            strMsg = mResources.getString(R.string.recover_token_password_error);
                                        }
                                        // Same re-login handling as in initVariable, with a null
                                        // text for any type other than 1 or 2.
                                        mHisHandler.obtainMessage(1000, strMsg).sendToTarget();
                                        return;
                                    } catch (ParseException e) {
                                        LogUtils.e(mContext, "时间转换异常", e);
                                        return;
                                    } finally {
                                        // 取本地数据库中的数据
                                        try {
                                            // The finally block runs even after a catch returns,
                                            // so whatever the local database holds for that month
                                            // is still merged and the gallery refreshed after a
                                            // network failure.
                                            mMapDaySportDataModels = mSportDataBiz.queryDayDB(AppPreferencesUtils.getLastLoginUserId(mContext), strLastMonthFirstDay, strThisMonthFirstDay, mMapDaySportDataModels);
                                        } catch (BusinessException e) {
                                            LogUtils.e(mContext, e.getMessage(), e);
                                        }
                                        // 旧大小，用于计算当前显示位置
                                        final int iOldSize = mListDates.size();
                                        // 日期重新赋值
                                        mListDates = new ArrayList<String>(mMapDaySportDataModels.keySet());
                                        // 设置最大步数，最大楼层
                                        for (DaySportDataModel dmodel : mMapDaySportDataModels.values()) {
                                            // The maxima only ever grow; a taller month rescales
                                            // every bar once the adapter redraws.
                                            if (dmodel != null && mMaxSteps < dmodel.getSteps()) {
                                                mMaxSteps = dmodel.getSteps();
                                            }
                                            if (dmodel != null && mMaxFloors < dmodel.getFloor()) {
                                                mMaxFloors = dmodel.getFloor();
                                            }
                                        }
                                        // 排序
                                        Collections.sort(mListDates);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Keeps the same day selected after older dates are
                                                // inserted before it. Example: with 30 dates before
                                                // and 61 after, the old first item now sits at 61 -
                                                // 30 = 31.
                                                int iNewSize = mListDates.size();
                                                int iCurIndex = iNewSize - iOldSize;
                                                mHisGallery.setSelection(iCurIndex);
                                                mHisAdapter.notifyDataSetChanged(); // 刷新数据
                                            }
                                        });
                                        // Called from the worker thread, after the UI refresh has
                                        // been posted.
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

        // The loading layout is swapped for the main layout 300 ms after setup, whether or not the
        // background load has finished.
        this.mHisHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                his_loading_layout.setVisibility(View.GONE);
                his_main_layout.setVisibility(View.VISIBLE);
            }
        }, 300);
    }

    /**
     * Both start at 1, so the divisions in initHistoryHistogram never divide by zero even with no
     * data.
     */
    private int mMaxSteps = 1; // 最大步数
    private int mMaxFloors = 1; // 最大楼层
    /**
     * Set in the adapter constructor to 200dp in pixels; also used to size the reference line when
     * an item is selected.
     */
    private int mMaxStepsH; // 步数柱最大高度
    /**
     * Sets the step and floor bar heights of one gallery item in proportion to the largest counts,
     * records the step height for the reference line, and gives days without a record a 1dp bar.
     */
    private void initHistoryHistogram(DaySportDataModel daySportModel,
                                      int iMaxStepsH, int iMaxFloorsH, int iPxBydp, ImageView ivSteps,
                                      ImageView ivFloors, int position) {
        // 步数历史记录bar
        if (daySportModel != null) {
            // The 100L makes the product a long. Example: 60000 steps at a 400 px maximum gives
            // 60000*100*400 = 2,400,000,000, beyond int range; with mMaxSteps 60000 the result is
            // 400 px, and 30000 steps give 200 px.
            int iItemStep = (int) (daySportModel.getSteps() * 100L * iMaxStepsH / (mMaxSteps * 100));
            // A zero-step day computes 0 px and is raised to 1dp so a bar is still visible.
            if (iItemStep < iPxBydp) {
                iItemStep += iPxBydp;
            }
            ivSteps.getLayoutParams().height = iItemStep;
            // Stored per position so the selection listener can size the reference line without
            // measuring views.
            itemHeight_Map.put(position, iItemStep);
            // 楼层bar
            int itemfloor = (int) (daySportModel.getFloor() * 100L * iMaxFloorsH / (mMaxFloors * 100));
            // The floor bar gains 1dp whenever it is shorter than the step bar just computed.
            if (itemfloor < iItemStep) {
                itemfloor += iPxBydp;
            }
            ivFloors.getLayoutParams().height = itemfloor;

        } else {
            // Nothing is recorded in itemHeight_Map for these positions.
            ivSteps.getLayoutParams().height = iPxBydp;
            ivFloors.getLayoutParams().height = iPxBydp;
        }
    }

    // 显示本地数据
    private void getLocalDayData(String strFrom, String strTo) {
        // queryDayDB receives the current map and its result replaces the field; on
        // BusinessException the field keeps its previous map and the error is only logged.
        try {
            // 取本地数据库中的数据
            mMapDaySportDataModels = mSportDataBiz.queryDayDB(AppPreferencesUtils.getLastLoginUserId(mContext), strFrom,
                    strTo, mMapDaySportDataModels);
        } catch (BusinessException e) {
            LogUtils.e(mContext, e.getMessage(), e);
        }
    }

    private HisAdpter mHisAdapter; // 适配器
    /**
     * Draws one gallery item per entry in mListDates, always reading the latest list and map
     * fields, so replacing them and calling notifyDataSetChanged is enough to refresh.
     */
    class HisAdpter extends BaseAdapter {
        private int mMaxFloorsH, mPxBydp; // 楼层柱最大高度, 1dp对应的像素
        private Context mContext;
        private LayoutInflater mInflater;

        /**
         * Converts the bar limits to pixels once: 200dp for steps (stored in the outer
         * mMaxStepsH), 90dp for floors and 1dp as the minimum bar.
         */
        public HisAdpter(Context context) {
            this.mContext = context;
            mInflater = LayoutInflater.from(mContext);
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
            // No item object is exposed; callers use the position with mListDates.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final HisHolder holder;
            // A new view is inflated and its child views cached in a holder stored as the view's
            // tag, so recycled views skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.his_item_, null);
                holder = new HisHolder();
                holder.mHis_Day_Steps = (ImageView) convertView
                        .findViewById(R.id.mHis_Day_Steps);
                holder.mHis_Day_Floor = (ImageView) convertView
                        .findViewById(R.id.mHis_Day_Floor);
                holder.mHis_Day_Date = (TextView) convertView
                        .findViewById(R.id.mHis_Day_Date);
                holder.item_layout = (RelativeLayout) convertView.findViewById(R.id.item_layoyut);
                holder.mHis_Week_Line = (ImageView) convertView.findViewById(R.id.mHis_Week_Line);
                convertView.setTag(holder);
            } else {
                holder = (HisHolder) convertView.getTag();
            }

            try {
                String strCurDate = mListDates.get(position);
                // Both names are derived from the date key; a key that fails to parse is logged
                // and the view is returned with the previous contents of a recycled view.
                String strDayName = TimeUtils.getDateStringForDayCN(strCurDate, "yyyy-MM-dd HH:mm:ss");
                String strDateName = TimeUtils.getDayOfWeekStringCN(strCurDate);
                holder.mHis_Day_Date.setTypeface(mTypeface);
                holder.mHis_Day_Date.setText(strDayName);
                // 周日显示周线
                if (strDateName.equals("周日"))
                    holder.mHis_Week_Line.setVisibility(View.VISIBLE);
                else
                    holder.mHis_Week_Line.setVisibility(View.INVISIBLE);
                // May be null for a date with no record, which initHistoryHistogram draws as a
                // minimal bar.
                DaySportDataModel daySportDataModel = mMapDaySportDataModels.get(strCurDate);
                initHistoryHistogram(daySportDataModel, mMaxStepsH, mMaxFloorsH, mPxBydp,
                        holder.mHis_Day_Steps, holder.mHis_Day_Floor, position);
            } catch (ParseException e) {
                LogUtils.e(mContext, "时间转换异常", e);
            }

            return convertView;
        }
    }

    /**
     * Cached child views of one gallery item, kept as the item view's tag.
     */
    class HisHolder {
        TextView mHis_Day_Date;
        ImageView mHis_Day_Steps, mHis_Day_Floor, mHis_Week_Line;
        RelativeLayout item_layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.His_Sports_Data:// 详细数据
                Bundle bundle = new Bundle();
                // The date sent is the header text, so it carries the weekday suffix added on
                // selection.
                bundle.putString("DayDate", mHis_Day_Date.getText().toString());
                bundle.putInt("position", mCurrentIndex);
                bundle.putString("UID", AppPreferencesUtils.getLastLoginUserId(mContext));
                // Wraps the whole day map so the receiving screen gets every loaded day, not only
                // the selected one.
                AllDaySportsData allDaySportData = new AllDaySportsData(mMapDaySportDataModels);
                // 详细数据
                bundle.putParcelable("AllData", allDaySportData);
                // 切换到详细数据
                Handler_Manager.getInstance().sentMessage(4, bundle, "main");
                break;
            // 微信好友分享与朋友圈分享
            case R.id.share_to_wx_session:
                // The install check runs before any dialog changes, so a missing app only shows a
                // toast.
                if (!ShareUtils.isWXAppInstalled(mContext)) {
                    ToastUtils.showShort(mContext, "您需要先安装微信才能分享给好友");
                } else {
                    // 获取分享信息
                    mShareDialog.dismiss();
                    mDealDialog.show();

                    // The network check runs on the main thread before starting the worker;
                    // without a network only a toast is shown.
                    if (HttpUtils.isNetworkAvailable(mContext)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // 分享信息
                                    ShareInfo shareInfo = mShareBiz.shareRankingDS();
                                    if (shareInfo != null) {
                                        // 向朋友分享
                                        ShareUtils.shareToWeiXinSession(mContext, shareInfo);
                                    }
                                } catch (NetworkException e) {
                                    LogUtils.e(mContext, e.getMessage(), e);
                                    mHisHandler.obtainMessage(1001).sendToTarget();
                                } catch (NetworkTimeoutException e) {
                                    LogUtils.e(mContext, e.getMessage(), e);
                                    mHisHandler.obtainMessage(1002).sendToTarget();
                                } catch (ServerNotResponseException e) {
                                    LogUtils.e(mContext, e.getMessage(), e);
                                    mHisHandler.obtainMessage(1003).sendToTarget();
                                } catch (BusinessException e) {
                                    LogUtils.e(mContext, e.getMessage(), e);
                                    mHisHandler.obtainMessage(1004).sendToTarget();
                                } catch (ReLoginException e) {
                                    LogUtils.e(mContext, e.getMessage(), e);
                                    String strMsg = null;
                                    if (e.getType() == 1) {
                                        strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
                                    } else if (e.getType() == 2) {
                                        strMsg = mResources.getString(R.string.recover_token_password_error);
                                    }
                                    mHisHandler.obtainMessage(1000, strMsg).sendToTarget();
                                } finally {
                                    // Runs on every path out of the worker, success or failure.
                                    mDealDialog.dismiss();
                                }
                            }
                        }).start();
                    } else {
                        Toast.makeText(mContext, "好像没有网络...", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.share_to_wx_timeline:
                if (!ShareUtils.isWXAppInstalled(mContext)) {
                    ToastUtils.showShort(mContext, "您需要先安装微信才能分享给好友");
                } else {
                    // The timeline share also needs a separate support check on top of the install
                    // check.
                    if (!ShareUtils.isWXAppSupportTimeline(mContext)) {
                        ToastUtils.showShort(mContext, "您当前的微信版本暂不支持朋友圈分享功能");
                    } else {
                        mDealDialog.show();
                        mShareDialog.dismiss();
                        if (HttpUtils.isNetworkAvailable(mContext)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // 分享信息
                                        ShareInfo shareInfo = mShareBiz.shareRankingDS();
                                        if (shareInfo != null) {
                                            // 下载分享图片
                                            Bitmap bmpImage = mImageBiz.get(shareInfo.getImageUrl());
                                            shareInfo.setImage(bmpImage);
                                            // 向朋友圈分享
                                            ShareUtils.shareToWeiXinTimeline(mContext,
                                                    shareInfo);
                                        }
                                    } catch (NetworkException e) {
                                        LogUtils.e(mContext, e.getMessage(), e);
                                        mHisHandler.obtainMessage(1001).sendToTarget();
                                    } catch (NetworkTimeoutException e) {
                                        LogUtils.e(mContext, e.getMessage(), e);
                                        mHisHandler.obtainMessage(1002).sendToTarget();
                                    } catch (ServerNotResponseException e) {
                                        LogUtils.e(mContext, e.getMessage(), e);
                                        mHisHandler.obtainMessage(1003).sendToTarget();
                                    } catch (BusinessException e) {
                                        LogUtils.e(mContext, e.getMessage(), e);
                                        mHisHandler.obtainMessage(1004).sendToTarget();
                                    } catch (ReLoginException e) {
                                        LogUtils.e(mContext, e.getMessage(), e);
                                        String strMsg = null;
                                        if (e.getType() == 1) {
                                            strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
                                        } else if (e.getType() == 2) {
                                            strMsg = mResources.getString(R.string.recover_token_password_error);
                                        }
                                        mHisHandler.obtainMessage(1000, strMsg).sendToTarget();
                                    } finally {
                                        mDealDialog.dismiss();
                                    }
                                }
                            }).start();
                        } else {
                            Toast.makeText(mContext, "好像没有网络...", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a closed activity
     * alive; messages arriving after it is collected are dropped.
     */
    static class HisHandler extends Handler {
        private WeakReference<HisActivity> mActivity;
        public HisHandler(HisActivity activity) {
            this.mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HisActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    // ---------------------分享界面Msg-----------------
                    case 17://弹出分享选择框
                        // Code 17 comes from outside this class and opens the share choice dialog
                        // built in initView.
                        activity.mShareDialog.show();
                        break;
                    // ---------------------历史界面Msg-----------------
                    case 21:
                        Bundle rankBl = msg.getData();
                        // Code 21 restores a gallery position passed in the message bundle under
                        // "backposition".
                        activity.mHisGallery.setSelection(rankBl.getInt("backposition"));
                        break;
                    // ---------------------------Exception Msg-----------------------------------
                    case 1000://需要重新登录
                        Intent intent = new Intent(activity, EntryActivity.class);
                        // The extra asks EntryActivity to clear the login cache; msg.obj is the
                        // text chosen from the ReLoginException type.
                        intent.putExtra("isClearLoginCache", true);
                        activity.startActivity(intent);
                        ToastUtils.showShort(activity, msg.obj.toString());
                        break;
                    case 1001://网络繁忙
                        // Codes 1001 to 1004 each show one fixed resource string as a short toast.
                        ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_instability));
                        break;
                    case 1002://网络超时
                        ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_timeout));
                        break;
                    case 1003://服务器无响应
                        ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_not_response));
                        break;
                    case 1004://服务器错误
                        ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_error));
                        break;
                }
            }
        }
    }

}

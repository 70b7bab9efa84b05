/*
 * Shows one day's activity detail: total and longest active time, calories, the derived fat
 * figure, and a bar chart of half-hour step counts. onCreate reads the user id, day start and
 * caller type from the Intent and computes the end of the day. Each onResume starts a worker
 * thread. The thread loads half-hour and day records from the local database, refreshes both from
 * the server when the network is up, builds the per-slot step list, and posts all view updates to
 * the UI thread. The worker writes plain fields (totaltime, maxTime, calori, zhifang, maxStep,
 * dayHalfHourData) that the UI runnable reads afterwards. Network and login errors become message
 * codes 1000 to 1004 for CalorieAnalyseHandler, which shows toasts or opens the login screen.
 */
package com.valdatec.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.biz.SportDataBiz;
import com.valdatec.app.db.model.DaySportDataModel;
import com.valdatec.app.db.model.HalfHourSportDataModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.support.Handler_Manager;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基于报表的卡路里详情Activty
 *  
 */
public class CalorieAnalyseActivity extends BaseActivity {
    
    private static final int                    UPDATE_ACTIVE           = 202;
    private static final int                    UPDATE_H                = 201;
    public static final int                     UPDATE_UI               = 1;
    /**
     * Also passed as the key when this activity is registered with ExitActivity in initVariable.
     */
    private String                              TAG                     = "CalorieAnalyseActivity";
    /**
     * Created in initVariable before SportDataBiz, so a login failure in the SportDataBiz
     * constructor can already be reported through it.
     */
    private CalorieAnalyseHandler               calorieAnalyseHandler;
    private TextView                            mAnalyse_Date;
    private LinearLayout                        mDay_step_histogram;
    private ArrayList<Integer>                  list                   = new ArrayList<Integer>();
    private SportDataBiz                        mSportDataBiz;
    private List<Integer>                       dayHalfHourData;
    /**
     * Keyed maps that the local queries receive and return; each query result replaces the field,
     * and extractHalfHour reads the half-hour map to build the step list.
     */
    private Map<String, HalfHourSportDataModel> mMapHalfhourSportDataModels;
    private Map<String, DaySportDataModel>      mMapDaySportDataModels;
    private Resources                           mResources;
    private TextView                            his_no_data_tag;  
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.analyse_calorie_ );
        setTagEvent( "android-Movement details page" );
        // initVariable must run before initView, because initView formats mDayDate, which
        // initVariable reads from the Intent.
        initVariable();
        initView();
        
    }
    
    /**
     * 初始化变量
     */
    private void initVariable() {
        mResources = getResources();
        mContext = this;
        getActionBar().setDisplayHomeAsUpEnabled( true );
        getActionBar().setHomeButtonEnabled( true );
        getActionBar().setIcon( R.drawable.today_obnetia_logo );
        getActionBar().setDisplayShowTitleEnabled( false );
        //将当前的Activty压入Activty栈中，并打印Activty响应时间
        ExitActivity.getInstance().addActivity( this, TAG );
        // Constructed here on the main thread, so the handler uses the main looper and messages
        // sent from the worker thread are handled on the UI thread.
        calorieAnalyseHandler = new CalorieAnalyseHandler( this );
        //将Activty对应的handler放入到HandlerManager管理器中
        Handler_Manager.getInstance().setHandler_Calorie( calorieAnalyseHandler );
        //获取启动当前Activty的Intent中存储的用户数据
        mUserId = getIntent().getStringExtra( "UserId" );
        // DAYDATE must match yyyy-MM-dd HH:mm:ss for both the end bound and the date label to be
        // computed; TYPE decides which screen Back and Up return to.
        mDayDate = getIntent().getStringExtra( "DAYDATE" );
        typeFrom = getIntent().getStringExtra( "TYPE" );
        try {
            // The end bound is the start plus one day. TimeUtils writes kk as hours 00-23, so a
            // midnight end is written with hour 00. If parsing fails, mDayDateTo stays "".
            long to = TimeUtils.modDay( TimeUtils.parseMillis( mDayDate, "yyyy-MM-dd HH:mm:ss" ), 1 );
            mDayDateTo = TimeUtils.format( to, "yyyy-MM-dd kk:mm:ss" );
        } catch ( ParseException e1 ) {
            e1.printStackTrace();
        }
        mMapHalfhourSportDataModels = new HashMap<String, HalfHourSportDataModel>();
        mMapDaySportDataModels = new HashMap<String, DaySportDataModel>();
        try {
            // If this constructor throws ReLoginException, mSportDataBiz stays null and onResume
            // returns without loading anything.
            mSportDataBiz = new SportDataBiz( mContext );
        } catch ( ReLoginException e ) {
            LogUtils.e( mContext, e.getMessage(), e );
            String strMsg = null;
            // Type 1 and type 2 select different message texts; the text travels as msg.obj with
            // code 1000, which opens the login screen.
            if ( e.getType() == 1 ) {
                strMsg = mResources.getString( R.string.recover_token_not_found_user_id );
            } else if ( e.getType() == 2 ) {
                strMsg = mResources.getString( R.string.recover_token_password_error );
            }
            calorieAnalyseHandler.obtainMessage( 1000, strMsg ).sendToTarget();
        }
    }
    
    private void initView() {
        mDay_step_histogram = ( LinearLayout ) findViewById( R.id.day_step_histogram );
        mAnalyse_Date = ( TextView ) findViewById( R.id.Analyse_Date );
        fat_cost = ( TextView ) findViewById( R.id.fat_cost );
        calori_cost = ( TextView ) findViewById( R.id.calori_cost );
        maxactive_time_minute = ( TextView ) findViewById( R.id.maxactive_time_minute );
        maxactive_time_hour_unit = ( TextView ) findViewById( R.id.maxactive_time_hour_unit );
        maxactive_time_hour = ( TextView ) findViewById( R.id.maxactive_time_hour );
        total_time_minute = ( TextView ) findViewById( R.id.total_time_minute );
        total_time_hour_unit = ( TextView ) findViewById( R.id.total_time_hour_unit );
        total_time_hour = ( TextView ) findViewById( R.id.total_time_hour );
        his_no_data_tag =(TextView)findViewById( R.id.his_no_data_tag );
        try {
            // Reformats the day start into a short month/day label; on ParseException the label
            // keeps its layout text.
            mAnalyse_Date.setText( TimeUtils.format( mDayDate, "yyyy-MM-dd HH:mm:ss", "M月d日" ) );
        } catch ( ParseException e ) {
            e.printStackTrace();
        }
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Null only when SportDataBiz creation failed in initVariable.
        if ( mSportDataBiz == null ) {
            return;
        }
        // A new thread is started on every resume that has a SportDataBiz, so database and network calls stay off the main
        // thread. Overlapping runs share the same fields.
        new Thread( new Runnable() {
            
            @Override
            public void run() {
                // Local data is read first so figures exist even without a network; after a
                // successful sync, the network calls below reload local data into the same fields.
                getLocalHalfHourData( mDayDate, mDayDateTo );
                getLocalDayData( mDayDate, mDayDateTo );
                //判断网络是否可用
                if ( HttpUtils.isNetworkAvailable( mContext ) ) {
                    //在线同步当天半小时运动数据
                    getNetHalfHourDataWithHandler( mDayDate, mDayDateTo );
                    
                    //在线同步当天的数据，用于更新今天的卡路里详情
                    getNetDayActiveData(mDayDate,mDayDateTo);
                }
                // TODO 得到步数的列表和最大的步数
                try {
                    // Builds the per-slot step counts for the day from the half-hour map. A null
                    // result skips every view update, including the no-data label.
                    dayHalfHourData = mSportDataBiz.extractHalfHour( mMapHalfhourSportDataModels, mDayDate );
                    if(dayHalfHourData!=null){
                    // maxStep sets the bar scale; for a list such as [0, 300, 600] it is 600.
                    maxStep = getMaxSteps( dayHalfHourData );
                    runOnUiThread( new Runnable() {
                        
                        @Override
                        public void run() {
                            // A maximum of zero means no slot has steps, so the no-data label is
                            // shown; the bars are still laid out at 1 px each.
                            if(maxStep == 0){
                                his_no_data_tag.setVisibility( View.VISIBLE );
                            } 
                            
                            // totaltime is treated as minutes: 135 gives hour text 2 and minute
                            // text 15. Under 60, the hour value and its unit are hidden but keep
                            // their space (INVISIBLE, not GONE).
                            if((totaltime/60) ==0){
                                total_time_hour.setVisibility( View.INVISIBLE );
                                total_time_hour_unit.setVisibility( View.INVISIBLE );
                            }else{
                                total_time_hour.setVisibility( View.VISIBLE );
                                total_time_hour_unit.setVisibility( View.VISIBLE );
                            }
                            
                            // Same rule for the longest active stretch: maxTime 45 hides the hour
                            // pair and shows 45 minutes.
                            if((maxTime/60) ==0){
                                maxactive_time_hour.setVisibility( View.INVISIBLE );
                                maxactive_time_hour_unit.setVisibility( View.INVISIBLE );
                            }else{
                                maxactive_time_hour.setVisibility( View.VISIBLE );
                                maxactive_time_hour_unit.setVisibility( View.VISIBLE );
                            }
                            
                            total_time_hour.setText( (totaltime/60)+"" );//小时               
                            total_time_minute.setText( (totaltime%60)+"" );//分钟
                            maxactive_time_hour.setText( (maxTime/60)+"" );
                            maxactive_time_minute.setText( (maxTime%60)+"" );
                            
                            calori_cost.setText( calori + "" );//燃烧卡路里
                            fat_cost.setText( zhifang + "" ); //燃烧脂肪 gram=calori/9
                            
                            // TODO 画柱状图
                            initHistogram( maxStep, dayHalfHourData );
                            
                            // TODO 做动画
                            for ( int j = 0; j < mDay_step_histogram.getChildCount(); j++ ) {
                                // 每一个控件
                                View v = mDay_step_histogram.getChildAt( j );
                                // 没有步数的柱子不做动画
                                if ( dayHalfHourData.get( j ) == 0 ) {
                                    // Zero-step slots keep their 1 px height and are not animated.
                                    // Indexing by child position requires dayHalfHourData to hold
                                    // an entry for every bar.
                                    continue;
                                }
                                // Scales Y from 0 to 1 with the pivot on the bottom edge (relative
                                // Y 1.0), so each bar grows upward from the baseline once over 700
                                // ms.
                                ScaleAnimation sAnimation = new ScaleAnimation( 1.0f, 1.0f, 0.0f, 1.0f,
                                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f );
                                sAnimation.setDuration( 700 );
                                sAnimation.setRepeatCount( 0 );
                                v.startAnimation( sAnimation );
                            }
                        }
                    } );
                    }
                } catch ( ParseException e ) {
                    // A parse or business failure while extracting leaves the screen as it was;
                    // only a log line is written.
                    e.printStackTrace();
                    Log.e( "SSSS", "SSSSSS" );
                } catch ( BusinessException e ) {
                    e.printStackTrace();
                    Log.e( "SSSS", "SSSSSS" );
                }
                
            }
        } ).start();
        
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        super.onOptionsItemSelected( item );
        switch ( item.getItemId() ) {
            case android.R.id.home:
                // Each TYPE value maps to the screen this one was opened from.
                // FLAG_ACTIVITY_CLEAR_TOP closes the activities above that screen if it is already
                // in the task. A null or unmatched TYPE starts nothing, but the item is still
                // reported as handled.
                if ( "DAY".equals( typeFrom ) ) {
                    Intent setting_Intent = new Intent( this, MainActivity.class );
                    setting_Intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    startActivity( setting_Intent );
                    overridePendingTransition( R.anim.rank_alpha_in, R.anim.slide_right_out );
                } else if ( "FRIENDDAY".equals( typeFrom ) ) {
                    Intent setting_Intent = new Intent( this, FriendDayDataActivty.class );
                    setting_Intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    startActivity( setting_Intent );
                    overridePendingTransition( R.anim.rank_alpha_in, R.anim.slide_right_out );
                } else if ( "FRIENDHISDAY".equals( typeFrom ) ) {
                    Intent setting_Intent = new Intent( this, FriendsOtherDayActivity.class );
                    setting_Intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    startActivity( setting_Intent );
                    overridePendingTransition( R.anim.rank_alpha_in, R.anim.slide_right_out );
                } else if ( "HISDAY".equals( typeFrom ) ) {
                    Intent setting_Intent = new Intent( this, OtherDayActivity.class );
                    setting_Intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    startActivity( setting_Intent );
                    overridePendingTransition( R.anim.rank_alpha_in, R.anim.slide_right_out );
                }
                break;
        
            default:
                break;
        }
        
        return true;
    }
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Only the first back event is acted on; held-key repeats fall through to the default
        // handling. It uses the same TYPE mapping as the Up button and consumes the event even
        // when no TYPE matches, so no default back handling runs.
        if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ) {
            //点击返回键返回到来源页面，而不是直接关闭程序
            if ( "DAY".equals( typeFrom ) ) {
                Intent setting_Intent = new Intent( this, MainActivity.class );
                setting_Intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                startActivity( setting_Intent );
                overridePendingTransition( R.anim.rank_alpha_in, R.anim.slide_right_out );
            } else if ( "FRIENDDAY".equals( typeFrom ) ) {
                Intent setting_Intent = new Intent( this, FriendDayDataActivty.class );
                setting_Intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                startActivity( setting_Intent );
                overridePendingTransition( R.anim.rank_alpha_in, R.anim.slide_right_out );
            } else if ( "FRIENDHISDAY".equals( typeFrom ) ) {
                Intent setting_Intent = new Intent( this, FriendsOtherDayActivity.class );
                setting_Intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                startActivity( setting_Intent );
                overridePendingTransition( R.anim.rank_alpha_in, R.anim.slide_right_out );
            } else if ( "HISDAY".equals( typeFrom ) ) {
                Intent setting_Intent = new Intent( this, OtherDayActivity.class );
                setting_Intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                startActivity( setting_Intent );
                overridePendingTransition( R.anim.rank_alpha_in, R.anim.slide_right_out );
            }
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }
    
    /**
     * Downloads the day's half-hour records and, on result 0, reloads them from the local database
     * into mMapHalfhourSportDataModels. Being synchronized on the activity, it and
     * getNetDayActiveData never run at the same time, even when resume threads overlap.
     */
    private synchronized void getNetHalfHourDataWithHandler( String strHalfHourFrom, String strHalfHourTo ) {
        int iBizCode;
        try {
            // 开始时间或者结束时间不能为空
            if ( StringUtils.isNull( strHalfHourFrom ) || StringUtils.isNull( strHalfHourTo ) ) {
                return;
            }
            // The query repeats for as long as it returns 717; any other non-zero result ends the
            // method without a local reload.
            do {
                iBizCode = mSportDataBiz.queryHalfHourDS( mUserId, strHalfHourFrom, strHalfHourTo );
            } while ( iBizCode == 717 );
            
            if ( iBizCode == 0 ) {
                LogUtils.i( mContext, "【手动同步.在线同步】拉取半小时运动数据" );
                getLocalHalfHourData( strHalfHourFrom, strHalfHourTo );
            }
        } catch ( NetworkException e ) {
            // Each failure type maps to one handler code: 1001 network, 1002 timeout, 1003 no
            // server response, 1004 business error, and 1000 relogin with a message text.
            LogUtils.e( mContext, e.getMessage(), e );
            calorieAnalyseHandler.obtainMessage( 1001 ).sendToTarget();
        } catch ( NetworkTimeoutException e ) {
            LogUtils.e( mContext, e.getMessage(), e );
            calorieAnalyseHandler.obtainMessage( 1002 ).sendToTarget();
        } catch ( ServerNotResponseException e ) {
            LogUtils.e( mContext, e.getMessage(), e );
            calorieAnalyseHandler.obtainMessage( 1003 ).sendToTarget();
        } catch ( BusinessException e ) {
            LogUtils.e( mContext, e.getMessage(), e );
            calorieAnalyseHandler.obtainMessage( 1004 ).sendToTarget();
        } catch ( ReLoginException e ) {
            LogUtils.e( mContext, e.getMessage(), e );
            String strMsg = null;
            if ( e.getType() == 1 ) {
                strMsg = mResources.getString( R.string.recover_token_not_found_user_id );
            } else if ( e.getType() == 2 ) {
                strMsg = mResources.getString( R.string.recover_token_password_error );
            }
            calorieAnalyseHandler.obtainMessage( 1000, strMsg ).sendToTarget();
        }
    }
    
    /**
     * 从本地数据库中获取半小时步数信息
     * 参数：@param strFrom  开始时间
     * 参数：@param strTo    结束时间
     */
    private void getLocalHalfHourData( String strFrom, String strTo ) {
        try {
            // The current map is handed to the query and the returned map replaces the field; a
            // BusinessException leaves the previous map in place.
            mMapHalfhourSportDataModels = mSportDataBiz.queryHalfHourDB( mUserId, strFrom, strTo,
                    mMapHalfhourSportDataModels );
        } catch ( BusinessException e ) {
            LogUtils.e( mContext, e.getMessage(), e );
        }
    }
    //在线同步当天活跃时间数据
    private synchronized void getNetDayActiveData(String from,String to){
        int iBizCode;
        try {
            // Only from is sent to the server, but to must also be non-empty because the local
            // reload after success uses both bounds.
            if ( StringUtils.isNull( from ) || StringUtils.isNull( to ) ) {
                return;
            }
            do {
                // Retried while the result is 717, as in the half-hour sync.
                iBizCode = mSportDataBiz.queryDayActiveTimeDS( mUserId, from );
            } while ( iBizCode == 717 );
            
            // 判断返回的Code
            if ( iBizCode == 0 ) {
                // On success, the local day record is read again so totaltime, maxTime, calori and
                // zhifang reflect the synced values.
                getLocalDayData( from, to );
            }
        } catch ( NetworkException e ) {
            LogUtils.e( mContext, e.getMessage(), e );
            calorieAnalyseHandler.obtainMessage( 1001 ).sendToTarget();
        } catch ( NetworkTimeoutException e ) {
            LogUtils.e( mContext, e.getMessage(), e );
            calorieAnalyseHandler.obtainMessage( 1002 ).sendToTarget();
        } catch ( ServerNotResponseException e ) {
            LogUtils.e( mContext, e.getMessage(), e );
            calorieAnalyseHandler.obtainMessage( 1003 ).sendToTarget();
        } catch ( BusinessException e ) {
            LogUtils.e( mContext, e.getMessage(), e );
            calorieAnalyseHandler.obtainMessage( 1004 ).sendToTarget();
        } catch ( ReLoginException e ) {
            LogUtils.e( mContext, e.getMessage(), e );
            String strMsg = null;
            if ( e.getType() == 1 ) {
                strMsg = mResources.getString( R.string.recover_token_not_found_user_id );
            } else if ( e.getType() == 2 ) {
                strMsg = mResources.getString( R.string.recover_token_password_error );
            }
            calorieAnalyseHandler.obtainMessage( 1000, strMsg ).sendToTarget();
        }
    }
    private void getLocalDayData( String from, String to ) {
        try {
            // The query receives the current map, and its result replaces the field.
            mMapDaySportDataModels = mSportDataBiz.queryDayDB( mUserId, from, to, mMapDaySportDataModels );
            List<DaySportDataModel> dayTemps = new ArrayList<DaySportDataModel>( mMapDaySportDataModels.values() );
            // Uses the first value the HashMap yields; with several records that order is
            // unspecified. When no record exists, the four totals keep their earlier values, which
            // start at 0.
            DaySportDataModel daySportModel = dayTemps.isEmpty() ? null : dayTemps.get( 0 );
            if ( daySportModel != null ) {
                totaltime = daySportModel.getTotalActiveTime();
                maxTime = daySportModel.getMaxActiveTime();
                calori = daySportModel.getCalorie();
                // Integer division drops the remainder: calori 100 gives zhifang 11.
                zhifang = calori/9;
            }
        } catch ( BusinessException e ) {
            LogUtils.e( mContext, e.getMessage(), e );
        }
    }
    
    /**
     * 找到步数的最大值
     * 
     * @param list
     * @return
     */
    private int getMaxSteps( List<Integer> list ) {
        // Because max starts at 0, an empty list, or one with no positive entry, returns 0.
        int max = 0;
        for ( int i = 0; i < list.size(); i++ ) {
            if ( max < list.get( i ) )
                max = list.get( i );
        }
        return max;
    }
    
    /**
     * 画柱状图
     * 
     * @param list
     */
    private void initHistogram( int max, List<Integer> list ) {
        // TODO 循环mDay_step_histogram里面的控件绘制
        for ( int j = 0; j < mDay_step_histogram.getChildCount(); j++ ) {
            // 每一个控件
            View v = mDay_step_histogram.getChildAt( j );
            // 计算高度
            int vHeight = 1;
            // Empty slots get 1 px. Otherwise the height is steps times the pixel size of 150 dp,
            // divided by max, in integer math. If 150 dp is 450 px, 300 steps with max 600 gives
            // 300 * 450 / 600 = 225 px, and the largest slot gets the full 150 dp. The list must
            // have an entry for each child view.
            if ( list.get( j ) == 0 ) {
                vHeight =1;
            } else {
                int dip2px = ImageUtils.dip2px( mContext, 150 );
                vHeight = list.get( j ) * dip2px / max;
            }
            // 给v设置高度,View 设置 LayoutParams
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // Writing the height into the existing LayoutParams and setting them again requests a
            // new layout pass for that bar.
            lp.height = vHeight;
            v.setLayoutParams( lp );
        }
    }
    
    /**
     * Holds the activity through a WeakReference, so a message that arrives after the activity is
     * collected is dropped without touching it.
     */
    static class CalorieAnalyseHandler extends Handler {
        private WeakReference<CalorieAnalyseActivity> mActivity;
        
        public CalorieAnalyseHandler( CalorieAnalyseActivity activity ) {
            mActivity = new WeakReference<CalorieAnalyseActivity>( activity );
        }
        
        @Override
        public void handleMessage( Message msg ) {
            CalorieAnalyseActivity activity = mActivity.get();
            if ( activity != null ) {
                switch ( msg.what ) {
                    // Opens EntryActivity with isClearLoginCache set, then shows the message text
                    // carried in obj.
                    case 1000:
                        Intent login_intent = new Intent( activity, EntryActivity.class );
                        login_intent.putExtra( "isClearLoginCache", true );
                        activity.startActivity( login_intent );
                        ToastUtils.showShort( activity, msg.obj.toString() );
                        break;
                    // Codes 1001 to 1004 only show a short toast with the matching string
                    // resource.
                    case 1001:
                        ToastUtils.showShort( activity,
                                activity.mResources.getString( R.string.network_instability ) );
                        break;
                    case 1002:
                        ToastUtils.showShort( activity, activity.mResources.getString( R.string.network_timeout ) );
                        break;
                    case 1003:
                        ToastUtils.showShort( activity, activity.mResources.getString( R.string.server_not_response ) );
                        break;
                    case 1004:
                        ToastUtils.showShort( activity, activity.mResources.getString( R.string.server_error ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Largest half-hour step count, used as the bar scale; written by the worker thread and read
     * in the UI runnable.
     */
    private int maxStep;
    private Context mContext;
    public final int rela1 = 1;
    public final int rela2 = 2;
    /**
     * Minutes of activity, split into hours and minutes for display; maxTime below is split the
     * same way.
     */
    int totaltime;//总活跃时间
    int maxTime;//最大活跃时间
    private TextView maxactive_time_hour;
    private TextView maxactive_time_minute;
	private TextView maxactive_time_hour_unit;
    private TextView total_time_hour;
	private TextView total_time_minute;
	private TextView total_time_hour_unit;
    /**
     * Set only together with calori in getLocalDayData; both stay 0 until a day record is found.
     */
    int zhifang;
    int calori;
    private TextView fat_cost;
    private TextView calori_cost;
    private String typeFrom;
    /**
     * Day start in yyyy-MM-dd HH:mm:ss; mDayDateTo is one day later and stays empty if parsing
     * fails.
     */
    public String mDayDate = "";
    public String mDayDateTo = "";
    /**
     * Sent with every local and server query to select this user's records.
     */
    public String mUserId = "";
}

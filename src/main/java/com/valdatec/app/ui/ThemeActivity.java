/*
 * Holds a splash screen while up to nine loader tasks fetch the signed-in user's data through the
 * Biz classes, each on its own HandlerThread, and opens MainActivity once every task has answered.
 * Each task sends one status message to mHandler, an IncomingHandler on the main thread. The
 * handler records the code in a shared ThemeTaskState and starts MainActivity when the state
 * reports all finished and at least one second has passed since mMillis. Re-login failures (codes
 * 4 and 5) instead send the user to EntryActivity, at most once. Alongside the loaders, a wait
 * thread polls preferences for a device id and binds it on a further thread, and onCreate also
 * starts push work and registers a custom notification layout. initVariable must run first,
 * because it creates mHandler, mState and every Biz object the tasks use.
 */
package com.valdatec.app.ui;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.KeyEvent;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.valdatec.app.R;
import com.valdatec.app.biz.AppVersionBiz;
import com.valdatec.app.biz.FriendBiz;
import com.valdatec.app.biz.FriendRankingBiz;
import com.valdatec.app.biz.LoginBiz;
import com.valdatec.app.biz.PedometerConfigBiz;
import com.valdatec.app.biz.PersonalInfoBiz;
import com.valdatec.app.biz.SportDataBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.biz.UserSportDataStatisticsBiz;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.support.ThemeTaskState;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.PushUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;

/**
 * <b>类描述：</b><br/>
 * 主题界面<br/>
 * <b>功能详述：</b><br/>
 * 该界面加载用户信息，如果加载完成，则跳到首页，否则该界面处于等待状态。
 */
public class ThemeActivity extends Activity {
    /**
     * Extra key under which isAllTaskFinished attaches the final ThemeTaskState to the
     * MainActivity intent.
     */
    public static final String INTENT_MSG_THEME_TASK_STATE = "themeTaskState";
    private static final String TAG = "ThemeActivity";
    /**
     * Message what values, one per loader; each task sends only its own value, and handleMessage
     * uses it to pick the ThemeTaskState setter. The Integer in msg.obj is 0 for success, 1 for a
     * network error or timeout, 2 when the server did not respond, 3 for a business exception or
     * any result code the task does not accept, and 4 or 5 for the two re-login types.
     */
    private static final int MSG_LOADING_USER_DEVICE_RELATION = 1;
    private static final int MSG_LOADING_DAY_SPORT_DATA = 2;
    private static final int MSG_LOADING_HALF_HOUR_SPORT_DATA = 3;
    private static final int MSG_LOADING_PERSONAL_INFO = 4;
    private static final int MSG_LOADING_FRIEND_RANKING = 5;
    private static final int MSG_LOADING_PEDOMETER_CONFIG = 6;
    private static final int MSG_LOADING_FRIEND_RELATION = 7;
    private static final int MSG_LOADING_USER_SPORT_DATA_STATISTICS = 8;
    private static final int MSG_LOADING_APP_VERSION = 9;
    
    /**
     * Set true in initVariable and cleared by the first onResume that keeps the screen, so
     * onResume can tell that first resume from every later one.
     */
    private boolean mIsInit;
    /**
     * Read from the isFirstLogin extra, false when absent; when true, personal info gets no loader
     * and its status is set to 0 up front in onCreate.
     */
    private boolean mIsFirstLogin;
    /**
     * Creation time in milliseconds, taken first in initVariable; isAllTaskFinished measures the
     * one-second minimum display from this value.
     */
    private long mMillis;
    /**
     * Number of delayed device-id re-checks still allowed; it starts at 4, which together with the
     * immediate check gives five checks in all.
     */
    private int mWaitDeviceIdTime;
    
    private Context mContext;
    private Resources mResources;
    private SharedPreferences mClientPreference;
    /**
     * Per-task status record, written only on the main thread by IncomingHandler and handed whole
     * to MainActivity; this field holds the strong reference that keeps it alive.
     */
    private ThemeTaskState mState;
    /**
     * Id of the page that opened this screen, from the lastPageId extra, -1 when absent; only 1
     * and 6 let the first onResume keep the screen open.
     */
    private int mLastPageId;
    
    // Biz
    private LoginBiz mLogBiz;
    private PersonalInfoBiz mPersonalInfoBiz;
    private UserDeviceRelationBiz mUserDeviceRelationBiz;
    private UserSportDataStatisticsBiz mUserSportDataStatisticsBiz;
    private SportDataBiz mSportDataBiz;
    private FriendBiz mFriendBiz;
    private PedometerConfigBiz mPedometerConfigBiz;
    private FriendRankingBiz mFriendRankingBiz;
    private AppVersionBiz mAppVersionBiz;
    
    // 消息处理句柄
    private Handler mHandler;
    // 加载用户绑定设备关系的句柄和任务
    private Handler mLoadingUserDeviceRelationHandler;
    private LoadingUserDeviceRelationTask mLoadingUserDeviceRelationTask;
    // 加载运动数据统计的句柄和任务
    private Handler mLoadingUserSportDataStatisticsHandler;
    private LoadingUserSportDataStatisticsTask mLoadingUserSportDataStatisticsTask;
    // 加载天运动数据的句柄和任务
    private Handler mLoadingDaySportDataHandler;
    private LoadingDaySportDataTask mLoadingDaySportDataTask;
    // 加载半小时运动数据的句柄和任务
    private Handler mLoadingHalfHourSportDataHandler;
    private LoadingHalfHourSportDataTask mLoadingHalfHourSportDataTask;
    // 加载个人信息数据的句柄和任务
    private Handler mLoadingPersonalInfoHandler;
    private LoadingPersonalInfoTask mLoadingPersonalInfoTask;
    // 加载好友排名数据的句柄和任务
    private Handler mLoadingFriendRankingHandler;
    private LoadingFriendRankingTask mLoadingFriendRankingTask;
    // 加载计步配置数据的句柄和任务
    private Handler mLoadingPedometerConfigHandler;
    private LoadingPedometerConfigTask mLoadingPedometerConfigTask;
    // 加载好友关系数据的句柄和任务
    private Handler mLoadingFriendRelationHandler;
    private LoadingFriendRelationTask mLoadingFriendRelationTask;
    // 加载应用版本数据的句柄和任务
    private Handler mLoadingAppVersionHandler;
    private LoadingAppVersionTask mLoadingAppVersionTask;
    // 等待设备ID句柄
    private Handler mWaitDeviceHandler;
    // 绑定设备句柄和任务
    private Handler mBindDeviceHandler;
    /**
     * Created only by mWaitDeviceIdRunnable once a device id is found, so both this and
     * mBindDeviceHandler can still be null when onDestroy runs.
     */
    private BindDeviceTask mBindDeviceTask;
    
    /* 用于处理线程的Message */
    static class IncomingHandler extends Handler {
        /**
         * Both references are weak so that queued or delayed messages do not keep the activity or
         * its state reachable; once either has been collected, handleMessage drops the message
         * without doing anything.
         */
        private WeakReference<ThemeActivity> mActivity;
        private WeakReference<ThemeTaskState> mState;
        
        /**
         * Constructed on the main thread in initVariable through the no-argument Handler
         * constructor, so it dispatches on the main looper and every state update and navigation
         * happens there.
         */
        public IncomingHandler(ThemeActivity activity, ThemeTaskState state) {
            mActivity = new WeakReference<ThemeActivity>(activity);
            mState = new WeakReference<ThemeTaskState>(state);
        }
        
        @Override
        public void handleMessage(Message msg) {
            final ThemeActivity activity = mActivity.get();
            final ThemeTaskState state = mState.get();
            
            if (activity == null || state == null) {
                return;
            }
            
            // Prepared for every message but started only in the 4 and 5 branches;
            // isClearLoginCache is always passed as true to EntryActivity.
            Intent intent = new Intent(activity, EntryActivity.class);
            intent.putExtra("isClearLoginCache", true);
            
            // Every sender in this class puts an Integer in obj, so the cast holds. Codes 4 and 5
            // are tested before msg.what, so a re-login failure from any task, or from
            // initVariable, takes the same path.
            int dStateOfMsg = (Integer) msg.obj;
            if (dStateOfMsg == 4) {
                // mReloginTimes lets only the first re-login message open EntryActivity and show a
                // toast; up to nine tasks may report 4 or 5, and the later ones are ignored. These
                // branches store nothing in state and skip the finish check.
                if (activity.mReloginTimes < 1) {
                    activity.mReloginTimes++;
                    activity.startActivity(intent);
                    String strRecoverTokenNotFoundUserId = activity.mResources.getString(R.string.recover_token_not_found_user_id);
                    ToastUtils.showShort(activity, strRecoverTokenNotFoundUserId);
                }
            } else if (dStateOfMsg == 5) {
                if (activity.mReloginTimes < 1) {
                    activity.mReloginTimes++;
                    activity.startActivity(intent);
                    String strRecoverTokenPasswordError = activity.mResources.getString(R.string.recover_token_password_error);
                    ToastUtils.showShort(activity, strRecoverTokenPasswordError);
                }
            } else {
                // Codes 0 to 3 are stored for the task named by msg.what, and the finish check
                // runs after each store, so whichever task answers last triggers the move to
                // MainActivity.
                switch (msg.what) {
                case MSG_LOADING_USER_DEVICE_RELATION:
                    state.setLoadingUserDeviceRelationState((Integer) msg.obj);
                    isAllTaskFinished(activity, state);
                    break;
                case MSG_LOADING_USER_SPORT_DATA_STATISTICS:
                    state.setLoadingUserSportDataStatisticsState((Integer) msg.obj);
                    isAllTaskFinished(activity, state);
                    break;
                case MSG_LOADING_DAY_SPORT_DATA:
                    state.setLoadingDaySportDataState((Integer) msg.obj);
                    isAllTaskFinished(activity, state);
                    break;
                case MSG_LOADING_HALF_HOUR_SPORT_DATA:
                    state.setLoadingHalfHourSportDataState((Integer) msg.obj);
                    isAllTaskFinished(activity, state);
                    break;
                case MSG_LOADING_PERSONAL_INFO:
                    state.setLoadingPersonalInfoState((Integer) msg.obj);
                    isAllTaskFinished(activity, state);
                    break;
                case MSG_LOADING_FRIEND_RANKING:
                    state.setLoadingFriendRankingState((Integer) msg.obj);
                    isAllTaskFinished(activity, state);
                    break;
                case MSG_LOADING_PEDOMETER_CONFIG:
                    state.setLoadingPedometerConfigState((Integer) msg.obj);
                    isAllTaskFinished(activity, state);
                    break;
                case MSG_LOADING_FRIEND_RELATION:
                    state.setLoadingFriendRelationState((Integer) msg.obj);
                    isAllTaskFinished(activity, state);
                    break;
                case MSG_LOADING_APP_VERSION:
                    state.setLoadingAppVersionState((Integer) msg.obj);
                    isAllTaskFinished(activity, state);
                    break;
                default:
                    break;
                }
            }
        }
        
        /**
         * Opens MainActivity once state.isAllFinish is true, but not sooner than one second after
         * mMillis. If called too early, it reposts the same check on mHandler a full 1000 ms later
         * rather than for the remainder. Example: setup at T, last answer at T+300 gives a span of
         * 300, so the check reruns at T+1300, where the span is 1300 and MainActivity starts. This
         * activity is not finished here; a later resume is handled by onResume.
         */
        private void isAllTaskFinished(final ThemeActivity activity, final ThemeTaskState state) {
            if (state.isAllFinish()) {
                long dCurTime = System.currentTimeMillis();
                long dSpanTime = dCurTime - activity.mMillis;
                if (dSpanTime < 1000) {
                    activity.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isAllTaskFinished(activity, state);
                        }
                    }, 1000);
                } else {
                    Intent intent = new Intent(activity, MainActivity.class);
                    // The state is attached whole as the extra, so MainActivity receives every
                    // task's final status code, including failures.
                    intent.putExtra(INTENT_MSG_THEME_TASK_STATE, state);
                    activity.startActivity(intent);
                }
            }
        }
    };
    
    /**
     * Sets the splash layout and initialises fields. Unless a Biz constructor failed, it then
     * starts the device-id wait, each loader on its own thread, and the push setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_theme);
        
        initVariable();
        
        // A re-login failure in initVariable leaves Biz objects unset; the queued message then
        // leads to EntryActivity and no loader is started.
        if (mAppVersionBiz == null) {
            return;
        }
        // Starts the device-id poll at once on the wait thread created in initVariable.
        mWaitDeviceHandler.post(mWaitDeviceIdRunnable);
        
        // Every loader follows the same steps: start a named HandlerThread, wrap its looper in a
        // Handler, and post the task. The handler and task are kept in fields so that onDestroy
        // can remove a post that has not yet run.
        HandlerThread loadingUserDeviceRelationThread = new HandlerThread("LoadingUserDeviceRelation");
        loadingUserDeviceRelationThread.start();
        // HandlerThread.getLooper blocks until the new thread has prepared its looper, so the
        // Handler can be built right after start without a race.
        mLoadingUserDeviceRelationHandler = new Handler(loadingUserDeviceRelationThread.getLooper());
        mLoadingUserDeviceRelationTask = new LoadingUserDeviceRelationTask();
        mLoadingUserDeviceRelationHandler.post(mLoadingUserDeviceRelationTask);
        
        HandlerThread loadingUserSportDataStatisticsThread = new HandlerThread("LoadingUserSportDataStatistics");
        loadingUserSportDataStatisticsThread.start();
        mLoadingUserSportDataStatisticsHandler = new Handler(loadingUserSportDataStatisticsThread.getLooper());
        mLoadingUserSportDataStatisticsTask = new LoadingUserSportDataStatisticsTask();
        mLoadingUserSportDataStatisticsHandler.post(mLoadingUserSportDataStatisticsTask);
        
        // On first login no personal-info loader runs; its status is set directly to 0, the value
        // a successful task would send, so it does not stay unanswered.
        if (!mIsFirstLogin) {
            HandlerThread loadingPersonalInfoThread = new HandlerThread("LoadingPersonalInfo");
            loadingPersonalInfoThread.start();
            mLoadingPersonalInfoHandler = new Handler(loadingPersonalInfoThread.getLooper());
            mLoadingPersonalInfoTask = new LoadingPersonalInfoTask();
            mLoadingPersonalInfoHandler.post(mLoadingPersonalInfoTask);
        } else {
            mState.setLoadingPersonalInfoState(0);
        }
        
        HandlerThread loadingDaySportDataThread = new HandlerThread("LoadingDaySportData");
        loadingDaySportDataThread.start();
        // Here the task is created before its handler, unlike the other loaders; the order has no
        // effect, since both exist before the post.
        mLoadingDaySportDataTask = new LoadingDaySportDataTask();
        mLoadingDaySportDataHandler = new Handler(loadingDaySportDataThread.getLooper());
        mLoadingDaySportDataHandler.post(mLoadingDaySportDataTask);
        
        HandlerThread loadingHalfHourSportDataThread = new HandlerThread("LoadingHalfHourSportData");
        loadingHalfHourSportDataThread.start();
        mLoadingHalfHourSportDataHandler = new Handler(loadingHalfHourSportDataThread.getLooper());
        mLoadingHalfHourSportDataTask = new LoadingHalfHourSportDataTask();
        mLoadingHalfHourSportDataHandler.post(mLoadingHalfHourSportDataTask);
        
        HandlerThread loadingFriendRankingThread = new HandlerThread("LoadingFriendRanking");
        loadingFriendRankingThread.start();
        mLoadingFriendRankingHandler = new Handler(loadingFriendRankingThread.getLooper());
        mLoadingFriendRankingTask = new LoadingFriendRankingTask();
        mLoadingFriendRankingHandler.post(mLoadingFriendRankingTask);
        
        HandlerThread loadingPedometerConfigThread = new HandlerThread("LoadingPedometerConfig");
        loadingPedometerConfigThread.start();
        mLoadingPedometerConfigHandler = new Handler(loadingPedometerConfigThread.getLooper());
        mLoadingPedometerConfigTask = new LoadingPedometerConfigTask();
        mLoadingPedometerConfigHandler.post(mLoadingPedometerConfigTask);
        
        HandlerThread loadingFriendRelationThread = new HandlerThread("LoadingFriendRelation");
        loadingFriendRelationThread.start();
        mLoadingFriendRelationHandler = new Handler(loadingFriendRelationThread.getLooper());
        mLoadingFriendRelationTask = new LoadingFriendRelationTask();
        mLoadingFriendRelationHandler.post(mLoadingFriendRelationTask);
        
        HandlerThread loadingAppVersionThread= new HandlerThread("LoadingAppVersion");
        loadingAppVersionThread.start();
        mLoadingAppVersionHandler= new Handler(loadingAppVersionThread.getLooper());
        mLoadingAppVersionTask = new LoadingAppVersionTask();
        mLoadingAppVersionHandler.post(mLoadingAppVersionTask);
        
        // Push work starts only when PushUtils.hasBind reports no existing binding, using the
        // api_key value that PushUtils.getMetaValue returns from the application context.
        String ak = PushUtils.getMetaValue(this.getApplicationContext(), "api_key");
        if (!PushUtils.hasBind(mContext)) {
            PushManager.startWork(this.getApplicationContext(), 0, ak);
        }
        
        // Registers a custom notification layout under builder id 1. The notification is removed
        // when tapped, uses the default sound and vibration, shows the app icon in the status bar
        // and shows ic_logo inside the layout.
        CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
                this.getApplicationContext(), 
                R.layout.notification_custom_builder, 
                R.id.notification_icon, 
                R.id.notification_title, 
                R.id.notification_text);
        cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
        cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
        cBuilder.setLayoutDrawable(R.drawable.ic_logo);
        PushManager.setNotificationBuilder(this, 1, cBuilder);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Only replaces the stored intent. isFirstLogin and lastPageId were read once in
        // initVariable and are not read again, so a new intent does not change what this screen
        // does.
        setIntent(intent);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after creation keeps the screen only when launched from page 1 or 6,
        // and it clears mIsInit. Any later resume, such as coming back here from MainActivity, and
        // any first resume from another page or with no lastPageId (-1), finishes ExitActivity's
        // top activity and then calls its exit.
        if ((!mIsInit) || (mLastPageId != 1 && mLastPageId != 6)) {
            ExitActivity.getInstance().getTopActivity().finish();
            ExitActivity.getInstance().exit();
        } else {
            mIsInit = false;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the initial back-key event stops here, and super is not called for it. Held-key
        // repeats (repeat count above 0) and all other keys go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // 不处理返回键。
            return false;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // removeCallbacks drops only posts that have not begun. A task already running on its
        // thread keeps going and may still message mHandler; IncomingHandler then drops the
        // message only if its weak references have been cleared.
        if (mBindDeviceHandler != null) {
            mBindDeviceHandler.removeCallbacks(mBindDeviceTask);
        }
        if (mLoadingUserDeviceRelationHandler != null) {
            mLoadingUserDeviceRelationHandler.removeCallbacks(mLoadingUserDeviceRelationTask);
        }
        if (mLoadingUserSportDataStatisticsHandler != null) {
            mLoadingUserSportDataStatisticsHandler.removeCallbacks(mLoadingUserSportDataStatisticsTask);
        }
        if (mLoadingDaySportDataHandler != null) {
            mLoadingDaySportDataHandler.removeCallbacks(mLoadingDaySportDataTask);
        }
        if (mLoadingHalfHourSportDataHandler != null) {
            mLoadingHalfHourSportDataHandler.removeCallbacks(mLoadingHalfHourSportDataTask);
        }
        if (mLoadingPersonalInfoHandler != null) {
            mLoadingPersonalInfoHandler.removeCallbacks(mLoadingPersonalInfoTask);
        }
        if (mLoadingFriendRankingHandler != null) {
            mLoadingFriendRankingHandler.removeCallbacks(mLoadingFriendRankingTask);
        }
        if (mLoadingPedometerConfigHandler != null) {
            mLoadingPedometerConfigHandler.removeCallbacks(mLoadingPedometerConfigTask);
        }
        if (mLoadingFriendRelationHandler != null) {
            mLoadingFriendRelationHandler.removeCallbacks(mLoadingFriendRelationTask);
        }
        if (mLoadingAppVersionHandler != null) {
            mLoadingAppVersionHandler.removeCallbacks(mLoadingAppVersionTask);
        }
    }
    
    private void initVariable() {
        // mMillis is taken before any other setup, so the one-second minimum counts from the start
        // of initialisation.
        mMillis = System.currentTimeMillis();
        mWaitDeviceIdTime = 4;
        mContext = ThemeActivity.this;
        mResources = this.getResources();
        // Private preferences file in which mWaitDeviceIdRunnable looks for the XMPP_USERNAME
        // value.
        mClientPreference = mContext.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
        mState = new ThemeTaskState();
        // mState is created before mHandler because the handler keeps only a weak reference to it;
        // this activity holds the strong one.
        mHandler = new IncomingHandler(this, mState);
        mIsInit = true;
        
        // Registers this activity with ExitActivity under the name ThemeActivity before onResume
        // can run its exit path.
        ExitActivity.getInstance().addActivity(this, "ThemeActivity");
        Intent intent = this.getIntent();
        // Missing extras default to false and -1, which makes a plain launch load personal info
        // and then leave at the first onResume.
        mIsFirstLogin = intent.getBooleanExtra("isFirstLogin", false);
        mLastPageId = intent.getIntExtra("lastPageId", -1);

        // The Biz objects are built in a fixed order with mAppVersionBiz last. onCreate relies on
        // this: a null mAppVersionBiz is how it detects that one of these constructors threw.
        try {
            mUserDeviceRelationBiz = new UserDeviceRelationBiz(mContext);
            mUserSportDataStatisticsBiz = new UserSportDataStatisticsBiz(mContext);
            mSportDataBiz = new SportDataBiz(mContext);
            mPersonalInfoBiz = new PersonalInfoBiz(mContext);
            mFriendRankingBiz = new FriendRankingBiz(mContext);
            mPedometerConfigBiz = new PedometerConfigBiz(mContext);
            mFriendBiz = new FriendBiz(mContext);
            mLogBiz = new LoginBiz(mContext);
            mAppVersionBiz = new AppVersionBiz(mContext);
        } catch (ReLoginException e) {
            LogUtils.e(mContext, e.getMessage(), e);
            // Queues the same 4 or 5 codes the loader tasks send, under the user-device-relation
            // what value, so IncomingHandler opens EntryActivity after onCreate has returned. Only
            // types 1 and 2 queue anything.
            if (e.getType() == 1) {
                mHandler.obtainMessage(MSG_LOADING_USER_DEVICE_RELATION, Integer.valueOf(4)).sendToTarget();
            } else if (e.getType() == 2) {
                mHandler.obtainMessage(MSG_LOADING_USER_DEVICE_RELATION, Integer.valueOf(5)).sendToTarget();
            }
        }
        
        // Counts launches of this screen. Example: a first-ever launch reads -99999, resets it to
        // 0 and stores 1; a stored 3 becomes 4.
        int dLoginTimes = AppPreferencesUtils.getInt(mContext, "login_times");
        // -99999 表示尚未保存过登录次数
        if (dLoginTimes == -99999) {
            dLoginTimes = 0;
        }
        dLoginTimes++;
        AppPreferencesUtils.putInt(mContext, "login_times", dLoginTimes);
        
        // The wait thread is created here, but mWaitDeviceIdRunnable is posted to it only after
        // onCreate's early-return check passes.
        HandlerThread waitDeviceIdThread = new HandlerThread("wait_device_id");
        waitDeviceIdThread.start();
        mWaitDeviceHandler = new Handler(waitDeviceIdThread.getLooper());
    }
    
    // 以下任务在返回码为717时重新请求
    class LoadingUserDeviceRelationTask implements Runnable {
        /**
         * Loads user-device relations. Code 717 repeats the request at once, with no delay and no
         * cap. Code 0 reports success. Any other code is reported as a server error (3), so the
         * screen still moves on once every task has answered.
         */
        @Override
        public void run() {
            // Each catch maps one failure to a status: re-login type 1 gives 4, type 2 gives 5 and
            // any other type sends nothing; network and timeout errors give 1; no server response
            // gives 2; a business exception gives 3. The same mapping repeats in every loader
            // below, and each run sends at most one message.
            try {
                int dBizCode;
                // The loop runs on this task's own HandlerThread, so a long run of 717 replies
                // blocks only this loader, while the screen keeps waiting for its answer.
                do {
                    dBizCode = mUserDeviceRelationBiz.queryAllRelationDS();
                } while (dBizCode == 717);
                if (dBizCode == 0) {
                    mHandler.obtainMessage(MSG_LOADING_USER_DEVICE_RELATION, Integer.valueOf(0)).sendToTarget();
                } else {
                    mHandler.obtainMessage(MSG_LOADING_USER_DEVICE_RELATION, Integer.valueOf(3)).sendToTarget();
                }
            } catch (ReLoginException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                if (e.getType() == 1) {
                    mHandler.obtainMessage(MSG_LOADING_USER_DEVICE_RELATION, Integer.valueOf(4)).sendToTarget();
                } else if (e.getType() == 2) {
                    mHandler.obtainMessage(MSG_LOADING_USER_DEVICE_RELATION, Integer.valueOf(5)).sendToTarget();
                }
            } catch (NetworkException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_USER_DEVICE_RELATION, Integer.valueOf(1)).sendToTarget();
            } catch (NetworkTimeoutException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_USER_DEVICE_RELATION, Integer.valueOf(1)).sendToTarget();
            } catch (ServerNotResponseException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_USER_DEVICE_RELATION, Integer.valueOf(2)).sendToTarget();
            } catch (BusinessException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_USER_DEVICE_RELATION, Integer.valueOf(3)).sendToTarget();
            }
        }
    }
    
    /**
     * Loads sport statistics for the last signed-in user id; the id is read again from preferences
     * on every 717 retry.
     */
    class LoadingUserSportDataStatisticsTask implements Runnable {
        @Override
        public void run() {
            try {
                int dBizCode;
                do {
                    dBizCode = mUserSportDataStatisticsBiz.queryDS(AppPreferencesUtils.getLastLoginUserId(mContext));
                } while (dBizCode == 717);
                if (dBizCode == 0) {
                    mHandler.obtainMessage(MSG_LOADING_USER_SPORT_DATA_STATISTICS, Integer.valueOf(0)).sendToTarget();
                } else {
                    // Code 1401 only adds a log line naming the user id; it is still reported as
                    // 3, like any other non-zero code.
                    if (dBizCode == 1401) { /* 服务器无该用户的资料 */
                        LogUtils.e(mContext, "服务器无\"" + AppPreferencesUtils.getLastLoginUserId(mContext) + "\"用户的资料", null);
                    }
                    mHandler.obtainMessage(MSG_LOADING_USER_SPORT_DATA_STATISTICS, Integer.valueOf(3)).sendToTarget();
                }
            } catch (ReLoginException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                if (e.getType() == 1) {
                    mHandler.obtainMessage(MSG_LOADING_USER_SPORT_DATA_STATISTICS, Integer.valueOf(4)).sendToTarget();
                } else if (e.getType() == 2) {
                    mHandler.obtainMessage(MSG_LOADING_USER_SPORT_DATA_STATISTICS, Integer.valueOf(5)).sendToTarget();
                }
            } catch (NetworkException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_USER_SPORT_DATA_STATISTICS, Integer.valueOf(1)).sendToTarget();
            } catch (NetworkTimeoutException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_USER_SPORT_DATA_STATISTICS, Integer.valueOf(1)).sendToTarget();
            } catch (ServerNotResponseException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_USER_SPORT_DATA_STATISTICS, Integer.valueOf(2)).sendToTarget();
            } catch (BusinessException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_USER_SPORT_DATA_STATISTICS, Integer.valueOf(3)).sendToTarget();
            }
        }
    }
    
    /**
     * Requests day-level sport data for the last signed-in user between a start and an end string,
     * both built from one reading of the current time.
     */
    class LoadingDaySportDataTask implements Runnable {
        @Override
        public void run() {
            try {
                long curMillis = System.currentTimeMillis();
                // The start string is getFirstDayInMonth applied to what modDay returns for -365;
                // the end string is the formatted result of modDay for +1.
                long dayFrom = TimeUtils.modDay(curMillis, -365);
                long dayTo = TimeUtils.modDay(curMillis, 1);
                String strDayFrom = TimeUtils.getFirstDayInMonth(dayFrom);
                // Pattern kk is the 1–24 hour field, so a time in the midnight hour prints as 24
                // rather than 00.
                String strDayTo = TimeUtils.format(dayTo, "yyyy-MM-dd kk:mm:ss");
                int dBizCode;
                do {
                    dBizCode = mSportDataBiz.queryDayDS(AppPreferencesUtils.getLastLoginUserId(mContext), strDayFrom, strDayTo);
                } while (dBizCode == 717);
                if (dBizCode == 0) {
                    // The UTC request time is stored only on success, so a failed load leaves any
                    // earlier stored value unchanged.
                    AppPreferencesUtils.putString(mContext, "sport_data_last_request_time", TimeUtils.getCurUtcDateTimeString());
                    mHandler.obtainMessage(MSG_LOADING_DAY_SPORT_DATA, Integer.valueOf(0)).sendToTarget();
                } else {
                    mHandler.obtainMessage(MSG_LOADING_DAY_SPORT_DATA, Integer.valueOf(3)).sendToTarget();
                }
            } catch (ReLoginException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                if (e.getType() == 1) {
                    mHandler.obtainMessage(MSG_LOADING_DAY_SPORT_DATA, Integer.valueOf(4)).sendToTarget();
                } else if (e.getType() == 2) {
                    mHandler.obtainMessage(MSG_LOADING_DAY_SPORT_DATA, Integer.valueOf(5)).sendToTarget();
                }
            } catch (NetworkException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_DAY_SPORT_DATA, Integer.valueOf(1)).sendToTarget();
            } catch (NetworkTimeoutException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_DAY_SPORT_DATA, Integer.valueOf(1)).sendToTarget();
            } catch (ServerNotResponseException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_DAY_SPORT_DATA, Integer.valueOf(2)).sendToTarget();
            } catch (BusinessException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_DAY_SPORT_DATA, Integer.valueOf(3)).sendToTarget();
            }
        }
    }
    
    /**
     * Requests half-hour sport data from getFirstDayInWeek of now up to an end string built the
     * same way as in the day task; each task reads the clock on its own.
     */
    class LoadingHalfHourSportDataTask implements Runnable {
        @Override
        public void run() {
            try {
                long curMillis = System.currentTimeMillis();
                long dayTo = TimeUtils.modDay(curMillis, 1);
                String halfHourFrom = TimeUtils.getFirstDayInWeek(curMillis);
                String halfHourTo = TimeUtils.format(dayTo, "yyyy-MM-dd kk:mm:ss");
                int dBizCode;
                do {
                    dBizCode = mSportDataBiz.queryHalfHourDS(AppPreferencesUtils.getLastLoginUserId(mContext), halfHourFrom, halfHourTo);
                } while (dBizCode == 717);
                if (dBizCode == 0) {
                    mHandler.obtainMessage(MSG_LOADING_HALF_HOUR_SPORT_DATA, Integer.valueOf(0)).sendToTarget();
                } else {
                    mHandler.obtainMessage(MSG_LOADING_HALF_HOUR_SPORT_DATA, Integer.valueOf(3)).sendToTarget();
                }
            } catch (ReLoginException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                if (e.getType() == 1) {
                    mHandler.obtainMessage(MSG_LOADING_HALF_HOUR_SPORT_DATA, Integer.valueOf(4)).sendToTarget();
                } else if (e.getType() == 2) {
                    mHandler.obtainMessage(MSG_LOADING_HALF_HOUR_SPORT_DATA, Integer.valueOf(5)).sendToTarget();
                }
            } catch (NetworkException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_HALF_HOUR_SPORT_DATA, Integer.valueOf(1)).sendToTarget();
            } catch (NetworkTimeoutException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_HALF_HOUR_SPORT_DATA, Integer.valueOf(1)).sendToTarget();
            } catch (ServerNotResponseException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_HALF_HOUR_SPORT_DATA, Integer.valueOf(2)).sendToTarget();
            } catch (BusinessException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_HALF_HOUR_SPORT_DATA, Integer.valueOf(3)).sendToTarget();
            }
        }
    }
    
    /**
     * Runs only when mIsFirstLogin is false; queryDS takes no user id argument here.
     */
    class LoadingPersonalInfoTask implements Runnable {
        @Override
        public void run() {
            try {
                int dBizCode;
                do {
                    dBizCode = mPersonalInfoBiz.queryDS();
                } while (dBizCode == 717);
                if (dBizCode == 0) {
                    mHandler.obtainMessage(MSG_LOADING_PERSONAL_INFO, Integer.valueOf(0)).sendToTarget();
                } else {
                    mHandler.obtainMessage(MSG_LOADING_PERSONAL_INFO, Integer.valueOf(3)).sendToTarget();
                }
            } catch (ReLoginException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                if (e.getType() == 1) {
                    mHandler.obtainMessage(MSG_LOADING_PERSONAL_INFO, Integer.valueOf(4)).sendToTarget();
                } else if (e.getType() == 2) {
                    mHandler.obtainMessage(MSG_LOADING_PERSONAL_INFO, Integer.valueOf(5)).sendToTarget();
                }
            } catch (NetworkException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_PERSONAL_INFO, Integer.valueOf(1)).sendToTarget();
            } catch (NetworkTimeoutException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_PERSONAL_INFO, Integer.valueOf(1)).sendToTarget();
            } catch (ServerNotResponseException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_PERSONAL_INFO, Integer.valueOf(2)).sendToTarget();
            } catch (BusinessException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_PERSONAL_INFO, Integer.valueOf(3)).sendToTarget();
            }
        }
    }
    
    class LoadingFriendRankingTask implements Runnable {
        @Override
        public void run() {
            try {
                int dBizCode;
                do {
                    // Requests rankings with the fixed arguments 1 and 1000 on every attempt.
                    dBizCode = mFriendRankingBiz.queryDS(1, 1000);
                } while (dBizCode == 717);
                if (dBizCode == 0) {
                    mHandler.obtainMessage(MSG_LOADING_FRIEND_RANKING, Integer.valueOf(0)).sendToTarget();
                } else {
                    mHandler.obtainMessage(MSG_LOADING_FRIEND_RANKING, Integer.valueOf(3)).sendToTarget();
                }
            } catch (ReLoginException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                if (e.getType() == 1) {
                    mHandler.obtainMessage(MSG_LOADING_FRIEND_RANKING, Integer.valueOf(4)).sendToTarget();
                } else if (e.getType() == 2) {
                    mHandler.obtainMessage(MSG_LOADING_FRIEND_RANKING, Integer.valueOf(5)).sendToTarget();
                }
            } catch (NetworkException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_FRIEND_RANKING, Integer.valueOf(1)).sendToTarget();
            } catch (NetworkTimeoutException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_FRIEND_RANKING, Integer.valueOf(1)).sendToTarget();
            } catch (ServerNotResponseException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_FRIEND_RANKING, Integer.valueOf(2)).sendToTarget();
            } catch (BusinessException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_FRIEND_RANKING, Integer.valueOf(3)).sendToTarget();
            }
        }
    }
    
    class LoadingPedometerConfigTask implements Runnable {
        @Override
        public void run() {
            try {
                int dBizCode;
                do {
                    dBizCode = mPedometerConfigBiz.queryDS();
                } while (dBizCode == 717);
                if (dBizCode == 0) {
                    mHandler.obtainMessage(MSG_LOADING_PEDOMETER_CONFIG, Integer.valueOf(0)).sendToTarget();
                } else if (dBizCode == 2001) {
                    mHandler.obtainMessage(MSG_LOADING_PEDOMETER_CONFIG, Integer.valueOf(0)).sendToTarget();
                } else {
                    mHandler.obtainMessage(MSG_LOADING_PEDOMETER_CONFIG, Integer.valueOf(3)).sendToTarget();
                }
            } catch (ReLoginException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                if (e.getType() == 1) {
                    mHandler.obtainMessage(MSG_LOADING_PEDOMETER_CONFIG, Integer.valueOf(4)).sendToTarget();
                } else if (e.getType() == 2) {
                    mHandler.obtainMessage(MSG_LOADING_PEDOMETER_CONFIG, Integer.valueOf(5)).sendToTarget();
                }
            } catch (NetworkException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_PEDOMETER_CONFIG, Integer.valueOf(1)).sendToTarget();
            } catch (NetworkTimeoutException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_PEDOMETER_CONFIG, Integer.valueOf(1)).sendToTarget();
            } catch (ServerNotResponseException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_PEDOMETER_CONFIG, Integer.valueOf(2)).sendToTarget();
            } catch (BusinessException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_PEDOMETER_CONFIG, Integer.valueOf(3)).sendToTarget();
            }
        }
    }
    
    /**
     * Loads friend data through queryRecentDS; the status handling matches the other loaders.
     */
    class LoadingFriendRelationTask implements Runnable {
        @Override
        public void run() {
            try {
                int dBizCode;
                do {
                    dBizCode = mFriendBiz.queryRecentDS();
                } while (dBizCode == 717);
                if (dBizCode == 0) {
                    mHandler.obtainMessage(MSG_LOADING_FRIEND_RELATION, Integer.valueOf(0)).sendToTarget();
                } else {
                    mHandler.obtainMessage(MSG_LOADING_FRIEND_RELATION, Integer.valueOf(3)).sendToTarget();
                }
            } catch (ReLoginException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                if (e.getType() == 1) {
                    mHandler.obtainMessage(MSG_LOADING_FRIEND_RELATION, Integer.valueOf(4)).sendToTarget();
                } else if (e.getType() == 2) {
                    mHandler.obtainMessage(MSG_LOADING_FRIEND_RELATION, Integer.valueOf(5)).sendToTarget();
                }
            } catch (NetworkException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_FRIEND_RELATION, Integer.valueOf(1)).sendToTarget();
            } catch (NetworkTimeoutException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_FRIEND_RELATION, Integer.valueOf(1)).sendToTarget();
            } catch (ServerNotResponseException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_FRIEND_RELATION, Integer.valueOf(2)).sendToTarget();
            } catch (BusinessException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_FRIEND_RELATION, Integer.valueOf(3)).sendToTarget();
            }
        }
    }
    
    /**
     * The app-version loader; its Biz object is built last in initVariable, so once it exists all
     * the other Biz objects exist too.
     */
    class LoadingAppVersionTask implements Runnable {
        @Override
        public void run() {
            try {
                int dBizCode;
                do {
                    dBizCode = mAppVersionBiz.queryDS();
                } while (dBizCode == 717);
                if (dBizCode == 0) {
                    mHandler.obtainMessage(MSG_LOADING_APP_VERSION, Integer.valueOf(0)).sendToTarget();
                } else {
                    mHandler.obtainMessage(MSG_LOADING_APP_VERSION, Integer.valueOf(3)).sendToTarget();
                }
            } catch (ReLoginException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                if (e.getType() == 1) {
                    mHandler.obtainMessage(MSG_LOADING_APP_VERSION, Integer.valueOf(4)).sendToTarget();
                } else if (e.getType() == 2) {
                    mHandler.obtainMessage(MSG_LOADING_APP_VERSION, Integer.valueOf(5)).sendToTarget();
                }
            } catch (NetworkException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_APP_VERSION, Integer.valueOf(1)).sendToTarget();
            } catch (NetworkTimeoutException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_APP_VERSION, Integer.valueOf(1)).sendToTarget();
            } catch (ServerNotResponseException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_APP_VERSION, Integer.valueOf(2)).sendToTarget();
            } catch (BusinessException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(MSG_LOADING_APP_VERSION, Integer.valueOf(3)).sendToTarget();
            }
        }
    }
    
    /**
     * Binds the found device id through LoginBiz. It sends nothing to mHandler, so its result
     * never affects the move to MainActivity.
     */
    class BindDeviceTask implements Runnable {
        private String mDeviceId;
        
        public BindDeviceTask(String deviceId) {
            mDeviceId = deviceId;
        }
        
        @Override
        public void run() {
            // Retries at once, with no delay, while the reply is 717. Any other code ends the loop
            // silently, and any caught exception ends it after a log line.
            while (true) {
                try {
                    int dBizCode = mLogBiz.bindDeviceDS(mDeviceId);
                    if (dBizCode == 717) {
                        continue;
                    } else {
                        break;
                    }
                } catch (ReLoginException e) {
                    LogUtils.e(mContext, e.getMessage(), e);
                    break;
                } catch (NetworkException e) {
                    LogUtils.e(mContext, e.getMessage(), e);
                    break;
                } catch (NetworkTimeoutException e) {
                    LogUtils.e(mContext, e.getMessage(), e);
                    break;
                } catch (ServerNotResponseException e) {
                    LogUtils.e(mContext, e.getMessage(), e);
                    break;
                } catch (BusinessException e) {
                    LogUtils.e(mContext, e.getMessage(), e);
                    break;
                }
            }
        }
    }
    
    /**
     * Count of re-login redirects; it is read and incremented only inside IncomingHandler on the
     * main thread, which limits EntryActivity to one launch per screen instance.
     */
    private int mReloginTimes = 0;
    
    /**
     * Polls for the device id on the wait thread: once at once, then every second while
     * mWaitDeviceIdTime lasts. Trace from 4: the id is missing at 0 s, 1 s, 2 s and 3 s, each time
     * a re-check is posted and the count falls 4, 3, 2, 1, 0; at 4 s, with 0 left, polling stops
     * after five checks. When the id is found, any pending re-check is removed and BindDeviceTask
     * is posted on a new BindDevice thread.
     */
    private Runnable mWaitDeviceIdRunnable = new Runnable() {
        @Override
        public void run() {
        	// A null result means the value has not been written yet, so polling continues while
        	// retries remain.
        	String deviceId = mClientPreference.getString("XMPP_USERNAME", null);
            if (deviceId != null) {
                mWaitDeviceHandler.removeCallbacks(this);
                HandlerThread bindDeviceThread = new HandlerThread("BindDevice");
                bindDeviceThread.start();
                mBindDeviceHandler = new Handler(bindDeviceThread.getLooper());
                mBindDeviceTask = new BindDeviceTask(deviceId);
                mBindDeviceHandler.post(mBindDeviceTask);
            } else if (mWaitDeviceIdTime > 0) {
                mWaitDeviceHandler.postDelayed(this, 1000);
                mWaitDeviceIdTime--;
            } else {
                mWaitDeviceHandler.removeCallbacks(this);
            }
        }
    };
}

/*
 * Shows the logged-in user's bound device, its firmware version and whether a newer app version is
 * stored, and forwards most menu taps as numbered messages to the "main" handler via
 * Handler_Manager. onCreate builds the business objects; each onResume rereads the device records,
 * picks which rows to show, then queries the app version on a worker thread and sets the update
 * button on the UI thread. A firmware upgrade claims the shared BleConnector, shows a spinner
 * dialog, runs IdoUpgrade on a worker thread under a wake lock, then frees the connector and
 * closes the dialog.
 */
package com.valdatec.app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtanix.ble.BleConnector;
import com.ixtanix.ble.BleProtocolHelper;
import com.valdatec.app.R;
import com.valdatec.app.biz.AppVersionBiz;
import com.valdatec.app.biz.PedometerInfoBiz;
import com.valdatec.app.biz.SportGoalBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.db.model.AppVersionModel;
import com.valdatec.app.db.model.PedometerInfoModel;
import com.valdatec.app.db.model.UserDeviceRelationModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.service.IdoUpgrade;
import com.valdatec.app.service.SyncData;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.support.Handler_Manager;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.DownLoadUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.NumUtils;
import com.valdatec.app.util.SystemInfoUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;
import com.obnetia.watch.sdk.ObnetiaKitHandle;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Used both as the log tag and as the key under which this activity registers with
     * ExitActivity.
     */
    private static final String TAG = "SettingActivity";

    private Context mContext;
    private Resources mResources;
    /**
     * Created in initVariable on the main thread, so message 1000 posted from a worker thread is
     * handled on the UI thread.
     */
    private Handler mHandler;
    /**
     * Id of the last logged-in user; every database lookup here (device relation, sport goals, app
     * version) is keyed on it.
     */
    private String mUserId;

	private ImageView show_device;
    private RelativeLayout setting_device,use_new_device,buy_device_tmall,about_us,v3_set_today_goal_rl,v3_set_alarmclock_rl;
    private Button device_version_udpate,app_version_update;
    private TextView device_version,app_version,app_new_label,v3_sleep_goal_tv,v3_step_goal_tv;
    /**
     * Group holding the today-goal and alarm-clock rows; onResume shows it only for a bound device
     * of sub type 5.
     */
    private LinearLayout v3_set_item_ll;

    private Typeface mTypeface;
    private UserDeviceRelationBiz mUserDeviceRelationBiz;
    private UserDeviceRelationModel mUserDeviceRelationModel;
    private AppVersionBiz mAppVersionBiz;
    private AppVersionModel mAppVersionModel;
    private PedometerInfoBiz mPedometerInfoBiz;
    private PedometerInfoModel mPedometerInfoModel;
    private SportGoalBiz mSportGoalBiz;
    /**
     * Today's UTC date, taken once here; goal lookups in onResume use it, so an activity kept
     * alive past the UTC date change still reads the earlier day's goals.
     */
    private String strDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        initVariable();
        initView();
    }

    /**
     * 初始化变量
     */
    private void initVariable() {
        mContext = this;
        mResources = getResources();

        mHandler = new IncomingHandler(this);
        mUserId = AppPreferencesUtils.getLastLoginUserId(mContext);

        // 添加到Activity容器中，方便调用finish或exit
        ExitActivity.getInstance().addActivity(this, SettingActivity.TAG);

        // load the custom font
        String fontPath = "fonts/Roboto-Light.ttf";
        mTypeface = Typeface.createFromAsset(getAssets(), fontPath);
        strDate = TimeUtils.getCurUtcDateString();
        // The four business objects are built in this order, and the first ReLoginException skips
        // the rest, so a non-null mAppVersionBiz means all four exist; onResume depends on that.
        try {
            mSportGoalBiz = new SportGoalBiz(mContext);
            mPedometerInfoBiz = new PedometerInfoBiz(mContext);
            mUserDeviceRelationBiz = new UserDeviceRelationBiz(mContext);
            mAppVersionBiz = new AppVersionBiz(mContext);
        } catch (ReLoginException e) {
            LogUtils.e(mContext, e.getMessage(), e);

            String strMsg = null;

            // Type 1 and type 2 pick a localized message; any other type leaves strMsg null.
            if (e.getType() == 1) {
                strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
            } else if (e.getType() == 2) {
                strMsg = mResources.getString(R.string.recover_token_password_error);
            }

            // The message is only queued, so onCreate returns and onResume runs before
            // IncomingHandler opens EntryActivity.
            mHandler.obtainMessage(1000, strMsg).sendToTarget();
        }
    }

    /**
     * 初始化控件
     */
    private void initView() {
		// 初始化
		show_device= (ImageView)this.findViewById(R.id.setting_my_idoicon);
        v3_set_item_ll=(LinearLayout)this.findViewById(R.id.set_v3_items);
		v3_set_today_goal_rl=(RelativeLayout)this.findViewById(R.id.set_v3_today_goal_rl);
		{
			// The goal texts are looked up inside the today-goal row rather than the whole layout.
			v3_sleep_goal_tv =(TextView)v3_set_today_goal_rl.findViewById(R.id.set_v3_sleep_goal);
			v3_step_goal_tv =(TextView)v3_set_today_goal_rl.findViewById(R.id.set_v3_step_goal);
		}
        v3_set_alarmclock_rl=(RelativeLayout)this.findViewById(R.id.set_v3_alarmclock_rl);
		setting_device=(RelativeLayout)this.findViewById(R.id.setting_device_show_item_label);
		use_new_device=(RelativeLayout)this.findViewById(R.id.use_new_device_label);
		buy_device_tmall=(RelativeLayout)this.findViewById(R.id.tmall_buy_device_label);
		about_us=(RelativeLayout)this.findViewById(R.id.about_us_label);
		
		device_version=(TextView)this.findViewById(R.id.ido_version);
		device_version_udpate=(Button)this.findViewById(R.id.ido_updata);
		
		app_version=(TextView)this.findViewById(R.id.app_version);
		app_new_label= (TextView) this.findViewById(R.id.show_app_version_new);
		app_version_update=(Button)this.findViewById(R.id.app_updata);
		
		// 添加侦听接口
        v3_set_today_goal_rl.setOnClickListener(this);
         v3_set_alarmclock_rl.setOnClickListener(this);

		setting_device.setOnClickListener(this);
		use_new_device.setOnClickListener(this);
		buy_device_tmall.setOnClickListener(this);
		about_us.setOnClickListener(this);

		
		device_version_udpate.setOnClickListener(this);
		
		app_version_update.setOnClickListener(this);
		
		device_version.setTypeface(mTypeface);
		app_version.setTypeface(mTypeface);
		
		// Set once from the installed version name; whether the update button or the "new" label
		// shows is decided later in onResume.
		app_version.setText("APP 版本 "+SystemInfoUtils.getAppVersionName(mContext));
		
    }
	
    @Override
    public void onClick(View v) {
        // Most rows only forward an integer code, with no payload, to the handler registered as
        // "main"; the navigation itself happens there.
        switch (v.getId()) {
			case R.id.setting_device_show_item_label:	
                Handler_Manager.getInstance().sentMessage(6, null, "main");
				break;

            case R.id.set_v3_today_goal_rl:
                Handler_Manager.getInstance().sentMessage(44, null, "main");
                break;
            case R.id.set_v3_alarmclock_rl:
                Handler_Manager.getInstance().sentMessage(26, null, "main");
                break;
			
			case R.id.use_new_device_label:	
                // Phones without BLE support get a notice screen instead; on BLE phones the
                // request is forwarded only when a network is available, otherwise a short toast
                // is shown.
                if(!BleConnector.isBlePhone(mContext)) {
                    Intent ido_intent=new Intent(this,NEWBlueToothAdapterNoticeActivity.class);
                    ido_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(ido_intent);
                    overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
                }
                else {
                    if (HttpUtils.isNetworkAvailable(mContext)) {
                        // 使用新设备
                        Handler_Manager.getInstance().sentMessage(22, null, "main");
                    } else {
                        ToastUtils.showShort(mContext, "请确认您的网络是否打开。");
                    }
                }
				break;
			case R.id.ido_updata:	
                testIdoUpgrade();
				break;
			case R.id.app_updata:
                // mAppVersionModel is filled by checkAppUpdate, and this button is made visible
                // only when that call returned true, which needs a non-null model.
                DownLoadUtils.downLoadApk(mContext,mAppVersionModel.getUrl());
				break;
			case R.id.tmall_buy_device_label:	
                // Records a tag event before forwarding; no other row does this.
                setTagEvent("android-Tmall");
                Handler_Manager.getInstance().sentMessage(42, null, "main");
				break;
			case R.id.about_us_label:	
                Handler_Manager.getInstance().sentMessage(20, null, "main");
				break;
			
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // mAppVersionBiz is the last object built in initVariable, so if it is null none of the
        // lookups below can run.
        if (mAppVersionBiz == null) {
            // Setup stopped at a re-login; message 1000 is already on its way.
            super.onResume();
            return;
        }
        // Both records are reread on every resume, so changes made while this activity was paused
        // show up.
        mUserDeviceRelationModel = mUserDeviceRelationBiz.queryUserPedometerRelationDB(mUserId);
        mPedometerInfoModel = mPedometerInfoBiz.queryDB();

        // 判断显示设备的类型:手环、腕表、手环+腕表
         Log.i(TAG, "DEV_IS_WATCH=" + AppPreferencesUtils.getBoolean(getBaseContext(), "dev_is_watch"));
        // 无论绑定设备与否，若已有腕表固件版本号则显示
        if(AppPreferencesUtils.getBoolean(getBaseContext(), "dev_is_watch")) {
            String wversion = ObnetiaKitHandle.getWatchFirmwareVersion(getBaseContext());
            // The "V" prefix is added only to a non-empty version; an empty one leaves just the
            // label text.
            if(!TextUtils.isEmpty(wversion)) {
                wversion = "V" + wversion;
            }
            device_version.setText("麦步智能手表固件 "
                    + wversion);
            setting_device.setVisibility(View.GONE);
            v3_set_item_ll.setVisibility(View.GONE);
        }
        else {
            if (mUserDeviceRelationModel != null) {
                int iPedometerType = PedometerInfoBiz.getType(mUserDeviceRelationModel.getDeviceId());
                int iPedometerColor = PedometerInfoBiz.getColor(mUserDeviceRelationModel.getDeviceId());
                // 根据绑定设备显示相应的图标
                ImageUtils.setIDOIcon(show_device, iPedometerType, iPedometerColor,this, false);

                // Sub types 1 and 2, or a pedometer type of 3, show the single device row; sub
                // type 5 shows the goal/alarm group; any other sub type leaves both visibilities
                // unchanged.
                if (mUserDeviceRelationModel.getDeviceSubType() == 2
                        || mUserDeviceRelationModel.getDeviceSubType() == 1
                        || iPedometerType == 3){

                    // 手环or腕表：显示手环选项，隐藏腕表选项
                    setting_device.setVisibility(View.VISIBLE);
                    v3_set_item_ll.setVisibility(View.GONE);
                }
                else if(mUserDeviceRelationModel.getDeviceSubType() == 5) {
                    // 手环+腕表：显示腕表选项，隐藏手环选项
                    v3_set_item_ll.setVisibility(View.VISIBLE);
                    setting_device.setVisibility(View.GONE);
                    try {
                        // Goals are read for strDate; a BusinessException leaves the previous goal
                        // texts in place.
                        int iStepGoalValue = mSportGoalBiz.getDayStepsGoalDB(mUserId, strDate);
                        int iSleepGoalValue = mSportGoalBiz.getDaySleepGoalDB(mUserId, strDate);
                        String strSleepGoalValue = NumUtils.divide(iSleepGoalValue, 10L, 1);


                        v3_sleep_goal_tv.setText( strSleepGoalValue + "小时");
                        v3_step_goal_tv.setText(iStepGoalValue + "步");
                    } catch (BusinessException e) {
                        e.printStackTrace();
                    }
                }

                // Shown only when a pedometer record exists; genVersion turns the stored integer
                // into text, for example 23 becomes "V2.3".
                if (mPedometerInfoModel != null) {
                    device_version.setText("麦步计步器版本  "
                            + genVersion(mPedometerInfoModel.getFirmwareVersion()));
                }
            } else {
                // 未绑定设备：隐藏手环及腕表选项
                v3_set_item_ll.setVisibility(View.GONE);
                setting_device.setVisibility(View.GONE);
            }
        }

        // 子线程处理相关事务
         new Thread(new Runnable(){
             @Override
             public void run() {
                 try {
                     // 服务器返回717时循环进行查询
                     while (mAppVersionBiz.queryDS() == 717) {

                     }
                 } catch (ReLoginException e) {
                     LogUtils.e(mContext, e.getMessage(), e);
                     String strMsg = null;
                     if (e.getType() == 1) {
                         strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
                     } else if (e.getType() == 2) {
                         strMsg = mResources.getString(R.string.recover_token_password_error);
                     }
                     // Same re-login path as in initVariable, posted from this worker thread to
                     // the handler's looper.
                     mHandler.obtainMessage(1000, strMsg).sendToTarget();
                 } catch (NetworkException e) {
                     LogUtils.e(mContext, e.getMessage(), e);
                 } catch (NetworkTimeoutException e) {
                     LogUtils.e(mContext, e.getMessage(), e);
                 } catch (ServerNotResponseException e) {
                     LogUtils.e(mContext, e.getMessage(), e);
                 } catch (BusinessException e) {
                     LogUtils.e(mContext, e.getMessage(), e);
                 } finally {
                     runOnUiThread(new Runnable() {
                         public void run() {
                             // checkAppUpdate reads the version record from the local database,
                             // not the value returned by queryDS.
                             if (checkAppUpdate()) {
                                 app_version_update.setVisibility(View.VISIBLE);
                                 app_new_label.setVisibility(View.GONE);
                             } else {
                                 app_version_update.setVisibility(View.GONE);
                                 app_new_label.setVisibility(View.VISIBLE);
                             }
                         }
                     });
                 }
             }
         }).start();
        super.onResume();
    }

    /**
     * Created and shown on the UI thread; the upgrade worker changes its text through
     * testSetIdoUpgradeDlgMsg and closes it at the end.
     */
    ProgressDialog idoUpgradeDlg;
    /*
    ido固件升级
     */
    private void testIdoUpgrade() {
        // Every early return below happens before the connector is occupied, so those paths have
        // nothing to free; with no network the tap does nothing.
        if(HttpUtils.isNetworkAvailable(mContext)) {
            UserDeviceRelationModel mUserDeviceRelationModel =
                    mUserDeviceRelationBiz.queryUserPedometerRelationDB(mUserId);
            if(mUserDeviceRelationModel != null) {
                // 获取手环二代产品id
                int ido2Id = mUserDeviceRelationModel.getDeviceId();
                if (ido2Id == 0) {
                    return;
                }
                int iPedometerSubType = mUserDeviceRelationModel.getDeviceSubType();
                if (iPedometerSubType == 0) {
                    return;
                }
                // Together with the checks above, this limits upgrades to a bound device with a
                // non-zero id and sub type 2 on a BLE-capable phone.
                if(iPedometerSubType != 2) {
                    // 仅子类型2的设备可升级
                    return;
                }

                if (!BleConnector.isBlePhone(mContext)) {
                    return;
                }

                BleConnector connector = BleConnector.getInstance(mContext);

                // Claims the shared connector under the upgrade tag; false means it is in use, and
                // the user is asked to retry. The matching free is at the end of
                // testIdoUpgradeInner.
                boolean isOccupied = connector.occupy(BleConnector.BLE_V2_UPGRADE_SYNC);

                if (!isOccupied) {
                    Toast.makeText(SettingActivity.this, "蓝牙繁忙,请稍候再试!", Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // 弹个对话框，进行升级操作
                idoUpgradeDlg = new ProgressDialog(SettingActivity.this);
                idoUpgradeDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                idoUpgradeDlg.setTitle("升级");
                idoUpgradeDlg.setMessage("准备升级");
                idoUpgradeDlg.setIndeterminate(true);
                // The user cannot close the dialog; only testIdoUpgradeInner dismisses it once the
                // upgrade path ends.
                idoUpgradeDlg.setCancelable(false);
                idoUpgradeDlg.setCanceledOnTouchOutside(false);
                idoUpgradeDlg.show();

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Kept off the UI thread because upgrade() returns only when done and the
                        // 500 ms sleep follows.
                        testIdoUpgradeInner();

                    }

                }).start();

            }
        }
    }

    /**
     * Runs on the worker thread; every branch shown, whether init fails, no name can be built, no
     * wake lock is got or the upgrade finishes, reaches the sleep, the free and the dismiss at the
     * end.
     */
    private void testIdoUpgradeInner() {

        BleConnector connector = BleConnector.getInstance(this);

        // A state value of 2 makes the connector reset Bluetooth before init_ble_service is tried.
        if(connector.getBluetoothState() == 2) {
            connector.resetBluetooth();
        }

        // 初始化设置
        if(BleProtocolHelper.init_ble_service(connector) == false) {
            // 蓝牙连接尚未建立
            testSetIdoUpgradeDlgMsg("无法升级");
        }
        else {
            // get adv name.
            String advsName = testGetIdoAdvsName();
            if(advsName != null) {

                TestDlgNotifier notifier = new TestDlgNotifier();

                IdoUpgrade idoUpgrade = new IdoUpgrade(this, connector, advsName, notifier);

                // The wake lock is held only around upgrade(); without one the upgrade is not
                // attempted and the dialog reports that it cannot upgrade.
                PowerManager.WakeLock wakeLock = SyncData.PowerManagerProxy.newWakeLock(mContext);

                if (wakeLock != null) {
                    if (idoUpgrade.upgrade()) {
                        testSetIdoUpgradeDlgMsg("升级成功");
                    } else {
                        testSetIdoUpgradeDlgMsg("升级失败");
                    }

                    SyncData.PowerManagerProxy.releaseLock(wakeLock);
                }
                else {
                    testSetIdoUpgradeDlgMsg("无法升级");
                }
            }
            else {
                testSetIdoUpgradeDlgMsg("无法升级");
            }
        }

        //等待BLE设备断开连接
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Releases the same tag taken by occupy in testIdoUpgrade, so other Bluetooth users can
        // claim the connector again.
        connector.free(BleConnector.BLE_V2_UPGRADE_SYNC);

        idoUpgradeDlg.dismiss();
    }

    /*
    蓝牙设备广播名称
     */
    private String testGetIdoAdvsName() {

        // Built from the bound device id: the first two digits are kept as they are, and the rest
        // is parsed as a decimal number and written as six upper-case hex digits. For example id
        // 12000255 gives "12" and 255, then "0000FF", so the name is "DAMAI120000FF". Returns null
        // if there is no business object or no relation.
        String advsName = null;

        if(mUserDeviceRelationBiz != null) {
            UserDeviceRelationModel userPedometerRelationModel = mUserDeviceRelationBiz
                    .queryUserPedometerRelationDB(mUserId);
            if(userPedometerRelationModel != null) {

                String productId = String.valueOf(userPedometerRelationModel.getDeviceId());

                String devType = productId.substring(0, 2);
                String uid = productId.substring(2);

                // 设备ID转成16进制字符串
                uid = String.format("%06x", Integer.parseInt(uid)).toUpperCase(
                        Locale.getDefault());

                // IdoUpgrade receives this name to find the device.
                advsName =  "DAMAI"+ devType + uid;
            }
        }

        return advsName;
    }

    /**
     * Posts the text to the UI thread because the callers, including IdoUpgrade through
     * TestDlgNotifier, run on the worker thread.
     */
    private void testSetIdoUpgradeDlgMsg(final String msg) {
        runOnUiThread(new Runnable(){

            @Override
            public void run() {
                idoUpgradeDlg.setMessage(msg);
            }

        });
    }

    /**
     * Handed to IdoUpgrade so its progress strings appear as the dialog message.
     */
    private class TestDlgNotifier implements IdoUpgrade.UINotifier {

        @Override
        public void updateUI(String info) {
            testSetIdoUpgradeDlgMsg(info);
        }
    }

    /**
     * Treats the integer as a version with one decimal digit: 0 to 9 give "V0.n", 10 to 255 put a
     * dot before the last digit (123 gives "V12.3"), and anything else, negatives included, gives
     * the fixed "V25.5".
     */
    private String genVersion(int iVer) {
        String s;

        // 低于10不需要“.”
        if (iVer >= 0 && iVer < 10) {
            s = "V0." + iVer;
        } else if (iVer >= 10 && iVer <= 255) {
            String strVer = String.valueOf(iVer);
            int iLastIndex = strVer.length() - 1;
            char cLastChar = strVer.charAt(iLastIndex);

            s = "V" + strVer.substring(0, iLastIndex) + "." + cLastChar;
        } else {
            s = "V" + "25" + "." + "5";
        }
        return s;
    }

    /**
     * As a side effect, stores the queried record in mAppVersionModel, which the update button's
     * click reads. Returns false when no record exists, when the stored version is equal or older,
     * or on BusinessException.
     */
    public boolean checkAppUpdate(){
        boolean flag = false;
        try{
            mAppVersionModel = mAppVersionBiz.queryDB(mUserId);
            if(mAppVersionModel != null) {
                // Versions are compared part by part as numbers, so "1.10" sorts after "1.9". An
                // update is offered only when the stored version sorts after the installed one.
                int k = compareVersions(mAppVersionModel.getVersion(), DownLoadUtils.getAppVersionName(mContext));
                if (k > 0) {
                    return true;
                }
            }
        }catch (BusinessException e){
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * Parts are compared left to right as integers, and missing parts count as 0: "V1.10" against
     * "1.9" gives 1, and "1.0" against "1.0.0" gives 0. If any part is empty (as in "1..2" or an
     * empty input) or too large for an int, the raw strings are compared as text instead.
     */
    static int compareVersions(String a, String b) {
        // Names such as "V1.0.0" are compared by their numbers alone.
        String[] pa = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] pb = b.replaceAll("[^0-9.]", "").split("\\.");
        try {
            for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
                int x = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
                int y = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
                if (x != y) {
                    return x < y ? -1 : 1;
                }
            }
            return 0;
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
    /**
     * Holds the activity only weakly, so a queued message does not keep a finished activity from
     * being garbage-collected; messages that arrive after that are dropped.
     */
    class IncomingHandler extends Handler {

        private WeakReference<SettingActivity> mActivity;

        public IncomingHandler(SettingActivity activity) {
            mActivity = new WeakReference<SettingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingActivity activity = mActivity.get();

            if (activity != null) {
                switch (msg.what) {
                    // msg.obj is the localized text chosen from the ReLoginException type;
                    // EntryActivity is opened with the login cache to be cleared.
                    case 1000:
                        Intent intent = new Intent(activity, EntryActivity.class);
                        intent.putExtra("isClearLoginCache", true);
                        activity.startActivity(intent);
                        ToastUtils.showShort(activity, msg.obj.toString());
                        break;
                    // Codes 1001 to 1004 show fixed network and server toasts; this class itself
                    // posts only 1000.
                    case 1001:
                        ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_instability));
                        break;
                    case 1002:
                        ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_timeout));
                        break;
                    case 1003:
                        ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_not_response));
                        break;
                    case 1004:
                        ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_error));
                        break;
                }
            }
        }
    }
}

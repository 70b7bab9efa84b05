/*
 * Runs the screen that finds nearby pedometers over Bluetooth LE and pairs a chosen one to a new
 * family member account. After setup, a worker thread checks the Bluetooth state and starts the
 * BLE service. bleScan then scans on another thread, builds devList, asks the server about each
 * device and posts the result to IncomingHandler, which updates the views and the one reusable
 * dialog on the main thread. Confirming a device starts BindConnRunnable, which connects and hands
 * the open link to BindSyncRunnable for an optional manual bind, time sync, account creation, data
 * upload and config write-back. The threads share the connector, devList, info and isBusy, and
 * change views only through handler messages.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtanix.ble.BleConnector;
import com.ixtanix.ble.BleDevice;
import com.ixtanix.ble.BleProtocolHelper;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData;
import com.valdatec.app.R;
import com.valdatec.app.biz.FamilyMemberBiz;
import com.valdatec.app.biz.PedometerInfoBiz;
import com.valdatec.app.biz.SportDataBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.support.ScanResult;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the five dialog buttons wired in initView; all other view changes
 * arrive as mHandler messages so they run on the main thread.
 */
public class PairPedometerForFamilyActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "PairPedometerForFamilyActivity";
    /**
     * Message codes 201 to 208 used with mHandler. Server and login outcomes use the literal codes
     * 1000 to 1004 instead.
     */
    private static final int MSG_SYNC_BASE = 200;
    private static final int MSG_OPEN_BLE = MSG_SYNC_BASE + 1;
    private static final int MSG_CLOSE_BLE = MSG_SYNC_BASE + 2;
    private static final int MSG_PRESS_PEDOMETER = MSG_SYNC_BASE + 3;
    private static final int MSG_SCAN_PEDOMETER_FAIL = MSG_SYNC_BASE + 4;
    private static final int MSG_SHOW_SCANED_PEDOMETER = MSG_SYNC_BASE + 5;
    private static final int MSG_BIND_PEDOMETER_FAIL = MSG_SYNC_BASE + 6;
    private static final int MSG_BIND_PEDOMETER_SUCCESS = MSG_SYNC_BASE + 7;
    private static final int MSG_REGAIN_BIND_PEDOMETER = MSG_SYNC_BASE + 8;
    /**
     * Carried as msg.obj of MSG_BIND_PEDOMETER_FAIL. Only PEDOMETER_NOT_EXIST_TAG, sent when
     * account creation returns 2000, adds the not-activated toast.
     */
    private static final int PEDOMETER_CONNECT_FAIL_TAG = 1;
    private static final int PEDOMETER_NOT_EXIST_TAG = 2;
    private Context mContext;
    private Resources mResources;
    private Handler mHandler;
    /**
     * Starts true, so back and up navigation are refused until the first MSG_SHOW_SCANED_PEDOMETER
     * clears it. Pressing confirm in the dialog sets it true again, and it stays true until a
     * later scan result is shown.
     */
    private boolean isBusy = true;// 用来判断当前是否在忙，如果忙，再按返回键的时候让其无效
    private SportDataBiz mSportDataBiz;
    private FamilyMemberBiz mFamilyMemberBiz;
    private UserDeviceRelationBiz mUserDeviceRelationBiz;
    /**
     * Marker value 99, passed as msg.obj with codes 1001 to 1004 by BindSyncRunnable. It tells the
     * handler to show the pair-failed panel instead of the plain toast that scan-time errors get.
     */
    private int UPDATA_DEVICERELATION = 99;
    private String mFamilyMemberName;
    /**
     * Name and avatar bytes come from the starting intent. They are sent to the server by
     * createFamilyMemberAccount, used in the success text, and handed back to
     * AddFamilyMemberActivity when the user navigates back.
     */
    private byte[] mFamilyMemberAvatar;
    private Animation mAnimCrossfade;
    private Typeface mTypeface;
    private RelativeLayout mSet_ido_layout;
    private ActionBar mActionBar;
    private RelativeLayout mScanningOrNodeviceRl;// 正在扫描 和 没有扫描到设备的 布局
    private LinearLayout mScanningProLl;
    private TextView mScanNoDevice;
    private RelativeLayout mScanningDeviceRl;
    private ListView set_ido_sacn_result;
    private TextView set_ido_found_count;
    private ResultAdapter mAdapter;
    private ProgressBar open_blue;
    private AlertDialog menuDialog;
    private View ido_banding_notice_;
    private View ido_banding_notice_choicecomfirm_layout;
    private Button ido_banding_cancle;
    private TextView ido_banding_username_confirm;
    private Button ido_banding_confirm;
    private View ido_banding_notice_banding_layout;
    private View ido_banding_notice_bandingconfirm_layout;
    private View ido_banding_notice_issuccessconfirm_layout;
    private Button ido_banding_fail_exit_btn;
    private Button ido_banding_fail_reband_btn;
    private Button ido_banding_success_btn;
    private TextView ido_banding_issucessful;
    private TextView ido_banding_issucessful2;
    private TextView ido_banding_issucessful3;
    /**
     * Connector from BleConnector.getInstance, used by every worker thread here. It is freed with
     * BLE_V2_BIND_SYNC in onDestroy, the same flag used when service init fails in checkBT.
     */
    BleConnector connector;
    /**
     * Device picked in the list. It is set by the item click listener on the main thread and read
     * by BindConnRunnable and BindSyncRunnable, so it must be set before the confirm button starts
     * binding.
     */
    ScanResult info;
    int i = 0;

    /**
     * Guard for bleScan. It is set on the main thread and cleared by the scan worker as soon as
     * that worker starts running.
     */
    boolean isScanning = false;

    /**
     * Scan results shared across threads: the scan worker clears and refills the list, while the
     * adapter, the item click listener and the handler read it on the main thread. List view
     * positions map one to one to indices here.
     */
    List<ScanResult> devList = new ArrayList<ScanResult>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_ido_);

        // initVariable must run first, because initView and the thread it starts read mTypeface,
        // mUserDeviceRelationBiz, mHandler and connector, all of which are set there.
        initVariable();
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // Same guard as the back key. While isBusy is true the up button only shows a
                // toast; otherwise it returns to AddFamilyMemberActivity with CLEAR_TOP, carrying
                // the member name and avatar back. The menu item is reported as handled in every
                // case.
                if (!isBusy) {
                    Intent intent = new Intent(PairPedometerForFamilyActivity.this, AddFamilyMemberActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("familyMemberName", mFamilyMemberName);
                    intent.putExtra("familyMemberAvatar", mFamilyMemberAvatar);
                    startActivity(intent);
                    overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
                } else {
                    ToastUtils.showShort(mContext, mResources.getString(R.string.communication_with_obnetia));
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Only the first back press is handled here (repeat count 0); held-key repeats and all
        // other keys go to super. After a back press the method returns false without calling
        // super.onKeyDown, whether or not navigation happened.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (!isBusy) {
                Intent intent = new Intent(PairPedometerForFamilyActivity.this, AddFamilyMemberActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("familyMemberName", mFamilyMemberName);
                intent.putExtra("familyMemberAvatar", mFamilyMemberAvatar);
                startActivity(intent);
                overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
            } else {
                ToastUtils.showShort(mContext, mResources.getString(R.string.communication_with_obnetia));
            }
            result = false;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Frees the connector on a new thread after super.onDestroy. Nothing here waits for a scan
        // or bind thread that may still be using the same connector.
        new Thread(new Runnable() {
            @Override
            public void run() {
                connector.free(BleConnector.BLE_V2_BIND_SYNC);
            }
        }).start();
    }

    // 1.初始一些变量
    private void initVariable() {
        mContext = PairPedometerForFamilyActivity.this;
        mResources = getResources();
        // The handler must exist before the business objects are built, because a ReLoginException
        // from their constructors is reported through it.
        mHandler = new IncomingHandler(this);
        ExitActivity.getInstance().addActivity(PairPedometerForFamilyActivity.this, TAG);// 向exitactivity中添加该activity
        String fontPath = "fonts/Roboto-Light.ttf";
        mTypeface = Typeface.createFromAsset(getAssets(), fontPath);
        mAnimCrossfade = AnimationUtils.loadAnimation(mContext, R.anim.crossfade);
        mAnimCrossfade.setFillAfter(true);

        // The three objects are built in order and mUserDeviceRelationBiz is assigned last. If any
        // constructor throws, that field stays null, and initView then skips the Bluetooth check
        // and the scan entirely.
        try {
            mSportDataBiz = new SportDataBiz(mContext);
            mFamilyMemberBiz = new FamilyMemberBiz(mContext);
            mUserDeviceRelationBiz = new UserDeviceRelationBiz(mContext);
        } catch (ReLoginException e) {
            LogUtils.e(mContext, e.getMessage(), e);
            String strMsg = null;
            // 未找到用户编号
            if (e.getType() == 1) {
                strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
            } else if (e.getType() == 2) {
                strMsg = mResources.getString(R.string.recover_token_password_error);
            }
            // Code 1000 opens EntryActivity with isClearLoginCache set and shows strMsg in a
            // toast. strMsg holds text only for exception types 1 and 2.
            mHandler.obtainMessage(1000, strMsg).sendToTarget();
        }

        // Read after the try block, so the name and avatar are loaded even when the business
        // objects failed to build.
        Intent intent = getIntent();
        mFamilyMemberName = intent.getStringExtra("familyMemberName");
        mFamilyMemberAvatar = intent.getByteArrayExtra("familyMemberAvatar");

        connector = BleConnector.getInstance(mContext);
    }

    // 2.初始view
    private void initView() {
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setTitle(mResources.getString(R.string.obnetia_v2));

        mScanningOrNodeviceRl = (RelativeLayout) findViewById(R.id.set_ido_scaning_or_scan_no_device);
        mScanningDeviceRl = (RelativeLayout) findViewById(R.id.rl_scan_device_result);
        mScanningProLl = (LinearLayout) findViewById(R.id.ll_scanning_pro);
        mScanNoDevice = (TextView) findViewById(R.id.scan_no_device);
        set_ido_sacn_result = (ListView) findViewById(R.id.device_scan_result);

        set_ido_found_count = (TextView) findViewById(R.id.set_ido_found_count);
        set_ido_found_count.setTypeface(mTypeface);
        // One dialog holds every notice panel from the ido_banding_notice_ layout. Each state
        // first calls hideAllNoticeView and then reveals only the panel and buttons it needs. With
        // cancelling turned off, the user can leave the dialog only through one of its buttons.
        menuDialog = new AlertDialog.Builder(this).create();
        ido_banding_notice_ = View.inflate(PairPedometerForFamilyActivity.this, R.layout.ido_banding_notice_, null);
        // 确认对话框
        ido_banding_notice_choicecomfirm_layout = ido_banding_notice_.findViewById(R.id.ido_banding_notice_choicecomfirm_layout);
        ido_banding_username_confirm = (TextView) ido_banding_notice_.findViewById(R.id.ido_banding_username_confirm);
        ido_banding_cancle = (Button) ido_banding_notice_.findViewById(R.id.ido_banding_cancle);
        ido_banding_confirm = (Button) ido_banding_notice_.findViewById(R.id.ido_banding_confirm);
        // 绑定中对话框
        ido_banding_notice_banding_layout = ido_banding_notice_.findViewById(R.id.ido_banding_notice_banding_layout);
        // 绑定成功/失败对话框
        ido_banding_notice_bandingconfirm_layout = ido_banding_notice_.findViewById(R.id.ido_banding_notice_bandingconfirm_layout);
        // 配对成功确认对话框
        ido_banding_notice_issuccessconfirm_layout = ido_banding_notice_.findViewById(R.id.ido_banding_notice_issuccessconfirm_layout);
        ido_banding_fail_exit_btn = (Button) ido_banding_notice_.findViewById(R.id.ido_banding_fail_exit_btn);
        ido_banding_fail_reband_btn = (Button) ido_banding_notice_.findViewById(R.id.ido_banding_fail_reband_btn);
        // 配对成功按钮
        ido_banding_success_btn = (Button) ido_banding_notice_.findViewById(R.id.ido_banding_success_btn);

        ido_banding_issucessful = (TextView) ido_banding_notice_.findViewById(R.id.ido_banding_issucessful);

        menuDialog.setCancelable(false);
        menuDialog.setView(ido_banding_notice_);

        ido_banding_notice_issuccessconfirm_layout = ido_banding_notice_.findViewById(R.id.ido_banding_notice_issuccessconfirm_layout);
        ido_banding_fail_exit_btn = (Button) ido_banding_notice_.findViewById(R.id.ido_banding_fail_exit_btn);
        ido_banding_fail_reband_btn = (Button) ido_banding_notice_.findViewById(R.id.ido_banding_fail_reband_btn);
        // 配对成功按钮
        ido_banding_success_btn = (Button) ido_banding_notice_.findViewById(R.id.ido_banding_success_btn);

        ido_banding_issucessful = (TextView) ido_banding_notice_.findViewById(R.id.ido_banding_issucessful);
        ido_banding_issucessful2 = (TextView) ido_banding_notice_.findViewById(R.id.ido_banding_issucessful2);
        ido_banding_issucessful3 = (TextView) ido_banding_notice_.findViewById(R.id.ido_banding_issucessful3);

        menuDialog.setCancelable(false);
        menuDialog.setView(ido_banding_notice_);

        // All five buttons share this activity as their listener; onClick tells them apart by view
        // id.
        ido_banding_cancle.setOnClickListener(this);
        ido_banding_confirm.setOnClickListener(this);
        ido_banding_fail_exit_btn.setOnClickListener(this);
        ido_banding_fail_reband_btn.setOnClickListener(this);
        ido_banding_success_btn.setOnClickListener(this);

        mAdapter = new ResultAdapter();
        set_ido_sacn_result.setAdapter(mAdapter);

        // checkBT makes blocking Bluetooth calls, so it runs on its own thread. It posts either
        // MSG_PRESS_PEDOMETER or MSG_SCAN_PEDOMETER_FAIL back, and the scan itself is started from
        // the handler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (mUserDeviceRelationBiz != null) {
                    checkBT();
                }
            }
        }).start();

        set_ido_sacn_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Shows the confirm panel and fills in its question. A non-empty user name on the
                // ScanResult produces a prompt naming that user, shortened by
                // StringUtils.subWithDots to 16. Otherwise the prompt shows the last three digits
                // of the pedometer id.
                ScanResult sResult = devList.get(position);
                // 弹出提醒对话框
                hideAllNoticeView();
                ido_banding_notice_choicecomfirm_layout.setVisibility(View.VISIBLE);
                menuDialog.show();
                String strUserName = sResult.getUserName();
                if (!StringUtils.isNull(strUserName)) {
                    // 有绑定手环，提示绑定手环
                    ido_banding_username_confirm.setText(StringUtils.subWithDots(strUserName, 16) + mResources.getString(R.string.of_obnetia) + "?");
                } else {
                    // 未绑定手环，提示新手环
                    ScanResult deviceInfo = devList.get(position);
                    int iPedometerId = deviceInfo.getPedometerId();
                    String strPedometerId = String.valueOf(iPedometerId);
                    // Keeps the last three digits of the decimal id, so 12000500 gives 500. An id
                    // below 100 has fewer than three digits, and the negative start index makes
                    // substring throw.
                    strPedometerId = strPedometerId.substring(strPedometerId.length() - 3, strPedometerId.length());
                    ido_banding_username_confirm.setText("尾号为" + strPedometerId + "的新麦步？");
                }
                // Saved for the confirm button. Cancelling leaves it set, and the next item click
                // overwrites it.
                info = devList.get(position);
            }
        });
    }

    public void checkBT() {
        // Reads the adapter state as an int. For 2 it posts MSG_OPEN_BLE, resets Bluetooth, posts
        // MSG_CLOSE_BLE and then continues to service init. For 1 it returns with no init and no
        // scan, so isBusy stays true. Any other value goes straight to init.
        int state = connector.getBluetoothState();
        if (state == 2) {
            mHandler.obtainMessage(MSG_OPEN_BLE).sendToTarget();

            // resetBluetooth blocks on this worker thread between the two posted messages.
            connector.resetBluetooth();

            mHandler.obtainMessage(MSG_CLOSE_BLE).sendToTarget();
        } else if (state == 1) {
            return;

        }

        // When init fails, the connector is freed and the scan-failure dialog is posted.
        if (!BleProtocolHelper.init_ble_service(connector)) {
            LogUtils.e(mContext, "inited ble error ...", null);
            connector.free(BleConnector.BLE_V2_BIND_SYNC);
            mHandler.obtainMessage(MSG_SCAN_PEDOMETER_FAIL).sendToTarget();
        } else {
            // On success, control passes to the main thread, where the handler calls bleScan.
            mHandler.obtainMessage(MSG_PRESS_PEDOMETER).sendToTarget();
        }
    }

    public void bleScan() {
        // Returns early while a scan is flagged as running. Both MSG_PRESS_PEDOMETER and the
        // rescan button in onClick start scans through here.
        if (isScanning)
            return;
        isScanning = true;

        new Thread(new Runnable() {

            @Override
            public void run() {
                isScanning = false;
                ArrayList<BleDevice> bleList;
                try {
                    // Blocks for the scan, passing 6000. A BleClosedException shows the
                    // scan-failed panel. An empty result does the same and leaves devList holding
                    // its previous contents.
                    bleList = BleProtocolHelper.scanAll(connector, 6000);
                } catch (BleProtocolHelper.BleClosedException e) {
                    mHandler.obtainMessage(MSG_SCAN_PEDOMETER_FAIL).sendToTarget();
                    return;
                }
                int devNum = bleList.size();
                if (devNum == 0) {
                    LogUtils.e(mContext, "scan=====", "" + devNum, null);
                    mHandler.obtainMessage(MSG_SCAN_PEDOMETER_FAIL).sendToTarget();
                } else {
                    // Cleared only once at least one device is found, then rebuilt from scratch,
                    // so entries from an earlier scan never mix with new ones.
                    devList.clear();
                    for (int i = 0; i < devNum; i++) {
                        BleDevice bleDevice = bleList.get(i);
                        ScanResult sInfo = new ScanResult();
                        sInfo.setDev(bleDevice);
                        String strDid = sInfo.getDev().name;
                        // Builds the pedometer id from the device name: characters 5 and 6 as
                        // decimal digits, then everything from index 8 read as hex and padded to
                        // six decimal digits. For a name DEV0012:1F4 this gives 12 and 1F4 = 500,
                        // so 12000500. A name shorter than nine characters, or one with
                        // non-numeric parts, throws out of the worker uncaught, and no message is
                        // posted.
                        sInfo.setPedometerId(Integer.parseInt(strDid.substring(5, 7)
                                + String.format("%06d", Integer.parseInt(strDid.substring(8), 16))));
                        devList.add(sInfo);
                    }

                    // send user to check if bindered in server for pedometers
                    try {
                        // The server query receives the whole list. For every outcome except
                        // ReLoginException, MSG_SHOW_SCANED_PEDOMETER is still posted, so found
                        // devices are listed even when the relation lookup failed.
                        int iBizCode;
                        do {
                            // Repeats the query with no delay and no limit for as long as the
                            // result is 717. Any other result still shows the list.
                            iBizCode = mUserDeviceRelationBiz.queryScanedUserPedometerRelationDS(devList);
                        } while (iBizCode == 717);
                        if (iBizCode == 0) {
                            mHandler.obtainMessage(MSG_SHOW_SCANED_PEDOMETER).sendToTarget();
                        } else {
                            // Any final code other than 0 shows the server-error toast, since 1004
                            // is sent here without the UPDATA_DEVICERELATION marker, and the
                            // devices are then listed.
                            mHandler.obtainMessage(1004).sendToTarget();
                            mHandler.obtainMessage(MSG_SHOW_SCANED_PEDOMETER).sendToTarget();
                        }
                    } catch (NetworkException e) {
                        LogUtils.e(mContext, e.getMessage(), e);
                        mHandler.obtainMessage(1001).sendToTarget();
                        mHandler.obtainMessage(MSG_SHOW_SCANED_PEDOMETER).sendToTarget();
                    } catch (NetworkTimeoutException e) {
                        LogUtils.e(mContext, e.getMessage(), e);
                        mHandler.obtainMessage(1002).sendToTarget();
                        mHandler.obtainMessage(MSG_SHOW_SCANED_PEDOMETER).sendToTarget();
                    } catch (ServerNotResponseException e) {
                        LogUtils.e(mContext, e.getMessage(), e);
                        mHandler.obtainMessage(1003).sendToTarget();
                        mHandler.obtainMessage(MSG_SHOW_SCANED_PEDOMETER).sendToTarget();
                    } catch (BusinessException e) {
                        LogUtils.e(mContext, e.getMessage(), e);
                        mHandler.obtainMessage(1004).sendToTarget();
                        mHandler.obtainMessage(MSG_SHOW_SCANED_PEDOMETER).sendToTarget();
                    } catch (ReLoginException e) {
                        LogUtils.e(mContext, e.getMessage(), e);
                        String strMsg = null;
                        // 未找到用户编号
                        if (e.getType() == 1) {
                            strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
                        } else if (e.getType() == 2) {
                            strMsg = mResources.getString(R.string.recover_token_password_error);
                        }
                        mHandler.obtainMessage(1000, strMsg).sendToTarget();
                    }
                }
            }
        }).start();
    }

    /**
     * Adapter over devList. Each row shows the last three digits of the id, the owner name or the
     * new-device label, and an icon whose type and colour PedometerInfoBiz derives from the id.
     */
    final class ResultAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private ResultAdapter() {
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            // The row count follows devList directly; the list view picks up a new count when
            // MSG_SHOW_SCANED_PEDOMETER calls notifyDataSetChanged.
            return devList.size();
        }

        @Override
        public Object getItem(int position) {
            // The click listener reads rows from devList by position, so getItem is not used for
            // selection.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call; convertView is not reused.
            View view = mInflater.inflate(R.layout.ido2_deice_detil_list_item_, null);
            ImageView idoIcon = (ImageView) view.findViewById(R.id.ido_device_detil_ido_icon);
            TextView idoDeviceDetailUserName = (TextView) view.findViewById(R.id.ido_device_detail_username);
            TextView idoDeviceDetailIdoNo = (TextView) view.findViewById(R.id.ido_device_detail_ido_no);

            ScanResult sResult = devList.get(position);
            int iPedometerId = sResult.getPedometerId();
            String strPedometerId = String.valueOf(iPedometerId);
            strPedometerId = strPedometerId.substring(strPedometerId.length() - 3, strPedometerId.length());
            idoDeviceDetailIdoNo.setText(strPedometerId);
            String strUserName = sResult.getUserName();
            if (!StringUtils.isNull(strUserName)) {
                idoDeviceDetailUserName.setText(StringUtils.subWithDots(strUserName, 16) + mResources.getString(R.string.of_obnetia));
            } else {
                idoDeviceDetailUserName.setText(mResources.getString(R.string.new_obnetia));
            }
            // Type and colour come from the numeric id alone, so the icon depends only on the
            // parsed pedometer id.
            int type = PedometerInfoBiz.getType(iPedometerId);
            int color = PedometerInfoBiz.getColor(iPedometerId);
            ImageUtils.setIDOIcon(idoIcon, type, color, PairPedometerForFamilyActivity.this, false);
            return view;
        }
    }

    // 4.消息
    static class IncomingHandler extends Handler {
        /**
         * Holds the activity weakly so pending messages don't keep it alive. Once the activity is
         * collected, incoming messages do nothing.
         */
        private WeakReference<PairPedometerForFamilyActivity> mActivity;

        public IncomingHandler(PairPedometerForFamilyActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PairPedometerForFamilyActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_PRESS_PEDOMETER:
                        // Calls bleScan on the main thread; it only sets isScanning and starts a
                        // worker, so the handler is not blocked by the scan.
                        activity.bleScan();
                        break;
                    case MSG_SCAN_PEDOMETER_FAIL:// 扫描失败
                        // Reuses the result panel and both fail buttons with scan wording. Rescan
                        // goes back through bleScan in onClick, and quit leaves to
                        // SetDeviceChoiceTypeActivity.
                        activity.menuDialog.show();
                        activity.hideAllNoticeView();
                        activity.ido_banding_notice_issuccessconfirm_layout.setVisibility(View.VISIBLE);
                        activity.ido_banding_issucessful.setText(activity.mResources.getString(R.string.scan_fail));
                        activity.ido_banding_fail_exit_btn.setVisibility(View.VISIBLE);
                        activity.ido_banding_fail_reband_btn.setVisibility(View.VISIBLE);
                        activity.ido_banding_fail_exit_btn.setText(activity.mResources.getString(R.string.quit));
                        activity.ido_banding_fail_reband_btn.setText(activity.mResources.getString(R.string.regain_scan));
                        break;
                    case MSG_SHOW_SCANED_PEDOMETER:
                        // The only place isBusy becomes false, which unlocks back and up
                        // navigation. The list height is set to 65 dp per row plus 10 px. If
                        // dip2px turns 65 dp into 130 px, three rows give 3 × 130 + 10 = 400.
                        activity.isBusy = false;
                        activity.set_ido_found_count.setText(String.valueOf(activity.devList.size()));
                        activity.mScanningOrNodeviceRl.setVisibility(View.GONE);
                        activity.mScanningDeviceRl.setVisibility(View.VISIBLE);
                        activity.set_ido_sacn_result.setVisibility(View.VISIBLE);
                        activity.set_ido_sacn_result.getLayoutParams().height = ImageUtils.dip2px(activity, 65.0F) * activity.devList.size() + 10;
                        activity.mAdapter.notifyDataSetChanged();
                        break;
                    case MSG_BIND_PEDOMETER_FAIL:// 配对失败
                        activity.menuDialog.show();
                        activity.hideAllNoticeView();
                        activity.ido_banding_notice_issuccessconfirm_layout.setVisibility(View.VISIBLE);
                        activity.ido_banding_issucessful.setText(activity.mResources.getString(R.string.pair_fail));
                        activity.ido_banding_fail_exit_btn.setVisibility(View.VISIBLE);
                        activity.ido_banding_fail_reband_btn.setVisibility(View.VISIBLE);
                        activity.ido_banding_fail_exit_btn.setText(activity.mResources.getString(R.string.quit));
                        activity.ido_banding_fail_reband_btn.setText(activity.mResources.getString(R.string.regain_pair));
                        // msg.obj is an Integer tag here, since every sender of this code passes
                        // one.
                        if ((Integer) msg.obj == PEDOMETER_NOT_EXIST_TAG) {
                            ToastUtils.showShort(activity, activity.mResources.getString(R.string.pedometer_not_activate));
                        }
                        break;
                    case MSG_BIND_PEDOMETER_SUCCESS:
                        // Does not call menuDialog.show, because the dialog is already open from
                        // the confirm step. It swaps the binding panel for the result panel with
                        // three lines of success text and the done button.
                        activity.hideAllNoticeView();
                        activity.ido_banding_notice_issuccessconfirm_layout.setVisibility(View.VISIBLE);
                        activity.ido_banding_issucessful2.setVisibility(View.VISIBLE);
                        activity.ido_banding_issucessful3.setVisibility(View.VISIBLE);
                        activity.ido_banding_issucessful.setText(activity.mFamilyMemberName + "已经成为你的好友");
                        activity.ido_banding_issucessful2.setText("他的运动成绩将通过家中");
                        activity.ido_banding_issucessful3.setText("的电脑上的麦步蓝牙适配器上传");
                        activity.ido_banding_success_btn.setVisibility(View.VISIBLE);
                        break;
                    // Posted by BindConnRunnable after it connects to a device that has a user
                    // name. It replaces the binding panel with the bind-confirm panel while
                    // BindSyncRunnable runs manual_bind.
                    case MSG_REGAIN_BIND_PEDOMETER:
                        activity.hideAllNoticeView();
                        activity.ido_banding_notice_bandingconfirm_layout.setVisibility(View.VISIBLE);
                        break;
                    // 登录信息失效，需要重新登录
                    case 1000:
                        // Sends the user to EntryActivity with isClearLoginCache set; this
                        // activity is not finished here.
                        Intent intent = new Intent(activity, EntryActivity.class);
                        intent.putExtra("isClearLoginCache", true);
                        activity.startActivity(intent);
                        ToastUtils.showShort(activity, msg.obj.toString());
                        break;
                    // 网络出错
                    case 1001:
                        // The UPDATA_DEVICERELATION marker means the error came from account
                        // creation in BindSyncRunnable, so the pair-failed panel with quit and
                        // re-pair buttons replaces the binding panel. Without the marker (the scan
                        // path) only a toast is shown. Codes 1002 to 1004 follow the same pattern
                        // with their own toast text.
                        if (msg.obj != null && (Integer) msg.obj == activity.UPDATA_DEVICERELATION) {
                            activity.menuDialog.show();
                            activity.hideAllNoticeView();
                            activity.ido_banding_notice_issuccessconfirm_layout.setVisibility(View.VISIBLE);
                            activity.ido_banding_issucessful.setText(activity.mResources.getString(R.string.pair_fail));
                            activity.ido_banding_fail_exit_btn.setVisibility(View.VISIBLE);
                            activity.ido_banding_fail_reband_btn.setVisibility(View.VISIBLE);
                            activity.ido_banding_fail_exit_btn.setText(activity.mResources.getString(R.string.quit));
                            activity.ido_banding_fail_reband_btn.setText(activity.mResources.getString(R.string.regain_pair));
                        } else {
                            ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_instability));
                        }
                        break;
                    // 网络超时
                    case 1002:
                        if (msg.obj != null && (Integer) msg.obj == activity.UPDATA_DEVICERELATION) {
                            activity.menuDialog.show();
                            activity.hideAllNoticeView();
                            activity.ido_banding_notice_issuccessconfirm_layout.setVisibility(View.VISIBLE);
                            activity.ido_banding_issucessful.setText(activity.mResources.getString(R.string.pair_fail));
                            activity.ido_banding_fail_exit_btn.setVisibility(View.VISIBLE);
                            activity.ido_banding_fail_reband_btn.setVisibility(View.VISIBLE);
                            activity.ido_banding_fail_exit_btn.setText(activity.mResources.getString(R.string.quit));
                            activity.ido_banding_fail_reband_btn.setText(activity.mResources.getString(R.string.regain_pair));
                        } else {
                            ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_timeout));
                        }
                        break;
                    // 服务器无响应
                    case 1003:
                        if (msg.obj != null && (Integer) msg.obj == activity.UPDATA_DEVICERELATION) {
                            activity.menuDialog.show();
                            activity.hideAllNoticeView();
                            activity.ido_banding_notice_issuccessconfirm_layout.setVisibility(View.VISIBLE);
                            activity.ido_banding_issucessful.setText(activity.mResources.getString(R.string.pair_fail));
                            activity.ido_banding_fail_exit_btn.setVisibility(View.VISIBLE);
                            activity.ido_banding_fail_reband_btn.setVisibility(View.VISIBLE);
                            activity.ido_banding_fail_exit_btn.setText(activity.mResources.getString(R.string.quit));
                            activity.ido_banding_fail_reband_btn.setText(activity.mResources.getString(R.string.regain_pair));
                        } else {
                            ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_not_response));
                        }
                        break;
                    // 服务器出错
                    case 1004:
                        if (msg.obj != null && (Integer) msg.obj == activity.UPDATA_DEVICERELATION) {
                            activity.menuDialog.show();
                            activity.hideAllNoticeView();
                            activity.ido_banding_notice_issuccessconfirm_layout.setVisibility(View.VISIBLE);
                            activity.ido_banding_issucessful.setText(activity.mResources.getString(R.string.pair_fail));
                            activity.ido_banding_fail_exit_btn.setVisibility(View.VISIBLE);
                            activity.ido_banding_fail_reband_btn.setVisibility(View.VISIBLE);
                            activity.ido_banding_fail_exit_btn.setText(activity.mResources.getString(R.string.quit));
                            activity.ido_banding_fail_reband_btn.setText(activity.mResources.getString(R.string.regain_pair));
                        } else {
                            ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_error));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ido_banding_cancle:
                menuDialog.dismiss();
                break;
            case R.id.ido_banding_confirm:// 点击确定
                // Marks the screen busy so back and up are refused, shows the binding panel, and
                // starts binding off the main thread using the device saved in info.
                isBusy = true;
                hideAllNoticeView();
                ido_banding_notice_banding_layout.setVisibility(View.VISIBLE);
                new Thread(new BindConnRunnable()).start();
                break;
            case R.id.ido_banding_fail_exit_btn:
                menuDialog.dismiss();
                // The quit button for both scan failure and pair failure has this id, and it
                // leaves to SetDeviceChoiceTypeActivity with CLEAR_TOP.
                Intent back_Intent = new Intent(PairPedometerForFamilyActivity.this, SetDeviceChoiceTypeActivity.class);
                back_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(back_Intent);
                overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
                break;
            case R.id.ido_banding_fail_reband_btn:
                menuDialog.dismiss();
                // Rescans instead of retrying the same device. The scanning layout is shown again,
                // the list is hidden, and bleScan rebuilds devList. isBusy keeps its current value
                // until the new list is shown.
                mScanningOrNodeviceRl.setVisibility(View.VISIBLE);
                mScanningDeviceRl.setVisibility(View.GONE);
                set_ido_sacn_result.setVisibility(View.GONE);
                bleScan();
                break;
            case R.id.ido_banding_success_btn:
                menuDialog.dismiss();
                // After a successful pairing, returns to MainActivity with CLEAR_TOP.
                Intent back_Intent2 = new Intent(PairPedometerForFamilyActivity.this, MainActivity.class);
                back_Intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(back_Intent2);
                overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
                break;

            default:
                break;
        }
    }

    // 隐藏所有通知对话框
    private void hideAllNoticeView() {
        // Hides all four panels and all three result buttons. issucessful2 and issucessful3 are
        // not touched here.
        ido_banding_notice_choicecomfirm_layout.setVisibility(View.GONE);
        ido_banding_notice_banding_layout.setVisibility(View.GONE);
        ido_banding_notice_bandingconfirm_layout.setVisibility(View.GONE);
        ido_banding_notice_issuccessconfirm_layout.setVisibility(View.GONE);
        ido_banding_fail_exit_btn.setVisibility(View.GONE);
        ido_banding_fail_reband_btn.setVisibility(View.GONE);
        ido_banding_success_btn.setVisibility(View.GONE);
    }

    /**
     * 绑定过程：连接计步器
     */
    class BindConnRunnable implements Runnable {

        @Override
        public void run() {
            try {
                // Connects to the chosen device, passing 10 and 10000. A false return or a
                // BleClosedException ends the attempt with the connect-failure tag.
                if (!BleProtocolHelper.connect(connector, info.getDev(), 10, 10000)) {
                    mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();

                    return;
                }
            } catch (BleProtocolHelper.BleClosedException e) {

                mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();

                return;
            }

            // A device with a user name gets the bind-confirm panel now; BindSyncRunnable then
            // runs manual_bind under the same condition.
            if (!StringUtils.isNull(info.getUserName())) {
                mHandler.obtainMessage(MSG_REGAIN_BIND_PEDOMETER).sendToTarget();
            }

            // Sync runs on its own thread. The link opened above stays open for it and is closed
            // by that thread.
            new Thread(new BindSyncRunnable()).start();
        }
    }

    /**
     * 计步器配对、同步
     */
    class BindSyncRunnable implements Runnable {

        /**
         * Close used on the early failure paths, which lie outside the later try/finally. A
         * BleClosedException here is ignored.
         */
        private void closeLink(BleDevice dev) {
            try {
                BleProtocolHelper.close(connector, dev);
            } catch (BleProtocolHelper.BleClosedException e) {
            }
        }

        @Override
        public void run() {
            BleDevice usrDev = info.getDev();

            // Devices that already carry a user name go through manual_bind before syncing. A
            // false result or a BleClosedException reports a connect failure and closes the link.
            if (!StringUtils.isNull(info.getUserName())) {
                try {
                    if (!BleProtocolHelper.manual_bind(connector, info.getDev())) {
                        mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
                        closeLink(usrDev);
                        return;
                    }
                } catch (BleProtocolHelper.BleClosedException e) {
                    mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
                    closeLink(usrDev);
                    return;
                }
            }

            Ido2ProtocolData.DataSyncInfo syncInfo = null;
            LogUtils.i(mContext, "send time sync");
            try {
                // syncInfo supplies the power and software version for the upload and is merged
                // with the activity records below. Any of the three BLE exceptions aborts as a
                // connect failure.
                syncInfo = BleProtocolHelper.sync(connector, usrDev);
            } catch (BleProtocolHelper.BleClosedException | BleProtocolHelper.BleDisconnectedException | BleProtocolHelper.BleSendErrorException e) {
                mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, PEDOMETER_CONNECT_FAIL_TAG).sendToTarget();
                closeLink(usrDev);
                return;
            }
            LogUtils.i(mContext, "send time sync ...");

            // Empty holders passed to the upload. cfg and clues are written back to the band only
            // when both are non-empty after an accepted upload.
            Ido2ProtocolData.DataCfgBytes dataCfgBytes = new Ido2ProtocolData.DataCfgBytes();
            Ido2ProtocolData.DataCluesBytes dataCluesBytes = new Ido2ProtocolData.DataCluesBytes();
            Ido2ProtocolData.DataGoalBytes dataGoalBytes = new Ido2ProtocolData.DataGoalBytes();

            try {
                int iBizCode;
                do {
                    // Retried with no delay or limit while the result is 717. A result of 2000
                    // reports the device as missing on the server and closes the link. A result of
                    // 0 continues to the data upload. Any other code posts nothing, so the binding
                    // panel stays up while the finally block closes the link.
                    iBizCode = mFamilyMemberBiz.createFamilyMemberAccount(mFamilyMemberName,  mFamilyMemberAvatar, info.getPedometerId());
                } while (iBizCode == 717);

                if (iBizCode == 2000) {
                    LogUtils.e(mContext, "服务器不存在标识为" + info.getPedometerId() + "的计步器", null);
                    mHandler.obtainMessage(MSG_BIND_PEDOMETER_FAIL, PEDOMETER_NOT_EXIST_TAG).sendToTarget();
                    try {
                        BleProtocolHelper.close(connector, usrDev);
                    } catch (BleProtocolHelper.BleClosedException e) {
                    }
                } else if (iBizCode == 0) {
                    try {
                        // isOK is set only by an accepted upload, so phd_end lets the band keep
                        // records the server refused.
                        boolean isOK = false;

                        // Set before the transfer starts, so a ranking refresh is requested even
                        // if the upload is later refused or a BLE step fails.
                        AppPreferencesUtils.putBoolean(mContext, "firend_ranking_force_sync", true);

                        // phd_start returns the band's records as byte arrays, and merge combines
                        // them with syncInfo into one payload. A BLE exception from these calls
                        // skips the upload, and the catches below still let success be posted.
                        ArrayList<byte[]> phdDataList = BleProtocolHelper.phd_start(connector, usrDev);
                        byte[] totalPhdData = BleProtocolHelper.merge(phdDataList, syncInfo);

                        try {
                            do {
                                // Uploads under the user id read from preferences with the key
                                // family_member_user_id, retrying while the result is 717.
                                iBizCode = mSportDataBiz.uploadPedometerWithForceIssuedConfigDS(AppPreferencesUtils.getString(mContext, "family_member_user_id"),
                                        info.getPedometerId(), syncInfo.power, syncInfo.head.softwareVersion, totalPhdData, dataCfgBytes, dataCluesBytes, dataGoalBytes);
                            } while (iBizCode == 717);

                            // Only code 0 sets isOK and the three sync flags. Codes 2001 and 2100
                            // only log, and other codes do nothing.
                            if (iBizCode == 0) {
                                isOK = true;
                                AppPreferencesUtils.putBoolean(mContext, "day_sport_data_cache_sync", true);
                                AppPreferencesUtils.putBoolean(mContext, "firend_ranking_force_sync", true);
                                AppPreferencesUtils.putBoolean(mContext, "sport_data_force_sync", true);
                            } else if (iBizCode == 2001) {
                                LogUtils.e(mContext, "用户未绑定标识为" + info.getPedometerId() + "的计步器", null);
                            } else if (iBizCode == 2100) {
                                StringBuffer sbBuff = new StringBuffer();
                                for (byte da : totalPhdData) {
                                    if (da <= 0) {
                                        da += 256;
                                    }
                                    // Logs the payload as hex, two digits per byte. Formatter
                                    // treats a negative Byte as unsigned for %x, so -1 prints as
                                    // ff and 10 as 0a.
                                    sbBuff.append(String.format("%1$02x", da));
                                }
                                LogUtils.e(mContext, "【自动同步.蓝牙同步】运动数据无法解析", sbBuff.toString(), null);
                            }
                        } catch (ReLoginException e) {
                            // Server errors during the upload are only logged, and a
                            // ReLoginException also posts 1000. In each of these cases execution
                            // continues to phd_end with isOK still false.
                            LogUtils.e(mContext, e.getMessage(), e);
                            String strMsg = null;
                            // 未找到用户编号
                            if (e.getType() == 1) {
                                strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
                            } else if (e.getType() == 2) {
                                strMsg = mResources.getString(R.string.recover_token_password_error);
                            }
                            mHandler.obtainMessage(1000, strMsg).sendToTarget();
                        } catch (NetworkException e) {
                            LogUtils.e(mContext, e.getMessage(), e);
                        } catch (NetworkTimeoutException e) {
                            LogUtils.e(mContext, e.getMessage(), e);
                        } catch (ServerNotResponseException e) {
                            LogUtils.e(mContext, e.getMessage(), e);
                        } catch (BusinessException e) {
                            LogUtils.e(mContext, e.getMessage(), e);
                        }

                        BleProtocolHelper.phd_end(connector, usrDev, isOK);

                        // cfg and clues are sent only after an accepted upload with both holders
                        // non-empty; otherwise the band keeps its current settings.
                        if (isOK && !dataCfgBytes.isEmpty() && !dataCluesBytes.isEmpty()) {
                            BleProtocolHelper.cfg(connector, usrDev, dataCfgBytes);
                            BleProtocolHelper.clues(connector, usrDev, dataCluesBytes);
                        }
                    } catch (BleProtocolHelper.BleClosedException e) {
                        // 蓝牙通信出错时仍提示配对成功
                    } catch (BleProtocolHelper.BleDisconnectedException e) {
                    } catch (BleProtocolHelper.BleSendErrorException e) {
                    }

                    // Reached after an accepted upload, after a refused one, and after any BLE
                    // exception in the block above.
                    mHandler.obtainMessage(MSG_BIND_PEDOMETER_SUCCESS).sendToTarget();
                }
            } catch (NetworkException e) {
                // These catches receive exceptions from createFamilyMemberAccount, since the
                // upload has its own catches. They pass UPDATA_DEVICERELATION so the handler shows
                // the pair-failed panel instead of a toast.
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(1001, UPDATA_DEVICERELATION).sendToTarget();
            } catch (NetworkTimeoutException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(1002, UPDATA_DEVICERELATION).sendToTarget();
            } catch (ServerNotResponseException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(1003, UPDATA_DEVICERELATION).sendToTarget();
            } catch (BusinessException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(1004, UPDATA_DEVICERELATION).sendToTarget();
            } catch (ReLoginException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                String strMsg = null;
                // 未找到用户编号
                if (e.getType() == 1) {
                    strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
                } else if (e.getType() == 2) {
                    strMsg = mResources.getString(R.string.recover_token_password_error);
                }
                mHandler.obtainMessage(1000, strMsg).sendToTarget();
            } finally {
                // Always closes the link, whatever happened above. Apart from code 2000 and the
                // early bind and sync failures, this is the only close for a link opened by
                // BindConnRunnable.
                try {
                    BleProtocolHelper.close(connector, usrDev);
                } catch (BleProtocolHelper.BleClosedException e) {
                }
            }
        }
    }
}

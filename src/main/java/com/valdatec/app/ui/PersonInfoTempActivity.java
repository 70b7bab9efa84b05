/*
 * Shows one user's profile and sport statistics: name, avatar, daily average, days used, the best
 * day and best week for steps and floors, and mutual friends. From here the viewer can accept or
 * delete a friendship, open comparison, day and history screens, or bind a device. onCreate reads
 * the intent extras and builds the views. Each onResume calls initData, which fills the screen
 * from the local database and, when the stored statistics are missing or at least a minute old,
 * refreshes them from the server on a worker thread and redraws through setDataToView. Worker
 * threads report failures by posting codes 1000 to 1004 or UPLOAD_FAIL to IncomingHandler, which
 * shows a toast, opens the login screen or dismisses a dialog. setDataToView also stores the
 * friend's device relation and pedometer id, which helpFreindUploadData later needs to find the
 * device over Bluetooth and upload its records.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtanix.ble.BleConnector;
import com.ixtanix.ble.BleDevice;
import com.ixtanix.ble.BleProtocolHelper;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData;
import com.valdatec.app.R;
import com.valdatec.app.biz.FriendBiz;
import com.valdatec.app.biz.FriendRankingBiz;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.biz.PedometerInfoBiz;
import com.valdatec.app.biz.SportDataBiz;
import com.valdatec.app.biz.UserBaseInfoBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.biz.UserSportDataStatisticsBiz;
import com.valdatec.app.db.model.FriendRankingModel;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.db.model.UserDeviceRelationModel;
import com.valdatec.app.db.model.UserSportDataStatisticsModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.AsynImageLoader;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.support.ListFriendRankingModel;
import com.valdatec.app.ui.widget.CustomScrollView;
import com.valdatec.app.ui.widget.HorizontialListView;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.NumUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each page's identity comes from intent extras. UID is the user shown. FIRSTID is the profile the
 * chain of profile pages started from. A non-empty UNAME makes back navigation return to
 * NewFriendsActivity rather than MainActivity. ISFRIEND decides whether the accept button or the
 * delete image is offered.
 */
public class PersonInfoTempActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Buttons and text lines of the two-choice dialog held in deleteDialog. Only the first text
     * line is used; initView hides the second.
     */
    private Button btn_dialog_two_choices_cancel;
    private Button btn_dialog_two_choices_confirm;
    private TextView tv_dialog_two_choices_content_1;
    private TextView tv_dialog_two_choices_content_2;
    private View delete_notice_;

    private static final String TAG = "PersonInfoTempActivity";
    private Context mContext;
    private Typeface mTypeface;
    private ActionBar mActionBar;
    private ProgressDialog mDealDialog;
    /**
     * Id of the logged-in user, read from preferences. Comparing it with mFriendId tells whether
     * the page shows the user's own profile.
     */
    private String mUserId;
    private String mFriendId;
    /**
     * Profile the chain of profile pages started from. It falls back to mFriendId when the FIRSTID
     * extra is absent, so on the first page firstID equals mFriendId. Back navigation uses that
     * equality to decide whether to leave the chain or step back to its first page.
     */
    private String firstID;
    private boolean mIsFriend;
    /**
     * UNAME extra. Null or empty selects MainActivity as the exit target, any other value selects
     * NewFriendsActivity. onCreateOptionsMenu tests it only against null.
     */
    private String mUserName;
    /**
     * MYSTEPS extra. It is never parsed here, only forwarded to the next profile page, the PK
     * screen and back navigation.
     */
    private String mySteps;
    private AlertDialog deleteDialog;

    private ListFriendRankingModel mListModels;

    private RelativeLayout mPerson_MaxDay_Steps_Layout;
    private RelativeLayout mPerson_MaxDay_Steps_Date_layout;

    private RelativeLayout mPerson_MaxDay_Floor_Layout;
    private RelativeLayout mPerson_MaxDay_Floor_Date_layout;

    private RelativeLayout mPerson_MaxWeek_Steps_Layout;
    private RelativeLayout mPerson_MaxWeek_Steps_Date_layout;

    private RelativeLayout mPerson_MaxWeek_Floor_Layout;
    private RelativeLayout mPerson_MaxWeek_Floor_Date_layout;

    private RelativeLayout personal_main_layout;
    private RelativeLayout personal_loadind_layout;
    private RelativeLayout person_showHead_layout;
    private RelativeLayout Hlist_layout;
    private ImageView person_head;

    private ImageView mPerson_Head_Icon;
    private ImageView mPerson_IDO_Color;
    private ImageView delete_person;

    private TextView mPerson_Name;

    private TextView notice_isfriend;
    private TextView mPerson_AvgSteps;
    private TextView mPerson_Used_Days;

    private TextView mPerson_MaxDay_Steps;
    private TextView mPerson_MaxWeek_Steps;
    private TextView mPerson_MaxDay_Floor;
    private TextView mPerson_MaxWeek_Floor;

    private TextView mPerson_MaxDay_Steps_Date;
    private TextView mPerson_MaxWeek_Steps_Date_begin;
    private TextView mPerson_MaxWeek_Steps_Date_end;
    private TextView mPerson_MaxWeek_Steps_Date_m;

    private TextView mPerson_MaxDay_Floor_Date;
    private TextView mPerson_MaxWeek_Floor_Date_begin;
    private TextView mPerson_MaxWeek_Floor_Date_end;
    private TextView mPerson_MaxWeek_Floor_Date_m;

    private TextView mPerson_friend_count;

    private ImageView mPerson_IDO_Pet;
    private ImageView mPerson_ido_icon;
    private HorizontialListView mPerson_Same_Friends;
    private Button mPerson_PK_Friend;
    private Button mPerson_Day_Data;
    private Button mPerson_His_Data;
    private Button change_ido_btn;
    private Button help_friend_upload_btn;

    /**
     * Mutual friends loaded in setDataToView. SameFriendsAdapter and the strip's click handler
     * index it with position minus one, because position 0 is the title cell.
     */
    private List<UserBaseInfoModel> listUserBaseInfoModels;
    /**
     * Stays -1 until setDataToView finds a device relation for the shown user.
     * getUsrDeviceAdviseName returns null while it is -1, and an upload then fails at once.
     */
    private int friendPedometerId = -1;

    private MenuInflater mMenuInflater;
    private Menu mMenu;
    private List<FriendRankingModel> mListFriendRankingModels;
    private UserSportDataStatisticsModel mUserSportStatisticsDataModel;
    private UserDeviceRelationModel mUserDeviceRelationModel;

    private UserSportDataStatisticsBiz mUserSportDataStatisticsBiz;
    private UserDeviceRelationBiz mUserDeviceRelationBiz;
    private UserBaseInfoBiz mUserBaseInfoBiz;
    private FriendRankingBiz mFriendRankingBiz;
    private SportDataBiz mSportDataBiz;
    private FriendBiz mFriendBiz;
    private ImageBiz mImageBiz;

    /**
     * -1 before the first initData, 0 when no date panel is open, and 1 to 4 for the open row. The
     * mapping is 1 best-day steps, 2 best-day floors, 3 best-week steps, 4 best-week floors, as in
     * getRelativeLayout_Data.
     */
    private int mShowIndex = -1;
    /**
     * Set in each slide animation's start callback and cleared in its end callback. While it is
     * true, onClick ignores taps on the four record rows so two slides never overlap.
     */
    private boolean mIsAnimationing = false;
    /**
     * Blocks a second accept or delete while one is pending. A tap sets it. It is cleared by the
     * worker thread's finally block or by the dialog's cancel button.
     */
    private boolean mIsFriendBizAnimation = false;
    /**
     * Whether the enlarged avatar overlay is showing. A tap on the head icon sets it and a tap on
     * the overlay clears it.
     */
    private boolean mIsAvatarShow = false;

    private CustomScrollView person_scroll;
    private SameFriendsAdapter sameFriendsAdapter;
    private LayoutInflater mLayoutInflater;
    private Handler mHandler;
    private Resources mResources;
    private String mAvatar;
    private AlertDialog mUploadDialog;

    private ImageView set_about_advice_send;
    private View advice_send_layout;
    /**
     * Screen that change_ido_btn opens. initView sets it only when relation is 1
     * (SetFriendIDOActivity with the friend's UID) or when the page is the user's own profile
     * (SetIDOActivity).
     */
    private Intent bandIDO_intent;
    private String friendName;
    /**
     * Where the delete dialog was opened: 1 from the action-bar delete image, 2 from the options
     * menu. After a successful delete, 1 leads to NewFriendsActivity and 2 to MainActivity; 0
     * leaves the screen where it is.
     */
    private int backSource = 0;
    /**
     * Screen width in pixels, measured in onCreate. setDataToView uses it as the upper limit for
     * the mutual-friends strip's width.
     */
    private int mWidth = 0;

    /**
     * Message code that IncomingHandler answers by dismissing mUploadDialog. Its only requirement
     * is to differ from the 1000 to 1004 codes.
     */
    protected static final int UPLOAD_FAIL = 0X4546;

    /**
     * The screen width is measured before initVariable and initView. initVariable must run first,
     * because initView reads the extras, the business objects and the ranking list that
     * initVariable prepares.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_);
        setTagEvent("android-Friends details page");
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        mWidth = outMetrics.widthPixels;
        initVariable();
        initView();

    }

    /**
     * The home button follows the same exit routing as the back key, and it also forwards UNAME
     * when one is set. The menu delete item opens the confirmation dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // Every branch inside ends in break, so the loop body runs once. The break after
                // the loop then leaves the switch.
                while (true) {
                    // With no UNAME, the first page of the chain (firstID equal to mFriendId)
                    // returns to MainActivity. A deeper page instead reopens PersonInfoActivity
                    // for firstID with FLAG_ACTIVITY_CLEAR_TOP.
                    if (StringUtils.isNull(mUserName)) {
                        if (firstID.equals(mFriendId)) {
                            Intent intent = new Intent(mContext, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
                        } else {
                            Intent back_intent = new Intent(this, PersonInfoActivity.class);
                            back_intent.putExtra("UID", firstID);
                            back_intent.putExtra("MYSTEPS", mySteps);
                            back_intent.putExtra("FIRSTID", firstID);
                            if (!StringUtils.isNull(mUserName)) {
                                back_intent.putExtra("UNAME", mUserName);
                            }
                            back_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(back_intent);
                            overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
                        }
                        break;
                    } else {
                        // With a UNAME, the first page of the chain returns to NewFriendsActivity.
                        // A deeper page reopens the first profile in the same way as above.
                        if (firstID.equals(mFriendId)) {
                            Intent intent = new Intent(mContext, NewFriendsActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
                        } else {
                            Intent back_intent = new Intent(this, PersonInfoActivity.class);
                            back_intent.putExtra("UID", firstID);
                            back_intent.putExtra("MYSTEPS", mySteps);
                            back_intent.putExtra("FIRSTID", firstID);
                            if (!StringUtils.isNull(mUserName)) {
                                back_intent.putExtra("UNAME", mUserName);
                            }
                            back_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(back_intent);
                            overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
                        }
                        break;
                    }
                }
                break;

            // backSource 2 makes a successful delete land on MainActivity. The dialog's view and
            // listeners were set up in initView, so only its text is set here.
            case R.id.action_personal_delete:
                backSource = 2;
                tv_dialog_two_choices_content_1.setText(mResources.getString(R.string.confirm_delete_friend));
                deleteDialog.show();
                break;
        }
        // Returns true for every item, including ids that neither case handles.
        return true;
    }

    /**
     * Handles only the first back event of a press (repeat count 0). It routes like the home
     * button but never forwards UNAME. Returning true without calling super keeps the default back
     * handling from also closing the page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (StringUtils.isNull(mUserName)) {
                if (firstID.equals(mFriendId)) {
                    Intent intent = new Intent(mContext, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
                } else {
                    Intent back_intent = new Intent(this, PersonInfoActivity.class);
                    back_intent.putExtra("UID", firstID);
                    back_intent.putExtra("MYSTEPS", mySteps);
                    back_intent.putExtra("FIRSTID", firstID);
                    back_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(back_intent);
                    overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
                }
            } else {
                if (firstID.equals(mFriendId)) {
                    Intent intent = new Intent(mContext, NewFriendsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
                } else {
                    Intent back_intent = new Intent(this, PersonInfoActivity.class);
                    back_intent.putExtra("UID", firstID);
                    back_intent.putExtra("MYSTEPS", mySteps);
                    back_intent.putExtra("FIRSTID", firstID);
                    back_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(back_intent);
                    overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the menu and its inflater. Then it chooses between the delete menu and the custom
     * action-bar view holding the accept button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        mMenuInflater = getMenuInflater();
        // 查看别人的详细信息
        if (mUserName == null) {
            // When UNAME is null, another user's profile gets the delete menu and the user's own
            // profile gets no menu. When UNAME is present, even if empty, the action bar shows
            // advice_send_layout on the right instead.
            if (!mUserId.equals(mFriendId)) {
                mMenuInflater.inflate(R.menu.personinfo_menu_, mMenu);
            }
        } else {
            mActionBar.setCustomView(advice_send_layout, new ActionBar.LayoutParams(Gravity.RIGHT));
        }
        return true;
    }

    /**
     * Registers the activity with ExitActivity under TAG, reads the intent extras, creates the
     * business objects and loads the friend ranking list. initView uses that list to look up the
     * relation to the shown user.
     */
    private void initVariable() {
        mContext = this;
        mResources = getResources();
        ExitActivity.getInstance().addActivity(this, TAG);
        // The handler is created before the business objects, so the ReLoginException handler
        // below can already post message 1000 to it.
        mHandler = new IncomingHandler(this);
        // Starts as an empty list. If a ReLoginException is thrown before the query finishes, it
        // stays empty and initView finds no relation.
        mListFriendRankingModels = new ArrayList<FriendRankingModel>();
        mUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
        String fontPath = "fonts/Roboto-Light.ttf";
        mTypeface = Typeface.createFromAsset(getAssets(), fontPath);
        mLayoutInflater = LayoutInflater.from(mContext);
        Intent intent = getIntent();
        mFriendId = intent.getStringExtra("UID");
        firstID = intent.getStringExtra("FIRSTID");
        mListModels = (ListFriendRankingModel) intent
                .getSerializableExtra("RELATIONLIST");
        // A missing FIRSTID means this page starts the chain.
        if (firstID == null) {
            firstID = mFriendId;
        }
        mUserName = intent.getStringExtra("UNAME");
        mySteps = intent.getStringExtra("MYSTEPS");
        mIsFriend = intent.getBooleanExtra("ISFRIEND", false);
        try {
            mUserSportDataStatisticsBiz = new UserSportDataStatisticsBiz(mContext);
            mUserDeviceRelationBiz = new UserDeviceRelationBiz(mContext);
            mUserBaseInfoBiz = new UserBaseInfoBiz(mContext);
            mFriendBiz = new FriendBiz(mContext);
            mImageBiz = new ImageBiz(mContext);
            mFriendRankingBiz = new FriendRankingBiz(mContext);
            mSportDataBiz = new SportDataBiz(mContext);
            // 好友PK列表

            mListFriendRankingModels = mFriendRankingBiz.queryDB(1,
                    1000);

        } catch (ReLoginException e) {
            LogUtils.e(mContext, e.getMessage(), e);
            String strMsg = null;
            // Type 1 and type 2 select their own login message. Any other type leaves strMsg null.
            // Message 1000 sends the user to EntryActivity.
            if (e.getType() == 1) {
                strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
            } else if (e.getType() == 2) {
                strMsg = mResources.getString(R.string.recover_token_password_error);
            }
            mHandler.obtainMessage(1000, strMsg).sendToTarget();
        }
    }

    /**
     * Binds all views, builds the delete dialog and the action-bar custom view, and wires the
     * click listeners. It then decides which buttons show from the relation, from whether the page
     * is the user's own, and from mIsFriend. These blocks run in order, so a later block overrides
     * what an earlier one set on the same view.
     */
    private void initView() {
        mActionBar = this.getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);//off 程序左上角的应用程序Icon不显示
        mActionBar.setDisplayShowCustomEnabled(true);//on  自定义标题显示
        mActionBar.setTitle("详细资料");
        mDealDialog = new ProgressDialog(mContext);
        mDealDialog.setTitle(mResources.getString(R.string.please_wait));
        mDealDialog.setMessage(mResources.getString(R.string.get_share_info_now));
        // Inflated here, but onCreateOptionsMenu puts it into the action bar only when UNAME is
        // present.
        advice_send_layout = mLayoutInflater.inflate(R.layout.add_request_personinfo_, null);
        set_about_advice_send = (ImageView) advice_send_layout
                .findViewById(R.id.set_about_advice_send_btn);
        notice_isfriend = (TextView) advice_send_layout.findViewById(R.id.notice_isfriend);
        delete_person = (ImageView) advice_send_layout.findViewById(R.id.delete_person);
        mPerson_friend_count = (TextView) findViewById(R.id.mPerson_friend_count);
        mPerson_ido_icon = (ImageView) findViewById(R.id.mPerson_ido_icon);

        // An existing friend gets the delete image in place of the accept button and its notice
        // text.
        if (mIsFriend) {
            set_about_advice_send.setVisibility(View.GONE);
            notice_isfriend.setVisibility(View.GONE);
            delete_person.setVisibility(View.VISIBLE);
        }

        // Accepts the shown user's friend request on a worker thread. On success it plays a
        // two-stage animation that swaps the accept button for the delete image.
        set_about_advice_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap while an accept or delete is already pending; the finally block
                // below clears the flag.
                if (!mIsFriendBizAnimation) {
                    mIsFriendBizAnimation = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int iBizCode;
                                // agreeDS is called again for as long as it returns 717. Codes 0
                                // and 1702 count as accepted. Code 1701, which the log describes
                                // as a request that no longer exists, sends the user to
                                // NewFriendsActivity. Other codes change nothing on screen.
                                do {
                                    iBizCode = mFriendBiz.agreeDS(mFriendId);
                                } while (iBizCode == 717);
                                if (iBizCode == 0
                                        || iBizCode == 1702) {
                                    // Sets the firend_ranking_force_sync preference, the same flag
                                    // that a successful delete or upload sets.
                                    AppPreferencesUtils.putBoolean(mContext,
                                            "firend_ranking_force_sync", true);
                                    // The animations touch views, so they are built and started on
                                    // the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // First stage: the accept button slides out while the
                                            // notice text slides in. fillAfter keeps both views at
                                            // their end positions once the animation stops.
                                            Animation anim_out = AnimationUtils.loadAnimation(mContext, R.anim.slide_down_out_agree);
                                            Animation anim_in = AnimationUtils.loadAnimation(mContext, R.anim.slide_up_in_agree);

                                            anim_out.setStartOffset(0);
                                            anim_in.setStartOffset(0);
                                            anim_in.setFillAfter(true);
                                            anim_out.setFillAfter(true);

                                            anim_out.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {
                                                    notice_isfriend.setVisibility(View.VISIBLE);
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    set_about_advice_send.setVisibility(View.GONE);
                                                    set_about_advice_send.clearAnimation();
                                                    notice_isfriend.clearAnimation();
                                                    Animation anim_iin = AnimationUtils.loadAnimation(mContext, R.anim.slide_up_in_agree);

                                                    Animation anim_oout = AnimationUtils.loadAnimation(mContext, R.anim.slide_down_out_agree);
                                                    anim_oout.setStartOffset(500);
                                                    anim_oout.setFillAfter(true);

                                                    anim_iin.setStartOffset(500);
                                                    anim_iin.setFillAfter(true);

                                                    anim_iin.setAnimationListener(new Animation.AnimationListener() {
                                                        @Override
                                                        public void onAnimationStart(Animation animation) {
                                                            delete_person.setVisibility(View.VISIBLE);
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation) {

                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {
                                                            notice_isfriend.setVisibility(View.GONE);
                                                        }
                                                    });
                                                    notice_isfriend.startAnimation(anim_oout);
                                                    delete_person.startAnimation(anim_iin);
                                                }
                                            });
                                            set_about_advice_send.startAnimation(anim_out);
                                            notice_isfriend.startAnimation(anim_in);
                                        }
                                    });
                                } else if (iBizCode == 1701) {
                                    LogUtils.e(mContext, "同意添加用户\"" + mFriendId + "\"为好友，申请不存在", null);
                                    Intent intent = new Intent(mContext, NewFriendsActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
                                }
                            } catch (NetworkException e) {
                                LogUtils.e(mContext, e.getMessage(), e);
                                mHandler.obtainMessage(1001).sendToTarget();
                            } catch (NetworkTimeoutException e) {
                                LogUtils.e(mContext, e.getMessage(), e);
                                mHandler.obtainMessage(1002).sendToTarget();
                            } catch (ServerNotResponseException e) {
                                LogUtils.e(mContext, e.getMessage(), e);
                                mHandler.obtainMessage(1003).sendToTarget();
                            } catch (BusinessException e) {
                                LogUtils.e(mContext, e.getMessage(), e);
                                mHandler.obtainMessage(1004).sendToTarget();
                            } catch (ReLoginException e) {
                                LogUtils.e(mContext, e.getMessage(), e);
                                String strMsg = null;
                                if (e.getType() == 1) {
                                    strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
                                } else if (e.getType() == 2) {
                                    strMsg = mResources.getString(R.string.recover_token_password_error);
                                }
                                mHandler.obtainMessage(1000, strMsg)
                                        .sendToTarget();
                            } finally {
                                mIsFriendBizAnimation = false;
                            }
                        }
                    }).start();
                }
            }
        });
        // Opens the delete confirmation from the action-bar image. It sets backSource 1 so a
        // successful delete returns to NewFriendsActivity. The guard set here stays on until the
        // dialog's cancel button or the delete thread clears it.
        delete_person.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsFriendBizAnimation) {
                    mIsFriendBizAnimation = true;
                    backSource = 1;
                    tv_dialog_two_choices_content_1.setText(mResources.getString(R.string.confirm_delete_friend));
                    deleteDialog.show();
                }
            }
        });
        mPerson_MaxDay_Steps_Layout = (RelativeLayout) findViewById(R.id.mPerson_MaxDay_Steps_Layout);
        mPerson_MaxDay_Steps_Date_layout = (RelativeLayout) findViewById(R.id.mPerson_MaxDay_Steps_Date_layout);
        mPerson_MaxDay_Floor_Layout = (RelativeLayout) findViewById(R.id.mPerson_MaxDay_Floor_Layout);
        mPerson_MaxDay_Floor_Date_layout = (RelativeLayout) findViewById(R.id.mPerson_MaxDay_Floor_Date_layout);
        mPerson_MaxWeek_Steps_Layout = (RelativeLayout) findViewById(R.id.mPerson_MaxWeek_Steps_Layout);
        mPerson_MaxWeek_Steps_Date_layout = (RelativeLayout) findViewById(R.id.mPerson_MaxWeek_Steps_Date_layout);
        mPerson_MaxWeek_Floor_Layout = (RelativeLayout) findViewById(R.id.mPerson_MaxWeek_Floor_Layout);
        mPerson_MaxWeek_Floor_Date_layout = (RelativeLayout) findViewById(R.id.mPerson_MaxWeek_Floor_Date_layout);

        personal_main_layout = (RelativeLayout) findViewById(R.id.personal_main_layout);
        personal_loadind_layout = (RelativeLayout) findViewById(R.id.personal_loadind_layout);
        person_showHead_layout = (RelativeLayout) findViewById(R.id.person_showHead_layout);
        Hlist_layout = (RelativeLayout) findViewById(R.id.Hlist_layout);
        person_head = (ImageView) findViewById(R.id.person_head);
        mPerson_Head_Icon = (ImageView) findViewById(R.id.mPerson_Head_Icon);
        mPerson_IDO_Color = (ImageView) findViewById(R.id.mPerson_IDO_Color);

        mPerson_Name = (TextView) findViewById(R.id.mPerson_Name);
        mPerson_AvgSteps = (TextView) findViewById(R.id.mPerson_AvgSteps);
        mPerson_Used_Days = (TextView) findViewById(R.id.mPerson_Used_Days);

        mPerson_MaxDay_Steps = (TextView) findViewById(R.id.mPerson_MaxDay_Steps);
        mPerson_MaxWeek_Steps = (TextView) findViewById(R.id.mPerson_MaxWeek_Steps);
        mPerson_MaxDay_Floor = (TextView) findViewById(R.id.mPerson_MaxDay_Floor);
        mPerson_MaxWeek_Floor = (TextView) findViewById(R.id.mPerson_MaxWeek_Floor);

        mPerson_MaxDay_Steps_Date = (TextView) findViewById(R.id.mPerson_MaxDay_Steps_Date);
        mPerson_MaxWeek_Steps_Date_begin = (TextView) findViewById(R.id.mPerson_MaxWeek_Steps_Date_begin);
        mPerson_MaxWeek_Steps_Date_end = (TextView) findViewById(R.id.mPerson_MaxWeek_Steps_Date_end);
        mPerson_MaxDay_Floor_Date = (TextView) findViewById(R.id.mPerson_MaxDay_Floor_Date);
        mPerson_MaxWeek_Floor_Date_end = (TextView) findViewById(R.id.mPerson_MaxWeek_Floor_Date_end);
        mPerson_MaxWeek_Floor_Date_begin = (TextView) findViewById(R.id.mPerson_MaxWeek_Floor_Date_begin);
        mPerson_MaxWeek_Steps_Date_m = (TextView) findViewById(R.id.mPerson_MaxWeek_Steps_Date_m);
        mPerson_MaxWeek_Floor_Date_m = (TextView) findViewById(R.id.mPerson_MaxWeek_Floor_Date_m);

        mPerson_IDO_Pet = (ImageView) findViewById(R.id.mPerson_IDO_Pet);
        mPerson_Same_Friends = (HorizontialListView) findViewById(R.id.mPerson_Same_Friend);
        mPerson_PK_Friend = (Button) findViewById(R.id.mPerson_PK_Friend);
        mPerson_Day_Data = (Button) findViewById(R.id.mPerson_Day_Data);
        mPerson_His_Data = (Button) findViewById(R.id.mPerson_His_Data);
        change_ido_btn = (Button) findViewById(R.id.change_ido_btn);
        help_friend_upload_btn = (Button) findViewById(R.id.help_friend_upload_btn);
        person_scroll = (CustomScrollView) findViewById(R.id.person_scroll);

        mPerson_Same_Friends.parentScrollView = person_scroll;

        // The dialog cannot be cancelled, so only its two buttons close it. Both buttons are
        // handled in this activity's onClick.
        deleteDialog = new AlertDialog.Builder(this).create();
        delete_notice_ = View.inflate(this, R.layout.dialog_two_choices, null);
        btn_dialog_two_choices_cancel = (Button) delete_notice_.findViewById(R.id.btn_dialog_two_choices_left);
        btn_dialog_two_choices_confirm = (Button) delete_notice_.findViewById(R.id.btn_dialog_two_choices_right);
        tv_dialog_two_choices_content_1 = (TextView) delete_notice_.findViewById(R.id.tv_dialog_two_choices_first_line);
        tv_dialog_two_choices_content_2 = (TextView) delete_notice_.findViewById(R.id.tv_dialog_two_choices_second_line);

        tv_dialog_two_choices_content_1.setGravity(Gravity.CENTER);
        tv_dialog_two_choices_content_1.setTextSize(18f);
        tv_dialog_two_choices_content_2.setVisibility(View.GONE);
        deleteDialog.setCancelable(false);
        deleteDialog.setView(delete_notice_);
        btn_dialog_two_choices_cancel.setOnClickListener(this);
        btn_dialog_two_choices_confirm.setOnClickListener(this);
        mPerson_MaxDay_Steps_Layout.setOnClickListener(this);
        mPerson_MaxDay_Floor_Layout.setOnClickListener(this);
        mPerson_MaxWeek_Steps_Layout.setOnClickListener(this);
        mPerson_MaxWeek_Floor_Layout.setOnClickListener(this);
        mPerson_Head_Icon.setOnClickListener(this);
        person_showHead_layout.setOnClickListener(this);
        mPerson_PK_Friend.setOnClickListener(this);
        mPerson_Day_Data.setOnClickListener(this);
        mPerson_His_Data.setOnClickListener(this);
        change_ido_btn.setOnClickListener(this);
        help_friend_upload_btn.setOnClickListener(this);
        mPerson_Name.setTypeface(mTypeface);
        mPerson_AvgSteps.setTypeface(mTypeface);
        mPerson_Used_Days.setTypeface(mTypeface);
        mPerson_MaxDay_Steps.setTypeface(mTypeface);
        mPerson_MaxWeek_Steps.setTypeface(mTypeface);
        mPerson_MaxDay_Floor.setTypeface(mTypeface);
        mPerson_MaxWeek_Floor.setTypeface(mTypeface);
        mPerson_MaxDay_Steps_Date.setTypeface(mTypeface);
        mPerson_MaxWeek_Steps_Date_begin.setTypeface(mTypeface);
        mPerson_MaxWeek_Steps_Date_end.setTypeface(mTypeface);
        mPerson_MaxDay_Floor_Date.setTypeface(mTypeface);
        mPerson_MaxWeek_Floor_Date_end.setTypeface(mTypeface);
        mPerson_MaxWeek_Floor_Date_begin.setTypeface(mTypeface);
        mPerson_friend_count.setTypeface(mTypeface);
        try {
            // The constructor declares ReLoginException; here that exception is only printed.
            sameFriendsAdapter = new SameFriendsAdapter(mContext, mPerson_Same_Friends);
        } catch (ReLoginException re) {
            re.printStackTrace();
        }

        // 是自己就不能PK ，也不能显示共同好友
        if (!mUserId.equals(mFriendId)) {
            mPerson_PK_Friend.setVisibility(View.VISIBLE);
            Hlist_layout.setVisibility(View.VISIBLE);
        }
        // Position 0 is the title cell, so a tap there does nothing. A tap at position p opens
        // list element p minus one as a new profile page, keeping FIRSTID, MYSTEPS and UNAME and
        // marking the new page as a friend's.
        mPerson_Same_Friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (arg2 != 0) {
                    Intent intent = new Intent(PersonInfoTempActivity.this, PersonInfoActivity.class);
                    intent.putExtra("UID", listUserBaseInfoModels.get(arg2 - 1).getUserId());
                    intent.putExtra("MYSTEPS", mySteps);
                    intent.putExtra("FIRSTID", firstID);
                    intent.putExtra("ISFRIEND", true);
                    if (!StringUtils.isNull(mUserName)) {
                        intent.putExtra("UNAME", mUserName);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
                }
            }
        });

        // relation is taken from the first ranking row whose user id equals mFriendId, and stays
        // -1 when no row matches.
        int relation = -1;
        for (int i = 0; i < mListFriendRankingModels.size(); i++) {
            if (mListFriendRankingModels.get(i).getUserId().equals(mFriendId)) {
                relation = mListFriendRankingModels.get(i).getRelation();
                break;
            }
        }


        // Relation 1 shows the bind button, aimed at SetFriendIDOActivity for this friend.
        // Relation 0 hides it. A user not found in the ranking gets the own-profile layout only
        // when the id is the logged-in user's.
        if (1 == relation) {
            change_ido_btn.setVisibility(View.VISIBLE);
            bandIDO_intent = new Intent(this, SetFriendIDOActivity.class);
            bandIDO_intent.putExtra("UID", mFriendId);
        } else if (relation == 0) {
            change_ido_btn.setVisibility(View.GONE);
        } else {
            // The user's own profile binds through SetIDOActivity and hides the help, PK, day and
            // history buttons.
            if (AppPreferencesUtils.getLastLoginUserId(this).equals(mFriendId)) {
                bandIDO_intent = new Intent(this, SetIDOActivity.class);
                change_ido_btn.setVisibility(View.VISIBLE);
                help_friend_upload_btn.setVisibility(View.GONE);
                mPerson_PK_Friend.setVisibility(View.GONE);
                mPerson_Day_Data.setVisibility(View.GONE);
                mPerson_His_Data.setVisibility(View.GONE);
            }
        }

        // For anyone other than the logged-in user, the bind button is always hidden and the help
        // button shown, whatever relation set above.
        if (!AppPreferencesUtils.getLastLoginUserId(this).equals(mFriendId)) {
            change_ido_btn.setVisibility(View.GONE);
            help_friend_upload_btn.setVisibility(View.VISIBLE);
        }

        // mIsFriend is applied last. A non-friend page shows the mutual-friends strip but hides
        // PK, bind, history and day data. For example, the user's own profile opened without an
        // ISFRIEND extra ends with change_ido_btn hidden, because this block overrides the earlier
        // ones.
        if (mIsFriend) {
            set_about_advice_send.setVisibility(View.GONE);
            notice_isfriend.setVisibility(View.GONE);
            delete_person.setVisibility(View.VISIBLE);
        } else {
            Hlist_layout.setVisibility(View.VISIBLE);
            mPerson_PK_Friend.setVisibility(View.GONE);
            change_ido_btn.setVisibility(View.GONE);
            mPerson_His_Data.setVisibility(View.GONE);
            mPerson_Day_Data.setVisibility(View.GONE);
        }
    }

    /**
     * Only calls super. The new intent is neither stored nor read, so the fields set by
     * initVariable keep the values from the intent that created the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Runs initData on every resume, then attaches the adapter and redraws it. It also asks
     * ExitActivity to drop the entry registered under "PersonInfoActivity".
     */
    @Override
    protected void onResume() {
        super.onResume();
        initData();
        mPerson_Same_Friends.setAdapter(sameFriendsAdapter);
        sameFriendsAdapter.notifyDataSetChanged();
        ExitActivity.getInstance().removeActivity("PersonInfoActivity");
    }

    /**
     * Handles the delete dialog's two buttons, the avatar, the navigation buttons, the four record
     * rows, device binding and the avatar overlay.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel only closes the dialog and clears the guard that the delete image set.
            case R.id.btn_dialog_two_choices_left:
                deleteDialog.dismiss();
                mIsFriendBizAnimation = false;
                break;
            // Confirm calls deleteDS once on a worker thread; unlike the accept path, it does not
            // retry on 717. Codes 0 and 1703 count as deleted: the sync flag is set, and on the UI
            // thread the dialog closes and backSource picks the next screen. Other codes and
            // failures leave the dialog open, and failures post a handler toast code.
            case R.id.btn_dialog_two_choices_right:
                setTagEvent("android-Remove friend");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int iBizCode = mFriendBiz.deleteDS(mFriendId);
                            if (iBizCode == 0
                                    || iBizCode == 1703) {
                                AppPreferencesUtils.putBoolean(mContext, "firend_ranking_force_sync", true);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deleteDialog.dismiss();
                                        if (backSource == 1) {
                                            Intent intent = new Intent(mContext, NewFriendsActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
                                        } else if (backSource == 2) {
                                            Intent intent = new Intent(mContext, MainActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
                                        }
                                    }
                                });
                            }
                        } catch (NetworkException e) {
                            LogUtils.e(mContext, e.getMessage(), e);
                            mHandler.obtainMessage(1001).sendToTarget();
                        } catch (NetworkTimeoutException e) {
                            LogUtils.e(mContext, e.getMessage(), e);
                            mHandler.obtainMessage(1002).sendToTarget();
                        } catch (ServerNotResponseException e) {
                            LogUtils.e(mContext, e.getMessage(), e);
                            mHandler.obtainMessage(1003).sendToTarget();
                        } catch (BusinessException e) {
                            LogUtils.e(mContext, e.getMessage(), e);
                            mHandler.obtainMessage(1004).sendToTarget();
                        } catch (ReLoginException e) {
                            LogUtils.e(mContext, e.getMessage(), e);
                            String strMsg = null;
                            if (e.getType() == 1) {
                                strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
                            } else if (e.getType() == 2) {
                                strMsg = mResources.getString(R.string.recover_token_password_error);
                            }
                            mHandler.obtainMessage(1000, strMsg).sendToTarget();
                        } finally {
                            mIsFriendBizAnimation = false;
                        }
                    }
                }).start();
                break;
            // On the user's own profile, the head icon opens SetNameAndAvatarActivity with
            // lastPageId 7. On anyone else's, it shows the cached avatar in the full-size overlay,
            // once until the overlay is tapped.
            case R.id.mPerson_Head_Icon:
                if (mUserId.equals(mFriendId)) {
                    Intent intent = new Intent(mContext, SetNameAndAvatarActivity.class);
                    intent.putExtra("lastPageId", 7);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
                } else {
                    if(!mIsAvatarShow){
                        person_showHead_layout.setVisibility(View.VISIBLE);
                        person_head.setImageBitmap(mImageBiz.getAvatarCache(mAvatar));
                        mIsAvatarShow = true;
                    }
                }
                break;
            // The PK screen receives the friend id, mySteps, and the full name and avatar key
            // loaded by initData.
            case R.id.mPerson_PK_Friend:
                Intent intent = new Intent(mContext, PKfriendsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("UID", mFriendId);
                intent.putExtra("MYSTEPS", mySteps);
                intent.putExtra("FRIENDNAME", friendName);
                intent.putExtra("FRIENDAVATAR", mAvatar);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
                break;
            // 好友日数据
            case R.id.mPerson_Day_Data:
                Intent intent_day_detail = new Intent(mContext, FriendDayDataActivty.class);
                intent_day_detail.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent_day_detail.putExtra("FRIENDID", mFriendId);
                intent_day_detail.putExtra("UName", mPerson_Name.getText().toString());
                startActivityForResult(intent_day_detail, 0);
                overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
                break;
            // 好友历史数据
            case R.id.mPerson_His_Data:
                Intent intent_His_detail = new Intent(mContext, FriendHisActivity.class);
                intent_His_detail.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent_His_detail.putExtra("FRIENDID", mFriendId);
                intent_His_detail.putExtra("UName", mPerson_Name.getText().toString());
                startActivityForResult(intent_His_detail, 0);
                overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
                break;
            // The rows map to showDateOpen indexes: day steps 1, week steps 3, day floors 2, week
            // floors 4. A tap during a running slide is dropped.
            case R.id.mPerson_MaxDay_Steps_Layout:
                if (!mIsAnimationing) {
                    showDateOpen(1);
                }
                break;
            case R.id.mPerson_MaxWeek_Steps_Layout:
                if (!mIsAnimationing) {
                    showDateOpen(3);
                }
                break;
            case R.id.mPerson_MaxDay_Floor_Layout:
                if (!mIsAnimationing) {
                    showDateOpen(2);
                }
                break;
            case R.id.mPerson_MaxWeek_Floor_Layout:
                if (!mIsAnimationing) {
                    showDateOpen(4);
                }
                break;
            // Binding needs Bluetooth support and an available network. If occupying the connector
            // for BLE_V2_BIND_SYNC fails, a toast says data is syncing and to bind later. A phone
            // without Bluetooth support goes to NEWBlueToothAdapterNoticeActivity instead.
            case R.id.change_ido_btn:
                if (BleConnector.isBlePhone(getApplicationContext())) {
                    if(HttpUtils.isNetworkAvailable(this)){
                        BleConnector connector = BleConnector.getInstance(getApplicationContext());
                        boolean isOccupied = connector.occupy(BleConnector.BLE_V2_BIND_SYNC);
                        if (!isOccupied) {
                            showText("正在同步数据...请稍候绑定");
                        } else {
                            bandIDO_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityForResult(bandIDO_intent, 0);
                            overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
                        }
                    }else{
                        showText("请确认您的网络是否打开。");
                    }
                }else{
                    Intent ido_Intent = new Intent(this, NEWBlueToothAdapterNoticeActivity.class);
                    ido_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(ido_Intent, 0);
                    overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
                }
                break;
            case R.id.help_friend_upload_btn:
                Toast.makeText(mContext,"帮好友上传",Toast.LENGTH_LONG).show();
                break;
            // Tapping the enlarged avatar hides it again and allows the head icon to reopen it.
            case R.id.person_showHead_layout:
                if(mIsAvatarShow){
                    person_showHead_layout.setVisibility(View.INVISIBLE);
                    mIsAvatarShow = false;
                }
                break;

        }

    }

    /**
     * Slides a record row left to uncover its date panel, or back to cover it. The shift is the
     * date panel's width minus 10 dp: for a 300 px panel where dip2px turns 10 dp into 20 px, the
     * shift is 280 px. mShowIndex selects the case. 0 means nothing is open, so indexItem opens. A
     * match closes indexItem and resets mShowIndex to 0. Any other value opens indexItem and
     * closes the previously open row at the same time.
     */
    private void showDateOpen(int indexItem) {
        RelativeLayout sportData, date;
        sportData = getRelativeLayout_Data(indexItem);
        date = getRelativeLayout_Date(indexItem);
        int width = Math.abs(date.getWidth()) - ImageUtils.dip2px(mContext, 10);

        if (mShowIndex == 0) {
            // Opening: the date panel moves from width px to the right into place while the row
            // moves from 0 to minus width, both over 150 ms. fillAfter holds the shifted
            // positions, and the panel is made visible when its slide ends.
            TranslateAnimation date_open = new TranslateAnimation(width, 0, 0, 0);
            date_open.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mIsAnimationing = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    date.setVisibility(View.VISIBLE);
                    mIsAnimationing = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            TranslateAnimation data_open = new TranslateAnimation(0, -width, 0, 0);

            date_open.setDuration(150);
            date_open.setRepeatCount(0);
            date_open.setFillAfter(true);

            data_open.setDuration(150);
            data_open.setRepeatCount(0);
            data_open.setFillAfter(true);
            date.startAnimation(date_open);
            sportData.startAnimation(data_open);
            mShowIndex = indexItem;
        } else if (mShowIndex == indexItem) {//选中关闭
            // Closing: the date panel is hidden at once while the row slides back from minus width
            // to 0. With fillAfter off, both views return to their layout positions afterwards.
            date.setVisibility(View.INVISIBLE);
            TranslateAnimation data_close = new TranslateAnimation(-width, 0, 0, 0);
            TranslateAnimation date_close = new TranslateAnimation(0, width, 0, 0);
            data_close.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mIsAnimationing = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    date.setVisibility(View.INVISIBLE);
                    mIsAnimationing = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            data_close.setDuration(150);
            data_close.setRepeatCount(0);
            data_close.setFillAfter(false);
            date_close.setDuration(150);
            date_close.setRepeatCount(0);
            date_close.setFillAfter(false);
            date.startAnimation(date_close);
            sportData.startAnimation(data_close);
            // 0 records that no panel is open, so the next tap on any row takes the plain opening
            // path.
            mShowIndex = 0;
        } else {//选中关闭，打开下一个
            // Opens the newly chosen row exactly as in the first case.
            TranslateAnimation date_open = new TranslateAnimation(width, 0, 0, 0);
            TranslateAnimation data_open = new TranslateAnimation(0, -width, 0, 0);
            date_open.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mIsAnimationing = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    date.setVisibility(View.VISIBLE);
                    mIsAnimationing = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            date_open.setDuration(150);
            date_open.setRepeatCount(0);
            date_open.setFillAfter(true);

            data_open.setDuration(150);
            data_open.setRepeatCount(0);
            data_open.setFillAfter(true);

            date.startAnimation(date_open);
            sportData.startAnimation(data_open);


            // Closes the row recorded in mShowIndex in parallel with the opening above. lwidth is
            // measured on date, the panel being opened.
            RelativeLayout sportData_close, date1_close;
            sportData_close = getRelativeLayout_Data(mShowIndex);
            date1_close = getRelativeLayout_Date(mShowIndex);
            int lwidth = Math.abs(date.getWidth()) - ImageUtils.dip2px(mContext, 10);

            date1_close.setVisibility(View.INVISIBLE);
            TranslateAnimation data_close = new TranslateAnimation(-lwidth, 0, 0, 0);
            TranslateAnimation date_close = new TranslateAnimation(0, lwidth, 0, 0);
            data_close.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mIsAnimationing = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    date1_close.setVisibility(View.INVISIBLE);
                    mIsAnimationing = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            data_close.setDuration(150);
            data_close.setRepeatCount(0);
            data_close.setFillAfter(false);
            date_close.setDuration(150);
            date_close.setRepeatCount(0);
            date_close.setFillAfter(false);
            date1_close.startAnimation(date_close);
            sportData_close.startAnimation(data_close);
            // From now on the new row counts as the open one.
            mShowIndex = indexItem;
        }
    }

    /**
     * Returns the record row for index 1 to 4 and null for any other index.
     */
    private RelativeLayout getRelativeLayout_Data(int index) {
        RelativeLayout sportData = null;
        switch (index) {
            case 1:
                sportData = mPerson_MaxDay_Steps_Layout;
                break;
            case 2:
                sportData = mPerson_MaxDay_Floor_Layout;
                break;
            case 3:
                sportData = mPerson_MaxWeek_Steps_Layout;
                break;
            case 4:
                sportData = mPerson_MaxWeek_Floor_Layout;
                break;
        }
        return sportData;
    }

    /**
     * Returns the date panel for index 1 to 4, in the same order as getRelativeLayout_Data, and
     * null for any other index.
     */
    private RelativeLayout getRelativeLayout_Date(int index) {
        RelativeLayout date = null;
        switch (index) {
            case 1:
                date = mPerson_MaxDay_Steps_Date_layout;
                break;
            case 2:
                date = mPerson_MaxDay_Floor_Date_layout;
                break;
            case 3:
                date = mPerson_MaxWeek_Steps_Date_layout;
                break;
            case 4:
                date = mPerson_MaxWeek_Floor_Date_layout;
                break;
        }
        return date;
    }

    /**
     * Fills the screen from the local database. It starts a server refresh when the stored
     * statistics are missing or at least a minute old. It opens the best-day steps panel once,
     * after the loading view has been replaced.
     */
    private void initData() {
        // 获取用户昵称 头像
        UserBaseInfoModel userBaseInfoModel = mUserBaseInfoBiz.queryDB(mFriendId);
        // The name shown is cut by subWithDots with limit 16. friendName keeps the full name for
        // the PK screen.
        mPerson_Name.setText(StringUtils.subWithDots(userBaseInfoModel.getUserName(), 16));
        friendName = userBaseInfoModel.getUserName();
        mAvatar = userBaseInfoModel.getAvatar();
        // A cached avatar is drawn right away with round corners. Otherwise getAvatarDS runs on a
        // worker thread and the result is drawn on the UI thread.
        if (mImageBiz.isAvatarCached(mAvatar)) {
            Bitmap bmpAvatar = mImageBiz.getAvatarCache(mAvatar);
            mPerson_Head_Icon.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(mContext,
                    bmpAvatar));
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bmpAvatar = mImageBiz.getAvatarDS(mAvatar);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPerson_Head_Icon.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(mContext,
                                    bmpAvatar));
                        }
                    });
                }
            }).start();
        }

        // 获取先在的运动数据
        UserSportDataStatisticsModel userDataStatisticsModel = mUserSportDataStatisticsBiz
                .queryDB(mFriendId);
        // The last update time is parsed with pattern "yyyy-MM-dd HH:mm:ss". A missing or
        // unparsable value leaves lLastUpdateTime at 0, and that 0 is what the age check below
        // receives.
        String strLastUpdateTime = null;
        if (userDataStatisticsModel != null) {
            strLastUpdateTime = userDataStatisticsModel.getUpdateTime();
        }
        long lLastUpdateTime = 0;
        if (!StringUtils.isNull(strLastUpdateTime)) {
            try {
                lLastUpdateTime = TimeUtils.parseMillis(strLastUpdateTime, "yyyy-MM-dd HH:mm:ss");
            } catch (ParseException e) {
                LogUtils.e(mContext, "时间转换异常", e);
            }
        }
        // This second read fills the field that setDataToView draws from.
        mUserSportStatisticsDataModel = mUserSportDataStatisticsBiz.queryDB(mFriendId);
        // 显示运动数据
        setDataToView();
        sameFriendsAdapter.notifyDataSetChanged();
        //默认打开最大日数据
        if (mShowIndex == -1) {
            mShowIndex = 0;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDateOpen(1);
                }
            }, 1050);
        }

        // Refreshes when no update time is stored, or when TimeUtils.calMinutes gives at least 1
        // between the stored time and now.
        if (StringUtils.isNull(strLastUpdateTime)
                || TimeUtils.calMinutes(lLastUpdateTime, TimeUtils.getCurUtcMillis()) >= 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int iBizCode;
                        // queryDS is repeated for as long as it returns 717.
                        do {
                            iBizCode = mUserSportDataStatisticsBiz.queryDS(mFriendId);
                        } while (iBizCode == 717);
                    } catch (NetworkException e) {
                        LogUtils.e(mContext, e.getMessage(), e);
                        mHandler.obtainMessage(1001)
                                .sendToTarget();
                    } catch (NetworkTimeoutException e) {
                        LogUtils.e(mContext, e.getMessage(), e);
                        mHandler.obtainMessage(1002)
                                .sendToTarget();
                    } catch (ServerNotResponseException e) {
                        LogUtils.e(mContext, e.getMessage(), e);
                        mHandler.obtainMessage(1003)
                                .sendToTarget();
                    } catch (BusinessException e) {
                        LogUtils.e(mContext, e.getMessage(), e);
                        mHandler.obtainMessage(1004)
                                .sendToTarget();
                    } catch (ReLoginException e) {
                        LogUtils.e(mContext, e.getMessage(), e);
                        String strMsg = null;
                        if (e.getType() == 1) {
                            strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
                        } else if (e.getType() == 2) {
                            strMsg = mResources.getString(R.string.recover_token_password_error);
                        }
                        mHandler.obtainMessage(1000, strMsg)
                                .sendToTarget();
                    } finally {
                        // Runs whether or not the request succeeded: it rereads the database and
                        // redraws on the UI thread, so the screen shows whatever is stored even
                        // after a failure.
                        mUserSportStatisticsDataModel = mUserSportDataStatisticsBiz
                                .queryDB(mFriendId);
                        // 更新界面
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setDataToView();
                                sameFriendsAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }).start();
        }
        // The loading view gives way to the main layout after 1000 ms, whether or not the server
        // refresh has finished.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                personal_main_layout.setVisibility(View.VISIBLE);
                personal_loadind_layout.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Does nothing when no statistics row exists. Otherwise it looks up the shown user's device
     * relation and keeps it, along with friendPedometerId, for the upload path. It then fills the
     * device icon, days used, mutual friends, averages and the four records.
     */
    private void setDataToView() {
        if (mUserSportStatisticsDataModel != null) {
            mUserDeviceRelationModel = mUserDeviceRelationBiz.queryUserPedometerRelationDB(mFriendId);
            // Color 5 and type 2 are used when no device relation exists. Color 5 also hides the
            // pet image and dims the device icon to 20 percent opacity.
            int iPedometerColor = 5;
            int iPedometerType = 2;
            if (mUserDeviceRelationModel != null) {
                friendPedometerId = mUserDeviceRelationModel.getDeviceId();
                iPedometerColor = PedometerInfoBiz.getColor(friendPedometerId);
                iPedometerType = PedometerInfoBiz.getType(friendPedometerId);
            }
            if (iPedometerColor == 5) {
                mPerson_IDO_Pet.setVisibility(View.GONE);
                mPerson_ido_icon.setAlpha(0.2f);
            }else{
                mPerson_ido_icon.setAlpha(1f);
            }
            ImageUtils.setIDOIcon(mPerson_ido_icon, iPedometerType, iPedometerColor, this, false);
            // The text gets a leading space when the statistics carry a non-empty area.
            if (!StringUtils.isNull(mUserSportStatisticsDataModel.getArea()))
                mPerson_Used_Days.setText(" 已麦步" + mUserSportStatisticsDataModel.getLastDays() + "天");
            else
                mPerson_Used_Days.setText("已麦步" + mUserSportStatisticsDataModel.getLastDays() + "天");
            // Mutual friend ids arrive as one comma-separated string. When it is empty,
            // listUserBaseInfoModels keeps whatever it held before.
            String strFirendsIds = mUserSportStatisticsDataModel.getMutualFriendsIds();
            if (!StringUtils.isNull(strFirendsIds)) {
                String[] strArrFriendsIds = strFirendsIds.split(",");
                listUserBaseInfoModels = mUserBaseInfoBiz.queryDB(strArrFriendsIds);
            }
            if (listUserBaseInfoModels != null) {
                if (listUserBaseInfoModels.size() != 0) {
                    // Width is (count times 58 plus 100) dp, capped at the screen width. Example:
                    // 3 friends give 274 dp, which is 548 px at 2 px per dp and stays under a 720
                    // px screen. 12 friends give 796 dp, or 1592 px, which is cut to 720.
                    int sameWidth = ImageUtils.dip2px(mContext, listUserBaseInfoModels.size()*58+100);
                    if (mWidth < sameWidth) {
                        sameWidth = mWidth;
                    }
                    mPerson_Same_Friends.getLayoutParams().width = sameWidth;
                } else {
                    Hlist_layout.setVisibility(View.GONE);
                }
            } else {
                Hlist_layout.setVisibility(View.GONE);
            }

            mPerson_AvgSteps.setText("日均" + mUserSportStatisticsDataModel.getAvgDaySteps() + "步  ");
            mPerson_friend_count.setText(mUserSportStatisticsDataModel.getFriendsNum() + "好友");
            // A record is drawn only when its date is non-empty. The date is rewritten from
            // yyyy-MM-dd to the yyyy年M月d日 pattern, which has no leading zeros on month and day. A
            // parse error also skips the value, because the value is set after the date in the
            // same try.
            String strMaxDayStepsDate = mUserSportStatisticsDataModel.getMaxDayStepsDate();
            if (!StringUtils.isNull(strMaxDayStepsDate)) {
                try {
                    mPerson_MaxDay_Steps_Date.setText(TimeUtils.format(strMaxDayStepsDate,
                            "yyyy-MM-dd", "yyyy年M月d日"));
                    mPerson_MaxDay_Steps.setText(NumUtils.formatThousand(mUserSportStatisticsDataModel.getMaxDayStepsValues()));
                } catch (ParseException e) {
                    LogUtils.e(mContext, "时间转换异常", e);
                }
            }
            String strMaxDayFloorDate = mUserSportStatisticsDataModel.getMaxDayFloorDate();
            if (!StringUtils.isNull(strMaxDayFloorDate)) {
                try {
                    mPerson_MaxDay_Floor_Date.setText(TimeUtils.format(strMaxDayFloorDate,
                            "yyyy-MM-dd", "yyyy年M月d日"));
                    mPerson_MaxDay_Floor.setText(NumUtils.formatThousand(mUserSportStatisticsDataModel.getMaxDayFloorValues()));
                } catch (ParseException e) {
                    LogUtils.e(mContext, "时间转换异常", e);
                }
            }
            String strMaxWeekStepsStart = mUserSportStatisticsDataModel.getMaxWeekStepsStart();
            String strMaxWeekStepsOver = mUserSportStatisticsDataModel.getMaxWeekStepsOver();
            // A best week needs both its start and end date. Otherwise both date views become
            // INVISIBLE, which keeps their space in the layout, and the value is left unchanged.
            if (!StringUtils.isNull(strMaxWeekStepsStart)
                    && !StringUtils.isNull(strMaxWeekStepsOver)) {
                try {
                    mPerson_MaxWeek_Steps_Date_begin.setVisibility(View.VISIBLE);
                    mPerson_MaxWeek_Steps_Date_end.setVisibility(View.VISIBLE);
                    mPerson_MaxWeek_Steps_Date_begin.setText(TimeUtils.format(strMaxWeekStepsStart,
                            "yyyy-MM-dd", "yyyy年M月d日"));
                    mPerson_MaxWeek_Steps_Date_end.setText(TimeUtils.format(strMaxWeekStepsOver,
                            "yyyy-MM-dd", "yyyy年M月d日"));
                    mPerson_MaxWeek_Steps.setText(NumUtils.formatThousand(mUserSportStatisticsDataModel.getMaxWeekStepsValues()));
                    mPerson_MaxWeek_Steps_Date_m.setText("至");
                } catch (ParseException e) {
                    LogUtils.e(mContext, "时间转换异常", e);
                }
            } else {
                mPerson_MaxWeek_Steps_Date_begin.setVisibility(View.INVISIBLE);
                mPerson_MaxWeek_Steps_Date_end.setVisibility(View.INVISIBLE);
            }
            String strMaxWeekFloorStart = mUserSportStatisticsDataModel.getMaxWeekFloorStart();
            String strMaxWeekFloorOver = mUserSportStatisticsDataModel.getMaxWeekFloorOver();
            if (!StringUtils.isNull(strMaxWeekFloorStart)
                    && !StringUtils.isNull(strMaxWeekFloorOver)) {
                try {
                    mPerson_MaxWeek_Floor_Date_begin.setVisibility(View.VISIBLE);
                    mPerson_MaxWeek_Floor_Date_end.setVisibility(View.VISIBLE);
                    mPerson_MaxWeek_Floor_Date_begin.setText(TimeUtils.format(strMaxWeekFloorStart,
                            "yyyy-MM-dd", "yyyy年M月d日"));
                    mPerson_MaxWeek_Floor_Date_end.setText(TimeUtils.format(strMaxWeekFloorOver,
                            "yyyy-MM-dd", "yyyy年M月d日"));
                    mPerson_MaxWeek_Floor.setText(NumUtils.formatThousand(mUserSportStatisticsDataModel.getMaxWeekFloorValues()));
                    mPerson_MaxWeek_Floor_Date_m.setText("至");
                } catch (ParseException e) {
                    LogUtils.e(mContext, "时间转换异常", e);
                }
            } else {
                mPerson_MaxWeek_Floor_Date_begin.setVisibility(View.INVISIBLE);
                mPerson_MaxWeek_Floor_Date_end.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Backs the horizontal mutual-friends strip from the activity's listUserBaseInfoModels, with
     * position 0 reserved for the title cell. Avatars load through AsynImageLoader. Each cell
     * shows a rounded default picture until its load callback replaces it.
     */
    class SameFriendsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private AsynImageLoader mImageLoader;
        private HorizontialListView Same_Friends;
        private Bitmap bit;

        public SameFriendsAdapter(Context context, HorizontialListView hList) throws ReLoginException {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mImageLoader = new AsynImageLoader(mContext);
            Same_Friends = hList;
            // The default avatar is decoded and rounded once per adapter and shared by every cell.
            bit = ImageUtils.getRoundCornerHeadDamaiImage(mContext, BitmapFactory.decodeResource(getResources(), R.drawable.avatar_default));
        }

        @Override
        public int getCount() {
            // The count is one more than the friend count so the title cell always exists. For
            // example, 3 friends give 4, and a null list gives 1.
            return listUserBaseInfoModels != null ? listUserBaseInfoModels.size() + 1 : 1;
        }

        @Override
        public Object getItem(int arg0) {
            // Returns null for every position. The strip's click handler reads
            // listUserBaseInfoModels directly.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh cell is inflated on every call, and it starts with the shared default
            // avatar.
            View view = mInflater.inflate(R.layout.same_friend_item_, null);
            ImageView iview = (ImageView) view.findViewById(R.id.same_friend_head_icon);
            TextView tview = (TextView) view.findViewById(R.id.same_friend_title);
            iview.setImageBitmap(bit);
            // Position 0 shows only the title text. Every other position shows the avatar of list
            // element position minus one.
            if (position == 0) {
                tview.setVisibility(View.VISIBLE);
                iview.setVisibility(View.GONE);
            } else {
                tview.setVisibility(View.GONE);
                iview.setVisibility(View.VISIBLE);
                if (listUserBaseInfoModels != null) {
                    UserBaseInfoModel uBaseInfoModel = listUserBaseInfoModels.get(position - 1);
                    // Calls to loadDrawable are serialized on the loader. The ImageView and
                    // position go along, so the callback knows which cell to update.
                    synchronized (mImageLoader) {
                        mImageLoader.loadDrawable(iview, position,
                                uBaseInfoModel.getAvatar(), mLoaderImage);
                    }
                }
            }
            return view;
        }

        /**
         * Draws the loaded bitmap with round corners. A null view or bitmap leaves the default
         * avatar in place.
         */
        AsynImageLoader.LoadCallBack mLoaderImage = new AsynImageLoader.LoadCallBack() {

            @Override
            public void load(Object imageView, int pos, Bitmap bit) {

                if (imageView != null && bit != null) {
                    ((ImageView) imageView).setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(mContext, bit));
                }
            }
        };

        /**
         * Stops loading while the user touches or flings the list, and reloads the visible range
         * when scrolling stops.
         */
        AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        loadImage();
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        mImageLoader.lock();
                        break;
                    case SCROLL_STATE_FLING:
                        mImageLoader.lock();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        };

        /**
         * Limits loading to the visible positions and resumes it. end is clamped to the last
         * adapter position: with getCount 4 and a last visible position of 5, end becomes 3.
         */
        public void loadImage() {
            int start = Same_Friends.getFirstVisiblePosition();
            int end = Same_Friends.getLastVisiblePosition();
            if (end >= getCount()) {
                end = getCount() - 1;
            }
            mImageLoader.setLoadLimit(start, end);
            mImageLoader.unlock();
        }
    }

    /**
     * Holds the activity only weakly, so pending messages do not keep a finished activity alive.
     * Messages that arrive after the activity has been collected are dropped.
     */
    static class IncomingHandler extends Handler {

        private WeakReference<PersonInfoTempActivity> mActivity;

        public IncomingHandler(PersonInfoTempActivity activity) {
            mActivity = new WeakReference<PersonInfoTempActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PersonInfoTempActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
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
                    // 1000 opens EntryActivity with isClearLoginCache true, then toasts the
                    // message object as text.
                    case 1000:
                        Intent login_intent = new Intent(activity,
                                EntryActivity.class);
                        login_intent.putExtra("isClearLoginCache", true);
                        activity.startActivity(login_intent);
                        ToastUtils.showShort(activity, msg.obj.toString());
                        break;
                    // UPLOAD_FAIL only closes the upload progress dialog.
                    case UPLOAD_FAIL:
                        activity.mUploadDialog.dismiss();
                        break;
                }
            }
        }
    }

    /**
     * Builds the Bluetooth name to scan for: "DAMAI", then the first two decimal digits of
     * friendPedometerId, then the remaining digits read as a decimal number and written as six
     * uppercase hex digits. Example: 12345678 gives "DAMAI12" plus 345678 in hex, 5464E padded to
     * "05464E", so "DAMAI1205464E". Returns null while the id is -1.
     */
    private String getUsrDeviceAdviseName() {
        if (friendPedometerId == -1) {
            return null;
        }
        String digital = String.valueOf(friendPedometerId);
        return "DAMAI" + digital.substring(0, 2)
                + String.format("%06x", Integer.parseInt(digital.substring(2))).toUpperCase(Locale.getDefault());
    }


    /**
     * Builds a dialog that cannot be cancelled and shows msg in the progress layout. The caller
     * decides when to show and dismiss it.
     */
    public AlertDialog progressAlertMessage(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_progress, null);
        TextView content1 = (TextView) dialogView.findViewById(R.id.tv_dialog_progress);
        content1.setText(msg);
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);
        return alertDialog;
    }

    /**
     * Uploads the shown user's device records. It runs in this order: find the device by its
     * advertised name, occupy the connector, check Bluetooth, initialize the service, scan,
     * connect and sync. Then, when a network is available, it reads and uploads the records and
     * writes any returned configuration, hints and goals to the device before closing the
     * connection. It depends on setDataToView having already set friendPedometerId and
     * mUserDeviceRelationModel.
     */
    public void helpFreindUploadData() {
        // The dialog is shown on the calling thread, so this method has to be called from the UI
        // thread.
        mUploadDialog = progressAlertMessage("正在上传");
        mUploadDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String adviseName = getUsrDeviceAdviseName();
                // With no device id, there is nothing to scan for, and the dialog is closed
                // through UPLOAD_FAIL.
                if (adviseName == null) {
                    mHandler.obtainMessage(UPLOAD_FAIL).sendToTarget();
                    return;
                }
                BleConnector connector = BleConnector.getInstance(mContext);
                // Holds the connector under BLE_V2_MANUAL_SYNC. The init, scan and connect failure
                // paths release it with connector.free, and so does the end of the method.
                boolean isOccupied = connector.occupy(BleConnector.BLE_V2_MANUAL_SYNC);
                if (!isOccupied) {
                    LogUtils.i(mContext, "【手动同步.蓝牙同步】蓝牙被占用，结束");
                    setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
                    mHandler.obtainMessage(UPLOAD_FAIL).sendToTarget();
                    return;
                }

                // State 2 resets Bluetooth and continues. State 1, logged as Bluetooth
                // unsupported, ends the upload. Any other state continues unchanged.
                int state = connector.getBluetoothState();
                if (state == 2) {
                    connector.resetBluetooth();
                    LogUtils.i(mContext, "【手动同步.蓝牙同步】重置蓝牙");
                } else if (state == 1) {
                    LogUtils.i(mContext, "【手动同步.蓝牙同步】不支持蓝牙，结束");
                    mHandler.obtainMessage(UPLOAD_FAIL).sendToTarget();
                    return;
                }

                if (!BleProtocolHelper.init_ble_service(connector)) {
                    LogUtils.i(mContext, "【手动同步.蓝牙同步】初始化蓝牙失败");
                    connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
                    setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
                    mHandler.obtainMessage(UPLOAD_FAIL).sendToTarget();
                    return;
                }

                try {
                    LogUtils.i(mContext, "【手动同步.蓝牙同步】开始扫描");
                    // Scans for the name built above, passing 10000 as the limit. A null device
                    // frees the connector and fails.
                    final BleDevice usrDev = BleProtocolHelper.scan(connector, adviseName, 10000);
                    if (usrDev == null) {
                        connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
                        LogUtils.i(mContext, "【手动同步.蓝牙同步】未扫描到设备，关闭蓝牙");
                        setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
                        mHandler.obtainMessage(UPLOAD_FAIL).sendToTarget();
                        return;
                    }

                    LogUtils.i(mContext, "【手动同步.蓝牙同步】开始连接");
                    // connect is called with 5 and 10000. A false result fails the upload and
                    // frees the connector.
                    if (!BleProtocolHelper.connect(connector, usrDev, 5, 10000)) {
                        mHandler.obtainMessage(UPLOAD_FAIL).sendToTarget();
                        connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
                        LogUtils.i(mContext, "【手动同步.蓝牙同步】尝试连接设备失败，关闭蓝牙");
                        setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
                        return;
                    }

                    LogUtils.i(mContext, "【手动同步.蓝牙同步】连接成功");
                    // The sync info's power and head.softwareVersion are sent with the upload, and
                    // the same info is merged into the record bytes.
                    final Ido2ProtocolData.DataSyncInfo syncInfo = BleProtocolHelper.sync(connector, usrDev);

                    // Without a network, the records are neither read nor uploaded, and the flow
                    // goes straight to closing the connection.
                    if (HttpUtils.isNetworkAvailable(mContext)) {
                        // 上传运动数据
                        boolean isOK = false;
                        // Three holders are created empty and passed to the upload call.
                        // Afterwards, their head fields and isEmpty decide what is logged and
                        // written back to the device.
                        Ido2ProtocolData.DataCfgBytes dataCfgBytes = new Ido2ProtocolData.DataCfgBytes();
                        Ido2ProtocolData.DataCluesBytes dataCluesBytes = new Ido2ProtocolData.DataCluesBytes();
                        Ido2ProtocolData.DataGoalBytes dataGoalBytes = new Ido2ProtocolData.DataGoalBytes();

                        // phd_start returns the record chunks, and merge joins them with the sync
                        // info into the single array that gets uploaded.
                        ArrayList<byte[]> phdDataList = BleProtocolHelper.phd_start(connector, usrDev);
                        byte[] totalPhdData = BleProtocolHelper.merge(phdDataList, syncInfo);

                        try {
                            if (mUserDeviceRelationModel != null) {
                                LogUtils.i(mContext, "【手动同步.蓝牙同步】上传运动数据");

                                int iBizCode;
                                // The upload is repeated for as long as it returns 717. 0 marks
                                // success and sets both sync flags. 2001 is logged as a device the
                                // server says is not bound. 2100 logs the whole payload as hex,
                                // two digits per byte.
                                do {
                                    iBizCode = mSportDataBiz.uploadPedometerWithNeedIssuedConfigDS(
                                            mUserDeviceRelationModel.getUserId(),
                                            mUserDeviceRelationModel.getDeviceId(),
                                            syncInfo.power,
                                            syncInfo.head.softwareVersion,
                                            totalPhdData,
                                            dataCfgBytes,
                                            dataCluesBytes,
                                            dataGoalBytes
                                    );
                                } while (iBizCode == 717);

                                if (iBizCode == 0) {
                                    isOK = true;
                                    AppPreferencesUtils.putBoolean(mContext,
                                            "day_sport_data_cache_sync", true);
                                    AppPreferencesUtils.putBoolean(mContext,
                                            "firend_ranking_force_sync", true);
                                    LogUtils.i(mContext, "【手动同步.蓝牙同步】运动数据上传成功，修改缓存的同步标识位");
                                } else if (iBizCode == 2001) {
                                    LogUtils.i(mContext, "【手动同步.蓝牙同步】服务器拒绝接受运动数据，用户未绑定该计步器");
                                } else if (iBizCode == 2100) {
                                    StringBuffer sbBuff = new StringBuffer();
                                    for (byte element : totalPhdData) {
                                        int da = element;
                                        if (da < 0) {
                                            da += 256;
                                        }
                                        sbBuff.append(String.format("%1$02x", element));
                                    }
                                    LogUtils.e(mContext, "【自动同步.蓝牙同步】运动数据无法解析",
                                            sbBuff.toString(), null);
                                }
                            } else {
                                LogUtils.i(mContext, "【手动同步.蓝牙同步】用户未绑定计步器，不上传运动数据");
                            }
                        } catch (NetworkException e) {
                            LogUtils.e(mContext, e.getMessage(), e);
                            mHandler.obtainMessage(1001)
                                    .sendToTarget();
                        } catch (NetworkTimeoutException e) {
                            LogUtils.e(mContext, e.getMessage(), e);
                            mHandler.obtainMessage(1002)
                                    .sendToTarget();
                        } catch (ServerNotResponseException e) {
                            LogUtils.e(mContext, e.getMessage(), e);
                            mHandler.obtainMessage(1003)
                                    .sendToTarget();
                        } catch (BusinessException e) {
                            LogUtils.e(mContext, e.getMessage(), e);
                            mHandler.obtainMessage(1004)
                                    .sendToTarget();
                        } catch (ReLoginException e) {
                            LogUtils.e(mContext, e.getMessage(), e);
                            String strMsg = null;
                            if (e.getType() == 1) {
                                strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
                            } else if (e.getType() == 2) {
                                strMsg = mResources.getString(R.string.recover_token_password_error);
                            }
                            mHandler.obtainMessage(1000, strMsg)
                                    .sendToTarget();
                        } finally {
                            // Closes the progress dialog on the UI thread after the upload
                            // attempt, whatever its outcome.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mUploadDialog.dismiss();
                                }
                            });
                        }

                        // phd_end is told whether the upload succeeded.
                        BleProtocolHelper.phd_end(connector, usrDev, isOK);

                        if (dataCfgBytes.head != null) {
                            LogUtils.i(mContext, "【手动同步.蓝牙同步】配置包体长度：" + (int) dataCfgBytes.head.bodyLength);
                        } else {
                            LogUtils.i(mContext, "【手动同步.蓝牙同步】配置为空");
                        }
                        if (dataCluesBytes.head != null) {
                            LogUtils.i(mContext, "【手动同步.蓝牙同步】提示语包体长度：" + (int) dataCluesBytes.head.bodyLength);
                        } else {
                            LogUtils.i(mContext, "【手动同步.蓝牙同步】提示语为空");
                        }

                        // Configuration and hints are written only after a successful upload, and
                        // only when both holders are non-empty. Goals are written for device type
                        // 5 whenever the goal holder is non-empty.
                        if (isOK && !dataCfgBytes.isEmpty() && !dataCluesBytes.isEmpty()) {
                            LogUtils.i(mContext, "【手动同步.蓝牙同步】下发配置");
                            BleProtocolHelper.cfg(connector, usrDev, dataCfgBytes);
                            BleProtocolHelper.clues(connector, usrDev, dataCluesBytes);
                        }
                        int pedType = PedometerInfoBiz.getType(mUserDeviceRelationModel.getDeviceId());
                        if (pedType == 5 && !dataGoalBytes.isEmpty()) {
                            BleProtocolHelper.goals(connector, usrDev, dataGoalBytes);
                        }
                    }
                    // Closes the device connection whether or not the network branch ran.
                    BleProtocolHelper.close(connector, usrDev);
                } catch (BleProtocolHelper.BleClosedException e) {
                    LogUtils.i(mContext, "【手动同步.蓝牙同步】同步流程结束，蓝牙意外关闭");
                    setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
                } catch (BleProtocolHelper.BleDisconnectedException e) {
                    LogUtils.i(mContext, "【手动同步.蓝牙同步】同步流程结束，蓝牙意外断连");
                    setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
                } catch (BleProtocolHelper.BleSendErrorException e) {
                    LogUtils.i(mContext, "【手动同步.蓝牙同步】同步流程结束，蓝牙发送失败");
                    setTagEvent("android-Data_SYNC", "bluetooth", "failuer");
                } finally {
                    mUploadDialog.dismiss();
                }

                // Runs after the try block, whether it finished normally or through one of the
                // three Bluetooth exceptions. It releases the connector and tags the sync as
                // successful.
                connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
                LogUtils.i(mContext, "【手动同步.蓝牙同步】同步流程结束，关闭蓝牙");

                setTagEvent("android-Data_SYNC", "bluetooth", "successful");
            }
        }).start();
    }


    /**
     * Can be called from any thread, because it posts the toast to the UI thread. The toast is
     * long, centered, and uses the application context.
     */
    public void showText(final String text) {
        final String _text = text;
        runOnUiThread(new Runnable() {
            public void run() {
                Context context = getApplicationContext();
                Toast toast = Toast.makeText(context, _text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
}

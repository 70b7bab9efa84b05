/*
 * Shows the user's friend-request list and lets the user agree to a request, ignore one, or clear
 * them all. On every resume a worker thread asks FriendBiz to refresh from the server. Whatever
 * the outcome, it then reloads the rows, user info and unread count from the local store and hands
 * them to the UI thread. The inner adapter reads these through the shared list and map fields.
 * Agree and ignore run per row on worker threads, while clear-all goes through a shared two-button
 * dialog whose text, confirm listener and confirmType are set each time it opens. Worker errors
 * become numeric messages handled by IncomingHandler, and on stop the list fetched by
 * queryNetNoReadList at creation is reported back through setFriendReadFlagDS.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.biz.FriendBiz;
import com.valdatec.app.db.model.FriendRelationModel;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.AsynImageLoader;
import com.valdatec.app.ui.support.AsynImageLoader.LoadCallBack;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnClickListener itself so the dialog's cancel button, and its confirm button in clear
 * mode, can point at onClick.
 */
public class NewFriendsActivity extends Activity implements OnClickListener {

    /**
     * Filled once in initVariable; onStop passes it to SendReadFlagThread when it is non-null and
     * non-empty.
     */
    private List<FriendRelationModel> mNetNoReadFriendRelationModelList;
    /**
     * Rows the adapter shows. onResume swaps in a fresh list on the UI thread, while agree, ignore
     * and clear change it in place, so every change is followed by notifyDataSetChanged.
     */
    private List<FriendRelationModel> mListFriendRelationModels;
    /**
     * User details for each row, keyed by the row's user id; getView and the item click look up
     * names and avatars here.
     */
    private Map<String, UserBaseInfoModel> mMapUserBaseInfoModels;
    private NewFriendsResultAdapter mNewFriendsAdapter;
    private Context mContext;
    private Handler mHandler;
    private Resources mResources;
    private ListView new_friends_request_result;
    private TextView no_new_request;

    private FriendBiz mFriendBiz;

    /**
     * Number of leading rows that get the new-request marker. It takes mNewFriendNum only while it
     * is 0, so it keeps the first count seen until back, home or clear resets it. With 3 unread,
     * rows 0 to 2 are flagged.
     */
    private int newMessageCountTemp = 0;
    /**
     * Latest unread count read from the local store on each resume.
     */
    private int mNewFriendNum = 0;

    /**
     * Single dialog shared by clear-all and ignore-one; its text and confirm listener are
     * rewritten each time it is opened.
     */
    private AlertDialog clearDialog;
    private View clear_notice_;

    private Button btn_dialog_two_choices_cancel;
    private Button btn_dialog_two_choices_confirm;

    private TextView tv_dialog_two_choices_content_1;
    private TextView tv_dialog_two_choices_content_2;

    /**
     * Progress dialog shown while an agree or ignore request runs; the worker's finally block
     * dismisses it.
     */
    private ProgressDialog mDealDialog;

    private ActionBar mActionBar;
    /**
     * Kept from onCreateOptionsMenu so onResume and the clear action can empty it; it is null
     * until the framework creates the menu.
     */
    private Menu mMenu;
    private MenuInflater mMenuInflater;

    private int confirmType = 0;// 确认类型 1：清空申请记录 2：忽略申请
    /**
     * Passed in under MYSTEPS and forwarded unchanged to PersonInfoActivity on item click.
     */
    private String mySteps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_friend_);
        // initVariable must run before initView: the view setup reads mResources and mContext and
        // may post to mHandler, all of which are set there.
        initVariable();
        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only replaces the stored intent so getIntent returns the newest one; mySteps was read in
        // initVariable, and the list reload happens in onResume.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on the UI thread before the worker starts, so it runs ahead of the server query
        // and the local reads below.
        mFriendBiz.resetAsLocalRead();
        // The server query and the local reads all run on this new thread; only field and view
        // updates are posted back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The query repeats for as long as it returns 717; any other code ends the
                    // loop, and the returned value is not examined further.
                    int iRc = 0;
                    do {
                        iRc = mFriendBiz.queryRecentDS();
                        // 717: request still being processed, retry
                        if (iRc == 717) {
                            continue;
                        } else {
                            break;
                        }

                    } while (true);

                } catch (NetworkException e) {
                    // Each failure type maps to one handler code from 1001 to 1004, which
                    // IncomingHandler turns into a toast; the local reload in finally still runs
                    // afterwards.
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
                    // Only types 1 and 2 pick a message; code 1000 sends the user to EntryActivity
                    // and toasts that message.
                    String strMsg = null;
                    if (e.getType() == 1) {
                        strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
                    } else if (e.getType() == 2) {
                        strMsg = mResources.getString(R.string.recover_token_password_error);
                    }
                    mHandler.obtainMessage(1000, strMsg).sendToTarget();
                } finally {

                    // Runs after success or any caught failure, so the screen shows what the local
                    // store holds even when the network refresh failed.
                    final int newFriendNum = mFriendBiz.queryLocalNoReadNumDB();
                    final List<FriendRelationModel> listModels = mFriendBiz.queryRecentDB();
                    final Map<String, UserBaseInfoModel> mapModels = mFriendBiz
                            .queryUserInfoDB(listModels);
                    // The fields are assigned on the UI thread so the adapter never sees the list
                    // or map change between a getCount and a getView during layout.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNewFriendNum = newFriendNum;
                            if (newMessageCountTemp == 0) {
                                newMessageCountTemp = mNewFriendNum;
                            }
                            mListFriendRelationModels = listModels;
                            mMapUserBaseInfoModels = mapModels;
                            mNewFriendsAdapter.notifyDataSetChanged();
                        }
                    });
                    // Posts run in the order they were made, so this visibility change lands after
                    // the data swap above.
                    if (listModels.size() != 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                no_new_request.setVisibility(View.GONE);
                                if (mMenu != null) {
                                    // onPrepareOptionsMenu inflates the clear item into mMenu
                                    // every time it runs, so the menu is emptied first to avoid a
                                    // second copy after invalidateOptionsMenu.
                                    mMenu.clear();
                                    invalidateOptionsMenu();
                                }

                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // With no rows the empty-state text is shown; the menu is left as
                                // it is.
                                no_new_request.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        }).start();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // SendReadFlagThread's constructor reads the list's last element, so it may only receive a
        // non-empty list; this check guarantees that.
        if (mNetNoReadFriendRelationModelList != null && mNetNoReadFriendRelationModelList.size() > 0) {
            new SendReadFlagThread(mNetNoReadFriendRelationModelList).start();
        }
    }

    private void initVariable() {
        mContext = NewFriendsActivity.this;
        mResources = getResources();
        // Created before FriendBiz so the ReLoginException branch below can post to it.
        mHandler = new IncomingHandler(this);
        mySteps = getIntent().getStringExtra("MYSTEPS");
        mListFriendRelationModels = new ArrayList<FriendRelationModel>();
        mMapUserBaseInfoModels = new HashMap<String, UserBaseInfoModel>();

        /**
         * 获取没有阅读的朋友动态
         */
        try {
            mFriendBiz = new FriendBiz(mContext);
            // If FriendBiz's constructor or this query throws ReLoginException, the field stays
            // null and onStop then sends nothing.
            mNetNoReadFriendRelationModelList = mFriendBiz.queryNetNoReadList();
        } catch (ReLoginException e) {
            LogUtils.e(mContext, e.getMessage(), e);
            String strMsg = null;
            if (e.getType() == 1) {
                strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
            } else if (e.getType() == 2) {
                strMsg = mResources.getString(R.string.recover_token_password_error);
            }
            mHandler.obtainMessage(1000, strMsg).sendToTarget();
        }

    }

    private void initView() {
        mActionBar = getActionBar();
        // Pressing the up arrow arrives as android.R.id.home in onOptionsItemSelected, which
        // returns to MainActivity just like the back key.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);

        mActionBar.setTitle(mResources.getString(R.string.new_friend));

        // Built once and reused by every agree and ignore request.
        mDealDialog = new ProgressDialog(mContext);
        mDealDialog.setTitle(mResources.getString(R.string.please_wait));
        mDealDialog.setMessage(mResources.getString(R.string.operating_now));

        // 初始化没有申请的提示
        no_new_request = (TextView) this.findViewById(R.id.no_new_request);

        // 初始化清空申请记录按钮
        clearDialog = new AlertDialog.Builder(this).create();
        // The dialog content is inflated once; the buttons and text lines found below are reused
        // for both confirm types.
        clear_notice_ = View.inflate(this, R.layout.dialog_two_choices, null);

        btn_dialog_two_choices_cancel = (Button) clear_notice_
                .findViewById(R.id.btn_dialog_two_choices_left);
        btn_dialog_two_choices_confirm = (Button) clear_notice_
                .findViewById(R.id.btn_dialog_two_choices_right);

        tv_dialog_two_choices_content_1 = (TextView) clear_notice_
                .findViewById(R.id.tv_dialog_two_choices_first_line);

        tv_dialog_two_choices_content_2 = (TextView) clear_notice_
                .findViewById(R.id.tv_dialog_two_choices_second_line);

        tv_dialog_two_choices_content_1.setGravity(Gravity.CENTER);
        tv_dialog_two_choices_content_1.setTextSize(18);

        // Not cancelable, so it closes only when code calls dismiss, as the cancel button does.
        clearDialog.setCancelable(false);
        // Only the first line carries text, so the second is hidden.
        tv_dialog_two_choices_content_2.setVisibility(View.GONE);

        clearDialog.setView(clear_notice_);
        // Only cancel is wired here; the confirm listener is installed when the dialog opens, by
        // the clear menu item or by an ignore button.
        btn_dialog_two_choices_cancel.setOnClickListener(NewFriendsActivity.this);

        // 初始化请求列表
        new_friends_request_result = (ListView) findViewById(R.id.new_friends_request_result);

        try {
            // The adapter constructor also registers the adapter's scroll listener on this list.
            // If it throws, setAdapter is skipped.
            mNewFriendsAdapter = new NewFriendsResultAdapter(mContext, new_friends_request_result);
            new_friends_request_result.setAdapter(mNewFriendsAdapter);
        } catch (ReLoginException e) {
            LogUtils.e(mContext, e.getMessage(), e);
            String strMsg = null;
            if (e.getType() == 1) {
                strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
            } else if (e.getType() == 2) {
                strMsg = mResources.getString(R.string.recover_token_password_error);
            }
            mHandler.obtainMessage(1000, strMsg).sendToTarget();
        }

        new_friends_request_result.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // The position indexes mListFriendRelationModels directly, because the adapter's
                // getItem returns null.
                FriendRelationModel friendRelationModel = mListFriendRelationModels.get(arg2);
                UserBaseInfoModel userBaseInfoModel = mMapUserBaseInfoModels.get(friendRelationModel
                        .getUserId());

                Intent intent = new Intent(mContext, PersonInfoActivity.class);
                intent.putExtra("UID", friendRelationModel.getUserId());
                intent.putExtra("UNAME", userBaseInfoModel.getUserName());
                intent.putExtra("ISFRIEND", friendRelationModel.isBeFriend());
                intent.putExtra("MYSTEPS", mySteps);
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing PersonInfoActivity in the task and
                // finishes anything above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
            }

        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean blRet = false;
        // Only the first back event is handled here; repeats from a held key fall through to the
        // default handling. Instead of finishing, it brings MainActivity forward and returns true
        // to consume the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Cleared so the next visit recaptures the unread count as the marker range.
            newMessageCountTemp = 0;
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
            blRet = true;
        } else {
            blRet = super.onKeyDown(keyCode, event);
        }

        return blRet;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        // No items are inflated here; onPrepareOptionsMenu adds the clear item only when there are
        // rows.
        mMenuInflater = getMenuInflater();

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs whenever the menu is prepared or invalidated; with an empty list nothing is added,
        // so the clear action is absent.
        if (mListFriendRelationModels.size() > 0) {
            mMenuInflater.inflate(R.menu.new_friend_clear_, mMenu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // Same navigation as the back key in onKeyDown.
            case android.R.id.home:
                newMessageCountTemp = 0;
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
                break;
            case R.id.menu_clear_new_apply:
                newMessageCountTemp = 0;
                // Marks the pending action for onClick, and makes the ignore listener's check,
                // which acts only on 2, do nothing.
                confirmType = 1;

                tv_dialog_two_choices_content_1.setText(mResources
                        .getString(R.string.confirm_clear_friends_message));

                clearDialog.show();
                // Points the shared confirm button back at the activity, replacing any listener an
                // ignore button installed.
                btn_dialog_two_choices_confirm.setOnClickListener(NewFriendsActivity.this);

                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_two_choices_left:
                clearDialog.dismiss();
                break;

            case R.id.btn_dialog_two_choices_right:
                if (confirmType == 1) {
                    // Clears the local store and the in-memory rows together, then redraws the
                    // now-empty list.
                    mFriendBiz.clearDB();

                    mListFriendRelationModels.clear();
                    mMapUserBaseInfoModels.clear();
                    mNewFriendsAdapter.notifyDataSetChanged();
                    if (mMenu != null) {
                        // Emptying the menu removes the clear item, since there are no rows left
                        // to clear.
                        mMenu.clear();
                        clearDialog.dismiss();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 告诉服务器已读的线程
     */
    class SendReadFlagThread extends Thread {

        /**
         * User ids joined with a comma and a space: ids a, b and c give "a, b, c", and a single id
         * gives just that id.
         */
        private String fids;
        private List<FriendRelationModel> modelList;

        public SendReadFlagThread(List<FriendRelationModel> modelList) {
            this.modelList = modelList;
            fids = "";
            // The loop stops one short of the end so the last id is appended without a trailing
            // separator. With an empty list, the get below would receive index -1.
            for (int i = 0; i < modelList.size() - 1; i++) {
                fids += modelList.get(i).getUserId() + ", ";
            }
            fids += modelList.get(modelList.size() - 1).getUserId();
        }

        @Override
        public void run() {
            super.run();
            try {
                int iRc = 0;
                do {
                    iRc = mFriendBiz.setFriendReadFlagDS(fids);
                    // 717: request still being processed, retry
                    if (iRc == 717) {
                        continue;
                    } else {
                        // Only code 0 marks the list read through resetAsNetRead; any other code
                        // that is not 717 just ends the loop.
                        if (iRc == 0) {
                            mFriendBiz.resetAsNetRead();
                        }
                        break;
                    }

                } while (true);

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
            }
        }
    }

    /**
     * Static, with the activity held weakly, so queued messages do not keep a finished activity
     * alive; once the activity is collected, messages are dropped.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<NewFriendsActivity> mActivity;

        public IncomingHandler(NewFriendsActivity activity) {
            mActivity = new WeakReference<NewFriendsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NewFriendsActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1001:
                        ToastUtils.showShort(activity,
                                activity.mResources.getString(R.string.network_instability));
                        break;
                    case 1002:
                        ToastUtils.showShort(activity,
                                activity.mResources.getString(R.string.network_timeout));
                        break;
                    case 1003:
                        ToastUtils.showShort(activity,
                                activity.mResources.getString(R.string.server_not_response));
                        break;
                    case 1004:
                        ToastUtils.showShort(activity,
                                activity.mResources.getString(R.string.server_error));
                        break;
                    case 1000:
                        // Opens the login entry screen with a flag asking it to clear cached login
                        // data, then toasts the message posted as obj.
                        Intent intent = new Intent(activity, EntryActivity.class);
                        intent.putExtra("isClearLoginCache", true);
                        activity.startActivity(intent);
                        ToastUtils.showShort(activity, msg.obj.toString());
                        break;
                }
            }
        }
    }

    class NewFriendsResultAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private AsynImageLoader mImageLoader;
        private ListView mListview;
        private Context mContext;

        /**
         * Declares ReLoginException; the activity catches it around this call.
         */
        public NewFriendsResultAdapter(Context context, ListView listView) throws ReLoginException {

            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mListview = listView;
            mImageLoader = new AsynImageLoader(mContext);
            // Registering here ties image loading to scroll state through mScrollListener.
            mListview.setOnScrollListener(mScrollListener);
        }

        @Override
        public int getCount() {
            // Reads the activity's current list field, so replacing the field and calling
            // notifyDataSetChanged is enough to change what is shown.
            return mListFriendRelationModels.size();
        }

        @Override
        public Object getItem(int position) {
            // Always null; callers index mListFriendRelationModels directly instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final NewFriendHolder holder;

            // View-holder reuse: child views are looked up once per inflated row and cached in its
            // tag.
            if (convertView == null) {
                holder = new NewFriendHolder();
                convertView = mInflater.inflate(R.layout.new_friend_request_item_, null);
                holder.new_friend_agree = (Button) convertView.findViewById(R.id.new_friend_agree);
                holder.new_friend_ignore = (Button) convertView.findViewById(R.id.new_friend_ignore);
                holder.new_request_flag = (TextView) convertView.findViewById(R.id.new_request_flag);
                holder.ranking_user_name = (TextView) convertView.findViewById(R.id.ranking_user_name);
                holder.new_friends_request_response = (TextView) convertView
                        .findViewById(R.id.new_friends_request_response);

                holder.ranking_user_head = (ImageView) convertView.findViewById(R.id.ranking_user_head);

                convertView.setTag(holder);
            } else {
                holder = (NewFriendHolder) convertView.getTag();
            }

            final FriendRelationModel friendRelationModel = mListFriendRelationModels.get(position);
            UserBaseInfoModel userBaseInfoModel = mMapUserBaseInfoModels
                    .get(friendRelationModel.getUserId());

            // The first newMessageCountTemp positions show the marker. With a count of 2,
            // positions 0 and 1 show it and position 2 does not.
            if (position < newMessageCountTemp) {
                holder.new_request_flag.setVisibility(View.VISIBLE);
            } else {
                holder.new_request_flag.setVisibility(View.INVISIBLE);
            }

            // Three states: a friend shows only the response text; a non-friend with isBeAdded
            // shows agree and ignore; otherwise all three are hidden. Every branch sets all three
            // views because recycled rows keep the previous row's visibility.
            if (friendRelationModel.isBeFriend()) {
                holder.new_friend_agree.setVisibility(View.GONE);
                holder.new_friend_ignore.setVisibility(View.GONE);
                holder.new_friends_request_response.setVisibility(View.VISIBLE);
            } else {
                if (friendRelationModel.isBeAdded()) {
                    holder.new_friend_agree.setVisibility(View.VISIBLE);
                    holder.new_friend_ignore.setVisibility(View.VISIBLE);
                    holder.new_friends_request_response.setVisibility(View.GONE);
                } else {
                    holder.new_friend_agree.setVisibility(View.GONE);
                    holder.new_friend_ignore.setVisibility(View.GONE);
                    holder.new_friends_request_response.setVisibility(View.GONE);
                }
            }
            // 好友申请操作
            RecentItemListener rListener = new RecentItemListener(mContext,
                    position,
                    friendRelationModel,
                    holder.new_friend_agree,
                    holder.new_friend_ignore,
                    holder.new_friends_request_response);

            // A new listener is built on every bind so a recycled row's buttons act on the row now
            // shown, not the one bound before.
            holder.new_friend_agree.setOnClickListener(rListener);
            holder.new_friend_ignore.setOnClickListener(rListener);

            // Names are shortened by StringUtils.subWithDots with a limit of 18.
            holder.ranking_user_name.setText(StringUtils.subWithDots(userBaseInfoModel.getUserName(),
                    18));

            synchronized (mImageLoader) {
                // The ImageView is tagged with its position so mLoaderImage can find it later. If
                // the view has since been rebound to another position, the lookup misses and the
                // late bitmap is dropped.
                holder.ranking_user_head.setTag(position);
                mImageLoader.loadDrawable(holder.ranking_user_head,
                        position,
                        userBaseInfoModel.getAvatar(),
                        mLoaderImage);
            }

            return convertView;
        }

        LoadCallBack mLoaderImage = new LoadCallBack() {
            @Override
            public void load(Object imageView, int pos, Bitmap bit) {
                // Finds the view by position tag rather than using the imageView argument, and
                // sets a bitmap rounded by ImageUtils only when both the view and the bitmap
                // exist.
                ImageView view = (ImageView) mListview.findViewWithTag(pos);
                if (view != null && bit != null) {
                    view.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(mContext, bit));
                }
            }
        };

        OnScrollListener mScrollListener = new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Touch scrolling and flinging lock the loader; going idle calls loadImage, which
                // limits loading to the visible rows and unlocks it.
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        loadImage();
                        break;
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mImageLoader.lock();
                        break;
                    case OnScrollListener.SCROLL_STATE_FLING:
                        mImageLoader.lock();
                        break;
                }
            }

            // Scroll position changes are ignored; only the state transitions above matter.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        };

        /**
         * Captures the bind-time position, model and row views so the worker threads and dialog
         * callbacks below update exactly that row.
         */
        class RecentItemListener implements OnClickListener {
            private Context mContext;
            private int mPosition;
            private Button mBtnAgreeBtn;
            private Button mBtnRefuseBtn;
            private TextView mTvIsFriend;
            private FriendRelationModel mFriendRelationModel;

            public RecentItemListener(Context context, int iPos,
                                      FriendRelationModel friendRelationModel, Button btnAgree,
                                      Button btnRefuse, TextView tvIsFriend) {
                mContext = context;
                mPosition = iPos;
                mFriendRelationModel = friendRelationModel;
                mBtnAgreeBtn = btnAgree;
                mBtnRefuseBtn = btnRefuse;
                mTvIsFriend = tvIsFriend;
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                    case R.id.new_friend_agree:
                        // The progress dialog covers the request; the finally block dismisses it
                        // after every outcome.
                        mDealDialog.show();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    int iRc = 0;
                                    do {
                                        iRc = mFriendBiz
                                                .agreeDS(mFriendRelationModel.getUserId());
                                        // 717: request still being processed, retry
                                        if (iRc == 717) {
                                            continue;
                                        } else {
                                            // Codes 0 and 1702 both set the
                                            // firend_ranking_force_sync preference. On the UI
                                            // thread the model then becomes STATUS_AGREE, and the
                                            // buttons give way to the response text.
                                            if (iRc == 0
                                                    || iRc == 1702) {
                                                AppPreferencesUtils.putBoolean(mContext,
                                                        "firend_ranking_force_sync", true);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mFriendRelationModel.setFriendStatus(FriendRelationModel.STATUS_AGREE);
                                                        mBtnAgreeBtn.setVisibility(View.GONE);
                                                        mBtnRefuseBtn.setVisibility(View.GONE);
                                                        mTvIsFriend.setVisibility(View.VISIBLE);
                                                    }

                                                });

                                            } else if (iRc == 1701) {
                                                // On 1701 the row is logged, its views are switched,
                                                // and it is removed at its bind-time index.
                                                // notifyDataSetChanged then rebinds every row, so
                                                // later listeners carry current indices.
                                                LogUtils.e(mContext, "同意添加用户\""
                                                        + mFriendRelationModel.getUserId()
                                                        + "\"为好友，申请不存在", null);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mBtnAgreeBtn.setVisibility(View.GONE);
                                                        mBtnRefuseBtn.setVisibility(View.GONE);
                                                        mTvIsFriend.setVisibility(View.VISIBLE);

                                                        mListFriendRelationModels.remove(mPosition);
                                                        mNewFriendsAdapter.notifyDataSetChanged();
                                                    }

                                                });

                                            }
                                            break;
                                        }

                                    } while (true);

                                } catch (NetworkException e) {
                                    LogUtils.e(mContext, e.getMessage(), e);
                                    mHandler.obtainMessage(1001).sendToTarget();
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
                                    mHandler.obtainMessage(1004).sendToTarget();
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
                                    mHandler.obtainMessage(1000, strMsg)
                                            .sendToTarget();
                                } finally {
                                    // Reached after every outcome, including codes other than 0,
                                    // 1701 and 1702, which change nothing else.
                                    mDealDialog.dismiss();

                                }
                            }
                        }).start();
                        break;
                    case R.id.new_friend_ignore:
                        // Opens the shared dialog and installs a confirm listener bound to this
                        // row. The confirmType 2 guard makes the listener act only while the
                        // dialog is in ignore mode.
                        clearDialog.show();
                        confirmType = 2;

                        tv_dialog_two_choices_content_1
                                .setText(mResources.getString(R.string.confirm_ignore_request));

                        btn_dialog_two_choices_confirm.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (confirmType == 2) {

                                    mDealDialog.show();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                int iRc = 0;
                                                do {
                                                    iRc = mFriendBiz.refuseDS(mFriendRelationModel
                                                            .getUserId());
                                                    // 717: request still being processed, retry
                                                    if (iRc == 717) {
                                                        continue;
                                                    } else {
                                                        // Codes 0 and 1701 remove the row and dismiss the
                                                        // confirm dialog. Code 1702 only switches the row's
                                                        // views to the response text, without removing the
                                                        // row or dismissing that dialog.
                                                        if (iRc == 0
                                                                || iRc == 1701) {

                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    mBtnAgreeBtn.setVisibility(View.GONE);
                                                                    mBtnRefuseBtn.setVisibility(View.GONE);
                                                                    mTvIsFriend.setVisibility(View.VISIBLE);

                                                                    mListFriendRelationModels.remove(mPosition);
                                                                    mNewFriendsAdapter
                                                                            .notifyDataSetChanged();
                                                                    clearDialog.dismiss();
                                                                }

                                                            });
                                                        } else if (iRc == 1702) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    mBtnAgreeBtn.setVisibility(View.GONE);
                                                                    mBtnRefuseBtn.setVisibility(View.GONE);
                                                                    mTvIsFriend.setVisibility(View.VISIBLE);
                                                                }

                                                            });

                                                        }
                                                        break;
                                                    }

                                                } while (true);

                                            } catch (NetworkException e) {
                                                LogUtils.e(mContext, e.getMessage(), e);
                                                mHandler.obtainMessage(1001)
                                                        .sendToTarget();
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
                                                // Closes the progress dialog after every outcome of
                                                // the refuse request.
                                                mDealDialog.dismiss();
                                            }

                                        }
                                    }).start();
                                }
                            }

                        });

                        break;

                    default:
                        break;
                }
            }

        }

        /**
         * Called when scrolling stops: passes the visible range to the loader, then unlocks it.
         */
        public void loadImage() {
            int start = mListview.getFirstVisiblePosition();
            int end = mListview.getLastVisiblePosition();
            // The last visible position is clamped to the last adapter index. With 5 rows and a
            // last visible position of 6, end becomes 4; with no rows, end becomes -1.
            if (end >= getCount()) {
                end = getCount() - 1;
            }
            mImageLoader.setLoadLimit(start, end);
            mImageLoader.unlock();
        }

    }

    /**
     * Cached child views of one row, stored as that row view's tag by getView.
     */
    class NewFriendHolder {
        ImageView ranking_user_head;
        TextView ranking_user_name;
        TextView new_friends_request_response;
        TextView new_request_flag;
        Button new_friend_agree;
        Button new_friend_ignore;
    }
}

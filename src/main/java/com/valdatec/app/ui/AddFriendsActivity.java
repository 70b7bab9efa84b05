/*
 * Lets the user search for other users by keyword and send friend requests. Text entered in the
 * action bar's search field runs FriendBiz.queryInfosDS on a worker thread. The result list
 * replaces mSearchedUserInfos on the UI thread, and the inner adapter draws each user with the
 * keyword highlighted and a status view. A row's add button calls FriendBiz.addDS on another
 * worker thread and then updates that row, and an invite layout sends the current user's profile
 * through ShareUtils. Failures from both threads become numbered messages that IncomingHandler
 * handles on the main thread, so initVariable must run before initView and before any search.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdatec.app.R;
import com.valdatec.app.biz.FriendBiz;
import com.valdatec.app.biz.UserBaseInfoBiz;
import com.valdatec.app.biz.support.SearchedUserInfo;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.AsynImageLoader;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.widget.MySearchView;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.ShareUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.ToastUtils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements the click listener for the invite layout and the editor-action listener for the
 * search field; initView registers this instance for both.
 */
public class AddFriendsActivity extends BaseActivity implements
		View.OnClickListener, TextView.OnEditorActionListener {
	/**
	 * Used as the key when registering with ExitActivity and as the log tag for the invite click.
	 */
	private static final String TAG = "AddFriendsActivity";
	private Resources mResources;
	private InputMethodManager mImm;
	private Context mContext;
	private Handler mHandler;
	private MySearchView mSearchView;
	private EditText mEtSearchWords;
	private ActionBar mActionBar;
	private ProgressDialog mDealDialog;
	private ListView search_result;
	private SearchFriendResultAdapter mSearchFriednResultAdapter;
	/**
	 * Last searched text, set by onEditorAction before onSearch runs; getView splits every name on
	 * it, so it must be set before any result is drawn.
	 */
	private String mKeyword;
	/**
	 * Id of the last logged-in user, read from preferences; getView compares it with each result's
	 * id, and onClick uses it to load the profile for invitations.
	 */
	private String mUserId;
	/**
	 * Backing list for the adapter, read and replaced only on the UI thread; a finished search
	 * assigns a new list instead of filling this one.
	 */
	private List<SearchedUserInfo> mSearchedUserInfos;
	/**
	 * Loaded from the database on the first invite click and reused for later clicks.
	 */
	private UserBaseInfoModel mUserBaseInfoModel;
	private LinearLayout mWeChatInviteFriend;
	private LinearLayout search_loading;
	private TextView no_friend_search_textview;
	private FriendBiz mFriendBiz;
	private UserBaseInfoBiz mUserBaseInfoBiz;

	/**
	 * When its business objects can't be built, initVariable calls finish; the isFinishing check
	 * then skips initView, so no views are wired up for a screen that is closing.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_friends_);
		super.setTagEvent("android-Add friend");
		initVariable();
		if (isFinishing()) {
			return;
		}
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Up button returns to MainActivity with CLEAR_TOP, which closes the activities above an
	 * existing MainActivity, this one included. Always returns true, so every item counts as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			// Keyboard is hidden first so it does not stay open over the next screen.
			if (mImm.isActive()) {
				hideInputMethod();
			}
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.rank_alpha_in,
					R.anim.slide_right_out);
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event of a held key navigates; repeats fall through to the default
		// handling. Returning true consumes the key, so the default finish does not run and
		// CLEAR_TOP removes this screen instead.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.rank_alpha_in,
					R.anim.slide_right_out);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// A press on an area that no child view handles hides the soft keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			hideInputMethod();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so that later getIntent calls return it instead of the intent that
		// created the activity.
		setIntent(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Built in initVariable on the main thread, so it handles messages there; worker threads post
	 * codes to it to show toasts or start activities. The weak reference lets the activity be
	 * collected while messages are still queued, and messages that arrive after that are dropped.
	 */
	static class IncomingHandler extends Handler {
		private WeakReference<AddFriendsActivity> mActivity;

		public IncomingHandler(AddFriendsActivity activity) {
			mActivity = new WeakReference<AddFriendsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AddFriendsActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				// msg.obj holds the text chosen from the ReLoginException type; EntryActivity is
				// started with isClearLoginCache set to true.
				case 1000:
					// 重新登录
					Intent intent = new Intent(activity, EntryActivity.class);
					intent.putExtra("isClearLoginCache", true);
					activity.startActivity(intent);
					ToastUtils.showShort(activity, msg.obj.toString());
					break;
				case 1001:
					// 网络异常
					ToastUtils.showShort(activity,
							activity.mResources
									.getString(R.string.network_instability));
					break;
				case 1002:
					// 网络超时
					ToastUtils.showShort(activity,
							activity.mResources
									.getString(R.string.network_timeout));
					break;
				case 1003:
					// 服务器未响应
					ToastUtils.showShort(activity,
							activity.mResources
									.getString(R.string.server_not_response));
					break;
				case 1004:
					// 服务器返回错误
					ToastUtils.showShort(activity,
							activity.mResources
									.getString(R.string.server_error));
					break;
				}
			}
		}
	}

	/**
	 * 初始化变量
	 */
	private void initVariable() {
		// mContext, mResources and mHandler are set before the business objects are built, because
		// the failure path below uses all three.
		mContext = this;
		mResources = getResources();
		mHandler = new IncomingHandler(this);
		ExitActivity.getInstance().addActivity(this, TAG);
		mUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
		mImm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			mFriendBiz = new FriendBiz(mContext);
			mUserBaseInfoBiz = new UserBaseInfoBiz(mContext);
		} catch (ReLoginException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			// Types 1 and 2 each map to their own message; any other type leaves strMsg null.
			if (e.getType() == 1) {
				strMsg = mResources
						.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2) {
				strMsg = mResources
						.getString(R.string.recover_token_password_error);
			}
			mHandler.obtainMessage(1000,
					strMsg).sendToTarget();
			// Without its business objects this screen can't run, so it closes.
			finish();
			return;
		}
		// Reached only when both business objects were built; on the failure path initView is
		// skipped, so the list is never read.
		mSearchedUserInfos = new ArrayList<SearchedUserInfo>();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		// The custom action bar view holds the search field. setCustomView is called a second time
		// with WRAP_CONTENT layout params, and that call replaces the first.
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		View mActionView = LayoutInflater.from(mContext).inflate(
				R.layout.add_friend_actionbar, null);
		mActionBar.setCustomView(mActionView);
		mActionBar.setCustomView(mActionView, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
		mActionBar.setTitle(mResources.getString(R.string.add_friend));
		mSearchView = (MySearchView) mActionView
				.findViewById(R.id.mySearchView1);
		mEtSearchWords = (EditText) mSearchView
				.findViewById(R.id.et_search_words);
		// Searches start from the keyboard's search action through onEditorAction, not from a
		// button.
		mEtSearchWords.setOnEditorActionListener(this);
		// Shown while a friend request runs; the request's worker dismisses it in its finally
		// block.
		mDealDialog = new ProgressDialog(mContext);
		mDealDialog.setTitle(mResources.getString(R.string.please_wait));
		mDealDialog.setMessage(mResources.getString(R.string.operating_now));

		search_result = (ListView) findViewById(R.id.search_result);
		mWeChatInviteFriend = (LinearLayout) findViewById(R.id.wechat_invite_friend);
		search_loading = (LinearLayout) findViewById(R.id.search_freind_loading);
		no_friend_search_textview = (TextView) findViewById(R.id.show_no_search_result);
		mWeChatInviteFriend.setOnClickListener(this);
		// If the adapter can't be built, the list stays without an adapter and message 1000 sends
		// the user to log in again.
		try {
			mSearchFriednResultAdapter = new SearchFriendResultAdapter(
					mContext, search_result);
			search_result.setAdapter(mSearchFriednResultAdapter);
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
			mHandler.obtainMessage(1000,
					strMsg).sendToTarget();
		}
		// Returning false leaves the key event unconsumed, so other handling of the back key still
		// runs after focus is cleared.
		mEtSearchWords.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK: // 返回键
					mEtSearchWords.clearFocus(); // 点击返回键后使其失去焦点
					break;
				}
				return false;
			}
		});
	}

	/**
	 * 搜索
	 * 
	 * @param keyword
	 *            关键字
	 */
	private void onSearch(final String keyword) {
		// Without a network only a toast appears, and the earlier results stay on screen.
		if (HttpUtils.isNetworkAvailable(mContext)) {
			search_loading.setVisibility(View.VISIBLE);
			no_friend_search_textview.setVisibility(View.GONE);
			// Clearing and notifying first empties the list on screen while the new query runs.
			mSearchedUserInfos.clear();
			mSearchFriednResultAdapter.notifyDataSetChanged();
			// The query runs on this worker thread; every view change goes back to the UI thread
			// through runOnUiThread or mHandler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The adapter reads the field mSearchedUserInfos directly, so the new
						// results are put there on the UI thread, where getCount and getView see
						// them once notifyDataSetChanged runs.
						final List<SearchedUserInfo> listInfos = mFriendBiz.queryInfosDS(keyword);
						// runOnUiThread called from a worker thread queues its runnables in order.
						// This one is posted before the finally block's runnable, so the
						// visibility step already sees the new list.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mSearchedUserInfos = listInfos;
								// An empty result needs no notify, because the list was emptied
								// above and is hidden in the finally step.
								if (mSearchedUserInfos.size() != 0) {
									mSearchFriednResultAdapter
											.notifyDataSetChanged();
								}
							}
						});
					} catch (NetworkException e) {
						// On any failure the list stays as cleared above, so the finally step
						// shows the no-result state next to the error toast.
						LogUtils.e(mContext, e.getMessage(), e);
						mHandler.obtainMessage(
								1001)
								.sendToTarget();
					} catch (NetworkTimeoutException e) {
						LogUtils.e(mContext, e.getMessage(), e);
						mHandler.obtainMessage(
								1002)
								.sendToTarget();
					} catch (ServerNotResponseException e) {
						LogUtils.e(mContext, e.getMessage(), e);
						mHandler.obtainMessage(
								1003)
								.sendToTarget();
					} catch (BusinessException e) {
						LogUtils.e(mContext, e.getMessage(), e);
						mHandler.obtainMessage(
								1004)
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
						mHandler.obtainMessage(
								1000, strMsg)
								.sendToTarget();
					} finally {
						// Runs after success and after every caught failure. It hides the loading
						// view and picks between the results and the empty state based on the
						// current list size.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								search_loading.setVisibility(View.GONE);
								if (mSearchedUserInfos.size() != 0) {
									no_friend_search_textview
											.setVisibility(View.GONE);
									search_result.setVisibility(View.VISIBLE);
									mWeChatInviteFriend
											.setVisibility(View.GONE);
								} else {
									no_friend_search_textview
											.setVisibility(View.VISIBLE);
									search_result.setVisibility(View.GONE);
									// Two seconds after an empty result the invite layout is shown
									// as well, and the no-result text stays visible.
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											no_friend_search_textview
													.setVisibility(View.VISIBLE);
											mWeChatInviteFriend
													.setVisibility(View.VISIBLE);
										}
									}, 2000);
								}
							}
						});
					}
				}
			}).start();
		} else {
			Toast.makeText(mContext, "好像没有网络...", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wechat_invite_friend:
			// The profile is read from the database only on the first click and cached afterwards.
			if (mUserBaseInfoModel == null) {
				mUserBaseInfoModel = mUserBaseInfoBiz.queryDB(mUserId);
			}
			// Builds the invite payload from uid, a type of "1", avatar and userName; Gson turns
			// the map into one JSON object string for ShareUtils.WxInviteAddFriend.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("uid", mUserBaseInfoModel.getUserId());
			map.put("type", String.valueOf(1));
			map.put("avatar", mUserBaseInfoModel.getAvatar());
			map.put("userName", mUserBaseInfoModel.getUserName());
			String json = new Gson().toJson(map);
			Log.e(TAG, "inviteInfo");
			ShareUtils.WxInviteAddFriend(mContext, json);
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the search action is handled. Returning false leaves the event unconsumed for any
		// other handling.
		switch (actionId) {
		case EditorInfo.IME_ACTION_SEARCH:
			mKeyword = mEtSearchWords.getText().toString();
			// Empty text, or text that StringUtils.isNull rejects, shows a toast and keeps focus
			// on the field instead of searching.
			if (mKeyword.equals("") || StringUtils.isNull(mKeyword)) {
				Toast.makeText(mContext, "搜索信息不能为空", Toast.LENGTH_SHORT).show();
				mEtSearchWords.requestFocus();
			} else {
				onSearch(mKeyword);
			}
			break;
		}
		return false;
	}

	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips the findViewById calls.
	 */
	class SearchResultItemHolder {
		ImageView search_result_head_icon;
		TextView add_friend_isfriend;
		TextView search_result_person_name;
		Button add_friend_request_btn;
		TextView add_friend_sended;
	}

	/**
	 * 搜索结果adapter
	 * 
	 */
	class SearchFriendResultAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private ListView mListview;
		/**
		 * Loads avatars through a callback; the scroll listener locks it while the list moves.
		 */
		private AsynImageLoader mImageLoader;

		public SearchFriendResultAdapter(Context context, ListView listView)
				throws ReLoginException {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mListview = listView;
			mImageLoader = new AsynImageLoader(mContext);
		}

		/**
		 * The count comes from the outer field, so reassigning mSearchedUserInfos and calling
		 * notifyDataSetChanged is enough to change what the list shows.
		 */
		@Override
		public int getCount() {
			return mSearchedUserInfos.size();
		}

		/**
		 * Returns no item object; rows are read from mSearchedUserInfos by position instead.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			SearchResultItemHolder holder = null;
			// A new row looks up its child views once and stores them as its tag; a recycled row
			// takes the holder back from its tag.
			if (convertView == null) {
				holder = new SearchResultItemHolder();
				convertView = mInflater.inflate(R.layout.search_result_item_,
						null);
				holder.search_result_head_icon = (ImageView) convertView
						.findViewById(R.id.search_result_head_icon);
				holder.add_friend_isfriend = (TextView) convertView
						.findViewById(R.id.add_friend_isfriend);
				holder.search_result_person_name = (TextView) convertView
						.findViewById(R.id.search_result_person_name);
				holder.add_friend_request_btn = (Button) convertView
						.findViewById(R.id.add_friend_request_btn);
				holder.add_friend_sended = (TextView) convertView
						.findViewById(R.id.add_friend_sended);
				convertView.setTag(holder);
			} else {
				holder = (SearchResultItemHolder) convertView.getTag();
			}

			final SearchedUserInfo searchUserInfo = mSearchedUserInfos
					.get(position);
			
			// The name is cut by StringUtils.subWithDots at 18, and a space is appended because
			// String.split drops trailing empty pieces. With keyword "ab", "abcab" splits to ["",
			// "c"] and loses the last match. "abcab " splits to ["", "c", " "], so both matches
			// are put back between the three pieces.
			String name = StringUtils.subWithDots(searchUserInfo.getUserName(), 18)+" ";
			// 关键字按字面拆分，高亮显示
			String[] res = name.split(Pattern.quote(mKeyword));
			
			// Each piece is wrapped in a black font tag, with the keyword in the highlight color
			// between pieces. htmlEncode escapes both, so characters like < or & in a name show as
			// text rather than as markup.
			String resTemp = "";
			for (int i = 0; i < res.length; i++) {
				resTemp +="<font color=\"#000000\">"+ TextUtils.htmlEncode(res[i]) + "</font>";
				if(i!=res.length-1){
					resTemp +="<font color=\"#5EC0E1\">"+ TextUtils.htmlEncode(mKeyword) + "</font>";
				}
			}
			
			holder.search_result_person_name
					.setText(Html.fromHtml(resTemp));
			
			// The checks run in this order, so the user's own row hides all three status views
			// whatever its flags are, and a sent request takes precedence over being a friend.
			if (mUserId.equals(searchUserInfo.getUserId())) {// 自己
				holder.add_friend_isfriend.setVisibility(View.GONE);
				holder.add_friend_request_btn.setVisibility(View.GONE);
				holder.add_friend_sended.setVisibility(View.GONE);
			} else if (searchUserInfo.isAdd()) {// 已经添加
				holder.add_friend_isfriend.setVisibility(View.GONE);
				holder.add_friend_request_btn.setVisibility(View.GONE);
				holder.add_friend_sended.setVisibility(View.VISIBLE);
			} else if (searchUserInfo.isBeFriend()) {// 已经是好友
				holder.add_friend_isfriend.setVisibility(View.VISIBLE);
				holder.add_friend_request_btn.setVisibility(View.GONE);
				holder.add_friend_sended.setVisibility(View.GONE);
			} else if (searchUserInfo.isCanAdd()) {// 可以添加好友
				holder.add_friend_isfriend.setVisibility(View.GONE);
				holder.add_friend_request_btn.setVisibility(View.VISIBLE);
				holder.add_friend_sended.setVisibility(View.GONE);
			}
			// Tagging the ImageView with its position lets the load callback find the row by tag.
			// A recycled row carries its new position, so a late bitmap goes to whichever row now
			// shows the position it was loaded for, if there is one.
			synchronized (mImageLoader) {
				holder.search_result_head_icon.setTag(position);
				mImageLoader.loadDrawable(holder.search_result_head_icon,
						position, searchUserInfo.getAvatar(), mLoaderImage);
			}

			// A final copy lets the click runnables update this row's views.
			final SearchResultItemHolder boundHolder = holder;
			holder.add_friend_request_btn
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog stays up until the worker's finally block dismisses it,
							// whatever the outcome.
							mDealDialog.show();
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										int iBizCode;
										// 服务器繁忙时重试
										do {
											iBizCode = mFriendBiz
													.addDS(searchUserInfo.getUserId());
										} while (iBizCode == 717);
										// Codes 0, 1700 and 1705 all switch the row to the sent
										// state and mark the item with setAdd, so a later getView
										// for this position shows the same state.
										if (iBizCode == 0
												|| 1700 == iBizCode
												|| 1705 == iBizCode) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													boundHolder.add_friend_isfriend
															.setVisibility(View.GONE);
													boundHolder.add_friend_request_btn
															.setVisibility(View.GONE);
													boundHolder.add_friend_sended
															.setVisibility(View.VISIBLE);
													searchUserInfo
															.setAdd();
												}
											});
										} else if (1702 == iBizCode) {// 已经是好友
											// This branch shows the friend view on the row and
											// also marks the item with setAdd.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													boundHolder.add_friend_request_btn
															.setVisibility(View.GONE);
													boundHolder.add_friend_sended
															.setVisibility(View.GONE);
													boundHolder.add_friend_isfriend
															.setVisibility(View.VISIBLE);
													searchUserInfo
															.setAdd();
												}
											});
										} else if (1704 == iBizCode) {
											// Codes 1704 and 1401 only toast and log and leave the
											// row unchanged; any other returned code changes
											// nothing on screen.
											ToastUtils.showShort(
													mContext,
													"不能添加自己为好友");
											LogUtils.e(mContext,
													"不能添加自己为好友", null);
										} else if (1401 == iBizCode) {
											ToastUtils.showShort(
													mContext,
													"用户" + searchUserInfo.getUserName() + "不存在");
											LogUtils.e(
													mContext,
													"用户\""
															+ searchUserInfo
																	.getUserId()
															+ "\"不存在，无法添加好友",
													null);
										}
									} catch (NetworkException e) {
										// Each failure maps to the same handler code as in
										// onSearch.
										LogUtils.e(mContext, e.getMessage(), e);
										mHandler.obtainMessage(
												1001)
												.sendToTarget();
									} catch (NetworkTimeoutException e) {
										LogUtils.e(mContext, e.getMessage(), e);
										mHandler.obtainMessage(
												1002)
												.sendToTarget();
									} catch (ServerNotResponseException e) {
										LogUtils.e(mContext, e.getMessage(), e);
										mHandler.obtainMessage(
												1003)
												.sendToTarget();
									} catch (BusinessException e) {
										LogUtils.e(mContext, e.getMessage(), e);
										mHandler.obtainMessage(
												1004)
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
										mHandler.obtainMessage(
												1000,
												strMsg).sendToTarget();
									} finally {
										// Runs for every outcome, exceptions included, so the
										// dialog never stays open after the request ends.
										mDealDialog.dismiss();
									}
								}
							}).start();
						}
					});
			return convertView;
		}

		/**
		 * 展现好友头像
		 */
		AsynImageLoader.LoadCallBack mLoaderImage = new AsynImageLoader.LoadCallBack() {
			// Receives the position the load was started for. The bitmap, rounded by ImageUtils,
			// is drawn only when the bitmap is non-null and a view tagged with that position is
			// still in the list.
			@Override
			public void load(Object imageView, int pos, Bitmap bit) {
				ImageView view = (ImageView) mListview.findViewWithTag(pos);
				if (view != null && bit != null) {
					view.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(
							mContext, bit));
				}
			}
		};

		/**
		 * 滑动监听
		 */
		AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
			// Locks the loader while the list is dragged or flung; when scrolling stops, loadImage
			// limits loading to the visible rows and unlocks it.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					loadImage();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					mImageLoader.lock();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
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
		 * Limits loading to the visible rows, then resumes the loader. The last visible position
		 * is clamped to getCount() - 1: with 10 items and a last visible position of 12, end
		 * becomes 9, and with no items it becomes -1.
		 */
		public void loadImage() {
			int start = mListview.getFirstVisiblePosition();
			int end = mListview.getLastVisiblePosition();
			if (end >= getCount()) {
				end = getCount() - 1;
			}
			mImageLoader.setLoadLimit(start, end);
			mImageLoader.unlock();
		}
	}

	/**
	 * 隐藏输入法
	 */
	public void hideInputMethod() {
		// hideSoftInputFromWindow needs the focused view's window token, so nothing happens when
		// no view has focus; HIDE_NOT_ALWAYS leaves open a keyboard the user opened explicitly.
		if (this.getCurrentFocus() != null
				&& this.getCurrentFocus().getWindowToken() != null) {
			mImm.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}

/*
 * Runs the entry screen, where an existing user logs in with a phone number or email and a
 * password, or a new user registers in three steps: send a code, enter the four-digit code, set a
 * password. Each button checks its input on the main thread, shows mDealDialog, and starts one
 * Runnable task on a new thread; the task calls a biz object and posts a result code or error code
 * to IncomingHandler, which hides the dialog and updates the panels on the main thread. mPhone
 * carries the address through the register steps, and a Handler-driven countdown decides when the
 * code can be asked for again. onResume first sends a user with a stored login id on to
 * RegisterActivity or ThemeActivity, and otherwise may show a pending invite dialog.
 */
package com.valdatec.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.biz.LoginBiz;
import com.valdatec.app.biz.RegisterBiz;
import com.valdatec.app.biz.UserBaseInfoBiz;
import com.valdatec.app.dao.SystemDao;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.widget.InputField;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.ToastUtils;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

/**
 * Every control registered with setOnClickListener(this) lands in onClick, which switches on the
 * view id. The sub-screen panels are plain layouts, and their visibility and slide animations
 * stand for the current step, so the visible panel is the only record of where the user is in the
 * flow.
 */
public class EntryActivity extends Activity implements OnClickListener {

	// LOG标签
	private static final String TAG = EntryActivity.class.getSimpleName();

	/**
	 * Result codes posted by the worker tasks. They share one switch in IncomingHandler with its
	 * error codes 1000 to 1004, so any new value must stay clear of that range.
	 */
	private static final int MSG_LOGIN_RESPONSE = 1;
	private static final int MSG_REGISTER_SEND_VERIFY_CODE_RESPONSE = 2;
	private static final int MSG_REGISTER_CHECK_VERIFY_CODE_RESPONSE = 3;
	private static final int MSG_REGISTER_REGAIN_VERIFY_CODE_RESPONSE = 4;
	private static final int MSG_REGISTER_SET_PASSWORD_RESPONSE = 5;

	// 界面变量
	private LinearLayout mLlytRoot;
	/**
	 * Title bar that the global layout listener in initCommonView hides while the soft keyboard
	 * takes screen space.
	 */
	private LinearLayout mLlytCommonTitle;

	// 子布局变量
	private RelativeLayout mRlytOldSubView;
	/**
	 * Four panels that share one area. onOldUserClick and onNewUserClick leave exactly one of them
	 * visible, and the register steps swap them with slide animations.
	 */
	private RelativeLayout mRlytNewSendSubView;
	private RelativeLayout mRlytNewVerifySubView;
	private RelativeLayout mRlytNewPasswordSubView;

	// 子布局2变量
	private TextView mTvOldUserUnChecked;
	/**
	 * Each tab has a checked and an unchecked TextView. Only the unchecked ones get click
	 * listeners, and both tab click methods flip all four visibilities together.
	 */
	private TextView mTvNewUserUnchecked;

	private TextView mTvOldUserChecked;

	private TextView mTvNewUserChecked;

	/**
	 * Built at most once, in onResume. It stays non-null after that, which also keeps it from
	 * being built again.
	 */
	private AlertDialog mWXinviteDialog;

	// 子布局3变量
	private InputField mCifOldPhone;
	private InputField mCifOldPassword;
	private EditText mEtOldPhone;
	private EditText mEtOldPassword;
	private ImageView mIvOldPhoneDelete;
	private ImageView mIvOldPasswordDelete;
	/**
	 * Warning row under each field. It has a left message and a right link, and each error sets
	 * the link's text and click listener itself. Typing in the field or leaving it hides the row.
	 */
	private RelativeLayout mRlytOldPhoneWarn;
	private RelativeLayout mRlytOldPasswordWarn;
	private TextView mTvOldPhoneLeftWarn;
	private TextView mTvOldPhoneRightWarn;
	private TextView mTvOldPasswordLeftWarn;
	private TextView mTvOldPasswordRightWarn;
	/**
	 * The RelativeLayout takes the click; the inner LinearLayout is the part that shakes when a
	 * check fails.
	 */
	private RelativeLayout mRlytOldStart;
	private LinearLayout mLlytOldStart;
	
	// 子布局4变量
	private InputField mCifNewPhone;
	private EditText mEtNewPhone;
	private ImageView mIvNewPhoneDelete;
	private RelativeLayout mRlytNewPhoneWarn;
	private TextView mTvNewPhoneLeftWarn;
	private TextView mTvNewPhoneRightWarn;
	private RelativeLayout mRlytNewSend;
	private LinearLayout mLlytNewSend;
	
	// 子布局5变量	
	private TextView mTvNewVerifyPhone;
	private InputField mCifNewVerifyCode;
	private EditText mEtNewVerifyCode;
	private ImageView mIvNewVerifyCodeDelete;
	private RelativeLayout mRlytNewVerifyCodeWarn;
	private TextView mTvNewVerifyCodeLeftWarn;
	private TextView mTvNewVerifyCodeRightWarn;
	/**
	 * Only one of the countdown and the regain link shows at a time: the countdown while
	 * mCountdown > 0, the regain link once it reaches zero. A visible verify-code warning hides
	 * both.
	 */
	private LinearLayout mLlytCountdown;
	private TextView mTvCountdown;
	private TextView mTvRegain;
	private LinearLayout mLlytLast;
	private LinearLayout mLlytNext;
	private TextView mTvNext;
	
	// 子布局6变量
	private InputField mCifNewPassword;
	private EditText mEtNewPassword;
	private ImageView mIvNewPasswordDelete;
	private RelativeLayout mRlytNewPasswordWarn;
	private TextView mTvNewPasswordLeftWarn;
	private TextView mTvNewPasswordRightWarn;
	/**
	 * Checked by default in initNewPasswordSubView, so a new password starts out shown as plain
	 * text.
	 */
	private CheckBox mChkShowPassword;
	private RelativeLayout mRlytFinish;
	private LinearLayout mLlytFinish;
	
	// 动画变量
	private Animation mAnimShake;
	/**
	 * Loaded once in initVariable and reused. mAnimRightIn carries a listener that each register
	 * transition replaces right before starting it.
	 */
	private Animation mAnimLeftOut;
	private Animation mAnimRightIn;
	private Animation mAnimLeftIn;
	private Animation mAnimRightOut;
	
	// Handler变量
	private Handler mHandler;
	
	/**
	 * Plain Handler on the main thread's looper, created in initVariable, that drives the
	 * one-second countdown ticks.
	 */
	private Handler mCountdownhandler;
	
	// 读秒任务
	private Runnable mCountdownRunnable = new Runnable() {
		
		// Reposts itself before updating, so one tick per second keeps going until update removes
		// the pending post. If the post came after update, the final removeCallbacks would find
		// nothing to remove and the ticks would never stop.
		public void run() {
			mCountdownhandler.postDelayed(this, 1000);
			update();
		}

		// Shows the value, then decrements it. Starting from 15, the label reads 15, 14, down to 1
		// over fifteen ticks, which leaves mCountdown at 0. The sixteenth tick removes the pending
		// post and, unless a warning is showing, swaps the countdown for the regain link.
		private void update(){
			if (mCountdown > 0) {
				mTvCountdown.setText(String.valueOf(mCountdown));
				mCountdown--;
			} else {
				mCountdownhandler.removeCallbacks(mCountdownRunnable);
				// While a warning row is visible, the countdown and regain link stay hidden. The
				// warning's close link or the next edit brings back the right one by checking
				// mCountdown.
				if (mRlytNewVerifyCodeWarn.getVisibility() == View.GONE) {
					mLlytCountdown.setVisibility(View.GONE);
					mTvRegain.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	// 对话框变量
	private ProgressDialog mDealDialog;
	
	// 上下文
	private Context mContext;
	
	// 资源
	private Resources mResources;
	
	// 业务模型
	private ImageBiz mImageBiz;
	/**
	 * Created lazily: LoginBiz and RegisterBiz inside the worker tasks, UserBaseInfoBiz in
	 * onResume or after a successful login. The UserBaseInfoBiz constructor can throw
	 * ReLoginException, which is why its creation sits inside try blocks.
	 */
	private LoginBiz mLoginBiz;
	private RegisterBiz mRegisterBiz;
	private UserBaseInfoBiz mUserBaseInfoBiz;
	
	// 登录id
	private String strUserId;
	
	// 微信邀请好友头像
	private Bitmap friendAvatar;

	// 临时变量
	private InputMethodManager mImm;
	
	/**
	 * Phone number or email entered on whichever tab started the last request. It is carried
	 * across the three register steps, kept in the saved instance state, and cleared after a login
	 * or registration succeeds.
	 */
	private String mPhone;
	/**
	 * Password read by onOldStartClick; LoginTask gets its own copy through its constructor.
	 */
	private String mPassword;
	/**
	 * Seconds left before the regain link appears. countdown sets it to 15 and each tick lowers it
	 * by one.
	 */
	private int mCountdown;
	
	// 常量intent传递
	public static final String STATE_PHONE = "phoneNum";
	/**
	 * Boolean extra read in onResume. When true, the stored preferences are cleared and the entry
	 * screen is shown instead of moving on. MSG_RELOGIN sets it when it starts this activity
	 * again.
	 */
	public static final String INTENT_MSG_IS_CLEAR_LOGIN_CACHE = "isClearLoginCache";
	/**
	 * Tells ThemeActivity whether it follows a fresh login (true) or an automatic pass-through
	 * from onResume (false).
	 */
	public static final String INTENT_MSG_IS_FIRST_LOGIN = "isFirstLogin";
	
	// 判断微信邀请是否处理
	private boolean isInvite = false;
	/**
	 * Set by either invite button. It is not saved, so a new activity instance starts with false
	 * again.
	 */
	private boolean isDeal = false;
	
	/**
	 * 创建界面
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_entry);
		
		// Only the entered phone survives recreation; every other field starts from its default.
		if (savedInstanceState != null) {
			mPhone = savedInstanceState.getString(STATE_PHONE);
		}
		
		// initVariable must run before initView, because the view setup reads mResources, which
		// initVariable fills.
		initVariable();
		initView();
		
		// 将该app注册到微信
		WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false).registerApp("YOUR_WEIXIN_APP_ID");
		
	}
	
	
	protected void onPause() {
		super.onPause();
	}
	
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		// Replaces the stored intent, so the next onResume reads the new extras, such as the
		// clear-login-cache flag, rather than those that first started the activity.
		setIntent(intent);
	}

	/**
	 * 	再次进入
	 */
	protected void onResume() {
		super.onResume();
		
		// Decides on every resume. A stored last-login user id sends the user on to
		// RegisterActivity or ThemeActivity, or clears the cache when asked. No stored id leaves
		// the entry screen up and may show a pending invite dialog.
		try {
			
			// 读取本地用户id
			strUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
			if (strUserId != null) {
				
				// 读取数据库版本
				SystemDao systemDao = new SystemDao(mContext);
				systemDao.getDatabaseVersion();
				
				// 读取本地用户id
				strUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
				
				// If the id read after the database call is null, the entry screen is built as for
				// a fresh start.
				if (strUserId != null) {
					// 读取intent传递内容
					Intent intent = getIntent();
					boolean isClearLoginCache = intent.getBooleanExtra(INTENT_MSG_IS_CLEAR_LOGIN_CACHE, false);
					// Clearing removes the stored preferences through AppPreferencesUtils.clear,
					// then rebuilds the views so the entry screen shows again.
					if (isClearLoginCache) {
						AppPreferencesUtils.clear(mContext);
						initView();
					} else {
						
						if (mUserBaseInfoBiz == null) {
							mUserBaseInfoBiz = new UserBaseInfoBiz(mContext);
						}
						
						// A profile without a user name or avatar sends the user to
						// RegisterActivity to finish it. A complete profile, and also no record at
						// all, goes to ThemeActivity.
						UserBaseInfoModel userBaseInfoModel = mUserBaseInfoBiz.queryDB(strUserId);
						if (userBaseInfoModel != null) {
							String strUserName = userBaseInfoModel.getUserName();
							String strAvatar = userBaseInfoModel.getAvatar();
							if (StringUtils.isNull(strUserName) || StringUtils.isNull(strAvatar)) {
								Intent intent1 = new Intent(this, RegisterActivity.class);
								startActivity(intent1);
								// Returns so that the ThemeActivity start below is skipped.
								return;
							} 
						}
						
						Intent intent1 = new Intent(this, ThemeActivity.class);
						intent1.putExtra(INTENT_MSG_IS_FIRST_LOGIN, false);
						// lastPageId 1 is also passed on the login-success path and by the
						// reset-password link.
						intent1.putExtra("lastPageId", 1);
						startActivity(intent1);
					}
				} else {
					initView();
				}
			} else {
				// No stored user: the entry screen stays, and an invite kept in preferences may be
				// offered.
				initView();
				
				isInvite = AppPreferencesUtils.getBoolean(mContext, "weixininviteflag");
				// isDeal limits the invite dialog to one showing per activity instance, and a
				// dialog already built is not built again on a later resume. Only invites of type
				// 1 with a stored uid get a dialog.
				if (isInvite && !isDeal && mWXinviteDialog == null) {
					
					// Reads type, uid, avatar and userName, which are stored alongside the invite
					// flag. Either dialog button removes the same keys and the flag.
					int wxFriendType = AppPreferencesUtils.getInt(mContext, "type");
					if (wxFriendType == 1) {
						String wxFriendUserId = AppPreferencesUtils.getString(mContext, "uid");
						if (wxFriendUserId != null) {
							
							final String wxFriendAvatar = AppPreferencesUtils.getString(mContext, "avatar");
							final String wxFriendName = AppPreferencesUtils.getString(mContext, "userName");
							
							// Made non-cancelable below, so the dialog leaves the screen only
							// through its two buttons.
							mWXinviteDialog = new AlertDialog.Builder(mContext).create();
							View mWXInviteDialogView = View.inflate(this, R.layout.dialog_weixin_chat_invite_two_choice, null);
							
							// 初始化按钮
					   		final Button mLeftButton = (Button) mWXInviteDialogView.findViewById(R.id.btn_dialog_two_choices_left);
					   		final Button mRightButton = (Button) mWXInviteDialogView.findViewById(R.id.btn_dialog_two_choices_right);
					   		
					   		final ImageView mWXInviteFriendAvatar = (ImageView)mWXInviteDialogView.findViewById(R.id.weixin_invite_friend_avatar);
					   		final TextView mWXInviteFriendName = (TextView)mWXInviteDialogView.findViewById(R.id.weixin_invite_friend_name);
					   		final TextView mWXInviteFriendDescription = (TextView)mWXInviteDialogView.findViewById(R.id.weixin_invite_friend_description);
					   		
					   		// Button and description texts are set in code rather than taken from
					   		// the layout.
					   		mLeftButton.setText("拒绝");
					   		mRightButton.setText("登录");
					   		mWXInviteFriendDescription.setText("登录后才能添加好友");
					   		mWXInviteFriendName.setText(wxFriendName);
					   		
					   		mWXinviteDialog.setCancelable(false);
					   		
					   		mWXinviteDialog.setView(mWXInviteDialogView);
					   		
					   		// A cached avatar is shown at once. Otherwise the fetch runs off the
					   		// main thread, and the dialog is shown only after the image is set on
					   		// the UI thread, unless the user has left the screen by then.
					   		if (mImageBiz.isAvatarCached(wxFriendAvatar)) {			// 已缓存图片
					   			friendAvatar = mImageBiz.getAvatarCache(wxFriendAvatar);
					   			mWXInviteFriendAvatar.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(mContext, friendAvatar));
								mWXinviteDialog.show();
					   		} else {
					   			// 从网络获取
								new Thread(new Runnable() {
									@Override
									public void run() {
										// Runs on the new thread. friendAvatar is written here and
										// then read in the UI runnable posted right after.
										friendAvatar = mImageBiz.getAvatarDS(wxFriendAvatar);
										EntryActivity.this.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												mWXInviteFriendAvatar.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(mContext, friendAvatar));
												if (!isFinishing()) {
													mWXinviteDialog.show();
												}
											}
										});
									}
								}).start();
					   		}
					   		
					   		// 拒绝按钮
					   		mLeftButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Both buttons do the same three things here: dismiss the
									// dialog, mark the invite as handled, and remove the stored
									// invite keys, so later resumes and new instances find no
									// flag.
									mWXinviteDialog.dismiss();
									isDeal = true;
									// 删除winxin invite信息
									AppPreferencesUtils.removeKey(mContext, "weixininviteflag");
									AppPreferencesUtils.removeKey(mContext, "avatar");
									AppPreferencesUtils.removeKey(mContext, "uid");
									AppPreferencesUtils.removeKey(mContext, "type");
									AppPreferencesUtils.removeKey(mContext, "userName");
								}
							});
					   		
					   		// 登录按钮
					   		mRightButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Same steps as the refuse button. The login itself is left to
									// the entry form still on screen.
									mWXinviteDialog.dismiss();
									isDeal = true;
									// 删除winxin invite信息
									AppPreferencesUtils.removeKey(mContext, "weixininviteflag");
									AppPreferencesUtils.removeKey(mContext, "avatar");
									AppPreferencesUtils.removeKey(mContext, "uid");
									AppPreferencesUtils.removeKey(mContext, "type");
									AppPreferencesUtils.removeKey(mContext, "userName");
								}
							});
						}
					}
				}
				
				
			}
		} catch (ReLoginException e) {
			// A ReLoginException from the user lookups becomes a MSG_RELOGIN message. Types 1 and
			// 2 each pick their own string resource, and the handler then starts this activity
			// again with the clear-cache flag.
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			if (e.getType() == 1) {
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2) {
				strMsg = mResources.getString(R.string.recover_token_password_error);
			}
			mHandler.obtainMessage(IncomingHandler.MSG_RELOGIN, strMsg).sendToTarget();
		}
	}
	
	/**
	 * 销毁界面
	 */
	protected void onDestroy() {
		super.onDestroy();
		// Stops any pending tick so the runnable no longer touches the views of the destroyed
		// activity; the fields are nulled afterwards.
		if (mCountdownhandler != null) {
			mCountdownhandler.removeCallbacks(mCountdownRunnable);
		}
		mCountdownhandler = null;
		mCountdownRunnable = null;
		mLoginBiz = null;
		mRegisterBiz = null;
	}

	/**
	 * 点击事件入口
	 */
	@Override
	public void onClick(View v) {
		// Only ids registered with this listener reach here. Unknown ids fall to the default
		// branch and do nothing.
		switch (v.getId()) {
		case R.id.tv_entry_old_user_unchecked:
			onOldUserClick();
			break;
		case R.id.tv_entry_new_user_unchecked:
			onNewUserClick();
			break;
		case R.id.rlyt_entry_new_password_finish:
			onFinishClick();
			break;
		case R.id.rlyt_entry_new_send_send:
			onNewSendClick();
			break;
		case R.id.tv_entry_new_verify_regain:
			onRegainClick();
			break;
		case R.id.llyt_entry_new_verify_last:
			onNewLastClick();
			break;
		case R.id.llyt_entry_new_verify_next:
			onNewNextClick();
			break;
		case R.id.rlyt_entry_old_start:
			onOldStartClick();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 按键响应
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back finishes this activity only on the first key-down event. Repeats from a held key
        // fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	finish();
            result = true;
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
	
	/**
	 *  点击界面取消输入法
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch events reach the activity only when no view consumes them, so a tap on empty space
		// hides the keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				// HIDE_NOT_ALWAYS leaves the keyboard up if it was opened with a forced request.
				mImm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * 保存界面状态
	 */
	protected void onSaveInstanceState(Bundle outState) {
		// Pairs with the read in onCreate under the same STATE_PHONE key.
		outState.putString(STATE_PHONE, mPhone);
	    super.onSaveInstanceState(outState);
	}
	
	/**
	 * 初始化变量
	 */
	private void initVariable() {
		
			mResources = this.getResources();
			// mContext is this activity. The worker tasks and the handler use it, so it must be
			// set before any task starts.
			mContext = this;
			mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			ExitActivity.getInstance().setTopActivity(this);
				
			// 内存初始化
			mAnimShake = AnimationUtils.loadAnimation(this, R.anim.entry_shake);
			mAnimLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
			mAnimRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
			mAnimLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
			mAnimRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
			// IncomingHandler is created on the main thread, so messages posted from worker
			// threads are handled there.
			mHandler = new IncomingHandler(this);
			mCountdownhandler = new Handler();
			
			mImageBiz = new ImageBiz(mContext, false);
			
			// 将该app注册到微信
			WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false).registerApp("YOUR_WEIXIN_APP_ID");
	}
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		
		// Order matters: initEntrySubView finds the four panels that initOldSubView and
		// initNewSubView search inside, and initCommonView sets up the mDealDialog that every
		// request uses.
		initCommonView();
		initEntrySubView();
		initOldSubView();
		initNewSubView();
	}
	
	/**
	 * 初始化子布局
	 */
	private void initEntrySubView() {
		mRlytOldSubView = (RelativeLayout)this.findViewById(R.id.include_entry_old);
		mRlytNewSendSubView = (RelativeLayout)this.findViewById(R.id.include_entry_new_send);
		mRlytNewVerifySubView = (RelativeLayout)this.findViewById(R.id.include_entry_new_verify);
		mRlytNewPasswordSubView = (RelativeLayout)this.findViewById(R.id.include_entry_new_password);
	}
	
	/**
	 *  公共通用
	 */
	private void initCommonView() {
		
		mLlytRoot = (LinearLayout)findViewById(R.id.llyt_entry_root);
		mLlytCommonTitle = (LinearLayout)findViewById(R.id.llyt_entry_title);
		
		mTvOldUserUnChecked = (TextView)this.findViewById(R.id.tv_entry_old_user_unchecked);
		mTvNewUserUnchecked = (TextView)this.findViewById(R.id.tv_entry_new_user_unchecked);
		mTvOldUserChecked = (TextView)this.findViewById(R.id.tv_entry_old_user_checked);
		mTvNewUserChecked = (TextView)this.findViewById(R.id.tv_entry_new_user_checked);
	
		mTvOldUserUnChecked.setOnClickListener(this);
		mTvNewUserUnchecked.setOnClickListener(this);
		
		// Built once: a resume while a request runs keeps the dialog that the handler dismisses.
		if (mDealDialog == null) {
			mDealDialog = new ProgressDialog(this);
		}
		// The title is set again on each call, whether the dialog is new or kept.
		mDealDialog.setTitle(mResources.getString(R.string.please_wait));
		
		// 软键盘弹出时隐藏标题栏
		mLlytRoot.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// The keyboard is taken as open when the window is more than 100 pixels taller
				// than the root layout. For example, a 1920 px window with a 1100 px layout gives
				// 820, so the title hides; a 60 px gap leaves the title shown.
				if (mLlytRoot.getRootView().getHeight() - mLlytRoot.getHeight() > 100) {
					mLlytCommonTitle.setVisibility(View.GONE);
				} else {
					mLlytCommonTitle.setVisibility(View.VISIBLE);
				}
			}
		});
		
		findViewById(R.id.llyt_entry_ad).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String URL_BUY = "http://shop.example/buy.do";
				Uri uri = Uri.parse(URL_BUY);
				// Opens the link with whatever app handles ACTION_VIEW for it.
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
	}
	
	/**
	 * 初始化探索界面
	 */
	private void initNewSubView() {
		initNewSendSubView();
		initNewVerifySubView();
		initNewPasswordSubView();
	}
	
	/**
	 * 	初始化新用户发送界面
	 */
	private void initNewSendSubView() {
		// Each InputField holds its own EditText and delete icon under shared ids, so lookups go
		// through the field and not through the activity.
		mCifNewPhone = (InputField)mRlytNewSendSubView.findViewById(R.id.input_field_entry_new_send_phone);
		mEtNewPhone = (EditText)mCifNewPhone.findViewById(R.id.et_input_field_input);
		mIvNewPhoneDelete = (ImageView)mCifNewPhone.findViewById(R.id.iv_input_field_delete);
		mRlytNewPhoneWarn = (RelativeLayout)mRlytNewSendSubView.findViewById(R.id.rlyt_entry_new_send_phone_warn);
		mTvNewPhoneLeftWarn = (TextView)mRlytNewPhoneWarn.findViewById(R.id.tv_input_field_warn_left_warn);
		mTvNewPhoneRightWarn = (TextView)mRlytNewPhoneWarn.findViewById(R.id.tv_input_field_warn_right_warn);
		mRlytNewSend = (RelativeLayout)mRlytNewSendSubView.findViewById(R.id.rlyt_entry_new_send_send);
		mLlytNewSend = (LinearLayout)mRlytNewSendSubView.findViewById(R.id.llyt_entry_new_send_send);
		
		mRlytNewSend.setOnClickListener(this);
		mEtNewPhone.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus, the delete icon appears only when there is text. On losing focus, both
				// the icon and the warning row hide. The other input fields follow the same
				// pattern.
				if (hasFocus) {
					if (StringUtils.getStringLength(mEtNewPhone.getText().toString()) != 0) {
						mIvNewPhoneDelete.setVisibility(View.VISIBLE);
					}
				} else {
					mIvNewPhoneDelete.setVisibility(View.GONE);
					mRlytNewPhoneWarn.setVisibility(View.GONE);
				}
			}
		});
		mEtNewPhone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit hides the warning row, so a stale error never stays next to changed
				// text.
				mRlytNewPhoneWarn.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 *  初始化新用户密令界面
	 */
	private void initNewVerifySubView() {
		mTvNewVerifyPhone = (TextView)mRlytNewVerifySubView.findViewById(R.id.tv_entry_new_verify_phone);
		mCifNewVerifyCode = (InputField)mRlytNewVerifySubView.findViewById(R.id.input_field_entry_new_verify_verify_code);
		mEtNewVerifyCode = (EditText)mCifNewVerifyCode.findViewById(R.id.et_input_field_input);
		mIvNewVerifyCodeDelete = (ImageView)mCifNewVerifyCode.findViewById(R.id.iv_input_field_delete);
		mRlytNewVerifyCodeWarn = (RelativeLayout)mRlytNewVerifySubView.findViewById(R.id.rlyt_entry_new_verify_verify_code_warn);
		mTvNewVerifyCodeLeftWarn = (TextView)mRlytNewVerifyCodeWarn.findViewById(R.id.tv_input_field_warn_left_warn);
		mTvNewVerifyCodeRightWarn = (TextView)mRlytNewVerifyCodeWarn.findViewById(R.id.tv_input_field_warn_right_warn);
		mLlytCountdown = (LinearLayout)mRlytNewVerifySubView.findViewById(R.id.llyt_entry_new_verify_countdown);
		mTvCountdown = (TextView)mRlytNewVerifySubView.findViewById(R.id.tv_entry_new_verify_countdown);
		mTvRegain = (TextView)mRlytNewVerifySubView.findViewById(R.id.tv_entry_new_verify_regain);
		mLlytLast = (LinearLayout)mRlytNewVerifySubView.findViewById(R.id.llyt_entry_new_verify_last);
		mLlytNext = (LinearLayout)mRlytNewVerifySubView.findViewById(R.id.llyt_entry_new_verify_next);
		mTvNext = (TextView)mRlytNewVerifySubView.findViewById(R.id.tv_entry_new_verify_next);
		
		mLlytLast.setOnClickListener(this);
		mLlytNext.setOnClickListener(this);
		mTvRegain.setOnClickListener(this);
		
		// Cleared before the watcher below is added, so this clear does not trigger it.
		mEtNewVerifyCode.setText(null);
		mEtNewVerifyCode.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (StringUtils.getStringLength(mEtNewVerifyCode.getText().toString()) != 0) {
						mIvNewVerifyCodeDelete.setVisibility(View.VISIBLE);
					}
				} else {
					mIvNewVerifyCodeDelete.setVisibility(View.GONE);
					mRlytNewVerifyCodeWarn.setVisibility(View.GONE);
				}
			}
		});
		
		
		mEtNewVerifyCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				mRlytNewVerifyCodeWarn.setVisibility(View.GONE);
				// After an edit, the countdown or the regain link comes back depending on
				// mCountdown, undoing what a warning hid.
				if (mCountdown > 0) {
					mLlytCountdown.setVisibility(View.VISIBLE);
					mTvRegain.setVisibility(View.GONE);
				} else {
					mLlytCountdown.setVisibility(View.GONE);
					mTvRegain.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 *  初始化新用户密码界面
	 */
	private void initNewPasswordSubView() {
		mCifNewPassword = (InputField)mRlytNewPasswordSubView.findViewById(R.id.input_field_entry_new_password_password);
		mEtNewPassword = (EditText)mCifNewPassword.findViewById(R.id.et_input_field_input);
		mIvNewPasswordDelete = (ImageView)mCifNewPassword.findViewById(R.id.iv_input_field_delete);
		mRlytNewPasswordWarn = (RelativeLayout)mRlytNewPasswordSubView.findViewById(R.id.rlyt_entry_new_password_password_warn);
		mTvNewPasswordLeftWarn = (TextView)mRlytNewPasswordWarn.findViewById(R.id.tv_input_field_warn_left_warn);
		mTvNewPasswordRightWarn = (TextView)mRlytNewPasswordWarn.findViewById(R.id.tv_input_field_warn_right_warn);
		mChkShowPassword = (CheckBox)mRlytNewPasswordSubView.findViewById(R.id.chk_entry_new_password_show_password);
		mRlytFinish = (RelativeLayout)mRlytNewPasswordSubView.findViewById(R.id.rlyt_entry_new_password_finish);
		mLlytFinish = (LinearLayout)mRlytNewPasswordSubView.findViewById(R.id.llyt_entry_new_password_finish);
		
		mRlytFinish.setOnClickListener(this);
		mChkShowPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mEtNewPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);	
					// Keeps the cursor at the end of the text after the input type changes.
					mEtNewPassword.setSelection(mEtNewPassword.getText().toString().length());
				}else {
					mEtNewPassword.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mEtNewPassword.setSelection(mEtNewPassword.getText().toString().length());
				}
			}
		});
		// Called after the listener is set, so the plain-text input type takes effect at once.
		mChkShowPassword.setChecked(true);
		
		mEtNewPassword.setText(null);
		mEtNewPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (StringUtils.getStringLength(mEtNewPassword.getText().toString()) != 0) {
						mIvNewPasswordDelete.setVisibility(View.VISIBLE);
					}
				} else {
					mIvNewPasswordDelete.setVisibility(View.GONE);
					mRlytNewPasswordWarn.setVisibility(View.GONE);
					// The show-password box hides while a password warning shows, and comes back
					// on focus loss or on any edit.
					mChkShowPassword.setVisibility(View.VISIBLE);
				}
			}
		});
		
		mEtNewPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				mRlytNewPasswordWarn.setVisibility(View.GONE);
				mChkShowPassword.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * 	初始化以往用户界面
	 */
	private void initOldSubView() {
		mCifOldPhone = (InputField)mRlytOldSubView.findViewById(R.id.input_field_entry_old_phone);
		mCifOldPassword = (InputField)mRlytOldSubView.findViewById(R.id.input_field_entry_old_password);
		mEtOldPhone = (EditText)mCifOldPhone.findViewById(R.id.et_input_field_input);
		mEtOldPassword = (EditText)mCifOldPassword.findViewById(R.id.et_input_field_input);
		mIvOldPhoneDelete = (ImageView)mCifOldPhone.findViewById(R.id.iv_input_field_delete);
		mIvOldPasswordDelete = (ImageView)mCifOldPassword.findViewById(R.id.iv_input_field_delete);
		mRlytOldPhoneWarn = (RelativeLayout)mRlytOldSubView.findViewById(R.id.rlyt_entry_old_phone_warn);
		mRlytOldPasswordWarn = (RelativeLayout)mRlytOldSubView.findViewById(R.id.rlyt_entry_old_password_warn);
		mTvOldPhoneLeftWarn = (TextView)mRlytOldPhoneWarn.findViewById(R.id.tv_input_field_warn_left_warn);
		mTvOldPhoneRightWarn = (TextView)mRlytOldPhoneWarn.findViewById(R.id.tv_input_field_warn_right_warn);
		mTvOldPasswordLeftWarn = (TextView)mRlytOldPasswordWarn.findViewById(R.id.tv_input_field_warn_left_warn);
		mTvOldPasswordRightWarn = (TextView)mRlytOldPasswordWarn.findViewById(R.id.tv_input_field_warn_right_warn);
		mRlytOldStart = (RelativeLayout)mRlytOldSubView.findViewById(R.id.rlyt_entry_old_start);
		mLlytOldStart = (LinearLayout)mRlytOldSubView.findViewById(R.id.llyt_entry_old_start);
		
		// The login phone field takes focus first, so the focus-based checks in onOldStartClick
		// start from the phone branch.
		mEtOldPhone.requestFocus();
		mRlytOldStart.setOnClickListener(this);
		mEtOldPhone.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (StringUtils.getStringLength(mEtOldPhone.getText().toString()) != 0) {
						mIvOldPhoneDelete.setVisibility(View.VISIBLE);
					}
				} else {
					mIvOldPhoneDelete.setVisibility(View.GONE);
					mRlytOldPhoneWarn.setVisibility(View.GONE);
				}
			}
		});
		mEtOldPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (StringUtils.getStringLength(mEtOldPassword.getText().toString()) != 0) {
						mIvOldPasswordDelete.setVisibility(View.VISIBLE);
					}
				} else {
					mIvOldPasswordDelete.setVisibility(View.GONE);
					mRlytOldPasswordWarn.setVisibility(View.GONE);
				}
			}
		});
		mEtOldPhone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				mRlytOldPhoneWarn.setVisibility(View.GONE);
			}
		});
		mEtOldPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				mRlytOldPasswordWarn.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * 显示以往用户界面
	 */
	private void onOldUserClick() {
		// Shows the login panel and hides all three register panels, whatever step registration
		// had reached.
		mTvOldUserChecked.setVisibility(View.VISIBLE);
		mTvOldUserUnChecked.setVisibility(View.GONE);
		mTvNewUserChecked.setVisibility(View.GONE);
		mTvNewUserUnchecked.setVisibility(View.VISIBLE);
		mRlytNewSendSubView.setVisibility(View.GONE);
		mRlytNewVerifySubView.setVisibility(View.GONE);
		mRlytNewPasswordSubView.setVisibility(View.GONE);
		mRlytOldSubView.setVisibility(View.VISIBLE);
		
		// Focus goes to the phone field so that onOldStartClick runs its phone-first checks.
		mEtOldPhone.requestFocus();
	}

	/**
	 * 显示探索界面
	 */
	private void onNewUserClick() {
		
		mTvOldUserChecked.setVisibility(View.GONE);
		mTvOldUserUnChecked.setVisibility(View.VISIBLE);
		mTvNewUserChecked.setVisibility(View.VISIBLE);
		mTvNewUserUnchecked.setVisibility(View.GONE);
		mRlytOldSubView.setVisibility(View.GONE);
		mRlytNewVerifySubView.setVisibility(View.GONE);
		mRlytNewPasswordSubView.setVisibility(View.GONE);
		// Always starts registration at the send step; the verify and password panels are hidden.
		mRlytNewSendSubView.setVisibility(View.VISIBLE);
		
		mEtNewPhone.requestFocus();
	}
	
	/**
	 * 通过手机号或邮箱注册
	 */
	private void onNewSendClick() {
		// mPhone is set from this field before any check, so the later steps and the handler's
		// warnings use exactly what was sent.
		mPhone = mEtNewPhone.getText().toString().trim();
		int iPhoneLength = StringUtils.getStringLength(mPhone);
		// Empty input, and input that is neither eleven digits nor an email, each get their own
		// warning and a shake, with no link on the right side.
		if (iPhoneLength == 0) {
			mTvNewPhoneLeftWarn.setText(this.getString(R.string.input_phone));
			mTvNewPhoneRightWarn.setText(null);
			mTvNewPhoneRightWarn.setOnClickListener(null);
			mRlytNewPhoneWarn.setVisibility(View.VISIBLE);
			newSendShake();
		} else if (!Pattern.matches("^\\d{11}$", mPhone) && !Pattern.matches("^[0-9a-zA-Z][_.0-9a-zA-Z-]{0,43}@([0-9a-zA-Z][0-9a-zA-Z-]{0,30}[0-9a-zA-Z].){1,4}[a-zA-Z]{2,4}$", mPhone)) {
			mTvNewPhoneLeftWarn.setText(this.getString(R.string.wrong_phone));
			mTvNewPhoneRightWarn.setText(null);
			mTvNewPhoneRightWarn.setOnClickListener(null);
			mRlytNewPhoneWarn.setVisibility(View.VISIBLE);
			newSendShake();
		} else {
			
			mDealDialog.setMessage(mResources.getString(R.string.sending_message));
			mDealDialog.show();	
			// The task gets its own copy of mPhone, so later edits to the field do not change the
			// request already in flight.
			Thread sendVerifyCodeThread = new Thread(new SendVerifyCodeTask(mPhone));
			sendVerifyCodeThread.start();
		}
	}
	
	/**
	 *  回到手机号输入界面
	 */
	private void onNewLastClick() {
		// Makes the send panel visible before both animations start, and hides the verify panel
		// only when the slide-in ends, so both panels show during the transition. The countdown
		// keeps running.
		mRlytNewSendSubView.setVisibility(View.VISIBLE);
		
		// New instances each time, so the listener set below belongs only to this backward
		// transition.
		mAnimLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		mAnimRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
		
		mAnimLeftIn.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mRlytNewVerifySubView.setVisibility(View.GONE);
			}
		});
		
		mRlytNewVerifySubView.startAnimation(mAnimRightOut);
		mRlytNewSendSubView.startAnimation(mAnimLeftIn);
	}
	
	/**
	 * 验证密令
	 */
	private void onNewNextClick() {
		// The code is trimmed; a valid code is exactly four digits, so 0123 passes and 123 or 12a4
		// fail.
		String strVerifyCode = mEtNewVerifyCode.getText().toString().trim();
    	int iVerifyCodeLength = StringUtils.getStringLength(strVerifyCode);
    	if (iVerifyCodeLength == 0) {
			// The warning row takes the place of the countdown and the regain link, so both hide.
			// Its underlined close link puts back the right one.
			mLlytCountdown.setVisibility(View.GONE);
			mTvRegain.setVisibility(View.GONE);
    		mTvNewVerifyCodeLeftWarn.setText(this.getString(R.string.input_verify_code));
    		mTvNewVerifyCodeRightWarn.setText(Html.fromHtml("<u>" + this.getString(R.string.close) + "</u>"));
    		mTvNewVerifyCodeRightWarn.setOnClickListener(new OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				mRlytNewVerifyCodeWarn.setVisibility(View.GONE);
    				if (mCountdown > 0) {
    					mLlytCountdown.setVisibility(View.VISIBLE);
    					mTvRegain.setVisibility(View.GONE);
    				} else {
    					mLlytCountdown.setVisibility(View.GONE);
    					mTvRegain.setVisibility(View.VISIBLE);
    				}
    			}
    		});
    		mRlytNewVerifyCodeWarn.setVisibility(View.VISIBLE);
    		newVerifyShake();
		} else if (!Pattern.matches("^\\d{4}$", strVerifyCode)) {
			mLlytCountdown.setVisibility(View.GONE);
			mTvRegain.setVisibility(View.GONE);
    		mTvNewVerifyCodeLeftWarn.setText(this.getString(R.string.wrong_verify_code));
    		mTvNewVerifyCodeRightWarn.setText(Html.fromHtml("<u>" + this.getString(R.string.close) + "</u>"));
    		mTvNewVerifyCodeRightWarn.setOnClickListener(new OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				mRlytNewVerifyCodeWarn.setVisibility(View.GONE);
    				if (mCountdown > 0) {
    					mLlytCountdown.setVisibility(View.VISIBLE);
    					mTvRegain.setVisibility(View.GONE);
    				} else {
    					mLlytCountdown.setVisibility(View.GONE);
    					mTvRegain.setVisibility(View.VISIBLE);
    				}
    			}
    		});
    		mRlytNewVerifyCodeWarn.setVisibility(View.VISIBLE);
    		newVerifyShake();
		} else {
			mDealDialog.setMessage(mResources.getString(R.string.varifying_code));
			mDealDialog.show();	
			
			// Uses mPhone from the send step, so the code is checked against the address it was
			// sent to.
			Thread checkVerifyCodeThread = new Thread(new CheckVerifyCodeTask(mPhone, strVerifyCode));
			checkVerifyCodeThread.start();
		}
	}
	
	/**
	 * 重新获取密令
	 */
	private void onRegainClick() {
		// No input check here: the code is sent again to mPhone as stored by the send step.
		mDealDialog.setMessage(mResources.getString(R.string.sending_message));
		mDealDialog.show();	
		
		Thread regainVerifyCodeThread = new Thread(new RegainVerifyCodeTask(mPhone));
		regainVerifyCodeThread.start();
	}
	
	/**
	 * 密码设置完成
	 */
    private void onFinishClick() {
    	// The password is not trimmed, so spaces count toward the length.
    	String strPassword = mEtNewPassword.getText().toString();
    	int iPasswordLength = StringUtils.getStringLength(strPassword);
    	if (iPasswordLength == 0) {
    		mTvNewPasswordLeftWarn.setText(this.getString(R.string.no_set_password_yet));
    		mTvNewPasswordRightWarn.setText(null);
    		mTvNewPasswordRightWarn.setOnClickListener(null);
    		mRlytNewPasswordWarn.setVisibility(View.VISIBLE);
    		mChkShowPassword.setVisibility(View.GONE);
    		newPasswordShake();
		} else if (iPasswordLength < 6 || iPasswordLength > 16) {
			mTvNewPasswordLeftWarn.setText(this.getString(R.string.password_length_warn));
			mTvNewPasswordRightWarn.setText(null);
			mTvNewPasswordRightWarn.setOnClickListener(null);
    		mRlytNewPasswordWarn.setVisibility(View.VISIBLE);
    		mChkShowPassword.setVisibility(View.GONE);
    		newPasswordShake();
    	} else {
    		// 注册
    		mDealDialog.setMessage(mResources.getString(R.string.registering));
    		mDealDialog.show();	  	
    		
    		Thread setPasswordThread = new Thread(new SetPasswordTask(mPhone, strPassword));
    		setPasswordThread.start();
    	}
    	
	}
	
    /**
     * 以往用户按钮的点击
     */
    private void onOldStartClick() {
    	// Which checks run depends on the focused field. Phone focused: phone empty, phone format,
    	// then password empty and length, moving focus to the password for its errors. Password
    	// focused: password empty and length, then phone format, moving focus to the phone for
    	// that error. Neither focused: no check runs, and login starts with whatever was typed.
    	mPhone = mEtOldPhone.getText().toString().trim();
    	mPassword = mEtOldPassword.getText().toString();
        int iPhoneLength = StringUtils.getStringLength(mPhone);
        int iPasswordLength = StringUtils.getStringLength(mPassword);
        boolean isPhoneHasFocus = mEtOldPhone.isFocused();
        boolean isPasswordHasFocus = mEtOldPassword.isFocused();
        if (isPhoneHasFocus) {
        	if (iPhoneLength == 0) {
        		// Each error hides the other field's warning, so only one row shows at a time.
        		mRlytOldPasswordWarn.setVisibility(View.GONE);
        		mTvOldPhoneLeftWarn.setText(this.getString(R.string.input_phone));
        		mTvOldPhoneRightWarn.setText(null);
        		mTvOldPhoneRightWarn.setOnClickListener(null);
        		mRlytOldPhoneWarn.setVisibility(View.VISIBLE);
        		oldStartShake();
        		return;
    		} else if (!Pattern.matches("^\\d{11}$", mPhone) && !Pattern.matches("^[0-9a-zA-Z][_.0-9a-zA-Z-]{0,43}@([0-9a-zA-Z][0-9a-zA-Z-]{0,30}[0-9a-zA-Z].){1,4}[a-zA-Z]{2,4}$", mPhone)) {
    			mRlytOldPasswordWarn.setVisibility(View.GONE);
    			mTvOldPhoneLeftWarn.setText(this.getString(R.string.wrong_phone));
    			mTvOldPhoneRightWarn.setText(null);
    			mTvOldPhoneRightWarn.setOnClickListener(null);
        		mRlytOldPhoneWarn.setVisibility(View.VISIBLE);
        		oldStartShake();
        		return;
    		} else {
    			if (iPasswordLength == 0) {
    				mRlytOldPhoneWarn.setVisibility(View.GONE);
    				mEtOldPassword.requestFocus();
    				mTvOldPasswordLeftWarn.setText(this.getString(R.string.input_password));
    				mTvOldPasswordRightWarn.setText(null);
    				mTvOldPasswordRightWarn.setOnClickListener(null);
    	    		mRlytOldPasswordWarn.setVisibility(View.VISIBLE);
    	    		oldStartShake();
    	    		return;
    			} else if (iPasswordLength < 6 || iPasswordLength > 16) {
    				mRlytOldPhoneWarn.setVisibility(View.GONE);
    				mEtOldPassword.requestFocus();
    				mTvOldPasswordLeftWarn.setText(this.getString(R.string.password_length_warn));
    				mTvOldPasswordRightWarn.setText(null);
    				mTvOldPasswordRightWarn.setOnClickListener(null);
    	    		mRlytOldPasswordWarn.setVisibility(View.VISIBLE);
    	    		oldStartShake();
    	    		return;
    			} 
    		}
		} else if (isPasswordHasFocus) {
			if (iPasswordLength == 0) {
				mRlytOldPhoneWarn.setVisibility(View.GONE);
				mTvOldPasswordLeftWarn.setText(this.getString(R.string.input_password));
				mTvOldPasswordRightWarn.setText(null);
				mTvOldPasswordRightWarn.setOnClickListener(null);
	    		mRlytOldPasswordWarn.setVisibility(View.VISIBLE);
	    		oldStartShake();
	    		return;
			} else if (iPasswordLength < 6 || iPasswordLength > 16) {
				mRlytOldPhoneWarn.setVisibility(View.GONE);
				mTvOldPasswordLeftWarn.setText(this.getString(R.string.password_length_warn));
				mTvOldPasswordRightWarn.setText(null);
				mTvOldPasswordRightWarn.setOnClickListener(null);
	    		mRlytOldPasswordWarn.setVisibility(View.VISIBLE);
	    		oldStartShake();
	    		return;
			} else {
				// An empty phone fails this format check too, so it gets the wrong-phone message
				// and not the input-phone one.
				if (!Pattern.matches("^\\d{11}$", mPhone) && !Pattern.matches("^[0-9a-zA-Z][_.0-9a-zA-Z-]{0,43}@([0-9a-zA-Z][0-9a-zA-Z-]{0,30}[0-9a-zA-Z].){1,4}[a-zA-Z]{2,4}$", mPhone)) {
					mRlytOldPasswordWarn.setVisibility(View.GONE);
					mEtOldPhone.requestFocus();
	    			mTvOldPhoneLeftWarn.setText(this.getString(R.string.wrong_phone));
	    			mTvOldPhoneRightWarn.setText(null);
	    			mTvOldPhoneRightWarn.setOnClickListener(null);
	        		mRlytOldPhoneWarn.setVisibility(View.VISIBLE);
	        		oldStartShake();
	        		return;
	    		} else {
	    			if (iPasswordLength == 0) {
	    				mRlytOldPhoneWarn.setVisibility(View.GONE);
	    				mTvOldPasswordLeftWarn.setText(this.getString(R.string.input_password));
	    				mTvOldPasswordRightWarn.setText(null);
	    				mTvOldPasswordRightWarn.setOnClickListener(null);
	    	    		mRlytOldPasswordWarn.setVisibility(View.VISIBLE);
	    	    		oldStartShake();
	    	    		return;
	    			}
	    		}
			} 
		}
        
        // 登录
        mDealDialog.setMessage(mResources.getString(R.string.logining));
		// Reached only when no check returned early.
		mDealDialog.show();
		
        Thread loginThread = new Thread(new LoginTask(mPhone, mPassword));
        loginThread.start();
	}

	/**
	 * 读秒15秒
	 */
	private void countdown() {
		// Removes any pending tick first, so calling this again restarts from 15 instead of
		// running two tick chains at double speed.
		mCountdownhandler.removeCallbacks(mCountdownRunnable);
		mCountdown = 15;
		mCountdownhandler.post(mCountdownRunnable);
	}

	/********************************* 抖动界面 ***********************************************/
	/**
	 * 抖动指定界面
	 */
	private void oldStartShake() {
		// Each failed check shakes the button area of its own panel with the shared mAnimShake.
		mLlytOldStart.startAnimation(mAnimShake);
	}
	private void newSendShake() {
		mLlytNewSend.startAnimation(mAnimShake);
	}
	private void newVerifyShake() {
		mTvNext.startAnimation(mAnimShake);
	}
	private void newPasswordShake() {
		mLlytFinish.startAnimation(mAnimShake);
	}
	
	/**
	 * 登录
	 *
	 */
	class LoginTask implements Runnable{

		/**
		 * Copies of phone and password taken on the main thread. The task never reads the fields,
		 * which may change while it runs.
		 */
		private String mPhone;
		private String mPassword;

		public LoginTask(String strPhone, String strPassword) {
			mPhone = strPhone;
			mPassword = strPassword;
		}

		@Override
		public void run() {
			// Runs on a worker thread. The result code and each caught exception end in one
			// handler message, and that message is what dismisses the progress dialog.
			try {
				if (mLoginBiz == null) {
					mLoginBiz = new LoginBiz(mContext);
				}
				// The returned code goes into msg.obj as an Integer. The handler unboxes it and
				// acts on 0, 1001 and 1500, ignoring any other value.
				int iBizCode = mLoginBiz.loginDS(mPhone, mPassword, null);
				mHandler.obtainMessage(MSG_LOGIN_RESPONSE,
						iBizCode).sendToTarget();
			} catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				// No text is attached here; for this code the handler shows its own
				// network_instability string.
				mHandler.obtainMessage(IncomingHandler.MSG_NETWORK_RROR)
						.sendToTarget();
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(IncomingHandler.MSG_NETWORK_TIMEOUT)
						.sendToTarget();
			} catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(
						IncomingHandler.MSG_SERVER_NOT_RESPONSE).sendToTarget();
			} catch (BusinessException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(IncomingHandler.MSG_SERVER_ERROR)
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
				mHandler.obtainMessage(IncomingHandler.MSG_RELOGIN, strMsg)
						.sendToTarget();
			}
		}
	}
	
	/**
	 * 发送密令
	 *
	 */
	class SendVerifyCodeTask implements Runnable {

		private String mPhone;

		public SendVerifyCodeTask(String strPhone) {
			mPhone = strPhone;
		}
		
		@Override
		public void run() {
			try {
				 if (mRegisterBiz == null) {
		            	mRegisterBiz = new RegisterBiz(mContext);
		            }
				// On code 0 the handler slides to the verify panel and starts the countdown; 1100
				// and 1300 give a warning or a toast.
				int iBizCode = mRegisterBiz.sendVerifyCodeDS(mPhone);
				mHandler.obtainMessage(MSG_REGISTER_SEND_VERIFY_CODE_RESPONSE, iBizCode).sendToTarget();
			} catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(IncomingHandler.MSG_NETWORK_RROR,
						mResources.getString(R.string.network_instability)).sendToTarget();
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(IncomingHandler.MSG_NETWORK_TIMEOUT)
						.sendToTarget();
			} catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(
						IncomingHandler.MSG_SERVER_NOT_RESPONSE).sendToTarget();
			} catch (BusinessException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(IncomingHandler.MSG_SERVER_ERROR)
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
				mHandler.obtainMessage(IncomingHandler.MSG_RELOGIN, strMsg)
						.sendToTarget();
			}
		}
	}
	
	/**
	 * 验证密令
	 *
	 */
	class CheckVerifyCodeTask implements Runnable {

		private String mPhone;
		private String mVerifyCode;

		public CheckVerifyCodeTask(String strPhone, String strVerifyCode) {
			mPhone = strPhone;
			mVerifyCode = strVerifyCode;
		}
		
		@Override
		public void run() {
			try {
				 if (mRegisterBiz == null) {
		            	mRegisterBiz = new RegisterBiz(mContext);
		            }
				// On code 0 the handler slides to the password panel; 1301 shows the wrong-code
				// warning.
				int iBizCode = mRegisterBiz.checkVerifyCodeDS(mPhone, mVerifyCode);
				mHandler.obtainMessage(MSG_REGISTER_CHECK_VERIFY_CODE_RESPONSE, iBizCode).sendToTarget();
			} catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(IncomingHandler.MSG_NETWORK_RROR,
						mResources.getString(R.string.network_instability)).sendToTarget();
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(IncomingHandler.MSG_NETWORK_TIMEOUT)
						.sendToTarget();
			} catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(
						IncomingHandler.MSG_SERVER_NOT_RESPONSE).sendToTarget();
			} catch (BusinessException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(IncomingHandler.MSG_SERVER_ERROR)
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
				mHandler.obtainMessage(IncomingHandler.MSG_RELOGIN, strMsg)
						.sendToTarget();
			}
		}
	}
	
	/**
	 * 重新获取密令
	 *
	 */
	class RegainVerifyCodeTask implements Runnable {

		private String mPhone;

		public RegainVerifyCodeTask(String strPhone) {
			mPhone = strPhone;
		}
		
		@Override
		public void run() {
			try {
				if (mRegisterBiz == null) {
		           	 mRegisterBiz = new RegisterBiz(mContext);
		        }
				// Same call as in SendVerifyCodeTask; only the message code differs, so the
				// handler restarts the countdown in place instead of changing panels.
				int iBizCode = mRegisterBiz.sendVerifyCodeDS(mPhone);
				mHandler.obtainMessage(MSG_REGISTER_REGAIN_VERIFY_CODE_RESPONSE, iBizCode).sendToTarget();
			} catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(IncomingHandler.MSG_NETWORK_RROR,
						mResources.getString(R.string.network_instability)).sendToTarget();
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(IncomingHandler.MSG_NETWORK_TIMEOUT)
						.sendToTarget();
			} catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(
						IncomingHandler.MSG_SERVER_NOT_RESPONSE).sendToTarget();
			} catch (BusinessException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(IncomingHandler.MSG_SERVER_ERROR)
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
				mHandler.obtainMessage(IncomingHandler.MSG_RELOGIN, strMsg)
						.sendToTarget();
			}
		}
	}
	
	/**
	 * 设置密码
	 *
	 */
	class SetPasswordTask implements Runnable {

		private String mPhone;
		private String mPassword;

		public SetPasswordTask(String strPhone, String strPassword) {
			mPhone = strPhone;
			mPassword = strPassword;
		}
		
		@Override
		public void run() {
			try {
				if (mRegisterBiz == null) {
		           	 mRegisterBiz = new RegisterBiz(mContext);
		        }
				// On code 0 the handler moves on to RegisterActivity; 1302 sends the user back to
				// the send step.
				int iBizCode = mRegisterBiz.setPasswordDS(mPhone, mPassword);
				mHandler.obtainMessage(MSG_REGISTER_SET_PASSWORD_RESPONSE, iBizCode).sendToTarget();
			} catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(IncomingHandler.MSG_NETWORK_RROR,
						mResources.getString(R.string.network_instability)).sendToTarget();
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(IncomingHandler.MSG_NETWORK_TIMEOUT)
						.sendToTarget();
			} catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(
						IncomingHandler.MSG_SERVER_NOT_RESPONSE).sendToTarget();
			} catch (BusinessException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(IncomingHandler.MSG_SERVER_ERROR)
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
				mHandler.obtainMessage(IncomingHandler.MSG_RELOGIN, strMsg)
						.sendToTarget();
			}
		}
	}
	
	/**
	 * 内部处理类
	 *
	 */
	static class IncomingHandler extends Handler {
		
		// 网络错误
		private static final int MSG_NETWORK_RROR = 1001;
		// 网络超时错误
		private static final int MSG_NETWORK_TIMEOUT = 1002;
		// 服务没有响应
		private static final int MSG_SERVER_NOT_RESPONSE = 1003;
		// 服务器内部错误
		private static final int MSG_SERVER_ERROR = 1004;

		/**
		 * MSG_RELOGIN carries a message string in obj, which the handler shows in a toast.
		 */
		private static final int MSG_RELOGIN = 1000;
		
		/**
		 * Holds the activity weakly, so a message still queued does not keep a destroyed activity
		 * reachable.
		 */
		private WeakReference<EntryActivity> mActivity;
		
		public IncomingHandler(EntryActivity activity) {
            mActivity = new WeakReference<EntryActivity>(activity);
        }
		
		@Override  
        public void handleMessage(Message msg) {  
            // If the activity has been collected, the message is dropped. Otherwise the progress
            // dialog is dismissed before any branch, so every result ends the wait.
            final EntryActivity activity = mActivity.get();   
            if (activity != null) { 
            	activity.mDealDialog.dismiss();
            	switch (msg.what) {
				case MSG_LOGIN_RESPONSE:
					int iBizCode = (Integer)msg.obj;
					switch (iBizCode) {
					case 0:
						// Clearing mPhone on success keeps a later register or reset link from
						// prefilling the address just used.
						activity.mPhone = null;
						
						AppPreferencesUtils.getLastLoginUserId(activity);
						if (activity.mUserBaseInfoBiz == null) {
							try {
								activity.mUserBaseInfoBiz = new UserBaseInfoBiz(activity);
							} catch (ReLoginException e) {
								LogUtils.e(activity.mContext, e.getMessage(), e);
								String strMsg = null;
								if (e.getType() == 1) {
									strMsg = activity.mResources
											.getString(R.string.recover_token_not_found_user_id);
								} else if (e.getType() == 2) {
									strMsg = activity.mResources
											.getString(R.string.recover_token_password_error);
								}
								// A failure here posts MSG_RELOGIN, but the ThemeActivity start
								// below still runs while handling this message.
								activity.mHandler.obtainMessage(IncomingHandler.MSG_RELOGIN, strMsg).sendToTarget();
							}
						}
						Intent intent = new Intent(activity, ThemeActivity.class);
						intent.putExtra(EntryActivity.INTENT_MSG_IS_FIRST_LOGIN, true);
						intent.putExtra("lastPageId", 1);
						
						activity.startActivity(intent);
						break;
					// Code 1001 shows the not-registered warning with a register-now link. The
					// link switches to the new-user tab and copies mPhone, still set here, into
					// its field.
					case 1001:
						activity.mRlytOldPasswordWarn.setVisibility(View.GONE);
						activity.mTvOldPhoneLeftWarn.setText(activity.getString(R.string.phone_not_register));
						activity.mTvOldPhoneRightWarn.setText(Html.fromHtml("<u>" + activity.getString(R.string.register_now) + "</u>"));
						activity.mTvOldPhoneRightWarn.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								activity.onNewUserClick();
								activity.mEtNewPhone.setText(activity.mPhone);
							}
						});
						activity.mRlytOldPhoneWarn.setVisibility(View.VISIBLE);
						activity.mLlytOldStart.startAnimation(activity.mAnimShake);
						break;
					// Code 1500 moves focus to the password and shows the wrong-password warning
					// with a reset link that carries mPhone to ResetPasswordActivity.
					case 1500:
						activity.mRlytOldPhoneWarn.setVisibility(View.GONE);
						activity.mEtOldPassword.requestFocus();
						activity.mTvOldPasswordLeftWarn.setText(activity.getString(R.string.wrong_password));
						activity.mTvOldPasswordRightWarn.setText(Html.fromHtml("<u>" + activity.getString(R.string.reset_password) + "</u>"));
						activity.mTvOldPasswordRightWarn.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(activity, ResetPasswordActivity.class);
								// With FLAG_ACTIVITY_CLEAR_TOP, an instance of
								// ResetPasswordActivity already in the task is brought forward and
								// the activities above it are finished.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("lastPageId", 1);
								intent.putExtra("phone", activity.mPhone);
								activity.startActivity(intent);
								activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
							}
						});
						activity.mRlytOldPasswordWarn.setVisibility(View.VISIBLE);
						activity.mLlytOldStart.startAnimation(activity.mAnimShake);
						break;
					default:
						break;
					}
					break;
				case MSG_REGISTER_SEND_VERIFY_CODE_RESPONSE:
					int iCheckPhoneBizCode = (Integer)msg.obj;
					switch (iCheckPhoneBizCode) {
					case 0:
						activity.mRlytNewVerifySubView.setVisibility(View.VISIBLE);
						// The listener is set on the shared mAnimRightIn just before it starts,
						// replacing the one from any earlier transition.
						activity.mAnimRightIn.setAnimationListener(new AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								activity.mEtNewVerifyCode.requestFocus();
								// Clears any old code and focuses the field when the slide starts,
								// so the new panel is ready as it appears.
								activity.mEtNewVerifyCode.setText(null);
								if (StringUtils.isPhoneNum(activity.mPhone)) {
									activity.mTvNewVerifyPhone.setText(activity.mPhone.substring(0, 5) + "*****" + activity.mPhone.substring(10));
									activity.mTvNewVerifyPhone.append("发送了一条短信，");
								} else {
									activity.mTvNewVerifyPhone.setText(activity.mPhone.substring(0, 1) + "***" + activity.mPhone.substring(activity.mPhone.indexOf('@')));
								}
								activity.mRlytNewVerifyCodeWarn.setVisibility(View.GONE);
								activity.mTvRegain.setVisibility(View.GONE);
								activity.mLlytCountdown.setVisibility(View.VISIBLE);
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								activity.mRlytNewSendSubView.setVisibility(View.GONE);
								// The countdown starts only after the slide ends, so the first
								// tick shows 15 on a panel that has settled.
								activity.countdown();
							}
						});
						activity.mRlytNewSendSubView.startAnimation(activity.mAnimLeftOut);
						activity.mRlytNewVerifySubView.startAnimation(activity.mAnimRightIn);
						
						break;
					// Code 1100 shows the already-registered warning with a link that switches to
					// the login tab, fills in mPhone, clears the password and focuses it.
					case 1100:
						activity.mTvNewPhoneLeftWarn.setText(activity.getString(R.string.register_yet));
						activity.mTvNewPhoneRightWarn.setText(Html.fromHtml("<u>" + activity.getString(R.string.my_phone) + "</u>"));
						activity.mTvNewPhoneRightWarn.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								activity.onOldUserClick();
								activity.mEtOldPhone.setText(activity.mPhone);
								activity.mEtOldPassword.setText(null);
								activity.mEtOldPassword.requestFocus();
							}
						});
						activity.mRlytNewPhoneWarn.setVisibility(View.VISIBLE);
						activity.newSendShake();
						break;
					case 1300:
						// Code 1300 only toasts; the send panel stays, so the user can press send
						// again.
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.send_verify_code_fail));
						break;
					default:
						break;
					}
					break;
				case MSG_REGISTER_CHECK_VERIFY_CODE_RESPONSE:
					int iVerifyCodeBizCode = (Integer)msg.obj;
					switch (iVerifyCodeBizCode) {
					case 0:
						// Shows the password panel before the slide, and hides the verify panel
						// only when the slide ends.
						activity.mRlytNewPasswordSubView.setVisibility(View.VISIBLE);
						activity.mAnimRightIn.setAnimationListener(new AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								activity.mEtNewPassword.requestFocus();
								activity.mEtNewPassword.setText(null);
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								activity.mRlytNewVerifySubView.setVisibility(View.GONE);
							}
						});
						activity.mRlytNewVerifySubView.startAnimation(activity.mAnimLeftOut);
						activity.mRlytNewPasswordSubView.startAnimation(activity.mAnimRightIn);
						
						break;
					// Code 1301 shows the same warning and close link as the local format check in
					// onNewNextClick.
					case 1301:
						activity.mLlytCountdown.setVisibility(View.GONE);
						activity.mTvRegain.setVisibility(View.GONE);
			    		activity.mTvNewVerifyCodeLeftWarn.setText(activity.getString(R.string.wrong_verify_code));
			    		activity.mTvNewVerifyCodeRightWarn.setText(Html.fromHtml("<u>" + activity.getString(R.string.close) + "</u>"));
			    		activity.mTvNewVerifyCodeRightWarn.setOnClickListener(new OnClickListener() {

			    			@Override
			    			public void onClick(View v) {
			    				activity.mRlytNewVerifyCodeWarn.setVisibility(View.GONE);
			    				if (activity.mCountdown > 0) {
			    					activity.mLlytCountdown.setVisibility(View.VISIBLE);
			    					activity.mTvRegain.setVisibility(View.GONE);
			    				} else {
			    					activity.mLlytCountdown.setVisibility(View.GONE);
			    					activity.mTvRegain.setVisibility(View.VISIBLE);
			    				}
			    			}
			    		});
			    		activity.mRlytNewVerifyCodeWarn.setVisibility(View.VISIBLE);
			    		activity.newVerifyShake();
						break;
					default:
						break;
					}
					break;
				case MSG_REGISTER_REGAIN_VERIFY_CODE_RESPONSE:
					int iReGainVerifyCodeBizCode = (Integer)msg.obj;
					switch (iReGainVerifyCodeBizCode) {
					case 0:
						// A new code was sent, so the regain link gives way to the countdown,
						// which restarts from 15.
						activity.mTvRegain.setVisibility(View.GONE);
						activity.mLlytCountdown.setVisibility(View.VISIBLE);
						activity.countdown();
						break;
					case 1300:
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.regain_verify_code_fail));
						break;
						
					case 1100:
						// The already-registered warning is set on the send panel's row, and the
						// regain-failed toast is shown as well.
						activity.mTvNewPhoneLeftWarn.setText(activity.getString(R.string.register_yet));
						activity.mTvNewPhoneRightWarn.setText(Html.fromHtml("<u>" + activity.getString(R.string.my_phone) + "</u>"));
						activity.mTvNewPhoneRightWarn.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								activity.onOldUserClick();
								activity.mEtOldPhone.setText(activity.mPhone);
								activity.mEtOldPassword.setText(null);
								activity.mEtOldPassword.requestFocus();
							}
						});
						activity.mRlytNewPhoneWarn.setVisibility(View.VISIBLE);
						activity.newSendShake();
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.regain_verify_code_fail));
						break;	

					default:
						break;
					}
					break;	
				case MSG_REGISTER_SET_PASSWORD_RESPONSE:
					int iSetPasswordBizCode = (Integer)msg.obj;
					switch (iSetPasswordBizCode) {
					case 0:
						// Registration succeeded, so the address is cleared before moving on to
						// RegisterActivity.
						activity.mPhone = null;
						
						Intent intent = new Intent(activity, RegisterActivity.class);
					    // CLEAR_TOP finishes activities above an existing RegisterActivity in the
					    // task instead of stacking a new one on top.
					    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					    
					    activity.startActivity(intent);
					    
						activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
						break;
					// Code 1302 returns to the new-user tab with the phone filled in again and a
					// timeout toast, so the user starts over from sending a code.
					case 1302:
						activity.onNewUserClick();
						activity.mEtNewPhone.setText(activity.mPhone);
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.operation_timeout));
						break;	

					default:
						break;
					}
					break;	
				case MSG_RELOGIN:
					// Starts EntryActivity again with the clear-cache flag; the next onResume that
					// reads it clears the stored preferences.
					Intent reLoginIntent = new Intent(activity, EntryActivity.class);
					reLoginIntent.putExtra(EntryActivity.INTENT_MSG_IS_CLEAR_LOGIN_CACHE, true);
					activity.startActivity(reLoginIntent);
					ToastUtils.showShort(activity, msg.obj.toString());
					break;	
				// Errors only show a toast. The panel stays where it was, so the user can retry
				// the same step.
				case MSG_SERVER_ERROR:
					ToastUtils.showShort(activity,
							activity.mResources
									.getString(R.string.server_error));
					break;
				case MSG_NETWORK_RROR:
					ToastUtils.showShort(activity, activity.mResources
							.getString(R.string.network_instability));
					break;

				case MSG_NETWORK_TIMEOUT:
					ToastUtils.showShort(activity, activity.mResources
							.getString(R.string.network_timeout));
					break;
				case MSG_SERVER_NOT_RESPONSE:
					ToastUtils.showShort(activity, activity.mResources
							.getString(R.string.server_not_response));
					break;

				default:
					break;
				}
            }
		}
	}
}

/*
 * Walks a user through resetting a password in three steps, shown as stacked sub-views in one
 * layout: enter an 11-digit phone number or a name@host address to get a code, enter the 4-digit
 * code, then set a password of length 6 to 16. Each button click validates its input on the main
 * thread, shows the shared progress dialog and starts a worker thread running one of the inner
 * Runnable tasks. That task calls PersonalInfoBiz or LoginBiz and posts the result to mHandler.
 * IncomingHandler dismisses the dialog and turns transport failures (what 1001 to 1004) into
 * toasts and re-login failures (what 1000) into a return to EntryActivity. For business results it
 * slides the next sub-view in, or shows a warning row with a shake. The "lastPageId" extra sets
 * the route: 1 starts at the phone step and logs in after success, 4 jumps to the code step and
 * returns to SettingPersonalActivity; a 15-second countdown on its own Handler decides when the
 * link for a new code appears.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.biz.LoginBiz;
import com.valdatec.app.biz.PersonalInfoBiz;
import com.valdatec.app.biz.UserBaseInfoBiz;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.widget.InputField;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.SecurityUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Registers itself as the click listener for the three step buttons and the regain link, and
 * onClick routes each click by view id.
 */
public class ResetPasswordActivity extends Activity implements OnClickListener
{
	/**
	 * Intent extra key for the value prefilled into the first step and carried through the whole
	 * flow; it is read in initVariable together with the "lastPageId" extra.
	 */
	public static final String INTENT_MSG_PHONE = "phone";

	private static final String TAG = "ResetPasswordActivity";

	/**
	 * Message what codes for worker results, whose obj holds the int business code, with 0 meaning
	 * success. The raw what values 1000 to 1004 used elsewhere carry failures and must stay
	 * distinct from these.
	 */
	private static final int MSG_SEND_VERIFY_CODE_RESPONSE = 1;
	private static final int MSG_CHECK_VERIFY_CODE_RESPONSE = 2;
	private static final int MSG_REGAIN_VERIFY_CODE_RESPONSE = 3;
	private static final int MSG_SET_PASSWORD_RESPONSE = 4;
	private static final int MSG_LOGIN_RESPONSE = 5;

	private Context mContext;

	/**
	 * Created when the activity object is built, so it posts to the main thread's looper, and the
	 * countdown runnable can touch views directly.
	 */
	private Handler mCountdownhandler = new Handler();
	/**
	 * run schedules the next tick before calling update, so the removeCallbacks inside update
	 * cancels that tick just posted and the loop stops; if the order were swapped, the stop would
	 * leave one tick pending.
	 */
	private Runnable mCountdownRunnable = new Runnable()
	{
		// 如果使用post则runnable不会运行在线程中
		/**
		 * 更新运行
		 */
		@Override
		public void run()
		{
			// 1秒后执行自身
			mCountdownhandler.postDelayed(this, 1000);
			// 改变TextView
			update();
		}

		/**
		 * 更新tv_countdown的数值
		 */
		private void update()
		{
			// Trace after countdown() sets 15: the first tick shows 15 and leaves 14, the
			// fifteenth shows 1 and leaves 0, and the sixteenth, about 15 seconds after the start,
			// finds 0 and ends the loop.
			if (mCountdown > 0)
			{
				mTvCountdown.setText(String.valueOf(mCountdown));
				mCountdown--;
			}
			else
			{
				// 把通道删掉
				mCountdownhandler.removeCallbacks(mCountdownRunnable);
				// 没有错误才显示重新获取
				if (mRlytVerifyCodeWarn.getVisibility() == View.GONE)
				{
					mLlytCountdown.setVisibility(View.GONE);
					mTvRegain.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * One progress dialog serves every request. Its message is reset before each show, and
	 * IncomingHandler dismisses it on every message it handles.
	 */
	private ProgressDialog mDealDialog;
	private Resources mResources;
	private Animation mAnimShake;
	private Animation mAnimLeftOut;
	private Animation mAnimRightIn;
	/**
	 * An IncomingHandler built on the main thread. Worker tasks report here, and during onCreate
	 * both initVariable and initView queue messages on it too.
	 */
	private Handler mHandler;
	private ActionBar mActionBar;
	/**
	 * The three step containers share one layout and are switched by visibility and slide
	 * animations rather than by separate screens.
	 */
	private RelativeLayout mRlytSendSubView;
	private RelativeLayout mRlytVerifySubView;
	private RelativeLayout mRlytPasswordSubView;
	private InputField mCifPhone;
	private EditText mEtPhone;
	private ImageView mIvPhoneDelete;
	private RelativeLayout mRlytPhoneWarn;
	private TextView mTvPhoneLeftWarn;
	private TextView mTvPhoneRightWarn;
	private RelativeLayout mRlytSend;
	private LinearLayout mLlytSend;
	private TextView mTvVerifyPhone;
	private InputField mCifVerifyCode;
	private EditText mEtVerifyCode;
	private ImageView mIvVerifyCodeDelete;
	private RelativeLayout mRlytVerifyCodeWarn;
	private TextView mTvVerifyCodeLeftWarn;
	private TextView mTvVerifyCodeRightWarn;
	private LinearLayout mLlytCountdown;
	private TextView mTvCountdown;
	private TextView mTvRegain;
	private RelativeLayout mRlytNext;
	private LinearLayout mLlytNext;
	private InputField mCifPassword;
	private EditText mEtPassword;
	private ImageView mIvPasswordDelete;
	private RelativeLayout mRlytPasswordWarn;
	private TextView mTvPasswordLeftWarn;
	private TextView mTvPasswordRightWarn;
	private CheckBox mChkShowPassword;
	private RelativeLayout mRlytFinish;
	private LinearLayout mLlytFinish;

	/**
	 * The route through the flow, taken from the "lastPageId" extra. Back handling, initView,
	 * SetPasswordTask and the set-password response act only on 1 and 4.
	 */
	private int mLastPageId;
	/**
	 * Account identifier shared by all steps. It comes from the intent, is replaced by the trimmed
	 * field text on each send click, appears masked in the code step, and is set to null after a
	 * successful login.
	 */
	private String mPhone;
	/**
	 * Password from the last finish click, kept so the login after a successful route 1 reset can
	 * use it.
	 */
	private String mPassword;
	/**
	 * Seconds left before a new code may be requested. Besides the countdown runnable, the code
	 * field's text watcher and the Close links read it to choose between the countdown row and the
	 * regain link.
	 */
	private int mCountdown;

	private InputMethodManager mImm;

	/**
	 * mPersonalInfoBiz is built in initVariable and used by the code and password tasks; the other
	 * two are created lazily, mLoginBiz on a worker thread and mUserBaseInfoBiz in the handler.
	 */
	private PersonalInfoBiz mPersonalInfoBiz;
	private UserBaseInfoBiz mUserBaseInfoBiz;
	private LoginBiz mLoginBiz;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reset_password);

		// initVariable must run first, because initView reads mHandler, mResources and
		// mLastPageId, which it sets.
		initVariable();
		initView();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.rlyt_reset_password_send_send:
				onSendClick();
				break;
			case R.id.rlyt_reset_password_verify_next:
				onNextClick();
				break;
			case R.id.tv_reset_password_verify_regain:
				onRegainClick();
				break;
			case R.id.rlyt_reset_password_password_finish:
				onFinishClick();
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
			// 更改系统自带的ActionBar返回图标事件
			case android.R.id.home:
				// Home navigates only for routes 1 and 4, starting the target with CLEAR_TOP so
				// the activities above it are cleared when it is already in the task. Any other
				// route does nothing, and the item is always reported as handled.
				if (mLastPageId == 1)
				{
					Intent intent = new Intent(mContext, EntryActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.rank_alpha_in,
							R.anim.slide_right_out);
				}
				else if (mLastPageId == 4)
				{
					Intent intent = new Intent(mContext,
							ModifyPasswordActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.rank_alpha_in,
							R.anim.slide_right_out);
				}
				break;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first press of Back (repeat count 0) is taken over, and only for routes 1 and
		// 4; a held key or any other route falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if (mLastPageId == 1)
			{
				Intent intent = new Intent(mContext, EntryActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.rank_alpha_in,
						R.anim.slide_right_out);

				return true;
			}
			else if (mLastPageId == 4)
			{
				Intent intent = new Intent(mContext,
						ModifyPasswordActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.rank_alpha_in,
						R.anim.slide_right_out);

				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 当触摸时将输入法隐藏
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Activity.onTouchEvent sees only touches that no child view consumed. The null checks
			// cover a window with no focused view.
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null)
			{
				mImm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		return super.onTouchEvent(event);
	}

	private void initVariable()
	{
		mContext = this;

		mResources = getResources();
		// Created here on the main thread, so messages posted by worker threads are handled on the
		// UI thread.
		mHandler = new IncomingHandler(this);

		// Registers this activity under TAG with the app-wide ExitActivity tracker.
		ExitActivity.getInstance().addActivity(this, TAG);

		mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		mAnimShake = AnimationUtils.loadAnimation(this,
				R.anim.entry_shake);
		mAnimLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		mAnimRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);

		Intent intent = getIntent();
		// When the extra is absent the route is 3, a value that none of the branches in this class
		// handles.
		mLastPageId = intent.getIntExtra("lastPageId", 3);
		mPhone = intent.getStringExtra(INTENT_MSG_PHONE);

		// If PersonalInfoBiz cannot be built, a what 1000 message carries the text chosen by
		// exception type. It is queued, so it is handled after onCreate returns, by which time
		// mDealDialog exists.
		try
		{
			mPersonalInfoBiz = new PersonalInfoBiz(mContext);
		}
		catch (ReLoginException rle)
		{
			LogUtils.e(mContext, rle.getMessage(), rle);

			String strMsg = null;

			if (rle.getType() == 1)
			{
				strMsg = mResources
						.getString(R.string.recover_token_not_found_user_id);
			}
			else if (rle.getType() == 2)
			{
				strMsg = mResources
						.getString(R.string.recover_token_password_error);
			}

			mHandler.obtainMessage(1000, strMsg)
					.sendToTarget();
		}
	}

	private void initView()
	{
		initSubView();
		// The send-step fields (mEtPhone, mRlytPhoneWarn, mLlytSend and the rest) are bound only
		// when mLastPageId is 1 or 4. For any other value they stay null.
		if (mLastPageId == 1)
		{
			initSendSubView();
			mRlytSendSubView.setVisibility(View.VISIBLE);
		}
		else if (mLastPageId == 4)
		{
			initSendSubView();
			mRlytSendSubView.setVisibility(View.INVISIBLE);
			// Route 4 requests no code here. It posts success code 0 directly, without starting
			// SendVerifyCodeTask, and the message is queued, so it runs only after
			// initVerifySubView and initPasswordSubView below have bound the views it uses.
			mHandler.obtainMessage(MSG_SEND_VERIFY_CODE_RESPONSE, 0)
					.sendToTarget();
		}
		initVerifySubView();
		initPasswordSubView();
	}

	private void initSubView()
	{
		mRlytSendSubView = (RelativeLayout) findViewById(R.id.include_reset_password_send);
		mRlytVerifySubView = (RelativeLayout) findViewById(R.id.include_reset_password_verify);
		mRlytPasswordSubView = (RelativeLayout) findViewById(R.id.include_reset_password_password);

		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setTitle(getString(R.string.set_new_password));

		mDealDialog = new ProgressDialog(mContext);
		mDealDialog.setTitle(mResources.getString(R.string.please_wait));
		mDealDialog.setMessage(mResources.getString(R.string.operating_now));
	}

	private void initSendSubView()
	{
		// The InputField widgets reuse the same inner ids for their EditText and delete icon, so
		// each lookup goes through the specific field to get the right child.
		mCifPhone = (InputField) mRlytSendSubView
				.findViewById(R.id.input_field_reset_password_send_phone);
		mEtPhone = (EditText) mCifPhone
				.findViewById(R.id.et_input_field_input);
		mIvPhoneDelete = (ImageView) mCifPhone
				.findViewById(R.id.iv_input_field_delete);
		mRlytPhoneWarn = (RelativeLayout) mRlytSendSubView
				.findViewById(R.id.rlyt_reset_password_send_phone_warn);
		mTvPhoneLeftWarn = (TextView) mRlytPhoneWarn
				.findViewById(R.id.tv_input_field_warn_left_warn);
		mTvPhoneRightWarn = (TextView) mRlytPhoneWarn
				.findViewById(R.id.tv_input_field_warn_right_warn);

		mRlytSend = (RelativeLayout) mRlytSendSubView
				.findViewById(R.id.rlyt_reset_password_send_send);
		mLlytSend = (LinearLayout) mRlytSendSubView
				.findViewById(R.id.llyt_reset_password_send_send);

		mRlytSend.setOnClickListener(this);

		mEtPhone.setText(mPhone);
		// The intent value is put in the field with the cursor moved to its end; the guard keeps
		// length() from being called on a null phone.
		if (!StringUtils.isNull(mPhone))
		{
			mEtPhone.setSelection(mPhone.length());
		}

		// The delete icon appears only when the field gains focus while holding text, and losing
		// focus hides both the icon and any warning.
		mEtPhone.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					int iLength = StringUtils.getStringLength(mEtPhone
							.getText().toString());
					if (iLength != 0)
					{
						mIvPhoneDelete.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					mIvPhoneDelete.setVisibility(View.GONE);
					mRlytPhoneWarn.setVisibility(View.GONE);
				}
			}
		});

		mEtPhone.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Any edit dismisses a phone warning that no longer applies.
				mRlytPhoneWarn.setVisibility(View.GONE);
			}
		});
	}

	private void initVerifySubView()
	{
		mTvVerifyPhone = (TextView) mRlytVerifySubView
				.findViewById(R.id.tv_reset_password_verify_phone);
		mCifVerifyCode = (InputField) mRlytVerifySubView
				.findViewById(R.id.input_field_reset_password_verify_verify_code);
		mEtVerifyCode = (EditText) mCifVerifyCode
				.findViewById(R.id.et_input_field_input);
		mIvVerifyCodeDelete = (ImageView) mCifVerifyCode
				.findViewById(R.id.iv_input_field_delete);
		mRlytVerifyCodeWarn = (RelativeLayout) mRlytVerifySubView
				.findViewById(R.id.rlyt_reset_password_verify_verify_code_warn);
		mTvVerifyCodeLeftWarn = (TextView) mRlytVerifyCodeWarn
				.findViewById(R.id.tv_input_field_warn_left_warn);
		mTvVerifyCodeRightWarn = (TextView) mRlytVerifyCodeWarn
				.findViewById(R.id.tv_input_field_warn_right_warn);
		mLlytCountdown = (LinearLayout) mRlytVerifySubView
				.findViewById(R.id.llyt_reset_password_verify_countdown);
		mTvCountdown = (TextView) mRlytVerifySubView
				.findViewById(R.id.tv_reset_password_verify_countdown);
		mTvRegain = (TextView) mRlytVerifySubView
				.findViewById(R.id.tv_reset_password_verify_regain);

		mRlytNext = (RelativeLayout) mRlytVerifySubView
				.findViewById(R.id.rlyt_reset_password_verify_next);
		mLlytNext = (LinearLayout) mRlytVerifySubView
				.findViewById(R.id.llyt_reset_password_verify_next);

		mRlytNext.setOnClickListener(this);
		mTvRegain.setOnClickListener(this);

		mEtVerifyCode.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					int iLength = StringUtils.getStringLength(mEtVerifyCode
							.getText().toString());
					if (iLength != 0)
					{
						mIvVerifyCodeDelete.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					mIvVerifyCodeDelete.setVisibility(View.GONE);
					mRlytVerifyCodeWarn.setVisibility(View.GONE);
				}
			}
		});

		mEtVerifyCode.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			// Typing dismisses the code warning and brings back either the countdown row or the
			// regain link, depending on mCountdown, because showing a warning hid both.
			@Override
			public void afterTextChanged(Editable s)
			{
				mRlytVerifyCodeWarn.setVisibility(View.GONE);
				if (mCountdown > 0)
				{
					mLlytCountdown.setVisibility(View.VISIBLE);
					mTvRegain.setVisibility(View.GONE);
				}
				else
				{
					mLlytCountdown.setVisibility(View.GONE);
					mTvRegain.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void initPasswordSubView()
	{
		mCifPassword = (InputField) mRlytPasswordSubView
				.findViewById(R.id.input_field_reset_password_password_password);
		mEtPassword = (EditText) mCifPassword
				.findViewById(R.id.et_input_field_input);
		mIvPasswordDelete = (ImageView) mCifPassword
				.findViewById(R.id.iv_input_field_delete);
		mRlytPasswordWarn = (RelativeLayout) mRlytPasswordSubView
				.findViewById(R.id.rlyt_reset_password_password_password_warn);
		mTvPasswordLeftWarn = (TextView) mRlytPasswordWarn
				.findViewById(R.id.tv_input_field_warn_left_warn);
		mTvPasswordRightWarn = (TextView) mRlytPasswordWarn
				.findViewById(R.id.tv_input_field_warn_right_warn);

		mChkShowPassword = (CheckBox) mRlytPasswordSubView
				.findViewById(R.id.chk_reset_password_password_show_password);

		mRlytFinish = (RelativeLayout) mRlytPasswordSubView
				.findViewById(R.id.rlyt_reset_password_password_finish);
		mLlytFinish = (LinearLayout) mRlytPasswordSubView
				.findViewById(R.id.llyt_reset_password_password_finish);

		mRlytFinish.setOnClickListener(this);

		mChkShowPassword
				.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						if (isChecked)
						{
							// 显示为普通文本
							mEtPassword
									.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

							// 因为修改了输入显示类型，所以光标又跳到了文本框第一个字符的位置，我们需要重新指定显示光标位置为最后。
							mEtPassword.setSelection(mEtPassword.getText()
									.toString().length());
						}
						else
						{
							// 显示为密码
							mEtPassword
									.setInputType(InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_VARIATION_PASSWORD);

							// 因为修改了输入显示类型，所以光标又跳到了文本框第一个字符的位置，我们需要重新指定显示光标位置为最后。
							mEtPassword.setSelection(mEtPassword.getText()
									.toString().length());
						}
					}
				});
		// This runs after the listener is attached, so the change fires it and the field starts
		// with the password visible. Moving it above the listener would leave the field at its
		// layout input type.
		mChkShowPassword.setChecked(true);

		mEtPassword.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					int iLength = StringUtils.getStringLength(mEtPassword
							.getText().toString());
					if (iLength != 0)
					{
						mIvPasswordDelete.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Leaving the field hides the warning and brings back the checkbox, which
					// onFinishClick hides while a warning is shown.
					mIvPasswordDelete.setVisibility(View.GONE);
					mRlytPasswordWarn.setVisibility(View.GONE);
					mChkShowPassword.setVisibility(View.VISIBLE);
				}
			}
		});

		mEtPassword.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Typing does the same, so a corrected password clears the length warning at once.
				mRlytPasswordWarn.setVisibility(View.GONE);
				mChkShowPassword.setVisibility(View.VISIBLE);
			}
		});
	}

	private void onSendClick()
	{
		// The trimmed text is stored in mPhone, so later steps and the masked display use exactly
		// what was validated.
		mPhone = mEtPhone.getText().toString().trim();
		int iPhoneLength = StringUtils.getStringLength(mPhone);

		if (iPhoneLength == 0)
		{
			// The right-hand text and listener are cleared so that a Register link left by an
			// earlier not-registered result does not linger under the empty-field prompt.
			mTvPhoneLeftWarn.setText(getString(R.string.input_phone));
			mTvPhoneRightWarn.setText(null);
			mTvPhoneRightWarn.setOnClickListener(null);
			mRlytPhoneWarn.setVisibility(View.VISIBLE);

			newSendShake();
		}
		else if (!Pattern.matches("^\\d{11}$", mPhone)
				&& !Pattern
						.matches(
								"^[0-9a-zA-Z][_.0-9a-zA-Z-]{0,43}@([0-9a-zA-Z][0-9a-zA-Z-]{0,30}[0-9a-zA-Z].){1,4}[a-zA-Z]{2,4}$",
								mPhone))
		{
			mTvPhoneLeftWarn.setText(getString(R.string.wrong_phone));
			mTvPhoneRightWarn.setText(null);
			mTvPhoneRightWarn.setOnClickListener(null);
			mRlytPhoneWarn.setVisibility(View.VISIBLE);

			newSendShake();
		}
		else
		{
			mDealDialog.setMessage(mResources
					.getString(R.string.sending_message));
			mDealDialog.show();

			// The task gets its own copy of the phone, and its result comes back as
			// MSG_SEND_VERIFY_CODE_RESPONSE.
			Thread sendVerifyCodeThread = new Thread(new SendVerifyCodeTask(
					mPhone));
			sendVerifyCodeThread.start();
		}
	}

	private void onNextClick()
	{
		final String strVerifyCode = mEtVerifyCode.getText().toString().trim();
		int iVerifyCodeLength = StringUtils.getStringLength(strVerifyCode);

		if (iVerifyCodeLength == 0)
		{
			// Showing the warning hides both the countdown and the regain link. The Close link
			// decides again from mCountdown, so a countdown that ran out in the meantime reveals
			// the regain link.
			mLlytCountdown.setVisibility(View.GONE);
			mTvRegain.setVisibility(View.GONE);

			mTvVerifyCodeLeftWarn.setText(getString(R.string.input_verify_code));
			mTvVerifyCodeRightWarn.setText(Html.fromHtml("<u>"
					+ getString(R.string.close) + "</u>"));
			mTvVerifyCodeRightWarn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mRlytVerifyCodeWarn.setVisibility(View.GONE);
					if (mCountdown > 0)
					{
						mLlytCountdown.setVisibility(View.VISIBLE);
						mTvRegain.setVisibility(View.GONE);
					}
					else
					{
						mLlytCountdown.setVisibility(View.GONE);
						mTvRegain.setVisibility(View.VISIBLE);
					}
				}
			});
			mRlytVerifyCodeWarn.setVisibility(View.VISIBLE);

			newVerifyShake();
		}
		else if (!Pattern.matches("^\\d{4}$", strVerifyCode))
		{
			// Any code that is not exactly four digits, such as 427 or 04a7, is rejected here
			// before any request is made; 0427 passes.
			mLlytCountdown.setVisibility(View.GONE);
			mTvRegain.setVisibility(View.GONE);

			mTvVerifyCodeLeftWarn.setText(getString(R.string.wrong_verify_code));
			mTvVerifyCodeRightWarn.setText(Html.fromHtml("<u>"
					+ getString(R.string.close) + "</u>"));
			mTvVerifyCodeRightWarn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mRlytVerifyCodeWarn.setVisibility(View.GONE);
					if (mCountdown > 0)
					{
						mLlytCountdown.setVisibility(View.VISIBLE);
						mTvRegain.setVisibility(View.GONE);
					}
					else
					{
						mLlytCountdown.setVisibility(View.GONE);
						mTvRegain.setVisibility(View.VISIBLE);
					}
				}
			});
			mRlytVerifyCodeWarn.setVisibility(View.VISIBLE);

			newVerifyShake();
		}
		else
		{
			mDealDialog.setMessage(mResources
					.getString(R.string.varifying_code));
			mDealDialog.show();

			// The code is checked against mPhone as stored at the last send, or as taken from the
			// intent on route 4, not against the current field text.
			Thread checkVerifyCodeThread = new Thread(new CheckVerifyCodeTask(
					mPhone, strVerifyCode));
			checkVerifyCodeThread.start();
		}
	}

	private void onRegainClick()
	{
		// There is no local validation. It reuses mPhone, and on success the handler restarts the
		// countdown from 15 without changing step.
		mDealDialog.setMessage(mResources.getString(R.string.sending_message));
		mDealDialog.show();

		Thread regainVerifyCodeThread = new Thread(new RegainVerifyCodeTask(
				mPhone));
		regainVerifyCodeThread.start();
	}

	private void onFinishClick()
	{
		// This value is not trimmed, unlike the phone and code, so leading or trailing spaces
		// count toward the length.
		mPassword = mEtPassword.getText().toString();
		int iPasswordLength = StringUtils.getStringLength(mPassword);

		if (iPasswordLength == 0)
		{
			mTvPasswordLeftWarn
					.setText(getString(R.string.no_set_password_yet));
			mTvPasswordRightWarn.setText(null);
			mTvPasswordRightWarn.setOnClickListener(null);
			mRlytPasswordWarn.setVisibility(View.VISIBLE);
			mChkShowPassword.setVisibility(View.GONE);

			newPasswordShake();
		}
		else if (iPasswordLength < 6 || iPasswordLength > 16)
		{
			// A length from 1 to 5, or above 16, as measured by StringUtils.getStringLength, fails
			// here: 5 fails, while 6 and 16 pass.
			mTvPasswordLeftWarn.setText(getString(R.string.password_length_warn));
			mTvPasswordRightWarn.setText(null);
			mTvPasswordRightWarn.setOnClickListener(null);
			mRlytPasswordWarn.setVisibility(View.VISIBLE);
			mChkShowPassword.setVisibility(View.GONE);

			newPasswordShake();
		}
		else
		{
			mDealDialog.setMessage(mResources.getString(R.string.saving));
			mDealDialog.show();

			// The request carries mPhone and the new password; on success the route decides
			// between logging in and returning to settings.
			Thread setPasswordThread = new Thread(new SetPasswordTask(mPhone,
					mPassword));
			setPasswordThread.start();
		}
	}

	/**
	 * 重新获取验证码倒计时
	 */
	private void countdown()
	{
		// 把通道删掉
		mCountdownhandler.removeCallbacks(mCountdownRunnable);
		// 15秒后重新获取
		mCountdown = 15;
		// 立即执行runnable里的方法
		mCountdownhandler.post(mCountdownRunnable);
	}

	/**
	 * The three shake helpers play the shared shake animation on the button contents of the send,
	 * next and finish steps.
	 */
	private void newSendShake()
	{
		mLlytSend.startAnimation(mAnimShake);
	}

	private void newVerifyShake()
	{
		mLlytNext.startAnimation(mAnimShake);
	}

	private void newPasswordShake()
	{
		mLlytFinish.startAnimation(mAnimShake);
	}

	/**
	 * A static class holding a WeakReference, so that queued messages do not keep a finished
	 * activity alive; messages that arrive after the activity is gone are dropped.
	 */
	static class IncomingHandler extends Handler
	{
		private WeakReference<ResetPasswordActivity> mActivity;

		public IncomingHandler(ResetPasswordActivity activity)
		{
			mActivity = new WeakReference<ResetPasswordActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			final ResetPasswordActivity activity = mActivity.get();
			if (activity != null)
			{
				// Dismissed for every message, including those queued from onCreate when the
				// dialog was never shown, so every request result clears the busy state.
				activity.mDealDialog.dismiss();

				int iBizCode;
				switch (msg.what)
				{
					// The transport failures 1001 to 1004 each show a fixed toast and leave the
					// current step unchanged, so the user can retry.
					case 1001:
						ToastUtils.showShort(
								activity,
								activity.mResources
										.getString(R.string.network_instability));
						break;
					case 1002:
						ToastUtils
								.showShort(activity, activity.mResources
										.getString(R.string.network_timeout));
						break;
					case 1003:
						ToastUtils.showShort(
								activity,
								activity.mResources
										.getString(R.string.server_not_response));
						break;
					case 1004:
						ToastUtils
								.showShort(activity, activity.mResources
										.getString(R.string.server_error));
						break;
					case MSG_SEND_VERIFY_CODE_RESPONSE:
						// Business codes not listed in this switch change nothing visible apart
						// from the dismissed dialog.
						iBizCode = (int) msg.obj;
						switch (iBizCode)
						{
							case 0:
								// The code step is made visible before the animations start so
								// that its slide-in is drawn. The listener is set on the shared
								// mAnimRightIn each time, replacing the one from any earlier
								// transition.
								activity.mRlytVerifySubView
										.setVisibility(View.VISIBLE);

								activity.mAnimRightIn
										.setAnimationListener(new AnimationListener()
										{
											@Override
											public void onAnimationStart(
													Animation animation)
											{
												// Clearing the field fires its text watcher, which
												// may choose the regain link; the lines that follow
												// then force the countdown row on and hide the
												// warning and the link.
												activity.mEtVerifyCode
														.requestFocus();
												activity.mEtVerifyCode
														.setText(null);
												// Keeps the first six characters and everything from
												// index 10 onward, so 13812345678 is shown as
												// 138123*****8. Shorter values are cut to fit
												// their length.
												activity.mTvVerifyPhone
														.setText(activity.mPhone
																.substring(0, Math.min(6, activity.mPhone.length()))
																+ "*****"
																+ activity.mPhone
																		.substring(Math.min(10, activity.mPhone.length())));
												activity.mRlytVerifyCodeWarn
														.setVisibility(View.GONE);
												activity.mTvRegain
														.setVisibility(View.GONE);
												activity.mLlytCountdown
														.setVisibility(View.VISIBLE);
											}

											@Override
											public void onAnimationRepeat(
													Animation animation)
											{
											}

											@Override
											public void onAnimationEnd(
													Animation animation)
											{
												// The countdown starts only when the slide ends, so
												// the 15 seconds count from the moment the code step
												// is fully shown.
												activity.mRlytSendSubView
														.setVisibility(View.GONE);
												activity.countdown();
											}
										});
								activity.mRlytSendSubView
										.startAnimation(activity.mAnimLeftOut);
								activity.mRlytVerifySubView
										.startAnimation(activity.mAnimRightIn);
								break;
							// The phone warning gets a Register link that opens EntryActivity with
							// isClearLoginCache set, clearing the activities above it when it is
							// already in the task.
							case 1101:
								activity.mTvPhoneLeftWarn
										.setText(activity
												.getString(R.string.phone_not_register));
								activity.mTvPhoneRightWarn
										.setText(Html.fromHtml("<u>"
												+ activity
														.getString(R.string.register_now)
												+ "</u>"));
								activity.mTvPhoneRightWarn
										.setOnClickListener(new OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												Intent intent = new Intent(
														activity,
														EntryActivity.class);
												intent.putExtra(
														"isClearLoginCache",
														true);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												activity.startActivity(intent);
												activity.overridePendingTransition(
														R.anim.rank_alpha_in,
														R.anim.slide_right_out);
											}
										});
								activity.mRlytPhoneWarn
										.setVisibility(View.VISIBLE);

								activity.newSendShake();
								break;
							// A 1300 result only shows a toast; the user stays on the send step to
							// retry.
							case 1300:
								ToastUtils
										.showShort(activity,
												activity.mResources
														.getString(R.string.send_verify_code_fail));
								break;
						}
						break;
					case MSG_CHECK_VERIFY_CODE_RESPONSE:
						iBizCode = (int) msg.obj;
						switch (iBizCode)
						{
							case 0:
								// The same slide pattern as the code step, which here clears and
								// focuses the password field and hides the code step when the
								// slide ends.
								activity.mRlytPasswordSubView
										.setVisibility(View.VISIBLE);

								activity.mAnimRightIn
										.setAnimationListener(new AnimationListener()
										{
											@Override
											public void onAnimationStart(
													Animation animation)
											{
												activity.mEtPassword
														.requestFocus();
												activity.mEtPassword
														.setText(null);
											}

											@Override
											public void onAnimationRepeat(
													Animation animation)
											{
											}

											@Override
											public void onAnimationEnd(
													Animation animation)
											{
												activity.mRlytVerifySubView
														.setVisibility(View.GONE);
											}
										});
								activity.mRlytVerifySubView
										.startAnimation(activity.mAnimLeftOut);
								activity.mRlytPasswordSubView
										.startAnimation(activity.mAnimRightIn);
								break;
							case 1301:
								// A rejected code gets the same warning row as a malformed one,
								// with a Close link that restores the countdown or the regain
								// link.
								activity.mLlytCountdown.setVisibility(View.GONE);
								activity.mTvRegain.setVisibility(View.GONE);

								activity.mTvVerifyCodeLeftWarn
										.setText(activity
												.getString(R.string.wrong_verify_code));
								activity.mTvVerifyCodeRightWarn
										.setText(Html.fromHtml("<u>"
												+ activity
														.getString(R.string.close)
												+ "</u>"));
								activity.mTvVerifyCodeRightWarn
										.setOnClickListener(new OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												activity.mRlytVerifyCodeWarn
														.setVisibility(View.GONE);
												if (activity.mCountdown > 0)
												{
													activity.mLlytCountdown
															.setVisibility(View.VISIBLE);
													activity.mTvRegain
															.setVisibility(View.GONE);
												}
												else
												{
													activity.mLlytCountdown
															.setVisibility(View.GONE);
													activity.mTvRegain
															.setVisibility(View.VISIBLE);
												}
											}
										});
								activity.mRlytVerifyCodeWarn.setVisibility(View.VISIBLE);

								activity.newVerifyShake();
								break;
						}
						break;
					case MSG_REGAIN_VERIFY_CODE_RESPONSE:
						iBizCode = (int) msg.obj;
						switch (iBizCode)
						{
							case 0:
								// A new code restarts the 15-second countdown in place, without
								// changing step.
								activity.mTvRegain.setVisibility(View.GONE);
								activity.mLlytCountdown.setVisibility(View.VISIBLE);

								activity.countdown();
								break;
							case 1101:
								activity.mTvPhoneLeftWarn
										.setText(activity
												.getString(R.string.phone_not_register));
								activity.mTvPhoneRightWarn
										.setText(Html.fromHtml("<u>"
												+ activity
														.getString(R.string.register_now)
												+ "</u>"));
								activity.mTvPhoneRightWarn
										.setOnClickListener(new OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												Intent intent = new Intent(
														activity,
														EntryActivity.class);
												intent.putExtra(
														"isClearLoginCache",
														true);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												activity.startActivity(intent);
												activity.overridePendingTransition(
														R.anim.rank_alpha_in,
														R.anim.slide_right_out);
											}
										});
								activity.mRlytPhoneWarn
										.setVisibility(View.VISIBLE);

								activity.newSendShake();
								break;
							case 1300:
								ToastUtils
										.showShort(activity,
												activity.mResources
														.getString(R.string.regain_verify_code_fail));
								break;
						}
						break;
					case MSG_SET_PASSWORD_RESPONSE:
						iBizCode = (int) msg.obj;
						switch (iBizCode)
						{
							case 0:
								// Route 1 logs in at once with the new password on another worker
								// thread; no progress dialog is shown during that login.
								if (activity.mLastPageId == 1)
								{
									// LoginTask is an inner class, so this static handler has to
									// create it against the activity instance it holds.
									Thread loginThread = new Thread(Objects
											.requireNonNull(activity).new LoginTask(
											activity.mPhone, activity.mPassword));
									loginThread.start();
								}
								else if (activity.mLastPageId == 4)
								{
									// Route 4 returns to SettingPersonalActivity with a success
									// toast; the password was also written locally by
									// SetPasswordTask.
									Intent intent = new Intent(activity,
											SettingPersonalActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									activity.startActivity(intent);
									activity.overridePendingTransition(
											R.anim.rank_alpha_in,
											R.anim.slide_right_out);
									ToastUtils
											.showShort(activity,
													activity.mResources
															.getString(R.string.set_success));
								}
								break;
							case 1302:
								ToastUtils.showShort(activity, activity.mResources
										.getString(R.string.operation_timeout));

								// Code 1302 returns to the phone step with the phone filled in
								// again, hiding the other two steps without any animation.
								activity.mRlytSendSubView
										.setVisibility(View.VISIBLE);
								activity.mRlytVerifySubView
										.setVisibility(View.GONE);
								activity.mRlytPasswordSubView
										.setVisibility(View.GONE);

								activity.mEtPhone.setText(activity.mPhone);
								activity.mEtPhone.requestFocus();
								break;
						}
						break;
					case MSG_LOGIN_RESPONSE:
						iBizCode = (int) msg.obj;
						Intent intent;
						switch (iBizCode)
						{
							case 0:
								// mPhone is cleared once the user is logged in. The next screen is
								// chosen from the locally stored profile of the last login user
								// id.
								activity.mPhone = null;

								String strUserId = AppPreferencesUtils
										.getLastLoginUserId(activity);

								if (activity.mUserBaseInfoBiz == null)
								{
									// If UserBaseInfoBiz cannot be built, a what 1000 message is
									// posted and the break leaves the inner switch, so no screen
									// is opened from here.
									try
									{
										activity.mUserBaseInfoBiz = new UserBaseInfoBiz(
												activity);
									}
									catch (ReLoginException rle)
									{
										LogUtils.e(activity.mContext, rle.getMessage(), rle);

										String strMsg = null;

										if (rle.getType() == 1)
										{
											strMsg = activity.mResources
													.getString(R.string.recover_token_not_found_user_id);
										}
										else if (rle.getType() == 2)
										{
											strMsg = activity.mResources
													.getString(R.string.recover_token_password_error);
										}

										activity.mHandler.obtainMessage(
												1000, strMsg)
												.sendToTarget();
										break;
									}
								}

								UserBaseInfoModel userBaseInfoModel = activity.mUserBaseInfoBiz
										.queryDB(strUserId);

								// A missing name or avatar sends the user to
								// RegisterSupplyActivity. Both a missing record and a complete one
								// go on to ThemeActivity as a first login from route 1.
								if (userBaseInfoModel != null)
								{
									String strUserName = userBaseInfoModel
											.getUserName();
									String strAvatar = userBaseInfoModel
											.getAvatar();
									if (StringUtils.isNull(strUserName)
											|| StringUtils.isNull(strAvatar))
									{
										intent = new Intent(activity,
												RegisterSupplyActivity.class);
										activity.startActivity(intent);
										break;
									}
								}

								intent = new Intent(activity,
										ThemeActivity.class);
								intent.putExtra(
										"isFirstLogin",
										true);
								intent.putExtra(
										"lastPageId",
										1);
								activity.startActivity(intent);
								break;
							// Any non-zero login code means the password was set but login did not
							// succeed, so the user goes back to EntryActivity with a toast asking
							// to log in again.
							default:
								intent = new Intent(activity,
										EntryActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								activity.startActivity(intent);
								activity.overridePendingTransition(
										R.anim.rank_alpha_in,
										R.anim.slide_right_out);
								ToastUtils
										.showShort(activity,
												activity.mResources
														.getString(R.string.set_success_and_relogin));
								break;
						}
						break;
					// A re-login failure from any source opens EntryActivity with
					// isClearLoginCache set and shows the text carried in obj.
					case 1000:
						Intent intent4 = new Intent(activity,
								EntryActivity.class);
						intent4.putExtra(
								"isClearLoginCache",
								true);
						activity.startActivity(intent4);

						ToastUtils.showShort(activity, msg.obj.toString());
						break;
				}
			}
		}
	}

	/**
	 * Runs on the worker thread started by onSendClick. Its mPhone field shadows the activity's
	 * and is copied at construction, so later changes to the activity field do not alter this
	 * request.
	 */
	class SendVerifyCodeTask implements Runnable
	{
		private String mPhone;

		public SendVerifyCodeTask(String phone)
		{
			mPhone = phone;
		}

		@Override
		public void run()
		{
			try
			{
				// Success and each of the five caught exception types post one message, and that
				// message is what dismisses the progress dialog.
				int iBizCode = mPersonalInfoBiz.sendVerifyCodeDS(mPhone);
				mHandler.obtainMessage(MSG_SEND_VERIFY_CODE_RESPONSE, iBizCode)
						.sendToTarget();
			}
			catch (NetworkException ne)
			{
				LogUtils.e(mContext, ne.getMessage(), ne);
				// The handler picks the toast text by what alone, so the string passed in obj for
				// 1001 is not displayed.
				mHandler.obtainMessage(1001,
						mResources.getString(R.string.network_instability))
						.sendToTarget();
			}
			catch (NetworkTimeoutException nte)
			{
				LogUtils.e(mContext, nte.getMessage(), nte);
				mHandler.obtainMessage(1002)
						.sendToTarget();
			}
			catch (ServerNotResponseException snre)
			{
				LogUtils.e(mContext, snre.getMessage(), snre);
				mHandler.obtainMessage(
						1003)
						.sendToTarget();
			}
			catch (BusinessException be)
			{
				LogUtils.e(mContext, be.getMessage(), be);
				mHandler.obtainMessage(1004).sendToTarget();
			}
			catch (ReLoginException rle)
			{
				// Types 1 and 2 choose the toast text, and the handler then sends the user back to
				// EntryActivity.
				LogUtils.e(mContext, rle.getMessage(), rle);

				String strMsg = null;

				if (rle.getType() == 1)
				{
					strMsg = mResources
							.getString(R.string.recover_token_not_found_user_id);
				}
				else if (rle.getType() == 2)
				{
					strMsg = mResources
							.getString(R.string.recover_token_password_error);
				}

				mHandler.obtainMessage(1000, strMsg)
						.sendToTarget();
			}
		}
	}

	/**
	 * Follows the same reporting pattern as SendVerifyCodeTask, posting results as
	 * MSG_CHECK_VERIFY_CODE_RESPONSE; phone and code are copied at construction.
	 */
	class CheckVerifyCodeTask implements Runnable
	{
		private String mPhone;
		private String mVerifyCode;

		public CheckVerifyCodeTask(String phone, String verifyCode)
		{
			mPhone = phone;
			mVerifyCode = verifyCode;
		}

		@Override
		public void run()
		{
			try
			{
				int iBizCode = mPersonalInfoBiz.checkVerifyCodeDS(mPhone,
						mVerifyCode);
				mHandler.obtainMessage(MSG_CHECK_VERIFY_CODE_RESPONSE, iBizCode)
						.sendToTarget();
			}
			catch (NetworkException ne)
			{
				LogUtils.e(mContext, ne.getMessage(), ne);
				mHandler.obtainMessage(1001,
						mResources.getString(R.string.network_instability))
						.sendToTarget();
			}
			catch (NetworkTimeoutException nte)
			{
				LogUtils.e(mContext, nte.getMessage(), nte);
				mHandler.obtainMessage(1002)
						.sendToTarget();
			}
			catch (ServerNotResponseException snre)
			{
				LogUtils.e(mContext, snre.getMessage(), snre);
				mHandler.obtainMessage(
						1003)
						.sendToTarget();
			}
			catch (BusinessException be)
			{
				LogUtils.e(mContext, be.getMessage(), be);
				mHandler.obtainMessage(1004).sendToTarget();
			}
			catch (ReLoginException rle)
			{
				LogUtils.e(mContext, rle.getMessage(), rle);

				String strMsg = null;

				if (rle.getType() == 1)
				{
					strMsg = mResources
							.getString(R.string.recover_token_not_found_user_id);
				}
				else if (rle.getType() == 2)
				{
					strMsg = mResources
							.getString(R.string.recover_token_password_error);
				}

				mHandler.obtainMessage(1000, strMsg)
						.sendToTarget();
			}
		}
	}

	/**
	 * Calls the same sendVerifyCodeDS as the first send but reports as
	 * MSG_REGAIN_VERIFY_CODE_RESPONSE, so the handler restarts the countdown instead of changing
	 * step.
	 */
	class RegainVerifyCodeTask implements Runnable
	{
		private String mPhone;

		public RegainVerifyCodeTask(String phone)
		{
			mPhone = phone;
		}

		@Override
		public void run()
		{
			try
			{
				int iBizCode = mPersonalInfoBiz.sendVerifyCodeDS(mPhone);
				mHandler.obtainMessage(MSG_REGAIN_VERIFY_CODE_RESPONSE,
						iBizCode).sendToTarget();
			}
			catch (NetworkException ne)
			{
				LogUtils.e(mContext, ne.getMessage(), ne);
				mHandler.obtainMessage(1001,
						mResources.getString(R.string.network_instability))
						.sendToTarget();
			}
			catch (NetworkTimeoutException nte)
			{
				LogUtils.e(mContext, nte.getMessage(), nte);
				mHandler.obtainMessage(1002)
						.sendToTarget();
			}
			catch (ServerNotResponseException snre)
			{
				LogUtils.e(mContext, snre.getMessage(), snre);
				mHandler.obtainMessage(
						1003)
						.sendToTarget();
			}
			catch (BusinessException be)
			{
				LogUtils.e(mContext, be.getMessage(), be);
				mHandler.obtainMessage(1004).sendToTarget();
			}
			catch (ReLoginException rle)
			{
				LogUtils.e(mContext, rle.getMessage(), rle);

				String strMsg = null;

				if (rle.getType() == 1)
				{
					strMsg = mResources
							.getString(R.string.recover_token_not_found_user_id);
				}
				else if (rle.getType() == 2)
				{
					strMsg = mResources
							.getString(R.string.recover_token_password_error);
				}

				mHandler.obtainMessage(1000, strMsg)
						.sendToTarget();
			}
		}
	}

	/**
	 * Sends the new password for mPhone; the result goes out as MSG_SET_PASSWORD_RESPONSE, and
	 * only route 4 also stores it locally.
	 */
	class SetPasswordTask implements Runnable
	{
		private String mPhone;
		private String mPassword;

		public SetPasswordTask(String phone, String password)
		{
			mPhone = phone;
			mPassword = password;
		}

		@Override
		public void run()
		{
			try
			{
				int iBizCode = mPersonalInfoBiz
						.setPasswordDS(mPhone, mPassword);

				// The response is posted before the local store is updated, so the handler may
				// already be navigating while updatePasswordDB runs on this thread with the
				// encrypted password.
				mHandler.obtainMessage(MSG_SET_PASSWORD_RESPONSE, iBizCode)
						.sendToTarget();

				if (iBizCode == 0)
				{
					if (mLastPageId == 4)
					{
						mPersonalInfoBiz.updatePasswordDB(SecurityUtils.encrypt(mPassword));
					}
				}
			}
			catch (NetworkException ne)
			{
				LogUtils.e(mContext, ne.getMessage(), ne);
				mHandler.obtainMessage(1001,
						mResources.getString(R.string.network_instability))
						.sendToTarget();
			}
			catch (NetworkTimeoutException nte)
			{
				LogUtils.e(mContext, nte.getMessage(), nte);
				mHandler.obtainMessage(1002)
						.sendToTarget();
			}
			catch (ServerNotResponseException snre)
			{
				LogUtils.e(mContext, snre.getMessage(), snre);
				mHandler.obtainMessage(
						1003)
						.sendToTarget();
			}
			catch (BusinessException be)
			{
				LogUtils.e(mContext, be.getMessage(), be);
				mHandler.obtainMessage(1004).sendToTarget();
			}
			catch (ReLoginException rle)
			{
				LogUtils.e(mContext, rle.getMessage(), rle);

				String strMsg = null;

				if (rle.getType() == 1)
				{
					strMsg = mResources
							.getString(R.string.recover_token_not_found_user_id);
				}
				else if (rle.getType() == 2)
				{
					strMsg = mResources
							.getString(R.string.recover_token_password_error);
				}

				mHandler.obtainMessage(1000, strMsg)
						.sendToTarget();
			}
		}
	}

	/**
	 * Started by the handler after a route 1 reset succeeds, with the phone and the new password.
	 */
	class LoginTask implements Runnable
	{
		private String mPhone;
		private String mPassword;

		public LoginTask(String phone, String password)
		{
			mPhone = phone;
			mPassword = password;
		}

		@Override
		public void run()
		{
			try
			{
				// ******************** login ********************
				if (mLoginBiz == null)
				{
					// LoginBiz is built lazily on this worker thread and kept in the activity for
					// reuse.
					mLoginBiz = new LoginBiz(mContext);
				}
				// The third argument is passed as null. In the handler, code 0 opens the next
				// screen and any other value returns to EntryActivity.
				int iBizCode = mLoginBiz.loginDS(mPhone, mPassword, null);

				mHandler.obtainMessage(MSG_LOGIN_RESPONSE, iBizCode)
						.sendToTarget();
			}
			catch (NetworkException ne)
			{
				LogUtils.e(mContext, ne.getMessage(), ne);
				// Unlike the other tasks, this one posts 1001 with no text; the handler shows its
				// own text either way.
				mHandler.obtainMessage(1001)
						.sendToTarget();
			}
			catch (NetworkTimeoutException nte)
			{
				LogUtils.e(mContext, nte.getMessage(), nte);
				mHandler.obtainMessage(1002)
						.sendToTarget();
			}
			catch (ServerNotResponseException snre)
			{
				LogUtils.e(mContext, snre.getMessage(), snre);
				mHandler.obtainMessage(
						1003)
						.sendToTarget();
			}
			catch (BusinessException be)
			{
				LogUtils.e(mContext, be.getMessage(), be);
				mHandler.obtainMessage(1004).sendToTarget();
			}
			catch (ReLoginException rle)
			{
				LogUtils.e(mContext, rle.getMessage(), rle);

				String strMsg = null;

				if (rle.getType() == 1)
				{
					strMsg = mResources
							.getString(R.string.recover_token_not_found_user_id);
				}
				else if (rle.getType() == 2)
				{
					strMsg = mResources
							.getString(R.string.recover_token_password_error);
				}

				mHandler.obtainMessage(1000, strMsg)
						.sendToTarget();
			}
		}
	}

}

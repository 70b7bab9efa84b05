/*
 * Lets the user confirm their current password before setting a new one, and offers a reset by a
 * verification code sent to the stored phone number when that check fails. Next checks the length
 * locally, then runs ValidatePasswordTask on a background thread. SendVerifyCodeTask is started
 * from the reset link that appears after a wrong password. Both tasks report back only through
 * mHandler, an IncomingHandler bound to the UI thread, which dismisses the shared progress dialog
 * and then navigates or shows a toast for each message code. initVariable must run before
 * initView, because the view setup and the handler read mResources, mHandler and mPersonalInfoBiz.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.biz.PersonalInfoBiz;
import com.valdatec.app.db.model.PersonalInfoModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.widget.InputField;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;

/**
 * Message codes 1 to 5 are this screen's own results. Codes 1000 to 1004 are reply codes shared by
 * both tasks, for re-login, unstable network, timeout, no server response and server error, and
 * IncomingHandler handles all of them.
 */
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {
	
	/** 在LogCat中LOG的过滤关键字 */
	private static final String TAG = "ModifyPasswordActivity";
	
	/** 验证密码成功 */
	private static final int MSG_VALIDATE_PASSWORD_SUCCESS = 1;
	/** 验证密码失败 */
	private static final int MSG_VALIDATE_PASSWORD_FAIL = 2;
	/** 发送验证码成功 */
	private static final int MSG_SEND_VERIFY_CODE_SUCCESS = 3;
	/** 发送验证码失败 */
	private static final int MSG_SEND_VERIFY_CODE_FAIL = 4;
	/** 发送验证码失败：手机号未注册 */
	private static final int MSG_SEND_VERIFY_CODE_PHONE_NOT_REGISTER = 5;
	
	/** Handler */
	private Handler mHandler;
	/** 上下文 */
	private Context mContext;
	/** 资源 */
	private Resources mResources;
	/** ActionBar */
	private ActionBar mActionBar;
	/** 输入密码框 */
	private InputField mCifPassword;
	/** 输入框 */
	private EditText mEtPassword;
	/** 输入框delete */
	private ImageView mIvPasswordDelete;
	/** 密码错误警告信息布局 */
	private RelativeLayout mRlytPasswordWarn;
	/** 密码错误警告信息左侧 */
	private TextView mTvPasswordLeftWarn;
	/** 密码错误警告信息右侧 */
	private TextView mTvPasswordRightWarn;
	/** checkbox */
	private CheckBox mChkShowPassword;
	/** next布局 */
	private RelativeLayout mRlytNext;
	/** next线性布局 */
	private LinearLayout mLlytNext;
	/** ProgressDialog */
	private ProgressDialog mDealDialog;
	/** InputMethodManager */
	private InputMethodManager mImm;
	/** 动画 */
	private Animation mAnimShake;
	
	/** PersonalInfo业务逻辑层 */
	private PersonalInfoBiz mPersonalInfoBiz;
	/** 手机号 */
	private String mPhone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		
		/* 设置事件统计参数 */
		setTagEvent("android-The personal data", "Setting", "change the password");
		
		/* 初始化变量 */
		initVariable();
		/* 初始化View */
		initView();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.rlyt_modify_password_next:			//next布局
			/* Next单击 */
			onNextClick();
			break;
		default:break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case android.R.id.home:							//返回键
			// Up navigation returns to SettingPersonalActivity. FLAG_ACTIVITY_CLEAR_TOP makes an
			// instance already in the task come forward and closes the activities above it, this
			// one included, instead of stacking a new copy on top.
			Intent intent = new Intent(mContext, SettingPersonalActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			/* 动画 */
			overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			break;
		default:break;
		}
		// Returns true for every item, so items not handled here are still reported as consumed.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsumed = false;
		// A repeat count of 0 reacts only to the first key-down, so holding Back does not start
		// the settings screen again and again. The hardware Back key takes the same route as Up
		// instead of simply finishing.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {	//返回键
			Intent intent = new Intent(mContext, SettingPersonalActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			/* 动画 */
			overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			isConsumed = true;
		} else {
			isConsumed = super.onKeyDown(keyCode, event);
		}
		return isConsumed;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes arrive here, so tapping empty space hides the soft
		// keyboard. The focused view and its window token are both checked because
		// hideSoftInputFromWindow needs a token.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			if(null != getCurrentFocus() && null != getCurrentFocus().getWindowToken()) {
				mImm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * 初始化
	 */
	private void initVariable() {
		/* 获取资源 */
		mResources = getResources();
		/* 初始化Handler */
		mHandler = new IncomingHandler(this);
		/* 获取上下文 */
		mContext = this;
		/* 获取InputMethodManager对象 */
		mImm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		/* 初始化动画 */
		mAnimShake = AnimationUtils.loadAnimation(this, R.anim.entry_shake);
		/* 添加到Activity容器中 */
		ExitActivity.getInstance().addActivity(this, "ModifyPasswordActivity");
		
		// mHandler and mResources are set above because the catch branch uses both. On
		// ReLoginException mPhone stays null and message 1000 is queued. It is handled on the UI
		// thread only after onCreate returns, by which time initView has created the dialog that
		// the handler dismisses.
		try {
			/* 初始化PersonalInfo业务逻辑层 */
			mPersonalInfoBiz = new PersonalInfoBiz(mContext);
			/* 从本地数据库查询个人信息 */
			PersonalInfoModel personalInfoModel = mPersonalInfoBiz.queryDB();
			/* 获取手机号 */
			mPhone = personalInfoModel.getPhone();
		} catch (ReLoginException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			// Types 1 and 2 pick different re-login texts; any other type leaves strMsg null.
			if(e.getType() == 1) {
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			} else if(e.getType() == 2) {
				strMsg = mResources.getString(R.string.recover_token_password_error);
			}
			mHandler.obtainMessage(1000, strMsg).sendToTarget();
		}
	}
	
	/**
	 * 初始化View 
	 */
	private void initView() {
		/* 初始化ActionBar */
		mActionBar = getActionBar();
		// Home-as-up shows the back arrow, whose clicks reach onOptionsItemSelected as
		// android.R.id.home; the app icon itself is hidden.
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setTitle(mResources.getString(R.string.modify_password));
		
		/* 获取密码输入框、delete图标、密码错误警告信息布局、密码警告信息左侧、密码错误警告信息右侧和checkbox */
		mCifPassword = (InputField)findViewById(R.id.input_field_modify_password_password);
		// The edit text and delete icon are looked up inside the InputField widget, so these ids
		// belong to that widget's layout.
		mEtPassword = (EditText)mCifPassword.findViewById(R.id.et_input_field_input);
		mIvPasswordDelete = (ImageView)mCifPassword.findViewById(R.id.iv_input_field_delete);
		mRlytPasswordWarn = (RelativeLayout)findViewById(R.id.rlyt_modify_password_password_warn);
		// The two warning texts are looked up inside the warning layout. The left text carries the
		// message, and the right text can become a clickable reset link.
		mTvPasswordLeftWarn = (TextView)mRlytPasswordWarn.findViewById(R.id.tv_input_field_warn_left_warn);
		mTvPasswordRightWarn = (TextView)mRlytPasswordWarn.findViewById(R.id.tv_input_field_warn_right_warn);
		mChkShowPassword = (CheckBox)findViewById(R.id.chk_modify_password_show_password);
		/* 获取next布局 */
		mRlytNext = (RelativeLayout)findViewById(R.id.rlyt_modify_password_next);
		mLlytNext = (LinearLayout)findViewById(R.id.llyt_modify_password_next);
		
		/* 初始化ProgressDialog */
		mDealDialog = new ProgressDialog(this);
		// One dialog serves both password checking and code sending. Each caller sets its message
		// before show, and IncomingHandler dismisses it on every reply.
		mDealDialog.setTitle(mResources.getString(R.string.please_wait));
		
		/* 添加Next单击监听器 */
		mRlytNext.setOnClickListener(this);
		/* 添加checkbox选择改变事件 */
		mChkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows the password as plain text; unchecked masks it. In both branches
				// the cursor is put back at the end of the text after the input type changes.
				if(isChecked) {
					mEtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					mEtPassword.setSelection(mEtPassword.getText().toString().length());
				} else {
					mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mEtPassword.setSelection(mEtPassword.getText().toString().length());
				}
			}
		});
		// This is set after the listener is registered, so a state change here goes through the
		// listener and switches the field to visible text.
		mChkShowPassword.setChecked(true);
		/* 添加输入密码框获取焦点事件  */
		mEtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The delete icon appears on focus only when the field has text. Losing focus
				// hides the icon and any warning and brings the checkbox back, since every warning
				// path hides the checkbox.
				if(hasFocus) {
					if(0 != StringUtils.getStringLength(mEtPassword.getText().toString())) {
						/* 显示删除图标 */
						mIvPasswordDelete.setVisibility(View.VISIBLE);
						/* 游标Cursor设置到末尾 */
						mEtPassword.setSelection(mEtPassword.getText().toString().length());
					}
				} else {
					/* 隐藏删除图标 */
					mIvPasswordDelete.setVisibility(View.GONE);
					/* 隐藏密码错误警告信息 */
					mRlytPasswordWarn.setVisibility(View.GONE);
					/* 显示checkbox */
					mChkShowPassword.setVisibility(View.VISIBLE);
				}
			}
		});
		/* 输入密码框：添加文本框内容改变事件监听器 */
		mEtPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				/* 隐藏密码错误警告信息 */
				mRlytPasswordWarn.setVisibility(View.GONE);
				/* 显示checkbox */
				mChkShowPassword.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * 【下一步】
	 */
	private void onNextClick() {
		String strPassword = mEtPassword.getText().toString();
		// The length is measured by StringUtils.getStringLength, and a valid length runs from 6 to
		// 16 inclusive. For example, 5 gives the length warning, 6 and 16 pass, and 17 gives the
		// warning again.
		int iPasswordLength = StringUtils.getStringLength(strPassword);
		if(iPasswordLength == 0) {		//密码：为空
			mTvPasswordLeftWarn.setText(getString(R.string.no_input_password_yet));
			// The right-hand text and its click listener are cleared because an earlier
			// wrong-password reply may have turned that text into the reset link.
			mTvPasswordRightWarn.setText(null);
			mTvPasswordRightWarn.setOnClickListener(null);
			mRlytPasswordWarn.setVisibility(View.VISIBLE);
			// The checkbox is hidden while a warning is visible. Focus loss or the next edit
			// brings it back.
			mChkShowPassword.setVisibility(View.GONE);
			/* 向下一步按钮震动 */
			nextShake();
		} else if(iPasswordLength < 6 || iPasswordLength > 16) {	//密码：不合法
			mTvPasswordLeftWarn.setText(getString(R.string.password_length_warn));
			mTvPasswordRightWarn.setText(null);
			mTvPasswordRightWarn.setOnClickListener(null);
			mRlytPasswordWarn.setVisibility(View.VISIBLE);
			mChkShowPassword.setVisibility(View.GONE);
			/* 向下一步按钮震动 */
			nextShake();
		} else {			//密码：合法
			/* 【显示ProgressDialog】 */
			mDealDialog.setMessage(mResources.getString(R.string.validating_password));
			// Only a password of valid length reaches the server. The dialog stays up until
			// IncomingHandler receives a reply message.
			mDealDialog.show();
			/* 启动验证密码线程 */
			Thread validatePasswordThread = new Thread(new ValidatePasswordTask(strPassword));
			validatePasswordThread.start();
		}
	}
	
	/**
	 * 向下一步按钮震动
	 */
	private void nextShake() {
		/* 开始动画 */
		mLlytNext.startAnimation(mAnimShake);
	}
	
	/**
	 * 验证密码线程
	 */
	class ValidatePasswordTask implements Runnable {
		
		/** 密码 */
		private String mPassword;
		
		/**
		 * 构造函数
		 * 
		 * @param strPassword 密码
		 */
		public ValidatePasswordTask(String strPassword) {
			mPassword = strPassword;
		}
		
		@Override
		public void run() {
			// Every outcome is sent as a message, and the exception branches use the same codes
			// 1000 to 1004 as SendVerifyCodeTask, so one set of handler branches answers both
			// tasks.
			try {
				int iBizCode = 0;
				// The call is repeated as long as the result code is 717, with no count limit or
				// pause. The thread moves on only when another code or an exception comes back.
				do {
					/* 验证密码 */
					iBizCode = mPersonalInfoBiz.validatePasswordDS(mPassword);
				} while(iBizCode == 717);	//需要进行重试
				
				// 0 means the current password matched and 1500 means it did not. The handler
				// either opens SetPasswordActivity or shows the reset link.
				if(iBizCode == 0) {						//验证密码成功
					/* 发送验证密码成功消息，并隐藏ProgressDialg */
					mHandler.obtainMessage(MSG_VALIDATE_PASSWORD_SUCCESS).sendToTarget();
				} else if(iBizCode == 1500) {			//密码错误
					/* 发送验证密码失败消息，并隐藏ProgressDialg */
					mHandler.obtainMessage(MSG_VALIDATE_PASSWORD_FAIL).sendToTarget();
				}
			} catch (NetworkException e) {	//NetworkException异常
				LogUtils.e(mContext, e.getMessage(), e);
				/* 发送网络不稳定消息，并隐藏ProgressDialog */
				mHandler.obtainMessage(1001).sendToTarget();
			} catch (NetworkTimeoutException e) {	//NetworkTimeoutException异常
				LogUtils.e(mContext, e.getMessage(), e);
				/* 发送网络超时消息，并隐藏ProgressDialog */
				mHandler.obtainMessage(1002).sendToTarget();
			} catch (ServerNotResponseException e) {	//ServerNotResponseException异常
				LogUtils.e(mContext, e.getMessage(), e);
				/* 发送服务器未响应消息，并隐藏ProgressDialog */
				mHandler.obtainMessage(1003).sendToTarget();
			} catch (BusinessException e) {			//BusinessException异常
				LogUtils.e(mContext, e.getMessage(), e);
				/* 发送服务器错误消息，并隐藏ProgressDialog */
				mHandler.obtainMessage(1004).sendToTarget();
			} catch (ReLoginException e) {			//ReloginException异常
				LogUtils.e(mContext, e.getMessage(), e);
				String strMsg = null;
				if(e.getType() == 1) {	//未找到User ID
					strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
				} else if(e.getType() == 2) {//密码错误
					strMsg = mResources.getString(R.string.recover_token_password_error);
				}
				/* 发送重新登录消息，并隐藏ProgressDialog */
				mHandler.obtainMessage(1000, strMsg).sendToTarget();
			}
		}
		
	}
	
	/**
	 * 发送验证码线程
	 */
	class SendVerifyCodeTask implements Runnable {
		
		/** 手机号 */
		private String mPhone;
		
		/**
		 * 构造函数
		 * 
		 * @param strPhone 手机号
		 */
		public SendVerifyCodeTask(String strPhone) {
			mPhone = strPhone;
		}
		
		@Override
		public void run() {
			try {
				// mPhone here is the task's own field, set from the number passed in, and it
				// shadows the activity field of the same name.
				int iBizCode = mPersonalInfoBiz.sendVerifyCodeDS(mPhone);
				// Code 0 leads to the reset screen, 1101 only writes a log entry, and 1300 shows a
				// toast.
				if(iBizCode == 0) {						//发送验证码成功
					/* 发送验证码成功消息，并隐藏ProgressDialog */
					mHandler.obtainMessage(MSG_SEND_VERIFY_CODE_SUCCESS).sendToTarget();
				} else if(iBizCode == 1101) {			//手机号未注册
					/* 发送手机号未注册消息，并隐藏ProgressDialog */
					mHandler.obtainMessage(MSG_SEND_VERIFY_CODE_PHONE_NOT_REGISTER).sendToTarget();
				} else if(iBizCode == 1300) {			//发送验证码失败
					/* 发送发送验证码失败消息，并隐藏ProgressDialog */
					mHandler.obtainMessage(MSG_SEND_VERIFY_CODE_FAIL).sendToTarget();
				}
			} catch (NetworkException e) {		//NetworkException异常
				LogUtils.e(mContext, e.getMessage(), e);
				/* 发送网络问题消息，并隐藏ProgressDialog */
				mHandler.obtainMessage(1001, 
						mResources.getString(R.string.network_instability)).sendToTarget();
			} catch(NetworkTimeoutException e) {//NetworkTimeoutException异常
				LogUtils.e(mContext, e.getMessage(), e);
				/* 发送网络超时消息，并隐藏ProgressDialog */
				mHandler.obtainMessage(1002).sendToTarget();
			} catch(ServerNotResponseException e) {//ServerNotResponseException异常
				LogUtils.e(mContext, e.getMessage(), e);
				/* 发送服务器未响应消息，并隐藏ProgressDialog */
				mHandler.obtainMessage(1003).sendToTarget();
			} catch(BusinessException e) {		//BusinessException异常
				LogUtils.e(mContext, e.getMessage(), e);
				/* 发送服务器错误消息，并隐藏ProgressDialog */
				mHandler.obtainMessage(1004).sendToTarget();
			} catch (ReLoginException e) {		//ReLoginException异常
				LogUtils.e(mContext, e.getMessage(), e);
				String strMsg = null;
				if(e.getType() == 1) {	//未找到User ID
					strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
				} else if(e.getType() == 2) {//密码错误
					strMsg = mResources.getString(R.string.recover_token_password_error);
				}
				/* 发送重新登录消息，并隐藏ProgressDialog */
				mHandler.obtainMessage(1000, strMsg).sendToTarget();
			}
		}
		
	}
	
	/**
	 * 内部类Handler
	 */
	static class IncomingHandler extends Handler {
		
		/** 【ModifyPasswordActivity】弱引用 */ 
		private WeakReference<ModifyPasswordActivity> mActivity;
		
		/**
		 * 构造函数 
		 * @param activity ModifyPasswordActivity
		 */
		public IncomingHandler(ModifyPasswordActivity activity) {
			// Holding the activity weakly lets a finished activity be collected while a task's
			// message is still queued. Messages that arrive after that are dropped.
			mActivity = new WeakReference<ModifyPasswordActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final ModifyPasswordActivity activity = mActivity.get();
			if(null != activity) {
				/* ProgressDialog：隐藏 */
				activity.mDealDialog.dismiss();
				switch(msg.what) {
				case MSG_VALIDATE_PASSWORD_SUCCESS:		//验证密码成功
					/* 发送Intent，跳转到【SetPasswordActivity】 */
					Intent intent = new Intent(activity, SetPasswordActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					/* 动画 */
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
					break;
				case MSG_VALIDATE_PASSWORD_FAIL:		//验证密码失败
					/* 展示密码错误提示信息 */
					activity.mChkShowPassword.setVisibility(View.GONE);
					// Focus returns to the field so the user can retype. The right-hand text is
					// shown as an underlined reset-password link.
					activity.mEtPassword.requestFocus();
					activity.mTvPasswordLeftWarn.setText(activity.getString(R.string.wrong_password));
					activity.mTvPasswordRightWarn.setText(Html.fromHtml("<u>" + activity.getString(R.string.reset_password) + "</u>"));
					/* 添加重设密码单击事件 */
					activity.mTvPasswordRightWarn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							/* 【显示ProgressDialog】 */
							activity.mDealDialog.setMessage(activity.mResources.getString(R.string.sending_message));
							activity.mDealDialog.show();
							/*　启动发送验证码子线程　*/
							String strPhone = activity.mPhone;
							// IncomingHandler is static, so it needs the activity instance to
							// create the inner task class; hence the activity.new form.
							SendVerifyCodeTask SendVerifyCodeTask = activity.new SendVerifyCodeTask(strPhone);
							Thread sendVerifyCodeThread = new Thread(SendVerifyCodeTask);
							sendVerifyCodeThread.start();
						}
					});
					/* 设置密码错误提示信息可见 */
					activity.mRlytPasswordWarn.setVisibility(View.VISIBLE);
					/* 向下一步按钮震动 */
					activity.mLlytNext.startAnimation(activity.mAnimShake);
					break;
				case MSG_SEND_VERIFY_CODE_SUCCESS:		//向手机发送验证码成功
					/* 发送Intent，跳转到【ResetPasswordActivity】 */
					Intent intent1 = new Intent(activity, ResetPasswordActivity.class);
					intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent1.putExtra("lastPageId", 4);
					try {
						/* 从本地数据库读取手机号 */
						PersonalInfoModel personalInfoModel = activity.mPersonalInfoBiz.queryDB();
						if(null != personalInfoModel) {
							intent1.putExtra("phone", personalInfoModel.getPhone());
						}
						activity.startActivity(intent1);
						/* 动画 */
						activity.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
					} catch (ReLoginException e) {
						LogUtils.e(activity, e.getMessage(), e);
						String strMsg = null;
						if(e.getType() == 1) {	//未找到User ID
							strMsg = activity.mResources.getString(R.string.recover_token_not_found_user_id);
						} else if(e.getType() == 2) {//密码错误
							strMsg = activity.mResources.getString(R.string.recover_token_password_error);
						}
						/* 发送重新登录消息 */
						activity.mHandler.obtainMessage(1000, strMsg).sendToTarget();
					}
					break;
				case MSG_SEND_VERIFY_CODE_FAIL:			//发送验证码失败
					/* 弹出发送验证码失败提示信息 */
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.send_verify_code_fail));
					break;
				case MSG_SEND_VERIFY_CODE_PHONE_NOT_REGISTER:	//发送验证码失败：手机号未注册
					/* 记录Log */
					LogUtils.e(activity, "手机号未注册，\"手机号\"为" + activity.mPhone, null);
					break;
				case 1000:		//重新登录
					/* 发送Intent：跳转到【EntryActivty】 */
					Intent intent3 = new Intent(activity, EntryActivity.class);
					// Re-login opens EntryActivity with isClearLoginCache set and shows the text
					// carried in obj, so every sender of 1000 puts the message string there.
					intent3.putExtra("isClearLoginCache", true);
					activity.startActivity(intent3);
					/* 弹出提示信息 */
					ToastUtils.showShort(activity, msg.obj.toString());
					break;
				case 1001:		//网络不稳定
					/* 弹出提示信息 */
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_instability));
					break;
				case 1002:	//网络超时
					/* 弹出网络超时提示信息 */
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_timeout));
					break;
				case 1003:		//服务不响应
					/* 弹出服务器不响应信息 */
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_not_response));
					break;
				case 1004:		//服务器繁忙
					/* 弹出服务器繁忙消息 */
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_error));
					break;
				}
			}
		}
		
	}
	
}

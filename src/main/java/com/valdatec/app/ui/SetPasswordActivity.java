/*
 * Lets a signed-in user set a new password and send it to the server. onFinishClick checks the
 * length locally and, on failure, shows a warning row and shakes the finish button. Otherwise it
 * shows a progress dialog and starts UpdatePasswordTask on a new thread. The task calls
 * PersonalInfoBiz and turns each result code or exception into a message code. IncomingHandler
 * handles these messages on the main thread: it closes the dialog, then shows a toast or moves to
 * another screen. Back and up both return to ModifyPasswordActivity.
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
 * 设置新密码
 * 
 * @Description 设置新密码窗口
 */
public class SetPasswordActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * 日志标记
	 */
	private static final String TAG = "SetPasswordActivity";
	/**
	 * 消息码：更新密码成功
	 */
	private static final int MSG_UPDATE_PASSWORD_SUCCESS = 1;
	/**
	 * 消息码：验证码有误
	 */
	private static final int MSG_RANDOM_CODE_ERROR = 2;
	// 上下文
	private Context mContext;
	// 输入法管理对象
	private InputMethodManager mImm;
	// 资源对象
	private Resources mResources;
	// ActionBar对象
	private ActionBar mActionBar;
	// 显示密码复选框
	private CheckBox mChkShowPassword;
	// 输入框（新密码）
	private InputField mCifPassword;
	/**
	 * Both the text field and its delete icon are found inside the InputField layout, not at the
	 * top level of the activity.
	 */
	private EditText mEtPassword;
	private ImageView mIvPasswordDelete;
	// 输入框警告框（新密码）
	private RelativeLayout mRlytPasswordWarn;
	/**
	 * The left text holds the warning message. The right text and its click listener are cleared
	 * on every validation failure.
	 */
	private TextView mTvPasswordLeftWarn;
	private TextView mTvPasswordRightWarn;
	// 完成按钮
	private RelativeLayout mRlytFinish;
	private LinearLayout mLlytFinish;
	// 进度显示对话框
	private ProgressDialog mProgressDialog;
	// 抖动动画
	private Animation mAnimShake;
	// 消息处理句柄
	private Handler mHandler;
	// 个人信息业务对象
	private PersonalInfoBiz mPersonalInfoBiz;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_password);
		// initVariable must run first, because initView reads mResources for the title and the
		// progress message.
		initVariable();
		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlyt_set_password_finish:
			onFinishClick();
			break;
		default:
			break;

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			 Intent intent = new Intent(this, ModifyPasswordActivity.class);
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
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Back键的监听和捕获
			Intent intent = new Intent(this, ModifyPasswordActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
	        return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 输入法相关
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Activity.onTouchEvent only receives touches that no child view consumed, so tapping
			// empty space hides the keyboard.
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				mImm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event); // 点击其他地方收起键盘
	}

	/**
	 * 初始化变量
	 */
	private void initVariable() {
		mContext = this;
		mResources = getResources();
		// Created before the biz object so that the catch below can post to it. It is bound to the
		// thread running onCreate, so handleMessage runs on the main thread.
		mHandler = new IncomingHandler(this);
		ExitActivity.getInstance().addActivity(this, TAG);

		try {
			mPersonalInfoBiz = new PersonalInfoBiz(mContext);
		} catch (ReLoginException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			if (e.getType() == 1) {
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2) {
				strMsg = mResources.getString(R.string.recover_token_password_error);
			}
			// The message is handled only after onCreate returns, so initView has already created
			// mProgressDialog, which handleMessage dismisses.
			mHandler.obtainMessage(1000, strMsg).sendToTarget();
		}

		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mAnimShake = AnimationUtils.loadAnimation(this, R.anim.entry_shake);
	}

	/**
	 * 初始化相关控件
	 */
	private void initView() {
		// 获取ActionBar对象
		mActionBar = getActionBar();
		// 设置标题栏为可点击
		mActionBar.setDisplayHomeAsUpEnabled(true);
		// 显示APP的标题
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		// The title uses the modify-password string for this screen too.
		mActionBar.setTitle(mResources.getString(R.string.modify_password));

		// 输入框（新密码）
		mCifPassword = (InputField) findViewById(R.id.input_field_set_password_password);
		// Password visibility is switched through this field's input type by the checkbox listener
		// below.
		mEtPassword = (EditText) mCifPassword.findViewById(R.id.et_input_field_input);
		mIvPasswordDelete = (ImageView) mCifPassword.findViewById(R.id.iv_input_field_delete);
		// 输入框警告框（新密码）
		mRlytPasswordWarn = (RelativeLayout) findViewById(R.id.rlyt_set_password_password_warn);
		mTvPasswordLeftWarn = (TextView) mRlytPasswordWarn
				.findViewById(R.id.tv_input_field_warn_left_warn);
		mTvPasswordRightWarn = (TextView) mRlytPasswordWarn
				.findViewById(R.id.tv_input_field_warn_right_warn);
		// 显示密码复选框
		mChkShowPassword = (CheckBox) findViewById(R.id.chk_set_password_show_password);

		// 完成按钮
		mRlytFinish = (RelativeLayout) findViewById(R.id.rlyt_set_password_finish);
		mLlytFinish = (LinearLayout) findViewById(R.id.llyt_set_password_finish);
		// 进度显示对话框
		mProgressDialog = new ProgressDialog(this);

		mRlytFinish.setOnClickListener(this);
		// 显示密码复选框状态改变监听器
		mChkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// After the input type changes, the cursor is moved to the end of the text.
					// The same step runs in both branches.
					mEtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					mEtPassword.setSelection(mEtPassword.getText().toString().length());
				} else {
					mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mEtPassword.setSelection(mEtPassword.getText().toString().length());
				}
			}

		});
		// Called after the listener is attached, so a change of state here goes through the
		// listener and applies the matching input type.
		mChkShowPassword.setChecked(true);

		// 新密码输入框焦点改变监听器
		mEtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// On gaining focus, the delete icon appears only if the field already has
					// text. On losing focus, the icon and any warning are hidden, and the checkbox
					// returns.
					if (StringUtils.getStringLength(mEtPassword.getText().toString()) != 0) {
						mIvPasswordDelete.setVisibility(View.VISIBLE);
					}
				} else {
					mIvPasswordDelete.setVisibility(View.GONE);
					mRlytPasswordWarn.setVisibility(View.GONE);
					mChkShowPassword.setVisibility(View.VISIBLE);
				}
			}

		});

		// 新密码输入文字改变监听器
		mEtPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit clears a shown warning and brings back the checkbox that the warning
				// replaced.
				mRlytPasswordWarn.setVisibility(View.GONE);
				mChkShowPassword.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * 处理点击完成操作时候的动作
	 */
	private void onFinishClick() {
		// 获取输入框的数据并进行有效性判断，不符合规则时给出相应的警告
		String strPassword = mEtPassword.getText().toString();
		// Allowed lengths are 6 to 16 inclusive. For example, 0 gets the "no input" warning, 5 or
		// 17 get the length warning, and 6 or 16 pass.
		int iPasswordLength = StringUtils.getStringLength(strPassword);
		// 新密码有效性验证（必填项，规则为6-16位）
		if (iPasswordLength == 0) {
			// Each failure path shows the warning row in place of the checkbox, shakes the finish
			// button, and returns before any network work starts.
			mTvPasswordLeftWarn.setText(getString(R.string.no_input_password_yet));
			mTvPasswordRightWarn.setText(null);
			mTvPasswordRightWarn.setOnClickListener(null);
			mRlytPasswordWarn.setVisibility(View.VISIBLE);
			mChkShowPassword.setVisibility(View.GONE);
			finishShake();
			return;
		} else if (iPasswordLength < 6 || iPasswordLength > 16) {
			mTvPasswordLeftWarn.setText(getString(R.string.password_length_warn));
			mTvPasswordRightWarn.setText(null);
			mTvPasswordRightWarn.setOnClickListener(null);
			mRlytPasswordWarn.setVisibility(View.VISIBLE);
			mChkShowPassword.setVisibility(View.GONE);
			finishShake();
			return;
		}
		// 显示进度对话框
		mProgressDialog.setMessage(mResources.getString(R.string.saving));
		mProgressDialog.show();

		// 提交信息到服务端进行存储
		Thread updatePasswordThread = new Thread(new UpdatePasswordTask(strPassword));
		// The request runs off the main thread. The progress dialog stays up until IncomingHandler
		// receives this task's message.
		updatePasswordThread.start();
	}

	/**
	 * 完成按钮抖动提示
	 */
	private void finishShake() {
		mLlytFinish.startAnimation(mAnimShake);
	}

	/**
	 * 提交新密码
	 */
	class UpdatePasswordTask implements Runnable {

		/**
		 * Holds the password checked on the main thread. The task reads the activity's
		 * mPersonalInfoBiz, mHandler and mResources from its own thread.
		 */
		private String mPassword;

		public UpdatePasswordTask(String strPassword) {
			mPassword = strPassword;
		}

		@Override
		public void run() {
			try {
				int iBizCode;
				// Repeats the request for as long as the code is 717, with no limit and no delay
				// between tries.
				do {
					// 返回码为717时重试提交
					iBizCode = mPersonalInfoBiz.updatePasswordDS(mPassword);
				} while (iBizCode == 717);
				// Every code posts a message, and only handleMessage dismisses the progress
				// dialog.
				if (iBizCode == 0) {
					// Result codes map to messages: 0 gives success, 1302 gives
					// MSG_RANDOM_CODE_ERROR, and any other code falls into the same 1004 message
					// as BusinessException.
					mHandler.obtainMessage(MSG_UPDATE_PASSWORD_SUCCESS).sendToTarget();
				} else if (iBizCode == 1302) {
					mHandler.obtainMessage(MSG_RANDOM_CODE_ERROR).sendToTarget();
				} else {
					mHandler.obtainMessage(1004).sendToTarget();
				}
			} catch (NetworkException e) {
				// Each exception type maps to its own message code: 1001 network, 1002 timeout,
				// 1003 no server response, 1004 business, 1000 re-login.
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
				// Only types 1 and 2 set a message, so any other type posts 1000 with a null obj.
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
	 * 消息处理器
	 */
	static class IncomingHandler extends Handler {

		/**
		 * A weak reference stops pending messages from keeping a finished activity reachable. Once
		 * it has been collected, messages are dropped and the dialog is never dismissed.
		 */
		private WeakReference<SetPasswordActivity> mActivity;

		public IncomingHandler(SetPasswordActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message handled while the activity exists first closes the progress dialog,
			// whatever its code.
			SetPasswordActivity activity = mActivity.get();
			if (activity != null) {
				// 关闭进度显示对话框
				activity.mProgressDialog.dismiss();

				// Only the success, 1302 and 1000 cases start another screen. The 1001 to 1004
				// cases leave the user here to try again.
				Intent intent = null;
				switch (msg.what) {
				case MSG_UPDATE_PASSWORD_SUCCESS:
					// 跳转至个人中心主页窗口，并且提示密码修改成功
					intent = new Intent(activity, SettingPersonalActivity.class);
					// On success, CLEAR_TOP returns to an existing SettingPersonalActivity, and
					// this screen is removed from the stack above it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
					ToastUtils.showShort(activity,
							activity.mResources.getString(R.string.save_success));
					break;
				// Code 1302 shows the operation-timeout toast and returns to
				// ModifyPasswordActivity.
				case MSG_RANDOM_CODE_ERROR:
					ToastUtils.showShort(activity,
							activity.mResources.getString(R.string.operation_timeout));
					intent = new Intent(activity, ModifyPasswordActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
					break;
				// Codes 1001 to 1004 each show their own network or server toast and stay on this
				// screen.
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
					// 需要重新登录
					ToastUtils.showShort(activity, msg.obj.toString());
					// msg.obj is the string built by whichever catch posted code 1000. toString is
					// called on it directly.
					intent = new Intent(activity, EntryActivity.class);
					// EntryActivity receives the isClearLoginCache flag, and no CLEAR_TOP flag is
					// set on this intent.
					intent.putExtra("isClearLoginCache", true);
					activity.startActivity(intent);
					break;
				default:
					break;
				}
			}
		}
	}

}

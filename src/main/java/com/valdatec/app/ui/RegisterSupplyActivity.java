/*
 * Lets a user set a nickname and an avatar, then moves on to ThemeActivity. The avatar comes from
 * the camera or the gallery and passes through the system crop action at 144x144. It is kept as
 * JPEG bytes in mAvatarInputStream. onFinishClick checks the name and that an avatar was chosen,
 * then starts an upload thread and a name-saving thread side by side. Both worker tasks report
 * back only through IncomingHandler messages, where codes 1000–1004 mean relogin or a failure and
 * msg.obj carries the task tag. initVariable must run before initView, because initView uses the
 * biz objects and the handler that initVariable creates.
 */
package com.valdatec.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.biz.PersonalInfoBiz;
import com.valdatec.app.biz.UserBaseInfoBiz;
import com.valdatec.app.constant.Configs;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.widget.InputField;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.FileUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.ToastUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Registered with ExitActivity on creation. A single onClick switches on the view id for the
 * avatar border, the start button, the warn dialog button and both avatar menu options.
 */
public class RegisterSupplyActivity extends Activity implements
		View.OnClickListener {
	private static final String TAG = "RegisterSupplyActivity";
	private Context mContext;
	private Resources mResources;
	private PersonalInfoBiz mPersonalInfoBiz;
	private ImageBiz mImageBiz;
	private UserBaseInfoBiz mUserBaseInfoBiz;
	private Handler mHandler;
	private ProgressDialog mDealDialog;
	private InputMethodManager mImm;
	private Animation mAnimShake;

	private InputField mCifName;
	private ImageView mIvAvatarBorder;
	private RelativeLayout mRlytStart;
	private LinearLayout mLlytStart;
	private EditText mEtName;
	private ImageView mIvNameDelete;
	private RelativeLayout mRlytNameWarn;
	private TextView mTvNameLeftWarn;
	private TextView mTvNameRightWarn;

	/**
	 * Holds the JPEG bytes of the last cropped photo and is null until a crop result arrives.
	 * onFinishClick will not save while it is null. An avatar loaded from old data is only
	 * displayed and never fills this stream.
	 */
	private InputStream mAvatarInputStream;
	// -------关于提单头像的Dialog------
	private View mAvatarMenuView;
	private View mAlbumOption; // 相册选项
	private View mCameraOption; // 相机选项
	private AlertDialog mAvatarDialog;

	// -------提醒填写头像Dialog------
	private View mWarnDialogView;
	private TextView mTvWarnDialogContent;
	private Button mBtnConfrim;
	private AlertDialog mWarnDialog;

	private static final String MIME_TYPE_IMAGE = "image/*";

	/**
	 * Handler what codes for worker results. The codes 1000 to 1004 that the tasks also send are
	 * literals handled in IncomingHandler.
	 */
	private static final int MSG_UPLOAD_AVATAR_SUCCESS = 1;
	private static final int MSG_UPLOAD_AVATAR_IMAGE_EXTENSION_NOT_SUPPORT = 2;
	private static final int MSG_SAVE_NAME_SUCCESS = 3;

	/**
	 * Put in msg.obj with the failure codes so IncomingHandler can tell the upload task from the
	 * name task. Only the name task's failures dismiss the progress dialog and show a toast.
	 */
	private static final int UPLOAD_AVATAR_TASK_TAG = 1;
	private static final int SAVE_NAME_TASK_TAG = 2;

	/**
	 * These codes chain in order: a camera or album result leads to startPhotoZoom, whose result
	 * comes back with the crop code.
	 */
	private static final int REQUEST_CODE_PHOTO_CAMERA = 1;
	private static final int REQUEST_CODE_PHOTO_ALBUM = 2;
	private static final int REQUEST_CODE_PHOTO_COMPRESS = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entry_new_supply);
		initVariable();
		initView();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.iv_entry_new_supply_avatar_border:
			// 弹出选择图片Dialog
			mAvatarDialog.show();
			break;
		case R.id.rlyt_entry_new_supply_start:
			onFinishClick();
			break;
		case R.id.btn_dialog_single_choice:
			mWarnDialog.dismiss();
			break;

		case R.id.use_camera:
			mAvatarDialog.dismiss();
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Checking for a handling activity first avoids the ActivityNotFoundException that
			// startActivityForResult would throw. The user gets a toast instead.
			if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
				// 指定拍照结果的保存文件
				FileUtils.createDir(Configs.Dir.AVATAR_DIR);
				// The camera writes the full photo to temp.jpg under AVATAR_DIR. onActivityResult
				// reads the same path back for cropping, so the two file names must match.
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(Configs.Dir.AVATAR_DIR,
								"temp.jpg")));
				startActivityForResult(intent, REQUEST_CODE_PHOTO_CAMERA);
			} else {
				ToastUtils.showShort(mContext, "您的设备暂不支持此功能");
			}
			break;

		case R.id.use_album:
			mAvatarDialog.dismiss();
			intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MIME_TYPE_IMAGE);
			if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
				startActivityForResult(intent, REQUEST_CODE_PHOTO_ALBUM);
			} else {
				ToastUtils.showShort(mContext, "您的设备暂不支持此功能");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, which leaves the previous avatar picture and stream in
		// place.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_PHOTO_CAMERA:
				// 裁剪拍照得到的图片
				startPhotoZoom(Uri.fromFile(new File(Configs.Dir.AVATAR_DIR,
						"temp.jpg")));
				break;

			case REQUEST_CODE_PHOTO_ALBUM:
				// 照片的原始资源地址
				if (data != null) {
					startPhotoZoom(data.getData());
				}
				break;

			case REQUEST_CODE_PHOTO_COMPRESS:
				// 还原照片
				Bundle extras = data.getExtras();
				// 取得裁剪后的照片
				if (extras != null) {
					// Because return-data is set, the crop activity returns the 144x144 bitmap in
					// the extras under data rather than as a file.
					Bitmap bmpPhoto = (Bitmap) extras.getParcelable("data");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The bytes are wrapped in a ByteArrayInputStream so UploadAvatarTask can
					// reset and resend them on retry.
					bmpPhoto.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					mAvatarInputStream = new ByteArrayInputStream(
							baos.toByteArray());
					mIvAvatarBorder.setImageBitmap(ImageUtils
							.getRoundCornerHeadDamaiImage(this, bmpPhoto));
				}
				break;
			default:
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press returns false without calling super, so Activity's default back
		// handling is skipped for it. Repeated presses fall through to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Activity.onTouchEvent only sees touches that no view consumed, so a tap on empty space
		// hides the soft keyboard of whichever view has focus.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 主要是为了实现当触摸屏幕编辑文字时隐藏键盘
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				mImm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 初始化变量
	 */
	private void initVariable() {
		mContext = this;
		mResources = getResources();
		// The handler is created before the biz objects so that the relogin message in the catch
		// below has a target.
		mHandler = new IncomingHandler(this);
		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mAnimShake = AnimationUtils.loadAnimation(this, R.anim.entry_shake);
		// 加入Activity堆栈进行管理
		ExitActivity.getInstance().addActivity(this, "RegisterSupplyActivity");

		// If a constructor throws, the ones after it stay null. mUserBaseInfoBiz is built last, so
		// when initView finds it non-null, mImageBiz exists too.
		try {
			mPersonalInfoBiz = new PersonalInfoBiz(mContext);
			mImageBiz = new ImageBiz(mContext);
			mUserBaseInfoBiz = new UserBaseInfoBiz(mContext);
		} catch (ReLoginException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			// The exception type selects the message text. Message 1000 makes IncomingHandler open
			// EntryActivity with the login cache cleared.
			if (e.getType() == 1) {
				strMsg = mResources
						.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2) {
				strMsg = mResources
						.getString(R.string.recover_token_password_error);
			}
			// 1000: 需要重新登录
			mHandler.obtainMessage(1000, strMsg)
					.sendToTarget();
		}
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		mCifName = (InputField) findViewById(R.id.input_field_entry_new_supply_name);
		mEtName = (EditText) mCifName
				.findViewById(R.id.et_input_field_input);
		mIvNameDelete = (ImageView) mCifName
				.findViewById(R.id.iv_input_field_delete);
		mRlytNameWarn = (RelativeLayout) findViewById(R.id.rlyt_entry_new_supply_name_warn);
		mTvNameLeftWarn = (TextView) mRlytNameWarn
				.findViewById(R.id.tv_input_field_warn_left_warn);
		mTvNameRightWarn = (TextView) mRlytNameWarn
				.findViewById(R.id.tv_input_field_warn_right_warn);
		mIvAvatarBorder = (ImageView) findViewById(R.id.iv_entry_new_supply_avatar_border);
		mRlytStart = (RelativeLayout) findViewById(R.id.rlyt_entry_new_supply_start);
		mLlytStart = (LinearLayout) findViewById(R.id.llyt_entry_new_supply_start);
		// Shows the rounded default camera picture until a stored or newly cropped avatar replaces
		// it.
		mIvAvatarBorder.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(
				this,
				BitmapFactory.decodeResource(getResources(),
						R.drawable.avatar_default_camera)));

		LayoutInflater inflator = LayoutInflater.from(this);
		// 头像操作的选择框
		mAvatarMenuView = inflator.inflate(R.layout.set_headicon_menu_, null);
		// 提示填写头像
		mWarnDialogView = inflator.inflate(R.layout.dialog_single_choice, null);

		mAlbumOption = mAvatarMenuView.findViewById(R.id.use_album);
		mCameraOption = mAvatarMenuView.findViewById(R.id.use_camera);

		mDealDialog = new ProgressDialog(mContext);
		mDealDialog.setTitle(mResources.getString(R.string.please_wait));
		mDealDialog.setMessage(mResources
				.getString(R.string.operating_now));

		// The dialog shows the inflated menu, and its album and camera options route back to
		// onClick.
		mAvatarDialog = new AlertDialog.Builder(this).create();
		mAvatarDialog.setTitle(mResources.getString(R.string.select_photo));
		mAvatarDialog.setView(mAvatarMenuView);

		mWarnDialog = new AlertDialog.Builder(mContext).create();
		mWarnDialog.setView(mWarnDialogView);
		mTvWarnDialogContent = (TextView) mWarnDialogView
				.findViewById(R.id.tv_dialog_single_choice);
		mBtnConfrim = (Button) mWarnDialogView
				.findViewById(R.id.btn_dialog_single_choice);
		mTvWarnDialogContent.setText(R.string.please_set_avatar);

		// Every one of these clicks goes to onClick, which switches on the view id.
		mBtnConfrim.setOnClickListener(this);
		mIvAvatarBorder.setOnClickListener(this);
		mRlytStart.setOnClickListener(this);
		mAlbumOption.setOnClickListener(this);
		mCameraOption.setOnClickListener(this);

		// 装载之前旧有数据
		final UserBaseInfoModel userBaseInfoModel = mUserBaseInfoBiz == null ? null
				: mUserBaseInfoBiz.queryDB(AppPreferencesUtils
						.getLastLoginUserId(mContext));
		if (userBaseInfoModel != null) {
			String strUserName = userBaseInfoModel.getUserName();
			final String strAvatar = userBaseInfoModel.getAvatar();
			if (!StringUtils.isNull(strAvatar)) {
				// A cached avatar is shown at once. Otherwise a background thread fetches it and
				// posts the bitmap back through runOnUiThread, because views may only be touched
				// on the main thread.
				if (mImageBiz.isAvatarCached(strAvatar)) {
					Bitmap bmpAvatar = mImageBiz.getAvatarCache(strAvatar);
					mIvAvatarBorder
							.setImageBitmap(ImageUtils
									.getRoundCornerHeadDamaiImage(
											RegisterSupplyActivity.this,
											bmpAvatar));
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// 图像不考虑没网的情况，如果有必要就去网络获取
							final Bitmap bmpAvatar = mImageBiz
									.getAvatarDS(strAvatar);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mIvAvatarBorder
											.setImageBitmap(ImageUtils
													.getRoundCornerHeadDamaiImage(
															RegisterSupplyActivity.this,
															bmpAvatar));
								}
							});
						}
					}).start();
				}
			}
			mEtName.setText(strUserName);
			// Places the cursor after the restored name.
			mEtName.setSelection(mEtName.getText().toString().length());
		}

		mEtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The delete icon appears on focus only when there is text. Losing focus hides
				// both the icon and any warning.
				if (hasFocus) {
					if (StringUtils.getStringLength(mEtName.getText()
							.toString()) != 0) { // 不为空的时候显示
						mIvNameDelete.setVisibility(View.VISIBLE);
					}
				} else {
					mIvNameDelete.setVisibility(View.GONE);
					mRlytNameWarn.setVisibility(View.GONE);
				}
			}
		});
		// 主要实现当更改默认显示文字时提示文字消失
		mEtName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit hides the name warning shown by onFinishClick.
				mRlytNameWarn.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 切图
	 * 
	 * @param uri 待裁剪的图片
	 */
	private void startPhotoZoom(Uri uri) {
		// Asks the crop action for a square 1:1 crop scaled to 144x144 pixels. The result comes
		// back under REQUEST_CODE_PHOTO_COMPRESS.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, MIME_TYPE_IMAGE); 
		// 允许对图像进行裁剪
		intent.putExtra("crop", "true"); 
		// 纵横比例为1:1
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1); 
		// 结果图片的大小
		intent.putExtra("outputX", 144);
		intent.putExtra("outputY", 144);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_PHOTO_COMPRESS);
	}

	/**
	 * 完成
	 */
	private void onFinishClick() {
		// The trimmed name is written back into the field so the user sees exactly what will be
		// saved.
		String strName = mEtName.getText().toString().trim();
		mEtName.setText(strName);

		String strErrorWarn = null;
		int iNameLength = StringUtils.getStringLength(strName);
		// Length is counted by StringUtils.getStringLength. A count of 0 shows the no-name
		// warning, and a count outside 2 to 16, for example 1 or 17, shows the format warning.
		// Both cases shake the start area and send nothing.
		if (iNameLength == 0) {
			strErrorWarn = getString(R.string.no_name_yet);
			mTvNameLeftWarn.setText(strErrorWarn);
			mTvNameRightWarn.setText(null);
			mTvNameRightWarn.setOnClickListener(null);
			mRlytNameWarn.setVisibility(View.VISIBLE);
			startShake();
		} else if (iNameLength < 2 || iNameLength > 16) {
			strErrorWarn = getString(R.string.wrong_user_name_format);
			mTvNameLeftWarn.setText(strErrorWarn);
			mTvNameRightWarn
					.setText(null);
			mTvNameRightWarn.setOnClickListener(null);
			mRlytNameWarn.setVisibility(View.VISIBLE);
			startShake();
		} else {
			// With a valid name but no cropped photo, only the warn dialog opens and no thread
			// starts.
			if (mAvatarInputStream == null) { // 尚未设置头像时提示
				mWarnDialog.show();
			} else {
				mDealDialog.setMessage(mResources
						.getString(R.string.saving));
				mDealDialog.show();
				//1. 上传头像
				if (mAvatarInputStream != null) {
					// The two threads run in parallel, and the progress dialog is dismissed by the
					// name task's result alone. So ThemeActivity can open before the upload
					// finishes.
					Thread uploadAvatarThread = new Thread(new UploadAvatarTask());
					uploadAvatarThread.start();
				}
				//2. 保存（更新）昵称
				Thread saveNameThread = new Thread(new SaveNameTask(strName));
				saveNameThread.start();
			}
		}
	}

	/**
	 * 抖动
	 */
	private void startShake() {
		// Shakes the layout that holds the start button to draw attention to the warning.
		mLlytStart.startAnimation(mAnimShake);
	}

	/**
	 * 上传头像
	 * 
	 */
	class UploadAvatarTask implements Runnable {

		@Override
		public void run() {
			try {
				int iBizCode = 0;
				// 返回717时重试
				do {
					((ByteArrayInputStream) mAvatarInputStream).reset();
					iBizCode = mImageBiz.uploadAvatarDS(mAvatarInputStream);
				} while (iBizCode == 717);
				// Codes 0 and 1600 post result messages, which IncomingHandler's switch handles in
				// its default branch. Any other code posts nothing.
				if (iBizCode == 0) {
					mHandler.obtainMessage(MSG_UPLOAD_AVATAR_SUCCESS).sendToTarget();
				} else if (iBizCode == 1600) {
					mHandler.obtainMessage(
							MSG_UPLOAD_AVATAR_IMAGE_EXTENSION_NOT_SUPPORT)
							.sendToTarget();
				}
			} catch (NetworkException e) {
				// Each failure type maps to a literal code from 1001 to 1004 together with this
				// task's tag. IncomingHandler shows no toast for the upload tag, so upload
				// failures appear only in the log.
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1001,
						UPLOAD_AVATAR_TASK_TAG).sendToTarget();
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1002,
						UPLOAD_AVATAR_TASK_TAG).sendToTarget();
			} catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1003,
						UPLOAD_AVATAR_TASK_TAG).sendToTarget();
			} catch (BusinessException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1004,
						UPLOAD_AVATAR_TASK_TAG).sendToTarget();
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
			}
		}
	}

	/**
	 * 保存昵称
	 */
	class SaveNameTask implements Runnable {
		private String mName;

		public SaveNameTask(String strName) {
			mName = strName;
		}

		@Override
		public void run() {
			try {
				int iBizCode = 0;
				// 返回717时重试
				do {
					// Only the name is updated, with the other four arguments passed as null. Code
					// 717 repeats the call until another code comes back.
					iBizCode = mPersonalInfoBiz.updateDS(mName, null, null,
							null, null);
				} while (iBizCode == 717);
				if (iBizCode == 0) {
					// Success is posted before the profile refresh, so the UI moves on without
					// waiting for queryDS.
					mHandler.obtainMessage(MSG_SAVE_NAME_SUCCESS)
							.sendToTarget();
					try {
						do {
							mPersonalInfoBiz.queryDS();
						} while (iBizCode == 717);
					} catch (Exception e) {
						// A failure of the refresh is only logged and never reaches the handler.
						LogUtils.e(mContext, e.getMessage(), e);
					}
				}
			} catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1001,
						SAVE_NAME_TASK_TAG).sendToTarget();
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1002,
						SAVE_NAME_TASK_TAG).sendToTarget();
			} catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1003,
						SAVE_NAME_TASK_TAG).sendToTarget();
			} catch (BusinessException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1004,
						SAVE_NAME_TASK_TAG).sendToTarget();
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
			}
		}
	}

	/**
	 * 异步消息处理
	 */
	static class IncomingHandler extends Handler {
		/**
		 * The weak reference keeps queued messages from holding the activity alive. Once the
		 * activity is collected, its messages are dropped.
		 */
		private WeakReference<RegisterSupplyActivity> mActivity;

		public IncomingHandler(RegisterSupplyActivity activity) {
			mActivity = new WeakReference<RegisterSupplyActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			RegisterSupplyActivity activity = mActivity.get();
			if (activity != null) {
				// The progress dialog closes on name success, on relogin, or on any message tagged
				// with SAVE_NAME_TASK_TAG. For example, what 1002 with obj 1 leaves it open, while
				// what 1002 with obj 2 closes it.
				if (msg.what == MSG_SAVE_NAME_SUCCESS || msg.what == 1000
						|| Integer.valueOf(SAVE_NAME_TASK_TAG).equals(msg.obj)) {
					activity.mDealDialog.dismiss();
				}
				Intent intent;
				int iTaskTag;
				switch (msg.what) {
				case MSG_SAVE_NAME_SUCCESS:
					activity.mEtName.requestFocus();
					activity.mEtName.setSelection(activity.mEtName.getText()
							.toString().length());
					intent = new Intent(activity, ThemeActivity.class);
					intent.putExtra("lastPageId", 6);
					activity.startActivity(intent);
					break;

				// 1001: 网络异常
				case 1001:
					// obj is the Integer task tag set by the worker, and only name-task failures
					// produce a toast here.
					iTaskTag = (Integer) msg.obj;
					if (iTaskTag == SAVE_NAME_TASK_TAG) {
						ToastUtils.showShort(
								activity,
								activity.mResources
										.getString(R.string.network_instability));
					}
					break;

				// 1002: 网络超时
				case 1002:
					iTaskTag = (Integer) msg.obj;
					if (iTaskTag == SAVE_NAME_TASK_TAG) {
						ToastUtils.showShort(activity, activity.mResources
								.getString(R.string.network_timeout));
					}
					break;

				// 1003: 服务器无响应
				case 1003:
					iTaskTag = (Integer) msg.obj;
					if (iTaskTag == SAVE_NAME_TASK_TAG) {
						ToastUtils.showShort(activity,
								activity.mResources
										.getString(R.string.server_not_response));
					}
					break;

				// 1004: 业务错误
				case 1004:
					iTaskTag = (Integer) msg.obj;
					if (iTaskTag == SAVE_NAME_TASK_TAG) {
						ToastUtils.showShort(activity, activity.mResources
								.getString(R.string.server_error));
					}
					break;

				// 1000: 需要重新登录
				case 1000:
					// Opens EntryActivity with isClearLoginCache set, then toasts the message
					// chosen from the exception type.
					intent = new Intent(activity, EntryActivity.class);
					intent.putExtra("isClearLoginCache", true);
					activity.startActivity(intent);
					ToastUtils.showShort(activity, msg.obj.toString());
					break;
				default:
					break;
				}
			}
		}
	}
}

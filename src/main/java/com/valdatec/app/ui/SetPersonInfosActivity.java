/*
 * Lets a signed-in user edit a nickname, an avatar, a birth year, a height, a weight and a gender,
 * then saves them on background threads. initVariable loads the stored personal record, builds the
 * wheel value lists and works out the starting indices. initView then wires the views, the avatar
 * menu, the wheels and the exit dialog. Tapping a summary row opens one wheel panel at a time, and
 * the avatar comes from the camera or the gallery through a crop step into an in-memory JPEG
 * stream. The start button checks the name and then starts up to three worker threads that report
 * only through IncomingHandler messages, and the screen closes with result 1 once the name, avatar
 * and personal-info flags are all true.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.valdatec.app.db.model.PersonalInfoModel;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.DialogBtnOnClickListener;
import com.valdatec.app.ui.widget.DialogTwoChoices;
import com.valdatec.app.ui.widget.InputField;
import com.valdatec.app.ui.widget.Switch;
import com.valdatec.app.ui.widget.wheeltools.AbstractWheelTextAdapter;
import com.valdatec.app.ui.widget.wheeltools.OnWheelScrollListener;
import com.valdatec.app.ui.widget.wheeltools.WheelView;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.FileUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity设置用户信息：昵称、头像，以及生日、身高、体重、性别。
 */
public class SetPersonInfosActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * MIME type used with the gallery pick intent so that only images are offered.
	 */
	private static final String MIME_TYPE_IMAGE = "image/*";
	/** 上传头像成功 */
	private static final int MSG_UPLOAD_AVATAR_SUCCESS = 1;
	/** 头像图片后缀名不支持 */
	private static final int MSG_UPLOAD_AVATAR_IMAGE_EXTENSION_NOT_SUPPORT = 2;
	/** 保存用户名称成功 */
	private static final int MSG_SAVE_NAME_SUCCESS = 3;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the camera
	 * and album results both lead into the crop step, whose result carries the bitmap.
	 */
	private static final int REQUEST_CODE_PHOTO_CAMERA = 1;
	private static final int REQUEST_CODE_PHOTO_ALBUM = 2;
	private static final int REQUEST_CODE_PHOTO_COMPRESS = 3;

	/**
	 * Tags carried as the Integer obj of error messages 1001 to 1004 so the handler can tell which
	 * worker failed; an upload failure is still routed to onTaskSuccess, while a name or
	 * personal-info failure dismisses the progress dialog and shows a toast.
	 */
	private static final int UPLOAD_AVATAR_TASK_TAG = 1;
	private static final int SAVE_NAME_TASK_TAG = 2;
	private static final int SAVE_PERSONAL_INFO_TASK_TAG = 3;
	/** 设置生日，身高，体重任务执行成功 */
	private static final int MSG_UPDATE_INFO_SUCCESS = 8888;

	/**
	 * Values as loaded from the personal record, kept as the baseline that getSettingRes compares
	 * against; weight is the stored integer whose last digit is the decimal shown on the wheel,
	 * for example 655 for 65.5.
	 */
	private String userBirth;
	private String userHeight;
	private String userWeight;
	private int userGender;
	/**
	 * Working values refreshed from the wheels whenever a panel opens or closes, and used for the
	 * row texts; savePersonalInfo reads the wheels directly rather than these fields, and
	 * resGender only sets the switch once in initView.
	 */
	private String resBirth;
	private String resHeight;
	private String resWeight;
	private int resGender;
	/**
	 * Set to true by getSettingRes when every wheel and the switch still match the loaded values;
	 * nothing sets it back to false, so once it is true, later Back or Up presses leave without
	 * asking.
	 */
	private boolean isSave = false;

	private LinearLayout mLlytStart;

	private UserBaseInfoBiz mUserBaseInfoBiz;
	private PersonalInfoModel personalInfoModel;
	private PersonalInfoBiz mPersonalInfoBiz;
	private UserBaseInfoModel mUserBaseModel;
	/**
	 * Set only when the personal-info update returns code 0; it is one of the three flags
	 * onTaskSuccess needs before it closes the screen, and onFinishClick does not clear it.
	 */
	private boolean isBirthdayHeightAndWeightUpdateSuccess = false;

	/** 头像选择的菜单 */
	private AlertDialog mAvatarDialog;
	/** 头像选择菜单的视图 */
	private View mAvatarMenuView;
	private View mWarnDialogView;
	private ImageView mIvNameDelete;
	private InputMethodManager mImm;

	/** 从相机拍照 */
	private View mCameraOption;
	/** 从相册选择 */
	private View mAlbumOption;
	/** 未设置头像时的提示对话框 */
	private AlertDialog mWarnDialog;
	/**
	 * IncomingHandler created on the main thread; every worker thread reports through it so that
	 * all UI changes happen on the main thread.
	 */
	private Handler mHandler;

	private InputField mCifName;
	private RelativeLayout mRlytNameWarn;
	private ImageView mIvAvatarBorder;
	private RelativeLayout mRlytStart;
	private EditText mEtName;
	/**
	 * True while the avatar view shows the built-in default image; together with a null
	 * mAvatarInputStream it makes onFinishClick show the set-avatar warning instead of saving.
	 */
	private boolean mAvatarIsDefault = true;
	/** 用户头像资源id */
	private String mUserAvatarId;
	/** 图片相关 */
	private ImageBiz mImageBiz;
	/** 待上传的头像数据 */
	private InputStream mAvatarInputStream;
	/** 用户名称 */
	private String mUserName;
	private ProgressDialog mDealDialog;

	private TextView mTvNameLeftWarn;
	private TextView mTvNameRightWarn;
	private android.app.ActionBar mActionBar;
	private Resources mResources;
	private Context mContext;

	private Animation mAnimShake;
	private DialogTwoChoices mUnSaveDialog;
	private Button mBtnConfrim;
	private TextView mTvWarnDialogContent;
	/** 保存昵称成功 */
	private boolean mIsSaveNameOver;
	/** 上传头像任务结束 */
	private boolean mIsUploadAvatarOver;

	private RelativeLayout res_birthday_area;
	private RelativeLayout res_height_area;
	private RelativeLayout res_weight_area;
	private RelativeLayout set_height_area;
	private RelativeLayout set_birthday_area;
	private RelativeLayout set_weight_area;
	private WheelView birthday_wheel;
	private WheelView height_wheel;
	private WheelView int_weight_wheel;
	private WheelView decimals_weight_wheel;
	private Switch res_set_gender;
	private TextView res_birthday;
	private TextView res_height;
	private TextView res_weight;
	/**
	 * Wheel value lists built in initVariable: years from 1930 to the current year, heights 60 to
	 * 230, whole weights 25 to 205 and decimals .0 to .9; a wheel's current item is an index into
	 * its list.
	 */
	private ArrayList<String> mArrayBirthday;
	private ArrayList<String> mArrayHeight;
	private ArrayList<String> mArrayIntWeight;
	private ArrayList<String> mArraydecimalsWeight;

	/**
	 * Starting wheel positions derived from the stored record, for example birthday 1985 gives 55,
	 * height 175 gives 115, and weight 655 gives 40 for the whole part (65) and 5 for the decimal
	 * (.5).
	 */
	private int birthIndex;
	private int heightIndex;
	private int intWeightIndex;
	private int decWeightIndex;

	/**
	 * Which wheel panel is open: 0 for none, 1 for birthday, 2 for height, 3 for weight; onClick
	 * uses it to toggle panels so that at most one is visible.
	 */
	private int indexOpen = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_personal_info);
		setTagEvent("android-The personal data", "Setting",
				"height & weight");
		// initVariable leaves personalInfoModel null when loading hits a re-login error; the
		// screen then finishes before initView, which depends on the loaded record and indices.
		initVariable();
		if (personalInfoModel == null) {
			mDealDialog = new ProgressDialog(this);
			finish();
			return;
		}
		initView();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added, so the action bar only carries the Up arrow handled in
		// onOptionsItemSelected.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			// The keyboard is hidden only when a focused view with a window token exists, because
			// hideSoftInputFromWindow needs that token.
			if (mImm.isActive()) {
				if (SetPersonInfosActivity.this.getCurrentFocus() != null
						&& SetPersonInfosActivity.this.getCurrentFocus()
								.getWindowToken() != null) {
					mImm.hideSoftInputFromWindow(SetPersonInfosActivity.this
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
			// getSettingRes may set isSave; if the values are unchanged the screen exits with
			// result 1, otherwise the unsaved-changes dialog asks first.
			getSettingRes();
			if (isSave == true) {
				setResult(1);
				finish();
				overridePendingTransition(R.anim.rank_alpha_in,
						R.anim.slide_right_out);
			} else {
				mUnSaveDialog.show();
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press is handled and auto-repeats are ignored; it follows the same
		// compare-then-exit-or-ask path as Up and consumes the event so the default finish does
		// not run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			getSettingRes();
			if (isSave == true) {
				setResult(1);
				finish();
				overridePendingTransition(R.anim.rank_alpha_in,
						R.anim.slide_right_out);
			} else {
				mUnSaveDialog.show();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 初始化变量
	 */
	private void initVariable() {
		// The action bar shows only the Up arrow and the title; mHandler is created here, before
		// the data load, because the catch block below posts to it.
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mResources = getResources();
		mContext = this;
		mActionBar.setTitle(mResources
				.getString(R.string.set_personal_info));
		mHandler = new IncomingHandler(SetPersonInfosActivity.this);
		mArrayBirthday = new ArrayList<String>();
		mArrayHeight = new ArrayList<String>();
		mArrayIntWeight = new ArrayList<String>();
		mArraydecimalsWeight = new ArrayList<String>();
		
		// Loads the locally stored personal record and the base user info for the last logged-in
		// user id; a ReLoginException posts message 1000, which sends the user to EntryActivity
		// with the login cache cleared.
		try {
			// 个人信息业务逻辑层
			mPersonalInfoBiz = new PersonalInfoBiz(this);
			personalInfoModel = mPersonalInfoBiz.queryDB();
			// 用户基础信息业务逻辑层
			mUserBaseInfoBiz = new UserBaseInfoBiz(this);
			// 用户基础信息数据对象
			mUserBaseModel = mUserBaseInfoBiz.queryDB(AppPreferencesUtils
					.getLastLoginUserId(mContext));
			// 获取头像图像数据,用户资源
			mImageBiz = new ImageBiz(this);

		} catch (ReLoginException e) {
			LogUtils.e(this, e.getMessage(), e);
			String strMsg = null;
			if (e.getType() == 1) {
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2) {
				strMsg = mResources.getString(R.string.recover_token_password_error);
			}
			mHandler.obtainMessage(1000, strMsg)
					.sendToTarget();
			// Without a record there is nothing to fill in, so the method stops here and onCreate
			// finishes the activity.
			if (personalInfoModel == null) {
				return;
			}
		}
		// Kept as strings so that getSettingRes can compare them with the wheel texts, for example
		// "1985" against "1985".
		userBirth = "" + personalInfoModel.getBirthday();
		userHeight = "" + personalInfoModel.getHeight();
		userWeight = "" + personalInfoModel.getWeight();
		userGender = personalInfoModel.getSex();

		resBirth = "" + personalInfoModel.getBirthday();
		resHeight = "" + personalInfoModel.getHeight();
		resWeight = "" + personalInfoModel.getWeight();
		resGender = personalInfoModel.getSex();
		// 初始化 wheelView 的数据
		int year = Integer.parseInt(TimeUtils.getCurUserZoneDateString()
				.substring(0, 4));
		for (int i = 1930; i < year + 1; i++) {
			mArrayBirthday.add("" + i);
		}
		for (int j = 60; j < 231; j++) {
			mArrayHeight.add("" + j);
		}
		for (int k = 25; k < 206; k++) {
			mArrayIntWeight.add("" + k);
		}
		for (int m = 0; m < 10; m++) {
			mArraydecimalsWeight.add("." + m);
		}
		birthIndex = personalInfoModel.getBirthday() - 1930;
		heightIndex = personalInfoModel.getHeight() - 60;
		// Weight is an integer in tenths: 655 / 10 = 65 gives index 65 - 25 = 40, and 655 % 10 = 5
		// gives index 5, shown as "65" + ".5".
		intWeightIndex = personalInfoModel.getWeight() / 10 - 25;
		decWeightIndex = personalInfoModel.getWeight() % 10;

	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		// 姓名，头像，启动界面
		mCifName = (InputField) findViewById(R.id.input_field_set_name_avatar_name);
		// The name EditText and its clear icon live inside the custom InputField, so they are
		// looked up under it.
		mEtName = (EditText) mCifName
				.findViewById(R.id.et_input_field_input);
		mIvNameDelete = (ImageView) mCifName
				.findViewById(R.id.iv_input_field_delete);

		mRlytNameWarn = (RelativeLayout) findViewById(R.id.rlyt_set_name_avatar_name_warn);
		mTvNameLeftWarn = (TextView) mRlytNameWarn
				.findViewById(R.id.tv_input_field_warn_left_warn);
		mTvNameRightWarn = (TextView) mRlytNameWarn
				.findViewById(R.id.tv_input_field_warn_right_warn);
		mIvAvatarBorder = (ImageView) findViewById(R.id.iv_set_name_avatar_avatar_border);
		mRlytStart = (RelativeLayout) findViewById(R.id.rlyt_set_name_avatar_start);
		mLlytStart = (LinearLayout) findViewById(R.id.llyt_set_name_avatar_start);

		// 头像部分
		mIvAvatarBorder.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(
				this,
				BitmapFactory.decodeResource(getResources(),
						R.drawable.avatar_default_camera)));
		mAvatarIsDefault = true;

		// 头像菜单
		LayoutInflater inflator = LayoutInflater.from(this);
		// Both dialogs use inflated custom views; the menu's album and camera rows and the
		// warning's confirm button all route to onClick.
		mAvatarMenuView = inflator.inflate(
				R.layout.set_headicon_menu_, null);
		mWarnDialogView = inflator.inflate(
				R.layout.dialog_single_choice, null);

		mAlbumOption = mAvatarMenuView.findViewById(R.id.use_album);
		mCameraOption = mAvatarMenuView.findViewById(R.id.use_camera);
		mDealDialog = new ProgressDialog(this);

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

		mBtnConfrim.setOnClickListener(this);

		// 加入监听事件
		mRlytStart.setOnClickListener(this);
		mAlbumOption.setOnClickListener(this);
		mCameraOption.setOnClickListener(this);
		mIvAvatarBorder.setOnClickListener(this);
		// The name and avatar are loaded only when base user info was found; otherwise the name
		// field stays empty and the default image remains.
		if (mUserBaseModel != null) {
			mUserName = mUserBaseModel.getUserName();
			mUserAvatarId = mUserBaseModel.getAvatar();
			if (!StringUtils.isNull(mUserAvatarId)) {
				// A cached avatar is drawn at once; otherwise getAvatarDS runs on a new thread and
				// the bitmap is posted back with runOnUiThread, because views may only be touched
				// on the main thread.
				if (mImageBiz.isAvatarCached(mUserAvatarId)) {
					Bitmap bmpAvatar = mImageBiz.getAvatarCache(mUserAvatarId);
					mIvAvatarBorder.setImageBitmap(ImageUtils
							.getRoundCornerHeadDamaiImage(this, bmpAvatar));
					// This cached branch marks the avatar as not the default, as does the
					// background branch below.
					mAvatarIsDefault = false;
				} else {
					// The flag is cleared before the download finishes, so onFinishClick treats
					// the user as already having an avatar even while the default image is still
					// showing.
					mAvatarIsDefault = false;
					new Thread(new Runnable() {

						@Override
						public void run() {
							final Bitmap bmpAvatar = mImageBiz
									.getAvatarDS(mUserAvatarId);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mIvAvatarBorder
											.setImageBitmap(ImageUtils
													.getRoundCornerHeadDamaiImage(
															SetPersonInfosActivity.this,
															bmpAvatar));
								}
							});
						}
					}).start();
				}
			}
			mEtName.setText(mUserName);
			// Places the cursor after the loaded name.
			mEtName.setSelection(mEtName.getText().toString().length());
		}

		// The clear icon shows only while the field has focus and is not empty; losing focus hides
		// both the icon and the name warning.
		mEtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (StringUtils.getStringLength(mEtName.getText()
							.toString()) != 0) {
						mIvNameDelete.setVisibility(View.VISIBLE);
					}
				} else {
					mIvNameDelete.setVisibility(View.GONE);
					mRlytNameWarn.setVisibility(View.GONE);
				}

			}

		});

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
				// Any edit hides the warning left by a failed check in onFinishClick.
				mRlytNameWarn.setVisibility(View.GONE);
			}

		});

		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Shake animation played on the start layout when the name check fails.
		mAnimShake = AnimationUtils.loadAnimation(this, R.anim.entry_shake);

		res_birthday_area = (RelativeLayout) findViewById(R.id.res_birthday_area);
		res_height_area = (RelativeLayout) findViewById(R.id.res_height_area);
		res_weight_area = (RelativeLayout) findViewById(R.id.res_weight_area);
		set_height_area = (RelativeLayout) findViewById(R.id.set_height_area);
		set_birthday_area = (RelativeLayout) findViewById(R.id.set_birthday_area);
		set_weight_area = (RelativeLayout) findViewById(R.id.set_weight_area);
		birthday_wheel = (WheelView) findViewById(R.id.birthday_wheel);
		height_wheel = (WheelView) findViewById(R.id.height_wheel);
		int_weight_wheel = (WheelView) findViewById(R.id.int_weight_wheel);
		decimals_weight_wheel = (WheelView) findViewById(R.id.decimals_weight_wheel);
		res_birthday = (TextView) findViewById(R.id.res_birthday);
		res_height = (TextView) findViewById(R.id.res_height);
		res_weight = (TextView) findViewById(R.id.res_weight);
		res_set_gender = (Switch) findViewById(R.id.res_set_gender);
		// Each listener updates its row text when scrolling stops; the two weight listeners also
		// read the other weight wheel, so the text always joins the whole and decimal parts, for
		// example "65" + ".5" plus the kilogram unit.
		OnWheelScrollListener listener_b = new OnWheelScrollListener() {

			@Override
			public void onScrollingFinished(WheelView wheel) {
				res_birthday.setText(mArrayBirthday
						.get(wheel.getCurrentItem()) + "年");
			}

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

		};
		OnWheelScrollListener listener_h = new OnWheelScrollListener() {

			@Override
			public void onScrollingFinished(WheelView wheel) {
				res_height.setText(mArrayHeight.get(wheel.getCurrentItem())
						+ "厘米");
			}

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

		};
		OnWheelScrollListener listener_iw = new OnWheelScrollListener() {

			@Override
			public void onScrollingFinished(WheelView wheel) {
				res_weight.setText(mArrayIntWeight.get(wheel.getCurrentItem())
						+ mArraydecimalsWeight.get(decimals_weight_wheel
								.getCurrentItem()) + "公斤");
			}

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

		};
		OnWheelScrollListener listener_dw = new OnWheelScrollListener() {

			@Override
			public void onScrollingFinished(WheelView wheel) {

				res_weight.setText(mArrayIntWeight.get(int_weight_wheel
						.getCurrentItem())
						+ mArraydecimalsWeight.get(wheel.getCurrentItem())
						+ "公斤");
			}

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

		};
		birthday_wheel.addScrollingListener(listener_b);
		height_wheel.addScrollingListener(listener_h);
		int_weight_wheel.addScrollingListener(listener_iw);
		decimals_weight_wheel.addScrollingListener(listener_dw);
		res_birthday_area.setOnClickListener(this);
		res_height_area.setOnClickListener(this);
		res_weight_area.setOnClickListener(this);
		// Progress dialog shown while the save threads run; onTaskSuccess or any failure message
		// dismisses it.
		mDealDialog = new ProgressDialog(this);
		mDealDialog.setTitle(mResources
				.getString(R.string.please_wait));
		mDealDialog.setMessage("正在保存...");
		
		// 不修改并不保存 退出对话框
		mUnSaveDialog = new DialogTwoChoices(mContext,
				R.style.dlg_style);
		mUnSaveDialog
				.setFirstLineText("不保存就退出吗？");
		mUnSaveDialog.setSecondLineVisiable(false);
		mUnSaveDialog.setLeftBtnText("直接退出");
		mUnSaveDialog.setRightBtnText("继续设置");
		mUnSaveDialog.setLeftDialogBtnOnClickListener(new DialogBtnOnClickListener() {

			@Override
			public void onClick(View v) {
				mUnSaveDialog.dismiss();
				((Activity) mContext).setResult(1);
				finish();
				overridePendingTransition(R.anim.rank_alpha_in,
						R.anim.slide_right_out);
			}
		});
		mUnSaveDialog.setRightDialogBtnOnClickListener(new DialogBtnOnClickListener() {

			@Override
			public void onClick(View v) {
				mUnSaveDialog.dismiss();
			}
		});
		
		// 初始化wheel 选择器，类型：1身高，2年份，3体重整数，4体重小数
		WheelAdapter heightAdapter = new WheelAdapter(this, mArrayHeight,
				1);
		WheelAdapter birthdayAdapter = new WheelAdapter(this, mArrayBirthday,
				2);
		WheelAdapter intWeightAdapter = new WheelAdapter(this,
				mArrayIntWeight, 3);
		WheelAdapter decimalsWeightAdapter = new WheelAdapter(this,
				mArraydecimalsWeight,
				4);
		birthday_wheel.setViewAdapter(birthdayAdapter);
		height_wheel.setViewAdapter(heightAdapter);
		int_weight_wheel.setViewAdapter(intWeightAdapter);
		decimals_weight_wheel.setViewAdapter(decimalsWeightAdapter);
		// The wheels start at the indices derived from the stored record, and the row texts below
		// are built from the same indices so the two agree.
		birthday_wheel.setCurrentItem(birthIndex);
		height_wheel.setCurrentItem(heightIndex);
		int_weight_wheel.setCurrentItem(intWeightIndex);
		decimals_weight_wheel.setCurrentItem(decWeightIndex);
		
		//初始化显示文字
		res_birthday.setText(mArrayBirthday.get(birthIndex) + "年");
		res_height.setText(mArrayHeight.get(heightIndex) + "厘米");
		res_weight.setText(mArrayIntWeight.get(intWeightIndex)
				+ mArraydecimalsWeight.get(decWeightIndex) + "公斤");
		
		// 显示性别
		if (resGender == 0) {
			res_set_gender.setChecked(false);
		} else if (resGender == 1) {
			res_set_gender.setChecked(true);
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_set_name_avatar_avatar_border: {
			mAvatarDialog.show();
		}
			break;
		case R.id.res_birthday_area:
			// This test is true whenever another panel or no panel is open. It opens the birthday
			// panel after committing the height and weight wheels into resHeight, resWeight and
			// their texts, then highlights the birthday row in green and greys the others.
			if (indexOpen == 0 || indexOpen != 1) {
				set_birthday_area.setVisibility(View.VISIBLE);
				set_height_area.setVisibility(View.GONE);
				set_weight_area.setVisibility(View.GONE);
				resHeight = mArrayHeight.get(height_wheel.getCurrentItem());
				resWeight = mArrayIntWeight.get(int_weight_wheel
						.getCurrentItem())
						+ mArraydecimalsWeight.get(decimals_weight_wheel
								.getCurrentItem());
				res_height.setText(resHeight + "厘米");
				res_weight.setText(resWeight + "公斤");

				res_birthday.setTextColor(Color.rgb(73, 208, 129));
				res_weight.setTextColor(Color.rgb(219, 219, 219));
				res_height.setTextColor(Color.rgb(219, 219, 219));
				indexOpen = 1;
				break;
			}
			// Reached only when the birthday panel was already open: every panel closes and the
			// chosen year is committed.
			if (indexOpen == 1) {
				set_birthday_area.setVisibility(View.GONE);
				set_height_area.setVisibility(View.GONE);
				set_weight_area.setVisibility(View.GONE);
				resBirth = mArrayBirthday.get(birthday_wheel.getCurrentItem());
				res_birthday.setText(resBirth + "年");
				res_birthday.setTextColor(Color.rgb(219, 219, 219));
				indexOpen = 0;
			}
			break;
		case R.id.res_height_area:
			// The same toggle for height: opening it commits the birthday and weight wheels, and
			// closing it commits the height wheel.
			if (indexOpen == 0 || indexOpen != 2) {
				set_birthday_area.setVisibility(View.GONE);
				set_height_area.setVisibility(View.VISIBLE);
				set_weight_area.setVisibility(View.GONE);
				resBirth = mArrayBirthday.get(birthday_wheel.getCurrentItem());
				resWeight = mArrayIntWeight.get(int_weight_wheel
						.getCurrentItem())
						+ mArraydecimalsWeight.get(decimals_weight_wheel
								.getCurrentItem());
				res_birthday.setText(resBirth + "年");
				res_weight.setText(resWeight + "公斤");

				res_birthday.setTextColor(Color.rgb(219, 219, 219));
				res_weight.setTextColor(Color.rgb(219, 219, 219));
				res_height.setTextColor(Color.rgb(73, 208, 129));
				indexOpen = 2;
				break;
			}
			if (indexOpen == 2) {
				set_birthday_area.setVisibility(View.GONE);
				set_height_area.setVisibility(View.GONE);
				set_weight_area.setVisibility(View.GONE);
				resHeight = mArrayHeight
						.get(height_wheel.getCurrentItem());
				res_height.setText(resHeight + "厘米");
				res_height.setTextColor(Color.rgb(219, 219, 219));
				indexOpen = 0;
			}

			break;
		case R.id.res_weight_area:
			// The same toggle for weight: opening it commits birthday and height, and closing it
			// joins the two weight wheels into resWeight.
			if (indexOpen == 0 || indexOpen != 3) {
				set_birthday_area.setVisibility(View.GONE);
				set_height_area.setVisibility(View.GONE);
				set_weight_area.setVisibility(View.VISIBLE);
				resHeight = mArrayHeight
						.get(height_wheel.getCurrentItem());
				resBirth = mArrayBirthday.get(birthday_wheel.getCurrentItem());
				res_birthday.setText(resBirth + "年");
				res_height.setText(resHeight + "厘米");

				res_birthday.setTextColor(Color.rgb(219, 219, 219));
				res_height.setTextColor(Color.rgb(219, 219, 219));
				res_weight.setTextColor(Color.rgb(73, 208, 129));
				indexOpen = 3;
				break;
			}
			if (indexOpen == 3) {
				set_birthday_area.setVisibility(View.GONE);
				set_height_area.setVisibility(View.GONE);
				set_weight_area.setVisibility(View.GONE);
				resWeight = mArrayIntWeight.get(int_weight_wheel
						.getCurrentItem())
						+ mArraydecimalsWeight.get(decimals_weight_wheel
								.getCurrentItem());
				res_weight.setText(resWeight + "公斤");
				res_weight.setTextColor(Color.rgb(219, 219, 219));
				indexOpen = 0;
			}
			break;
		case R.id.rlyt_set_name_avatar_start: {
			onFinishClick();
		}
			break;
		case R.id.btn_dialog_single_choice: {
			mWarnDialog.dismiss();
		}
			break;

		case R.id.use_camera: {
			// 去开启相机功能
			mAvatarDialog.dismiss();
			// The camera starts only if some activity handles the capture intent; the photo is
			// written to temp.jpg in the avatar directory, which onActivityResult reads back for
			// cropping.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
				FileUtils.createDir(Configs.Dir.AVATAR_DIR);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(Configs.Dir.AVATAR_DIR,
								"temp.jpg")));
				startActivityForResult(intent, REQUEST_CODE_PHOTO_CAMERA);
			} else {
				ToastUtils.showShort(mContext, "您的设备暂不支持此功能");
			}
		}
			break;
		case R.id.use_album: {
			// 去选择图片
			mAvatarDialog.dismiss();
			// Picks an image from external media; the chosen URI comes back in the result data and
			// goes to the crop step.
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MIME_TYPE_IMAGE);
			if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
				startActivityForResult(intent, REQUEST_CODE_PHOTO_ALBUM);
			} else {
				ToastUtils.showShort(mContext, "您的设备暂不支持此功能");
			}
		}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch down that reaches the activity hides the keyboard if a focused view has a window
		// token.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (this.getCurrentFocus() != null
					&& this.getCurrentFocus().getWindowToken() != null) {
				mImm.hideSoftInputFromWindow(this.getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Runnable wrapper so that savePersonalInfo runs on a worker thread started by onFinishClick.
	 */
	class SavePersonalInfo implements Runnable {

		@Override
		public void run() {
			savePersonalInfo();
		}

	}

	/**
	 * 保存生日，身高，体重，性别
	 */
	private void savePersonalInfo() {
		String strBirthdayYear = "";
		String strHeight = "";
		String strWeight = "";
		String strSex = "";
		if (res_set_gender.isChecked()) {
			strSex = "1";
		} else {
			strSex = "0";
		}
		// Values come straight from the wheels rather than the res fields, so a panel that is
		// still open is saved at its current position.
		strBirthdayYear = mArrayBirthday.get(birthday_wheel
				.getCurrentItem());
		strHeight = mArrayHeight.get(height_wheel.getCurrentItem());
		strWeight = mArrayIntWeight.get(int_weight_wheel.getCurrentItem()) 
				+ mArraydecimalsWeight.get(decimals_weight_wheel.getCurrentItem());
		// Weight goes back to tenths: "65" + ".5" parses to 65.5, and times 10 gives 655, the same
		// form the record was loaded in.
		strWeight = "" + (int) (Float.parseFloat(strWeight) * 10);
		int iBizCode = 0;

		try {
			// 717 时重新请求
			do {
				// The null first argument leaves the name out, so only sex, weight, height and
				// year are sent; code 717 repeats the call until another code comes back.
				iBizCode = mPersonalInfoBiz.updateDS(null, strSex, strWeight, strHeight, strBirthdayYear);
			} while (iBizCode == 717);

			// Only code 0 sets the success flag. Any other result that is not 717 is reported
			// as a server error.
			if (iBizCode == 0) {
				isBirthdayHeightAndWeightUpdateSuccess = true;
				mHandler.obtainMessage(MSG_UPDATE_INFO_SUCCESS).sendToTarget();
			} else {
				mHandler.obtainMessage(1004,
						SAVE_PERSONAL_INFO_TASK_TAG).sendToTarget();
			}
		} catch (NetworkException e) {
			// Each exception maps to a message code, 1001 to 1004 with the task tag or 1000 with a
			// text, and the handler picks the toast from it.
			LogUtils.e(mContext, e.getMessage(), e);
			mHandler.obtainMessage(1001,
					SAVE_PERSONAL_INFO_TASK_TAG).sendToTarget();
		} catch (NetworkTimeoutException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			mHandler.obtainMessage(1002,
					SAVE_PERSONAL_INFO_TASK_TAG).sendToTarget();
		} catch (ServerNotResponseException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			mHandler.obtainMessage(
					1003,
					SAVE_PERSONAL_INFO_TASK_TAG).sendToTarget();
		} catch (BusinessException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			mHandler.obtainMessage(1004,
					SAVE_PERSONAL_INFO_TASK_TAG).sendToTarget();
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
			mHandler.obtainMessage(1000, strMsg).sendToTarget();
		}
	}

	/**
	 * Builds the wheel and switch values in the same forms used at load time and sets isSave when
	 * all four equal the loaded ones, for example "1985", "175", "655" and "1"; it never resets
	 * isSave.
	 */
	private void getSettingRes() {
		String rBirthday;
		String rHeight;
		String rWeight;
		String rGender;
		if (res_set_gender.isChecked()) {
			rGender = "1";
		} else {
			rGender = "0";
		}
		rBirthday = mArrayBirthday.get(birthday_wheel.getCurrentItem());
		rHeight = mArrayHeight.get(height_wheel.getCurrentItem());
		rWeight = mArrayIntWeight.get(int_weight_wheel.getCurrentItem())
				+ mArraydecimalsWeight.get(decimals_weight_wheel
						.getCurrentItem());
		rWeight = "" + (int) (Float.parseFloat(rWeight) * 10);

		if (rBirthday.equals(userBirth) && rHeight.equals(userHeight)
				&& rWeight.equals(userWeight) && rGender.equals("" + userGender)) {
			isSave = true;
		}
	}

	/**
	 * 点击完成的执行的任务，需要把用户名、用户头像，以及生日、身高、体重、性别保存
	 * 
	 */
	private void onFinishClick() {
		// The trimmed name is written back so the field shows exactly what will be saved.
		String strName = mEtName.getText().toString().trim();
		mEtName.setText(strName);
		int iNameLength = StringUtils.getStringLength(strName);
		// Length is measured by StringUtils.getStringLength: 0 gives the no-name warning, and
		// anything below 2 or above 16 gives the format warning; both shake the start layout and
		// stop before any save.
		if (iNameLength == 0) {
			mTvNameLeftWarn.setText(getString(R.string.no_name_yet));
			mTvNameRightWarn.setText(null);
			mTvNameRightWarn.setOnClickListener(null);
			mRlytNameWarn.setVisibility(View.VISIBLE);
			finishShake();
			return;
		} else if (iNameLength < 2 || iNameLength > 16) {
			mTvNameLeftWarn.setText(getString(R.string.wrong_user_name_format));
			mTvNameRightWarn.setText(null);
			mTvNameRightWarn.setOnClickListener(null);
			mRlytNameWarn.setVisibility(View.VISIBLE);
			finishShake();
			return;
		} else {
			// 判断是否有用户头像信息
			if (mAvatarInputStream == null && mAvatarIsDefault) {
				mWarnDialog.show();
			} else {
				// Both flags are cleared before the threads start so that onTaskSuccess waits for
				// this round; without a new avatar the upload counts as done at once.
				mIsUploadAvatarOver = false;
				mIsSaveNameOver = false;
				mDealDialog.show();
				if (mAvatarInputStream != null) {
					// 执行上传用户头像
					Thread uploadAvatarThread = new Thread(
							new UploadAvatarTask());
					uploadAvatarThread.start();
				} else {
					mIsUploadAvatarOver = true;
				}
				// The name and personal-info saves run on their own threads in parallel with the
				// upload, and each reports through mHandler.
				Thread saveNameThread = new Thread(new SaveNameTask(strName));
				saveNameThread.start();
				
				Thread  savePersonalInfo = new Thread( new SavePersonalInfo() );
				savePersonalInfo.start();
				
			}

		}
	}

	private void finishShake() {
		mLlytStart.startAnimation(mAnimShake);
	}

	/**
	 * Asks a crop activity for a square 144 by 144 crop, returned as a bitmap in the result extras
	 * under "data" and delivered with REQUEST_CODE_PHOTO_COMPRESS.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		Log.e("dwf", uri.getPath());
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 144);
		intent.putExtra("outputY", 144);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, REQUEST_CODE_PHOTO_COMPRESS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled or failed results are ignored, so the current avatar stays.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_PHOTO_CAMERA:
				// The camera wrote its photo to this file through EXTRA_OUTPUT, so the result
				// intent is not read here.
				File file = new File(Configs.Dir.AVATAR_DIR, "temp.jpg");
				Log.e("dafa", file.getPath());
				startPhotoZoom(Uri.fromFile(file));
				break;
			case REQUEST_CODE_PHOTO_ALBUM:
				if (data != null) {
					startPhotoZoom(data.getData());
				}
				break;
			case REQUEST_CODE_PHOTO_COMPRESS:
				// The cropped bitmap is compressed to JPEG at quality 100 and kept as a
				// ByteArrayInputStream, which lets the upload rewind it on each retry; the preview
				// is drawn rounded like the other avatar images.
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					Bitmap bmpPhoto = bundle.getParcelable("data");
					// 将Bitmap的数据写入到inputStream中以供上传函数使用
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					bmpPhoto.compress(Bitmap.CompressFormat.JPEG, 100,
							outputStream);
					mAvatarInputStream = new ByteArrayInputStream(outputStream
							.toByteArray());
					mIvAvatarBorder
							.setImageBitmap(ImageUtils
									.getRoundCornerHeadDamaiImage(
											SetPersonInfosActivity.this,
											bmpPhoto));
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uploads mAvatarInputStream and retries on code 717; codes 0 and 1600 post messages that the
	 * handler treats as the upload finishing.
	 */
	class UploadAvatarTask implements Runnable {

		@Override
		public void run() {
			try {
				int iBizCode = 0;
				do {
					((ByteArrayInputStream) mAvatarInputStream).reset();
					iBizCode = mImageBiz.uploadAvatarDS(mAvatarInputStream);
				} while (iBizCode == 717);
				if (iBizCode == 0) {
					mHandler.obtainMessage(MSG_UPLOAD_AVATAR_SUCCESS)
							.sendToTarget();
				} else if (iBizCode == 1600) {
					mHandler.obtainMessage(
							MSG_UPLOAD_AVATAR_IMAGE_EXTENSION_NOT_SUPPORT)
							.sendToTarget();
				}
			} catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1001,
						UPLOAD_AVATAR_TASK_TAG).sendToTarget();
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(
						1002,
						UPLOAD_AVATAR_TASK_TAG).sendToTarget();
			} catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(
						1003,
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
			} finally {
				// Set in finally so the upload counts as over after success, after any other code,
				// and after each of the caught exceptions.
				mIsUploadAvatarOver = true;
			}
		}

	}

	/**
	 * Saves only the nickname, passing nulls for the other updateDS fields, and retries on code
	 * 717.
	 */
	class SaveNameTask implements Runnable {

		private String mName;

		public SaveNameTask(String strName) {
			super();
			this.mName = strName;
		}

		@Override
		public void run() {
			try {
				int iBizCode = 0;

				do {
					iBizCode = mPersonalInfoBiz.updateDS(mName, null, null, null ,null);
				} while (iBizCode == 717);

				// On success the name flag is set before the message is posted so onTaskSuccess
				// sees it; queryDS then refreshes the stored personal info, and since iBizCode is
				// already 0 here it runs once, with any failure only logged.
				if (iBizCode == 0) {
					mIsSaveNameOver = true;
					mHandler.obtainMessage(MSG_SAVE_NAME_SUCCESS)
							.sendToTarget();
					try {
						do {
							mPersonalInfoBiz.queryDS();
						} while (iBizCode == 717);
					} catch (Exception e) {
						LogUtils.e(mContext, e.getMessage(), e);
					}
				} else {
					mHandler.obtainMessage(1004,
							SAVE_NAME_TASK_TAG).sendToTarget();
				}
			} catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1001,
						SAVE_NAME_TASK_TAG).sendToTarget();
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(
						1002,
						SAVE_NAME_TASK_TAG).sendToTarget();
			} catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(
						1003,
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
	 * 避免handler拥有Activity
	 * 
	 */
	static class IncomingHandler extends Handler {
		/**
		 * The activity is held through a WeakReference; once the activity has been collected,
		 * incoming messages are dropped.
		 */
		private WeakReference<SetPersonInfosActivity> mActivity = null;

		/**
		 * 构造器
		 * 
		 * @param activity
		 */
		public IncomingHandler(SetPersonInfosActivity activity) {
			mActivity = new WeakReference<SetPersonInfosActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SetPersonInfosActivity activity = mActivity.get();
			if (activity != null) {
				// Success codes and upload failures all go to onTaskSuccess, which closes the
				// screen only when all three flags are true; name and personal-info failures
				// dismiss the progress dialog and show a toast chosen by code.
				switch (msg.what) {
				// 子线程发送的消息
				case MSG_UPLOAD_AVATAR_SUCCESS:
					onTaskSuccess(activity);
					break;
				case MSG_UPLOAD_AVATAR_IMAGE_EXTENSION_NOT_SUPPORT:
					onTaskSuccess(activity);
					break;
				case MSG_SAVE_NAME_SUCCESS:
					onTaskSuccess(activity);
					break;
				case MSG_UPDATE_INFO_SUCCESS:
					onTaskSuccess(activity);
					break;
				// 任务异常消息：网络异常
				case 1001:
					// obj is the Integer task tag set by the worker that failed.
					int iTaskTag = (Integer) msg.obj;
					if (iTaskTag == UPLOAD_AVATAR_TASK_TAG) {
						onTaskSuccess(activity);
					} else if (iTaskTag == SAVE_NAME_TASK_TAG) {
						activity.mDealDialog.dismiss();
						ToastUtils.showShort(activity,
								activity.mResources
										.getString(R.string.network_instability));
					} else if (iTaskTag == SAVE_PERSONAL_INFO_TASK_TAG) {
						activity.mDealDialog.dismiss();
						ToastUtils.showShort(activity,
								activity.mResources
										.getString(R.string.network_instability));
					}
					break;
				// 网络超时
				case 1002:
					int iTaskTag1 = (Integer) msg.obj;
					if (iTaskTag1 == UPLOAD_AVATAR_TASK_TAG) {
						onTaskSuccess(activity);
					} else if (iTaskTag1 == SAVE_NAME_TASK_TAG) {
						activity.mDealDialog.dismiss();
						ToastUtils.showShort(activity, activity.mResources
								.getString(R.string.network_timeout));
					} else if (iTaskTag1 == SAVE_PERSONAL_INFO_TASK_TAG) {
						activity.mDealDialog.dismiss();
						ToastUtils.showShort(activity, activity.mResources
								.getString(R.string.network_timeout));
					}
					break;
				// 服务器无响应
				case 1003:
					int iTaskTag2 = (Integer) msg.obj;
					if (iTaskTag2 == UPLOAD_AVATAR_TASK_TAG) {
						onTaskSuccess(activity);
					} else if (iTaskTag2 == SAVE_NAME_TASK_TAG) {
						activity.mDealDialog.dismiss();
						ToastUtils.showShort(activity, activity.mResources
								.getString(R.string.server_not_response));
					} else if (iTaskTag2 == SAVE_PERSONAL_INFO_TASK_TAG) {
						activity.mDealDialog.dismiss();
						ToastUtils.showShort(activity, activity.mResources
								.getString(R.string.server_not_response));
					}
					break;
				// 业务异常
				case 1004:
					int iTaskTag3 = (Integer) msg.obj;
					if (iTaskTag3 == UPLOAD_AVATAR_TASK_TAG) {
						onTaskSuccess(activity);
					} else if (iTaskTag3 == SAVE_NAME_TASK_TAG) {
						activity.mDealDialog.dismiss();
						ToastUtils.showShort(activity, activity.mResources
								.getString(R.string.server_error));
					} else if (iTaskTag3 == SAVE_PERSONAL_INFO_TASK_TAG) {
						activity.mDealDialog.dismiss();
						ToastUtils.showShort(activity, activity.mResources
								.getString(R.string.server_error));
					}
					break;
				// 需要重新登录
				case 1000:
					// Re-login: starts EntryActivity with isClearLoginCache set and shows the text
					// carried in obj.
					activity.mDealDialog.dismiss();
					Intent intent = new Intent(activity, EntryActivity.class);
					intent.putExtra("isClearLoginCache",
							true);
					activity.startActivity(intent);
					ToastUtils.showShort(activity, msg.obj.toString());
					break;
				default:
					break;
				}
			}
		}

		/**
		 * 上传头像、保存用户姓名、保存个人信息的任务结束时调用此方法，全部完成后退出
		 * 
		 * @param activity
		 */
		private void onTaskSuccess(SetPersonInfosActivity activity) {
			// Each worker's message calls this, and only the call that finds all three flags true
			// shows the success toast, dismisses the dialog and finishes with result 1; earlier
			// calls do nothing.
			if (activity.mIsSaveNameOver && activity.mIsUploadAvatarOver && activity.isBirthdayHeightAndWeightUpdateSuccess) {
				ToastUtils.showShort(activity, activity.mResources
						.getString(R.string.save_success));
				activity.mDealDialog.dismiss();
				activity.mEtName.requestFocus();
				activity.mEtName.setSelection(activity.mEtName.getText()
						.toString().length());
				activity.setResult(1);
				activity.finish();
				activity.overridePendingTransition(R.anim.rank_alpha_in,
						R.anim.slide_right_out);
			}
		}
	}

	/**
	 * 
	 * 根据传递进来的type设置列表项的对齐方式
	 * */
	private class WheelAdapter extends AbstractWheelTextAdapter {

		/**
		 * Alignment type given at construction: 1 and 2 centre the items, 3 aligns right and 4
		 * aligns left, so the whole-weight and decimal wheels sit next to each other as one
		 * number.
		 */
		private int wheeltype;

		// Layout inflater
		private LayoutInflater inflater;

		public List<String> myList;

		/**
		 * Constructor
		 */
		protected WheelAdapter(Context context, List<String> list, int type) {

			super(context, R.layout.whee_item_, 0);
			inflater = LayoutInflater.from(context);
			myList = list;
			wheeltype = type;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// A new item view is inflated for every index without reusing cachedView, and its text
			// is the entry of myList at that index.
			View view = inflater.inflate(R.layout.whee_item_, null);
			TextView tv = (TextView) view.findViewById(R.id.wheel_item_text);
			switch (wheeltype) {
			case 1:
				tv.setGravity(Gravity.CENTER);
				break;
			case 2:
				tv.setGravity(Gravity.CENTER);
				break;
			case 3:
				tv.setGravity(Gravity.RIGHT);
				break;
			case 4:
				tv.setGravity(Gravity.LEFT);
			default:
				break;
			}
			tv.setText(myList.get(index));
			return view;
		}

		@Override
		public int getItemsCount() {
			// The count equals the list size, so each wheel's range is exactly the list built in
			// initVariable.
			return myList.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return myList.get(index).toString();
		}
	}

}

/*
 * Lets the user set a nickname and avatar, saves both to the server, then closes with result 1. An
 * avatar is taken with the camera or picked from the gallery, then cropped to 144x144 by the
 * system crop activity, and kept in memory as JPEG bytes in mAvatarInputStream. On finish the name
 * is checked for a length of 2 to 16; one thread saves the name and, if a new image was cropped,
 * another uploads it. Each thread posts its outcome to IncomingHandler on the main thread. The
 * flags mIsSaveNameOver and mIsUploadAvatarOver are shared between those threads and the handler,
 * and the screen closes only when both are true.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.valdatec.app.ui.support.BaseActivity;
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

public class SetNameAndAvatarActivity extends BaseActivity implements
		View.OnClickListener {
	
	private static final String TAG = "SetNameAndAvatarActivity";

	/**
	 * The camera result leads to cropping the temp file, the album result leads to cropping the
	 * picked URI, and the compress result carries the cropped bitmap.
	 */
	private static final int REQUEST_CODE_PHOTO_CAMERA = 1;
    private static final int REQUEST_CODE_PHOTO_ALBUM = 2;
    private static final int REQUEST_CODE_PHOTO_COMPRESS = 3;
    //选取图片时使用的MIME类型
    private static final String MIME_TYPE_IMAGE = "image/*";
    
    //上传头像成功
    private static final int MSG_UPLOAD_AVATAR_SUCCESS  = 0x0001;
    //上传头像时图片扩展名不支持
    private static final int MSG_UPLOAD_AVATAR_IMAGE_EXTENSION_NOT_SUPPORT = 0x0002;
    //保存昵称成功
    private static final int MSG_SAVE_NAME_SUCCESS = 3;
    
    //上传头像操作
    private static final int UPLOAD_AVATAR_TASK_TAG = 1;
    //保存昵称操作
    private static final int SAVE_NAME_TASK_TAG     = 2;
    
    /**
     * Set true by UploadAvatarTask in a finally block, so it becomes true on every exit path,
     * including failures. onTaskSuccess needs it and mIsSaveNameOver both true before the screen
     * closes.
     */
    private boolean mIsUploadAvatarOver;
    /**
     * Set true only when updateDS returns 0, so a failed name save leaves it false and the screen
     * stays open.
     */
    private boolean mIsSaveNameOver;
    
    /**
	 * 上一次显示的页面的ID
	 */
	private int mLastPageId;
    
	private Context mContext;
	private Resources mResources;
    private ActionBar mActionBar;
    private InputMethodManager mImm;
    
    private UserBaseInfoBiz mUserBaseInfoBiz;
    private PersonalInfoBiz mPersonalInfoBiz;
    private ImageBiz mImageBiz;
    
    /**
     * Created before the biz objects so the ReLoginException branch in initVariable can already
     * post to it.
     */
    private Handler mHandler;
    /**
     * Holds the cropped image as JPEG bytes. It is null until a crop succeeds, and being non-null
     * is what makes onFinishClick start an upload. UploadAvatarTask casts it to
     * ByteArrayInputStream to rewind it.
     */
    private InputStream mAvatarInputStream;
    
    /**
     * 显示头像的控件
     */
    private ImageView mIvAvatarBorder;
    
    /**
     * 输入昵称的文本框
     */
    private InputField mCifName;
    private EditText mEtName;
    private ImageView mIvNameDelete;
    private RelativeLayout mRlytNameWarn;
    private TextView mTvNameLeftWarn;
    private TextView mTvNameRightWarn;

    /**
	 * 点击完成按钮操作层
	 */
	private RelativeLayout mRlytStart;
	
	/**
	 * 点击完成按钮布局
	 */
	private LinearLayout mLlytStart;
	
	/**
	 * 点击完成按钮操作提示框的确定按钮
	 */
	private Button mBtnConfrim;
    
    /**
	 * 完成按钮失败抖动事件
	 */
	private Animation mAnimShake;
    
    /**
     * 提示
     */
    private ProgressDialog mProgressDialog;
    
    /**
     * 点击更新头像控件时弹出的菜单
     */
    private View mAvatarMenuView;
    private View mAlbumOption;
    private View mCameraOption;
    private AlertDialog mAvatarDialog;
    /**
     * True while the bundled default image is shown; cleared when the user already has a stored
     * avatar. Together with a null mAvatarInputStream, it decides whether finishing shows the
     * "please set avatar" dialog.
     */
    private boolean mAvatarIsDefault = true;
    
    /**
     * 点击完成按钮时的提示控件
     */
    private AlertDialog mWarnDialog;
    private View mWarnDialogView;
    private TextView mTvWarnDialogContent;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// initVariable must run before initView, because initView reads mResources, mContext and
		// the biz objects set there.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_personal_info);
		setTagEvent("android-The personal data", "Setting", "photo & username" );
		initVariable();
		initView();
	}  

	@Override
	public void onClick(View v) {
		// One listener serves the finish layout, the warning dialog's button, the avatar image and
		// both options of the avatar menu.
		switch (v.getId()) {
			case R.id.rlyt_set_name_avatar_start:
				onFinishClick();
				break;
			case R.id.btn_dialog_single_choice:
				mWarnDialog.dismiss();
				break;
			case R.id.iv_set_name_avatar_avatar_border:
				mAvatarDialog.show();
				break;
			case R.id.use_camera:
				mAvatarDialog.dismiss();
				Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				//判断是否有可处理拍照的应用
				if (getPackageManager().queryIntentActivities(intentFromCapture, 0).size() > 0 ){
					// The directory is created first so the camera app can write the full image to
					// AVATAR_DIR/temp.jpg; onActivityResult reads that same path back.
					FileUtils.createDir(Configs.Dir.AVATAR_DIR);
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Configs.Dir.AVATAR_DIR, "temp.jpg")));
					startActivityForResult(intentFromCapture, REQUEST_CODE_PHOTO_CAMERA);
				} else {
					//没有可用的相机应用时的提示
					ToastUtils.showShort(mContext, "您的设备暂不支持此功能");
				}
				break;
			case R.id.use_album:
				mAvatarDialog.dismiss();
				// ACTION_PICK on the external images URI returns the chosen image's content URI in
				// the result intent's data.
				Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
				intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MIME_TYPE_IMAGE);
				// Checks that some app handles picking an image before starting the picker.
				if (getPackageManager().queryIntentActivities(intentFromGallery, 0).size() > 0) {
					startActivityForResult(intentFromGallery, REQUEST_CODE_PHOTO_ALBUM);
				} else {
					//没有可用的相册应用时的提示
					ToastUtils.showShort(mContext, "您的设备暂不支持此功能");
				}
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled capture or crop, are ignored and leave
		// the current avatar and stream as they were.
		if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PHOTO_CAMERA:
                	// The capture was told to write to a file via EXTRA_OUTPUT, so the image is
                	// read from that file rather than from the result intent.
                	startPhotoZoom(Uri.fromFile(new File(Configs.Dir.AVATAR_DIR, "temp.jpg")));
                    break;
                case REQUEST_CODE_PHOTO_ALBUM:
                    if (data != null) {
                        startPhotoZoom(data.getData());
                    }
                    break;
                case REQUEST_CODE_PHOTO_COMPRESS:
                    // startPhotoZoom asked for return-data, so the cropped bitmap arrives in the
                    // extras under "data".
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap bmpPhoto = extras.getParcelable("data");         
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        // Compressed at quality 100 into memory. Wrapping the bytes in a
                        // ByteArrayInputStream lets each upload attempt rewind and resend them.
                        bmpPhoto.compress(Bitmap.CompressFormat.JPEG, 100, output);
                        
                        // A later crop replaces the earlier stream, so only the last cropped image
                        // is uploaded.
                        mAvatarInputStream = new ByteArrayInputStream(output.toByteArray());
                        
                        mIvAvatarBorder.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(
                        		SetNameAndAvatarActivity.this, bmpPhoto));
                    }
                    break;
                default:
                	break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case android.R.id.home:
				// Leaving by the Up button returns result 1, the same code a successful save
				// returns.
				setResult(1);
				this.finish();
				overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
				break;
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled (repeat count 0), so a held key does not run finish
		// again; the event is still passed on to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			setResult(1);
			finish();
			overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch the views do not consume reaches the activity here and hides the soft keyboard
        // of whichever view has focus.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && this.getCurrentFocus() != null
                && this.getCurrentFocus().getWindowToken() != null) {
            mImm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }
	
	private void initVariable() {
		mContext = this;
		mResources = getResources();
		// The handler holds the activity only through a weak reference; see IncomingHandler.
		mHandler = new IncomingHandler(SetNameAndAvatarActivity.this);
		
		mIsSaveNameOver = false;
		mIsUploadAvatarOver = false;
		
		ExitActivity.getInstance().addActivity(SetNameAndAvatarActivity.this, TAG);
		
		// If any constructor throws ReLoginException, the ones after it are not built.
		// mUserBaseInfoBiz is built last, so if it is non-null, all three are. Message 1000 sends
		// the user back to EntryActivity.
		try {
			mPersonalInfoBiz = new PersonalInfoBiz(mContext);
			mImageBiz = new ImageBiz(mContext);
			mUserBaseInfoBiz = new UserBaseInfoBiz(mContext);
		}catch (ReLoginException e) {
    		//重新登录
			LogUtils.e(mContext, e.getMessage(), e);
    		String strMsg = null;
    		if (e.getType() == 1) {
    			strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
    		} else if (e.getType() == 2) {
    			strMsg = mResources.getString(R.string.recover_token_password_error);
    		}
    		mHandler.obtainMessage(1000, strMsg).sendToTarget();
    	}
		
		mLastPageId = getIntent().getIntExtra("lastPageId", 3);

        mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // Played on the finish button layout by finishShake when the name is rejected.
        mAnimShake = AnimationUtils.loadAnimation(SetNameAndAvatarActivity.this, R.anim.entry_shake);
	}
	
	private void initView() {
		//////////////////////////////Title////////////////////////////////////
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setTitle(getString(R.string.name_and_avatar));
        
		mCifName       = (InputField) this.findViewById(R.id.input_field_set_name_avatar_name);
		// InputField is a compound widget; its edit text and delete icon are looked up inside it
		// rather than in the activity layout.
		mEtName        = (EditText) mCifName.findViewById(R.id.et_input_field_input);
		mIvNameDelete  = (ImageView) mCifName.findViewById(R.id.iv_input_field_delete);
		
		mRlytNameWarn     = (RelativeLayout) this.findViewById(R.id.rlyt_set_name_avatar_name_warn);
		mTvNameLeftWarn  = (TextView) mRlytNameWarn.findViewById(R.id.tv_input_field_warn_left_warn);
		mTvNameRightWarn = (TextView) mRlytNameWarn.findViewById(R.id.tv_input_field_warn_right_warn);
		
		mIvAvatarBorder = (ImageView) this.findViewById(R.id.iv_set_name_avatar_avatar_border);
		
		/////////////////////点击完成按钮事件索引//////////////////////
		mRlytStart = (RelativeLayout) this.findViewById(R.id.rlyt_set_name_avatar_start);
		mLlytStart = (LinearLayout) this.findViewById(R.id.llyt_set_name_avatar_start);
		
		/////////////////////默认头像///////////////////////
		mIvAvatarBorder.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(
				SetNameAndAvatarActivity.this, 
				BitmapFactory.decodeResource(getResources(),R.drawable.avatar_default)));
		mAvatarIsDefault = true;
		
		LayoutInflater inflator = LayoutInflater.from(SetNameAndAvatarActivity.this);
		mAvatarMenuView = inflator.inflate(R.layout.set_headicon_menu_, null);
		mWarnDialogView = inflator.inflate(R.layout.dialog_single_choice, null);
		mAlbumOption = mAvatarMenuView.findViewById(R.id.use_album);
		mCameraOption = mAvatarMenuView.findViewById(R.id.use_camera);
		
		//实例化对话框
		//提示
		mProgressDialog = new ProgressDialog(SetNameAndAvatarActivity.this);
		// Both dialogs are built once here and reused by show and dismiss in onClick.
		mAvatarDialog = new AlertDialog.Builder(SetNameAndAvatarActivity.this).create();
		mAvatarDialog.setTitle(mResources.getString(R.string.select_photo));
		mAvatarDialog.setView(mAvatarMenuView);
        
		mWarnDialog = new AlertDialog.Builder(mContext).create();
		mWarnDialog.setView(mWarnDialogView);
		mTvWarnDialogContent = (TextView) mWarnDialogView.findViewById(R.id.tv_dialog_single_choice);
		mBtnConfrim = (Button) mWarnDialogView.findViewById(R.id.btn_dialog_single_choice);
		
		mTvWarnDialogContent.setText(R.string.please_set_avatar);
		
		//绑定点击事件
		mBtnConfrim.setOnClickListener(this);
		
		mRlytStart.setOnClickListener(this);
		mAlbumOption.setOnClickListener(this);
		mCameraOption.setOnClickListener(this);
		mIvAvatarBorder.setOnClickListener(this);
		
		// mUserBaseInfoBiz is null after a ReLoginException. Because it is constructed last, being
		// non-null also means mImageBiz exists for the avatar lookups below.
		UserBaseInfoModel userBaseInfoModel = mUserBaseInfoBiz == null ? null : mUserBaseInfoBiz.queryDB(AppPreferencesUtils.getLastLoginUserId(mContext));
		if (userBaseInfoModel != null) {
			String strUserName = userBaseInfoModel.getUserName();
			final String strAvatar = userBaseInfoModel.getAvatar();
			if (!StringUtils.isNull(strAvatar)) {
				// A cached avatar is shown right away. Otherwise it is fetched on a worker thread
				// and set on the UI thread, since views may only be changed on the main thread.
				if (mImageBiz.isAvatarCached(strAvatar)) {
					Bitmap bmpAvatar = mImageBiz.getAvatarCache(strAvatar);
					
					mIvAvatarBorder.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(
							SetNameAndAvatarActivity.this, bmpAvatar));
					// Both this cached path and the background fetch below clear the default flag,
					// since the user already has an avatar.
					mAvatarIsDefault = false;
				} else {
					// The flag is cleared before the fetch finishes, so finishing does not ask for
					// an avatar while the stored one is still loading.
					mAvatarIsDefault = false;
					//头像未缓存时在后台线程中获取，再回到主线程显示
					new Thread(new Runnable() {

						@Override
						public void run() {
							final Bitmap bmpAvatar = mImageBiz.getAvatarDS(strAvatar);

							SetNameAndAvatarActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mIvAvatarBorder.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(
											SetNameAndAvatarActivity.this, bmpAvatar));
								}
							});
						}
					}).start();
				}
			} 
			
			// Prefills the stored name and moves the cursor to its end.
			mEtName.setText(strUserName);
			mEtName.setSelection(mEtName.getText().toString().length());
		}
		
		mEtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The delete icon appears only when the field gains focus with text in it. Losing
				// focus hides both the icon and the warning row.
				if (hasFocus) {
					if (StringUtils.getStringLength(mEtName.getText().toString()) != 0) {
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
				// Any edit hides the warning shown by a rejected finish.
				mRlytNameWarn.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Sends the image to the system crop action with a 1:1 aspect ratio and a 144x144 output.
	 * Because return-data is true, the result comes back as a bitmap in extras under
	 * REQUEST_CODE_PHOTO_COMPRESS.
	 */
	private void startPhotoZoom(Uri uri) {  
        Intent intent = new Intent("com.android.camera.action.CROP");  
        intent.setDataAndType(uri, MIME_TYPE_IMAGE);
        intent.putExtra("crop", "true");  

        // aspectX aspectY 是宽高的比例  
        intent.putExtra("aspectX", 1);  
        intent.putExtra("aspectY", 1);  

        // outputX outputY 是裁剪图片宽高  
        intent.putExtra("outputX", 144);  
        intent.putExtra("outputY", 144);  
        intent.putExtra("return-data", true);

        startActivityForResult(intent, REQUEST_CODE_PHOTO_COMPRESS);  
    }
	
	/**
	 * 实现完成按钮点击事件
	 */
	private void onFinishClick(){
		// Trimmed and written back, so the field shows exactly what is saved; for example, "  ab
		// " becomes "ab", with a length of 2, and is accepted.
		String strName = mEtName.getText().toString().trim();
        mEtName.setText(strName);

        int iNameLength = StringUtils.getStringLength(strName);
        // An empty name shows no_name_yet. Lengths 2 to 16 proceed. Any other length, such as 1 or
        // 17, falls to the last branch and shows wrong_user_name_format; both rejections shake the
        // button.
        if (iNameLength == 0) {
			mTvNameLeftWarn.setText(this.getString(R.string.no_name_yet));
			mTvNameRightWarn.setText(null);
			mTvNameRightWarn.setOnClickListener(null);
			mRlytNameWarn.setVisibility(View.VISIBLE);
			
			finishShake();
		} else if (iNameLength >= 2 && iNameLength <= 16){
			// With no new crop and no stored avatar, only the warning dialog appears and nothing
			// is saved.
			if (mAvatarInputStream == null && mAvatarIsDefault) {
				mWarnDialog.show();
			} else {
				// Both flags are reset before any thread starts. When there is no new image, the
				// upload flag is set true at once, so the name save alone can close the screen.
				mIsUploadAvatarOver = false;
				mIsSaveNameOver = false;
				mProgressDialog.setMessage(mResources.getString(R.string.saving));
				mProgressDialog.show();
				
				if (mAvatarInputStream != null) {
					Thread uploadAvatarThread = new Thread(new UploadAvatarTask());
					uploadAvatarThread.start();
				} else {
					mIsUploadAvatarOver = true;
				}
				Thread saveNameThread = new Thread(new SaveNameTask(strName));
				saveNameThread.start();
			}
		} else {
			mTvNameLeftWarn.setText(this.getString(R.string.wrong_user_name_format));
			mTvNameRightWarn.setText(null);
			mTvNameRightWarn.setOnClickListener(null);
			mRlytNameWarn.setVisibility(View.VISIBLE);
			
			finishShake();
		}
	}
	
	/**
	 * 点击完成按钮操作失败后的震动
	 */
	private void finishShake(){
		// Gives visual feedback that the name was rejected.
		mLlytStart.startAnimation(mAnimShake);
	}
	
	/**
	 * Uploads mAvatarInputStream, rewinding it before each attempt because the previous attempt
	 * read it to the end, and repeats while the result is 717. A result of 0 or 1600 posts a
	 * message. Other results post nothing, so closing then depends on the name task's message.
	 */
	class UploadAvatarTask implements Runnable {
		@Override
		public void run() {
			int iBizCode;
			try {
				do {
					((ByteArrayInputStream) mAvatarInputStream).reset();
					iBizCode = mImageBiz.uploadAvatarDS(mAvatarInputStream);
				} while (iBizCode == 717);
				mIsUploadAvatarOver = true;
				
				if (iBizCode == 0) {
					mHandler.obtainMessage(MSG_UPLOAD_AVATAR_SUCCESS).sendToTarget();
				} else if (iBizCode == 1600) {
					mHandler.obtainMessage(MSG_UPLOAD_AVATAR_IMAGE_EXTENSION_NOT_SUPPORT).sendToTarget();
				}
			} catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1001, UPLOAD_AVATAR_TASK_TAG).sendToTarget();
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1002, UPLOAD_AVATAR_TASK_TAG).sendToTarget();
			} catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1003, UPLOAD_AVATAR_TASK_TAG).sendToTarget();
			} catch (BusinessException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1004, UPLOAD_AVATAR_TASK_TAG).sendToTarget();
			} catch (ReLoginException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				//重新登录后的提示
	    		String strMsg = null;
	    		if (e.getType() == 1) {
	    			strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
	    		} else if (e.getType() == 2) {
	    			strMsg = mResources.getString(R.string.recover_token_password_error);
	    		}
	    		mHandler.obtainMessage(1000, strMsg).sendToTarget();
			} finally {
				// Runs on every exit, including exceptions, so upload failures still count as
				// finished when onTaskSuccess checks the flags.
				mIsUploadAvatarOver = true;
			}
		}
	}
	
	/**
	 * Saves only the nickname; updateDS gets null for every other argument. It repeats while the
	 * result is 717. On 0 it sets mIsSaveNameOver before posting the message, so the handler sees
	 * the flag already set. It then refreshes the profile with queryDS, whose exceptions are only
	 * logged. Since iBizCode is 0 at that point, the inner loop runs queryDS once.
	 */
	class SaveNameTask implements Runnable {

		private String mName;
		
		/**
		 * 后台任务的构造函数
		 * @param strName 要保存的昵称
		 */
		public SaveNameTask(String strName) {
			mName = strName;
		}
		
		@Override
		public void run() {
			int iBizCode;
			try {
				do {
					iBizCode = mPersonalInfoBiz.updateDS(mName, null, null, null, null);
				} while (iBizCode == 717);
				
				if (iBizCode == 0) {
					mIsSaveNameOver = true;
					mHandler.obtainMessage(MSG_SAVE_NAME_SUCCESS).sendToTarget();
					//重新从服务端获取个人信息
					try {
						do {
							mPersonalInfoBiz.queryDS();
						} while (iBizCode == 717);
					} catch (Exception e) {
						LogUtils.e(mContext, e.getMessage(), e);
					}
				}
			} catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1001, SAVE_NAME_TASK_TAG).sendToTarget();
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1002, SAVE_NAME_TASK_TAG).sendToTarget();
			} catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1003, SAVE_NAME_TASK_TAG).sendToTarget();
			} catch (BusinessException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1004, SAVE_NAME_TASK_TAG).sendToTarget();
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
	 * Static, and holding the activity weakly, so queued messages do not keep a finished activity
	 * alive; messages that arrive after it is gone are dropped.
	 */
	static class IncomingHandler extends Handler {
		
		private WeakReference<SetNameAndAvatarActivity> mActivity;
		
		public IncomingHandler(SetNameAndAvatarActivity activity) {
			mActivity = new WeakReference<SetNameAndAvatarActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SetNameAndAvatarActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
					// All three success messages go to onTaskSuccess, which closes the screen only
					// once both flags are set. For example, if the name saves first while the
					// upload is still running, nothing happens; the upload's later message closes
					// the screen.
					case MSG_UPLOAD_AVATAR_SUCCESS:
						onTaskSuccess(activity);
						break;
					case MSG_UPLOAD_AVATAR_IMAGE_EXTENSION_NOT_SUPPORT:
						onTaskSuccess(activity);
						break;
					case MSG_SAVE_NAME_SUCCESS:
						onTaskSuccess(activity);
						break;
					case 1000:
		            	// A failed re-login dismisses the progress dialog, starts EntryActivity
		            	// with isClearLoginCache set and toasts the message; this activity is not
		            	// finished here.
		            	activity.mProgressDialog.dismiss();
						//如果重新登录失败，则退出到登录页面
		            	Intent intent = new Intent(activity, 
		            			EntryActivity.class);
                        intent.putExtra("isClearLoginCache", true);
	                	activity.startActivity(intent);
		            	ToastUtils.showShort(activity, msg.obj.toString());
		            	break;
					case 1001:
						// Upload failures are not fatal and go to onTaskSuccess. Name failures
						// dismiss the progress dialog and toast the error, leaving the screen open
						// for another try. Cases 1002 to 1004 follow the same split.
						int iTaskTag = (Integer) msg.obj;
						if (iTaskTag == UPLOAD_AVATAR_TASK_TAG) {
							onTaskSuccess(activity);
						} else if (iTaskTag == SAVE_NAME_TASK_TAG) {
							activity.mProgressDialog.dismiss();
							ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_instability));
						}
						break;
					case 1002:
						int iTaskTag1 = (Integer) msg.obj;
						if (iTaskTag1 == UPLOAD_AVATAR_TASK_TAG) {
							onTaskSuccess(activity);
						} else if (iTaskTag1 == SAVE_NAME_TASK_TAG) {
							activity.mProgressDialog.dismiss();
							ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_timeout));
						}
						break;
					case 1003:
						int iTaskTag2 = (Integer) msg.obj;
						if (iTaskTag2 == UPLOAD_AVATAR_TASK_TAG) {
							onTaskSuccess(activity);
						} else if (iTaskTag2 == SAVE_NAME_TASK_TAG) {
							activity.mProgressDialog.dismiss();
							ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_not_response));
						}
						break;
					case 1004:
						int iTaskTag3 = (Integer) msg.obj;
						if (iTaskTag3 == UPLOAD_AVATAR_TASK_TAG) {
							onTaskSuccess(activity);
						} else if (iTaskTag3 == SAVE_NAME_TASK_TAG) {
							activity.mProgressDialog.dismiss();
							ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_error));
						}
						break;
				}
			}
		}
		
		/**
		 * Closes the screen only when both tasks have reported. It toasts save_success, dismisses
		 * the progress dialog, puts the cursor at the end of the name, and returns result 1.
		 */
		private void onTaskSuccess(SetNameAndAvatarActivity activity) {
			if (activity.mIsSaveNameOver && activity.mIsUploadAvatarOver) {
				ToastUtils.showShort(activity, activity.mResources.getString(R.string.save_success));
				
				activity.mProgressDialog.dismiss();
				activity.mEtName.requestFocus();
				activity.mEtName.setSelection(activity.mEtName.getText().toString().length());
				
				activity.setResult(1);
				activity.finish();
				activity.overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			}
		}
	}
}

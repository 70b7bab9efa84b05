/*
 * Lets the user give a new family member a name and an avatar, then hands both to the pairing
 * screen. The name and avatar can arrive pre-filled from the starting intent. The avatar is taken
 * from the camera or the gallery and passed through a square crop activity; the cropped bitmap
 * from the result extras is stored as JPEG bytes and shown as a round-cornered image. Pressing
 * next trims the name and checks its length, opens a warning dialog when no avatar bytes are held,
 * and otherwise starts PairPedometerForFamilyActivity with both values.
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
import com.valdatec.app.constant.Configs;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.widget.InputField;
import com.valdatec.app.util.FileUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;

/**
 * @ClassName AddFamilyMemberActivity
 * @Description 设置添加家庭成员的姓名和头像
 */
public class AddFamilyMemberActivity extends BaseActivity implements View.OnClickListener {

    // ####################################常量定义####################################
    private static final String TAG = "AddFamilyMemberActivity";
    
    /**
     * Extra keys used both to read a pre-filled name and avatar from the starting intent and to
     * pass the checked values on to PairPedometerForFamilyActivity, so callers and the next screen
     * must use the same keys.
     */
    public static final String INTENT_MSG_FAMILY_MEMBER_NAME = "familyMemberName";
    public static final String INTENT_MSG_FAMILY_MEMBER_AVATAR = "familyMemberAvatar";
    
    /**
     * Request codes that tell onActivityResult which step returned: camera capture and album pick
     * both lead into the crop request, whose result carries the final bitmap.
     */
    private static final int REQUEST_CODE_PHOTO_CAMERA = 1;
    private static final int REQUEST_CODE_PHOTO_ALBUM = 2;
    private static final int REQUEST_CODE_PHOTO_COMPRESS = 3;
   
    /**
     * Used as the type filter for the gallery pick and as the declared type of the crop input.
     */
    private static final String MIME_TYPE_IMAGE = "image/*";
    
    // #######################################变量定义#################################
    
    private Context mContext;
    private Resources mResources;
    private InputMethodManager mImm;
    private Animation mAnimShake;
    private Handler mHandler;
    
    /**
     * JPEG bytes of the current avatar, from the intent extra or from the last crop result; null
     * or empty means no avatar yet, which stops onNextClick from moving on.
     */
    private byte[]  mFamilyMemberAvatar;
    /**
     * Read from the lastPageId extra, defaulting to 3; when it equals 8 the up button and the back
     * key also start MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private int mLastPageId;
    /**
     * Holds the name from the intent at start, then the trimmed text once next is pressed.
     */
    private String mFamilyMemberName;
    
    private ActionBar mActionBar;
    private LinearLayout mLlytNext;
    private RelativeLayout mRlytNext;
    
    private InputField mCifName;
    private EditText mEtName;
    private ImageView mIvNameDelete;
    private RelativeLayout mRlytNameWarn;
    private TextView mTvNameLeftWarn;
    private TextView mTvNameRightWarn;
    private ImageView mIvAvatarBorder;
    /**
     * Avatar source picker and the single-button warning shown when next is pressed without an
     * avatar; both are created once in initView and reused on every show.
     */
    private AlertDialog mAvatarDialog,mWarnDialog;
    private View mAvatarMenuView;
    private View mWarnDialogView;
    private View mAlbumOption;
    private View mCameraOption;
    private TextView mTvWarnDialogContent;
    private Button  mBtnConfrim;
    
    private ProgressDialog mProgressDialog;
    
    // #######################################函数定义#################################
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before initView looks up views, and initVariable must run first
        // because initView uses the name and avatar it reads from the intent.
        setContentView(R.layout.activity_set_family_member_name_avatar);
        initVariable();
        initView();
    }
    
    @Override
    public void onClick(View v) {
        // One listener serves the avatar image, the next row, the warning dialog button and both
        // picker options; the option and button IDs belong to the inflated dialog views, not the
        // main layout.
        switch (v.getId()) {
            case R.id.iv_set_family_member_name_avatar_avatar_border:
                mAvatarDialog.show();
                break;
                
            case R.id.rlyt_set_family_member_name_avatar_next:
                onNextClick();
                break;
                
            case R.id.btn_dialog_single_choice:
                mWarnDialog.dismiss();
                break;
                
            case R.id.use_camera:
                mAvatarDialog.dismiss();
                // Camera path: the intent is sent only if some activity can handle it, and the
                // capture is written to temp.jpg in the avatar directory, which is created first
                // so the camera app has a place to save.
                Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (getPackageManager().queryIntentActivities(intent1, 0).size() > 0) 
                {
                    FileUtils.createDir(Configs.Dir.AVATAR_DIR);
                    intent1.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Configs.Dir.AVATAR_DIR, "temp.jpg")));
                    startActivityForResult(intent1, REQUEST_CODE_PHOTO_CAMERA);
                }

                else
                {
                    ToastUtils.showShort(mContext, "您的设备暂不支持此功能");
                }
                break;
                
            case R.id.use_album:
                mAvatarDialog.dismiss();
                // Album path: picks from external image storage filtered to images, with the same
                // handler check as the camera path.
                Intent intent2 = new Intent(Intent.ACTION_PICK, null);
                intent2.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MIME_TYPE_IMAGE);
                if (getPackageManager().queryIntentActivities(intent2, 0).size() > 0)
                {
                    startActivityForResult(intent2, REQUEST_CODE_PHOTO_ALBUM);
                }
                else
                {
                    ToastUtils.showShort(mContext, "您的设备暂不支持此功能");
                }
                
                break;
            default:
                break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results skip the switch, so the previous avatar stays.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode) {
            
                case REQUEST_CODE_PHOTO_CAMERA: // 如果是直接从相机获取
                    // The capture went to the EXTRA_OUTPUT file, so the same temp.jpg path is
                    // rebuilt here and handed to the crop step.
                    startPhotoZoom(Uri.fromFile(new File(Configs.Dir.AVATAR_DIR, "temp.jpg")));
                    break;
                    
                case REQUEST_CODE_PHOTO_ALBUM: // 直接从相册获取
                    if (data != null) {
                        startPhotoZoom(data.getData());
                    }
                    break;
                    
                case REQUEST_CODE_PHOTO_COMPRESS: // 设置裁剪的照片
                    // The crop activity returns the bitmap inline under the data extra because
                    // startPhotoZoom asks for return-data; a missing bundle or bitmap leaves the
                    // avatar unchanged.
                    Bundle bundle = data != null ? data.getExtras() : null;
                    if (bundle != null && bundle.getParcelable("data") != null)
                    {
                        Bitmap bmpPhoto = (Bitmap) bundle.getParcelable("data");
                        ByteArrayOutputStream  baos = new ByteArrayOutputStream();
                        // The stored bytes are the plain cropped bitmap at JPEG quality 100, which
                        // onNextClick checks and forwards, while the view gets the round-cornered
                        // version.
                        bmpPhoto.compress(Bitmap.CompressFormat.JPEG, 100,
                                baos);
                        mFamilyMemberAvatar = baos.toByteArray();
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
    
    /**
     * @ClassName 如果当前软键盘被打开则关闭软键盘
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up button: the keyboard is hidden only when the input method is active and a focused
        // view with a window token exists, so nothing is dereferenced when no view has focus.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:  
                if (mImm.isActive())
                {
                    if (getCurrentFocus() != null)
                    {
                        if (getCurrentFocus().getWindowToken() != null)
                        {
                            mImm.hideSoftInputFromWindow(getCurrentFocus()
                                    .getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);  
                        }
                    }
                }
                // Only when lastPageId is 8 is MainActivity restarted with CLEAR_TOP; for other
                // values the up press only hides the keyboard, and true is returned either way so
                // the item counts as handled.
                if (mLastPageId == 8) 
                {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
                }
                break;
                default:
                    break;
        }
        return true;
    }
    
    /**
     * @ClassName  设置返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is acted on; repeats from a held key go straight to the
        // superclass. With lastPageId 8, MainActivity is started before the default back handling
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            if (mLastPageId == 8) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
            }
     }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * @ClassName  手指点击屏幕的地方为非编辑文本区域，则隐藏软键盘
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        // Touches that no view consumed arrive here; on ACTION_DOWN the keyboard is hidden, then
        // the event still goes to the superclass.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (getCurrentFocus() != null) {
                if (getCurrentFocus().getWindowToken() != null) {
                    mImm.hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);  
                }
            }
        }
        
        return super.onTouchEvent(event);
    }
    
    /**
     * 初始化常用的变量
     */
    private void initVariable() {
        
        mContext = this;
        mResources = getResources();
        // Holds only a weak reference to this activity, so a queued message cannot keep it alive.
        mHandler = new IncomingHandler(this);
        
        ExitActivity.getInstance().addActivity(this,TAG);
        
        Intent intent = getIntent();
        mLastPageId = intent.getIntExtra("lastPageId", 3);
        // Either extra may be absent: a null name ends up as empty text in the field, and null
        // avatar bytes leave the default image in place.
        mFamilyMemberName = intent.getStringExtra(INTENT_MSG_FAMILY_MEMBER_NAME);
        mFamilyMemberAvatar = intent.getByteArrayExtra(INTENT_MSG_FAMILY_MEMBER_AVATAR);

        mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Loaded once and replayed on the next row each time the name check fails.
        mAnimShake = AnimationUtils.loadAnimation(this, R.anim.entry_shake);
    }
    
    /**
     * 初始化常用的布局对象
     */
    private void initView() {

        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setTitle(mResources.getString(R.string.add_new_family_member));
        
        mCifName = (InputField) findViewById(R.id.input_field_set_family_member_name_avatar_name);
        mEtName = (EditText) mCifName.findViewById(R.id.et_input_field_input);
        mIvNameDelete = (ImageView) mCifName.findViewById(R.id.iv_input_field_delete);
        mRlytNameWarn = (RelativeLayout) findViewById(R.id.rlyt_set_family_member_name_avatar_name_warn);
        mTvNameLeftWarn = (TextView) mRlytNameWarn.findViewById(R.id.tv_input_field_warn_left_warn);
        mTvNameRightWarn = (TextView) mRlytNameWarn.findViewById(R.id.tv_input_field_warn_right_warn);
        mIvAvatarBorder = (ImageView) findViewById(R.id.iv_set_family_member_name_avatar_avatar_border);
        mRlytNext = (RelativeLayout) findViewById(R.id.rlyt_set_family_member_name_avatar_next);
        mLlytNext = (LinearLayout) findViewById(R.id.llyt_set_family_member_name_avatar_next);
        
        // The default avatar is shown first and replaced further down if avatar bytes came in the
        // intent.
        mIvAvatarBorder.setImageBitmap(ImageUtils
                .getRoundCornerHeadDamaiImage(this,BitmapFactory
                        .decodeResource(getResources(), R.drawable.avatar_default)));
        
        LayoutInflater inflator = LayoutInflater.from(this);
        // Dialog contents are inflated with no parent because they are handed to
        // AlertDialog.setView.
        mAvatarMenuView = inflator.inflate(R.layout.set_headicon_menu_, null);
        mWarnDialogView = inflator.inflate(R.layout.dialog_single_choice, null);
        mAlbumOption = mAvatarMenuView.findViewById(R.id.use_album);
        mCameraOption = mAvatarMenuView.findViewById(R.id.use_camera);  
        mProgressDialog = new ProgressDialog(this);
        mAvatarDialog = new AlertDialog.Builder(this).create();
        mAvatarDialog.setTitle(mResources.getString(R.string.select_photo));
        mAvatarDialog.setView(mAvatarMenuView);
        
        mWarnDialog = new AlertDialog.Builder(mContext).create();
        mWarnDialog.setView(mWarnDialogView);
        mTvWarnDialogContent = (TextView) mWarnDialogView.findViewById(R.id.tv_dialog_single_choice);
        mBtnConfrim = (Button) mWarnDialogView.findViewById(R.id.btn_dialog_single_choice);
        // The warning dialog text is set only here, to the avatar prompt; name errors are shown in
        // the inline warning row instead.
        mTvWarnDialogContent.setText(R.string.please_set_avatar);
        mBtnConfrim.setOnClickListener(this);
        
        mRlytNext.setOnClickListener(this);
        mAlbumOption.setOnClickListener(this);
        mCameraOption.setOnClickListener(this);
        mIvAvatarBorder.setOnClickListener(this);
        
            // Pre-filled bytes are decoded only when non-empty, the same test onNextClick uses to
            // decide whether an avatar exists.
            if ( mFamilyMemberAvatar != null && mFamilyMemberAvatar.length != 0) {
                
                Bitmap bmpAvatar = BitmapFactory.decodeByteArray(mFamilyMemberAvatar, 0,
                        mFamilyMemberAvatar.length);
                mIvAvatarBorder.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(this,
                        bmpAvatar));
            }
        
        mEtName.setText(mFamilyMemberName);
        // Puts the cursor after the pre-filled name.
        mEtName.setSelection(mEtName.getText().toString().length());
        
        mEtName.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus the delete icon appears only if the field has text; losing focus hides
                // both the icon and any warning row.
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

        // 昵称输入框的监听
        mEtName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides the warning row, so an old error does not stay up while the name
                // is being corrected.
                mRlytNameWarn.setVisibility(View.GONE);
            }

        });
    }
    
    /**
     * Asks the system crop activity for a 1:1 crop scaled to 144 by 144 pixels and returned inline
     * as a bitmap extra, which onActivityResult reads under REQUEST_CODE_PHOTO_COMPRESS.
     */
    private void startPhotoZoom(Uri uri) {
        
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, MIME_TYPE_IMAGE);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 144);
        intent.putExtra("outputY", 144);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_CODE_PHOTO_COMPRESS);
    }
    
    /**
     * @ClassName 对用户输入的亲人名字进行合法性检查
     */
    private void onNextClick(){

            // The trimmed name is written back to the field so the shown text matches what is
            // measured and forwarded; for example "  Ann " becomes "Ann" before its length is
            // taken.
            String strName = mEtName.getText().toString().trim();
            mFamilyMemberName = strName;  //把去空格后的Name存起来,保证Name长度的准确计算
            mEtName.setText(mFamilyMemberName); 
            // Length comes from StringUtils.getStringLength: 0 gets the no-name message, below 2
            // or above 16 gets the format message, and both clear the right-hand warning text and
            // its click listener before showing the row and shaking.
            int iNameLength = StringUtils.getStringLength(strName);
            if (iNameLength == 0) {
                mTvNameLeftWarn.setText(getString(R.string.no_name_yet));
                mTvNameRightWarn.setText(null);
                mTvNameRightWarn.setOnClickListener(null);
                mRlytNameWarn.setVisibility(View.VISIBLE);
                nextShake();
            }
            else if (iNameLength < 2 || iNameLength > 16)
            {   
                mTvNameLeftWarn.setText(getString(R.string.wrong_user_name_format));                                         
                mTvNameRightWarn.setText(null);
                mTvNameRightWarn.setOnClickListener(null);
                mRlytNameWarn.setVisibility(View.VISIBLE);
                nextShake();
            }
            else
            {
                //名字检测合法，并且有头像了，才跳转
                if ( mFamilyMemberAvatar!= null && mFamilyMemberAvatar.length != 0)
                {
                        // 跳转页面。
                        Intent intent = new Intent(this, PairPedometerForFamilyActivity.class);
                        // Only a valid name with non-empty avatar bytes reaches here; the trimmed
                        // name and the bytes go under the same extra keys this screen reads.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(INTENT_MSG_FAMILY_MEMBER_NAME, strName);
                        intent.putExtra(INTENT_MSG_FAMILY_MEMBER_AVATAR, mFamilyMemberAvatar);
                        startActivity(intent);
                        overridePendingTransition(R.anim.rank_alpha_out, R.anim.slide_right_in);
                }
                else 
                {
                    // Valid name but no avatar: the dialog asks for one, and its button only
                    // dismisses it.
                    mWarnDialog.show(); 
                }
            }
        
    }
    
    /**
     * @ClassName 当用户姓名不合法时，按钮震动
     */
    private void nextShake() {
        // The shake runs on the container layout, not on the clickable next view.
        mLlytNext.startAnimation(mAnimShake);
    }
    
    /**
     * @ClassName IncomingHandler
     */
    static class IncomingHandler extends Handler {

        /**
         * A pending message does not hold the activity once it is gone; handleMessage checks the
         * referent for null before use.
         */
        private WeakReference<AddFamilyMemberActivity> mActivity;
        
        public IncomingHandler(AddFamilyMemberActivity activity) {
            mActivity = new WeakReference<AddFamilyMemberActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AddFamilyMemberActivity activity = mActivity.get();
            
            if (activity != null)
            {
                switch (msg.what)
                {    
                     // On message 1000 the progress dialog is dismissed, EntryActivity is opened
                     // with isClearLoginCache set, and msg.obj is shown as a toast, so obj must be
                     // non-null for this message.
                     case 1000:
                         activity.mProgressDialog.dismiss();
                         Intent intent = new Intent(activity, EntryActivity.class);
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

/*
 * Runs the first screen after sign-up, where the user sets a name, avatar, gender, birth year,
 * height and weight before going on to MainActivity. initVariable builds the value lists and the
 * business objects, and initView wires the views, wheels and dialogs. onClick, onActivityResult
 * and a download thread fill in the summary rows and the avatar bytes held in mAvatarInputStream.
 * Pressing start checks the name in onFinishClick, then runs the avatar upload and the
 * personal-info save on two separate threads. Both threads report through IncomingHandler on the
 * main thread, and onTaskSuccess leaves the screen only once isAvatarSuccess and
 * isPersonalInfoSuccecss are both true.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdatec.app.R;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.biz.PersonalInfoBiz;
import com.valdatec.app.constant.Configs;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.ExitActivity;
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

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 注册后第一步：设置名字和图像界面
 */
public class RegisterActivity extends Activity implements View.OnClickListener
{
    /**
     * Tag under which this activity registers with ExitActivity in initVariable.
     */
    private static final String TAG = "RegisterActivity";

    /*
     * Messages
     */
    /**
     * 上传头像成功
     */
    private static final int MSG_UPLOAD_AVATAR_SUCCESS = 1;
    /**
     * 上传头像图片扩展名不支持
     */
    private static final int MSG_UPLOAD_AVATAR_IMAGE_EXTENSION_NOT_SUPPORT = 2;
    /**
     * 保存姓名成功
     */
    private static final int MSG_SAVE_NAME_SUCCESS = 3;

    /*
     * Tasks
     */
    private static final int UPLOAD_AVATAR_TASK_TAG = 1;
    /**
     * Task tags travel in Message.obj of the error messages 1001 to 1004, so the handler can tell
     * which thread failed and which toast or path applies.
     */
    private static final int SAVE_PENSORNAL_TASK_TAG = 2;

    /**
     * 用户名称输入框
     */
    private InputField mCifName;
    /**
     * 用户名称输入框编辑框
     */
    private EditText mEtName;
    /**
     * 删除输入框内容按钮
     */
    private ImageView mIvNameDelete;
    /**
     * 头像边框
     */
    private ImageView mIvAvatarBorder;
    /**
     * 开始健康之路按钮
     */
    private RelativeLayout mRlytStart;
    /**
     * 询问头像菜单View
     */
    private View mAvatarMenuView;
    /**
     * 询问头像Dialog
     */
    private AlertDialog mAvatarDialog;
    /**
     * 弹出菜单“相册”选项
     */
    private View mAlbumOption;
    /**
     * 弹出菜单“拍照”选项
     */
    private View mCameraOption;
    /**
     * 等待处理dialog
     */
    private ProgressDialog mDealDialog;
    /**
     * 警告Dialog的信息View
     */
    private TextView mWarnDialogMessage;
    /**
     * 警告Dialog的按钮
     */
    private Button mWarnDialogBtn;
    /**
     * 警告dialog
     */
    private AlertDialog mWarnDialog;
    /**
     * 是否保存个人信息成功
     */
    private boolean isPersonalInfoSuccecss = false;
    /**
     * 头像上传是否已结束（成功或失败）
     */
    private boolean isAvatarSuccess = false;
    /**
     * Both biz objects are built in initVariable. If a constructor throws ReLoginException they
     * stay null, and onFinishClick then returns before starting any thread.
     */
    private ImageBiz mImageBiz;
    private PersonalInfoBiz mPersonalInfoBiz;
    /**
     * Set to this activity in initVariable and passed to toasts, logging and the preferences
     * calls, including from the worker threads.
     */
    private Context mContext;

    /**
     * Resources of this activity; the static handler and onTaskSuccess also read them for the
     * toast texts.
     */
    private Resources mResources;
    /**
     * 主线程任务处理Handler
     */
    private Handler mHandler;
    /** 头像是否为默认头像 */
    private boolean mAvatarIsDefault = true;
    /** 头像数据得输入流 */
    private InputStream mAvatarInputStream;

    /**
     * MIME type for the album pick intent, which limits the picker to images.
     */
    private static final String MIME_TYPE_IMAGE = "image/*";
    /** 使用照相机拍照获取图片 */
    private static final int REQUEST_CODE_PHOTO_CAMERA = 1;
    /** 使用相册中的图片 */
    private static final int REQUEST_CODE_PHOTO_ALBUM = 2;
    /** 处理压缩后得到的图片 */
    private static final int REQUEST_CODE_PHOTO_COMPRESS = 3;
    
    
    

    /**
     * The four wheels pick the birth year, the height, whole kilograms and tenths of a kilogram.
     * Each wheel index maps into the matching list built in initVariable.
     */
    private WheelView int_weight_wheel;
    private WheelView birthday_wheel;
    private WheelView height_wheel;
    private WheelView decimals_weight_wheel;
    /**
     * When savePersonalInfo and getSettingRes read it, checked means gender "1" and unchecked
     * means "0".
     */
    private Switch res_set_gender;
    /**
     * The summary TextViews show the current wheel value with its unit. Tapping a *_area row
     * toggles the wheel panel below it through onClick.
     */
    private TextView res_birthday;
    private TextView res_height;
    private TextView res_weight;
    private RelativeLayout res_birthday_area;
    private RelativeLayout res_height_area;
    private RelativeLayout res_weight_area;
    /**
     * Panels that hold the wheels. At most one of them is visible at a time, and indexOpen tracks
     * which one.
     */
    private RelativeLayout set_weight_area;
    private RelativeLayout set_height_area;
    private RelativeLayout set_birthday_area;
    /**
     * Value lists filled in initVariable: years from 1930 to the current year, heights 60 to 230,
     * whole weights 25 to 205, and the ten suffixes ".0" to ".9".
     */
    private ArrayList<String> mArrayBirthday;
    private ArrayList<String> mArrayHeight;
    private ArrayList<String> mArraydecimalsWeight;
    private ArrayList<String> mArrayIntWeight;

    /**
     * Last values copied from the wheels in onClick when a panel opens or closes, stored without a
     * unit.
     */
    private String resBirth;
    private String resHeight;
    private String resWeight;
    
    /**
     * Which wheel panel is open: 0 none, 1 birth year, 2 height, 3 weight. onClick uses it to
     * decide whether a tap opens or closes a panel.
     */
    private int indexOpen = 0;
    private static final int DEFAULT_USER_BIRTHDAY = 1980;
    private static final int DEFAULT_USER_HEIGHT = 165;
    private static final int DEFAULT_USER_WEIGHT_INT = 50;
    private static final int DEFAULT_USER_WEIGUT_DEC = 0;
    
    /**
     * Read from the "register_from_type" extra, with 0 as the default. Value 1 prefills the name,
     * gender and avatar from the intent extras and clears the preferences on back. It then leads
     * to MainActivity in the same way as 0.
     */
    private int fromType = 0;
    
    /**
     * 输入法管理器，用来控制显示/隐藏输入法
     */
    private InputMethodManager mImm;

    
    /**
     * Starting wheel positions set in initView. Index 50 in the year list is 1930 + 50 = 1980,
     * index 105 in the height list is 60 + 105 = 165, index 25 in the weight list is 25 + 25 = 50,
     * and index 0 is ".0".
     */
    private int birthIndex;
    private int heightIndex;
    private int intWeightIndex;
    private int decWeightIndex;
    
    /**
     * Form values in the form updateDS takes them: gender "1" or "0", height in centimetres,
     * weight in tenths of a kilogram, birth year, and the name.
     */
    private String rGender;
    private String rHeight;
    private String rWeight;
    private String rBirthday;
    private String rUserName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before initView looks up views. initVariable runs first because
        // initView reads the value lists it fills.
        setContentView(R.layout.activity_register);
        initVariable();
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Reports the menu as shown without adding any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item is reported as handled, whatever the superclass returns.
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // 是否触发按键为back键  
        if (keyCode == KeyEvent.KEYCODE_BACK  
                && event.getRepeatCount() == 0) { 
        	// On the first back press (repeat count 0), the wheel values are copied into the r
        	// fields, and for fromType 1 the app preferences are cleared. The key then goes on to
        	// the default back handling.
        	getSettingRes();
        	if(fromType == 1)
        	{
        		AppPreferencesUtils.clear(mContext);
        	}
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * 初始化变量
     */
    private void initVariable()
    {
        ExitActivity.getInstance().addActivity(this,TAG);// 将自己添加到要销毁的Activity集合中
        mResources = getResources();
        mContext = this;
        // The handler is created before the biz objects so that the ReLoginException branch below
        // already has a target for message 1000.
        mHandler = new IncomingHandler(this);
        ExitActivity.getInstance().addActivity(this, TAG);
        mArrayBirthday = new ArrayList<String>();
        mArrayHeight = new ArrayList<String>();
        mArrayIntWeight = new ArrayList<String>();
        mArraydecimalsWeight = new ArrayList<String>();
        try
        {
            // If PersonalInfoBiz throws, ImageBiz is not built either, and both fields stay null.
            mPersonalInfoBiz = new PersonalInfoBiz(this);
            mImageBiz = new ImageBiz(this);
        } 
        catch (ReLoginException e)
        {
            LogUtils.e(this, e.getMessage(), e);
            String strMsg = null;
            // Types 1 and 2 pick a localized text. Other types leave strMsg null, and message 1000
            // is posted in every case.
            if(e.getType() == 1){
                strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
            }else if(e.getType() == 2){
                 strMsg = mResources.getString(R.string.recover_token_password_error);
            }
            mHandler.obtainMessage(1000, strMsg)
                    .sendToTarget();
        }
        
        // 时间设置 年份
        String time = TimeUtils.getCurUserZoneDateString();
		// The first four characters of the date string must be the year. The loop adds every year
		// from 1930 up to and including it, so the list has year - 1929 entries.
		int year = Integer.parseInt(time.substring(0,4));
		for(int i = 1930; i < (year + 1); i++){
			mArrayBirthday.add(i + "");
		}
		
		// 身高 厘米
		for(int i = 60; i < 231; i++){
			// 171 heights, 60 to 230 cm, where index i is 60 + i.
			mArrayHeight.add(i + "");
		}
		
		// 体重 （ 整数公斤 25）
		for(int i = 25; i < 206; i++){
			// 181 whole weights, 25 to 205 kg, where index i is 25 + i.
			mArrayIntWeight.add(i + "");
		}
		
		// 体重（小数 0.1 0.2）
		for(int i = 0; i < 10 ;i++){
			// A suffix is appended to a whole weight, e.g. "50" + ".3" reads as 50.3 kg.
			mArraydecimalsWeight.add("." + i);
		}
    }

    /**
     * 初始化控件
     */
    private void initView()
    {
        // The name field is a compound InputField, so its EditText and delete icon are found
        // inside it by id.
        mCifName = (InputField) findViewById(R.id.input_field_set_name_avatar_name);
        mEtName = (EditText) mCifName.findViewById(R.id.et_input_field_input);
        mIvNameDelete = (ImageView) mCifName.findViewById(R.id.iv_input_field_delete);
        mIvAvatarBorder = (ImageView) findViewById(R.id.iv_set_name_avatar_avatar_border);
        mRlytStart = (RelativeLayout) findViewById(R.id.rlyt_set_name_avatar_start);

        // Shows the default camera image, rounded, until an avatar is cropped or downloaded.
        mIvAvatarBorder.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(this,
                BitmapFactory.decodeResource(getResources(), R.drawable.avatar_default_camera)));
       res_set_gender = (Switch)findViewById(R.id.res_set_gender);
       
        // Unchecked by default, which means gender "0" unless the extras below say otherwise.
        res_set_gender.setChecked(false);
       
       // 获取第三方用户信息并设置
       fromType = getIntent().getIntExtra("register_from_type", 0);
       // For fromType 1, the screen is prefilled from the extras. The name cursor goes to the end
       // of the text. "weixinsex" 1 checks the switch and 2 unchecks it, and other values keep the
       // default. A non-empty "headimgurl" is downloaded on a separate thread.
       if(fromType == 1)
       {
    	   String nickName = getIntent().getStringExtra("nickname");
	         if(!StringUtils.isNull(nickName))
	         {
	        	mEtName.setText(nickName);
				mEtName.setSelection(nickName.length());	
	         }
	         
	         int wxSex = getIntent().getIntExtra("weixinsex", -1);
	         if(wxSex == 1)
	         {
	        	 res_set_gender.setChecked(true);
	         }else if(wxSex == 2)
	         {
	        	 res_set_gender.setChecked(false);
	         }
	         
	         String headImgUrl = getIntent().getStringExtra("headimgurl");
	         if(!StringUtils.isNull(headImgUrl))
	         {
	        	 Toast.makeText(mContext, headImgUrl, Toast.LENGTH_SHORT).show();
	        	 Log.e("head", headImgUrl);
	        	 // AsycLoadImageThread writes the downloaded image to a file, then sets it as the
	        	 // avatar on the UI thread.
	        	 new AsycLoadImageThread(this,headImgUrl).start();
	         }
       }
       
       
       /*创建设置头像菜单Dialog*/
        
        mAvatarIsDefault = true;
        // The avatar menu dialog holds the album and camera options. Both go to onClick, which
        // dismisses the dialog before starting the chosen intent.
        LayoutInflater inflator = LayoutInflater.from(this);
        mAvatarMenuView = inflator.inflate(R.layout.set_headicon_menu_, null);
        mAlbumOption = mAvatarMenuView.findViewById(R.id.use_album);
        mCameraOption = mAvatarMenuView.findViewById(R.id.use_camera);
        mAvatarDialog = new AlertDialog.Builder(this).create();// 创建弹出Dialog
        mAvatarDialog.setTitle(mResources.getString(R.string.select_photo));// 设置Title
        mAvatarDialog.setView(mAvatarMenuView);

        /*创建等待处理Dialog*/
        mDealDialog = new ProgressDialog(this);

        /*创建警告Dialog*/
        View mWarnDialogView = inflator.inflate(R.layout.dialog_single_choice, null);
        // Single-button warning used by onFinishClick for name errors. It is not cancelable by
        // back or by an outside tap, so it closes only through its button, which onClick
        // dismisses.
        mWarnDialogMessage = (TextView)mWarnDialogView.findViewById(R.id.tv_dialog_single_choice);
        mWarnDialogBtn = (Button)mWarnDialogView.findViewById(R.id.btn_dialog_single_choice);
        mWarnDialog = new AlertDialog.Builder(this).create();
        mWarnDialog.setView(mWarnDialogView);
        mWarnDialog.setCancelable(false);
        mWarnDialog.setCanceledOnTouchOutside(false);

        // All of these views share onClick, which switches on the view id.
        mWarnDialogBtn.setOnClickListener(this);
        mRlytStart.setOnClickListener(this);
        mAlbumOption.setOnClickListener(this);
        mCameraOption.setOnClickListener(this);
        mIvAvatarBorder.setOnClickListener(this);
        mWarnDialogBtn.setOnClickListener(this);
        mEtName.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // The delete icon shows only when the field gains focus while it holds text, and
                // it hides on any loss of focus.
                if (hasFocus)
                {
                    /* 文本框获取到焦点*/
                    /* 输入框没有内容，不显示删除图标 */
                    if (StringUtils.getStringLength(mEtName.getText().toString()) != 0)
                    {
                        mIvNameDelete.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    /* 文本框失去焦点 隐藏mIvNameDelete */
                    mIvNameDelete.setVisibility(View.GONE);
                }
            }
        });
        
        // onTouchEvent uses this manager to hide the soft keyboard.
        mImm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        
        res_birthday_area = (RelativeLayout)findViewById(R.id.res_birthday_area);
        res_height_area = (RelativeLayout)findViewById(R.id.res_height_area);
        res_weight_area = (RelativeLayout)findViewById(R.id.res_weight_area);
        
        set_height_area = (RelativeLayout)findViewById(R.id.set_height_area);
        set_birthday_area = (RelativeLayout)findViewById(R.id.set_birthday_area);
        set_weight_area = (RelativeLayout)findViewById(R.id.set_weight_area);
        birthday_wheel = (WheelView)findViewById(R.id.birthday_wheel);
        height_wheel = (WheelView)findViewById(R.id.height_wheel);
        int_weight_wheel = (WheelView)findViewById(R.id.int_weight_wheel);
        decimals_weight_wheel = (WheelView)findViewById(R.id.decimals_weight_wheel);
        res_birthday = (TextView)findViewById(R.id.res_birthday);
        res_height = (TextView)findViewById(R.id.res_height);
        res_weight = (TextView)findViewById(R.id.res_weight);
        
        // ==========给滚轮添加滚动监听==========
        birthday_wheel.addScrollingListener(new OnWheelScrollListener()
        {
            
            @Override
            public void onScrollingStarted(WheelView wheel)
            {
            }
            
            @Override
            public void onScrollingFinished(WheelView wheel)
            {
                // When scrolling stops, the summary row shows the new value with its unit, e.g.
                // index 50 gives "1980年".
                res_birthday.setText(mArrayBirthday.get(wheel.getCurrentItem()) + "年"); 
            }
        });
        
        height_wheel.addScrollingListener(new OnWheelScrollListener()
        {
            
            @Override
            public void onScrollingStarted(WheelView wheel)
            {
            }
            
            @Override
            public void onScrollingFinished(WheelView wheel)
            {
                res_height.setText(mArrayHeight.get(wheel.getCurrentItem()) + "厘米"); 
            }
        });
        
        int_weight_wheel.addScrollingListener(new OnWheelScrollListener()
        {
            
            @Override
            public void onScrollingStarted(WheelView wheel)
            {
            }
            
            @Override
            public void onScrollingFinished(WheelView wheel)
            {
                // The weight row joins both weight wheels, so stopping either one rebuilds the
                // whole text, e.g. indexes 25 and 3 give "50" + ".3" + "公斤".
                res_weight.setText(mArrayIntWeight.get(wheel.getCurrentItem()) + mArraydecimalsWeight.get(decimals_weight_wheel.getCurrentItem()) + "公斤"); 
            }
        });
        
        decimals_weight_wheel.addScrollingListener(new OnWheelScrollListener()
        {
            
            @Override
            public void onScrollingStarted(WheelView wheel)
            {
            }
            
            @Override
            public void onScrollingFinished(WheelView wheel)
            {
                // Same rebuild as the whole-kilogram listener, but with this wheel as the tenths
                // part.
                res_weight.setText(mArrayIntWeight.get(int_weight_wheel.getCurrentItem()) + mArraydecimalsWeight.get(wheel.getCurrentItem()) + "公斤"); 
            }
        });
        
        // ==========切换显示不同的滑轮===========================
        res_birthday_area.setOnClickListener(this);
        res_height_area.setOnClickListener(this);
        res_weight_area.setOnClickListener(this);
        
        // Replaces the ProgressDialog made earlier in this method with one that has a title and a
        // saving message. onFinishClick shows it and the handler dismisses it.
        mDealDialog = new ProgressDialog(this);
        mDealDialog.setTitle(mResources.getString(R.string.please_wait));
        mDealDialog.setMessage("正在保存...");

        // 设置滑轮适配器及默认选中项
	      WheelAdapter heightAdapter = new WheelAdapter(this, mArrayHeight,1);
	      WheelAdapter birthdayAdapter = new WheelAdapter(this, mArrayBirthday,2);
	      WheelAdapter intWeightAdapter = new WheelAdapter(this, mArrayIntWeight,3);
	      WheelAdapter decimalsWeightAdapter = new WheelAdapter(this, mArraydecimalsWeight,4);
	      birthday_wheel.setViewAdapter(birthdayAdapter);
	      height_wheel.setViewAdapter(heightAdapter);
	      int_weight_wheel.setViewAdapter(intWeightAdapter);
	      decimals_weight_wheel.setViewAdapter(decimalsWeightAdapter);
	      birthIndex = 50;
	      heightIndex = 105;
	      intWeightIndex = 25;
	      decWeightIndex = 0;
	      birthday_wheel.setCurrentItem(birthIndex);
	      height_wheel.setCurrentItem(heightIndex);
	      int_weight_wheel.setCurrentItem(intWeightIndex);
	      decimals_weight_wheel.setCurrentItem(decWeightIndex);
	      // The summaries start as "1980年", "165厘米" and "50.0公斤".
	      res_birthday.setText(mArrayBirthday.get(birthIndex) + "年");
	      res_height.setText(mArrayHeight.get(heightIndex) + "厘米");
	      res_weight.setText(mArrayIntWeight.get(intWeightIndex) + mArraydecimalsWeight.get(decWeightIndex) + "公斤");
	     
    }

    @Override
    public void onClick(View v)
    {
        // The three summary rows share one toggle. Tapping a closed row opens its panel, hides the
        // other two, refreshes their summaries from the wheels, colours the tapped row green (73,
        // 208, 129) and the others grey (219, 219, 219). Tapping the open row again closes every
        // panel, stores its value and greys it. For example, with indexOpen at 1, tapping height
        // sets it to 2, and a second tap sets it to 0.
        switch (v.getId())
        {
            case R.id.iv_set_name_avatar_avatar_border:
                // Offers the album or camera choice for the avatar.
                mAvatarDialog.show();
                break;
            case R.id.res_birthday_area:
            	// 生日滑轮未打开，则打开它
            	if(indexOpen != 1)
            	{
            		set_birthday_area.setVisibility(View.VISIBLE);
            		set_height_area.setVisibility(View.GONE);
            		set_weight_area.setVisibility(View.GONE);
            		
            		resHeight = mArrayHeight.get(height_wheel.getCurrentItem());
            		resWeight = mArrayIntWeight.get(int_weight_wheel.getCurrentItem()) + mArraydecimalsWeight.get(decimals_weight_wheel.getCurrentItem());
                    res_height.setText(resHeight + "厘米");
                    res_weight.setText(resWeight + "公斤");
            		res_birthday.setTextColor(Color.rgb(73, 208, 129));
            		res_weight.setTextColor(Color.rgb(219, 219, 219));
            		res_height.setTextColor(Color.rgb(219, 219, 219));
            		indexOpen = 1;
            		
            	}else // 上一个 打开了 生日滑轮
            	{
            		// 关闭显示
            		set_birthday_area.setVisibility(View.GONE);
            		set_height_area.setVisibility(View.GONE);
            		set_weight_area.setVisibility(View.GONE);
            		
            		// 保存已选的数据
            		resBirth = mArrayBirthday.get(birthday_wheel.getCurrentItem());
            		res_birthday.setText(resBirth + "年");
            		res_birthday.setTextColor(Color.rgb(219, 219, 219));
            		indexOpen = 0;
            	}
                break;
            case R.id.res_height_area:
            	// 身高滑轮未打开，则打开它
            	if(indexOpen != 2)
            	{
            		set_birthday_area.setVisibility(View.GONE);
            		set_height_area.setVisibility(View.VISIBLE);
            		set_weight_area.setVisibility(View.GONE);
            		
            		resBirth = mArrayBirthday.get(birthday_wheel.getCurrentItem());
            		resWeight = mArrayIntWeight.get(int_weight_wheel.getCurrentItem()) + mArraydecimalsWeight.get(decimals_weight_wheel.getCurrentItem());
                    res_birthday.setText(resBirth + "年");
                    res_weight.setText(resWeight + "公斤");
            		res_birthday.setTextColor(Color.rgb(219, 219, 219));
            		res_weight.setTextColor(Color.rgb(219, 219, 219));
            		res_height.setTextColor(Color.rgb(73, 208, 129));
            		indexOpen = 2;
            		
            	}else // 上一个 打开了身高滑轮
            	{
            		// 关闭显示
            		set_birthday_area.setVisibility(View.GONE);
            		set_height_area.setVisibility(View.GONE);
            		set_weight_area.setVisibility(View.GONE);
            		
            		// 保存已选的数据
            		resHeight = mArrayHeight.get(height_wheel.getCurrentItem());
            		res_height.setText(resHeight + "厘米");
            		res_height.setTextColor(Color.rgb(219, 219, 219));
            		indexOpen = 0;
            	}
                break;
            case R.id.res_weight_area:
            	// 体重滑轮未打开，则打开它
            	if(indexOpen != 3)
            	{
            		set_birthday_area.setVisibility(View.GONE);
            		set_height_area.setVisibility(View.GONE);
            		set_weight_area.setVisibility(View.VISIBLE);
            		
            		resHeight = mArrayHeight.get(height_wheel.getCurrentItem());
            		resBirth = mArrayBirthday.get(birthday_wheel.getCurrentItem());
                    res_birthday.setText(resBirth + "年");
                    res_height.setText(resHeight + "厘米");
            		res_birthday.setTextColor(Color.rgb(219, 219, 219));
            		res_height.setTextColor(Color.rgb(219, 219, 219));
            		res_weight.setTextColor(Color.rgb(73, 208, 129));
            		indexOpen = 3;
            		
            		
            	}else // 上一个 打开了 体重滑轮
            	{
            		// 关闭显示
            		set_birthday_area.setVisibility(View.GONE);
            		set_height_area.setVisibility(View.GONE);
            		set_weight_area.setVisibility(View.GONE);
            		
            		// 保存已选的数据
            		resWeight = mArrayIntWeight.get(int_weight_wheel.getCurrentItem()) + mArraydecimalsWeight.get(decimals_weight_wheel.getCurrentItem());
            		res_weight.setText(resWeight + "公斤");
            		res_weight.setTextColor(Color.rgb(219, 219, 219));
            		indexOpen = 0;
            	}
                break;
            case R.id.rlyt_set_name_avatar_start:
                // Start button; name checks and both uploads begin in onFinishClick.
                onFinishClick();
                break;

            case R.id.btn_dialog_single_choice:/* 添加警告框是否已经设置完名字按钮 */
                mWarnDialog.dismiss();
                break;
            case R.id.use_camera:/* 使用摄像头拍摄头像 */
                mAvatarDialog.dismiss();
                // The camera writes to AVATAR_DIR/temp.jpg, the same file onActivityResult hands
                // to the crop step. The capture starts only if some activity can take the intent.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // 判断手机是否有摄像头
                if (getPackageManager().queryIntentActivities(intent, 0).size() > 0)
                {
                    FileUtils.createDir(Configs.Dir.AVATAR_DIR);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Configs.Dir.AVATAR_DIR, "temp.jpg")));
                    startActivityForResult(intent, REQUEST_CODE_PHOTO_CAMERA);
                }
                else
                {
                    ToastUtils.showShort(mContext, "您的设备暂不支持此功能");
                }
                break;
            case R.id.use_album:/*从相册中选择头像*/
                mAvatarDialog.dismiss();
                // Picks from the external image store; onActivityResult sends the returned Uri to
                // cropping.
                Intent intent2 = new Intent(Intent.ACTION_PICK, null);
                intent2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MIME_TYPE_IMAGE);
                // 判断是否有可用来处理意图的对象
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
    public boolean onTouchEvent(MotionEvent event)
    {
        /* 点击空白区域隐藏输入法 */
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Only touches that no child view consumes reach this method, so an ACTION_DOWN on
            // empty space hides the keyboard of the focused view.
            if (this.getCurrentFocus() != null)
            {
                if (this.getCurrentFocus().getWindowToken() != null)
                {
                    mImm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        return super.onTouchEvent(event);
    }
    
    /**
     * Runs on the SavePersonalInfoTask thread. It reads the form, calls updateDS and reports
     * through mHandler: what 2 on success, 1001 to 1004 with obj SAVE_PENSORNAL_TASK_TAG on
     * failure, or 1000 with a text on ReLoginException. The name is already trimmed, because
     * onFinishClick writes the trimmed text back before starting the thread.
     */
    private void savePersonalInfo() {
    	 if(res_set_gender.isChecked()){
    		 rGender = "1";
			}else{
				rGender = "0";
			}
			 rUserName = mEtName.getText().toString();
			 rBirthday = mArrayBirthday.get(birthday_wheel.getCurrentItem());
			 rHeight = mArrayHeight.get(height_wheel.getCurrentItem());
			 // Weight is sent in tenths of a kilogram: "75" + ".5" parses to 75.5, times 10 gives
			 // 755, and it goes out as "755".
			 rWeight = (int)(Float.parseFloat(mArrayIntWeight.get(int_weight_wheel.getCurrentItem()) + mArraydecimalsWeight.get(decimals_weight_wheel.getCurrentItem())) * 10) + "";
			
            try
            {
                // 717 表示并发连接，需要重试
                while (true)
                {
                    // Code 717 repeats the call at once, with no delay or limit. 0 records success
                    // and posts the message. Any other code ends the loop and posts the business
                    // error message.
                    int responseConde = mPersonalInfoBiz.updateDS(rUserName,rGender,rWeight,rHeight,rBirthday);
                    if (responseConde == 717)
                    {
                        continue;
                    }
                    else if (responseConde == 0)
                    {
                        // The flag is set before posting, so the handler sees it when the message
                        // arrives.
                        isPersonalInfoSuccecss = true;
                        // The what value is SAVE_PENSORNAL_TASK_TAG, i.e. 2, the same number as
                        // MSG_UPLOAD_AVATAR_IMAGE_EXTENSION_NOT_SUPPORT. The handler case for 2
                        // sends it to onTaskSuccess.
                        mHandler.obtainMessage(SAVE_PENSORNAL_TASK_TAG)
                                .sendToTarget();
                    }
                    else
                    {
                        mHandler.obtainMessage(1004, SAVE_PENSORNAL_TASK_TAG)
                                .sendToTarget();
                    }
                    break;
                }
            } 
            catch (NetworkException e)
            {
                // Each failure kind maps to its own what code: 1001 network, 1002 timeout, 1003 no
                // response, 1004 business. The task tag goes with it so the handler shows the
                // matching toast.
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(1001, SAVE_PENSORNAL_TASK_TAG)
                        .sendToTarget();
            } 
            catch (NetworkTimeoutException e)
            {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(1002,SAVE_PENSORNAL_TASK_TAG)
                        .sendToTarget();
            } 
            catch (ServerNotResponseException e)
            {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(1003,SAVE_PENSORNAL_TASK_TAG)
                        .sendToTarget();
            } catch (BusinessException e)
            {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(1004,SAVE_PENSORNAL_TASK_TAG)
                        .sendToTarget();
            } 
            catch (ReLoginException e)
            {
                // Same mapping from exception type to text as in initVariable.
                LogUtils.e(mContext, e.getMessage(), e);
                String strMsg = null;
                if(e.getType() == 1){
                    strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
                }else if(e.getType() == 2){
                     strMsg = mResources.getString(R.string.recover_token_password_error);
                }
                mHandler.obtainMessage(1000, strMsg)
                        .sendToTarget();
            }
    }
    
    private void getSettingRes()
    {
    	// Copies gender, birth year, height and weight (in tenths of a kilogram) from the views
    	// into the r fields, as savePersonalInfo does, but without the name or any network call.
    	// onKeyDown calls this method on back.
    	if(res_set_gender.isChecked()){
    		 rGender = "1";
			}else{
				rGender = "0";
			}
			 rBirthday = mArrayBirthday.get(birthday_wheel.getCurrentItem());
			 rHeight = mArrayHeight.get(height_wheel.getCurrentItem());
			 rWeight = (int)(Float.parseFloat(mArrayIntWeight.get(int_weight_wheel.getCurrentItem()) + mArraydecimalsWeight.get(decimals_weight_wheel.getCurrentItem())) * 10) + "";
    }
    /**
     * 点击 开始健康之路 之后 首先检测输入的名字是否合法，合法之后 新建线程 开始上传头像图片并保存个人信息
     */
    private void onFinishClick()
    {
        String strName = mEtName.getText().toString().trim();
        // The trimmed name is written back so the save thread reads it without surrounding spaces.
        mEtName.setText(strName);
        int iNameLength = StringUtils.getStringLength(strName);
        // Lengths come from StringUtils.getStringLength. A length of 0 asks for a name, 2 to 16
        // inclusive goes ahead, and 1 or anything above 16 shows the format warning.
        if (iNameLength == 0)
        {
            mWarnDialogMessage.setText("请设置用户名");
            mWarnDialog.show();
        }
        else if (iNameLength >= 2 && iNameLength <= 16)
        {
            /*如果没有设置用户头像，则使用默认头像，防止空指针异常*/
            if (mAvatarInputStream == null)
            {
                // When no avatar was set, a JPEG of the default image is used, so the upload
                // thread has a ByteArrayInputStream to reset and read.
                Bitmap defaultAvatar = BitmapFactory.decodeResource(mResources,
                        R.drawable.avatar_default_camera);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                defaultAvatar.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                mAvatarInputStream = new ByteArrayInputStream(baos.toByteArray());
            }

            // Null when initVariable caught ReLoginException. In that case nothing is started and
            // no progress dialog is shown.
            if (mPersonalInfoBiz == null || mImageBiz == null)
            {
                return;
            }
            // The dialog stays up until the handler dismisses it, either on success of both tasks
            // or on a personal-info failure.
            mDealDialog.show();
            // Both tasks run at once on their own threads. Their order of finishing does not
            // matter, because onTaskSuccess waits for both flags.
            Thread uploadAvatarThread = new Thread(new UploadAvatarTask());
            uploadAvatarThread.start();
            Thread savePersonalInfo = new Thread(new SavePersonalInfoTask());
            savePersonalInfo.start();
        }
        else
        {
            mWarnDialogMessage.setText("用户名不合邀请\n请注意是2~16位中英文及数字");
            mWarnDialog.show();
        }
    }

    /**
     * 上传头像任务
     */
    class UploadAvatarTask implements Runnable
    {
        @Override
        public void run()
        {
            // Each pass rewinds the shared stream before uploadAvatarDS reads it, so a retry after
            // 717, or a second press of start, sends the image from its first byte. The cast holds
            // because every assignment to mAvatarInputStream in this class stores a
            // ByteArrayInputStream.
            try
            {
                // 717 表示并发连接，需要重试
                while (true)
                {
                    // Same loop rule as savePersonalInfo: 717 retries immediately and 0 sets
                    // isAvatarSuccess. 1600 sets it too, as the upload is over, and posts the
                    // unsupported-extension message. Any other code is posted as a business error.
                    ((ByteArrayInputStream) mAvatarInputStream).reset();
                    int iBizCode = mImageBiz.uploadAvatarDS(mAvatarInputStream);
                    if (iBizCode == 717)
                    {
                        continue;
                    }
                    else if (iBizCode == 0)
                    {
                        isAvatarSuccess = true;
                        mHandler.obtainMessage(MSG_UPLOAD_AVATAR_SUCCESS)
                                .sendToTarget();
                    }
                    else if (iBizCode == 1600)
                    { // 图片扩展名不支持
                        isAvatarSuccess = true;
                        mHandler.obtainMessage(MSG_UPLOAD_AVATAR_IMAGE_EXTENSION_NOT_SUPPORT)
                                .sendToTarget();
                    }
                    else
                    {
                        mHandler.obtainMessage(1004, UPLOAD_AVATAR_TASK_TAG)
                                .sendToTarget();
                    }
                    break;
                }
            } 
            catch (NetworkException e)
            {
                LogUtils.e(mContext, e.getMessage(), e);
                // Failures carry UPLOAD_AVATAR_TASK_TAG. The handler then marks the upload as over
                // and lets onTaskSuccess decide, so an avatar error alone does not keep the user
                // on this screen.
                mHandler.obtainMessage(1001,
                        UPLOAD_AVATAR_TASK_TAG)
                        .sendToTarget();
            } 
            catch (NetworkTimeoutException e)
            {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(1002,
                        UPLOAD_AVATAR_TASK_TAG)
                        .sendToTarget();
            } 
            catch (ServerNotResponseException e)
            {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(1003,
                        UPLOAD_AVATAR_TASK_TAG)
                        .sendToTarget();
            } 
            catch (BusinessException e)
            {
                LogUtils.e(mContext, e.getMessage(), e);
                mHandler.obtainMessage(1004,
                        UPLOAD_AVATAR_TASK_TAG)
                        .sendToTarget();
            } 
            catch (ReLoginException e)
            {
                LogUtils.e(mContext, e.getMessage(), e);
                String strMsg = null;
                if(e.getType() == 1){
                    strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
                }else if(e.getType() == 2){
                     strMsg = mResources.getString(R.string.recover_token_password_error);
                }
                mHandler.obtainMessage(1000, strMsg)
                        .sendToTarget();
            }
        }
    }

    /**
     * 保存个人信息任务
     */
    class SavePersonalInfoTask implements Runnable
    {
        @Override
        public void run()
        {
           // Runs savePersonalInfo on this worker thread.
           savePersonalInfo();
        }
    }

    /**
     * Handler
     */
    static class IncomingHandler extends Handler
    {
        /**
         * Held weakly so that a pending message does not keep a finished activity in memory. A
         * message that arrives after the activity is collected is dropped by the null check below.
         */
        private WeakReference<RegisterActivity> mActivity;

        public IncomingHandler(RegisterActivity activity)
        {
            mActivity = new WeakReference<RegisterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            RegisterActivity activity = mActivity.get();
            if (activity != null)
            {
                // An avatar error (1001 to 1004 with the avatar tag) ends the upload too.
                if (Integer.valueOf(UPLOAD_AVATAR_TASK_TAG).equals(msg.obj))
                {
                    activity.isAvatarSuccess = true;
                }
                int iTaskTag;
                switch (msg.what)
                {
                    case MSG_UPLOAD_AVATAR_SUCCESS:/* 上传头像成功 */
                        // The avatar outcomes and the personal-info success all end in
                        // onTaskSuccess, which does nothing until both flags are set.
                        onTaskSuccess(activity);
                        break;
                    case MSG_UPLOAD_AVATAR_IMAGE_EXTENSION_NOT_SUPPORT:  /* 头像文件扩展名不支持，或保存个人信息成功 */
                        onTaskSuccess(activity);
                        break;
                    case MSG_SAVE_NAME_SUCCESS: /* 保存用户名成功 */
                        onTaskSuccess(activity);
                        break;
                    case 1000:/* 需要重新登录 */
                        // Re-login: closes the progress dialog, opens EntryActivity with
                        // "isClearLoginCache" set to true, and toasts the text carried in obj.
                        activity.mDealDialog.dismiss();
                        Intent intent = new Intent(activity, EntryActivity.class);
                        intent.putExtra("isClearLoginCache", true);
                        activity.startActivity(intent);
                        ToastUtils.showShort(activity, msg.obj.toString());
                        break;
                    case 1001:/* 普通网络错误 */
                        iTaskTag = (Integer) msg.obj;// 得到发送消息的ID
                        // Messages 1001 to 1004 carry the task tag in obj as an Integer. For the
                        // avatar task the upload counts as over and the error goes to
                        // onTaskSuccess, which moves on once the personal info is saved too. For
                        // the personal-info task the dialog is closed and a toast is shown.
                        if (iTaskTag == UPLOAD_AVATAR_TASK_TAG) //如果标签是上传头像
                        {
                            onTaskSuccess(activity);
                        }
                        else if (iTaskTag == SAVE_PENSORNAL_TASK_TAG) //如果标签是保存个人信息
                        {
                            activity.mDealDialog.dismiss();
                            ToastUtils.showShort(
                                    activity,
                                    activity.mResources
                                            .getString(R.string.network_instability));
                        }
                        break;
                    case 1002:/* 网络链接超时 */
                        // Timeout uses the same routing as 1001, with the network_timeout text for
                        // the personal-info task.
                        iTaskTag = (Integer) msg.obj;
                        if (iTaskTag == UPLOAD_AVATAR_TASK_TAG)
                        {
                            onTaskSuccess(activity);
                        }
                        else if (iTaskTag == SAVE_PENSORNAL_TASK_TAG)
                        {
                            activity.mDealDialog.dismiss();
                            ToastUtils.showShort(
                                    activity,
                                    activity.mResources.getString(R.string.network_timeout));
                        }
                        break;
                    case 1003:/* 服务器无响应*/
                        // No server response uses the same routing, with the server_not_response
                        // text.
                        iTaskTag = (Integer) msg.obj;
                        if (iTaskTag == UPLOAD_AVATAR_TASK_TAG)
                        {
                            onTaskSuccess(activity);
                        }
                        else if (iTaskTag == SAVE_PENSORNAL_TASK_TAG)
                        {
                            activity.mDealDialog.dismiss();
                            ToastUtils.showShort(
                                    activity,
                                    activity.mResources
                                            .getString(R.string.server_not_response));
                        }
                        break;
                    case 1004:/* 业务层错误*/
                        // Business errors use the same routing, with the server_error text.
                        iTaskTag = (Integer) msg.obj;
                        if (iTaskTag == UPLOAD_AVATAR_TASK_TAG)
                        {
                            onTaskSuccess(activity);
                        }
                        else if (iTaskTag == SAVE_PENSORNAL_TASK_TAG)
                        {
                            activity.mDealDialog.dismiss();
                            ToastUtils.showShort(activity,
                                    activity.mResources.getString(R.string.server_error));
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * 头像与个人信息都保存成功后的处理
     * 
     * @param activity
     */
    private static void onTaskSuccess(RegisterActivity activity)
    {
        // Returns quietly until both flags are true, so the task that finishes second is the one
        // that moves on. It then toasts, closes the dialog and puts the name cursor at the end.
        // For fromType 0 or 1 it opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP and a custom
        // transition; any other fromType stays on this screen.
        if (activity.isPersonalInfoSuccecss && activity.isAvatarSuccess)
        {
            ToastUtils.showShort(activity, activity.mResources.getString(R.string.save_success));
            activity.mDealDialog.dismiss();
            activity.mEtName.requestFocus();
            activity.mEtName.setSelection(activity.mEtName.getText().toString().length());
            
            if(activity.fromType == 0)
            {
	            Intent intent = new Intent(activity, MainActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.rank_alpha_out, R.anim.slide_right_in);
            }else if(activity.fromType == 1)
            {
            	Intent intent = new Intent(activity, MainActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.rank_alpha_out,
						R.anim.slide_right_in);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results other than RESULT_OK, such as a cancelled pick or crop, are ignored.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_CODE_PHOTO_CAMERA:/* 摄像头拍照成功回调，直接执行裁剪 */
                	// Reads back the file that the camera intent in onClick was told to write.
                	File file = new File(Configs.Dir.AVATAR_DIR,"temp.jpg");
                	Log.e("dafa", file.getPath());
                    startPhotoZoom(Uri.fromFile(file));
                    break;
                case REQUEST_CODE_PHOTO_ALBUM:/* 从相册选择图片成功，执行裁剪操作 */
                    // An album result carries the Uri of the picked image in data.
                    if (data != null)
                    {
                        startPhotoZoom(data.getData());
                    }
                    break;
                case REQUEST_CODE_PHOTO_COMPRESS:/* 裁剪成功回调 将图片转化成字节流，同时将图片设置到imageview */
                    // Cropping was started with return-data, so the image comes back as the "data"
                    // Parcelable bitmap. Without it, nothing changes.
                    Bundle bundle = data != null ? data.getExtras() : null;/* 取出bitmap */
                    if (bundle != null && bundle.getParcelable("data") != null)
                    {
                        Bitmap bmpPhoto = (Bitmap)bundle.getParcelable("data");
                        
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                       
                       	// Stored as a full-quality JPEG in memory for the upload thread, and shown
                       	// rounded in the avatar view.
                       	bmpPhoto.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        				mAvatarInputStream = new ByteArrayInputStream(
        						 outputStream.toByteArray());
                        mIvAvatarBorder.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(this,
                                bmpPhoto));
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 新建线程获取网络图片
     * */
    class AsycLoadImageThread extends Thread{
    	
    	private RegisterActivity activity;
    	private String imgUrl;
    	
    	public AsycLoadImageThread(RegisterActivity activity, String imgUrl)
		{
			this.activity = activity;
			this.imgUrl = imgUrl;
		}
    	
    	@Override
    	public void run()
    	{
    		// Downloads imgUrl with an HTTP GET. On status 200 the body is decoded and, if it is
    		// an image, written as a PNG into AVATAR_DIR. The finally block runs on every path,
    		// including the early return and the caught exceptions, and posts a UI-thread step
    		// that loads whatever file is at the path.
    		super.run();
    		
    		// 中间变量
    		  HttpClient mHttoClient = new DefaultHttpClient(); 
    	      HttpGet mHttpGet = new HttpGet(imgUrl);
    	      HttpResponse mHttpResponse; 
    	      // The file is named by the last login user id from preferences, so a later download
    	      // for the same user overwrites it.
    	      String imgName = AppPreferencesUtils.getLastLoginUserId(activity);
    	      final String imagePath = Configs.Dir.AVATAR_DIR + File.separator + imgName;
    	      FileUtils.createDir(Configs.Dir.AVATAR_DIR);
    	      try
    	      {
    			mHttpResponse = mHttoClient.execute(mHttpGet);
    			if(mHttpResponse.getStatusLine().getStatusCode() == 200){    				
    				  byte[] data = EntityUtils.toByteArray(mHttpResponse.getEntity());  
    				  Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    				  if (bitmap == null)
    				  {
    					  // A body that cannot be decoded stops here; the finally step still runs.
    					  return;
    				  }
    				  File imageFile = new File(imagePath);
    				  BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));
    				  bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);// 把数据写入文件    
    				     
    		          bos.flush();  
    		          bos.close();
    		          bitmap.recycle();               
    			}
    			
    		}
    		catch (ClientProtocolException e)
    		{
    			e.printStackTrace();
    		} catch (IOException e)
    		{
    			e.printStackTrace();
    		}finally
    		{
        		runOnUiThread(new Runnable()
    			{
    				
    				@Override
    				public void run()
    				{
    					// If the file exists, it becomes the avatar image. It is also re-encoded
    					// as a JPEG into mAvatarInputStream, replacing any earlier avatar bytes.
    					Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
    					if(bitmap != null)
    					{
    						mIvAvatarBorder.setImageBitmap(ImageUtils.getRoundCornerHeadDamaiImage(activity, bitmap));
    						ByteArrayOutputStream baos = new ByteArrayOutputStream();
    						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    						mAvatarInputStream = new ByteArrayInputStream(
    								 baos.toByteArray());
    	                }
    				}
    			});
				
			}
    	
    	
    	}
    	
    }
    /**
     * 剪裁图片，点击相册或者拍照后剪裁图片 启动功能，收到剪切完毕图片的时间的时候 再进行压缩，同时更新imageview的背景，并得到图像的二进制流
     * 
     * @param uri
     */
    private void startPhotoZoom(Uri uri)
    {
        // Starts the crop activity for uri with a 1:1 box scaled to 144 x 144 pixels. return-data
        // true makes the result come back as a bitmap extra, which onActivityResult reads under
        // REQUEST_CODE_PHOTO_COMPRESS.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX,aspectY是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX、outputY是裁剪图片宽高
        intent.putExtra("outputX", 144);
        intent.putExtra("outputY", 144);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_CODE_PHOTO_COMPRESS);
        /*开启裁剪之后 在onActivityResult中处理剩下的操作*/
    }
    
    /*
     * 
     * 定义一个类基础抽象类 实现里面的方法 实现不同的滑轮
     */
    private class WheelAdapter extends AbstractWheelTextAdapter
    {
       private LayoutInflater inflater;
       public List<String> myList;
       /**
        * Holds one of the value lists; wheeltype only sets the text gravity of each row.
        */
       private int wheeltype;
       protected WheelAdapter(Context context,List<String> list,int type)
       {
           super(context, R.layout.whee_item_, 0);
           inflater =LayoutInflater.from(context);
           myList = list;
           wheeltype = type;
       } 
       @Override
       public View getItem(int index,View cachedView,ViewGroup parent)
       {
           // Each row is a newly inflated whee_item_ layout whose text is the list entry at index.
           View view = inflater.inflate(R.layout.whee_item_,null);
           TextView tv = (TextView)view.findViewById(R.id.wheel_item_text);
           // Types 1 (height) and 2 (birth year) centre the text. Type 3 (whole kilograms) aligns
           // right and type 4 (tenths) aligns left, so the two weight parts lean toward each
           // other.
           switch(wheeltype)
           {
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
           break;
           }
           tv.setText(myList.get(index));
           return view;
       }
       @Override
       public int getItemsCount()
       {
           // The wheel length equals the list size, e.g. 10 for the tenths wheel.
           return myList.size();
       }
       @Override
       protected CharSequence getItemText(int index)
       {
           return myList.get(index).toString();
       }
}
}

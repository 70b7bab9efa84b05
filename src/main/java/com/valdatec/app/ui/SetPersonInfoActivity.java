/*
 * Runs a four-step wizard that collects gender, weight, height and birth year, uploads them
 * through PersonalInfoBiz, and then returns to the page named by the "lastPageId" extra. onCreate
 * loads the stored PersonalInfoModel and decides whether the scales start at default positions. It
 * then wires three panes, two scale scroll views, and one-shot layout listeners that record the
 * viewport sizes used to pad the scales. onClick moves pageIndex through 1 (gender), 2 (weight), 3
 * (height) and 4 (birth year), rebuilds the matching scale, and keeps each chosen value in the
 * user* fields. On the last step a worker thread submits the values and reports a message code to
 * IncomingHandler on the main thread. A static isAnimationGoing flag, cleared 600 ms later by
 * myThread, makes clicks during a page change do nothing.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.valdatec.app.ui.widget.MyHorizontalScrollView;
import com.valdatec.app.ui.widget.MyScroll;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;

public class SetPersonInfoActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SetPersonInfoActivity";
    private static final int MSG_UPDATE_INFO_SUCCESS = 1;
    /**
     * Static, so one flag is shared by every instance of this activity in the process. Every
     * onClick branch checks it first, sets it, and starts myThread to clear it, which makes clicks
     * ignored for about 600 ms after each page change.
     */
    private static Boolean isAnimationGoing = false;

    /**
     * Shown only while the final upload runs. IncomingHandler dismisses it for every message it
     * handles, successes and errors alike.
     */
    private ProgressDialog mDealDialog;
    private PersonalInfoModel mPersonalInfoModel;
    private PersonalInfoBiz mPersonalInfoBiz;
    private int mWidth;
    private int mHeight;
    private float screen_Density;
    private Resources mResources;
    private Context mContext;
    private ActionBar mActionBar;
    private Handler mHandler;
    /**
     * Only 3 (the default when the extra is missing) and 5 are routed: 3 goes to MainActivity and
     * 5 to SettingPersonalActivity. Any other value makes the home button do nothing and lets the
     * back key fall through to the default behaviour.
     */
    private int mLastPageId; //来源页面的标志，用于返回跳转。
    private LayoutInflater mLayoutInflater;

    /**
     * The gender pane. Only this pane is visible when the activity opens.
     */
    private RelativeLayout setperson_g;
    /**
     * A single pane serves both the weight step and the birth-year step. The steps differ only in
     * the scale rows, the unit text and the forward button text set in onClick.
     */
    private RelativeLayout setperson_w_b;
    private RelativeLayout setperson_h;
    private Animation anim_out;
    private Animation anim_right_in;
    private Animation anim_in;
    private Animation anim_right_out;

    private RelativeLayout female_layout;
    private RelativeLayout male_layout;

    /**
     * Multiplied by screen_Density, it gives the pixel step between neighbouring scale rows used
     * in every padding and scroll calculation. For example, at density 2.0 one step is 93.4 px.
     */
    private float item_Width_ratio = 46.7f;//item的宽或高
    private int gender_female_l;
    private int gender_female_t;
    private int gender_male_l;
    private int gender_male_t;
    private int vScroll_head_l;
    private int vScroll_head_t;
    private int hScroll_head_l;
    private int hScroll_head_t;
    /**
     * Both values stay 0 until the first layout pass fires the listeners registered in initView.
     * Half of each is passed to the scale builders as the padding reference.
     */
    private int hScorllWidth;
    private int vScrollHieght;
    /**
     * A starting row index used only when default data applies. It is set just before mSetHStart
     * or mSetWStart is posted, and those runnables read it when they run.
     */
    private int point_num;

    private ImageView female;
    private ImageView male;
    private ImageView female_body;
    private ImageView male_body;
    private LinearLayout Hscroll_layout;
    private TextView setweight_data;
    private TextView setweight_data_unit;
    private TextView setweight_back;
    private TextView setweight_forward;
    private ImageView setweight_head;
    private ImageView setweight_body;
    private LinearLayout setweight_head_layout;
    private MyHorizontalScrollView setweight_scroll;

    private LinearLayout Vscroll_layout;
    private TextView setheight_height;
    private TextView setheight_back;
    private TextView setheight_forward;
    private ImageView setheight_head;
    private ImageView setheight_body;
    private LinearLayout setheight_head_layout;
    private MyScroll setheight_scroll;

    /**
     * Selects the boy or girl images and the default start rows. It is set by the gender click.
     */
    private boolean isBoy = true;
    /**
     * 1 means the gender pane, 2 weight, 3 height and 4 birth year. The forward and back handlers
     * branch on this value to decide which pane to show next.
     */
    private int pageIndex = 1;
    /**
     * When true, the scales start at the fixed point_num rows. When false, they scroll to the
     * values stored in mPersonalInfoModel.
     */
    private boolean mIsUseDefaultData;
    private Typeface mTypeface;
    
    //更新数据辅助参数
    private String userGender;
    /**
     * Built by appending "0" to the whole-kilogram text on the weight step. For example, "65"
     * becomes "650", which matches the stored weight that initHScrollView_Weight divides by 10 for
     * display.
     */
    private String userWeight;
    /**
     * Height in centimetres, converted from the metre text on the height step.
     */
    private String userHeight;
    /**
     * The birth year exactly as shown in the scale's text view.
     */
    private String userBirth;

    /**
     * initVariable must run before initView, because initView reads mResources, mContext and
     * mTypeface, which initVariable sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_setting_);
        initVariable();
        initView();
    }

    /**
     * Reads the display density, sets up the action bar and the upload dialog, and finds every
     * view. It then registers layout listeners whose results are needed before any scale is built
     * by a click.
     */
    private void initView() {
    	DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mHeight = dm.heightPixels;// 获得屏幕高度
		mWidth = dm.widthPixels;
		screen_Density = dm.density;// 获取屏幕密度（0.75 / 1.0 / 1.5）

        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true); // 在图标前显示一个返回箭头
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false); // 隐藏自带logo
        mActionBar.setTitle(mResources.getString(R.string.height_and_weight));// 设置标题内容

        mDealDialog = new ProgressDialog(mContext);
        mDealDialog.setTitle(mResources.getString(R.string.please_wait));
        mDealDialog.setMessage(mResources.getString(R.string.uploading_now));

        setperson_g = (RelativeLayout) findViewById(R.id.setperson_g);
        setperson_w_b = (RelativeLayout) findViewById(R.id.setperson_w_b);
        setperson_h = (RelativeLayout) findViewById(R.id.setperson_h);
        // Starts on the gender step, with the weight/birth and height panes hidden.
        setperson_w_b.setVisibility(View.INVISIBLE);
        setperson_h.setVisibility(View.INVISIBLE);

        setheight_head_layout = (LinearLayout) findViewById(R.id.setheight_head_layout);
        setweight_head_layout = (LinearLayout) findViewById(R.id.setweight_head_layout);

        mLayoutInflater = LayoutInflater.from(this);

        anim_out = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_left_out);
        anim_right_in = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_right_in);
        anim_in = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_left_in);
        anim_right_out = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_right_out);
        
        female_layout = (RelativeLayout) findViewById(R.id.female_layout);
        male_layout = (RelativeLayout) findViewById(R.id.male_layout);
        female = (ImageView) findViewById(R.id.female);
        male = (ImageView) findViewById(R.id.male);
        female_body = (ImageView) findViewById(R.id.female_body);
        male_body = (ImageView) findViewById(R.id.male_body);
        female.setOnClickListener(this);
        male.setOnClickListener(this);

        Hscroll_layout = (LinearLayout) findViewById(R.id.Hscroll_layout);

        setweight_scroll = (MyHorizontalScrollView) findViewById(R.id.setweight_scroll);
        setweight_data = (TextView) findViewById(R.id.setweight_data);
        setweight_data_unit = (TextView) findViewById(R.id.setweight_data_unit);
        setweight_head = (ImageView) findViewById(R.id.setweight_head);
        setweight_body = (ImageView) findViewById(R.id.setweight_body);
        // The scroll view is given the text view it updates as the scale moves, plus the density
        // and step ratio, so its row maths matches the padding computed in this activity.
        setweight_data.setTypeface(mTypeface); //主要显示字体，自定义控件传入
        setweight_scroll.setTview(setweight_data);
        setweight_scroll.setScreen_Density(screen_Density); //自定义属性传值
        setweight_scroll.setItem_Width_ratio(item_Width_ratio);
        
        setweight_back = (TextView) findViewById(R.id.setweight_back);
        setweight_forward = (TextView) findViewById(R.id.setweight_forward);
        setweight_back.setOnClickListener(this);
        setweight_forward.setOnClickListener(this);

        // Registers a listener instead of reading the width now, because sizes are 0 until the
        // view has been laid out.
        getHScrollW();
        
        Vscroll_layout = (LinearLayout) findViewById(R.id.Vscroll_layout);
        setheight_scroll = (MyScroll) findViewById(R.id.setheight_scroll);
        setheight_height = (TextView) findViewById(R.id.setheight_height);
        setheight_head = (ImageView) findViewById(R.id.setheight_head);
        setheight_body = (ImageView) findViewById(R.id.setheight_body);
        setheight_back = (TextView) findViewById(R.id.setheight_back);
        setheight_forward = (TextView) findViewById(R.id.setheight_forward);
        setheight_forward.setOnClickListener(this);
        setheight_back.setOnClickListener(this);
        setheight_height.setTypeface(mTypeface);
        setheight_scroll.setTextShow(setheight_height);
        setheight_scroll.setScreen_Density(screen_Density); //自定义属性传值
        setheight_scroll.setItem_Hidth_ratio(item_Width_ratio);
        // These listeners only record positions and sizes. Each removes itself after its first
        // callback, so the values reflect the first layout.
        getVScrollW();
        getMaleHeadPosion();
        getFemaleHeadPosion();
        getHeadPosion_V();
        getHeadPosion_H();

    }

    /**
     * Prepares shared state and loads the stored personal info. If loading throws
     * ReLoginException, a 1000 message is queued so IncomingHandler can send the user to
     * EntryActivity.
     */
    private void initVariable() {
        mContext = this;
        mResources = getResources();
        // IncomingHandler is created on the main thread, so it is bound to the main looper. The
        // worker thread's messages are therefore handled on the UI thread.
        mHandler = new IncomingHandler(this);
        ExitActivity.getInstance().addActivity(this, TAG);        
        final String FONT_PATH = "fonts/Roboto-Light.ttf";//自定义字体
        mTypeface = Typeface.createFromAsset(getAssets(), FONT_PATH);
        
        // With no extra, the page is treated as reached from MainActivity (3).
        mLastPageId = getIntent().getIntExtra("lastPageId", 3);//从哪个页面跳进来。

        try {
        	mPersonalInfoBiz = new PersonalInfoBiz(mContext);
			mPersonalInfoModel = mPersonalInfoBiz.queryDB();
        }catch (ReLoginException e) {
            LogUtils.e(mContext, e.getMessage(), e);
            String strMsg = null;
            // Type 1 and type 2 pick different explanation strings. Any other type leaves strMsg
            // null.
            if (e.getType() == 1) {
                strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
            } else if (e.getType() == 2) {
                strMsg = mResources.getString(R.string.recover_token_password_error);
            }
            mHandler.obtainMessage(1000, strMsg).sendToTarget();
        }
        // Runs after the try block whether or not queryDB succeeded, and decides how every scale
        // is initialised later.
        mIsUseDefaultData= mPersonalInfoBiz.isUseDefaultHeightWeight(mPersonalInfoModel);
        
    }

    /**
     * The action-bar home arrow goes back by starting the recorded source activity with
     * FLAG_ACTIVITY_CLEAR_TOP. The method returns true for every item, so no item is passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                if(mLastPageId == 3){
                    Intent intent = new Intent(mContext, MainActivity.class);
                    intent.putExtra("FROM", "setIDOSuccess");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.rank_alpha_in,
                            R.anim.slide_right_out);
                }else if(mLastPageId == 5){
                    Intent intent_setting = new Intent(mContext,
                            SettingPersonalActivity.class);
                    intent_setting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent_setting);
                    overridePendingTransition(R.anim.rank_alpha_in,
                            R.anim.slide_right_out);
                }
            break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is handled, so a held key does not start the
        // target activity repeatedly.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            if(mLastPageId == 3){
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.putExtra("FROM", "setIDOSuccess");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.rank_alpha_in,
                        R.anim.slide_right_out);
                return true;
            }else if(mLastPageId == 5){
                Intent intent_setting = new Intent(mContext,
                        SettingPersonalActivity.class);
                intent_setting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent_setting);
                overridePendingTransition(R.anim.rank_alpha_in,
                        R.anim.slide_right_out);
                return true;
            }else{
                // Source pages other than 3 and 5 get the platform's default back handling.
                return super.onKeyDown(keyCode, event);
            }

        }else{
             return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Rebuilds the vertical height scale. Its rows run from 230 cm at the top down to 50 cm in 5
     * cm steps, with a spacer above and below.
     */
    private void initVScrollView(final int height) {
        Vscroll_layout.removeAllViews();

        View view1 = mLayoutInflater.inflate(R.layout.personinfo_gallery_item_v, null);
        // The spacer height is half the viewport minus half a row step and 3 px, so row 0 can be
        // scrolled to the middle of the view.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1,(int) (height-screen_Density*item_Width_ratio/2-3));
        view1.setLayoutParams(lp);
        Vscroll_layout.addView(view1);
        // There are 37 rows, i = 0..36, and row i stands for 230 - 5*i cm. Only even rows get a
        // label, so labels are 10 cm apart.
        for (int i=0;i<37;i++) {
            View view = mLayoutInflater.inflate(R.layout.personinfo_gallery_item_v, null);
            Vscroll_layout.addView(view);
            if(i%2==0){
                TextView tv = (TextView)view.findViewById(R.id.scroll_data);
                tv.setTypeface(mTypeface);
                int res = 230-i*5;
                // The value is shown in metres with two decimals. For example, i = 2 gives 220,
                // then "2.2", which is shown as "2.20". i = 36 gives 50, shown as "0.50".
                tv.setText((""+res/100.0).substring(0,3)+"0");
            }
        }
        View view2 = mLayoutInflater.inflate(R.layout.personinfo_gallery_item_v, null);
        RelativeLayout.LayoutParams lpp = new RelativeLayout.LayoutParams(1,(int) (height-screen_Density*item_Width_ratio/2-3));
        view2.setLayoutParams(lpp);
        Vscroll_layout.addView(view2);
        
        if(mIsUseDefaultData){
        	if(isBoy){
                point_num=12;
            }else{
                point_num=13;
            }
        	// Posted 50 ms later, so setStartPosition runs after the rows just added. The runnable
        	// reads point_num at that time.
        	mCountdownhandler.postDelayed(mSetHStart, 50);
        }else{
        	int uHeight = mPersonalInfoModel.getHeight();
        	final int temp = uHeight%5;
        	// Worked example: 172 cm gives temp = 2 and num = (230 - 170) / 5 = 12, so row 12 (170
        	// cm) is the base.
        	final int num = (230-(uHeight-temp))/5;
        	mCountdownhandler.postDelayed(new Runnable() {
    			 
   			 public void run() {
   				// At density 2.0 and 172 cm, the position is (int)(93.4*12 - 93.4*2/5) - 3 = 1083
   				// - 3 = 1080. The remainder is subtracted because heights grow upward on this
   				// scale.
   				setheight_scroll.smoothScrollTo(0, (int) (screen_Density*item_Width_ratio*num-(screen_Density*item_Width_ratio)*temp/5)-3);
   			 }
        	}, 50);
        }
    }

    /**
     * Rebuilds the horizontal scale for birth year. There are 19 rows from 1925 to 2015 in 5-year
     * steps, with spacers on both sides.
     */
    private void initHScrollView_Birthday(final int w) {
        Hscroll_layout.removeAllViews();

        View view1 = mLayoutInflater.inflate(R.layout.personinfo_gallery_item_h, null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (w - screen_Density*item_Width_ratio/2-3), 1);
        view1.setLayoutParams(lp);
        Hscroll_layout.addView(view1);

        for (int i=0;i<19;i++) {
            View view = mLayoutInflater.inflate(R.layout.personinfo_gallery_item_h, null);
            TextView tview = (TextView)view.findViewById(R.id.scroll_data);
            Hscroll_layout.addView(view);
            // Only odd rows are labelled. Row 1 shows 1930 and row 17 shows 2010, so labels are 10
            // years apart and rows 0 and 18 stay blank.
            if(i%2!=0&&i!=0){
                tview.setTypeface(mTypeface);
                tview.setText(""+(1925+i*5));
            }
        }
        View view_end = mLayoutInflater.inflate(R.layout.personinfo_gallery_item_h, null);
        // The trailing spacer is narrower than the leading one: it is w minus nine tenths of a row
        // step, minus 3 px.
        RelativeLayout.LayoutParams lpp = new RelativeLayout.LayoutParams((int) (w-screen_Density*item_Width_ratio+screen_Density*item_Width_ratio/10-3), 1);
        view_end.setLayoutParams(lpp);
        Hscroll_layout.addView(view_end);
        // Default start rows are 9 for a boy and 11 for a girl. The rows are applied through
        // mSetWStart, the same runnable the weight scale uses.
        if(mIsUseDefaultData){
        	if(isBoy){
            	point_num=9;
            }else{
            	point_num=11;
            }
        	mCountdownhandler.postDelayed(mSetWStart, 50);
        }else{
        	int uBirth = mPersonalInfoModel.getBirthday();
        	final int temp = uBirth%5;
        	// Worked example: 1988 gives temp = 3 and num = 63 / 5 = 12, so row 12 (1985) is the
        	// base. This works because 1925 is itself a multiple of 5.
        	final int num = (uBirth-1925)/5;
        	mCountdownhandler.postDelayed(new Runnable() {
    			 
   			 public void run() {
   				// At density 2.0 and 1988, the position is (int)(93.4*12 + 93.4*3/5) = 1176 px.
   				// Here the remainder is added because years grow to the right.
   				setweight_scroll.smoothScrollTo((int) (screen_Density*item_Width_ratio*num+(screen_Density*item_Width_ratio)*temp/5), 0);
   			 }
        	}, 50);}

    }

    /**
     * Rebuilds the horizontal weight scale. Its 39 rows run from 20 kg to 210 kg in 5 kg steps,
     * with spacers on both sides.
     */
    private void initHScrollView_Weight(final int w) {
        Hscroll_layout.removeAllViews();

        View view1 = mLayoutInflater.inflate(R.layout.personinfo_gallery_item_h, null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (w-screen_Density*item_Width_ratio/2-3), 1);
        view1.setLayoutParams(lp);
        Hscroll_layout.addView(view1);
        for (int i=0;i<39;i++) {
            View view = mLayoutInflater.inflate(R.layout.personinfo_gallery_item_h, null);
            TextView tview = (TextView)view.findViewById(R.id.scroll_data);
            Hscroll_layout.addView(view);
            // Even rows are labelled 20 + 5*i, so row 0 shows 20 and row 38 shows 210, 10 kg
            // apart.
            if(i%2==0){
                tview.setTypeface(mTypeface);
                tview.setText(""+(20+i*5));
            }
        }
        View view_end = mLayoutInflater.inflate(R.layout.personinfo_gallery_item_h, null);
        RelativeLayout.LayoutParams lpp = new RelativeLayout.LayoutParams((int) (w-screen_Density*item_Width_ratio/2)-3, 1);
        view_end.setLayoutParams(lpp);
        Hscroll_layout.addView(view_end);

        // Default start rows are 10 for a boy and 6 for a girl.
        if(mIsUseDefaultData){
        	if(isBoy){
            	point_num=10;
            }else{
            	point_num=6;
            }
        	mCountdownhandler.postDelayed(mSetWStart, 50);
        }else{
        	int uWeight = mPersonalInfoModel.getWeight();
        	// The stored weight is divided by 10 for display. For example, 650 is shown as "65".
        	// This replaces the "20" that the click handlers set just before calling this method.
        	setweight_data.setText(""+uWeight/10);
        	final int temp = uWeight/10%5;
        	// Worked example: a stored weight of 720 gives 72 kg, so temp = 2 and num = (72 - 20)
        	// / 5 = 10.
        	final int num = (uWeight/10-20)/5;
        	int offset= 0;
        	// An extra pixel correction is subtracted from the scroll position: 6 px for rows 11
        	// to 22, 14 px for rows 23 to 39, and none below row 11.
        	if(num>10&&num<23){
        		offset=6;
        	}else if(num>=23&&num<40){
        		offset=14;
        	}
        	final int offs = offset;
        	mCountdownhandler.postDelayed(new Runnable() {
    			 
   			 public void run() {
   				// With 900 stored at density 2.0, num = 14 and offs = 6, so the position is
   				// (int)(93.4*14) - 6 = 1307 - 6 = 1301 px.
   				setweight_scroll.smoothScrollTo((int) (screen_Density*item_Width_ratio*num+(screen_Density*item_Width_ratio)*temp/5)-offs, 0);
   			 }
        	}, 50);
        }

    }
    
    /**
     * Posted by initVScrollView when default data applies. It hands the current point_num to the
     * height scale.
     */
    Runnable mSetHStart = new Runnable() {
        public void run() {
        	setheight_scroll.setStartPosition(point_num);
        }
    };
    
    /**
     * Shared by the weight and birth-year builders, which set point_num differently before posting
     * it.
     */
    Runnable mSetWStart = new Runnable() {
        public void run() {
        	setweight_scroll.setStartPosition(point_num);
        }
    };

    /**
     * Records the weight/birth scroll width after the first layout. It is read as hScorllWidth/2
     * whenever that scale is rebuilt.
     */
    private void getHScrollW(){
        ViewTreeObserver viewTreeObserver = setweight_scroll.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this a one-shot measurement, so later
                // relayouts do not overwrite the value.
                setweight_scroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                hScorllWidth = setweight_scroll.getWidth();// 获取宽度  
            }
        });
        
    }
    
    /**
     * Same one-shot measurement for the height scroll view. Its height is later halved to size the
     * vertical spacers.
     */
    private void getVScrollW(){
        ViewTreeObserver viewTreeObserver = setheight_scroll.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            	setheight_scroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            	vScrollHieght = setheight_scroll.getHeight();// 获取高度  
            }
        });
        
    }
    
    private void getMaleHeadPosion(){
        ViewTreeObserver viewTreeObserver = male_layout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            	male_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            	// getLeft and getTop are relative to the parent layout, unlike the female and
            	// head-layout listeners below, which store on-screen coordinates.
            	gender_male_l = male_layout.getLeft();
            	gender_male_t = male_layout.getTop();
            }
        });
    }
    
    private void getFemaleHeadPosion(){
        ViewTreeObserver viewTreeObserver = female_layout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            	female_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            	int[] location = new int[2];  
            	// getLocationOnScreen fills location with absolute screen x and y.
            	female_layout.getLocationOnScreen(location);  
            	gender_female_l = location[0];
            	gender_female_t = location[1];
            }
        });
    }
    
    /**
     * Stores the weight head layout's screen position after the first layout.
     */
    private void getHeadPosion_H(){
        ViewTreeObserver viewTreeObserver = setweight_head_layout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            	setweight_head_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            	int[] location = new int[2];  
            	setweight_head_layout.getLocationOnScreen(location);  
            	hScroll_head_l = location[0];
            	hScroll_head_t = location[1];
            }
        });
    }
    
    /**
     * Stores the height head layout's left and top within its parent after the first layout.
     */
    private void getHeadPosion_V(){
        ViewTreeObserver viewTreeObserver = setheight_head_layout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            	setheight_head_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            	vScroll_head_l = setheight_head_layout.getLeft();
              	vScroll_head_t = setheight_head_layout.getTop();
            }
        });
    }

    /**
     * Drives the wizard. Every branch first checks isAnimationGoing, changes which pane is
     * visible, updates pageIndex, and ends by setting the flag and starting myThread.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.female:
                if(!isAnimationGoing){

                    isBoy = false;
                    // Gender is sent as "0" for female and "1" for male.
                    userGender="0";
                    pageIndex = 2;
                    setweight_data.setText("20");
                    setperson_w_b.setVisibility(View.VISIBLE);
                    setperson_g.setVisibility(View.INVISIBLE);
                    setperson_h.setVisibility(View.INVISIBLE);
                    setweight_data_unit.setVisibility(View.VISIBLE);
                    setweight_head.setImageResource(R.drawable.personal_data_girl);
                    setweight_body.setImageResource(R.drawable.personal_data_girl_body);
                    setweight_scroll.setPageIndex(pageIndex);
                    // The scale is rebuilt at this point, so it uses the width measured by
                    // getHScrollW. If that layout pass has not happened yet, the width is still 0.
                    initHScrollView_Weight(hScorllWidth/2);

                    startForwardAnimaion(setperson_w_b, setperson_g);
                    isAnimationGoing = true;
                    // myThread sleeps 600 ms on a background thread and then clears
                    // isAnimationGoing.
                    new myThread().start();
                }
            break;
            case R.id.male:
                if(!isAnimationGoing){

                    isBoy = true;
                    userGender="1";
                    pageIndex = 2;
                    setweight_data.setText("20");
                    setperson_w_b.setVisibility(View.VISIBLE);
                    setperson_g.setVisibility(View.INVISIBLE);
                    setperson_h.setVisibility(View.INVISIBLE);
                    setweight_data_unit.setVisibility(View.VISIBLE);
                    setweight_head.setImageResource(R.drawable.personal_data_boy);
                    setweight_body.setImageResource(R.drawable.personal_data_boy_body);
                    setweight_scroll.setPageIndex(pageIndex);
                    initHScrollView_Weight(hScorllWidth/2);

                    if(!isAnimationGoing){
                        isAnimationGoing = true;
                    }
                    new myThread().start();
                }
            break;
            // From step 2 it returns to the gender pane, and from step 4 to the height pane, then
            // steps pageIndex back by one. From step 3 no pane changes, because that page uses
            // setheight_back instead.
            case R.id.setweight_back:
                if(!isAnimationGoing){
                if(pageIndex == 2){

                    setperson_w_b.setVisibility(View.INVISIBLE);
                    setperson_g.setVisibility(View.VISIBLE);
                    setperson_h.setVisibility(View.INVISIBLE);
                    setweight_data_unit.setVisibility(View.INVISIBLE);

                }else if(pageIndex == 4){
                    setperson_w_b.setVisibility(View.INVISIBLE);
                    setperson_g.setVisibility(View.INVISIBLE);
                    setperson_h.setVisibility(View.VISIBLE);
                    setweight_data_unit.setVisibility(View.INVISIBLE);
                }
                pageIndex --;
                isAnimationGoing = true;
                new myThread().start();
                }
            break;
            // Step 2 moves to the height step and keeps the weight. Step 4 starts the upload and
            // leaves pageIndex at 4.
            case R.id.setweight_forward:

                if(!isAnimationGoing){
                    if(pageIndex == 2){
                        pageIndex++;

                        setperson_w_b.setVisibility(View.INVISIBLE);
                        setperson_g.setVisibility(View.INVISIBLE);
                        setperson_h.setVisibility(View.VISIBLE);
                        setweight_data_unit.setVisibility(View.VISIBLE);
                        if(isBoy){
                            setheight_head.setImageResource(R.drawable.personal_data_boy);
                            setheight_body.setImageResource(R.drawable.personal_data_boy_body);
                        }else{
                            setheight_head.setImageResource(R.drawable.personal_data_girl);
                            setheight_body.setImageResource(R.drawable.personal_data_girl_body);
                        }
                        // Saves the chosen weight before the scale is replaced, appending "0" to
                        // match the ×10 stored units.
                        userWeight = setweight_data.getText()+"0";
                        // Half the measured viewport height sets the vertical spacers, so the
                        // selected row lines up with the centre.
                        initVScrollView(vScrollHieght/2);

                    }else if(pageIndex == 4){
                    	// The birth year is read from the same text view the scale updates.
                    	userBirth = setweight_data.getText().toString();
                    	mDealDialog.show();
                        // The network work runs off the UI thread. Its results come back only as
                        // messages to mHandler, which dismisses mDealDialog.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                	int iBizCode;
                                	// 717 时重试提交
                                	do{
                                		// Submits gender, weight, height and birth year together
                                		// and repeats the whole call for as long as it returns
                                		// 717. Only 0 sends the success message, and any other code
                                		// is reported as a server error.
                                		iBizCode = mPersonalInfoBiz.updateDS(null, userGender, userWeight, userHeight, userBirth);
                                	}while(iBizCode == 717);
                                	// 0 is the only success code. Any other code, other than the
                                	// retried 717, is reported like a BusinessException (1004).
                                	if(iBizCode == 0){
                                        mHandler.obtainMessage(MSG_UPDATE_INFO_SUCCESS).sendToTarget();
                                	}else{
                                		mHandler.obtainMessage(1004, 1).sendToTarget();
                                	}
                                } catch (NetworkException e) {
                                	LogUtils.e(mContext, e.getMessage(), e);
                                	// Each exception type maps to its own message code: 1001
                                	// network, 1002 timeout, 1003 no server response, 1004
                                	// business error, and 1000 for re-login. The second argument
                                	// is not used by IncomingHandler.
                                	mHandler.obtainMessage(1001, 1).sendToTarget();
                				} catch (NetworkTimeoutException e) {
                					LogUtils.e(mContext, e.getMessage(), e);
                					mHandler.obtainMessage(1002, 1).sendToTarget();
                				} catch (ServerNotResponseException e) {
                					LogUtils.e(mContext, e.getMessage(), e);
                					mHandler.obtainMessage(1003, 1).sendToTarget();
                				} catch (BusinessException e) {
                					LogUtils.e(mContext, e.getMessage(), e);
                					mHandler.obtainMessage(1004, 1).sendToTarget();
                				} catch (ReLoginException e) {
                                    LogUtils.e(mContext, e.getMessage(), e);
                                    String strMsg = null;
                                    if (e.getType() == 1) {
                                        strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
                                    } else if (e.getType() == 2) {
                                        strMsg = mResources.getString(R.string.recover_token_password_error);
                                    }
                                    // Uses the same type-to-string mapping as initVariable, so
                                    // IncomingHandler can show the reason before opening
                                    // EntryActivity.
                                    mHandler.obtainMessage(1000, strMsg).sendToTarget();
                                }finally {
									// Runs after success and after every caught failure. It
									// repeats queryDS while it returns 717, and only logs an
									// exception from it.
									try{
										while (mPersonalInfoBiz.queryDS()  == 717);
									}catch (Exception e){
										LogUtils.e(mContext, e.getMessage(), e);
									}
								}
                            }//end run
                        }).start();
                    }

                    // Runs for both forward cases, so the click lock also applies after the upload
                    // is started.
                    isAnimationGoing = true;
                    new myThread().start();
                }

            break;
            //身高
            case R.id.setheight_back:
                // Returns from height (3) to weight (2), resetting the unit and forward-button
                // text that the birth-year step changed.
                if(!isAnimationGoing){
                    pageIndex --;
                    setweight_data.setText("20");
                    setweight_data_unit.setText("公斤");
                    setperson_w_b.setVisibility(View.VISIBLE);
                    setperson_g.setVisibility(View.INVISIBLE);
                    setperson_h.setVisibility(View.INVISIBLE);
                    setweight_data_unit.setVisibility(View.VISIBLE);
                    setweight_scroll.setPageIndex(pageIndex);
                    // The "20" set above stays only when default data is used. Otherwise
                    // initHScrollView_Weight shows the stored weight.
                    initHScrollView_Weight(hScorllWidth/2);
                    setweight_forward.setText("下一步");

                    if(!isAnimationGoing){
                        isAnimationGoing = true;
                    }
                    new myThread().start();
                }
            break;
            case R.id.setheight_forward:
                // Moves from height (3) to birth year (4) and reuses the weight pane with a year
                // scale and a finish button text.
                if(!isAnimationGoing){

                    pageIndex ++;
                    setweight_data_unit.setText("年出生");
                    setweight_data.setText("1925");
                    setperson_w_b.setVisibility(View.VISIBLE);
                    setperson_g.setVisibility(View.INVISIBLE);
                    setperson_h.setVisibility(View.INVISIBLE);
                    setweight_data_unit.setVisibility(View.VISIBLE);
                    setweight_scroll.setPageIndex(pageIndex);
                    initHScrollView_Birthday(hScorllWidth/2);
                    setweight_forward.setText("完成");

                    if(!isAnimationGoing){
                        isAnimationGoing = true;
                    }
                    // The height text is in metres. For example, "1.75" parses to 1.75, which
                    // times 100 gives 175 cm, and this is sent as "175".
                    userHeight = ""+(int)(Float.parseFloat((String) setheight_height.getText())*100);
                    new myThread().start();
                }
            break;
        }
    }

    private void startForwardAnimaion(View viewIn, View viewOut) {
    }

    private void startBackAnimaion(View viewIn, View viewOut) {
    }

    /**
     * Static and holding the activity only through a WeakReference, so queued messages do not keep
     * a finished activity alive. Messages that arrive after the activity is collected are dropped.
     */
    static class IncomingHandler extends Handler {
        private WeakReference<SetPersonInfoActivity> mActivity;
        public IncomingHandler(SetPersonInfoActivity activity){
        	mActivity = new WeakReference<SetPersonInfoActivity>(activity);
        }
    	@Override
        public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		SetPersonInfoActivity activity = mActivity.get();
            if (activity != null) {
            	// Dismissed before the switch, so every handled message closes the upload dialog.
            	activity.mDealDialog.dismiss();
            	switch (msg.what) {
					// On success, it navigates exactly like the back key: to MainActivity for page
					// 3, to SettingPersonalActivity for page 5, and nowhere otherwise.
					case MSG_UPDATE_INFO_SUCCESS:
						if(activity.mLastPageId == 3){
		                    Intent intent = new Intent(activity, MainActivity.class);
		                    intent.putExtra("FROM", "setIDOSuccess");
		                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                    activity.startActivity(intent);
		                    activity.overridePendingTransition(R.anim.rank_alpha_in,
		                            R.anim.slide_right_out);
		                }else if(activity.mLastPageId == 5){
		                    Intent intent_setting = new Intent(activity,
		                            SettingPersonalActivity.class);
		                    intent_setting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                    activity.startActivity(intent_setting);
		                    activity.overridePendingTransition(R.anim.rank_alpha_in,
		                            R.anim.slide_right_out);
		                }
		                break;
					// Codes 1001 to 1004 show only a toast and leave the user on the birth-year
					// step, so the user can press finish again.
					case 1001:
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_instability));
						break;
					case 1002:
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_timeout));
						break;
					case 1003:
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_not_response));
						break;
					case 1004:
						ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_error));
						break;
					// Forces a new login: it opens EntryActivity with isClearLoginCache set and
					// shows the reason string carried in msg.obj.
					case 1000: {
						Intent intent = new Intent(activity, EntryActivity.class);
						intent.putExtra("isClearLoginCache", true);
						activity.startActivity(intent);
						ToastUtils.showShort(activity, msg.obj.toString());
						break;
					}
					default:
						break;
				}
            }
        }
    };
    
    /**
     * Created when the activity instance is constructed, on the main thread, so the delayed scroll
     * runnables run on the UI thread.
     */
    private Handler mCountdownhandler = new Handler();
    
    /**
     * Clears the static click lock after a fixed 600 ms, without waiting for any view or animation
     * callback. If it is interrupted, the flag stays set.
     */
    class myThread extends Thread{  
        public void run() {  
            if(isAnimationGoing) {
                try {  
                   Thread.sleep(600);  
                   isAnimationGoing = false;  
                } catch (InterruptedException e) {  
                   e.printStackTrace();  
                }  
            }
        }
    } 
}

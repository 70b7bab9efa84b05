/*
 * Runs a full-screen camera screen that lets the user take a photo or pick one from the gallery,
 * overlay one of seven template views showing the day's step count, floor count and date, and then
 * save or share the combined image. Template pages are inflated once in initBg, filled by initData
 * from the starting intent's extras, and paged through a ViewPager whose current index is kept in
 * curLabel. Camera opening and release follow the SurfaceHolder callbacks, while an
 * OrientationEventListener posts messages to a Handler that rotates the controls and records
 * pre_degree. A capture goes through TakePicCallBack, and a gallery pick goes through
 * onActivityResult and the handler; both reach camera_to_photopteview, which switches to photo
 * mode. From there ViewToBitmap and compoundPic build the final bitmap from src_photo and the
 * current template, and photo_to_cameraPreview returns to live preview.
 */
package com.valdatec.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdatec.app.R;
import com.valdatec.app.biz.support.ShareInfo;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.util.ShareUtils;
import com.valdatec.app.util.ToastUtils;
import com.valdatec.app.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own ViewPager so that a page swipe updates curLabel, which picks both the focused
 * page indicator and the template later drawn onto the photo.
 */
public class EntryCameraActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	private static final String TAG = "EntryCameraActivity";
	RelativeLayout bgLayout;
	private ViewPager myPager;
	private RelativeLayout entry_camera_layout;
	private SurfaceView cameraPreview;
	private Camera myCamera;
	private boolean isPreview = false;
	private TextView back_to_APP;
	private ImageView camera_switch;
	private TextView back_to_app1;
	private TextView back_to_app2;
	private TextView back_to_app3;
	private TextView splash_Light_control;
	private ImageView photo_entry;
	private Camera.Parameters paras;
	/**
	 * Starts at FLASH_OFF to match initCameraParameters, which always sets the flash mode to off;
	 * each tap on the flash control toggles between FLASH_OFF and FLASH_AUTO.
	 */
	private int flash_state = 1;
	private TakePicCallBack myJPEG;
	private ImageView photoPreview;
	private List<View> bgContainer;
	private LinearLayout photo_preview_fun;
	private ImageView take_Photo;
	private TextView save_into_SD_CARD;
	private ImageView share_in_friends;
	private ImageView share_in_weixin;
	private ImageView share_in_weibo;
	private ImageView[] bgLabel;
	private LinearLayout ll;
	private MyViewPagerAdapter myAdapter;
	private RelativeLayout camera_preview_fun;
	private SurfaceHolder myHolder;
	private RelativeLayout feet_fun_control;
	private RelativeLayout switch_camera_bg_1;
	private ImageView camera_switch_1;
	private ImageView camera_switch_2;
	private ImageView camera_switch_3;
	private TextView adjust1;
	private TextView adjust2;
	private TextView adjust3;
	private RelativeLayout take_pic_layout;
	private int screenWidth;
	int screenHeight;
	private final static int CAMERA_PHOTO = 1;
	private final static int ALBUM_PHOTO = 2;
	private final static int CAMERA_VIEW_WAY = 1;
	private final static int ALBUM_VIEW_WAY = 2;
	private static final String MIME_TYPE_IMAGE = "image/*";
	int camera_land_bg_height;
	int camera_land_bg_width;
	int camera_prot_bg_height;
	int camera_prot_bg_width;
	/**
	 * BACK_CAMERA or FRONT_CAMERA; initCamera resets it to BACK_CAMERA, switch_Camera flips it,
	 * and TakePicCallBack reads it to choose the rotation angle for a capture.
	 */
	private int camera_state = 1;
	private final static int FLASH_OFF = 1;
	private final static int FLASH_AUTO = 2;
	private final static int BACK_CAMERA = 1;
	private final static int FRONT_CAMERA = 2;
	private int obnetia_logo_width;
	private int obnetia_logo_height;
	private int bg1_2_width;
	private int bg1_2_height;
	private int bg3_4_height;
	private int bg3_4_time_margin;
	private int bg3_4_obnetia_logo_margin;
	private int bg3_4_time_obnetia_logo_width;
	private int bg3_4_time_obnetia_logo_height;
	private int bg4_step_content_width;
	private int bg5_6_height;
	private int bg5_6_margin_bottom;
	private int bg5_6_time_bg_height;
	private int bg5_6_show_time_obnetia_logo_bg_margin_bottom;
	private int bg5_show_time_width;
	private int bg5_show_time_margin_right;
	private int bg6_show_time_obnetia_logo_bg_margin_left;
	private int bg6_obnetia_logo_margin_left;
	private int bg6_obnetia_logo_margin_bottom;
	private int bg7_height;
	private int bg7_alpha_height;
	private int bg7_obnetia_icon_width;
	private int bg7_obnetia_icon_height;
	private int bg7_show_time_width;
	private int bg7_time_maigin_right;
	private int bg7_obnetia_logo_time_margin_bottom;
	private int bg7_show_time_margin;

	/**
	 * Index 0 to 6 of the template page currently shown, in the order initBg inflates them; it
	 * decides which view ViewToBitmap renders and which layout branch viewLayout takes.
	 */
	private int curLabel;
	RelativeLayout land_left_top_part;
	RelativeLayout land_right_top_part;
	RelativeLayout top_fun_part1;
	/**
	 * Landscape 4:3 photo size derived from the screen width in onCreate; for example a 1080 pixel
	 * wide screen gives photo_width 1440 and photo_height 1080.
	 */
	int photo_width;
	int photo_height;
	Bitmap src_photo;
	RelativeLayout top_fun_control;
	private Bitmap bg_photo;
	private Bitmap end_photo;
	/**
	 * Orientation bucket written by the listener: 0 for portrait, 1 and 2 for the two landscape
	 * ranges; pre_degree holds the value last applied by the handler.
	 */
	private int degree;
	/**
	 * CAMERA_VIEW_WAY (1) after a capture, ALBUM_VIEW_WAY (2) after a gallery pick; passed to
	 * ViewToBitmap so the template is laid out to the right size.
	 */
	int view_way=1;
	private Context mContext;
	/**
	 * Set when a capture starts and cleared in camera_to_photopteview, so repeated taps cannot
	 * call takePicture again before the JPEG callback has run.
	 */
	boolean isCameraing=false;
	/**
	 * These defaults are replaced in onCreate by the "step", "floor" and "date" extras of the
	 * starting intent.
	 */
	private int today_step=39586;
	private int today_floor=9;
	private String share_date="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window is made full-screen before setContentView, so the screen size read from the
		// display covers the whole screen used for the layout arithmetic in initViewSize.
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.entry_camera_layout);
		ExitActivity.getInstance().addActivity(this, "EntryCameraActivity");
		Intent intent = getIntent();
		// The starting intent must carry extras; getExtras returns null when none were supplied. A
		// missing int key reads as 0 and a missing string key as null.
		Bundle bundle = intent.getExtras();
		today_step=bundle.getInt("step");
		today_floor=bundle.getInt("floor");
		share_date=bundle.getString("date");

		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		Log.e("屏幕大小", screenWidth + " " + screenHeight);
		// The photo keeps a 4:3 landscape shape whose short side equals the screen width, so in
		// portrait it fills the width exactly: a 1080x1920 screen gives a 1440x1080 photo.
		photo_width = screenWidth * 4 / 3;
		photo_height = screenWidth;
		Log.e("相片大小", photo_width + " " + photo_height);
		// Starting at 0 means a device already held upright sends no rotation message on the first
		// orientation reading.
		pre_degree = 0;
		getBgSize();
		initView();

		// Maps the sensor angle into buckets: 0 to 45 and 316 to 360 give 0, 46 to 135 give 1, 226
		// to 315 give 2. Angles from 136 to 225, and the unknown reading of -1, leave degree
		// unchanged. For example 100 gives degree 1, and the handler then rotates the controls by
		// -90. A message is sent only when the bucket differs from pre_degree, which the handler
		// updates.
		orientationChange = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientationChange.canDetectOrientation()) {
					Message msg = new Message();
					msg.what = 4659;
					if ((orientation <= 45 && orientation >= 0)
							|| (orientation > 315 && orientation <= 360)) {
						degree = 0;
					} else if (orientation > 45 && orientation <= 135) {
						degree = 1;

					} else if (orientation > 225 && orientation <= 315) {
						degree = 2;
					}
					if (degree != pre_degree) {
						msg.arg1 = degree;
						handler.sendMessage(msg);
					}
				}

			}
		};
		// Enabled after initView so the handler's first rotation message finds every control
		// already looked up.
		orientationChange.enable();
	}

	@Override
	protected void onDestroy() {
		// Stops sensor callbacks before the activity is torn down so no rotation message is posted
		// to a finished screen.
		orientationChange.disable();
		super.onDestroy();
	}

	/**
	 * Bucket last applied to the controls; TakePicCallBack and ViewToBitmap read it to decide how
	 * a capture is rotated and how the template is laid out.
	 */
	int pre_degree;
	Intent mIntent;
	OrientationEventListener orientationChange;

	/**
	 * Looks up all views, sizes them through initViewSize, hooks the preview surface so the camera
	 * opens in surfaceCreated, builds the template pages and pager, and attaches one shared click
	 * listener. It must run after getBgSize and after the photo size is computed, because the
	 * sizing code reads those fields.
	 */
	public void initView() {
		mContext = this;
		take_pic_layout = (RelativeLayout) findViewById(R.id.take_pic_bg);
		top_fun_control = (RelativeLayout) findViewById(R.id.top);
		top_fun_part1 = (RelativeLayout) findViewById(R.id.top1);
		land_left_top_part = (RelativeLayout) findViewById(R.id.land_left_top_fun);
		land_right_top_part = (RelativeLayout) findViewById(R.id.land_right_top_fun);
		back_to_APP = (TextView) findViewById(R.id.back_app);
		camera_switch = (ImageView) findViewById(R.id.switch_camera);
		back_to_app1 = (TextView) findViewById(R.id.back_app_1);
		back_to_app2 = (TextView) findViewById(R.id.back_app_2);
		back_to_app3 = (TextView) findViewById(R.id.back_app_3);
		switch_camera_bg_1 = (RelativeLayout) findViewById(R.id.switch_camera_bg_1);
		camera_switch_1 = (ImageView) findViewById(R.id.switch_camera_1);
		camera_switch_2 = (ImageView) findViewById(R.id.switch_camera_2);
		camera_switch_3 = (ImageView) findViewById(R.id.switch_camera_3);
		// The camera switch needs Camera.getNumberOfCameras and Camera.open(int), which first
		// appeared at API level 9, so on older versions the control is hidden.
		if(getAndroidSDKVersion()<9){
			camera_switch.setVisibility(View.GONE);
		}
		cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);
		bgLayout = (RelativeLayout) findViewById(R.id.bg_select_in_takephoto);
		// The template area gets the same portrait size as the camera preview (width photo_height,
		// height photo_width) so the overlay lines up with the picture underneath.
		bgLayout.getLayoutParams().width = photo_height;
		bgLayout.getLayoutParams().height = photo_width;
		myPager = (ViewPager) bgLayout.findViewById(R.id.myPager);
		adjust1 = (TextView) bgLayout.findViewById(R.id.asas1);
		adjust2 = (TextView) bgLayout.findViewById(R.id.asas2);
		adjust3 = (TextView) bgLayout.findViewById(R.id.asas3);
		photoPreview = (ImageView) findViewById(R.id.photo_preview);
		camera_preview_fun = (RelativeLayout) findViewById(R.id.camera_control_part);
		photo_entry = (ImageView) findViewById(R.id.entry_photos);
		take_Photo = (ImageView) findViewById(R.id.take_photo);
		splash_Light_control = (TextView) findViewById(R.id.splash_light_control);
		feet_fun_control = (RelativeLayout) findViewById(R.id.feet);
		photo_preview_fun = (LinearLayout) findViewById(R.id.photo_share_part);
		save_into_SD_CARD = (TextView) photo_preview_fun
				.findViewById(R.id.save_sd_card);
		share_in_friends = (ImageView) photo_preview_fun
				.findViewById(R.id.share_in_freinds);
		share_in_weixin = (ImageView) photo_preview_fun
				.findViewById(R.id.share_in_weixin);
		share_in_weibo = (ImageView) photo_preview_fun
				.findViewById(R.id.share_in_weibo);

		initViewSize(screenWidth, screenHeight);
		// The camera is opened only from the surface callbacks, and the push-buffers type is what
		// older Android versions require for a camera preview surface; newer versions ignore it.
		myHolder = cameraPreview.getHolder();
		myHolder.addCallback(new HolderCallBack());
		myHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		initBg();

		myAdapter = new MyViewPagerAdapter(bgContainer);
		myPager.setAdapter(myAdapter);
		// Created before any click listener is attached, so a capture tap always finds the JPEG
		// callback in place.
		myJPEG = new TakePicCallBack();
		myPager.setOnPageChangeListener(this);

		ViewClick view_Click = new ViewClick();
		back_to_APP.setOnClickListener(view_Click);
		back_to_app1.setOnClickListener(view_Click);
		back_to_app2.setOnClickListener(view_Click);
		back_to_app3.setOnClickListener(view_Click);
		camera_switch.setOnClickListener(view_Click);
		camera_switch_1.setOnClickListener(view_Click);
		camera_switch_2.setOnClickListener(view_Click);
		camera_switch_3.setOnClickListener(view_Click);
		photo_entry.setOnClickListener(view_Click);
		take_pic_layout.setOnClickListener(view_Click);
		splash_Light_control.setOnClickListener(view_Click);
		save_into_SD_CARD.setOnClickListener(view_Click);
		share_in_friends.setOnClickListener(view_Click);
		share_in_weixin.setOnClickListener(view_Click);
		share_in_weibo.setOnClickListener(view_Click);
	}

	/**
	 * Sizes the preview, the photo view and the top and bottom control bars from the screen size.
	 * The outer layout is a square of side screen_height, shifted left by half of the extra width
	 * so it sticks out equally on both sides; on a 1080x1920 screen it is 1920x1920 with a left
	 * margin of -420.
	 */
	public void initViewSize(int screen_width, int screen_height) {
		entry_camera_layout = (RelativeLayout) findViewById(R.id.entry_share_layout);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(screen_height, screen_height);
		lp.leftMargin = -(screen_height - screen_width) / 2;
		entry_camera_layout.setLayoutParams(lp);

		// Preview and still image both take the portrait photo size, for example 1080 wide by 1440
		// high.
		RelativeLayout.LayoutParams pre_rlp = (RelativeLayout.LayoutParams) cameraPreview.getLayoutParams();
		pre_rlp.width = photo_height;
		pre_rlp.height = photo_width;
		photoPreview.getLayoutParams().width = photo_height;
		photoPreview.getLayoutParams().height = photo_width;

		RelativeLayout.LayoutParams top_rlp = (RelativeLayout.LayoutParams) top_fun_control.getLayoutParams();
		RelativeLayout.LayoutParams feet_rlp = (RelativeLayout.LayoutParams) feet_fun_control.getLayoutParams();

		// The space left under the photo decides the layout. With 1920 - 1440 = 480 pixels, the
		// top bar gets 160 and the bottom bar 320. When 190 pixels or fewer remain, the top bar is
		// hidden, the bottom bar takes all of that space, the alternate top controls are shown,
		// and isUnusual is set for the later mode switches.
		if ((screen_height - photo_width) <= 190) {
			top_rlp.width = screen_width;
			top_rlp.height = 0;
			top_fun_control.setVisibility(View.GONE);

			feet_rlp.width = screen_width;
			feet_rlp.height = screen_height - photo_width;
			top_fun_part1.getLayoutParams().width = screen_width;
			land_left_top_part.getLayoutParams().height = photo_width;
			land_right_top_part.getLayoutParams().height = photo_width;
			top_fun_part1.setVisibility(View.VISIBLE);
			isUnusual = true;
		} else {
			top_rlp.width = screenWidth;
			top_rlp.height = (screen_height - photo_width) / 3;

			feet_rlp.width = screenWidth;
			feet_rlp.height = (screen_height - photo_width) * 2 / 3;
			isUnusual = false;
		}

		// The spacers fill the gap between the two bars. In the 1080x1920 example both widths are
		// 320 - 160 = 160, and adjust3's height is (960 - (720 + 160)) * 2 = 160;
		// camera_to_photopteview later adds that height for landscape captures.
		adjust1.getLayoutParams().width = feet_rlp.height - top_rlp.height;
		adjust2.getLayoutParams().width = feet_rlp.height - top_rlp.height;
		adjust3.getLayoutParams().height = (screenHeight / 2 - (photo_width / 2 + top_rlp.height)) * 2;

	}

	/**
	 * Written only by initViewSize; camera_to_photopteview and photo_to_cameraPreview read it to
	 * decide whether the alternate top controls must also be switched.
	 */
	boolean isUnusual = false;
	private static final int REQUEST_INTO_ALBUM = 0;

	// 4659: rotate controls, 4660: open the album, 4661: show the picked picture
	private Handler handler = new Handler() {
		// Runs on the main thread, so the sensor listener and the activity result route their UI
		// work through it instead of touching views directly.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4659:
				// pre_degree is updated here rather than in the listener, so until this message is
				// handled the listener can queue the same bucket again; applying it twice gives
				// the same rotation.
				pre_degree = msg.arg1;
				if (pre_degree == 1) {
					setRotation(-90);
				} else if (pre_degree == 2) {
					setRotation(90);
				} else {
					setRotation(0);
				}
				break;
			case 4660:
				// Opens the system picker for images in external storage; its result comes back to
				// onActivityResult with REQUEST_INTO_ALBUM.
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType(MIME_TYPE_IMAGE);
				startActivityForResult(intent, REQUEST_INTO_ALBUM);
				break;
			case 4661:
				try {
					// Decodes the picked image at full size. Any failure while loading or fitting
					// it sends the screen back to live preview instead of leaving it half in photo
					// mode.
					Bitmap picked = MediaStore.Images.Media.getBitmap(
							getContentResolver(), (Uri) msg.obj);
					view_way = ALBUM_VIEW_WAY;
					camera_to_photopteview(picked, ALBUM_VIEW_WAY);
				} catch (Exception e) {
					e.printStackTrace();
					photo_to_cameraPreview();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reads the template dimension resources once and truncates them to whole pixels; viewLayout
	 * uses these values to place template children by hand when a photo is landscape or comes from
	 * the gallery.
	 */
	public void getBgSize() {
		Resources res = getResources();
		obnetia_logo_width = (int) res.getDimension(R.dimen.obnetia_logo_width);
		obnetia_logo_height = (int) res.getDimension(R.dimen.obnetia_logo_height);

		bg1_2_width = (int) res.getDimension(R.dimen.bg1_2_width);
		bg1_2_height = (int) res.getDimension(R.dimen.bg1_2_height);
		bg3_4_height = (int) res.getDimension(R.dimen.bg3_4_height);
		bg3_4_time_margin = (int) res.getDimension(R.dimen.date_obnetia_margin);
		bg3_4_obnetia_logo_margin = (int) res.getDimension(R.dimen.bg_margin_top);
		bg3_4_time_obnetia_logo_width = (int) res
				.getDimension(R.dimen.bg3_4_time_bg_width);
		bg3_4_time_obnetia_logo_height = (int) res
				.getDimension(R.dimen.bg3_4_time_bg_height);
		bg4_step_content_width = (int) res
				.getDimension(R.dimen.bg4_step_floor_width);
		bg5_6_height = (int) res.getDimension(R.dimen.bg5_6_height);
		bg5_6_margin_bottom = (int) res.getDimension(R.dimen.bg5_6_margin_bottom);
		bg5_6_time_bg_height = (int) res
				.getDimension(R.dimen.bg5_6_obnetia_time_bg_height);
		bg5_6_show_time_obnetia_logo_bg_margin_bottom = (int) res
				.getDimension(R.dimen.bg5_6_show_time_obnetia_logo_bg_margin_bottom);
		bg5_show_time_width = (int) res
				.getDimension(R.dimen.bg5_show_time_width);
		bg5_show_time_margin_right = (int) res
				.getDimension(R.dimen.bg5_show_time_margin_right);
		bg6_show_time_obnetia_logo_bg_margin_left = (int) res
				.getDimension(R.dimen.bg6_show_time_obnetia_logo_bg_margin_left);
		bg6_obnetia_logo_margin_left = (int) res
				.getDimension(R.dimen.bg6_obnetia_logo_margin_left);
		bg6_obnetia_logo_margin_bottom = (int) res
				.getDimension(R.dimen.bg6_obnetia_logo_margin_bottom);
		bg7_height = (int) res.getDimension(R.dimen.bg7_height);
		bg7_alpha_height = (int) res.getDimension(R.dimen.bg7_alpha_height);
		bg7_obnetia_icon_width = (int) res.getDimension(R.dimen.bg7_obnetia_width);
		bg7_obnetia_icon_height = (int) res
				.getDimension(R.dimen.bg7_obnetia_height);
		bg7_show_time_width = ((int) res
				.getDimension(R.dimen.bg7_show_time_width));
		bg7_time_maigin_right = ((int) res
				.getDimension(R.dimen.bg7_time_maigin_right));
		bg7_obnetia_logo_time_margin_bottom = ((int) res
				.getDimension(R.dimen.bg7_obnetia_logo_time_margin_bottom));
		bg7_show_time_margin = ((int) res
				.getDimension(R.dimen.bg7_show_time_margin));

	}

	/***
	 * 使用图库时，对图片进行裁剪，以及调整
	 * 
	 * @param bitmap
	 */

	public Bitmap setPagerSize(Bitmap bitmap) {
		// Fits a gallery image to the screen width (photo_height). Wide images at least 4:3 are
		// scaled to a height of 3/4 of that width and cropped at the centre; with a 1080 width, a
		// 4000x2000 image becomes 1620x810 and is cropped from x 270 to 1080x810. Wide images
		// narrower than 4:3 are only scaled, so 1200x1000 becomes 1080x900. Tall images at least
		// 3:4 are scaled to width 1080 and centre-cropped to 1080x1440, and 1000x2000 becomes
		// 1080x2160 with a cut from y 360. Less tall ones are only scaled, and squares become
		// 1080x1080. The branches cover every shape, so pic is always set.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] is = { 0, 0 };
		Bitmap pic = null;
		Bitmap scale_bitmap;
		if (width > height) {
			if (width * 3 >= height * 4) {
				int bg_height = photo_height * 3 / 4;
				int bg_width = photo_height;
				scale_bitmap = Bitmap.createScaledBitmap(bitmap, width
						* bg_height / height, bg_height, true);
				int cut_x = (scale_bitmap.getWidth() - bg_width) / 2;
				int cut_y = 0;
				pic = Bitmap.createBitmap(scale_bitmap, cut_x, cut_y, bg_width,
						bg_height);

			} else if (width * 3 < height * 4) {
				int bg_width = photo_height;
				int bg_height = bg_width * height / width;
				pic = Bitmap.createScaledBitmap(bitmap, bg_width, bg_height,
						true);
			}
		} else if (width < height) {
			if (width * 4 <= height * 3) {
				int bg_width = photo_height;
				int bg_height = bg_width * 4 / 3;
				scale_bitmap = Bitmap.createScaledBitmap(bitmap, bg_width,
						bg_width * height / width, true);
				int cut_x = 0;
				int cut_y = (scale_bitmap.getHeight() - bg_height) / 2;
				pic = Bitmap.createBitmap(scale_bitmap, cut_x, cut_y, bg_width,
						bg_height);

			} else if (width * 4 > height * 3) {
				int bg_width = photo_height;
				int bg_height = bg_width * height / width;
				pic = Bitmap.createScaledBitmap(bitmap, bg_width, bg_height,
						true);

			}

		} else if (width == height) {
			int bg_width = photo_height;
			int bg_height = photo_height;
			pic = Bitmap.createScaledBitmap(bitmap, bg_width, bg_height, true);
		}
		// The pager is resized to the fitted image so the template overlay covers exactly the
		// picture; photo_to_cameraPreview sets it back to fill its parent.
		myPager.getLayoutParams().width = pic.getWidth();
		myPager.getLayoutParams().height = pic.getHeight();
		return pic;

	}

	/**
	 * Applies a font from the app assets to the number and date fields of all seven templates,
	 * then writes the step count, floor count and date into them. Indexes 0 to 6 follow the
	 * inflate order in initBg, so this must run after bgContainer is filled.
	 */
	public void initData(int step, int floor, String date) {
		String fontPath = "fonts/Roboto-Light.ttf";
		Typeface mTypeface = Typeface.createFromAsset(getAssets(), fontPath);
		((TextView) bgContainer.get(0).findViewById(R.id.bg1_stepNum))
				.setTypeface(mTypeface);
		((TextView) bgContainer.get(0).findViewById(R.id.bg1_floorNum))
				.setTypeface(mTypeface);

		((TextView) bgContainer.get(1).findViewById(R.id.bg2_stepNum))
				.setTypeface(mTypeface);
		((TextView) bgContainer.get(1).findViewById(R.id.bg2_floorNum))
				.setTypeface(mTypeface);
		((TextView) bgContainer.get(2).findViewById(R.id.bg3_stepNum))
				.setTypeface(mTypeface);
		((TextView) bgContainer.get(2).findViewById(R.id.bg3_floorNum))
				.setTypeface(mTypeface);
		((TextView) bgContainer.get(2).findViewById(R.id.bg3_show_Time))
				.setTypeface(mTypeface);
		((TextView) bgContainer.get(3).findViewById(R.id.bg4_stepNum))
				.setTypeface(mTypeface);
		((TextView) bgContainer.get(3).findViewById(R.id.bg4_floorNum))
				.setTypeface(mTypeface);
		((TextView) bgContainer.get(3).findViewById(R.id.bg4_show_Time))
				.setTypeface(mTypeface);

		((TextView) bgContainer.get(4).findViewById(R.id.bg5_stepNum))
				.setTypeface(mTypeface);
		((TextView) bgContainer.get(4).findViewById(R.id.bg5_show_time))
				.setTypeface(mTypeface);

		((TextView) bgContainer.get(5).findViewById(R.id.bg6_stepNum))
				.setTypeface(mTypeface);
		((TextView) bgContainer.get(5).findViewById(R.id.bg6_show_time))
				.setTypeface(mTypeface);

		((TextView) bgContainer.get(6).findViewById(R.id.bg7_stepNum))
				.setTypeface(mTypeface);
		((TextView) bgContainer.get(6).findViewById(R.id.bg7_show_time))
				.setTypeface(mTypeface);

		// Integer division is non-zero once the step count has five or more digits: 39586 / 10000
		// = 3, so the first two templates switch to 35 and 19 sp text, while 9999 gives 0 and
		// keeps the sizes set in the layout files.
		if (step / 10000 != 0) {
			((TextView) bgContainer.get(0).findViewById(R.id.bg1_stepNum))
					.setTextSize(35);
			((TextView) bgContainer.get(0).findViewById(R.id.bg1_floorNum))
					.setTextSize(35);
			((TextView) bgContainer.get(0).findViewById(R.id.bg1_step_label))
					.setTextSize(19);
			((TextView) bgContainer.get(0).findViewById(R.id.bg1_floor_label))
					.setTextSize(19);
			((TextView) bgContainer.get(1).findViewById(R.id.bg2_stepNum))
					.setTextSize(35);
			((TextView) bgContainer.get(1).findViewById(R.id.bg2_floorNum))
					.setTextSize(35);
			((TextView) bgContainer.get(1).findViewById(R.id.bg2_step_label))
					.setTextSize(19);
			((TextView) bgContainer.get(1).findViewById(R.id.bg2_floor_label))
					.setTextSize(19);

		}

		((TextView) bgContainer.get(0).findViewById(R.id.bg1_stepNum))
				.setText(step + "");
		((TextView) bgContainer.get(0).findViewById(R.id.bg1_floorNum))
				.setText(floor + "");

		((TextView) bgContainer.get(1).findViewById(R.id.bg2_stepNum))
				.setText(step + "");
		((TextView) bgContainer.get(1).findViewById(R.id.bg2_floorNum))
				.setText(floor + "");
		((TextView) bgContainer.get(2).findViewById(R.id.bg3_stepNum))
				.setText(step + "");
		((TextView) bgContainer.get(2).findViewById(R.id.bg3_floorNum))
				.setText(floor + "");
		((TextView) bgContainer.get(2).findViewById(R.id.bg3_show_Time))
				.setText(date);
		((TextView) bgContainer.get(3).findViewById(R.id.bg4_stepNum))
				.setText(step + "");
		((TextView) bgContainer.get(3).findViewById(R.id.bg4_floorNum))
				.setText(floor + "");
		((TextView) bgContainer.get(3).findViewById(R.id.bg4_show_Time))
				.setText(date);

		((TextView) bgContainer.get(4).findViewById(R.id.bg5_stepNum))
				.setText(step + "");
		((TextView) bgContainer.get(4).findViewById(R.id.bg5_show_time))
				.setText(date);

		((TextView) bgContainer.get(5).findViewById(R.id.bg6_stepNum))
				.setText(step + "");
		((TextView) bgContainer.get(5).findViewById(R.id.bg6_show_time))
				.setText(date);
		((TextView) bgContainer.get(6).findViewById(R.id.bg7_stepNum))
				.setText(step + "步");
		((TextView) bgContainer.get(6).findViewById(R.id.bg7_show_time))
				.setText(date);

	}

	/**
	 * Called from surfaceCreated while isPreview is still false, so it opens the default camera,
	 * marks it as the back camera, configures it and starts the preview. Camera.open() returns
	 * null on a device with no back-facing camera, and the configuration step is then skipped.
	 */
	public void initCamera() {
		if (!isPreview) {
			myCamera = Camera.open();
			camera_state = BACK_CAMERA;
		}

		if (myCamera != null && !isPreview) {
			initCameraParameters();
			myCamera.startPreview();
		}

	}

	public void initCameraParameters() {
		try {
			// Works on one cached Parameters object; the flash toggle later changes only the flash
			// mode on this same object, so the other settings made here carry over. If any call
			// throws, the exception is logged and the steps after it are not run.
			paras = myCamera.getParameters();
			paras.setFlashMode("off");
			// Only 4:3 picture sizes at least photo_width wide are candidates, so the capture can
			// be scaled down to the photo size without first being scaled up.
			paras.setPreviewFrameRate(12);
			List<Camera.Size> pic_list = paras.getSupportedPictureSizes();
			List<Camera.Size> list1 = new ArrayList<Camera.Size>();
			for (int i = 0; i < pic_list.size(); i++) {
				Camera.Size curSize = pic_list.get(i);
				if (curSize.width * 3 == curSize.height * 4) {
					if (curSize.width >= photo_width) {
						list1.add(curSize);
					}
				}
			}
			// Devices list supported sizes in ascending or descending order. Comparing the two
			// ends picks the smallest 4:3 picture size that is still at least photo_width wide.
			// Example: with photo_width 1440 and sizes 640x480, 1600x1200 and 2048x1536, the
			// result is 1600x1200. If no size qualifies, the camera's default picture size is
			// kept.
			if (list1.isEmpty()) {
				// The camera's default picture size is kept.
			} else if (list1.get(0).width > list1.get(list1.size() - 1).width) {
				paras.setPictureSize(
						list1.get(list1.size() - 1).width,
						list1.get(list1.size() - 1).height);
			} else {
				paras.setPictureSize(list1.get(0).width,list1.get(0).height);
			}

			// Keeps only 4:3 preview sizes and picks the largest, found at whichever end of the
			// list holds the larger width; with 320x240, 640x480 and 1280x960 the choice is
			// 1280x960.
			List<Camera.Size> pre_size = paras.getSupportedPreviewSizes();
			List<Camera.Size> list2 = new ArrayList<Camera.Size>();
			for (int i = 0; i < pre_size.size(); i++) {
				Camera.Size tempSize = pre_size.get(i);
				if (tempSize.width * 3 == tempSize.height * 4) {
					list2.add(tempSize);
				}
			}
			if (list2.get(0).width > list2.get(list2.size() - 1).width) {
				paras.setPreviewSize(list2.get(0).width, list2.get(0).height);
			} else {
				paras.setPreviewSize(list2.get(list2.size() - 1).width,
						list2.get(list2.size() - 1).height);
			}
			paras.setPictureFormat(ImageFormat.JPEG);
			paras.set("jpeg-quality", 100);

			myCamera.setParameters(paras);
			// The sensor delivers landscape frames, so the preview is turned 90 degrees for the
			// portrait screen. This affects only the preview, which is why TakePicCallBack rotates
			// the captured JPEG itself.
			myCamera.setDisplayOrientation(90);
			// Needs the surface to exist; both callers run while it does, from surfaceCreated or
			// from a switch while preview is live.
			myCamera.setPreviewDisplay(myHolder);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Inflates the seven templates in a fixed order that initData, the viewLayout cases and the
	 * share event labels all depend on. It then takes the first seven children of the pagerLabel
	 * layout as page indicators, so that layout must have at least seven ImageView children, and
	 * focuses the first one.
	 */
	public void initBg() {
		bgContainer = new ArrayList<View>();
		getLayoutInflater();
		LayoutInflater li = LayoutInflater.from(this);
		bgContainer.add(li.inflate(R.layout.protrait_bg1_layout, null));
		bgContainer.add(li.inflate(R.layout.protrait_bg2_layout, null));
		bgContainer.add(li.inflate(R.layout.protrait_bg3_layout, null));
		bgContainer.add(li.inflate(R.layout.protrait_bg4_layout, null));
		bgContainer.add(li.inflate(R.layout.protrait_bg5_layout, null));
		bgContainer.add(li.inflate(R.layout.protrait_bg6_layout, null));
		bgContainer.add(li.inflate(R.layout.protrait_bg7_layout, null));

		ll = (LinearLayout) bgLayout.findViewById(R.id.pagerLabel);
		bgLabel = new ImageView[bgContainer.size()];
		ImageView tmp;
		for (int i = 0; i < bgLabel.length; i++) {
			tmp = (ImageView) ll.getChildAt(i);
			bgLabel[i] = tmp;
			bgLabel[i].setImageResource(R.drawable.page_indicator);
		}
		curLabel = 0;
		bgLabel[curLabel].setImageResource(R.drawable.page_indicator_focused);

		initData(today_step,today_floor,share_date);

	}

	/**
	 * Resets every indicator and then focuses one, so exactly one is highlighted; label must be a
	 * valid page index from 0 to 6.
	 */
	public void setCurLabel(int label) {
		for (int i = 0; i < bgLabel.length; i++) {
			bgLabel[i].setImageResource(R.drawable.page_indicator);
		}
		bgLabel[label].setImageResource(R.drawable.page_indicator_focused);
	}

	/**
	 * Rotates only the five main camera controls; the alternate controls used when isUnusual is
	 * set are not rotated.
	 */
	public void setRotation(int degree) {
		back_to_APP.setRotation(degree);
		camera_switch.setRotation(degree);
		take_Photo.setRotation(degree);
		splash_Light_control.setRotation(degree);
		photo_entry.setRotation(degree);
	}

	/**
	 * Serves the pre-inflated template views directly. Each view is its own page key, which is why
	 * isViewFromObject compares by identity. The same view objects are added and removed as pages
	 * scroll, so text set once by initData stays in place.
	 */
	class MyViewPagerAdapter extends PagerAdapter {
		private List<View> bgView;

		public MyViewPagerAdapter(List<View> bgView) {
			this.bgView = bgView;
		}

		@Override
		public int getCount() {
			return bgView.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Removing the view when it leaves the pager's window lets instantiateItem add the same
		 * object again later without it already having a parent.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(bgView.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(bgView.get(position), 0);
			return bgView.get(position);
		}

	}

	/**
	 * Ties the camera's lifetime to the preview surface: the camera is opened when the surface
	 * appears and released when it goes away, for example when the screen goes to the background.
	 */
	class HolderCallBack implements SurfaceHolder.Callback {

		/**
		 * Left empty because the preview size is fixed in initCameraParameters and is not
		 * recomputed when the surface changes.
		 */
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			// isPreview is set only after initCamera returns, so initCamera still sees false and
			// opens the camera; a later call while preview is running does nothing.
			initCamera();
			isPreview = true;
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Stops preview before release and clears the field, so the next surfaceCreated opens
			// a new back camera and later code can tell no camera is held.
			if (myCamera != null) {
				if (isPreview) {
					myCamera.stopPreview();
					isPreview = false;
				}
				myCamera.release();
				myCamera = null;
			}

		}

	}

	/**
	 * One listener for every control, dispatching on the view id. Most actions depend on which
	 * mode the screen is in, which the back label text and the visible control bar reflect.
	 */
	class ViewClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			mIntent = null;
			switch (v.getId()) {
			case R.id.back_app:
			case R.id.back_app_1:
			case R.id.back_app_2:
			case R.id.back_app_3:
				// The label text shows the mode: photo_to_cameraPreview sets the first text, which
				// closes the screen, and camera_to_photopteview sets the second, which goes back
				// to live preview and drops the photo bitmaps. The same check is made on the
				// alternate back controls.
				String command = ((TextView) v).getText().toString();
				if (command.equals("返回")) {

					finish();

				} else if (command.equals("取消")) {
					/**
					 * 预览界面非空闲状态，如果按返回按钮，需要只释放
					 * 当前图片位图所占内存，不用finish当前界面
					 * 
					 * */
					photo_to_cameraPreview();
					release();

				}
				break;

			case R.id.switch_camera:
			case R.id.switch_camera_1:
			case R.id.switch_camera_2:
			case R.id.switch_camera_3:
				switch_Camera();

				break;
			case R.id.entry_photos:
				// The orientation listener is stopped so the controls stay upright while the
				// picker is open. The reset to 0 is queued before the open-picker message, so
				// rotation is cleared first; photo_to_cameraPreview turns the listener back on.
				orientationChange.disable();
				pre_degree = 0;
				Message msg = new Message();
				msg.arg1 = pre_degree;
				msg.what = 4659;
				handler.sendMessage(msg);
				handler.sendEmptyMessage(4660);
				
				break;
			// Only the JPEG callback is passed, so the decoded image arrives in TakePicCallBack;
			// the guard flag stays set until camera_to_photopteview runs.
			case R.id.take_pic_bg:
				if(!isCameraing){
					isCameraing=true;
					
					Toast.makeText(EntryCameraActivity.this, "拍照中……", Toast.LENGTH_SHORT).show();
					view_way = 1;
					myCamera.takePicture(null, null, myJPEG);
				}
				break;
			case R.id.splash_light_control:
				// Toggles only between off and auto, pushes the change to the camera at once, and
				// updates the label to match the new state.
				if (flash_state == FLASH_OFF) {
					paras.setFlashMode("auto");
					myCamera.setParameters(paras);
					splash_Light_control.setText("自动");
					flash_state = FLASH_AUTO;

				} else if (flash_state == FLASH_AUTO) {
					paras.setFlashMode("off");
					myCamera.setParameters(paras);
					splash_Light_control.setText("关闭");
					flash_state = FLASH_OFF;
				}
				break;
			case R.id.save_sd_card:
				// Renders the current template at the photo's size, draws it over src_photo, and
				// inserts the result into the media store under the current time in milliseconds;
				// a null return from insertImage means the insert failed. This is reachable only
				// in photo mode, where src_photo has been set.
				bg_photo = ViewToBitmap(curLabel, pre_degree, view_way,src_photo);
				end_photo = compoundPic(src_photo, bg_photo);
				String end_photo_name = System.currentTimeMillis() + "";
				String flag = MediaStore.Images.Media.insertImage(
						getContentResolver(), end_photo, end_photo_name, "");
				if (flag == null) {
					Toast.makeText(EntryCameraActivity.this, "保存本地失败",
							Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(EntryCameraActivity.this, "保存本地成功",
							Toast.LENGTH_SHORT).show();

				}
				// The saved image becomes the gallery button's thumbnail before the fields are
				// cleared, so that view keeps its own reference to it.
				photo_entry.setImageBitmap(end_photo);
				release();
				photo_to_cameraPreview();
				break;
			case R.id.share_in_freinds:
			
				// Records the share target and then the template number, which is curLabel + 1,
				// through the inherited setTagEvent.
				setTagEvent("android-Share to","Share to","wechat friends");
				switch(curLabel){
				case 0:setTagEvent("android-Way to share","Camera","template 1");break;
				case 1:setTagEvent("android-Way to share","Camera","template 2");break;
				case 2:setTagEvent("android-Way to share","Camera","template 3");break;
				case 3:setTagEvent("android-Way to share","Camera","template 4");break;
				case 4:setTagEvent("android-Way to share","Camera","template 5");break;
				case 5:setTagEvent("android-Way to share","Camera","template 6");break;
				case 6:setTagEvent("android-Way to share","Camera","template 7");break;
				default:break;
				}
				// The break leaves the outer switch, so when the messaging app is missing nothing
				// is rendered or shared.
				if(!ShareUtils.isWXAppInstalled(mContext)){
					ToastUtils.showShort(mContext, "您需要先安装微信才能分享给好友");
					break;
				}
				Toast.makeText(EntryCameraActivity.this, "分享至朋友圈中……", Toast.LENGTH_SHORT).show();
				bg_photo = ViewToBitmap(curLabel, pre_degree, view_way,src_photo);
				end_photo = compoundPic(src_photo, bg_photo);
				photoPreview.setImageBitmap(end_photo);
				Bitmap share_picture_1=Bitmap.createBitmap(end_photo);
				
				ShareInfo shareInfo2Friends = new ShareInfo();
				shareInfo2Friends.setImage(share_picture_1);
				ShareUtils.shareToWeiXinFriends(EntryCameraActivity.this, shareInfo2Friends);
				
				
				// After sharing, the back label decides what follows: the preview label closes the
				// screen, and the photo-mode label returns to live preview and drops the bitmaps.
				String backtext = back_to_APP.getText().toString();
				if (backtext.equals("返回")) {

					finish();

				} else if (backtext.equals("取消")) {
					photo_to_cameraPreview();
					release();

				}

				break;
			case R.id.share_in_weixin:
				
				setTagEvent("android-Share to","Share to","Wechat");
				switch(curLabel){
				case 0:setTagEvent("android-Way to share","Camera","template 1");break;
				case 1:setTagEvent("android-Way to share","Camera","template 2");break;
				case 2:setTagEvent("android-Way to share","Camera","template 3");break;
				case 3:setTagEvent("android-Way to share","Camera","template 4");break;
				case 4:setTagEvent("android-Way to share","Camera","template 5");break;
				case 5:setTagEvent("android-Way to share","Camera","template 6");break;
				case 6:setTagEvent("android-Way to share","Camera","template 7");break;
				default:break;
				}
				if(!ShareUtils.isWXAppInstalled(mContext)){
					ToastUtils.showShort(mContext, "您需要先安装微信才能分享给好友");
					break;
				}
				Toast.makeText(EntryCameraActivity.this, "分享至“微信”当中……", Toast.LENGTH_SHORT).show();
				
				bg_photo = ViewToBitmap(curLabel, pre_degree, view_way,
						src_photo);
				end_photo = compoundPic(src_photo, bg_photo);
				photoPreview.setImageBitmap(end_photo);
				Bitmap share_picture_2=Bitmap.createBitmap(end_photo);
				ShareInfo shareInfo2Weixin = new ShareInfo();
				shareInfo2Weixin.setImage(share_picture_2);
				ShareUtils.shareToWeiXin(EntryCameraActivity.this, shareInfo2Weixin);
				
				String backtext2 = back_to_APP.getText().toString();
				if (backtext2.equals("返回")) {

					finish();

				} else if (backtext2.equals("取消")) {
					photo_to_cameraPreview();
					release();

				}
				
				// |实现在微信中分享
				break;
			// Unlike the other two share targets there is no install check and no change of mode
			// afterwards; the screen stays on the composed photo. The intro text joins the date,
			// step count and floor count from the extras.
			case R.id.share_in_weibo:
				setTagEvent("android-Share to","Share to","weibo");
				switch(curLabel){
				case 0:setTagEvent("android-Way to share","Camera","template 1");break;
				case 1:setTagEvent("android-Way to share","Camera","template 2");break;
				case 2:setTagEvent("android-Way to share","Camera","template 3");break;
				case 3:setTagEvent("android-Way to share","Camera","template 4");break;
				case 4:setTagEvent("android-Way to share","Camera","template 5");break;
				case 5:setTagEvent("android-Way to share","Camera","template 6");break;
				case 6:setTagEvent("android-Way to share","Camera","template 7");break;
				default:break;
				}
				Toast.makeText(EntryCameraActivity.this, "分享至“新浪”微博中……", Toast.LENGTH_SHORT).show();
				
				bg_photo = ViewToBitmap(curLabel, pre_degree, view_way,
						src_photo);
				end_photo = compoundPic(src_photo, bg_photo);
				photoPreview.setImageBitmap(end_photo);
				
				ShareInfo share2weibo = new ShareInfo();
				share2weibo.setImage(end_photo);
				share2weibo.setTitle("微博分享");
				String info=share_date+"共走了"+today_step+"步，爬了"+today_floor+"层楼。";
				share2weibo.setIntro(info);
				ShareUtils.share2weibo(EntryCameraActivity.this, share2weibo);
				break;
			default:
				break;
			}
		}
		/**
		 * Only clears the three bitmap fields so the next capture or pick starts from null; views
		 * that still show one of these bitmaps keep their own reference.
		 */
		public void release() {
			if (bg_photo != null && !bg_photo.isRecycled()) {
				bg_photo = null;
			}
			if (src_photo != null && !src_photo.isRecycled()) {
				src_photo = null;
			}
			if (end_photo != null && !end_photo.isRecycled()) {
				end_photo = null;
			}
		}

	}
	/**
	 * Parses the string form of the SDK level; a value that is not a number gives 0, which
	 * initView treats as too old and hides the camera switch.
	 */
	public int getAndroidSDKVersion() {  
        int version = 0;  
        try {  
            version = Integer.valueOf(Build.VERSION.SDK);  
        } catch (NumberFormatException e) {     
        }  
        return version;  
    }  
	

	/**
	 * Uses the last front-facing camera id found, or 0 if there is none. The current camera is
	 * released before another is opened, because only one can be open at a time. With ids 0 (back)
	 * and 1 (front), a switch from the back camera opens 1, and the next switch reopens the
	 * default camera.
	 */
	public void switch_Camera() {
		int front_camera_id = 0;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				front_camera_id = i;
			}
		}
		myCamera.stopPreview();
		myCamera.release();
		myCamera = null;
		if (camera_state == BACK_CAMERA) {
			myCamera = Camera.open(front_camera_id);
			camera_state = FRONT_CAMERA;

			initCameraParameters();
		} else if (camera_state == FRONT_CAMERA) {
			myCamera = Camera.open();
			camera_state = BACK_CAMERA;
			initCameraParameters();

		}
		myCamera.startPreview();

	}

	/**
	 * Returns a new ARGB_8888 bitmap the size of src, with src drawn first and the template drawn
	 * on top from the top-left corner. Parts of the template beyond src are clipped, and when bg
	 * is null src itself is returned with nothing drawn.
	 */
	public Bitmap compoundPic(Bitmap src, Bitmap bg) {
		if (bg != null) {
			int src_width = src.getWidth();
			int src_height = src.getHeight();
			Bitmap newPic = Bitmap.createBitmap(src_width, src_height,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newPic);
			canvas.drawBitmap(src, 0, 0, null);
			canvas.drawBitmap(bg, 0, 0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return newPic;
		}
		return src;

	}

	/**
	 * Decodes the JPEG, scales it to the landscape photo size (for example 1440x1080), and then
	 * picks a rotation from the orientation at capture time. Upright captures are turned 90
	 * degrees for the back camera or 270 for the front one to match the portrait preview; bucket 1
	 * uses 180 and bucket 2 uses 0, keeping a landscape image. The result becomes src_photo and
	 * the screen switches to photo mode.
	 */
	class TakePicCallBack implements Camera.PictureCallback {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			src_photo = BitmapFactory.decodeByteArray(data, 0, data.length);
			src_photo = Bitmap.createScaledBitmap(src_photo, photo_width,
					photo_height, true);
			if (pre_degree == 0) {
				if (camera_state == FRONT_CAMERA) {
					src_photo = Util.rotate(src_photo, 270);
				} else {
					src_photo = Util.rotate(src_photo, 90);
				}

			} else if (pre_degree == 1) {
				src_photo = Util.rotate(src_photo, 180);
			} else if (pre_degree == 2) {
				src_photo = Util.rotate(src_photo, 0);
			}
			camera_to_photopteview(src_photo, 1);

		}

	}

	/**
	 * Switches the screen from live preview to showing a still image. Clearing isCameraing allows
	 * the next capture, and stopping the orientation listener freezes pre_degree, which later
	 * compositing relies on. The back label changes to the photo-mode text, and the preview and
	 * camera controls are hidden in favour of the image and share controls. When isUnusual is set,
	 * the alternate top controls are switched as well.
	 */
	public void camera_to_photopteview(Bitmap photo, int way) {
		isCameraing=false;
		orientationChange.disable();
		back_to_APP.setText("取消");
		camera_switch.setVisibility(View.INVISIBLE);
		if (isUnusual) {
			back_to_app1.setText("取消");
			switch_camera_bg_1.setVisibility(View.GONE);
			top_fun_part1.setVisibility(View.VISIBLE);
			land_left_top_part.setVisibility(View.GONE);
			land_right_top_part.setVisibility(View.GONE);
		}
		back_to_APP.setRotation(0);
		cameraPreview.setVisibility(View.GONE);
		photoPreview.setVisibility(View.VISIBLE);
		camera_preview_fun.setVisibility(View.GONE);
		photo_preview_fun.setVisibility(View.VISIBLE);
		bgLayout.setRotation(0);

		// A portrait capture gets an overlay the same size as the image. A landscape one gets
		// height photo_height * photo_height / photo_width plus the adjust3 spacer, for example
		// 1080 * 1080 / 1440 + 160 = 970, and the spacers are hidden.
		if (way == 1) {
			photoPreview.setImageBitmap(photo);
			if (pre_degree == 0) {
				bgLayout.getLayoutParams().width = photo_height;
				bgLayout.getLayoutParams().height = photo_width;
			} else if (pre_degree == 1 || pre_degree == 2) {
				bgLayout.getLayoutParams().width = photo_height;
				bgLayout.getLayoutParams().height = photo_height * photo_height
						/ photo_width + adjust3.getLayoutParams().height;
				adjust1.setVisibility(View.GONE);
				adjust2.setVisibility(View.GONE);
				adjust3.setVisibility(View.INVISIBLE);
			}

		} else if (way == 2) {
			// Gallery images are fitted by setPagerSize, which also resizes the pager, and the
			// fitted bitmap replaces src_photo so that save and share composite over it.
			src_photo = setPagerSize(photo);

			photoPreview.setImageBitmap(src_photo);
		}

	}

	/*
	 * 相机预览界面需要做的改变
	 */
	public void photo_to_cameraPreview() {
		// Reverses camera_to_photopteview: restores the back label text that closes the screen,
		// shows the preview and camera controls again, and turns the orientation listener back on.
		// The pager size goes back to -1, which is MATCH_PARENT, undoing setPagerSize. The queued
		// rotation of 0 straightens the controls, and the next sensor reading sends a new rotation
		// if the device is turned.
		back_to_APP.setText("返回");
		camera_switch.setVisibility(View.VISIBLE);
		if (isUnusual) {
			back_to_app1.setText("返回");
			switch_camera_bg_1.setVisibility(View.VISIBLE);
		}

		cameraPreview.setVisibility(View.VISIBLE);
		photoPreview.setVisibility(View.GONE);
		camera_preview_fun.setVisibility(View.VISIBLE);
		photo_preview_fun.setVisibility(View.GONE);
		adjust3.setVisibility(View.GONE);
		orientationChange.enable();
		myPager.getLayoutParams().height = -1;
		myPager.getLayoutParams().width = -1;

		Message msg = new Message();
		msg.what = 4659;
		msg.arg1 = 0;
		handler.sendMessage(msg);
	}

	/**
	 * 获取原图中指定view的位图，主要用于实现在图片选择界面，截取背景图片部分
	 * 
	 * @param label
	 *            指定viewpager当前的页面
	 * @param cur_degree
	 *            此时的旋转角度
	 * @param way
	 *            使用拍照还是相册
	 * @param src
	 *            相册文件中的所选图片
	 * @return 当前指定背景图片的位图
	 */

	public Bitmap ViewToBitmap(int label, int cur_degree, int way,
			Bitmap src) {
		// Lays out the chosen template view by hand and renders it through its drawing cache. The
		// returned bitmap belongs to that cache, which is why each caller passes it straight to
		// compoundPic. src is used only in gallery mode, for its size.
		View view = bgContainer.get(label);
		view.setDrawingCacheEnabled(true);

		viewLayout(view, cur_degree, way,src);
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}

	/**
	 * 实现提取的View部分的缩放旋转
	 * 
	 * @param view
	 *            指定该view
	 * @param cur_degree
	 *            此时的旋转角度
	 * @param way
	 *            使用拍照还是相册
	 * @param bitmap
	 *            用于获取图片的位图宽高信息
	 */

	public void viewLayout(View view, int cur_degree, int way,Bitmap bitmap) {

		// For an upright capture the root only gets the portrait photo frame. For a landscape
		// capture it gets the landscape frame, and the key children of the current template are
		// placed in pixels using the values from getBgSize. The switch reads curLabel; every
		// caller passes curLabel as label, so both agree.
		if (way == CAMERA_PHOTO) {
			if (cur_degree == 0) {
				view.layout(0, 0, photo_height, photo_width);
			} else {
				view.layout(0, 0, photo_width, photo_height);
				switch (curLabel) {
				case 0:
					// Anchors the first template's box 10 pixels from the left at the top; the
					// second case mirrors it on the right edge. For example, with photo_width 1440
					// and a box width of 300 the second spans x 1130 to 1430.
					view.findViewById(R.id.bg1_alpha).layout(10, 0,
							10 + bg1_2_width, bg1_2_height);
					break;
				case 1:
					view.findViewById(R.id.bg2_alpha).layout(
							photo_width - bg1_2_width - 10, 0, photo_width - 10,
							bg1_2_height);

					break;
				case 2:
					// The third and fourth templates put a strip of height bg3_4_height along the
					// bottom, split into two halves; the date box is right-aligned inside the
					// strip, bg3_4_time_margin in from the edge.
					view.findViewById(R.id.bg3_alpha).layout(0,
							photo_height - bg3_4_height, photo_width,
							photo_height);
					view.findViewById(R.id.bg3_show_floor_time_bg).layout(0,
							bg3_4_height / 2, photo_width, bg3_4_height);
					view.findViewById(R.id.bg3_show_time_bg)
							.layout(
									photo_width - bg3_4_time_margin
											- bg3_4_time_obnetia_logo_width,
									bg3_4_height / 2 - bg3_4_obnetia_logo_margin
											- bg3_4_time_obnetia_logo_height,
									photo_width - bg3_4_time_margin,
									bg3_4_height / 2 - bg3_4_obnetia_logo_margin);

					break;
				case 3:
					view.findViewById(R.id.bg4_alpha).layout(0,
							photo_height - bg3_4_height, photo_width,
							photo_height);
					view.findViewById(R.id.bg4_show_step_bg).layout(0, 0,
							photo_width, bg3_4_height / 2);
					view.findViewById(R.id.bg4_show_step_content).layout(
							photo_width - screenWidth, 0, photo_width,
							bg3_4_height / 2);
					view.findViewById(R.id.bg4_show_floor_time_bg).layout(0,
							bg3_4_height / 2, photo_width, bg3_4_height);
					view.findViewById(R.id.bg4_show_floor_bg).layout(
							photo_width - bg4_step_content_width, 0,
							photo_width, bg3_4_height / 2);

					break;
				case 4:
					// The fifth and sixth templates lift their strip bg5_6_margin_bottom above the
					// bottom edge; the inner time band sits near the bottom of the strip, and the
					// time or logo is right-aligned within it.
					view.findViewById(R.id.bg5_alpha).layout(
							0,
							photo_height - bg5_6_height - bg5_6_margin_bottom,
							photo_width, photo_height - bg5_6_margin_bottom);
					view.findViewById(R.id.bg5_show_time_obnetia_logo_bg)
							.layout(
									0,
									bg5_6_height
											- bg5_6_time_bg_height
											- bg5_6_show_time_obnetia_logo_bg_margin_bottom,
									photo_width,
									bg5_6_height
											- bg5_6_show_time_obnetia_logo_bg_margin_bottom);
					view.findViewById(R.id.bg5_show_time)
							.layout(
									photo_width - bg5_show_time_width
											- bg5_show_time_margin_right,
									0,
									photo_width - bg5_show_time_margin_right,
									bg5_6_time_bg_height);
					break;
				case 5:
					view.findViewById(R.id.bg6_alpha).layout(
							0,
							photo_height - bg5_6_height - bg5_6_margin_bottom,
							photo_width, photo_height - bg5_6_margin_bottom);
					view.findViewById(R.id.bg6_show_time_obnetia_logo_bg)
							.layout(
									40,
									bg5_6_height
											- bg5_6_time_bg_height
											- bg5_6_show_time_obnetia_logo_bg_margin_bottom,
									photo_width,
									bg5_6_height
											- bg5_6_show_time_obnetia_logo_bg_margin_bottom);
					view.findViewById(R.id.bg6_obnetia_logo)
							.layout(
									photo_width
											- bg6_show_time_obnetia_logo_bg_margin_left
											- bg6_obnetia_logo_margin_left
											- obnetia_logo_width,
									bg5_6_time_bg_height - obnetia_logo_height
											- bg6_obnetia_logo_margin_bottom,
									photo_width
											- bg6_show_time_obnetia_logo_bg_margin_left
											- bg6_obnetia_logo_margin_left,
									bg5_6_time_bg_height
											- bg6_obnetia_logo_margin_bottom);
					break;
				case 6:
					// The seventh template places its strip of height bg7_height at the bottom,
					// its translucent band at the bottom of that strip, and the icon and time
					// against the right edge.
					view.findViewById(R.id.bg7_alpha).layout(0,
							photo_height - bg7_height, photo_width,
							photo_height);
					view.findViewById(R.id.bg7_alpha_bg).layout(0,
							bg7_height - bg7_alpha_height, photo_width,
							bg7_height);
					view.findViewById(R.id.bg7_step_obnetia_icon)
							.layout(
									photo_width - bg7_obnetia_icon_width,
									0,
									photo_width,
									bg7_obnetia_icon_height);

					view.findViewById(R.id.bg7_show_time).layout(
							photo_width - bg7_show_time_width
									- bg7_time_maigin_right,
							bg7_alpha_height - bg7_obnetia_logo_time_margin_bottom
									- bg7_show_time_margin,
							photo_width - bg7_time_maigin_right,
							bg7_alpha_height - bg7_obnetia_logo_time_margin_bottom);
					break;
				default:
					break;

				}

			}
		} else if (way == ALBUM_PHOTO) {
			/*
			 * 如果是使用相册中的图片，其实和横屏更新操作有一些相似之处 但是其view的位图宽高需要由所选图片的宽高决定
			 * */
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Log.e("相片大小", width + " " + height);
			view.layout(0, 0, width, height);

			switch (curLabel) {
			case 0:
				view.findViewById(R.id.bg1_alpha).layout(10, 0,
						10 + bg1_2_width, bg1_2_height);
				break;
			case 1:
				view.findViewById(R.id.bg2_alpha).layout(
						width - bg1_2_width - 10, 0, width - 10, bg1_2_height);

				break;
			case 2:
				view.findViewById(R.id.bg3_alpha).layout(0,
						height - bg3_4_height, width, height);
				view.findViewById(R.id.bg3_show_floor_time_bg).layout(0,
						bg3_4_height / 2, width, bg3_4_height);
				view.findViewById(R.id.bg3_show_time_bg)
						.layout(
								width - bg3_4_time_margin
										- bg3_4_time_obnetia_logo_width,
								bg3_4_height / 2 - bg3_4_obnetia_logo_margin
										- bg3_4_time_obnetia_logo_height, width
										- bg3_4_time_margin,
								bg3_4_height / 2 - bg3_4_obnetia_logo_margin);

				break;
			case 3:
				view.findViewById(R.id.bg4_alpha).layout(0,
						height - bg3_4_height, width, height);
				view.findViewById(R.id.bg4_show_step_bg).layout(0, 0, width,
						bg3_4_height / 2);
				view.findViewById(R.id.bg4_show_step_content).layout(
						width - bg4_step_content_width, 0, width,
						bg3_4_height / 2);
				view.findViewById(R.id.bg4_show_floor_time_bg).layout(0,
						bg3_4_height / 2, width, bg3_4_height);
				view.findViewById(R.id.bg4_show_floor_bg).layout(
						width - bg4_step_content_width, 0, width,
						bg3_4_height / 2);
				break;
			case 4:
				view.findViewById(R.id.bg5_alpha).layout(0,
						height - bg5_6_height - bg5_6_margin_bottom, width,
						height - bg5_6_margin_bottom);
				view.findViewById(R.id.bg5_show_time_obnetia_logo_bg)
						.layout(
								0,
								bg5_6_height
										- bg5_6_time_bg_height
										- bg5_6_show_time_obnetia_logo_bg_margin_bottom,
								width,
								bg5_6_height
										- bg5_6_show_time_obnetia_logo_bg_margin_bottom);
				view.findViewById(R.id.bg5_show_time).layout(
						width - bg5_show_time_width
								- bg5_show_time_margin_right, 0,
						width - bg5_show_time_margin_right,
						bg5_6_time_bg_height);
				break;
			case 5:
				view.findViewById(R.id.bg6_alpha).layout(0,
						height - bg5_6_height - bg5_6_margin_bottom, width,
						height - bg5_6_margin_bottom);
				view.findViewById(R.id.bg6_show_time_obnetia_logo_bg)
						.layout(
								40,
								bg5_6_height
										- bg5_6_time_bg_height
										- bg5_6_show_time_obnetia_logo_bg_margin_bottom,
								width,
								bg5_6_height
										- bg5_6_show_time_obnetia_logo_bg_margin_bottom);
				view.findViewById(R.id.bg6_obnetia_logo).layout(
						width - bg6_show_time_obnetia_logo_bg_margin_left
								- bg6_obnetia_logo_margin_left - obnetia_logo_width,
						bg5_6_time_bg_height - obnetia_logo_height
								- bg6_obnetia_logo_margin_bottom,
						width - bg6_show_time_obnetia_logo_bg_margin_left
								- bg6_obnetia_logo_margin_left,
						bg5_6_time_bg_height - bg6_obnetia_logo_margin_bottom);
				break;
			case 6:
				view.findViewById(R.id.bg7_alpha).layout(0,
						height - bg7_height, width, height);
				view.findViewById(R.id.bg7_alpha_bg).layout(0,
						bg7_height - bg7_alpha_height, width, bg7_height);
				view.findViewById(R.id.bg7_step_obnetia_icon).layout(
						width - bg7_obnetia_icon_width, 0, width, bg7_height);

				view.findViewById(R.id.bg7_show_time).layout(
						width - bg7_show_time_width - bg7_time_maigin_right,
						bg7_alpha_height - bg7_obnetia_logo_time_margin_bottom
								- bg7_show_time_margin,
						width - bg7_time_maigin_right,
						bg7_alpha_height - bg7_obnetia_logo_time_margin_bottom);
				break;
			default:
				break;

			}

		}

	}

	@Override
	public void onPageSelected(int position) {
		// Keeps curLabel equal to the visible page, so the indicator, the template chosen for
		// compositing and the share event labels all follow the last swipe.
		curLabel = position;
		setCurLabel(curLabel);

	}

	/**
	 * Scroll state and scroll offsets are not needed; only the final page choice matters.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float pixelsOffset,
			int positionOffsetPixels) {
	}

	/***
	 * 从相册返回
	 * 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful pick with data posts the image URI to the handler, which decodes it and
		// enters photo mode. A cancelled pick, or one with no data, calls photo_to_cameraPreview,
		// which also turns the orientation listener back on after the album button turned it off.
		// The superclass is called last in every case.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_INTO_ALBUM:
				if (null != data) {
					Uri originalUri = data.getData();
					Message msg = new Message();
					msg.what = 4661;
					msg.obj = originalUri;
					handler.sendMessage(msg);
				} else
					photo_to_cameraPreview();
				break;

			}
		} else
			photo_to_cameraPreview();
		super.onActivityResult(requestCode, resultCode, data);
	}
}

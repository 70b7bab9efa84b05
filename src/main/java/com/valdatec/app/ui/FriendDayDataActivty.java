/*
 * Shows a friend's daily sport data as a swipeable gallery with one page per date, and can run a
 * manual sync of the bound pedometer. initVariable and initView build the business objects,
 * dialogs and adapter, then onResume loads this month's day data, from the server when online and
 * then from local storage, into mMapDaySportDataModels. Its keys, sorted, become mListDates, which
 * the adapter reads by position. Worker threads never touch views directly; they post codes to
 * DayHandler or use runOnUiThread, and DayHandler turns the codes into toasts, re-login, page
 * reloads and the sync slide animations. A sync starts from message 3, which runs SyncTask;
 * SyncTask chooses a server-only fetch or a Bluetooth sync through manualSyncV2 from the bound
 * device's sub type.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtanix.ble.BleConnector;
import com.ixtanix.ble.BleDevice;
import com.ixtanix.ble.BleProtocolHelper;
import com.ixtanix.ble.BleProtocolHelper.BleClosedException;
import com.ixtanix.ble.BleProtocolHelper.BleDisconnectedException;
import com.ixtanix.ble.BleProtocolHelper.BleSendErrorException;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData.DataCfgBytes;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData.DataCluesBytes;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData.DataGoalBytes;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData.DataSyncInfo;
import com.valdatec.app.R;
import com.valdatec.app.biz.FriendRankingBiz;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.biz.PedometerConfigBiz;
import com.valdatec.app.biz.PersonalInfoBiz;
import com.valdatec.app.biz.ShareBiz;
import com.valdatec.app.biz.SportDataBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.biz.UserSportDataStatisticsBiz;
import com.valdatec.app.biz.support.ShareInfo;
import com.valdatec.app.db.model.DaySportDataModel;
import com.valdatec.app.db.model.PersonalInfoModel;
import com.valdatec.app.db.model.UserDeviceRelationModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.support.Handler_Manager;
import com.valdatec.app.ui.widget.CircleProgress;
import com.valdatec.app.ui.widget.MyCycleView;
import com.valdatec.app.ui.widget.MyGallery;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.NumUtils;
import com.valdatec.app.util.ShareUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FriendDayDataActivty extends BaseActivity implements OnClickListener {

	/**
	 * Key under which this screen registers with ExitActivity, and the log tag.
	 */
	private static final String TAG = "FriendDayDataActivty";

	/**
	 * Offset for the sync message codes, which run from 101 to 107, apart from the plain codes 3,
	 * 10, 14, 27 and 1000 to 1004 that DayHandler also handles.
	 */
	private static final int MSG_SYNC_BASE = 100;

	/**
	 * Posted when the Bluetooth scan finds no matching device; DayHandler shows a
	 * press-the-pedometer toast and sends 8 to "main".
	 */
	private static final int MSG_SYNC_PEDOMETER_NOT_FOUND = MSG_SYNC_BASE + 1;

	/**
	 * Posted when connecting to the scanned device fails; handled like the not-found case with a
	 * different toast.
	 */
	private static final int MSG_SYNC_CONNECT_PEDOMETER_FAIL = MSG_SYNC_BASE + 2;

	/**
	 * Posted by the offline sync path when the bound device can't sync over Bluetooth, so the user
	 * is told to connect to a network.
	 */
	private static final int MSG_SYNC_NEED_NETWORK = MSG_SYNC_BASE + 3;

	/**
	 * Reloads this month's data from local storage and selects the newest page; shares its handler
	 * case with code 14.
	 */
	private static final int MSG_SYNC_UPDATE_UI = MSG_SYNC_BASE + 4;

	/**
	 * Slides the gallery down by a tenth of the screen height and shows msg.obj as the sync notice
	 * text.
	 */
	private static final int MSG_SYNC_POP_DOWN = MSG_SYNC_BASE + 5;

	/**
	 * Slides the gallery back up and hides the sync notice; SyncTask posts it in finally blocks,
	 * so it follows every POP_DOWN it sends.
	 */
	private static final int MSG_SYNC_POP_UP = MSG_SYNC_BASE + 6;

	/**
	 * Toast for a sync attempt with no bound device, meaning sub type 0 or no relation record.
	 */
	private static final int MSG_SYNC_WITH_NO_DEVICE = MSG_SYNC_BASE + 7;

	private static final int MAX_THREAD_COUNT = 3;

	private ShareBiz mShareBiz;

	private FriendRankingBiz mFirendRankingBiz;

	/**
	 * Fetches day data from the server (queryDayDS), reads it back from local storage
	 * (queryDayDB), and caches and uploads pedometer data during a Bluetooth sync.
	 */
	private SportDataBiz mSportDataBiz;

	private PersonalInfoBiz mPersonalInfoBiz;

	private FriendRankingBiz mFriendRankingBiz;

	private UserDeviceRelationBiz mUserDeviceRelationBiz;

	private PedometerConfigBiz mPedometerConfigBiz;

	/**
	 * Supplies mEarliestRecordTime, the oldest day that has data for this friend.
	 */
	private UserSportDataStatisticsBiz mUserSportDataStatisticsBiz;

	private ImageBiz mImageBiz;

	private Context mContext;

	private LayoutInflater mInflater;

	/**
	 * Day data keyed by the day's "yyyy-MM-dd HH:mm:ss" string; each getLocalDayData passes the
	 * current map in and stores whatever map queryDayDB returns.
	 */
	private Map<String, DaySportDataModel> mMapDaySportDataModels;

	private Resources mResources;

	private ActionBar mActionBar;

	private Typeface mTypeface;

	private AlertDialog mShareDialog;

	private DayHandler mDayHandler;

	/**
	 * Sorted keys of mMapDaySportDataModels; gallery position i shows day mListDates.get(i), so
	 * index 0 is the oldest loaded day and the last index the newest.
	 */
	private List<String> mListDates;

	/**
	 * Start of the current-month range, recomputed on each refreshing onResume.
	 */
	private String mThisMonthFirstDay;

	/**
	 * End of the current-month range: the time TimeUtils.modDay(now, 1) returns, formatted with a
	 * 24-hour "kk" field.
	 */
	private String mThisMonthNextDay;

	/**
	 * Set to the same string as mThisMonthNextDay and passed as the half-hour end bound during
	 * sync.
	 */
	private String mThisWeekNextHalfHour;

	private String mThisWeekFirstHalfHour;

	private String mLastWeekFirstHalfHour;

	/**
	 * Compared at day precision with the selected page to decide whether older data can still be
	 * loaded and whether to dim the "before" arrow.
	 */
	private String mEarliestRecordTime;

	/**
	 * Week-start strings; getNetHalfHourData removes its week from this list when it finishes.
	 */
	private List<String> mListWeekLoad;

	private TextView syncing_notice;

	/**
	 * Screen height in pixels; a tenth of it sizes the sync notice and is the distance the gallery
	 * slides during sync.
	 */
	private int mHeight;

	private int mWidth;

	private MyGallery mGallery;

	private RelativeLayout daydata_cover;

	/**
	 * Date string of the selected page, sent to the share calls.
	 */
	private String mCurrentDate;

	private View mMenuShareView;

	private View mShareToWxSessionView;

	private View mShareToWxTimelineView;

	private GalleryAdapter mGalleryAdapter;

	private ProgressDialog mDealDialog;

	private RelativeLayout today_main_layout;

	private RelativeLayout today_loading;

	private RelativeLayout daydata_notice_layout;

	private TextView daydata_notice;

	private TextView today_sync_notice;

	/**
	 * Scale and alpha animations shared by every page's step/distance toggle; each click replaces
	 * their listeners, so only the latest click's chain runs.
	 */
	private Animation scal_s_Anim;
	private Animation scal_b_Anim;
	private Animation alpah_Enter_Amin;
	private Animation alpah_Out_Amin;

	private String mUserId;

	private String uName;

	private PersonalInfoModel mPersonalInfoModel;

	/**
	 * Set true once the first load has posted its UI update; until then message 3 refuses to start
	 * a sync.
	 */
	private boolean isLoadOver = false;

	/**
	 * Fixed at 2 in this class, so getView lays out the v2 page; 3 would select the v3 layout and
	 * sleep area.
	 */
	private int mIDOVersion = 2;

	private AlertDialog mModifyDialog;

	private View mModifyDialogView;

	private TextView mTvModifyDialogContent1;

	private TextView mTvModifyDialogContent2;

	private Button mBtnModifyDialogConfrim;

	private Button mBtnModifyDialogCancel;

	/**
	 * Set before sharing or opening the calorie or sleep screens, so the next onResume skips one
	 * reload and the current page stays selected.
	 */
	private boolean isNeedFresh = false;

	private int mCurrentThreadCount = 0;

	/**
	 * The friend's device relation, loaded in onResume; null means no bound device, which gives no
	 * advertise name, sub type 0 in SyncTask, and the no-binding row in the sync animations.
	 */
	private UserDeviceRelationModel mUserDeviceRelationModel;

	/**
	 * Friend ranking from local storage, shown on every page; it stays 0 if initVariable throws
	 * before reading it.
	 */
	private int mRanking = 0;

	/**
	 * Written only by manualSyncV2 from the result of writing config to the device; SyncTask
	 * confirms to the server only when both this flag and mIsCluesIssued are true.
	 */
	private boolean mIsCfgIssued = false;

	private boolean mIsCluesIssued = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initVariable must run before initView, because initView reads mDayHandler,
		// mPersonalInfoBiz and, through the GalleryAdapter constructor, mEarliestRecordTime.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.day_);
		initVariable();
		initView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// The up button leaves the same way as the back key: result code 1, finish, and the same
		// exit animation.
		case android.R.id.home:
			setResult(1);
			finish();
			overridePendingTransition(R.anim.rank_alpha_in,
					R.anim.slide_right_out);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Only the first back event is handled here (repeat count 0); repeats and other keys go to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			setResult(1);
			finish();
			overridePendingTransition(R.anim.rank_alpha_in,
					R.anim.slide_right_out);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The load runs only when no outgoing screen set isNeedFresh; otherwise the flag is just
		// cleared so that the next resume refreshes again.
		if (!isNeedFresh) {
			isNeedFresh=false;
			// The 300 ms delayed runnable runs on the main thread, because mDayHandler was created
			// there, so the database queries in it also run on the main thread.
			mDayHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Reloads personal info; a ReLoginException becomes message 1000 carrying
						// a text chosen by its type, 1 or 2.
						mPersonalInfoModel = mPersonalInfoBiz.queryDB();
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
						mDayHandler.obtainMessage(
								1000, strMsg)
								.sendToTarget();
					}
					// Ranges are computed from a single clock reading, so the month and week
					// bounds agree with each other.
					long lCurMillis = System.currentTimeMillis();
					long lDayTo = TimeUtils.modDay(lCurMillis, 1);
					mThisMonthFirstDay = TimeUtils.getFirstDayInMonth(lCurMillis);
					mThisMonthNextDay = TimeUtils.format(lDayTo,
							"yyyy-MM-dd kk:mm:ss");

					mThisWeekFirstHalfHour = TimeUtils.getFirstDayInWeek(lCurMillis);
					// Start of last week; SyncTask passes it as the half-hour range start.
					mLastWeekFirstHalfHour = TimeUtils.getFirstDayLastWeek(lCurMillis);
					mThisWeekNextHalfHour = mThisMonthNextDay;

					// Refreshed on every load so the sync path and the animations follow the
					// latest binding.
					mUserDeviceRelationModel = mUserDeviceRelationBiz
							.queryUserPedometerRelationDB(mUserId);
					if (mUserDeviceRelationModel == null) {
					}
					// Online path: fetch on a worker thread, then rebuild from local storage on
					// the UI thread; the offline path below skips the fetch.
					if (HttpUtils.isNetworkAvailable(mContext)) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Repeats the fetch for as long as queryDayDS returns 717; any
									// other return ends the loop, and exceptions map to handler
									// codes 1001 to 1004 or 1000.
									while (mSportDataBiz.queryDayDS(mUserId,
											mThisMonthFirstDay, mThisMonthNextDay) == 717) {
									}
								} catch (NetworkException e) {
									LogUtils.e(mContext, e.getMessage(), e);
									mDayHandler.obtainMessage(
											1001)
											.sendToTarget();
								} catch (NetworkTimeoutException e) {
									LogUtils.e(mContext, e.getMessage(), e);
									mDayHandler
											.obtainMessage(
													1002)
											.sendToTarget();
								} catch (ServerNotResponseException e) {
									LogUtils.e(mContext, e.getMessage(), e);
									mDayHandler
											.obtainMessage(
													1003)
											.sendToTarget();
								} catch (BusinessException e) {
									LogUtils.e(mContext, e.getMessage(), e);
									mDayHandler
											.obtainMessage(
													1004)
											.sendToTarget();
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
									mDayHandler
											.obtainMessage(
													1000,
													strMsg).sendToTarget();
								} finally {
									// The finally block rebuilds from local storage even when the
									// fetch threw, so stored days still appear after a network
									// error.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											getLocalDayData(mThisMonthFirstDay,
													mThisMonthNextDay);
											// mListDates is rebuilt after getLocalDayData because
											// the map may have been replaced, and sorting keeps
											// the oldest day at index 0.
											mListDates = new ArrayList<String>(
													mMapDaySportDataModels
															.keySet());
											Collections.sort(mListDates);
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													today_main_layout
															.setVisibility(View.VISIBLE);
													today_loading
															.setVisibility(View.GONE);
													// Selects the last index, the newest day.
													mGallery.setSelection(mListDates
															.size() - 1);
													mGalleryAdapter
															.notifyDataSetChanged();
													// Network is checked again, so the notice appears
													// only if the connection dropped during the fetch.
													if (!HttpUtils
															.isNetworkAvailable(mContext)) {
														daydata_notice
																.setText("请连接网络以查看更多数据");
														Animation downAnima = AnimationUtils
																.loadAnimation(
																		mContext,
																		R.anim.slide_down_out);
														daydata_notice_layout
																.setVisibility(View.VISIBLE);
														daydata_notice_layout
																.startAnimation(downAnima);

														// The notice slides up after 5000 ms and is set to
														// GONE in onAnimationEnd, so it no longer takes up
														// space once the animation finishes.
														mDayHandler
																.postDelayed(
																		new Runnable() {
																			@Override
																			public void run() {
																				Animation upAnima = AnimationUtils
																						.loadAnimation(
																								mContext,
																								R.anim.slide_up_in);
																				upAnima.setAnimationListener(new AnimationListener() {
																					@Override
																					public void onAnimationStart(
																							Animation animation) {

																					}

																					@Override
																					public void onAnimationRepeat(
																							Animation animation) {

																					}

																					@Override
																					public void onAnimationEnd(
																							Animation animation) {
																						daydata_notice_layout
																								.setVisibility(View.GONE);
																					}
																				});
																				daydata_notice_layout
																						.startAnimation(upAnima);
																			}
																		}, 5000);
													}
												}
											});
											// Set inside the UI runnable after the gallery update
											// is posted, so a sync request can't start while this
											// first load is still running.
											isLoadOver = true;
										}
									});
								}
							}
						}).start();
					} else {
						// Offline path: the same rebuild as the online finally block, done
						// directly because this code is already on the main thread.
						getLocalDayData(mThisMonthFirstDay, mThisMonthNextDay);
						mListDates = new ArrayList<String>(mMapDaySportDataModels.keySet());
						Collections.sort(mListDates);
						mGallery.setSelection(mListDates.size() - 1);
						today_main_layout.setVisibility(View.VISIBLE);
						today_loading.setVisibility(View.GONE);
						mGalleryAdapter.notifyDataSetChanged();
						// Shows the connect-to-network notice for 5000 ms, the same way as the
						// online branch.
						if (!HttpUtils.isNetworkAvailable(mContext)) {
							daydata_notice.setText("请连接网络以查看更多数据");
							Animation downAnima = AnimationUtils.loadAnimation(
									mContext, R.anim.slide_down_out);
							daydata_notice_layout.setVisibility(View.VISIBLE);
							daydata_notice_layout.startAnimation(downAnima);

							mDayHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									Animation upAnima = AnimationUtils
											.loadAnimation(mContext,
													R.anim.slide_up_in);
									upAnima.setAnimationListener(new AnimationListener() {
										@Override
										public void onAnimationStart(
												Animation animation) {

										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {

										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											daydata_notice_layout
													.setVisibility(View.GONE);
										}
									});
									daydata_notice_layout
											.startAnimation(upAnima);
								}
							}, 5000);
						}
						isLoadOver = true;
					}
				}
			}, 300);
		}else{
			isNeedFresh=false;
		}
	}

	private void initVariable() {
		// The activity serves as the context for the business objects, resources and dialogs.
		mContext = this;
		mResources = getResources();
		mDayHandler = new DayHandler(this);
		ExitActivity.getInstance().addActivity(FriendDayDataActivty.this,TAG);
		// Gives mDayHandler to Handler_Manager, so code holding that manager can post messages to
		// this screen.
		Handler_Manager.getInstance().setHandler_Today(mDayHandler);
		// The friend's id from extra "FRIENDID" becomes mUserId for every query, and "UName" goes
		// into the action bar title.
		mUserId=getIntent().getStringExtra("FRIENDID");
		uName=getIntent().getStringExtra("UName");
		mInflater = LayoutInflater.from(mContext);
		mListWeekLoad = new ArrayList<String>();
		mListDates = new ArrayList<String>();
		String fontPath = "fonts/Roboto-Light.ttf";
		// Font applied in getView to the number and label text views.
		mTypeface = Typeface.createFromAsset(getAssets(), fontPath);
		mMapDaySportDataModels = new HashMap<String, DaySportDataModel>();
		// The business objects are built before the three queries that use them; whichever call
		// throws, the assignments after it are skipped, so a throwing queryDB leaves mRanking at
		// 0.
		try {
			mImageBiz = new ImageBiz(mContext);
			mShareBiz = new ShareBiz(mContext);
			mSportDataBiz = new SportDataBiz(mContext);
			mPersonalInfoBiz = new PersonalInfoBiz(mContext);
			mFirendRankingBiz = new FriendRankingBiz(mContext);
			mUserDeviceRelationBiz = new UserDeviceRelationBiz(mContext);
			mPedometerConfigBiz = new PedometerConfigBiz(mContext);
			mFriendRankingBiz = new FriendRankingBiz(mContext);
			mUserSportDataStatisticsBiz = new UserSportDataStatisticsBiz(
					mContext);
			mEarliestRecordTime = mUserSportDataStatisticsBiz
					.getEarliestRecordTime(mUserId);
			mPersonalInfoModel = mPersonalInfoBiz.queryDB();
			mRanking = mFirendRankingBiz.queryRankingDB(mUserId);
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
			// The message is queued, so it is handled after onCreate returns, when the activity is
			// fully set up.
			mDayHandler.obtainMessage(1000, strMsg)
					.sendToTarget();
		} catch (BusinessException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			mDayHandler.obtainMessage(1004)
					.sendToTarget();
		}
	}

	private void initView() {
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		// Title is the friend's name followed by a daily-details suffix.
		mActionBar.setTitle(uName+"的每日详情");
		ImageUtils.px2dip(mContext, 11);
		DisplayMetrics display = new DisplayMetrics();
		// Screen size is read once here; getView and the sync animations use mWidth and mHeight.
		getWindowManager().getDefaultDisplay().getMetrics(display);
		mHeight = display.heightPixels;
		mWidth = display.widthPixels;
		// One progress dialog shared by the older-month load and both share actions.
		mDealDialog = new ProgressDialog(mContext);
		mDealDialog.setTitle(mResources.getString(R.string.please_wait));
		mDealDialog.setMessage(mResources.getString(R.string.loading_now));

		// The share dialog is built once and shown by message 27; both share rows route to
		// onClick.
		mShareDialog = new AlertDialog.Builder(this).create();
		mMenuShareView = View.inflate(this, R.layout.share_menu, null);
		mShareToWxSessionView = mMenuShareView
				.findViewById(R.id.share_to_wx_session);
		mShareToWxTimelineView = mMenuShareView
				.findViewById(R.id.share_to_wx_timeline);
		mShareDialog.setTitle(mResources.getString(R.string.share_to));
		mShareDialog.setView(mMenuShareView);
		mShareToWxSessionView.setOnClickListener(this);
		mShareToWxTimelineView.setOnClickListener(this);
		scal_s_Anim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.scale_to_s);
		scal_b_Anim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.scale_to_b);
		alpah_Enter_Amin = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.alpha_enter_);
		alpah_Out_Amin = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.alpha_out_);

		int iLoginTimes = AppPreferencesUtils.getInt(mContext, "login_times");
		// The reminder dialog exists only when the login count is positive and the profile still
		// uses the default height and weight; otherwise mModifyDialog stays null and the delayed
		// check below does nothing.
		if (iLoginTimes > 0
				&& mPersonalInfoBiz.isUseDefaultHeightWeight(mPersonalInfoModel)) {
			mModifyDialogView = mInflater.inflate(
					R.layout.dialog_two_choices, null);
			mModifyDialog = new AlertDialog.Builder(mContext).create();
			mModifyDialog.setView(mModifyDialogView);
			mTvModifyDialogContent1 = (TextView) mModifyDialogView
					.findViewById(R.id.tv_dialog_two_choices_first_line);
			mTvModifyDialogContent2 = (TextView) mModifyDialogView
					.findViewById(R.id.tv_dialog_two_choices_second_line);
			mBtnModifyDialogConfrim = (Button) mModifyDialogView
					.findViewById(R.id.btn_dialog_two_choices_right);
			mBtnModifyDialogCancel = (Button) mModifyDialogView
					.findViewById(R.id.btn_dialog_two_choices_left);
			// Fills the first line's format string with height divided by 100 at 2 decimal places
			// and weight divided by 10 at 0 places, using NumUtils.divide.
			String strContent = String
					.format(mResources
							.getString(R.string.remind_to_modify_height_weight_1),
							NumUtils.divide(mPersonalInfoModel.getHeight(),
									100L, 2), NumUtils.divide(
									mPersonalInfoModel.getWeight(), 10L, 0));
			mTvModifyDialogContent1.setText(strContent);
			mTvModifyDialogContent2
					.setText(mResources
							.getString(R.string.remind_to_modify_height_weight_2));
			mBtnModifyDialogConfrim.setOnClickListener(this);
			mBtnModifyDialogCancel.setOnClickListener(this);
			// 监听返回键
			mModifyDialog.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						mModifyDialog.dismiss();
						AppPreferencesUtils.putInt(mContext,
								"use_default_height_weight", 0);
					}
					return false;
				}
			});
		}
		// Waits 2000 ms and re-checks the default height and weight before showing the reminder.
		mDayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mModifyDialog != null) {
					if (mPersonalInfoBiz
							.isUseDefaultHeightWeight(mPersonalInfoModel)) {
						mModifyDialog.show();
					}
				}
			}
		}, 2000);

		mGallery = (MyGallery) findViewById(R.id.gallery);
		daydata_cover = (RelativeLayout) findViewById(R.id.daydata_cover);
		today_sync_notice = (TextView) findViewById(R.id.today_sync_notice);
		today_main_layout = (RelativeLayout) findViewById(R.id.today_main_layout);
		today_loading = (RelativeLayout) findViewById(R.id.today_loading);
		daydata_notice_layout = (RelativeLayout) findViewById(R.id.daydata_notice_layout);
		daydata_notice = (TextView) findViewById(R.id.daydata_notice);

		// Selection callbacks wait until a fling settles, so flinging past page 0 doesn't start
		// one older-month load for each page it passes.
		mGallery.setCallbackDuringFling(false);
		// The sync notice spans the screen width and a tenth of its height, for example 192 px on
		// a 1920 px tall screen.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mWidth,
				mHeight / 10);
		today_sync_notice.setLayoutParams(lp);
		mGalleryAdapter = new GalleryAdapter(this);
		mGallery.setAdapter(mGalleryAdapter);
		mGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				// mCurrentDate follows every selection, so sharing always uses the visible page's
				// date.
				mCurrentDate = mListDates.get(arg2);
				// Only reaching index 0, the oldest loaded day, can trigger loading older data,
				// and only if that day is later than the earliest record.
				if (arg2 == 0) {
					try {
						// TimeUtils.remainMillis normalizes the earliest record time so it can be
						// compared with a page's parsed timestamp.
						long lEarliestRecordTimeMillis = TimeUtils.parseMillis(
								mEarliestRecordTime, "yyyy-MM-dd HH:mm:ss");
						lEarliestRecordTimeMillis = TimeUtils
								.remainMillis(lEarliestRecordTimeMillis);
						long lCurSelectedMillis = TimeUtils.parseMillis(
								mCurrentDate, "yyyy-MM-dd HH:mm:ss");
						if (lEarliestRecordTimeMillis != lCurSelectedMillis) {
							mDealDialog.show();
							new Thread(new Runnable() {
								@Override
								public void run() {
									String strLastMonthFirstDay = null, strThisMonthFirstDay = null;
									try {
										// The range runs from the first day of the month before
										// the selected date to the first day of the selected
										// date's month.
										strLastMonthFirstDay = TimeUtils
												.getFirstDayLastMonth(mListDates
														.get(arg2));
										strThisMonthFirstDay = TimeUtils
												.getFirstDayInMonth(mListDates
														.get(arg2));
										int iBizCode;
										// Retries while queryDayDS returns 717, the same retry
										// rule used for every server call in this class.
										do {
											iBizCode = mSportDataBiz
													.queryDayDS(
															mUserId,
															strLastMonthFirstDay,
															strThisMonthFirstDay);
										} while (717 == iBizCode);
									} catch (NetworkException e) {
										LogUtils.e(mContext, e.getMessage(), e);
										mDayHandler
												.obtainMessage(
														1001)
												.sendToTarget();
									} catch (NetworkTimeoutException e) {
										LogUtils.e(mContext, e.getMessage(), e);
										mDayHandler
												.obtainMessage(
														1002)
												.sendToTarget();
									} catch (ServerNotResponseException e) {
										LogUtils.e(mContext, e.getMessage(), e);
										mDayHandler
												.obtainMessage(
														1003)
												.sendToTarget();
									} catch (BusinessException e) {
										LogUtils.e(mContext, e.getMessage(), e);
										mDayHandler
												.obtainMessage(
														1004)
												.sendToTarget();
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
										mDayHandler
												.obtainMessage(
														1000,
														strMsg).sendToTarget();
									} catch (ParseException e) {
										LogUtils.e(mContext, "时间转换异常", e);
									} finally {
										// The bounds are copied into final locals for the UI
										// runnable; after a ParseException they may be null and
										// are still passed to getLocalDayData.
										final String strFrom = strLastMonthFirstDay;
										final String strTo = strThisMonthFirstDay;
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												getLocalDayData(strFrom, strTo);
												// Older days sort in front, so the difference in
												// size is the new index of the day that was
												// selected. For example, 10 loaded days plus 31
												// earlier ones gives 41, and index 31 is the day
												// that was index 0.
												int iOldSize = mListDates.size();
												mListDates = new ArrayList<String>(
														mMapDaySportDataModels.keySet());
												Collections.sort(mListDates);
												int iNewSize = mListDates.size();
												int iCurIndex = iNewSize
														- iOldSize;
												mGalleryAdapter
														.notifyDataSetChanged();
												mGallery.setSelection(iCurIndex);
											}
										});
										// The dialog is dismissed after the rebuild is posted,
										// whether the fetch succeeded or not.
										mDealDialog.dismiss();
									}
								}
							}).start();
						}
					} catch (ParseException e) {
						LogUtils.e(mContext, "时间转换异常", e);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel on the reminder writes 0 to "use_default_height_weight", the same as pressing
		// back.
		case R.id.btn_dialog_two_choices_left:
			if (mModifyDialog != null) {
				mModifyDialog.dismiss();
				AppPreferencesUtils.putInt(mContext,
						"use_default_height_weight", 0);
			}
			break;
		// Confirm opens SetPersonInfoActivity with lastPageId 3 and CLEAR_TOP to edit height and
		// weight.
		case R.id.btn_dialog_two_choices_right:
			if (mModifyDialog != null) {
				mModifyDialog.dismiss();
				Intent intent = new Intent(mContext, SetPersonInfoActivity.class);
				intent.putExtra("lastPageId", 3);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.rank_alpha_out);
			}
			break;
		case R.id.share_to_wx_session:
			// Set before the install check, so even a share refused here skips the next reload.
			isNeedFresh = true;
			if (!ShareUtils.isWXAppInstalled(mContext)) {
				ToastUtils
						.showShort(mContext, "您需要先安装微信才能分享给好友");
				return;
			}
			mShareDialog.dismiss();
			mDealDialog.show();
			// The share info for mCurrentDate is built on a worker thread; errors become handler
			// toasts, and the progress dialog is dismissed in finally either way.
			if (HttpUtils.isNetworkAvailable(mContext)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// A null ShareInfo means nothing is sent and nothing is reported.
							ShareInfo shareInfo = mShareBiz
									.shareDayDS(mCurrentDate);
							if (shareInfo != null) {
								ShareUtils.shareToWeiXinSession(mContext,
										shareInfo);
							}
						} catch (NetworkException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mDayHandler.obtainMessage(
									1001)
									.sendToTarget();
						} catch (NetworkTimeoutException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mDayHandler.obtainMessage(
									1002)
									.sendToTarget();
						} catch (ServerNotResponseException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mDayHandler.obtainMessage(
									1003)
									.sendToTarget();
						} catch (BusinessException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mDayHandler.obtainMessage(
									1004)
									.sendToTarget();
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
							mDayHandler.obtainMessage(
									1000, strMsg)
									.sendToTarget();
						} finally {
							mDealDialog.dismiss();
						}
					}
				}).start();
			} else {
				mDealDialog.dismiss();
				Toast.makeText(mContext, "好像没有网络...", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.share_to_wx_timeline:
			isNeedFresh = true;
			if (!ShareUtils.isWXAppInstalled(mContext)) {
				ToastUtils
						.showShort(mContext, "您需要先安装微信才能分享给好友");
				return;
			}
			// Timeline sharing also needs the installed app to support timeline posts.
			if (!ShareUtils.isWXAppSupportTimeline(mContext)) {
				ToastUtils.showShort(mContext,
						"您当前的微信版本暂不支持朋友圈分享功能");
				return;
			}
			mDealDialog.show();
			mShareDialog.dismiss();
			if (HttpUtils.isNetworkAvailable(mContext)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							ShareInfo shareInfo = mShareBiz
									.shareDayDS(mCurrentDate);
							if (shareInfo != null) {
								// The image is downloaded by URL through mImageBiz and attached
								// before posting, which the session share does not do.
								Bitmap bmpImage = mImageBiz.get(shareInfo
										.getImageUrl());
								shareInfo.setImage(bmpImage);
								ShareUtils.shareToWeiXinTimeline(mContext,
										shareInfo);
							}
						} catch (NetworkException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mDayHandler.obtainMessage(
									1001)
									.sendToTarget();
						} catch (NetworkTimeoutException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mDayHandler.obtainMessage(
									1002)
									.sendToTarget();
						} catch (ServerNotResponseException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mDayHandler.obtainMessage(
									1003)
									.sendToTarget();
						} catch (BusinessException e) {
							LogUtils.e(mContext, e.getMessage(), e);
							mDayHandler.obtainMessage(
									1004)
									.sendToTarget();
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
							mDayHandler.obtainMessage(
									1000, strMsg)
									.sendToTarget();
						} finally {
							mDealDialog.dismiss();
						}
					}
				}).start();
			} else {
				mDealDialog.dismiss();
				Toast.makeText(mContext, "好像没有网络...", Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on a worker thread from SyncTask. The order is: claim the Bluetooth connector, scan,
	 * connect, read the device data, cache it and update the UI; then, when online, upload, finish
	 * the transfer with the upload result, and push config; finally close and release the
	 * connector.
	 */
	public void manualSyncV2() {
		// Cleared first so SyncTask reads only this run's outcome.
		mIsCfgIssued = false;
		mIsCluesIssued = false;
		String adviseName = getUsrDeviceAdviseName();
		// A null name means no bound device, and the method then does nothing.
		if (adviseName != null) {
			// 如果蓝牙被占用，则直接退出同步程序
			BleConnector connector = BleConnector.getInstance(mContext);
			// Claiming the connector under BLE_V2_MANUAL_SYNC fails when it is already held, and
			// the sync ends without touching Bluetooth.
			boolean isOccupied = connector
					.occupy(BleConnector.BLE_V2_MANUAL_SYNC);
			if (!isOccupied) {
				LogUtils.i(mContext, "【手动同步.蓝牙同步】蓝牙被占用，结束");
			} else {
				// 检查蓝牙状态
				int state = connector.getBluetoothState();
				// State 2 resets the adapter before continuing; state 1 ends the sync.
				if (state == 2) {
					connector.resetBluetooth();
					LogUtils.i(mContext, "【手动同步.蓝牙同步】重置蓝牙");
				} else if (state == 1) {
					LogUtils.i(mContext, "【手动同步.蓝牙同步】不支持蓝牙，结束");
					return;
				}
				// Each early exit after a successful claim frees the connector under the same key.
				if (!BleProtocolHelper.init_ble_service(connector)) {
					LogUtils.i(mContext, "【手动同步.蓝牙同步】初始化蓝牙失败");
					connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
				} else {
					try {
						LogUtils.i(mContext, "【手动同步.蓝牙同步】开始扫描");
						// 扫描10秒
						BleDevice usrDev = BleProtocolHelper.scan(connector,
								adviseName, 10 * 1000);
						// Without a device, the UI gets MSG_SYNC_PEDOMETER_NOT_FOUND and the
						// connector is released before returning.
						if (usrDev == null) {
							mDayHandler.obtainMessage(MSG_SYNC_PEDOMETER_NOT_FOUND)
									.sendToTarget();
							connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
							LogUtils.i(mContext, "【手动同步.蓝牙同步】未扫描到设备，关闭蓝牙");
							return;
						} else {
							LogUtils.i(mContext, "【手动同步.蓝牙同步】开始连接");
							boolean isConnected = BleProtocolHelper.connect(
									connector, usrDev, 5, 10000);
							if (isConnected) {
								LogUtils.i(mContext, "【手动同步.蓝牙同步】连接成功");
								// 同步计步器中的数据
								DataSyncInfo syncInfo = BleProtocolHelper.sync(
										connector, usrDev);
								LogUtils.i(mContext, "【手动同步.蓝牙同步】缓存计步器中的运动数据");
								// 缓存运动数据信息
								mSportDataBiz.cacheSyncInfo(syncInfo);
								// 更新 UI
								mDayHandler.obtainMessage(MSG_SYNC_UPDATE_UI)
										.sendToTarget();
								LogUtils.i(mContext, "【手动同步.蓝牙同步】使用缓存的运动数据更新界面");
								// 若网络可用，上传运动数据
								if (HttpUtils.isNetworkAvailable(mContext)) {
									boolean isOK = false;
									// Empty containers are passed to the upload call and read
									// afterwards; their head stays null when nothing was put into
									// them.
									DataCfgBytes dataCfgBytes = new DataCfgBytes();
									DataCluesBytes dataCluesBytes = new DataCluesBytes();
									DataGoalBytes dataGoalBytes = new DataGoalBytes();
									// The device's data packets are read and merged with syncInfo
									// into the single byte array that is uploaded.
									ArrayList<byte[]> phdDataList = BleProtocolHelper
											.phd_start(connector, usrDev);
									byte[] totalPhdData = BleProtocolHelper
											.merge(phdDataList, syncInfo);
									try {
										// Without a relation record there is no device id, so
										// nothing is uploaded and isOK stays false.
										if (mUserDeviceRelationModel != null) {
											LogUtils.i(mContext,
													"【手动同步.蓝牙同步】上传运动数据");
											// 向服务器上传运动数据，并请求配置信息以及其他诸如要求完成的运动目标信息
											int iBizCode;
											do {
												iBizCode = mSportDataBiz
														.uploadPedometerWithNeedIssuedConfigDS(
																mUserId,
																mUserDeviceRelationModel
																		.getDeviceId(),
																syncInfo.power,
																syncInfo.head.softwareVersion,
																totalPhdData,
																dataCfgBytes,
																dataCluesBytes,
																dataGoalBytes);
											} while(717 == iBizCode);
											// Code 0 marks success and sets the two preference
											// flags; 2001 and 2100 are only logged, and any other
											// code leaves isOK false.
											if (iBizCode == 0) {
												isOK = true;
												AppPreferencesUtils.putBoolean(mContext,"day_sport_data_cache_sync", true);
												AppPreferencesUtils.putBoolean(mContext,"firend_ranking_force_sync", true);
												LogUtils.i(mContext,"【手动同步.蓝牙同步】运动数据上传成功，修改缓存的同步标识位");
											}else if(iBizCode == 2001){
												LogUtils.i(mContext,"【手动同步.蓝牙同步】服务器拒绝接受运动数据，用户未绑定该计步器");
											} else if (iBizCode == 2100) {
												StringBuffer sbBuff = new StringBuffer();
												for (byte da : totalPhdData) {
													if (da <= 0)
														da += 256;
													// "%02x" on a byte prints two hex digits of its
													// unsigned value, for example 10 as 0a and -1 as ff.
													sbBuff.append(String.format("%1$02x", da));
												}
												LogUtils.e(mContext, "【自动同步.蓝牙同步】运动数据无法解析", sbBuff.toString(), null);
											}	
										} else {
											LogUtils.i(mContext, "【手动同步.蓝牙同步】用户未绑定计步器，不上传运动数据");
										}
									} catch (NetworkException e) {
										LogUtils.e(mContext, e.getMessage(), e);
										mDayHandler.obtainMessage(1001).sendToTarget();
									} catch (NetworkTimeoutException e) {
										LogUtils.e(mContext, e.getMessage(), e);
										mDayHandler.obtainMessage(1002).sendToTarget();
									} catch (ServerNotResponseException e) {
										LogUtils.e(mContext, e.getMessage(), e);
										mDayHandler.obtainMessage(1003).sendToTarget();
									} catch (BusinessException e) {
										LogUtils.e(mContext, e.getMessage(), e);
										mDayHandler.obtainMessage(1004).sendToTarget();
									} catch (ReLoginException e) {
										LogUtils.e(mContext, e.getMessage(), e);
										String strMsg = null;
										if (e.getType() == 1) {
											strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
										} else if (e.getType() == 2) {
											strMsg = mResources.getString(R.string.recover_token_password_error);
										}
										mDayHandler.obtainMessage(1000, strMsg).sendToTarget();
									}
									// phd_end runs after every upload attempt, including ones
									// whose exception was caught above, and it passes whether the
									// upload succeeded.
									BleProtocolHelper.phd_end(connector,
											usrDev, isOK);
									if (dataCfgBytes.head != null) {
										LogUtils.i(mContext,
												"【手动同步.蓝牙同步】配置包体长度："
														+ dataCfgBytes.head.bodyLength);
									} else {
										LogUtils.i(mContext, "【手动同步.蓝牙同步】配置为空");
									}
									if (dataCluesBytes.head != null) {
										LogUtils.i(mContext,
												"【手动同步.蓝牙同步】提示语包体长度："
														+ dataCluesBytes.head.bodyLength);
									} else {
										LogUtils.i(mContext, "【手动同步.蓝牙同步】提示语为空");
									}
									// 下发运动数据配置
									if (isOK && (!dataCfgBytes.isEmpty())
											&& (!dataCluesBytes.isEmpty())) {
										LogUtils.i(mContext, "【手动同步.蓝牙同步】下发配置");
										mIsCfgIssued = BleProtocolHelper.cfg(
												connector, usrDev, dataCfgBytes);
										mIsCluesIssued = BleProtocolHelper.clues(connector, usrDev, dataCluesBytes);
									}
								}
								// The device link is closed here on the connected path; the
								// connector itself is released below.
								BleProtocolHelper.close(connector, usrDev);
							} else {
								// A failed connect posts its message, frees the connector and
								// returns without reaching close.
								mDayHandler.obtainMessage(MSG_SYNC_CONNECT_PEDOMETER_FAIL).sendToTarget();
								connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
								LogUtils.i(mContext, "【手动同步.蓝牙同步】尝试连接设备失败，关闭蓝牙");
								return;
							}
						}
					} catch (BleClosedException e) {
						LogUtils.i(mContext, "【手动同步.蓝牙同步】同步流程结束，蓝牙意外关闭");
					} catch (BleDisconnectedException e) {
						LogUtils.i(mContext, "【手动同步.蓝牙同步】同步流程结束，蓝牙意外断连");
					} catch (BleSendErrorException e) {
						LogUtils.i(mContext, "【手动同步.蓝牙同步】同步流程结束，蓝牙发送失败");
					}
					// Releases the connector claimed above after a normal finish or a caught
					// Bluetooth exception.
					connector.free(BleConnector.BLE_V2_MANUAL_SYNC);
					LogUtils.i(mContext, "【手动同步.蓝牙同步】同步流程结束，关闭蓝牙");
				}
			}
		}
	}

	private String getUsrDeviceAdviseName() {
		String strAdviseName;
		if (mUserDeviceRelationModel == null) {
			strAdviseName = null;
		} else {
			// Device id 12345678 gives the fixed prefix plus "12" plus 345678 as six uppercase hex
			// digits, "05464E". An id with fewer than three digits makes substring or parseInt
			// throw.
			String digital = String.valueOf(mUserDeviceRelationModel
					.getDeviceId());
			strAdviseName = "DAMAI" + digital.substring(0, 2)
					+ String.format("%06x", Integer.parseInt((digital.substring(2)))).toUpperCase(Locale.getDefault());
		}
		return strAdviseName;
	}

	/**
	 * Static, holding only a weak reference, so queued messages don't keep a finished activity
	 * alive; messages that arrive after it is collected are dropped.
	 */
	static class DayHandler extends Handler {

		private WeakReference<FriendDayDataActivty> mActivity;

		public DayHandler(FriendDayDataActivty activity) {
			mActivity = new WeakReference<FriendDayDataActivty>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final FriendDayDataActivty activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				// 同步按钮被点击
				case 3:
					LogUtils.i(activity,
							"【手动同步】点击同步按钮");
					// A sync starts only after the first load finished; before that the user gets
					// a loading toast and 8 is sent to "main".
					if (activity.isLoadOver) {
						LogUtils.i(activity,
								"【手动同步】开始同步流程");
						// SyncTask is run on a new thread because it blocks on network and
						// Bluetooth calls.
						Thread syncTask = new Thread(activity.new SyncTask());
						syncTask.start();
					} else {
						LogUtils.i(activity,
								"【手动同步】加载界面时无法同步");
						ToastUtils.showShort(activity, "界面加载中...");
						Handler_Manager.getInstance().sentMessage(
								8,
								null, "main");
					}
					break;
				// Each sync failure case sends 8 to "main" after its toast.
				case MSG_SYNC_PEDOMETER_NOT_FOUND:
					ToastUtils.showShort(activity, activity.mResources
							.getString(R.string.sync_need_press_pedometer));
					Handler_Manager.getInstance().sentMessage(
							8,
							null, "main");
					break;
				case MSG_SYNC_CONNECT_PEDOMETER_FAIL:
					ToastUtils.showShort(activity, activity.mResources
							.getString(R.string.connect_pedometer_fail));
					Handler_Manager.getInstance().sentMessage(
							8,
							null, "main");
					break;
				case MSG_SYNC_NEED_NETWORK:
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.seem_no_network));
					Handler_Manager.getInstance().sentMessage(8, null, "main");
					break;
				case MSG_SYNC_UPDATE_UI:
				// Code 14 shares the full reload with MSG_SYNC_UPDATE_UI: local data for this
				// month, then selection of the newest page.
				case 14:
					activity.getLocalDayData(activity.mThisMonthFirstDay,activity.mThisMonthNextDay);
					activity.mListDates = new ArrayList<String>(activity.mMapDaySportDataModels.keySet());
					Collections.sort(activity.mListDates);
					activity.mGalleryAdapter.notifyDataSetChanged();
					activity.mGallery.setSelection(activity.mListDates.size() - 1);
					break;
				case 27:
					activity.mShareDialog.show();
					break;
				case 10:
					// Jumps without animation to the second-to-last page, then simulates a right
					// key so the gallery animates onto the newest page.
					activity.mGallery.setSelection(activity.mListDates.size() - 2, false);
					activity.mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					break;
				case MSG_SYNC_POP_UP:
					// 这里有两种情况，原来有手环的，和原来没有手环的
					RelativeLayout noBandItemUp = (RelativeLayout) activity.mGallery.getSelectedView().findViewById(R.id.day_personal_nobanding_layout);
					// Reverses the POP_DOWN slide, from a tenth of the screen height back to 0
					// over 500 ms, keeping the final position.
					TranslateAnimation anim_end_syn = new TranslateAnimation(0, 0, activity.mHeight / 10.0F, 0);
					Animation anim_flag_in = AnimationUtils.loadAnimation(activity, R.anim.flag_alpha_in);
					anim_flag_in.setFillAfter(true);
					// With no bound device, the no-binding row fades back in after a 450 ms delay,
					// once most of the slide is done.
					anim_flag_in.setStartOffset(450);
					anim_end_syn.setDuration(500);
					anim_end_syn.setFillAfter(true);
					anim_end_syn.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The notice is hidden only when the slide ends, so it stays visible
							// while the gallery moves back up.
							activity.today_sync_notice.setVisibility(View.GONE);
							if (activity.mUserDeviceRelationModel == null) {
								noBandItemUp.setVisibility(View.VISIBLE);
							}

						}
					});
					activity.mGallery.startAnimation(anim_end_syn);
					if (activity.mUserDeviceRelationModel == null) {
						noBandItemUp.startAnimation(anim_flag_in);
					}
					Handler_Manager.getInstance().sentMessage(
							8,
							null, "main");
					break;
				case MSG_SYNC_POP_DOWN:
					// The notice text comes from msg.obj; SyncTask sends either a syncing text or
					// a press-the-pedometer text.
					activity.today_sync_notice.setText(String.valueOf(msg.obj));
					View curentView = activity.mGallery.getSelectedView();
					final RelativeLayout noBandItemDown = (RelativeLayout) curentView
							.findViewById(R.id.day_personal_nobanding_layout);
					final LinearLayout rankItemDown = (LinearLayout) curentView
							.findViewById(R.id.day_personal_rank_layout);
					Animation anim_flag_out = AnimationUtils.loadAnimation(
							activity, R.anim.flag_alpha_out);
					anim_flag_out.setFillAfter(true);
					// Slides the gallery down by a tenth of the screen height over 500 ms, into
					// the space of the notice, whose height initView set to the same tenth.
					TranslateAnimation anim_start_syn = new TranslateAnimation(
							0, 0, 0, activity.mHeight / 10.0F);
					anim_start_syn.setDuration(500);
					anim_start_syn.setFillAfter(true);
					anim_start_syn.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							activity.today_sync_notice
									.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The row that fades out is the ranking row for a bound device and the
							// no-binding row otherwise, and it is set GONE when the slide ends.
							if (activity.mUserDeviceRelationModel != null) {
								rankItemDown.setVisibility(View.GONE);
							} else {
								noBandItemDown.setVisibility(View.GONE);
							}
						}
					});
					activity.mGallery.startAnimation(anim_start_syn);
					if (activity.mUserDeviceRelationModel != null) {
						rankItemDown.startAnimation(anim_flag_out);
					} else {
						noBandItemDown.startAnimation(anim_flag_out);
					}
					break;
				case 1000:
					// Sends the user to EntryActivity with "isClearLoginCache", then shows the
					// re-login reason text.
					Intent intent = new Intent(activity, EntryActivity.class);
					intent.putExtra(
							"isClearLoginCache", true);
					activity.startActivity(intent);
					ToastUtils.showShort(activity, msg.obj.toString());
					break;

				// Codes 1001 to 1004 are toasts for network failure, timeout, no server response
				// and server error, posted from the worker catch blocks.
				case 1001:
					ToastUtils.showShort(activity, activity.mResources
							.getString(R.string.network_instability));
					break;
				case 1002:
					ToastUtils.showShort(activity, activity.mResources
							.getString(R.string.network_timeout));
					break;
				case 1003:
					ToastUtils.showShort(activity, activity.mResources
							.getString(R.string.server_not_response));
					break;
				case 1004:
					ToastUtils.showShort(activity, activity.mResources
							.getString(R.string.server_error));
					break;
				case MSG_SYNC_WITH_NO_DEVICE:
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.pair_no_device));
					break;
				}
			}
		}
	}

	/**
	 * Scales each of the first 12 values to 95 percent of a 160 dp maximum, relative to the
	 * largest value in the list. With a 480 px maximum and a largest value of 200, a value of 100
	 * becomes 100*480*95/(200*100) = 228 px. maxData starts at 1, so an all-zero list causes no
	 * division by zero. Zero heights become 2 px so every bar stays visible. The list and the
	 * layout each need at least 12 entries.
	 */
	private void setHistogramByData(List<Integer> dayHalfHourData, LinearLayout daySportHistogramLayout) {
		int i, j, itemHeight, maxData = 1, maxHeight = ImageUtils.dip2px(mContext, 160);
		for (j = 0; j < dayHalfHourData.size(); j++) {
			if (maxData < dayHalfHourData.get(j)) {
				maxData = dayHalfHourData.get(j);
			}
		}
		for (i = 0; i < 12; i++) {
			View view = daySportHistogramLayout.getChildAt(i);
			itemHeight = dayHalfHourData.get(i) * maxHeight * 95 / (maxData * 100);
			if (itemHeight == 0) {
				itemHeight = 2;
			}
			view.getLayoutParams().height = itemHeight;
		}
	}

	/**
	 * Returns a food-equivalent text and shows matching icons. Below 90 kcal, the first icon gets
	 * a cropped gray bitmap for a fraction of a cup; from 90 up, the count is calorie divided by a
	 * band size and rounded half up. The bands are 90 to 270 cups per 90, 271 to 570 per 190, 571
	 * to 870 per 290, 871 to 1170 per 390, 1171 to 1470 per 490, and above that 3 icons.
	 */
	private String setIconByCaloriCost(int caloriCost, LinearLayout caloriIconLayout, ImageView grayCostView) {
		String result = "";
		if (27 <= caloriCost && caloriCost < 45) {
			View v = caloriIconLayout.getChildAt(0);
			v.setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.today_calorie_coke);
			grayCostView.setVisibility(View.VISIBLE);
			Bitmap bt = BitmapFactory.decodeResource(mResources, R.drawable.today_calorie_coke_gray);
			int h = bt.getHeight();
			int w = bt.getWidth();
			// Keeps the top 7/10 of the gray bitmap; the higher bands keep 3/5 and 9/20, and the
			// full-size source is recycled after cropping.
			Bitmap res = Bitmap.createBitmap(bt, 0, 0, w, h * 7 / 10);
			grayCostView.setImageBitmap(res);
			bt.recycle();
			result = "0.3杯可乐";
		} else if (45 <= caloriCost && caloriCost < 45 * 1.4) {
			View v = caloriIconLayout.getChildAt(0);
			v.setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.today_calorie_coke);
			grayCostView.setVisibility(View.VISIBLE);
			Bitmap bt = BitmapFactory.decodeResource(mResources, R.drawable.today_calorie_coke_gray);
			int h = bt.getHeight();
			int w = bt.getWidth();
			Bitmap res = Bitmap.createBitmap(bt, 0, 0, w, h * 3/5);
			grayCostView.setImageBitmap(res);
			bt.recycle();
			result = "0.5杯可乐";
		} else if (45 * 1.4 <= caloriCost && caloriCost < 45 * 2) {
			View v = caloriIconLayout.getChildAt(0);
			v.setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.today_calorie_coke);
			grayCostView.setVisibility(View.VISIBLE);
			Bitmap bt = BitmapFactory.decodeResource(mResources, R.drawable.today_calorie_coke_gray);
			int h = bt.getHeight();
			int w = bt.getWidth();
			Bitmap res = Bitmap.createBitmap(bt, 0, 0, w, h* 9/20);
			grayCostView.setImageBitmap(res);
			bt.recycle();
			result = "0.7杯可乐";
		}
		
		if (90 <= caloriCost && caloriCost <= 90 * 3) {
			// Rounds half up: 200/90 = 2.22 gives 2 icons, and 225/90 = 2.5 gives 3.
			int count = new BigDecimal(caloriCost / 90f).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
			if (count != 0) {
				for (int i = 0; i < count; i++) {
					View view = caloriIconLayout.getChildAt(i);
					view.setVisibility(View.VISIBLE);
					view.setBackgroundResource(R.drawable.today_calorie_coke);
				}
			}
			result = count + "杯可乐";
		} else if (90 * 3 < caloriCost && caloriCost <= 570) {
			// For example 400/190 = 2.11 gives 2 ice cream icons, and 570/190 gives 3; counts
			// reach at most 3 in each band, so the icon layout needs 3 children.
			int count = new BigDecimal(caloriCost / 190f).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
			for (int i = 0; i < count; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_icecream);
			}
			result = count + "份冰激凌";
		} else if (570 < caloriCost && caloriCost <= 870) {
			int count = new BigDecimal(caloriCost / 290f).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
			for (int i = 0; i < count; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_chicken);
			}
			result = count + "个鸡腿";
		} else if (870 < caloriCost && caloriCost <= 1170) {
			int count = new BigDecimal(caloriCost / 390f).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
			for (int i = 0; i < count; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_fries);
			}
			result = count + "袋薯条";
		} else if (1170 < caloriCost && caloriCost <= 1470) {
			int count = new BigDecimal(caloriCost / 490f).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
			for (int i = 0; i < count; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_hamberg);
			}
			result = count + "个汉堡";
		} else if (1470 <= caloriCost) {
			for (int i = 0; i < 3; i++) {
				View view = caloriIconLayout.getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.today_calorie_hamberg);
			}
			result = 3 + "个汉堡";
		}
		return result;
	}

	/**
	 * View holder kept in each page's tag, so reused pages skip the findViewById lookups; it holds
	 * both v2 and v3 widgets, and mIDOVersion decides which are visible.
	 */
	class DaySportDataHoler {
		View calori_cost;

		View calori_cost_h;

		View day_sport_data;

		RelativeLayout day_sport_histogram_loading;

		LinearLayout day_sport_histogram;

		LinearLayout day_personal_rank_layout;

		RelativeLayout day_personal_nobanding_layout;

		TextView day_personal_ranking, day_name, day_date, day_date_updatetime;

		ImageView to_after, to_before;

		LinearLayout mDay_step;

		LinearLayout mDay_Floor;

		LinearLayout mDay_distance;

		TextView mDay_Step_Data_v2;

		TextView mDay_Floor_Data_v2;

		TextView mDay_distance_Data_v2;

		TextView mDay_Calori_Cost_Des;

		LinearLayout Calori_Cost_icon;

		TextView Calori_Cost_none;

		ImageView gray_cost;

		RelativeLayout v2_Layout;

		RelativeLayout V3_layout;

		// v3控件
		MyCycleView mCycleView;

		RelativeLayout mDay_Body_Area;

		RelativeLayout mDay_Top_Area;

		LinearLayout mDay_Feet_Area;

		RelativeLayout mDay_sleep_area;

		RelativeLayout mDay_calori_cost_area;

		CircleProgress mCircleProgress;

		TextView mDay_Step_Data_v3;

		TextView mDay_arm_v3;

		TextView mDay_last_run_time_v3;
	}

	/**
	 * Gallery pages backed by mListDates and mMapDaySportDataModels; the activity's code calls
	 * notifyDataSetChanged after each rebuild of mListDates.
	 */
	class GalleryAdapter extends BaseAdapter {
		private Context mContext;

		/**
		 * Earliest record day normalized once at construction; it stays 0 if mEarliestRecordTime
		 * fails to parse, and then no page dims its "before" arrow.
		 */
		private long mEarliestRecordTimeMillis;

		public GalleryAdapter(Context context) {
			mContext = context;
			try {
				mEarliestRecordTimeMillis = TimeUtils.parseMillis(
						mEarliestRecordTime, "yyyy-MM-dd HH:mm:ss");
				mEarliestRecordTimeMillis = TimeUtils
						.remainMillis(mEarliestRecordTimeMillis);
			} catch (ParseException e) {
				LogUtils.e(mContext, "时间转换异常", e);
			}
		}

		@Override
		public int getCount() {
			return mListDates.size();
		}

		@Override
		public Object getItem(int position) {
			// Pages are identified by their position in mListDates, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// 将item布局转换成对应的view对象
			View calori_cost = mInflater.inflate(R.layout.day_item_calori_cost_, null);
			
			View day_sport_data = mInflater.inflate(R.layout.day_sport_data_, null);

			final DaySportDataHoler holder;
			// 如果是第一次加载布局，则转换成View并设置给listitem
			if (convertView == null) {
				holder = new DaySportDataHoler();
				// 将自定义的layout转换成view
				convertView = mInflater.inflate(R.layout.day_today_, null);
				holder.mDay_Top_Area = (RelativeLayout) convertView
						.findViewById(R.id.mDay_Top_Area);
				holder.mDay_Body_Area = (RelativeLayout) convertView
						.findViewById(R.id.mDay_Body_Area);
				holder.mDay_Feet_Area = (LinearLayout) convertView
						.findViewById(R.id.mDay_Feet_Area);
				holder.day_personal_nobanding_layout = (RelativeLayout) convertView
						.findViewById(R.id.day_personal_nobanding_layout);
				holder.mDay_Body_Area.addView(day_sport_data);
				holder.mDay_Feet_Area.addView(calori_cost);
				holder.day_personal_ranking = (TextView) convertView
						.findViewById(R.id.day_personal_ranking);
				holder.day_name = (TextView) convertView
						.findViewById(R.id.day_name);
				holder.day_date = (TextView) convertView
						.findViewById(R.id.day_date);
				holder.day_date_updatetime = (TextView) convertView
						.findViewById(R.id.day_date_updatetime);
				holder.to_after = (ImageView) convertView
						.findViewById(R.id.to_after);
				holder.to_before = (ImageView) convertView
						.findViewById(R.id.to_before);
				holder.v2_Layout = (RelativeLayout) convertView
						.findViewById(R.id.V2_layout);
				holder.mDay_step = (LinearLayout) convertView
						.findViewById(R.id.mDay_step);
				holder.mDay_Floor = (LinearLayout) convertView
						.findViewById(R.id.mDay_Floor);
				holder.mDay_distance = (LinearLayout) convertView
						.findViewById(R.id.mDay_distance);
				holder.mDay_Step_Data_v2 = (TextView) convertView
						.findViewById(R.id.mDay_Step_Data_v2);
				holder.mDay_Floor_Data_v2 = (TextView) convertView
						.findViewById(R.id.mDay_Floor_Data_v2);
				holder.mDay_distance_Data_v2 = (TextView) convertView
						.findViewById(R.id.mDay_distance_Data_v2);
				holder.V3_layout = (RelativeLayout) convertView
						.findViewById(R.id.V3_layout);
				holder.mCycleView = (MyCycleView) convertView
						.findViewById(R.id.V3_Arm_Progress);
				holder.mDay_Step_Data_v3 = (TextView) convertView
						.findViewById(R.id.mDay_Step_Data_v3);
				holder.mDay_arm_v3 = (TextView) convertView
						.findViewById(R.id.mDay_step_arm_v3);
				holder.mDay_last_run_time_v3 = (TextView) convertView
						.findViewById(R.id.mDay_last_run_time_v3);
				holder.mDay_Calori_Cost_Des = (TextView) convertView
						.findViewById(R.id.mDay_Calori_Cost_Des);
				holder.Calori_Cost_icon = (LinearLayout) convertView
						.findViewById(R.id.Calori_Cost_icon);
				holder.Calori_Cost_none = (TextView) convertView
						.findViewById(R.id.Calori_Cost_none);
				holder.gray_cost = (ImageView) convertView
						.findViewById(R.id.gray_cost);
				// The sleep and calorie areas are looked up inside this page's calorie layout, so
				// their click listeners belong to the right page.
				holder.mDay_sleep_area=(RelativeLayout) calori_cost.findViewById(R.id.mDay_sleep_area);
				holder.mDay_calori_cost_area=(RelativeLayout) calori_cost.findViewById(R.id.mDay_calori_cost_area);
				holder.mCircleProgress=(CircleProgress) convertView.findViewById(R.id.mDay_sleep_item_cycle);
				
				convertView.setTag(holder);
			} else {
				holder = (DaySportDataHoler) convertView.getTag();
			}
			// The font is applied on every bind, for new and reused views alike.
			holder.mDay_Step_Data_v3.setTypeface(mTypeface);
			holder.mDay_arm_v3.setTypeface(mTypeface);
			holder.mDay_last_run_time_v3.setTypeface(mTypeface);
			holder.mDay_Step_Data_v2.setTypeface(mTypeface);
			holder.mDay_Floor_Data_v2.setTypeface(mTypeface);
			holder.mDay_Calori_Cost_Des.setTypeface(mTypeface);
			holder.day_personal_ranking.setTypeface(mTypeface);
			holder.day_name.setTypeface(mTypeface);
			holder.day_date.setTypeface(mTypeface);
			holder.mDay_distance_Data_v2.setTypeface(mTypeface);
			// The v3 ring and circle are set to fixed values that don't depend on the day's data.
			holder.mCycleView.setDrawable(getResources().getDrawable(
					R.drawable.ring_green));
			holder.mCycleView.setDrawPercent(307);
			holder.mCircleProgress.setMainProgress(50+8);
			holder.mCircleProgress.setSubProgress(100);
			// The v2 layout hides the v3 block and the sleep area and sets the body height to 212
			// dp; the v3 layout shows both and uses 300 dp.
			if (mIDOVersion == 2) {
				holder.V3_layout.setVisibility(View.INVISIBLE);
				holder.v2_Layout.setVisibility(View.VISIBLE);
				holder.mDay_sleep_area.setVisibility(View.GONE);
				holder.mDay_Body_Area.getLayoutParams().height=ImageUtils.dip2px(mContext, 212);
			} else if (mIDOVersion == 3) {
				holder.V3_layout.setVisibility(View.VISIBLE);
				holder.v2_Layout.setVisibility(View.INVISIBLE);
				holder.mDay_sleep_area.setVisibility(View.VISIBLE);
				holder.mDay_Body_Area.getLayoutParams().height=ImageUtils.dip2px(mContext, 300);
			}
			try {
				holder.day_personal_ranking.setText(String.valueOf(mRanking));

				// The page's date key selects its model, which is null for a day with no stored
				// data.
				final String strSelectedDayTime = mListDates.get(position);
				DaySportDataModel daySportModel = mMapDaySportDataModels.get(strSelectedDayTime);
				TimeUtils.format(strSelectedDayTime, "yyyy-MM-dd HH:mm:ss", "M月d日");
				
				// Opens CalorieAnalyseActivity for this page's date with the friend's id and TYPE
				// "FRIENDDAY"; isNeedFresh keeps the page selected after returning.
				holder.mDay_calori_cost_area.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						isNeedFresh = true;
						Intent intent = new Intent(mContext, CalorieAnalyseActivity.class);
						intent.putExtra("UserId",mUserId);
						intent.putExtra("DAYDATE",strSelectedDayTime);
						intent.putExtra("TYPE","FRIENDDAY");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_right_in,
								R.anim.rank_alpha_out);
					}
				});
				
				// The sleep area sends code 28 with the page date to "main" instead of starting a
				// screen here.
				holder.mDay_sleep_area.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("DayDate", strSelectedDayTime);
						isNeedFresh = true;
						Handler_Manager.getInstance().sentMessage(28, bundle, "main");
					}
				});

				// The arrows move one page by simulating D-pad keys on the gallery.
				holder.to_after.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					}
				});
				holder.to_before.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
					}
				});

				// holer and holder name the same holder object.
				final DaySportDataHoler holer=holder;

				// 点击切换步数和公里数的动画效果
                /**
                 * 1.步数显示时，点击后步数消失，公里数出现。
                 * 2.公里数显示时，点击后公里数消失，步数出现。
                 */
				holder.mDay_Floor.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// When steps are showing, the chain is: enlarge steps, swap to distance
						// and shrink it, then fade distance out and steps in; the alpha-enter end
						// restores steps, so the distance shows only briefly. When distance is
						// showing, the steps come back.
						if (holer.mDay_step.isShown()) {
							scal_b_Anim.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								@Override
								public void onAnimationEnd(Animation animation) {
									holer.mDay_distance.setVisibility(View.VISIBLE);
									holer.mDay_step.setVisibility(View.GONE);
									holer.mDay_distance.startAnimation(scal_s_Anim);
								}
							});
							alpah_Enter_Amin.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								@Override
								public void onAnimationEnd(Animation animation) {
									holder.mDay_distance.setVisibility(View.GONE);
									holder.mDay_step.setVisibility(View.VISIBLE);
								}
							});
							scal_s_Anim.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								@Override
								public void onAnimationEnd(Animation animation) {
									holer.mDay_distance.startAnimation(alpah_Out_Amin);
									holer.mDay_step.startAnimation(alpah_Enter_Amin);
								}
							});
							holer.mDay_step.startAnimation(scal_b_Anim);
						} else {
							scal_b_Anim.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								@Override
								public void onAnimationEnd(Animation animation) {
									holder.mDay_distance.setVisibility(View.GONE);
									holder.mDay_step.setVisibility(View.VISIBLE);
									holder.mDay_step.startAnimation(scal_s_Anim);
								}
							});
							scal_s_Anim.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								@Override
								public void onAnimationEnd(Animation animation) {
									holder.mDay_distance.setVisibility(View.GONE);
									holder.mDay_step.setVisibility(View.VISIBLE);
								}
							});
							holder.mDay_distance.startAnimation(scal_b_Anim);
						}
					}
				});

				// 点击切换步数和公里数的动画效果
				holder.mDay_step.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (holer.mDay_step.isShown()) {

							scal_b_Anim.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {

								}
								@Override
								public void onAnimationRepeat(Animation animation) {

								}
								@Override
								public void onAnimationEnd(Animation animation) {
									holder.mDay_distance.setVisibility(View.VISIBLE);
									holder.mDay_step.setVisibility(View.GONE);
									holder.mDay_distance.startAnimation(scal_s_Anim);
								}
							});

							alpah_Enter_Amin.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}
								@Override
								public void onAnimationRepeat(Animation animation) {

								}
								@Override
								public void onAnimationEnd(Animation animation) {
									holder.mDay_distance.setVisibility(View.GONE);
									holder.mDay_step.setVisibility(View.VISIBLE);
								}
							});

							scal_s_Anim.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {

								}
								@Override
								public void onAnimationRepeat(Animation animation) {

								}
								@Override
								public void onAnimationEnd(Animation animation) {
									holder.mDay_distance.startAnimation(alpah_Out_Amin);
									holder.mDay_step.startAnimation(alpah_Enter_Amin);
								}
							});

							holder.mDay_step.startAnimation(scal_b_Anim);
						} else {

							scal_b_Anim.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {

								}
								@Override
								public void onAnimationRepeat(Animation animation) {

								}
								@Override
								public void onAnimationEnd(Animation animation) {
									holder.mDay_distance.setVisibility(View.GONE);
									holder.mDay_step.setVisibility(View.VISIBLE);
									holder.mDay_step.startAnimation(scal_s_Anim);
								}
							});

							scal_s_Anim.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {

								}
								@Override
								public void onAnimationRepeat(Animation animation) {

								}
								@Override
								public void onAnimationEnd(Animation animation) {
									holder.mDay_distance.setVisibility(View.GONE);
									holder.mDay_step.setVisibility(View.VISIBLE);
								}
							});

							holder.mDay_distance.startAnimation(scal_b_Anim);
						}
					}
				});

				// With data, steps fill both v2 and v3 fields, and a zero distance leaves the
				// distance text unchanged.
				if (daySportModel != null) {
					holder.mDay_Step_Data_v2.setText(String.valueOf(daySportModel.getSteps()));
					holder.mDay_Step_Data_v3.setText(String.valueOf(daySportModel.getSteps()));
					if(daySportModel.getDistance()!= 0){
						holder.mDay_distance_Data_v2.setText(NumUtils.divideThousand(daySportModel.getDistance(), 1));
					}
					holder.mDay_Floor_Data_v2.setText(String.valueOf(daySportModel.getFloor()));
					// 卡路里消耗提示
					int caloriCost = daySportModel.getCalorie();
					// Below 30 kcal only the number and the no-icon view show; 250 kcal instead
					// gets round(250/90) = 3 cup icons and the matching text from
					// setIconByCaloriCost.
					if (caloriCost < 30) {
						holder.mDay_Calori_Cost_Des.setText("运动消耗"+ caloriCost + "千卡 ");
						holder.Calori_Cost_none.setVisibility(View.VISIBLE);
					} else {
						String res = setIconByCaloriCost(caloriCost,holder.Calori_Cost_icon,holder.gray_cost);
						holder.mDay_Calori_Cost_Des.setText("运动消耗"+ caloriCost+ "千卡 ≈ " + res);
						holder.Calori_Cost_none.setVisibility(View.GONE);
					}

					holder.day_name.setText(TimeUtils.getComparedDateStringCN(
							strSelectedDayTime, "yyyy-MM-dd HH:mm:ss"));
					holder.day_date.setText(TimeUtils.format(strSelectedDayTime,
									"yyyy-MM-dd HH:mm:ss", "M月d日"));

				} else {
					// A day without a model still shows its name and date, with 0 kcal and the
					// no-icon view.
					holder.day_name.setText(TimeUtils.getComparedDateStringCN(
							strSelectedDayTime, "yyyy-MM-dd HH:mm:ss"));
					holder.day_date.setText(TimeUtils.format(strSelectedDayTime,
									"yyyy-MM-dd HH:mm:ss", "M月d日"));

					holder.mDay_Calori_Cost_Des.setText("运动消耗" + 0 + "千卡 ");
					holder.Calori_Cost_none.setVisibility(View.VISIBLE);
				}
				long lCurSelectedMillis = TimeUtils.parseMillis(strSelectedDayTime,"yyyy-MM-dd HH:mm:ss");
				// The "before" arrow is dimmed to 0.3 on the earliest record day, and the "after"
				// arrow on the last page.
				if (mEarliestRecordTimeMillis == lCurSelectedMillis) {
					holder.to_before.setAlpha(0.3f);
				}
				if (position == mListDates.size() - 1) {
					holder.to_after.setAlpha(0.3f);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Stores the map returned by queryDayDB for the range; on a BusinessException the old map
	 * stays and the error is only logged. Callers rebuild mListDates afterwards.
	 */
	private void getLocalDayData(String strFrom, String strTo) {
		try {
			mMapDaySportDataModels = mSportDataBiz.queryDayDB(mUserId, strFrom, strTo, mMapDaySportDataModels);
		} catch (BusinessException e) {
			LogUtils.e(mContext, e.getMessage(), e);
		}
	}

	/**
	 * Fetches half-hour data from the start of the given day's week to TimeUtils.modDay of that
	 * day by 1, retrying while the call returns 717, and reports errors to DayHandler.
	 */
	private void getNetHalfHourData(String strDayDate, final RelativeLayout hLoading) {
		try {
			long lDayTo = TimeUtils.modDay(
					TimeUtils.parseMillis(strDayDate,
							"yyyy-MM-dd HH:mm:ss"), 1);
			String strHalfHourFrom = TimeUtils.getFirstDayInWeek(strDayDate);
			String strHalfHourTo = TimeUtils.format(lDayTo,
					"yyyy-MM-dd kk:mm:ss");
			while (mSportDataBiz.queryHalfHourDS(mUserId, strHalfHourFrom,
					strHalfHourTo) == 717) {
			}
		} catch (NetworkException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			mDayHandler.obtainMessage(1001)
					.sendToTarget();
		} catch (NetworkTimeoutException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			mDayHandler.obtainMessage(1002)
					.sendToTarget();
		} catch (ServerNotResponseException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			mDayHandler.obtainMessage(
					1003).sendToTarget();
		} catch (BusinessException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			mDayHandler.obtainMessage(1004)
					.sendToTarget();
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
			mDayHandler.obtainMessage(1000,
					strMsg).sendToTarget();
		} catch (ParseException e) {
			LogUtils.e(mContext, "时间转换异常", e);
		} finally {
			try {
				mListWeekLoad.remove(TimeUtils.getFirstDayInWeek(strDayDate));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hLoading.setVisibility(View.INVISIBLE);
					}
				});
			} catch (ParseException e) {
				LogUtils.e(mContext, "时间转换异常", e);
			}
			mCurrentThreadCount--;
		}
	}

	/**
	 * Fetches day data only when both bounds are non-empty and reports only ReLoginException; the
	 * finally block posts MSG_SYNC_UPDATE_UI, so the page reloads even after a failed fetch.
	 */
	private void getNetDayAndHalfHourDataWithoutHandler(String strDayFrom,
			String strDayTo, String strHalfHourFrom, String strHalfHourTo) {
		try {
			if (!StringUtils.isNull(strDayFrom) && !StringUtils.isNull(strDayTo)) {
				int iBizCode;
				do {
					iBizCode = mSportDataBiz.queryDayDS(mUserId, strDayFrom,
							strDayTo);
				} while (717 == iBizCode);
				if (iBizCode == 0) {
					LogUtils.i(mContext, "【手动同步.在线同步】拉取日运动数据");
				}
			}
		} catch (NetworkException e) {
			LogUtils.e(mContext, e.getMessage(), e);
		} catch (NetworkTimeoutException e) {
			LogUtils.e(mContext, e.getMessage(), e);
		} catch (ServerNotResponseException e) {
			LogUtils.e(mContext, e.getMessage(), e);
		} catch (BusinessException e) {
			LogUtils.e(mContext, e.getMessage(), e);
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
			mDayHandler.obtainMessage(1000,
					strMsg).sendToTarget();
		} finally {
			LogUtils.i(mContext, "【手动同步.在线同步】使用网络数据更新界面");
			mDayHandler.obtainMessage(MSG_SYNC_UPDATE_UI).sendToTarget();
		}
	}

	/**
	 * Same as the method above, but network, timeout, server and business errors also become the
	 * 1001 to 1004 toasts.
	 */
	private void getNetDayAndHalfHourDataWithHandler(String strDayFrom,
			String strDayTo, String strHalfHourFrom, String strHalfHourTo) {
		try {
			if (!StringUtils.isNull(strDayFrom) && !StringUtils.isNull(strDayTo)) {
				int iBizCode;
				do {
					iBizCode = mSportDataBiz.queryDayDS(mUserId, strDayFrom,
							strDayTo);
				} while (717 == iBizCode);
				if (iBizCode == 0) {
					LogUtils.i(mContext, "【手动同步.在线同步】拉取日运动数据");
				}
			}
		} catch (NetworkException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			mDayHandler.obtainMessage(1001)
					.sendToTarget();
		} catch (NetworkTimeoutException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			mDayHandler.obtainMessage(1002)
					.sendToTarget();
		} catch (ServerNotResponseException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			mDayHandler.obtainMessage(
					1003).sendToTarget();
		} catch (BusinessException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			mDayHandler.obtainMessage(1004)
					.sendToTarget();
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
			mDayHandler.obtainMessage(1000,
					strMsg).sendToTarget();
		} finally {
			LogUtils.i(mContext, "【手动同步.在线同步】使用网络数据更新界面");
			mDayHandler.obtainMessage(MSG_SYNC_UPDATE_UI).sendToTarget();
		}
	}

	/**
	 * Refreshes every device relation from the server, retrying while the call returns 717; only a
	 * ReLoginException reaches the UI.
	 */
	class SyncUserDeviceRelationTask implements Runnable {
		@Override
		public void run() {
			try {
				while (mUserDeviceRelationBiz.queryAllRelationDS() == 717) {
				}
			} catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
			} catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
			} catch (BusinessException e) {
				LogUtils.e(mContext, e.getMessage(), e);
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
				mDayHandler.obtainMessage(1000,
						strMsg).sendToTarget();
			}
		}
	}

	/**
	 * Refreshes friend ranking from the server, retrying while queryDS returns 717; only a
	 * ReLoginException reaches the UI.
	 */
	class SyncFriendRankingTask implements Runnable {
		@Override
		public void run() {
			try {
				while (mFriendRankingBiz.queryDS(1,1000) == 717) {
				}
			} catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
			} catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
			} catch (BusinessException e) {
				LogUtils.e(mContext, e.getMessage(), e);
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
				mDayHandler.obtainMessage(1000,
						strMsg).sendToTarget();
			}
		}
	}
	
	// 综合任务，判断网络，判断同步
	class SyncTask implements Runnable {
		@Override
		public void run() {
			// Online path: the relation and ranking refresh threads are started without waiting
			// for them, so this run still uses the mUserDeviceRelationModel loaded in onResume.
			if (HttpUtils.isNetworkAvailable(mContext)) {
				LogUtils.i(mContext, "【手动同步.在线同步】开始同步流程");
				Thread syncUserDeviceRelationTask = new Thread(
						new SyncUserDeviceRelationTask());
				syncUserDeviceRelationTask.start();
				Thread syncFriendRankingTask = new Thread(
						new SyncFriendRankingTask());
				syncFriendRankingTask.start();
				// A missing relation counts as sub type 0.
				int iPedometerSubType = 0;
				if (mUserDeviceRelationModel != null) {
					iPedometerSubType = mUserDeviceRelationModel.getDeviceSubType();
				}
				// Sub type 0 matches neither branch below, so only the no-device toast and the 8
				// to "main" happen; any sub type other than 0, 1 or 2 only reaches the final log.
				if (iPedometerSubType == 0) {
					LogUtils.i(mContext, "【手动同步.在线同步】用户未绑定计步器，结束");
					mDayHandler.obtainMessage(MSG_SYNC_WITH_NO_DEVICE).sendToTarget();
					Handler_Manager.getInstance().sentMessage(8, null, "main");
				}
				// Sub type 1, or 2 on a phone without Bluetooth low energy, can only pull data
				// from the server, between a POP_DOWN and a POP_UP.
				if (iPedometerSubType == 1
						|| (iPedometerSubType == 2 && !BleConnector.isBlePhone(mContext))) {
					try {
						LogUtils.i(mContext, "【手动同步.在线同步】用户绑定的计步器或使用的手机不支持蓝牙同步");
						mDayHandler.obtainMessage(MSG_SYNC_POP_DOWN,
								mResources.getString(R.string.sync_now)).sendToTarget();
						// 不能蓝牙同步，直接拉取服务器数据
						getNetDayAndHalfHourDataWithHandler(mThisMonthFirstDay,
								mThisMonthNextDay, mLastWeekFirstHalfHour,
								mThisWeekNextHalfHour);
					} finally {
						mDayHandler.obtainMessage(MSG_SYNC_POP_UP)
								.sendToTarget();
					}
				} else if (iPedometerSubType == 2
						&& BleConnector.isBlePhone(mContext)) {
					// 若计步器为V2且手机支持蓝牙，使用蓝牙同步
					try {
						LogUtils.i(mContext, "【手动同步.在线同步】用户绑定的计步器和使用的手机支持蓝牙同步");
						mDayHandler.obtainMessage(
								MSG_SYNC_POP_DOWN,
								mResources
										.getString(R.string.please_press_pedometer))
								.sendToTarget();
						// manualSyncV2 runs on this thread, so the flags it writes are ready to
						// read on the next line.
						manualSyncV2();
						// The server is told that config was issued only when both the config and
						// the clues were written to the device.
						if (mIsCfgIssued && mIsCluesIssued) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										LogUtils.i(mContext, "【手动同步.在线同步】配置下发成功，告知服务器");
										int iBizCode;
										do {
											iBizCode = mPedometerConfigBiz.confirmConfigIssuedDS();
										} while (717 == iBizCode);
										if (iBizCode == 0) {
											LogUtils.i(mContext,"【手动同步.在线同步】服务器收到下发成功通知");
										}
									} catch (NetworkException e) {
										LogUtils.e(mContext, e.getMessage(), e);
									} catch (NetworkTimeoutException e) {
										LogUtils.e(mContext, e.getMessage(), e);
									} catch (ServerNotResponseException e) {
										LogUtils.e(mContext, e.getMessage(), e);
									} catch (BusinessException e) {
										LogUtils.e(mContext, e.getMessage(), e);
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
										mDayHandler
												.obtainMessage(
														1000,
														strMsg).sendToTarget();
									}
								}
							}).start();
						} else {
							LogUtils.i(mContext, "【手动同步.在线同步】无配置下发");
						}
						// After 2000 ms, day data is pulled from the server on a new thread,
						// because a Runnable posted to mDayHandler runs on the main thread.
						mDayHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								new Thread(new Runnable() {
									@Override
									public void run() {
										LogUtils.i(mContext, "【手动同步.在线同步】延迟5秒拉取拉取日数据和半小时运动数据");
										getNetDayAndHalfHourDataWithoutHandler(
												mThisMonthFirstDay,
												mThisMonthNextDay,
												mLastWeekFirstHalfHour,
												mThisWeekNextHalfHour);
									}
								}).start();
							}
						}, 2000);
					} finally {
						mDayHandler.obtainMessage(MSG_SYNC_POP_UP).sendToTarget();
					}
				}
				LogUtils.i(mContext, "【手动同步.在线同步】在线同步流程结束");
			} else {
				// Offline path: the same sub type dispatch, but non-Bluetooth devices get
				// MSG_SYNC_NEED_NETWORK instead of a server fetch.
				int iPedometerSubType = 0;
				if (mUserDeviceRelationModel != null) {
					iPedometerSubType = mUserDeviceRelationModel.getDeviceSubType();
				}
				if (iPedometerSubType == 0) {
					mDayHandler.obtainMessage(MSG_SYNC_WITH_NO_DEVICE).sendToTarget();
					Handler_Manager.getInstance().sentMessage(8, null, "main");
					LogUtils.i(mContext, "【手动同步.离线同步】用户未绑定计步器，结束");
				}
				if (iPedometerSubType == 1 || (iPedometerSubType == 2 && !BleConnector.isBlePhone(mContext))) {
					mDayHandler.obtainMessage(MSG_SYNC_NEED_NETWORK).sendToTarget();
				} else if (iPedometerSubType == 2 && BleConnector.isBlePhone(mContext)) {
					// 若计步器为V2且手机支持蓝牙，使用蓝牙同步
					try {
						LogUtils.i(mContext, "【手动同步.离线同步】用户绑定的计步器和使用的手机支持蓝牙同步");
						mDayHandler.obtainMessage(MSG_SYNC_POP_DOWN, mResources.getString(R.string.please_press_pedometer))
								.sendToTarget();
						// With no network, manualSyncV2 caches the device data and updates the UI
						// but skips the upload and the config push.
						manualSyncV2();
					} finally {
						mDayHandler.obtainMessage(MSG_SYNC_POP_UP).sendToTarget();
					}
				}
				LogUtils.i(mContext, "【手动同步.离线同步】离线同步流程结束");
			}
		}
	}
}

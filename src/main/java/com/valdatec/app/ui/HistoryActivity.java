/*
 * Shows a horizontally scrolling bar chart of daily steps and floors for about the past year, read
 * from the local database on a background thread. initView wires the views and the share dialog,
 * starts that load, and posts a one-second delayed swap from the loading layout to the main layout
 * that does not wait for the load. The loader finds the step and floor maxima and then, on the UI
 * thread, sorts the date keys, publishes them into dateArray and daySportData, and refreshes
 * Horizontal_ListAdapter. The adapter scales each bar against those maxima through
 * initHistoryHistogram, and HistoryHandler opens the share dialog whose buttons come back to
 * onClick.
 */
package com.valdatec.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdatec.app.R;
import com.valdatec.app.biz.ShareBiz;
import com.valdatec.app.biz.SportDataBiz;
import com.valdatec.app.biz.support.ShareInfo;
import com.valdatec.app.db.model.DaySportDataModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.support.Handler_Manager;
import com.valdatec.app.ui.widget.MyHorizontialListView;
import com.valdatec.app.ui.widget.MyImageView;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.ShareUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 历史数据界面
 */
public class HistoryActivity extends Activity implements View.OnClickListener {

	private TextView				mHis_Day_Date, 				// 历史日期
									His_Day_Step,				// 步数
									His_Day_Floor; 				// 楼层
	
	private RelativeLayout 			mDay_Sports_Histogram,
									His_Sports_Data,
									his_loading_layout,
									his_main_layout;
	
	/**
	 * maxSteps and maxFloors start at 1 and the loader never sets them below 1, so the divisions
	 * in initHistoryHistogram cannot divide by zero. iWidth is 40 dp in pixels and is assigned by
	 * the adapter constructor.
	 */
	private int 					iWidth,
									maxSteps = 1,
									maxFloors = 1;	
	private ImageView				mHis_Day_Floor, 			// 柱状图   
									mHis_Day_Steps;
	
	private View 					mMenuShareView, 			// 弹出分享按钮
									mShareToWxSessionView,		// 分享到微信群
									mShareToWxTimelineView; 	// 分享到朋友圈
	 
	private MyHorizontialListView 	mHis_HorizontalList; 		// 历史  
	private Horizontal_ListAdapter  mHlist_Adapter; 			// 历史 Adapter
	
	/**
	 * dateArray holds the keys of daySportData in sorted order; both are replaced together on the
	 * UI thread so the adapter's positions always index into matching data.
	 */
	private List<String> dateArray;
	private Map<String, 
	DaySportDataModel> daySportData;
	
	private Resources 				mResources; 				// 资源
	private int 					mWidth, mHeight;
	private ShareBiz 				mShareBiz;
	private AlertDialog 			mShareDialog;
	private HistoryHandler 			historyHandler;
	private MyImageView 			His_Scroll_Guide;
	private SportDataBiz 			sportBiz;
	private String 					TAG = "HistoryActivity";

	public HistoryActivity() {
		super();
		// Built in the constructor, before onCreate, so the share logic exists as soon as the
		// activity object does.
		mShareBiz = new ShareBiz(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.day_his_);
		ExitActivity.getInstance().addActivity(this, TAG);
		// Created before initView because initView posts the delayed layout swap on this handler.
		historyHandler = new HistoryHandler(this);
		mResources = getResources();
		initView();
		
        // Position 0 is the leading spacer, so data item p sits at index p-1 and each item is 45
        // dp wide; tapping position 3 scrolls to 2 × 45 dp, putting that bar where the first bar
        // sits at offset 0.
        mHis_HorizontalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mHis_HorizontalList.scrollTo((position -1) * ImageUtils.dip2px(HistoryActivity.this, 45));
			}
        	
        });
	
	}

	private void initView() {
		// Start empty so getCount returns 0, drawing neither bars nor spacers, until the
		// background load publishes its results.
		daySportData = new HashMap<String, DaySportDataModel>();
		dateArray = new ArrayList<String>();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		mHeight = localDisplayMetrics.heightPixels;
		mWidth = localDisplayMetrics.widthPixels;

		His_Day_Step = (TextView) findViewById(R.id.His_Day_Step);
		His_Day_Floor = (TextView) findViewById(R.id.His_Day_Floor);
		mHis_Day_Date = (TextView) findViewById(R.id.His_Day_Date);
		his_loading_layout = (RelativeLayout) findViewById(R.id.his_loading_layout);
		his_main_layout = (RelativeLayout) findViewById(R.id.his_main_layout);
		His_Sports_Data = (RelativeLayout) findViewById(R.id.His_Sports_Data);
		mHis_HorizontalList = (MyHorizontialListView) findViewById(R.id.mHis_HorizontalList);
		His_Scroll_Guide = (MyImageView) findViewById(R.id.His_Scroll_Guide);
		mHis_HorizontalList.setFlagView(His_Scroll_Guide);
		mHis_HorizontalList.setContentText(mHis_Day_Date, His_Day_Step,
				His_Day_Floor);
		mHlist_Adapter = new Horizontal_ListAdapter(this, mHis_HorizontalList);
		mHis_HorizontalList.setAdapter(mHlist_Adapter);
		His_Sports_Data.setOnClickListener(this);
		// Init share
		mShareDialog = new AlertDialog.Builder(this).create();
		mMenuShareView = View.inflate(this, R.layout.share_menu, null);
		mShareToWxSessionView = mMenuShareView.findViewById(R.id.share_to_wx_session);
		mShareToWxTimelineView = mMenuShareView.findViewById(R.id.share_to_wx_timeline);

		mShareDialog.setTitle(mResources.getString(R.string.share_to));
		mShareDialog.setView(mMenuShareView);
		mShareToWxSessionView.setOnClickListener(this);
		mShareToWxTimelineView.setOnClickListener(this);
		// If SportDataBiz throws ReLoginException, sportBiz stays null, getLocalDayData returns at
		// once and the chart stays empty.
		try {
			sportBiz = new SportDataBiz(this);
		} catch (ReLoginException e) {
			e.printStackTrace();
		}
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				//从数据库取历史数据
				long lCurMillis = System.currentTimeMillis();
				// The query spans from the value getFirstDayInMonth gives for the day 365 days
				// back up to one day past now, so today's record falls inside the range.
				long lDayFrom = TimeUtils.modDay(lCurMillis, -365);
				long lDayTo = TimeUtils.modDay(lCurMillis, 1);
				String strDayFrom = TimeUtils.getFirstDayInMonth(lDayFrom);
				String strDayTo = TimeUtils.format(lDayTo, "yyyy-MM-dd kk:mm:ss");
				
				getLocalDayData(strDayFrom,strDayTo);
				// Local copies are handed to the UI thread, where the fields are replaced in one
				// step.
				final Map<String, DaySportDataModel> data = daySportData;
				final List<String> dates = new ArrayList<String>(data.keySet());
				
				// Both maxima start at 1, so a year of all-zero days still leaves a non-zero
				// divisor.
				int stepsMax = 1, floorsMax = 1;
				for(int i=0;i<dates.size();i++){
					DaySportDataModel dmodel = data.get(dates.get(i));
					if(dmodel != null){
						//查找最大的步数
						if(stepsMax < dmodel.getSteps()){
							stepsMax = dmodel.getSteps();
							String s = dates.get(i);
						}
						
						//查找最大的楼层
						if(floorsMax < dmodel.getFloor()){
							floorsMax = dmodel.getFloor();
						}
					}
				}
				final int newMaxSteps = stepsMax;
				final int newMaxFloors = floorsMax;
				// Field updates and the adapter refresh run on the UI thread, because list views
				// may only be touched there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//排序
						Collections.sort(dates);
						maxSteps = newMaxSteps;
						maxFloors = newMaxFloors;
						daySportData = data;
						dateArray = dates;
						mHis_HorizontalList.setDaySportData(data);
						mHlist_Adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
		
		// Reveals the main layout after a fixed 1000 ms, independent of the database load.
		historyHandler.postDelayed(new Runnable() {
			public void run() {
				his_loading_layout.setVisibility(View.GONE);
				his_main_layout.setVisibility(View.VISIBLE);
			}
		}, 1000);

	}

	/**
	 * 设置数据
	 * @param daySportModel
	 * @param maxStepsH
	 * @param maxFloorsH
	 * @param pxBydp
	 * @param steps
	 * @param floors
	 */
	@SuppressWarnings("unused")
	private void initHistoryHistogram(DaySportDataModel daySportModel, 
			int maxStepsH, int maxFloorsH, int pxBydp, ImageView steps, ImageView floors){

		// Each bar height is value × 95 × maxH / (max × 100), so the largest day fills 95% of
		// maxH. Example: max 10000 steps, a day of 5000, maxStepsH 540 px gives
		// 5000×95×540/(10000×100) = 256 px. The 95L literal makes the product a long so large
		// counts do not overflow int.
		if(daySportModel != null){ //如果有值
			int itemstep = (int) ((daySportModel.getSteps())*95L*maxStepsH/(maxSteps * 100));
			// Bars shorter than 1 dp get 1 dp added, so a small non-zero day stays visible.
			if(itemstep < pxBydp){
				itemstep += pxBydp;
			}
			steps.getLayoutParams().height = itemstep;
		
			int itemfloor = (int) ((daySportModel.getFloor())*95L*maxFloorsH/(maxFloors * 100));
			if(itemfloor < pxBydp){
				itemfloor += pxBydp;
			}
			floors.getLayoutParams().height = itemfloor;
		
		}else{ //如果没有就为暗色的1像素图片
			steps.getLayoutParams().height = pxBydp;
			floors.getLayoutParams().height = pxBydp;
		}

	}
	
	/**
	 * 历史数据
	 */
	private void getLocalDayData(String fromTime, String toTime){

		if (sportBiz == null) {
			return;
		}
		try {
			// The current map is passed in and the returned map replaces it.
			daySportData = sportBiz.queryDayDB(AppPreferencesUtils.getLastLoginUserId(this), fromTime, toTime, daySportData);
		} catch (BusinessException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Lays out one leading spacer, one bar item per date in dateArray, then one trailing spacer.
	 */
	class Horizontal_ListAdapter extends BaseAdapter {
		private Context 				mContext;
		private LayoutInflater 			inflater;
		private MyHorizontialListView 	mHorizontalList;
		private int                     maxStepsH;
		private int                     maxFloorsH;
		private int                     pxBydp;
		
		public Horizontal_ListAdapter(Context paramContext,
				MyHorizontialListView paramInstallationList) {

			this.mContext = paramContext;
			this.inflater = LayoutInflater.from(paramContext);
			mHis_HorizontalList.setContext(HistoryActivity.this);
		    iWidth = ImageUtils.dip2px(HistoryActivity.this, 40);
			mHis_HorizontalList.setITEM_BAR_WIDTH(ImageUtils.dip2px(
					HistoryActivity.this, 45));
			this.mHorizontalList = paramInstallationList;
			
			// Full-scale bar heights are 180 dp for steps and 70 dp for floors, converted to
			// pixels once here.
			maxStepsH = ImageUtils.dip2px(HistoryActivity.this, 180);
			maxFloorsH = ImageUtils.dip2px(HistoryActivity.this, 70);
			pxBydp = ImageUtils.dip2px(HistoryActivity.this, 1);

		}

		/**
		 * 30 dates give 32 items; with no dates it returns 0 and no spacers are drawn.
		 */
		public int getCount() {
			// 首尾各留一个占位项
			return dateArray.size() == 0 ? 0 : (dateArray.size() + 2);
		}

		public Object getItem(int paramInt) {
			return null;
		}

		public long getItemId(int paramInt) {
			return paramInt;
		}

		public View getView(int paramInt, View paramView,
				final ViewGroup paramViewGroup) {

			// A new view is inflated on every call instead of reusing paramView, so INVISIBLE set
			// on a spacer never carries over to a data item.
			paramView = this.inflater.inflate(R.layout.his_item_, null);
			ImageView iSteps = (ImageView) paramView.findViewById(R.id.mHis_Day_Steps);
			ImageView iFloor = (ImageView) paramView.findViewById(R.id.mHis_Day_Floor);
			ImageView mHis_Week_Line = (ImageView) paramView.findViewById(R.id.mHis_Week_Line);
			TextView mHis_Day_Date = (TextView) paramView.findViewById(R.id.mHis_Day_Date);
			RelativeLayout item_layout = (RelativeLayout) paramView.findViewById(R.id.item_layoyut);
			

			// Leading spacer width is (screen − 40 dp)/2, so the first bar starts centred; 1080 px
			// wide at 120 px per 40 dp gives 480 px.
			if (paramInt == 0) {
				item_layout.getLayoutParams().width = (mWidth - iWidth) / 2;
				paramView.setVisibility(View.INVISIBLE);
				
			} else if (paramInt == -1 + (2 + dateArray.size())) {
				item_layout.getLayoutParams().width = (mWidth / 2 - ImageUtils.dip2px(HistoryActivity.this, 25));
				paramView.setVisibility(View.INVISIBLE);
			}else{
					
				//设置日期
				try {
					String dayName = TimeUtils.getDateStringForDayCN(
							dateArray.get(paramInt-1), "yyyy-MM-dd HH:mm:ss");
					
					// mHis_Week_Line is shown only when the label from getDateStringForDayCN is
					// not purely numeric; a ParseException skips the label and the line but still
					// draws the bars.
					if(!StringUtils.isNum(dayName))
						mHis_Week_Line.setVisibility(View.VISIBLE);
					else
						mHis_Week_Line.setVisibility(View.INVISIBLE);	
					
					mHis_Day_Date.setText(dayName);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				//设置数据
				DaySportDataModel dsportModel = daySportData.get(dateArray.get(paramInt-1)); 
				initHistoryHistogram(dsportModel, maxStepsH, maxFloorsH, pxBydp, iSteps, iFloor);
			}
			
			return paramView;

		}

		private void setWeight(HisHolder holder) {
			View layout = mHorizontalList.findViewWithTag(0);
			layout.getLayoutParams().width = 500;
		}

	}

	class HisHolder {
		ImageView mHis_Day_Steps;
		ImageView mHis_Day_Floor;
		TextView mHis_Day_Date;
		RelativeLayout item_layout;
		TextView mHis_Week_Line;
	}

	class HisEmptyHolder {
		TextView empty_text;
	}

	/**
	 * 点击事件：日数据跳转与微信分享
	 */
	@Override
	public void onClick(View v) {
		// Tapping the data area sends the currently shown date under key "DayDate" with what 4 to
		// the handler that Handler_Manager knows as "main".
		switch(v.getId()){
			case R.id.His_Sports_Data: //日数据 （跳日数据主页）
				Bundle bl = new Bundle();
				bl.putString("DayDate", mHis_Day_Date.getText()+"");
				Handler_Manager.getInstance().sentMessage(4, bl, "main");
				break;
				
			case R.id.share_to_wx_session:
				// The installed check runs on the UI thread before any thread starts, so the toast
				// can be shown directly.
				if(!ShareUtils.isWXAppInstalled(HistoryActivity.this)){
					ToastUtils.showShort(HistoryActivity.this,"您需要先安装微信才能分享给好友");
					return;
				}
				// shareHistoryDS may throw network exceptions, so it runs off the UI thread; on
				// null or on any exception, which is only logged, the dialog stays open.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							ShareInfo sinfo = mShareBiz.shareHistoryDS();
							if(sinfo != null){
								mShareDialog.dismiss();
								ShareUtils.shareToWeiXinSession(HistoryActivity.this, sinfo);
							}
						} catch (ReLoginException e) {
							e.printStackTrace();
						} catch (NetworkException e) {
							e.printStackTrace();
						} catch (NetworkTimeoutException e) {
							e.printStackTrace();
						} catch (ServerNotResponseException e) {
							e.printStackTrace();
						} catch (BusinessException e) {
							e.printStackTrace();
						}
					}
				}).start();
				break;
				
			case R.id.share_to_wx_timeline:
				if(!ShareUtils.isWXAppInstalled(HistoryActivity.this)){
					ToastUtils.showShort(HistoryActivity.this,"您需要先安装微信才能分享给好友");
					return;
				}
				// Sharing to the timeline needs an extra capability check on top of the install
				// check.
				if (!ShareUtils.isWXAppSupportTimeline(HistoryActivity.this)) {
					ToastUtils.showShort(HistoryActivity.this,"您当前的微信版本暂不支持朋友圈分享功能");
					return;
				} 
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							ShareInfo shareInfo = mShareBiz.shareHistoryDS();
							if(shareInfo != null){
								mShareDialog.dismiss();
								ShareUtils.shareToWeiXinTimeline(HistoryActivity.this, shareInfo);
							}
						} catch (ReLoginException e) {
							e.printStackTrace();
						} catch (NetworkException e) {
							e.printStackTrace();
						} catch (NetworkTimeoutException e) {
							e.printStackTrace();
						} catch (ServerNotResponseException e) {
							e.printStackTrace();
						} catch (BusinessException e) {
							e.printStackTrace();
						}
					}
				}).start();
				break;

			default:
				break;
			}
	}
	
	/**
	 * 静态内部类，防止泄露
	 */
	static class HistoryHandler extends Handler {
		
		/**
		 * Held weakly so delayed messages cannot keep a finished activity alive; messages arriving
		 * after it is collected are dropped.
		 */
		private WeakReference<HistoryActivity> mActivity;
		
		public HistoryHandler(HistoryActivity activity) {
			mActivity = new WeakReference<HistoryActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final HistoryActivity hActivity = mActivity.get();
			if (hActivity != null) {
				
				switch (msg.what) {
					
				// Shows a toast and then the share dialog built in initView.
				case 17:
					//分享
					Toast.makeText(hActivity, "his_share", Toast.LENGTH_LONG).show();
					hActivity.mShareDialog.show();
					break;
					
				default:
					break;
				}
				
			}
		}
	}
	
}

/*
 * Shows the device settings screen, with a menu entry, a binding entry and the pedometer firmware
 * version. initVariable loads the current user id and the stored pedometer record. If creating the
 * data helpers throws ReLoginException, it posts message 1000 to IncomingHandler, which opens
 * EntryActivity asking it to clear the login cache and shows a toast. onResume reveals the menu
 * and version rows only when a user-device relation exists, and formats the firmware number with
 * genVersion. Up and back both return to MainActivity.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.biz.PedometerInfoBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.db.model.PedometerInfoModel;
import com.valdatec.app.db.model.UserDeviceRelationModel;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;

public class SetDeviceActivity extends Activity implements View.OnClickListener {
	private Handler mHandler;
	private ActionBar mActionBar;
	private Context mContext;
	private Resources mResources;
	private TextView ido_version;
	private TextView set_ido_updata;
	private String mUserId;
	private RelativeLayout set_ido_menu;
	private RelativeLayout set_ido_banding;
	private RelativeLayout set_ido_version;

	private PedometerInfoBiz mPedometerInfoBiz;
	private UserDeviceRelationBiz mUserDeviceRelationBiz;

	/**
	 * Loaded once in initVariable, so onResume shows the version as it stood when the activity was
	 * created.
	 */
	private PedometerInfoModel mPedometerInfoModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_deivce_);
		initVariable();
		initView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP returns to an existing MainActivity in the task rather than stacking a new
			// one.
			Intent intent = new Intent(mContext, MainActivity.class);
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
		boolean isHandled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.rank_alpha_in,
					R.anim.slide_right_out);
			isHandled = false;
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}

	private void initVariable() {
		mContext = this;
		mResources = getResources();
		mUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
		// The handler is created before the helpers so the ReLoginException branch below always
		// has a target to post to.
		mHandler = new IncomingHandler(this);
		try {
			mPedometerInfoBiz = new PedometerInfoBiz(mContext);
			mUserDeviceRelationBiz = new UserDeviceRelationBiz(mContext);
			// 得到当前用户对应计步器信息
			mPedometerInfoModel = mPedometerInfoBiz.queryDB();
		} catch (ReLoginException exce) {
			LogUtils.e(mContext, exce.getMessage(), exce);
			String strMsg = null;
			// Type 1 and type 2 each pick their own message string for the toast shown after
			// redirecting to EntryActivity.
			if (exce.getType() == 1) {
				strMsg = mResources
						.getString(R.string.recover_token_not_found_user_id);
			} else if (exce.getType() == 2) {
				strMsg = mResources
						.getString(R.string.recover_token_password_error);
			}
			// Posting instead of acting inline defers the redirect and toast until onCreate has
			// returned and the view has been set up.
			mHandler.obtainMessage(1000, strMsg).sendToTarget();
		}
	}

	/**
	 * Static and holding only a WeakReference, so queued messages do not keep the activity alive;
	 * messages arriving after it is gone are dropped by the null check.
	 */
	static class IncomingHandler extends Handler {
		private WeakReference<SetDeviceActivity> mActivity;

		public IncomingHandler(SetDeviceActivity activity) {
			mActivity = new WeakReference<SetDeviceActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SetDeviceActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				// 1000 carries its toast text in msg.obj; 1001 to 1004 use fixed network and
				// server strings from the activity's resources.
				case 1000:
					Intent intent = new Intent(activity, EntryActivity.class);
					intent.putExtra("isClearLoginCache", true);
					activity.startActivity(intent);
					ToastUtils.showShort(activity, msg.obj.toString());
					break;
				case 1001:
					ToastUtils
							.showShort(
									activity,
									activity.mResources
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
				default:
					break;
				}
			}
		}
	}

	private void initView() {
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setTitle(mResources.getString(R.string.my_obnetia));

		set_ido_menu = (RelativeLayout) findViewById(R.id.set_ido_menu);
		set_ido_banding = (RelativeLayout) findViewById(R.id.set_ido_banding);
		set_ido_version = (RelativeLayout) findViewById(R.id.set_ido_version);
		ido_version = (TextView) findViewById(R.id.ido_version);
		set_ido_updata = (TextView) findViewById(R.id.set_ido_updata);

		set_ido_menu.setOnClickListener(this);
		set_ido_banding.setOnClickListener(this);
		set_ido_version.setOnClickListener(this);
		set_ido_updata.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so returning from the binding screen can reveal the rows once a
		// relation for mUserId exists.
		UserDeviceRelationModel userPedometerRelationModel = mUserDeviceRelationBiz
				.queryUserPedometerRelationDB(mUserId);
		if (userPedometerRelationModel != null) {
			set_ido_menu.setVisibility(View.VISIBLE);
			set_ido_version.setVisibility(View.VISIBLE);
			// The version text is filled only when a pedometer record was loaded; otherwise the
			// rows are shown with the layout's default text.
			if (mPedometerInfoModel != null) {
				ido_version.setText(genVersion(mPedometerInfoModel
						.getFirmwareVersion()));
			}
		}
	}

	/**
	 * Reads the last decimal digit as the minor part: 0 to 9 gives "V0.n", and 10 to 255 splits
	 * off the last digit, so 123 gives "V12.3" and 10 gives "V1.0". Negative values and values
	 * above 255 return "V25.5", the same string that 255 produces.
	 */
	private String genVersion(int iVer) {
		String s = null;
		if (iVer >= 0 && iVer < 10) {
			s = "V0." + iVer;
		} else if (iVer >= 10 && iVer <= 255) {
			String strVer = String.valueOf(iVer);
			int iLastIndex = strVer.length() - 1;
			char cLastChar = strVer.charAt(iLastIndex);
			s = "V" + strVer.substring(0, iLastIndex) + "." + cLastChar;
		} else {
			s = "V25.5";
		}
		return s;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_ido_menu:
			Intent intent = new Intent(mContext, SetIDOV2MenuActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.rank_alpha_out);
			break;
		case R.id.set_ido_banding:
			// SOURCE tells SetDeviceChoiceTypeActivity that it was opened from this screen.
			intent = new Intent(mContext, SetDeviceChoiceTypeActivity.class);
			intent.putExtra("SOURCE", "SET_DEVICE");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.rank_alpha_out);
			break;
		}
	}

}

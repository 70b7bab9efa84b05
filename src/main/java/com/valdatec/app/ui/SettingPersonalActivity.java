/*
 * Shows the personal settings screen. Its rows open the name/avatar, height/weight and password
 * screens, and the exit row opens a two-button confirm dialog that logs the user out and ends the
 * process. onCreate runs initVariable, which sets up the handler, preferences and LoginBiz, before
 * initView, which builds the reusable dialog and wires every clickable view to the single onClick
 * switch. Confirming exit cancels the AlarmReceiver alarm, runs UnbindDeviceTask on a worker
 * thread and joins it, clears stored preferences, calls ExitActivity.exit() and then
 * System.exit(0). Back and the action bar home button both return to MainActivity.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtanix.ble.BleConnector;
import com.valdatec.app.R;
import com.valdatec.app.biz.LoginBiz;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.service.AlarmReceiver;
import com.valdatec.app.service.SyncData;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.PushUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;

public class SettingPersonalActivity extends BaseActivity implements View.OnClickListener
{

	/**
	 * Also the key under which this activity registers with ExitActivity in initVariable.
	 */
	private static final String TAG = "SettingPersonalActivity";

	private Context mContext;
	/**
	 * An IncomingHandler; this class posts only message 1000 to it, when the LoginBiz constructor
	 * fails.
	 */
	private Handler mHandler;
	private Resources mResources;
	/**
	 * Stays null if the LoginBiz constructor throws ReLoginException; UnbindDeviceTask uses it
	 * later through the outer instance.
	 */
	private LoginBiz mLogBiz;
		// 偏好设置
	private SharedPreferences mClientPreference;
	// 异步任务线程
	private Thread mUnbindDeviceThread;
	private ActionBar mActionBar;
	private RelativeLayout setting_personal_name_head;
	private RelativeLayout setting_personal_height_weight;
	private RelativeLayout setting_personal_change_pass;
	private RelativeLayout exit_app;
    private View exit_notice_;
    /** 二选一弹框上的两行文字 */
	private TextView tv_dialog_two_choices_content_1,tv_dialog_two_choices_content_2;
	/** 二选一弹框上的 取消 按钮 */
	private Button btn_dialog_two_choices_cancel;
	/** 二选一弹框上的 确定 按钮 */
	private Button btn_dialog_two_choices_confirm;
    /**
     * Built once in initView and reused on every exit tap; the exit_app case rewrites its text
     * each time it is shown.
     */
    private AlertDialog menuDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_personal_);
		 initVariable();
		 initView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
		case android.R.id.home:
			Intent intentToMain = new Intent(mContext, MainActivity.class);
			// CLEAR_TOP brings an existing MainActivity to the front and finishes the activities
			// above it, including this one.
			intentToMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentToMain);
			this.overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			break;
		default:
			break;

		}
		// Returns true for every item, whether or not it matched a case.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean consumed = false;
		// Only the first press navigates; auto-repeat events from a held key and all other keys go
		// to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			this.overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			consumed = true;
		}
		else
		{
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	
	}

	private void initVariable()
	{
		mContext = this;
		mResources = getResources();
		mHandler = new IncomingHandler(this);
		ExitActivity.getInstance().addActivity(this, TAG);

		mClientPreference = mContext.getSharedPreferences(
				"client_preferences",
				Context.MODE_PRIVATE);

		try
		{
			mLogBiz = new LoginBiz(mContext);
		}
		catch (ReLoginException e)
		{
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			// Type 1 and type 2 pick different strings; any other type leaves strMsg null when it
			// is posted.
			if (e.getType() == 1)
			{
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			}
			else if (e.getType() == 2)
			{
				strMsg = mResources
						.getString(R.string.recover_token_password_error);
			}
			// Goes through the handler, so the redirect and toast run from the message queue after
			// onCreate returns rather than inside it.
			mHandler.obtainMessage(1000, strMsg)
					.sendToTarget();
		}
	
		
	

	}

	private void initView()
	{
		
		menuDialog=new AlertDialog.Builder(this).create();
		
		// The action bar title comes from the UNAME extra; if the extra is absent the title is
		// null.
		String strUserName = (String) getIntent().getStringExtra("UNAME");
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setTitle(strUserName);

		
		setting_personal_name_head=(RelativeLayout) findViewById(R.id.setting_personal_name_head);
		setting_personal_height_weight=(RelativeLayout) findViewById(R.id.setting_personal_height_weight);
		setting_personal_change_pass=(RelativeLayout) findViewById(R.id.setting_personal_change_pass);
		
		// Inflated without a parent because it becomes the dialog's content through setView below.
		exit_notice_ = View.inflate(this, R.layout.dialog_two_choices, null);
		
		/** 取消按钮 */
		btn_dialog_two_choices_cancel = (Button) exit_notice_.findViewById(R.id.btn_dialog_two_choices_left);
		/** 确定按钮 */
		btn_dialog_two_choices_confirm = (Button) exit_notice_.findViewById(R.id.btn_dialog_two_choices_right);
		tv_dialog_two_choices_content_1 = (TextView) exit_notice_.findViewById(R.id.tv_dialog_two_choices_first_line);
		tv_dialog_two_choices_content_2 = (TextView) exit_notice_.findViewById(R.id.tv_dialog_two_choices_second_line);
		tv_dialog_two_choices_content_1.setGravity(Gravity.CENTER);
		tv_dialog_two_choices_content_1.setTextSize((float)18);
		
		
		// Not cancelable, so back presses and outside taps leave it open; only the two buttons
		// dismiss it.
		menuDialog.setCancelable(false);
		menuDialog.setView(exit_notice_);
			
		exit_app=(RelativeLayout) findViewById(R.id.exit_app);
		btn_dialog_two_choices_cancel.setOnClickListener(this);
		btn_dialog_two_choices_confirm.setOnClickListener(this);
		setting_personal_name_head.setOnClickListener(this);
		setting_personal_height_weight.setOnClickListener(this);
		setting_personal_change_pass.setOnClickListener(this);
		exit_app.setOnClickListener(this);
		
		
	}

	@Override
	public void onClick(View v)
	{
		// One listener serves both dialog buttons and the four rows, dispatched by view id.
		switch (v.getId())
		{
		case R.id.btn_dialog_two_choices_left:
			menuDialog.dismiss();
			break;
		case R.id.btn_dialog_two_choices_right:
			menuDialog.dismiss();
			boolean isSyncing = false;
			if (isSyncing)
				BleConnector.getInstance(mContext).closeByExit();
			CloseSession();
			AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			Intent intent_stop = new Intent(getApplicationContext(),
					AlarmReceiver.class);

			// cancel removes only an alarm whose PendingIntent matches this one, meaning an equal
			// AlarmReceiver intent and request code 0. FLAG_UPDATE_CURRENT reuses an existing
			// matching PendingIntent.
			PendingIntent pendIntent = PendingIntent.getBroadcast(mContext, 0,
					intent_stop, PendingIntent.FLAG_UPDATE_CURRENT);

			// And finally cancel the alarm
			alarmMgr.cancel(pendIntent);

			//解除服务器推送
			// 解绑设备信息（停止服务器推送）
			String userId = AppPreferencesUtils.getString(mContext,
					"userId");
			Log.e("SSS", String.valueOf(userId));
			// userId is read before AppPreferencesUtils.clear runs further down; a null id skips
			// both the unbind and the bind-flag reset.
			if (userId != null)
			{
				// The unbind makes network calls, so it runs on its own thread. System.exit(0)
				// later in this case ends the process, so it waits for the unbind first.
				mUnbindDeviceThread = new Thread(new UnbindDeviceTask(userId));
				mUnbindDeviceThread.start();
				try {
					mUnbindDeviceThread.join();
				} catch (InterruptedException e) {
					LogUtils.e(mContext, e.getMessage(), e);
				}
				// Runs after the join returns, whether the unbind finished normally or its
				// exceptions were logged inside the task.
				PushUtils.setBind(mContext, false);
			}

			AppPreferencesUtils.clear(mContext);
			LogUtils.i(mContext,
					"程序退出：" + TimeUtils.getCurUserZoneDateTimeString());

			// 关闭电源管理
			SyncData.PowerManagerProxy.exit();

			// 清空退出
			ExitActivity.getInstance().exit();

			// 强制退出虚拟机
			System.exit(0);
			break;
		case R.id.setting_personal_name_head:
			
			Intent intent = new Intent(mContext, SetNameAndAvatarActivity.class);
			intent.putExtra("lastPageId", 5);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.slide_right_in,R.anim.rank_alpha_out);
			break;
		case  R.id.setting_personal_height_weight:
			Intent intent2 = new Intent(mContext,SetPersonInfosActivity.class);
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent2, 0);
			overridePendingTransition(R.anim.slide_right_in,R.anim.rank_alpha_out);
			break;
		case  R.id.setting_personal_change_pass:
			Intent intent3 = new Intent(mContext,ModifyPasswordActivity.class);
			intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent3);
			overridePendingTransition(R.anim.slide_right_in,R.anim.rank_alpha_out);
			break;
		case R.id.exit_app:
			// The dialog is shown first, and its text is filled in afterwards depending on the
			// Bluetooth state.
			menuDialog.show();
			final boolean isBlePhone = BleConnector.isBlePhone(mContext);
			if (isBlePhone)
			{
				BleConnector connetcor = BleConnector.getInstance(mContext);
				
				// When occupy(BLE_EXIT) fails, a warning replaces the normal prompt, but the
				// confirm button still runs the same exit path. On success the claim is released
				// at once, so occupy here only tests availability.
				if (!connetcor.occupy(BleConnector.BLE_EXIT))
				{
					tv_dialog_two_choices_content_2.setVisibility(View.GONE);
					tv_dialog_two_choices_content_1.setText("正在使用蓝牙,现在退出可能导致蓝牙异常。");
					return;
				}
				else
					BleConnector.getInstance(mContext).free(
							BleConnector.BLE_EXIT);
				tv_dialog_two_choices_content_2.setVisibility(View.GONE);
				tv_dialog_two_choices_content_1.setText(mResources.getString(R.string.confirm_exit));
			}
			else
			{
				// Phones where isBlePhone is false go straight to the plain confirm prompt.
				tv_dialog_two_choices_content_2.setVisibility(View.GONE);
				tv_dialog_two_choices_content_1.setText(mResources.getString(R.string.confirm_exit));
			}
			
			break;
		default:
			break;
		}

	}
	
	
	/**
	 * Turns message codes into UI actions. Code 1000 opens EntryActivity with isClearLoginCache
	 * set and toasts msg.obj; codes 1001 to 1004 toast fixed network or server error strings. It
	 * holds the activity weakly, so queued messages do not keep a finished activity alive, and
	 * messages that arrive after the activity is collected are ignored.
	 */
	static class IncomingHandler extends Handler
	{
		private WeakReference<SettingPersonalActivity> mActivity;

		public IncomingHandler(SettingPersonalActivity activity)
		{
			mActivity = new WeakReference<SettingPersonalActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			SettingPersonalActivity activity = mActivity.get();
			if (activity != null)
			{
				switch (msg.what)
				{
				case 1000:// 登录失败
					Intent entry = new Intent(activity, EntryActivity.class);
					entry.putExtra("isClearLoginCache", true);
					activity.startActivity(entry);// 清空登录信息、跳转到登陆页面
					// msg.obj is the string posted from initVariable's ReLoginException branch.
					ToastUtils.showShort(activity, msg.obj.toString());
					break;
				case 1001:// 网络不稳定
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_instability));
					break;
				case 1002:// 网络超时
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_timeout));
					break;
				case 1003:// 服务器异常
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_not_response));
					break;
				case 1004:// 服务器错误
					ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_error));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * An inner class, so it reaches the outer mLogBiz and mContext. It runs on the thread that
	 * onClick starts and joins, calls unbindDeviceDS for mUserId, and logs and swallows each
	 * listed exception so that none of them stops the exit sequence.
	 */
	class UnbindDeviceTask implements Runnable
	{
		private String mUserId;

		public UnbindDeviceTask(String userId)
		{
			mUserId = userId;
		}

		@Override
		public void run()
		{
			try
			{
				int nSystemCode;
				//循环解绑，直到不再返回 717
				do
				{
					nSystemCode = mLogBiz.unbindDeviceDS(mUserId);
				}while (nSystemCode == 717);
			}
			catch (ReLoginException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
			}
			catch (NetworkException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
			}
			catch (NetworkTimeoutException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
			}
			catch (ServerNotResponseException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
			}
			catch (BusinessException e)
			{
				LogUtils.e(mContext, e.getMessage(), e);
			}
		}
	}
}

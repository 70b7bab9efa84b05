/*
 * Shows a screen where the user picks which kind of band to pair, and routes each choice to the
 * next screen. A tap on the v2 entry passes three checks in order: Bluetooth Low Energy support,
 * network availability, and whether the shared BleConnector can be occupied for binding. Only when
 * all three pass does it open the IDO pairing screen. Both the up button and the back key send the
 * user to a screen chosen by the SOURCE extra that was read in onResume.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixtanix.ble.BleConnector;
import com.valdatec.app.R;
import com.valdatec.app.util.HttpUtils;

/**
 * 选择蓝牙类型
 */
public class SetDeviceChoiceTypeActivity extends Activity implements View.OnClickListener {

    private ActionBar actionBar;
    /**
     * 启动来源，决定返回时跳转的窗口
     */
	private String source;
	
	//ido v2, ido v1 绑定入口
	private RelativeLayout set_ido_v2_banding, set_ido_v1_banding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_device_choicetype_);
		actionBar = getActionBar();
		//设置标题栏为可点击
		actionBar.setDisplayHomeAsUpEnabled(true);
		//显示APP的标题
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle("配对新的麦步");
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    // Re-read on every resume, so source is null until the first onResume. Any value other
	    // than "BAND" or "SET_DEVICE", including null, falls through to the MainActivity branch.
	    this.source = getIntent().getStringExtra("SOURCE");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

		// The "BAND" branch and the fallback branch both open MainActivity. Only "SET_DEVICE"
		// returns to SetDeviceActivity. CLEAR_TOP reuses an existing instance on the back stack
		// and drops the screens above it.
		case android.R.id.home:
			if("BAND".equals(source)){
				Intent back_Intent = new Intent(this,MainActivity.class);
				back_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(back_Intent);
				overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			}else if("SET_DEVICE".equals(source)){
				Intent back_Intent = new Intent(this,SetDeviceActivity.class);
				back_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(back_Intent);
				overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			}else{
				Intent back_Intent = new Intent(this,MainActivity.class);
				back_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(back_Intent);
				overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			}
			break;
		}
		// Returns true for every item, including ids this switch does not handle.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checking the repeat count of 0 acts only on the first key-down of a press, so holding
		// the key does not start the target screen repeatedly.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if("BAND".equals(source)){
				Intent back_Intent = new Intent(this,MainActivity.class);
				back_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(back_Intent);
				overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			}else if("SET_DEVICE".equals(source)){
				Intent back_Intent = new Intent(this,SetDeviceActivity.class);
				back_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(back_Intent);
				overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			}else{
				Intent back_Intent = new Intent(this,MainActivity.class);
				back_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(back_Intent);
				overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			}
			// Returns false here and does not call super. Only keys other than a first back press
			// reach the default handling.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initView() {
		
		set_ido_v2_banding = (RelativeLayout) this.findViewById(R.id.set_ido_v2_banding);
		set_ido_v1_banding = (RelativeLayout) this.findViewById(R.id.set_ido_v1_banding);
		
		//设置按钮的点击事件对象
		set_ido_v2_banding.setOnClickListener(this);
		set_ido_v1_banding.setOnClickListener(this);	
	}
	
	@Override
	public void onClick(View v) {
		// For v2, the checks run in a fixed order: without BLE the user goes to the notice screen,
		// and the network is never checked. Without a network, the connector is never occupied.
		switch (v.getId()) {
		//ido_v2
		case R.id.set_ido_v2_banding:
			//判断是否支持ble方式
			if(BleConnector.isBlePhone(this.getApplicationContext()))
			{
				if(HttpUtils.isNetworkAvailable(this) ){
					BleConnector connector = BleConnector.getInstance(this.getApplicationContext());
					// When occupy returns false, the user gets a toast and stays on this screen.
					// The pairing screen opens only after the connector has been taken for
					// BLE_V2_BIND_SYNC.
					boolean isOccupied = connector.occupy(BleConnector.BLE_V2_BIND_SYNC);
					if(isOccupied){
						Intent ido_Intent = new Intent(this,SetIDOActivity.class);//ido连接
						ido_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(ido_Intent);
						overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
					} else {
						showText("正在同步数据...请稍候绑定");
					}
				}else{
					showText("请确认您的网络是否打开。");
				}
			}else
			{
				//不支持ble时跳转到提示窗口
				Intent ido_Intent = new Intent(this,NEWBlueToothAdapterNoticeActivity.class);
				ido_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(ido_Intent);
				overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
			}
			
			break;
			//ido_v1
		case R.id.set_ido_v1_banding:
			// The v1 entry only shows a toast and never starts any pairing flow.
			Toast.makeText(this, "v1绑定暂未开放",Toast.LENGTH_LONG).show();
			break;
		}		
	}
	
	public void showText(String text){
		final String _text = text;
		// Posts to the UI thread, so showText can be called from any thread. The text is copied
		// into a final local so the anonymous Runnable can capture it.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Context context = getApplicationContext();
				Toast toast = Toast.makeText(context, _text, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}
}

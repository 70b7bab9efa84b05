/*
 * Provides a manual test screen with six buttons, each running one ScalesConfigBiz call on a new
 * background thread and reporting the result as toasts. The getter buttons list Wi-Fi hotspots,
 * saved network configs or user configs, showing a count toast followed by one toast per entry.
 * The setter buttons send fixed literal strings and toast whatever the call returns.
 * ToastUtils.showShortOnUiThread hands each toast back to the UI thread, since the work runs off
 * it.
 */
package com.valdatec.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valdatec.app.R;
import com.valdatec.app.biz.ScalesConfigBiz;
import com.valdatec.app.biz.support.ScalesNetConfig;
import com.valdatec.app.biz.support.ScalesUserConfig;
import com.valdatec.app.biz.support.ScalesWifiHotspot;
import com.valdatec.app.util.ToastUtils;

import java.util.List;

public class TestActivity extends Activity implements View.OnClickListener {

	/**
	 * Created in onCreate with this activity and shared by every worker thread started from
	 * onClick.
	 */
	private ScalesConfigBiz mScalesConfigBiz;

	private Button mBtnClose;
	private Button mBtnGetUserConfigs;
	private Button mBtnGetNetConfigs;
	private Button mBtnGetWifiHotspots;
	private Button mBtnSetUserConfigs;
	private Button mBtnSetNetConfigs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);

		mScalesConfigBiz = new ScalesConfigBiz(this);

		mBtnClose = (Button) findViewById(R.id.btn_close);
		mBtnGetWifiHotspots = (Button) findViewById(R.id.btn_get_wifi_hotspots);
		mBtnGetNetConfigs = (Button) findViewById(R.id.btn_get_net_configs);
		mBtnGetUserConfigs = (Button) findViewById(R.id.btn_get_user_configs);
		mBtnSetUserConfigs = (Button) findViewById(R.id.btn_set_user_configs);
		mBtnSetNetConfigs = (Button) findViewById(R.id.btn_set_net_configs);

		mBtnClose.setOnClickListener(this);
		mBtnGetWifiHotspots.setOnClickListener(this);
		mBtnGetNetConfigs.setOnClickListener(this);
		mBtnGetUserConfigs.setOnClickListener(this);
		mBtnSetUserConfigs.setOnClickListener(this);
		mBtnSetNetConfigs.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each click starts its own thread, so repeated taps can run several ScalesConfigBiz calls
		// at the same time.
		switch (v.getId()) {
		case R.id.btn_close:
			new Thread(new Runnable() {

				@Override
				public void run() {
					ToastUtils.showShortOnUiThread(TestActivity.this,
							"关闭配置结果：" + mScalesConfigBiz.closeSetup());
				}
			}).start();
			break;

		case R.id.btn_get_wifi_hotspots:
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The call runs here, on the worker thread, not on the UI thread.
					List<ScalesWifiHotspot> lists = mScalesConfigBiz
							.getWifiHotspotList();
					ToastUtils.showShortOnUiThread(TestActivity.this,
							"读取Wi-Fi配置结果：" + lists.size() + "个热点");
					// One toast per hotspot SSID, queued after the count toast.
					for (int i = 0; i < lists.size(); i++) {
						ToastUtils.showShortOnUiThread(TestActivity.this, lists.get(i).getSsid());
					}
				}
			}).start();
			break;

		case R.id.btn_get_net_configs:
			new Thread(new Runnable() {

				@Override
				public void run() {
					List<ScalesNetConfig> lists = mScalesConfigBiz
							.getNetConfigList();
					ToastUtils.showShortOnUiThread(TestActivity.this, "读取网络配置结果："
							+ lists.size() + "个配置");
					// Each entry is shown as its SSID and password joined by " : ".
					for (int i = 0; i < lists.size(); i++) {
						ToastUtils.showShortOnUiThread(TestActivity.this, lists
								.get(i).getSsid()
								+ " : " + lists.get(i).getPassword());
					}
				}
			}).start();
			break;

		case R.id.btn_get_user_configs:
			new Thread(new Runnable() {

				@Override
				public void run() {
					List<ScalesUserConfig> lists = mScalesConfigBiz
							.getUserConfigList();
					ToastUtils.showShortOnUiThread(TestActivity.this, "读取用户配置结果："
							+ lists.size() + "个配置");
					// Each entry is shown as its user id and weight joined by " : ".
					for (int i = 0; i < lists.size(); i++) {
						ToastUtils.showShortOnUiThread(TestActivity.this, lists
								.get(i).getUserId()
								+ " : " + lists.get(i).getWeight());
					}
				}
			}).start();
			break;

		case R.id.btn_set_user_configs:
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The returned value is string-converted into the toast text; the literal sent
					// holds two newline-terminated lines of two space-separated fields each.
					ToastUtils.showShortOnUiThread(TestActivity.this,
							"发送用户配置结果："
									+ mScalesConfigBiz
											.setUserConfig("luo 680\nbo 750\n"));
				}
			}).start();
			break;

		case R.id.btn_set_net_configs:
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Same pattern for the network config, which also sends a fixed two-line
					// literal and toasts the call's result.
					ToastUtils.showShortOnUiThread(TestActivity.this,
							"发送网络配置结果："
									+ mScalesConfigBiz
											.setNetConfig("miantiao bugaosuni\nmifan jiong\n"));
				}
			}).start();
			break;

		default:
			break;
		}
	}
}

/*
 * Shows a weekly report page in a WebView and lets the user share it. onCreate reads the report
 * URL from the launching intent's extras and sets up the action bar and WebView. onResume then
 * loads that URL every time the screen comes back to the foreground, so the URL must be read
 * before the first onResume. The two share menu items build the same ShareInfo from the URL and
 * differ only in the ShareUtils call. The up button and a first Back press both finish with result
 * code 1 and the same transition.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.valdatec.app.R;
import com.valdatec.app.biz.support.ShareInfo;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.ShareUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.ToastUtils;

import java.io.UnsupportedEncodingException;

/**
 * 每周报告
 */
public class WeekReportActivity extends BaseActivity {
	private Context mContext;
	private ActionBar mActionBar;
	/**
	 * Report address taken from the "week_report_url" extra; when StringUtils.isNull reports it
	 * empty, onResume loads nothing.
	 */
	private String url;
	private WebView mWebView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_week_report);
		
		// initVariable must run before initView because initView passes mContext to
		// HttpUtils.genUserAgent.
		initVariable();
		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refreshes the page on every resume, not only on
		// first creation.
		if (!StringUtils.isNull(url)){
			mWebView.loadUrl(url);
		}
	}
	public void initVariable(){
		mContext = this;
		// getExtras() returns null when the intent carries no extras, so whoever starts this
		// activity has to supply this key.
		url = getIntent().getExtras().getString("week_report_url");
		
	}
	public void initView(){
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setTitle("每周报告");
		mWebView = (WebView)findViewById(R.id.wv_weekreport);
		// The zoom and overview settings that follow let a page wider than the screen start fully
		// visible and be zoomed by the user.
		mWebView.getSettings().setJavaScriptEnabled(true);
		// 设置支持缩放
		mWebView.getSettings().setSupportZoom(true);
		// 设置显示缩放按钮
		mWebView.getSettings().setBuiltInZoomControls(true);
		// 以概览模式加载页面
		mWebView.getSettings().setLoadWithOverviewMode(true);	
		
		// If the user agent cannot be built, the exception is only printed and the WebView keeps
		// its default agent string.
		try {
			mWebView.getSettings().setUserAgentString(HttpUtils.genUserAgent(mContext));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reuses the seven_pk_menu resource; its action_pk_share_wx and action_pk_share_pyq items
		// are handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.seven_pk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Both share items check the network first, and returning false there leaves the event
		// unconsumed; every other path returns true.
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(1);
			finish();
			overridePendingTransition(R.anim.rank_alpha_in,R.anim.slide_right_out);
			break;
		case R.id.action_pk_share_wx:
			if (!HttpUtils.isNetworkAvailable(mContext)){
				ToastUtils.showShort(mContext, "请连接网络……");
				return false;
			}
			if (!ShareUtils.isWXAppInstalled(mContext)){
				ToastUtils.showShort(mContext, "您需要先安装微信才能分享给好友");
			} else{
				ShareInfo info = new ShareInfo();
				info.setPageUrl(url);
				// The report page URL is passed as the image URL as well.
				info.setImageUrl(url);
				info.setTitle("我的麦步周报告");
				info.setIntro("看看我这周的运动数据，是不是个运动达人？");
				ShareUtils.shareToWeiXinSession(mContext, info);
				// The analytics event is tagged through BaseActivity only after the share call has
				// been made.
				setTagEvent("android-Weekly share");
			}
			break;
		case R.id.action_pk_share_pyq:
			if (!HttpUtils.isNetworkAvailable(mContext)){
				ToastUtils.showShort(mContext, "请连接网络……");
				return false;
			}
			if (!ShareUtils.isWXAppInstalled(mContext)){
				ToastUtils.showShort(mContext, "您需要先安装微信才能分享给好友");
			} else{
				ShareInfo info = new ShareInfo();
				info.setPageUrl(url);
				info.setImageUrl(url);
				info.setTitle("我的麦步周报告");
				info.setIntro("看看我这周的运动数据，是不是个运动达人？");
				ShareUtils.shareURLToWeiXinTimeline(mContext, info);
				setTagEvent("android-Weekly share");
			}
			break;
		}
		return true;
	} 

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first KEYCODE_BACK event is handled here; repeats from holding the key fall
		// through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			setResult(1);
			finish();
			overridePendingTransition(R.anim.rank_alpha_in,R.anim.slide_right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the app's "webview.db" database each time this activity is destroyed.
		deleteDatabase("webview.db"); 
	}

}

/*
 * Shows the About screen with three underlined text links: two open external web pages and the
 * third opens FeedBackActivity. Both the up button and the back key start MainActivity with
 * CLEAR_TOP instead of finishing this activity, and they play the same exit animation. During
 * setup the activity registers itself with the ExitActivity singleton under TAG.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * This is the key under which initView registers the activity with ExitActivity.
	 */
	private final static String TAG = "AboutActivity";

	private ActionBar mActionBar;

	private TextView sina_blog;

	private TextView obnetia_official;

	private TextView feedback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_);
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setTitle("关于我们");
		initView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is discarded, so this method always reports the item as handled.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP finishes every activity above an existing MainActivity in the task, this
			// one included, so going up does not stack a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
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
		boolean result = false;
		// A repeat count of 0 lets only the first press act when the key is held; every other key
		// goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			overridePendingTransition(R.anim.rank_alpha_in,
					R.anim.slide_right_out);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void initView() {
		sina_blog = (TextView) findViewById(R.id.sina_blog);
		obnetia_official = (TextView) findViewById(R.id.obnetia_official);
		feedback = (TextView) findViewById(R.id.feedback);
		sina_blog.setOnClickListener(this);
		obnetia_official.setOnClickListener(this);
		feedback.setOnClickListener(this);
		// 为文字增加下划线
		sina_blog.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		obnetia_official.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		feedback.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		//将该Activity加入到全局管理类中
		ExitActivity.getInstance().addActivity(this, TAG);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sina_blog:
			Intent sina_intent = new Intent();
			sina_intent.setAction("android.intent.action.VIEW");
			// The implicit VIEW intent with a web Uri lets the system pick the app that opens the
			// page.
			Uri content_url = Uri.parse("http://weibo.com/samplebrand");
			sina_intent.setData(content_url);
			startActivity(sina_intent);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.rank_alpha_out);
			break;
		case R.id.obnetia_official:
			Intent obnetia_intent = new Intent();
			obnetia_intent.setAction("android.intent.action.VIEW");
			Uri obnetia_url = Uri.parse("http://www.samplebrand.example");
			obnetia_intent.setData(obnetia_url);
			startActivity(obnetia_intent);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.rank_alpha_out);
			break;
		case R.id.feedback:
			Intent intent = new Intent(this, FeedBackActivity.class);
			// CLEAR_TOP brings back an existing FeedBackActivity in the task and closes whatever
			// is above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.rank_alpha_out);
			break;
		default:
			break;
		}
	}

}

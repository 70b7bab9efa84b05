/*
 * Shows a simple join-us screen with a tappable email address. Both the action-bar up button and
 * the back key return to AboutActivity with FLAG_ACTIVITY_CLEAR_TOP and the same exit animation,
 * and tapping the address opens a mail composer.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.ui.support.BaseActivity;

/**
 * 功能： “加入我们”界面的UI
 * 内容：
 * 1.加入我们简易界面显示
 */
public class JoinUsActivity extends BaseActivity {

	private ActionBar ab;
	private TextView email_us;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_us_);
		
		ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setDisplayShowHomeEnabled(false);
		ab.setTitle("加入我们");
		
		initView();
		//统计分析调用
		setTagEvent("android-Join us");
	}

	/**
	 * 点击监听响应
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so any menu selection counts as handled.
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){
			case android.R.id.home:
				Intent intent = new Intent(JoinUsActivity.this, AboutActivity.class);
				// CLEAR_TOP finishes the activities above an existing AboutActivity, this one
				// included, instead of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
				break;
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 按下键盘上返回按钮
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			
			Intent intent = new Intent(JoinUsActivity.this, AboutActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void initView(){
		
		email_us = (TextView)findViewById(R.id.email_us);
		email_us.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto: URI matches only email apps; if none is installed
				// the exception is caught and the tap does nothing.
				Intent data=new Intent(Intent.ACTION_SENDTO);   
				data.setData(Uri.parse("mailto:jobs@company.example"));    
				try {
					startActivity(data);
				} catch (ActivityNotFoundException e) {
					// 没有可处理邮件链接的应用
				}
			}
		});
		
	}

}

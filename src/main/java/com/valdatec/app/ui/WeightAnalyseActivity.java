/*
 * Shows the weight analysis layout and returns to MainActivity on the up button or Back. onCreate
 * registers the activity in ExitActivity's tag map under TAG, so ExitActivity.exit or
 * removeActivity("WeightAnalyseActivity") can finish it. It also installs a static handler as the
 * calorie handler in Handler_Manager, and that handler does nothing with the messages it receives.
 */
package com.valdatec.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.valdatec.app.R;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.support.Handler_Manager;

public class WeightAnalyseActivity extends Activity {
	private String TAG="WeightAnalyseActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.analyse_weight_);
		ExitActivity.getInstance().addActivity(this, TAG);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(R.drawable.today_obnetia_logo);
		getActionBar().setDisplayShowTitleEnabled(false);
		// Messages sent through Handler_Manager with type "calorie" now reach
		// weightAnalyseHandler, replacing any calorie handler registered earlier.
		Handler_Manager.getInstance().setHandler_Calorie(weightAnalyseHandler);
	}
	private static Handler weightAnalyseHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			 default:
				 break;
		   }
		}
		
	};
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			// 返回首页
			Intent setting_Intent = new Intent(WeightAnalyseActivity.this,
					MainActivity.class);
			// If MainActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes the
			// activities above it, this one included, instead of stacking another copy.
			setting_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(setting_Intent);
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
			break;
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press does the same as the up button; this activity never calls finish
		// itself.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			Intent setting_Intent = new Intent(WeightAnalyseActivity.this,
					MainActivity.class);
			setting_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(setting_Intent);
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}

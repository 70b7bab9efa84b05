/*
 * Shows a fixed notice layout under a titled action bar with an up arrow. Leaving by Up or by Back
 * both set result code 1 for the caller, finish, and play the same exit animation.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.valdatec.app.R;

public class NEWBlueToothAdapterNoticeActivity extends Activity   {
	
	
	private ActionBar ab;//标题栏
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_bluetooth_adaptet_);
		
		
		ab= getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);//在顶部显示标题
		ab.setDisplayShowHomeEnabled(false);
		ab.setTitle("麦步 V2");
		
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case android.R.id.home:
			// The result is set before finish so that the caller receives code 1 whichever way the
			// user leaves.
			setResult(1);
			this.finish();
			overridePendingTransition(R.anim.rank_alpha_in,R.anim.slide_right_out);
			break;
		default:break;
		}
		
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Only the first key-down of Back is handled, so holding the key does not try to finish
		// twice; other keys keep their default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			/*跳转回上一个Activity*/
			setResult(1);
			this.finish();overridePendingTransition(R.anim.rank_alpha_in,R.anim.slide_right_out);
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
	
}

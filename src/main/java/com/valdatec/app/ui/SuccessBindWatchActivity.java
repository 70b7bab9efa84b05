/*
 * Shows the watch-bound confirmation layout with an up arrow in the action bar. Both that arrow
 * and the back key return to MainActivity with CLEAR_TOP, which removes this screen from the
 * stack.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.valdatec.app.R;
import com.valdatec.app.ui.support.BaseActivity;

public class SuccessBindWatchActivity extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_success_bind_watch);
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
		case android.R.id.home:
			Intent intentToMain = new Intent(getBaseContext(),MainActivity.class);
			intentToMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentToMain);
			this.overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			break;
		default:
			break;
		}
		// Every item reports handled, matched or not.
		return true;
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean consumed = false;
		// Only the first back press navigates; held-key repeats and other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			Intent intent = new Intent(SuccessBindWatchActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			this.overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
		}
		else
		{
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
}

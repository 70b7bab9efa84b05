/*
 * Lets the user pick one of four awake-repeat values (0, 10, 20 or 30) and hands the choice back
 * to V3AlarmSettingActivity. Each option sits in its own RadioGroup, so onCheckedChanged makes the
 * four act as one group by clearing the other three and recording the matching value in
 * aWakeRepeatSet. onCreate reads the incoming "awakeRange" extra and pre-checks the matching
 * button. Both the up button and the back key start V3AlarmSettingActivity with the current value
 * under that same extra name.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.valdatec.app.R;

public class SetAlarmAwakeActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

	private Resources mResources;
	private ActionBar mActionBar;
	
	private RadioGroup mRgrpSetNo;
	private RadioGroup mRgrpSetTen;
	private RadioGroup mRgrpSetTwenty;
	private RadioGroup mRgrpSetThirty;
	
	private RadioButton mRbtnSetNo;
	private RadioButton mRbtnSetTen;
	private RadioButton mRbtnSetTwenty;
	private RadioButton mRbtnSetThirty;
	
	/**
	 * Re-entry guard: clearCheck on the other groups can fire this same listener again, and
	 * without the flag those nested calls would overwrite aWakeRepeatSet and clear the group the
	 * user just picked.
	 */
	private boolean mIsGroupChanged;
	
	/**
	 * Starts as the incoming awakeRange value and is replaced by 0, 10, 20 or 30 whenever a group
	 * reports a change; it is the value sent back on up or back.
	 */
	private int aWakeRepeatSet = 0;
	private int awakeRangeRecieve = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_alarm_awake);
		// A missing extra gives -1, which initAwakeRadio treats like any unknown value by checking
		// the "no" button.
		awakeRangeRecieve = getIntent().getIntExtra("awakeRange", -1);
		aWakeRepeatSet = awakeRangeRecieve;
		initVariable();
		initView();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent back_Intent = new Intent(this,V3AlarmSettingActivity.class);
			back_Intent.putExtra("awakeRange", aWakeRepeatSet);
			// CLEAR_TOP brings back an existing V3AlarmSettingActivity below this one instead of
			// stacking a second copy, and the extra carries the selection to it.
			back_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(back_Intent);
			overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			break;
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		// Repeat count 0 limits this to the first press event, so holding back does not start the
		// settings screen repeatedly.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent back_Intent = new Intent(this,V3AlarmSettingActivity.class);
			back_Intent.putExtra("awakeRange", aWakeRepeatSet);
			back_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(back_Intent);
			overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
			isHandled = true;
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Nested calls caused by the clearCheck calls below see the flag set and return at once.
		if (!mIsGroupChanged) {
			mIsGroupChanged = true;
			int iGroupId = group.getId();
			// Example: tapping the twenty option sets aWakeRepeatSet to 20 and unchecks the no,
			// ten and thirty groups, and the guard stops those unchecks from resetting the value.
			if (iGroupId == R.id.rgrp_set_alarm_awake_no) {
				aWakeRepeatSet = 0;
				mRgrpSetTen.clearCheck();
				mRgrpSetTwenty.clearCheck();
				mRgrpSetThirty.clearCheck();
			} else if (iGroupId == R.id.rgrp_set_alarm_awake_ten) {
				aWakeRepeatSet = 10;
				mRgrpSetNo.clearCheck();
				mRgrpSetTwenty.clearCheck();
				mRgrpSetThirty.clearCheck();
			} else if (iGroupId == R.id.rgrp_set_alarm_awake_twenty) {
				aWakeRepeatSet = 20;
				mRgrpSetNo.clearCheck();
				mRgrpSetTen.clearCheck();
				mRgrpSetThirty.clearCheck();
			} else if (iGroupId == R.id.rgrp_set_alarm_awake_thirty) {
				aWakeRepeatSet = 30;
				mRgrpSetNo.clearCheck();
				mRgrpSetTen.clearCheck();
				mRgrpSetTwenty.clearCheck();
			} 
			// Reset only after all three clearCheck calls have finished, so the next user tap is
			// handled normally.
			mIsGroupChanged = false;
		}
	}
	
	private void initVariable() {
		mResources = getResources();
		mIsGroupChanged = false;
	}

	private void initView() {
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setTitle(mResources.getString(R.string.auto_awake));
		
		mRgrpSetNo = (RadioGroup) findViewById(R.id.rgrp_set_alarm_awake_no);
		mRgrpSetTen = (RadioGroup) findViewById(R.id.rgrp_set_alarm_awake_ten);
		mRgrpSetTwenty = (RadioGroup) findViewById(R.id.rgrp_set_alarm_awake_twenty);
		mRgrpSetThirty = (RadioGroup) findViewById(R.id.rgrp_set_alarm_awake_thirty);
		
		mRbtnSetNo = (RadioButton) findViewById(R.id.rbtn_set_alarm_awake_no);
		mRbtnSetTen = (RadioButton) findViewById(R.id.rbtn_set_alarm_awake_ten);
		mRbtnSetTwenty = (RadioButton) findViewById(R.id.rbtn_set_alarm_awake_twenty);
		mRbtnSetThirty = (RadioButton) findViewById(R.id.rbtn_set_alarm_awake_thirty);
		
		// Listeners are attached before initAwakeRadio, so any group listener fired by the initial
		// check already sees every group field set.
		mRgrpSetNo.setOnCheckedChangeListener(this);
		mRgrpSetTen.setOnCheckedChangeListener(this);
		mRgrpSetTwenty.setOnCheckedChangeListener(this);
		mRgrpSetThirty.setOnCheckedChangeListener(this);
				
		initAwakeRadio(aWakeRepeatSet);
	}
	
	/**
	 * Maps the stored value onto a button: 10, 20 and 30 check their own buttons, and every other
	 * value, including 0 and -1, checks the "no" button.
	 */
	private void initAwakeRadio(int type) {
		switch (type) {
		case 10:
			mRbtnSetTen.setChecked(true);
			break;
		case 20:
			mRbtnSetTwenty.setChecked(true);
			break;
		case 30:
			mRbtnSetThirty.setChecked(true);
			break;
		default:
			mRbtnSetNo.setChecked(true);	
			break;
		}
	}
}

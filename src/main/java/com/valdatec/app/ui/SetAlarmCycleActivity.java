/*
 * Edits a weekly repeat mask for an alarm, where bit 0 is Sunday and bit 6 is Saturday. onCreate
 * decodes the incoming "weekRepeat" extra into seven char flags, which initView then applies to
 * the day checkboxes. On up or back, saveAlarmDate rebuilds the mask from the checkboxes and sends
 * it to V3AlarmSettingActivity under the same extra name. initVariable must run before initView,
 * because the flags it fills are only read once the checkboxes have been found.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.CheckBox;

import com.valdatec.app.R;

import java.util.Locale;

public class SetAlarmCycleActivity extends Activity {

	private Resources mResources;
	private ActionBar mActionBar;

	private CheckBox chk_set_alarm_cycle_sunday;
	private CheckBox chk_set_alarm_cycle_monday;
	private CheckBox chk_set_alarm_cycle_tuesday;
	private CheckBox chk_set_alarm_cycle_wednesday;
	private CheckBox chk_set_alarm_cycle_thrusday;
	private CheckBox chk_set_alarm_cycle_friday;
	private CheckBox chk_set_alarm_cycle_saturday;

	private int awakeRepeat;

	/**
	 * One '0' or '1' character per weekday, taken from the zero-padded binary text of the mask by
	 * initAlarmDate.
	 */
	private char isCheck_sunday;
	private char isCheck_monday;
	private char isChecktuesday;
	private char isCheckwednesday;
	private char isCheckthrusday;
	private char isCheckfriday;
	private char isCheckSaturday;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_alarm_cycle);
		initVariable();
		initView();
	}
	
	private void initVariable() {
		mResources = getResources();
		// A missing extra gives 0, so every day starts unchecked.
		awakeRepeat = getIntent().getIntExtra("weekRepeat", 0);
		initAlarmDate(awakeRepeat);
	}

	private void initView() {
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setTitle(mResources.getString(R.string.repeat));

		chk_set_alarm_cycle_sunday = (CheckBox) findViewById(R.id.chk_set_alarm_cycle_sunday);
		chk_set_alarm_cycle_monday = (CheckBox) findViewById(R.id.chk_set_alarm_cycle_monday);
		chk_set_alarm_cycle_tuesday = (CheckBox) findViewById(R.id.chk_set_alarm_cycle_tuesday);
		chk_set_alarm_cycle_wednesday = (CheckBox) findViewById(R.id.chk_set_alarm_cycle_wednesday);
		chk_set_alarm_cycle_thrusday = (CheckBox) findViewById(R.id.chk_set_alarm_cycle_thrusday);
		chk_set_alarm_cycle_friday = (CheckBox) findViewById(R.id.chk_set_alarm_cycle_friday);
		chk_set_alarm_cycle_saturday = (CheckBox) findViewById(R.id.chk_set_alarm_cycle_saturday);

		initCycleCheckBoxList();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent back_Intent = new Intent(this, V3AlarmSettingActivity.class);
			// The mask is read back from the checkboxes at the moment of leaving, so it reflects
			// every toggle made on this screen.
			back_Intent.putExtra("weekRepeat", saveAlarmDate());
			back_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(back_Intent);
			overridePendingTransition(R.anim.rank_alpha_in,
					R.anim.slide_right_out);
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		// Only the first back event is handled, so a held key does not start the settings screen
		// over and over.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent back_Intent = new Intent(this, V3AlarmSettingActivity.class);
			back_Intent.putExtra("weekRepeat", saveAlarmDate());
			back_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(back_Intent);
			overridePendingTransition(R.anim.rank_alpha_in,
					R.anim.slide_right_out);
			isHandled = true;
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}

	/**
	 * Keeps the low 7 bits, turns them into binary digits and pads them to 8 characters by parsing
	 * the digits as a decimal long and formatting with %08d. Index 7 is bit 0 and index 1 is bit
	 * 6; index 0 is always '0'. Example: 65 gives "1000001", then "01000001", so Sunday (index 7)
	 * and Saturday (index 1) are '1'.
	 */
	private void initAlarmDate(int awakeRepeat) {
		String aweakTime = Integer.toBinaryString(awakeRepeat & 0x7F);
		aweakTime = String.format(Locale.US, "%08d",
				Long.parseLong(aweakTime));
		Log.e("RAS", aweakTime);
		isCheck_sunday = aweakTime.charAt(7);
		isCheck_monday = aweakTime.charAt(6);
		isChecktuesday = aweakTime.charAt(5);
		isCheckwednesday = aweakTime.charAt(4);
		isCheckthrusday = aweakTime.charAt(3);
		isCheckfriday = aweakTime.charAt(2);
		isCheckSaturday = aweakTime.charAt(1);
	}

	/**
	 * Only sets boxes to checked and never unchecks them, relying on the layout's initial
	 * unchecked state for the '0' days.
	 */
	private void initCycleCheckBoxList() {
		if (isCheck_sunday == '1') {
			chk_set_alarm_cycle_sunday.setChecked(true);
		}
		if (isCheck_monday == '1') {
			chk_set_alarm_cycle_monday.setChecked(true);
		}
		if (isChecktuesday == '1') {
			chk_set_alarm_cycle_tuesday.setChecked(true);
		}
		if (isCheckwednesday == '1') {
			chk_set_alarm_cycle_wednesday.setChecked(true);
		}
		if (isCheckthrusday == '1') {
			chk_set_alarm_cycle_thrusday.setChecked(true);
		}
		if (isCheckfriday == '1') {
			chk_set_alarm_cycle_friday.setChecked(true);
		}
		if (isCheckSaturday == '1') {
			chk_set_alarm_cycle_saturday.setChecked(true);
		}
	}

	/**
	 * The inverse of initAlarmDate: each checked day ORs in its bit, Saturday at 1 << 6 down to
	 * Sunday at 1 << 0. Example: Sunday and Saturday checked gives 1 | 64 = 65, which
	 * initAlarmDate decodes back to the same two days.
	 */
	private int saveAlarmDate() {
		int cycleTime = 0;
		if (chk_set_alarm_cycle_saturday.isChecked()) {
			cycleTime = cycleTime|(1 << 6);
		}
		if (chk_set_alarm_cycle_friday.isChecked()) {
			cycleTime = cycleTime|(1 << 5);
		}
		if (chk_set_alarm_cycle_thrusday.isChecked()) {
			cycleTime = cycleTime|(1 << 4);
		}
		if (chk_set_alarm_cycle_wednesday.isChecked()) {
			cycleTime = cycleTime|(1 << 3);
		}
		if (chk_set_alarm_cycle_tuesday.isChecked()) {
			cycleTime = cycleTime|(1 << 2);
		}
		if (chk_set_alarm_cycle_monday.isChecked()) {
			cycleTime = cycleTime|(1 << 1);
		}
		if (chk_set_alarm_cycle_sunday.isChecked()) {
			cycleTime = cycleTime|(1 << 0);
		}
		return cycleTime;
	}

}

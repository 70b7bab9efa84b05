/*
 * Shows the static sleep analysis layout and does nothing else.
 */
package com.valdatec.app.ui;

import android.app.Activity;
import android.os.Bundle;

import com.valdatec.app.R;

public class SleepAnalyseActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.analyse_sleep_);
	}

}

/*
 * Opens the wristband pairing screen. It puts the first step fragment into the container, then at
 * once shows a two-button confirmation dialog with hard-coded texts. The fragment manager is
 * fetched in initVariable before initView uses it to build the transaction.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.valdatec.app.R;
import com.valdatec.app.ui.widget.DialogTwoChoices;

public class PairWristbandActivity extends Activity {
	
	/** 在LogCat中LogD的过滤关键字 */
	private static final String TAG = "PairWristbandActivity";
	
	/** 依赖Activity */
	private Context mContext;
	/** 资源 */
	private Resources mResources;
	/** ActionBar */
	private ActionBar mActionBar;
	/** FragmentManager */
	private FragmentManager mFragmentManager;
	/** FragmentTransaction */
	private FragmentTransaction mFragmentTransaction;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pair_wristband);
		
		/* 初始化变量 */
		initVariable();
		/* 初始化View */
		initView();
	}
	
	/**
	 * 初始化变量
	 */
	private void initVariable() {
		mContext = this;
		mResources = getResources();
		mFragmentManager = getFragmentManager();
	}
	
	/**
	 * 初始化View
	 */
	private void initView() {
		/* 初始化ActionBar */
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setTitle(mResources.getString(R.string.obnetia_wristband));
		
		/* 添加Step1 Fragment 到changeable区域 */
		mFragmentTransaction = mFragmentManager.beginTransaction();
		// After a configuration change the FragmentManager restores the tagged fragment by itself,
		// so the tag check stops a second copy being added. Commit is still called when nothing
		// was added, which leaves an empty transaction.
		if (mFragmentManager.findFragmentByTag(TAG) == null) {
			mFragmentTransaction.add(R.id.llyt_pair_wristband, new PairWristbandStep1Fragment(), TAG);
		}
		mFragmentTransaction.commit();
		
		// A new dialog is built and shown on every onCreate, recreation included. No button
		// listeners are attached here, so the buttons behave only as the dialog class itself
		// defines.
		DialogTwoChoices dialog = new DialogTwoChoices(mContext, R.style.dlg_style);
		dialog.setFirstLineText("确认要配对");
		dialog.setSecondLineText("尾号为164的新麦步");
		dialog.setLeftBtnText("取消");
		dialog.setRightBtnText("确认");
		dialog.show();
	}
	
}

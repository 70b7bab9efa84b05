/*
 * Callback through which a dialog reports a button click, passing the clicked View.
 */
package com.valdatec.app.ui.support;

import android.view.View;

/**
 *Dialog btn回调
 */
public interface DialogBtnOnClickListener {
	void onClick(View view);
}

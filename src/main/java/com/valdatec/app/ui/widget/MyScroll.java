/*
 * Converts the vertical scroll offset into a height reading that counts down from 2.30 by 0.01 per
 * item, with five items spanning item_Hidth_ratio * screen_Density pixels. The ratio, density and
 * textShow must be set before scrolling.
 */
package com.valdatec.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 
 * 高度选择
 * 
 */

public class MyScroll extends ScrollView {

	private Context mContext;
	private TextView textShow; // 显示所选高度
	private float item_Hidth_ratio; // 这两个是获得 密度和 具体背景图片高度后去的
	private float screen_Density;

	public void setItem_Hidth_ratio(float item_Hidth_ratio) {
		this.item_Hidth_ratio = item_Hidth_ratio;
	}

	public void setScreen_Density(float screen_Density) {
		this.screen_Density = screen_Density;
	}

	public void setTextShow(TextView textShow) {
		this.textShow = textShow;
	}

	public TextView getTextShow() {
		return this.textShow;
	}

	public MyScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		int five_item = (int) (item_Hidth_ratio * screen_Density);
		int one_item = five_item / 5;
		int half_item = one_item / 2;
		// Example: with five_item 200 and one_item 40, at t 250 the base is 225 and the 50-pixel
		// remainder gives 1 item, so 224 shows as 2.24.
		int baseYear = 230 - t / five_item * 5;
		int offsetYear = (t % five_item) / one_item;
		int offsetCount = t % five_item;
		if (offsetCount % one_item > half_item) {
			offsetYear++;
		}

		if ((baseYear - offsetYear) % 10 != 0) {
			textShow.setText("" + (double) (baseYear - offsetYear) / 100);
		} else {
			// Dividing a multiple of 10 by 100 yields one decimal, for example 230 gives 2.3, so a
			// 0 is appended to keep two places.
			textShow.setText("" + (double) (baseYear - offsetYear) / 100 + "0");
		}

	}

	/**
	 * 外部接口 设置开始的位置
	 * 
	 * @param num
	 */
	public void setStartPosition(float num) {
		smoothScrollTo(0, (int) (item_Hidth_ratio * screen_Density * num));
	}
}

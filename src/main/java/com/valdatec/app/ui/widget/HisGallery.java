/*
 * Plain Gallery subclass adding nothing beyond the constructor used for XML inflation.
 */
package com.valdatec.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 历史柱状图的横向画廊：每项是一天的柱子，选中项即当前显示的那天
 */
public class HisGallery extends Gallery {

    public HisGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

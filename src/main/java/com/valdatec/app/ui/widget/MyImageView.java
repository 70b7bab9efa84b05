/*
 * A plain ImageView subclass with only the attribute-set constructor that layout inflation calls;
 * MyHorizontialListView starts its fade animations.
 */
package com.valdatec.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 历史页的滑动指示图（His_Scroll_Guide），MyHorizontialListView 滑动时让它淡出、停下后淡入
 */
public class MyImageView extends ImageView {

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

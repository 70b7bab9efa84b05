/*
 * Plain ScrollView subclass that adds no behavior; it is the type HorizontialListView holds as
 * parentScrollView.
 */
package com.valdatec.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 个人页的纵向滚动视图；里面的 HorizontialListView 横向拖动时通过 parentScrollView 阻止它拦截触摸
 */
public class CustomScrollView extends ScrollView {

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.valdatec.app.ui.widget.wheeltools;

/**
 * 滚轮拖动开始、停稳后的回调
 */
public interface OnWheelScrollListener {

    /** 手指开始拖动滚轮 */
    void onScrollingStarted(WheelView wheel);

    /** 滚轮停在某一项上，getCurrentItem() 即该项 */
    void onScrollingFinished(WheelView wheel);
}

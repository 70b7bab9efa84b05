/*
 * Draws two progress arcs on one oval, both starting at 12 o'clock and sweeping clockwise in
 * proportion to progress over the max. A faint secondary arc is drawn first, then the main arc
 * over it. Style attributes are read once in the constructor; the setters only store a value and
 * invalidate to trigger a redraw.
 */
package com.valdatec.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valdatec.app.R;

/**
 * 环形进度：主进度用 Paint_Color 画，副进度用同色 1/3 透明度画在下面，都从 12 点方向顺时针开始
 */
public class CircleProgress extends View {

    private int mMax;                // 满圈对应的进度值
    private boolean mFill;           // true 画实心扇形，false 画圆环
    private float mPaintWidth;       // 圆环宽度
    private float mInsideInterval;   // 图形距控件边缘的距离
    private int mMainProgress;
    private int mSubProgress;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        mMax = a.getInteger(R.styleable.CircleProgressBar_max, 100);
        mFill = a.getBoolean(R.styleable.CircleProgressBar_fill, false);
        mPaintWidth = a.getDimension(R.styleable.CircleProgressBar_Paint_Width, 10);
        int color = a.getColor(R.styleable.CircleProgressBar_Paint_Color, Color.GREEN);
        mInsideInterval = a.getDimension(R.styleable.CircleProgressBar_Inside_Interval, 0);
        a.recycle();

        mPaint.setColor(color);
        mPaint.setStyle(mFill ? Paint.Style.FILL : Paint.Style.STROKE);
        mPaint.setStrokeWidth(mPaintWidth);
        mSubPaint.set(mPaint);
        // The sub paint copies every setting of the main paint and only lowers alpha to a third;
        // with an opaque color, 255 becomes 85.
        mSubPaint.setAlpha(Color.alpha(color) / 3);
    }

    public void setMainProgress(int progress) {
        mMainProgress = progress;
        invalidate();
    }

    public void setSubProgress(int progress) {
        mSubProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 圆环按笔宽的一半内缩，保证整条环都在控件内
        float inset = mFill ? mInsideInterval : mInsideInterval + mPaintWidth / 2;
        mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Sweep is 360 times progress over max in float math. With max 100, progress 25 gives 90
        // degrees; a sweep of 360 or more draws the full circle.
        canvas.drawArc(mOval, -90, 360f * mSubProgress / mMax, mFill, mSubPaint);
        canvas.drawArc(mOval, -90, 360f * mMainProgress / mMax, mFill, mPaint);
    }
}

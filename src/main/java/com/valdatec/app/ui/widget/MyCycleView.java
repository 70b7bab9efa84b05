/*
 * Animates a circular image being revealed as a growing wedge. setDrawable must run before the
 * first draw, because it builds the shader paint that onDraw fills with. The image is scaled to
 * the circle's 2*radio square at the view origin, so shader pixels line up with the circle. Each
 * onDraw traces a wedge from 270 degrees, the top under Android's downward y axis, to movePercent,
 * then advances movePercent and calls invalidate until it reaches 270 + drawPercent.
 */
package com.valdatec.app.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.valdatec.app.util.ImageUtils;

/**
 * 按角度逐步绘制的圆形（扇形）图片视图
 */
public class MyCycleView extends View {

	private float drawPercent = 0; // 画多少角度了
	private float SWEEP_INC = 8; // 刷新角度的增量

	private float movePercent = 270; // 实时更新 实际角度值
	private int radio = 0; // 圆形的半径
	private int startAngle; // 拿来当作起始角
	private float center_X; // 圆心横坐标
	private float center_Y; // 圆心纵坐标
	private float r; // 圆形的半径

	private Drawable mDrawable;
	private BitmapDrawable bitmapDrawable;
	private BitmapShader bitmapShader;
	private Paint shaderPaint;
	private Bitmap scaledBitmap;

	private Path mPath;
	private Paint mPaint;

	public MyCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPath = new Path();
		mPaint = new Paint();
		mPaint.setStrokeWidth(5.0f);
		mPaint.setColor(0x30FF0000);

		// Radius is 125 dp in pixels; centring at (radio, radio) puts the circle in the square
		// from the origin to 2*radio.
		radio = ImageUtils.dip2px(context, 125);
		center_X = radio;
		center_Y = radio;
		r = radio;
		startAngle = 270;
	}

	/**
	 * 初始化时，得到背景图片
	 * 
	 * @param pDrawable
	 */
	public void setDrawable(Drawable pDrawable) {
		this.mDrawable = pDrawable;
		// The drawable must be a BitmapDrawable; any other type throws ClassCastException here.
		bitmapDrawable = (BitmapDrawable) mDrawable;
		scaledBitmap = Bitmap.createScaledBitmap(
				bitmapDrawable.getBitmap(), radio * 2, radio * 2, true);
		bitmapShader = new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.MIRROR);
		shaderPaint = new Paint();
		shaderPaint.setShader(bitmapShader);

		this.mDrawable.setBounds(0, 0, getWidth(), getHeight());

	}

	/**
	 * 设置画的角度
	 * 
	 * @param percent
	 */
	public void setDrawPercent(float percent) {
		drawPercent = Math.abs(this.drawPercent - 360);
		this.drawPercent = percent;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 从起始角到当前角度的扇形
		mPath.moveTo(center_X, center_Y);
		mPath.lineTo((float) (center_X + r
				* Math.cos(startAngle * Math.PI / 180)), (float) (center_Y + r
				* Math.sin(startAngle * Math.PI / 180)));
		mPath.lineTo((float) (center_X + r
				*Math.cos(movePercent*Math.PI/180)), (float) (center_Y + r
				*Math.sin(movePercent*Math.PI/180)));

		mPath.close();
		RectF rectF = new RectF(center_X - r, center_Y - r, center_X + r,
				center_Y + r);
		// Sweep is measured from the fixed start angle, so it grows with movePercent; at the start
		// both are 270 and the sweep is 0.
		mPath.addArc(rectF, startAngle, movePercent - startAngle);

		canvas.drawPath(mPath, shaderPaint);

		// 未到目标角度时继续按增量推进并重绘
		if (movePercent < 270 + drawPercent) {
			// Worked example: with drawPercent 90 the target is 360. movePercent steps 270, 278,
			// ... 358 by SWEEP_INC, then temp is 2, so the last step adds only 2 and lands exactly
			// on 360, after which no further invalidate is posted.
			float temp = (float) 270 + drawPercent - movePercent;
			if (temp > SWEEP_INC) {
				movePercent += SWEEP_INC;
			} else {
				movePercent += temp;
			}
			invalidate();
		}

	}

}

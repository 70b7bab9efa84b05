/*
 * A CompoundButton that draws its own switch graphic to the right of its text. The constructor
 * reads drawables, texts and sizes from the Switch styleable, with the theme's switchStyle as
 * default, plus an optional text appearance. onMeasure turns these into thumb and switch sizes,
 * and getCompoundPaddingRight reserves that width so the TextView keeps its text clear of it.
 * onDraw places the track, thumb and label from isChecked(). Sizes are valid only after the first
 * measure pass, because getCompoundPaddingRight and onDraw read fields that onMeasure fills.
 */
package com.valdatec.app.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.valdatec.app.R;

/**
 * 两态开关：右侧画轨道(track)和滑块(thumb)，滑块上写 textOn/textOff。
 * 点击切换状态（CompoundButton 的 toggle），选中时滑块在右边。
 */
public class Switch extends CompoundButton {

    private Drawable mThumbDrawable;
    private Drawable mTrackDrawable;
    private CharSequence mTextOn;
    private CharSequence mTextOff;
    private int mThumbTextPadding;
    private int mSwitchMinWidth;
    private int mSwitchPadding;
    private boolean mAllCaps;
    private ColorStateList mTextColors;
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private int mSwitchWidth;
    private int mSwitchHeight;
    private int mThumbWidth;
    private final Rect mTempRect = new Rect();

    public Switch(Context context, AttributeSet attrs) {
        // 主题里的 switchStyle 提供默认样式
        super(context, attrs, R.attr.switchStyle);
        // The defStyleAttr switchStyle lets a theme supply every attribute left out of the layout
        // XML.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Switch, R.attr.switchStyle, 0);
        mThumbDrawable = a.getDrawable(R.styleable.Switch_thumb);
        mTrackDrawable = a.getDrawable(R.styleable.Switch_track);
        mTextOn = a.getText(R.styleable.Switch_textOn);
        mTextOff = a.getText(R.styleable.Switch_textOff);
        mThumbTextPadding = a.getDimensionPixelSize(R.styleable.Switch_thumbTextPadding, 0);
        mSwitchMinWidth = a.getDimensionPixelSize(R.styleable.Switch_switchMinWidth, 0);
        mSwitchPadding = a.getDimensionPixelSize(R.styleable.Switch_switchPadding, 0);
        int appearance = a.getResourceId(R.styleable.Switch_switchTextAppearance, 0);
        // All reads come first, since the TypedArray cannot be used after recycle.
        a.recycle();

        mTextPaint.density = getResources().getDisplayMetrics().density;
        // The label starts with the button's own text size and colours; a switchTextAppearance, if
        // given, overrides them next.
        mTextPaint.setTextSize(getTextSize());
        mTextColors = getTextColors();
        if (appearance != 0) {
            setSwitchTextAppearance(context, appearance);
        }
    }

    /** 读取 switchTextAppearance 指向的样式（R.styleable.TextAppearance） */
    private void setSwitchTextAppearance(Context context, int resId) {
        TypedArray a = context.obtainStyledAttributes(resId, R.styleable.TextAppearance);
        ColorStateList colors = a.getColorStateList(R.styleable.TextAppearance_textColor);
        if (colors != null) {
            // Attributes missing from the appearance keep the values set in the constructor.
            mTextColors = colors;
        }
        int size = a.getDimensionPixelSize(R.styleable.TextAppearance_textSize, 0);
        // Size 0 means not set, so the size taken from the button stays.
        if (size != 0) {
            mTextPaint.setTextSize(size);
        }
        // typeface: 1 sans, 2 serif, 3 monospace
        Typeface family = null;
        switch (a.getInt(R.styleable.TextAppearance_typeface, 0)) {
        case 1:
            family = Typeface.SANS_SERIF;
            break;
        case 2:
            family = Typeface.SERIF;
            break;
        case 3:
            family = Typeface.MONOSPACE;
            break;
        }
        // With family null, Typeface.create keeps the default family and applies only textStyle.
        mTextPaint.setTypeface(Typeface.create(family, a.getInt(R.styleable.TextAppearance_textStyle, 0)));
        mAllCaps = a.getBoolean(R.styleable.TextAppearance_textAllCaps, false);
        a.recycle();
    }

    private String thumbText(boolean checked) {
        CharSequence text = checked ? mTextOn : mTextOff;
        if (text == null) {
            return "";
        }
        // toUpperCase uses the default locale.
        return mAllCaps ? text.toString().toUpperCase() : text.toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 滑块宽度容纳较长的文字，轨道容纳两个滑块
        int textWidth = (int) Math.ceil(Math.max(mTextPaint.measureText(thumbText(true)),
                mTextPaint.measureText(thumbText(false))));
        // mTempRect is reused for the thumb and then the track padding, so it is cleared before
        // each read; a missing drawable leaves it empty.
        mTempRect.setEmpty();
        if (mThumbDrawable != null) {
            mThumbDrawable.getPadding(mTempRect);
        }
        // Example: labels 30 and 42 px wide give 42; with thumbTextPadding 6 and thumb padding 2
        // on each side, the thumb is 42 + 12 + 4 = 58 px.
        mThumbWidth = textWidth + mThumbTextPadding * 2 + mTempRect.left + mTempRect.right;
        int thumbHeight = mThumbDrawable != null ? mThumbDrawable.getIntrinsicHeight() : 0;
        mTempRect.setEmpty();
        if (mTrackDrawable != null) {
            mTrackDrawable.getPadding(mTempRect);
        }
        int trackHeight = mTrackDrawable != null ? mTrackDrawable.getIntrinsicHeight() : 0;
        // Two thumbs plus the track's side padding, and at least switchMinWidth. Continuing the
        // example with track padding 3 per side: 58 * 2 + 6 = 122 px.
        mSwitchWidth = Math.max(mSwitchMinWidth, mThumbWidth * 2 + mTempRect.left + mTempRect.right);
        Paint.FontMetricsInt fm = mTextPaint.getFontMetricsInt();
        // Tall enough for the taller drawable and for one line of the label font.
        mSwitchHeight = Math.max(Math.max(thumbHeight, trackHeight), fm.descent - fm.ascent);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Super measures the text; only the height is raised here, because the width already
        // includes the switch through getCompoundPaddingRight.
        if (getMeasuredHeight() < mSwitchHeight) {
            setMeasuredDimension(getMeasuredWidthAndState(), mSwitchHeight);
        }
    }

    /** 开关画在文字右边，占用右侧内边距 */
    @Override
    public int getCompoundPaddingRight() {
        // Adding the switch width here makes the TextView lay out and measure its text as if the
        // switch were padding; the gap mSwitchPadding is added only when there is text to
        // separate.
        int padding = super.getCompoundPaddingRight() + mSwitchWidth;
        if (getText().length() > 0) {
            padding += mSwitchPadding;
        }
        return padding;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        int[] state = getDrawableState();
        if (mThumbDrawable != null) {
            // Pushes the current states, such as checked and pressed, into both drawables so
            // state-list images change, then redraws.
            mThumbDrawable.setState(state);
        }
        if (mTrackDrawable != null) {
            mTrackDrawable.setState(state);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The switch sits against the right padding and is centred vertically in the view.
        int right = getWidth() - getPaddingRight();
        int left = right - mSwitchWidth;
        int top = (getHeight() - mSwitchHeight) / 2;
        int bottom = top + mSwitchHeight;

        mTempRect.setEmpty();
        if (mTrackDrawable != null) {
            // Track padding read here insets the thumb below; with no track the rect stays empty
            // and the thumb touches the switch edges.
            mTrackDrawable.getPadding(mTempRect);
            mTrackDrawable.setBounds(left, top, right, bottom);
            mTrackDrawable.draw(canvas);
        }
        // Checked puts the thumb against the right inner edge of the track and unchecked against
        // the left; there is no drag position in between.
        int thumbLeft = isChecked() ? right - mTempRect.right - mThumbWidth : left + mTempRect.left;
        int thumbRight = thumbLeft + mThumbWidth;
        if (mThumbDrawable != null) {
            mThumbDrawable.setBounds(thumbLeft, top, thumbRight, bottom);
            mThumbDrawable.draw(canvas);
        }

        String text = thumbText(isChecked());
        // The label colour follows the same drawable state as the graphics.
        mTextPaint.setColor(mTextColors.getColorForState(getDrawableState(), mTextColors.getDefaultColor()));
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Centres the label on the thumb horizontally.
        float x = (thumbLeft + thumbRight - mTextPaint.measureText(text)) / 2;
        // This baseline centres the glyph box vertically, since ascent is negative. Example: top
        // 0, bottom 40, ascent -14 and descent 4 give (40 + 14 - 4) / 2 = 25.
        float y = (top + bottom - fm.ascent - fm.descent) / 2;
        canvas.drawText(text, x, y, mTextPaint);
    }
}

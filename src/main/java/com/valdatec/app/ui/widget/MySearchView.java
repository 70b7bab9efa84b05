/*
 * Builds a search field by inflating search_view_field into this layout and, outside the layout
 * editor, configuring its EditText from the input_field attributes. The hint and input type come
 * from the styled attributes; font, size and colours are fixed. Two listeners share the EditText
 * and the delete icon: the text watcher switches text size and icon visibility on whether the text
 * is empty, and the focus listener shows the icon only when focused with text and hides it on
 * focus loss. The icon's click handler clears the text and the focus.
 */
package com.valdatec.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valdatec.app.R;
import com.valdatec.app.util.StringUtils;

/** 自定义的搜索栏
 */
public class MySearchView extends RelativeLayout {
    /** 字体 */
    private Typeface mTypeface;

    /** 资源 */
    private Resources mResources = getResources();

    /** 自定义控件 */
    private View mView;

    /** 自定义控件 输入框*/
    private EditText mEtInput;

    /** 自定义控件 删除框 */
    private ImageView mIvDelete;

    public MySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.input_field);
        // Index 0 is read as the hint and index 4 as the input type code; -1 marks an unset type,
        // so no branch below matches.
        String strHint = typedArray.getString(0);
        int iInputType = typedArray.getInt(4, -1);
        // Recycled once both values are copied out; the array must not be read afterwards.
        typedArray.recycle();

        // Passing this as the root attaches the inflated views to this layout and returns this
        // layout, so lookups on mView search the attached children.
        mView = LayoutInflater.from(context).inflate(R.layout.search_view_field, this);
        // isInEditMode gets the information of if the control is used in editing mode,
        // if not, the operation will be ignored

        if(!isInEditMode()) {
            mEtInput = (EditText) mView.findViewById(R.id.et_search_words);
            mIvDelete = (ImageView) mView.findViewById(R.id.iv_search_words_delete);

            String strFontPath = "fonts/Roboto-Light.ttf";
            mTypeface = Typeface.createFromAsset(context.getAssets(), strFontPath);

            mEtInput.setTypeface(mTypeface);
            mEtInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            mEtInput.setHint(strHint);
            mEtInput.setHintTextColor(mResources.getColor(R.color.font_middle_gray));
            mEtInput.setTextColor(mResources.getColor(android.R.color.black));
            // The type code is compared with integer resources; when none matches, the EditText
            // keeps whatever input type the inflated layout gives it.
            if(iInputType == mResources.getInteger(R.integer.textType)) {
                    mEtInput.setInputType(InputType.TYPE_CLASS_TEXT);
            } else if(iInputType == mResources.getInteger(R.integer.numberType)) {
                    mEtInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if(iInputType == mResources.getInteger(R.integer.accountType)) {
                    mEtInput.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
            } else if(iInputType == mResources.getInteger(R.integer.passwordType)) {
                    mEtInput.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else if(iInputType == mResources.getInteger(R.integer.visiablePasswordType)) {
                    mEtInput.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }

            mEtInput.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        String strText = mEtInput.getText().toString();
                        // With empty text the icon keeps its current visibility; only non-empty
                        // text makes it visible on focus.
                        int iLength = StringUtils.getStringLength(strText);

                        if(iLength != 0) {
                            mIvDelete.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mIvDelete.setVisibility(View.INVISIBLE);
                    }
                }
            });

            mEtInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs for every edit, including programmatic ones such as the delete button's
                    // setText(null), so empty input always ends with 18 dp text and a hidden icon.
                    String strText = mEtInput.getText().toString();
                    int iLength = StringUtils.getStringLength(strText);

                    if(iLength != 0) {
                        mEtInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                        mIvDelete.setVisibility(View.VISIBLE);
                    } else {
                        mEtInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        mIvDelete.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Starts hidden; only the text watcher or the focus listener make it visible.
            mIvDelete.setVisibility(View.INVISIBLE);
            mIvDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEtInput.setText(null);
                    mEtInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    // Dropping focus fires the focus listener, which also hides the icon.
                    mEtInput.clearFocus();
                }
            });
        }
    }
}

/*
 * Shows a dialog near the top of the screen with up to two tappable text lines that share one
 * click listener. The caller sets the texts, visibility, text size and listener through the
 * setters. onCreate applies those values once, when the dialog is first created, so values set
 * after that do not reach the views.
 */
package com.valdatec.app.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.util.StringUtils;

public class DialogListChoices extends Dialog {
	public DialogListChoices(Context context, int theme) {
		super(context, theme);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        setContentView(R.layout.dialog_list_choices);  
        Window window = getWindow();  
             
        // verticalMargin is a fraction of the container height, so 0.3f pushes the dialog down
        // from the top edge rather than leaving it flush against it.
        WindowManager.LayoutParams lp = window.getAttributes();  
        //设置dialog的位置在顶部水平居中  
        lp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL; 
        //设置dialog与屏幕顶部的垂直间距  
        lp.verticalMargin = 0.3f;  
        window.setAttributes(lp);   
        
        mTvFirstLine = (TextView)findViewById(R.id.tv_dialog_two_choices_first_line);
        mTvSecondLine = (TextView)findViewById(R.id.tv_dialog_two_choices_second_line);
        
        // Both lines get the same listener, so it has to tell them apart by the clicked view; if
        // no listener was set, null is passed and no handler is attached.
        mTvFirstLine.setOnClickListener(onListItemClick);
        mTvSecondLine.setOnClickListener(onListItemClick);
        
        // Hiding one line centers the text of the other, which then stands alone in the dialog.
        if (mIsFirstLineVisiable) {
        	mTvFirstLine.setVisibility(View.VISIBLE);
        } else {
        	mTvFirstLine.setVisibility(View.GONE);
        	mTvSecondLine.setGravity(Gravity.CENTER);
        }
        
        if (mIsSecondLineVisiable) {
        	mTvSecondLine.setVisibility(View.VISIBLE);
        } else {
        	mTvSecondLine.setVisibility(View.GONE);
        	mTvFirstLine.setGravity(Gravity.CENTER);
        }
        
        // Text and size are applied only when the text is non-empty according to
        // StringUtils.isNull; a size of 0 keeps the layout's size, and a non-zero size is taken in
        // dip.
        if (!StringUtils.isNull(mSecondLineText)) {
        	if(mLineTextSize != 0) {
        		mTvSecondLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mLineTextSize);
        	}
        	mTvSecondLine.setText(mSecondLineText);
        }
        
	    if (!StringUtils.isNull(mFirstLineText)) {
	    	if(mLineTextSize != 0) {
	    		mTvFirstLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mLineTextSize);
	    	}
	    	mTvFirstLine.setText(mFirstLineText);
	    	// With no second-line text, the first line is centered even if the second line remains
	    	// visible.
	    	if (StringUtils.isNull(mSecondLineText)) {
	    		mTvFirstLine.setGravity(Gravity.CENTER);
	    	}
	    }
    }
    
    public void setFirstLineText(String strFirstLineText) {
    	mFirstLineText = strFirstLineText;
    }
    
    public void setSecondLineText(String strSecondLineText) {
    	mSecondLineText = strSecondLineText;
    }

	public boolean isFirstLineVisiable() {
		return mIsFirstLineVisiable;
	}

	public void setFirstLineVisiable(boolean bIsFirstLineVisiable) {
		this.mIsFirstLineVisiable = bIsFirstLineVisiable;
	}

	public boolean isSecondLineVisiable() {
		return mIsSecondLineVisiable;
	}

	public void setSecondLineVisiable(boolean bIsSecondLineVisiable) {
		this.mIsSecondLineVisiable = bIsSecondLineVisiable;
	}
	
	public void setOnListItemClick(View.OnClickListener onListItemClick) {
		this.onListItemClick = onListItemClick;
	}
	
	public void setLineTextSize(int iLineTextSize) {
		mLineTextSize = iLineTextSize;
	}
    
    private TextView mTvFirstLine;
    private TextView mTvSecondLine;
    
    private String mFirstLineText;
    private String mSecondLineText;
    
    private boolean mIsFirstLineVisiable = true;
    private boolean mIsSecondLineVisiable = true;
    private View.OnClickListener onListItemClick;
    private int mLineTextSize;
}

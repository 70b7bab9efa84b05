/*
 * Shows a dialog near the top of the screen with one message and one button. Setters store the
 * message, button text, text size and a DialogBtnOnClickListener, and onCreate copies them onto
 * the views once, so they must be set before the dialog is first shown.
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
import android.widget.Button;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.ui.support.DialogBtnOnClickListener;
import com.valdatec.app.util.StringUtils;

public class DialogSingleChoice extends Dialog {
	public DialogSingleChoice(Context context, int theme) {
		super(context, theme);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        setContentView(R.layout.dialog_single_choice);  
        Window window = getWindow();  
             
        WindowManager.LayoutParams lp = window.getAttributes();  
        //设置dialog的位置在顶部水平居中  
        lp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL; 
        //设置dialog与屏幕顶部的垂直间距  
        lp.verticalMargin = 0.3f;  
        // The 0.3f margin is a fraction of the container height, the same placement the other
        // dialogs use.
        window.setAttributes(lp);   
        
        mTvContent = (TextView)findViewById(R.id.tv_dialog_single_choice);
        mBtn = (Button)findViewById(R.id.btn_dialog_single_choice);
        
        // An empty message keeps the layout's text; an mTextSize of 0 keeps the layout's size, and
        // any other value is taken in dip.
        if (!StringUtils.isNull(mContentText)) {
        	if (mTextSize != 0) {
        		mTvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
        	}
        	mTvContent.setText(mContentText);
        }
        
        mBtn.setText(mBtnText);
	    
        // The wrapper forwards the button's click to the stored listener; without a stored
        // listener, no click handler is attached to the button here.
        if (mDialogBtnOnClickListener != null) {
	        mBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDialogBtnOnClickListener.onClick(v);
				}
			});
        }
    }
    
    public void setContentText(String strContentText) {
    	mContentText = strContentText;
    }
    
    public void setBtnText(String strBtnText) {
    	mBtnText = strBtnText;
    }
    
    public void setTextSize(int iTextSize) {
    	mTextSize = iTextSize;
    }
    
    public void setDialogBtnOnClickListener(DialogBtnOnClickListener dialogBtnOnClickListener) {
    	this.mDialogBtnOnClickListener = dialogBtnOnClickListener;
    }
    
    private TextView mTvContent;
    private Button mBtn;
    
    private String mContentText;
    private String mBtnText;
    
    private DialogBtnOnClickListener mDialogBtnOnClickListener;
    
    /**
     * The default of zero means no size override.
     */
    private int mTextSize;
}

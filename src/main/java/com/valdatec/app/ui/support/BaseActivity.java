/*
 * Base activity that opens a Localytics session in onCreate and uploads it at once. Subclasses get
 * helpers that tag events on that session. The setTagEvent helpers depend on onCreate having run
 * first, because they use the session it creates. CloseSession closes the session, uploads again,
 * and is not called from this class.
 */
package com.valdatec.app.ui.support;

import android.app.Activity;
import android.os.Bundle;

import com.localytics.android.LocalyticsSession;

import java.util.HashMap;
import java.util.Map;

/**
 *观察Activity生命周期，上传localytics数据
 */
public class BaseActivity extends Activity {
	
	private LocalyticsSession localyticsSession;
	// Localytics app key
	private String app_key="YOUR_LOCALYTICS_APP_KEY";
	private Map<String, String> localyticsValues = new HashMap<String, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localyticsSession=new LocalyticsSession(this.getApplicationContext());
		localyticsSession = new LocalyticsSession(this.getApplicationContext(), app_key);
		localyticsSession.open();
		localyticsSession.upload();
	}
	
	protected void setTagEvent(String sessionId){
		localyticsSession.tagEvent(sessionId);
	}
	
	/**
	 * Sends one attribute pair with the event, building a fresh map on each call.
	 */
	protected void setTagEvent(String sessionId, String attribute0 , String attribute){
		Map<String, String> values = new HashMap<String, String>();
		values.put(attribute0, attribute);
		localyticsSession.tagEvent(sessionId,values);
	}
	
	protected void CloseSession(){
		localyticsSession.close();
		localyticsSession.upload();
	}
	
}

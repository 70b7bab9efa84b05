/*
 * Singleton holding one Handler per screen and routing messages to them by a type string. Screens
 * register their handler through the matching setter. sentMessage builds a Message with the given
 * what code and optional Bundle and sends it to the handler chosen by type. An unset handler or an
 * unknown type drops the message silently, and setting a handler replaces the one held before for
 * that slot.
 */
package com.valdatec.app.ui.support;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 *管理各个功能的handler
 */
public class Handler_Manager {
	private static Handler_Manager handlerManager;
	private Handler handler_Main=null;
	private Handler handler_Today=null;
	private Handler handler_Me=null;
	private Handler handler_Rank=null;
	private Handler handler_History=null;
	/**
	 * handler_Setting is stored and returned, but sentMessage never sends to it.
	 */
	private Handler handler_Setting=null;
	private Handler handler_Calorie=null;//卡路里消耗的handler
	private Handler handler_Weight=null;
	private Handler handler_Person=null;
	private Handler handler_Add_Friend=null;
	
	
	
	public Handler getHandler_Person() {
		return handler_Person;
	}
	public void setHandler_Person(Handler handler_Person) {
		this.handler_Person = handler_Person;
	}
	public Handler getHandler_Weight() {
		return handler_Weight;
	}
	public void setHandler_Weight(Handler handler_Weight) {
		this.handler_Weight = handler_Weight;
	}
	public Handler getHandler_Calorie() {
		return handler_Calorie;
	}
	public void setHandler_Calorie(Handler handler_Calorie) {
		this.handler_Calorie = handler_Calorie;
	}
	public Handler getHandler_Add_Friend() {
		return handler_Add_Friend;
	}
	public void setHandler_Add_Friend(Handler handler_Add_Friend) {
		this.handler_Add_Friend = handler_Add_Friend;
	}
	/**
	 * Example: sentMessage(3, null, "rank") sends what=3 with no data to handler_Rank, if one is
	 * set. type must not be null, because endsWith is called on it first.
	 */
	public void sentMessage(int what,Bundle bundle,String type){
		Message msg = new Message();
		msg.what = what;
		
		if (null != bundle) {
		msg.setData(bundle);
		}
		// endsWith rather than equals: any type ending in "main", such as "domain", goes to
		// handler_Main, and since this branch is tested first it takes precedence.
		if(type.endsWith("main")){
			if(null != handler_Main)
			handler_Main.sendMessage(msg);
		}else if(type.equals("today")){
			if(null != handler_Today)
			handler_Today.sendMessage(msg);
		}else if(type.equals("me")){
			if(null != handler_Me)
			handler_Me.sendMessage(msg);
		}else if(type.equals("rank")){
			if(null != handler_Rank)
			handler_Rank.sendMessage(msg);
		}else if(type.equals("setting")){
			// setting 类型不发送消息
		}else if(type.equals("addFriend")){
			if(null != handler_Add_Friend)
			handler_Add_Friend.sendMessage(msg);
		}else if(type.equals("calorie")){
			if(null != handler_Calorie)
			handler_Calorie.sendMessage(msg);
		}else if(type.equals("weight")){
			if(null != handler_Weight)
			handler_Weight.sendMessage(msg);
		}else if(type.equals("person")){
			if(null != handler_Person)
			handler_Person.sendMessage(msg);
		}else if(type.equals("his")){
			if(null != handler_History)
			handler_History.sendMessage(msg);
		}
	}
	
	public Handler getHandler_History() {
		return handler_History;
	}
	public void setHandler_History(Handler handler_History) {
		this.handler_History = handler_History;
	}
	public Handler getHandler_Main() {
		return handler_Main;
	}
	public void setHandler_Main(Handler handler_Main) {
		this.handler_Main = handler_Main;
	}
	public Handler getHandler_Today() {
		return handler_Today;
	}
	public void setHandler_Today(Handler handler_Today) {
		this.handler_Today = handler_Today;
	}
	public Handler getHandler_Me() {
		return handler_Me;
	}
	public void setHandler_Me(Handler handler_Me) {
		this.handler_Me = handler_Me;
	}
	public Handler getHandler_Rank() {
		return handler_Rank;
	}
	public void setHandler_Rank(Handler handler_Rank) {
		this.handler_Rank = handler_Rank;
	}
	public Handler getHandler_Setting() {
		return handler_Setting;
	}
	public void setHandler_Setting(Handler handler_Setting) {
		this.handler_Setting = handler_Setting;
	}
	/**
	 * Creates the single instance on the first call and returns that same instance on every later
	 * one.
	 */
	public static Handler_Manager getInstance() {
		if (handlerManager == null)
			handlerManager = new Handler_Manager();
		return handlerManager;
	}
	
	

}

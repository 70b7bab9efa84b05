/*
 * Forwards log messages to android.util.Log at info or error level under one fixed tag;
 * String.valueOf turns a null message into the text "null".
 */
package com.ixtanix.util;

/**
 * 蓝牙库的日志，转到android.util.Log
 */
public class Log {

	private static final String TAG = "ixtanix";

	/** 记录调用位置 */
	public static void info() {
		// Index 1 of a fresh Throwable's stack trace is the method that called info(), so the
		// caller's class, method and line get logged.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		android.util.Log.i(TAG, caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
	}

	public static void info(String msg) {
		android.util.Log.i(TAG, String.valueOf(msg));
	}

	public static void error(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}
}

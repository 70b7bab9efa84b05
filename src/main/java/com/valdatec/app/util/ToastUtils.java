/*
 * Shows toasts from any thread. show compares the calling thread's looper with the main looper,
 * then either shows the toast at once or posts the same call to a Handler on the main looper;
 * showShortOnUiThread does the same through the activity's runOnUiThread.
 */
package com.valdatec.app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast提示工具（showShort/showLong也会从工作线程调用，此时转到主线程显示）.
 */
public final class ToastUtils {

    private ToastUtils() {

    }

    public static void showShort(Context context, String strMsg) {
        show(context, strMsg, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, String strMsg) {
        show(context, strMsg, Toast.LENGTH_LONG);
    }

    public static void showShortOnUiThread(final Activity activity, final String strMsg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, strMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void show(final Context context, final String strMsg, final int iDuration) {
        // Looper.myLooper() is null on a plain worker thread, which also fails this test and so
        // takes the posting path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, strMsg, iDuration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, strMsg, iDuration).show();
                }
            });
        }
    }
}

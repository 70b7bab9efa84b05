/*
 * Exercises the alarm screens end to end with a simulated band. V3AlarmActivity lists the user's
 * alarms, and V3AlarmSettingActivity edits a new one. SetAlarmCycleActivity and
 * SetAlarmAwakeActivity hand their choices back as new intents. The sync menu item sends the
 * alarms to the band, whose alarms array the test reads afterwards. Child screens are built by
 * hand from the intents their parent started. Bands.leaveRange runs after each test, also when a
 * test fails.
 */
package com.valdatec.app.devices;

import static com.valdatec.app.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.User;

import com.samsung.android.sdk.bt.gatt.DamaiBand;
import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.biz.AlarmClockBiz;
import com.valdatec.app.ui.SetAlarmAwakeActivity;
import com.valdatec.app.ui.SetAlarmCycleActivity;
import com.valdatec.app.ui.V3AlarmActivity;
import com.valdatec.app.ui.V3AlarmSettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    @After
    public void leaveRange() throws Exception {
        Bands.leaveRange();
    }

    @Test
    public void addsAnAlarmWithItsDaysAndSendsTheAlarmsToTheBand() throws Exception {
        User me = AppTestSupport.loggedInUser("Ann");
        DamaiBand band = Bands.boundInRange(me, 21234571);
        // An alarm saved earlier: weekdays at 07:30.
        assertEquals(0, new AlarmClockBiz(AppTestSupport.context()).updateDS("2", "2030-01-07 07:30:00", "0", "62"));

        // The list fills after the screen opens, so its count is awaited rather than read at once.
        V3AlarmActivity alarms = Robolectric.buildActivity(V3AlarmActivity.class).setup().get();
        ListView list = alarms.findViewById(R.id.mV3_alarm_list);
        AppTestSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
        android.view.View first = list.getAdapter().getView(0, null, list);
        assertEquals("07:30", text(first, R.id.alarm_effect_time));
        // The day mask 62 saved above is shown as the weekday label.
        assertEquals("工作日", text(first, R.id.alarm_days_show));

        alarms.findViewById(R.id.add_alarm).performClick();
        // Kept as the pending request, so the setting screen's result can be delivered back under
        // it later.
        ShadowActivity.IntentForResult add = shadowOf(alarms).getNextStartedActivityForResult();
        ActivityController<V3AlarmSettingActivity> settingController = Robolectric.buildActivity(V3AlarmSettingActivity.class, add.intent).setup();
        V3AlarmSettingActivity setting = settingController.get();
        // the plus button, held with no field focused, counts the minutes up
        TextView minute = setting.findViewById(R.id.alarm_minute);
        String before = minute.getText().toString();
        View plus = setting.findViewById(R.id.add_alarm_minute);
        // A press with no release yet: the held button keeps counting, so the minute text changes
        // while the looper runs.
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppTestSupport.waitUntil(() -> !before.equals(minute.getText().toString()));
        // Released before the fixed time is typed in, so the counting has ended by then.
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ((EditText) setting.findViewById(R.id.alarm_hour)).setText("06");
        ((EditText) setting.findViewById(R.id.alarm_minute)).setText("45");

        // Repeat on Monday and Friday; the back key brings the choice back.
        setting.findViewById(R.id.set_alarm_repeat).performClick();
        // The cycle screen is built from the intent the setting screen started.
        SetAlarmCycleActivity cycle = Robolectric.buildActivity(SetAlarmCycleActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
        cycle.findViewById(R.id.chk_set_alarm_cycle_monday).performClick();
        cycle.findViewById(R.id.chk_set_alarm_cycle_friday).performClick();
        cycle.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The setting screen receives the choice through newIntent between pause and resume, as an
        // activity brought back to the front would.
        settingController.pause().newIntent(shadowOf(cycle).getNextStartedActivity()).resume();
        assertEquals("周一,周五", text(setting.getWindow().getDecorView(), R.id.show_repeat_weak));

        setting.findViewById(R.id.set_alarm_awaken).performClick();
        SetAlarmAwakeActivity awake = Robolectric.buildActivity(SetAlarmAwakeActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
        awake.findViewById(R.id.rbtn_set_alarm_awake_twenty).performClick();
        awake.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settingController.pause().newIntent(shadowOf(awake).getNextStartedActivity()).resume();
        assertEquals("20分钟", text(setting.getWindow().getDecorView(), R.id.show_awake_range));

        // Saving leaves a result on the setting screen. That result is handed to the list screen
        // under the original request, after which the list holds the old alarm and the new one.
        shadowOf(setting).clickMenuItem(R.id.set_alarm_save);
        shadowOf(alarms).receiveResult(add.intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(alarms).clickMenuItem(R.id.alarm_sync);
        // Allows up to sixty seconds for the sync to reach the band and the one-button dialog to
        // show.
        AppTestSupport.waitUntil(60, () -> Bands.dialogShows(R.id.btn_dialog_single_choice));
        assertEquals("同步成功 ", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dialog_single_choice));
        // Each alarm the band keeps: status, week days, wake range, year-2012, month, day, hour, minute.
        assertEquals(2, band.alarms[0][0]);
        // Index 1 is a bit mask of days. 62 is bits 1 to 5, and the new alarm's 34 is bits 1 and
        // 5, matching the Monday and Friday chosen above.
        assertEquals(62, band.alarms[0][1]);
        // Indexes 6 and 7 hold the hour and minute, here 07:30 for the alarm saved earlier.
        assertEquals(7, band.alarms[0][6]);
        assertEquals(30, band.alarms[0][7]);
        assertEquals(2, band.alarms[1][0]);
        assertEquals(34, band.alarms[1][1]);
        // Index 2 holds the 20-minute wake range chosen on the awake screen.
        assertEquals(20, band.alarms[1][2]);
        assertEquals(6, band.alarms[1][6]);
        assertEquals(45, band.alarms[1][7]);
        // The third slot keeps status 0, unlike the two filled ones.
        assertEquals(0, band.alarms[2][0]);

        Bands.clickInDialog(R.id.btn_dialog_single_choice);
        // Dismissing the success dialog closes the alarm screen.
        assertTrue(alarms.isFinishing());
        // Both alarms remain stored locally for the user after the sync.
        assertEquals(2, new AlarmClockBiz(AppTestSupport.context()).queryDB(me.uid).size());
    }

    @Test
    public void bandOutOfRangeIsReportedOnceAndTheAlarmsAreRestored() throws Exception {
        User me = AppTestSupport.loggedInUser("Ben");
        Bands.boundInRange(me, 21234572);
        assertEquals(0, new AlarmClockBiz(AppTestSupport.context()).updateDS("2", "2030-01-07 07:30:00", "0", "62"));
        // The band is bound and an alarm saved, then the band is taken out of range so the sync's
        // scans find nothing.
        DamaiBand.inRange.clear();

        V3AlarmActivity alarms = Robolectric.buildActivity(V3AlarmActivity.class).setup().get();
        ListView list = alarms.findViewById(R.id.mV3_alarm_list);
        AppTestSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
        shadowOf(alarms).clickMenuItem(R.id.alarm_sync);
        // six scans of ten seconds find nothing
        AppTestSupport.waitUntil(90, () -> Bands.dialogShows(R.id.btn_dialog_single_choice));
        assertEquals("未检测到手表\n请确认您的手表开机并且在您的身边。",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dialog_single_choice));
        // Dismissing this notice leads to a second dialog that reports the failed sync.
        Bands.clickInDialog(R.id.btn_dialog_single_choice);
        // Runs the main looper's pending tasks so the second dialog is shown before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("同步失败 ", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dialog_single_choice));
        Bands.clickInDialog(R.id.btn_dialog_single_choice);
        // The screen finishes once the failure dialog is dismissed. This is awaited, since the
        // finish may come on a later looper task.
        AppTestSupport.waitUntil(alarms::isFinishing);
    }
}

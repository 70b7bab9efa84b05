/*
 * Checks the background sync that SyncData schedules. setAlarm puts a repeating AlarmManager alarm
 * aimed at AlarmReceiver, and firing that alarm by hand runs a sync against a DamaiBand in range.
 * The first run is made with Bluetooth unsupported and bt_state_cfg at 1, and it must leave the
 * band untouched. The second run, with both restored, must empty the band's records and put its
 * 700 steps on the backend. fireAndFinish waits for the first run's threads, so its failure is
 * over before Bluetooth comes back.
 */
package com.valdatec.app.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import backend.BackendStub;
import backend.User;

import com.samsung.android.sdk.bt.gatt.DamaiBand;
import com.valdatec.app.AppTestSupport;
import com.valdatec.app.service.AlarmReceiver;
import com.valdatec.app.service.SyncData;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.TimeUtils;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest {

    @After
    public void leaveRange() throws Exception {
        Bands.leaveRange();
    }

    @Test
    public void theAlarmSyncsTheBandInTheBackgroundEvenAfterARunWithoutBluetooth() throws Exception {
        Context context = AppTestSupport.context();
        User me = AppTestSupport.loggedInUser("Ann");
        DamaiBand band = Bands.boundInRange(me, 21234569);
        // The walk, started 900 seconds ago, leaves the band with 700 steps and one stored record,
        // which the later checks rely on.
        band.walk(System.currentTimeMillis() - 900 * 1000L, 700, 500, 25, 1, 70);

        new SyncData(context).setAlarm();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 20 * 60 * 1000 is 1,200,000 ms, a twenty-minute repeat.
        assertEquals(20 * 60 * 1000L, alarm.interval);
        // The alarm's PendingIntent must carry AlarmReceiver as its explicit component, the
        // receiver that firing it reaches.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // A run that finds no Bluetooth (state 1), on Bluetooth the app had opened itself, gives up.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        AppPreferencesUtils.putInt(context, "bt_state_cfg", 1);
        fireAndFinish(alarms, alarm);
        // Unchanged steps and the single record left show that this run read nothing from the
        // band.
        assertEquals(700, band.steps);
        assertEquals(1, band.records.size());

        // The next one, with Bluetooth back, still gets the connector and syncs the band.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        AppPreferencesUtils.putInt(context, "bt_state_cfg", 0);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        String today = TimeUtils.format(System.currentTimeMillis(), "yyyy-MM-dd");
        // Success is seen on the band, whose records are emptied and which is configured; the test
        // waits for that before asking the backend.
        AppTestSupport.waitUntil(60, () -> band.records.isEmpty() && band.configured);
        assertEquals(700, BackendStub.start().steps(me.uid, today));
    }

    /** Fires the alarm and waits for the sync threads it starts to end. */
    private static void fireAndFinish(ShadowAlarmManager alarms, ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Threads alive before the fire are remembered, so only those started after it are joined.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        alarms.fireAlarm(alarm);
        // Idling the main looper lets the broadcast and anything it posts there run before the new
        // threads are looked for.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // HandlerThreads are skipped because their loopers run until quit, so joining one
            // would always use the whole timeout.
            if (!before.contains(thread) && !(thread instanceof HandlerThread)) {
                // Each new thread gets at most 20,000 ms; a thread still running after that is
                // left, and the test goes on.
                thread.join(20000);
            }
        }
    }
}

/*
 * Saves a day step goal in SetDayGoalActivity and checks that it reaches a bound DamaiBand. After
 * the result dialog's button is pressed, it also checks the goal is stored locally through
 * SportGoalBiz for the current UTC date.
 */
package com.valdatec.app.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.TextView;

import backend.User;

import com.samsung.android.sdk.bt.gatt.DamaiBand;
import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.biz.SportGoalBiz;
import com.valdatec.app.ui.SetDayGoalActivity;
import com.valdatec.app.util.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DayGoalToBandTest {

    @After
    public void leaveRange() throws Exception {
        Bands.leaveRange();
    }

    @Test
    public void theSavedStepGoalReachesTheBand() throws Exception {
        User me = AppTestSupport.loggedInUser("Ann");
        DamaiBand band = Bands.boundInRange(me, 21234572);

        SetDayGoalActivity screen = Robolectric.buildActivity(SetDayGoalActivity.class).setup().get();
        // progress * 500 + 2000 steps
        ((SeekBar) screen.findViewById(R.id.sb_step_goal)).setProgress(20);
        // Saving from the menu starts the write to the band; the result arrives later, hence the
        // wait that follows.
        shadowOf(screen).clickMenuItem(R.id.set_day_goal_save);

        // Both conditions are awaited because the dialog and the band's goal need not change
        // together; the expected goal is 20 * 500 + 2000 = 12000.
        AppTestSupport.waitUntil(60, () -> Bands.dialogShows(R.id.btn_dialog_single_choice) && band.goal != 0);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_single_choice);
        assertEquals("同步成功 ", message.getText().toString());
        assertEquals(12000, band.goal);
        // its OK keeps the goal locally too, on a day the phone has no data for yet
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_single_choice).performClick();
        // The goal is read for the current UTC date, the day this test ran.
        assertEquals(12000, new SportGoalBiz(AppTestSupport.context()).getDayStepsGoalDB(me.uid, TimeUtils.getCurUtcDateString()));
    }
}

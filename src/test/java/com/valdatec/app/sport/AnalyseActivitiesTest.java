/*
 * Tests the analysis pages reached from the sport screens. Watch data is uploaded to the backend
 * stub, the main screen's today page opens the calorie analysis, and the test checks its totals
 * and the height of each hourly bar. A second test expires tokens after a password change and
 * expects the page to send the user back to a log-in that clears the cached session. The sleep and
 * weight pages are only checked to open with their expected views.
 */
package com.valdatec.app.sport;

import static com.valdatec.app.AppTestSupport.day;
import static com.valdatec.app.AppTestSupport.fiveMinutes;
import static com.valdatec.app.AppTestSupport.join;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.AppTestSupport.text;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.LinearLayout;

import backend.BackendStub;
import backend.User;

import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.ui.CalorieAnalyseActivity;
import com.valdatec.app.ui.EntryActivity;
import com.valdatec.app.ui.MainActivity;
import com.valdatec.app.ui.SleepAnalyseActivity;
import com.valdatec.app.ui.WeightAnalyseActivity;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.SecurityUtils;
import com.valdatec.app.util.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The analysis pages: calories and activity of a day, sleep, weight. */
@RunWith(RobolectricTestRunner.class)
public class AnalyseActivitiesTest {

    @Test
    @Config(shadows = AppTestSupport.DeviceSpinner.class)
    public void calorieAnalysisShowsTheDayByHourWithActiveTimeCaloriesAndFat() throws Exception {
        User user = AppTestSupport.registeredUser("Eve");
        // today is the start of the current day; the readings below fall at 8:00 and 13:00 of that
        // day.
        long today = TimeUtils.remainMillis(System.currentTimeMillis());
        long eight = today + 8 * 3600 * 1000L;
        long one = today + 13 * 3600 * 1000L;
        // Four five-minute readings: 8:00 with 300 steps, 8:05 with 200, 8:30 with 250, 13:00 with
        // 400, plus a day total whose calorie figure is 180.
        SportRecords.uploadFromWatch(join(fiveMinutes(eight, 300, 210, 12, 1),
                fiveMinutes(eight + 5 * 60 * 1000L, 200, 140, 8, 0),
                fiveMinutes(eight + 30 * 60 * 1000L, 250, 170, 10, 0),
                fiveMinutes(one, 400, 280, 16, 2), day(today, 1150, 800, 180, 3)));

        // the today page's calorie row opens the analysis
        MainActivity main = SportRecords.openMain().get();
        ((Gallery) SportRecords.page(main).findViewById(R.id.gallery)).getSelectedView().findViewById(R.id.mDay_calori_cost_area).performClick();
        Intent intent = nextStarted(main);
        assertEquals(user.uid, intent.getStringExtra("UserId"));
        CalorieAnalyseActivity activity = Robolectric.buildActivity(CalorieAnalyseActivity.class, intent).setup().get();

        // The page loads asynchronously, so the test waits until the day's calories show the
        // uploaded 180.
        waitUntil(() -> "180".equals(text(activity, R.id.calori_cost)));
        assertEquals(TimeUtils.format(today, "M月d日"), text(activity, R.id.Analyse_Date));
        assertEquals("20", text(activity, R.id.fat_cost));
        // Four five-minute readings give 20 active minutes; being under an hour, the hour field is
        // hidden.
        assertEquals("20", text(activity, R.id.total_time_minute));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.total_time_hour).getVisibility());
        // The longest run is 8:00 and 8:05 back to back, 10 minutes; the 8:30 reading stands
        // alone.
        assertEquals("10", text(activity, R.id.maxactive_time_minute));
        LinearLayout bars = activity.findViewById(R.id.day_step_histogram);
        int full = ImageUtils.dip2px(activity, 150);
        // Hour 8 sums 300 + 200 + 250 = 750 steps, the day's highest hour, so its bar gets the
        // full 150 dp height.
        assertEquals(full, bars.getChildAt(8).getLayoutParams().height);
        // Hour 13 has 400 steps, so its bar is scaled to 400/750 of the full height.
        assertEquals(400 * full / 750, bars.getChildAt(13).getLayoutParams().height);
        // An hour without steps keeps a 1 px bar rather than none.
        assertEquals(1, bars.getChildAt(9).getLayoutParams().height);
    }

    @Test
    public void calorieAnalysisAsksForANewLogInWhenThePasswordChangedElsewhere() throws Exception {
        User user = AppTestSupport.registeredUser("Eve");
        // The user's password on the backend changes and all issued tokens expire, so the app's
        // stored session is no longer accepted.
        user.password = SecurityUtils.encrypt("changed1");
        BackendStub.start().expireTokens();
        CalorieAnalyseActivity activity = Robolectric.buildActivity(CalorieAnalyseActivity.class, new Intent()
                .putExtra("UserId", user.uid)
                .putExtra("DAYDATE", TimeUtils.getCurUserZoneDateTimeStringRemainMills())).setup().get();

        Intent next = nextStarted(activity);
        // The page hands over to EntryActivity with the flag that clears the cached log-in.
        assertEquals(EntryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(EntryActivity.INTENT_MSG_IS_CLEAR_LOGIN_CACHE, false));
        // the half-hour query asked for the log-in too, rather than reporting a server error
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.server_error)));
    }

    @Test
    public void sleepAndWeightAnalysisOpen() {
        SleepAnalyseActivity sleep = Robolectric.buildActivity(SleepAnalyseActivity.class,
                new Intent().putExtra("DAYDATE", TimeUtils.getCurUserZoneDateTimeStringRemainMills())).setup().get();
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.day_deep_sleep).getVisibility());
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.day_normal_sleep).getVisibility());

        WeightAnalyseActivity weight = Robolectric.buildActivity(WeightAnalyseActivity.class).setup().get();
        // The weight page hides the action bar title, and its content view holds exactly one
        // child.
        assertEquals(0, weight.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertEquals(1, ((ViewGroup) weight.findViewById(android.R.id.content)).getChildCount());
    }
}

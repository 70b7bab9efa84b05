/*
 * Checks that day goals set on the goal screen make a full round trip. A registered user moves the
 * step and sleep seek bars and saves from the menu, and the test waits for the dialog the save
 * leads to when no band is bound. It then starts the app's main screen, which must show the new
 * step goal on the today page. It reads both goals back from the local table for the current UTC
 * date and opens the goal screen again, which must show the saved values. Each step depends on the
 * one before, since the local table is checked only after the main screen's start.
 */
package com.valdatec.app.sport;

import static com.valdatec.app.AppTestSupport.text;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.TextView;

import backend.User;

import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.biz.SportGoalBiz;
import com.valdatec.app.ui.SetDayGoalActivity;
import com.valdatec.app.util.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetDayGoalActivityTest {

    @Test
    public void goalsAreSavedOnTheServerComeBackToTheLocalTableAndShowAgain() throws Exception {
        User user = AppTestSupport.registeredUser("Hal");
        // as MainActivity opens it (message 44 from the settings page)
        SetDayGoalActivity goals = Robolectric.buildActivity(SetDayGoalActivity.class).setup().get();
        // Before any change the screen shows the defaults, 10,000 steps and 8.0 hours, with a
        // thousands separator on the step label.
        assertEquals("10,000", text(goals, R.id.tv_step_goal_value));
        assertEquals("8.0", text(goals, R.id.tv_sleep_goal_value));
        ((SeekBar) goals.findViewById(R.id.sb_step_goal)).setProgress(20);
        ((SeekBar) goals.findViewById(R.id.sb_sleep_goal)).setProgress(8);
        // The labels follow the bars at once, before any save: progress 20 reads as 12,000 steps
        // and progress 8 reads as 9.0.
        assertEquals("12,000", text(goals, R.id.tv_step_goal_value));
        assertEquals("9.0", text(goals, R.id.tv_sleep_goal_value));

        shadowOf(goals).clickMenuItem(R.id.set_day_goal_save);
        // saved on the server; without a band there is nothing to send it to
        waitUntil(() -> {
            // Polls until the newest alert dialog is showing and holds the single-choice text
            // view, so the text read below can only come from a dialog that has that view.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tv_dialog_single_choice) != null;
        });
        // The dialog's text is the app's not-bound message, which the test takes as the end of the
        // save.
        assertEquals("您未绑定麦步设备", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.tv_dialog_single_choice)).getText().toString());

        // the app's next start pulls the day data with the goals into the local table; the today page shows the goal
        Activity today = SportRecords.page(SportRecords.openMain().get());
        // The selected view of the today page's gallery carries the step goal as 12000 with no
        // separator, unlike the goal screen's 12,000.
        assertEquals("目标12000步", ((TextView) ((Gallery) today.findViewById(R.id.gallery)).getSelectedView()
                .findViewById(R.id.mDay_step_arm_v3)).getText().toString());
        SportGoalBiz local = new SportGoalBiz(AppTestSupport.context());
        // Both goals are stored under the user's uid and the current UTC date; the sleep goal is
        // kept as 90 for the 9.0 shown, ten times the shown value.
        assertEquals(12000, local.getDayStepsGoalDB(user.uid, TimeUtils.getCurUtcDateString()));
        assertEquals(90, local.getDaySleepGoalDB(user.uid, TimeUtils.getCurUtcDateString()));

        SetDayGoalActivity again = Robolectric.buildActivity(SetDayGoalActivity.class).setup().get();
        // A new instance shows 12,000 and 9.0 rather than the 10,000 and 8.0 defaults, so the
        // saved goals outlast the first screen.
        assertEquals("12,000", text(again, R.id.tv_step_goal_value));
        assertEquals("9.0", text(again, R.id.tv_sleep_goal_value));
    }
}

/*
 * Checks the history page in two forms. As the main screen's second page, a bar gallery selects a
 * day and opens its details; as a standalone activity, a horizontal bar list shows the days and a
 * share dialog sends them. The first test follows a round trip: pick yesterday in history, open
 * its details, page through to today, press back, and check that the main screen's history now
 * shows today. Activities started by another are rebuilt by hand from the recorded intent, with
 * the main screen's lifecycle stepped to match.
 */
package com.valdatec.app.sport;

import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.day;
import static com.valdatec.app.AppTestSupport.join;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.AppTestSupport.text;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;

import backend.User;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.biz.LoginBiz;
import com.valdatec.app.ui.HisActivity;
import com.valdatec.app.ui.HistoryActivity;
import com.valdatec.app.ui.MainActivity;
import com.valdatec.app.ui.OtherDayActivity;
import com.valdatec.app.ui.widget.MyHorizontialListView;
import com.valdatec.app.util.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The history page (the main screen's second page) and the day details it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.DeviceSpinner.class)
public class HisActivityTest {

    @Test
    public void tappedDayOpensItsDetailsWhichPageThroughDaysAndReturnToTheDayShown() throws Exception {
        User user = AppTestSupport.registeredUser("Dan");
        long today = TimeUtils.remainMillis(System.currentTimeMillis());
        SportRecords.uploadFromWatch(join(day(TimeUtils.modDay(today, -2), 5000, 3500, 150, 4),
                day(TimeUtils.modDay(today, -1), 9000, 6300, 310, 11), day(today, 3000, 2100, 90, 2)));
        assertEquals(0, new LoginBiz(context()).loginDS(user.account, "secret123", null));
        ActivityController<MainActivity> main = SportRecords.openMain();
        ListView drawer = main.get().findViewById(R.id.left_drawer);
        // Drawer row 1 is the history page; the page switch happens asynchronously, hence the
        // wait.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        waitUntil(() -> SportRecords.page(main.get()) instanceof HisActivity);
        View his = SportRecords.page(main.get()).getWindow().getDecorView();
        Gallery bars = his.findViewById(R.id.hisGallery);
        // Three uploaded days give three bars, and the history opens on today with 3000 steps.
        waitUntil(() -> bars.getCount() == 3 && his.findViewById(R.id.his_main_layout).getVisibility() == View.VISIBLE);
        assertEquals("3000", text(his, R.id.His_Day_Step));
        // Bars run oldest first: day-2 at position 0, yesterday at 1, today at 2.
        bars.setSelection(1);
        String yesterday = TimeUtils.format(TimeUtils.modDay(today, -1), "yyyy-MM-dd");
        waitUntil(() -> text(his, R.id.His_Day_Date).startsWith(yesterday));
        assertEquals("9000", text(his, R.id.His_Day_Step));
        assertEquals("11", text(his, R.id.His_Day_Floor));

        // The sports-data area makes the main screen start the details page for the selected day.
        his.findViewById(R.id.His_Sports_Data).performClick();
        Intent details = nextStarted(main.get());
        assertEquals(OtherDayActivity.class.getName(), details.getComponent().getClassName());
        // The main screen is paused and stopped, as it would be when the details page covers it.
        main.pause().stop();
        OtherDayActivity other = Robolectric.buildActivity(OtherDayActivity.class, details).setup().get();
        Gallery cards = other.findViewById(R.id.gallery);
        // The details gallery opens on the day chosen in history, yesterday, once it settles.
        waitUntil(() -> DayDataActivityTest.settled(cards));
        assertEquals(TimeUtils.format(TimeUtils.modDay(today, -1), "M月d日"), text(cards.getSelectedView(), R.id.day_date));
        assertEquals("9000", text(cards.getSelectedView(), R.id.mDay_Step_Data_v2));

        // From yesterday, back shows day-2 (5000 steps), forward returns to position 1, and
        // forward again reaches today (3000 steps).
        cards.getSelectedView().findViewById(R.id.to_before).performClick();
        waitUntil(() -> DayDataActivityTest.settled(cards) && "5000".equals(text(cards.getSelectedView(), R.id.mDay_Step_Data_v2)));
        cards.getSelectedView().findViewById(R.id.to_after).performClick();
        waitUntil(() -> DayDataActivityTest.settled(cards) && cards.getSelectedItemPosition() == 1);
        cards.getSelectedView().findViewById(R.id.to_after).performClick();
        waitUntil(() -> DayDataActivityTest.settled(cards) && "3000".equals(text(cards.getSelectedView(), R.id.mDay_Step_Data_v2)));

        // back: the main screen comes back and its history shows the day the details showed last
        other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back starts the main screen again rather than only finishing, so the intent is read from
        // the details page.
        Intent back = shadowOf(other).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The recorded intent is delivered to the existing main screen and its lifecycle resumed,
        // as the system does for a running activity.
        main.newIntent(back).restart().start().resume();
        // The history now sits at position 2, today, the day the details showed last.
        waitUntil(() -> bars.getSelectedItemPosition() == 2 && text(his, R.id.His_Day_Date).startsWith(TimeUtils.format(today, "yyyy-MM-dd")));
        assertEquals("3000", text(his, R.id.His_Day_Step));
    }

    @Test
    public void historyOpenedByItsIntentShowsTheDaysAsBarsAndShares() throws Exception {
        User user = AppTestSupport.registeredUser("Eve");
        long today = TimeUtils.remainMillis(System.currentTimeMillis());
        SportRecords.uploadFromWatch(join(day(TimeUtils.modDay(today, -1), 9000, 6300, 310, 11), day(today, 3000, 2100, 90, 2)));
        assertEquals(0, new LoginBiz(context()).loginDS(user.account, "secret123", null));
        SportRecords.openMain();
        // The main screen is opened first; the history activity is then built on its own, with no
        // intent.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        View screen = history.getWindow().getDecorView();
        MyHorizontialListView bars = history.findViewById(R.id.mHis_HorizontalList);
        // Both the adapter count and the visible main layout are awaited before the fields are
        // read; two uploaded days give a count of 4 here.
        waitUntil(() -> bars.getAdapter().getCount() == 4 && screen.findViewById(R.id.his_main_layout).getVisibility() == View.VISIBLE);
        // The page shows yesterday's 9000 steps and 11 floors once loaded.
        assertEquals("9000", text(screen, R.id.His_Day_Step));
        assertEquals("11", text(screen, R.id.His_Day_Floor));

        WXAPIFactory.sentReqs.clear();
        ((Handler) ReflectionHelpers.getField(history, "historyHandler")).sendEmptyMessage(17);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share_to_wx_session).performClick();
        waitUntil(() -> WXAPIFactory.sentReqs.size() == 1);
        assertEquals("Eve's history", ((SendMessageToWX.Req) WXAPIFactory.sentReqs.get(0)).message.title);
    }
}

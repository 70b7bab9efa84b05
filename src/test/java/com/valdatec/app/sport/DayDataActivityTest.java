/*
 * Drives the today page inside the main screen: a gallery of day cards that opens on today and
 * pages back through earlier days, loading the month before when it reaches the first loaded day.
 * Each test registers a user, uploads days from a band or watch, opens the main screen, and then
 * works the card buttons or the action bar menu. Menu actions are invoked directly on the activity
 * with a menu built by the helper. Gallery moves are awaited until the selected card sits centred,
 * and shares are read back from the WeChat API's recorded requests.
 */
package com.valdatec.app.sport;

import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.day;
import static com.valdatec.app.AppTestSupport.join;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.AppTestSupport.text;
import static com.valdatec.app.AppTestSupport.today;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.Gallery;
import android.widget.ProgressBar;

import backend.User;

import com.android.internal.view.menu.MenuBuilder;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.biz.LoginBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.ui.EntryCameraActivity;
import com.valdatec.app.ui.MainActivity;
import com.valdatec.app.util.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The today page, from the app's start: the main screen shows it first. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.DeviceSpinner.class)
public class DayDataActivityTest {

    /**
     * Today as returned by TimeUtils.remainMillis for the current time, fixed when the test
     * instance is made, so uploads and expected dates refer to the same day.
     */
    private final long mToday = TimeUtils.remainMillis(System.currentTimeMillis());

    /** The gallery has stopped moving: its chosen card is in the middle. */
    static boolean settled(Gallery gallery) {
        View card = gallery.getSelectedView();
        // While the gallery animates, its card is off centre, so the selected card's centre
        // matching the gallery's centre means the move has ended; with no selected card it counts
        // as not settled.
        return card != null && card.getLeft() + card.getWidth() / 2 == gallery.getWidth() / 2;
    }

    /** The action bar's menu as the framework creates and prepares it. */
    private static Menu actionBar(MainActivity main) {
        // A fresh menu is built on every call, so it reflects the activity's state at that moment,
        // such as the day shown.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void todayShowsTheDayAndPagesBackIntoTheMonthBefore() throws Exception {
        User user = AppTestSupport.registeredUser("Ann");
        AppTestSupport.backend().device.activate(40000001);
        // The bind call returns 0 on success.
        assertEquals(0, new UserDeviceRelationBiz(context()).bindUserPedometerDS(user.uid, 40000001));
        long monthStart = TimeUtils.parseMillis(TimeUtils.getFirstDayInMonth(mToday), "yyyy-MM-dd HH:mm:ss");
        // Twenty days before the 1st of this month, so this upload lies in the month before.
        long lastMonth = TimeUtils.modDay(monthStart, -20);
        SportRecords.uploadFromBand(40000001, join(today(8500, 6200, 320, 12),
                day(TimeUtils.modDay(mToday, -1), 12000, 9000, 450, 20), day(lastMonth, 3000, 2100, 90, 3)));
        // the user logs in on this phone after the band has been syncing (the log-in gives the first day with data)
        assertEquals(0, new LoginBiz(context()).loginDS(user.account, "secret123", null));

        Gallery gallery = SportRecords.page(SportRecords.openMain().get()).findViewById(R.id.gallery);
        View card = gallery.getSelectedView();
        // A device id in the 40000000 range shows the V3 card layout.
        assertEquals(View.VISIBLE, card.findViewById(R.id.V3_layout).getVisibility());
        assertEquals("8500", text(card, R.id.mDay_Step_Data_v3));
        // The 6200 distance shows as 6.2, one decimal after dividing by a thousand.
        assertEquals("6.2", text(card, R.id.mDay_distance_Data_v3));
        assertEquals("12", text(card, R.id.mDay_Floor_Data_v2));
        assertEquals("运动消耗320千卡 ≈ 2份冰激凌", text(card, R.id.mDay_Calori_Cost_Des));
        assertEquals("目标完成85%", text(card, R.id.mDay_step_arm_v3));
        assertEquals("1", text(card, R.id.day_personal_ranking));
        assertTrue(text(card, R.id.day_date_updatetime).startsWith("手表数据更新于今天"));

        card.findViewById(R.id.to_before).performClick();
        // The previous-day button animates the gallery, so the test waits until it settles on
        // yesterday's card before reading it.
        waitUntil(() -> settled(gallery) && "昨天".equals(text(gallery.getSelectedView(), R.id.day_name)));
        assertEquals("12000", text(gallery.getSelectedView(), R.id.mDay_Step_Data_v3));

        // back to the 1st, the first day loaded: the month before is loaded (perhaps before a wait
        // sees position 0) and the 1st stays in view
        String first = TimeUtils.format(monthStart, "M月d日");
        // Each pass taps back once and waits until the gallery settles at a new position; reaching
        // the 1st loads the month before, which shifts positions, so the loop checks the date
        // instead of a position.
        while (!first.equals(text(gallery.getSelectedView(), R.id.day_date))) {
            int position = gallery.getSelectedItemPosition();
            gallery.getSelectedView().findViewById(R.id.to_before).performClick();
            waitUntil(() -> settled(gallery) && gallery.getSelectedItemPosition() != position);
        }
        // The first loaded day is 20 days before the 1st, so the days from it to the end of the
        // month before fill positions 0 to 19 and the 1st lands at 20.
        waitUntil(() -> gallery.getSelectedItemPosition() == 20);
        assertEquals(first, text(gallery.getSelectedView(), R.id.day_date));
        // Position 0 is that earliest day, whose 3000 steps come from the last-month upload.
        gallery.setSelection(0);
        waitUntil(() -> "3000".equals(text(gallery.getSelectedView(), R.id.mDay_Step_Data_v3)));
    }

    @Test
    public void syncFromTheActionBarPullsWhatTheBandUploadedAndEndsTheSpinner() throws Exception {
        User user = AppTestSupport.registeredUser("Ben");
        // a Wi-Fi band (ids below 10000000) uploads by itself; the app only pulls its data
        AppTestSupport.backend().device.activate(1000002);
        assertEquals(0, new UserDeviceRelationBiz(context()).bindUserPedometerDS(user.uid, 1000002));
        SportRecords.uploadFromBand(1000002, today(1000, 700, 40, 1));
        MainActivity main = SportRecords.openMain().get();
        Gallery gallery = SportRecords.page(main).findViewById(R.id.gallery);
        // The first 1000-step upload loads with the main screen; the later 4200-step upload shows
        // only after a sync.
        assertEquals("1000", text(gallery.getSelectedView(), R.id.mDay_Step_Data_v2));
        Menu menu = actionBar(main);

        // The new upload comes before the sync so the sync has newer data to pull.
        SportRecords.uploadFromBand(1000002, today(4200, 3000, 150, 6));
        main.onOptionsItemSelected(menu.findItem(R.id.action_today_sync));
        // While the sync runs, the same menu item carries a progress bar as its action view; it is
        // cleared on that item when the sync ends.
        assertTrue(menu.findItem(R.id.action_today_sync).getActionView() instanceof ProgressBar);
        waitUntil(() -> "4200".equals(text(gallery.getSelectedView(), R.id.mDay_Step_Data_v2)));
        assertEquals("6", text(gallery.getSelectedView(), R.id.mDay_Floor_Data_v2));
        // the page reports the end of the sync and the menu comes back without the spinner
        waitUntil(() -> menu.findItem(R.id.action_today_sync).getActionView() == null);
    }

    @Test
    public void sharesTheDayToWeChatAndTheCamera() throws Exception {
        AppTestSupport.registeredUser("Cleo");
        long yesterday = TimeUtils.modDay(mToday, -1);
        SportRecords.uploadFromWatch(join(day(yesterday, 4100, 2900, 150, 5), day(mToday, 7300, 5100, 260, 9)));
        MainActivity main = SportRecords.openMain().get();
        Menu menu = actionBar(main);
        WXAPIFactory.sentReqs.clear();
        // a token that expired meanwhile is renewed and the share sent once
        AppTestSupport.backend().expireTokens();

        main.onOptionsItemSelected(menu.findItem(R.id.action_day_share_wx));
        // Exactly one recorded request is expected; its title carries the user's name and today's
        // date.
        waitUntil(() -> WXAPIFactory.sentReqs.size() == 1);
        SendMessageToWX.Req chat = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
        assertEquals("Cleo on " + TimeUtils.format(mToday, "yyyy-MM-dd"), chat.message.title);
        assertEquals("7300 steps, 9 floors, 260 kcal", chat.message.description);
        // The chat share carries a web page pointing at the share page, while the moments share
        // below carries an image.
        assertTrue(((WXWebpageObject) chat.message.mediaObject).webpageUrl.contains("/v2/share/page.do"));

        main.onOptionsItemSelected(menu.findItem(R.id.action_day_share_pyq));
        waitUntil(() -> WXAPIFactory.sentReqs.size() == 2);
        SendMessageToWX.Req moments = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        assertTrue(moments.message.mediaObject instanceof WXImageObject);

        main.onOptionsItemSelected(menu.findItem(R.id.action_day_share_camera));
        Intent camera = nextStarted(main);
        assertEquals(EntryCameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera page receives today's steps, floors and date as extras.
        assertEquals(7300, camera.getIntExtra("step", 0));
        assertEquals(9, camera.getIntExtra("floor", 0));
        assertEquals(TimeUtils.format(mToday, "yyyy-MM-dd"), camera.getStringExtra("date"));

        // a past day's menu shares the day shown
        Gallery gallery = SportRecords.page(main).findViewById(R.id.gallery);
        gallery.getSelectedView().findViewById(R.id.to_before).performClick();
        waitUntil(() -> settled(gallery) && "昨天".equals(text(gallery.getSelectedView(), R.id.day_name)));
        // The menu is rebuilt after paging, since its items depend on the day shown; a past day
        // adds the back-to-today item.
        Menu pastDay = actionBar(main);
        assertNotNull(pastDay.findItem(R.id.action_back_today));
        main.onOptionsItemSelected(pastDay.findItem(R.id.action_day_share_wx));
        waitUntil(() -> WXAPIFactory.sentReqs.size() == 3);
        // The third request's title names yesterday, the day shown, not today.
        assertEquals("Cleo on " + TimeUtils.format(yesterday, "yyyy-MM-dd"), ((SendMessageToWX.Req) WXAPIFactory.sentReqs.get(2)).message.title);
    }
}

/*
 * Follows a friend's data pages in the order the profile opens them: the day page, the history
 * bars, and the other-day page opened from a history bar. Each page gets the friend's id as
 * FRIENDID. Bob uploads 9000 steps today and 5000 yesterday, so the day page and the newest bar
 * must show 9000, and the bar before it and yesterday's other-day page must show 5000. Back must
 * finish the day and history pages with result code 1. The other-day page instead starts the
 * history page again.
 */
package com.valdatec.app.friends;

import static com.valdatec.app.AppTestSupport.as;
import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.AppTestSupport.other;
import static com.valdatec.app.AppTestSupport.registeredUser;
import static com.valdatec.app.AppTestSupport.startApp;
import static com.valdatec.app.AppTestSupport.text;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static com.valdatec.app.friends.Friends.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Gallery;

import backend.User;

import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.biz.UserSportDataStatisticsBiz;
import com.valdatec.app.ui.FriendDayDataActivty;
import com.valdatec.app.ui.FriendHisActivity;
import com.valdatec.app.ui.FriendsOtherDayActivity;
import com.valdatec.app.util.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A friend's day, history and other day, each opened with the friend's id. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.DeviceSpinner.class)
public class FriendDataTest {

    @Test
    public void showsFriendsDayHistoryAndOtherDayAndGoesBack() throws Exception {
        User me = registeredUser("Ann");
        User bob = other("Bob");
        // Bob accepting Ann's invite makes them friends.
        as(bob, "/v2/friend/agreeInvite.do", "fid", me.uid);
        walk(bob, 9000, 5000);
        startApp();
        // the friend's profile, which opens these pages, has fetched the friend's statistics
        assertEquals(0, new UserSportDataStatisticsBiz(context()).queryDS(bob.uid));

        Intent toDay = new Intent(context(), FriendDayDataActivty.class).putExtra("FRIENDID", bob.uid).putExtra("UName", "Bob");
        FriendDayDataActivty day = Robolectric.buildActivity(FriendDayDataActivty.class, toDay).setup().get();
        Gallery days = day.findViewById(R.id.gallery);
        // The selected view is null until the gallery's adapter fills, so it is checked before its
        // text is read.
        waitUntil(() -> days.getSelectedView() != null && "9000".equals(text(days.getSelectedView(), R.id.mDay_Step_Data_v3)));
        // the friend's rank: Bob's 14,000 steps lead Ann's none
        assertEquals("1", text(days.getSelectedView(), R.id.day_personal_ranking));
        back(day);

        Intent toHistory = new Intent(context(), FriendHisActivity.class).putExtra("FRIENDID", bob.uid).putExtra("UName", "Bob");
        FriendHisActivity history = Robolectric.buildActivity(FriendHisActivity.class, toHistory).setup().get();
        Gallery bars = history.findViewById(R.id.hisGallery);
        waitUntil(() -> "9000".equals(text(history.getWindow().getDecorView(), R.id.His_Day_Step)));
        // Moving the selection back one position selects the previous day's bar; yesterday's 5000
        // then shows.
        bars.setSelection(bars.getSelectedItemPosition() - 1);
        waitUntil(() -> "5000".equals(text(history.getWindow().getDecorView(), R.id.His_Day_Step)));
        // The other-day page must be asked for yesterday in yyyy-MM-dd form, the day of the bar
        // selected above.
        String yesterday = TimeUtils.format(TimeUtils.modDay(System.currentTimeMillis(), -1), "yyyy-MM-dd");

        history.findViewById(R.id.His_Sports_Data).performClick();
        Intent toOtherDay = nextStarted(history);
        assertEquals(FriendsOtherDayActivity.class.getName(), toOtherDay.getComponent().getClassName());
        assertEquals(bob.uid, toOtherDay.getStringExtra("FRIENDID"));
        assertEquals(yesterday, toOtherDay.getStringExtra("DayDate"));
        FriendsOtherDayActivity otherDay = Robolectric.buildActivity(FriendsOtherDayActivity.class, toOtherDay).setup().get();
        Gallery other = otherDay.findViewById(R.id.gallery);
        waitUntil(() -> other.getSelectedView() != null && "5000".equals(text(other.getSelectedView(), R.id.mDay_Step_Data_v3)));

        // back to the history page already open, which keeps the friend's id
        otherDay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent backToHistory = nextStarted(otherDay);
        assertEquals(FriendHisActivity.class.getName(), backToHistory.getComponent().getClassName());
        // The flags must be exactly these two, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, backToHistory.getFlags());
        back(history);
    }

    /**
     * Presses back and requires the page to finish with result code 1. It is used only for pages
     * whose back key ends them rather than opening another page.
     */
    private static void back(Activity page) {
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
        assertEquals(1, shadowOf(page).getResultCode());
    }
}

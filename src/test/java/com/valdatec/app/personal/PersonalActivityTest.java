/*
 * Checks the profile page reached from drawer row 4 against two uploaded days for one user, then
 * its WeChat share. The test uploads the days and logs in before it starts the main screen, so the
 * page loads both days when it opens. The share menu is reached by posting message 16 through
 * Handler_Manager and tapping the dialog's session button. The request the WeChat API recorded is
 * then read back.
 */
package com.valdatec.app.personal;

import static com.valdatec.app.AppTestSupport.logIn;
import static com.valdatec.app.AppTestSupport.startMain;
import static com.valdatec.app.AppTestSupport.text;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static com.valdatec.app.personal.Personal.openPage;
import static com.valdatec.app.personal.Personal.uploadDay;
import static com.valdatec.app.personal.Personal.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import backend.User;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valdatec.app.R;
import com.valdatec.app.ui.PersonalActivity;
import com.valdatec.app.ui.support.Handler_Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** My profile (drawer row 4): the profile and the stand-in's statistics, and sharing it to WeChat. */
@RunWith(RobolectricTestRunner.class)
public class PersonalActivityTest {

    @Test
    public void showsProfileAndStatisticsAndSharesToWeChat() throws Exception {
        User alice = user("Alice");
        uploadDay(alice, "2024-03-04", 8000, 10);
        uploadDay(alice, "2024-03-05", 12345, 21);
        logIn(alice);

        Activity page = openPage(startMain().get(), 4);
        assertTrue(page instanceof PersonalActivity);
        // The statistics arrive after the page opens, so the used-days text is awaited before any
        // other field is read; both uploaded days count, hence 2.
        waitUntil(() -> "已麦步2天".equals(text(page, R.id.mPerson_Used_Days)));
        assertEquals("Alice", text(page, R.id.mPerson_Name));
        assertEquals("男 1.75米  65.5公斤", text(page, R.id.personal_userinfo));
        // The daily average is the total over the day count: (8000 + 12345) / 2 = 10172.5, shown
        // as 10172.
        assertEquals("日均10172步  ", text(page, R.id.mPerson_AvgSteps));
        assertEquals("12,345", text(page, R.id.mPerson_MaxDay_Steps));
        assertEquals("2024年3月5日", text(page, R.id.mPerson_MaxDay_Steps_Date));
        assertEquals("21", text(page, R.id.mPerson_MaxDay_Floor));
        // Both days fall in the week ending Sunday 2024-03-10, so the best week is 8000 + 12345 =
        // 20345, shown with a grouping comma.
        assertEquals("20,345", text(page, R.id.mPerson_MaxWeek_Steps));
        assertEquals("2024年3月10日", text(page, R.id.mPerson_MaxWeek_Steps_Date_end));
        assertEquals(View.VISIBLE, page.findViewById(R.id.personal_main_layout).getVisibility());

        // the page's handler opens the share menu on message 16
        int sent = WXAPIFactory.sentReqs.size();
        Handler_Manager.getInstance().sentMessage(16, null, "person");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share_to_wx_session).performClick();
        // Requests from earlier tests may remain in the shared list, so the new one is read at the
        // count taken before the share.
        waitUntil(() -> WXAPIFactory.sentReqs.size() > sent);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(sent);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("Alice's personal", req.message.title);
        // The description repeats the statistics above: the 20345-step total over the 2 used days.
        assertEquals("20345 steps in 2 days", req.message.description);
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.contains("uid=" + alice.uid));
    }
}

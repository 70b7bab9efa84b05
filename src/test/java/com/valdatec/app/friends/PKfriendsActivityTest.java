/*
 * Drives the seven-day step comparison screen under Robolectric. A registered user and a friend
 * who accepted the user's invite each walk on two days, and the screen is opened with the extras a
 * friend's profile passes. The test checks the two totals, the two ranks and the per-day rows. It
 * then taps both share menu items, inspects the requests recorded by WXAPIFactory, and expects the
 * back key to finish the screen with result code 1.
 */
package com.valdatec.app.friends;

import static com.valdatec.app.AppTestSupport.as;
import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.other;
import static com.valdatec.app.AppTestSupport.registeredUser;
import static com.valdatec.app.AppTestSupport.startApp;
import static com.valdatec.app.AppTestSupport.text;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static com.valdatec.app.friends.Friends.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import backend.User;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valdatec.app.R;
import com.valdatec.app.ui.PKfriendsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The 7-day PK with a friend. */
@RunWith(RobolectricTestRunner.class)
public class PKfriendsActivityTest {

    @Test
    public void showsBothUsersDaysSideBySideAndShares() throws Exception {
        User me = registeredUser("Ann");
        // The step counts given to walk fill rows 0 and 1 of the day list in that order, as the
        // row assertions below show: 6000 then 0 for the user, 9000 then 5000 for the friend.
        walk(me, 6000, 0);
        User bob = other("Bob");
        // The friend accepts the user's invite before the app starts, so the screen treats the two
        // as friends.
        as(bob, "/v2/friend/agreeInvite.do", "fid", me.uid);
        walk(bob, 9000, 5000);
        startApp();

        // as the friend's profile opens it
        Intent pk = new Intent(context(), PKfriendsActivity.class).putExtra("UID", bob.uid)
                .putExtra("MYSTEPS", "8000").putExtra("FRIENDNAME", "Bob").putExtra("FRIENDAVATAR", bob.avatar);
        PKfriendsActivity screen = Robolectric.buildActivity(PKfriendsActivity.class, pk).setup().get();
        ListView days = screen.findViewById(R.id.pk_seven_day);
        waitUntil(() -> days.getAdapter() != null);
        assertEquals(7, days.getAdapter().getCount());
        // The user's total comes from the MYSTEPS extra (8000), not from the 6000 walked. The
        // friend's 14,000 is 9000 plus 5000, so the friend ranks 1 and the user ranks 2.
        assertEquals("8,000步", text(screen.getWindow().getDecorView(), R.id.pk_my_steps));
        assertEquals("14,000步", text(screen.getWindow().getDecorView(), R.id.pk_friend_steps));
        assertEquals("2", text(screen.getWindow().getDecorView(), R.id.PK_My_Rank));
        assertEquals("1", text(screen.getWindow().getDecorView(), R.id.PK_Friend_Rank));
        assertEquals("6000", text(row(days, 0), R.id.my_day_steps));
        assertEquals("9000", text(row(days, 0), R.id.friend_day_steps));
        assertEquals("0", text(row(days, 1), R.id.my_day_steps));
        assertEquals("5000", text(row(days, 1), R.id.friend_day_steps));
        // Row 6 is a day the friend did not walk, so it shows 0.
        assertEquals("0", text(row(days, 6), R.id.friend_day_steps));

        // WXAPIFactory.sentReqs can already hold earlier requests, so the two new requests are
        // found by their positions after this starting size.
        int sent = WXAPIFactory.sentReqs.size();
        shadowOf(screen).clickMenuItem(R.id.action_pk_share_wx);
        shadowOf(screen).clickMenuItem(R.id.action_pk_share_pyq);
        assertEquals(sent + 2, WXAPIFactory.sentReqs.size());
        SendMessageToWX.Req session = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(sent);
        SendMessageToWX.Req timeline = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(sent + 1);
        assertTrue(session.message.mediaObject instanceof WXImageObject);
        assertEquals(SendMessageToWX.Req.WXSceneSession, session.scene);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);

        // The back key is sent straight to onKeyDown, and it must both finish the screen and set
        // result code 1.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        assertEquals(1, shadowOf(screen).getResultCode());
    }

    /**
     * Builds a fresh row view from the adapter rather than reading a laid-out child, so rows
     * outside the visible area, such as row 6, can be checked too.
     */
    private static View row(ListView days, int position) {
        return days.getAdapter().getView(position, null, days);
    }
}

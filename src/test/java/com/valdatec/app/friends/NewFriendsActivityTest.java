/*
 * Three users ask to be Ann's friend. The test opens the request list, agrees to Bob, refuses Cara
 * through the confirm dialog and clears the list through the menu. Dave's request is left
 * unanswered, to check that it is marked read on the server only once the screen stops. Each
 * action is checked on screen and in the backend stub's friend status. Clearing is also checked
 * against the local store through FriendBiz, including after a fresh fetch.
 */
package com.valdatec.app.friends;

import static com.valdatec.app.AppTestSupport.as;
import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.other;
import static com.valdatec.app.AppTestSupport.registeredUser;
import static com.valdatec.app.AppTestSupport.startApp;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static com.valdatec.app.friends.Friends.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import backend.BackendStub;
import backend.User;

import com.valdatec.app.R;
import com.valdatec.app.biz.FriendBiz;
import com.valdatec.app.ui.NewFriendsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Friend requests. */
@RunWith(RobolectricTestRunner.class)
public class NewFriendsActivityTest {

    @Test
    public void listsAgreesRefusesClearsAndMarksReadOnLeaving() throws Exception {
        User me = registeredUser("Ann");
        User bob = other("Bob"), cara = other("Cara"), dave = other("Dave");
        for (User user : new User[] {bob, cara, dave}) {
            as(user, "/v2/friend/add.do", "fid", me.uid);
        }
        BackendStub stub = BackendStub.start();
        // the app's start fetches the requests; the ranking page's notice opens them (main 33)
        startApp();
        // The intent matches what the ranking notice sends: MYSTEPS as a string, with CLEAR_TOP
        // set.
        Intent fromNotice = new Intent(context(), NewFriendsActivity.class).putExtra("MYSTEPS", "0")
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityController<NewFriendsActivity> controller = Robolectric.buildActivity(NewFriendsActivity.class, fromNotice).setup();
        NewFriendsActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.new_friends_request_result);
        waitUntil(() -> list.getChildCount() == 3);
        View bobRow = row(list, R.id.ranking_user_name, "Bob");
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.new_friend_agree).getVisibility());

        bobRow.findViewById(R.id.new_friend_agree).performClick();
        waitUntil(() -> bobRow.findViewById(R.id.new_friends_request_response).getVisibility() == View.VISIBLE);
        // Agreeing sets 5 on Ann's side and 6 on Bob's.
        assertEquals(5, stub.friend.status(me.uid, bob.uid));
        assertEquals(6, stub.friend.status(bob.uid, me.uid));

        row(list, R.id.ranking_user_name, "Cara").findViewById(R.id.new_friend_ignore).performClick();
        // Only the two-choice dialog's right button confirms the refuse.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_two_choices_right).performClick();
        // The adapter count drops to 2 before the list lays out again, so the child count is
        // waited on separately below.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(3, stub.friend.status(me.uid, cara.uid));
        // drawn again after the refuse, Bob's row still shows the request as agreed
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, row(list, R.id.ranking_user_name, "Bob").findViewById(R.id.new_friend_agree).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.menu_clear_new_apply);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_two_choices_right).performClick();
        // Clearing empties the adapter at once, without waiting for the server.
        assertEquals(0, list.getAdapter().getCount());
        FriendBiz friends = new FriendBiz(context());
        assertTrue(friends.queryRecentDB().isEmpty());
        // the next fetch brings the answers back from the server; they stay cleared and read
        assertEquals(0, friends.queryRecentDS());
        assertTrue(friends.queryRecentDB().isEmpty());
        assertEquals(0, friends.queryLocalNoReadNumDB());

        // Dave's request stays unread until the screen stops. The stop sends the read mark, and
        // his status stays 2 because no answer was given.
        assertFalse(stub.friend.isRead(me.uid, dave.uid));
        controller.pause().stop();
        waitUntil(() -> stub.friend.isRead(me.uid, dave.uid));
        assertEquals(2, stub.friend.status(me.uid, dave.uid));
    }
}

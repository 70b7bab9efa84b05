/*
 * Checks the ranking page, opened as the third drawer entry of the main screen. Ann walks 6000
 * today, Bob 9000 today and 5000 yesterday, and Cara 3000 today. The seven-day totals of 14,000,
 * 6,000 and 3,000 rank Bob 1, Ann 2 and Cara 3. Dave has only asked and is not listed. The test
 * then checks the new-friends notice, the action bar items' titles and targets, and the request
 * the share item hands to the WeChat API.
 */
package com.valdatec.app.friends;

import static com.valdatec.app.AppTestSupport.as;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.AppTestSupport.other;
import static com.valdatec.app.AppTestSupport.registeredUser;
import static com.valdatec.app.AppTestSupport.startMain;
import static com.valdatec.app.AppTestSupport.text;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static com.valdatec.app.friends.Friends.row;
import static com.valdatec.app.friends.Friends.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import backend.User;

import com.android.internal.view.menu.MenuBuilder;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valdatec.app.R;
import com.valdatec.app.ui.AddFriendsActivity;
import com.valdatec.app.ui.FriendsRankActivity;
import com.valdatec.app.ui.MainActivity;
import com.valdatec.app.ui.NewFriendsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 7-day ranking page of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FriendsRankActivityTest {

    @Test
    public void ranksFriendsBySevenDayStepsWithMyRankNewRequestsAndShare() throws Exception {
        User me = registeredUser("Ann");
        walk(me, 6000, 0);
        User bob = other("Bob"), cara = other("Cara"), dave = other("Dave");
        as(bob, "/v2/friend/agreeInvite.do", "fid", me.uid);
        as(cara, "/v2/friend/agreeInvite.do", "fid", me.uid);
        walk(bob, 9000, 5000);
        walk(cara, 3000, 0);
        as(dave, "/v2/friend/add.do", "fid", me.uid);

        MainActivity main = startMain().get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Position 2 is the ranking entry. The page runs inside main's LocalActivityManager, so it
        // is fetched from there rather than built on its own.
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        waitUntil(() -> main.getLocalActivityManager().getCurrentActivity() instanceof FriendsRankActivity);
        FriendsRankActivity rank = (FriendsRankActivity) main.getLocalActivityManager().getCurrentActivity();
        ListView list = rank.findViewById(R.id.Rank_List);
        // Three rows: Bob, Cara and Ann's own row, which is labelled 我 rather than with her name.
        waitUntil(() -> list.getChildCount() == 3);

        View bobRow = row(list, R.id.ranking_user_name, "Bob");
        assertEquals("1", text(bobRow, R.id.ranking_flag_rank));
        // Totals are shown with thousands separators: 9000 plus 5000 gives 14,000, while the today
        // column shows 9,000 alone.
        assertEquals("14,000", text(bobRow, R.id.ranking_user_steps));
        assertEquals("今日9,000步", text(bobRow, R.id.ranking_today_steps));
        assertEquals("2", text(row(list, R.id.ranking_user_name, "我"), R.id.ranking_flag_rank));
        assertEquals("3", text(row(list, R.id.ranking_user_name, "Cara"), R.id.ranking_flag_rank));
        // The summary bar's rank must match Ann's row.
        assertEquals("2", text(rank.getWindow().getDecorView(), R.id.Rank_myRank));
        rank.findViewById(R.id.Rank_myRank_layout).performClick();

        waitUntil(() -> rank.findViewById(R.id.New_Friends_Notice).getVisibility() == View.VISIBLE);
        // Dave asks; Bob and Cara took up my invites
        assertEquals("3个新的好友", text(rank.getWindow().getDecorView(), R.id.New_Friends_Counts));
        rank.findViewById(R.id.New_Friends_Notice).performClick();
        Intent requests = nextStarted(main);
        assertEquals(NewFriendsActivity.class.getName(), requests.getComponent().getClassName());
        // MYSTEPS carries Ann's steps for today as a string, the 6000 walked above.
        assertEquals("6000", requests.getStringExtra("MYSTEPS"));

        // the action bar's items are titled by what they open
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertEquals(main.getString(R.string.add_friend), menu.findItem(R.id.action_rank_sync).getTitle().toString());
        shadowOf(main).clickMenuItem(R.id.action_rank_sync);
        assertEquals(AddFriendsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(main.getString(R.string.new_friend), menu.findItem(R.id.action_rank_addfriends).getTitle().toString());

        // Counting the sent requests first picks out this share even if earlier tests left
        // requests in the list.
        int sent = WXAPIFactory.sentReqs.size();
        shadowOf(main).clickMenuItem(R.id.action_rank_share_wx);
        waitUntil(() -> WXAPIFactory.sentReqs.size() == sent + 1);
        SendMessageToWX.Req share = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(sent);
        // The share goes to a chat session as a web page object.
        assertEquals(SendMessageToWX.Req.WXSceneSession, share.scene);
        assertTrue(share.message.mediaObject instanceof WXWebpageObject);
    }
}

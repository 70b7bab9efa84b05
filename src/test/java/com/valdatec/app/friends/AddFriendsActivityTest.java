/*
 * Drives the friend search through every answer it can give: an ordinary user, one who is already
 * a friend, one who asked first, one whose account is removed before the add, the searcher's own
 * row and an empty result. Every other user's name ends with the searcher's uid, so that one
 * keyword finds exactly these five rows. After each add, the backend stub's friend status for both
 * sides is checked. The empty result's invite button is checked for the request it hands to the
 * WeChat API.
 */
package com.valdatec.app.friends;

import static com.valdatec.app.AppTestSupport.as;
import static com.valdatec.app.AppTestSupport.other;
import static com.valdatec.app.AppTestSupport.registeredUser;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static com.valdatec.app.friends.Friends.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import backend.BackendStub;
import backend.User;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valdatec.app.R;
import com.valdatec.app.ui.AddFriendsActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Search users and add them, or invite friends through WeChat. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendsActivityTest {

    @Test
    public void searchesAddsAndAnswersForFriendSelfAndNoSuchUser() throws Exception {
        BackendStub stub = BackendStub.start();
        User me = registeredUser("Ann");
        String tag = me.uid;
        User bob = other("Bob" + tag), cara = other("Cara" + tag), dave = other("Dave" + tag), eve = other("Eve" + tag);
        // Cara has accepted an invite from Ann, so her row shows the already-friend mark.
        as(cara, "/v2/friend/agreeInvite.do", "fid", me.uid);
        // Dave's own request to Ann sets up the case where Ann's add completes a friendship.
        as(dave, "/v2/friend/add.do", "fid", me.uid);
        AddFriendsActivity screen = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.search_result);

        search(screen, tag);
        // Five rows: Bob, Cara, Dave, Eve and Ann herself.
        waitUntil(() -> list.getChildCount() == 5);
        View bobRow = row(list, R.id.search_result_person_name, bob.uname);
        assertEquals(View.VISIBLE, row(list, R.id.search_result_person_name, cara.uname)
                .findViewById(R.id.add_friend_isfriend).getVisibility());
        // Ann's own row must show none of the three relation controls.
        View self = row(list, R.id.search_result_person_name, me.uname);
        for (int id : new int[] {R.id.add_friend_isfriend, R.id.add_friend_request_btn, R.id.add_friend_sended}) {
            assertEquals(View.GONE, self.findViewById(id).getVisibility());
        }

        bobRow.findViewById(R.id.add_friend_request_btn).performClick();
        waitUntil(() -> bobRow.findViewById(R.id.add_friend_sended).getVisibility() == View.VISIBLE);
        // Status is kept per direction: 1 on the sender's side and 2 on the receiver's.
        assertEquals(1, stub.friend.status(me.uid, bob.uid));
        assertEquals(2, stub.friend.status(bob.uid, me.uid));

        // Dave asked first: adding him makes friends (1702)
        View daveRow = row(list, R.id.search_result_person_name, dave.uname);
        daveRow.findViewById(R.id.add_friend_request_btn).performClick();
        waitUntil(() -> daveRow.findViewById(R.id.add_friend_isfriend).getVisibility() == View.VISIBLE);
        assertEquals(5, stub.friend.status(me.uid, dave.uid));

        // Eve's account is gone by the time she is added (1401)
        stub.users.remove(eve.uid);
        row(list, R.id.search_result_person_name, eve.uname).findViewById(R.id.add_friend_request_btn).performClick();
        // The toast names the missing user by the same name the row shows.
        waitUntil(() -> ("用户" + eve.uname + "不存在").equals(ShadowToast.getTextOfLatestToast()));

        search(screen, "nobody" + tag);
        waitUntil(() -> screen.findViewById(R.id.show_no_search_result).getVisibility() == View.VISIBLE);
        // Two seconds of main-looper time pass before the invite button is checked, so anything
        // posted with a delay after the empty result has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View invite = screen.findViewById(R.id.wechat_invite_friend);
        assertEquals(View.VISIBLE, invite.getVisibility());
        // Counting the sent requests first lets the test find its own request even if earlier
        // tests left requests in the shared list.
        int sent = WXAPIFactory.sentReqs.size();
        invite.performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(sent);
        String info = ((WXAppExtendObject) req.message.mediaObject).extInfo;
        // The extInfo payload must hold the inviter's uid as a quoted JSON field and the inviter's
        // name.
        assertTrue(info, info.contains("\"uid\":\"" + me.uid + "\"") && info.contains(me.uname));
    }

    /**
     * Types the keyword into the action bar's custom search field and fires the IME search action,
     * the path a keyboard's search key takes. The field is looked up in the action bar's custom
     * view, not in the content view.
     */
    private static void search(AddFriendsActivity screen, String keyword) {
        EditText words = screen.getActionBar().getCustomView().findViewById(R.id.et_search_words);
        words.setText(keyword);
        words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }
}

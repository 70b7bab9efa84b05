/*
 * Opens a user's profile page with the intents other screens use and checks what each case shows.
 * All users come from user(), so every profile has the same sex, height, weight and birthday.
 * Friendships and requests are set up through the backend's own endpoints before the viewer logs
 * in and the app starts. Friend pages load asynchronously, so checks wait on text or child counts
 * before clicking. Delete and accept go through the backend and are verified by the relation
 * status it stores.
 */
package com.valdatec.app.personal;

import static com.valdatec.app.AppTestSupport.as;
import static com.valdatec.app.AppTestSupport.backend;
import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.logIn;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.AppTestSupport.startApp;
import static com.valdatec.app.AppTestSupport.text;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static com.valdatec.app.personal.Personal.mutualFriends;
import static com.valdatec.app.personal.Personal.open;
import static com.valdatec.app.personal.Personal.uploadDay;
import static com.valdatec.app.personal.Personal.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import backend.BackendStub;
import backend.User;

import com.valdatec.app.R;
import com.valdatec.app.db.model.FriendRelationModel;
import com.valdatec.app.ui.MainActivity;
import com.valdatec.app.ui.PKfriendsActivity;
import com.valdatec.app.ui.PersonInfoActivity;
import com.valdatec.app.ui.PersonInfoTempActivity;
import com.valdatec.app.ui.SetPersonInfosActivity;
import com.valdatec.app.ui.widget.HorizontialListView;
import com.valdatec.app.util.AppPreferencesUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A user's profile: oneself, a friend with the mutual friends row, a friend request. */
@RunWith(RobolectricTestRunner.class)
public class PersonInfoActivityTest {

    @Test
    public void ownProfileShowsBodyDataAndLeadsToTheEditor() throws Exception {
        User alice = logIn(user("Alice"));
        startApp();

        PersonInfoActivity page = open(PersonInfoActivity.class, fromRanking(alice));
        // Height 175 is shown in metres as 1.75 and weight 655 in kilograms as 65.5, after the sex
        // label for sex 1.
        assertEquals("男 1.75米  65.5公斤", text(page, R.id.personal_userinfo));
        // One's own profile has neither the PK button nor the mutual friends row.
        assertEquals(View.GONE, page.findViewById(R.id.mPerson_PK_Friend).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.Hlist_layout).getVisibility());
        page.findViewById(R.id.personal_userinfo).performClick();
        assertEquals(SetPersonInfosActivity.class.getName(), nextStarted(page).getComponent().getClassName());
    }

    @Test
    public void friendProfileShowsMutualFriendsOpensPkAndDeletes() throws Exception {
        BackendStub stub = backend();
        User alice = user("Alice");
        User bob = user("Bob");
        User carol = user("Carol");
        mutualFriends(alice, bob, carol);
        // A single uploaded day makes the used-days count 1. Waiting for that text also ensures
        // the friend's data has loaded before the other checks.
        uploadDay(bob, "2024-03-05", 9000, 12);
        logIn(alice);
        startApp();

        PersonInfoActivity page = open(PersonInfoActivity.class, fromRanking(bob));
        waitUntil(() -> "已麦步1天".equals(text(page, R.id.mPerson_Used_Days)));
        assertEquals("Bob", text(page, R.id.mPerson_Name));
        // the mutual friends row: its title, then Alice and Carol
        HorizontialListView mutual = page.findViewById(R.id.mPerson_Same_Friend);
        // Three children means the title at index 0 plus one view per mutual friend. Seen from
        // Bob's profile, those are Alice and Carol, since all three are friends. Their order isn't
        // fixed, so the loop collects UIDs into a set.
        waitUntil(() -> mutual.getChildCount() == 3);
        Set<String> opened = new HashSet<String>();
        Intent toCarol = null;
        for (int i = 1; i < 3; i++) {
            // Items 1 and 2 are clicked with position and id equal to the child index. Each click
            // must open the temporary profile with FIRSTID set to the profile owner.
            mutual.performItemClick(mutual.getChildAt(i), i, i);
            Intent intent = nextStarted(page);
            assertEquals(PersonInfoTempActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(bob.uid, intent.getStringExtra("FIRSTID"));
            opened.add(intent.getStringExtra("UID"));
            if (carol.uid.equals(intent.getStringExtra("UID"))) {
                toCarol = intent;
            }
        }
        assertEquals(new HashSet<String>(Arrays.asList(alice.uid, carol.uid)), opened);
        // Opening Carol's page from the captured intent shows that its extras alone are enough to
        // load her name.
        PersonInfoTempActivity carolPage = open(PersonInfoTempActivity.class, toCarol);
        waitUntil(() -> "Carol".equals(text(carolPage, R.id.mPerson_Name)));

        page.findViewById(R.id.mPerson_PK_Friend).performClick();
        Intent pk = nextStarted(page);
        assertEquals(PKfriendsActivity.class.getName(), pk.getComponent().getClassName());
        assertEquals(bob.uid, pk.getStringExtra("UID"));
        assertEquals("Bob", pk.getStringExtra("FRIENDNAME"));

        // Deleting from the options menu and confirming with the right button must set the
        // relation to STATUS_DELETE on the backend and send the page back to the main screen.
        shadowOf(page).clickMenuItem(R.id.action_personal_delete);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_dialog_two_choices_right).performClick();
        waitUntil(() -> stub.friend.status(alice.uid, bob.uid) == FriendRelationModel.STATUS_DELETE);
        assertEquals(MainActivity.class.getName(), nextStarted(page).getComponent().getClassName());
    }

    @Test
    public void requestIsAccepted() throws Exception {
        BackendStub stub = backend();
        User alice = user("Alice");
        User bob = user("Bob");
        // Bob sends the request as his own client, so Alice has a pending request. ISFRIEND false
        // opens the page in request mode, with the accept button in the custom action bar.
        as(bob, "/v2/friend/add.do", "fid", alice.uid);
        logIn(alice);
        startApp();

        // as the new friends list opens a request
        Intent request = new Intent().putExtra("UID", bob.uid).putExtra("UNAME", "Bob")
                .putExtra("ISFRIEND", false).putExtra("MYSTEPS", "0");
        PersonInfoActivity page = open(PersonInfoActivity.class, request);
        waitUntil(() -> page.getActionBar().getCustomView() != null);
        page.getActionBar().getCustomView().findViewById(R.id.set_about_advice_send_btn).performClick();
        waitUntil(() -> stub.friend.status(alice.uid, bob.uid) == FriendRelationModel.STATUS_AGREE);
        // Besides the backend status, accepting must set this flag in preferences. The key is
        // spelled exactly as the app stores it.
        waitUntil(() -> AppPreferencesUtils.getBoolean(context(), "firend_ranking_force_sync"));

        // the delete icon the accept brings, cancelled once, still answers the next tap
        View deleteIcon = page.getActionBar().getCustomView().findViewById(R.id.delete_person);
        // Taps are repeated until a dialog with a left button shows, because the icon may not
        // react until the accept has finished.
        waitUntil(() -> {
            deleteIcon.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_dialog_two_choices_left) != null;
        });
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // After cancelling with the left button, one more tap must show the same dialog again.
        // This proves the icon still works after a cancel.
        confirm.findViewById(R.id.btn_dialog_two_choices_left).performClick();
        deleteIcon.performClick();
        assertTrue(confirm.isShowing());
    }

    /** The intent the main screen opens a ranking row with. */
    private static Intent fromRanking(User user) {
        // The extras put the page in friend mode. For one's own UID, the same intent shows one's
        // own profile.
        return new Intent().putExtra("UID", user.uid).putExtra("MYSTEPS", "0").putExtra("ISFRIEND", true)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}

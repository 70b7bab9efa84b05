/*
 * Checks that each choice on the add-friend chooser starts its screen through the main activity.
 * That is why the started intents are read from main and not from the chooser. The family choice
 * must also pass 8 as lastPageId.
 */
package com.valdatec.app.friends;

import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.AppTestSupport.registeredUser;
import static com.valdatec.app.AppTestSupport.startMain;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.valdatec.app.R;
import com.valdatec.app.ui.AddFamilyMemberActivity;
import com.valdatec.app.ui.AddFriendMainActivity;
import com.valdatec.app.ui.AddFriendsActivity;
import com.valdatec.app.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The add-friend chooser leads, through the main screen, to adding a family member or a friend. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendMainActivityTest {

    @Test
    public void choicesOpenFamilyMemberAndFriendSearch() throws Exception {
        registeredUser("Ann");
        // The main screen must be running before the chooser, since the chooser's starts are
        // recorded against it.
        MainActivity main = startMain().get();
        AddFriendMainActivity chooser = Robolectric.buildActivity(AddFriendMainActivity.class).setup().get();

        chooser.findViewById(R.id.add_family_area).performClick();
        Intent family = nextStarted(main);
        assertEquals(AddFamilyMemberActivity.class.getName(), family.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing extra fails here instead of passing.
        assertEquals(8, family.getIntExtra("lastPageId", 0));

        chooser.findViewById(R.id.add_friend_area).performClick();
        assertEquals(AddFriendsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}

/*
 * A logged-in user with no name or avatar completes the profile on RegisterSupplyActivity. The
 * test types a name and picks a generated bitmap as the avatar. It then expects ThemeActivity next
 * and both values on the server.
 */
package com.valdatec.app.account;

import static com.valdatec.app.AppTestSupport.loggedInUser;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.AppTestSupport.pickAvatar;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static com.valdatec.app.account.Screens.click;
import static com.valdatec.app.account.Screens.root;
import static com.valdatec.app.account.Screens.target;
import static com.valdatec.app.account.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import backend.User;

import com.valdatec.app.R;
import com.valdatec.app.ui.RegisterSupplyActivity;
import com.valdatec.app.ui.ThemeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A user without a name or avatar fills them in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterSupplyTest {

    @Test
    public void fillsMissingNameAndAvatar() throws Exception {
        // A null name gives a user the supply screen has to complete; the avatar is asserted
        // absent so the later check proves the upload.
        User user = loggedInUser(null);
        assertNull(user.avatar);
        RegisterSupplyActivity supply = Robolectric.buildActivity(RegisterSupplyActivity.class).setup().get();
        View root = root(supply);

        type(root, R.id.input_field_entry_new_supply_name, "Strider");
        // A blank 144 by 144 ARGB bitmap is enough for the avatar path; its content is never
        // checked.
        pickAvatar(supply, R.id.iv_entry_new_supply_avatar_border, R.id.use_album,
                Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888));
        click(root, R.id.rlyt_entry_new_supply_start);

        Intent next = nextStarted(supply);
        assertEquals(ThemeActivity.class.getName(), target(next));
        // lastPageId 6 tells ThemeActivity which screen sent it.
        assertEquals(6, next.getIntExtra("lastPageId", 0));
        // The avatar reaches the server after the next screen has started, so the test polls
        // before checking the name too.
        waitUntil(() -> user.avatar != null);
        assertEquals("Strider", user.uname);
    }
}

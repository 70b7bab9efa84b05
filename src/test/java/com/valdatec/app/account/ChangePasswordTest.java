/*
 * Walks the change-password flow end to end. The old password is entered on the first screen, and
 * the intent that screen starts is fed into the second screen. The new password set there must
 * then appear both on the server's user and in the local personal-info row.
 */
package com.valdatec.app.account;

import static com.valdatec.app.AppTestSupport.loggedInUser;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.account.Screens.click;
import static com.valdatec.app.account.Screens.root;
import static com.valdatec.app.account.Screens.target;
import static com.valdatec.app.account.Screens.type;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import backend.User;

import com.valdatec.app.R;
import com.valdatec.app.dao.PersonalInfoDao;
import com.valdatec.app.ui.ModifyPasswordActivity;
import com.valdatec.app.ui.SetPasswordActivity;
import com.valdatec.app.ui.SettingPersonalActivity;
import com.valdatec.app.util.SecurityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Changing the password, ModifyPasswordActivity then SetPasswordActivity. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    @Test
    public void checksOldPasswordThenSetsNewOne() throws Exception {
        User user = loggedInUser("Walker");
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        // The test expects this old password to be accepted, which moves the flow on to
        // SetPasswordActivity.
        type(root(modify), R.id.input_field_modify_password_password, "secret123");
        click(root(modify), R.id.rlyt_modify_password_next);

        Intent next = nextStarted(modify);
        assertEquals(SetPasswordActivity.class.getName(), target(next));
        // Built from the started intent, so whatever extras ModifyPasswordActivity put on it reach
        // this screen.
        SetPasswordActivity set = Robolectric.buildActivity(SetPasswordActivity.class, next).setup().get();
        type(root(set), R.id.input_field_set_password_password, "newpass1");
        click(root(set), R.id.rlyt_set_password_finish);

        assertEquals(SettingPersonalActivity.class.getName(), target(nextStarted(set)));
        // Both checks compare against SecurityUtils.encrypt of the new password, so server and
        // phone must hold the same encrypted form, never the plain text.
        assertEquals(SecurityUtils.encrypt("newpass1"), user.password);
        assertEquals(SecurityUtils.encrypt("newpass1"), new PersonalInfoDao(set).get().getPassword());
    }
}

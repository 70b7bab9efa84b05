/*
 * Checks the personal settings page: its title comes from the UNAME extra, each row starts its own
 * page, and the exit row asks for confirmation first. The page is opened with the same extra and
 * flag the main screen uses, after the user has logged in and the app has started. Only the
 * dialog's left button is tried, which closes the dialog and leaves the page running.
 */
package com.valdatec.app.personal;

import static com.valdatec.app.AppTestSupport.logIn;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.AppTestSupport.startApp;
import static com.valdatec.app.personal.Personal.open;
import static com.valdatec.app.personal.Personal.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.ui.ModifyPasswordActivity;
import com.valdatec.app.ui.SetNameAndAvatarActivity;
import com.valdatec.app.ui.SetPersonInfosActivity;
import com.valdatec.app.ui.SettingPersonalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The personal settings: each row leads on; log-out asks first (the log-out itself: LogoutTest). */
@RunWith(RobolectricTestRunner.class)
public class SettingPersonalActivityTest {

    @Test
    public void rowsLeadToTheirPages() throws Exception {
        logIn(user("Alice"));
        startApp();
        // as the main screen opens it
        SettingPersonalActivity page = open(SettingPersonalActivity.class,
                new Intent().putExtra("UNAME", "Alice").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // The action bar title is taken from the UNAME extra passed above.
        assertEquals("Alice", page.getActionBar().getTitle());

        page.findViewById(R.id.setting_personal_name_head).performClick();
        Intent nameAndAvatar = nextStarted(page);
        assertEquals(SetNameAndAvatarActivity.class.getName(), nameAndAvatar.getComponent().getClassName());
        // The name-and-avatar page is told it came from page 5, the settings row of the drawer;
        // the default 0 would mean the extra was missing.
        assertEquals(5, nameAndAvatar.getIntExtra("lastPageId", 0));
        page.findViewById(R.id.setting_personal_height_weight).performClick();
        assertEquals(SetPersonInfosActivity.class.getName(), nextStarted(page).getComponent().getClassName());
        page.findViewById(R.id.setting_personal_change_pass).performClick();
        assertEquals(ModifyPasswordActivity.class.getName(), nextStarted(page).getComponent().getClassName());

        // The exit row only opens the two-choice dialog; its first line must carry the
        // confirm_exit text.
        page.findViewById(R.id.exit_app).performClick();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals(page.getString(R.string.confirm_exit),
                ((TextView) exit.findViewById(R.id.tv_dialog_two_choices_first_line)).getText().toString());
        // The left button dismisses the dialog without logging out, so the page does not finish.
        exit.findViewById(R.id.btn_dialog_two_choices_left).performClick();
        assertFalse(exit.isShowing());
        assertFalse(page.isFinishing());
    }
}

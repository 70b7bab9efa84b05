/*
 * Exercises the forgotten-password reset from two starting points. forgotten() makes a
 * wrong-password warning appear and follows its right-hand link into ResetPasswordActivity.
 * setNewPassword() then completes the verify and password steps with the backend's code. From the
 * entry screen the reset must end logged in on ThemeActivity. From the change-password screen it
 * must return to settings and leave a token refresh working.
 */
package com.valdatec.app.account;

import static com.valdatec.app.AppTestSupport.backend;
import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.loggedInUser;
import static com.valdatec.app.AppTestSupport.newAccount;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.AppTestSupport.registerOnServer;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static com.valdatec.app.account.Screens.click;
import static com.valdatec.app.account.Screens.root;
import static com.valdatec.app.account.Screens.target;
import static com.valdatec.app.account.Screens.type;
import static com.valdatec.app.account.Screens.waitForWarning;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import backend.BackendStub;
import backend.User;

import com.valdatec.app.R;
import com.valdatec.app.biz.PersonalInfoBiz;
import com.valdatec.app.dao.PersonalInfoDao;
import com.valdatec.app.ui.EntryActivity;
import com.valdatec.app.ui.ModifyPasswordActivity;
import com.valdatec.app.ui.ResetPasswordActivity;
import com.valdatec.app.ui.SettingPersonalActivity;
import com.valdatec.app.ui.ThemeActivity;
import com.valdatec.app.util.SecurityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Resetting a forgotten password with a verify code. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    @Test
    public void resetsFromWrongPasswordOnEntryAndLogsInAgain() throws Exception {
        BackendStub stub = backend();
        User user = registerOnServer(newAccount(), "secret123");
        // Gives the account a name and an avatar before the reset logs in; the test then expects
        // ThemeActivity rather than a profile screen.
        user.uname = "Walker";
        user.avatar = user.uid + ".jpg";
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        type(root(entry), R.id.input_field_entry_old_phone, user.account);
        Intent next = forgotten(entry, R.id.input_field_entry_old_password, R.id.rlyt_entry_old_start,
                R.id.rlyt_entry_old_password_warn);
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();
        // From the entry screen the code is sent only on this click; the second test skips it,
        // expecting the code already sent when its reset screen opens.
        click(root(reset), R.id.rlyt_reset_password_send_send);
        setNewPassword(stub, reset, user.account, "newpass1");

        next = nextStarted(reset);
        assertEquals(ThemeActivity.class.getName(), target(next));
        assertEquals(SecurityUtils.encrypt("newpass1"), user.password);
        // The reset logs the user in: the new local token maps to this uid on the server.
        assertEquals(user.uid, stub.tokens.get(new PersonalInfoDao(reset).getToken()));
    }

    /** The reset reached from changing the password keeps the hash, so a later token refresh works. */
    @Test
    public void resetFromChangePasswordKeepsTokenRefreshWorking() throws Exception {
        BackendStub stub = backend();
        User user = loggedInUser("Walker");
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        Intent next = forgotten(modify, R.id.input_field_modify_password_password, R.id.rlyt_modify_password_next,
                R.id.rlyt_modify_password_password_warn);
        // lastPageId 4 marks the reset as reached from the change-password screen, which decides
        // where it returns to.
        assertEquals(4, next.getIntExtra("lastPageId", 0));
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();
        setNewPassword(stub, reset, user.account, "newpass1");

        assertEquals(SettingPersonalActivity.class.getName(), target(nextStarted(reset)));
        PersonalInfoDao local = new PersonalInfoDao(reset);
        // The local hash is updated after the next screen starts, so the test polls for the new
        // password's encrypted form.
        waitUntil(() -> SecurityUtils.encrypt("newpass1").equals(local.get().getPassword()));
        // All server tokens are now invalid, so the next call has to renew using the stored
        // account and hash.
        stub.expireTokens();
        PersonalInfoBiz biz = new PersonalInfoBiz(context());
        // The test expects 717 from the first call after the expiry and 0 from the second. The
        // second result shows the session still works after the refresh that used the stored hash.
        assertEquals(717, biz.queryDS());
        assertEquals(0, biz.queryDS());
    }

    /** A wrong password on the screen: its warning's right link leads to the reset, whose intent is returned. */
    private static Intent forgotten(Activity screen, int passwordId, int buttonId, int warnId) throws InterruptedException {
        View root = root(screen);
        // Any password other than the account's triggers wrong_password; the server reply comes
        // asynchronously, hence the wait.
        type(root, passwordId, "forgotten");
        click(root, buttonId);
        waitForWarning(root, warnId, screen.getString(R.string.wrong_password));
        // The link sits inside the warning view, so it is found from the warning rather than from
        // the screen root.
        click(root.findViewById(warnId), R.id.tv_input_field_warn_right_warn);
        Intent next = nextStarted(screen);
        assertEquals(ResetPasswordActivity.class.getName(), target(next));
        return next;
    }

    /** The verify and password steps, after the code went to the phone. */
    private static void setNewPassword(BackendStub stub, ResetPasswordActivity reset, String phone, String password)
            throws InterruptedException {
        View root = root(reset);
        TextView sentTo = root.findViewById(R.id.tv_reset_password_verify_phone);
        // An empty phone label means the code has not gone out yet; typing the code earlier would
        // race the send.
        waitUntil(() -> sentTo.getText().length() > 0);
        type(root, R.id.input_field_reset_password_verify_verify_code, stub.lastVerifyCode(phone));
        click(root, R.id.rlyt_reset_password_verify_next);
        // The verify panel hides once the code is accepted, uncovering the password fields typed
        // into next.
        waitUntil(() -> root.findViewById(R.id.include_reset_password_verify).getVisibility() == View.GONE);
        type(root, R.id.input_field_reset_password_password_password, password);
        click(root, R.id.rlyt_reset_password_password_finish);
    }
}

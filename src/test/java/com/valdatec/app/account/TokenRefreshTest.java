/*
 * Covers what the app does when the backend refuses a session's token. With tokens expired on the
 * stub, a request from ModifyPasswordActivity either gets a new token and goes on to
 * SetPasswordActivity, or ends on EntryActivity with the clear-login-cache extra when the stored
 * password no longer matches. A third test opens several screens with no stored log-in and expects
 * each to finish and send the user to the entry screen with that same extra. Users come from
 * loggedInUser, so each token under test is one the app itself obtained.
 */
package com.valdatec.app.account;

import static com.valdatec.app.AppTestSupport.backend;
import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.loggedInUser;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.account.Screens.click;
import static com.valdatec.app.account.Screens.root;
import static com.valdatec.app.account.Screens.target;
import static com.valdatec.app.account.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import backend.BackendStub;
import backend.User;

import com.valdatec.app.R;
import com.valdatec.app.dao.PersonalInfoDao;
import com.valdatec.app.ui.AddFriendsActivity;
import com.valdatec.app.ui.EntryActivity;
import com.valdatec.app.ui.HelpCenterActivity;
import com.valdatec.app.ui.MainActivity;
import com.valdatec.app.ui.ModifyPasswordActivity;
import com.valdatec.app.ui.PKfriendsActivity;
import com.valdatec.app.ui.SetPasswordActivity;
import com.valdatec.app.ui.V3AlarmActivity;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.SecurityUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An expired token is renewed with the stored account and hash, and the call retried. */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    @Test
    public void expiredTokenIsRenewedAndCallRetried() throws Exception {
        BackendStub stub = backend();
        User user = loggedInUser("Walker");
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        PersonalInfoDao local = new PersonalInfoDao(modify);
        // Saved before expiry, to show below that a different token replaced it.
        String oldToken = local.getToken();
        // The stub now refuses the tokens it issued, so the next request needs a refresh.
        stub.expireTokens();

        // The current password is typed correctly, so the refresh decides the outcome, not the
        // input.
        type(root(modify), R.id.input_field_modify_password_password, "secret123");
        click(root(modify), R.id.rlyt_modify_password_next);

        assertEquals(SetPasswordActivity.class.getName(), target(nextStarted(modify)));
        assertNotEquals(oldToken, local.getToken());
        // The new token must belong to the same user in the stub's map.
        assertEquals(user.uid, stub.tokens.get(local.getToken()));
    }

    /** When the password changed elsewhere, the refresh fails and the user logs in again. */
    @Test
    public void refreshWithChangedPasswordSendsUserToLogIn() throws Exception {
        BackendStub stub = backend();
        User user = loggedInUser("Walker");
        // Changing the stub's stored hash makes the hash the app kept stale, so the refresh's
        // log-in is refused.
        user.password = SecurityUtils.encrypt("changed1");
        stub.expireTokens();
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();

        type(root(modify), R.id.input_field_modify_password_password, "secret123");
        click(root(modify), R.id.rlyt_modify_password_next);

        Intent next = nextStarted(modify);
        assertEquals(EntryActivity.class.getName(), target(next));
        assertTrue(next.getBooleanExtra(EntryActivity.INTENT_MSG_IS_CLEAR_LOGIN_CACHE, false));
    }

    @Test
    public void screensOpenedWithoutAStoredLogInAskForOne() throws Exception {
        // The same setup and checks are repeated for each of these five screens.
        for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, V3AlarmActivity.class,
                AddFriendsActivity.class, PKfriendsActivity.class, HelpCenterActivity.class)) {
            // a new process, as Android restores one, after the stored log-in was cleared
            backend();
            // backend() drops the open database handles, and clear() wipes the app's preferences.
            // Together they leave no stored log-in.
            AppPreferencesUtils.clear(context());
            // Only create() is run: the screen is expected to detect the missing log-in during
            // creation and finish there.
            Activity activity = Robolectric.buildActivity(screen).create().get();

            assertTrue(activity.isFinishing());
            Intent next = nextStarted(activity);
            assertEquals(EntryActivity.class.getName(), target(next));
            assertTrue(next.getBooleanExtra(EntryActivity.INTENT_MSG_IS_CLEAR_LOGIN_CACHE, false));
        }
    }
}

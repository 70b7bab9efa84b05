package com.valdatec.app.account;

import static com.valdatec.app.AppTestSupport.backend;
import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.newAccount;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.AppTestSupport.registerOnServer;
import static com.valdatec.app.account.Screens.click;
import static com.valdatec.app.account.Screens.root;
import static com.valdatec.app.account.Screens.target;
import static com.valdatec.app.account.Screens.type;
import static com.valdatec.app.account.Screens.waitForWarning;
import static com.valdatec.app.account.Screens.warning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import backend.BackendStub;
import backend.User;

import com.valdatec.app.R;
import com.valdatec.app.dao.PersonalInfoDao;
import com.valdatec.app.ui.EntryActivity;
import com.valdatec.app.ui.ThemeActivity;
import com.valdatec.app.util.AppPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Logging in on the entry screen's old-user tab. */
@RunWith(RobolectricTestRunner.class)
public class EntryLoginTest {

    @Test
    public void logsInWithPhoneAndWithEmail() throws Exception {
        // The email account is built from the phone user's uid. That gives a second account that
        // logs in by address rather than by number, with a password of its own.
        User byPhone = registerOnServer(newAccount(), "secret123");
        User byEmail = registerOnServer("walker" + byPhone.uid + "@mail.example", "secret456");
        BackendStub stub = backend();

        for (User user : new User[] {byPhone, byEmail}) {
            // the next user logs in in the same process, after the session before was cleared
            AppPreferencesUtils.clear(context());
            // A fresh entry activity for each user, so no typed text or warning from the previous
            // round carries over.
            EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
            View root = root(entry);
            type(root, R.id.input_field_entry_old_phone, user.account);
            type(root, R.id.input_field_entry_old_password, user == byPhone ? "secret123" : "secret456");
            click(root, R.id.rlyt_entry_old_start);

            // nextStarted runs the main looper until the log-in finishes and the entry screen
            // starts its next activity.
            Intent next = nextStarted(entry);
            assertEquals(ThemeActivity.class.getName(), target(next));
            // The flag is expected to be true for both users, each having logged in after the
            // preferences were cleared.
            assertTrue(next.getBooleanExtra(EntryActivity.INTENT_MSG_IS_FIRST_LOGIN, false));
            assertEquals(user.uid, AppPreferencesUtils.getLastLoginUserId(entry));
            // The token the app stored locally must map to this user's uid in the stub, so the
            // local session belongs to the account just typed.
            assertEquals(user.uid, stub.tokens.get(new PersonalInfoDao(entry).getToken()));
        }
        // started again, the app finds the last session in that user's database
        backend();
        // After backend() dropped the database handles, PersonalInfoDao reopens the stored
        // database. It must still hold the email user's token, the last one written.
        assertEquals(byEmail.uid, stub.tokens.get(new PersonalInfoDao(context()).getToken()));
    }

    @Test
    public void progressClosesWhenTheUserLeftAndCameBackDuringTheLogIn() throws Exception {
        User user = registerOnServer(newAccount(), "secret123");
        ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class).setup();
        View root = root(entry.get());
        type(root, R.id.input_field_entry_old_phone, user.account);
        type(root, R.id.input_field_entry_old_password, "secret123");
        click(root, R.id.rlyt_entry_old_start);
        // Pausing and resuming while the log-in is in flight is the case under test. The result
        // arrives after the resume, and the progress must still close.
        entry.pause().resume();

        assertEquals(ThemeActivity.class.getName(), target(nextStarted(entry.get())));
        // Every dialog shown during the run is checked, not just the latest, so a progress dialog
        // left open behind another would also fail the test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void warnsOfEmptyAndShortFieldsUnknownAccountAndWrongPassword() throws Exception {
        User user = registerOnServer(newAccount(), "secret123");
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        View root = root(entry);

        // The empty and malformed cases are read right after the click, without waiting. The
        // unknown-account and wrong-password cases below need waitForWarning.
        click(root, R.id.rlyt_entry_old_start);
        assertEquals(entry.getString(R.string.input_phone), warning(root, R.id.rlyt_entry_old_phone_warn));

        // Seven digits, too short to pass as a phone number, so wrong_phone is expected.
        type(root, R.id.input_field_entry_old_phone, "1390000");
        click(root, R.id.rlyt_entry_old_start);
        assertEquals(entry.getString(R.string.wrong_phone), warning(root, R.id.rlyt_entry_old_phone_warn));

        type(root, R.id.input_field_entry_old_phone, user.account);
        // Five characters, which the app must reject with the length warning.
        type(root, R.id.input_field_entry_old_password, "12345");
        click(root, R.id.rlyt_entry_old_start);
        assertEquals(entry.getString(R.string.password_length_warn), warning(root, R.id.rlyt_entry_old_password_warn));

        type(root, R.id.input_field_entry_old_phone, newAccount());
        type(root, R.id.input_field_entry_old_password, "secret123");
        click(root, R.id.rlyt_entry_old_start);
        waitForWarning(root, R.id.rlyt_entry_old_phone_warn, entry.getString(R.string.phone_not_register));

        type(root, R.id.input_field_entry_old_phone, user.account);
        // The right account with the wrong password.
        type(root, R.id.input_field_entry_old_password, "secret999");
        click(root, R.id.rlyt_entry_old_start);
        waitForWarning(root, R.id.rlyt_entry_old_password_warn, entry.getString(R.string.wrong_password));
        // None of the failed attempts may leave a last-login user id behind.
        assertEquals(null, AppPreferencesUtils.getLastLoginUserId(entry));
    }
}

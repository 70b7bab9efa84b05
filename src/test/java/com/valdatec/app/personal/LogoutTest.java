/*
 * Checks the three places a user can log out from, each ending in the same confirm dialog that
 * logsOut handles. Every test logs a user in, starts the app, and waits in boundForPush until the
 * backend holds a push binding for that user, so the log-out has a binding to remove. logsOut
 * installs ExitGuard as the security manager, which turns the app's process exit into a
 * SecurityException that the test catches. The guard also records whether push was still bound at
 * that moment. Afterwards, a fresh launcher start of EntryActivity must show the log-in view
 * without forwarding anywhere.
 */
package com.valdatec.app.personal;

import static com.valdatec.app.AppTestSupport.backend;
import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.logIn;
import static com.valdatec.app.AppTestSupport.startApp;
import static com.valdatec.app.AppTestSupport.startMain;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static com.valdatec.app.personal.Personal.open;
import static com.valdatec.app.personal.Personal.openPage;
import static com.valdatec.app.personal.Personal.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import backend.BackendStub;
import backend.User;

import com.valdatec.app.R;
import com.valdatec.app.ui.EntryActivity;
import com.valdatec.app.ui.MainActivity;
import com.valdatec.app.ui.PersonInfoActivity;
import com.valdatec.app.ui.SettingPersonalActivity;
import com.valdatec.app.ui.support.Handler_Manager;
import com.valdatec.app.util.AppPreferencesUtils;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Logging out from my profile, my own user profile and the personal settings. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void fromMyProfile() throws Exception {
        User alice = logIn(user("Alice"));
        MainActivity main = startMain().get();
        boundForPush(alice);
        // Drawer row 4 opens the page holding my profile. The wait covers its layout becoming
        // visible after loading.
        Activity page = openPage(main, 4);
        waitUntil(() -> page.findViewById(R.id.personal_main_layout).getVisibility() == View.VISIBLE);
        // what the main screen's menu item "log out" sends to this page
        Handler_Manager.getInstance().sentMessage(43, null, "person");
        logsOut(alice, page);
    }

    @Test
    public void fromOwnUserProfile() throws Exception {
        User alice = logIn(user("Alice"));
        startApp();
        boundForPush(alice);
        PersonInfoActivity page = open(PersonInfoActivity.class,
                new Intent().putExtra("UID", alice.uid).putExtra("MYSTEPS", "0").putExtra("ISFRIEND", true));
        View root = page.getWindow().getDecorView();
        // Right after setup the exit item may not be present yet, so the test waits for it on the
        // decor view before tapping it.
        waitUntil(() -> root.findViewById(R.id.personal_menu_exit) != null);
        root.findViewById(R.id.personal_menu_exit).performClick();
        logsOut(alice, page);
    }

    @Test
    public void fromPersonalSettings() throws Exception {
        User alice = logIn(user("Alice"));
        startApp();
        boundForPush(alice);
        SettingPersonalActivity page = open(SettingPersonalActivity.class, new Intent().putExtra("UNAME", "Alice"));
        page.findViewById(R.id.exit_app).performClick();
        logsOut(alice, page);
    }

    /** Waits until the app's start (the theme screen) has bound the phone for push on the stand-in. */
    private static void boundForPush(User user) throws Exception {
        BackendStub stub = backend();
        waitUntil(() -> stub.pushDevice(user.uid) != null);
    }

    /** Confirms the shown log-out dialog and checks what the log-out leaves. */
    private static void logsOut(User user, Activity page) throws Exception {
        BackendStub stub = backend();
        // The dialog may appear only after background work, so the wait requires it to be both
        // created and showing.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ExitGuard guard = new ExitGuard(stub, user);
        // The guard is installed before the click so that an exit inside the click handler reaches
        // checkExit. It is removed in finally so the following code and tests run without it,
        // whatever the click throws.
        System.setSecurityManager(guard);
        try {
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_dialog_two_choices_right).performClick();
        } catch (SecurityException e) {
            // the app ended its process here
        } finally {
            System.setSecurityManager(null);
        }
        // exited proves the exit happened. A null boundAtExit means the push binding was removed
        // before the process ended, not merely some time later.
        assertTrue(guard.exited);
        assertNull("push still bound when the app ended", guard.boundAtExit);
        assertNull(stub.pushDevice(user.uid));
        assertNull(AppPreferencesUtils.getLastLoginUserId(context()));
        assertTrue(page.isFinishing());

        // the next start shows the entry screen's log-in
        while (shadowOf(page).getNextStartedActivity() != null) {
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();
        // No started activity means the entry screen stayed put instead of forwarding, because the
        // last-login ID was cleared.
        assertNull(shadowOf(entry).peekNextStartedActivity());
        assertEquals(View.VISIBLE, entry.findViewById(R.id.include_entry_old).getVisibility());
    }

    /** Stands in for the process end: records whether push was still bound when the app exited. */
    private static class ExitGuard extends SecurityManager {
        private final BackendStub stub;
        private final User user;
        /**
         * logsOut reads both fields after the guard has been removed.
         */
        boolean exited;
        String boundAtExit;

        ExitGuard(BackendStub stub, User user) {
            this.stub = stub;
            this.user = user;
        }

        @Override
        public void checkExit(int status) {
            // Only the first exit is recorded, so a later exit call can't overwrite the state seen
            // at the first.
            if (!exited) {
                exited = true;
                boundAtExit = stub.pushDevice(user.uid);
            }
            throw new SecurityException("exit " + status);
        }

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }
}

/*
 * Robolectric tests for the entry screen: switching between the login and register panels, and the
 * invite dialog built from the preferences that storeInvite writes. Each invite test seeds those
 * preferences, launches the activity with setup(), then drives its lifecycle and the main looper
 * to check whether the dialog is showing once the user has left.
 */
package com.valdatec.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import backend.BackendStub;
import backend.User;

import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.personal.Personal;
import com.valdatec.app.util.AppPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    @Test
    public void launcherShowsLoginAndRegisterTabs() {
        // setup() runs create, start and resume, so the views are laid out before they are looked
        // up.
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();

        TextView login = activity.findViewById(R.id.tv_entry_old_user_checked);
        TextView register = activity.findViewById(R.id.tv_entry_new_user_unchecked);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals("Log in", login.getText().toString());
        assertEquals(View.VISIBLE, register.getVisibility());
        assertEquals("Register", register.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.include_entry_old).getVisibility());

        // Tapping the register tab should show the register panel and hide the login panel (GONE,
        // not INVISIBLE).
        register.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.include_entry_new_send).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.include_entry_old).getVisibility());
    }

    @Test
    public void weChatInviteDialogClosesAfterTheUserLeftAndCameBack() throws Exception {
        User bob = AppTestSupport.other("Bob");
        Context context = storeInvite(bob);
        ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class).setup();
        // The dialog may appear only after setup() returns, so the test polls until the latest
        // dialog exists and is showing.
        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();

        // Pausing and then resuming mimics leaving the screen and coming back. Idling the main
        // looper runs any work posted during that, so the click below sees the dialog as it is
        // after the return.
        entry.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The left button should close the dialog and clear weixininviteflag.
        invite.findViewById(R.id.btn_dialog_two_choices_left).performClick();
        assertFalse(invite.isShowing());
        assertFalse(AppPreferencesUtils.getBoolean(context, "weixininviteflag"));
    }

    @Test
    public void inviteWhoseAvatarIsStillLoadingIsNotShownAfterTheUserLeft() throws Exception {
        User bob = AppTestSupport.other("Bob");
        Personal.avatar(bob, Color.BLUE);
        Context context = storeInvite(bob);
        ImageBiz images = new ImageBiz(context, false);
        // This precondition ensures the activity has to fetch the avatar instead of reading it
        // from the cache.
        assertFalse(images.isAvatarCached(bob.avatar));
        // the stand-in holds the avatar fetch until the user has pressed back
        synchronized (BackendStub.start()) {
            ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class).setup();
            // Pressing back must finish the activity before the blocked fetch can complete.
            entry.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(entry.get().isFinishing());
            entry.pause().stop().destroy();
        }
        // the fetch stores the avatar, then hands it to the UI thread
        AppTestSupport.waitUntil(() -> images.isAvatarCached(bob.avatar));
        // This polls up to 500 times at 10 ms, about 5 s, and stops as soon as the main looper has
        // work queued by the fetch.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // Run that queued work. The dialog must then be absent or hidden, because the activity is
        // already destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(invite == null || !invite.isShowing());
    }

    /** Stores Bob's invite as WXEntryActivity does. */
    private static Context storeInvite(User bob) {
        // The same context is returned so callers can read back the preferences written here.
        Context context = AppTestSupport.context();
        AppPreferencesUtils.putBoolean(context, "weixininviteflag", true);
        AppPreferencesUtils.putInt(context, "type", 1);
        AppPreferencesUtils.putString(context, "uid", bob.uid);
        AppPreferencesUtils.putString(context, "avatar", bob.avatar);
        AppPreferencesUtils.putString(context, "userName", "Bob");
        return context;
    }
}

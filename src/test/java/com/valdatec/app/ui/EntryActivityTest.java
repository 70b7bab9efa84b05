/*
 * Checks the launcher screen: the log-in and register tabs are both visible with their English
 * labels and the log-in panel shows first; clicking the register tab shows the new-user panel and
 * hides the log-in one.
 */
package com.valdatec.app.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.valdatec.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    @Test
    public void launcherShowsLoginAndRegisterTabs() {
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();

        TextView login = activity.findViewById(R.id.tv_entry_old_user_checked);
        TextView register = activity.findViewById(R.id.tv_entry_new_user_unchecked);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals("Log in", login.getText().toString());
        assertEquals(View.VISIBLE, register.getVisibility());
        assertEquals("Register", register.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.include_entry_old).getVisibility());

        // performClick runs the tab's click listener on this thread, so the panels are checked
        // right after it without a wait.
        register.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.include_entry_new_send).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.include_entry_old).getVisibility());
    }
}

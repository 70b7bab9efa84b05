/*
 * Opens feedback from the About screen and checks three sends made through the menu item. Blank
 * text shows the no-suggestion notice, 1001 characters are refused by a toast, and valid text is
 * trimmed and stored by the backend stub under the user's id.
 */
package com.valdatec.app.friends;

import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.AppTestSupport.registeredUser;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendStub;
import backend.User;

import com.valdatec.app.R;
import com.valdatec.app.ui.AboutActivity;
import com.valdatec.app.ui.FeedBackActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Feedback, from the About screen. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

    @Test
    public void refusesEmptyAndTooLongAndSendsFeedback() throws Exception {
        User me = registeredUser("Ann");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.feedback).performClick();
        Intent open = nextStarted(about);
        assertEquals(FeedBackActivity.class.getName(), open.getComponent().getClassName());
        FeedBackActivity screen = Robolectric.buildActivity(FeedBackActivity.class, open).setup().get();
        EditText advice = screen.findViewById(R.id.set_about_advice_edit);
        TextView notice = screen.findViewById(R.id.suggest_notice);

        // Text of spaces only counts as empty, so the input is trimmed before the emptiness check.
        advice.setText("   ");
        shadowOf(screen).clickMenuItem(R.id.send_advice);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.No_Suggest_Notice).getVisibility());
        assertEquals("您还没有提建议哦~", notice.getText().toString());

        // 1001 characters is one past the 1000 the toast gives as the limit.
        char[] tooLong = new char[1001];
        Arrays.fill(tooLong, 'a');
        advice.setText(new String(tooLong));
        shadowOf(screen).clickMenuItem(R.id.send_advice);
        assertEquals("字数最多1000字", ShadowToast.getTextOfLatestToast());

        // The spaces at both ends show that the text is trimmed before upload, since the stored
        // feedback has none.
        advice.setText(" The ranking could show last week too. ");
        shadowOf(screen).clickMenuItem(R.id.send_advice);
        waitUntil(() -> "已收录,谢谢您的反馈~".equals(notice.getText().toString()));
        // No stub was kept earlier in this test, so it is reached through start here to read the
        // stored feedback.
        assertEquals(Arrays.asList("The ranking could show last week too."), BackendStub.start().message.feedback(me.uid));
    }
}

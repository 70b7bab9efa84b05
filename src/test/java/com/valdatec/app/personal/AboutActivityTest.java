/*
 * Opens the about page, the join-us page and the web-info page through Personal.open, with the
 * intents the app uses. Each link click is checked by taking the started intent off the page right
 * after the click.
 */
package com.valdatec.app.personal;

import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.personal.Personal.open;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.valdatec.app.R;
import com.valdatec.app.ui.AboutActivity;
import com.valdatec.app.ui.FeedBackActivity;
import com.valdatec.app.ui.GetInfoFromWebActivity;
import com.valdatec.app.ui.JoinUsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** About us, Join us and Get info from web: each opens and its links start their intents. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void pagesOpenAndTheirLinksStartIntents() throws Exception {
        // as the main screen opens it for the settings' "About us" row
        AboutActivity about = open(AboutActivity.class, new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        about.findViewById(R.id.sina_blog).performClick();
        // nextStarted takes started intents in order, so each link is checked right after its own
        // click.
        Intent weibo = nextStarted(about);
        assertEquals(Intent.ACTION_VIEW, weibo.getAction());
        assertEquals(Uri.parse("http://weibo.com/samplebrand"), weibo.getData());
        about.findViewById(R.id.obnetia_official).performClick();
        assertEquals(Uri.parse("http://www.samplebrand.example"), nextStarted(about).getData());
        about.findViewById(R.id.feedback).performClick();
        assertEquals(FeedBackActivity.class.getName(), nextStarted(about).getComponent().getClassName());

        JoinUsActivity joinUs = open(JoinUsActivity.class, new Intent());
        joinUs.findViewById(R.id.email_us).performClick();
        Intent mail = nextStarted(joinUs);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail link must be an ACTION_SENDTO intent with a mailto URI, not a view intent.
        assertEquals(Uri.parse("mailto:jobs@company.example"), mail.getData());

        open(GetInfoFromWebActivity.class, new Intent(context(), GetInfoFromWebActivity.class));
        // Opening the web-info page must show a toast whose text is "GetInfoFromWebActivity".
        assertEquals("GetInfoFromWebActivity", ShadowToast.getTextOfLatestToast());
    }
}

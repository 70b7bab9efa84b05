/*
 * Opens the weekly report screen with a report link in its intent and checks that its WebView
 * loaded exactly that link with the app's user agent. It then clicks the chat and moments share
 * items and checks the two requests recorded on WXAPIFactory: the first goes to a chat session,
 * the second to the timeline, both carrying the same link as a web page.
 */
package com.valdatec.app.sport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.ui.WeekReportActivity;
import com.valdatec.app.util.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeekReportActivityTest {

    @Test
    public void weeklyReportOpensInTheWebViewAndSharesToWeChat() throws Exception {
        AppTestSupport.loggedInUser("Gus");
        // as MainActivity opens it (message 45) with the link of a help centre message
        String url = "http://api.fitnessapp.example/v2/report/week.do?id=5&uid=10001";
        // The link reaches the screen only through the week_report_url extra; the same string is
        // compared with the loaded URL and with both shared links.
        WeekReportActivity activity = Robolectric.buildActivity(WeekReportActivity.class,
                new Intent().putExtra("week_report_url", url)).setup().get();
        WebView page = activity.findViewById(R.id.wv_weekreport);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertEquals(HttpUtils.genUserAgent(activity), page.getSettings().getUserAgentString());

        // sentReqs is a static list, so it is cleared first to make the two clicks below its only
        // entries, at index 0 and 1.
        WXAPIFactory.sentReqs.clear();
        shadowOf(activity).clickMenuItem(R.id.action_pk_share_wx);
        shadowOf(activity).clickMenuItem(R.id.action_pk_share_pyq);
        assertEquals(2, WXAPIFactory.sentReqs.size());
        // The list's order follows the order of the clicks: the chat item first, then moments.
        SendMessageToWX.Req chat = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
        assertEquals(url, ((WXWebpageObject) chat.message.mediaObject).webpageUrl);
        SendMessageToWX.Req moments = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        assertEquals(url, ((WXWebpageObject) moments.message.mediaObject).webpageUrl);
    }
}

/*
 * Runs Robolectric tests of the main screen against the backend stub from AppTestSupport. Each
 * test sets up users and backend data, starts MainActivity, then drives it through drawer clicks,
 * dialogs or replayed service starts. It waits, with waitUntil or sleeps, for results to appear on
 * the backend, in local storage or in notifications. The field main keeps the screen each test
 * started so tearDown can stop it. tearDown also republishes the app's own version, so a later
 * test is offered no update unless it publishes a newer one itself.
 */
package com.valdatec.app.main;

import static com.valdatec.app.AppTestSupport.backend;
import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.logIn;
import static com.valdatec.app.AppTestSupport.openMain;
import static com.valdatec.app.AppTestSupport.other;
import static com.valdatec.app.AppTestSupport.registeredUser;
import static com.valdatec.app.AppTestSupport.startApp;
import static com.valdatec.app.AppTestSupport.startMain;
import static com.valdatec.app.AppTestSupport.text;
import static com.valdatec.app.AppTestSupport.throughTheme;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import backend.BackendStub;
import backend.User;

import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valdatec.app.R;
import com.valdatec.app.biz.FriendBiz;
import com.valdatec.app.biz.MessageCenterBiz;
import com.valdatec.app.db.model.FriendRelationModel;
import com.valdatec.app.service.MessageService;
import com.valdatec.app.service.UpdateAppService;
import com.valdatec.app.ui.EntryActivity;
import com.valdatec.app.ui.HelpCenterActivity;
import com.valdatec.app.ui.MainActivity;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.DownLoadUtils;
import com.valdatec.app.wxapi.WXEntryActivity;

import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The main screen: its drawer, message polling, WeChat invites and app updates. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by every test that opens the main screen; JUnit builds a new instance per test, so it is
     * null when a test fails before the screen starts.
     */
    private ActivityController<MainActivity> main;

    /** Leaves the main screen (its pages stop polling), and the app's own version as the latest release. */
    @After
    public void tearDown() throws Exception {
        // The null check keeps tearDown from throwing when startMain or openMain failed and left
        // the field unset.
        if (main != null) {
            main.pause().stop();
        }
        // Publishing the current version with an empty file means the next test's main screen
        // finds no newer release and shows no update dialog.
        backend().message.publishApp(DownLoadUtils.getAppVersionName(context()), "", new byte[0]);
    }

    @Test
    public void drawerShowsUserAndBadgesAndSwitchesPages() throws Exception {
        BackendStub stub = backend();
        User alice = other("Alice");
        registeredUser("Bob");
        // The test relies on addDS answering 0 before anyone is logged in; any other value stops
        // it before the screen starts.
        assertEquals(0, new FriendBiz(context()).addDS(alice.uid));
        logIn(alice);
        stub.message.reply(alice.uid, "Welcome to the help centre");
        // Appending ".1" to the running version makes a release that counts as newer, which is
        // what lights the badge checked on drawer row 5.
        stub.message.publishApp(DownLoadUtils.getAppVersionName(context()) + ".1", "Faster sync", new byte[1]);

        main = startMain();
        MessageCenterBiz messages = new MessageCenterBiz(context());
        // The reply posted above must first be fetched and stored locally before the drawer badges
        // can show a count of one.
        waitUntil(() -> unread(messages, alice.uid) == 1);
        ListView drawer = main.get().findViewById(R.id.left_drawer);
        // getView with a null convertView inflates a fresh row, so its texts reflect the adapter's
        // current data rather than a recycled view.
        View head = drawer.getAdapter().getView(4, null, drawer);
        assertEquals("Alice", text(head, R.id.show_user_name));
        assertEquals("日均 0 步", text(head, R.id.show_user_average_step));
        // Rows 2 and 3 each show "1", matching the single unread reply; badge returns null instead
        // when the badge view is hidden.
        assertEquals("1", badge(drawer, 2));
        assertEquals("1", badge(drawer, 3));
        assertEquals(View.VISIBLE, drawer.getAdapter().getView(5, null, drawer)
                .findViewById(R.id.app_menu_msg).getVisibility());

        // Row 3 opens the help centre, as the title and embedded activity checks below confirm.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        // Idling the main looper runs the posted work of the click, which switches the embedded
        // page and stops the message service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Help centre", main.get().getActionBar().getTitle());
        assertTrue(main.get().getLocalActivityManager().getCurrentActivity() instanceof HelpCenterActivity);
        // the help centre polls by itself, so the message service stops meanwhile
        assertEquals(MessageService.class.getName(),
                shadowOf(main.get()).getNextStoppedService().getComponent().getClassName());
        // At least two polls for the user shows the help centre keeps polling by itself after the
        // message service was stopped.
        waitUntil(() -> stub.message.polls(alice.uid) >= 2);
    }

    @Test
    public void pageIsShownAgainWhenTheScreenIsRecreated() throws Exception {
        // Called only for its side effect of starting the backend stub; the returned handle is not
        // needed here.
        backend();
        registeredUser("Rotator");
        main = startMain();
        // recreate destroys and rebuilds the activity, so the assertions below check that the page
        // is restored into content_frame.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout page = main.get().findViewById(R.id.content_frame);
        assertTrue(page.getChildCount() > 0);
        assertTrue(page.getChildAt(0).isShown());
    }

    @Test
    public void chosenPageStaysWhenTheUserComesBackToTheScreen() throws Exception {
        backend();
        registeredUser("Returner");
        // The "FROM" extra with "setIDOSuccess" sends the start intent through the path that test
        // support's openMain expects.
        main = openMain(startApp().putExtra("FROM", "setIDOSuccess"));
        ListView drawer = main.get().findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming, then idling, must leave the help centre embedded rather than
        // falling back to the default page.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().getLocalActivityManager().getCurrentActivity() instanceof HelpCenterActivity);
    }

    @Test
    public void messageServicePollsWithOneTimerAndStoresReplies() throws Exception {
        BackendStub stub = backend();
        User user = registeredUser("Asker");
        main = startMain();
        waitUntil(() -> stub.message.polls(user.uid) == 1); // the main screen's own first fetch
        stub.message.reply(user.uid, "How can we help?");

        // the main screen starts the service again on each page it shows
        ServiceController<MessageService> service = null;
        // The screen starts MessageService once per page shown, so every recorded start is drained
        // here.
        for (Intent start; (start = shadowOf(main.get()).getNextStartedService()) != null; ) {
            if (service == null) {
                // Only the first intent creates the service; later intents are delivered to the
                // same instance, as the system does for a running service.
                service = Robolectric.buildService(MessageService.class, start).create();
            }
            // Replaying every start command on that one instance is what would expose a fresh
            // timer being scheduled per start.
            service.withIntent(start).startCommand(0, 1);
        }
        long started = System.currentTimeMillis();
        MessageCenterBiz messages = new MessageCenterBiz(context());
        waitUntil(() -> unread(messages, user.uid) == 1);
        // Sleeps until at least 4000 ms have passed since the service started; e.g. if the reply
        // arrived after 1200 ms it sleeps about 2800 ms more.
        Thread.sleep(Math.max(0, started + 4000 - System.currentTimeMillis()));
        // Two polls are the main screen's first fetch plus one service poll; an extra timer per
        // start command would add more within this window.
        int polls = stub.message.polls(user.uid);
        // The service is destroyed before the assertion so its timer stops even when the count
        // turns out wrong.
        service.destroy();
        assertEquals(2, polls);
    }

    @Test
    public void weChatInviteIsStoredOpensTheAppAndIsAccepted() throws Exception {
        BackendStub stub = backend();
        User bob = registeredUser("Bob");
        User alice = registeredUser("Alice");
        WXAppExtendObject invite = new WXAppExtendObject();
        // The invite payload is JSON with the inviter's uid, a type of "1", avatar and user name,
        // which WXEntryActivity reads back.
        invite.extInfo = "{\"uid\":\"" + bob.uid + "\",\"type\":\"1\",\"avatar\":\"" + bob.avatar
                + "\",\"userName\":\"Bob\"}";
        ShowMessageFromWX.Req fromWeChat = new ShowMessageFromWX.Req();
        fromWeChat.message = new WXMediaMessage(invite);

        // WXAPIFactory.buildIntent wraps the request as WeChat would deliver it, and setup runs
        // the activity through create, start and resume.
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class,
                WXAPIFactory.buildIntent(fromWeChat)).setup().get();
        // The WeChat entry screen only forwards: it finishes at once, starts EntryActivity and
        // stores the inviter's uid under the "uid" preference.
        assertTrue(wx.isFinishing());
        Intent toEntry = shadowOf(wx).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), toEntry.getComponent().getClassName());
        assertEquals(bob.uid, AppPreferencesUtils.getString(context(), "uid"));

        // throughTheme carries the entry intent on through the theme screen, so the invite reaches
        // the main screen the way a cold start would.
        main = openMain(throughTheme(toEntry));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bob", ((TextView) dialog.findViewById(R.id.weixin_invite_friend_name)).getText().toString());
        // The right-hand button of the two-choice dialog accepts the invite.
        dialog.findViewById(R.id.btn_dialog_two_choices_right).performClick();

        // Acceptance is confirmed on the backend, where the relation between Alice and Bob must
        // reach STATUS_AGREE.
        waitUntil(() -> stub.friend.status(alice.uid, bob.uid) == FriendRelationModel.STATUS_AGREE);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // the progress shown meanwhile
        // After acceptance the "weixininviteflag" preference is cleared, so the invite dialog is
        // not offered again.
        assertFalse(AppPreferencesUtils.getBoolean(context(), "weixininviteflag"));
    }

    @Test
    public void newerVersionIsOfferedAndDownloadedWithProgress() throws Exception {
        BackendStub stub = backend();
        registeredUser("Updater");
        // past 21 MB, where the byte count times 100 no longer fits an int
        byte[] apk = new byte[24 * 1024 * 1024];
        // Random content keeps the file from being trivially compressible; 24 MiB is 25165824
        // bytes, and times 100 that is 2516582400, above Integer.MAX_VALUE.
        new Random().nextBytes(apk);
        stub.message.publishApp(DownLoadUtils.getAppVersionName(context()) + ".1", "Faster sync", apk);

        main = startMain();
        // The update dialog must already be showing right after start, carrying the release notes
        // published above in its second line.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Faster sync", text(dialog.getWindow().getDecorView(), R.id.tv_dialog_two_choices_second_line));
        dialog.findViewById(R.id.btn_dialog_two_choices_right).performClick();

        Intent download = shadowOf(main.get()).getNextStartedService();
        // Other services such as MessageService are started too, so the intents are skipped until
        // the UpdateAppService start appears.
        while (!UpdateAppService.class.getName().equals(download.getComponent().getClassName())) {
            download = shadowOf(main.get()).getNextStartedService();
        }
        assertTrue(download.getStringExtra("app_download_url").startsWith("http://www.update-host.example/"));
        // Without mounted external storage the download service has nowhere to write the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildService(UpdateAppService.class, download).create().startCommand(0, 1);

        // the progress shows while the worker downloads; its end is handled on the main thread
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        // The download runs on a worker thread, so the test polls every 20 ms for up to 15 seconds
        // for the completed progress text.
        long end = System.currentTimeMillis() + 15000;
        while (!"已完成 100%".equals(progressText(manager)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("已完成 100%", progressText(manager));
        View progress = progressView(manager);
        assertEquals(context().getString(R.string.app_name), text(progress, R.id.notify_title));
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.notificationProgress)).getProgress());

        // the stand-in's file is not signed as the app is, so it is refused rather than installed
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The result of the download is reported by broadcast; the last one sent carries the final
        // state.
        waitUntil(() -> !app.getBroadcastIntents().isEmpty());
        List<Intent> states = app.getBroadcastIntents();
        assertEquals("download_fail", states.get(states.size() - 1).getStringExtra("download_state"));
    }

    /**
     * Wraps the checked exception of the local query in an AssertionError so the method can be
     * used inside waitUntil lambdas.
     */
    private static int unread(MessageCenterBiz messages, String uid) {
        try {
            return messages.queryLocalUnReadMsg(uid).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The badge of a drawer row, or null while it is hidden. */
    private static String badge(ListView drawer, int row) {
        // A fresh row is inflated for each call, so the badge reflects the adapter's current
        // counts.
        View badge = drawer.getAdapter().getView(row, null, drawer).findViewById(R.id.app_menu_msg);
        return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : null;
    }

    private static View progressView(NotificationManager manager) {
        // Takes the first posted notification and inflates its RemoteViews into a throwaway
        // parent; callers must make sure one exists.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        return notification.contentView.apply(context(), new FrameLayout(context()));
    }

    private static String progressText(NotificationManager manager) {
        // Returning null before any notification is posted lets the download loop keep waiting
        // instead of failing on an empty list.
        if (shadowOf(manager).getAllNotifications().isEmpty()) {
            return null;
        }
        return text(progressView(manager), R.id.notify_time);
    }
}

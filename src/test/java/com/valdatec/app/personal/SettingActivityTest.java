/*
 * Checks the settings page from drawer row 5 for two kinds of bound device and for the app-update
 * check. Each test binds a freshly activated device id from a range and logs in. For the update
 * case it also publishes a release one step above the installed version before the page opens, so
 * the page shows the update row instead of the up-to-date label. Row taps are followed through the
 * main screen, which starts the next page. Releases persist on the backend between tests, so the
 * after-method republishes the installed version.
 */
package com.valdatec.app.personal;

import static com.valdatec.app.AppTestSupport.as;
import static com.valdatec.app.AppTestSupport.backend;
import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.logIn;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.AppTestSupport.startMain;
import static com.valdatec.app.AppTestSupport.text;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static com.valdatec.app.personal.Personal.openPage;
import static com.valdatec.app.personal.Personal.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import backend.BackendStub;
import backend.User;

import com.valdatec.app.R;
import com.valdatec.app.service.UpdateAppService;
import com.valdatec.app.ui.AboutActivity;
import com.valdatec.app.ui.MainActivity;
import com.valdatec.app.ui.SetDayGoalActivity;
import com.valdatec.app.ui.SetIDOActivity;
import com.valdatec.app.ui.SetIDOV2MenuActivity;
import com.valdatec.app.ui.SettingActivity;
import com.valdatec.app.ui.V3AlarmActivity;
import com.valdatec.app.util.DownLoadUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings (drawer row 5): its rows lead to their pages, and the app-update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** The stand-in's releases outlive a test: leave the app's own version as the latest. */
    @After
    public void republishOwnVersion() throws Exception {
        // Publishing the installed version name last makes it the latest release again, so a later
        // test's page finds no newer version.
        backend().message.publishApp(DownLoadUtils.getAppVersionName(context()), "", new byte[0]);
    }

    @Test
    public void wristbandRowsAndANewerAppVersion() throws Exception {
        BackendStub stub = backend();
        User alice = user("Alice");
        bind(stub, alice, 21000000);
        logIn(alice);
        // Appending ".1" yields a version name above the installed one, for example "1.2" becomes
        // "1.2.1"; the one-byte package gives the release something to download.
        stub.message.publishApp(DownLoadUtils.getAppVersionName(context()) + ".1", "Faster sync", new byte[1]);

        MainActivity main = startMain().get();
        Activity page = openPage(main, 5);
        assertTrue(page instanceof SettingActivity);
        // The update row turning visible shows the version check has answered; only then are the
        // other rows' states read.
        waitUntil(() -> page.findViewById(R.id.app_updata).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.show_app_version_new).getVisibility());
        assertEquals("APP 版本 " + DownLoadUtils.getAppVersionName(context()), text(page, R.id.app_version));
        // A device id in the 21000000 range shows the wristband row and hides the V3 items; the
        // watch test below shows the reverse for the 41000000 range.
        assertEquals(View.VISIBLE, page.findViewById(R.id.setting_device_show_item_label).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.set_v3_items).getVisibility());

        assertEquals(SetIDOV2MenuActivity.class.getName(), tap(main, page, R.id.setting_device_show_item_label));
        assertEquals(SetIDOActivity.class.getName(), tap(main, page, R.id.use_new_device_label));
        assertEquals(AboutActivity.class.getName(), tap(main, page, R.id.about_us_label));
        // The store row starts a view intent for a web address rather than an app page, so its
        // action and address are checked instead of a class name.
        page.findViewById(R.id.tmall_buy_device_label).performClick();
        Intent buy = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals(Uri.parse("http://store.example/buy.do"), buy.getData());

        // Tapping the update row may start more than one service; the loop skips others until the
        // UpdateAppService start, whose download URL must name the newer version.
        page.findViewById(R.id.app_updata).performClick();
        Intent download;
        do {
            download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!UpdateAppService.class.getName().equals(download.getComponent().getClassName()));
        String newer = DownLoadUtils.getAppVersionName(context()) + ".1";
        assertTrue(download.getStringExtra("app_download_url").contains(newer));
    }

    @Test
    public void watchRowsAndNoUpdate() throws Exception {
        BackendStub stub = backend();
        User alice = user("Alice");
        bind(stub, alice, 41000000);
        logIn(alice);

        MainActivity main = startMain().get();
        Activity page = openPage(main, 5);
        // With the installed version still the latest, the up-to-date label appears and the update
        // row stays hidden.
        waitUntil(() -> page.findViewById(R.id.show_app_version_new).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.app_updata).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.setting_device_show_item_label).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.set_v3_items).getVisibility());

        assertEquals(SetDayGoalActivity.class.getName(), tap(main, page, R.id.set_v3_today_goal_rl));
        assertEquals(V3AlarmActivity.class.getName(), tap(main, page, R.id.set_v3_alarmclock_rl));
    }

    /** The maker activates a device of this range, and the user's app binds it. */
    private static void bind(BackendStub stub, User user, int range) throws Exception {
        // Adding nanoTime modulo one million gives a different id within the range on each call,
        // so a device bound by an earlier test is not reused; for example 21000000 + 345678 gives
        // 21345678.
        int did = range + (int) (System.nanoTime() % 1000000);
        stub.device.activate(did);
        // The bind call is made as the user, so the device belongs to that account before the app
        // logs in.
        as(user, "/v2/pedometer/bind.do", "did", String.valueOf(did));
    }

    /** Taps the settings row and returns the page the main screen opens for it. */
    private static String tap(MainActivity main, Activity page, int row) throws InterruptedException {
        // The main screen starts the row's page, so the started intent is read from main rather
        // than from the settings page.
        page.findViewById(row).performClick();
        return nextStarted(main).getComponent().getClassName();
    }
}

package com.valdatec.app.watch;

import static com.valdatec.app.AppTestSupport.bluetoothWithNoBandInRange;
import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.loggedInUser;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendStub;
import backend.User;

import com.obnetia.watch.sdk.Constants;
import com.obnetia.watch.sdk.ObnetiaKitHandle;
import com.valdatec.app.R;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.biz.UserSportDataStatisticsBiz;
import com.valdatec.app.service.AlarmReceiver;
import com.valdatec.app.service.SyncData;
import com.valdatec.app.ui.DayDataActivity;
import com.valdatec.app.ui.SetIDOActivity;
import com.valdatec.app.ui.SettingActivity;
import com.valdatec.app.ui.support.Handler_Manager;
import com.valdatec.app.util.AppPreferencesUtils;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import watch.WatchCompanionStub;

/** The watch, through its companion app: pairing, the today page's and the background sync, the settings page. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    /**
     * Today's local date in yyyy-MM-dd, the form stub.steps takes as its day key, matching the
     * record added in setUp.
     */
    private final String today = LocalDate.now().toString();
    private BackendStub stub;
    private WatchCompanionStub watch;
    private User me;

    @Before
    public void setUp() throws Exception {
        me = loggedInUser("Ann");
        // start returns one instance per JVM, so users, tokens and uploads carry over between
        // these tests.
        stub = BackendStub.start();
        watch = new WatchCompanionStub(context());
        // The record is for the same local date as today; of its numbers only 4321, the steps, is
        // checked below.
        watch.addRecord(LocalDate.now(), 4321, 3, 2500, 180, 43);
    }

    @Test
    public void pairsTheWatchAndUploadsItsDays() throws Exception {
        // With no band in range, the wait below expects exactly one scan result, the one that is
        // then clicked.
        bluetoothWithNoBandInRange();
        SetIDOActivity screen = Robolectric.buildActivity(SetIDOActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.device_scan_result);
        waitUntil(30, () -> list.isShown() && list.getAdapter().getCount() == 1);

        // Clicking the first result opens the binding dialog, whose confirm button starts the
        // binding; the wait then holds until the latest dialog shows its success button.
        shadowOf(list).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ido_banding_confirm).performClick();
        waitUntil(30, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && dialog.findViewById(R.id.ido_banding_success_btn).isShown();
        });
        // Success must leave three things: the watch bound to the user on the server, today's 4321
        // steps uploaded, and the dev_is_watch preference set on the phone.
        assertTrue(stub.device.hasWatch(me.uid));
        assertEquals(4321, stub.steps(me.uid, today));
        assertTrue(AppPreferencesUtils.getBoolean(context(), "dev_is_watch"));
    }

    /** The today page's sync, as the action bar's sync item sends it (MainActivity: message 3 to "today"). */
    @Test
    public void todaySyncUploadsTheWatchDaysAndShowsThem() throws Exception {
        // The preference is set directly instead of pairing, so the day page syncs from the watch.
        AppPreferencesUtils.putBoolean(context(), "dev_is_watch", true);
        DayDataActivity day = Robolectric.buildActivity(DayDataActivity.class).setup().get();
        // The sync message is sent only after the today layout is visible, so the page is up to
        // handle it.
        waitUntil(() -> day.findViewById(R.id.today_main_layout).getVisibility() == View.VISIBLE);
        Handler_Manager.getInstance().sentMessage(3, null, "today");

        Gallery gallery = day.findViewById(R.id.gallery);
        // The sync counts as done once the gallery's selected day shows the watch's 4321 steps;
        // the server check after it shows that the upload happened too.
        waitUntil(30, () -> "4321".equals(((TextView) gallery.getSelectedView().findViewById(R.id.mDay_Step_Data_v2))
                .getText().toString()));
        assertEquals(4321, stub.steps(me.uid, today));
    }

    @Test
    public void todaySyncWithTheWatchAwayAsksToCheckIt() throws Exception {
        AppPreferencesUtils.putBoolean(context(), "dev_is_watch", true);
        // The companion reports the disconnected state by the enum constant's name.
        watch.state = Constants.CONN_STATE.CS_DISCONNECTED.name();
        DayDataActivity day = Robolectric.buildActivity(DayDataActivity.class).setup().get();
        waitUntil(() -> day.findViewById(R.id.today_main_layout).getVisibility() == View.VISIBLE);
        Handler_Manager.getInstance().sentMessage(3, null, "today");

        // A toast asks the user to check the watch connection, and no steps reach the server for
        // today.
        waitUntil(() -> ShadowToast.showedToast("请检查手表是否正常连接"));
        assertEquals(0, stub.steps(me.uid, today));
    }

    @Test
    public void theAlarmSyncsTheWatchInTheBackground() throws Exception {
        // as pairing (the app's uuid registered with the companion) and the next relation refresh leave the phone
        ObnetiaKitHandle handle = new ObnetiaKitHandle(context(), SyncData.SPORTAPP_LINK_UUID, SyncData.SPORTAPP_WATCH_UUID, null);
        waitUntil(5, handle::isUuidValid);
        handle.release();
        UserDeviceRelationBiz relations = new UserDeviceRelationBiz(context());
        // Each of these three calls must return 0, and they run in this order: bind, then
        // relations, then statistics.
        assertEquals(0, relations.bindUserWatchDS("mb"));
        assertEquals(0, relations.queryAllRelationDS());
        // the start's statistics, answered after the relations, keep the watch as the user's device
        assertEquals(0, new UserSportDataStatisticsBiz(context()).queryDS(me.uid));
        AppPreferencesUtils.putBoolean(context(), "dev_is_watch", true);

        // onReceive is called directly with an explicit intent, so no alarm has to fire; the wait
        // then polls the server until today's steps reach 4321.
        new AlarmReceiver().onReceive(context(), new Intent(context(), AlarmReceiver.class));
        waitUntil(30, () -> stub.steps(me.uid, today) == 4321);
    }

    @Test
    public void settingsShowTheWatchFirmware() throws Exception {
        AppPreferencesUtils.putBoolean(context(), "dev_is_watch", true);
        // The companion's version 2.1.4 is shown with a V prefix after the device label by the
        // time setup returns, with no wait.
        watch.firmwareVersion = "2.1.4";
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("麦步智能手表固件 V2.1.4", ((TextView) settings.findViewById(R.id.ido_version)).getText().toString());
    }
}

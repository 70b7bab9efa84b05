/*
 * Helpers shared by the sport tests. openMain launches the main screen and blocks until its
 * embedded today page shows its layout, and page reaches that embedded page so its views can be
 * found. The two upload helpers push record bytes through the app's own upload code and fail the
 * test at once unless that code returns 0.
 */
package com.valdatec.app.sport;

import static com.valdatec.app.AppTestSupport.startMain;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.ixtanix.peripheral.protocol.Ido2ProtocolData;
import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.biz.SportDataBiz;
import com.valdatec.app.ui.MainActivity;

import org.robolectric.android.controller.ActivityController;

/** What the sport tests share: band records uploaded with the app's code, and the main screen's today page. */
final class SportRecords {

    private SportRecords() {
    }

    /** Launches the app as Android does for the logged-in user, up to the main screen showing the today page. */
    static ActivityController<MainActivity> openMain() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // page(main.get()) is evaluated on every poll rather than once, so the wait follows
        // whatever page the main screen holds when the today layout turns visible.
        waitUntil(() -> page(main.get()).findViewById(R.id.today_main_layout).getVisibility() == View.VISIBLE);
        return main;
    }

    /** The page the main screen shows (embedded, so its views are found through it). */
    static Activity page(MainActivity main) {
        return main.getLocalActivityManager().getCurrentActivity();
    }

    /** As a wristband sync uploads them (upload.do). */
    static void uploadFromBand(int did, byte[] records) throws Exception {
        // A result of 0 is asserted here, so a failed upload stops the test at the upload and not
        // at a later check on shown data; the config, clue and goal holders are passed freshly
        // made.
        assertEquals(0, new SportDataBiz(AppTestSupport.context()).uploadPedometerWithNeedIssuedConfigDS(null, did, 80, (byte) 2,
                records, new Ido2ProtocolData.DataCfgBytes(), new Ido2ProtocolData.DataCluesBytes(),
                new Ido2ProtocolData.DataGoalBytes()));
    }

    /** As a watch sync uploads them (watchupload.do). */
    static void uploadFromWatch(byte[] records) throws Exception {
        // Same as above for the watch route, with a fixed watch id string and only a freshly made
        // goal holder.
        assertEquals(0, new SportDataBiz(AppTestSupport.context()).uploadPedometerWithNeedIssuedConfigDS(null, "obnetia123456",
                (byte) 111, records, new Ido2ProtocolData.DataGoalBytes()));
    }
}

/*
 * Checks that the today page's sync reads the bound band's records, shows their step total on the
 * gallery's selected page, empties the band and writes the user's id to it.
 */
package com.valdatec.app.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import backend.User;

import com.samsung.android.sdk.bt.gatt.DamaiBand;
import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.ui.DayDataActivity;
import com.valdatec.app.ui.support.Handler_Manager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TodaySyncTest {

    @After
    public void leaveRange() throws Exception {
        Bands.leaveRange();
    }

    /** The today page's sync, as the action bar's sync item sends it (MainActivity: message 3 to "today"). */
    @Test
    public void syncUploadsTheBandsRecordsAndShowsThem() throws Exception {
        User me = AppTestSupport.loggedInUser("Ann");
        // The band is bound to Ann and in range before the page opens, so the sync has a device to
        // read.
        DamaiBand band = Bands.boundInRange(me, 21234568);
        band.walk(System.currentTimeMillis() - 1800 * 1000L, 1234, 900, 40, 2, 100);

        DayDataActivity today = Robolectric.buildActivity(DayDataActivity.class).setup().get();
        // The sync message is sent only after the page's main layout is visible, that is, after
        // its first load.
        AppTestSupport.waitUntil(() -> today.findViewById(R.id.today_main_layout).getVisibility() == View.VISIBLE);
        Handler_Manager.getInstance().sentMessage(3, null, "today");

        Gallery gallery = today.findViewById(R.id.gallery);
        AppTestSupport.waitUntil(60, () -> "1234".equals(((TextView) gallery.getSelectedView().findViewById(R.id.mDay_Step_Data_v3)).getText().toString()));
        // An empty record list shows that the sync drained the band after uploading.
        assertTrue(band.records.isEmpty());
        assertEquals(Integer.parseInt(me.uid), band.userId);
    }
}

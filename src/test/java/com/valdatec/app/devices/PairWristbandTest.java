/*
 * Walks the pairing path from SetDeviceActivity through SetDeviceChoiceTypeActivity to
 * SetIDOActivity, building each screen from the intent its parent started. The scan must list the
 * one band in range. Confirming it must bind the band to the logged-in user on the backend, write
 * the user's id and name to the band and upload its records.
 */
package com.valdatec.app.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendStub;
import backend.User;

import com.samsung.android.sdk.bt.gatt.DamaiBand;
import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.ui.SetDeviceActivity;
import com.valdatec.app.ui.SetDeviceChoiceTypeActivity;
import com.valdatec.app.ui.SetIDOActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PairWristbandTest {

    @After
    public void leaveRange() throws Exception {
        Bands.leaveRange();
    }

    @Test
    public void pairsANewWristbandFromTheDeviceHub() throws Exception {
        User me = AppTestSupport.loggedInUser("Ann");
        DamaiBand band = Bands.inRange(21234567);
        band.walk(System.currentTimeMillis() - 3600 * 1000L, 500, 400, 20, 1, 60);

        SetDeviceActivity hub = Robolectric.buildActivity(SetDeviceActivity.class).setup().get();
        hub.findViewById(R.id.set_ido_banding).performClick();
        SetDeviceChoiceTypeActivity choice = Robolectric.buildActivity(SetDeviceChoiceTypeActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        choice.findViewById(R.id.set_ido_v2_banding).performClick();
        Intent next = shadowOf(choice).getNextStartedActivity();
        // With the default phoneType this choice leads to SetIDOActivity; DeviceScreensTest covers
        // the other branch.
        assertEquals(SetIDOActivity.class.getName(), next.getComponent().getClassName());
        SetIDOActivity screen = Robolectric.buildActivity(SetIDOActivity.class, next).setup().get();

        ListView list = screen.findViewById(R.id.device_scan_result);
        AppTestSupport.waitUntil(30, () -> list.isShown() && list.getAdapter().getCount() == 1);
        // getView builds a fresh row from the adapter for the one scanned band.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("New wristband", ((TextView) row.findViewById(R.id.ido_device_detail_username)).getText().toString());
        // 567 matches the last three digits of the id 21234567.
        assertEquals("567", ((TextView) row.findViewById(R.id.ido_device_detail_ido_no)).getText().toString());

        shadowOf(list).performItemClick(0);
        Bands.clickInDialog(R.id.ido_banding_confirm);
        AppTestSupport.waitUntil(60, () -> Bands.dialogShows(R.id.ido_banding_success_btn));
        assertEquals("Paired", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ido_banding_issucessful)).getText().toString());
        assertEquals(me.uid, BackendStub.start().device.ownerOf(band.id));
        // The band holds the id as an int, so the string uid is parsed.
        assertEquals(Integer.parseInt(me.uid), band.userId);
        assertEquals("Ann", band.shownName);
        // The records the walk left are gone, so the upload ran as part of pairing.
        assertTrue(band.records.isEmpty());
    }
}

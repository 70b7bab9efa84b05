/*
 * Runs a firmware upgrade from SettingActivity's ido_updata button on a bound DamaiBand at version
 * 5 and waits for the progress dialog to close. The band must then be at version 6 and out of its
 * bootloader, with its records synced and its configuration written.
 */
package com.valdatec.app.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import backend.User;

import com.samsung.android.sdk.bt.gatt.DamaiBand;
import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.ui.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {

    @After
    public void leaveRange() throws Exception {
        Bands.leaveRange();
    }

    /** The bundled ido.bin (version 6) goes to the band page by page; then the band syncs as usual. */
    @Test
    public void upgradesTheBandsFirmwareFromSettings() throws Exception {
        User me = AppTestSupport.loggedInUser("Ann");
        DamaiBand band = Bands.boundInRange(me, 21234573);
        // The walk leaves a record on the band, so the empty records checked at the end show that
        // the sync after the upgrade ran.
        band.walk(System.currentTimeMillis() - 1200 * 1000L, 200, 150, 8, 0, 20);
        assertEquals(5, band.firmwareVersion);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ido_updata).performClick();
        // The dialog is taken right after the click, and the test waits on this same one closing,
        // with the larger limit of 120 for the page-by-page transfer.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        AppTestSupport.waitUntil(120, () -> !progress.isShowing());

        assertEquals(6, band.firmwareVersion);
        assertFalse(band.bootloader);
        assertTrue(band.records.isEmpty());
        assertTrue(band.configured);
    }
}

/*
 * Pairs a walked DamaiBand for a new family member through PairPedometerForFamilyActivity, which
 * gets the member's name and avatar as extras. The first test checks the success dialog's text,
 * the member's backend account, friendship and uploaded steps, and what was written to the band.
 * The second adds a record the server refuses and checks that the records stay on the band.
 * pairForGrandma holds the scan, confirm and wait steps both tests share.
 */
package com.valdatec.app.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendStub;
import backend.User;

import com.samsung.android.sdk.bt.gatt.DamaiBand;
import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.ui.PairPedometerForFamilyActivity;
import com.valdatec.app.util.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PairForFamilyTest {

    @After
    public void leaveRange() throws Exception {
        Bands.leaveRange();
    }

    /** As AddFamilyMemberActivity hands over the member's name and avatar. */
    @Test
    public void createsTheMembersAccountWithTheWristbandAndUploadsForThem() throws Exception {
        User me = AppTestSupport.loggedInUser("Ann");
        DamaiBand band = Bands.inRange(21230042);
        band.walk(System.currentTimeMillis() - 3600 * 1000L, 300, 200, 10, 0, 30);
        pairForGrandma();

        TextView result = ShadowDialog.getLatestDialog().findViewById(R.id.ido_banding_issucessful);
        assertEquals("Grandma已经成为你的好友", result.getText().toString());
        BackendStub stub = BackendStub.start();
        // The member's account is found through the band's owner on the backend, so pairing must
        // have created it and bound the band to it.
        User grandma = stub.users.get(stub.device.ownerOf(band.id));
        assertEquals("Grandma", grandma.uname);
        assertEquals(5, stub.friend.status(me.uid, grandma.uid));
        assertEquals(300, stub.steps(grandma.uid, TimeUtils.format(System.currentTimeMillis(), "yyyy-MM-dd")));
        // The band holds the owner's id as an int, so the string uid is parsed for the comparison.
        assertEquals(Integer.parseInt(grandma.uid), band.userId);
        assertEquals("Grandma", band.shownName);
        assertTrue(band.records.isEmpty());
    }

    @Test
    public void anUploadTheServerRefusesStaysOnTheBand() throws Exception {
        AppTestSupport.loggedInUser("Ann");
        DamaiBand band = Bands.inRange(21230043);
        band.walk(System.currentTimeMillis() - 3600 * 1000L, 300, 200, 10, 0, 30);
        // a record of a type the server can't read: it refuses the upload (2100)
        band.records.add(new byte[] {(byte) 0xEE, 0, 0, 0, 0});
        pairForGrandma();
        // The walk left one record and one more was added; both stay because the upload was
        // refused, two in all.
        assertEquals(2, band.records.size());
    }

    private static void pairForGrandma() throws Exception {
        Intent intent = new Intent(AppTestSupport.context(), PairPedometerForFamilyActivity.class)
                .putExtra("familyMemberName", "Grandma")
                .putExtra("familyMemberAvatar", new byte[] {1, 2, 3});
        PairPedometerForFamilyActivity screen = Robolectric.buildActivity(PairPedometerForFamilyActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.device_scan_result);
        // The scan is awaited with a limit of 30 and must list exactly one row, the one band in
        // range.
        AppTestSupport.waitUntil(30, () -> list.isShown() && list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        Bands.clickInDialog(R.id.ido_banding_confirm);
        // Both tests read their outcome only after the success button shows, even the one whose
        // upload is refused.
        AppTestSupport.waitUntil(60, () -> Bands.dialogShows(R.id.ido_banding_success_btn));
    }
}

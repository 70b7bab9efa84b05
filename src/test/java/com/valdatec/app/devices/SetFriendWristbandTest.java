/*
 * Checks that binding a scanned band for a relative moves the relative's device record from the
 * old band to the new one, uploads the new band's steps under the relative's id, and writes the
 * relative's id and name to the band. The relative's account is created against the backend stub,
 * the ranking fetch makes the relative's profile reachable, and the profile's change-device button
 * leads into the scan screen. There the one band in range is picked and confirmed in the bind
 * dialog.
 */
package com.valdatec.app.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import backend.BackendStub;

import com.samsung.android.sdk.bt.gatt.DamaiBand;
import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.biz.FamilyMemberBiz;
import com.valdatec.app.biz.FriendRankingBiz;
import com.valdatec.app.ui.PersonInfoActivity;
import com.valdatec.app.ui.SetFriendIDOActivity;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetFriendWristbandTest {

    /**
     * Runs after every test so that a band put in range here is not found by a later test's scan.
     */
    @After
    public void leaveRange() throws Exception {
        Bands.leaveRange();
    }

    /** A relative's new wristband, from their profile's change-device button. */
    @Test
    public void bindsTheNewWristbandToTheRelativeAndUploadsForThem() throws Exception {
        AppTestSupport.loggedInUser("Ann");
        BackendStub stub = BackendStub.start();
        stub.device.activate(21230007);
        // A return of 0 means the account was created, bound to the old band 21230007. The new
        // relative's id is read from preferences right after, so this call must come first.
        assertEquals(0, new FamilyMemberBiz(AppTestSupport.context()).createFamilyMemberAccount("Grandpa", new byte[] {1}, 21230007));
        String grandpa = AppPreferencesUtils.getString(AppTestSupport.context(), "family_member_user_id");
        DamaiBand band = Bands.inRange(21230008);
        // The 120 passed here is the step total the backend must hold for the relative today once
        // the bind has finished.
        band.walk(System.currentTimeMillis() - 600 * 1000L, 120, 90, 5, 0, 12);

        // the ranking lists Grandpa as a relative, whose profile then offers the change-device button
        assertEquals(0, new FriendRankingBiz(AppTestSupport.context()).queryDS(1, 1000));
        // UID carries the relative's id, and the change-device button must forward it unchanged,
        // which is checked once the button is clicked.
        Intent toProfile = new Intent(AppTestSupport.context(), PersonInfoActivity.class).putExtra("UID", grandpa)
                .putExtra("MYSTEPS", "0").putExtra("ISFRIEND", true);
        PersonInfoActivity profile = Robolectric.buildActivity(PersonInfoActivity.class, toProfile).setup().get();
        View change = profile.findViewById(R.id.change_ido_btn);
        assertEquals(View.VISIBLE, change.getVisibility());
        change.performClick();
        Intent intent = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(grandpa, intent.getStringExtra("UID"));
        SetFriendIDOActivity screen = Robolectric.buildActivity(SetFriendIDOActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.device_scan_result);
        // The scan runs asynchronously, so the test polls until the shown list holds exactly one
        // band, the one put in range above.
        AppTestSupport.waitUntil(30, () -> list.isShown() && list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        Bands.clickInDialog(R.id.ido_banding_confirm);
        AppTestSupport.waitUntil(60, () -> Bands.dialogShows(R.id.ido_banding_success_btn));

        // The new band now belongs to the relative and the old band to no one, so a bind replaces
        // the relative's device rather than adding a second one.
        assertEquals(grandpa, stub.device.ownerOf(band.id));
        assertNull(stub.device.ownerOf(21230007));
        assertEquals(120, stub.steps(grandpa, TimeUtils.format(System.currentTimeMillis(), "yyyy-MM-dd")));
        // The band carries the relative's numeric id and name, not the logged-in user's.
        assertEquals(Integer.parseInt(grandpa), band.userId);
        assertEquals("Grandpa", band.shownName);
    }
}

/*
 * Sets up a relative for the logged-in user with FamilyMemberBiz, binds a walked DamaiBand to
 * them, loads the friend ranking and opens PersonInfoActivity for the relative. The help-upload
 * button is pressed twice. The first press, with Bluetooth unsupported and bt_state_cfg at 1, must
 * end in a failure toast and a closed dialog. The second, with both restored, must upload the
 * band's 456 steps under the relative's id and empty the band's records.
 */
package com.valdatec.app.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import backend.BackendStub;

import com.samsung.android.sdk.bt.gatt.DamaiBand;
import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.biz.FamilyMemberBiz;
import com.valdatec.app.biz.FriendRankingBiz;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.ui.PersonInfoActivity;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpFriendUploadTest {

    @After
    public void leaveRange() throws Exception {
        Bands.leaveRange();
    }

    /** A relative's wristband set up on this phone: their profile's help-upload button syncs it for them. */
    @Test
    public void uploadsTheRelativesBandFromTheirProfile() throws Exception {
        AppTestSupport.loggedInUser("Ann");
        DamaiBand band = Bands.inRange(21230010);
        // The account is created with the band's id, and its new user id is then read from the
        // family_member_user_id preference.
        assertEquals(0, new FamilyMemberBiz(AppTestSupport.context()).createFamilyMemberAccount("Grandma", new byte[] {1}, band.id));
        String grandma = AppPreferencesUtils.getString(AppTestSupport.context(), "family_member_user_id");
        assertEquals(0, new UserDeviceRelationBiz(AppTestSupport.context()).bindUserPedometerDS(grandma, band.id));
        // The walk started 1500 seconds, or 25 minutes, ago and gives the band 456 steps.
        band.walk(System.currentTimeMillis() - 1500 * 1000L, 456, 300, 15, 1, 40);
        // The ranking page loaded the friends, the relative among them.
        assertEquals(0, new FriendRankingBiz(AppTestSupport.context()).queryDS(1, 1000));

        // The extras make the relative the profile's subject and mark them as a friend.
        Intent intent = new Intent(AppTestSupport.context(), PersonInfoActivity.class)
                .putExtra("UID", grandma).putExtra("UNAME", "Grandma").putExtra("ISFRIEND", true);
        PersonInfoActivity profile = Robolectric.buildActivity(PersonInfoActivity.class, intent).setup().get();
        // the profile shows the statistics it fetched, and with them has read the relative's wristband
        TextView usedDays = profile.findViewById(R.id.mPerson_Used_Days);
        // Waiting for the used-days text lets the profile finish loading before the button is
        // looked for, which then gets its own limit of 5.
        AppTestSupport.waitUntil(() -> usedDays.length() > 0);
        AppTestSupport.waitUntil(5, () -> profile.findViewById(R.id.help_friend_upload_btn).isShown());
        // a try that finds no Bluetooth, on Bluetooth the app had opened itself, fails, closes its
        // dialog and leaves the connector free for the next
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        AppPreferencesUtils.putInt(AppTestSupport.context(), "bt_state_cfg", 1);
        profile.findViewById(R.id.help_friend_upload_btn).performClick();
        // Both the failure toast and the closed dialog are required, so a failure that leaves its
        // dialog open does not pass.
        AppTestSupport.waitUntil(() -> "上传失败,请重试".equals(ShadowToast.getTextOfLatestToast())
                && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        AppPreferencesUtils.putInt(AppTestSupport.context(), "bt_state_cfg", 0);
        profile.findViewById(R.id.help_friend_upload_btn).performClick();

        AppTestSupport.waitUntil(60, () -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // Steps are checked under the relative's id for today's local date, not under the
        // logged-in user.
        assertEquals(456, BackendStub.start().steps(grandma, TimeUtils.format(System.currentTimeMillis(), "yyyy-MM-dd")));
        assertTrue(band.records.isEmpty());
    }
}

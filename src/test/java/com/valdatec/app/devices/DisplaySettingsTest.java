/*
 * Opens SetIDOV2MenuActivity for a user bound to an activated band that is not in range, and waits
 * for the display options loaded from the backend. It then turns off distance, hand and auto sync
 * and leaves with the back key. Leaving must show the two-choice notice, store the new display
 * config on the backend and set the auto_sync_switch preference to 0.
 */
package com.valdatec.app.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import backend.BackendStub;
import backend.User;

import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.biz.UserDeviceRelationBiz;
import com.valdatec.app.ui.SetIDOV2MenuActivity;
import com.valdatec.app.ui.widget.Switch;
import com.valdatec.app.util.AppPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest {

    /** No config stored on the phone yet: it comes from the stand-in, and leaving saves the changes. */
    @Test
    public void showsTheConfigFromTheServerAndSavesChangesOnLeaving() throws Exception {
        User me = AppTestSupport.loggedInUser("Ann");
        BackendStub stub = BackendStub.start();
        // Only the backend activation is made; no DamaiBand joins the range, so no leaveRange is
        // needed afterwards.
        stub.device.activate(21234570);
        assertEquals(0, new UserDeviceRelationBiz(AppTestSupport.context()).bindUserPedometerDS(me.uid, 21234570));

        SetIDOV2MenuActivity screen = Robolectric.buildActivity(SetIDOV2MenuActivity.class).setup().get();
        CheckBox distance = screen.findViewById(R.id.chk_show_distance);
        Switch hand = screen.findViewById(R.id.set_hand_type);
        Switch autoSync = screen.findViewById(R.id.set_autoSync_type);
        // The config arrives asynchronously; the checked distance box shows it has loaded before
        // the other switches are read.
        AppTestSupport.waitUntil(() -> distance.isChecked());
        assertTrue(hand.isChecked());
        assertTrue(autoSync.isChecked());

        distance.performClick();
        hand.performClick();
        autoSync.performClick();
        // The back key is what leads to the save and to the dialog this test waits for.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_two_choices_first_line);
        assertEquals("显示内容已修改，\n下次上传数据时生效。", message.getText().toString());
        // After the distance box was unchecked, the first entry is 0xFFF with the value 2 cleared:
        // 4095 & ~2 = 4093.
        assertArrayEquals(new int[] {0xFFF & ~2, 1}, stub.device.displayConfig(me.uid));
        assertEquals(0, AppPreferencesUtils.getInt(AppTestSupport.context(), "auto_sync_switch"));
    }
}

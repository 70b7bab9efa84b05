/*
 * Opens the device screens that need no band. With BleConnector.phoneType forced to
 * NO_SUPPORT_BLE_PHONE, choosing set_ido_v2_banding leads to NEWBlueToothAdapterNoticeActivity,
 * whereas PairWristbandTest, with the default type, reaches SetIDOActivity. The test then checks
 * the first tip and the confirm dialog of PairWristbandActivity, and the message of
 * SuccessBindWatchActivity, reading each by its child position in the layout.
 */
package com.valdatec.app.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtanix.ble.BleConnector;
import com.valdatec.app.R;
import com.valdatec.app.ui.NEWBlueToothAdapterNoticeActivity;
import com.valdatec.app.ui.PairWristbandActivity;
import com.valdatec.app.ui.SetDeviceChoiceTypeActivity;
import com.valdatec.app.ui.SuccessBindWatchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

    @Test
    public void noticeAndPairingScreensOpenWithTheirLayouts() {
        // phoneType is static and outlives this test, so its value is saved here and restored in
        // finally, even when an assertion fails.
        int phoneType = BleConnector.phoneType;
        BleConnector.phoneType = BleConnector.NO_SUPPORT_BLE_PHONE;
        try {
            SetDeviceChoiceTypeActivity choice = Robolectric.buildActivity(SetDeviceChoiceTypeActivity.class).setup().get();
            choice.findViewById(R.id.set_ido_v2_banding).performClick();
            Intent next = shadowOf(choice).getNextStartedActivity();
            assertEquals(NEWBlueToothAdapterNoticeActivity.class.getName(), next.getComponent().getClassName());
            NEWBlueToothAdapterNoticeActivity notice = Robolectric.buildActivity(NEWBlueToothAdapterNoticeActivity.class, next).setup().get();
            assertTrue(notice.getWindow().getDecorView().isShown());
        } finally {
            BleConnector.phoneType = phoneType;
        }

        // Nothing here adds a band, so the class needs no leaveRange hook.
        PairWristbandActivity pair = Robolectric.buildActivity(PairWristbandActivity.class).setup().get();
        // Idling the main looper lets posted work run before the tip and the latest dialog are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup steps = pair.findViewById(R.id.llyt_pair_wristband);
        // The tip is the first child of the first step row; a change in that layout's order moves
        // it.
        TextView tip = (TextView) ((ViewGroup) steps.getChildAt(0)).getChildAt(0);
        assertEquals("Charge the wristband and keep it near the phone.", tip.getText().toString());
        TextView question = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_two_choices_first_line);
        assertEquals("确认要配对", question.getText().toString());

        SuccessBindWatchActivity success = Robolectric.buildActivity(SuccessBindWatchActivity.class).setup().get();
        // android.R.id.content holds the inflated layout as child 0, and child 1 of that layout is
        // the message TextView.
        ViewGroup page = (ViewGroup) ((ViewGroup) success.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Your watch is paired. Its steps now reach the app.", ((TextView) page.getChildAt(1)).getText().toString());
    }
}

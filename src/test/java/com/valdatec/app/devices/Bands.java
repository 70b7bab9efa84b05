/*
 * Shared fixtures for the device tests. inRange resets the phone's Bluetooth, creates a DamaiBand,
 * names its remote device in Robolectric's shadow, adds it to the static DamaiBand.inRange list
 * and activates its id on the backend. boundInRange also binds the band to a user. The band list
 * and BleConnector's instance are static, so every test that uses them calls leaveRange
 * afterwards. The dialog helpers read Robolectric's latest dialog.
 */
package com.valdatec.app.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;

import backend.BackendStub;
import backend.User;

import com.ixtanix.ble.BleConnector;
import com.samsung.android.sdk.bt.gatt.DamaiBand;
import com.valdatec.app.AppTestSupport;
import com.valdatec.app.biz.UserDeviceRelationBiz;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowDialog;

/** What the device tests share: a wristband in range of the phone's Bluetooth, and its dialogs. */
final class Bands {

    private Bands() {
    }

    /** An activated wristband with this id in range of the phone's Bluetooth, its S4 stack afresh. */
    static DamaiBand inRange(int id) throws Exception {
        // Starts from Bluetooth with no band in range, so after this call the new band is the only
        // one added.
        AppTestSupport.bluetoothWithNoBandInRange();
        DamaiBand band = new DamaiBand(id);
        // Under Robolectric a device's name is what its shadow holds; the stack hands the band's.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(band.address)).setName(band.name);
        DamaiBand.inRange.add(band);
        // Activation happens here, so plain and bound bands alike are known to the backend.
        BackendStub.start().device.activate(id);
        return band;
    }

    /** An activated wristband with this id in range, bound to the user through the app. */
    static DamaiBand boundInRange(User user, int id) throws Exception {
        DamaiBand band = inRange(id);
        // The binding goes through UserDeviceRelationBiz, which must return 0 or the test fails at
        // this point.
        assertEquals(0, new UserDeviceRelationBiz(AppTestSupport.context()).bindUserPedometerDS(user.uid, id));
        return band;
    }

    /** Takes the bands away and drops the connector, so no later test meets them. */
    static void leaveRange() throws Exception {
        DamaiBand.inRange.clear();
        // BleConnector keeps its instance in a private static field named instance; reflection
        // sets it to null, so the next test does not reuse a connector tied to this test's bands.
        Field instance = BleConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Whether the latest dialog shows the view with this id. */
    static boolean dialogShows(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The null checks let waitUntil poll this before any dialog exists: it returns false
        // instead of throwing.
        View view = dialog == null ? null : dialog.findViewById(id);
        // The dialog must be showing and the view shown, so a dismissed dialog that is still the
        // latest counts as not showing.
        return dialog != null && dialog.isShowing() && view != null && view.isShown();
    }

    static void clickInDialog(int id) {
        // Assumes a latest dialog that holds the view; otherwise the call throws
        // NullPointerException.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }
}

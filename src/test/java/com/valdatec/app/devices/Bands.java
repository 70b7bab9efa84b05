package com.valdatec.app.devices;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import backend.BackendStub;

import com.ixtanix.ble.BleConnector;
import com.ixtanix.ble.samsung.S4BleService;
import com.samsung.android.sdk.bt.gatt.DamaiBand;
import com.valdatec.app.service.SyncData;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the device tests share: a wristband in range of the phone's Bluetooth, and waiting. */
final class Bands {

    private Bands() {
    }

    /**
     * An activated wristband with this id in range. The phone's adapter is on and the app's S4
     * stack starts afresh, as in a new process: its connector is new, its bound service is
     * created as Android would create it, and wake locks can be had (a log-out stops them).
     */
    static DamaiBand inRange(int id) throws Exception {
        Field instance = BleConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field exit = SyncData.PowerManagerProxy.class.getDeclaredField("exit");
        exit.setAccessible(true);
        exit.set(null, false);
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, S4BleService.class),
                Robolectric.setupService(S4BleService.class).onBind(null));
        DamaiBand.inRange.clear();
        DamaiBand band = new DamaiBand(id);
        // Under Robolectric a device's name is what its shadow holds; the stack hands the band's.
        shadowOf(adapter.getRemoteDevice(band.address)).setName(band.name);
        DamaiBand.inRange.add(band);
        BackendStub.start().device.activate(id);
        return band;
    }

    /** Takes the bands away and drops the connector, so no later test meets them. */
    static void leaveRange() throws Exception {
        DamaiBand.inRange.clear();
        Field instance = BleConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper, its clock too (for delayed posts), until the condition holds. */
    static void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Whether the latest dialog shows the view with this id. */
    static boolean dialogShows(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog == null ? null : dialog.findViewById(id);
        return dialog != null && dialog.isShowing() && view != null && view.isShown();
    }

    static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }
}

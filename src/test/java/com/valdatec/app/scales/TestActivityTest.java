/*
 * Drives each button of the scale setup screen against a scale process started for every test,
 * checking the toasts shown and the configuration the scale holds afterwards. The setup sets the
 * scale address property before the scale starts and before the activity is built, so both use the
 * same address. The click helper taps a button and then waits for each expected toast in turn.
 */
package com.valdatec.app.scales;

import static com.valdatec.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.valdatec.app.R;
import com.valdatec.app.ui.TestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import scale.ScaleStub;

/** The scales' setup screen: each button against the stand-in scale. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    private ScaleStub scale;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // the app's setting for the scale's address: this machine, never the scale's private one
        System.setProperty("scales.address", System.getProperty("backend.address", "127.0.0.1"));
        scale = ScaleStub.start();
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    private void click(int id, String... toasts) throws InterruptedException {
        activity.findViewById(id).performClick();
        for (String toast : toasts) {
            // Each expected toast is awaited in the order given; one that never shows fails the
            // wait.
            waitUntil(() -> ShadowToast.showedToast(toast));
        }
    }

    @Test
    public void closesSetup() throws Exception {
        click(R.id.btn_close, "关闭配置结果：true");
        assertFalse(scale.setupOpen);
    }

    @Test
    public void readsWifiHotspotsOverSeveralChunks() throws Exception {
        // Clearing the list first leaves exactly the five hotspots added below.
        scale.wifiList = "";
        scale.addHotspot("home", "00:11:22:33:44:55", -40, 6, "on", "WPA2-PSK", "Infra");
        scale.addHotspot("office", "00:11:22:33:44:66", -70, 11, "on", "WPA-PSK", "Infra");
        scale.addHotspot("(Unknown)", "00:11:22:33:44:77", -80, 1, "off", "OPEN", "Infra");
        scale.addHotspot("cafe", "00:11:22:33:44:88", -60, 1, "off", "OPEN", "Infra");
        scale.addHotspot("my home 5G", "00:11:22:33:44:99", -50, 36, "on", "WPA2-PSK", "Infra");
        // Five hotspots are added but the count is 4 and the listed names leave out "(Unknown)",
        // so that entry is expected to be dropped from the result.
        click(R.id.btn_get_wifi_hotspots, "读取Wi-Fi配置结果：4个热点", "home", "office", "cafe", "my home 5G");
    }

    @Test
    public void readsNetConfig() throws Exception {
        scale.netConfig = "home secret\n";
        // The single line "home secret" reads as one configuration, split at the space into name
        // and password and shown as "home : secret".
        click(R.id.btn_get_net_configs, "读取网络配置结果：1个配置", "home : secret");
    }

    @Test
    public void writesNetConfig() throws Exception {
        click(R.id.btn_set_net_configs, "发送网络配置结果：true");
        // The screen writes its own two fixed entries, one per line, replacing what the scale
        // held.
        assertEquals("miantiao bugaosuni\nmifan jiong\n", scale.netConfig);
    }

    @Test
    public void readsUserConfig() throws Exception {
        scale.userConfig = "7 650\n";
        // The line "7 650" reads back with its first field prefixed by U, as "U7 : 650".
        click(R.id.btn_get_user_configs, "读取用户配置结果：1个配置", "U7 : 650");
    }

    @Test
    public void writesUserConfig() throws Exception {
        click(R.id.btn_set_user_configs, "发送用户配置结果：true");
        assertEquals("luo 680\nbo 750\n", scale.userConfig);
    }
}

package com.valdatec.app.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.ixtanix.peripheral.protocol.Ido2ProtocolData;
import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.biz.SportDataBiz;
import com.valdatec.app.ui.EntryActivity;
import com.valdatec.app.ui.MainActivity;
import com.valdatec.app.ui.ThemeActivity;
import com.valdatec.app.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the sport tests share: a band's records as the band sends them (UTC clock, little-endian),
 * uploaded with the app's code; the app's start up to the main screen; waiting.
 */
final class SportRecords {

    private SportRecords() {
    }

    /**
     * Launches the app as Android does for the logged-in user: entry, theme (its preloads), then
     * the main screen with the today page embedded. The embedding (LocalActivityManager) asks on
     * Android 15 whether the page is an SDK-sandbox activity, which Robolectric can't answer; with
     * that flag off it goes as on older Androids.
     */
    static ActivityController<MainActivity> openMain() throws Exception {
        // registration leaves the user an avatar, without which the entry screen asks for one
        assertEquals(0, new ImageBiz(AppTestSupport.context()).uploadAvatarDS(
                AppTestSupport.context().getResources().openRawResource(R.drawable.avatar_default)));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();
        ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class, nextStarted(entry)).setup().get();
        Intent toMain = nextStarted(theme);
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        waitUntil(() -> page(main.get()).findViewById(R.id.today_main_layout).getVisibility() == View.VISIBLE);
        return main;
    }

    /** The page the main screen shows (embedded, so its views are found through it). */
    static Activity page(MainActivity main) {
        return main.getLocalActivityManager().getCurrentActivity();
    }

    private static Intent nextStarted(Activity activity) throws InterruptedException {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Galleries select as on a phone: after layout, not at once in setSelection (Robolectric's default). */
    static void realSpinnerSelection(boolean on) {
        System.setProperty("robolectric.useRealSpinnerSelection", String.valueOf(on));
    }

    /**
     * Runs the main looper until the condition holds, while worker threads go on. Its clock moves
     * 10 ms a round and each round runs the tasks then due once, so delayed posts and the gallery's
     * self-posting scroll animation come to their end.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (int i = 0; i < 100 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            Thread.sleep(2);
        }
    }

    /** A day's totals (0xF2), stamped at the end of the local day that starts at dayStart. */
    static byte[] day(long dayStart, int steps, int metres, int kcal, int floors) {
        return totals(0xF2, TimeUtils.modDay(dayStart, 1), steps, metres, kcal, floors);
    }

    /** Today's totals so far (0xF4). */
    static byte[] today(int steps, int metres, int kcal, int floors) {
        return totals(0xF4, System.currentTimeMillis(), steps, metres, kcal, floors);
    }

    /** Five minutes (0xF1) from start, stamped at their end. */
    static byte[] fiveMinutes(long start, int steps, int metres, int kcal, int floors) {
        byte[] b = new byte[11];
        b[0] = (byte) 0xF1;
        putInt(b, 1, time(start + 5 * 60 * 1000L));
        putInt(b, 5, steps | (metres / 10) << 12 | kcal << 23);
        putShort(b, 9, floors | (steps / 10) << 6);
        return b;
    }

    static byte[] join(byte[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] record : records) {
            out.write(record, 0, record.length);
        }
        return out.toByteArray();
    }

    /** As a wristband sync uploads them (upload.do). */
    static void uploadFromBand(int did, byte[] records) throws Exception {
        assertEquals(0, new SportDataBiz(AppTestSupport.context()).uploadPedometerWithNeedIssuedConfigDS(null, did, 80, (byte) 2,
                records, new Ido2ProtocolData.DataCfgBytes(), new Ido2ProtocolData.DataCluesBytes(),
                new Ido2ProtocolData.DataGoalBytes()));
    }

    /** As a watch sync uploads them (watchupload.do). */
    static void uploadFromWatch(byte[] records) throws Exception {
        assertEquals(0, new SportDataBiz(AppTestSupport.context()).uploadPedometerWithNeedIssuedConfigDS(null, "obnetia123456",
                (byte) 111, records, new Ido2ProtocolData.DataGoalBytes()));
    }

    private static byte[] totals(int type, long stamp, int steps, int metres, int kcal, int floors) {
        byte[] b = new byte[17];
        b[0] = (byte) type;
        putInt(b, 1, time(stamp));
        putInt(b, 5, steps);
        putShort(b, 9, metres / 10);
        putShort(b, 11, kcal);
        putShort(b, 13, floors);
        putShort(b, 15, steps / 10);
        return b;
    }

    private static int time(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        return (c.get(Calendar.YEAR) - 2012) | (c.get(Calendar.MONTH) + 1) << 6 | c.get(Calendar.DAY_OF_MONTH) << 10
                | c.get(Calendar.HOUR_OF_DAY) << 15 | c.get(Calendar.MINUTE) << 20 | c.get(Calendar.SECOND) << 26;
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >>> (8 * i));
        }
    }

    private static void putShort(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >>> 8);
    }
}

package com.valdatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.TextView;

import backend.BackendStub;
import backend.User;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.ixtanix.ble.BleConnector;
import com.ixtanix.ble.samsung.S4BleService;
import com.samsung.android.sdk.bt.gatt.DamaiBand;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.biz.LoginBiz;
import com.valdatec.app.db.DatabaseHelper;
import com.valdatec.app.service.SyncData;
import com.valdatec.app.ui.EntryActivity;
import com.valdatec.app.ui.MainActivity;
import com.valdatec.app.ui.ThemeActivity;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.SecurityUtils;
import com.valdatec.app.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the app's tests share: the backend stand-in, users and what other users do on it, the
 * app's start, waiting, the phone's Bluetooth, and band records as the band sends them.
 */
public final class AppTestSupport {

    private static final AtomicInteger sNextAccount = new AtomicInteger((int) (System.nanoTime() % 1000000));

    private AppTestSupport() {
    }

    /**
     * A gallery's setSelection as on a device: applied by the next layout, which keeps it within
     * the items (Robolectric's own shadow reports the raw position to the listener at once).
     */
    @Implements(AbsSpinner.class)
    public static class DeviceSpinner extends ShadowAdapterView {
    }

    /** Starts the backend stand-in and forgets the database of the test before, as a new process would. */
    public static BackendStub backend() throws Exception {
        for (String name : new String[] {"sDbHelper", "sDb", "sUserId"}) {
            Field field = DatabaseHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        return BackendStub.start();
    }

    /** Has the stand-in answer the path with this code, until the returned handle is closed. */
    public static AutoCloseable answering(String path, int code) throws Exception {
        BackendStub stub = BackendStub.start();
        Field field = BackendStub.class.getDeclaredField("mRoutes");
        field.setAccessible(true);
        BackendStub.Api api = ((Map<?, BackendStub.Api>) field.get(stub)).get(path);
        stub.route(path, c -> {
            throw new BackendStub.Reply(code, "refused");
        });
        return () -> stub.route(path, api);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone number no test used before. */
    public static String newAccount() {
        return String.format("139%08d", sNextAccount.incrementAndGet());
    }

    /** Registers an account on the stand-in, with the password as the app sends it. */
    public static User registerOnServer(String account, String password) throws Exception {
        User user = backend().newUser(account);
        user.password = SecurityUtils.encrypt(password);
        return user;
    }

    /** Another user, registered on the stand-in only (password secret123). */
    public static User other(String name) throws Exception {
        User user = registerOnServer(newAccount(), "secret123");
        user.uname = name;
        return user;
    }

    /** Registers a named user and logs the app in as that user, through the app's own log-in. */
    public static User loggedInUser(String name) throws Exception {
        User user = other(name);
        assertEquals(0, new LoginBiz(context()).loginDS(user.account, "secret123", null));
        return user;
    }

    /** A user as registration leaves one (a name and an avatar), logged in through the app. */
    public static User registeredUser(String name) throws Exception {
        return logIn(other(name));
    }

    /**
     * Logs the app in as the user, on a phone without an earlier session's database; an avatar is
     * uploaded as registration does.
     */
    public static User logIn(User user) throws Exception {
        backend();
        assertEquals(0, new LoginBiz(context()).loginDS(user.account, "secret123", null));
        if (user.avatar == null) {
            assertEquals(0, new ImageBiz(context()).uploadAvatarDS(
                    context().getResources().openRawResource(R.drawable.avatar_default)));
        }
        return user;
    }

    /** Another user does something on the stand-in, as that user's own app would: as(bob, "/v2/friend/add.do", "fid", uid). */
    public static String as(User user, String path, String... params) throws Exception {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("token", BackendStub.start().issueToken(user)));
        for (int i = 0; i < params.length; i += 2) {
            pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
        }
        return HttpUtils.postFormForString(context(), "https://ias1.example" + path, pairs);
    }

    /** The user's watch uploads the records to the stand-in (watchupload.do), as that user's app would. */
    public static void watchUpload(User user, byte[] records) throws Exception {
        List<FormBodyPart> parts = new ArrayList<FormBodyPart>();
        parts.add(new FormBodyPart("token", new StringBody(BackendStub.start().issueToken(user), StandardCharsets.UTF_8)));
        parts.add(new FormBodyPart("timeZone", new StringBody(String.valueOf(TimeUtils.getTimeZone()), StandardCharsets.UTF_8)));
        parts.add(new FormBodyPart("sportData", new ByteArrayBody(records, "sport.bin")));
        HttpUtils.postMultiForString(context(), "https://ias1.example/v2/pedometer/data/watchupload.do", parts);
    }

    /** Runs the main looper until the condition holds (15 s at most), while the app's worker threads go on. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        waitUntil(15, condition);
    }

    /**
     * Runs the main looper until the condition holds, while the app's worker threads go on. Its
     * clock moves 10 ms a round and each round runs the tasks then due (100 at most), so delayed
     * posts come and self-posting animations (a gallery's scroll) come to their end.
     */
    public static void waitUntil(int seconds, BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (int i = 0; i < 100 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            Thread.sleep(4);
        }
    }

    /** The text of the TextView with the id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the activity's TextView with the id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the activity starts another one and returns its intent. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the entry screen with the intent and follows the app through the theme screen's preloads; returns the main screen's intent. */
    public static Intent throughTheme(Intent toEntry) throws InterruptedException {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, toEntry).setup().get();
        ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class, nextStarted(entry)).setup().get();
        Intent main = nextStarted(theme);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    /** Launches the app as Android does and follows it up to the main screen, whose intent it returns. */
    public static Intent startApp() throws InterruptedException {
        return throughTheme(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Launches the app and returns its main screen. */
    public static ActivityController<MainActivity> startMain() throws InterruptedException {
        return openMain(startApp());
    }

    /**
     * Opens the main screen. Its pages are embedded through LocalActivityManager, whose launch on
     * Android 15 first asks whether the page is an SDK-sandbox activity, a question Robolectric's
     * package manager can't answer; with that (sandbox) flag off, the launch goes as on older Androids.
     */
    public static ActivityController<MainActivity> openMain(Intent toMain) {
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        return Robolectric.buildActivity(MainActivity.class, toMain).setup();
    }

    /**
     * Taps the avatar, chooses the album or the camera in the menu, and answers that app and the
     * crop as they would, with the given picture.
     */
    public static void pickAvatar(Activity activity, int avatarId, int optionId, Bitmap picture) {
        String action = optionId == R.id.use_camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK;
        ComponentName app = new ComponentName("com.example.photos", "com.example.photos.Photos");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = optionId == R.id.use_camera ? new IntentFilter(action) : IntentFilter.create(action, "image/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);

        activity.findViewById(avatarId).performClick();
        ShadowDialog.getLatestDialog().findViewById(optionId).performClick();
        Intent photo = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        assertEquals(action, photo.getAction());
        shadowOf(activity).receiveResult(photo, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
    }

    /**
     * The phone's adapter on and the app's S4 stack afresh, as in a new process: its connector is
     * new, its bound service is created as Android would create it, and wake locks can be had (a
     * log-out stops them). No wristband is in range.
     */
    public static void bluetoothWithNoBandInRange() throws Exception {
        Field instance = BleConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field exit = SyncData.PowerManagerProxy.class.getDeclaredField("exit");
        exit.setAccessible(true);
        exit.set(null, false);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, S4BleService.class),
                Robolectric.setupService(S4BleService.class).onBind(null));
        DamaiBand.inRange.clear();
    }

    /** A day's totals (0xF2) as the band sends them, stamped at the end of the local day that starts at dayStart. */
    public static byte[] day(long dayStart, int steps, int metres, int kcal, int floors) {
        return totals(0xF2, TimeUtils.modDay(dayStart, 1), steps, metres, kcal, floors);
    }

    /** Today's totals so far (0xF4). */
    public static byte[] today(int steps, int metres, int kcal, int floors) {
        return totals(0xF4, System.currentTimeMillis(), steps, metres, kcal, floors);
    }

    /** Five minutes (0xF1) from start, stamped at their end. */
    public static byte[] fiveMinutes(long start, int steps, int metres, int kcal, int floors) {
        byte[] b = new byte[11];
        b[0] = (byte) 0xF1;
        put(b, 1, time(start + 5 * 60 * 1000L), 4);
        put(b, 5, steps | (metres / 10) << 12 | kcal << 23, 4);
        put(b, 9, floors | (steps / 10) << 6, 2);
        return b;
    }

    public static byte[] join(byte[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] record : records) {
            out.write(record, 0, record.length);
        }
        return out.toByteArray();
    }

    /** A totals record: type, the band's clock (UTC), then little-endian fields. */
    private static byte[] totals(int type, long stamp, int steps, int metres, int kcal, int floors) {
        byte[] b = new byte[17];
        b[0] = (byte) type;
        put(b, 1, time(stamp), 4);
        put(b, 5, steps, 4);
        put(b, 9, metres / 10, 2);
        put(b, 11, kcal, 2);
        put(b, 13, floors, 2);
        put(b, 15, steps / 10, 2);
        return b;
    }

    /** The band's packed UTC time: year-2012, month, day, hour, minute, second in 6/4/5/5/6/6 bits. */
    private static int time(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        return (c.get(Calendar.YEAR) - 2012) | (c.get(Calendar.MONTH) + 1) << 6 | c.get(Calendar.DAY_OF_MONTH) << 10
                | c.get(Calendar.HOUR_OF_DAY) << 15 | c.get(Calendar.MINUTE) << 20 | c.get(Calendar.SECOND) << 26;
    }

    private static void put(byte[] b, int at, int value, int length) {
        for (int i = 0; i < length; i++) {
            b[at + i] = (byte) (value >>> (8 * i));
        }
    }
}

package com.valdatec.app.personal;

import static com.valdatec.app.AppTestSupport.backend;
import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.newAccount;
import static com.valdatec.app.AppTestSupport.registerOnServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import backend.BackendStub;
import backend.User;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.valdatec.app.R;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.biz.LoginBiz;
import com.valdatec.app.ui.EntryActivity;
import com.valdatec.app.ui.MainActivity;
import com.valdatec.app.ui.ThemeActivity;
import com.valdatec.app.util.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the personal-area tests share: users with a profile, the app's start, other users' doings. */
final class Personal {

    private Personal() {
    }

    /** A user as registration leaves one, with a man's profile of 175 cm, 65.5 kg, born 1988. */
    static User user(String name) throws Exception {
        User user = registerOnServer(newAccount(), "secret123");
        user.uname = name;
        user.sex = 1;
        user.height = 175;
        user.weight = 655;
        user.birthday = "1988-01-01";
        return user;
    }

    /** Logs the app in as the user through its own log-in; an avatar is uploaded as registration does. */
    static User logIn(User user) throws Exception {
        backend();
        assertEquals(0, new LoginBiz(context()).loginDS(user.account, "secret123", null));
        if (user.avatar == null) {
            assertEquals(0, new ImageBiz(context()).uploadAvatarDS(
                    context().getResources().openRawResource(R.drawable.avatar_default)));
        }
        return user;
    }

    /**
     * Launches the app as Android does and follows it through the theme screen's preloads up to
     * the main screen, whose intent it returns.
     */
    static Intent startApp() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();
        ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class, nextStarted(entry)).setup().get();
        Intent main = nextStarted(theme);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    /**
     * Launches the app and returns its main screen. The main screen embeds its pages through
     * LocalActivityManager, whose launch on Android 15 first asks whether the page is an
     * SDK-sandbox activity, which Robolectric can't answer; with that flag off it goes as on
     * older Androids.
     */
    static ActivityController<MainActivity> startMain() throws InterruptedException {
        Intent toMain = startApp();
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        return Robolectric.buildActivity(MainActivity.class, toMain).setup();
    }

    /**
     * Taps the main screen's drawer row and returns the page the main screen then embeds. The
     * drawer's closing (its slide doesn't run here) renews the menu for the page, as on a phone.
     */
    static Activity openPage(MainActivity main, int row) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(row), row, row);
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getLocalActivityManager().getCurrentActivity();
    }

    /** Opens a page with the intent the app's own code builds for it. */
    static <T extends Activity> T open(Class<T> page, Intent intent) {
        return Robolectric.buildActivity(page, intent.setClass(context(), page)).setup().get();
    }

    /** Waits until the activity starts another one and returns its intent. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Taps the avatar, chooses the album or the camera in the menu, and answers that app and the
     * crop as they would, with the given picture.
     */
    static void pickAvatar(Activity activity, int avatarId, int optionId, Bitmap picture) {
        String action = optionId == R.id.use_camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK;
        ComponentName app = new ComponentName("com.example.photos", "com.example.photos.Photos");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, new IntentFilter(action));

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

    /** Like waitUntil, but lets the main looper's clock run on, for the pages' delayed posts. */
    static void settle(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Another user does something on the stand-in, as that user's own app would. */
    static String as(User user, String path, String... params) throws Exception {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("token", BackendStub.start().issueToken(user)));
        for (int i = 0; i < params.length; i += 2) {
            pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
        }
        return HttpUtils.postFormForString(context(), "https://ias1.example" + path, pairs);
    }

    /** Makes two users friends on the stand-in: one asks, the other agrees. */
    static void friends(User one, User other) throws Exception {
        as(one, "/v2/friend/add.do", "fid", other.uid);
        as(other, "/v2/friend/agree.do", "fid", one.uid);
    }

    /** The user sets a plain picture of this colour as avatar, as that user's app would; returns its bytes. */
    static byte[] avatar(User user, int color) throws Exception {
        Bitmap picture = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        List<FormBodyPart> parts = new ArrayList<FormBodyPart>();
        parts.add(new FormBodyPart("token", new StringBody(BackendStub.start().issueToken(user), StandardCharsets.UTF_8)));
        parts.add(new FormBodyPart("avatar", new ByteArrayBody(png.toByteArray(), "avatar.png")));
        HttpUtils.postMultiForString(context(), "http://ias1.example/v2/user/uploadAvatar.do", parts);
        return png.toByteArray();
    }

    /** The user's watch uploads a day's totals (local day yyyy-MM-dd, UTC) to the stand-in. */
    static void uploadDay(User user, String day, int steps, int floors) throws Exception {
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        end.clear();
        end.set(Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(5, 7)) - 1,
                Integer.parseInt(day.substring(8, 10)) + 1);
        // A day's record (0xF2) is stamped with the end of its day, in the band's packed time.
        int time = (end.get(Calendar.YEAR) - 2012) | (end.get(Calendar.MONTH) + 1) << 6
                | end.get(Calendar.DAY_OF_MONTH) << 10;
        byte[] record = new byte[17];
        record[0] = (byte) 0xF2;
        put(record, 1, time, 4);
        put(record, 5, steps, 4);
        put(record, 9, steps * 7 / 100, 2);
        put(record, 11, steps / 25, 2);
        put(record, 13, floors, 2);
        List<FormBodyPart> parts = new ArrayList<FormBodyPart>();
        parts.add(new FormBodyPart("token", new StringBody(BackendStub.start().issueToken(user), StandardCharsets.UTF_8)));
        parts.add(new FormBodyPart("timeZone", new StringBody("0", StandardCharsets.UTF_8)));
        parts.add(new FormBodyPart("sportData", new ByteArrayBody(record, "sport.bin")));
        HttpUtils.postMultiForString(context(), "https://ias1.example/v2/pedometer/data/watchupload.do", parts);
    }

    private static void put(byte[] bytes, int at, int value, int length) {
        for (int i = 0; i < length; i++) {
            bytes[at + i] = (byte) (value >>> (8 * i));
        }
    }
}

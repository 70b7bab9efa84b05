package com.valdatec.app.friends;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendStub;
import backend.User;

import com.valdatec.app.AppTestSupport;
import com.valdatec.app.R;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.ui.EntryActivity;
import com.valdatec.app.ui.MainActivity;
import com.valdatec.app.ui.ThemeActivity;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.TimeUtils;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** What the friends tests share. */
final class Friends {

    private Friends() {
    }

    /**
     * A gallery's setSelection as on a device: applied by the next layout, which keeps it within
     * the items (Robolectric's own shadow reports the raw position to the listener at once).
     */
    @Implements(AbsSpinner.class)
    public static class DeviceSpinner extends ShadowAdapterView {
    }

    /** The main screen's embedded pages start only if the package manager names the SDK sandbox. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class SandboxNamingPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected String getSdkSandboxPackageName() {
            return "com.android.sdksandbox";
        }
    }

    /** Another user does something on the stand-in, as that user's own app would: as(bob, "/v2/friend/add.do", "fid", uid). */
    static void as(User user, String path, String... params) throws Exception {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("token", BackendStub.start().issueToken(user)));
        for (int i = 0; i < params.length; i += 2) {
            pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
        }
        HttpUtils.postFormForString(AppTestSupport.context(), "https://ias1.pedometer-cloud.example" + path, pairs);
    }

    /** The user the app is logged in as, with the name and avatar registration leaves. */
    static User me(String name) throws Exception {
        User user = AppTestSupport.loggedInUser(name);
        new ImageBiz(AppTestSupport.context()).uploadAvatarDS(
                AppTestSupport.context().getResources().openRawResource(R.drawable.avatar_default));
        return user;
    }

    /** Another user, registered on the stand-in only. */
    static User other(String name) throws Exception {
        User user = AppTestSupport.registerOnServer(AppTestSupport.newAccount(), "secret123");
        user.uname = name;
        return user;
    }

    /** Launches the app and follows it through the theme screen's preloads; returns the main screen's intent. */
    static Intent startApp() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();
        ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class, next(entry)).setup().get();
        return next(theme);
    }

    /** Launches the app and returns its main screen. */
    static MainActivity startMain() throws InterruptedException {
        // the main screen embeds its pages (LocalActivityManager), which on Android 15 asks the
        // system context, which Robolectric leaves unset
        Object thread = RuntimeEnvironment.getActivityThread();
        if (ReflectionHelpers.getField(thread, "mSystemContext") == null) {
            ReflectionHelpers.setField(thread, "mSystemContext", ((ContextWrapper) AppTestSupport.context()).getBaseContext());
        }
        return Robolectric.buildActivity(MainActivity.class, startApp()).setup().get();
    }

    /** Waits until the activity starts another one and returns its intent. */
    static Intent next(Activity activity) throws InterruptedException {
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Uploads steps as a watch of the token's user would: today's so far, and yesterday's total
     * (a day record stamped at its end).
     */
    static void walk(String token, int today, int yesterday) throws Exception {
        byte[] records = new byte[34];
        record(records, 0, 0xF4, today);
        record(records, 17, 0xF2, yesterday);
        List<FormBodyPart> parts = new ArrayList<FormBodyPart>();
        parts.add(new FormBodyPart("token", new StringBody(token, StandardCharsets.UTF_8)));
        parts.add(new FormBodyPart("timeZone", new StringBody(String.valueOf(TimeUtils.getTimeZone()), StandardCharsets.UTF_8)));
        parts.add(new FormBodyPart("sportData", new ByteArrayBody(records, "")));
        HttpUtils.postMultiForString(AppTestSupport.context(), "https://api.pedometer.example/v2/pedometer/data/watchupload.do", parts);
    }

    /** A band record stamped now (UTC): type, packed time, steps. */
    private static void record(byte[] records, int at, int type, int steps) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int time = (now.get(Calendar.YEAR) - 2012) | (now.get(Calendar.MONTH) + 1) << 6
                | now.get(Calendar.DAY_OF_MONTH) << 10 | now.get(Calendar.HOUR_OF_DAY) << 15
                | now.get(Calendar.MINUTE) << 20 | now.get(Calendar.SECOND) << 26;
        records[at] = (byte) type;
        for (int i = 0; i < 4; i++) {
            records[at + 1 + i] = (byte) (time >>> (8 * i));
            records[at + 5 + i] = (byte) (steps >>> (8 * i));
        }
    }

    /** The list's row whose text view textId shows text. */
    static View row(ListView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && text.equals(view.getText().toString().trim())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Like AppTestSupport.waitUntil, but lets the main looper's clock run on, for delayed posts. */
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
}

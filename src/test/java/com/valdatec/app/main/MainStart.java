package com.valdatec.app.main;

import static com.valdatec.app.AppTestSupport.backend;
import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.newAccount;
import static com.valdatec.app.AppTestSupport.registerOnServer;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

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

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The app's start for the main-screen tests: registered users, and entry -> theme -> main. */
final class MainStart {

    private MainStart() {
    }

    /** A user as registration leaves one (a name and an avatar), logged in through the app. */
    static User registeredUser(String name) throws Exception {
        User user = registerOnServer(newAccount(), "secret123");
        user.uname = name;
        logIn(user);
        return user;
    }

    /** Logs the app in as the user, on a phone without an earlier session's database. */
    static void logIn(User user) throws Exception {
        backend();
        assertEquals(0, new LoginBiz(context()).loginDS(user.account, "secret123", null));
        if (user.avatar == null) {
            assertEquals(0, new ImageBiz(context()).uploadAvatarDS(
                    context().getResources().openRawResource(R.drawable.avatar_default)));
        }
    }

    /** Opens the entry screen with the intent and follows the app through the theme screen's preloads. */
    static Intent throughTheme(Intent toEntry) throws InterruptedException {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, toEntry).setup().get();
        ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class, nextStarted(entry)).setup().get();
        return nextStarted(theme);
    }

    /** Launches the app and returns its main screen. */
    static ActivityController<MainActivity> startMain() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return openMain(throughTheme(launch));
    }

    /**
     * Opens the main screen. Its pages are embedded through LocalActivityManager, whose launch on
     * Android 15 first asks whether the page is an SDK-sandbox activity, a question Robolectric's
     * package manager can't answer; with that (sandbox) flag off, the launch goes as on older Androids.
     */
    static ActivityController<MainActivity> openMain(Intent toMain) {
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        return Robolectric.buildActivity(MainActivity.class, toMain).setup();
    }

    /**
     * Waits until the activity starts another one and returns its intent. The main looper's clock
     * keeps pace with the wait, as the theme screen hands over through a delayed post.
     */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        return shadowOf(activity).getNextStartedActivity();
    }
}

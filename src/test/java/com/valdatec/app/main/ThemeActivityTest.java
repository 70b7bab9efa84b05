/*
 * Tests the start-up path from EntryActivity through ThemeActivity to MainActivity. A stored
 * session must lead on to the theme screen, whose preloads report per-task states in a
 * ThemeTaskState parcelled into the intent that opens the main screen. When the server refuses a
 * preload, that state records the error and the main screen is still opened. Without a session the
 * entry screen starts nothing. The theme screen also binds push on the backend, and a clicked push
 * notification resolves to the main screen.
 */
package com.valdatec.app.main;

import static com.valdatec.app.AppTestSupport.answering;
import static com.valdatec.app.AppTestSupport.backend;
import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.AppTestSupport.openMain;
import static com.valdatec.app.AppTestSupport.registeredUser;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import backend.BackendStub;
import backend.User;

import com.valdatec.app.R;
import com.valdatec.app.service.MyPushMessageReceiver;
import com.valdatec.app.ui.DayDataActivity;
import com.valdatec.app.ui.EntryActivity;
import com.valdatec.app.ui.MainActivity;
import com.valdatec.app.ui.ThemeActivity;
import com.valdatec.app.ui.support.ThemeTaskState;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.PushUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** Start-up through the theme screen and its push binding. */
@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {

    @Test
    public void storedSessionGoesThroughThemePreloadsToMain() throws Exception {
        registeredUser("Walker");
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        Intent toTheme = nextStarted(entry);
        assertEquals(ThemeActivity.class.getName(), toTheme.getComponent().getClassName());
        // The default of true means the assertion only passes when the extra is present and
        // explicitly false, i.e. not a first log-in.
        assertFalse(toTheme.getBooleanExtra(EntryActivity.INTENT_MSG_IS_FIRST_LOGIN, true));

        ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class, toTheme).setup().get();
        Intent toMain = nextStarted(theme);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // every preload got its answer from the stand-in
        ThemeTaskState state = toMain.getParcelableExtra(ThemeActivity.INTENT_MSG_THEME_TASK_STATE);
        // All nine preload states are gathered, and the loop below requires each one to be
        // STATE_SUCCESS.
        int[] states = {state.getLoadingUserDeviceRelationState(), state.getLoadingUserSportDataStatisticsState(),
                state.getLoadingPersonalInfoState(), state.getLoadingDaySportDataState(),
                state.getLoadingHalfHourSportDataState(), state.getLoadingFriendRankingState(),
                state.getLoadingPedometerConfigState(), state.getLoadingFriendRelationState(),
                state.getLoadingAppVersionState()};
        for (int s : states) {
            assertEquals(ThemeTaskState.STATE_SUCCESS, s);
        }

        ActivityController<MainActivity> main = openMain(toMain);
        // With no page chosen, the main screen embeds the day data page first.
        assertTrue(main.get().getLocalActivityManager().getCurrentActivity() instanceof DayDataActivity);
        // Pausing and stopping the main screen stops its pages from polling after the test ends.
        main.pause().stop();
    }

    @Test
    public void preloadRefusedByTheServerStillLeadsToMain() throws Exception {
        registeredUser("Newcomer");
        // The detail endpoint answers with code 1401 for as long as the try block runs; closing
        // the resource lifts that override.
        try (AutoCloseable refused = answering("/v2/pedometer/data/detail.do", 1401)) {
            EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
            ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class, nextStarted(entry)).setup().get();
            Intent toMain = nextStarted(theme);
            ThemeTaskState state = toMain.getParcelableExtra(ThemeActivity.INTENT_MSG_THEME_TASK_STATE);
            // The refused request is recorded against the sport statistics preload, yet the theme
            // screen still started the main screen.
            assertEquals(ThemeTaskState.STATE_SERVER_ERROR, state.getLoadingUserSportDataStatisticsState());
        }
    }

    @Test
    public void withoutSessionEntryScreenStays() {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // Idling the main looper first runs any posted work, so a delayed start would be caught by
        // the null check below.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(entry).getNextStartedActivity());
        // The old-style entry layout stays visible for someone to log in.
        assertEquals(View.VISIBLE, entry.findViewById(R.id.include_entry_old).getVisibility());
    }

    @Test
    public void themeBindsPushOnBackendAndNotificationClickOpensMain() throws Exception {
        BackendStub stub = backend();
        User user = registeredUser("Pusher");
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        Robolectric.buildActivity(ThemeActivity.class, nextStarted(entry)).setup();

        // Binding happens asynchronously after the theme screen starts, so the test waits until
        // the backend has a push device for the user.
        waitUntil(() -> stub.pushDevice(user.uid) != null);
        // The device registered on the backend is the one stored locally under "userId".
        assertEquals(AppPreferencesUtils.getString(context(), "userId"), stub.pushDevice(user.uid));
        assertTrue(PushUtils.hasBind(context()));

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains every activity start recorded so far, so the next one read can only come from the
        // notification click.
        while (app.getNextStartedActivity() != null) {
            // what the app started before the click
        }
        new MyPushMessageReceiver().onNotificationClicked(context(), "Valdatec", "A new message", null);
        Intent open = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(),
                context().getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }
}

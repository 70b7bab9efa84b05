/*
 * Exercises the help centre's conversation against a backend stub holding 30 replies for the user.
 * It pages back through them by pulling the list down, sends a text, sends a camera photo and
 * opens it full screen, then stops the screen to mark replies read. Pages hold 13: the first load
 * shows 13, the first pull brings 26, and the second brings the remaining 4 for 30, after which
 * the oldest reply can be shown. The helpers search the view tree for a text or for the message
 * picture, and send the touch events of a pull.
 */
package com.valdatec.app.friends;

import static com.valdatec.app.AppTestSupport.registeredUser;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendStub;
import backend.MessageApi;
import backend.User;

import com.valdatec.app.R;
import com.valdatec.app.ui.HelpCenterActivity;
import com.valdatec.app.ui.PictureObviserActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The help centre's conversation with customer service. */
@RunWith(RobolectricTestRunner.class)
public class HelpCenterActivityTest {

    @Test
    public void showsFetchedMessagesRefreshesSendsTextAndPictureAndMarksRead() throws Exception {
        BackendStub stub = BackendStub.start();
        User me = registeredUser("Ann");
        for (int i = 1; i <= 30; i++) {
            stub.message.reply(me.uid, "Answer " + i);
        }
        // The controller is kept so the screen can be paused and stopped at the end; the final
        // read check waits on that stop.
        ActivityController<HelpCenterActivity> controller = Robolectric.buildActivity(HelpCenterActivity.class).setup();
        HelpCenterActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.msgShowListView);
        // the newest 13 are shown; each pull of the list down at its top brings the 13 before them
        waitUntil(() -> messages(list) == 13 && shows(list, "Answer 30"));
        // 13 + 13 gives 26; only 4 are left after that, so the second pull ends at 30.
        for (int shown : new int[] {26, 30}) {
            // Scrolls up 200 pixels at a time until the first row is visible, since the pull is
            // made from the list's top.
            waitUntil(() -> {
                list.scrollListBy(-200);
                return list.getFirstVisiblePosition() == 0;
            });
            pull(list);
            waitUntil(() -> messages(list) == shown);
            // the refresh's header closes a second later, and only then takes the next pull
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        waitUntil(() -> shows(list, "Answer 1"));

        TextView edit = screen.findViewById(R.id.text_msg_edit);
        edit.setText("Where are my steps?");
        screen.findViewById(R.id.text_msg_send).performClick();
        waitUntil(() -> sent(stub.message.conversation(me.uid), "Where are my steps?"));

        // Clicking this button must show the picture-choice panel, which is checked before the
        // camera is chosen.
        screen.findViewById(R.id.picture_edit_way_exit).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.client_2_server_picture_msg_way).getVisibility());
        screen.findViewById(R.id.picture_msg_camera).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The camera intent names its output file in EXTRA_OUTPUT. The test writes user.png there
        // and returns RESULT_OK, as a camera would after saving.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.copy(Paths.get("src/main/res/drawable/user.png"), photo.toPath());
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        // Picture messages have row type 2, so the wait ends once the picture reaches the stub.
        waitUntil(() -> stub.message.conversation(me.uid).stream().anyMatch(m -> m.rows.get(0).type == 2));
        assertEquals("48*48", stub.message.conversation(me.uid).stream()
                .filter(m -> m.rows.get(0).type == 2).findFirst().get().rows.get(0).size);
        // the picture opens full screen, and a tap closes it
        waitUntil(() -> picture(list) != null);
        picture(list).performClick();
        PictureObviserActivity viewer = Robolectric.buildActivity(PictureObviserActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ImageView full = viewer.findViewById(R.id.picture_image_obviser);
        assertNotNull(full.getDrawable());
        full.performClick();
        assertTrue(viewer.isFinishing());

        // Stopping the screen must mark every reply read. The user's own messages are left out of
        // the check.
        controller.pause().stop();
        waitUntil(() -> stub.message.conversation(me.uid).stream()
                .allMatch(m -> m.sender == MessageApi.SENDER_USER || m.read));
    }

    /**
     * Subtracts header views, since a list with headers wraps its adapter and counts the refresh
     * header as a row.
     */
    private static int messages(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /** Whether a row on screen shows the text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The picture in a message on screen: the one image without an id. */
    private static ImageView picture(View view) {
        // The exact-class test skips ImageView subclasses, and requiring NO_ID leaves out every
        // image that carries an id.
        if (view.getClass() == ImageView.class && view.getId() == View.NO_ID) {
            return (ImageView) view;
        }
        // The loop condition stops at leaf views, which then fall through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = picture(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Matches only messages the user sent whose first row holds exactly the text.
     */
    private static boolean sent(List<MessageApi.Msg> conversation, String text) {
        return conversation.stream().anyMatch(m -> m.sender == MessageApi.SENDER_USER
                && text.equals(m.rows.get(0).content));
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pull(ListView list) {
        // All four events share down time t. The finger moves from y 10 to 400 and then to 800,
        // 100 ms apart, before lifting. The events go straight to the list, as a real drag's
        // would.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 100, 800, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 800, 0));
    }
}

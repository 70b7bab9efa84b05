package com.valdatec.app.account;

import static com.valdatec.app.AppTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valdatec.app.R;

import org.robolectric.shadows.ShadowDialog;

/** What the account tests do on the screens: type, read warnings, wait for the next screen, pick an avatar. */
final class Screens {

    private Screens() {
    }

    /** Types into the EditText of the InputField with this id. */
    static void type(View root, int inputFieldId, String text) {
        EditText input = root.findViewById(inputFieldId).findViewById(R.id.et_input_field_input);
        input.requestFocus();
        input.setText(text);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The left text of the warning with this id, or null while it is hidden. */
    static String warning(View root, int warnId) {
        View warn = root.findViewById(warnId);
        if (warn.getVisibility() != View.VISIBLE) {
            return null;
        }
        return ((TextView) warn.findViewById(R.id.tv_input_field_warn_left_warn)).getText().toString();
    }

    /** Waits for the warning to show this text. */
    static void waitForWarning(View root, int warnId, String text) throws InterruptedException {
        waitUntil(() -> text.equals(warning(root, warnId)));
    }

    /** Waits until the activity starts another one and returns its intent. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Taps the avatar, chooses the album in the menu, and answers the album and the crop as a
     * gallery app would, with the given picture.
     */
    static void pickAvatarFromAlbum(Activity activity, int avatarId, Bitmap picture) {
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(gallery, new IntentFilter(Intent.ACTION_PICK));

        activity.findViewById(avatarId).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.use_album).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
    }
}

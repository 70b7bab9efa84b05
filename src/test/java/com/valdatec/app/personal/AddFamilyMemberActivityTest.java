/*
 * Walks the family-member page through its checks. An empty name and a one-letter name each show a
 * warning. A valid name without an avatar brings up a dialog instead of moving on. Once an album
 * picture is picked, the next button starts the pairing page with the trimmed name and the encoded
 * avatar. The next, type and warning helpers reach into the page's nested input field and warning
 * row.
 */
package com.valdatec.app.personal;

import static com.valdatec.app.AppTestSupport.logIn;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.AppTestSupport.pickAvatar;
import static com.valdatec.app.AppTestSupport.startApp;
import static com.valdatec.app.personal.Personal.open;
import static com.valdatec.app.personal.Personal.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.ui.AddFamilyMemberActivity;
import com.valdatec.app.ui.PairPedometerForFamilyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Adding a family member: the name and the avatar are checked, then pairing a pedometer follows. */
@RunWith(RobolectricTestRunner.class)
public class AddFamilyMemberActivityTest {

    @Test
    public void checksNameAndAvatarThenGoesOnToPairing() throws Exception {
        logIn(user("Alice"));
        startApp();
        // as the main screen opens it
        AddFamilyMemberActivity page = open(AddFamilyMemberActivity.class,
                new Intent().putExtra("lastPageId", 8).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

        // Nothing typed yet, so the warning must be no_name_yet.
        next(page);
        assertEquals(page.getString(R.string.no_name_yet), warning(page));
        // A single letter fails the name format check.
        type(page, "G");
        next(page);
        assertEquals(page.getString(R.string.wrong_user_name_format), warning(page));
        // The name has spaces around it. It passes the check, and the intent below carries
        // "Grandma" without them.
        type(page, "  Grandma ");
        next(page);
        // peekNextStartedActivity leaves the queue alone. Nothing starts while the avatar is
        // missing; a single-choice dialog is shown instead.
        assertNull(shadowOf(page).peekNextStartedActivity());
        AlertDialog noAvatar = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.please_set_avatar),
                ((TextView) noAvatar.findViewById(R.id.tv_dialog_single_choice)).getText().toString());
        // Dismissing the dialog leaves the page ready for an avatar.
        noAvatar.findViewById(R.id.btn_dialog_single_choice).performClick();

        Bitmap picture = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        // Picks the 144-pixel magenta bitmap through the album option of the avatar picker.
        pickAvatar(page, R.id.iv_set_family_member_name_avatar_avatar_border, R.id.use_album, picture);
        next(page);
        Intent pairing = nextStarted(page);
        assertEquals(PairPedometerForFamilyActivity.class.getName(), pairing.getComponent().getClassName());
        assertEquals("Grandma", pairing.getStringExtra(AddFamilyMemberActivity.INTENT_MSG_FAMILY_MEMBER_NAME));
        byte[] avatar = pairing.getByteArrayExtra(AddFamilyMemberActivity.INTENT_MSG_FAMILY_MEMBER_AVATAR);
        Bitmap sent = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
        assertEquals(144, sent.getWidth());
        // The avatar travels as bytes in the intent and is decoded again here. The centre pixel's
        // colour is checked within bounds rather than exactly: magenta has red 255 and green 0.
        assertTrue(Color.red(sent.getPixel(72, 72)) > 200 && Color.green(sent.getPixel(72, 72)) < 60);
    }

    private static void next(Activity page) {
        page.findViewById(R.id.rlyt_set_family_member_name_avatar_next).performClick();
    }

    /**
     * The name field is a compound view, so the EditText is looked up inside it by its inner id.
     */
    private static void type(Activity page, String text) {
        EditText input = page.findViewById(R.id.input_field_set_family_member_name_avatar_name)
                .findViewById(R.id.et_input_field_input);
        input.setText(text);
    }

    /** The name warning's text, or null while it is hidden. */
    private static String warning(Activity page) {
        // The warning row is checked first, because its text view can keep stale text while the
        // row is hidden.
        View warn = page.findViewById(R.id.rlyt_set_family_member_name_avatar_name_warn);
        if (warn.getVisibility() != View.VISIBLE) {
            return null;
        }
        return ((TextView) warn.findViewById(R.id.tv_input_field_warn_left_warn)).getText().toString();
    }
}

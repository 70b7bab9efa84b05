/*
 * Saves profile edits through three editors and checks each save three ways: in the backend's user
 * record, in the local PersonalInfoBiz and UserBaseInfoBiz tables, and on the personal page of the
 * main screen. Wheels are turned with setCurrentItem between two taps on their row. Ruler-based
 * wizard steps are scrolled in multiples of one item's pixel width. The save helper waits for the
 * editor to finish. savesNewAvatar runs as its own save after any name save, because both writes
 * rewrite the same local row.
 */
package com.valdatec.app.personal;

import static com.valdatec.app.AppTestSupport.backend;
import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.logIn;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.AppTestSupport.pickAvatar;
import static com.valdatec.app.AppTestSupport.startApp;
import static com.valdatec.app.AppTestSupport.startMain;
import static com.valdatec.app.AppTestSupport.text;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static com.valdatec.app.personal.Personal.open;
import static com.valdatec.app.personal.Personal.openPage;
import static com.valdatec.app.personal.Personal.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import backend.User;

import com.valdatec.app.R;
import com.valdatec.app.biz.PersonalInfoBiz;
import com.valdatec.app.biz.UserBaseInfoBiz;
import com.valdatec.app.constant.Configs;
import com.valdatec.app.db.model.PersonalInfoModel;
import com.valdatec.app.ui.DayDataActivity;
import com.valdatec.app.ui.MainActivity;
import com.valdatec.app.ui.SetNameAndAvatarActivity;
import com.valdatec.app.ui.SetPersonInfoActivity;
import com.valdatec.app.ui.SetPersonInfosActivity;
import com.valdatec.app.ui.SettingPersonalActivity;
import com.valdatec.app.ui.widget.MyHorizontalScrollView;
import com.valdatec.app.ui.widget.MyScroll;
import com.valdatec.app.ui.widget.wheeltools.WheelView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Editing the profile on its three editors: saved to the stand-in and the local tables, and shown. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    @Test
    public void profileEditorSavesNameAvatarBirthHeightWeightAndGender() throws Exception {
        User alice = logIn(user("Alice"));
        ActivityController<MainActivity> main = startMain();
        // Page 4 of the main screen is the personal page. Its layout becomes visible only once its
        // data has loaded.
        Activity page = openPage(main.get(), 4);
        waitUntil(() -> page.findViewById(R.id.personal_main_layout).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.mPerson_Head_Icon).performClick();
        Intent toEditor = nextStarted(main.get());
        assertEquals(SetPersonInfosActivity.class.getName(), toEditor.getComponent().getClassName());
        SetPersonInfosActivity editor = open(SetPersonInfosActivity.class, toEditor);
        // The editor starts from the profile's current height of 175 cm.
        assertEquals("175厘米", text(editor, R.id.res_height));
        type(editor, R.id.input_field_set_name_avatar_name, "Alice B");
        // Birthday wheel items count years from 1930, so item 60 selects 1990, as the saved year
        // below shows.
        turn(editor, R.id.res_birthday_area, R.id.birthday_wheel, 1990 - 1930);
        // Height wheel items count from 60 cm, so item 120 selects 180 cm.
        turn(editor, R.id.res_height_area, R.id.height_wheel, 180 - 60);
        editor.findViewById(R.id.res_weight_area).performClick();
        ((WheelView) editor.findViewById(R.id.int_weight_wheel)).setCurrentItem(70 - 25);
        ((WheelView) editor.findViewById(R.id.decimals_weight_wheel)).setCurrentItem(2);
        editor.findViewById(R.id.res_weight_area).performClick();
        assertEquals("70.2公斤", text(editor, R.id.res_weight));
        // One tap switches the gender to the value 0, which the profile shows as 女.
        editor.findViewById(R.id.res_set_gender).performClick();
        save(editor);
        assertEquals(1, shadowOf(editor).getResultCode());
        assertEquals("Alice B", alice.uname);
        assertEquals(Integer.valueOf(0), alice.sex);
        assertEquals(Integer.valueOf(180), alice.height);
        // Weight is stored in tenths of a kilogram: 70.2 kg becomes 702.
        assertEquals(Integer.valueOf(702), alice.weight);
        assertEquals("1990-01-01", alice.birthday);
        PersonalInfoModel local = new PersonalInfoBiz(context()).queryDB();
        assertEquals(0, local.getSex());
        assertEquals(180, local.getHeight());
        assertEquals(702, local.getWeight());
        // The local table keeps only the birth year.
        assertEquals(1990, local.getBirthday());
        assertEquals("Alice B", new UserBaseInfoBiz(context()).queryDB(alice.uid).getUserName());

        // back on the main screen, my profile shows the new values
        main.pause().resume();
        waitUntil(() -> "Alice B".equals(text(page, R.id.mPerson_Name)));
        // 180 cm shows as 1.80 metres and 702 as 70.2 kilograms.
        assertEquals("女 1.80米  70.2公斤", text(page, R.id.personal_userinfo));

        // a new avatar from the album, through the same editor (opened from the body data)
        page.findViewById(R.id.personal_userinfo).performClick();
        editor = open(SetPersonInfosActivity.class, nextStarted(main.get()));
        // Clicking the body-data row opens the same editor, and this time only the avatar is
        // changed.
        savesNewAvatar(editor, R.id.use_album, Color.BLUE, alice);
    }

    @Test
    public void nameAndAvatarEditorSavesFromPersonalSettings() throws Exception {
        User alice = logIn(user("Alice"));
        startApp();

        SettingPersonalActivity settings = open(SettingPersonalActivity.class, new Intent().putExtra("UNAME", "Alice"));
        settings.findViewById(R.id.setting_personal_name_head).performClick();
        Intent toEditor = nextStarted(settings);
        assertEquals(SetNameAndAvatarActivity.class.getName(), toEditor.getComponent().getClassName());
        SetNameAndAvatarActivity editor = open(SetNameAndAvatarActivity.class, toEditor);
        // The editor is filled from the current user name, and after the first save it shows the
        // new name.
        assertEquals("Alice", name(editor));
        type(editor, R.id.input_field_set_name_avatar_name, "Ally");
        save(editor);
        assertEquals("Ally", alice.uname);
        assertEquals("Ally", new UserBaseInfoBiz(context()).queryDB(alice.uid).getUserName());

        settings.findViewById(R.id.setting_personal_name_head).performClick();
        editor = open(SetNameAndAvatarActivity.class, nextStarted(settings));
        assertEquals("Ally", name(editor));
        savesNewAvatar(editor, R.id.use_camera, Color.GREEN, alice);
    }

    @Test
    public void nameAndAvatarEditorSavesWithAnAvatarNotOnThePhoneAndAfterTheTokenExpired() throws Exception {
        User alice = logIn(user("Alice"));
        startApp();
        // Deleting the cached avatar leaves the picture only on the server.
        assertTrue(new File(Configs.Dir.AVATAR_DIR, alice.avatar).delete());

        // the avatar is only on the server: a new name alone is saved
        SetNameAndAvatarActivity editor = open(SetNameAndAvatarActivity.class, new Intent());
        type(editor, R.id.input_field_set_name_avatar_name, "Ally");
        save(editor);
        assertEquals("Ally", alice.uname);

        // the upload is repeated with a new token, and sends the whole picture again
        backend().expireTokens();
        savesNewAvatar(open(SetNameAndAvatarActivity.class, new Intent()), R.id.use_album, Color.RED, alice);
    }

    @Test
    public void wizardSavesGenderWeightHeightBirthAndReturnsToTheTodayPage() throws Exception {
        User alice = logIn(user("Alice"));
        ActivityController<MainActivity> main = startMain();
        openPage(main.get(), 4);

        // as the friend's day page opens it when asked to fix one's height and weight
        SetPersonInfoActivity wizard = open(SetPersonInfoActivity.class,
                new Intent().putExtra("lastPageId", 3).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // One ruler item is 46.7 dp in pixels. Each scroll offset below is a whole number of
        // items.
        int item = (int) (46.7f * context().getResources().getDisplayMetrics().density);
        step(wizard, R.id.female);
        // After the gender step, the weight ruler starts at 65.
        waitUntil(() -> "65".equals(text(wizard, R.id.setweight_data)));
        ((MyHorizontalScrollView) wizard.findViewById(R.id.setweight_scroll)).scrollTo(item * 6, 0);
        assertEquals("50", text(wizard, R.id.setweight_data));
        step(wizard, R.id.setweight_forward);
        waitUntil(() -> wizard.findViewById(R.id.setperson_h).getVisibility() == View.VISIBLE);
        ((MyScroll) wizard.findViewById(R.id.setheight_scroll)).scrollTo(0, item * 12);
        assertEquals("1.70", text(wizard, R.id.setheight_height));
        step(wizard, R.id.setheight_forward);
        waitUntil(() -> "年出生".equals(text(wizard, R.id.setweight_data_unit)));
        ((MyHorizontalScrollView) wizard.findViewById(R.id.setweight_scroll)).scrollTo(item * 13, 0);
        assertEquals("1990", text(wizard, R.id.setweight_data));
        step(wizard, R.id.setweight_forward);

        Intent toMain = nextStarted(wizard);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("setIDOSuccess", toMain.getStringExtra("FROM"));
        // the main screen, showing my profile, takes the intent and turns to the today page
        main.pause().newIntent(toMain).resume();
        assertTrue(main.get().getLocalActivityManager().getCurrentActivity() instanceof DayDataActivity);
        assertEquals(Integer.valueOf(0), alice.sex);
        // 50 kg is saved as 500, in tenths like the editor's weight.
        assertEquals(Integer.valueOf(500), alice.weight);
        assertEquals(Integer.valueOf(170), alice.height);
        assertEquals("1990-01-01", alice.birthday);
        PersonalInfoModel local = new PersonalInfoBiz(context()).queryDB();
        assertEquals(500, local.getWeight());
        assertEquals(170, local.getHeight());
        assertEquals(1990, local.getBirthday());
    }

    /**
     * Taps a wizard button once the wizard's 600 ms step animation allows it, and lets the ruler
     * of the next step scroll to its start.
     */
    private static void step(Activity wizard, int id) throws InterruptedException {
        // 700 ms is more than the 600 ms step animation, so the click is not ignored.
        Thread.sleep(700);
        wizard.findViewById(id).performClick();
        // Runs the main looper for one second so the next ruler's posted scroll to its start
        // completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Saves and waits for the editor to close. (A new avatar is saved here apart from a new name:
     * the editors save both at once on two threads that each rewrite the user's local row, so one
     * can undo the other.)
     */
    private static void save(Activity editor) throws InterruptedException {
        editor.findViewById(R.id.rlyt_set_name_avatar_start).performClick();
        // Finishing marks the end of the save, so the callers' checks of the backend and local
        // tables run only after it.
        waitUntil(editor::isFinishing);
    }

    /** Picks a new avatar of this colour in the editor and saves: the user has it, and it is kept on disk. */
    private static void savesNewAvatar(Activity editor, int optionId, int color, User user) throws InterruptedException {
        String oldAvatar = user.avatar;
        Bitmap picture = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        pickAvatar(editor, R.id.iv_set_name_avatar_avatar_border, optionId, picture);
        save(editor);
        // A saved avatar gets a new file name, and that file must exist in the avatar directory.
        assertNotEquals(oldAvatar, user.avatar);
        assertTrue(new File(Configs.Dir.AVATAR_DIR, user.avatar).exists());
    }

    private static String name(Activity editor) {
        return ((EditText) editor.findViewById(R.id.input_field_set_name_avatar_name)
                .findViewById(R.id.et_input_field_input)).getText().toString();
    }

    /** Opens a row's wheel, turns it to the item as a finger would, and closes the row. */
    private static void turn(Activity editor, int rowId, int wheelId, int item) {
        editor.findViewById(rowId).performClick();
        ((WheelView) editor.findViewById(wheelId)).setCurrentItem(item);
        // The second tap closes the row and shows the chosen item in the row's text.
        editor.findViewById(rowId).performClick();
    }

    private static void type(Activity activity, int inputFieldId, String text) {
        // The EditText is nested inside the input field, so it is looked up by its inner id.
        EditText input = activity.findViewById(inputFieldId).findViewById(R.id.et_input_field_input);
        input.requestFocus();
        input.setText(text);
    }
}

package com.valdatec.app.account;

import static com.valdatec.app.AppTestSupport.answering;
import static com.valdatec.app.AppTestSupport.backend;
import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.loggedInUser;
import static com.valdatec.app.AppTestSupport.newAccount;
import static com.valdatec.app.AppTestSupport.nextStarted;
import static com.valdatec.app.AppTestSupport.pickAvatar;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static com.valdatec.app.account.Screens.click;
import static com.valdatec.app.account.Screens.root;
import static com.valdatec.app.account.Screens.target;
import static com.valdatec.app.account.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import backend.BackendStub;
import backend.User;

import com.valdatec.app.R;
import com.valdatec.app.constant.Configs;
import com.valdatec.app.ui.EntryActivity;
import com.valdatec.app.ui.MainActivity;
import com.valdatec.app.ui.RegisterActivity;
import com.valdatec.app.ui.widget.wheeltools.WheelView;
import com.valdatec.app.dao.PersonalInfoDao;
import com.valdatec.app.dao.UserBaseInfoDao;
import com.valdatec.app.db.model.PersonalInfoModel;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.util.SecurityUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Registering on the entry screen's new-user tab, then the profile on RegisterActivity. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void registersThenSavesProfileAndAvatar() throws Exception {
        BackendStub stub = backend();
        String phone = newAccount();
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        View root = root(entry);

        // Switches to the new-user tab before its fields are used.
        click(root, R.id.tv_entry_new_user_unchecked);
        type(root, R.id.input_field_entry_new_send_phone, phone);
        click(root, R.id.rlyt_entry_new_send_send);
        TextView sentTo = root.findViewById(R.id.tv_entry_new_verify_phone);
        // Runs the main looper until the verify page shows the number the code was sent to.
        waitUntil(() -> sentTo.getText().length() > 0);

        // The code comes from the stub, which records the last code it issued for this phone.
        type(root, R.id.input_field_entry_new_verify_verify_code, stub.lastVerifyCode(phone));
        click(root, R.id.llyt_entry_new_verify_next);
        // The verify section turning GONE marks the move to the password step.
        waitUntil(() -> root.findViewById(R.id.include_entry_new_verify).getVisibility() == View.GONE);

        type(root, R.id.input_field_entry_new_password_password, "secret123");
        click(root, R.id.rlyt_entry_new_password_finish);
        Intent next = nextStarted(entry);
        assertEquals(RegisterActivity.class.getName(), target(next));
        // The stub's stored password must equal SecurityUtils.encrypt of the typed one, the same
        // form registerOnServer stores.
        User user = stub.findAccount(phone);
        assertEquals(SecurityUtils.encrypt("secret123"), user.password);

        // RegisterActivity is built from the intent the entry screen started, so it receives
        // whatever extras registration put there.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        View form = root(register);
        type(form, R.id.input_field_set_name_avatar_name, "Walker");
        // A single click on the gender control; the stub later reports sex 1.
        click(form, R.id.res_set_gender);
        pickWheel(form, R.id.res_birthday_area, R.id.birthday_wheel, 60);       // 1990
        pickWheel(form, R.id.res_height_area, R.id.height_wheel, 118);          // 178 cm
        // The weight row has two wheels, whole kilograms and tenths. It is opened and closed by
        // hand rather than through pickWheel.
        click(form, R.id.res_weight_area);
        ((WheelView) form.findViewById(R.id.int_weight_wheel)).setCurrentItem(47);     // 72
        ((WheelView) form.findViewById(R.id.decimals_weight_wheel)).setCurrentItem(5); // .5 kg
        click(form, R.id.res_weight_area);
        // Closing the row writes the combined value: whole-kilogram item 47 and decimal item 5
        // read back as 72.5.
        assertEquals("72.5公斤", ((TextView) form.findViewById(R.id.res_weight)).getText().toString());
        // The album path: pickAvatar answers the picker and the crop, and the crop returns this
        // 144×144 bitmap as its data extra.
        pickAvatar(register, R.id.iv_set_name_avatar_avatar_border, R.id.use_album,
                Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888));
        click(form, R.id.rlyt_set_name_avatar_start);

        assertEquals(MainActivity.class.getName(), target(nextStarted(register)));
        assertEquals("Walker", user.uname);
        assertEquals(Integer.valueOf(1), user.sex);
        // The server keeps the full date 1990-01-01, while the local row below keeps only the
        // year.
        assertEquals("1990-01-01", user.birthday);
        assertEquals(Integer.valueOf(178), user.height);
        // Weight travels in tenths of a kilogram, so 72.5 kg becomes 725 here and in the local
        // row.
        assertEquals(Integer.valueOf(725), user.weight);
        assertNotNull(user.avatar);
        // The avatar name the server holds is also the name of the saved file under the avatar
        // directory.
        assertTrue(new File(Configs.Dir.AVATAR_DIR, user.avatar).length() > 0);
        // the name and the avatar, saved at the same time, both stay in the local row
        UserBaseInfoModel row = new UserBaseInfoDao(context()).get(user.uid);
        assertEquals("Walker", row.getUserName());
        assertEquals(user.avatar, row.getAvatar());
        // the values sent with the name are kept on this phone too
        PersonalInfoModel info = new PersonalInfoDao(context()).get();
        assertEquals(1, info.getSex());
        assertEquals(1990, info.getBirthday());
        assertEquals(178, info.getHeight());
        assertEquals(725, info.getWeight());
    }

    @Test
    public void profileIsSavedWhenTheAvatarUploadFails() throws Exception {
        backend();
        User user = loggedInUser("Walker");
        // answering makes /v2/user/uploadAvatar.do reply -1000 until the handle closes. The try
        // block closes it even when an assert fails, putting the route's handler back.
        try (AutoCloseable refused = answering("/v2/user/uploadAvatar.do", -1000)) {
            RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            View form = root(register);
            type(form, R.id.input_field_set_name_avatar_name, "Runner");
            click(form, R.id.rlyt_set_name_avatar_start);

            assertEquals(MainActivity.class.getName(), target(nextStarted(register)));
            // The name reached the stub although the avatar route refused, and the app still moved
            // on to the main screen.
            assertEquals("Runner", user.uname);
        }
    }

    /** Opens the row's wheel, turns it to the item and closes the row again. */
    private static void pickWheel(View form, int rowId, int wheelId, int item) {
        // The second click closes the row. As the weight row shows, that is when the chosen value
        // reaches the row's text.
        click(form, rowId);
        ((WheelView) form.findViewById(wheelId)).setCurrentItem(item);
        click(form, rowId);
    }
}

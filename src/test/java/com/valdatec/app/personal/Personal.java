package com.valdatec.app.personal;

import static com.valdatec.app.AppTestSupport.as;
import static com.valdatec.app.AppTestSupport.context;
import static com.valdatec.app.AppTestSupport.day;
import static com.valdatec.app.AppTestSupport.other;
import static com.valdatec.app.AppTestSupport.watchUpload;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;

import backend.BackendStub;
import backend.User;

import com.valdatec.app.R;
import com.valdatec.app.ui.MainActivity;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.robolectric.Robolectric;

/** What the personal-area tests share: users with a profile, the main screen's pages, other users' doings. */
public final class Personal {

    private Personal() {
    }

    /** A user as registration leaves one, with a man's profile of 175 cm, 65.5 kg, born 1988. */
    static User user(String name) throws Exception {
        User user = other(name);
        user.sex = 1;
        user.height = 175;
        user.weight = 655;
        user.birthday = "1988-01-01";
        return user;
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

    /** Makes two users friends on the stand-in: one asks, the other agrees. */
    private static void friends(User one, User other) throws Exception {
        as(one, "/v2/friend/add.do", "fid", other.uid);
        as(other, "/v2/friend/agree.do", "fid", one.uid);
    }

    /** Makes the three users friends of each other. */
    static void mutualFriends(User one, User two, User three) throws Exception {
        friends(one, two);
        friends(one, three);
        friends(two, three);
    }

    /** The user sets a plain picture of this colour as avatar, as that user's app would; returns its bytes. */
    public static byte[] avatar(User user, int color) throws Exception {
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

    /** The user's watch uploads a day's totals (local day yyyy-MM-dd) to the stand-in. */
    static void uploadDay(User user, String day, int steps, int floors) throws Exception {
        watchUpload(user, day(TimeUtils.parseMillis(day, "yyyy-MM-dd"), steps, steps * 7 / 10, steps / 25, floors));
    }
}

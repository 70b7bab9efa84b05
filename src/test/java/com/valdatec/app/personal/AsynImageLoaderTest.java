/*
 * Checks that a mutual friend's avatar, which is not yet on disk, is fetched from the backend. The
 * person page for a friend is opened, and the test waits until its horizontal list shows the
 * fetched avatar at half size. It then expects the downloaded bytes to sit unchanged in the avatar
 * directory.
 */
package com.valdatec.app.personal;

import static com.valdatec.app.AppTestSupport.logIn;
import static com.valdatec.app.AppTestSupport.startApp;
import static com.valdatec.app.AppTestSupport.waitUntil;
import static com.valdatec.app.personal.Personal.avatar;
import static com.valdatec.app.personal.Personal.mutualFriends;
import static com.valdatec.app.personal.Personal.open;
import static com.valdatec.app.personal.Personal.user;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import backend.User;

import com.valdatec.app.R;
import com.valdatec.app.constant.Configs;
import com.valdatec.app.ui.PersonInfoActivity;
import com.valdatec.app.ui.widget.HorizontialListView;
import com.valdatec.app.util.FileUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Avatars in lists: fetched from the stand-in, kept on disk, and shown by AsynImageLoader. */
@RunWith(RobolectricTestRunner.class)
public class AsynImageLoaderTest {

    @Test
    public void mutualFriendsAvatarIsFetchedCachedAndShown() throws Exception {
        User alice = user("Alice");
        User bob = user("Bob");
        User carol = user("Carol");
        mutualFriends(alice, bob, carol);
        // avatar returns the exact bytes the backend serves for this user's avatar, to compare
        // with the cached file later.
        byte[] picture = avatar(carol, Color.RED);
        logIn(alice);
        startApp();
        File cached = new File(Configs.Dir.AVATAR_DIR, carol.avatar);
        // The file must be absent at first, so finding it later proves it was fetched.
        assertFalse(cached.exists());

        PersonInfoActivity page = open(PersonInfoActivity.class,
                new Intent().putExtra("UID", bob.uid).putExtra("MYSTEPS", "0").putExtra("ISFRIEND", true));
        HorizontialListView mutual = page.findViewById(R.id.mPerson_Same_Friend);
        // the loader shows avatars at half size: Carol's 48-pixel one at 24 (Alice's is 96 pixels)
        waitUntil(() -> mutual.getChildCount() == 3 && (shown(mutual, 1) == 24 || shown(mutual, 2) == 24));
        // The cached file must equal the served bytes exactly.
        assertArrayEquals(picture, FileUtils.readFile(cached));
    }

    /** The width of the picture the mutual friend cell shows. */
    private static int shown(HorizontialListView mutual, int position) {
        // The shown width is read from the bitmap itself, which is where the halving shows.
        Drawable drawable = ((ImageView) mutual.getChildAt(position).findViewById(R.id.same_friend_head_icon)).getDrawable();
        return ((BitmapDrawable) drawable).getBitmap().getWidth();
    }
}

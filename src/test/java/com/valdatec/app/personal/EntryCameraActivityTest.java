/*
 * Drives the camera share screen end to end under Robolectric. It opens the activity with a day's
 * step, floor and date extras, fires the preview's surface callbacks, and checks the overlay
 * pages. It then repeatedly picks an album picture through pick and either saves it into the media
 * store or hands it to the WeChat and Weibo request lists. After a save the back button's label
 * changes back, so pick runs again before each share. The screen qualifiers fix the width at
 * 360dp, which is the width every output bitmap is checked against.
 */
package com.valdatec.app.personal;

import static com.valdatec.app.AppTestSupport.text;
import static com.valdatec.app.personal.Personal.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valdatec.app.R;
import com.valdatec.app.ui.EntryCameraActivity;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The camera share: preview, the day's overlays, a picture from the album, saved and shared. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class EntryCameraActivityTest {

    @Test
    public void overlaysPictureSavedAndSharedToWeChatAndWeibo() throws Exception {
        // as the day page opens it for "share with the camera"
        Intent intent = new Intent().putExtra("step", 12345).putExtra("floor", 21).putExtra("date", "2024-03-05");
        EntryCameraActivity camera = open(EntryCameraActivity.class, intent);
        SurfaceView preview = camera.findViewById(R.id.camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Nothing creates the surface on its own under Robolectric, so surfaceCreated is called on
        // every registered callback to let the activity start its preview before the flash control
        // is used.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // One tap moves the flash control a single step from its starting state, and the asserted
        // label is that next state.
        camera.findViewById(R.id.splash_light_control).performClick();
        assertEquals("自动", text(camera, R.id.splash_light_control));

        assertEquals("12345", text(camera, R.id.bg1_stepNum));
        assertEquals("21", text(camera, R.id.bg1_floorNum));
        ViewPager pager = camera.findViewById(R.id.myPager);
        // There are seven overlay pages. Moving to the last one and idling the main looper lets
        // the pager lay it out, so its views exist for the text lookups. That page appends a unit
        // to the steps and shows the date extra unchanged.
        assertEquals(7, pager.getAdapter().getCount());
        pager.setCurrentItem(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12345步", text(camera, R.id.bg7_stepNum));
        assertEquals("2024-03-05", text(camera, R.id.bg7_show_time));
        // The pager goes back to page 0 because the shared image is later checked for the first
        // overlay's box at its top left.
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        pick(camera);
        assertEquals("取消", text(camera, R.id.back_app));
        // the phone's media store keeps the saved picture as its first image
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // ID 1 is registered on the assumption that the save inserts the first row into an empty
        // image table. If the insert got another ID, this stream would stay empty, decodeByteArray
        // would return null, and the test would fail at getWidth.
        shadowOf(camera.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        camera.findViewById(R.id.save_sd_card).performClick();
        assertEquals("保存本地成功", ShadowToast.getTextOfLatestToast());
        Bitmap kept = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        assertEquals(360, kept.getWidth());
        assertEquals("返回", text(camera, R.id.back_app));

        // The size of the static list is recorded before the share, so the new request is found by
        // index even if entries were already there.
        int wx = WXAPIFactory.sentReqs.size();
        pick(camera);
        camera.findViewById(R.id.share_in_weixin).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(wx);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
        Bitmap shared = BitmapFactory.decodeByteArray(image, 0, image.length);
        // the picture fitted to the screen's width, with the first overlay's box at its top left
        assertEquals(360, shared.getWidth());
        // The picked picture is blank, so the centre pixel is fully transparent. Pixel (20, 20)
        // lies inside the first overlay's box, so a non-zero alpha there shows the overlay was
        // drawn into the shared image.
        assertEquals(0, Color.alpha(shared.getPixel(shared.getWidth() / 2, shared.getHeight() / 2)));
        assertTrue(Color.alpha(shared.getPixel(20, 20)) > 0);

        int weibo = WeiboShareSDK.sentRequests.size();
        pick(camera);
        camera.findViewById(R.id.share_in_weibo).performClick();
        SendMultiMessageToWeiboRequest post = WeiboShareSDK.sentRequests.get(weibo);
        // The post text is built from the date, step and floor extras of the launch intent.
        assertEquals("2024-03-05共走了12345步，爬了21层楼。", post.multiMessage.textObject.text);
        assertTrue(post.multiMessage.imageObject.imageData.length > 0);

        // The first back tap leaves the picked-picture state and restores the other label. Only
        // the second tap finishes the activity.
        camera.findViewById(R.id.back_app).performClick();
        assertEquals("返回", text(camera, R.id.back_app));
        camera.findViewById(R.id.back_app).performClick();
        assertTrue(camera.isFinishing());
    }

    /** Opens the album from the camera and picks a picture (Robolectric's media store gives a blank one). */
    private static void pick(EntryCameraActivity camera) {
        // The album is started for result after a looper turn. The extra getNextStartedActivity
        // removes the same start from the plain started list, so a later lookup in the test
        // doesn't return the album intent.
        camera.findViewById(R.id.entry_photos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent album = shadowOf(camera).getNextStartedActivityForResult().intent;
        shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, album.getAction());
        assertEquals("image/*", album.getType());
        // Delivering RESULT_OK with a media URI runs the activity's result handling. Idling the
        // looper then lets posted work show the share panel, which the final check requires.
        shadowOf(camera).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.photo_share_part).getVisibility());
    }
}

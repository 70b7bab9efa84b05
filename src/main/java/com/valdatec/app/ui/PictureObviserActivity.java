/*
 * Shows the image from one message full screen and closes on tap. It first tries the local
 * original and stops if that decodes. Otherwise it shows the thumbnail and, for http URLs,
 * downloads the original on a background thread and swaps it in on the UI thread.
 */
package com.valdatec.app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valdatec.app.R;
import com.valdatec.app.db.model.MessageSpecialModel;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 全屏查看客服消息中的图片（extra "Image_src"：MessageSpecialModel），点击关闭
 */
public class PictureObviserActivity extends Activity {

	private ImageView mImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_obviser_layout);
		mImageView = (ImageView) findViewById(R.id.picture_image_obviser);
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The extra must be present; the model is final so the anonymous download thread can read
		// its URL.
		final MessageSpecialModel model = (MessageSpecialModel) getIntent().getSerializableExtra("Image_src");
		// 本地原图（自己发送的图片）
		if (model.getMsgImgPath() != null) {
			Bitmap bitmap = BitmapFactory.decodeFile(model.getMsgImgPath());
			// A path that fails to decode, such as a missing or damaged file, falls through to the
			// thumbnail and download steps instead of returning.
			if (bitmap != null) {
				mImageView.setImageBitmap(bitmap);
				return;
			}
		}
		// 先显示缩略图，再下载原图
		if (model.getMsgThumbPath() != null) {
			mImageView.setImageBitmap(BitmapFactory.decodeFile(model.getMsgThumbPath()));
		}
		// 自己发送的图片只有本地路径，无需下载
		if (model.getMsgImgUrl() == null || !model.getMsgImgUrl().startsWith("http")) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					HttpResponse response = new DefaultHttpClient().execute(new HttpGet(model.getMsgImgUrl()));
					// Any status other than 200 is ignored, leaving the thumbnail on screen.
					if (response.getStatusLine().getStatusCode() == 200) {
						byte[] data = EntityUtils.toByteArray(response.getEntity());
						final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// decodeByteArray returns null for data that is not a decodable
								// image; in that case the thumbnail stays.
								if (bitmap != null) {
									mImageView.setImageBitmap(bitmap);
								}
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}

/*
 * Image helpers. createThumb hands the thumbnail work to ImageUtils and only chooses where the
 * file is saved. getBitmapFromLocal loads a file under a side limit in two steps: a cheap
 * power-of-two subsample at decode, then an exact rescale.
 */
package com.valdatec.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valdatec.app.constant.Configs;

import java.io.File;

/**
 * 本地图片加载与缩略图.
 */
public class BitmapUtils {

    /** 按拍摄方向生成缩略图，存入缩略图目录，返回其路径 */
    public static String createThumb(Context context, String strSrcPath) {
        // The thumbnail directory is created before writing; the file name carries the current
        // time in milliseconds.
        FileUtils.createDir(Configs.Dir.THUMB_MSG_DIR);
        String strThumbPath = Configs.Dir.THUMB_MSG_DIR + File.separator + "Thumb_"
                + System.currentTimeMillis() + ".png";
        ImageUtils.saveImageOrThumb(ImageUtils.getThumb(strSrcPath, true), strThumbPath);
        return strThumbPath;
    }

    /** 读取本地图片，长边缩到不超过 iMaxSide */
    public static Bitmap getBitmapFromLocal(String strPath, int iMaxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the size without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(strPath, options);
        int iSampleSize = 1;
        // Finds the largest power of two that keeps the decoded long side at or above iMaxSide.
        // Example: 4000 px long with limit 1000: 2000 and 1000 still qualify, 500 does not, so the
        // sample size is 4.
        while (Math.max(options.outWidth, options.outHeight) / (iSampleSize * 2) >= iMaxSide) {
            iSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = iSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(strPath, options);
        // Returns null when the file cannot be decoded.
        if (bitmap == null) {
            return null;
        }
        int iLongSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // In the example, 4000 / 4 = 1000 already fits and is returned as is.
        if (iLongSide <= iMaxSide) {
            return bitmap;
        }
        // Otherwise the long side is scaled to exactly iMaxSide, rounding down: 1500 x 1000 with
        // limit 1000 becomes 1000 x 666.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * iMaxSide / iLongSide,
                bitmap.getHeight() * iMaxSide / iLongSide, true);
        // The subsampled original is released once the scaled copy exists.
        bitmap.recycle();
        return scaled;
    }
}

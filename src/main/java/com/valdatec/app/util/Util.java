/*
 * Bitmap helpers that compress to JPEG bytes or rotate into a new bitmap; either can recycle the
 * source, after which callers must not touch it.
 */
package com.valdatec.app.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

/**
 * 图片通用工具.
 */
public class Util {

    /** 转为 JPEG 字节（微信缩略图用），needRecycle 为 true 时回收原图 */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Quality 85 out of 100; the in-memory stream needs no IO error handling.
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /** 顺时针旋转 iDegrees 度，生成新图时回收原图 */
    public static Bitmap rotate(Bitmap bmp, int iDegrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(iDegrees);
        Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        // createBitmap can hand back the source itself when nothing changes, such as at 0 degrees;
        // recycling then would destroy the result.
        if (rotated != bmp) {
            bmp.recycle();
        }
        return rotated;
    }
}
